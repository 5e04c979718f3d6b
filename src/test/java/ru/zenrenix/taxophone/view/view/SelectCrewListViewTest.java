/*
 * Checks, under Robolectric, that SelectCrewListView shows the crews CrewManager offers for a
 * two-point route under three tabs, each with its own order. Every listener call is recorded as a
 * string through a dynamic proxy, so the test can check which tab change was reported. Each tab
 * switch is followed by an OrderScreens.settle call before the list is read. The first row's car
 * number is compared with the head of the matching CrewManager list, and the favourite tab is
 * expected to show the empty-state text.
 */
package ru.zenrenix.taxophone.view.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.view.activities.OrderScreens;
import ru.zenrenix.taxophone.view.view.model.CrewListTab;

/** The crews offered for the route, under the tabs the service enables: nearest, most rated, favourite. */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewListViewTest {

    @Test
    public void crewsAreOfferedNearestFirstOrBestRatedFirstOrOnlyFavourites() throws Exception {
        OrderScreens.start();
        OrderScreens.route("улица Ленина, 3", 56.3003, 38.095, "Садовая улица, 9", 56.3053, 38.105);
        // The crews offered for this route, read once; the first tab must list exactly this many.
        List<Crew> offered = CrewManager.getInstance().getCrewsObservable().blockingGet();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> heard = new ArrayList<>();
        SelectCrewListView list = new SelectCrewListView(host);
        // The proxy turns each call into the method name followed by Arrays.toString of its
        // arguments; for example, onTabChanged with MOST_RATED is stored as "onTabChanged[" plus
        // MOST_RATED's text plus "]". A call with no arguments is stored as the bare name. It
        // returns null for every method.
        list.setListener((SelectCrewListView.SelectCrewListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SelectCrewListView.SelectCrewListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                }));
        list.initViews();
        host.setContentView(list);
        OrderScreens.settle(1000);

        TabLayout tabs = list.findViewById(R.id.select_crew_tab_layout_view);
        // The tabs must appear in this order: nearest, most rated, favourite. The indexes below
        // rely on it.
        assertEquals(3, tabs.getTabCount());
        assertEquals(host.getString(R.string.select_crew_view_tab_nearest), tabs.getTabAt(0).getText().toString());
        assertEquals(host.getString(R.string.select_crew_view_tab_most_rated), tabs.getTabAt(1).getText().toString());
        assertEquals(host.getString(R.string.select_crew_view_tab_favorite), tabs.getTabAt(2).getText().toString());
        RecyclerView crews = list.findViewById(R.id.select_crew_available_crews_recycler_view);
        assertEquals(offered.size(), crews.getAdapter().getItemCount());
        // The nearest tab is selected first, so its top row must carry the car number of the first
        // nearest crew.
        assertEquals(CrewManager.getInstance().getNearestCrews().get(0).getCarNumber(), number(crews));

        tabs.getTabAt(1).select();
        OrderScreens.settle(1000);
        assertTrue(heard.contains("onTabChanged[" + CrewListTab.MOST_RATED + "]"));
        assertEquals(CrewManager.getInstance().getMostRatedCrews().get(0).getCarNumber(), number(crews));

        // Emptied so that only calls made by the next tab switch remain to be checked.
        heard.clear();
        tabs.getTabAt(2).select();
        OrderScreens.settle(1000);
        assertTrue(heard.contains("onTabChanged[" + CrewListTab.FAVOURITE + "]"));
        // None is a favourite yet: the list says there are no crews.
        assertEquals(host.getString(R.string.available_crews_no_available_crews),
                ((TextView) crews.getChildAt(0).findViewById(R.id.available_crews_no_available_crews_text)).getText().toString());
    }

    /**
     * Reads the car number from the first attached row, which is the top of the list because the
     * test never scrolls it.
     */
    private static String number(RecyclerView crews) {
        return ((TextView) crews.getChildAt(0).findViewById(R.id.available_crew_number)).getText().toString();
    }
}
