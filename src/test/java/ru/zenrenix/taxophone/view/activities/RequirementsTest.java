package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.view.activities.OrderForm.LENINA_1;
import static ru.zenrenix.taxophone.view.activities.OrderForm.MIRA_14;
import static ru.zenrenix.taxophone.view.activities.OrderForm.address;

import android.view.View;
import android.widget.EditText;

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

/** J6: the wishes, the comment and the pre-order time chosen on the wishes screen are what the service holds. */
@RunWith(RobolectricTestRunner.class)
public class RequirementsTest {

    @After
    public void freeCrews() {
        OrderForm.cancelOrders();
    }

    @Test
    public void wishesCommentAndPreOrderTimeReachTheService() throws Exception {
        MainActivity main = OrderForm.signedIn("9160000601");
        OrderForm.route(main, address("улица Ленина, 1", LENINA_1), address("проспект Мира, 14", MIRA_14));
        main.findViewById(R.id.footer_button).performClick();
        StandIn.idle(1000);
        View menu = main.findViewById(R.id.main_activity_view_container);
        OrderForm.tap(menu, "Перевозка животного");
        ((EditText) main.findViewById(R.id.menu_comment)).setText("Код домофона 12");
        // Off "as soon as possible": the picker's earliest time.
        main.findViewById(R.id.requirements_switch).performClick();
        StandIn.idle(1000);

        SelectCrewActivity screen = OrderForm.toCrews(main, "Не сейчас");
        assertTrue(StandIn.idleUntil(() -> OrderRepository.getInstance().getCurrentOrder() != null));
        JsonObject held = OrderForm.held(OrderRepository.getInstance().getCurrentOrder().getId());
        assertEquals("Код домофона 12", held.get("comment").getAsString());
        assertEquals("[2]", held.get("requirements").toString());
        assertTrue(held.get("is_prior").getAsBoolean());
        LocalDateTime at = LocalDateTime.parse(held.get("source_time").getAsString(), DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        long lead = Duration.between(LocalDateTime.now(ZoneOffset.ofHours(3)), at).toMinutes();
        assertTrue("pre-order " + lead + " min ahead", lead >= 29 && lead <= 36);
        View status = screen.findViewById(R.id.select_crew_activity_bottom_container);
        assertTrue(StandIn.idleUntil(() -> OrderForm.shows(status, "Заказ в очереди")));
    }
}
