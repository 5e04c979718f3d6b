/*
 * Each setter writes one part of the pending order into SettingsStore under its own key and
 * returns this, so calls can be chained; each getter reads the same key back. JSON parts go
 * through one shared Gson, while the Serializable parts are written with Java serialization and
 * Base64-encoded without line breaks into a string entry. Passing null to a setter removes the
 * key, so the matching getter gives null again, and clear() removes all seven keys at once.
 */
package ru.zenrenix.taxophone.provider.order.model.order;

import android.util.Base64;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import ru.zenrenix.taxophone.provider.crewtype.model.CrewType;
import ru.zenrenix.taxophone.provider.order3.OrderDraft;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.preferences.SettingsStore;

/**
 * Keeps the state of an order that was not created yet, so it can be restored after signing in
 * again. The draft and crew type are stored as JSON; the acceleration and payment selections are
 * stored as serialized objects, whatever their type.
 */
public class OrderStateStorage {

    /**
     * These key names are the storage format; renaming one leaves values saved under the old name
     * behind, and clear() would no longer remove them.
     */
    private static final String KEY_DRAFT = "order_state_draft";
    private static final String KEY_CREW_TYPE = "order_state_crew_type";
    private static final String KEY_ACCELERATION = "order_state_acceleration";
    private static final String KEY_SELECTED_PAYMENT = "order_state_selected_payment";
    private static final String KEY_PAYMENT_METHOD = "order_state_payment_method";
    private static final String KEY_PAYMENT_TYPE = "order_state_payment_type";
    private static final String KEY_CARD_ID = "order_state_card_id";

    private static volatile OrderStateStorage instance;

    private final Gson gson = new Gson();

    private OrderStateStorage() {
    }

    public static OrderStateStorage getInstance() {
        if (instance == null) {
            synchronized (OrderStateStorage.class) {
                if (instance == null) {
                    instance = new OrderStateStorage();
                }
            }
        }
        return instance;
    }

    /**
     * Gson gives null for a null string, so this is null while no draft is stored.
     */
    public OrderDraft getOrderDraft() {
        return gson.fromJson(SettingsStore.getString(KEY_DRAFT), OrderDraft.class);
    }

    public OrderStateStorage setOrderDraft(OrderDraft orderDraft) {
        putJson(KEY_DRAFT, orderDraft);
        return this;
    }

    public CrewType getCrewType() {
        return gson.fromJson(SettingsStore.getString(KEY_CREW_TYPE), CrewType.class);
    }

    public OrderStateStorage setCrewType(CrewType crewType) {
        putJson(KEY_CREW_TYPE, crewType);
        return this;
    }

    /**
     * The type is inferred from the caller's assignment; the cast in readObject is unchecked, so a
     * stored object of another type fails only at that assignment, with ClassCastException.
     */
    public <S extends Serializable> S getAccelerationState() {
        return readObject(KEY_ACCELERATION);
    }

    public OrderStateStorage setAccelerationState(Serializable accelerationState) {
        putObject(KEY_ACCELERATION, accelerationState);
        return this;
    }

    public <P extends Serializable> P getSelectedPayment() {
        return readObject(KEY_SELECTED_PAYMENT);
    }

    public OrderStateStorage setSelectedPayment(Serializable selectedPayment) {
        putObject(KEY_SELECTED_PAYMENT, selectedPayment);
        return this;
    }

    public String getPaymentMethod() {
        return SettingsStore.getString(KEY_PAYMENT_METHOD);
    }

    /**
     * Also keeps the card linked in the payment settings, which is restored with the "card" method.
     */
    public OrderStateStorage setPaymentMethod(String paymentMethod) {
        SettingsStore.putString(KEY_PAYMENT_METHOD, paymentMethod);
        // The card id is read from PaymentManager at the moment of this call and stored whatever
        // the payment method is.
        SettingsStore.putString(KEY_CARD_ID, PaymentManager.getInstance().getPaymentInfo().getCardId());
        return this;
    }

    public String getCardId() {
        return SettingsStore.getString(KEY_CARD_ID);
    }

    public OrderStateStorage setPaymentType(Serializable paymentType) {
        putObject(KEY_PAYMENT_TYPE, paymentType);
        return this;
    }

    public void clear() {
        for (String key : new String[]{KEY_DRAFT, KEY_CREW_TYPE, KEY_ACCELERATION, KEY_SELECTED_PAYMENT,
                KEY_PAYMENT_METHOD, KEY_PAYMENT_TYPE, KEY_CARD_ID}) {
            SettingsStore.remove(key);
        }
    }

    private void putJson(String key, Object value) {
        if (value == null) {
            SettingsStore.remove(key);
        } else {
            SettingsStore.putString(key, gson.toJson(value));
        }
    }

    private void putObject(String key, Serializable value) {
        if (value == null) {
            SettingsStore.remove(key);
            return;
        }
        // Bytes are Base64-encoded with NO_WRAP so the value stays on one line, and readObject
        // decodes with the same flag.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            // A value holding a field that is not serializable makes writeObject throw, which
            // surfaces here as IllegalArgumentException and leaves the previously stored value in
            // place.
            throw new IllegalArgumentException(e);
        }
        SettingsStore.putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
    }

    /**
     * Null when nothing is stored or the stored object no longer reads back.
     */
    @SuppressWarnings("unchecked")
    private <T extends Serializable> T readObject(String key) {
        String encoded = SettingsStore.getString(key);
        if (encoded == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // A class that is gone, or whose serialized form changed, ends up here, so the caller
            // gets null instead of an exception.
            return null;
        }
    }
}
