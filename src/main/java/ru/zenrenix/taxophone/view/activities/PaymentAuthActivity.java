package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;

/**
 * The bank's payment confirmation form (PaymentManager's payment auth URL). Leaving after the form
 * has loaded answers RESULT_OK to request 525, and the caller then asks the server to authorize
 * the payment; a form that fails answers RESULT_CANCELED.
 */
public class PaymentAuthActivity extends BankPageActivity {

    private static final int REQUEST_CODE = 525;

    public static void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PaymentAuthActivity.class), REQUEST_CODE);
    }

    @Override
    protected int errorText() {
        return R.string.activity_payment_auth_error;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithTopBar(R.layout.activity_payment_auth, getString(R.string.activity_payment_auth_title));
        showWebFragment(R.id.payment_auth_container);
    }
}
