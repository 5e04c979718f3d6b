package ru.zenrenix.taxophone;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.config.ConfigRepository;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.stub.BackendStub;
import ru.zenrenix.taxophone.view.activities.MainActivity;

/** Test support: the app run from its launcher up to the main screen, and a user signed in with the SMS code. */
public final class AppStart {

    private AppStart() {
    }

    /**
     * Follows the launcher (city choice, restart, session sync) until it opens the main screen and the sync has
     * brought the customization and crew groups; returns that intent. As in a new process nobody is signed in yet.
     */
    public static Intent toMain() throws Exception {
        StandIn.start();
        AuthProvider.getInstance().setAuthorized(false);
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
                && OrderProvider.getInstance().getCrewGroupList() != null));
        return intent;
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
