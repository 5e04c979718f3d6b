/*
 * Runs a cash trip to its end through FinishOrderActivityTest.trip and rates it with the first
 * star and a comment. The screen must then close and the main screen come back. The crew's rating,
 * reloaded from the order, must be lower than before.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.plugins.RxJavaPlugins;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;

/** A cash trip ends by itself on FinishOrderActivity and is rated. */
@RunWith(RobolectricTestRunner.class)
public class FinishOrderActivityCashTest {

    @After
    public void tearDown() {
        // Active orders are cancelled and the RxJava hooks are reset, so singleton state does not
        // carry into the next test.
        OrderScreens.cancelActiveOrders();
        RxJavaPlugins.reset();
    }

    @Test
    public void cashTripEndsByItselfAndTheServerKeepsTheRating() throws Exception {
        OrderScreens.signIn("79001130002");
        // Cash is chosen and saved in PaymentManager's order state before trip() creates the
        // order.
        PaymentManager.getInstance().getOrderState().selectCash();
        PaymentManager.getInstance().getOrderState().save();
        FinishOrderActivity finish = FinishOrderActivityTest.trip();
        long id = OrderRepository.getInstance().getCurrentOrder().getId();
        // The crew rating is read before rating, so the reload at the end has a value to compare
        // against.
        double rating = OrderRepository.getInstance().getCurrentOrder().getCrew().getRating();
        assertEquals("Стоимость: 149 ₽", FinishOrderActivityTest.text(finish, R.id.finish_order_completion_view_sum));

        ((ViewGroup) finish.findViewById(R.id.finish_order_completion_view_rating)).getChildAt(0).performClick();
        ((TextView) finish.findViewById(R.id.finish_order_comment)).setText("Долго ждал");
        finish.findViewById(R.id.finish_order_button).performClick();
        OrderScreens.settle(1000);
        assertTrue(finish.isFinishing());
        assertNotNull(OrderScreens.await(MainActivity.class));
        // Reloading the order by its number must show a crew rating below the earlier one, which
        // means the first-star rating was kept.
        assertTrue(OrderRepository.getInstance().loadOrderByNumber(String.valueOf(id)).blockingGet().getCrew().getRating() < rating);
    }
}
