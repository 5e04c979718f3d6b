/*
 * Coordinates app start-up and teardown. startSyncWith fires parallel cache checks and loads for a
 * VTM item and reports through subjects when they have finished. onSessionExpired, onLogout and
 * onAppShutdown clear the singletons of other providers in a set order. Each sync step builds a
 * BehaviorSubject as a one-shot done signal and completes it on success, on error and on the
 * no-work branch alike. It then returns that signal as a Completable, so the merge in
 * startSyncWith ends once every step has ended. Payment data readiness is exposed both as boolean
 * fields and as subjects observers can follow.
 */
package ru.zenrenix.taxophone.provider.session;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import io.reactivex.Completable;

import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.account.AccountProvider;
import ru.zenrenix.taxophone.provider.locale.model.LanguageItem;
import ru.zenrenix.taxophone.provider.analytics.Analytics;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.address.model.AddressMapper;
import ru.zenrenix.taxophone.provider.cancel.CancelReasonsRepository;
import ru.zenrenix.taxophone.provider.clienttype.ClientTypeProvider;
import ru.zenrenix.taxophone.provider.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.config.ConfigRepository;
import ru.zenrenix.taxophone.provider.history.OrdersHistoryManager;
import ru.zenrenix.taxophone.provider.location.LocationPreferences;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.news.NewsStore;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.push_provider.PushProvider;
import ru.zenrenix.taxophone.provider.acceleration.AccelerationRepository;
import ru.zenrenix.taxophone.provider.appid.AppIdProvider;
import ru.zenrenix.taxophone.provider.taxi_company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.provider.taxi_company.model.TaxiCompany;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.preferences.SettingsStore;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.city.model.City;
import ru.zenrenix.taxophone.provider.vtm.model.VtmItem;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

public class SyncManager {

    private static SyncManager instance;

    /**
     * This holds every subscription made here. disposeSubscriptions clears rather than disposes
     * it, so it can still accept new subscriptions afterwards.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * This gets true once every step merged in startSyncWith has completed, or the merge's error.
     * It has no initial value, so subscribers wait until then.
     */
    private io.reactivex.subjects.BehaviorSubject<Boolean> readySubject = io.reactivex.subjects.BehaviorSubject.create();
    /**
     * This gets true when the orders load in startSync completes; nothing here ever pushes false.
     */
    private io.reactivex.subjects.BehaviorSubject<Boolean> dataSubject = io.reactivex.subjects.BehaviorSubject.create();
    /**
     * These two subjects start at false, so a subscriber gets a value at once. Each is mirrored by
     * the boolean field below through its setter.
     */
    private io.reactivex.subjects.BehaviorSubject<Boolean> customizationSubject = io.reactivex.subjects.BehaviorSubject.createDefault(false);
    private io.reactivex.subjects.BehaviorSubject<Boolean> listRequirementsSubject = io.reactivex.subjects.BehaviorSubject.createDefault(false);
    /**
     * Fed true or false by the outcome of the server time sync started in startSyncWith.
     */
    private io.reactivex.processors.BehaviorProcessor<Boolean> stateSubject = io.reactivex.processors.BehaviorProcessor.create();

    private boolean customizationReady = false;
    private boolean listRequirementsReady = false;

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    /**
     * This runs only from onAppShutdown, after clearSessionData. It ends by clearing every
     * subscription, including any sync still in flight.
     */
    private void clearUserData() {
        AccountProvider.getInstance().clear();
        NewsStore.getInstance().clear();
        ClientTypeProvider.getInstance().clearCache();
        AuthProvider.getInstance().resetStatusSubject();
        OrderRepository.getInstance().clearOrderState();

        disposeSubscriptions();
    }

    /**
     * This is the shared tail of onSessionExpired, onLogout and onAppShutdown. It also marks
     * AppSettings as not initialized.
     */
    private void clearSessionData() {
        PushProvider.getInstance().clear();
        OrderProvider.getInstance().clear();
        AccelerationRepository.getInstance().clear();
        PaymentManager.getInstance().clearSessionData();
        CrewManager.getInstance().clear();
        OrderRepository.getInstance().reset();
        LocationPreferences.getInstance().clear();
        LocationPreferences.getInstance().setLastLocation(null);
        CancelReasonsRepository.getInstance().clear();
        OrdersHistoryManager.getInstance().clear();
        AppSettings.getInstance().setInitialized(false);
    }

    /**
     * The order state is saved before clearSessionData calls OrderRepository.reset. The user is
     * then marked unauthorized before the session data goes.
     */
    public void onSessionExpired() {
        OrderRepository.getInstance().saveOrderState();
        PaymentManager.getInstance().onSessionExpired();
        AppSettings.getInstance().clearUserSettings();
        AuthProvider.getInstance().setAuthorized(false);

        clearSessionData();
    }

    /**
     * Unlike onSessionExpired, this saves no order state and does not touch the authorized flag.
     * It removes and then re-adds favorites and refreshes the current order before clearing
     * session data.
     */
    public void onLogout() {
        OrderRepository.getInstance().removeFromFavorites();
        OrderRepository.getInstance().addToFavorites();
        OrderRepository.getInstance().refreshCurrentOrder();
        PaymentManager.getInstance().clearCache();
        AppSettings.getInstance().clearUserSettings();

        clearSessionData();
    }

    /**
     * With no authorized user, both ready flags are set and done gets onComplete() at once. Otherwise
     * done.onComplete() comes either from completeIfFalse on a false check or from startSync after its
     * three loads.
     */
    private Completable syncPaymentSettings() {
        // A BehaviorSubject replays its completion to a later subscriber. So completing done
        // before startSyncWith subscribes still counts, as the else branch below does
        // synchronously.
        io.reactivex.subjects.BehaviorSubject done = io.reactivex.subjects.BehaviorSubject.create();

        AuthProvider authProvider = AuthProvider.getInstance();
        if (authProvider.isAuthorized()) {
            // loadAuthState runs on the io scheduler. A false value completes done inside the
            // filter and stops the chain, and a true value goes on to startSync. When the value is
            // false or the load fails, this method sets neither ready flag.
            disposables.add(
                    authProvider
                            .loadAuthState()
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .filter(value -> completeIfFalse(done, value))
                            .doOnSuccess(value -> startSync(done, value))
                            .subscribe(value -> onBooleanEmitted(value), error -> {
                                ErrorLogger.getInstance().logError(error);
                                done.onComplete();
                            }));
        }
        else {
            // With no authorized user there is nothing to load, so both ready flags go true before
            // done completes.
            setListRequirementsReady(true);
            setCustomizationReady(true);
            done.onComplete();
        }
        return done.ignoreElements();
    }

    /**
     * value is not read.
     */
    private void startSync(io.reactivex.subjects.BehaviorSubject done, Boolean value) throws Exception {
        // Each of the three load Completables is subscribed twice: once inside the merge that
        // drives done, and once on its own further down for the flags and side effects.
        Completable clientTypesLoad = ClientTypeProvider.getInstance()
                .loadClientTypes()
                .ignoreElement();

        Completable paymentMethodsLoad = PaymentManager.getInstance()
                .loadPaymentMethods()
                .ignoreElement();

        Completable ordersLoad = OrderRepository.getInstance()
                .loadAllOrders();


        // Await for all data to be received
        disposables.add(
                Completable
                        .mergeArray(clientTypesLoad, paymentMethodsLoad, ordersLoad)
                        .subscribe(() -> done.onComplete(), error -> {
                            // The first failing load ends the merge with an error. That error is
                            // logged and done still completes, so startSyncWith is not held up by
                            // it.
                            onDataLoadError(error);
                            done.onComplete();
                        }));

        io.reactivex.subjects.BehaviorSubject paymentMethodsSignal = io.reactivex.subjects.BehaviorSubject.create();
        io.reactivex.subjects.BehaviorSubject ordersSignal = io.reactivex.subjects.BehaviorSubject.create();
        io.reactivex.subjects.BehaviorSubject clientTypesSignal = io.reactivex.subjects.BehaviorSubject.create();

        // doOnTerminate runs on both success and error, so listRequirementsReady turns true even
        // when client types fail to load. The payment cache is cleared only on success.
        disposables.add(
                clientTypesLoad
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .doOnComplete(() -> clearPaymentCache())
                        .doOnTerminate(() -> onCustomizationChecked(clientTypesSignal))
                        .subscribe(() -> onClientTypesLoaded(),
                                error -> onListRequirementsError(error)));

        // markReadyAndSignal sets customizationReady on either outcome of the payment methods
        // load, and the error consumer does nothing.
        disposables.add(
                paymentMethodsLoad
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .doOnTerminate(() -> markReadyAndSignal(paymentMethodsSignal))
                        .subscribe(() -> onPaymentMethodsLoaded(),
                                error -> onCustomizationError(error)));

        // emitDataLoaded pushes true to the field dataSubject.
        disposables.add(
                ordersLoad
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .doOnTerminate(ordersSignal::onComplete)
                        .doOnComplete(() -> emitDataLoaded())
                        .subscribe(() -> onOrdersLoaded(),
                                error -> onIgnoredError(error)));
    }

    private void emitDataLoaded() throws Exception {
        dataSubject.onNext(true);
    }

    /**
     * An error consumer, even an empty one, keeps RxJava from routing the error to
     * RxJavaPlugins.onError as an unhandled error.
     */
    private static void onListRequirementsError(Throwable throwable) throws Exception {
    }

    private static void onCustomizationError(Throwable throwable) throws Exception {
    }

    /**
     * This runs only after client types loaded successfully, through doOnComplete in startSync.
     */
    private static void clearPaymentCache() throws Exception {
        PaymentManager.getInstance()
                .clearCache();
    }

    private static void onPaymentMethodsLoaded() throws Exception {
    }

    /**
     * The parameter shadows the readySubject field, so this completes the signal passed in, not
     * the field that startSyncWith feeds.
     */
    private void markReadyAndSignal(io.reactivex.subjects.BehaviorSubject readySubject) throws Exception {
        setCustomizationReady(true);
        readySubject.onComplete();
    }

    private static void onOrdersLoaded() throws Exception {
    }

    // Lets only enabled values through; completes the signal right away otherwise.
    private static boolean completeIfFalse(io.reactivex.subjects.BehaviorSubject done, Boolean isPaymentEnabled) throws Exception {
        // A null Boolean would throw on unboxing here. Inside the filter, that becomes an error
        // for the error consumer in syncPaymentSettings, which logs it and completes done.
        if (!isPaymentEnabled) {
            done.onComplete();
        }
        return isPaymentEnabled;
    }

    /**
     * The field is written before the subject emits, so an observer reading isCustomizationReady
     * during onNext sees the new value.
     */
    private void setCustomizationReady(boolean isReady) {
        customizationReady = isReady;
        customizationSubject.onNext(isReady);
    }

    private void setListRequirementsReady(boolean isReady) {
        listRequirementsReady = isReady;
        listRequirementsSubject.onNext(isReady);
    }

    /**
     * When ConfigRepository.isStale reports a current cache, the state becomes CACHE_CHECKED and
     * done gets onComplete() at once without a load. A load error is logged and done completes.
     */
    private Completable checkCustomization(VtmItem vtm) {
        io.reactivex.subjects.BehaviorSubject done = io.reactivex.subjects.BehaviorSubject.create();

        ConfigRepository repo = ConfigRepository.getInstance();
        boolean shouldUpdateCustomization = ConfigRepository.isStale(repo.getCacheInfo(), vtm);

        if (shouldUpdateCustomization) {
            ErrorLogger.getInstance().logDebug(SyncManager.class, "shouldUpdateCustomization == true");

            disposables.add(repo
                    .loadConfig()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(done::onComplete,
                            error -> {
                                onCustomizationLoadError(error);
                                done.onComplete();
                            }));
        }
        else {
            // No reload is needed, so the repository's state is set to CACHE_CHECKED and done
            // completes right away.
            repo.setState(AddressMapper.ValidityState.CACHE_CHECKED);
            done.onComplete();
        }
        return done.ignoreElements();
    }

    /**
     * This follows the same pattern as checkCustomization on AccelerationRepository. It reloads
     * when shouldUpdate says so and otherwise sets the cache status to CACHE_CHECKED; done
     * completes on every path.
     */
    private Completable checkListRequirements(VtmItem vtm) {
        io.reactivex.subjects.BehaviorSubject done = io.reactivex.subjects.BehaviorSubject.create();

        AccelerationRepository repo = AccelerationRepository.getInstance();

        boolean requirementsAreStale =
                AccelerationRepository
                        .shouldUpdate(repo.getCacheInfo(), vtm);

        if (requirementsAreStale) {
            ErrorLogger.getInstance().logDebug(SyncManager.class, "shouldUpdateListRequirements == true");

            disposables.add(repo
                    .loadRequirements()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(done::onComplete,
                            error -> {
                                onRequirementsLoadError(error);
                                done.onComplete();
                            }));
        }
        else {
            repo.setCacheStatus(AddressMapper.ValidityState.CACHE_CHECKED);
            done.onComplete();
        }
        return done.ignoreElements();
    }

    /**
     * This is the same pattern for OrderProvider. ignoreElement discards the loaded crew types so
     * done::onComplete can serve as the success action.
     */
    private Completable checkCrewTypes(VtmItem vtm) {
        io.reactivex.subjects.BehaviorSubject done = io.reactivex.subjects.BehaviorSubject.create();

        OrderProvider repo = OrderProvider.getInstance();

        boolean crewTypesAreStale =
                OrderProvider.shouldUpdate(repo.getCacheInfo(), vtm);

        if (crewTypesAreStale) {
            ErrorLogger.getInstance().logDebug(SyncManager.class, "shouldUpdateListCrewTypes == true");

            disposables.add(
                    repo
                            .loadCrewTypes()
                            .ignoreElement()
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .subscribe(done::onComplete,
                                    error -> {
                                        onCrewTypesLoadError(error);
                                        done.onComplete();
                                    }));
        }
        else {
            repo.setCacheStatus(AddressMapper.ValidityState.CACHE_CHECKED);
            done.onComplete();
        }
        return done.ignoreElements();
    }

    /**
     * Cache info and cache status are looked up with the VTM item here, and the reload is keyed by
     * its id. The loaded company is handed to signalCompletion, which does not read it.
     */
    private Completable checkTaxiCompany(VtmItem vtm) {
        io.reactivex.subjects.BehaviorSubject done = io.reactivex.subjects.BehaviorSubject.create();

        TaxiCompanyProvider repo = TaxiCompanyProvider.getInstance();

        boolean shouldUpdateTaxiCompany =
                TaxiCompanyProvider
                        .shouldUpdate(repo.getCacheInfo(vtm), vtm);

        if (shouldUpdateTaxiCompany) {
            ErrorLogger.getInstance().logDebug(TaxiCompanyActivity.class, "shouldUpdateTaxiCompany == true");

            disposables.add(
                    repo
                            .loadTaxiCompany(vtm.getId())
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .subscribe(result -> signalCompletion(done, result),
                                    error -> {
                                        onTaxiCompanyLoadError(error);
                                        done.onComplete();
                                    }));
        }
        else {
            repo.setCacheStatus(AddressMapper.ValidityState.CACHE_CHECKED, vtm);
            done.onComplete();
        }
        return done.ignoreElements();
    }

    /**
     * The loaded company is ignored here. Only the call to done.onComplete() matters.
     */
    private static void signalCompletion(io.reactivex.subjects.BehaviorSubject done, TaxiCompany taxiCompany) throws Exception {
        done.onComplete();
    }

    /**
     * Used for the orders load, whose failures are neither logged nor passed on; in that case
     * dataSubject gets no value.
     */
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

    /**
     * This sets the list requirements flag, not the customization one, and then completes the
     * signal passed in.
     */
    private void onCustomizationChecked(io.reactivex.subjects.BehaviorSubject signal) throws Exception {
        setListRequirementsReady(true);
        signal.onComplete();
    }

    private static void onCustomizationLoadError(Throwable t) throws Exception {
        ErrorLogger.getInstance().logError(t);
    }

    private static void onBooleanEmitted(Boolean value) throws Exception {
    }

    private static void onClientTypesLoaded() throws Exception {
    }

    /**
     * Reached only on the success path of the startSyncWith merge; reportSyncError handles the
     * other path.
     */
    private void emitReadyState() throws Exception {
        readySubject.onNext(true);
    }

    // Applies the system language when the app supports it.
    private Completable syncSystemLanguage() {
        // done completes whether the language is set, fails to be set or is unsupported, so this
        // step never holds up readiness.
        io.reactivex.subjects.BehaviorSubject done = io.reactivex.subjects.BehaviorSubject.create();

        String language = AccountProvider.getInstance().getSystemLanguage(TaxophoneApplication.getAppContext());
        if (AccountProvider.getInstance().isLanguageSupported(language)) {
            LanguageItem systemLanguage = new LanguageItem(language, LanguageItem.LanguageMode.SYSTEM);
            disposables.add(
                    AccountProvider
                            .getInstance()
                            .setLanguage(systemLanguage)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .subscribe(done::onComplete, error -> {
                                ErrorLogger.getInstance().logError(error);
                                done.onComplete();
                            }));
        } else {
            done.onComplete();
        }
        return done.ignoreElements();
    }

    /**
     * vItem.getName() is read only when a current city exists. With no current city, no session
     * info is set here.
     */
    public void startSyncWith(VtmItem vItem) {
        City city = CityRepository.getInstance().getCurrentCity();
        if (city != null) {
            Analytics.getInstance().setSessionInfo(city.getName(), vItem.getName());
        }

        // The six steps run in parallel. emitReadyState fires once all have completed, and since
        // each step completes its own done on its load errors, the error branch sees only errors
        // the steps do not catch.
        disposables.add(
                Completable
                        .mergeArray(checkCrewTypes(vItem),
                                checkListRequirements(vItem),
                                checkCustomization(vItem),
                                checkTaxiCompany(vItem),
                                syncPaymentSettings(),
                                syncSystemLanguage())
                        .subscribe(() -> emitReadyState(), error -> reportSyncError(error)));

        // The time sync is not part of the readiness merge. Its outcome reaches stateSubject on
        // the main thread as true on success or false on error.
        disposables.add(
                TimeZoneManager
                        .getInstance()
                        .syncServerTime()
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())      // Выполняем запрос на фоновом потоке
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())     // Получаем ответ на основном потоке
                        .subscribe(value -> onDateReceived(value), error -> onTimeSyncError(error)));

        // The loaded news list is passed to an empty consumer, and load errors are logged.
        disposables.add(
                NewsStore
                        .getInstance()
                        .loadNews()
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe(value -> onListReceived(value), ErrorLogger.getInstance()::logError));
    }

    private static void onListReceived(List value) throws Exception {
    }

    /**
     * Passes the error to the field readySubject through onError.
     */
    private void reportSyncError(Throwable error) throws Exception {
        readySubject.onError(error);
    }

    private void onTimeSyncError(Throwable error) throws Exception {
        stateSubject.onNext(false);
    }

    private void onDateReceived(Date value) throws Exception {
        stateSubject.onNext(true);
    }

    /**
     * Provider resets run first while subscriptions are still live. clearSessionData then runs
     * before clearUserData, whose disposeSubscriptions ends any sync still running.
     */
    public void onAppShutdown() {
        ClientTypeProvider.getInstance().reset();
        ConfigRepository.getInstance().clear();
        PaymentManager.getInstance().onAppShutdown();
        OrderRepository.getInstance().cancelDisposables();
        AuthProvider.getInstance().disposeSubscriptions();

        clearSessionData();
        clearUserData();
    }

    public io.reactivex.subjects.BehaviorSubject<Boolean> getReadySubject() {
        return readySubject;
    }

    /**
     * Returns false only when the installed version code is below the configured minimum. With a
     * minimum of 120, code 118 gives false and code 120 gives true. If the package cannot be
     * found, the check passes.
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
        disposables.clear();
    }

    /**
     * Throws a RuntimeException rather than returning null when the package info cannot be read.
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

    public io.reactivex.subjects.BehaviorSubject<Boolean> getDataSubject() {
        return dataSubject;
    }

    public io.reactivex.subjects.BehaviorSubject<Boolean> getCustomizationSubject() {
        return customizationSubject;
    }

    public boolean isCustomizationReady() {
        return customizationReady;
    }

    public io.reactivex.subjects.BehaviorSubject<Boolean> getListRequirementsSubject() {
        return listRequirementsSubject;
    }

    public boolean isListRequirementsReady() {
        return listRequirementsReady;
    }

    public io.reactivex.processors.BehaviorProcessor<Boolean> getStateSubject() {
        return stateSubject;
    }

    /**
     * Reads api_version from the string resources. An empty value gives 0, and a non-numeric value
     * is logged and also gives 0. For example, "2.1" yields 2.1.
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
