package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;

/**
 * The bank's payment confirmation form (PaymentManager's payment auth URL). Leaving after the form
 * has loaded answers RESULT_OK to request 525, and the caller then asks the server to authorize
 * the payment; a form that fails answers RESULT_CANCELED.
 */
public class PaymentAuthActivity extends WebScreenActivity {

    private static final int REQUEST_CODE = 525;

    private boolean pageLoaded;

    public static void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PaymentAuthActivity.class), REQUEST_CODE);
    }

    @Override
    public void onPageLoaded() {
        super.onPageLoaded();
        pageLoaded = true;
    }

    @Override
    public void onPageFailed() {
        Toast.makeText(this, R.string.activity_payment_auth_error, Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(pageLoaded ? RESULT_OK : RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithTopBar(R.layout.activity_payment_auth, getString(R.string.activity_payment_auth_title));
        showWebFragment(R.id.payment_auth_container);
    }
}
