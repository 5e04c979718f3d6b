/*
 * Keeps one location lookup per request, shared between two optional listeners, on top of the
 * runtime permission flow of its parent. onCreate builds a fused location client, a location
 * request and a wrapping callback. startLocationTracking or subscribeLocationUpdates stores a
 * listener, and the subscribe path also asks for permission first. Both then go through
 * checkLocationSettings, which starts updates when the device settings already fit. Otherwise it
 * may show the system resolution dialog, whose OK result also starts updates. The first fix is
 * handed to both listeners and saved, and then updates stop and the listeners are cleared. The
 * class also offers helpers that reset the chosen city and reopen InitialActivity.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.tbruyelle.rxpermissions2.Permission;

import java.util.Calendar;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.city.model.City;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.location.LocationPreferences;
import ru.zenrenix.taxophone.provider.location.callback.LocationUpdateCallback;
import ru.zenrenix.taxophone.provider.session.SyncManager;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

@SuppressLint("Registered")
public class LocationBaseActivity extends PermissionsActivity {
    /**
     * Request code passed to startResolutionForResult and matched in onActivityResult, so that
     * updates start only after the user accepts the settings dialog.
     */
    private static final int CHECK_SETTINGS_CODE = 0x1090;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationUpdateCallback locationCallback;
    private LocationRequest locationRequest;

    /**
     * Set by startLocationTracking. It receives at most the next single result and is then
     * cleared. A second call before a fix arrives replaces the earlier listener, so that listener
     * is never called.
     */
    private LocationUpdateCallback firstListener;

    /**
     * Set by subscribeLocationUpdates, with the same one-shot rule as firstListener. Both
     * listeners can be waiting at once and get the same result.
     */
    private LocationUpdateCallback secondListener;

    private io.reactivex.disposables.CompositeDisposable disposables;

    /**
     * Runs once from onCreate with a 1000 ms interval and a 500 ms fastest interval. The accuracy
     * preference is read only here, so a changed preference takes effect only in a new activity
     * instance.
     */
    private void initDrawer() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(500);

        locationRequest.setPriority(LocationPreferences.getInstance().isHighAccuracyEnabled()
                ? LocationRequest.PRIORITY_HIGH_ACCURACY
                : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    /**
     * Starts the updates. It is reached from a successful settings check and from an accepted
     * resolution dialog, both after the fine-location permission check in checkLocationSettings.
     * After onDestroy the client is null and this does nothing.
     */
    private void setupNavigationHeader() throws SecurityException {
        if (fusedLocationClient != null) {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        }
    }

    /**
     * Builds the one-shot callback. Each delivery notifies the waiting listeners, stops the
     * updates and clears both listeners, so a later request must call startLocationTracking or
     * subscribeLocationUpdates again.
     */
    private void setupDrawerListener() {
        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                Location lastLocation = result.getLastLocation();

                if (firstListener != null) {
                    firstListener.onLocationResult(result);
                }

                if (secondListener != null) {
                    secondListener.onLocationResult(result);
                }

                // Removing updates here is what makes each request yield a single fix, even though
                // the request asks for one every second.
                if (fusedLocationClient != null) {
                    fusedLocationClient.removeLocationUpdates(locationCallback);
                }

                firstListener = null;
                secondListener = null;

                // The fix is saved only after the listeners have run, so a listener that reads the
                // saved location still sees the previous one.
                LocationPreferences.getInstance().saveLocation(lastLocation);
            }
        };
        locationCallback = new LocationUpdateCallback(callback);
    }

    /**
     * Returns the time of the last settings prompt plus 30 minutes.
     */
    private Calendar updateMenu() {
        Calendar lastLocation = Calendar.getInstance();
        lastLocation.setTimeInMillis(LocationPreferences.getInstance().getLastPromptTime());
        lastLocation.add(Calendar.MINUTE, 30);
        return lastLocation;
    }

    protected void resetAndOpenInitial() {
        CityRepository.getInstance().clearCities();
        SyncManager.getInstance().onAppShutdown();
        InitialActivity.open(this);
        finish();
    }

    /**
     * True while the current time is no later than 30 minutes after the last settings prompt. For
     * example, 20 minutes after the prompt gives true and 31 minutes gives false. It measures
     * prompt time, not the age of any location fix.
     */
    protected boolean isLocationFresh() {
        Calendar lastLocation = updateMenu();
        Calendar current = Calendar.getInstance();

        return current.compareTo(lastLocation) <= 0;
    }

    /**
     * Marks the city as selected. With several cities it opens SelectVtmActivity. With a single
     * city it saves the choice, stops sync and restarts from InitialActivity. Both paths finish
     * this activity.
     */
    protected void onVtmChosen(City vtm) {
        CityRepository.getInstance().selectCity(vtm);

        if (CityRepository.getInstance().isMultiCity()) {
            SelectVtmActivity.open(this);
        } else {
            CityRepository.getInstance().saveCity(vtm);
            CityRepository.getInstance().clearCityChoice();
            SyncManager.getInstance().onAppShutdown();
            InitialActivity.open(this);
        }

        finish();
    }

    /**
     * Does not ask for permission. If fine location is not already granted, checkLocationSettings
     * does nothing. The resolution dialog is allowed only when forceAsk is true and the preference
     * permits it.
     */
    protected void startLocationTracking(LocationUpdateCallback callback, boolean forceAsk) {
        firstListener = callback;
        checkLocationSettings(
                forceAsk && LocationPreferences.getInstance().isLocationRequestAllowed());
    }

    protected void subscribeLocationUpdates(LocationUpdateCallback callback, boolean forceAsk) {
        secondListener = callback;

        // The permission dialog result is observed on the main thread. Only a granted result goes
        // on to the settings check, and errors go to the error logger.
        Disposable disposable =
                requestLocationPermissions()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(permission -> onLocationPermissionResult(forceAsk, permission),
                                throwable -> reportError(throwable));

        // disposables is created in onCreate, so this must not be called earlier. onDestroy clears
        // it, which ends any pending permission subscription.
        disposables.add(disposable);
    }

    private void onLocationPermissionResult(boolean forceAsk, Permission permission) throws Exception {
        if (permission.granted) {
            checkLocationSettings(forceAsk);
        }
    }

    /**
     * Checks only ACCESS_FINE_LOCATION; a coarse-only grant skips everything. If the client is
     * null, as after onDestroy, nothing happens.
     */
    private void checkLocationSettings(boolean askAgain) throws SecurityException {
        boolean isPermissionOk = androidx.core.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (isPermissionOk && fusedLocationClient != null) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);

            SettingsClient client = LocationServices.getSettingsClient(this);

            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

            // Both listeners are bound to the activity, so the Tasks API removes them when the
            // activity stops and a result arriving later is ignored.
            task.addOnSuccessListener(this, this::onLocationSettingsResponse);
            task.addOnFailureListener(this,
                    exception -> handleLocationSettingsFailure(askAgain, exception));
        }
    }

    private void onLocationSettingsResponse(LocationSettingsResponse locationSettingsResponse) {
        setupNavigationHeader();
    }

    private void handleLocationSettingsFailure(boolean askAgain, Exception exception) {
        // Only a resolvable failure with askAgain set shows the system dialog. Other failures
        // leave location off and no listener is called.
        if (askAgain && exception instanceof ResolvableApiException) {
            try {
                // Stored before the dialog is shown, so isLocationFresh counts its 30 minutes from
                // this prompt even if the dialog fails to open.
                LocationPreferences.getInstance().setLastPromptTime(System.currentTimeMillis());
                ResolvableApiException resolvable = (ResolvableApiException) exception;
                resolvable.startResolutionForResult(this, CHECK_SETTINGS_CODE);
            } catch (IntentSender.SendIntentException ignored) {

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code other than RESULT_OK, such as the user cancelling, leaves updates off
        // and both listeners still waiting.
        if (requestCode == CHECK_SETTINGS_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                setupNavigationHeader();
            }
        }
    }

    private static void reportError(Throwable throwable) throws Exception {
        ErrorLogger.getInstance().logError(throwable);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDrawer();
        setupDrawerListener();
        disposables = new io.reactivex.disposables.CompositeDisposable();
    }

    @Override
    protected void onDestroy() {
        // Stops updates and drops all references, so a pending settings task finding a null client
        // does nothing.
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
        fusedLocationClient = null;
        locationCallback = null;
        firstListener = null;
        secondListener = null;

        disposables.clear();
        super.onDestroy();
    }
}
