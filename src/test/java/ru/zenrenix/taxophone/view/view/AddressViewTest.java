/*
 * Builds AddressView rows by hand in a vertical layout on a plain activity and checks what each
 * row shows as the order held by OrderRepository changes. OrderScreens prepares the app and sets
 * the route. Rows already on screen are redrawn by calling refreshViews after the route changes,
 * while rows added later are read after settle. Empty rows show the label of their type, filled
 * rows show their address, and a suggested row shows an address handed to it directly.
 */
package ru.zenrenix.taxophone.view.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.source.SearchService;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.view.activities.OrderScreens;
import ru.zenrenix.taxophone.view.view.model.AddressItem;
import ru.zenrenix.taxophone.view.view.model.AddressType;

/** The rows of the route on the main screen, drawn by AddressView after the type of each row. */
@RunWith(RobolectricTestRunner.class)
public class AddressViewTest {

    @Test
    public void rowsShowTheirAddressOrAHintAfterTheirType() throws Exception {
        OrderScreens.start();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LinearLayout rows = new LinearLayout(host);
        rows.setOrientation(LinearLayout.VERTICAL);
        host.setContentView(rows);
        // Both rows are added before any address is set, so they show the label of their type and
        // the departure row hides its subtitle.
        AddressView departure = row(rows, AddressType.DEPARTURE, 0);
        AddressView arrival = row(rows, AddressType.ARRIVAL, 0);
        OrderScreens.settle(300);

        assertEquals(host.getString(R.string.departure_address_label), text(departure, R.id.address_title));
        assertEquals(View.GONE, departure.findViewById(R.id.address_subtitle).getVisibility());
        assertEquals(host.getString(R.string.arrival_address_label), text(arrival, R.id.address_title));

        OrderScreens.route("улица Ленина, 3", 56.3003, 38.095, "Садовая улица, 9", 56.3053, 38.105);
        // An entrance is set on the departure address so that the row can be checked for showing
        // it.
        OrderRepository.getInstance().getFirstAddress().setEntrance("2");
        // Rows added earlier are redrawn explicitly after the order is changed underneath them.
        departure.refreshViews();
        arrival.refreshViews();
        assertEquals("улица Ленина, 3", text(departure, R.id.address_title));
        assertEquals("2", text(departure, R.id.entrance_number));
        assertEquals(View.VISIBLE, departure.findViewById(R.id.entrance_number).getVisibility());
        // INVISIBLE, not GONE: the departure row hides its add icon while keeping its space in the
        // layout.
        assertEquals(View.INVISIBLE, departure.findViewById(R.id.add_address_icon).getVisibility());
        assertEquals("Садовая улица, 9", text(arrival, R.id.address_title));
        // The entrance is shown for departure only; the arrival row hides it completely.
        assertEquals(View.GONE, arrival.findViewById(R.id.entrance_number).getVisibility());
        // The last filled row may add a stop and any stop may be deleted.
        assertEquals(View.VISIBLE, arrival.findViewById(R.id.add_address_icon).getVisibility());
        assertEquals(View.VISIBLE, arrival.findViewById(R.id.icon_delete_address).getVisibility());

        // A stop before the destination: only the last row offers to add one.
        OrderRepository.getInstance().getOrderData().insertAddress(OrderScreens.found("проспект Мира, 3", 56.296, 38.1004), 0);
        OrderRepository.getInstance().getOrderData().addAddress(OrderScreens.found("Садовая улица, 9", 56.3053, 38.105));
        // The index picks the arrival address a row shows: the stop row reads index 0 and the
        // arrival row reads index 1.
        AddressView stop = row(rows, AddressType.STOP, 0);
        AddressView last = row(rows, AddressType.ARRIVAL, 1);
        OrderScreens.settle(300);
        assertEquals("проспект Мира, 3", text(stop, R.id.address_title));
        assertEquals("Садовая улица, 9", text(last, R.id.address_title));
        assertEquals(View.VISIBLE, last.findViewById(R.id.add_address_icon).getVisibility());
        // The add icon stays with the arrival row while the stop row hides its own.
        assertEquals(View.INVISIBLE, stop.findViewById(R.id.add_address_icon).getVisibility());

        // A suggested row takes its address from setSuggestedDisplayingAddress, not from the
        // order, and is attached after the address is given.
        AddressView suggested = new AddressView(host);
        suggested.setDisplayingType(AddressType.SUGGESTED);
        suggested.setSuggestedDisplayingAddress(new AddressItem(new Address(SearchService.SearchSource.TM_GEO_SERVICE, Address.AddressKind.HOUSE,
                "Садовая улица, 7", "Демоград", "Демоград", null, 56.3053, 38.101)));
        rows.addView(suggested);
        OrderScreens.settle(300);
        assertEquals("Садовая улица, 7", text(suggested, R.id.address_title));
        // Unlike the empty departure row, a suggested row fills its subtitle, here with Демоград
        // from the address.
        assertEquals("Демоград", text(suggested, R.id.address_subtitle));
        assertEquals(View.GONE, suggested.findViewById(R.id.entrance_number).getVisibility());
    }

    /**
     * Creates a row for a type and an arrival index and attaches it to the layout, so that settle
     * can draw it with the activity.
     */
    private static AddressView row(LinearLayout rows, AddressType type, int index) {
        AddressView row = new AddressView(rows.getContext());
        row.setDisplayingType(type);
        row.setArrivalAddressIndex(index);
        rows.addView(row);
        return row;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
