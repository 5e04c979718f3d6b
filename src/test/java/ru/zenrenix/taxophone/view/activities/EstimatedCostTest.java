package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.view.activities.OrderForm.LENINA_1;
import static ru.zenrenix.taxophone.view.activities.OrderForm.MIRA_14;
import static ru.zenrenix.taxophone.view.activities.OrderForm.address;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;

/**
 * On the main screen: with no crew of the type free the service raises the tariff; the cost line marks it, and "Найти машину"
 * asks to agree to it before it finds there is no free crew.
 */
@RunWith(RobolectricTestRunner.class)
public class EstimatedCostTest {

    @After
    public void freeCrews() {
        OrderForm.cancelOrders();
    }

    @Test
    public void raisedTariffIsMarkedAndMustBeAgreedTo() throws Exception {
        MainActivity main = OrderForm.signedIn("9160000901");
        OrderForm.orderElsewhere(101);
        OrderForm.orderElsewhere(102);
        OrderForm.route(main, address("улица Ленина, 1", LENINA_1), address("проспект Мира, 14", MIRA_14));
        assertTrue(StandIn.idleUntil(() -> OrderForm.text(main, R.id.preliminary_cost_value_text_view).equals("224 ₽")));
        assertEquals("≈", OrderForm.text(main, R.id.preliminary_cost_final_status));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tariff_increased_img).getVisibility());

        OrderForm.findCrew(main);
        assertEquals("Сейчас действует повышенный тариф. Продолжить оформление заказа?", OrderForm.answer("Согласен"));
        OrderForm.answer("Не сейчас");
        assertEquals("Рядом с адресом подачи сейчас нет свободных машин.", OrderForm.answer("OK"));
        assertEquals(null, StandIn.follow(main));
    }
}
