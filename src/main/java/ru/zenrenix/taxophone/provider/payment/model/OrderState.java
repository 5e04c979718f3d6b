/*
 * Holds, in one mutable object, the client's payment choice for the current order and the
 * server-reported payment status of that order. The constructor reads the choice (method, card id
 * and bonus flag) from the settings store. The select and set methods change it and clear the
 * saved flag, and only save() writes it back. applyOrderPayment copies the server's view over both
 * the choice and the status, while resetStatus clears only the status. getPaymentType and
 * getPaymentDetails turn the choice into the values sent with requests.
 */
package ru.zenrenix.taxophone.provider.payment.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ru.zenrenix.taxophone.provider.clienttype.ClientTypeProvider;
import ru.zenrenix.taxophone.provider.clienttype.model.ClientTypeState;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewType;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order3.OrderDraft;
import ru.zenrenix.taxophone.provider.preferences.SettingsStore;
import ru.zenrenix.taxophone.provider.settings.AppSettings;

/**
 * How the current order is paid: the client's choice (cash, a saved card, the company account,
 * bonuses), which is kept in the preferences by save(), and the state of the order's payment as
 * the server reports it with the order (payment_details of get_order_state).
 */
public class OrderState {

    /**
     * These are the method strings. Their positions in TYPES give the numeric payment type.
     */
    public static final String CASH = "cash";
    public static final String CARD = "card";
    public static final String CASHLESS = "cashless";
    public static final String CASHLESS_AND_CASH = "cashless_n_cash";

    /**
     * The order of this array is the numbering sent as payment_type: index 0 is cash, up to 3 for
     * account and cash. Reordering it changes the numbers sent to the server.
     */
    private static final String[] TYPES = {CASH, CARD, CASHLESS, CASHLESS_AND_CASH};

    private static final String KEY_METHOD = "payment_method";
    private static final String KEY_CARD_ID = "payment_card_id";
    private static final String KEY_BONUS = "payment_use_bonus";
    /**
     * This key is public because PaymentManager reads it to tell whether the cashless offer was
     * answered.
     */
    public static final String OFFER_SHOWN = "cashless_offer_shown";

    private String method;
    private String cardId;
    private boolean bonus;
    /**
     * The flag starts true because the choice has just been loaded from storage. Every setter
     * makes it false, and only save() sets it back.
     */
    private boolean saved = true;

    /**
     * These status fields are filled only by applyOrderPayment, apart from the tip and hold
     * setters, and cleared by resetStatus.
     */
    private String paymentId;
    private String state;
    private double totalAmount;
    private double cost;
    private double tipAmount;
    private double holdAmount;
    private boolean paymentTypeChanged;
    private boolean webPayment;

    public OrderState() {
        String storedMethod = SettingsStore.getString(KEY_METHOD);
        // With nothing stored, the method defaults to cash, while the card id and bonus flag come
        // back as whatever the store returns for missing keys.
        method = storedMethod != null ? storedMethod : CASH;
        cardId = SettingsStore.getString(KEY_CARD_ID);
        bonus = SettingsStore.getBoolean(KEY_BONUS);
    }

    // choice

    public String getPaymentState() {
        // This builds a comparable key for the choice. For example, a card method with card "42"
        // and bonuses on gives "card|42|true", and cash without bonuses gives "cash||false". A
        // card id appears only while card is the method.
        return method + "|" + (isCardSelected(cardId) ? cardId : "") + "|" + bonus;
    }

    public String getPaymentMethod() {
        return method;
    }

    public void setPaymentMethod(String method) {
        // A null method falls back to cash instead of being stored as null.
        this.method = method != null ? method : CASH;
        saved = false;
    }

    /**
     * The chosen card, or null when the order is not paid by card.
     */
    public String getCardId() {
        // A card id remembered from an earlier card choice stays stored but is hidden while
        // another method is chosen.
        return CARD.equals(method) ? cardId : null;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
        saved = false;
    }

    public void selectCard(String cardId) {
        // The method is set before the card id, and both calls mark the choice unsaved.
        setPaymentMethod(CARD);
        setCardId(cardId);
    }

    public void selectCash() {
        setPaymentMethod(CASH);
    }

    public void selectCashless() {
        setPaymentMethod(CASHLESS);
    }

    public void resetCard() {
        // Only the card is cleared and the method stays card, so getPaymentDetails then sends no
        // card_id.
        setCardId(null);
    }

    public void toggleBonus() {
        setBonusUsed(!bonus);
    }

    public void useBonuses() {
        setBonusUsed(true);
    }

    public void setBonusUsed(boolean bonus) {
        this.bonus = bonus;
        saved = false;
    }

    public boolean isCardSelected(String id) {
        // A null id never matches, even when no card is chosen.
        return CARD.equals(method) && id != null && id.equals(cardId);
    }

    public boolean isCashSelected() {
        return CASH.equals(method);
    }

    public boolean isCashlessSelected() {
        return CASHLESS.equals(method);
    }

    public boolean isCashlessAccountSelected() {
        return CASHLESS_AND_CASH.equals(method);
    }

    public boolean isBonusSelected() {
        return bonus;
    }

    public Boolean getSelectedPayment() {
        return bonus;
    }

    public void setSelectedPayment(Boolean bonus) {
        // A null argument counts as false.
        setBonusUsed(bonus != null && bonus);
    }

    public boolean isSaved() {
        return saved;
    }

    public void save() {
        // The card id is written even when the method is not card, so choosing card again later
        // restores it.
        SettingsStore.putString(KEY_METHOD, method);
        SettingsStore.putString(KEY_CARD_ID, cardId);
        SettingsStore.putBoolean(KEY_BONUS, bonus);
        saved = true;
    }

    /**
     * The method as a number: 0 cash, 1 card, 2 company account, 3 account and cash.
     */
    public int getPaymentType() {
        // A linear search of TYPES: for example "cashless" gives 2. A method string not in TYPES,
        // such as one taken from the server, gives 0, the same as cash.
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equals(method)) {
                return i;
            }
        }
        return 0;
    }

    public void setPaymentType(int type) {
        // An index outside 0..3 falls back to cash: for example 5 and -1 both select cash.
        setPaymentMethod(type >= 0 && type < TYPES.length ? TYPES[type] : CASH);
    }

    public int getDefaultPaymentType() {
        return 0;
    }

    /**
     * Sent with an order or an estimate: the card, the bonus use and the client.
     */
    public JsonObject getPaymentDetails() {
        JsonObject details = new JsonObject();
        // card_id is sent only when the method is card and a card is set. The other fields are
        // always present, so an empty choice still sends use_bonus and hold_amount.
        if (CARD.equals(method) && cardId != null) {
            details.addProperty("card_id", cardId);
        }
        details.addProperty("use_bonus", bonus);
        ClientTypeState clientType = ClientTypeProvider.getInstance().getCurrentState();
        if (clientType != null) {
            // client_id is left out while the client type is unknown.
            details.addProperty("client_id", clientType.getClientId());
        }
        // This is the amount last given to setHoldAmount, or 0 after resetStatus.
        details.addProperty("hold_amount", holdAmount);
        return details;
    }

    /**
     * Takes over how the order from the server is paid and the state of its payment.
     */
    public void applyOrderPayment(String method, int type, JsonObject details) {
        if (method != null) {
            // The server's method string is taken as it is, without going through
            // setPaymentMethod, so the saved flag does not change and a string outside TYPES is
            // kept. The numeric type is used only when the string is null.
            this.method = method;
        } else {
            setPaymentType(type);
        }
        if (details == null) {
            // Without details, only the method changes and all status fields keep their values.
            return;
        }
        // A key that is absent or JSON null keeps the current value, so a partial report updates
        // only the fields it carries.
        cardId = string(details, "card_id", cardId);
        bonus = details.has("use_bonus") ? details.get("use_bonus").getAsBoolean() : bonus;
        paymentId = string(details, "payment_id", paymentId);
        state = string(details, "state", state);
        totalAmount = number(details, "total_amount", totalAmount);
        cost = number(details, "cost", cost);
        tipAmount = number(details, "tips", tipAmount);
        // Unlike the fields above, these two flags fall back to false whenever the key is absent.
        paymentTypeChanged = details.has("payment_type_changed") && details.get("payment_type_changed").getAsBoolean();
        webPayment = details.has("web_payment") && details.get("web_payment").getAsBoolean();
    }

    private static String string(JsonObject object, String key, String fallback) {
        JsonElement element = object.get(key);
        return element != null && !element.isJsonNull() ? element.getAsString() : fallback;
    }

    private static double number(JsonObject object, String key, double fallback) {
        JsonElement element = object.get(key);
        return element != null && !element.isJsonNull() ? element.getAsDouble() : fallback;
    }

    /**
     * Forgets the state of the last order's payment; the choice stays.
     */
    public void resetStatus() {
        // The hold amount is cleared too, while the method, card, bonus flag and saved flag are
        // not touched.
        paymentId = null;
        state = null;
        totalAmount = 0;
        cost = 0;
        tipAmount = 0;
        holdAmount = 0;
        paymentTypeChanged = false;
        webPayment = false;
    }

    // what the order request takes from the payment

    public int getCrewGroup() {
        CrewType crewType = OrderProvider.getInstance().getCrewType();
        // With no crew type chosen, the group is 0.
        return crewType != null ? crewType.getId() : 0;
    }

    /**
     * The crew chosen for the draft; 0 for a pre-order or when none is chosen.
     */
    public int getCrewId() {
        OrderDraft draft = OrderRepository.getInstance().getOrderData();
        // A pre-order gives 0 even when a tariff is chosen, and so does a draft with no tariff or
        // no draft at all.
        return draft == null || draft.isPreorder() || draft.getTariff() == null ? 0 : draft.getTariff().getId();
    }

    /**
     * The partner of a referral link, else the partner the app was installed for, else null.
     */
    public String getPartnerId() {
        AppSettings settings = AppSettings.getInstance();
        // A referral link takes priority over the partner the app was installed for.
        if (settings.hasReferral()) {
            return settings.getReferralData().getPartnerId();
        }
        return settings.hasPartner() ? settings.getPartner().getPartnerId() : null;
    }

    // state of the order's payment

    public String getPaymentId() {
        return paymentId;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public double getCost() {
        return cost;
    }

    public boolean hasTipAmount() {
        return tipAmount > 0;
    }

    public double getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(double tipAmount) {
        this.tipAmount = tipAmount;
    }

    public void setHoldAmount(double holdAmount) {
        this.holdAmount = holdAmount;
    }

    public boolean isActive() {
        return "active".equals(state);
    }

    public boolean isPaymentSucceeded() {
        return "paid".equals(state);
    }

    public boolean isPaymentFailed() {
        return "failed".equals(state);
    }

    public boolean isCardRequired() {
        return "card_required".equals(state);
    }

    public boolean isHoldRequired() {
        return "hold_required".equals(state);
    }

    public boolean isPreliminary() {
        return "preliminary".equals(state);
    }

    public boolean isPending() {
        return "pending".equals(state);
    }

    public boolean isDistributionPending() {
        return "waiting_distribution".equals(state);
    }

    public boolean isDistributed() {
        return "distributed".equals(state);
    }

    public boolean isPaymentTypeChanged() {
        return paymentTypeChanged;
    }

    public boolean isCashPayment() {
        return CASH.equals(method);
    }

    public boolean isCardPayment() {
        // A card payment made through the web page does not count as a card payment here.
        return CARD.equals(method) && !webPayment;
    }

    public boolean isWebPayment() {
        return webPayment;
    }

    // answers to the pre-order dialogs

    public void acceptCashlessOffer() {
        // Accepting switches the choice to cashless and saves the whole choice at once, then marks
        // the offer as answered.
        selectCashless();
        save();
        SettingsStore.putBoolean(OFFER_SHOWN, true);
    }

    public void declineCashlessOffer() {
        // Declining only marks the offer as answered, and the choice stays as it was.
        SettingsStore.putBoolean(OFFER_SHOWN, true);
    }
}
