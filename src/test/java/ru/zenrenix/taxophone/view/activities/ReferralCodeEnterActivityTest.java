/*
 * Walks the two referral items of a signed-in main screen's drawer. The sharing screen shows the
 * user's own code and shares it. The entry screen rejects a blank or unknown code and keeps a
 * known one. Results are read from the field error, from the latest toast and from the shared
 * AppSettings.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;
import ru.zenrenix.taxophone.provider.settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class ReferralCodeEnterActivityTest {

    @Test
    public void ownCodeIsSharedAndOnlyAKnownCodeIsKept() throws Exception {
        ActivityController<MainActivity> main = Session.signIn("9001900001");
        Menu drawer = ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu();

        assertTrue(drawer.findItem(R.id.nav_item_my_code).isVisible());
        drawer.performIdentifierAction(R.id.nav_item_my_code, 0);
        ActivityController<ReferralCodeSharingActivity> sharing = Session.next(main.get(), ReferralCodeSharingActivity.class);
        TextView codeView = sharing.get().findViewById(R.id.referral_code_sharing_code);
        // The code loads asynchronously, so the test waits for the form DG plus four digits, such
        // as DG1234.
        assertTrue(StandIn.idleUntil(() -> codeView.getText().toString().matches("DG\\d{4}")));
        String ownCode = codeView.getText().toString();
        sharing.get().findViewById(R.id.referral_code_sharing_share).performClick();
        Intent chooser = shadowOf(sharing.get()).getNextStartedActivity();
        // The share goes through a chooser, so the text intent is the chooser's EXTRA_INTENT. Its
        // text ends with a space followed by the code.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + ownCode));
        sharing.pause().stop().destroy();

        assertTrue(drawer.findItem(R.id.nav_item_enter_code).isVisible());
        drawer.performIdentifierAction(R.id.nav_item_enter_code, 0);
        ActivityController<ReferralCodeEnterActivity> enter = Session.next(main.get(), ReferralCodeEnterActivity.class);
        EditText code = enter.get().findViewById(R.id.referral_code_enter_code);
        for (String wrong : new String[]{"   ", "NOSUCH1"}) {
            // The toast record and the field error are cleared each round, so leftovers from the
            // previous round cannot satisfy its check.
            ShadowToast.reset();
            code.setText(wrong);
            code.setError(null);
            enter.get().findViewById(R.id.referral_code_enter_apply).performClick();
            // Blank input is rejected at once with a field error. A non-blank unknown code is
            // rejected only by a toast, which the test waits for.
            if (wrong.trim().isEmpty()) {
                assertEquals("Введите промокод", String.valueOf(code.getError()));
            } else {
                assertTrue(StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
                assertEquals("Промокод не принят. Проверьте его и попробуйте ещё раз.", ShadowToast.getTextOfLatestToast());
            }
            // In both cases the screen stays open for another try.
            assertFalse(enter.get().isFinishing());
        }
        // Neither rejection stored a code of either kind.
        assertNull(AppSettings.getInstance().getPromoCode());
        assertNull(AppSettings.getInstance().getReferralCode());

        // The trailing space is trimmed, so "demo10 " is kept as "demo10". It is stored as the
        // promo code, not as the referral code, and the screen closes.
        code.setText("demo10 ");
        enter.get().findViewById(R.id.referral_code_enter_apply).performClick();
        assertTrue(StandIn.idleUntil(() -> enter.get().isFinishing()));
        assertEquals("Промокод принят", ShadowToast.getTextOfLatestToast());
        assertEquals("demo10", AppSettings.getInstance().getPromoCode());
        assertNull(AppSettings.getInstance().getReferralCode());
    }
}
