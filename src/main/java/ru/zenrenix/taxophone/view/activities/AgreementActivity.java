/*
 * Shows the web fragment under a top bar titled as the agreement. It is started with a plain
 * context, so no result returns.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;

/**
 * The card payment agreement (PaymentManager's agreement text).
 */
public class AgreementActivity extends WebScreenActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, AgreementActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithTopBar(R.layout.activity_agreement, getString(R.string.activity_agreement_title));
        // Must come after setContentWithTopBar, since the container id belongs to that layout.
        showWebFragment(R.id.agreement_container);
    }
}
