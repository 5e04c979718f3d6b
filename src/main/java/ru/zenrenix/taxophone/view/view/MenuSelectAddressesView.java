/*
 * Shows the departure address above a set of arrival address rows inside a scroll area, and tracks
 * which side is being edited. The displaying type decides which side is selected, which data
 * source the address provider uses and which side shows the loading indicator. Callbacks from the
 * departure row and the arrival rows adjust the departure selection and are then forwarded to one
 * optional AddressesListener. setDisplayingType must run before setLoadingIndicator, because the
 * latter reads the stored type.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address.AddressProvider;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.utils.DimensionUtils;
import ru.zenrenix.taxophone.view.view.model.AddressType;
import ru.zenrenix.taxophone.view.view.model.AddressType;
import ru.zenrenix.taxophone.view.view.types.AddressViewDisplayingType;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class MenuSelectAddressesView extends BaseView implements ArrivalAddressViews.ArrivalAddressListener {

    private ScrollView addressesScroll;
    private AddressView departureAddressView;
    private ArrivalAddressViews arrivalAddressViews;
    private AddressesListener listener;
    /**
     * Null until setDisplayingType is called; both setLoadingIndicator and the switch in
     * setDisplayingType dereference it.
     */
    private AddressViewDisplayingType displayingType;

    public MenuSelectAddressesView(Context context) {
        super(context);

        initViews();
    }

    public MenuSelectAddressesView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public MenuSelectAddressesView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    private void initViews() {
        View parent = LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_select_addresses_view, this, true);

        addressesScroll = parent.findViewById(R.id.addresses_scroll);
        departureAddressView = parent.findViewById(R.id.departure_address_view);
        departureAddressView.setDisplayingType(AddressType.DEPARTURE);
        // The departure row starts selected before any displaying type has been set.
        setDepartureSelected(true);
        departureAddressView.setOnAddressClickListener(this::onAddressClick);
        departureAddressView.setOnEntranceClickListener(this::onEntranceClick);
        arrivalAddressViews = parent.findViewById(R.id.arrival_address_views);
        // updateLayout is called only here, so the price-visibility flag is read once, when the
        // view is built.
        updateLayout();
    }

    private void updateLayout() {
        ViewGroup.LayoutParams params;

        // With prices visible, the arrival rows are shown, report back to this view, and the
        // scroll area is 120 dp tall. Otherwise the rows are hidden and detached from this
        // listener so they send no callbacks, and the scroll area shrinks to 75 dp.
        if (OrderRepository.getInstance().isPriceVisible()) {
            arrivalAddressViews.setListener(this);
            arrivalAddressViews.setVisibility(View.VISIBLE);
            params = addressesScroll.getLayoutParams();
            params.height = DimensionUtils.dpToPx(120);
        } else {
            arrivalAddressViews.setVisibility(View.GONE);
            arrivalAddressViews.setListener(null);
            params = addressesScroll.getLayoutParams();
            params.height = DimensionUtils.dpToPx(75);
        }
        // Setting the params back requests a new layout; changing the height field alone would
        // not.
        addressesScroll.setLayoutParams(params);
    }

    private void setDepartureSelected(boolean isSelected) {
        departureAddressView.setSelectedStatus(isSelected);
        // The row is refreshed right away so its new selected status is drawn immediately.
        departureAddressView.refresh();
    }

    private void scrollToBottom() {
        addressesScroll.fullScroll(View.FOCUS_DOWN);
    }

    public void setLoadingIndicator(boolean loading) {
        // Only the side being edited shows the indicator. Any type other than departure selection
        // routes to the arrival rows.
        if (displayingType.equals(AddressViewDisplayingType.SELECTING_DEPARTURE_ADDRESS)) {
            departureAddressView.setLoadingIndicator(loading);
        } else {
            arrivalAddressViews.setLoadingIndicator(loading);
        }
    }

    public void setDisplayingType(AddressViewDisplayingType displayingType) {
        this.displayingType = displayingType;

        // Each case turns off the other side's loading indicator, so switching sides during a load
        // leaves only one indicator running. Any other type is stored without further changes.
        switch (this.displayingType) {
            case SELECTING_DEPARTURE_ADDRESS: {
                AddressProvider.getInstance().setDataSource(AddressType.DEPARTURE);
                setDepartureSelected(true);
                arrivalAddressViews.clearSelection();
                arrivalAddressViews.setLoadingIndicator(false);
                break;
            }
            case SELECTING_ARRIVAL_ADDRESS: {
                AddressProvider.getInstance().setDataSource(AddressType.ARRIVAL);
                setDepartureSelected(false);
                arrivalAddressViews.selectFirstAddress();
                departureAddressView.setLoadingIndicator(false);
                break;
            }
        }
    }

    @Override
    public void onAddStopClick() {
        // Both add actions move the selection off the departure row before notifying the listener;
        // adding a stop is reported as onDepartureChosen.
        setDepartureSelected(false);
        if (listener != null) {
            listener.onDepartureChosen();
        }
    }

    @Override
    public void onAddArrivalClick() {
        setDepartureSelected(false);
        if (listener != null) {
            listener.onAddAddressRequested();
        }
    }

    @Override
    public void onSelectionCleared() {
        // The scroll is posted so it runs after pending layout, once the scroll content reflects
        // the arrival rows.
        addressesScroll.post(this::scrollToBottom);
        if (listener != null) {
            listener.onArrivalChosen();
        }
    }

    @Override
    public void onAddressesChanged() {
        setDepartureSelected(false);
        if (listener != null) {
            listener.onEntranceRequested();
        }
    }

    private void onEntranceClick(View view) {
        if (listener != null) {
            listener.onEntranceSelected();
        }
    }

    private void onAddressClick(View view) {
        // Tapping the departure row makes departure the only selected side by also clearing the
        // arrival selection.
        setDepartureSelected(true);
        arrivalAddressViews.clearSelection();
        if (listener != null) {
            listener.onAddressSelectionDone();
        }
    }

    public void setListener(AddressesListener listener) {
        this.listener = listener;
    }

    @Override
    public void refresh() {
        // A hidden view skips refreshing both child views.
        if (!isViewShown()) {
            return;
        }

        if (arrivalAddressViews != null) {
            arrivalAddressViews.refresh();
        }

        if (departureAddressView != null) {
            departureAddressView.refresh();
        }
    }

    public interface AddressesListener {
        void onAddAddressRequested();

        void onDepartureChosen();

        void onArrivalChosen();

        void onEntranceRequested();

        void onAddressSelectionDone();

        void onEntranceSelected();
    }
}
