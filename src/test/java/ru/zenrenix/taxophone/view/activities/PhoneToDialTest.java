package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.view.activities.OrderForm.LENINA_1;
import static ru.zenrenix.taxophone.view.activities.OrderForm.MIRA_14;
import static ru.zenrenix.taxophone.view.activities.OrderForm.address;

import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;
import ru.zenrenix.taxophone.provider.order.OrderRepository;

/** J8: the passenger's phone typed in the wishes goes with the order; an incomplete one stops the order. */
@RunWith(RobolectricTestRunner.class)
public class PhoneToDialTest {

    @After
    public void freeCrews() {
        OrderForm.cancelOrders();
    }

    @Test
    public void passengerPhoneGoesWithOrderUnlessIncomplete() throws Exception {
        MainActivity main = OrderForm.signedIn("9160000801");
        OrderForm.route(main, address("улица Ленина, 1", LENINA_1), address("проспект Мира, 14", MIRA_14));
        main.findViewById(R.id.footer_button).performClick();
        StandIn.idle(1000);
        View menu = main.findViewById(R.id.main_activity_view_container);
        EditText phone = main.findViewById(R.id.requirements_other_number);

        phone.setText("916123");
        assertTrue(OrderForm.shows(menu, "Не хватает цифр: 4"));
        OrderForm.findCrew(main);
        OrderForm.answer("Не сейчас");
        assertEquals("Номер телефона для связи с водителем указан неверно. Исправьте его в пожеланиях к заказу.", OrderForm.answer("OK"));
        assertEquals(null, StandIn.follow(main));

        phone.setText("9161234567");
        assertTrue(OrderForm.shows(menu, "Номер введён верно"));
        SelectCrewActivity screen = OrderForm.toCrews(main);
        screen.findViewById(R.id.draggable_element_view).performClick();
        screen.findViewById(R.id.select_crew_buttons_view_call).performClick();
        assertTrue(StandIn.idleUntil(() -> OrderRepository.getInstance().getCurrentOrder() != null));
        assertEquals("+79161234567", OrderForm.held(OrderRepository.getInstance().getCurrentOrder().getId()).get("phone_to_dial").getAsString());
    }
}
