/*
 * Shows the discounts screen: it inflates the layout, places a DiscountsFragment into its
 * container, wires a close button that acts like back navigation, and asks the shared
 * DiscountsManager to reset and store its discounts again. The close button is looked up in
 * onCreate and must be set before setupCloseButton runs.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.SimpleConnectivityActivity;
import ru.zenrenix.taxophone.view.fragment.DiscountsFragment;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.provider.discounts.DiscountsManager;

public class DiscountsActivity extends SimpleConnectivityActivity {

    private ImageView closeButton;

    public static void start(Context context) {
        context.startActivity(new Intent(context, DiscountsActivity.class));
    }

    private void onCloseClicked(View view) {
        onBackPressed();
    }

    /**
     * replace swaps out whatever R.id.discounts_container already holds, so the container ends up
     * showing this one fragment.
     */
    private void onSuggestedOpened() {
        DiscountsFragment discountsFragment = DiscountsFragment.getInstance();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.discounts_container, discountsFragment);
        ft.commit();
    }

    private void setupCloseButton() {
        closeButton.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_close_item));
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    /**
     * getDiscounts is evaluated after reset returns, so setDiscounts receives whatever list the
     * manager holds once the reset is done.
     */
    private void resetDiscounts() {
        DiscountsManager discountsManager = DiscountsManager.getInstance();
        discountsManager.reset();
        discountsManager.setDiscounts(discountsManager.getDiscounts());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discounts);

        closeButton = findViewById(R.id.discounts_close);

        // commit only schedules the transaction, so the fragment attaches after onCreate returns,
        // by which point resetDiscounts has already run.
        onSuggestedOpened();
        setupCloseButton();
        resetDiscounts();
    }
}
