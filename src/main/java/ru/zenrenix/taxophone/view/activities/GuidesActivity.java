/*
 * Shows a paged guide with dot tabs and a close button. Closing opens the discounts screen and
 * finishes this one when DiscountsManager reports a discount available, so back does not return
 * here; otherwise it acts like back. Every resume marks the guides as shown in the manager.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.SimpleConnectivityActivity;
import ru.zenrenix.taxophone.view.adapter.MainPagerAdapter;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.provider.discounts.DiscountsManager;

public class GuidesActivity extends SimpleConnectivityActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ImageView closeButton;

    public static void start(Context context) {
        context.startActivity(new Intent(context, GuidesActivity.class));
    }

    private void onCloseClicked(View view) {
        DiscountsManager discountsManager = DiscountsManager.getInstance();
        if (discountsManager.isDiscountAvailable()) {
            DiscountsActivity.start(this);
            finish();
        } else {
            onBackPressed();
        }
    }

    private void onSuggestedOpened() {
        // With autoRefresh set to true, the TabLayout follows adapter changes on the pager, so the
        // dots are built once the adapter is set on the following lines.
        tabLayout.setupWithViewPager(viewPager, true);
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
    }

    private void setupCloseButton() {
        closeButton.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_close_item));
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guides);

        // The views are looked up before onSuggestedOpened and setupCloseButton, which both use
        // them.
        viewPager = findViewById(R.id.guides_pager);
        tabLayout = findViewById(R.id.guides_dots);
        closeButton = findViewById(R.id.guides_close);

        onSuggestedOpened();
        setupCloseButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so each return to this screen marks the guides
        // again.
        DiscountsManager.getInstance().markGuidesShown();
    }
}
