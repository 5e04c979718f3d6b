package ru.zenrenix.taxophone.view.activities.load;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.tbruyelle.rxpermissions2.Permission;

import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.trackers.metrica.MetricaInitializer;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.city.model.City;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.location.callback.LocationUpdateCallback;
import ru.zenrenix.taxophone.provider.session.SyncManager;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.provider.settings.model.ReferralData;
import ru.zenrenix.taxophone.provider.vtm.model.VtmItem;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.base.DialogActivity;
import ru.zenrenix.taxophone.view.dialogs.InfoDialog;

/**
 * The launcher. It loads the cities at each start, so the chosen taxi service carries the id of
 * its current customization. With a service chosen it starts the session and opens the main
 * screen. Otherwise it has a city chosen: the only one, the one found for the device location
 * (offered once per run), or one from the city list. Choosing restarts this screen.
 */
public class InitialActivity extends DialogActivity
{
    private static final long LOCATION_TIMEOUT_SECONDS = 15;

    /**
     * Set once the location offer was made, so a declined offer leads to the list next time.
     */
    private static boolean cityOffered;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private Disposable locationTimeout;

    public static void start(Context context)
    {
        context.startActivity(new Intent(context, InitialActivity.class));
    }

    /**
     * Restarts the app from here after the city or service changed.
     */
    public static void open(Context context)
    {
        Intent intent = new Intent(context, InitialActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial);

        if (getIntent().getData() != null)
        {
            AppSettings.getInstance().setReferralData(new ReferralData(getIntent().getData()));
        }

        loadCities();
    }

    @Override
    protected void onDestroy()
    {
        disposables.clear();
        super.onDestroy();
    }

    /**
     * Analytics is initialized before the sync, which then sets its session info.
     */
    private void startSession()
    {
        VtmItem vtm = CityRepository.getInstance().getCurrentVtm();
        MetricaInitializer.initialize(vtm);
        SyncManager.getInstance().startSyncWith(vtm);
        AppSettings.getInstance().setInitialized(true);

        MainActivity.startMainActivity(this);
        finish();
    }

    private void loadCities()
    {
        disposables.add(CityRepository.getInstance()
                .loadCities()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::chooseCity, this::onCitiesError));
    }

    /**
     * With a taxi service chosen the session starts with the stored list. Otherwise the dialog
     * offers only a retry, since nothing works without the city list.
     */
    private void onCitiesError(Throwable error)
    {
        ErrorLogger.getInstance().logError(error);
        if (!CityRepository.getInstance().isInitializationRequired())
        {
            startSession();
            return;
        }

        InfoDialog dialog = new InfoDialog();
        dialog.setTitle(R.string.initial_activity_error_title);
        dialog.setMessage(R.string.dialog_network_error_msg);
        dialog.setButtonText(R.string.initial_activity_retry);
        dialog.setOnOkListener(this::loadCities);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "CITIES_ERROR_DIALOG_TAG", this);
    }

    private void chooseCity(List<City> cities)
    {
        if (!CityRepository.getInstance().isInitializationRequired())
        {
            startSession();
        }
        else if (cities.size() == 1)
        {
            onVtmChosen(cities.get(0));
        }
        else if (cities.isEmpty() || cityOffered)
        {
            openCityList();
        }
        else
        {
            cityOffered = true;
            disposables.add(requestLocationPermissions()
                    .filter(permission -> permission.name.equals(Manifest.permission.ACCESS_FINE_LOCATION))
                    .subscribe(this::onLocationPermission, ErrorLogger.getInstance()::logError));
        }
    }

    /**
     * Without a fix in time, for example with location turned off, the list opens instead.
     */
    private void onLocationPermission(Permission permission)
    {
        if (!permission.granted)
        {
            openCityList();
            return;
        }

        requestLocationOnce(new LocationUpdateCallback(new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult result)
            {
                onLocationFound(result.getLastLocation());
            }
        }), true);

        locationTimeout = Completable.timer(LOCATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::openCityList);
        disposables.add(locationTimeout);
    }

    private void onLocationFound(Location location)
    {
        locationTimeout.dispose();

        if (CityRepository.getInstance().findCityByLocation(location) == null)
        {
            openCityList();
        }
        else
        {
            showCityOfferForLocation(location);
        }
    }

    private void openCityList()
    {
        SelectCityActivity.start(this);
        finish();
    }
}
