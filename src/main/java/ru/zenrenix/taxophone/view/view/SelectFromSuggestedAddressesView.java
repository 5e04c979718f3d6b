/*
 * Lets the user pick the departure or a route address for the current order. Text typed into the
 * embedded EditAddressView is debounced and searched, and results replace the history list shown
 * at first. Picks, submits and entrance edits are written into OrderRepository: departure types go
 * to the first address, ARRIVAL goes to the route slot at the order index. tryConfirmAddress then
 * applies the OrderSettings rules and notifies the SelectionListener. The shared fields addresses,
 * lastSuggestedAddress, hasSuggestedAddress and canSubmit link the search stream to clicks and
 * confirmation, and setSelectionType must be called before refreshView.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.functions.Function;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address3.AddressSearchRepository;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.AddressQuery;
import ru.zenrenix.taxophone.provider.address.source.AddressFilter;
import ru.zenrenix.taxophone.provider.address.source.AddressParser;
import ru.zenrenix.taxophone.provider.address.source.SearchService;
import ru.zenrenix.taxophone.provider.address.source.SearchSettings;
import ru.zenrenix.taxophone.provider.analytics.Analytics;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.address.AddressProvider;
import ru.zenrenix.taxophone.provider.address2.HistoryAddress;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.provider.order3.OrderDraft;
import ru.zenrenix.taxophone.provider.order.settings.OrderSettings;
import ru.zenrenix.taxophone.view.adapter.AddressAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.model.AddressItem;
import ru.zenrenix.taxophone.view.view.model.AddressType;
import ru.zenrenix.taxophone.view.view.model.AddressType;

public class SelectFromSuggestedAddressesView extends BaseView {
    /**
     * Created in setupAdapter, so showSuggestions and showHistoryList rely on refreshView having
     * run first.
     */
    private AddressAdapter adapter;
    /**
     * Latest search results or history addresses. onSuggestionClicked indexes into it by adapter
     * position, and tryConfirmAddress treats an empty list as "nothing recognized".
     */
    private ArrayList<Address> addresses;
    private EditAddressView editAddressView;
    /**
     * The street picked from the list. Together with hasSuggestedAddress it switches
     * searchAddresses from free text to a street-scoped query for house numbers.
     */
    private Address lastSuggestedAddress;
    /**
     * Time in milliseconds of the last submit that isClickAllowed let through.
     */
    private long lastClickTime;
    /**
     * Street query built in searchAddresses. It is dropped once the typed text no longer contains
     * its city.
     */
    private AddressQuery currentSearchRequest;
    private RecyclerView recyclerView;
    private RecyclerView.OnScrollListener scrollListener;
    private TextView noAddressesView;
    private SelectionListener listener;
    /**
     * Picks which order slot is edited and which OrderSettings flags apply. Most methods switch on
     * it, so it must be set before refreshView.
     */
    private AddressType selectionType;
    private boolean hasSuggestedAddress;
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Set to false in updateSubtitle when a debounced title passes the length filter. It is set
     * back to true when results or an error arrive, so tryConfirmAddress refuses while a search is
     * pending.
     */
    private boolean canSubmit = true;

    /**
     * onSelectionTypeChosen is called after tryConfirmAddress accepts the current address.
     * onAddressConfirmed is called only from the map button.
     */
    public interface SelectionListener {
        void onAddressConfirmed();

        void onSelectionTypeChosen(AddressType selectionType);
    }

    public SelectFromSuggestedAddressesView(Context context) {
        super(context);
        initViews();
    }

    public SelectFromSuggestedAddressesView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    public SelectFromSuggestedAddressesView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initViews();
    }

    /**
     * Runs from every constructor. The title and entrance streams are subscribed here, before any
     * adapter exists, and stay in disposables until disposeSubscriptions.
     */
    public void initViews() {
        this.addresses = new ArrayList<>();
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_select_suggested_addresses_view, this, true);
        this.editAddressView = (EditAddressView) inflate.findViewById(R.id.edit_address_view);
        this.recyclerView = (RecyclerView) inflate.findViewById(R.id.suggested_addresses_recycler_view);
        this.noAddressesView = (TextView) inflate.findViewById(R.id.text_view_no_addresses);
        observeAddressTitle();
        subscribeEntranceChanges();
        subscribeEntranceSubmits();
    }

    /**
     * Builds a new adapter, hides the list until the history arrives, and fills the edit view from
     * the saved order slot that matches selectionType.
     */
    public void setupAdapter() {
        this.adapter = new AddressAdapter();
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.recyclerView.setVisibility(8);
        // showHistoryList makes the list visible again, but only puts history items in it when
        // canSubmitAddress allows.
        io.reactivex.disposables.Disposable disposable = getAddressesFromHistoryAsDisplayingAddresses().subscribe(list -> showHistoryList(list), th -> logHistoryError(th));
        this.disposables.add(disposable);
        switch (this.selectionType) {
            case DEPARTURE:
                this.editAddressView.setSavedAddress(OrderRepository.getInstance().getFirstAddress(), AddressType.DEPARTURE);
                this.editAddressView.setTitleFocusRequested(true);
                this.editAddressView.setEntranceFocusRequested(false);
                break;
            case ARRIVAL:
                // The arrival slot is the route address after the order index. For example, with
                // stopCount 3, index 1 is typed STOP and index 2 is typed ARRIVAL.
                int orderIndex = OrderRepository.getInstance().getOrderIndex();
                this.editAddressView.setSavedAddress(OrderRepository.getInstance().getOrderData().getNextAddress(orderIndex), isNotLastStop() ? AddressType.STOP : AddressType.ARRIVAL);
                this.editAddressView.setTitleFocusRequested(true);
                this.editAddressView.setEntranceFocusRequested(false);
                break;
            // The title keeps its current focus request and only the entrance field asks for
            // focus.
            case DEPARTURE_ENTRANCE_IN_FOCUS:
                this.editAddressView.setSavedAddress(OrderRepository.getInstance().getFirstAddress(), AddressType.DEPARTURE);
                this.editAddressView.setEntranceFocusRequested(true);
                break;
            default:
                break;
        }
        this.editAddressView.setListenerToSelectOnMapButton(view -> onMapButtonClicked(view));
    }

    /**
     * Only the last keystroke in a 500 ms pause counts. The text is trimmed before
     * distinctUntilChanged, so "abc " and "abc" trigger one search. switchMapSingle drops an older
     * search once a newer query arrives. defer makes searchAddresses read the street fields at
     * subscription time. onErrorReturn swaps a failure for an empty list, so the stream keeps
     * running after an error.
     */
    public void observeAddressTitle() {
        io.reactivex.disposables.Disposable disposable = this.editAddressView.getAddressTitleObservable().onBackpressureBuffer().debounce(500L, TimeUnit.MILLISECONDS).map(String::trim).distinctUntilChanged()
                .filter(str -> {
                    return isLongEnough(str);
                }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnNext(str -> {
                    updateSubtitle(str);
                }).doOnNext(str -> {
                    showLoading(str);
                }).switchMapSingle(str -> io.reactivex.Single.defer(() -> searchAddresses(str)).doOnError(th -> onLoadFailed(th)).onErrorReturn(th -> emptyListOnError(th))).doOnNext(list -> {
                    removeCurrentAddress(list);
                }).doOnNext(list -> {
                    hideLoading(list);
                }).subscribe(list -> {
                    showSuggestions(list);
                }, th -> {
                    onLoadFailed(th);
                });
        this.disposables.add(disposable);
    }

    /**
     * Disables confirmation until results come back. The subtitle is cleared only when the typed
     * text differs from the saved address text, so retyping the same text keeps it.
     */
    public void updateSubtitle(String str) throws Exception {
        this.canSubmit = false;
        // Only DEPARTURE reads the first address. Every other type, DEPARTURE_ENTRANCE_IN_FOCUS
        // included, reads the route address at the order index.
        AddressDraft orderTariff = this.selectionType.equals(AddressType.DEPARTURE) ? OrderRepository.getInstance().getFirstAddress() : OrderRepository.getInstance().getOrderData().getNextAddress(OrderRepository.getInstance().getOrderIndex());
        if (orderTariff != null && orderTariff.getText() != null && !orderTariff.getText().equals(str)) {
            this.editAddressView.setSubtitle("");
        }
    }

    public void showLoading(String str) throws Exception {
        this.editAddressView.setIconAndProgressVisible(true, false);
    }

    /**
     * Returns a search on the io scheduler with results on the main thread and errors replaced by
     * an empty list. It runs in one of two modes: free text, or a query scoped to the picked
     * street.
     */
    public SingleSource<ArrayList<Address>> searchAddresses(String str) throws Exception {
        String city;
        AddressQuery addressQuery = this.currentSearchRequest;
        // Leaves street mode when the user edits the city away. For example, after picking a
        // street in city X, text that no longer contains X falls back to a free-text search.
        if (addressQuery != null && !str.contains(addressQuery.getCity())) {
            this.hasSuggestedAddress = false;
            this.currentSearchRequest = null;
        }
        // Free text is used when no street was picked, or when the picked street came from a
        // source that onSuggestionClicked does not scope.
        if (this.lastSuggestedAddress == null || !this.hasSuggestedAddress) {
            return AddressSearchRepository.getInstance().searchAddresses(str, null, this.selectionType).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).onErrorReturn(th -> emptyListOnSearchError(th));
        }
        String cityName = this.lastSuggestedAddress.getCityName();
        if (TextUtils.isEmpty(cityName)) {
            // The city is parsed from the full address only when the address carries no city name
            // of its own.
            city = AddressParser.findCityName(this.lastSuggestedAddress.getFullAddress());
        } else {
            city = cityName;
        }
        this.currentSearchRequest = new AddressQuery();
        this.currentSearchRequest.setCity(city);
        this.currentSearchRequest.setAddress(this.lastSuggestedAddress.getText());
        String extractStreetName = AddressParser.extractStreetName(str);
        // Without a street extracted from the typed text, the query holds only the city and the
        // picked street's text.
        if (extractStreetName != null && !extractStreetName.isEmpty()) {
            this.currentSearchRequest.setStreet(extractStreetName);
        }
        return AddressSearchRepository.getInstance().searchAddresses(null, this.currentSearchRequest, this.selectionType).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).onErrorReturn(th -> emptyListOnStreetSearchError(th));
    }

    private static ArrayList<Address> emptyListOnError(Throwable th) throws Exception {
        return new ArrayList<>();
    }

    // Drops the chosen street from the results when all of them are its houses.
    public void removeCurrentAddress(ArrayList<Address> arrayList) throws Exception {
        if (arrayList == null) {
            return;
        }
        boolean z = true;
        Iterator<Address> it = arrayList.iterator();
        while (it.hasNext()) {
            Address next = it.next();
            // An entry passes only if its kind is set, a street is picked, and it is a house or
            // carries the picked street's text. One failing entry leaves the list as it is, and an
            // empty list passes with nothing to remove.
            if (next.getKind() == null || !this.hasSuggestedAddress || (!next.getKind().equals(Address.AddressKind.HOUSE) && this.lastSuggestedAddress != null && !next.getText().equals(this.lastSuggestedAddress.getText()))) {
                z = false;
                break;
            }
        }
        if (z) {
            Address address = null;
            Iterator<Address> it2 = arrayList.iterator();
            while (it2.hasNext()) {
                Address next2 = it2.next();
                Address address2 = this.lastSuggestedAddress;
                // When several entries match, the last one is kept, so only one entry is removed.
                if (address2 != null && next2.getText().equals(address2.getText())) {
                    address = next2;
                }
            }
            if (address != null) {
                arrayList.remove(address);
            }
        }
    }

    public void hideLoading(ArrayList<Address> arrayList) throws Exception {
        this.editAddressView.setIconAndProgressVisible(false, true);
    }

    /**
     * Re-enables confirmation so a failed search does not block it. It runs on a search error
     * before that error becomes an empty list, and again as the stream's final error handler.
     */
    public void onLoadFailed(Throwable th) throws Exception {
        this.canSubmit = true;
        this.editAddressView.setIconAndProgressVisible(false, true);
        ErrorLogger.getInstance().logError(th);
    }

    /**
     * A null list re-enables submit but leaves the previous results and views untouched.
     */
    public void showSuggestions(ArrayList<Address> arrayList) throws Exception {
        this.canSubmit = true;
        if (arrayList == null) {
            return;
        }
        // Replacing the list keeps click positions aligned with the items built below.
        this.addresses = arrayList;
        ArrayList<AddressItem> arrayList2 = new ArrayList<>();
        Iterator<Address> it = arrayList.iterator();
        while (it.hasNext()) {
            arrayList2.add(new AddressItem(it.next()));
        }
        this.adapter.setSuggestions(arrayList2);
        this.recyclerView.setAdapter(this.adapter);
        // When the list is empty, the "nothing found" text is shown in place of the list.
        if (arrayList2.size() == 0) {
            this.recyclerView.setVisibility(8);
            this.noAddressesView.setVisibility(0);
        } else {
            this.recyclerView.setVisibility(0);
            this.noAddressesView.setVisibility(8);
        }
        // After each search, a typed title may be stored as an unrecognized address.
        saveCurrentTitle();
    }

    private static ArrayList<Address> emptyListOnSearchError(Throwable th) throws Exception {
        return new ArrayList<>();
    }

    private static ArrayList<Address> emptyListOnStreetSearchError(Throwable th) throws Exception {
        return new ArrayList<>();
    }

    private void showHistoryList(ArrayList<AddressItem> arrayList) throws Exception {
        // History is put into the list only while the field is untouched, so it never replaces
        // what the user is searching for.
        if (canSubmitAddress()) {
            this.adapter.setSuggestions(arrayList);
            this.recyclerView.setAdapter(this.adapter);
        }
        this.recyclerView.setVisibility(0);
        // Each refreshView reloads history, so the old listener is removed first to keep a single
        // listener attached.
        if (this.scrollListener != null) {
            this.recyclerView.removeOnScrollListener(this.scrollListener);
        }
        this.scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int i) {
                // Hide the keyboard once the user starts dragging the list.
                if (i == 1) {
                    SelectFromSuggestedAddressesView.this.hideKeyboard(SelectFromSuggestedAddressesView.this.editAddressView);
                }
                super.onScrollStateChanged(recyclerView, i);
            }
        };
        this.recyclerView.addOnScrollListener(this.scrollListener);
    }

    private static void logLoadError(Throwable th) throws Exception {
        ErrorLogger.getInstance().logError(th);
    }

    private static void logHistoryError(Throwable th) throws Exception {
        ErrorLogger.getInstance().logError(th);
    }

    /**
     * Uses the same untouched-field check as showHistoryList, so clickable addresses follow the
     * displayed history. The click listener is bound in either case.
     */
    private void onAddressesLoaded(ArrayList<Address> arrayList) throws Exception {
        if (canSubmitAddress()) {
            this.addresses = arrayList;
        }
        refreshAdapter();
    }

    /**
     * Compares the order index with the last stop position, stopCount - 1. For example, index 2 of
     * 3 stops returns false.
     */
    private boolean isNotLastStop() {
        OrderRepository orderRepository = OrderRepository.getInstance();
        if (orderRepository.getOrderIndex() != orderRepository.getOrderData().getStopCount() - 1) {
            return true;
        }
        return false;
    }

    /**
     * Converts the raw history list into Address objects. A null list gives an empty result, and
     * each element is cast to HistoryAddress.
     */
    private static SingleSource<ArrayList<Address>> toSuggestedAddresses(ArrayList arrayList) throws Exception {
        ArrayList<Address> arrayList2 = new ArrayList<>();
        if (arrayList != null) {
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                HistoryAddress historyAddress = (HistoryAddress) it.next();
                arrayList2.add(new Address(historyAddress));
            }
        }
        return io.reactivex.Single.just(arrayList2);
    }

    /**
     * Same conversion as toSuggestedAddresses, but into AddressItem objects for the adapter.
     */
    private static SingleSource<ArrayList<AddressItem>> toDisplayingAddresses(ArrayList arrayList) throws Exception {
        ArrayList<AddressItem> arrayList2 = new ArrayList<>();
        if (arrayList != null) {
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                HistoryAddress historyAddress = (HistoryAddress) it.next();
                arrayList2.add(new AddressItem(historyAddress));
            }
        }
        return io.reactivex.Single.just(arrayList2);
    }

    /**
     * Removes the scroll listener and hides the keyboard. Subscriptions stay active until
     * disposeSubscriptions is called.
     */
    @Override
    protected void onDetachedFromWindow() {
        this.recyclerView.removeOnScrollListener(this.scrollListener);
        hideKeyboard(this.editAddressView);
        super.onDetachedFromWindow();
    }

    /**
     * Returns false only when the view is hidden, no listener is set, or a search is pending.
     * Otherwise it returns true, whether the address was confirmed or a warning toast kept the
     * user here.
     */
    public boolean tryConfirmAddress() {
        if (isViewShown() && this.listener != null && this.canSubmit) {
            switch (this.selectionType) {
                case ARRIVAL:
                    AddressDraft nextAddress = OrderRepository.getInstance().getOrderData().getNextAddress(OrderRepository.getInstance().getOrderIndex());
                    if (OrderSettings.isDestinationRequired()) {
                        // A required destination is blocked when the title is non-empty, no route
                        // address text is saved, and the search found nothing, unless unrecognized
                        // required addresses are allowed.
                        if (!OrderSettings.isAllowUnrecognizedRequiredAddresses() && !TextUtils.isEmpty(this.editAddressView.getAddressTitle()) && ((nextAddress == null || TextUtils.isEmpty(nextAddress.getText())) && this.addresses.isEmpty())) {
                            showArrivalUnrecognized();
                            return true;
                        }
                    } else if (!OrderSettings.isAllowUnrecognizedOptionalAddresses() && !TextUtils.isEmpty(this.editAddressView.getAddressTitle()) && (nextAddress == null || TextUtils.isEmpty(nextAddress.getText()))) {
                        if (this.addresses.isEmpty()) {
                            showArrivalUnrecognized();
                            return true;
                        }
                    }
                    // An empty title stores an empty draft in the route slot, so the stop is
                    // cleared rather than kept.
                    if (TextUtils.isEmpty(this.editAddressView.getAddressTitle())) {
                        saveRouteAddress(new AddressDraft());
                    }
                    break;
                case DEPARTURE:
                case DEPARTURE_ENTRANCE_IN_FOCUS:
                    // When fare is enabled and the crew is missing, an entrance is required. The
                    // typed title is saved as a draft and the entrance field is focused, without
                    // confirming.
                    if (OrderRepository.getInstance().isFareEnabled() && OrderRepository.getInstance().isCrewMissing() && !TextUtils.isEmpty(this.editAddressView.getAddressTitle())) {
                        showEntranceRequired();
                        AddressDraft addressDraft = new AddressDraft();
                        addressDraft.setSource("search");
                        addressDraft.setAddress(this.editAddressView.getAddressTitle().trim());
                        this.editAddressView.setSavedAddress(addressDraft, AddressType.DEPARTURE);
                        this.editAddressView.setEntranceFocusRequested(true);
                        this.editAddressView.refreshContent();
                        return true;
                    }
                    AddressDraft orderTariff = OrderRepository.getInstance().getFirstAddress();
                    // A departure uses only the required-address flag, compared against the first
                    // address.
                    if (!OrderSettings.isAllowUnrecognizedRequiredAddresses() && !TextUtils.isEmpty(this.editAddressView.getAddressTitle()) && ((orderTariff == null || TextUtils.isEmpty(orderTariff.getText())) && this.addresses.isEmpty())) {
                        showDepartureUnrecognized();
                        return true;
                    }
                    if (TextUtils.isEmpty(this.editAddressView.getAddressTitle())) {
                        saveSearchAddress(new Address(""));
                    }
                    break;
                default:
                    break;
            }
            // Flushes the edit view's fields before the listener learns the address is chosen.
            this.editAddressView.submitAll();
            this.listener.onSelectionTypeChosen(this.selectionType);
            return true;
        }
        return false;
    }

    /**
     * Entrance text always goes to the first address, except for ARRIVAL. If no first address
     * exists yet, a draft with source "search" is created at index 0 so the entrance is not lost.
     */
    private void saveSearchText(String str) throws Exception {
        if (this.selectionType != AddressType.ARRIVAL) {
            AddressDraft orderTariff = OrderRepository.getInstance().getFirstAddress();
            if (orderTariff == null) {
                orderTariff = new AddressDraft();
                orderTariff.setSource("search");
                OrderRepository.getInstance().setOrderAt(0, orderTariff);
            }
            orderTariff.setEntrance(str);
        }
    }

    /**
     * An address must first pass the validity check. An empty text then counts as allowed, since
     * it means clearing the field. Any other address must also pass the availability check, which
     * uses the same search permission.
     */
    private boolean isAllowedAddress(Address address) throws Exception {
        if (AddressFilter.isValidAddress(address, isSearchAllowed())) {
            if (address.getText().isEmpty()) {
                return true;
            }
            return AddressFilter.isAvailableFor(address, isSearchAllowed(), false);
        }
        return false;
    }

    private static void logEntranceChangeError(Throwable th) throws Exception {
        ErrorLogger.getInstance().logError(th);
    }

    /**
     * Runs on entrance submit, before onEntranceSubmitted. It stores the typed title as the
     * departure when unrecognized addresses are allowed, isRouteIncomplete holds and no first
     * address is saved yet.
     */
    private void onAddressTitleCommitted(String str) throws Exception {
        if (OrderSettings.isAllowUnrecognizedRequiredAddresses() && !TextUtils.isEmpty(this.editAddressView.getAddressTitle()) && isRouteIncomplete() && OrderRepository.getInstance().getFirstAddress() == null) {
            saveSearchAddress(new Address(this.editAddressView.getAddressTitle().trim()));
        }
    }

    /**
     * DEPARTURE_ENTRANCE_IN_FOCUS, like any type other than DEPARTURE and ARRIVAL, returns false.
     */
    private boolean isSearchAllowed() {
        switch (this.selectionType) {
            case DEPARTURE:
                return true;
            case ARRIVAL:
                if (OrderSettings.isDestinationRequired()) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void showArrivalUnrecognized() {
        // The label has line breaks removed and is trimmed so it fits inline in the formatted
        // message.
        showToast(String.format(getContext().getString(R.string.unrecognized_address), getContext().getString(R.string.arrival_address).replace("\n", "").trim()));
    }

    private void showDepartureUnrecognized() {
        showToast(String.format(getContext().getString(R.string.unrecognized_address), getContext().getString(R.string.departure_address).replace("\n", "").trim()));
    }

    /**
     * Returns false only when fare is enabled and the crew is missing, the same pair that makes an
     * entrance required elsewhere.
     */
    private boolean isRouteIncomplete() {
        OrderRepository orderRepository = OrderRepository.getInstance();
        if (orderRepository.isFareEnabled() && orderRepository.isCrewMissing()) {
            return false;
        }
        return true;
    }

    /**
     * Handles an address submitted from the edit view after throttling and filtering.
     */
    private void onAddressSubmitted(Address address) throws Exception {
        switch (this.selectionType) {
            case DEPARTURE:
                saveSearchAddress(address);
                // Stops without confirming until an entrance is entered. Submitting the entrance
                // then reaches tryConfirmAddress through onEntranceSubmitted.
                if (OrderRepository.getInstance().isFareEnabled() && OrderRepository.getInstance().isCrewMissing() && !this.editAddressView.hasEntranceFocus()) {
                    this.editAddressView.focusEntranceLater();
                    return;
                }
                break;
            case ARRIVAL:
                saveRouteAddress(new AddressDraft(address, "search"));
                break;
            case DEPARTURE_ENTRANCE_IN_FOCUS:
                saveSearchAddress(address);
                break;
            default:
                break;
        }
        tryConfirmAddress();
    }

    /**
     * Receives trimmed text, so surrounding spaces do not count. For example, with a minimum of 3,
     * "ab" is dropped and "abc" is searched.
     */
    private static boolean isLongEnough(String str) throws Exception {
        return str.length() >= SearchSettings.getMinCharsForSearch();
    }

    /**
     * Skips the write when the new draft equals the current first address, as judged by
     * AddressDraft.equals.
     */
    private void saveSearchAddress(Address address) {
        AddressDraft addressDraft = new AddressDraft(address, "search");
        AddressDraft orderTariff = OrderRepository.getInstance().getFirstAddress();
        if (!(orderTariff != null && orderTariff.equals(addressDraft))) {
            OrderRepository.getInstance().setOrderForCrew(addressDraft);
        }
    }

    private static void logSubmitError(Throwable th) throws Exception {
        ErrorLogger.getInstance().logError(th);
    }

    /**
     * Inserts the draft at the current order index of the route.
     */
    private void saveRouteAddress(AddressDraft addressDraft) {
        int orderIndex = OrderRepository.getInstance().getOrderIndex();
        OrderRepository.getInstance().getOrderData().insertAddress(addressDraft, orderIndex);
    }

    /**
     * A submit with empty text is replaced by a new Address(""), matching what tryConfirmAddress
     * stores for an empty departure.
     */
    private static Address normalizeAddress(Address address) throws Exception {
        return address.getText().isEmpty() ? new Address("") : address;
    }

    /**
     * True when the user has not edited the title and any text in the field comes from a saved
     * address. For example, an unedited departure field showing "Main St 5" with no first address
     * returns false.
     */
    private boolean canSubmitAddress() {
        boolean isEmpty = TextUtils.isEmpty(this.editAddressView.getEditAddressText());
        boolean isTitleEdited = this.editAddressView.isTitleEdited();
        OrderDraft orderData = OrderRepository.getInstance().getOrderData();
        // Types other than the departure ones and ARRIVAL require an empty, unedited field.
        if (this.selectionType != AddressType.DEPARTURE && this.selectionType != AddressType.DEPARTURE_ENTRANCE_IN_FOCUS) {
            if (this.selectionType == AddressType.ARRIVAL) {
                // ARRIVAL checks the route's last address, not the slot at the order index.
                if (isTitleEdited || (!isEmpty && orderData.getLastAddress() == null)) {
                    return false;
                }
                return true;
            } else if (isTitleEdited || !isEmpty) {
                return false;
            } else {
                return true;
            }
        } else if (isTitleEdited || (!isEmpty && orderData.getFirstAddress() == null)) {
            return false;
        } else {
            return true;
        }
    }

    public void onSuggestionClicked(int i) {
        // Positions past the current list are ignored, for example a click that arrives after the
        // list has shrunk.
        if (i >= this.addresses.size()) {
            return;
        }
        Address address = this.addresses.get(i);
        // Picking a street saves nothing. The street is put into the edit view so the user can go
        // on to type a house number.
        if (address.getKind() != null && address.getKind().equals(Address.AddressKind.STREET)) {
            // Only these three sources enable the street-scoped search in searchAddresses.
            if (address.getSource().equals(SearchService.SearchSource.TAXI_MASTER) || address.getSource().equals(SearchService.SearchSource.LOCAL) || address.getSource().equals(SearchService.SearchSource.GOOGLE)) {
                this.lastSuggestedAddress = address;
                this.hasSuggestedAddress = true;
            } else {
                this.lastSuggestedAddress = null;
                this.hasSuggestedAddress = false;
            }
            AddressType addressType = AddressType.DEPARTURE;
            switch (this.selectionType) {
                case DEPARTURE:
                case DEPARTURE_ENTRANCE_IN_FOCUS:
                    addressType = AddressType.DEPARTURE;
                    break;
                case ARRIVAL:
                    addressType = AddressType.ARRIVAL;
                    break;
                default:
                    break;
            }
            this.editAddressView.setSuggestedAddress(address, addressType);
            this.editAddressView.refreshContent();
            return;
        }
        // Any non-street pick is stored in the order slot for selectionType, shown in the edit
        // view, and then confirmed.
        AddressDraft addressDraft = new AddressDraft(address, "search");
        switch (this.selectionType) {
            case DEPARTURE:
                OrderRepository.getInstance().setOrderForCrew(addressDraft);
                this.editAddressView.setSuggestedAddress(address, AddressType.DEPARTURE);
                this.editAddressView.setTitleFocusRequested(false);
                this.editAddressView.setEntranceFocusRequested(false);
                this.editAddressView.refreshContent();
                // The same entrance rule as in onAddressSubmitted: confirmation waits for the
                // entrance field.
                if (OrderRepository.getInstance().isFareEnabled() && OrderRepository.getInstance().isCrewMissing() && !this.editAddressView.hasEntranceFocus()) {
                    this.editAddressView.focusEntranceLater();
                    return;
                }
                break;
            case ARRIVAL:
                saveRouteAddress(addressDraft);
                this.editAddressView.setSuggestedAddress(address, AddressType.ARRIVAL);
                this.editAddressView.setTitleFocusRequested(false);
                this.editAddressView.setEntranceFocusRequested(false);
                this.editAddressView.refreshContent();
                break;
            case DEPARTURE_ENTRANCE_IN_FOCUS:
                OrderRepository.getInstance().setOrderForCrew(addressDraft);
                this.editAddressView.setSuggestedAddress(address, AddressType.DEPARTURE);
                this.editAddressView.setTitleFocusRequested(false);
                this.editAddressView.setEntranceFocusRequested(false);
                this.editAddressView.refreshContent();
                break;
            default:
                break;
        }
        tryConfirmAddress();
    }

    private void onEntranceSubmitted(String str) throws Exception {
        // An empty entrance confirms only when fare is disabled. With fare enabled, it does
        // nothing.
        if (!TextUtils.isEmpty(str) || !OrderRepository.getInstance().isFareEnabled()) {
            tryConfirmAddress();
        }
    }

    /**
     * Stores the typed title as an unrecognized address where the settings permit. A required
     * destination uses the required flag, an optional one the optional flag. Other types store
     * nothing, nor does a title the view wrote itself, such as a picked address.
     */
    private void saveCurrentTitle() {
        AddressDraft addressDraft;
        // The title is stored only if the user typed it.
        if (!this.editAddressView.isTitleEdited()) {
            return;
        }
        if (this.selectionType == AddressType.DEPARTURE) {
            if (!TextUtils.isEmpty(this.editAddressView.getAddressTitle()) && OrderSettings.isAllowUnrecognizedRequiredAddresses()) {
                saveSearchAddress(new Address(this.editAddressView.getAddressTitle().trim()));
            }
        } else if (this.selectionType == AddressType.ARRIVAL) {
            if (OrderSettings.isDestinationRequired() && OrderSettings.isAllowUnrecognizedRequiredAddresses() && !TextUtils.isEmpty(this.editAddressView.getAddressTitle())) {
                addressDraft = new AddressDraft();
            } else if (OrderSettings.isDestinationRequired() || !OrderSettings.isAllowUnrecognizedOptionalAddresses() || TextUtils.isEmpty(this.editAddressView.getAddressTitle())) {
                return;
            } else {
                addressDraft = new AddressDraft();
            }
            addressDraft.setSource("search");
            addressDraft.setAddress(this.editAddressView.getAddressTitle().trim());
            saveRouteAddress(addressDraft);
        }
    }

    private void showEntranceRequired() {
        String string = getContext().getString(R.string.address_editable_entrance);
        // When the call center is enabled, the entrance label gains the comment label after ", "
        // before it is formatted into the warning.
        if (OrderRepository.getInstance().isCallCenterEnabled()) {
            string = string + ", " + getContext().getString(R.string.address_editable_entrance_comment);
        }
        showToast(getContext().getString(R.string.entrance_required_warning, string));
    }

    /**
     * The throttle runs first, so a rejected double tap never reaches the address filter.
     * Survivors are normalized and then handled by onAddressSubmitted.
     */
    public void observeAddressSubmit() {
        io.reactivex.disposables.Disposable disposable = this.editAddressView.getAddressSubmitObservable().filter(address -> {
            return isClickAllowed(address);
        }).filter(address -> {
            return isAllowedAddress(address);
        }).map(address -> normalizeAddress(address)).subscribe(address -> {
            onAddressSubmitted(address);
        }, th -> logSubmitError(th));
        this.disposables.add(disposable);
    }

    // Ignores submits that come within a second of the previous one.
    private boolean isClickAllowed(Address address) throws Exception {
        // Rejected clicks do not move the timestamp. For example, after an accepted click at
        // 10000, a click at 10800 is rejected and one at 11001 is accepted.
        long time = new Date().getTime();
        if (time - this.lastClickTime > 1000L) {
            this.lastClickTime = time;
            return true;
        }
        return false;
    }

    /**
     * Positions reported by the adapter are resolved against the addresses list, not the adapter's
     * own items.
     */
    public void refreshAdapter() {
        this.adapter.setOnItemClickListener(position -> {
            onSuggestionClicked(position);
        });
    }

    public void resetEditView() {
        hideKeyboard(this.editAddressView);
    }

    @Override
    protected void onVisibilityChanged(View view, int i) {
        super.onVisibilityChanged(view, i);
        // 0 is View.VISIBLE. Android also reports visibility changes of ancestors here, so hiding
        // a parent flushes the edit view's fields as well.
        if (i == 0) {
            onBecameVisible();
        } else {
            this.editAddressView.submitAll();
        }
    }

    /**
     * distinctUntilChanged skips repeated identical entrance text. Each new value is written to
     * the first address on the main thread.
     */
    private void subscribeEntranceChanges() {
        io.reactivex.disposables.Disposable disposable = this.editAddressView.getEntranceChangeObservable().distinctUntilChanged().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(str -> {
            saveSearchText(str);
        }, th -> logEntranceChangeError(th));
        this.disposables.add(disposable);
    }

    /**
     * doOnNext runs before the subscriber, so a typed departure title is stored before the
     * confirmation attempt.
     */
    private void subscribeEntranceSubmits() {
        io.reactivex.disposables.Disposable disposable = this.editAddressView.getEntranceSubmitObservable().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnNext(str -> {
            onAddressTitleCommitted(str);
        }).subscribe(str -> {
            onEntranceSubmitted(str);
        }, ErrorLogger.getInstance()::logError);
        this.disposables.add(disposable);
    }

    /**
     * CompositeDisposable.clear disposes every subscription but leaves the container usable, so
     * later subscriptions can be added to it again.
     */
    public void disposeSubscriptions() {
        io.reactivex.disposables.CompositeDisposable compositeDisposable = this.disposables;
        if (compositeDisposable != null) {
            compositeDisposable.clear();
        }
    }

    public void setListener(SelectionListener selectionListener) {
        this.listener = selectionListener;
    }

    public void setSelectionType(AddressType selectionType) {
        this.selectionType = selectionType;
    }

    /**
     * setupAdapter must run first because onAddressesLoaded and showHistoryList use the adapter it
     * creates.
     */
    @Override
    public void refreshView() {
        this.noAddressesView.setText(R.string.address_search_nothing_found);
        setupAdapter();
        io.reactivex.disposables.Disposable disposable = getAddressesFromHistoryAsSuggestedAddresses().subscribe(list -> onAddressesLoaded(list), th -> logLoadError(th));
        observeAddressSubmit();
        this.disposables.add(disposable);
    }

    /**
     * History loads on the io scheduler. Filtering and conversion run on the main thread after
     * observeOn.
     */
    private io.reactivex.Single<ArrayList<AddressItem>> getAddressesFromHistoryAsDisplayingAddresses() {
        return AddressProvider.getInstance().getAddresses().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).map(list -> {
            return filterDisplayAddresses((List) list);
        }).flatMap((Function<ArrayList, SingleSource<? extends ArrayList<AddressItem>>>) list -> {
            return toDisplayingAddresses(list);
        });
    }

    private io.reactivex.Single<ArrayList<Address>> getAddressesFromHistoryAsSuggestedAddresses() {
        return AddressProvider.getInstance().getAddresses().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).map(list -> {
            return filterHistoryAddresses((List) list);
        }).flatMap((Function<ArrayList, SingleSource<? extends ArrayList<Address>>>) list -> {
            return toSuggestedAddresses(list);
        });
    }

    /**
     * isSearchAllowed is read once per call, so every address is filtered with the same
     * permission.
     */
    private ArrayList filterDisplayAddresses(List<HistoryAddress> list) throws Exception {
        boolean isSearchAllowed = isSearchAllowed();
        ArrayList arrayList = new ArrayList();
        for (HistoryAddress historyAddress : list) {
            if (AddressFilter.isAvailableFor(historyAddress, isSearchAllowed, false)) {
                arrayList.add(historyAddress);
            }
        }
        return arrayList;
    }

    /**
     * Applies the same filter as filterDisplayAddresses, so for the same history the clickable
     * addresses and the displayed items share positions.
     */
    private ArrayList filterHistoryAddresses(List<HistoryAddress> list) throws Exception {
        ArrayList arrayList = new ArrayList();
        boolean isSearchAllowed = isSearchAllowed();
        for (HistoryAddress historyAddress : list) {
            if (AddressFilter.isAvailableFor(historyAddress, isSearchAllowed, false)) {
                arrayList.add(historyAddress);
            }
        }
        return arrayList;
    }

    private void showToast(String str) {
        // 0 is Toast.LENGTH_SHORT.
        Toast.makeText(getContext(), str, 0).show();
    }

    /**
     * Unlike tryConfirmAddress, this ignores canSubmit and the OrderSettings checks. It flushes
     * the fields, sends an analytics event and tells the listener.
     */
    public void onMapButtonClicked(View view) {
        if (this.listener != null) {
            this.editAddressView.submitAll();
            Analytics.getInstance().send();
            this.listener.onAddressConfirmed();
        }
    }
}
