/*
 * Shows the order's destination addresses as a vertical list of AddressView rows built from
 * OrderRepository's shared order data, and keeps the repository's selected order index in step
 * with taps, additions and deletions. updateContent rebuilds every row from getStopCount: rows
 * before the last are shown as STOP and the last as ARRIVAL. A row tap sets the order index and
 * then calls the listener. A delete tap opens ArrivalAddressDeleteDialog, which reports back
 * through onArrivalAddressDeleted. No rows are built until isViewReady returns true, so
 * updateContent must run again once the view is ready.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.Analytics;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.view.dialogs.ArrivalAddressDeleteDialog;
import ru.zenrenix.taxophone.view.view.model.AddressType;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class ArrivalAddressViews extends BaseView implements ArrivalAddressDeleteDialog.ArrivalAddressDeleteListener {

    /**
     * Holds one AddressView per stop, with child position equal to stop index after a rebuild;
     * setLoadingIndicator relies on that order.
     */
    private LinearLayout addressesLayout;

    private ArrivalAddressListener listener;

    /**
     * Set when a row is added through removeLastAddress; the next addAddressView call clears it
     * and fires onSelectionCleared once.
     */
    private boolean pendingSelection;

    public ArrivalAddressViews(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ArrivalAddressViews(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public interface ArrivalAddressListener {
        void onAddStopClick();

        void onAddArrivalClick();

        void onSelectionCleared();

        void onAddressesChanged();
    }

    /**
     * Only the index travels to the dialog through its arguments and comes back through
     * onArrivalAddressDeleted, so deleteBtn is not used here. The context must be a
     * FragmentActivity, or the cast throws ClassCastException.
     */
    private void showDeleteDialog(final int index, final View deleteBtn) {
        final ArrivalAddressDeleteDialog dialog = new ArrivalAddressDeleteDialog();
        dialog.setListener(this);

        Bundle args = new Bundle();
        args.putInt("ARRIVAL_ADDRESS_DELETE_INDEX", index);
        dialog.setArguments(args);
        dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_DELETE_DIALOG_TAG");
    }

    /**
     * The listeners capture index, so rows must be rebuilt whenever stop indices shift. A row
     * starts selected only when its index equals the repository's order index.
     */
    private void addAddressView(final int index, boolean showDeleteBtn) {
        final AddressView address = new AddressView(getContext());
        address.setDisplayingType(showDeleteBtn ? AddressType.STOP : AddressType.ARRIVAL);
        address.setArrivalAddressIndex(index);
        address.setSelectedStatus(index == OrderRepository.getInstance().getOrderIndex());

        address.setOnAddressClickListener(v -> onAddressClick(index, showDeleteBtn, v));
        address.setDeleteAddressClickListener(v -> showDeleteDialog(index, v));
        address.setOnAddAddressClickListener(v -> removeLastAddress(showDeleteBtn, v));

        addressesLayout.addView(address);

        if (pendingSelection) {
            pendingSelection = false;
            if (listener != null) listener.onSelectionCleared();
        }
    }

    /**
     * The order index is set before the listener runs, so the listener sees the tapped stop as
     * current; STOP rows report onAddStopClick and the ARRIVAL row reports onAddArrivalClick.
     */
    private void onAddressClick(int index, boolean showDeleteBtn, View v) {
        OrderRepository.getInstance().setOrderIndex(index);
        if (listener != null) {
            if (showDeleteBtn) listener.onAddStopClick();
            else listener.onAddArrivalClick();
        }
    }

    /**
     * Appends an empty (null) address, selects it as the new last stop and hides the button that
     * was tapped. Example: if getStopCount returns 3 after the append, the order index becomes 2.
     */
    private void removeLastAddress(boolean showDeleteBtn, final View deleteBtn) {
        pendingSelection = true;
        deleteBtn.setVisibility(GONE);
        OrderRepository.getInstance().getOrderData().addAddress(null);
        int lastIndex = OrderRepository.getInstance().getOrderData().getStopCount() - 1;
        OrderRepository.getInstance().setOrderIndex(lastIndex);
        addAddressView(lastIndex, showDeleteBtn);
        // Rebuilds all rows right after the single add, so STOP and ARRIVAL types are reassigned
        // for the new last index.
        updateContent();
        Analytics.getInstance().trackArrivalAddressAdded();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View root = inflater.inflate(R.layout.layout_arrival_address_views, this, true);

        addressesLayout = root.findViewById(R.id.arrival_addresses_layout);
    }

    /**
     * Example: 3 stops give rows STOP, STOP, ARRIVAL, because only i == size - 1 gets
     * showDeleteBtn false.
     */
    private void rebuildAddressViews() {
        addressesLayout.removeAllViews();
        int size = OrderRepository.getInstance().getOrderData().getStopCount();

        for (int i = 0; i < size; i++) {
            boolean showDeleteBtn = (i != size - 1);
            addAddressView(i, showDeleteBtn);
        }
    }

    @Override
    public void onArrivalAddressDeleted(int index) {
        // Runs before removal, so it checks the list as it was. The event is tracked only with
        // more than two addresses and a last address that is non-null and non-empty.
        if (OrderRepository.getInstance().getOrderData().getAddressCount() > 2) {
            List<AddressDraft> listAddress = OrderRepository.getInstance().getOrderData().getAddresses();
            AddressDraft address = listAddress.get(listAddress.size() - 1);
            if (address != null && !address.isEmpty()) {
                Analytics.getInstance().trackArrivalAddressDeleted();
            }
        }
        OrderRepository.getInstance().getOrderData().removeAddress(index);
        int maxIndex = OrderRepository.getInstance().getOrderData().getStopCount() - 1;

        // Example: if getStopCount returns 3 after removal, maxIndex is 2. Deleting index 2 or 3
        // selects 1, while deleting index 0 keeps 0, which now points at the following stop.
        if (index >= maxIndex) {
            --maxIndex;
            OrderRepository.getInstance().setOrderIndex(maxIndex);
        } else {
            OrderRepository.getInstance().setOrderIndex(index);
        }

        if (listener != null) listener.onAddressesChanged();

        updateContent();
    }

    /**
     * -1 means no selection, which selectFirstAddress checks for. The rows are unmarked in place
     * without a rebuild.
     */
    public void clearSelection() {
        OrderRepository.getInstance().setOrderIndex(-1);
        for (int i = 0; i < addressesLayout.getChildCount(); i++) {
            AddressView view = (AddressView) addressesLayout.getChildAt(i);
            view.setSelectedStatus(false);
            view.updateContent();
        }
    }

    /**
     * Acts only when nothing is selected. It selects index 0, marks the first row if one exists,
     * then rebuilds all rows from the repository.
     */
    public void selectFirstAddress() {
        if (OrderRepository.getInstance().getOrderIndex() < 0) {
            OrderRepository.getInstance().setOrderIndex(0);

            View firstView = addressesLayout.getChildAt(0);
            if (firstView != null) {
                ((AddressView) firstView).setSelectedStatus(true);
            }

            updateContent();
        }
    }

    public void setListener(ArrivalAddressListener mListener) {
        listener = mListener;
    }

    /**
     * Finds the selected row by child position and does nothing when no stop is selected or no
     * child exists at that index.
     */
    public void setLoadingIndicator(boolean loading) {
        int index = OrderRepository.getInstance().getOrderIndex();
        if (index >= 0) {
            AddressView view = (AddressView) addressesLayout.getChildAt(index);
            if (view != null) view.setLoadingIndicator(loading);
        }
    }

    @Override
    public void updateContent() {
        if (!this.isViewReady()) return;
        rebuildAddressViews();
    }
}
