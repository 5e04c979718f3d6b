/*
 * Cancels an order from SelectCrewActivity twice against the backend stub: first by picking a
 * listed reason, then by typing one. Within the first pass, a cancel attempt made while the stub
 * is down leaves the order and the screen in place. The second attempt from the same panel then
 * aborts the order. The helper openCancelPanel brings up the cancel panel the same way on each
 * pass, and tearDown clears any orders and Rx hooks left behind.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.reactivex.plugins.RxJavaPlugins;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.order.data.OrderData;
import ru.zenrenix.taxophone.stub.BackendStub;

/** The order is cancelled from SelectCrewActivity with a reason of the service's list or a typed one. */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewActivityCancelTest {

    /**
     * Runs even when an assertion fails, so an order left open does not hold its crew into the
     * next test.
     */
    @After
    public void tearDown() {
        OrderScreens.cancelActiveOrders();
        // RxJavaPlugins.reset clears every RxJava hook, so scheduler overrides made during this
        // run do not leak into later tests.
        RxJavaPlugins.reset();
    }

    @Test
    public void orderIsCancelledWithAReasonOrATypedOne() throws Exception {
        OrderScreens.signIn("79001120002");
        OrderScreens.route("проспект Мира, 1", 56.293, 38.1004, "Садовая улица, 1", 56.3053, 38.09);
        SelectCrewActivity screen = OrderScreens.findCrew();
        // The id is read now, before cancelling, because afterwards the order is no longer the
        // current one and has to be loaded by its number.
        long first = OrderRepository.getInstance().getCurrentOrder().getId();
        ViewGroup panel = openCancelPanel(screen);
        ((RecyclerView) panel.findViewById(R.id.cancel_reasons_recycler)).getChildAt(1).performClick();

        // Without the service the order stays and the user is told it could not be cancelled.
        BackendStub.setDown(true);
        // The finally puts the stub back up even if the click throws; otherwise later steps and
        // tearDown would run against a service that refuses everything.
        try {
            panel.findViewById(R.id.cancel_reasons_close_button).performClick();
            OrderScreens.settle(1000);
        } finally {
            BackendStub.setDown(false);
        }
        // The refusal dialog is the latest one shown; its message must be the unable-to-cancel
        // text.
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.dialog_about_unable_to_cancel_order_msg),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A failed cancel must not close the screen.
        assertFalse(screen.isFinishing());

        // The same panel, with the reason picked at the start still selected, is submitted again;
        // this time the stub is up.
        panel.findViewById(R.id.cancel_reasons_close_button).performClick();
        OrderScreens.settle(1000);
        assertTrue(screen.isFinishing());
        // The order is looked up by its id turned into a string; "aborted" is the state the stub
        // reports for a cancelled order.
        assertEquals("aborted", OrderRepository.getInstance().loadOrderByNumber(String.valueOf(first)).blockingGet().getState());

        // The second pass starts a fresh order on the same route, because the first one is gone.
        OrderScreens.back();
        OrderScreens.route("проспект Мира, 1", 56.293, 38.1004, "Садовая улица, 1", 56.3053, 38.09);
        screen = OrderScreens.findCrew();
        long second = OrderRepository.getInstance().getCurrentOrder().getId();
        panel = openCancelPanel(screen);
        ((EditText) panel.findViewById(R.id.custom_cancel_reason)).setText("  Передумал ");
        panel.findViewById(R.id.cancel_reasons_close_button).performClick();
        OrderScreens.settle(1000);
        assertTrue(screen.isFinishing());
        OrderData cancelled = OrderRepository.getInstance().loadOrderByNumber(String.valueOf(second)).blockingGet();
        assertEquals("aborted", cancelled.getState());
        assertEquals("Передумал", cancelled.getCancelComment());
    }

    /**
     * Waits for the status view first, because the cancel button lives there; the panel replaces
     * the status as the first child of the bottom container, which is why child 0 is returned.
     */
    private static ViewGroup openCancelPanel(SelectCrewActivity screen) throws Exception {
        OrderScreens.settle(1500);
        OrderScreens.status(screen).findViewById(R.id.driving_status_cancel_button).performClick();
        OrderScreens.settle(1000);
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.select_crew_activity_bottom_container)).getChildAt(0);
    }
}
