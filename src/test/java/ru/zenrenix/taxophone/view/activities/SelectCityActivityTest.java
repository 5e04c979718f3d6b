package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.taxophone.AppStart;
import ru.zenrenix.taxophone.DeviceLocation;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceLocation.class)
public class SelectCityActivityTest {

    private static void assertRestartedFrom(ActivityController<?> screen) throws Exception {
        assertTrue(screen.get().isFinishing());
        Intent restart = shadowOf(screen.get()).peekNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // The restart clears the task, so that main screen goes with the next restart.
        restartedMain(screen.get()).pause().stop().destroy();
    }

    /**
     * The main screen that the restart asked for from the screen, built once this start's sync is done: the sync brings the
     * city's map settings, which the map takes when it is laid out, and its done signal routes the screen (a new user to
     * sign-in). The sign-in screens that earlier main screens asked for are passed by.
     */
    private static ActivityController<MainActivity> restartedMain(Activity from) throws Exception {
        AtomicBoolean done = AppStart.nextSyncDone();
        ActivityController<InitialActivity> initial = Session.nextOf(from, InitialActivity.class);
        assertTrue(Session.await(done::get));
        return Session.nextOf(initial.get(), MainActivity.class);
    }

    /** The drawer of the main screen, opened as the user does; the city and company items show the current ones. */
    private static Menu drawer(ActivityController<MainActivity> main) throws Exception {
        main.get().findViewById(R.id.taxi_company_logo).performClick();
        StandIn.idle(300);
        return ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu();
    }

    /** A city tapped on the list restarts the app in it (the restart clears the task); returns the main screen it opens. */
    private static ActivityController<MainActivity> chooseFromDrawer(ActivityController<MainActivity> main, String city) throws Exception {
        drawer(main).performIdentifierAction(R.id.nav_item_city, 0);
        ActivityController<SelectCityActivity> cities = Session.nextOf(main.get(), SelectCityActivity.class);
        assertTrue(Session.tapRow(cities.get().findViewById(R.id.select_city_list), city));
        main.pause().stop().destroy();
        return restartedMain(cities.get());
    }

    private static org.osmdroid.views.MapView map(View view) {
        if (view instanceof org.osmdroid.views.MapView) return (org.osmdroid.views.MapView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            org.osmdroid.views.MapView found = map(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theCityTheDeviceIsInIsOfferedAndTheDrawerSwitchesToTheOtherCityAndBack() throws Exception {
        // A new install in Демоград: the user lets the app have the device's position, and the app offers that city.
        StandIn.start();
        DeviceLocation.position = new Location("fused");
        DeviceLocation.position.setLatitude(56.3003);
        DeviceLocation.position.setLongitude(38.0920);
        try {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity initial = Robolectric.buildActivity(InitialActivity.class, launcher).setup().get();
            assertTrue(Session.await(() -> shadowOf(initial).getLastRequestedPermission() != null));
            ShadowActivity.PermissionsRequest asked = shadowOf(initial).getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            initial.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            assertTrue(Session.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Ваш город — Демоград?", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ActivityController<MainActivity> main = restartedMain(initial);
            Menu drawer = drawer(main);
            assertEquals("Такси Демоград", drawer.findItem(R.id.nav_item_company).getTitle().toString());
            assertTrue(drawer.findItem(R.id.nav_item_city).isVisible());
            assertEquals("Демоград", drawer.findItem(R.id.nav_item_city).getTitle().toString());

            // The device has no fix from here on. The drawer's city item opens the list, and the other city starts its service.
            DeviceLocation.position = null;
            main = chooseFromDrawer(main, "Северград");
            drawer = drawer(main);
            assertEquals("Такси Северград", drawer.findItem(R.id.nav_item_company).getTitle().toString());
            assertEquals("Северград", drawer.findItem(R.id.nav_item_city).getTitle().toString());
            org.osmdroid.views.MapView map = map(main.get().getWindow().getDecorView());
            assertTrue(Session.await(() -> Math.abs(map.getMapCenter().getLatitude() - 56.8) < 0.05
                    && Math.abs(map.getMapCenter().getLongitude() - 38.6) < 0.05));

            // And back.
            main = chooseFromDrawer(main, "Демоград");
            assertEquals("Такси Демоград", drawer(main).findItem(R.id.nav_item_company).getTitle().toString());
        } finally {
            DeviceLocation.position = null;
        }
    }

    @Test
    public void chosenCityAndServiceBecomeCurrentAndTheAppRestartsInThem() throws Exception {
        // The start-up has the cities but no choice yet, and opens the list.
        StandIn.start();
        CityRepository.getInstance().loadCities().blockingGet();
        assertNull(CityRepository.getInstance().getCurrentVtm());
        ActivityController<SelectCityActivity> cities = Robolectric.buildActivity(SelectCityActivity.class).setup();
        RecyclerView list = cities.get().findViewById(R.id.select_city_list);
        assertTrue(Session.tapRow(list, "Демоград"));
        assertEquals("demograd-key", CityRepository.getInstance().getApiKey());
        assertRestartedFrom(cities);

        // The current city is marked in the list.
        cities = Robolectric.buildActivity(SelectCityActivity.class).setup();
        list = cities.get().findViewById(R.id.select_city_list);
        Session.layOut(list);
        TextView title = list.getChildAt(0).findViewById(R.id.item_city_title);
        assertEquals(ContextCompat.getColor(cities.get(), R.color.accent), title.getCurrentTextColor());
        cities.pause().stop().destroy();

        // The company list marks the current service; choosing it restarts the app in it.
        ActivityController<SelectVtmActivity> vtms = Robolectric.buildActivity(SelectVtmActivity.class).setup();
        list = vtms.get().findViewById(R.id.select_vtm_list);
        Session.layOut(list);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.item_vtm_comment).getVisibility());
        assertTrue(Session.tapRow(list, "Такси Демоград"));
        assertEquals("demograd-key", CityRepository.getInstance().getApiKey());
        assertRestartedFrom(vtms);
    }
}
