package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.taxophone.R;

/**
 * The bank's card binding page (PaymentManager's add-card URL). Leaving after the page has loaded
 * answers RESULT_OK to request 421, and the caller then waits for the card list to update; a
 * page that fails answers RESULT_CANCELED.
 */
public class AddCardActivity extends BankPageActivity {

    private static final int REQUEST_CODE = 421;

    public static void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, AddCardActivity.class), REQUEST_CODE);
    }

    @Override
    protected int errorText() {
        return R.string.activity_add_card_error;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithTopBar(R.layout.activity_add_card, getString(R.string.select_payment_options_add_card));
        showWebFragment(R.id.add_card_container);
    }
}
