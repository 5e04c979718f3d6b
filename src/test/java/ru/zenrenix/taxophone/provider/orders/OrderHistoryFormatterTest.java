/*
 * Checks that a compact, digits-only server time becomes an order title with the date and the
 * time. Text in any other layout, or empty text, gives null instead of throwing.
 */
package ru.zenrenix.taxophone.provider.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderHistoryFormatterTest {

    @Test
    public void serverTimeBecomesTitleAndBadInputGivesNull() {
        OrderHistoryFormatter formatter = new OrderHistoryFormatter();
        // The title puts two spaces between the date and the time.
        assertEquals("Заказ от 16.12.2026  08:30", formatter.formatOrderTitle("20261216083000"));
        assertNull(formatter.formatOrderTitle("16.12.2026"));
        assertNull(formatter.formatOrderTitle(""));
    }
}
