/*
 * Checks that AddressProvider turns the addresses of sent orders into a history. Each address text
 * is stored once with a use count, empty titles and null drafts are skipped, and the list is
 * capped at thirty. Before each test, the history table is emptied on the io scheduler and the
 * test waits for that, so every test starts with no entries.
 */
package ru.zenrenix.taxophone.provider.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.address.AddressProvider;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.source.SearchService;
import ru.zenrenix.taxophone.provider.address2.HistoryAddress;
import ru.zenrenix.taxophone.provider.database_provider.DatabaseHolder;
import ru.zenrenix.taxophone.provider.history.dao.HistoryAddressDao;
import ru.zenrenix.taxophone.provider.order.draft.request.OrderResponse;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;

@RunWith(RobolectricTestRunner.class)
public class AddressHistoryTest {
    private final AddressProvider provider = AddressProvider.getInstance();

    @Before
    public void emptyHistory() {
        HistoryAddressDao dao = DatabaseHolder.getInstance().getDatabase().getHistoryAddressDao();
        // blockingAwait holds the test until every stored row is deleted; without it, a test could
        // see rows left over from an earlier one.
        Completable.fromAction(() -> dao.getAll().forEach(dao::delete)).subscribeOn(Schedulers.io()).blockingAwait();
    }

    @Test
    public void sentOrderAddressesBecomeHistoryCountedOnceEach() throws Exception {
        // The empty title is dropped. Sending the Lenina address a second time raises its count to
        // 2 instead of adding a row, which leaves two entries.
        send(draft("улица Ленина, 5"), draft("проспект Мира, 14"), draft(""));
        send(draft("улица Ленина, 5"));

        List<HistoryAddress> history = provider.getAddresses().subscribeOn(Schedulers.io()).blockingGet();
        assertEquals(2, history.size());
        // The test does not assert the order of the two entries, so the Lenina entry is picked out
        // by its text.
        HistoryAddress lenina = "улица Ленина, 5".equals(history.get(0).getText()) ? history.get(0) : history.get(1);
        assertEquals(2, lenina.getCount());
        // The stored latitude is taken from the draft's address, which is the same for every
        // draft.
        assertEquals(56.3003, lenina.getLatitude(), 1e-9);
    }

    @Test
    public void newAddressesKeepTheHistoryAtThirtyDroppingTheLeastUsed() throws Exception {
        // Thirty-two distinct addresses are sent, one per order. The short sleep spaces the sends
        // apart in time, so it is clear which entries are the oldest and which is the newest.
        for (int i = 1; i <= 32; i++) {
            send(draft("Садовая улица, " + i));
            Thread.sleep(2);
        }
        List<HistoryAddress> history = provider.getAddresses().subscribeOn(Schedulers.io()).blockingGet();
        // Every count is 1, so the least used entries are the earliest ones, numbers 1 and 2, and
        // those are the ones dropped. Number 32 is the newest and must come first.
        assertEquals(30, history.size());
        for (HistoryAddress address : history) {
            assertFalse(address.getText(), address.getText().equals("Садовая улица, 1") || address.getText().equals("Садовая улица, 2"));
        }
        assertTrue(history.get(0).getText().equals("Садовая улица, 32"));
    }

    @Test
    public void aNullDraftInTheRouteIsSkipped() throws Exception {
        // The draft pads address gaps with null; the other addresses are still kept.
        send(draft("улица Ленина, 5"), null);

        List<HistoryAddress> history = provider.getAddresses().subscribeOn(Schedulers.io()).blockingGet();
        assertEquals(1, history.size());
        assertEquals("улица Ленина, 5", history.get(0).getText());
    }

    private void send(AddressDraft... drafts) {
        // Each call sends a new, empty OrderResponse, and blockingGet waits until the addresses
        // have been written.
        provider.sendAddresses(Arrays.asList(drafts), new OrderResponse()).blockingGet();
    }

    private static AddressDraft draft(String title) {
        // Every draft uses the same city and point, and only the title varies, so history entries
        // can be told apart by their text alone.
        return new AddressDraft(new Address(SearchService.SearchSource.YANDEX, Address.AddressKind.HOUSE, title,
                "Демоград", "Демоград", null, 56.3003, 38.0985), "search");
    }
}
