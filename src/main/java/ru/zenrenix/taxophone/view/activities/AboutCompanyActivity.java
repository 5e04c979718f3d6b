/*
 * Shows the app name with its version, taken from SyncManager, above LegalInfoFragment, which it
 * puts into the legal container on first creation. It is started with a plain context and returns
 * no result.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.session.SyncManager;
import ru.zenrenix.taxophone.view.fragment.LegalInfoFragment;

/**
 * The app name and version, and below them the legal information of the current company.
 */
public class AboutCompanyActivity extends TopBarActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, AboutCompanyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithTopBar(R.layout.activity_about_company, getString(R.string.activity_about_company_title));

        TextView versionView = findViewById(R.id.about_company_version);
        versionView.setText(getString(R.string.activity_about_company_version,
                getString(R.string.app_name), SyncManager.getInstance().getAppVersionName()));

        // After recreation the fragment manager restores the fragment by itself, and replacing it
        // again would drop that restored fragment for a new one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.about_company_legal_container, new LegalInfoFragment())
                    .commit();
        }
    }
}
