package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.view.activities.OrderForm.LENINA_1;
import static ru.zenrenix.taxophone.view.activities.OrderForm.MIRA_14;
import static ru.zenrenix.taxophone.view.activities.OrderForm.address;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;
import ru.zenrenix.taxophone.provider.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.provider.order.OrderRepository;

/** J11: a crew picked from the list is ordered when it is free; a crew taken meanwhile is reported and dropped from the list. */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewTest {

    @After
    public void freeCrews() {
        OrderForm.cancelOrders();
    }

    @Test
    public void pickedCrewIsOrderedUnlessTakenMeanwhile() throws Exception {
        MainActivity main = OrderForm.signedIn("9160001101");
        OrderForm.route(main, address("улица Ленина, 1", LENINA_1), address("проспект Мира, 14", MIRA_14));
        SelectCrewActivity screen = OrderForm.toCrews(main, "Не сейчас");
        RecyclerView list = screen.findViewById(R.id.select_crew_available_crews_recycler_view);
        View status = screen.findViewById(R.id.select_crew_activity_bottom_container);
        assertTrue(StandIn.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2));

        Crew taken = CrewManager.getInstance().getNearestCrews().get(0);
        list.getChildAt(0).performClick();
        screen.findViewById(R.id.draggable_element_view).performClick();
        // Meanwhile the crew is taken (by the client's order from another device).
        OrderForm.orderElsewhere(taken.getId());
        screen.findViewById(R.id.select_crew_buttons_view_call).performClick();
        assertTrue(StandIn.idleUntil(() -> OrderForm.shows(status, "Машина уже занята. Выберите другую.")));
        assertTrue(StandIn.idleUntil(() -> !CrewManager.getInstance().containsCrew(CrewManager.getInstance().getNearestCrews(), taken)));

        Crew free = CrewManager.getInstance().getNearestCrews().get(0);
        assertTrue(StandIn.idleUntil(() -> OrderForm.shows(list, free.getCarNumber())));
        OrderForm.tap(list, free.getCarNumber());
        screen.findViewById(R.id.draggable_element_view).performClick();
        screen.findViewById(R.id.select_crew_buttons_view_call).performClick();
        assertTrue(StandIn.idleUntil(() -> OrderForm.shows(status, "Машина прибудет через")));
        JsonObject held = OrderForm.held(OrderRepository.getInstance().getCurrentOrder().getId());
        assertEquals(free.getId(), held.getAsJsonObject("crew_info").get("crew_id").getAsInt());
        assertFalse(taken.getId() == free.getId());
    }
}
