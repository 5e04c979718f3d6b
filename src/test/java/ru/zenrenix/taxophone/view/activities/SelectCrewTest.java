/*
 * Tests picking a crew from the list on SelectCrewActivity. The first test has a crew taken by
 * another order just before the call; that crew must be reported, dropped from the nearest crews
 * and replaced by a free one. The second test cancels an order, comes back through the load screen
 * and orders a Business crew. StandIn.idleUntil polls each condition and returns false when it
 * never holds, so each is wrapped in assertTrue. Orders are checked through OrderForm.held, which
 * returns the stored order as JSON, and the crew id is read from its crew_info object.
 */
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
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/** A crew picked from the list is ordered when it is free; a crew taken meanwhile is reported and dropped from the list. */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewTest {

    /**
     * Cancels the test's orders, so crews taken here are free for the next test.
     */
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
        // Waits for at least two rows, so a free crew still remains after the first one is taken.
        assertTrue(StandIn.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2));

        // The first nearest crew is the one shown in row 0, which is tapped next.
        Crew taken = CrewManager.getInstance().getNearestCrews().get(0);
        list.getChildAt(0).performClick();
        screen.findViewById(R.id.draggable_element_view).performClick();
        // Meanwhile the crew is taken (by the client's order from another device).
        OrderForm.orderElsewhere(taken.getId());
        screen.findViewById(R.id.select_crew_buttons_view_call).performClick();
        assertTrue(StandIn.idleUntil(() -> OrderForm.shows(status, "Машина уже занята. Выберите другую.")));
        // The taken crew has to leave the nearest crews, not only the message appear.
        assertTrue(StandIn.idleUntil(() -> !CrewManager.getInstance().containsCrew(CrewManager.getInstance().getNearestCrews(), taken)));

        // After the removal the new first nearest crew is free; it is looked up in the list by its
        // car number, because row positions have changed.
        Crew free = CrewManager.getInstance().getNearestCrews().get(0);
        assertTrue(StandIn.idleUntil(() -> OrderForm.shows(list, free.getCarNumber())));
        OrderForm.tap(list, free.getCarNumber());
        screen.findViewById(R.id.draggable_element_view).performClick();
        screen.findViewById(R.id.select_crew_buttons_view_call).performClick();
        assertTrue(StandIn.idleUntil(() -> OrderForm.shows(status, "Машина прибудет через")));
        JsonObject held = OrderForm.held(OrderRepository.getInstance().getCurrentOrder().getId());
        // The held order's crew_info.crew_id must be the free crew's id.
        assertEquals(free.getId(), held.getAsJsonObject("crew_info").get("crew_id").getAsInt());
        assertFalse(taken.getId() == free.getId());
    }

    @Test
    public void afterACancelledOrderTheSessionIsLoadedAgain() throws Exception {
        MainActivity main = OrderForm.signedIn("9160001102");
        OrderForm.route(main, address("улица Ленина, 1", LENINA_1), address("проспект Мира, 14", MIRA_14));
        SelectCrewActivity screen = OrderForm.toCrews(main, "Не сейчас");
        // The call is placed with no crew tapped, only to get an order that can be cancelled.
        screen.findViewById(R.id.select_crew_buttons_view_call).performClick();
        // The null check is needed because the status view with the cancel button may not exist
        // yet.
        assertTrue(StandIn.idleUntil(() -> screen.findViewById(R.id.driving_status_cancel_button) != null
                && screen.findViewById(R.id.driving_status_cancel_button).isShown()));
        screen.findViewById(R.id.driving_status_cancel_button).performClick();
        StandIn.idle(1000);
        ((RecyclerView) screen.findViewById(R.id.cancel_reasons_recycler)).getChildAt(0).performClick();
        screen.findViewById(R.id.cancel_reasons_close_button).performClick();
        assertTrue(StandIn.idleUntil(screen::isFinishing));

        // Back on the main screen, the app goes through the load screen, which syncs the session again.
        OrderForm.resume(main);
        InitialActivity load = Session.nextOf(main, InitialActivity.class).get();
        MainActivity again = Session.nextOf(load, MainActivity.class).get();
        StandIn.idle(1500);
        OrderForm.route(again, address("улица Ленина, 1", LENINA_1), address("проспект Мира, 14", MIRA_14));
        // After the reload the tariff falls back to Economy ("Эконом") and has to be switched to
        // Business by hand.
        assertEquals("Эконом", OrderForm.text(again, R.id.selected_crew_type_name));
        again.findViewById(R.id.select_crew_type_tab_view).performClick();
        StandIn.idle(1000);
        assertTrue(Session.tapRow(again.findViewById(R.id.crew_types_recycler_view), "Бизнес"));
        again.findViewById(R.id.footer_button).performClick();
        StandIn.idle(1000);
        // Business offers a child seat ("Детское кресло") option.
        assertTrue(OrderForm.shows(again.findViewById(R.id.main_activity_view_container), "Детское кресло"));

        SelectCrewActivity business = OrderForm.toCrews(again, "Не сейчас");
        RecyclerView list = business.findViewById(R.id.select_crew_available_crews_recycler_view);
        assertTrue(StandIn.idleUntil(() -> OrderForm.shows(list, "К404КК")));
        OrderForm.tap(list, "К404КК");
        business.findViewById(R.id.draggable_element_view).performClick();
        business.findViewById(R.id.select_crew_buttons_view_call).performClick();
        View status = business.findViewById(R.id.select_crew_activity_bottom_container);
        assertTrue(StandIn.idleUntil(() -> OrderForm.shows(status, "Машина прибудет через")));
        // The crew with car number К404КК is the one with id 104.
        assertEquals(104, OrderForm.held(OrderRepository.getInstance().getCurrentOrder().getId()).getAsJsonObject("crew_info").get("crew_id").getAsInt());
        assertTrue(business.findViewById(R.id.acceleration_button).isShown());
        business.findViewById(R.id.driving_status_cancel_button).performClick();
        StandIn.idle(1000);
        // Four cancel reasons are listed for this order.
        assertEquals(4, ((RecyclerView) business.findViewById(R.id.cancel_reasons_recycler)).getAdapter().getItemCount());
    }
}
