/*
 * Starts the app from its launcher intent and follows the screens it opens until the main screen
 * is reached, then works the navigation drawer. One test checks that the account item shows the
 * last name over the first name on two lines; the other checks the hidden tap counter on the menu
 * header that switches request logging on. Each test prepares state through StandIn and AppStart
 * before main() is called.
 */
package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.AppStart;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;
import ru.zenrenix.taxophone.provider.auth.internal.storage.AuthPreferences;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.news.NewsStore;
import ru.zenrenix.taxophone.view.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /** The app from the launcher up to its main screen. */
    private static Activity main() throws Exception {
        // The launcher activity is read from the package manager instead of being named, so the
        // walk starts wherever the manifest says the app starts.
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Up to 50 rounds, each idling 200 ms and then switching to the activity StandIn.follow
        // reports; if the main screen is still not reached after 50 rounds, the assertion below
        // fails and names the screen reached.
        for (int i = 0; i < 50 && !(screen instanceof MainActivity); i++) {
            StandIn.idle(200);
            Activity next = StandIn.follow(screen);
            if (next != null) screen = next;
        }
        assertTrue("reached " + screen, screen instanceof MainActivity);
        return screen;
    }

    @Test
    public void theAccountItemShowsTheLastNameOverTheFirstName() throws Exception {
        StandIn.start();
        AppStart.chooseCity();
        AppStart.signIn("+79160002001");
        AuthPreferences.setNames("Анна", "Смирнова");
        Activity screen = main();
        screen.findViewById(R.id.taxi_company_logo).performClick();
        StandIn.idle(500);
        // One-slot array so the lambda below can store the TextView it finds; a plain local would
        // have to be effectively final.
        TextView[] item = new TextView[1];
        assertTrue(StandIn.idleUntil(() -> (item[0] = find(screen.findViewById(R.id.nav_view), "Смирнова\nАнна")) != null));
        // Both lines show: the text has two, and the item lets them both in.
        assertEquals(2, Math.min(item[0].getLineCount(), item[0].getMaxLines()));
    }

    /**
     * Depth-first search returning the first TextView whose whole text equals the given string, or
     * null when no view in the tree matches.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void twentyOneTapsOnTheMenuHeaderTurnRequestLoggingOn() throws Exception {
        StandIn.start();
        AppStart.chooseCity();
        Activity screen = main();
        ErrorLogger logger = ErrorLogger.getInstance();
        // Logging starts off so that the taps are what turn it on; the logger comes from
        // getInstance, so the finally block switches it off again even when an assertion fails.
        logger.setLoggingEnabled(false);
        try {
            screen.findViewById(R.id.taxi_company_logo).performClick();
            StandIn.idle(500);
            View header = ((NavigationView) screen.findViewById(R.id.nav_view)).getHeaderView(0);
            for (int i = 0; i < 20; i++) header.findViewById(R.id.menu_logging_button).performClick();
            assertFalse(logger.isLoggingEnabled());
            // After 20 taps logging is still off and the toast is formatted with 1, the one tap
            // still needed.
            assertEquals(screen.getString(R.string.menu_activity_logging_enabling_clicks, 1), ShadowToast.getTextOfLatestToast());

            header.findViewById(R.id.menu_logging_button).performClick();
            assertTrue(logger.isLoggingEnabled());
            assertEquals(screen.getString(R.string.menu_activity_logging_enabled_msg), ShadowToast.getTextOfLatestToast());
            // A real request after the 21st tap must leave a log line under zenrenix_api for the
            // GET of the news version.
            NewsStore.getInstance().loadNews().blockingGet();
            assertTrue(ShadowLog.getLogsForTag("zenrenix_api").stream().anyMatch(l -> l.msg.startsWith("--> GET https://") && l.msg.contains("get_news_version")));
        } finally {
            logger.setLoggingEnabled(false);
        }
    }
}
