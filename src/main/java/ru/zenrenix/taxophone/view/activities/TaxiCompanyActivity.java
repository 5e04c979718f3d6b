/*
 * Shows the current taxi company under a top bar titled with its name, one tappable row per phone
 * number from the cached company info, and the legal text in a WebFragment. The phone rows are
 * built in code and appended to a container of the layout. The legal part relies on
 * WebScreenActivity, whose onPageLoaded or onPageFailed hides the progress view.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.company.model.TaxiCompanyTimestamped;
import ru.zenrenix.taxophone.provider.legal.LegalProvider;
import ru.zenrenix.taxophone.provider.taxi_company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.provider.vtm.model.VtmItem;
import ru.zenrenix.taxophone.utils.GeoUtils;

/**
 * The current taxi company: its name, its phones (a tap opens the dialer) and its legal text,
 * all from the company info cached at start-up.
 */
public class TaxiCompanyActivity extends WebScreenActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, TaxiCompanyActivity.class));
    }

    /**
     * Empty pieces of the split phone string are skipped. Each row is inflated with the container
     * as parent only for its layout params and is then added explicitly. The click lambda captures
     * that row's own number for the dialer.
     */
    private void showPhones(ViewGroup container, String phones) {
        for (String phone : GeoUtils.splitPhoneNumbers(phones)) {
            if (TextUtils.isEmpty(phone)) {
                continue;
            }
            TextView phoneView = (TextView) LayoutInflater.from(this)
                    .inflate(R.layout.list_item_taxi_company_phone, container, false);
            phoneView.setText(phone);
            phoneView.setOnClickListener(view -> GeoUtils.dialPhone(this, phone));
            container.addView(phoneView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VtmItem vtm = CityRepository.getInstance().getCurrentVtm();
        // With no current company the title is empty rather than null.
        setContentWithTopBar(R.layout.activity_taxi_company, vtm != null ? vtm.getName() : "");

        TaxiCompanyTimestamped cached = TaxiCompanyProvider.getInstance().getCacheInfo(vtm);
        if (cached != null && cached.getCompany() != null) {
            showPhones(findViewById(R.id.taxi_company_phones), cached.getCompany().getPhones());
        }

        // Without a legal text the page would read "null", so it is left out.
        if (LegalProvider.getInstance().getLegalText() != null) {
            showWebFragment(R.id.taxi_company_legal_container);
        } else {
            // No fragment is shown in this branch, so nothing else would hide the progress view;
            // it is hidden here instead.
            findViewById(R.id.web_progress).setVisibility(View.GONE);
        }
    }
}
