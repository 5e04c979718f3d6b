package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.subjects.BehaviorSubject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.config.ConfigRepository;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.session.SyncManager;
import ru.zenrenix.taxophone.stub.BackendStub;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/** Test support: the app run from its launcher up to the main screen, and a user signed in with the SMS code. */
public final class AppStart {

    private AppStart() {
    }

    /**
     * Follows the launcher (city choice, restart, session sync) until it opens the main screen and the sync has
     * brought the customization and crew groups and signalled that it is done; returns that intent. As in a new
     * process nobody is signed in yet. The done signal routes the main screen (a new user to sign-in): one that
     * came later would route it again, and stop its pin, after the caller had come back to it.
     */
    public static Intent toMain() throws Exception {
        StandIn.start();
        AuthProvider.getInstance().setAuthorized(false);
        chooseCity();
        AtomicBoolean done = nextSyncDone();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int i = 0; i < 4 && !intent.getComponent().getClassName().equals(MainActivity.class.getName()); i++) {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            Intent[] next = new Intent[1];
            assertTrue(StandIn.idleUntil(() -> (next[0] = nextStarted(activity)) != null));
            intent = next[0];
        }
        assertTrue(StandIn.idleUntil(() -> ConfigRepository.getInstance().getConfig() != null
                && OrderProvider.getInstance().getCrewGroupList() != null && done.get()));
        return intent;
    }

    /**
     * Set once the next start's sync signals that it is done; taken before that start. The start-up sync's ready subject
     * keeps the signal of an earlier start, which is not the next one's.
     */
    public static AtomicBoolean nextSyncDone() {
        BehaviorSubject<Boolean> ready = SyncManager.getInstance().getReadySubject();
        AtomicBoolean done = new AtomicBoolean();
        ready.skip(ready.hasValue() ? 1 : 0).take(1).subscribe(value -> done.set(true), error -> done.set(true));
        return done;
    }

    /**
     * A new install's first start from the launcher up to its city choice (see below). The app then restarts; that restart is left
     * to the caller, whose next start from the launcher goes on in the city. Nothing to do once a city is chosen.
     */
    public static void chooseCity() throws Exception {
        if (!CityRepository.getInstance().isInitializationRequired()) return;
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        chooseCity(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get());
    }

    /**
     * The user's part of the city choice that the start-up screen asks for: the user declines the location permission that the app
     * asks for to offer the city the device is in, and picks Демоград from the city list that opens instead. Returns when the app
     * restarts in the city, and takes that restart's intent.
     */
    public static void chooseCity(Activity initial) throws Exception {
        Intent[] next = new Intent[1];
        boolean[] declined = new boolean[1];
        // The permission is asked once a run (the app offers a city once); other screens (the system's request) are passed by.
        assertTrue("no city list", StandIn.idleUntil(() -> {
            ShadowActivity.PermissionsRequest asked = shadowOf(initial).getLastRequestedPermission();
            if (asked != null && !declined[0]) {
                declined[0] = true;
                int[] denied = new int[asked.requestedPermissions.length];
                Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
                initial.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
            }
            return (next[0] = nextStarted(initial)) != null && next[0].getComponent() != null
                    && next[0].getComponent().getClassName().equals(SelectCityActivity.class.getName());
        }));
        Activity cities = Robolectric.buildActivity(SelectCityActivity.class, next[0]).setup().get();
        RecyclerView list = cities.findViewById(R.id.select_city_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_city_title);
            if (title.getText().toString().equals("Демоград")) list.getChildAt(i).performClick();
        }
        assertTrue("no restart in the city", StandIn.idleUntil(() -> (next[0] = nextStarted(cities)) != null));
        assertEquals(InitialActivity.class.getName(), next[0].getComponent().getClassName());
        // What the start-up asked for and showed before (the system's permission request, the refusal's toast) goes with the restart.
        while (nextStarted(cities) != null) {
            // passed by
        }
        ShadowToast.reset();
    }

    private static Intent nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Signs in as the sign-in screen does: asks for the code, reads it from the SMS inbox and confirms it. */
    public static void signIn(String phone) {
        AuthProvider auth = AuthProvider.getInstance();
        assertTrue(auth.authenticate(null, phone).blockingGet());
        String code = BackendStub.lastSmsCode(phone);
        assertNotNull(code);
        assertTrue(auth.confirmCode(phone, null, code, false).blockingGet());
    }
}
