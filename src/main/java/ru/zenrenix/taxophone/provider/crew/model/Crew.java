/*
 * Models one crew (driver and car) for display and tracking. It is built from a tracking response,
 * from current-order crew data, or by Gson from the annotated fields. The constructors pull shared
 * state from singletons: OrderRepository's current order supplies the destination for distance,
 * OrderProvider the default crew group and tariff, and CrewManager the track duration and the
 * rating switch. The response constructor trims the coordinate list into a route queue covering
 * the most recent stretch of time. The transient route and state fields are skipped by Java
 * serialization.
 */
package ru.zenrenix.taxophone.provider.crew.model;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewType;
import ru.zenrenix.taxophone.provider.crewtype.model.EmptyOrderItem;
import ru.zenrenix.taxophone.provider.crew.CrewManager;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.provider.order.model.current.crew.CrewData;
import ru.zenrenix.taxophone.utils.AddressCoords;
import ru.zenrenix.taxophone.utils.AddressLatLon;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.utils.TextFormatter;
import ru.zenrenix.taxophone.view.view.HorizontalSwipeStackView;

public class Crew implements Serializable, AddressLatLon, AddressCoords, HorizontalSwipeStackView.Identifiable {

    /**
     * The icons are built once when the class loads. Indices 0 to 3 serve economy, business,
     * comfort (family icon) and cargo (freight icon).
     */
    private static final Drawable driverIcon = DrawableLoader.getTintedDrawable(R.drawable.ic_driver, R.color.accent);
    private static final Drawable[] classIcons = new Drawable[4];

    static {
        classIcons[0] = DrawableLoader.getTintedDrawable(R.drawable.icon_economy_class_active, R.color.accent);
        classIcons[1] = DrawableLoader.getTintedDrawable(R.drawable.icon_business_class_active, R.color.accent);
        classIcons[2] = DrawableLoader.getTintedDrawable(R.drawable.icon_family_class_active, R.color.accent);
        classIcons[3] = DrawableLoader.getTintedDrawable(R.drawable.icon_freight_class_active, R.color.accent);
    }

    private String crewUid;
    private transient Queue<RoutePoint> route;
    @Expose(serialize = true, deserialize = true)
    @SerializedName(value = "distance")
    private double distance;
    @Expose(serialize = true, deserialize = true)
    @SerializedName(value = "crew_id")
    private int crewId;
    @Expose(serialize = true, deserialize = true)
    @SerializedName(value = "driver_id")
    private int driverId;
    private int crewGroupId;
    @Expose(serialize = true, deserialize = true)
    @SerializedName(value = "platform_crew_id")
    private String platformCrewId;
    @Expose(serialize = true, deserialize = true)
    @SerializedName(value = "rating")
    private double rating;
    @Expose(serialize = true, deserialize = true)
    @SerializedName(value = "favourite_kind")
    private String favouriteKind = "usual";
    @Expose(serialize = true, deserialize = true)
    @SerializedName(value = "driver_name")
    private String driverName;
    @Expose(serialize = true, deserialize = true)
    @SerializedName(value = "car_model")
    private String carModel;
    @Expose(serialize = true, deserialize = true)
    @SerializedName(value = "car_mark")
    private String carMark;
    @Expose(serialize = true, deserialize = true)
    @SerializedName(value = "car_color")
    private String carColor;
    @Expose(serialize = true, deserialize = true)
    @SerializedName(value = "car_number")
    private String carNumber;
    @Expose(serialize = true, deserialize = true)
    @SerializedName(value = "lat")
    private double latitude;
    @Expose(serialize = true, deserialize = true)
    @SerializedName(value = "lon")
    private double longitude;
    @Expose(serialize = true, deserialize = true)
    @SerializedName(value = "driver_phone")
    private String driverPhone = "";
    @Expose(serialize = true, deserialize = true)
    @SerializedName(value = "source_time_min")
    private int sourceTimeMin;
    private String sourceTime;
    /**
     * Defaults to on_order, so isTracking is true until a constructor or setState replaces it.
     */
    private transient String state = "on_order";

    public Crew() {
    }

    /**
     * Coordinates are read before calculateDistance, which depends on latitude and longitude. The
     * last list element is taken as the current position. buildRoute later reverses the same list
     * in place, so it must run after that read.
     */
    public Crew(CrewResponse crewResponse) {
        crewId = crewResponse.getCrewId();
        state = crewResponse.getState();
        List<RoutePoint> coords = crewResponse.getCoords();
        if (coords != null && !coords.isEmpty()) {
            RoutePoint routePoint = coords.get(coords.size() - 1);
            if (routePoint != null) {
                latitude = routePoint.getLatitude();
                longitude = routePoint.getLongitude();
                distance = calculateDistance();
            }
        }
        driverId = crewResponse.getDriverId();
        applyCrewGroup(crewResponse);
        // The track duration is narrowed to int and becomes the limit for the summed gaps between
        // points.
        buildRoute(crewResponse, (int) CrewManager.getInstance().getTrackDuration());
    }

    public Crew(CrewData crewData) {
        // A null source leaves every field at its default, including favouriteKind "usual" and
        // state "on_order".
        if (crewData == null)
            return;
        crewId = (int) crewData.getCrewId();
        latitude = crewData.getLatitude();
        longitude = crewData.getLongitude();
        rating = crewData.getRating();
        favouriteKind = normalizeFavouriteKind(crewData);
        // Runs after latitude and longitude are set, because calculateDistance reads them.
        distance = calculateDistance();
        carColor = crewData.getCarColor();
        carMark = crewData.getCarMark();
        carModel = crewData.getCarModel();
        carNumber = crewData.getCarNumber();
        driverName = crewData.getDriverName();
        driverPhone = crewData.getDriverPhone();
        platformCrewId = crewData.getPlatformCrewId();
        driverId = crewData.getDriverId();
    }

    /**
     * Returns 0 when there is no current order, the order has no last address, or any of the four
     * coordinates is exactly 0. Otherwise it measures from the crew's position to the order's last
     * address using TextFormatter.getDistance.
     */
    private double calculateDistance() {
        Order currentOrder = OrderRepository.getInstance().getCurrentOrder();

        if (currentOrder == null)
            return 0;

        OrderAddress destinationAddress = currentOrder.getLastAddress();
        if (latitude == 0 || longitude == 0 || destinationAddress == null || destinationAddress.getLatitude() == 0 || destinationAddress.getLongitude() == 0)
            return 0;

        return TextFormatter.getDistance(latitude, longitude, destinationAddress.getLatitude(), destinationAddress.getLongitude());
    }

    public static Drawable getTariffIcon(CrewType selectedTariff) {
        // A null tariff or an EmptyOrderItem falls back to the economy icon.
        if (selectedTariff == null || selectedTariff instanceof EmptyOrderItem) {
            return classIcons[0];
        }

        String chosenClass = selectedTariff.getCrewClass();
        // Switching on a String throws NullPointerException when it is null, so getCrewClass must
        // return a value here. Any unlisted class gets the economy icon.
        switch (chosenClass) {
            case "economy":
                return classIcons[0];
            case "business":
                return classIcons[1];
            case "comfort":
                return classIcons[2];
            case "cargo":
                return classIcons[3];
            default:
                return classIcons[0];
        }
    }

    /**
     * Only favourite and black pass through. Null and every other value, for example "vip", become
     * usual.
     */
    private String normalizeFavouriteKind(CrewData crewData) {
        if (crewData == null || crewData.getFavouriteKind() == null) {
            return "usual";
        }
        switch (crewData.getFavouriteKind()) {
            case "favourite":
                return "favourite";
            case "black":
                return "black";
            case "usual":
            default:
                return "usual";
        }
    }

    private void applyCrewGroup(CrewResponse crewResponse) {
        // A crew group id of 0 is treated as unset and replaced by the provider's default.
        if (crewResponse != null && crewResponse.getCrewGroupId() != 0)
            this.crewGroupId = crewResponse.getCrewGroupId();
        else
            this.crewGroupId = OrderProvider.getInstance().getDefaultCrewGroupId();
    }

    // Walks from the newest point back, keeping points while the summed time span stays within the limit
    private void buildRoute(CrewResponse crewResponse, int parsedSourceTimeMin) {
        Queue<RoutePoint> routeQueue;
        List<RoutePoint> points = crewResponse.getCoords();
        List<RoutePoint> tempPoints = new ArrayList<>();
        if (points != null) {
            // After reversing, index 0 holds the point the constructor used as the current
            // position.
            Collections.reverse(points);

            long minuteTime = 0;
            int pointsCount = points.size();
            try {
                for (int i = 0; i < pointsCount; i++) {
                    RoutePoint point1 = points.get(i);
                    // On the last index, i + 1 is past the end, so get throws and control jumps to
                    // the catch below.
                    RoutePoint point2 = points.get(i + 1);
                    // Each step adds the millisecond gap between a point and the older one after
                    // it, as returned by Date.getTime.
                    minuteTime += point1.getDate().getTime() - point2.getDate().getTime();
                    if (minuteTime <= parsedSourceTimeMin) {
                        tempPoints.add(point1);
                    } else {
                        // The point that pushes the sum over the limit is still kept. For example,
                        // with gaps 10 and 20 and a limit of 25, the sum goes 10 then 30, so two
                        // points are kept and the loop stops.
                        tempPoints.add(point1);
                        break;
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // This is reached only when every earlier point was within the limit.
                // tempPoints.size() then equals the last index, so the final point is added. With
                // three points, p0 and p1 are kept, get(3) throws, and points.get(2) is appended.
                // A one-point list yields just that point.
                tempPoints.add(points.get(tempPoints.size()));
            }

            if (!tempPoints.isEmpty()) {
                // Restores oldest-first order, so the head of the queue is the oldest kept point.
                Collections.reverse(tempPoints);
                routeQueue = new LinkedList<>(tempPoints);
            } else {
                routeQueue = new LinkedList<>();
            }

            // When coords is null, route stays unset and getRoute supplies an empty queue.
            this.route = routeQueue;
        }
    }

    public static Drawable getCurrentTariffIcon() {
        int currentTariffId;
        CrewType currentTariff;
        // With an order, the icon follows the order's crew group; without one, it follows the
        // default crew type.
        Order order = OrderRepository.getInstance().getCurrentOrder();
        if (order != null) {
            currentTariffId = order.getCrewGroupId();
            currentTariff = OrderProvider.getInstance().getCrewType(currentTariffId);
        } else {
            currentTariff = OrderProvider.getInstance().getDefaultCrewType();
        }

        return getTariffIcon(currentTariff);
    }

    public static Drawable getDriverIcon() {
        return driverIcon;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setSourceTime(String sourceTime) {
        this.sourceTime = sourceTime;
    }

    public void setRoute(Queue<RoutePoint> route) {
        this.route = route;
    }

    @Override
    public String getText() {
        // Joins colour, mark and model with spaces before formatting.
        return TextFormatter.formatText(carColor + " " + carMark + " " + carModel);
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setFavouriteKind(String favouriteKind) {
        this.favouriteKind = favouriteKind;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public void setCrewUid(String crewUid) {
        this.crewUid = crewUid;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality looks only at crewId, matching hashCode, so two crews with the same id are
        // interchangeable in sets and maps.
        return obj instanceof Crew && crewId == ((Crew) obj).getId();
    }

    @Override
    public int hashCode() {
        return crewId;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public int getId() {
        return crewId;
    }

    @Override
    public boolean hasCoordinates() {
        // One non-zero coordinate is enough; a crew at exactly 0,0 counts as having no position.
        return getLatitude() != 0 || getLongitude() != 0;
    }

    public double getDistance() {
        // A stored distance of 0 or less is recomputed on every call and is never written back.
        return distance > 0 ? distance : calculateDistance();
    }

    public String getCarMarkAndModel() {
        return TextFormatter.formatText(carMark + " " + carModel);
    }

    public String getRatingText() {
        return TextFormatter.formatRating(rating);
    }

    public double getRating() {
        return rating;
    }

    public boolean isFavourite() {
        return "favourite".equals(favouriteKind);
    }

    public boolean isRatingEnabled() {
        // Needs both the global switch and a non-zero rating.
        return CrewManager.getInstance().isRatingEnabled() && rating != 0;
    }

    public String getFavouriteKind() {
        return favouriteKind;
    }

    public String getPlatformCrewId() {
        // Never returns null, which spares callers a check.
        return platformCrewId != null ? platformCrewId : "";
    }

    public String getState() {
        return state;
    }

    /**
     * A crew on an order has its track followed.
     */
    public boolean isTracking() {
        return "on_order".equals(state);
    }

    public int getSourceHours() {
        // sourceTimeMin is only filled by Gson. For example, 135 gives 2 hours here and 15 minutes
        // from getSourceMinutes.
        return sourceTimeMin / 60;
    }

    public int getSourceMinutes() {
        return sourceTimeMin % 60;
    }

    @Override
    public String toString() {
        return " Crew id: " + crewId + ",  crewGroupId: " + crewGroupId + ",  mark: " + carMark + ",  model: " + carModel + ",  color: " + carColor + ",  number: " + carNumber;
    }

    /**
     * Returns null for a null or empty name. Splits on single spaces and keeps at most the first
     * three parts, so "A B C D" gives A, B, C.
     */
    public String[] getDriverNameParts() {
        if (TextUtils.isEmpty(driverName)) {
            return null;
        }
        String[] nameParts = driverName.split(" ");
        if (nameParts.length > 3) {
            String[] result = new String[3];
            System.arraycopy(nameParts, 0, result, 0, result.length);
            return result;
        }
        return nameParts;
    }

    public String getCarColor() {
        return TextFormatter.formatText(carColor);
    }

    public int getDriverId() {
        return driverId;
    }

    public String getCrewUid() {
        return crewUid;
    }

    public Queue<RoutePoint> getRoute() {
        // Never returns null; an unset route yields a fresh empty queue.
        return route == null ? new LinkedList<>() : route;
    }
}
