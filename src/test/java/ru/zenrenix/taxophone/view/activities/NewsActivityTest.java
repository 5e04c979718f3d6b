/*
 * Checks the drawer's news item. It must show the unread count as a badge, open a list, and open
 * an item's detail while marking that item read. Back must first return from detail to list and
 * then close the screen. launchSignedIn signs in through AuthProvider directly, follows the
 * start-up screens to MainActivity, waits until sync and customization are ready, and drains the
 * screens started meanwhile. The main screen's pause and resume are called by hand around the news
 * screen, and the badge is read again after the resume.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.AppStart;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.news.NewsStore;
import ru.zenrenix.taxophone.provider.session.SyncManager;
import ru.zenrenix.taxophone.stub.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    private static MainActivity launchSignedIn(String phone) throws Exception {
        StandIn.start();
        AuthProvider auth = AuthProvider.getInstance();
        // The code confirmed is the last SMS code the backend stub sent to this phone.
        auth.authenticate("secret", phone).blockingGet();
        auth.confirmCode(phone, "secret", BackendStub.lastSmsCode(phone), false).blockingGet();
        AppStart.chooseCity();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Follows the screen each step opens, up to 50 times, until MainActivity is on top. A null
        // step keeps the current screen.
        for (int i = 0; i < 50 && !(screen instanceof MainActivity); i++) {
            StandIn.idle(200);
            Activity next = StandIn.follow(screen);
            if (next != null) screen = next;
        }
        assertTrue("reached " + screen, screen instanceof MainActivity);
        SyncManager sync = SyncManager.getInstance();
        // The screen is used only once both the sync ready flag is true and the customization is
        // loaded.
        assertTrue(StandIn.idleUntil(() -> Boolean.TRUE.equals(sync.getReadySubject().getValue()) && sync.isCustomizationReady()));
        StandIn.idle(500);
        while (shadowOf(screen).getNextStartedActivity() != null) ;
        return (MainActivity) screen;
    }

    @Test
    public void drawerNewsOpensListThenDetailWhichCountsAsRead() throws Exception {
        MainActivity main = launchSignedIn("+79165550003");
        // Both news items must be loaded before the drawer is read, so the badge shows 2.
        assertTrue(StandIn.idleUntil(() -> NewsStore.getInstance().getNews().size() == 2));
        main.findViewById(R.id.taxi_company_logo).performClick();
        StandIn.idle(300);
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue(menu.findItem(R.id.nav_item_news).isVisible());
        TextView badge = menu.findItem(R.id.nav_item_news).getActionView().findViewById(R.id.unread_new_textview);
        assertEquals("2", badge.getText().toString());

        // Selecting the item starts NewsActivity. The main screen is then paused by hand, since
        // nothing else moves its lifecycle.
        menu.performIdentifierAction(R.id.nav_item_news, 0);
        Activity news = StandIn.follow(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        assertTrue(String.valueOf(news), news instanceof NewsActivity);
        TextView title = news.findViewById(R.id.top_bar_view_title);
        assertEquals(news.getString(R.string.activity_news_title), title.getText().toString());
        RecyclerView list = news.findViewById(R.id.news_list);
        // The rows are bound asynchronously, so the test waits until both are attached to the
        // list.
        assertTrue(StandIn.idleUntil(() -> list.getChildCount() == 2));
        assertEquals("Мы запустили Комфорт", ((TextView) list.getChildAt(0).findViewById(R.id.item_news_title)).getText().toString());

        // Opening the first row switches the same activity to the detail view and sets the top bar
        // title to the item's title.
        list.getChildAt(0).findViewById(R.id.item_news_view).performClick();
        StandIn.idle(300);
        assertEquals("Мы запустили Комфорт", title.getText().toString());
        assertTrue(((TextView) news.findViewById(R.id.news_detail_text)).getText().toString().startsWith("Теперь в Демограде"));
        // One of the two items has been read, so the city's unread count falls from 2 to 1.
        assertEquals(1, NewsStore.getInstance().getUnreadCount(CityRepository.getInstance().getCurrentCityId()));

        // The first back returns to the list without finishing the activity, and the second back
        // finishes it.
        news.onBackPressed();
        StandIn.idle(300);
        assertTrue(news.findViewById(R.id.news_list) != null && !news.isFinishing());
        assertEquals(news.getString(R.string.activity_news_title), title.getText().toString());
        news.onBackPressed();
        assertTrue(news.isFinishing());
        // The badge is expected to read 1 only after the main screen is resumed.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals("1", badge.getText().toString());
    }
}
