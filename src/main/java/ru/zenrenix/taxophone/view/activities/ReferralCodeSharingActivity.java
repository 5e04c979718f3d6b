/*
 * Fetches the client info with the stored phone on an IO thread, takes its "referral_code" string
 * and shows it on the main thread. The share button stays disabled until that code arrives, so
 * sharing always has a loaded code; it then sends the code inside a text message through the
 * system chooser. A failed load shows an unavailable text and leaves sharing off.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.response.ResponseData;

/**
 * The user's own code from the client info (get_client_info), to be shared with friends through
 * any app that sends text.
 */
public class ReferralCodeSharingActivity extends TopBarActivity {

    private final CompositeDisposable disposables = new CompositeDisposable();
    private TextView codeView;
    private View shareButton;
    private View progressView;
    /**
     * Null until onCodeLoaded; the button enabling is what keeps onShareClicked from sending null.
     */
    private String code;

    public static void start(Context context) {
        context.startActivity(new Intent(context, ReferralCodeSharingActivity.class));
    }

    private void onCodeLoaded(String loaded) {
        code = loaded;
        progressView.setVisibility(View.GONE);
        codeView.setText(loaded);
        shareButton.setEnabled(true);
    }

    private void onLoadFailed(Throwable error) {
        ErrorLogger.getInstance().logError(error);
        progressView.setVisibility(View.GONE);
        // The share button stays disabled, since only onCodeLoaded enables it.
        codeView.setText(R.string.activity_referral_code_sharing_unavailable);
    }

    private void onShareClicked(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The message resource takes the app name and the code as its two arguments.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.activity_referral_code_sharing_text, getString(R.string.app_name), code));
        // The chooser lets the user pick the sending app each time.
        startActivity(Intent.createChooser(intent, getString(R.string.activity_referral_code_sharing_share)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithTopBar(R.layout.activity_referral_code_sharing, getString(R.string.menu_bottom_item_my_code));

        codeView = findViewById(R.id.referral_code_sharing_code);
        progressView = findViewById(R.id.referral_code_sharing_progress);
        shareButton = findViewById(R.id.referral_code_sharing_share);
        shareButton.setEnabled(false);
        shareButton.setOnClickListener(this::onShareClicked);

        // A missing "referral_code" field makes Gson's get return null, so getAsString throws
        // inside fromCallable and the error path runs.
        disposables.add(Single
                .fromCallable(() -> ResponseData.read(ZenreNixApi.getInstance().getClientInfo(AuthProvider.getInstance().getStoredPhone()))
                        .get("referral_code").getAsString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCodeLoaded, this::onLoadFailed));
    }

    @Override
    protected void onDestroy() {
        // Disposes the pending load so its callback does not touch views of a destroyed screen.
        disposables.clear();
        super.onDestroy();
    }
}
