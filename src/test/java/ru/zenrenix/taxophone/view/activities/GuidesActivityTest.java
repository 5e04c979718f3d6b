/*
 * Checks the guide and discounts screens after sign-in. The first launch after accepting the
 * privacy version shows two guide pages, and closing them leads to discounts. A later launch
 * starts neither screen, but the drawer can still open the guides. launch waits for the start-up
 * sync, and next polls for the screen that follows.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.session.SyncManager;
import ru.zenrenix.taxophone.stub.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class GuidesActivityTest {

    /** The app from its launcher to the main screen, with the start-up sync done. */
    private static MainActivity launch() throws Exception {
        MainActivity main = MainActivityTest.launchMain();
        SyncManager sync = SyncManager.getInstance();
        // Waits until the sync ready subject holds TRUE and customization is ready, so the checks
        // that follow see the screen started after a finished sync.
        assertTrue(StandIn.idleUntil(() -> Boolean.TRUE.equals(sync.getReadySubject().getValue()) && sync.isCustomizationReady()));
        return main;
    }

    /**
     * Polls up to ten times, idling 200 ms before each StandIn.follow call. It returns null if no
     * screen was started within about two seconds.
     */
    private static Activity next(Activity from) throws InterruptedException {
        Activity next = null;
        for (int i = 0; i < 10 && next == null; i++) {
            StandIn.idle(200);
            next = StandIn.follow(from);
        }
        return next;
    }

    @Test
    public void pendingGuidesShowOnceThenDiscountsThenNeitherAgain() throws Exception {
        StandIn.start();
        AuthProvider auth = AuthProvider.getInstance();
        // Signs in directly through AuthProvider with the SMS code that BackendStub recorded for
        // the number, without going through the sign-in screen.
        auth.authenticate("secret", "+79165550004").blockingGet();
        auth.confirmCode("+79165550004", "secret", BackendStub.lastSmsCode("+79165550004"), false).blockingGet();
        // The first launch after signing in leads to the privacy-version screen. Accepting it lets
        // the next launch go on to the guides.
        Activity privacy = next(launch());
        assertTrue(String.valueOf(privacy), privacy instanceof PrivacyVersionUpdatedActivity);
        privacy.findViewById(R.id.privacy_version_accept).performClick();

        MainActivity main = launch();
        Activity guides = next(main);
        assertTrue(String.valueOf(guides), guides instanceof GuidesActivity);
        ViewPager pager = guides.findViewById(R.id.guides_pager);
        // Two guide pages are pending, and closing the guides must start the discounts screen.
        assertEquals(2, pager.getAdapter().getCount());
        guides.findViewById(R.id.guides_close).performClick();
        assertTrue(guides.isFinishing());
        Activity discounts = StandIn.follow(guides);
        assertTrue(String.valueOf(discounts), discounts instanceof DiscountsActivity);
        discounts.findViewById(R.id.discounts_close).performClick();
        assertTrue(discounts.isFinishing());

        main = launch();
        StandIn.idle(1000);
        // Drains every intent started by the main screen; none may be guides or discounts, since
        // both were already shown once.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            String screen = i.getComponent().getClassName();
            assertTrue(screen, !screen.equals(GuidesActivity.class.getName()) && !screen.equals(DiscountsActivity.class.getName()));
        }
        // The guides can still be opened by hand from the drawer after their automatic showing is
        // over.
        main.findViewById(R.id.taxi_company_logo).performClick();
        StandIn.idle(300);
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue(menu.findItem(R.id.nav_item_guide).isVisible());
        menu.performIdentifierAction(R.id.nav_item_guide, 0);
        assertTrue(StandIn.follow(main) instanceof GuidesActivity);
    }
}
