/*
 * Holds one order and one display mode and redraws everything from them in showOrder, which both
 * setters call. The setters can therefore come in any order, and the last call wins. Views hidden
 * in LIST mode are still filled; only their visibility depends on the mode. Addresses are turned
 * into text by OrderAddress with the type each slot stands for, and the server time is reformatted
 * with the phone's own formats.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.model.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order4.Order;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;

/**
 * One past order: finish time, cost and route. The list shows the departure and the destination;
 * the details add the stops, the payment type and the options.
 */
public class OrdersHistoryAddressView extends FrameLayout {

    public enum DisplayType {
        LIST, DETAILS
    }

    /**
     * Server time as fourteen digits, from the year first down to the seconds.
     */
    private static final String SERVER_TIME_PATTERN = "yyyyMMddHHmmss";

    private TextView dateView;
    private TextView sumView;
    private TextView departureView;
    private TextView stopsView;
    private TextView arrivalView;
    private TextView detailsView;

    private Order order;
    /**
     * LIST until setDisplayType is called, so a view that only gets an order shows the short form.
     */
    private DisplayType displayType = DisplayType.LIST;

    public OrdersHistoryAddressView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_orders_history_address_view, this, true);
        dateView = findViewById(R.id.orders_history_address_view_date);
        sumView = findViewById(R.id.orders_history_address_view_sum);
        departureView = findViewById(R.id.orders_history_address_view_departure);
        stopsView = findViewById(R.id.orders_history_address_view_stops);
        arrivalView = findViewById(R.id.orders_history_address_view_arrival);
        detailsView = findViewById(R.id.orders_history_address_view_details);
    }

    public void setOrdersHistoryItem(Order order) {
        this.order = order;
        showOrder();
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
        showOrder();
    }

    private void showOrder() {
        // setDisplayType may come before any order; nothing is drawn then.
        if (order == null) return;

        dateView.setText(formatTime(order.getFinishTime()));
        sumView.setText(PaymentManager.getInstance().formatCost(order.getSum(), getContext()));
        departureView.setText(addressText(order.getFirstAddress(), OrderAddress.AddressType.DEPARTURE));
        arrivalView.setText(addressText(order.getLastAddress(), OrderAddress.AddressType.ARRIVAL));

        boolean details = displayType == DisplayType.DETAILS;
        List<String> stops = new ArrayList<>();
        for (OrderAddress stop : order.getIntermediateAddresses()) {
            // Stops use the arrival form of the address, the same as the destination.
            stops.add(addressText(stop, OrderAddress.AddressType.ARRIVAL));
        }
        // The stops are joined with "; ", and the text is set even when the view stays hidden.
        stopsView.setText(getContext().getString(R.string.orders_history_address_view_stops, TextUtils.join("; ", stops)));
        // Shown only in DETAILS and only with at least one stop.
        stopsView.setVisibility(details && !stops.isEmpty() ? VISIBLE : GONE);

        List<String> extras = new ArrayList<>();
        // Empty or null names are skipped, so the details view hides when both are missing.
        if (!TextUtils.isEmpty(order.getPaymentTypeName())) extras.add(order.getPaymentTypeName());
        if (!TextUtils.isEmpty(order.getOptionNames())) extras.add(order.getOptionNames());
        // When both are present they sit on two lines.
        detailsView.setText(TextUtils.join("\n", extras));
        detailsView.setVisibility(details && !extras.isEmpty() ? VISIBLE : GONE);
    }

    private static String addressText(OrderAddress address, OrderAddress.AddressType type) {
        // A null address shows as empty text.
        return address != null ? address.getDisplayAddress(type) : "";
    }

    /**
     * The server time is shown in the phone's date and time format; text in another form is shown
     * as it came.
     */
    private String formatTime(String time) {
        if (TextUtils.isEmpty(time)) return "";
        try {
            // Locale.US makes the digit pattern parse the same whatever the phone's locale is.
            Date date = new SimpleDateFormat(SERVER_TIME_PATTERN, Locale.US).parse(time);
            // Date and time formats follow the phone's settings, for example a 12- or 24-hour
            // clock, joined by a space.
            return DateFormat.getMediumDateFormat(getContext()).format(date) + " " + DateFormat.getTimeFormat(getContext()).format(date);
        } catch (ParseException e) {
            // parse reads from the start of the text and can accept extra trailing characters;
            // only text that cannot be read from its start falls through here.
            return time;
        }
    }
}
