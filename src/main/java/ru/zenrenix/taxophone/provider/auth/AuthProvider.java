/*
 * Singleton front for phone-based login. It answers credential and status questions by delegating
 * to AuthPreferences and AuthStatus, formats phones through PhoneFormatter, and wraps the network
 * calls of AuthRequests in lazy RxJava Singles. Every request path first normalizes the login or
 * phone to digits and '+'. After a success it sets the in-memory authorized flag, registers the
 * device for push, or completes the shared status subject. AuthRequests calls back into emitStatus
 * after it stores a new token. authenticate consults the ResendTimer cooldown before sending and
 * starts the timer only after a successful login.
 */
package ru.zenrenix.taxophone.provider.auth;

import android.text.TextUtils;

import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.IOException;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.auth.internal.AuthRequests;
import ru.zenrenix.taxophone.provider.auth.internal.PhoneFormatter;
import ru.zenrenix.taxophone.provider.auth.internal.ResendTimer;
import ru.zenrenix.taxophone.provider.auth.internal.storage.AuthPreferences;
import ru.zenrenix.taxophone.provider.auth.internal.storage.AuthStatus;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.push_provider.PushProvider;

public class AuthProvider {

    // -----------------------------------------------------------------------------------------------------------------------------------------
    // LOGIC
    private static volatile AuthProvider instance;
    /**
     * Held in memory only and lost with the process. handleAuthCode and onLoginSucceeded set it on
     * success, and callers can also set it through setAuthorized.
     */
    private boolean authorized;

    private AuthProvider() {
    }

    public static AuthProvider getInstance() {
        // The first check skips the lock once the instance exists. The second check, made under
        // the lock, stops two threads that both saw null from each creating an instance. Because
        // the field is volatile, other threads see a fully built object.
        if (instance == null) {
            synchronized (AuthProvider.class) {
                if (instance == null) {
                    instance = new AuthProvider();
                }
            }
        }
        return instance;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }


    // -----------------------------------------------------------------------------------------------------------------------------------------
    // MODULE
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private boolean loading;
    /**
     * Signals status by completing rather than by emitting items. A completed BehaviorSubject
     * stays terminated, so later onComplete calls do nothing and new subscribers receive
     * completion at once until resetStatusSubject installs a new subject.
     */
    private io.reactivex.subjects.BehaviorSubject statusSubject = io.reactivex.subjects.BehaviorSubject.create();

    private AuthRequests authRequests = new AuthRequests();
    private ResendTimer resendTimer = new ResendTimer();
    private PhoneFormatter phoneFormatter = new PhoneFormatter();

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Called from AuthRequests after a new auth token is saved, and onAuthResult completes the
     * same subject on success. Any observer waiting on getStatusSubject therefore sees completion.
     */
    public void emitStatus() {
        if (statusSubject == null) {
            statusSubject = io.reactivex.subjects.BehaviorSubject.create();
        }
        statusSubject.onComplete();
    }


    // -----------------------------------------------------------------------------------------------------------------------------------------
    // MANAGER
    public String getLogin() {
        return AuthPreferences.getLogin();
    }

    public String getPassword() {
        return AuthPreferences.getPassword();
    }

    public String getLastName() {
        return AuthPreferences.getLastName();
    }

    /**
     * The first name given at registration; the menu shows it under the last name.
     */
    public String getFullName() {
        return AuthPreferences.getFirstName();
    }

    public String getStoredPhone() {
        // Returns the saved auth token. hasPhone and the register, send, resend and lock-out
        // checks treat a non-empty token as meaning a phone is already registered.
        return AuthPreferences.getAuthToken();
    }

    public boolean hasPhone() {
        return !TextUtils.isEmpty(getStoredPhone());
    }

    public boolean isValidPhone(String phone) {
        return AuthStatus.isValidPhone(phone);
    }

    public boolean isValidCode(String code) {
        return AuthStatus.isValidCode(code);
    }

    public String getPhoneMask() {
        return AuthStatus.getPhoneMask();
    }

    public String getPhoneMaskPrefix() {
        // Keeps the mask up to and including its first '(' and drops the rest, for example "+7
        // (###) ###-##-##" becomes "+7 (".
        return phoneFormatter.trimAfterParen(getPhoneMask());
    }

    public boolean canRegister() {
        // Registering and sending a first code are allowed only while no token is stored, and
        // resending only once one is.
        return !hasPhone() && AuthStatus.isRegistrationAllowed();
    }

    public boolean canSendCode() {
        return !hasPhone() && AuthStatus.isCodeSendingAllowed();
    }

    public boolean canResendCode() {
        return hasPhone() && AuthStatus.isCodeResendAllowed();
    }

    public boolean isFirstStart() {
        return !AuthStatus.wasStartedBefore();
    }

    public boolean isBlocked() {
        return AuthStatus.isBlocked();
    }

    public boolean isAttemptChanged() {
        // True when the marker saved by saveAttemptMarker differs from the current AuthStatus
        // value. It stays false after a save until AuthStatus reports a new marker.
        return AuthPreferences.getSavedAttemptMarker() != getAttemptMarker();
    }

    public boolean isLockedOut() {
        return hasPhone() && AuthStatus.isLockedOut();
    }

    public boolean isPhoneConfirmed() {
        return AuthStatus.isPhoneConfirmed();
    }

    public boolean isPasswordSet() {
        return AuthStatus.isPasswordSet();
    }

    public boolean isPinSet() {
        return AuthStatus.isPinSet();
    }

    public boolean hasStoredCredentials() {
        return AuthPreferences.hasStoredCredentials();
    }

    private int getAttemptMarker() {
        return AuthStatus.getAttemptMarker();
    }

    public void saveAttemptMarker() {
        AuthPreferences.saveAttemptMarker(getAttemptMarker());
    }

    public void disposeSubscriptions() {
        // clear() disposes the current subscriptions but leaves the container usable for new ones.
        disposables.clear();
    }

    public void clearLogin() {
        AuthPreferences.clearLogin();
    }

    public void clearCredentials() {
        AuthPreferences.clearCredentials();
    }

    public String normalizePhone(String phone) {
        return phoneFormatter.digitsOnly(phone);
    }

    public String getPhoneSuffix(String phone) {
        // Strips the phone to digits and '+', then keeps only as many trailing characters as the
        // mask has '#' slots.
        return phoneFormatter.takeSuffix(normalizePhone(phone));
    }

    /**
     * Whether the last code went to this phone.
     */
    public boolean isLastCodePhone(String phone) {
        // phone must be non-null because equals is called on it. A null stored phone simply gives
        // false.
        return phone.equals(AuthPreferences.getCodeRequestPhone());
    }

    public String getResendRemainingText() {
        return resendTimer.getRemainingText();
    }

    // number of digits still missing compared to the phone mask
    public int getDigitsDifference(String phone) {
        String mask = getPhoneMask();
        String maskChar = PhoneFormatter.MASK_CHAR.toString();
        // An empty mask means there is nothing to compare against, so no digits are reported
        // missing.
        if (TextUtils.isEmpty(mask) || TextUtils.isEmpty(maskChar)) {
            return 0;
        }

        // Counts the mask's digits plus its '#' slots. For "+7 (###) ###-##-##" that is 1 + 10 =
        // 11, so a phone "+7 912 34" with 6 digits gives 11 - 6 = 5, and a phone at or over the
        // count gives 0.
        int maskDigits = mask.replaceAll("[^0-9" + maskChar + "]", "").length();
        int phoneDigits = phone.replaceAll("[^0-9]", "").length();

        if (maskDigits > phoneDigits) {
            return maskDigits - phoneDigits;
        }
        return 0;
    }

    public io.reactivex.subjects.BehaviorSubject getStatusSubject() {
        return statusSubject;
    }

    public void resetStatusSubject() {
        // Subscribers to the old subject are not moved to the new one, so callers must fetch the
        // new subject again through getStatusSubject.
        statusSubject = io.reactivex.subjects.BehaviorSubject.create();
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------
    // USECASE
    public io.reactivex.Single<Boolean> confirmCode(String login, String password, String code, boolean isAuth) {
        // The request runs on subscription, and the server code becomes true only when it is 0. A
        // nonzero code yields false rather than an error, and onLoginSucceeded then skips push
        // registration. A SessionExpiredException raised for code 117 reaches onError.
        return io.reactivex.Single.fromCallable(() -> requestCode(login, password, code, isAuth))
            .map(AuthProvider::isSuccessCode)
            .doOnSuccess(this::onLoginSucceeded);
    }

    public io.reactivex.Single<Boolean> authenticateWithCode(String phone, String password, String firstName, String lastName, boolean isNewUser) {
        // Unlike confirmCode, handleAuthCode turns any nonzero code into an IOException carrying a
        // localized message. Both doOnSuccess steps, saving the names and registering push,
        // therefore run only after code 0.
        return io.reactivex.Single.fromCallable(() -> verifyCode(phone, password, firstName, lastName, isNewUser))
            .map(this::handleAuthCode)
            .doOnSuccess(success -> AuthPreferences.setNames(firstName, lastName))
            .doOnSuccess(AuthProvider::registerPush);
    }

    public io.reactivex.Single<Boolean> loadAuthState() {
        // Both this log line and the read of the login happen when loadAuthState is called, not
        // when the Single is subscribed.
        ErrorLogger.getInstance().log(AuthProvider.class, "LOADING", "I started");
        final String login = AuthPreferences.getLogin();
        // Checks the stored token against the server. A false result falls through to retryAuth,
        // which calls confirmCode with the stored login and password, an empty code and isAuth
        // true.
        return io.reactivex.Single.fromCallable(() -> checkAuthState(login))
            .flatMap((Function<Boolean, SingleSource<? extends Boolean>>) this::onAuthResult);
    }

    public io.reactivex.Single<Boolean> authenticate(String password, String login) {
        // If the resend cooldown is still running, the Single fails with BlockedException and no
        // request is sent. Otherwise it logs in by password, and a true result records the current
        // time for this login, which restarts the cooldown.
        return resendTimer.isCoolingDown()
            .flatMap((Function<Boolean, SingleSource<? extends Boolean>>) isBlocked -> authIfAllowed(login, password, isBlocked))
            .doOnSuccess(success -> startResendTimer(success, login));
    }

    // on failure, falls back to logging in again with the stored credentials
    private SingleSource onAuthResult(Boolean success) throws Exception {
        if (!success) {
            return retryAuth();
        }
        // Completes rather than emits, matching emitStatus, so observers of the status subject see
        // completion once the token check succeeds.
        statusSubject.onComplete();
        return Single.just(Boolean.valueOf(true));
    }

    private io.reactivex.Single<Boolean> retryAuth() {
        return confirmCode(getLogin(), getPassword(), "", true);
    }

    private SingleSource authIfAllowed(String login, String password, Boolean isBlocked) throws Exception {
        if (isBlocked) {
            throw new ResendTimer.BlockedException();
        }
        return io.reactivex.Single.fromCallable(() -> authorize(login, password));
    }

    private Boolean handleAuthCode(Integer code) throws Exception {
        // Code 0 marks the provider authorized and returns true. Every other code becomes an error
        // carrying the message from getAuthErrorMessage.
        if (code == 0) {
            authorized = true;
            return authorized;
        } else {
            throw new IOException(getAuthErrorMessage(code));
        }
    }

    private String getAuthErrorMessage(int code) {
        // The generic message is the fallback for any code outside 100-103. Code 100 maps to the
        // network error text, which matches the 100 that AuthRequests returns when it gets no
        // usable response.
        String error = TaxophoneApplication.getInstance().getString(R.string.activity_end_auth_error);
        switch (code) {
            case 101:
                return TaxophoneApplication.getInstance().getString(R.string.activity_end_auth_error_101);
            case 102:
                return TaxophoneApplication.getInstance().getString(R.string.activity_end_auth_error_102);
            case 103:
                return TaxophoneApplication.getInstance().getString(R.string.activity_end_auth_error_103);
            case 100:
                return TaxophoneApplication.getInstance().getString(R.string.dialog_network_error_msg);
            default:
                return error;
        }
    }

    private static Boolean isSuccessCode(Integer code) throws Exception {
        return code == 0;
    }

    /**
     * Device registration and the authorized flag happen only when the passed value is true.
     */
    private void onLoginSucceeded(Boolean success) throws Exception {
        if (!success) {
            return;
        }
        PushProvider.getInstance().registerDevice();
        authorized = true;
    }

    private static void registerPush(Boolean success) throws Exception {
        // Ignores its argument. In authenticateWithCode it is reached only after handleAuthCode
        // has succeeded.
        PushProvider.getInstance().registerDevice();
    }

    private void startResendTimer(Boolean success, String login) throws Exception {
        // The cooldown starts only after a successful password login, so failed attempts do not
        // block the next try.
        if (success) {
            resendTimer.saveStartTime(login);
        }
    }

    private Boolean checkAuthState(String login) throws Exception {
        // Each of these request helpers passes the phone or login through normalizePhone, so the
        // server receives only digits and '+'.
        return authRequests.authorizeByCode(normalizePhone(login));
    }

    private Integer requestCode(String login, String password, String code, boolean isAuth) throws Exception {
        return authRequests.requestCodeViaApi(normalizePhone(login), password, code, isAuth);
    }

    private Integer verifyCode(String phone, String password, String firstName, String lastName, boolean isNewUser) throws Exception {
        return authRequests.registerAccount(normalizePhone(phone), password, firstName, lastName, isNewUser);
    }

    private Boolean authorize(String login, String password) throws Exception {
        return authRequests.authorizeByPassword(normalizePhone(login), password);
    }


}
