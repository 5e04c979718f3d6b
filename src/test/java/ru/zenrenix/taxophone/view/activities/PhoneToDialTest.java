/*
 * Drives the order flow under Robolectric to check which passenger phone reaches the service as
 * phone_to_dial. One test types the number into the wishes field, and the other picks it through a
 * contacts picker whose lookup the nested AddressBook provider answers. Both tests sign in, route
 * from улица Ленина, 1 to проспект Мира, 14 and open the wishes with the footer button. They then
 * call a crew from SelectCrewActivity and read phone_to_dial from the order the service holds.
 * After each test the @After hook cancels the orders placed.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.view.activities.OrderForm.LENINA_1;
import static ru.zenrenix.taxophone.view.activities.OrderForm.MIRA_14;
import static ru.zenrenix.taxophone.view.activities.OrderForm.address;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;
import ru.zenrenix.taxophone.provider.order.OrderRepository;

/** The passenger's phone typed in the wishes, or picked from the contacts, goes with the order; an incomplete one stops the order. */
@RunWith(RobolectricTestRunner.class)
public class PhoneToDialTest {

    @After
    public void freeCrews() {
        OrderForm.cancelOrders();
    }

    @Test
    public void passengerPhoneGoesWithOrderUnlessIncomplete() throws Exception {
        MainActivity main = OrderForm.signedIn("9160000801");
        OrderForm.route(main, address("улица Ленина, 1", LENINA_1), address("проспект Мира, 14", MIRA_14));
        main.findViewById(R.id.footer_button).performClick();
        StandIn.idle(1000);
        View menu = main.findViewById(R.id.main_activity_view_container);
        EditText phone = main.findViewById(R.id.requirements_other_number);

        // Six of the ten digits the field expects, so the hint counts 10 - 6 = 4 missing.
        phone.setText("916123");
        assertTrue(OrderForm.shows(menu, "Не хватает цифр: 4"));
        // A search with the short number passes one prompt with "Не сейчас" and then stops at an
        // error naming the phone in the wishes. After OK no screen follows, so no order starts.
        OrderForm.findCrew(main);
        OrderForm.answer("Не сейчас");
        assertEquals("Номер телефона для связи с водителем указан неверно. Исправьте его в пожеланиях к заказу.", OrderForm.answer("OK"));
        assertEquals(null, StandIn.follow(main));

        // Ten digits complete the number, and the service holds it with the +7 prefix, as
        // +79161234567.
        phone.setText("9161234567");
        assertTrue(OrderForm.shows(menu, "Номер введён верно"));
        SelectCrewActivity screen = OrderForm.toCrews(main);
        screen.findViewById(R.id.draggable_element_view).performClick();
        screen.findViewById(R.id.select_crew_buttons_view_call).performClick();
        // The order appears asynchronously, so the test waits for it before reading what the
        // service holds.
        assertTrue(StandIn.idleUntil(() -> OrderRepository.getInstance().getCurrentOrder() != null));
        assertEquals("+79161234567", OrderForm.held(OrderRepository.getInstance().getCurrentOrder().getId()).get("phone_to_dial").getAsString());
    }

    @Test
    public void phonePickedFromContactsGoesWithOrder() throws Exception {
        MainActivity main = OrderForm.signedIn("9160000802");
        // Both are set before the picker is used: the permission to read contacts, and AddressBook
        // registered under the contacts authority so that the app's lookup of the picked URI
        // reaches it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        OrderForm.route(main, address("улица Ленина, 1", LENINA_1), address("проспект Мира, 14", MIRA_14));
        main.findViewById(R.id.footer_button).performClick();
        StandIn.idle(1000);

        main.findViewById(R.id.choose_contacts_phone).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The result points at phone row 1. AddressBook answers every query with the same number,
        // so the row id does not change the outcome.
        Uri contact = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1");
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
        // The contact's "+7 916 765-43-21" is kept as "+79167654321" in the repository, and the
        // field shows it formatted as "+7 (916) 765-43-21".
        assertTrue(StandIn.idleUntil(() -> "+79167654321".equals(OrderRepository.getInstance().getSharedLink())));
        // The field shows the picked number.
        EditText phone = main.findViewById(R.id.requirements_other_number);
        assertTrue(phone.getText().toString(), StandIn.idleUntil(() -> phone.getText().toString().equals("+7 (916) 765-43-21")));

        SelectCrewActivity screen = OrderForm.toCrews(main, "Не сейчас");
        screen.findViewById(R.id.draggable_element_view).performClick();
        screen.findViewById(R.id.select_crew_buttons_view_call).performClick();
        assertTrue(StandIn.idleUntil(() -> OrderRepository.getInstance().getCurrentOrder() != null));
        assertEquals("+79167654321", OrderForm.held(OrderRepository.getInstance().getCurrentOrder().getId()).get("phone_to_dial").getAsString());
    }

    /** The phone's address book: the picked contact has one number. */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each query gets one row with one value. MatrixCursor needs the row length to equal
            // the projection's column count, so this answers a lookup of a single column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"+7 916 765-43-21"});
            return cursor;
        }

        /**
         * The picker flow only queries, so the remaining operations return no type, no URI and
         * zero rows.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
