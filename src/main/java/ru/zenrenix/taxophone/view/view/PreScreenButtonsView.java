/*
 * Holds the display type and the loaded recent addresses and redraws from them in onViewReady.
 * That method sets the list visibility, reads the destination from OrderRepository's order data
 * and starts a load only when destinations are used. The destination is never stored here:
 * updateDestination reads the repository each time, so it is called after every change made
 * through this view. Choosing an address and starting an order are handed to the listener, and
 * starting needs AuthProvider to report a phone. Loads are kept in a CompositeDisposable that is
 * cleared on pause and on detach.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address.AddressProvider;
import ru.zenrenix.taxophone.provider.address2.HistoryAddress;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.view.adapter.PreScreenAddressAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Quick order panel over the map. With destinations in use it offers the recent addresses as
 * destinations, led by a search button, and shows the chosen destination; the order button opens
 * the full order.
 */
public class PreScreenButtonsView extends BaseView {

    public enum DisplayType {
        CAN_USE_DESTINATION, NOT_USE_DESTINATION
    }

    public interface Listener {
        void onAddressChosen(AddressDraft address);

        void onDestinationCleared();

        void onOrderStarted();

        void onAuthRequired();

        void onSuggestedRefreshed();
    }

    private RecyclerView addressesView;
    private View destinationView;
    private TextView destinationTextView;

    private final PreScreenAddressAdapter adapter = new PreScreenAddressAdapter();
    /**
     * The copy handed to the adapter; onAddressClick reads it by adapter position.
     */
    private List<HistoryAddress> addresses = new ArrayList<>();
    /**
     * NOT_USE_DESTINATION until setDisplayType is called, which hides both the address list and
     * the destination line.
     */
    private DisplayType displayType = DisplayType.NOT_USE_DESTINATION;
    private Listener listener;

    private final CompositeDisposable disposables = new CompositeDisposable();

    public PreScreenButtonsView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_pre_screen_buttons_view, this, true);
        addressesView = findViewById(R.id.pre_screen_buttons_view_addresses);
        destinationView = findViewById(R.id.pre_screen_buttons_view_destination);
        destinationTextView = findViewById(R.id.pre_screen_buttons_view_destination_text);
        FooterButtonView orderButton = findViewById(R.id.pre_screen_buttons_view_order_button);

        addressesView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        addressesView.addItemDecoration(new PreScreenAddressAdapter.SpacingItemDecoration(getContext(), R.dimen.small_margin));
        addressesView.setAdapter(adapter);
        adapter.setOnItemClickListener(this::onAddressClick);

        findViewById(R.id.pre_screen_buttons_view_destination_clear).setOnClickListener(this::onClearDestinationClick);
        orderButton.setText(R.string.pre_screen_buttons_view_order);
        orderButton.setClickListener(this::onOrderClick);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setDisplayType(DisplayType displayType) {
        // Takes effect only at the next onViewReady; nothing is redrawn here.
        this.displayType = displayType;
    }

    /**
     * 0 at the menu, 1 at the quick order position: the panel fades in as it is dragged down.
     */
    public void setOffset(float progress) {
        // Clamped to 0..1, so 1.3 gives a fully opaque panel and -0.2 a fully transparent one.
        setAlpha(Math.max(0f, Math.min(1f, progress)));
    }

    /**
     * Shows the destination state and reloads the recent addresses.
     */
    @Override
    public void onViewReady() {
        boolean useDestination = displayType == DisplayType.CAN_USE_DESTINATION;
        addressesView.setVisibility(useDestination ? VISIBLE : GONE);
        updateDestination();
        if (useDestination) {
            // Each call starts a new load; pause or detach cancels loads still running.
            loadAddresses();
        }
    }

    public void pause() {
        // Clears pending loads so that no result arrives while the panel is paused; the next
        // onViewReady starts a new one.
        disposables.clear();
    }

    @Override
    protected void onDetachedFromWindow() {
        disposables.clear();
        super.onDetachedFromWindow();
    }

    private void updateDestination() {
        AddressDraft destination = OrderRepository.getInstance().getOrderData().getLastAddress();
        boolean shown = displayType == DisplayType.CAN_USE_DESTINATION
                && destination != null && !TextUtils.isEmpty(destination.getText());
        destinationView.setVisibility(shown ? VISIBLE : GONE);
        if (shown) {
            destinationTextView.setText(getContext().getString(R.string.pre_screen_buttons_view_destination, destination.getText()));
        }
    }

    private void loadAddresses() {
        // Subscribed on an IO thread and delivered on the main thread, where onAddressesLoaded
        // updates the adapter; errors are only logged, and the previous list stays.
        Disposable disposable = AddressProvider.getInstance().getValidAddresses()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAddressesLoaded, ErrorLogger.getInstance()::logError);
        disposables.add(disposable);
    }

    /**
     * The adapter puts its search item in front of the list, so it gets a copy.
     */
    private void onAddressesLoaded(List<HistoryAddress> loaded) {
        addresses = new ArrayList<>(loaded);
        adapter.setItems(addresses);
        // Lets the host react after the suggestions have changed.
        if (listener != null) listener.onSuggestedRefreshed();
    }

    /**
     * Position 0 is the search item, which opens the destination search.
     */
    private void onAddressClick(int position) {
        if (listener == null) return;

        if (position == 0) {
            // The search item goes through the same auth check as the order button; the recycler
            // is passed as the clicked view, and onOrderClick does not use it.
            onOrderClick(addressesView);
        } else {
            // updateDestination right after this call shows whatever last address the repository
            // holds once the listener returns.
            listener.onAddressChosen(new AddressDraft(addresses.get(position)));
            updateDestination();
        }
    }

    private void onClearDestinationClick(View view) {
        // The last address is replaced by a new AddressDraft rather than null, so getLastAddress
        // still returns an object afterwards.
        OrderRepository.getInstance().getOrderData().setLastAddress(new AddressDraft());
        updateDestination();
        if (listener != null) listener.onDestinationCleared();
    }

    private void onOrderClick(View view) {
        // Without a listener a tap does nothing, and this includes the search item.
        if (listener == null) return;

        // Without a phone in AuthProvider, the host is sent to authorization instead of the order.
        if (AuthProvider.getInstance().hasPhone()) {
            listener.onOrderStarted();
        } else {
            listener.onAuthRequired();
        }
    }
}
