package ru.zenrenix.taxophone.provider.session;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import io.reactivex.b_2;
import io.reactivex.c.h;

import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.account.AccountProvider;
import ru.zenrenix.taxophone.provider.account.model.Language;
import ru.zenrenix.taxophone.provider.analytics.Analytics;
import ru.zenrenix.taxophone.provider.app_settings.AppSettings;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.cache.model.CacheState;
import ru.zenrenix.taxophone.provider.cancel_reasons.CancelReasonsRepository;
import ru.zenrenix.taxophone.provider.client_types.ClientTypeProvider;
import ru.zenrenix.taxophone.provider.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crew_types.OrderProvider;
import ru.zenrenix.taxophone.provider.config.ConfigRepository;
import ru.zenrenix.taxophone.provider.history.OrdersHistoryManager;
import ru.zenrenix.taxophone.provider.location.LocationPreferences;
import ru.zenrenix.taxophone.provider.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.news.NewsStore;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.push_provider.PushProvider;
import ru.zenrenix.taxophone.provider.requirements.RequirementsProvider;
import ru.zenrenix.taxophone.provider.appid.AppIdProvider;
import ru.zenrenix.taxophone.provider.taxi_company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.provider.taxi_company.model.TaxiCompany;
import ru.zenrenix.taxophone.provider.time.TimeZoneManager;
import ru.zenrenix.taxophone.provider.version.SettingsStore;
import ru.zenrenix.taxophone.provider.vtm.VtmProvider;
import ru.zenrenix.taxophone.provider.vtm.model.City;
import ru.zenrenix.taxophone.provider.vtm.model.VtmItem;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

/**
 * Runs the start-up sync for a VTM and publishes readiness through the subjects returned by the
 * getters. The ready flags are kept both as fields and in subjects, so direct checks and
 * subscribers see the same state.
 */
public class SyncManager {

    private static SyncManager instance;

    private io.reactivex.a.a_2 disposables = new io.reactivex.a.a_2();

    private io.reactivex.i.a_2<Boolean> readySubject = io.reactivex.i.a_2.f();
    private io.reactivex.i.a_2<Boolean> dataSubject = io.reactivex.i.a_2.f();
    private io.reactivex.i.a_2<Boolean> customizationSubject = io.reactivex.i.a_2.b(false);
    private io.reactivex.i.a_2<Boolean> listRequirementsSubject = io.reactivex.i.a_2.b(false);
    private io.reactivex.g.a_2<Boolean> stateSubject = io.reactivex.g.a_2.h();

    private boolean customizationReady = false;
    private boolean listRequirementsReady = false;

    public static SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    /**
     * Ends with disposeSubscriptions. onAppShutdown is the only caller, so only shutdown releases
     * the work held in disposables.
     */
    private void clearUserData() {
        AccountProvider.getInstance().clear();
        NewsStore.getInstance().clear();
        ClientTypeProvider.getInstance().clearCache();
        AuthProvider.getInstance().clearUserData();
        OrderRepository.getInstance().clearUserData();

        disposeSubscriptions();
    }

    /**
     * Shared by session expiry, logout and shutdown. It also leaves AppSettings marked
     * uninitialized.
     */
    private void clearSessionData() {
        PushProvider.getInstance().clear();
        OrderProvider.getInstance().clear();
        RequirementsProvider.getInstance().clear();
        PaymentManager.getInstance().clearSessionData();
        CrewManager.getInstance().clear();
        OrderRepository.getInstance().reset();
        LocationPreferences.getInstance().clear();
        LocationPreferences.getInstance().setLastLocation(null);
        CancelReasonsRepository.getInstance().clear();
        OrdersHistoryManager.getInstance().clear();
        AppSettings.getInstance().setInitialized(false);
    }

    public void onSessionExpired() {
        // Must run before clearSessionData, which calls OrderRepository.reset(), so the state is
        // saved as it was before the reset.
        OrderRepository.getInstance().saveOrderState();
        PaymentManager.getInstance().onSessionExpired();
        AppSettings.getInstance().clearUserSettings();

        clearSessionData();
    }

    public void onLogout() {
        OrderRepository.getInstance().removeFromFavorites();
        OrderRepository.getInstance().addToFavorites();
        OrderRepository.getInstance().refreshCurrentOrder();
        PaymentManager.getInstance().clearCache();
        AppSettings.getInstance().clearUserSettings();

        clearSessionData();
    }

    /**
     * With no authorized user, both ready flags are set and done gets h_() at once. Otherwise
     * done.h_() comes either from completeIfFalse on a false check or from startSync after its
     * three loads.
     */
    private b_2 syncPaymentSettings() {
        io.reactivex.i.a_2 done = io.reactivex.i.a_2.f();

        AuthProvider authProvider = AuthProvider.getInstance();
        if (authProvider.isAuthorized()) {
            disposables.a(
                    authProvider
                            .checkAuthorization()
                            .b(io.reactivex.h.a_2.b())
                            .a((h<Boolean>) value -> completeIfFalse(done, value))
                            .a(value -> startSync(done, value))
                            .a(value -> onBooleanEmitted(value), ErrorLogger.getInstance()::logError));
        }
        else {
            setListRequirementsReady(true);
            setCustomizationReady(true);
            done.h_();
        }
        return done.d();
    }

    /**
     * paymentCache holds the client-type load and ordersCache the payment-method load, whatever
     * the names suggest. value is not read.
     */
    private void startSync(io.reactivex.i.a_2 done, Boolean value) throws Exception {
        b_2 paymentCache = ClientTypeProvider.getInstance()
                .loadClientTypes()
                .k_();

        b_2 ordersCache = PaymentManager.getInstance()
                .loadPaymentMethods()
                .k_();

        b_2 dataCache = OrderRepository.getInstance()
                .loadOrders();


        // Await for all data to be received
        disposables.a(
                b_2
                        .b(paymentCache, ordersCache, dataCache)
                        .a(() -> done.h_(), error -> onDataLoadError(error)));

        // These locals shadow the fields of the same names. Inside this method the names refer to
        // the locals, while emitDataLoaded writes the field dataSubject.
        io.reactivex.i.a_2 readySubject = io.reactivex.i.a_2.f();
        io.reactivex.i.a_2 dataSubject = io.reactivex.i.a_2.f();
        io.reactivex.i.a_2 customizationSubject = io.reactivex.i.a_2.f();

        // The client-type chain clears the payment cache and sets listRequirementsReady through
        // onCustomizationChecked.
        disposables.a(
                paymentCache
                        .b(io.reactivex.h.a_2.b())
                        .b(() -> clearPaymentCache())
                        .c(() -> onCustomizationChecked(customizationSubject))
                        .a(() -> doNothingStepC(),
                                error -> onListRequirementsError(error)));

        // The payment-method chain sets customizationReady through markReadyAndSignal.
        disposables.a(
                ordersCache
                        .b(io.reactivex.h.a_2.b())
                        .c(() -> markReadyAndSignal(readySubject))
                        .a(() -> doNothingStepB(),
                                error -> onCustomizationError(error)));

        // dataSubject::h_ here is the local subject, while emitDataLoaded pushes true to the
        // field.
        disposables.a(
                dataCache
                        .b(io.reactivex.h.a_2.b())
                        .c(dataSubject::h_)
                        .b(() -> emitDataLoaded())
                        .a(() -> doNothingStepA(),
                                error -> onIgnoredError(error)));
    }

    private void emitDataLoaded() throws Exception {
        dataSubject.a_(true);
    }

    private static void onListRequirementsError(Throwable throwable) throws Exception {
    }

    private static void onCustomizationError(Throwable throwable) throws Exception {
    }

    private static void clearPaymentCache() throws Exception {
        PaymentManager.getInstance()
                .clearCache();
    }

    private static void doNothingStepB() throws Exception {
    }

    private void markReadyAndSignal(io.reactivex.i.a_2 readySubject) throws Exception {
        setCustomizationReady(true);
        readySubject.h_();
    }

    private static void doNothingStepA() throws Exception {
    }

    // Lets only enabled values through; completes the signal right away otherwise.
    private static boolean completeIfFalse(io.reactivex.i.a_2 done, Boolean isPaymentEnabled) throws Exception {
        if (!isPaymentEnabled) {
            done.h_();
        }
        return isPaymentEnabled;
    }

    /**
     * Keeps customizationReady and customizationSubject in step, and isCustomizationReady reads
     * the field.
     */
    private void setCustomizationReady(boolean isReady) {
        customizationReady = isReady;
        customizationSubject.a_(isReady);
    }

    /**
     * Keeps listRequirementsReady and listRequirementsSubject in step, and isListRequirementsReady
     * reads the field.
     */
    private void setListRequirementsReady(boolean isReady) {
        listRequirementsReady = isReady;
        listRequirementsSubject.a_(isReady);
    }

    /**
     * When ConfigRepository.isStale reports a current cache, the state becomes CACHE_CHECKED and
     * done gets h_() at once without a load. A load error is only logged.
     */
    private b_2 checkCustomization(VtmItem vtm) {
        io.reactivex.i.a_2 done = io.reactivex.i.a_2.f();

        ConfigRepository repo = ConfigRepository.getInstance();
        boolean shouldUpdateCustomization = ConfigRepository.isStale(repo.getCacheInfo(), vtm);

        if (shouldUpdateCustomization) {
            ErrorLogger.getInstance().logDebug(SyncManager.class, "shouldUpdateCustomization == true");

            disposables.a(repo
                    .loadCustomization()
                    .b(io.reactivex.h.a_2.b())
                    .a(done::h_,
                            error -> onCustomizationLoadError(error)));
        }
        else {
            repo.setState(CacheState.Status.CACHE_CHECKED);
            done.h_();
        }
        return done.d();
    }

    /**
     * Follows the same pattern as checkCustomization, using RequirementsProvider's cache info.
     */
    private b_2 checkListRequirements(VtmItem vtm) {
        io.reactivex.i.a_2 done = io.reactivex.i.a_2.f();

        RequirementsProvider repo = RequirementsProvider.getInstance();

        boolean requirementsAreStale =
                RequirementsProvider
                        .shouldUpdate(repo.getCacheInfo(), vtm);

        if (requirementsAreStale) {
            ErrorLogger.getInstance().logDebug(SyncManager.class, "shouldUpdateListRequirements == true");

            disposables.a(repo
                    .loadRequirements()
                    .b(io.reactivex.h.a_2.b())
                    .a(done::h_,
                            error -> onRequirementsLoadError(error)));
        }
        else {
            repo.setCacheStatus(CacheState.Status.CACHE_CHECKED);
            done.h_();
        }
        return done.d();
    }

    /**
     * Follows the same pattern, with crew types coming from OrderProvider.
     */
    private b_2 checkCrewTypes(VtmItem vtm) {
        io.reactivex.i.a_2 done = io.reactivex.i.a_2.f();

        OrderProvider repo = OrderProvider.getInstance();

        boolean crewTypesAreStale =
                OrderProvider.shouldUpdate(repo.getCacheInfo(), vtm);

        if (crewTypesAreStale) {
            ErrorLogger.getInstance().logDebug(SyncManager.class, "shouldUpdateListCrewTypes == true");

            disposables.a(
                    repo
                            .loadCrewTypes()
                            .a()
                            .b(io.reactivex.h.a_2.b())
                            .a(done::h_,
                                    error -> onCrewTypesLoadError(error)));
        }
        else {
            repo.setCacheStatus(CacheState.Status.CACHE_CHECKED);
            done.h_();
        }
        return done.d();
    }

    /**
     * Unlike the other checks, cache info and status are looked up per VTM, and vtm.getId()
     * selects the company to load.
     */
    private b_2 checkTaxiCompany(VtmItem vtm) {
        io.reactivex.i.a_2 done = io.reactivex.i.a_2.f();

        TaxiCompanyProvider repo = TaxiCompanyProvider.getInstance();

        boolean shouldUpdateTaxiCompany =
                TaxiCompanyProvider
                        .shouldUpdate(repo.getCacheInfo(vtm), vtm);

        if (shouldUpdateTaxiCompany) {
            ErrorLogger.getInstance().logDebug(TaxiCompanyActivity.class, "shouldUpdateTaxiCompany == true");

            disposables.a(
                    repo
                            .loadTaxiCompany(vtm.getId())
                            .b(io.reactivex.h.a_2.b())
                            .a(result -> signalCompletion(done, result),
                                    error -> onTaxiCompanyLoadError(error)));
        }
        else {
            repo.setCacheStatus(CacheState.Status.CACHE_CHECKED, vtm);
            done.h_();
        }
        return done.d();
    }

    /**
     * The loaded company is ignored here. Only the call to done.h_() matters.
     */
    private static void signalCompletion(io.reactivex.i.a_2 done, TaxiCompany taxiCompany) throws Exception {
        done.h_();
    }

    private static void onIgnoredError(Throwable t) throws Exception {
    }

    private static void onDataLoadError(Throwable t) throws Exception {
        ErrorLogger.getInstance().logError(t);
    }

    private static void onTaxiCompanyLoadError(Throwable t) throws Exception {
        ErrorLogger.getInstance().logError(t);
    }

    private static void onCrewTypesLoadError(Throwable t) throws Exception {
        ErrorLogger.getInstance().logError(t);
    }

    private static void onRequirementsLoadError(Throwable t) throws Exception {
        ErrorLogger.getInstance().logError(t);
    }

    private void onCustomizationChecked(io.reactivex.i.a_2 signal) throws Exception {
        setListRequirementsReady(true);
        signal.h_();
    }

    private static void onCustomizationLoadError(Throwable t) throws Exception {
        ErrorLogger.getInstance().logError(t);
    }

    private static void onBooleanEmitted(Boolean value) throws Exception {
    }

    private static void doNothingStepC() throws Exception {
    }

    private void emitReadyState() throws Exception {
        readySubject.a_(true);
    }

    // Applies the system language when the app supports it.
    private b_2 syncSystemLanguage() {
        io.reactivex.i.a_2 done = io.reactivex.i.a_2.f();

        String language = AccountProvider.getInstance().getSystemLanguage(TaxophoneApplication.getAppContext());
        if (AccountProvider.getInstance().isLanguageSupported(language)) {
            Language systemLanguage = new Language(language, Language.Source.SYSTEM);
            disposables.a(
                    AccountProvider
                            .getInstance()
                            .setLanguage(systemLanguage)
                            .b(io.reactivex.h.a_2.b())
                            .a(done::h_, ErrorLogger.getInstance()::logError));
        }
        return done.d();
    }

    /**
     * Analytics session info is set only when a current city is known.
     */
    public void startSyncWith(VtmItem vItem) {
        City city = VtmProvider.getInstance().getCurrentCity();
        if (city != null) {
            Analytics.getInstance().setSessionInfo(city.getName(), vItem.getName());
        }

        // All six check methods run and start their loads while the arguments are evaluated,
        // before the combined result is subscribed. emitReadyState pushes true to readySubject,
        // and reportSyncError passes the error to it.
        disposables.a(
                b_2
                        .b(checkCrewTypes(vItem),
                                checkListRequirements(vItem),
                                checkCustomization(vItem),
                                checkTaxiCompany(vItem),
                                syncPaymentSettings(),
                                syncSystemLanguage())
                        .a(() -> emitReadyState(), error -> reportSyncError(error)));

        // The outcome goes to stateSubject as true or false. The received Date itself is not kept.
        disposables.a(
                TimeZoneManager
                        .getInstance()
                        .syncServerTime()
                        .b(io.reactivex.h.a_2.b())      // Выполняем запрос на фоновом потоке
                        .a(io.reactivex.android.b.a_2.a())     // Получаем ответ на основном потоке
                        .a(value -> onDateReceived(value), error -> onTimeSyncError(error)));

        // The news list is not used here, and only errors are logged.
        disposables.a(
                NewsStore
                        .getInstance()
                        .loadNews()
                        .b(io.reactivex.h.a_2.b())
                        .a(value -> onListReceived(value), ErrorLogger.getInstance()::logError));
    }

    private static void onListReceived(List value) throws Exception {
    }

    /**
     * Passes the error to the field readySubject through b_.
     */
    private void reportSyncError(Throwable error) throws Exception {
        readySubject.b_(error);
    }

    private void onTimeSyncError(Throwable error) throws Exception {
        stateSubject.b_(false);
    }

    private void onDateReceived(Date value) throws Exception {
        stateSubject.b_(true);
    }

    /**
     * Session data is cleared before user data, and clearUserData disposes the tracked
     * subscriptions last.
     */
    public void onAppShutdown() {
        ClientTypeProvider.getInstance().reset();
        ConfigRepository.getInstance().clear();
        PaymentManager.getInstance().onAppShutdown();
        OrderRepository.getInstance().onAppShutdown();
        AuthProvider.getInstance().onAppShutdown();

        clearSessionData();
        clearUserData();
    }

    public io.reactivex.i.a_2<Boolean> getReadySubject() {
        return readySubject;
    }

    /**
     * Equal version codes count as supported: with a minimum of 30, version 30 passes and 29
     * fails. If the version code cannot be read, the app is treated as supported.
     */
    public static boolean isVersionSupported(Context context) {
        int targetVersion = ConfigRepository.getInstance().getMinAndroidVersion();
        try {
            int version = SettingsStore.getVersionCode(context);
            if (version < targetVersion) {
                return false;
            }
            else {
                return true;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return true;
        }
    }

    private void disposeSubscriptions() {
        disposables.c();
    }

    /**
     * Unlike isVersionSupported, a failed package lookup here throws RuntimeException.
     */
    public String getAppVersionName() {
        Context context = TaxophoneApplication.getAppContext();
        String version;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version =  pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
        return version;
    }

    public String getUserAgent() {
        return AppIdProvider.getAppId();
    }

    public io.reactivex.i.a_2<Boolean> getDataSubject() {
        return dataSubject;
    }

    public io.reactivex.i.a_2<Boolean> getCustomizationSubject() {
        return customizationSubject;
    }

    public boolean isCustomizationReady() {
        return customizationReady;
    }

    public io.reactivex.i.a_2<Boolean> getListRequirementsSubject() {
        return listRequirementsSubject;
    }

    public boolean isListRequirementsReady() {
        return listRequirementsReady;
    }

    public io.reactivex.g.a_2<Boolean> getStateSubject() {
        return stateSubject;
    }

    /**
     * An empty or unparsable api_version gives 0, while "2.5" gives 2.5. Parse failures are
     * logged.
     */
    public double getApiVersion() {
        Context appContext = TaxophoneApplication.getAppContext();
        String apiVersion = appContext.getString(R.string.api_version);
        if (TextUtils.isEmpty(apiVersion)) {
            return 0;
        }
        try {
            return Double.parseDouble(apiVersion);
        } catch (NumberFormatException ex) {
            ErrorLogger.getInstance().logError(ex);
            return 0;
        }
    }

}
