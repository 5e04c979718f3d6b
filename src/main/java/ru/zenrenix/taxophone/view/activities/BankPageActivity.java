package ru.zenrenix.taxophone.view.activities;

import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * A bank page (card binding or payment confirmation). Leaving after the page has loaded answers
 * RESULT_OK to the caller's request; a page that fails shows errorText and answers RESULT_CANCELED.
 */
abstract class BankPageActivity extends WebScreenActivity {

    private boolean pageLoaded;

    @StringRes
    protected abstract int errorText();

    @Override
    public void onPageLoaded() {
        super.onPageLoaded();
        pageLoaded = true;
    }

    @Override
    public void onPageFailed() {
        Toast.makeText(this, errorText(), Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(pageLoaded ? RESULT_OK : RESULT_CANCELED);
        super.onBackPressed();
    }
}
