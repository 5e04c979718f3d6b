/*
 * Checks the balance screen opened from the main screen's drawer. A person's account shows bonuses
 * and hides the company account. After a company is picked on the client-type page, reopening the
 * screen shows that company's account balance instead of bonuses. openBalance is the step both
 * openings share.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;

@RunWith(RobolectricTestRunner.class)
public class BalanceActivityTest {

    /**
     * Asserts the balance item is visible and fires it. It then takes the started BalanceActivity
     * from Session.next and waits until the progress view is gone, so the figures that follow are
     * loaded.
     */
    private static ActivityController<BalanceActivity> openBalance(ActivityController<MainActivity> main) throws Exception {
        Menu drawer = ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu();
        assertTrue(drawer.findItem(R.id.nav_item_balance).isVisible());
        drawer.performIdentifierAction(R.id.nav_item_balance, 0);
        ActivityController<BalanceActivity> balance = Session.next(main.get(), BalanceActivity.class);
        assertTrue(StandIn.idleUntil(() -> balance.get().findViewById(R.id.balance_progress).getVisibility() == View.GONE));
        return balance;
    }

    @Test
    public void personHasBonusesAndChoosingTheCompanyShowsItsAccount() throws Exception {
        ActivityController<MainActivity> main = Session.signIn("9001800001");
        ActivityController<BalanceActivity> balance = openBalance(main);
        TextView bonus = balance.get().findViewById(R.id.balance_bonus);
        assertTrue(bonus.isShown() && bonus.getText().toString().startsWith("Бонусы: 100 "));
        assertEquals(View.GONE, balance.get().findViewById(R.id.balance_account).getVisibility());
        // The first instance goes through pause, stop and destroy before a second instance is
        // built with another start page.
        balance.pause().stop().destroy();

        // The client-type button of the payment tab opens the second page of the screen.
        BalanceActivity.setStartScreen(1);
        // The start page is set before this build, so the new screen opens on the client types
        // with the main balance page hidden.
        ActivityController<BalanceActivity> types = Robolectric.buildActivity(BalanceActivity.class).setup();
        assertEquals(View.GONE, types.get().findViewById(R.id.balance_page).getVisibility());
        // Idles until a row titled with the company can be tapped; choosing it must finish the
        // screen.
        assertTrue(StandIn.idleUntil(() -> Session.tapRow(types.get().findViewById(R.id.balance_client_types), "ООО Демо")));
        assertTrue(types.get().isFinishing());

        // The main screen is paused and resumed before its drawer is read again. With the company
        // chosen, both code items must be hidden.
        main.pause().resume();
        Menu drawer = ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu();
        assertFalse(drawer.findItem(R.id.nav_item_enter_code).isVisible());
        assertFalse(drawer.findItem(R.id.nav_item_my_code).isVisible());
        balance = openBalance(main);
        TextView account = balance.get().findViewById(R.id.balance_account);
        assertTrue(account.isShown() && account.getText().toString().startsWith("Баланс счёта: 5000 "));
        assertEquals(View.GONE, balance.get().findViewById(R.id.balance_bonus).getVisibility());
    }
}
