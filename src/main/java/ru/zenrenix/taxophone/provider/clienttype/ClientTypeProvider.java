/*
 * Keeps the client's types in memory and tells subscribers which one is current.
 * requestClientTypes reads the client_types array from the get_client_info answer for the stored
 * phone, swaps the list in under the object lock and then publishes the current type; select and
 * reset change the id kept in SettingsStore and publish again. The current type is worked out on
 * every call from the list and the stored id, so the two never have to be kept in step. The
 * subject hands the last published type to each new subscriber at once.
 */
package ru.zenrenix.taxophone.provider.clienttype;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.clienttype.model.ClientTypeState;
import ru.zenrenix.taxophone.provider.config.ConfigRepository;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.preferences.SettingsStore;
import ru.zenrenix.taxophone.provider.response.ResponseData;

/**
 * The client's types (person or company account) with their balances, loaded from
 * get_client_info. The chosen type is remembered by id; until one is chosen, or when the chosen
 * one is gone, the first type is the current one.
 */
public class ClientTypeProvider {

    /**
     * Key of the chosen type's id in SettingsStore.
     */
    private static final String KEY_CLIENT_TYPE_ID = "client_type_id";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile ClientTypeProvider instance;

    /**
     * Only non-null current types are pushed, so subscribers see nothing until a load brings at
     * least one type.
     */
    private final BehaviorSubject<ClientTypeState> clientTypeSubject = BehaviorSubject.create();

    /**
     * Replaced as a whole under the object lock, never changed in place.
     */
    private List<ClientTypeState> clientTypes = new ArrayList<>();

    public static ClientTypeProvider getInstance() {
        if (instance == null) {
            synchronized (ClientTypeProvider.class) {
                if (instance == null) {
                    instance = new ClientTypeProvider();
                }
            }
        }
        return instance;
    }

    public boolean isClientTypesEnabled() {
        // Needs both the service switch and at least one loaded type, so this is false before the
        // first successful load.
        return ConfigRepository.getInstance().getBoolean("use_client_types") && hasClientType();
    }

    public boolean isClientTypeEnabled() {
        return isClientTypesEnabled();
    }

    // loading

    public Single<List<ClientTypeState>> loadClientTypes() {
        // Nothing is requested until subscription, and each subscription makes its own request on
        // the subscriber's thread.
        return Single.fromCallable(this::requestClientTypes);
    }

    private List<ClientTypeState> requestClientTypes() throws IOException {
        JsonObject data = ResponseData.read(ZenreNixApi.getInstance().getClientInfo(AuthProvider.getInstance().getStoredPhone()));
        // An answer without client_types counts as an empty list, which leaves no current type and
        // publishes nothing.
        JsonArray items = data.has("client_types") ? data.getAsJsonArray("client_types") : new JsonArray();
        List<ClientTypeState> loaded = new Gson().fromJson(items, new TypeToken<ArrayList<ClientTypeState>>() {}.getType());
        synchronized (this) {
            clientTypes = loaded;
        }
        // Runs after the swap so subscribers get the type chosen from the new list.
        publish();
        return loaded;
    }

    /**
     * Starts a reload at once; the returned Single gives the same answer without asking again.
     */
    public Single<List<ClientTypeState>> refresh() {
        // cache() makes the request run once and shares its result between the subscription below
        // and whoever subscribes to the returned Single.
        Single<List<ClientTypeState>> load = loadClientTypes().subscribeOn(Schedulers.io()).cache();
        // This subscription starts the load at once; here the error is only logged, while the
        // caller still receives it from the returned Single.
        load.ignoreElement().doOnError(ErrorLogger.getInstance()::log).onErrorComplete().subscribe();
        return load;
    }

    /**
     * Reloads the client's types after a trip (balances change) and narrows the crew groups to
     * the current type.
     */
    public Single<List<ClientTypeState>> fetchCrewTypes() {
        // Crew groups are updated only after the load succeeds; a failed load leaves them as they
        // were.
        return refresh().doOnSuccess(list -> OrderProvider.getInstance().updateCrewGroups());
    }

    // current type

    public synchronized ClientTypeState getCurrentState() {
        if (clientTypes.isEmpty()) {
            return null;
        }
        // Example: loaded ids 5 and 7 with stored id 7 give type 7; a stored id that matches no
        // loaded type, such as 9, falls back to type 5.
        ClientTypeState chosen = getClientType(SettingsStore.getInt(KEY_CLIENT_TYPE_ID));
        return chosen != null ? chosen : clientTypes.get(0);
    }

    public ClientTypeState getClientTypeState() {
        return getCurrentState();
    }

    public ClientTypeState getClientType() {
        return getCurrentState();
    }

    public ClientTypeState getCurrentProfile() {
        return getCurrentState();
    }

    public String getClientTypeName() {
        ClientTypeState state = getCurrentState();
        return state != null ? state.getTitle() : "";
    }

    /**
     * The title, followed by the account balance for types that have one.
     */
    public String getTitle(ClientTypeState state) {
        // state must not be null.
        if (!state.hasAccountBalance()) {
            return state.getTitle();
        }
        // Example: a title with balance gives the title, ", " and the cost as PaymentManager
        // formats it.
        return state.getTitle() + ", " + PaymentManager.getInstance().formatCost(state.getBalance(), TaxophoneApplication.getAppContext());
    }

    public boolean hasClientType() {
        return !clientTypes.isEmpty();
    }

    public boolean hasClientType(int id) {
        return getClientType(id) != null;
    }

    public synchronized ClientTypeState getClientType(int id) {
        for (ClientTypeState state : clientTypes) {
            // With duplicate ids the first one in server order wins.
            if (state.getId() == id) {
                return state;
            }
        }
        return null;
    }

    public ClientTypeState findProfile(int id) {
        return getClientType(id);
    }

    public void select(ClientTypeState state) {
        // The id is kept even when it is not in the current list; getCurrentState then falls back
        // to the first type.
        SettingsStore.putInt(KEY_CLIENT_TYPE_ID, state.getId());
        publish();
    }

    public void setCurrentProfile(ClientTypeState state) {
        select(state);
    }

    private void publish() {
        ClientTypeState current = getCurrentState();
        if (current != null) {
            clientTypeSubject.onNext(current);
        }
    }

    public Observable<ClientTypeState> getClientTypeObservable() {
        return clientTypeSubject;
    }

    public Observable<ClientTypeState> observeClientType() {
        return getClientTypeObservable();
    }

    // reset

    /**
     * Forgets the chosen type, so the first one is current again.
     */
    public void reset() {
        SettingsStore.remove(KEY_CLIENT_TYPE_ID);
        publish();
    }

    public synchronized void clearCache() {
        // The stored id and the subject stay as they are, so a later load can bring back the same
        // choice.
        clientTypes = new ArrayList<>();
    }
}
