package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.view.activities.OrderForm.LENINA_1;
import static ru.zenrenix.taxophone.view.activities.OrderForm.MIRA_14;
import static ru.zenrenix.taxophone.view.activities.OrderForm.address;

import android.view.View;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.stub.BackendStub;

/** The wishes, the comment, the pre-order time and the flight number chosen on the wishes screen are what the service holds. */
@RunWith(RobolectricTestRunner.class)
public class RequirementsTest {

    @After
    public void freeCrews() {
        OrderForm.cancelOrders();
        BackendStub.setOption("use_flight_number", false);
    }

    @Test
    public void wishesCommentAndPreOrderTimeReachTheService() throws Exception {
        StandIn.start();
        BackendStub.setOption("use_flight_number", true);
        MainActivity main = OrderForm.signedIn("9160000601");
        OrderForm.route(main, address("улица Ленина, 1", LENINA_1), address("проспект Мира, 14", MIRA_14));
        main.findViewById(R.id.footer_button).performClick();
        StandIn.idle(1000);
        // The service takes pre-orders, so the wishes open on the pre-order page.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.requirements_viewpager)).getCurrentItem());
        View menu = main.findViewById(R.id.main_activity_view_container);
        OrderForm.tap(menu, "Перевозка животного");
        ((EditText) main.findViewById(R.id.menu_comment)).setText("Код домофона 12");
        // Off "as soon as possible": the picker's earliest time, counted from the tap.
        LocalDateTime tapped = LocalDateTime.now(ZoneOffset.ofHours(3));
        main.findViewById(R.id.requirements_switch).performClick();
        StandIn.idle(1000);
        // The service asks for a flight number, so the pre-order opens its field.
        assertTrue(main.findViewById(R.id.flight_number_layout).getLayoutParams().height != 0);
        ((EditText) main.findViewById(R.id.flight_number)).setText(" su 100 ");

        SelectCrewActivity screen = OrderForm.toCrews(main, "Не сейчас");
        assertTrue(StandIn.idleUntil(() -> OrderRepository.getInstance().getCurrentOrder() != null));
        JsonObject held = OrderForm.held(OrderRepository.getInstance().getCurrentOrder().getId());
        assertEquals("Код домофона 12", held.get("comment").getAsString());
        assertEquals("[2]", held.get("requirements").toString());
        assertTrue(held.get("is_prior").getAsBoolean());
        assertEquals("SU 100", held.get("flight_number").getAsString());
        LocalDateTime at = LocalDateTime.parse(held.get("source_time").getAsString(), DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        // The earliest time is counted when the picker is set, which is after the tap and before now.
        long fromTap = Duration.between(tapped, at).toMinutes();
        long fromNow = Duration.between(LocalDateTime.now(ZoneOffset.ofHours(3)), at).toMinutes();
        assertTrue("pre-order " + fromTap + "/" + fromNow + " min ahead", fromTap >= 29 && fromNow <= 36);
        View status = screen.findViewById(R.id.select_crew_activity_bottom_container);
        assertTrue(StandIn.idleUntil(() -> OrderForm.shows(status, "Заказ в очереди")));
    }
}
