/*
 * Takes a code typed by the user, rejects a blank one in the field, and otherwise sends it to
 * check_code with the stored phone on an IO thread. The answer parsed by ResponseData comes back
 * on the main thread: on success the code is kept as a referral or promo code (unless the service
 * only activates codes), a toast confirms and the screen closes. Any failure along the way is
 * logged, hides the progress and shows a rejection toast while the screen stays open for another
 * try.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.response.ResponseData;
import ru.zenrenix.taxophone.provider.settings.AppSettings;

/**
 * Entering a promo or referral code. The server checks it (check_code) and tells its kind. Where
 * the service only activates codes, the check itself activates it; otherwise the code is kept and
 * sent with the next orders.
 */
public class ReferralCodeEnterActivity extends TopBarActivity {

    private final CompositeDisposable disposables = new CompositeDisposable();
    private EditText codeEdit;
    private View progressView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, ReferralCodeEnterActivity.class));
    }

    private void onApplyClicked(View view) {
        // Trimming sends "  ABC " as "ABC"; a code of only spaces becomes empty and stops here.
        String code = codeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            codeEdit.setError(getString(R.string.activity_referral_code_enter_empty));
            return;
        }
        hideKeyboard(codeEdit);
        progressView.setVisibility(View.VISIBLE);
        // The progress is not hidden on success because the screen finishes.
        disposables.add(Single
                .fromCallable(() -> ResponseData.read(ZenreNixApi.getInstance().checkCode(AuthProvider.getInstance().getStoredPhone(), code)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> onCodeAccepted(code, data), this::onCodeRejected));
    }

    private void onCodeAccepted(String code, JsonObject data) {
        AppSettings settings = AppSettings.getInstance();
        // In activate-only mode nothing is stored locally and success only ends the screen.
        if (!settings.isActivatePromocodeOnly()) {
            // A missing "type" or any value other than "referral", such as "promo", stores the
            // code as a promo code.
            if (data.has("type") && "referral".equals(data.get("type").getAsString())) {
                settings.setReferralCode(code);
            } else {
                settings.setPromoCode(code);
            }
        }
        Toast.makeText(this, R.string.activity_referral_code_enter_accepted, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * The typed code stays in the field so the user can correct and resend it.
     */
    private void onCodeRejected(Throwable error) {
        ErrorLogger.getInstance().logError(error);
        progressView.setVisibility(View.GONE);
        Toast.makeText(this, R.string.activity_referral_code_enter_rejected, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithTopBar(R.layout.activity_referral_code_enter, getString(R.string.menu_bottom_item_enter_code));

        codeEdit = findViewById(R.id.referral_code_enter_code);
        progressView = findViewById(R.id.referral_code_enter_progress);
        findViewById(R.id.referral_code_enter_apply).setOnClickListener(this::onApplyClicked);
    }

    @Override
    protected void onDestroy() {
        // Disposes a pending check so its callback does not reach a destroyed screen.
        disposables.clear();
        super.onDestroy();
    }
}
