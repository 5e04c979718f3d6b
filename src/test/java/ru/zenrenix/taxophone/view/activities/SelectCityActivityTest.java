package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

@RunWith(RobolectricTestRunner.class)
public class SelectCityActivityTest {

    private static void assertRestartedFrom(ActivityController<?> screen) throws Exception {
        assertTrue(screen.get().isFinishing());
        Intent restart = shadowOf(screen.get()).peekNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        ActivityController<InitialActivity> initial = Session.next(screen.get(), InitialActivity.class);
        // The restart clears the task, so that main screen goes with the next restart.
        Session.next(initial.get(), MainActivity.class).pause().stop().destroy();
    }

    @Test
    public void chosenCityAndServiceBecomeCurrentAndTheAppRestartsInThem() throws Exception {
        // The start-up has the cities but no choice yet, and opens the list.
        StandIn.start();
        CityRepository.getInstance().loadCities().blockingGet();
        assertNull(CityRepository.getInstance().getCurrentVtm());
        ActivityController<SelectCityActivity> cities = Robolectric.buildActivity(SelectCityActivity.class).setup();
        RecyclerView list = cities.get().findViewById(R.id.select_city_list);
        assertTrue(Session.tapRow(list, "Демоград"));
        assertEquals("demograd-key", CityRepository.getInstance().getApiKey());
        assertRestartedFrom(cities);

        // The current city is marked in the list.
        cities = Robolectric.buildActivity(SelectCityActivity.class).setup();
        list = cities.get().findViewById(R.id.select_city_list);
        Session.layOut(list);
        TextView title = list.getChildAt(0).findViewById(R.id.item_city_title);
        assertEquals(ContextCompat.getColor(cities.get(), R.color.accent), title.getCurrentTextColor());
        cities.pause().stop().destroy();

        // The company list marks the current service; choosing it restarts the app in it.
        ActivityController<SelectVtmActivity> vtms = Robolectric.buildActivity(SelectVtmActivity.class).setup();
        list = vtms.get().findViewById(R.id.select_vtm_list);
        Session.layOut(list);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.item_vtm_comment).getVisibility());
        assertTrue(Session.tapRow(list, "Такси Демоград"));
        assertEquals("demograd-key", CityRepository.getInstance().getApiKey());
        assertRestartedFrom(vtms);
    }
}
