/*
 * Joins the stored address history to the order flow through a lazily created singleton. Reads use
 * Single.fromCallable, so the history is loaded only when the result is subscribed to.
 * getValidAddresses() filters that list. sendAddresses() saves each usable draft to history and
 * then emits the order response it was given. The singleton also holds the current address type,
 * view and activity listener, so whichever caller last set them decides what later getters return.
 */
package ru.zenrenix.taxophone.provider.address;

import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.history.AddressHistory;
import ru.zenrenix.taxophone.provider.address2.HistoryAddress;
import ru.zenrenix.taxophone.provider.address.source.AddressFilter;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.provider.order.draft.request.OrderResponse;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.model.AddressType;
import ru.zenrenix.taxophone.view.view.model.AddressView2;

public class AddressProvider {

    private static volatile AddressProvider instance;

    /**
     * Null until setDataSource is called.
     */
    private AddressType dataSource = null;
    private AddressView2 view;
    private MainActivity.ViewMode activityListener;

    public static AddressProvider getInstance() {
        if (instance == null) {
            synchronized (AddressProvider.class) {
                if (instance == null) instance = new AddressProvider();
            }
        }

        return instance;
    }

    public Completable fetchAddress(final HistoryAddress address) {
        return AddressHistory.save(address);
    }

    public Single<List<HistoryAddress>> getAddresses() {
        // Loading is deferred until subscription, and an exception from getAll reaches the
        // subscriber as an error.
        return Single.fromCallable(AddressHistory::getAll);
    }

    public Single<List<HistoryAddress>> getValidAddresses() {
        // An entry is kept only if its title is non-empty and AddressFilter accepts it for both
        // flag pairs (true, false) and (false, false). An entry rejected by either check is
        // dropped.
        return getAddresses().map(addresses -> {
            List<HistoryAddress> result = new ArrayList<>();

            for (HistoryAddress address : addresses) {
                if (TextUtils.isEmpty(address.getTitle())) continue;
                if (!AddressFilter.isAvailableFor(address, true, false)) continue;
                if (!AddressFilter.isAvailableFor(address, false, false)) continue;

                result.add(address);
            }

            return result;
        });
    }

    public Single<OrderResponse> sendAddresses(List<AddressDraft> addressDrafts, OrderResponse response) {
        // An empty list returns the given response at once without touching history.
        if (addressDrafts.size() == 0) {
            return Single.fromCallable(() -> response);
        }

        // For drafts [A with text "x", null, B with empty text], only A is saved, and then
        // response is emitted. flatMapCompletable may run saves concurrently and completes when
        // all of them complete. If any save fails, the Single fails and response is not emitted.
        return Observable.just(addressDrafts)
                .flatMapIterable(AddressProvider::nonNullDrafts)
                .filter(AddressProvider::isValid)
                .flatMapCompletable(this::loadAddresses)
                .toSingleDefault(response);
    }

    /**
     * Nulls must be removed before flatMapIterable because RxJava 2 does not allow null items in a
     * stream.
     */
    private static List<AddressDraft> nonNullDrafts(List<AddressDraft> addresses) {
        List<AddressDraft> result = new ArrayList<>();
        for (AddressDraft address : addresses) {
            if (address != null) result.add(address);
        }
        return result;
    }

    private CompletableSource loadAddresses(AddressDraft draft) throws Exception {
        HistoryAddress historyAddress = new HistoryAddress(draft);
        return fetchAddress(historyAddress);
    }

    private static boolean isValid(AddressDraft address) throws Exception {
        // Rejects a draft whose text is null or empty, since only drafts with text are saved.
        return address != null && !TextUtils.isEmpty(address.getText());
    }

    public void setDataSource(AddressType dataSource) {
        this.dataSource = dataSource;
    }

    public void setView(AddressView2 view) {
        this.view = view;
    }

    public AddressType getDataSource() {
        return dataSource;
    }

    public AddressView2 getView() {
        return view;
    }

    public void setActivityListener(MainActivity.ViewMode activityListener) {
        this.activityListener = activityListener;
    }

    public MainActivity.ViewMode getActivityListener() {
        return activityListener;
    }
}
