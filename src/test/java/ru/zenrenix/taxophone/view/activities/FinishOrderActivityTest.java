/*
 * Drives a full trip through OrderScreens and checks card payment on FinishOrderActivity. trip()
 * is shared with the cash test: it routes between two nearby addresses, finds a crew, ticks until
 * the crew screen finishes, and waits for the finish screen. The card test copies System.out to
 * count requests and expects the first charge and a retry to fail. Once BackendStub marks the
 * payment paid, it pays with a tip. Last, it checks that a rating failure while the backend is
 * down is reported and the screen still closes.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.plugins.RxJavaPlugins;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.order.data.OrderData;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.stub.BackendStub;

/** The trip is paid, tipped and rated on FinishOrderActivity. */
@RunWith(RobolectricTestRunner.class)
public class FinishOrderActivityTest {

    @After
    public void tearDown() {
        // The payment choice goes back to cash because the selection lives in the shared
        // PaymentManager state and would carry into later tests.
        OrderScreens.cancelActiveOrders();
        PaymentManager.getInstance().getOrderState().selectCash();
        RxJavaPlugins.reset();
    }

    static FinishOrderActivity trip() throws Exception {
        OrderScreens.route("улица Ленина, 3", 56.3003, 38.095, "улица Ленина, 6", 56.2997, 38.1);
        SelectCrewActivity screen = OrderScreens.findCrew();
        // Up to 12 ticks let the trip run; the loop stops early once the crew screen is finishing.
        for (int i = 0; i < 12 && !screen.isFinishing(); i++) OrderScreens.tick();
        FinishOrderActivity finish = OrderScreens.await(FinishOrderActivity.class);
        OrderScreens.settle(1000);
        return finish;
    }

    static String text(FinishOrderActivity finish, int id) {
        return ((TextView) finish.findViewById(id)).getText().toString();
    }

    @Test
    public void cardPaymentIsDeclinedUntilTheBankPaysThenPaidWithATip() throws Exception {
        OrderScreens.signIn("79001130001");
        // The client pays with the card chosen before.
        PaymentManager.getInstance().getOrderState().selectCard("card-7");
        PaymentManager.getInstance().getOrderState().save();
        // The stand-in's request log: the card is charged once as the screen opens after the trip.
        PrintStream out = System.out;
        // Every printed byte goes both to the real stdout and to this buffer, so request lines can
        // be counted after the trip. The PrintStream flushes automatically.
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                served.write(b);
            }
        }, true));
        FinishOrderActivity finish;
        try {
            finish = trip();
        } finally {
            // System.out is restored in finally, so a failing trip cannot leave it redirected for
            // later tests.
            System.setOut(out);
        }
        // Exactly one set_order_payment_details line during the trip shows that the card was
        // charged once.
        assertEquals(1, served.toString().lines().filter(line -> line.contains("POST set_order_payment_details")).count());
        long id = OrderRepository.getInstance().getCurrentOrder().getId();
        String paymentError = finish.getString(R.string.activity_finish_order_payment_error);
        assertEquals(paymentError, ShadowToast.getTextOfLatestToast());
        assertEquals("К оплате: 149 ₽", text(finish, R.id.finish_order_payment_options_view_amount));

        finish.findViewById(R.id.finish_order_payment_options_view_pay).performClick();
        OrderScreens.settle(1000);
        OrderData declined = OrderRepository.getInstance().loadOrderByNumber(String.valueOf(id)).blockingGet();
        // A pay tap while the charge is still declined leaves the payment state as failed and the
        // amount due unchanged at 149 ₽.
        assertEquals("failed", declined.getPaymentDetails().get("state").getAsString());
        assertEquals("К оплате: 149 ₽", text(finish, R.id.finish_order_payment_options_view_amount));

        // Once the payment is set as paid, distributing shows the full 149 ₽, and a tip of 50
        // finishes the order with tips recorded as 50.
        BackendStub.setCardPaymentPaid(id);
        finish.findViewById(R.id.finish_order_payment_options_view_distribute).performClick();
        OrderScreens.settle(500);
        assertEquals("149 ₽", text(finish, R.id.finish_order_payment_distribution_view_amount));
        ((TextView) finish.findViewById(R.id.finish_order_payment_distribution_view_tips)).setText("50");
        finish.findViewById(R.id.finish_order_payment_distribution_view_confirm).performClick();
        OrderScreens.settle(1000);
        assertEquals(finish.getString(R.string.activity_finish_order_payment_success), ShadowToast.getTextOfLatestToast());
        assertNotNull(finish.findViewById(R.id.finish_order_completion_view_rating));
        OrderData paid = OrderRepository.getInstance().loadOrderByNumber(String.valueOf(id)).blockingGet();
        assertEquals("finished", paid.getState());
        assertEquals(50, paid.getPaymentDetails().get("tips").getAsDouble(), 0);

        // A rating the service does not take is reported, and the order is left all the same.
        ((ViewGroup) finish.findViewById(R.id.finish_order_completion_view_rating)).getChildAt(3).performClick();
        // setDown(true) makes the rating request fail. It is turned off in finally so that later
        // tests reach a working backend.
        BackendStub.setDown(true);
        try {
            finish.findViewById(R.id.finish_order_button).performClick();
            OrderScreens.settle(1000);
        } finally {
            BackendStub.setDown(false);
        }
        assertEquals(finish.getString(R.string.finish_order_completion_view_rating_error), ShadowToast.getTextOfLatestToast());
        assertTrue(finish.isFinishing());
        assertNotNull(OrderScreens.await(MainActivity.class));
    }
}
