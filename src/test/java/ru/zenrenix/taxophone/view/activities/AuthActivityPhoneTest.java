/*
 * Drives the phone step of AuthActivity, reached from MainActivity through Session. The first test
 * types bad input and expects a field error that names the missing digit count, with the code step
 * hidden and no toast. The second test sends a code to one number, goes back, and tries a second
 * number while the resend cooldown runs. It expects a toast with the time left, the phone step
 * still showing, and no SMS code recorded for the second number.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;
import ru.zenrenix.taxophone.stub.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityPhoneTest {

    @Test
    public void emptyPhoneOrOneWithLettersIsRefusedOnTheScreenWithTheMissingDigits() throws Exception {
        ActivityController<MainActivity> main = Session.start();
        ActivityController<AuthActivity> auth = Session.next(main.get(), AuthActivity.class);
        EditText phone = auth.get().findViewById(R.id.auth_phone);
        assertEquals("+7 (", phone.getText().toString());
        // Each pair holds the text to type and the missing-digit count that the error message must
        // name.
        String[][] cases = {{"", "10"}, {"9a0b0", "9"}};
        for (String[] typed : cases) {
            phone.setText(typed[0]);
            // Clearing the error first means the assertion below can only see an error set by this
            // click.
            phone.setError(null);
            auth.get().findViewById(R.id.auth_phone_continue).performClick();
            StandIn.idle(300);
            assertEquals("Номер введён не полностью, не хватает цифр: " + typed[1], String.valueOf(phone.getError()));
            assertTrue(auth.get().findViewById(R.id.auth_phone_group).isShown());
            assertFalse(auth.get().findViewById(R.id.auth_code_group).isShown());
            // A null latest toast shows that the refusal appears only on the field itself.
            assertNull(ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void secondNumberInTheCooldownStaysOnThePhoneStepWithTheTimeLeft() throws Exception {
        ActivityController<MainActivity> main = Session.start();
        AuthActivity auth = Session.next(main.get(), AuthActivity.class).get();
        EditText phone = auth.findViewById(R.id.auth_phone);
        phone.setText("9165550101");
        auth.findViewById(R.id.auth_phone_continue).performClick();
        assertTrue(Session.await(() -> auth.findViewById(R.id.auth_code_group).isShown()));
        // Returning to the phone step does not reset the cooldown that the first code started, and
        // the next send runs into it.
        auth.findViewById(R.id.auth_code_change_phone).performClick();

        phone.setText("9165550102");
        auth.findViewById(R.id.auth_phone_continue).performClick();
        assertTrue(Session.await(() -> ShadowToast.getTextOfLatestToast() != null));
        // The time left must read 02:xx or 03:xx, so the cooldown from the first send is still
        // running.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Повторно отправить код можно через 0[23]:\\d\\d"));
        assertTrue(auth.findViewById(R.id.auth_phone_group).isShown());
        assertFalse(auth.findViewById(R.id.auth_code_group).isShown());
        // No SMS code is recorded for the second number, so no code was sent to it.
        assertNull(BackendStub.lastSmsCode("79165550102"));
    }
}
