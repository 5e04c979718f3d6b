/*
 * Runs sign-in end to end from the app's launcher, with follow stepping from screen to screen
 * until an expected activity appears. The main test goes through a too-short number, a first SMS
 * code, and a return to the phone step inside the resend cooldown. It then tries a wrong code and
 * the right one, and checks the stored login and token. Two shorter tests check the drawer title
 * of a user without a name, and check that loading a stored token the server rejects fails with
 * ResendTimer.SessionExpiredException.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.AppStart;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.auth.internal.ResendTimer;
import ru.zenrenix.taxophone.provider.auth.internal.storage.AuthPreferences;
import ru.zenrenix.taxophone.stub.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    /** Follows the app from the given screen (the launcher when null) until it shows the target. */
    private static Activity follow(Activity screen, Class<? extends Activity> target) throws Exception {
        // A null screen means a cold start. StandIn is started and AppStart.chooseCity is called,
        // then the activity named by the package's launch intent is built and set up.
        if (screen == null) {
            StandIn.start();
            AppStart.chooseCity();
            Context app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().get();
        }
        // The loop runs at most 60 rounds of 200 ms idling, about 12 seconds. When StandIn.follow
        // returns null, the current screen is kept for the next round.
        for (int i = 0; i < 60 && !target.isInstance(screen); i++) {
            StandIn.idle(200);
            Activity next = StandIn.follow(screen);
            if (next != null) screen = next;
        }
        // The failure message names the screen that was actually reached when the target never
        // appeared.
        assertTrue("reached " + screen, target.isInstance(screen));
        return screen;
    }

    @Test
    public void smsCodeSignsInAfterShortPhoneWrongCodeAndCooldown() throws Exception {
        Activity main = follow(null, MainActivity.class);
        Activity auth = follow(main, AuthActivity.class);
        EditText phone = auth.findViewById(R.id.auth_phone);
        View codeGroup = auth.findViewById(R.id.auth_code_group);

        // Six digits after the +7 prefix leave four of the ten missing, and 4 is the count the
        // invalid-phone string is formatted with.
        phone.setText("916555");
        auth.findViewById(R.id.auth_phone_continue).performClick();
        assertEquals(auth.getString(R.string.activity_auth_phone_invalid, 4), String.valueOf(phone.getError()));
        assertEquals(View.GONE, codeGroup.getVisibility());

        phone.setText("9165550001");
        auth.findViewById(R.id.auth_phone_continue).performClick();
        assertTrue(StandIn.idleUntil(() -> codeGroup.getVisibility() == View.VISIBLE));
        String code = BackendStub.lastSmsCode("79165550001");
        assertNotNull(code);
        assertTrue(((TextView) auth.findViewById(R.id.auth_code_sent)).getText().toString().contains("+79165550001"));

        Button resend = auth.findViewById(R.id.auth_code_resend);
        assertFalse(resend.isEnabled());
        // The resend button stays disabled, and its text ends with the time left as 02:xx or
        // 03:xx.
        assertTrue(resend.getText().toString().matches(".*0[23]:\\d\\d"));
        auth.findViewById(R.id.auth_code_change_phone).performClick();
        assertEquals(View.GONE, codeGroup.getVisibility());
        // Sending again to the same number inside the cooldown still opens the code step. It shows
        // the resend-in toast and leaves the earlier code unchanged.
        auth.findViewById(R.id.auth_phone_continue).performClick();
        assertTrue(StandIn.idleUntil(() -> codeGroup.getVisibility() == View.VISIBLE));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(auth.getString(R.string.activity_auth_resend_in, "")));
        assertEquals(code, BackendStub.lastSmsCode("79165550001"));

        EditText codeEdit = auth.findViewById(R.id.auth_code);
        // Builds a wrong code by changing only the first digit: d becomes d+1 and 9 wraps to 0, so
        // 4821 becomes 5821 and 9821 becomes 0821.
        codeEdit.setText((code.charAt(0) == '9' ? "0" : String.valueOf(code.charAt(0) - '0' + 1)) + code.substring(1));
        auth.findViewById(R.id.auth_code_confirm).performClick();
        assertTrue(StandIn.idleUntil(() -> auth.getString(R.string.activity_auth_code_wrong).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(AuthProvider.getInstance().isAuthorized());
        assertFalse(auth.isFinishing());

        codeEdit.setText(code);
        auth.findViewById(R.id.auth_code_confirm).performClick();
        // With the right code the screen finishes, the user is authorized, and the login is stored
        // in +7 form with a non-empty token.
        assertTrue(StandIn.idleUntil(auth::isFinishing));
        assertTrue(AuthProvider.getInstance().isAuthorized());
        assertEquals("+79165550001", AuthPreferences.getLogin());
        assertFalse(AuthPreferences.getAuthToken().isEmpty());
        // After sign-in, the app moves on from the main screen to the privacy-version screen.
        follow(main, PrivacyVersionUpdatedActivity.class);
    }

    @Test
    public void drawerAccountItemOfAUserSignedInWithoutANameReadsAnonymous() throws Exception {
        // Session.signIn returns a signed-in main screen. The logo is clicked before the drawer's
        // user item is read, and that item must carry the anonymous title when no name is set.
        ActivityController<MainActivity> main = Session.signIn("9165550103");
        main.get().findViewById(R.id.taxi_company_logo).performClick();
        MenuItem user = ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_item_user);
        assertEquals("Анонимный пользователь", user.getTitle().toString());
    }

    @Test
    public void sessionTheServerNoLongerKnowsIsExpired() throws Exception {
        StandIn.start();
        // A token and login are stored directly in AuthPreferences, with no sign-in in this run,
        // so loading the auth state must fail.
        AuthPreferences.setAuthToken("0123456789abcdef");
        AuthPreferences.setLogin("+79165550002");
        // test().await() blocks until the RxJava source ends, and the first recorded error is the
        // one checked.
        Throwable error = AuthProvider.getInstance().loadAuthState().test().await().errors().get(0);
        assertTrue(String.valueOf(error), error instanceof ResendTimer.SessionExpiredException);
    }
}
