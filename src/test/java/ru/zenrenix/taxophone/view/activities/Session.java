package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.AppStart;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.stub.BackendStub;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/** The host's part of using the app: starting it, following the screens it opens, signing in as a user would. */
final class Session {

    private Session() {
    }

    /** Waits as idleUntil does, for up to 30 s: the start-up sync takes several requests, and a busy machine is slow. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        return StandIn.idleUntil(condition) || StandIn.idleUntil(condition) || StandIn.idleUntil(condition);
    }

    /** The next screen the activity (or the app) asked for, taken off the list when consume is set; null when none. */
    private static Intent started(Activity from, boolean consume) {
        Intent intent = consume ? shadowOf(from).getNextStartedActivity() : shadowOf(from).peekNextStartedActivity();
        if (intent != null) return intent;
        return consume ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                : shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** Waits until the activity (or the app) starts another one, and builds that one; intents for other apps are passed by. */
    static ActivityController<? extends Activity> next(Activity from) throws Exception {
        assertTrue("no screen was started from " + from.getClass().getSimpleName(), await(() -> started(from, false) != null));
        Intent intent = started(from, true);
        if (intent.getComponent() == null) return next(from);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) throws Exception {
        ActivityController<? extends Activity> controller = next(from);
        if (!expected.isInstance(controller.get())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " but " + controller.get().getClass().getSimpleName() + " opened");
        }
        return (ActivityController<T>) controller;
    }

    /** Like next, but screens of other kinds the app opened meanwhile (such as the guides after a restart) are passed by. */
    static <T extends Activity> ActivityController<T> nextOf(Activity from, Class<T> expected) throws Exception {
        assertTrue("no " + expected.getSimpleName() + " was started", await(() -> {
            Intent intent;
            while ((intent = started(from, false)) != null && (intent.getComponent() == null
                    || !intent.getComponent().getClassName().equals(expected.getName()))) {
                started(from, true);
            }
            return intent != null;
        }));
        return next(from, expected);
    }

    /** The app started in a new process: from the launcher to the main screen, nobody signed in yet. */
    static ActivityController<MainActivity> start() throws Exception {
        StandIn.start();
        AuthProvider.getInstance().setAuthorized(false);
        AppStart.chooseCity();
        return launch();
    }

    /** From the launcher to the main screen (the app may go on to another screen from there). */
    static ActivityController<MainActivity> launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(InitialActivity.class, launcher).setup();
        while (screen.get() instanceof InitialActivity) {
            screen = next(screen.get());
        }
        if (!(screen.get() instanceof MainActivity)) throw new AssertionError(screen.get().getClass().getSimpleName() + " opened");
        @SuppressWarnings("unchecked") ActivityController<MainActivity> main = (ActivityController<MainActivity>) screen;
        return main;
    }

    /**
     * A tap on a push notification: the main screen (single task) comes forward with a new intent, and the screens
     * the app had opened above it are closed. Returns the intent.
     */
    static Intent tapNotification(ActivityController<MainActivity> main) {
        while (started(main.get(), true) != null) {
            // closed with the task's top
        }
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        main.newIntent(tap);
        return tap;
    }

    /** Lays the list out on a phone-sized screen, so its rows are there. */
    static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** Taps the row of a list (a RecyclerView) that shows exactly the text, as the user would; false when no row shows it. */
    static boolean tapRow(RecyclerView list, String text) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text, true)) {
                list.getChildAt(i).performClick();
                return true;
            }
        }
        return false;
    }

    /** Whether a text view in the view's tree contains the text (or is exactly it). */
    static boolean shows(View view, String text, boolean exactly) {
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (exactly ? shown.equals(text) : shown.contains(text)) return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text, exactly)) return true;
            }
        }
        return false;
    }

    /** Launches the app and signs in with the phone (10 digits after +7) and the code the SMS brought; the new terms screen is left open. */
    static ActivityController<MainActivity> signInToTerms(String phone) throws Exception {
        ActivityController<MainActivity> main = start();
        ActivityController<AuthActivity> auth = next(main.get(), AuthActivity.class);
        main.pause().stop();
        EditText phoneEdit = auth.get().findViewById(R.id.auth_phone);
        phoneEdit.setText(phone);
        auth.get().findViewById(R.id.auth_phone_continue).performClick();
        assertTrue("no SMS code came", await(() -> BackendStub.lastSmsCode("7" + phone) != null
                && auth.get().findViewById(R.id.auth_code_group).isShown()));
        ((EditText) auth.get().findViewById(R.id.auth_code)).setText(BackendStub.lastSmsCode("7" + phone));
        auth.get().findViewById(R.id.auth_code_confirm).performClick();
        assertTrue("sign-in did not end", await(() -> auth.get().isFinishing()));
        auth.pause().stop().destroy();
        main.restart().resume();
        return main;
    }

    /** Signs in as above and accepts the terms. */
    static ActivityController<MainActivity> signIn(String phone) throws Exception {
        ActivityController<MainActivity> main = signInToTerms(phone);
        ActivityController<PrivacyVersionUpdatedActivity> terms = next(main.get(), PrivacyVersionUpdatedActivity.class);
        main.pause().stop();
        terms.get().findViewById(R.id.privacy_version_accept).performClick();
        terms.pause().stop().destroy();
        main.restart().resume();
        return main;
    }
}
