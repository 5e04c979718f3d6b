/*
 * Tests the main screen's handling of a closed service, an unreachable server, and an app version
 * below the service minimum, along with how their dialogs lead out of the app. launchMain follows
 * the launcher intent through the start-up screens to MainActivity. dialogWith waits for the
 * latest dialog to show a given message. started drains the activities a screen launched, and
 * assertExited checks the exit path. Each test switches a BackendStub option or an outage on and
 * switches it back in finally, so later tests in the same process see a working service.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.taxophone.AppStart;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;
import ru.zenrenix.taxophone.provider.auth.internal.storage.AuthPreferences;
import ru.zenrenix.taxophone.provider.config.ConfigRepository;
import ru.zenrenix.taxophone.stub.BackendStub;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/** Service status and version gating on the main screen, and leaving the app from there. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app from its launcher, following the start-up screens only (the screens of an earlier run are gone). */
    static MainActivity launchMain() throws Exception {
        // The start-up state and the city are set before the first screen is built from the
        // launcher intent.
        StandIn.start();
        AppStart.chooseCity();
        Context app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        // Each of up to 50 rounds builds the screen named by the latest intent, but only for
        // InitialActivity or MainActivity; other intents are passed over. The round then idles and
        // takes the next intent the application started. A null intent leaves screen unchanged.
        for (int i = 0; i < 50; i++) {
            // InitialActivity is matched by suffix, which covers its load subpackage, while
            // MainActivity is matched by its exact name.
            if (next != null && next.getComponent() != null && (next.getComponent().getClassName().endsWith(".InitialActivity")
                    || next.getComponent().getClassName().equals(MainActivity.class.getName()))) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
            }
            if (screen instanceof MainActivity) break;
            StandIn.idle(200);
            // The intents are read from the application's shadow, so activities started by any
            // screen are seen.
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // On failure, the message names the last screen reached, or null if none was built.
        assertTrue("reached " + screen, screen instanceof MainActivity);
        return (MainActivity) screen;
    }

    /**
     * Waits until the most recent dialog is showing with exactly the text of the given string
     * resource as its message, then returns that dialog. A hidden dialog, or one with different
     * text, keeps the wait going.
     */
    private static AlertDialog dialogWith(Context context, int message) throws InterruptedException {
        String text = context.getString(message);
        assertTrue("dialog " + text, StandIn.idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView view = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
            return view != null && text.contentEquals(view.getText());
        }));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the first intent with the action. Otherwise it fails, listing every intent it was
     * given.
     */
    private static Intent find(List<Intent> intents, String action) {
        for (Intent i : intents) if (action.equals(i.getAction())) return i;
        throw new AssertionError("no " + action + " in " + intents);
    }

    /**
     * The idle after the click lets the button's handler queue its started activities before the
     * caller drains them.
     */
    private static void click(AlertDialog dialog, int button) throws InterruptedException {
        dialog.getButton(button).performClick();
        StandIn.idle(300);
    }

    /**
     * Pops started intents until the queue is empty, in start order. Tests call it just before a
     * click to drop what the start-up queued, so a later call sees only what the click caused.
     */
    private static List<Intent> started(Activity activity) {
        List<Intent> intents = new ArrayList<>();
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) intents.add(i);
        return intents;
    }

    /**
     * The exit path requires three things: an ExitActivity intent carrying CLEAR_TOP, the main
     * screen finishing with result code 1, and ExitActivity finishing itself as soon as it is
     * created.
     */
    private static void assertExited(MainActivity main, List<Intent> started) {
        Intent exit = started.stream().filter(i -> i.getComponent() != null
                && ExitActivity.class.getName().equals(i.getComponent().getClassName())).findFirst().orElseThrow(AssertionError::new);
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(main.isFinishing());
        assertEquals(1, shadowOf(main).getResultCode());
        assertTrue(Robolectric.buildActivity(ExitActivity.class, exit).create().get().isFinishing());
    }

    @Test
    public void closedServiceOffersOnlyExit() throws Exception {
        StandIn.start();
        // With work_status set to 2, the start must show the closed-service dialog. The finally
        // block resets the option to 0.
        BackendStub.setOption("work_status", 2);
        try {
            MainActivity main = launchMain();
            AlertDialog dialog = dialogWith(main, R.string.call_and_exit_dialog_service_closed);
            // With the service closed, the positive button is hidden, leaving the negative one,
            // which exits.
            assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
            // Clears the intents queued during start-up, so assertExited sees only those from the
            // click.
            started(main);
            click(dialog, DialogInterface.BUTTON_NEGATIVE);
            assertExited(main, started(main));
        } finally {
            BackendStub.setOption("work_status", 0);
        }
    }

    @Test
    public void changedServiceStatusShowsAtTheNextStart() throws Exception {
        // The first launch runs with the service open. Only the launch after the switch meets the
        // closed status.
        launchMain();
        BackendStub.setOption("work_status", 2);
        try {
            click(dialogWith(launchMain(), R.string.call_and_exit_dialog_service_closed), DialogInterface.BUTTON_NEGATIVE);
        } finally {
            BackendStub.setOption("work_status", 0);
        }
        // Open again: the start loads the changed customization (waited for, as this run's closed screens keep the
        // old one in memory), and the main screen shows no dialog.
        Context app = RuntimeEnvironment.getApplication();
        // InitialActivity is built directly instead of through launchMain, so the wait for the new
        // work_status can come before MainActivity is reached.
        InitialActivity load = Robolectric.buildActivity(InitialActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        assertTrue(StandIn.idleUntil(() -> ConfigRepository.getInstance().getInt("work_status") == 0));
        MainActivity main = Session.nextOf(load, MainActivity.class).get();
        // Idling for a while gives a late dialog time to appear before the check that no
        // DialogFragment exists.
        StandIn.idle(1000);
        assertTrue(main.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof DialogFragment));
    }

    @Test
    public void versionBelowTheServiceMinimumAsksToUpdate() throws Exception {
        StandIn.start();
        // A stored login is set so the test can see it cleared once the update is demanded.
        AuthPreferences.setLogin("+79165550009");
        // A minimum far above the app's version forces the update dialog. The finally block resets
        // it to 1.
        BackendStub.setOption("min_android_version", 2_000_000_000);
        try {
            MainActivity main = launchMain();
            AlertDialog dialog = dialogWith(main, R.string.app_update_dialog_message);
            assertNull(AuthPreferences.getLogin());
            started(main);
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            List<Intent> intents = started(main);
            // The positive button opens the store page for the app's package and also takes the
            // exit path.
            assertEquals("market://details?id=ru.zenrenix.taxophone", String.valueOf(find(intents, Intent.ACTION_VIEW).getData()));
            assertExited(main, intents);
        } finally {
            BackendStub.setOption("min_android_version", 1);
        }
    }

    @Test
    public void serverOutOfReachOffersCallThenExitLeavesTheApp() throws Exception {
        // The first launch runs with the server up, and only the second meets the outage.
        launchMain();
        BackendStub.setDown(true);
        try {
            MainActivity main = launchMain();
            AlertDialog dialog = dialogWith(main, R.string.call_and_exit_dialog_temporarily_unavailable);
            started(main);
            // The positive button offers a call by starting a dial intent. After that, an exit
            // dialog appears, and its positive button leaves the app.
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            assertEquals("tel:+79000000001", String.valueOf(find(started(main), Intent.ACTION_DIAL).getData()));

            AlertDialog exit = dialogWith(main, R.string.exit_dialog_message);
            click(exit, DialogInterface.BUTTON_POSITIVE);
            assertExited(main, started(main));
        } finally {
            BackendStub.setDown(false);
        }
    }
}
