/*
 * Checks the trip history screen against the backend. `finishTrip` creates a trip through
 * ZenreNixApi and polls it until it is finished, without using the app's screens. Then `open`
 * builds the history screen and waits for its single row, and `chooseAction` picks an item from
 * the row's dialog. Item 0 repeats the trip, item 1 repeats it reversed, and item 2 deletes it,
 * and `route` reads back the draft that the first two items fill. After each test the user is
 * signed out.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.AppStart;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;

@RunWith(RobolectricTestRunner.class)
public class OrdersHistoryActivityTest {

    @After
    public void signOut() {
        // The next test then starts signed out.
        AuthProvider.getInstance().setAuthorized(false);
    }

    @Test
    public void pastTripIsListedRepeatedTakenBackAndDeleted() throws Exception {
        AppStart.toMain();
        AppStart.signIn("+79005550022");
        // The stored phone is what the API takes as the token for creating and polling the trip.
        finishTrip(AuthProvider.getInstance().getStoredPhone());

        OrdersHistoryActivity screen = open();
        // The departure was sent with its city and a `*`-marked entrance; the row shows it without
        // the city and with the entrance after a comma.
        assertTrue(texts(screen.findViewById(R.id.orders_history_list)).containsAll(
                Arrays.asList("219 ₽", "улица Ленина, 5, подъезд 2", "проспект Мира, 14")));

        chooseAction(screen, 0);
        // Repeating the trip puts all three stops into the draft in their original order, and the
        // departure loses its city and entrance.
        assertEquals(Arrays.asList("улица Ленина, 5", "Садовая улица, 7", "проспект Мира, 14"), route());
        // The crew type is set to 2, which matches the `crew_group` that `finishTrip` sent, and
        // the main screen is started next.
        assertEquals(Integer.valueOf(2), OrderProvider.getInstance().getSelectedCrewType().getId());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The second item puts the same stops into the draft in reverse order.
        chooseAction(open(), 1);
        assertEquals(Arrays.asList("проспект Мира, 14", "Садовая улица, 7", "улица Ленина, 5"), route());

        screen = open();
        chooseAction(screen, 2);
        RecyclerView list = screen.findViewById(R.id.orders_history_list);
        // Deleting removes the only row, so the list drains to zero and the empty-state view is
        // shown.
        assertTrue(StandIn.idleUntil(() -> list.getAdapter().getItemCount() == 0));
        assertTrue(screen.findViewById(R.id.orders_history_empty).isShown());

        // Deleted on the server too: the history comes back empty, and signed out it can't be loaded.
        screen = Robolectric.buildActivity(OrdersHistoryActivity.class).setup().get();
        StandIn.idle(1000);
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.orders_history_list)).getAdapter().getItemCount());
        // With the credentials cleared, a new screen can't load the history and must report the
        // error in a toast; the earlier screen is used only to read the message string.
        AuthProvider.getInstance().clearCredentials();
        Robolectric.buildActivity(OrdersHistoryActivity.class).setup();
        String loadError = screen.getString(R.string.activity_orders_history_load_error);
        assertTrue(StandIn.idleUntil(() -> loadError.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void addressWithTheCityInAnotherCaseOrFirstIsListedShort() throws Exception {
        AppStart.toMain();
        AppStart.signIn("+79005550023");
        // One address has the city after it in lower case and the other has it first; in both
        // cases the row shows the address without the city.
        finishTrip(AuthProvider.getInstance().getStoredPhone(),
                stop("улица Ленина, 5, демоград", 56.3003, 38.0985), stop("Демоград, проспект Мира 14", 56.3060, 38.0996));
        assertTrue(texts(open().findViewById(R.id.orders_history_list)).containsAll(
                Arrays.asList("улица Ленина, 5", "проспект Мира 14")));
    }

    /**
     * The texts of the draft's addresses, in route order, after a dialog action has filled the
     * draft.
     */
    private static List<String> route() {
        List<String> route = new ArrayList<>();
        for (AddressDraft address : OrderRepository.getInstance().getOrderData().getAddresses()) route.add(address.getText());
        return route;
    }

    /**
     * Waits until the adapter holds exactly one item and that item has been laid out as a child,
     * so that `chooseAction` can click `getChildAt(0)`.
     */
    private static OrdersHistoryActivity open() throws Exception {
        OrdersHistoryActivity screen = Robolectric.buildActivity(OrdersHistoryActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.orders_history_list);
        assertTrue(StandIn.idleUntil(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1));
        return screen;
    }

    /**
     * Clicks the first row, waits for the dialog, and clicks the dialog list item at index
     * `action`. The waits give the dialog time to appear and the chosen action time to run.
     */
    private static void chooseAction(OrdersHistoryActivity screen, int action) throws Exception {
        RecyclerView list = screen.findViewById(R.id.orders_history_list);
        list.getChildAt(0).performClick();
        StandIn.idle(200);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(action);
        StandIn.idle(500);
    }

    /** A trip from Lenina 5 (with its city and entrance, as the app sends a departure) to Mira 14, followed until the stand-in finishes it. */
    private static void finishTrip(String token) throws Exception {
        // The default trip has three stops: a departure with its city and an entrance after `*`,
        // one intermediate stop, and a destination.
        finishTrip(token, stop("улица Ленина, 5, Демоград *подъезд 2", 56.3003, 38.0985),
                stop("Садовая улица, 7", 56.3053, 38.1010), stop("проспект Мира, 14", 56.3060, 38.0996));
    }

    /**
     * Sends `{addresses: [...], crew_group: 2}` and reads the new order's id from `data.order_id`.
     * It then polls the state with no wait between requests, so the trip must reach "finished"
     * within 100 requests or the test fails.
     */
    private static void finishTrip(String token, JsonObject... stops) throws Exception {
        JsonArray addresses = new JsonArray();
        for (JsonObject stop : stops) addresses.add(stop);
        JsonObject body = new JsonObject();
        body.add("addresses", addresses);
        body.addProperty("crew_group", 2);
        ZenreNixApi api = ZenreNixApi.getInstance();
        String id = api.createOrder(token, body).body().getAsJsonObject("data").get("order_id").getAsString();
        for (int i = 0; i < 100; i++) {
            JsonObject state = api.requestOrderState(token, id, true, null).body().getAsJsonObject("data");
            if (state.get("state").getAsString().equals("finished")) return;
        }
        throw new AssertionError("the trip did not finish");
    }

    private static JsonObject stop(String address, double lat, double lon) {
        JsonObject stop = new JsonObject();
        stop.addProperty("address", address);
        stop.addProperty("lat", lat);
        stop.addProperty("lon", lon);
        return stop;
    }

    /**
     * Collects the text of every shown TextView in depth-first order. Because `isShown` also
     * checks the ancestors, text inside a hidden group is skipped even though its children are
     * still visited.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }
}
