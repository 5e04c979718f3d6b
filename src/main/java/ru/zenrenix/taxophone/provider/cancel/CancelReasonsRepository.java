package ru.zenrenix.taxophone.provider.cancel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.cancel.model.CancelReason;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.response.ResponseData;

/**
 * The service's reasons for cancelling an order, loaded once from get_order_cancel_reasons and
 * kept in memory until clear().
 */
public class CancelReasonsRepository {

    private static volatile CancelReasonsRepository instance;

    private List<CancelReason> reasons;
    private boolean loading;

    public static CancelReasonsRepository getInstance() {
        if (instance == null) {
            synchronized (CancelReasonsRepository.class) {
                if (instance == null) {
                    instance = new CancelReasonsRepository();
                }
            }
        }
        return instance;
    }

    /**
     * The kept list, or a load when none is kept. Each call hands out fresh, unselected copies,
     * so a closed panel leaves no choice behind.
     */
    public Single<List<CancelReason>> getCancelReasons() {
        return Single.fromCallable(() -> {
            List<CancelReason> kept = reasons != null ? reasons : load();
            List<CancelReason> copies = new ArrayList<>();
            Gson gson = new Gson();
            for (CancelReason reason : kept) {
                copies.add(gson.fromJson(gson.toJson(reason), CancelReason.class));
            }
            return copies;
        });
    }

    private synchronized List<CancelReason> load() throws IOException {
        JsonObject data = ResponseData.read(ZenreNixApi.getInstance().getOrderCancelReasons(AuthProvider.getInstance().getStoredPhone()));
        JsonArray items = data.has("cancel_reasons") ? data.getAsJsonArray("cancel_reasons") : new JsonArray();
        reasons = new Gson().fromJson(items, new TypeToken<ArrayList<CancelReason>>() {}.getType());
        return reasons;
    }

    /**
     * Answers from the kept list. Before the first load it answers false and starts loading in
     * the background, so the next cancel can offer the reasons.
     */
    public boolean hasCancelReasons() {
        if (reasons == null && !loading) {
            loading = true;
            Completable.fromCallable(this::load)
                    .subscribeOn(Schedulers.io())
                    .doOnError(ErrorLogger.getInstance()::log)
                    .doFinally(() -> loading = false)
                    .onErrorComplete()
                    .subscribe();
        }
        return reasons != null && !reasons.isEmpty();
    }

    public synchronized void clear() {
        reasons = null;
    }
}
