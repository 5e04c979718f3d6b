/*
 * Tests placing an order from the main screen with the OrderForm helpers. An order with no crew
 * picked must be accepted as a search for any crew. An arrival picked in the address search must
 * reach the service as the found house with its city. The pre-order checks must stop the order for
 * an address outside the zone, an inexact address, a prior time already past, or a full order
 * limit. Each test signs in its own phone, sets the route and uses the footer button, and reads
 * the order back from the service with OrderForm.held.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.view.activities.OrderForm.LENINA_1;
import static ru.zenrenix.taxophone.view.activities.OrderForm.MIRA_14;
import static ru.zenrenix.taxophone.view.activities.OrderForm.address;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;
import ru.zenrenix.taxophone.provider.order.OrderRepository;

/**
 * "Найти машину" runs the pre-order checks and creates the order; with no crew picked the service searches one. An arrival
 * picked in the address search is ordered as picked.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderCreationTest {

    /**
     * Runs after each test, including failed ones, so the crews taken by its orders are free
     * again. cancelOrders returns early when no phone is stored.
     */
    @After
    public void freeCrews() {
        OrderForm.cancelOrders();
    }

    @Test
    public void autoSearchOrderIsAcceptedByService() throws Exception {
        MainActivity main = OrderForm.signedIn("9160001001");
        OrderForm.route(main, address("улица Ленина, 1", LENINA_1), address("проспект Мира, 14", MIRA_14));
        // toCrews answers one check dialog with "Не сейчас" before waiting for the crew screen.
        SelectCrewActivity crews = OrderForm.toCrews(main, "Не сейчас");

        // No crew picked: the list is folded and the order is placed for any crew.
        crews.findViewById(R.id.draggable_element_view).performClick();
        crews.findViewById(R.id.select_crew_buttons_view_call).performClick();

        View status = crews.findViewById(R.id.select_crew_activity_bottom_container);
        // The order counts as placed only when the repository has a current order and the bottom
        // container offers to cancel it.
        assertTrue(StandIn.idleUntil(() -> OrderRepository.getInstance().getCurrentOrder() != null && OrderForm.shows(status, "Отменить заказ")));
        // held asks the service for the order by id, so the assertions check what the service
        // received rather than local state.
        JsonObject held = OrderForm.held(OrderRepository.getInstance().getCurrentOrder().getId());
        assertTrue(held.get("addresses").getAsJsonArray().get(0).getAsJsonObject().get("address").getAsString().startsWith("улица Ленина, 1"));
        // An order placed now, rather than for a later time, is held with is_prior false.
        assertFalse(held.get("is_prior").getAsBoolean());
    }

    @Test
    public void arrivalPickedInTheSearchIsOrderedWithItsPlace() throws Exception {
        MainActivity main = OrderForm.signedIn("9160001003");
        // Only the departure is set directly. The arrival goes through the search screen.
        OrderRepository.getInstance().setOrderAt(0, address("улица Ленина, 1", LENINA_1));
        // The order button opens the arrival search; a house is picked from what the typed text finds.
        main.findViewById(R.id.pre_screen_buttons_view_order_button).performClick();
        assertTrue(StandIn.idleUntil(() -> main.findViewById(R.id.address_title_edit_text) != null && main.findViewById(R.id.address_title_edit_text).isShown()));
        ((EditText) main.findViewById(R.id.address_title_edit_text)).setText("Садовая");
        RecyclerView suggestions = main.findViewById(R.id.suggested_addresses_recycler_view);
        // Tapping is retried on each idle until the suggestion row has been bound.
        assertTrue(StandIn.idleUntil(() -> Session.tapRow(suggestions, "Садовая улица, 7")));
        // Back on the route, the order goes on from there.
        assertTrue(StandIn.idleUntil(() -> main.findViewById(R.id.footer_button) != null));

        SelectCrewActivity crews = OrderForm.toCrews(main, "Не сейчас");
        crews.findViewById(R.id.draggable_element_view).performClick();
        crews.findViewById(R.id.select_crew_buttons_view_call).performClick();
        assertTrue(StandIn.idleUntil(() -> OrderRepository.getInstance().getCurrentOrder() != null));
        // The service got the picked house with its city, not the text that named it.
        JsonObject arrival = OrderForm.held(OrderRepository.getInstance().getCurrentOrder().getId()).getAsJsonArray("addresses").get(1).getAsJsonObject();
        // The service holds the found house's full text with the city, not the typed query.
        assertEquals("Садовая улица, 7, Демоград", arrival.get("address").getAsString());
    }

    @Test
    public void failingChecksStopTheOrder() throws Exception {
        MainActivity main = OrderForm.signedIn("9160001002");
        // Coordinates outside the service zone make the check answer with the out-of-zone message.
        // answer clicks OK and returns the dialog text.
        OrderForm.route(main, address("Москва, Тверская улица, 1", 55.757, 37.613), address("проспект Мира, 14", MIRA_14));
        OrderForm.findCrew(main);
        assertEquals("Адрес подачи находится вне зоны обслуживания службы такси.", OrderForm.answer("OK"));

        // With only a text argument, address passes an empty coordinate array, so the draft has no
        // coordinates. The check then reports the addresses as inexact.
        OrderRepository.getInstance().setOrderAt(0, address("Неизвестная улица, 5"));
        OrderForm.findCrew(main);
        assertEquals("Адреса заказа указаны неточно. Уточните их, чтобы оформить заказ.", OrderForm.answer("OK"));

        OrderRepository.getInstance().setOrderAt(0, address("улица Ленина, 1", LENINA_1));
        OrderRepository.getInstance().getOrderData().setEditable(false);
        // The date is 3600_000 ms, one hour, in the past on a non-editable order. The check shows
        // a toast and must open no screen.
        OrderRepository.getInstance().getOrderData().setDate(new Date(System.currentTimeMillis() - 3600_000));
        OrderForm.findCrew(main);
        assertTrue(StandIn.idleUntil(() -> "Время предварительного заказа уже прошло. Выберите другое время.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(null, StandIn.follow(main));

        // The order is made editable again so that only the order limit stops the next attempt.
        OrderRepository.getInstance().getOrderData().setEditable(true);
        // Three orders from the client's other device fill the limit: the button leads to the orders instead.
        for (int i = 0; i < 3; i++) {
            // crewId 0 leaves crew_id out of the order, so each of the three orders is placed for
            // any crew.
            OrderForm.orderElsewhere(0);
        }
        // Reloads the orders so the app knows about the three placed elsewhere before the footer
        // is checked.
        OrderRepository.getInstance().loadAllOrders().blockingAwait();
        main.findViewById(R.id.select_crew_type_tab_view).performClick();
        StandIn.idle(500);
        main.findViewById(R.id.footer_button).performClick();
        StandIn.idle(500);
        // With the limit full, the footer reads "Мои заказы" instead of going on with the order.
        assertEquals("Мои заказы", OrderForm.footer(main));
        main.findViewById(R.id.footer_button).performClick();
        // Clicking the footer now opens OrdersActivity.
        assertTrue(StandIn.follow(main) instanceof OrdersActivity);
    }
}
