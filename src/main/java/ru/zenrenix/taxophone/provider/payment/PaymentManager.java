/*
 * Shares one lazily created instance that reports which payment options the service customization
 * allows, keeps the client's saved cards and runs the server calls that pay for an order. Loading,
 * adding and deleting cards all go through requestCards, which replaces the card list that
 * getCards returns. Adding and deleting run as cached Rx streams that start at once, so screens
 * can subscribe later and still get the same outcome. Every payment call goes through paymentStep,
 * which writes the order id and action into the body and counts calls in flight for
 * isPaymentLoading. The payment id and bank reference of each order are stored as one JSON map in
 * the settings store.
 */
package ru.zenrenix.taxophone.provider.payment;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.clienttype.ClientTypeProvider;
import ru.zenrenix.taxophone.provider.clienttype.model.ClientTypeState;
import ru.zenrenix.taxophone.provider.config.ConfigRepository;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.provider.payment.model.OrderState;
import ru.zenrenix.taxophone.provider.payment.model.PaymentMethod;
import ru.zenrenix.taxophone.provider.payment.model.PaymentRequest;
import ru.zenrenix.taxophone.provider.payment.model.PaymentResponse;
import ru.zenrenix.taxophone.provider.payment.model.PaymentResult;
import ru.zenrenix.taxophone.provider.preferences.SettingsStore;
import ru.zenrenix.taxophone.provider.response.ResponseData;

/**
 * Payment side of ordering: the choice for the current order (see OrderState), the saved bank
 * cards (bank_cards of get_client_info, add_bank_card, delete_bank_card) and the steps of paying
 * for an order through set_order_payment_details. Switches and texts come from the service
 * customization.
 */
public class PaymentManager {

    /**
     * This settings key holds a JSON map from order id, as a string, to a two-element array
     * [payment id, bank reference].
     */
    private static final String KEY_REFERENCES = "payment_references";
    /**
     * startAddingCard polls once at 0 seconds and then every 3 seconds, so 40 polls cover 0 to 117
     * seconds, about the two minutes of the watch.
     */
    private static final int CARD_POLLS = 40;

    /**
     * The field is volatile so that the double-checked locking in getInstance never hands out a
     * half-built instance to another thread.
     */
    private static volatile PaymentManager instance;

    private final Gson gson = new Gson();
    /**
     * Counts paymentStep calls that are waiting on the server. Because it is atomic, overlapping
     * steps on different threads are each counted.
     */
    private final AtomicInteger requestsInFlight = new AtomicInteger();

    /**
     * There is one choice object for the life of the manager. Its constructor reads the last saved
     * choice from the settings store.
     */
    private final OrderState orderState = new OrderState();
    /**
     * requestCards replaces this list as a whole and never changes it in place; clearSessionData
     * resets it to empty.
     */
    private List<PaymentMethod> cards = new ArrayList<>();
    /**
     * Holds the cached outcome of the last card watch (and below, of the last deletion). It is
     * null before the first start and again after clearSessionData.
     */
    private Single<Boolean> addingCard;
    private Single<Boolean> deletingCard;
    /**
     * These flags are read by the UI without a lock. They are set when a watch or deletion starts
     * and cleared by its doFinally, on success and on error alike.
     */
    private volatile boolean cardBeingAdded;
    private volatile boolean cardBeingDeleted;
    /**
     * The bank page returned by sendCardRequest when the card must be entered there.
     */
    private String addCardUrl;
    /**
     * The payment page set through setWebFormUrl. clearCache and clearSessionData both drop it.
     */
    private String paymentAuthUrl;

    public static PaymentManager getInstance() {
        // The unlocked check skips the monitor once the instance exists. The second check inside
        // the lock stops two threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (PaymentManager.class) {
                if (instance == null) {
                    instance = new PaymentManager();
                }
            }
        }
        return instance;
    }

    // settings of the service

    private static ConfigRepository config() {
        return ConfigRepository.getInstance();
    }

    public boolean isPaymentHidden() {
        return config().getBoolean("hide_payment_options");
    }

    public boolean isPaymentTypeLocked() {
        return config().getBoolean("lock_payment_type");
    }

    public boolean isCardPaymentEnabled() {
        ClientTypeState clientType = ClientTypeProvider.getInstance().getCurrentState();
        // Card payment needs the use_bank_cards switch. While the client type is still unknown
        // (null), cards count as allowed; once it is known, its own card flag decides.
        return config().getBoolean("use_bank_cards") && (clientType == null || clientType.isCardEnabled());
    }

    public boolean isCashlessAvailable() {
        ClientTypeState clientType = ClientTypeProvider.getInstance().getCurrentState();
        // Unlike cards, cashless counts as unavailable while the client type is unknown.
        return clientType != null && clientType.isCashlessEnabled();
    }

    public boolean isCashAndCardsHidden() {
        // The hide switch has effect only when cashless is available. With cashless off, cash and
        // cards stay shown whatever the switch says.
        return config().getBoolean("hide_cash_and_cards") && isCashlessAvailable();
    }

    public boolean isEcommerceAvailable() {
        return config().getBoolean("use_ecommerce");
    }

    public String getCurrency() {
        String currency = config().getString("currency");
        // A missing setting gives an empty code instead of null.
        return currency != null ? currency : "";
    }

    /**
     * The symbol of the service's currency, or its code when the code is not a known currency.
     */
    public String getCurrencySymbol() {
        try {
            // Currency.getInstance throws IllegalArgumentException for a code that is not in ISO
            // 4217; the catch then returns the raw code. For a valid code the symbol depends on
            // the default locale.
            return Currency.getInstance(getCurrency()).getSymbol();
        } catch (IllegalArgumentException e) {
            return getCurrency();
        }
    }

    public String formatCost(double cost, Context context) {
        // The string resource receives the symbol first and the cost second.
        return context.getString(R.string.account_cost_format, getCurrencySymbol(), cost);
    }

    public String getCardCommission() {
        String commission = config().getString("bank_card_commission");
        // The commission is kept as text, and "0" stands in when the setting is missing.
        return commission != null ? commission : "0";
    }

    public int getCardLimit() {
        return config().getInt("bank_cards_limit");
    }

    public String getAgreementText() {
        return config().getString("bank_card_agreement");
    }

    public boolean isCardAgreementNeeded() {
        // TextUtils.isEmpty treats null and "" alike, so the agreement is needed only when some
        // text is configured.
        return !TextUtils.isEmpty(getAgreementText());
    }

    // bonuses and company account

    public boolean isBonusAvailable() {
        ClientTypeState clientType = ClientTypeProvider.getInstance().getCurrentState();
        // Bonuses need all four conditions: the use_bonus_payment switch on, a known client type,
        // a bonus balance present, and that balance above 0. A balance of exactly 0 hides them.
        return config().getBoolean("use_bonus_payment") && clientType != null
                && clientType.hasBonusBalance() && clientType.getBonusBalance() > 0;
    }

    public boolean isBonusPaymentEnabled() {
        return isBonusAvailable();
    }

    public String getBonusAmount() {
        ClientTypeState clientType = ClientTypeProvider.getInstance().getCurrentState();
        // The amount is formatted with the application context, since no screen context is passed
        // in. An unknown client type gives an empty string.
        return clientType != null ? formatCost(clientType.getBonusBalance(), TaxophoneApplication.getAppContext()) : "";
    }

    public double getCashlessBalance() {
        ClientTypeState clientType = ClientTypeProvider.getInstance().getCurrentState();
        // An unknown client type reads as a balance of 0.
        return clientType != null ? clientType.getBalance() : 0;
    }

    public boolean isCashlessOfferAvailable() {
        // The cashless offer appears only when its switch is on, cashless is available, and
        // neither of the two account methods is already chosen.
        return config().getBoolean("offer_cashless") && isCashlessAvailable()
                && !orderState.isCashlessSelected() && !orderState.isCashlessAccountSelected();
    }

    public boolean isCashlessOfferShown() {
        // This flag is set by acceptCashlessOffer and declineCashlessOffer in OrderState, so
        // either answer stops the offer from being counted as unshown.
        return SettingsStore.getBoolean(OrderState.OFFER_SHOWN);
    }

    // the choice

    public OrderState getOrderState() {
        return orderState;
    }

    public OrderState getPaymentState() {
        return getOrderState();
    }

    public OrderState getPaymentSettings() {
        return getOrderState();
    }

    public OrderState getPaymentInfo() {
        return getOrderState();
    }

    public OrderState getCostInfo() {
        return getOrderState();
    }

    public OrderState getBonusController() {
        return getOrderState();
    }

    /**
     * Cash and the company account are settled outside the app, so the order can be closed.
     */
    public boolean shouldFinishOrder() {
        // Only a card choice returns false here. The bonus flag plays no part.
        return orderState.isCashSelected() || orderState.isCashlessSelected() || orderState.isCashlessAccountSelected();
    }

    public void onOrderCreated() {
        // The choice is stored first, then the previous order's payment status is cleared, so the
        // new order's status starts blank while the choice is kept.
        orderState.save();
        orderState.resetStatus();
    }

    // saved cards

    public Single<List<PaymentMethod>> loadPaymentMethods() {
        // The request runs only when the Single is subscribed to, on whatever scheduler the
        // subscriber picks, since no subscribeOn is applied here.
        return Single.fromCallable(this::requestCards);
    }

    private List<PaymentMethod> requestCards() throws IOException {
        JsonObject data = ResponseData.read(ZenreNixApi.getInstance().getClientInfo(token()));
        // A response without bank_cards is read as an empty list instead of failing.
        JsonArray items = data.has("bank_cards") ? data.getAsJsonArray("bank_cards") : new JsonArray();
        List<PaymentMethod> loaded = gson.fromJson(items, new TypeToken<ArrayList<PaymentMethod>>() {}.getType());
        // The cached list changes only after a successful read. An IOException from the call
        // leaves the previous list in place.
        cards = loaded;
        return loaded;
    }

    public List<PaymentMethod> getCards() {
        return cards;
    }

    public int getCardCount() {
        return cards.size();
    }

    /**
     * Asks the server to add a card. It gives the card when it was added at once, or the request
     * itself when the card has to be entered on the bank's page (getAddCardUrl).
     */
    public Single<PaymentResult> sendCardRequest(PaymentRequest request) {
        return Single.fromCallable(() -> {
            // Gson turns the request object into the JSON body of add_bank_card.
            JsonObject data = ResponseData.read(ZenreNixApi.getInstance().addBankCard(token(), gson.toJsonTree(request).getAsJsonObject()));
            if (data.has("card")) {
                // The card list is reloaded so the stored cards and getCardCount include the new
                // card before it is returned.
                requestCards();
                return gson.fromJson(data.get("card"), PaymentMethod.class);
            }
            // A response with neither a card nor a form_url ends the Single with an IOException.
            if (!data.has("form_url")) {
                throw new IOException("no card and no card page");
            }
            // The page is kept for getAddCardUrl, and the request object itself is returned, so
            // the result tells the caller which of the two outcomes happened.
            addCardUrl = data.get("form_url").getAsString();
            return request;
        });
    }

    public String getAddCardUrl() {
        return addCardUrl;
    }

    /**
     * Watches the card list for a card that was not there before: true once one shows up, false
     * when none did within the watch time (2 minutes). The answer stays available afterwards.
     */
    public synchronized void startAddingCard() {
        // The ids known before the bank page opens are taken as a snapshot, and any id outside it
        // counts as a new card. If the list was never loaded, the snapshot is empty and the first
        // card seen counts as new.
        Set<String> knownIds = new HashSet<>();
        for (PaymentMethod card : cards) {
            knownIds.add(card.getId());
        }
        cardBeingAdded = true;
        // Ticks run on the io scheduler, and each one reloads the cards. any completes with true
        // at the first new card, which stops the polling, or with false after 40 ticks. An
        // IOException from a reload ends the watch with that error. cache replays the single
        // outcome to every later subscriber without polling again.
        addingCard = Flowable.interval(0, 3, TimeUnit.SECONDS, Schedulers.io())
                .take(CARD_POLLS)
                .map(tick -> requestCards())
                .any(loaded -> hasNewCard(loaded, knownIds))
                .doFinally(() -> cardBeingAdded = false)
                .cache();
        // Subscribing here starts the polling at once, even if no screen is watching. Errors are
        // dropped only for this subscription; later subscribers to the cached Single still receive
        // them.
        addingCard.ignoreElement().onErrorComplete().subscribe();
    }

    private static boolean hasNewCard(List<PaymentMethod> loaded, Set<String> knownIds) {
        for (PaymentMethod card : loaded) {
            if (!knownIds.contains(card.getId())) {
                return true;
            }
        }
        return false;
    }

    public boolean isAddingCard() {
        return cardBeingAdded;
    }

    public Single<Boolean> getAddingCardUpdates() {
        Single<Boolean> updates = addingCard;
        // The field is read once into a local, so a concurrent clearSessionData cannot turn it
        // null between the check and the return. With no watch, subscribers get an
        // IllegalStateException.
        return updates != null ? updates : Single.error(new IllegalStateException("no card was added"));
    }

    public synchronized void deleteCard(PaymentMethod card) {
        JsonObject body = new JsonObject();
        // The card must not be null, and only its id is sent.
        body.addProperty("card_id", card.getId());
        cardBeingDeleted = true;
        // The deletion runs on the io scheduler. After the server confirms, the list is reloaded
        // so getCards no longer holds the card. A failure in either call ends the cached Single
        // with that error.
        deletingCard = Single.fromCallable(() -> {
            ResponseData.read(ZenreNixApi.getInstance().deleteBankCard(token(), body));
            requestCards();
            return true;
        }).subscribeOn(Schedulers.io()).doFinally(() -> cardBeingDeleted = false).cache();
        // As with adding, this subscription starts the deletion immediately and swallows its
        // error, while later subscribers see the real outcome.
        deletingCard.ignoreElement().onErrorComplete().subscribe();
    }

    public boolean isDeletingCard() {
        return cardBeingDeleted;
    }

    public Single<Boolean> getDeletingCardUpdates() {
        Single<Boolean> updates = deletingCard;
        return updates != null ? updates : Single.error(new IllegalStateException("no card was deleted"));
    }

    // paying for the current order

    public boolean isCompletionPending() {
        return isPaymentDone();
    }

    public boolean isPaymentDone() {
        return orderState.isPaymentSucceeded();
    }

    public boolean isDistributionPending() {
        return orderState.isDistributionPending();
    }

    public boolean isDistributionActive() {
        return orderState.isDistributed();
    }

    public boolean isCardPayment() {
        return orderState.isCardPayment();
    }

    public boolean isPaymentPending() {
        return orderState.isPending();
    }

    public boolean isPaymentLoading() {
        // This is true while at least one paymentStep call is between its increment and its
        // finally.
        return requestsInFlight.get() > 0;
    }

    public Double getPaymentAmount() {
        return orderState.getTotalAmount();
    }

    public Single<PaymentResponse> payForOrder(Order order) {
        // Both the pay and hold steps send the current choice from withPayment for the order that
        // was passed in, rather than for the repository's current order.
        return paymentStep(order.getId(), "pay", withPayment(new JsonObject()));
    }

    public Single<PaymentResponse> confirmHold(Order order) {
        return paymentStep(order.getId(), "hold", withPayment(new JsonObject()));
    }

    /**
     * Starts paying the given amount; the bank's reference is kept for the current order.
     */
    public Single<PaymentResponse> createPaymentOrder(String paymentId, double amount) {
        // The order id is read when the Single is built, not when it is subscribed, and
        // keepPayment stores under that same id even if the current order changes in between.
        long orderId = currentOrderId();
        JsonObject body = new JsonObject();
        body.addProperty("payment_id", paymentId);
        body.addProperty("amount", amount);
        return paymentStep(orderId, "create", body)
                .doOnSuccess(response -> keepPayment(orderId, paymentId, response.getReference()));
    }

    public Single<PaymentResponse> authorizePayment(String reference) {
        JsonObject body = new JsonObject();
        body.addProperty("reference", reference);
        return paymentStep(currentOrderId(), "authorize", body);
    }

    public Single<PaymentResponse> payWithToken(String reference, String token) {
        JsonObject body = new JsonObject();
        body.addProperty("reference", reference);
        body.addProperty("token", token);
        return paymentStep(currentOrderId(), "confirm_token", body);
    }

    public Single<PaymentResponse> checkPaymentStatus(String paymentId, double amount) {
        JsonObject body = new JsonObject();
        body.addProperty("payment_id", paymentId);
        body.addProperty("amount", amount);
        return paymentStep(currentOrderId(), "status", body);
    }

    public Single<PaymentResponse> confirmAmount(String paymentId, String amount) {
        JsonObject body = new JsonObject();
        body.addProperty("payment_id", paymentId);
        // Here the amount is sent as the string it was given, while checkPaymentStatus and
        // createPaymentOrder send a number.
        body.addProperty("amount", amount);
        return paymentStep(currentOrderId(), "confirm_amount", body);
    }

    /**
     * Splits the sum between the driver (cash, system, company) and tips; with pay the split is
     * paid at once, otherwise only kept.
     */
    public Completable requestDistribution(double driverSum, double driverSumSystem, double driverSumCorp, double tips, boolean pay) {
        JsonObject body = new JsonObject();
        body.addProperty("driver_sum", driverSum);
        body.addProperty("driver_sum_system", driverSumSystem);
        body.addProperty("driver_sum_corp", driverSumCorp);
        body.addProperty("tips", tips);
        body.addProperty("pay", pay);
        // ignoreElement drops the response, so callers learn only whether the step succeeded or
        // failed.
        return paymentStep(currentOrderId(), "distribution", body).ignoreElement();
    }

    public Completable processPayment(boolean finish) {
        JsonObject body = new JsonObject();
        body.addProperty("finish", finish);
        // The finish flag goes into the same body as the method, type and details from
        // withPayment.
        return paymentStep(currentOrderId(), "process", withPayment(body)).ignoreElement();
    }

    /**
     * Sends the current choice for the current order.
     */
    public Completable syncPaymentState(boolean finish) {
        JsonObject body = new JsonObject();
        body.addProperty("finish", finish);
        return paymentStep(currentOrderId(), "payment_type", withPayment(body)).ignoreElement();
    }

    private JsonObject withPayment(JsonObject body) {
        // Adds the method string, its numeric type and the details object to the body it was
        // given, and returns that same object.
        body.addProperty("payment_method", orderState.getPaymentMethod());
        body.addProperty("payment_type", orderState.getPaymentType());
        body.add("payment_details", orderState.getPaymentDetails());
        return body;
    }

    private Single<PaymentResponse> paymentStep(long orderId, String action, JsonObject body) {
        return Single.fromCallable(() -> {
            // currentOrderId gives 0 when there is no current order. The check sits inside the
            // callable, so the IOException reaches the subscriber before any request is sent and
            // before the counter moves.
            if (orderId <= 0) {
                throw new IOException("no order to pay for");
            }
            // The body belongs to the Single, so each subscription writes order_id and action into
            // it again. addProperty replaces an existing key, so repeating it gives the same body.
            body.addProperty("order_id", orderId);
            body.addProperty("action", action);
            // The counter goes up only after the id check, and the finally brings it back down on
            // both success and error, so it cannot drift upward.
            requestsInFlight.incrementAndGet();
            try {
                return gson.fromJson(ResponseData.read(ZenreNixApi.getInstance().setOrderPaymentDetails(token(), body)), PaymentResponse.class);
            } finally {
                requestsInFlight.decrementAndGet();
            }
        });
    }

    private static long currentOrderId() {
        Order order = OrderRepository.getInstance().getCurrentOrder();
        // No current order maps to 0, which paymentStep rejects.
        return order != null ? order.getId() : 0;
    }

    private static String token() {
        // The stored phone is what every API call in this class receives as its token argument.
        return AuthProvider.getInstance().getStoredPhone();
    }

    public void setWebFormUrl(String url) {
        paymentAuthUrl = url;
    }

    public void setPaymentForm(String url) {
        setWebFormUrl(url);
    }

    public String getPaymentAuthUrl() {
        return paymentAuthUrl;
    }

    // payments kept per order: order id -> [payment id, bank reference]

    private Map<String, String[]> references() {
        String stored = SettingsStore.getString(KEY_REFERENCES);
        // Missing storage gives an empty map. The result is a new map on every call, so callers
        // must write it back to keep any change.
        Map<String, String[]> references = stored != null
                ? gson.fromJson(stored, new TypeToken<HashMap<String, String[]>>() {}.getType()) : null;
        return references != null ? references : new HashMap<>();
    }

    /**
     * This is a read, change and write of the stored map. Being synchronized, it cannot interleave
     * with removeOrder or the other synchronized methods of this instance.
     */
    private synchronized void keepPayment(long orderId, String paymentId, String reference) {
        Map<String, String[]> references = references();
        references.put(String.valueOf(orderId), new String[]{paymentId, reference});
        SettingsStore.putString(KEY_REFERENCES, gson.toJson(references));
    }

    public String getPaymentReferenceFor(long orderId) {
        String[] payment = references().get(String.valueOf(orderId));
        // Element 1 of the stored array is the bank reference; element 0 is the payment id.
        return payment != null ? payment[1] : null;
    }

    /**
     * The payment kept for the order, or the one the server reported for the current order.
     */
    public String getPaymentId(long orderId) {
        String[] payment = references().get(String.valueOf(orderId));
        if (payment != null) {
            return payment[0];
        }
        // The fallback applies only when the order asked for is the current one: the payment id
        // reported by the server, which resetStatus clears.
        return orderId == currentOrderId() ? orderState.getPaymentId() : null;
    }

    public synchronized void removeOrder(String orderId) {
        Map<String, String[]> references = references();
        // The map is written back only when an entry was actually removed, so unknown ids cost no
        // write.
        if (references.remove(orderId) != null) {
            SettingsStore.putString(KEY_REFERENCES, gson.toJson(references));
        }
    }

    public void clearPaymentForOrder(long orderId) {
        removeOrder(String.valueOf(orderId));
    }

    public void clearPayment(long orderId) {
        clearPaymentForOrder(orderId);
    }

    // session

    /**
     * The state of the last order's payment and the pages opened for it are dropped; the choice
     * and the payments kept per order stay.
     */
    public void clearCache() {
        // resetStatus clears only the server-reported status, so the client's choice and the
        // stored per-order payments survive.
        orderState.resetStatus();
        paymentAuthUrl = null;
    }

    public synchronized void clearSessionData() {
        // This drops the cached card list, the card streams, their flags and both pages. The
        // streams started by the manager's own subscribe calls are not disposed here, so a poll or
        // deletion already running still completes and can refill cards through requestCards.
        cards = new ArrayList<>();
        addingCard = null;
        deletingCard = null;
        cardBeingAdded = false;
        cardBeingDeleted = false;
        addCardUrl = null;
        paymentAuthUrl = null;
    }

    public void onSessionExpired() {
        // An expired session keeps the cards and the card streams, and clears only the order
        // status and the payment page.
        clearCache();
    }

    public void onAppShutdown() {
        clearSessionData();
    }
}
