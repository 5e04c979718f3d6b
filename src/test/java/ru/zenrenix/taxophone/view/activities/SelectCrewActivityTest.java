/*
 * Follows one order on SelectCrewActivity from the crew's approach to the finish screen, and
 * checks the arrival countdown in a second order. Each user action is followed by
 * OrderScreens.settle or tick, and the assertions then read the result. Steps within the first
 * test depend on earlier ones: the acceleration price set mid-trip is the sum the finish screen
 * shows. The service option switched off for the call is switched back in a finally, so the
 * remaining steps and tests see the default. crewOnMap checks that the order's crew has a marker
 * on the map.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.stub.BackendStub;
import ru.zenrenix.taxophone.view.view.SelectCrewStatusView;
import ru.zenrenix.taxophone.view.view.model.SelectCrewState;

/** The order is watched on SelectCrewActivity from the search to the end of the trip. */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewActivityTest {

    @After
    public void tearDown() {
        // Cancels whatever the test left open, so the next test finds free crews.
        OrderScreens.cancelActiveOrders();
        RxJavaPlugins.reset();
    }

    @Test
    public void orderIsWatchedWithItsCrewToTheFinishScreen() throws Exception {
        OrderScreens.signIn("79001120001");
        OrderScreens.route("улица Ленина, 3", 56.3003, 38.095, "Садовая улица, 9", 56.3053, 38.105);
        SelectCrewActivity screen = OrderScreens.findCrew();
        OrderScreens.settle(1500);
        SelectCrewStatusView status = OrderScreens.status(screen);
        assertEquals(SelectCrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS, status.getCurrentViewState());
        Order order = OrderRepository.getInstance().getCurrentOrder();
        // The crew's marker is found by its id as a string; see crewOnMap.
        assertTrue(crewOnMap(screen, order.getCrew().getId()));

        // Call: the request goes through the service; when the service refuses, the driver is dialled.
        View call = screen.findViewById(R.id.select_crew_activity_call_button);
        // With client–driver connection on, the call goes out as a request to the service instead
        // of dialling.
        call.performClick();
        OrderScreens.settle(500);
        assertEquals(screen.getString(R.string.select_crew_activity_call_request_send), ShadowToast.getTextOfLatestToast());
        // The button stays disabled until the next tick answers the request.
        assertFalse(call.isEnabled());

        OrderScreens.tick();
        assertTrue(call.isEnabled());
        assertEquals(SelectCrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS, status.getCurrentViewState());
        assertEquals(screen.getString(R.string.available_crews_status_crew_arrived_to_departure_address),
                ((TextView) status.findViewById(R.id.driving_status_on_the_way_label_text_view)).getText().toString());
        // Turning the option off makes the call button dial the driver's phone directly; the
        // finally restores it for later steps.
        BackendStub.setOption("use_connect_client_and_driver", false);
        try {
            call.performClick();
            // The dial intent carries "tel:" followed by the driver's phone, for example tel:79…
            // for the crew's own number.
            Intent dial = OrderScreens.started(Intent.ACTION_DIAL);
            assertEquals("tel:" + order.getCrew().getDriverPhone(), dial.getDataString());
        } finally {
            BackendStub.setOption("use_connect_client_and_driver", true);
        }

        // "I'm coming": the button goes once the driver is told.
        View coming = status.findViewById(R.id.client_is_coming_button);
        coming.performClick();
        OrderScreens.settle(500);
        assertEquals(View.GONE, coming.getVisibility());
        // Kept for the order, so a restored order does not offer the button again.
        assertTrue(OrderRepository.getInstance().isOrderTracked("" + order.getId()));

        // Speed-up: the chosen acceleration is priced by the server at once.
        status.findViewById(R.id.acceleration_button).performClick();
        OrderScreens.settle(1000);
        // The acceleration panel takes the status view's place as the first child of the bottom
        // container.
        ViewGroup panel = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.select_crew_activity_bottom_container)).getChildAt(0);
        ((RecyclerView) panel.findViewById(R.id.accelerations_recycler)).getChildAt(0).performClick();
        OrderScreens.settle(1000);
        // Choosing the first acceleration prices the trip at 199 RUB; the finish screen later
        // shows the same sum.
        assertEquals("199 RUB", ((TextView) panel.findViewById(R.id.preliminary_cost_value_text_view)).getText().toString());
        panel.findViewById(R.id.accelerate_button).performClick();
        OrderScreens.settle(1000);
        // After accelerating, the same status view instance is back on the screen.
        assertEquals(status, OrderScreens.status(screen));

        boolean onTheWay = false;
        // At most 10 ticks, stopping once the screen finishes. The on-the-way state is OR-ed in at
        // each tick because it may last only one tick before the trip ends.
        for (int i = 0; i < 10 && !screen.isFinishing(); i++) {
            OrderScreens.tick();
            onTheWay |= status.getCurrentViewState() == SelectCrewState.CREW_IS_ON_THE_WAY;
        }
        assertTrue(onTheWay);
        // The finish screen is waited for by its class, since it is opened by the app rather than
        // by the test.
        FinishOrderActivity finish = OrderScreens.await(FinishOrderActivity.class);
        assertNotNull(finish);
        OrderScreens.settle(1000);
        assertEquals("Стоимость: 199 ₽", ((TextView) finish.findViewById(R.id.finish_order_completion_view_sum)).getText().toString());

        // On the map (the crews' tracks) the crew that drove the trip stands where its track ends: at the destination.
        OrderScreens.tick();
        List<Crew> crews = CrewManager.getInstance().getCrews();
        // The crew is found by matching it against the list, not by assuming its position in the
        // list.
        Crew driven = crews.get(CrewManager.getInstance().indexOfCrew(crews, order.getCrew()));
        // With a tolerance of 1e-9, the coordinates must equal the destination 56.3053, 38.105
        // exactly.
        assertEquals(56.3053, driven.getLatitude(), 1e-9);
        assertEquals(38.105, driven.getLongitude(), 1e-9);
    }

    @Test
    public void orderScreenShowsTheMinutesUntilTheCrewArrivesThenTheCrewWaiting() throws Exception {
        OrderScreens.signIn("79001120002");
        // The nearest free crew is 0.65-0.7 km away: due in 2 minutes.
        OrderScreens.route("улица Гагарина, 2", 56.295, 38.0916, "улица Ленина, 3", 56.3003, 38.095);
        SelectCrewActivity screen = OrderScreens.findCrew();
        OrderScreens.settle(1500);
        SelectCrewStatusView status = OrderScreens.status(screen);
        assertEquals(SelectCrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS, status.getCurrentViewState());
        assertEquals(screen.getString(R.string.available_crews_status_elapsed_time),
                ((TextView) status.findViewById(R.id.driving_status_time_to_arrive_label_text_view)).getText().toString());
        assertEquals("1 мин", ((TextView) status.findViewById(R.id.driving_status_time_to_arrive_text_view)).getText().toString());

        // Up to 5 ticks, stopping as soon as the crew has arrived; the label checked after the
        // loop is the arrived text.
        for (int i = 0; i < 5 && status.getCurrentViewState() != SelectCrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS; i++) {
            OrderScreens.tick();
        }
        assertEquals(screen.getString(R.string.available_crews_status_crew_arrived_to_departure_address),
                ((TextView) status.findViewById(R.id.driving_status_on_the_way_label_text_view)).getText().toString());
    }

    /**
     * Scans every overlay and returns true for the first Marker whose id equals the crew id; false
     * when the map has none.
     */
    private static boolean crewOnMap(SelectCrewActivity screen, long crewId) {
        for (Overlay overlay : ((MapView) screen.findViewById(R.id.osm_map_view)).getOverlays()) {
            if (overlay instanceof Marker && String.valueOf(crewId).equals(((Marker) overlay).getId())) return true;
        }
        return false;
    }
}
