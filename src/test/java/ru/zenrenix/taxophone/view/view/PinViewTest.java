/*
 * Checks, under Robolectric, the two text views of one PinView as the order's shared first address
 * changes. The steps share the PinView and the OrderRepository singleton, so they must run in this
 * order, and each assertion depends on the address and flags left by the step before. The label
 * picks up a new address on onViewReady while no geocode is in progress, and is blanked when the
 * address is hidden.
 */
package ru.zenrenix.taxophone.view.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.view.activities.OrderScreens;

/** The label of the map pin on the main screen: the departure found under it. */
@RunWith(RobolectricTestRunner.class)
public class PinViewTest {

    @Test
    public void labelShowsTheDepartureButNotWhileTheNextIsBeingFound() throws Exception {
        OrderScreens.start();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PinView pin = new PinView(host);
        host.setContentView(pin);
        OrderScreens.settle(300);
        TextView title = pin.findViewById(R.id.pre_screen_position_pin_address_title);
        TextView subtitle = pin.findViewById(R.id.pre_screen_position_pin_address_subtitle);

        OrderRepository.getInstance().getOrderData().setFirstAddress(OrderScreens.found("улица Ленина, 3", 56.3003, 38.095));
        // The address set on the repository reaches the label through this call; the assertions
        // read the text right after it.
        pin.onViewReady();
        assertEquals("улица Ленина, 3", title.getText().toString());
        assertEquals("Демоград", subtitle.getText().toString());

        // While the point under the pin is being geocoded the label keeps the last address.
        pin.setGeocodeInProgress(true);
        OrderRepository.getInstance().getOrderData().setFirstAddress(OrderScreens.found("Садовая улица, 9", 56.3053, 38.105));
        pin.onViewReady();
        assertEquals("улица Ленина, 3", title.getText().toString());
        pin.setGeocodeInProgress(false);
        // An empty AddressDraft handed in directly neither clears nor replaces the street already
        // shown.
        pin.setAddress(new AddressDraft());
        assertEquals("улица Ленина, 3", title.getText().toString());
        // With the flag cleared, this onViewReady takes the second address from the repository.
        pin.onViewReady();
        assertEquals("Садовая улица, 9", title.getText().toString());

        // Hiding the address collapses the title to GONE and also empties both texts.
        pin.setAddressShown(false);
        assertEquals(View.GONE, title.getVisibility());
        assertEquals("", title.getText().toString());
        assertEquals("", subtitle.getText().toString());
    }
}
