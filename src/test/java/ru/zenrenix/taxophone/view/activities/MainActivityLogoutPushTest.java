/*
 * Drives a signed-in main screen through the service's logout push twice, first plain and then
 * forced. Each round checks that the push shows one logout dialog, that a repeated tap does not
 * add a second one, and that confirming the dialog finishes the main screen. Only the forced round
 * must clear the chosen city. The shared steps live in logoutPush, and the test passes one
 * controller through both rounds, restarting through InitialActivity in between. The rounds must
 * stay in this order, because the sign-out check after the restart depends on the session the
 * first round ended.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.AppStart;
import ru.zenrenix.taxophone.StandIn;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.stub.BackendStub;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLogoutPushTest {

    /** The service ends the session and sends its logout push; the user taps the notification and confirms the dialog. */
    private static void logoutPush(ActivityController<MainActivity> main, boolean forced) throws Exception {
        // The flag chooses a plain or a forced logout. The stub must report success before the
        // notification is tapped, or there is no push to act on.
        assertTrue(BackendStub.logout("79002100002", forced));
        Intent tap = Session.tapNotification(main);
        StandIn.idle(300);
        // The dialog is found only by its fragment tag, so this lookup and the count below depend
        // on MainActivity using exactly this tag.
        DialogFragment dialog = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("LOGOUT_DIALOG_TAG");
        assertNotNull(dialog);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertEquals("Вы вышли из учётной записи. Войдите снова, чтобы заказывать такси.",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The same push does not ask twice.
        main.newIntent(tap);
        // The count covers every fragment with the tag. A second dialog raised by redelivering the
        // same tap intent would make it 2.
        StandIn.idle(300);
        assertEquals(1, main.get().getSupportFragmentManager().getFragments().stream().filter(f -> "LOGOUT_DIALOG_TAG".equals(f.getTag())).count());
        // Confirming with the positive button is what makes the main screen finish, as asserted
        // after the idle.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.idle(300);
        assertTrue(main.get().isFinishing());
        // The controller's lifecycle is ended here, so the caller continues through the
        // InitialActivity the finished screen started, not through this controller.
        main.pause().stop().destroy();
    }

    @Test
    public void logoutEndsTheSessionAndAForcedOneAlsoForgetsTheCity() throws Exception {
        // The city chosen at sign-in is saved so each logout round can be compared against it.
        ActivityController<MainActivity> main = Session.signIn("9002100002");
        String cityId = CityRepository.getInstance().getCurrentCityId();

        // A plain logout must leave the chosen city unchanged.
        logoutPush(main, false);
        assertEquals(cityId, CityRepository.getInstance().getCurrentCityId());
        // The finished main screen leads to InitialActivity, which opens a new MainActivity. From
        // here on, main refers to that new controller.
        ActivityController<InitialActivity> initial = Session.next(main.get(), InitialActivity.class);
        main = Session.nextOf(initial.get(), MainActivity.class);
        // The service ended the session: after the restart its check is refused and the user is signed out.
        assertTrue(Session.await(() -> !AuthProvider.getInstance().isAuthorized()));

        // The forced round runs on the restarted screen and must also clear the city id.
        logoutPush(main, true);
        assertNull(CityRepository.getInstance().getCurrentCityId());
        // Without a city the start-up loads the cities again and has one chosen.
        initial = Session.nextOf(main.get(), InitialActivity.class);
        // The start-up picks a city again, and the assertion expects it to be the same id that was
        // saved at sign-in.
        AppStart.chooseCity(initial.get());
        assertEquals(cityId, CityRepository.getInstance().getCurrentCityId());
    }
}
