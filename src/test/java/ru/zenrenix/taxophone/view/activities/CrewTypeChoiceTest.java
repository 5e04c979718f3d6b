/*
 * Signs in and sets a two-address route through OrderForm. It checks that the crew-type tab starts
 * on one type with its price, then that picking another type from the opened menu retitles the tab
 * and reprices the estimate.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.view.activities.OrderForm.LENINA_1;
import static ru.zenrenix.taxophone.view.activities.OrderForm.MIRA_14;
import static ru.zenrenix.taxophone.view.activities.OrderForm.address;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;

/** The crew types come from get_crew_groups; the chosen one titles the tab and the service prices the route for it. */
@RunWith(RobolectricTestRunner.class)
public class CrewTypeChoiceTest {

    @Test
    public void chosenCrewTypeTitlesTabAndIsPriced() throws Exception {
        MainActivity main = OrderForm.signedIn("9160000501");
        OrderForm.route(main, address("улица Ленина, 1", LENINA_1), address("проспект Мира, 14", MIRA_14));
        View menu = main.findViewById(R.id.main_activity_view_container);
        assertEquals("Эконом", OrderForm.text(main, R.id.selected_crew_type_name));
        // The estimate arrives asynchronously, so the test idles until the text matches instead of
        // reading it once.
        assertTrue(StandIn.idleUntil(() -> OrderForm.text(main, R.id.preliminary_cost_value_text_view).equals("149 ₽")));

        main.findViewById(R.id.select_crew_type_tab_view).performClick();
        // A fixed second of idling lets the opened menu fill before its rows are searched for the
        // type and its price.
        StandIn.idle(1000);
        assertTrue(OrderForm.shows(menu, "Комфорт") && OrderForm.shows(menu, "219 ₽"));
        OrderForm.tap(menu, "Комфорт");

        assertEquals("Комфорт", OrderForm.text(main, R.id.selected_crew_type_name));
        assertTrue(StandIn.idleUntil(() -> OrderForm.text(main, R.id.preliminary_cost_value_text_view).equals("219 ₽")));
    }
}
