/*
 * Checks payment choices made on the main screen's payment tab, using OrderForm's helpers to sign
 * in, set the route, tap by text and reach the crew screen. `order` then calls a crew and returns
 * the order as the service holds it. The bonus test expects a cash order with `use_bonus` set, and
 * the company account chosen on the balance screen makes the order cashless. `addCard` goes
 * through the agreement, the bank's page and back, with a callback for the bank's part. If the
 * bank does nothing, no card is saved; if it binds a card, that card is listed and can be chosen,
 * and deleting it returns the payment to cash. After each test the orders are cancelled.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.view.activities.OrderForm.LENINA_1;
import static ru.zenrenix.taxophone.view.activities.OrderForm.MIRA_14;
import static ru.zenrenix.taxophone.view.activities.OrderForm.address;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.stub.BackendStub;

/** Bonus and the company's cashless account chosen on the payment tab reach the order; the bank declines a new card; a saved card is deleted. */
@RunWith(RobolectricTestRunner.class)
public class PaymentChoiceTest {

    @After
    public void freeCrews() {
        // Cancelling the orders frees their crews for the next test.
        OrderForm.cancelOrders();
    }

    @Test
    public void bonusesPayPartOfTheOrder() throws Exception {
        MainActivity main = OrderForm.signedIn("9160000701");
        OrderForm.route(main, address("улица Ленина, 1", LENINA_1), address("проспект Мира, 14", MIRA_14));
        main.findViewById(R.id.select_payment_options_tab_view).performClick();
        // Waits until the payment list has loaded, which is when it shows "100 ₽".
        assertTrue(StandIn.idleUntil(() -> OrderForm.shows(main.findViewById(R.id.payment_options_list), "100 ₽")));

        JsonObject held = order(OrderForm.toCrews(main, "Оплатить"));
        // With bonus chosen, the payment method is still cash and the bonus is requested in
        // `payment_details`.
        assertEquals("cash", held.get("payment_method").getAsString());
        assertTrue(held.getAsJsonObject("payment_details").get("use_bonus").getAsBoolean());
    }

    @Test
    public void companyAccountPaysCashless() throws Exception {
        MainActivity main = OrderForm.signedIn("9160000703");
        OrderForm.route(main, address("улица Ленина, 1", LENINA_1), address("проспект Мира, 14", MIRA_14));
        main.findViewById(R.id.select_payment_options_tab_view).performClick();
        StandIn.idle(1000);
        // The client type is chosen on its own balance screen. Choosing "Корпоративный" finishes
        // that screen, and the main screen is then brought back and its payment tab reopened so
        // that the list shows the company option.
        main.findViewById(R.id.client_type_button).performClick();
        Activity balance = OrderForm.opened(main);
        View types = balance.findViewById(R.id.balance_client_types);
        assertTrue(StandIn.idleUntil(() -> OrderForm.shows(types, "Корпоративный")));
        OrderForm.tap(types, "Корпоративный");
        assertTrue(balance.isFinishing());
        OrderForm.back(main);
        main.findViewById(R.id.select_payment_options_tab_view).performClick();
        StandIn.idle(1000);
        OrderForm.tap(main.findViewById(R.id.payment_options_list), "Корпоративный");
        // Once the company account is picked from the list, the payment type label shows it.
        assertEquals("Счёт организации", OrderForm.text(main, R.id.payment_type));

        JsonObject held = order(OrderForm.toCrews(main));
        assertEquals("cashless", held.get("payment_method").getAsString());
    }

    /** Orders with no crew picked and gives the order as the service holds it. */
    private static JsonObject order(SelectCrewActivity screen) throws Exception {
        // Clicks the draggable element and then the call button, so the order is made with no crew
        // picked. Then it waits until the repository has a current order and fetches that order
        // from the service by its id.
        screen.findViewById(R.id.draggable_element_view).performClick();
        screen.findViewById(R.id.select_crew_buttons_view_call).performClick();
        assertTrue(StandIn.idleUntil(() -> OrderRepository.getInstance().getCurrentOrder() != null));
        return OrderForm.held(OrderRepository.getInstance().getCurrentOrder().getId());
    }

    @Test
    public void bankDeclinesNewCard() throws Exception {
        MainActivity main = OrderForm.signedIn("9160000702");
        OrderForm.route(main, address("улица Ленина, 1", LENINA_1), address("проспект Мира, 14", MIRA_14));
        View menu = main.findViewById(R.id.main_activity_view_container);
        // The bank does nothing on its page, so the card is never bound.
        addCard(main, () -> { });

        // The app waits for the new card, but the bank declined it: the service holds no card and none is listed.
        assertTrue(OrderForm.shows(menu, "Обновляем список карт"));
        JsonObject info = ZenreNixApi.getInstance().getClientInfo(AuthProvider.getInstance().getStoredPhone()).body();
        assertEquals(0, info.getAsJsonObject("data").getAsJsonArray("bank_cards").size());
        assertFalse(OrderForm.shows(menu, "Комиссия"));
    }

    /** "Add card" on the payment tab: the agreement is read and accepted, the bank's page opens, the web engine reports it loaded, the bank does its part, and the user goes back from the page. */
    private static void addCard(MainActivity main, Runnable bankSide) throws Exception {
        main.findViewById(R.id.select_payment_options_tab_view).performClick();
        StandIn.idle(1000);
        OrderForm.tap(main.findViewById(R.id.main_activity_view_container), "Добавить карту");
        // The agreement opens on its own screen while the dialog waits for the answer.
        OrderForm.answer("Соглашение");
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        WebView text = (WebView) ((ViewGroup) agreement.findViewById(R.id.agreement_container)).getChildAt(0);
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("списание"));
        OrderForm.answer("Принимаю");

        StandIn.idle(1000);
        // The intent for the bank's page is taken before the main screen is paused, as it would be
        // when the page opens over it.
        Intent page = shadowOf(main).getNextStartedActivity();
        OrderForm.pause(main);
        AddCardActivity bank = Robolectric.buildActivity(AddCardActivity.class, page).setup().get();
        WebView web = (WebView) ((ViewGroup) bank.findViewById(R.id.add_card_container)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/pages/add_card"));
        // Robolectric's WebView doesn't load pages, so the client's `onPageFinished` is called by
        // hand with the loaded URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        bankSide.run();
        bank.onBackPressed();
        // The bank screen's result code from the back press is passed to the main screen with no
        // data, and then the main screen is resumed and the payment tab reopened.
        shadowOf(main).receiveResult(page, shadowOf(bank).getResultCode(), null);
        OrderForm.back(main);
        main.findViewById(R.id.select_payment_options_tab_view).performClick();
        StandIn.idle(1000);
    }

    @Test
    public void savedCardIsDeletedAndCashIsChosen() throws Exception {
        MainActivity main = OrderForm.signedIn("9160000704");
        OrderForm.route(main, address("улица Ленина, 1", LENINA_1), address("проспект Мира, 14", MIRA_14));
        View menu = main.findViewById(R.id.main_activity_view_container);
        // The bank side binds a card to this account on the backend while the bank's page is open.
        addCard(main, () -> BackendStub.bindCard("79160000704", "4111111111111111"));
        assertTrue(StandIn.idleUntil(() -> "Карта добавлена".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(StandIn.idleUntil(() -> OrderForm.shows(menu, "**** 1111")));
        OrderForm.tap(menu, "**** 1111");
        // Choosing the listed card makes the bank card the payment type.
        assertEquals("Банковская карта", OrderForm.text(main, R.id.payment_type));

        View row = OrderForm.find(menu, "**** 1111").get(0);
        while (row.findViewById(R.id.payment_options_item_view_remove) == null) row = (View) row.getParent();
        row.findViewById(R.id.payment_options_item_view_remove).performClick();
        OrderForm.answer("Удалить");
        assertTrue(StandIn.idleUntil(() -> "Карта удалена".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(OrderForm.shows(menu, "**** 1111"));
        // After the chosen card is deleted, the payment falls back to cash, and the service no
        // longer holds any card.
        assertEquals("Наличные", OrderForm.text(main, R.id.payment_type));
        JsonObject info = ZenreNixApi.getInstance().getClientInfo(AuthProvider.getInstance().getStoredPhone()).body();
        assertEquals(0, info.getAsJsonObject("data").getAsJsonArray("bank_cards").size());
    }
}
