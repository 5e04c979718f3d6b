/*
 * Fetches crew lists, crew route tracks and driver or car photo names from the ZenreNix API for
 * the signed-in phone, and exposes them as RxJava streams or blocking calls. The public poll
 * methods wrap private request methods in Flowable.interval timers, so each tick performs one
 * synchronous HTTP call, parses the JSON envelope and maps it with Gson. Every request method
 * throws IOException when the call, the envelope or the parsing fails, and a failure inside map
 * ends the stream with onError. Request bodies are assembled from the shared singletons for auth,
 * order, client type, crew type and acceleration. Track requests also record the earliest
 * last-point time in CrewManager.
 */
package ru.zenrenix.taxophone.provider.crew.fetch;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.acceleration.AccelerationRepository;
import ru.zenrenix.taxophone.provider.requirements.model.Requirement;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.clienttype.ClientTypeProvider;
import ru.zenrenix.taxophone.provider.clienttype.model.ClientTypeState;
import ru.zenrenix.taxophone.provider.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.provider.crew.model.CrewResponse;
import ru.zenrenix.taxophone.provider.crew.model.OrderRequest;
import ru.zenrenix.taxophone.provider.crew.model.RoutePoint;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewType;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.provider.order.model.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.utils.DateConverter;
import ru.zenrenix.taxophone.utils.DistanceCalculator;

/**
 * Stateless holder of static loaders; all state lives in the singletons it reads and in the Crew
 * objects the photo loaders update.
 */
public class CrewLoader {

    /**
     * Performs one crew request per subscription; fromCallable defers the network call until
     * subscribe, and an IOException reaches the subscriber as an error.
     */
    public static Single<List<Crew>> observeCrews() {
        return Single.fromCallable(CrewLoader::requestCrews);
    }

    /**
     * Defers building the 30-second crew polling flow, so each subscriber gets its own fresh
     * timer.
     */
    public static Flowable<List<Crew>> pollCrews() {
        return Flowable.defer(CrewLoader::createCrewTrackFlow);
    }

    /**
     * The poll interval is read from CrewManager once, when this method is called, so later
     * changes to it do not affect an already built flow; the first tick fires immediately.
     */
    public static Flowable<List<Crew>> pollCrewTracks() {
        long crewTrackRefreshInterval = CrewManager.getInstance().getPollInterval();

        return Flowable.interval(0, crewTrackRefreshInterval, TimeUnit.MILLISECONDS)
                .map(CrewLoader::fetchTracks);
    }

    /**
     * Same timing as pollCrewTracks, but each tick returns only crews that pass the free-state
     * filter.
     */
    public static Flowable<List<Crew>> pollFilteredCrewTracks() {
        long crewTrackRefreshInterval = CrewManager.getInstance().getPollInterval();

        return Flowable.interval(0, crewTrackRefreshInterval, TimeUnit.MILLISECONDS)
                .map(CrewLoader::fetchFilteredTracks);
    }

    /**
     * Defers the 30-second polling flow that asks for crews of the current order.
     */
    public static Flowable<List<Crew>> pollCrewsByOrder() {
        return Flowable.defer(CrewLoader::createCrewsByOrderFlow);
    }

    /**
     * Adapts requestCrews to map's Function signature; the interval tick count is ignored.
     */
    private static List<Crew> fetchCrews(Long iteration) throws Exception {
        return requestCrews();
    }

    private static List<Crew> fetchCrewsByOrder(Long iteration) throws Exception {
        return requestCrewsByOrder();
    }

    private static List<Crew> fetchTracks(Long iteration) throws Exception {
        return requestCrewTracks();
    }

    private static List<Crew> fetchFilteredTracks(Long iteration) throws Exception {
        return requestFilteredCrewTracks();
    }

    /**
     * Sends the order draft built by buildCrewRequestBody and returns the crews_info array of a
     * code 0 reply; any other outcome ends in IOException.
     */
    private static List<Crew> requestCrews() throws IOException {
        String phone = AuthProvider.getInstance().getStoredPhone();
        JsonObject body = buildCrewRequestBody();
        Response<JsonObject> response = ZenreNixApi.getInstance().getCrews(phone, body);

        // A null or non-2xx response skips parsing and falls through to the IOException at the
        // end.
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject responseBody = response.body();
                // A missing body is turned into IOException, which is not caught below and leaves
                // the method at once.
                if (responseBody == null) throw new IOException();

                // Any non-zero code skips the return and falls through to the IOException; a
                // missing field or wrong JSON type raises IllegalStateException or a parse error,
                // which is logged before the same exception.
                int code = responseBody.get("code").getAsInt();
                if (code == 0) {
                    JsonArray data = responseBody.get("data")
                            .getAsJsonObject()
                            .get("crews_info")
                            .getAsJsonArray();

                    // Fields that are final, transient or static are left out of deserialization,
                    // so only plain instance fields of Crew are filled.
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();
                    // The anonymous TypeToken subclass keeps the generic element type so Gson
                    // builds Crew objects rather than maps.
                    Type type = new TypeToken<ArrayList<Crew>>() {}.getType();
                    return gson.fromJson(data, type);
                }

            } catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().log(e);
            }
        }
        // Reached for every failure path, including a successful reply whose code is not 0.
        throw new IOException();
    }

    /**
     * Asks for the crews tied to the current order; with no order, a non-positive id or no stored
     * phone, no call is made and IOException is thrown.
     */
    private static List<Crew> requestCrewsByOrder() throws IOException {
        String phone = AuthProvider.getInstance().getStoredPhone();

        Order currentOrder = OrderRepository.getInstance().getCurrentOrder();
        // No current order is mapped to id 0, which the next check treats as absent.
        long orderId = currentOrder != null ? currentOrder.getId() : 0;

        JsonObject body = orderId > 0 ? buildOrderBody(orderId) : null;

        // Skipping the call leaves response null, which the check below turns into IOException;
        // under a polling flow this ends the stream.
        Response<JsonObject> response = phone == null || body == null
                ? null
                : ZenreNixApi.getInstance().getCrews(phone, body);

        if (response != null && response.isSuccessful()) {
            try {
                JsonObject responseBody = response.body();
                if (responseBody == null) throw new IOException();

                int code = responseBody.get("code").getAsInt();
                if (code == 0) {
                    JsonArray data = responseBody.get("data")
                            .getAsJsonObject()
                            .get("crews_info")
                            .getAsJsonArray();

                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();
                    Type type = new TypeToken<ArrayList<Crew>>() {}.getType();
                    return gson.fromJson(data, type);
                }

            } catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().log(e);
            }
        }
        throw new IOException();
    }

    /**
     * Builds the crew request from the current order state, serializes it with Gson and parses the
     * text back into a JsonObject, the form the API call accepts.
     */
    private static JsonObject buildCrewRequestBody() {
        OrderRequest orderRequest = new OrderRequest();

        ClientTypeState currentClientType = ClientTypeProvider.getInstance().getCurrentState();
        // Without a client type state, clientId keeps whatever default OrderRequest has.
        if (currentClientType != null) orderRequest.clientId = currentClientType.getClientId();

        orderRequest.addresses = buildEntryList();
        // The order date is written as digits only, year first; a time of 14:05:09 makes the
        // string end in 140509.
        orderRequest.sourceTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH)
                .format(OrderRepository.getInstance().getOrderData().getDate());
        orderRequest.sourceTimeIsNow = OrderRepository.getInstance().getOrderData().isEditable();

        orderRequest.comment = OrderRepository.getInstance().getOrderData().getComment();

        // Requirements and crewGroup are set only when a crew type is chosen; otherwise they keep
        // their OrderRequest defaults.
        CrewType type = OrderProvider.getInstance().getCrewType();
        if (type != null) {
            List<Requirement> requirements = AccelerationRepository.getInstance().getSelectedRequirements(type);

            // Only the ids of the selected requirements are sent, in the order the repository
            // returns them.
            orderRequest.requirements = new ArrayList<>();
            for (Requirement requirement : requirements) {
                orderRequest.requirements.add(requirement.getId());
            }

            orderRequest.crewGroup = type.getId();
        }

        Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();
        String json = gson.toJson(orderRequest);
        // Round-tripping through text applies the same modifier exclusions as the readers above.
        return new JsonParser().parse(json).getAsJsonObject();
    }

    /**
     * Produces a body of the form {"order_id": id}; a logged failure returns null, which the
     * caller treats as "make no call".
     */
    private static JsonObject buildOrderBody(long orderId) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("order_id", orderId);
            return body;
        } catch (JsonSyntaxException e) {
            ErrorLogger.getInstance().log(e);
        }
        return null;
    }

    /**
     * Collects the route addresses for the request, taken from the current order if one exists,
     * otherwise converted from the order draft.
     */
    private static List<OrderAddress> buildEntryList() {
        List<OrderAddress> result = new ArrayList<>();

        Order currentOrder = OrderRepository.getInstance().getCurrentOrder();
        if (currentOrder != null) {
            List<OrderAddress> addresses = currentOrder.getAddresses();
            // A missing address list yields a single blank OrderAddress, and the empty replacement
            // list makes the loop below add nothing.
            if (addresses == null) {
                addresses = new ArrayList<>(1);
                OrderAddress empty = new OrderAddress();
                result.add(empty);
            } else if (addresses.isEmpty()) {
                OrderAddress empty = new OrderAddress();
                result.add(empty);
            }

            // Null entries are skipped, so a list holding only nulls gives an empty result.
            for (OrderAddress address : addresses) {
                if (address == null) continue;
                result.add(address);
            }
        } else {
            // Draft branch: a missing or empty draft list is given one blank draft, so the result
            // then holds exactly one converted blank address.
            List<AddressDraft> addresses = OrderRepository.getInstance().getOrderData().getAddresses();
            if (addresses == null) {
                addresses = new ArrayList<>(1);
                AddressDraft empty = new AddressDraft();
                addresses.add(empty);
            } else if (addresses.isEmpty()) {
                AddressDraft empty = new AddressDraft();
                addresses.add(empty);
            }

            // Each non-null draft is copied into a new OrderAddress through its converting
            // constructor.
            for (AddressDraft address : addresses) {
                if (address == null) continue;
                result.add(new OrderAddress(address));
            }
        }

        return result;
    }

    /**
     * Fetches crew tracks for the current city around the device location and returns them in
     * reply order, keeping only the first of crews that Crew.equals judges equal.
     */
    private static List<Crew> requestCrewTracks() throws IOException {
        String phone = AuthProvider.getInstance().getStoredPhone();
        String cityId = CityRepository.getInstance().getCurrentCityId();

        // A zero or negative filter radius is sent as null rather than as a number.
        Double radius = CrewManager.getInstance().getFilterRadius() > 0
                ? CrewManager.getInstance().getFilterRadius()
                : null;
        String filter = CrewManager.getInstance().getFilterParam();

        // Without a known location both coordinates are sent as null.
        Location location = DistanceCalculator.getLocation(false);
        Response<JsonObject> response = ZenreNixApi.getInstance().getCrewTracks(
                cityId, phone, filter, radius,
                location != null ? location.getLongitude() : null,
                location != null ? location.getLatitude() : null);

        if (response != null && response.isSuccessful()) {
            try {
                JsonObject responseBody = response.body();
                if (responseBody == null) throw new IOException("response или response.body null");

                int code = responseBody.get("code").getAsInt();
                if (code == 0) {
                    JsonArray data = responseBody.get("data")
                            .getAsJsonObject()
                            .get("crews_tracks")
                            .getAsJsonArray();

                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();
                    Type type = new TypeToken<ArrayList<CrewResponse>>() {}.getType();
                    List<CrewResponse> crewResponseList = gson.fromJson(data, type);

                    // contains relies on Crew.equals and scans the list, so deduplication costs
                    // time quadratic in the track count.
                    List<Crew> crewList = new ArrayList<>();
                    Crew crew;
                    for (CrewResponse response1 : crewResponseList) {//добавляем все экипажы
                        crew = new Crew(response1);

                        if (!crewList.contains(crew)) {
                            crewList.add(crew);
                        }
                    }
                    // The track time is computed from a read-only view, while callers receive the
                    // mutable list itself.
                    List<Crew> unmodifiableList = Collections.unmodifiableList(crewList);
                    storeLastTrackTime(unmodifiableList);
                    return crewList;
                }
            } catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().log(e);
            }
        }
        // Reached when the call failed, the code was non-zero or parsing threw.
        throw new IOException("response или response.body null");
    }

    /**
     * Same request and parsing as requestCrewTracks, with an extra filter on crew state.
     */
    private static List<Crew> requestFilteredCrewTracks() throws IOException {
        String phone = AuthProvider.getInstance().getStoredPhone();
        String cityId = CityRepository.getInstance().getCurrentCityId();

        Double radius = CrewManager.getInstance().getFilterRadius() > 0
                ? CrewManager.getInstance().getFilterRadius()
                : null;
        String filter = CrewManager.getInstance().getFilterParam();

        Location location = DistanceCalculator.getLocation(false);
        Response<JsonObject> response = ZenreNixApi.getInstance().getCrewTracks(
                cityId, phone, filter, radius,
                location != null ? location.getLongitude() : null,
                location != null ? location.getLatitude() : null);

        if (response != null && response.isSuccessful()) {
            try {
                JsonObject responseBody = response.body();
                if (responseBody == null) throw new IOException("response или response.body null");

                int code = responseBody.get("code").getAsInt();
                if (code == 0) {
                    JsonArray data = responseBody.get("data")
                            .getAsJsonObject()
                            .get("crews_tracks")
                            .getAsJsonArray();

                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();
                    Type type = new TypeToken<ArrayList<CrewResponse>>() {}.getType();
                    List<CrewResponse> crewResponseList = gson.fromJson(data, type);

                    List<Crew> crewList = new ArrayList<>();
                    Crew crew;
                    // The show-all flag is read once per request, so a change takes effect on the
                    // next tick.
                    boolean isShowAllCrews = CrewManager.getInstance().isShowAllCrews();
                    for (CrewResponse response1 : crewResponseList) {//добавляем экипажы у которых свободное состояние
                        crew = new Crew(response1);

                        if (!crewList.contains(crew)) {
                            // With show-all off, three tracks in states free, busy, free give two
                            // crews; a duplicate is dropped before its state is checked.
                            if (isShowAllCrews || crew.getState().equals("free")) {
                                crewList.add(crew);
                            }
                        }
                    }
                    List<Crew> unmodifiableList = Collections.unmodifiableList(crewList);
                    storeLastTrackTime(unmodifiableList);
                    return crewList;
                }
            } catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().log(e);
            }
        }
        throw new IOException("response или response.body null");
    }

    /**
     * Scans each crew's route for its last point and keeps the smallest time seen, then hands it
     * to CrewManager in DateConverter format.
     */
    private static void storeLastTrackTime(final List<Crew> crewList) {
        // Сохраняем самое раннее из времён последних точек маршрутов экипажей
        if (crewList == null) return;
        Date lastTrackTime = null;
        RoutePoint point;
        Date trackTime;
        for (Crew crew : crewList) {
            // A null crew stops the scan, so crews after it are not considered.
            if (crew == null) break;
            Queue<RoutePoint> route = crew.getRoute();
            try {
                // The route Queue must be a LinkedList to read its tail; another implementation or
                // an empty route skips that crew via the catch below.
                point = ((LinkedList<RoutePoint>) route).getLast();

                if (point == null) break;
                trackTime = point.getTime();
            } catch (ClassCastException | NoSuchElementException e) {
                continue;
            }

            // For last points at 12:00:05 and 12:00:02 the value ends as 12:00:02, because a later
            // time never replaces an earlier one.
            if ((lastTrackTime == null) || (lastTrackTime.compareTo(trackTime) > 0)) {
                lastTrackTime = trackTime;
            }
        }

        // When no crew had a usable last point, the stored time in CrewManager is left unchanged.
        if (lastTrackTime != null) {
            CrewManager.getInstance().setLastTrackTime(DateConverter.format(lastTrackTime));
        }
    }

    /**
     * Blocking request for the driver's photo; the result is written into the crew's crewUid
     * field, as a file name, a marker or null.
     */
    public static void loadDriverPhoto(final Crew crew, int size) {
        String phone = AuthProvider.getInstance().getStoredPhone();
        String driverId = String.valueOf(crew.getDriverId());

        Response<JsonObject> response = ZenreNixApi.getInstance().getDriverPhoto(phone, driverId, size);

        if (response != null && response.isSuccessful()) {
            try {
                JsonObject responseBody = response.body();
                // An empty body clears crewUid instead of throwing, unlike the crew loaders.
                if (responseBody == null) {
                    crew.setCrewUid(null);
                    return;
                }

                int code = responseBody.get("code").getAsInt();
                if (code == 0) {
                    String photoFileName = responseBody.get("data")
                            .getAsJsonObject()
                            .get("driver_photo")
                            .getAsString();

                    // An empty or missing name falls through to the null assignment at the end.
                    if (!TextUtils.isEmpty(photoFileName)) {
                        crew.setCrewUid(photoFileName);
                        return;

                    }

                } else if (code == 119) {
                    // Code 119 stores a fixed marker string instead of null, letting callers tell
                    // "no photo exists" from a failed lookup.
                    crew.setCrewUid("No driver photo");
                    return;
                }

            } catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().log(e);
            }
        }

        // Every other outcome clears the field: HTTP failure, other codes, empty name or a logged
        // parse error.
        crew.setCrewUid(null);
    }

    /**
     * Blocking request for the car photo of the crew's id; the file name is written through
     * setSourceTime, and null is written on any failure.
     */
    public static void loadCarPhoto(final Crew crew, int width, int height) {
        String phone = AuthProvider.getInstance().getStoredPhone();
        String carId = String.valueOf(crew.getId());

        Response<JsonObject> response = ZenreNixApi.getInstance().getCarPhoto(phone, carId, width, height);

        if (response != null && response.isSuccessful()) {
            try {
                JsonObject responseBody = response.body();
                if (responseBody == null) {
                    // The cast selects the String overload of setSourceTime for the null argument.
                    crew.setSourceTime((String) null);
                    return;
                }

                int code = responseBody.get("code").getAsInt();
                if (code == 0) {
                    // Unlike the driver photo, no reply code has special handling here; every
                    // non-zero code leads to null.
                    String photoFileName = responseBody.get("data")
                            .getAsJsonObject()
                            .get("car_photo")
                            .getAsString();

                    if (!TextUtils.isEmpty(photoFileName)) {
                        crew.setSourceTime(photoFileName);
                        return;

                    }

                }

            } catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().log(e);
            }
        }

        crew.setSourceTime((String) null);
    }

    /**
     * Fixed 30 000 ms (30 s) period, starting with an immediate first request.
     */
    private static Publisher<List<Crew>> createCrewTrackFlow() throws Exception {
        return Flowable.interval(0, 30_000, TimeUnit.MILLISECONDS)
                .map(CrewLoader::fetchCrews);
    }

    /**
     * Same fixed 30-second timer, driven by the order-based request.
     */
    private static Publisher<List<Crew>> createCrewsByOrderFlow() throws Exception {
        return Flowable.interval(0, 30_000, TimeUnit.MILLISECONDS)
                .map(CrewLoader::fetchCrewsByOrder);
    }
}
