/*
 * Checks that a news push and an order push each open their screen, and that a tap with no order
 * push pending, or on an order push already handled, starts nothing. The test signs in, reopens
 * the app and closes the guides and discounts screens that the start shows. It then delivers a
 * news push and reopens the app to find NewsActivity with the news text. Next, it creates an order
 * through the repositories and confirms that a notification tap starts nothing yet. Finally, it
 * delivers the order push and expects SelectCrewActivity with that order current and the crew's
 * plate shown.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.GeoLocation;
import ru.zenrenix.taxophone.provider.address3.AddressSearchRepository;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.stub.push.PushService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityPushTest {

    /** The user leaves the app and opens it again from the launcher. */
    private static ActivityController<MainActivity> reopen(ActivityController<MainActivity> main) throws Exception {
        // The old controller is fully destroyed before Session.launch, so each reopen builds the
        // main screen afresh.
        main.pause().stop().destroy();
        return Session.launch();
    }

    @Test
    public void newsAndOrderPushesOpenTheirScreens() throws Exception {
        ActivityController<MainActivity> main = reopen(Session.signIn("9002100001"));
        // The guides and the discounts come first after a start; the user closes them.
        ActivityController<GuidesActivity> guides = Session.next(main.get(), GuidesActivity.class);
        // Closing the guides leads on to the discounts screen, which is then closed in turn.
        guides.get().findViewById(R.id.guides_close).performClick();
        ActivityController<DiscountsActivity> discounts = Session.next(guides.get(), DiscountsActivity.class);
        discounts.get().findViewById(R.id.discounts_close).performClick();

        // The push carries only a news id. The deliver call must accept it, and its screen is
        // expected only after the next reopen.
        assertTrue(PushService.deliver(Map.of("news_id", "2")));
        main = reopen(main);
        ActivityController<NewsActivity> news = Session.next(main.get(), NewsActivity.class);
        TextView text = news.get().findViewById(R.id.news_detail_text);
        assertEquals("Введите промокод DEMO10 и получите скидку 10% на поездку.", text.getText().toString());
        news.pause().stop().destroy();

        // An order made earlier (at a house found by the app's own address search) is on the server.
        Address house = AddressSearchRepository.getInstance().searchAddressesByQuery(new GeoLocation(56.3003, 38.0920)).blockingGet().get(0);
        // The first search result near these coordinates is wrapped as the draft address of the
        // order.
        OrderRepository.getInstance().setOrderForCrew(new AddressDraft(house, "map"));
        // The order is sent through the repository rather than the screens. Its id is what the
        // order push below refers to.
        Long orderId = OrderRepository.getInstance().sendOrderRequest().blockingGet().getOrderId();
        // No order push has been delivered yet, so tapping the notification must leave no started
        // activity queued.
        Session.tapNotification(main);
        StandIn.idle(500);
        assertNull(shadowOf(main.get()).peekNextStartedActivity());

        // The push map holds only strings, so the id is converted with String.valueOf.
        assertTrue(PushService.deliver(Map.of("order_id", String.valueOf(orderId))));
        Session.tapNotification(main);
        ActivityController<SelectCrewActivity> order = Session.next(main.get(), SelectCrewActivity.class);
        // Opening the crew screen from the push makes the pushed order the repository's current
        // one.
        assertEquals(orderId.longValue(), OrderRepository.getInstance().getCurrentOrder().getId());
        // The wait ends only when the plate text appears somewhere in the crew screen's window.
        assertTrue(StandIn.idleUntil(() -> Session.shows(order.get().getWindow().getDecorView(), "А101АА", true)));
        // The push is handled once.
        Session.tapNotification(main);
        // The second tap comes after the push was handled, so nothing new may be queued.
        StandIn.idle(500);
        assertNull(shadowOf(main.get()).peekNextStartedActivity());
    }
}
