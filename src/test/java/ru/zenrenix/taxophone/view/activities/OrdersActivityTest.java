/*
 * Checks that a signed-in user who already has an order can make further orders from the orders
 * list, up to a limit. OrderScreens signs the user in, fills the route and calls any crew, and
 * `newOrder` repeats those steps from the list's "new order" button. The test checks that each new
 * order starts from an empty draft and that the list shows each order's departure in the order
 * they were made. It also checks that the button disappears once three orders exist and that
 * tapping a row makes that order current again.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.plugins.RxJavaPlugins;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.OrderRepository;

/** Several active orders on OrdersActivity. */
@RunWith(RobolectricTestRunner.class)
public class OrdersActivityTest {

    @After
    public void tearDown() {
        // Active orders are cancelled after each test so their crews are free for the next one.
        OrderScreens.cancelActiveOrders();
        // Removes the computation scheduler handler that OrderScreens.signIn installed, so later
        // tests don't run on this test's TestScheduler.
        RxJavaPlugins.reset();
    }

    /**
     * Taps the orders button on the crew screen, opens the OrdersActivity the app starts, and lets
     * it work for a second so the list can load.
     */
    private static OrdersActivity openOrders(SelectCrewActivity screen) throws Exception {
        screen.findViewById(R.id.orders_button).performClick();
        OrdersActivity orders = OrderScreens.await(OrdersActivity.class);
        OrderScreens.settle(1000);
        return orders;
    }

    private static SelectCrewActivity newOrder(OrdersActivity orders, String from, double lat, double lon) throws Exception {
        orders.findViewById(R.id.new_order_button).performClick();
        OrderScreens.await(MainActivity.class);
        // Before the route is set, the draft must have been cleared: no current order and no
        // addresses left over from the previous order.
        assertNull(OrderRepository.getInstance().getCurrentOrder());
        assertTrue(OrderRepository.getInstance().getOrderData().getAddresses().isEmpty());
        // Only the departure changes between orders; every order goes to the same destination.
        OrderScreens.route(from, lat, lon, "Вокзальная площадь, 2", 56.2915, 38.106);
        return OrderScreens.findCrew();
    }

    @Test
    public void furtherOrdersAreMadeFromTheListUpToTheLimitAndEachOpensFromIt() throws Exception {
        OrderScreens.signIn("79001140001");
        OrderScreens.route("улица Ленина, 1", 56.3003, 38.092, "Садовая улица, 3", 56.3053, 38.094);
        SelectCrewActivity screen = OrderScreens.findCrew();
        // The first order's id is kept so the test can check that the next order is a different
        // one and that tapping the first row brings it back.
        long first = OrderRepository.getInstance().getCurrentOrder().getId();
        screen = newOrder(openOrders(screen), "улица Гагарина, 2", 56.295, 38.0916);
        assertTrue(OrderRepository.getInstance().getCurrentOrder().getId() != first);

        OrdersActivity orders = openOrders(screen);
        RecyclerView list = orders.findViewById(R.id.orders_recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        // Rows follow the order in which the orders were made, and each departure is shown with
        // the city that OrderScreens.found gives it.
        assertEquals("улица Ленина, 1, Демоград", ((TextView) list.getChildAt(0).findViewById(R.id.address_from_title)).getText().toString());
        assertEquals("улица Гагарина, 2, Демоград", ((TextView) list.getChildAt(1).findViewById(R.id.address_from_title)).getText().toString());
        assertEquals(View.VISIBLE, orders.findViewById(R.id.new_order_button).getVisibility());

        // The service takes three orders at a time: with the third no further one is offered.
        screen = newOrder(orders, "проспект Мира, 5", 56.298, 38.1004);
        orders = openOrders(screen);
        list = orders.findViewById(R.id.orders_recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(View.GONE, orders.findViewById(R.id.new_order_button).getVisibility());

        // Tapping the first row opens the crew screen, which makes the first order current again.
        list.getChildAt(0).performClick();
        OrderScreens.await(SelectCrewActivity.class);
        assertEquals(first, OrderRepository.getInstance().getCurrentOrder().getId());
    }
}
