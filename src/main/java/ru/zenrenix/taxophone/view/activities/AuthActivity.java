/*
 * Runs phone sign-in as three view groups, phone, code and account, of which one is shown.
 * onCreate restores or seeds the phone and a password, installs the phone mask and picks the
 * group. Continue validates and normalizes the phone, then registers at once or asks for a code.
 * Confirm checks the code. Every success goes through onAuthorized, and failures go through
 * onAuthError or the cooldown handling. phone, password and codeStep are shared by the steps and
 * saved across recreation. A main-thread handler counts the resend cooldown down, and the network
 * calls run on the io scheduler and answer on the main thread.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.UUID;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;
import ru.tinkoff.decoro.slots.PredefinedSlots;
import ru.tinkoff.decoro.slots.Slot;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.auth.internal.PhoneFormatter;
import ru.zenrenix.taxophone.provider.auth.internal.ResendTimer;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.session.SyncManager;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/**
 * Sign-in by phone. Where the service allows registration, the phone and optional names register
 * the user at once; otherwise an SMS code is requested for the phone and then confirmed, with
 * resending held back during the cooldown. A signed-in user sees the account and may log out.
 * After signing in the session is synced again, and in the required mode the main screen goes on
 * with the order that asked for it.
 */
public class AuthActivity extends TopBarActivity {

    /**
     * Read in onAuthorized to decide whether the loading flag is set.
     */
    private static final String EXTRA_REQUIRED = "required";
    private static final String STATE_PHONE = "phone";
    private static final String STATE_PASSWORD = "password";
    private static final String STATE_CODE_STEP = "code_step";
    private static final long RESEND_TICK_MS = 1000;

    /**
     * Each request subscription goes here so that onDestroy can cancel it before a callback
     * touches released views.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One stored Runnable, because removeCallbacks matches by instance; a new method reference on
     * each call would never be removed.
     */
    private final Runnable resendTicker = this::updateResendButton;

    private View phoneGroup;
    private View codeGroup;
    private View accountGroup;
    private View progressView;
    private EditText phoneEdit;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText codeEdit;
    private TextView codeSentView;
    private Button resendButton;

    /**
     * The normalized phone the code was requested for, and the password sent with both requests.
     */
    private String phone;
    private String password;
    /**
     * True while the code group is shown; it is saved so that recreation returns to the code step.
     */
    private boolean codeStep;

    public static void start(Context context) {
        context.startActivity(new Intent(context, AuthActivity.class));
    }

    /**
     * Sign-in asked for by an action that needs it; that action resumes after signing in.
     */
    public static void startRequired(Context context) {
        context.startActivity(new Intent(context, AuthActivity.class).putExtra(EXTRA_REQUIRED, true));
    }

    public static void open(Context context) {
        start(context);
    }

    private void installPhoneMask(boolean fill) {
        String mask = AuthProvider.getInstance().getPhoneMask();
        // Without a service mask the Russian phone slots are used. Otherwise MASK_CHAR is swapped
        // for PLACEHOLDER so that the parser reads those places as digit slots.
        Slot[] slots = mask == null ? PredefinedSlots.RUS_PHONE_NUMBER
                : new UnderscoreDigitSlotsParser().parseSlots(mask.replace(PhoneFormatter.MASK_CHAR, PhoneFormatter.PLACEHOLDER));
        // A terminated mask accepts no input past its last slot.
        MaskFormatWatcher watcher = new MaskFormatWatcher(MaskImpl.createTerminated(slots));
        // Filling writes the mask's fixed characters into an empty field. Without it the field
        // text is left for the stored or restored number.
        if (fill) {
            watcher.installOnAndFill(phoneEdit);
        } else {
            watcher.installOn(phoneEdit);
        }
    }

    private void showProgress(boolean shown) {
        progressView.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private void showPhoneStep() {
        codeStep = false;
        // The resend button is hidden on this step, so its countdown stops.
        handler.removeCallbacks(resendTicker);
        phoneGroup.setVisibility(View.VISIBLE);
        codeGroup.setVisibility(View.GONE);
        accountGroup.setVisibility(View.GONE);

        // Names are only shown when register will send them.
        int namesVisibility = AuthProvider.getInstance().canRegister() ? View.VISIBLE : View.GONE;
        firstNameEdit.setVisibility(namesVisibility);
        lastNameEdit.setVisibility(namesVisibility);
    }

    private void showCodeStep() {
        codeStep = true;
        phoneGroup.setVisibility(View.GONE);
        codeGroup.setVisibility(View.VISIBLE);
        accountGroup.setVisibility(View.GONE);
        // phone has been set by onPhoneContinueClicked or restored from saved state before this
        // step is shown.
        codeSentView.setText(getString(R.string.activity_auth_code_sent, phone));
        updateResendButton();
    }

    private void showAccount() {
        phoneGroup.setVisibility(View.GONE);
        codeGroup.setVisibility(View.GONE);
        accountGroup.setVisibility(View.VISIBLE);
        TextView accountPhoneView = findViewById(R.id.auth_account_phone);
        accountPhoneView.setText(AuthProvider.getInstance().getLogin());
    }

    /**
     * Counts the cooldown down once a second while it runs.
     */
    private void updateResendButton() {
        // Clearing first keeps at most one tick queued, even when showCodeStep calls this while a
        // tick is pending.
        handler.removeCallbacks(resendTicker);
        AuthProvider auth = AuthProvider.getInstance();
        if (auth.isBlocked()) {
            resendButton.setEnabled(false);
            resendButton.setText(getString(R.string.activity_auth_resend_in, auth.getResendRemainingText()));
            // Schedules itself again each second until isBlocked turns false or showPhoneStep or
            // onDestroy removes it.
            handler.postDelayed(resendTicker, RESEND_TICK_MS);
        } else {
            resendButton.setEnabled(true);
            resendButton.setText(R.string.activity_auth_resend);
        }
    }

    private void onPhoneContinueClicked(View view) {
        AuthProvider auth = AuthProvider.getInstance();
        String text = phoneEdit.getText().toString();
        String normalized = auth.normalizePhone(text);
        if (!auth.isValidPhone(normalized)) {
            // The message reports the digit difference measured on the raw text, not on the
            // normalized phone.
            phoneEdit.setError(getString(R.string.activity_auth_phone_invalid, auth.getDigitsDifference(text)));
            return;
        }
        // Stored only after validation, so the code request, the code step text and confirmation
        // all use the normalized phone.
        phone = normalized;
        hideKeyboard(phoneEdit);

        if (auth.canRegister()) {
            register();
        } else {
            requestCode();
        }
    }

    private void register() {
        AuthProvider auth = AuthProvider.getInstance();
        showProgress(true);
        // The names are trimmed and may be empty since they are optional. The boolean result is
        // ignored, and any success counts as signed in.
        disposables.add(auth
                .authenticateWithCode(phone, password, firstNameEdit.getText().toString().trim(),
                        lastNameEdit.getText().toString().trim(), auth.isFirstStart())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(registered -> onAuthorized(), this::onAuthError));
    }

    private void requestCode() {
        showProgress(true);
        // The same path serves the first request and resend, so the cooldown refusal is handled
        // alike for both.
        disposables.add(AuthProvider.getInstance()
                .authenticate(password, phone)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCodeRequested, this::onCodeRequestFailed));
    }

    private void onCodeRequested(Boolean sent) {
        showProgress(false);
        if (sent) {
            showCodeStep();
        } else {
            // A false answer leaves the phone step as it is, with the generic error shown.
            Toast.makeText(this, R.string.activity_end_auth_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * During the cooldown the code sent last time is still the one to enter, for the phone it
     * went to; another phone stays on the phone step.
     */
    private void onCodeRequestFailed(Throwable error) {
        // The request was refused because the cooldown still runs.
        if (error instanceof ResendTimer.BlockedException) {
            showProgress(false);
            Toast.makeText(this, getString(R.string.activity_auth_resend_in,
                    AuthProvider.getInstance().getResendRemainingText()), Toast.LENGTH_LONG).show();
            // Without this check a different phone would reach the code step for a code sent
            // elsewhere.
            if (AuthProvider.getInstance().isLastCodePhone(phone)) {
                showCodeStep();
            }
        } else {
            onAuthError(error);
        }
    }

    private void onResendClicked(View view) {
        requestCode();
    }

    private void onConfirmClicked(View view) {
        String code = codeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            codeEdit.setError(getString(R.string.activity_auth_code_empty));
            return;
        }
        hideKeyboard(codeEdit);
        showProgress(true);
        disposables.add(AuthProvider.getInstance()
                .confirmCode(phone, password, code, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCodeChecked, this::onAuthError));
    }

    private void onCodeChecked(Boolean confirmed) {
        if (confirmed) {
            onAuthorized();
        } else {
            // The code step stays open, so the user can retype the code.
            showProgress(false);
            Toast.makeText(this, R.string.activity_auth_code_wrong, Toast.LENGTH_LONG).show();
        }
    }

    private void onChangePhoneClicked(View view) {
        showPhoneStep();
    }

    /**
     * AuthProvider reports server refusals as IOException with a text for the user.
     */
    private void onAuthError(Throwable error) {
        ErrorLogger.getInstance().logError(error);
        showProgress(false);
        // Errors that are not IOException, or carry no message, get the generic text.
        String message = error instanceof IOException && error.getMessage() != null
                ? error.getMessage() : getString(R.string.activity_end_auth_error);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The new sync loads what needs a signed-in user and, once ready, lets the main screen route
     * again; there the loading flag resumes the order that required the sign-in.
     */
    private void onAuthorized() {
        // The flag is true only in the required mode; plain sign-in clears it.
        AuthProvider.getInstance().setLoading(getIntent().getBooleanExtra(EXTRA_REQUIRED, false));
        // The sync runs for the currently selected service and is not awaited; this screen closes
        // at once.
        SyncManager.getInstance().startSyncWith(CityRepository.getInstance().getCurrentVtm());
        finish();
    }

    /**
     * Everything of the session goes, and the app starts again signed out.
     */
    private void onLogoutClicked(View view) {
        // Credentials and the authorized flag are reset before the session shuts down, and the app
        // is then opened again from InitialActivity.
        AuthProvider.getInstance().clearCredentials();
        AuthProvider.getInstance().setAuthorized(false);
        SyncManager.getInstance().onAppShutdown();
        InitialActivity.open(this);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithTopBar(R.layout.activity_auth, getString(R.string.activity_auth_title));

        phoneGroup = findViewById(R.id.auth_phone_group);
        codeGroup = findViewById(R.id.auth_code_group);
        accountGroup = findViewById(R.id.auth_account_group);
        progressView = findViewById(R.id.auth_progress);
        phoneEdit = findViewById(R.id.auth_phone);
        firstNameEdit = findViewById(R.id.auth_first_name);
        lastNameEdit = findViewById(R.id.auth_last_name);
        codeEdit = findViewById(R.id.auth_code);
        codeSentView = findViewById(R.id.auth_code_sent);
        resendButton = findViewById(R.id.auth_code_resend);

        findViewById(R.id.auth_phone_continue).setOnClickListener(this::onPhoneContinueClicked);
        findViewById(R.id.auth_code_confirm).setOnClickListener(this::onConfirmClicked);
        findViewById(R.id.auth_code_change_phone).setOnClickListener(this::onChangePhoneClicked);
        findViewById(R.id.auth_logout).setOnClickListener(this::onLogoutClicked);
        resendButton.setOnClickListener(this::onResendClicked);

        AuthProvider auth = AuthProvider.getInstance();
        // On recreation the field text is restored by the EditText itself, so the mask is
        // installed without filling over it.
        if (savedInstanceState != null) {
            phone = savedInstanceState.getString(STATE_PHONE);
            password = savedInstanceState.getString(STATE_PASSWORD);
            installPhoneMask(false);
        } else {
            // A stored phone (a sign-in to confirm again) is offered without its country prefix,
            // which the mask puts back.
            String login = auth.getLogin();
            // With no stored login the mask is filled so that its fixed prefix shows; otherwise
            // the stored login's suffix is put in.
            installPhoneMask(TextUtils.isEmpty(login));
            if (!TextUtils.isEmpty(login)) {
                phoneEdit.setText(auth.getPhoneSuffix(login));
            }
            // A random UUID serves as the password when none is stored. Keeping it in saved state
            // makes the code request and confirmation send the same value across recreation.
            password = TextUtils.isEmpty(auth.getPassword()) ? UUID.randomUUID().toString() : auth.getPassword();
        }

        // A signed-in user always sees the account, before a saved code step or the phone step.
        if (auth.isAuthorized()) {
            showAccount();
        } else if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_CODE_STEP)) {
            showCodeStep();
        } else {
            showPhoneStep();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PHONE, phone);
        outState.putString(STATE_PASSWORD, password);
        // Saves everything needed to resume the code step: the phone it went to, the password and
        // the step itself.
        outState.putBoolean(STATE_CODE_STEP, codeStep);
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown and cancels pending requests, whose callbacks would otherwise reach
        // views of a destroyed screen.
        handler.removeCallbacks(resendTicker);
        disposables.clear();
        super.onDestroy();
    }
}
