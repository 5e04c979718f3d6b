package ru.zenrenix.taxophone.provider.crew.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import ru.zenrenix.taxophone.utils.DateConverter;

/**
 * One point of a crew track ("coords" item: lat, lon, time in server format, optional direction
 * in degrees). It also carries the state of the marker animation that leaves this point: how long
 * the leg lasts, where the marker is now and when the leg started.
 */
public class RoutePoint implements Serializable {

    private static final long DEFAULT_DURATION = 1000;

    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    @SerializedName("time")
    private String time;
    @SerializedName("direction")
    private float direction = -1;

    private long duration;
    private long remainingDuration;
    private long startTime;
    private transient LatLng position;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Null when the point has no time or it does not parse.
     */
    public Date getTime() {
        try {
            return time != null ? DateConverter.parse(time) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public Date getDate() {
        return getTime();
    }

    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        Date date = getTime();
        if (date != null) {
            calendar.setTime(date);
        }
        return calendar;
    }

    public Calendar getTimestamp() {
        return getCalendar();
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDefaultDuration() {
        return DEFAULT_DURATION;
    }

    public long getRemainingDuration() {
        return remainingDuration;
    }

    public void setRemainingDuration(long remainingDuration) {
        this.remainingDuration = remainingDuration;
    }

    public void setRemainingTime(long remainingTime) {
        setRemainingDuration(remainingTime);
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getAnimationStartTime() {
        return getStartTime();
    }

    public void setAnimationStartTime(long startTime) {
        setStartTime(startTime);
    }

    /**
     * The animated position, or the point's own coordinates before the animation moved it.
     */
    public LatLng getLatLng() {
        return position != null ? position : new LatLng(latitude, longitude);
    }

    public void setLatLng(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return getLatLng();
    }

    public void setPosition(LatLng position) {
        setLatLng(position);
    }

    /**
     * The direction stored with the target point, or -1 when it has none.
     */
    public float getBearingTo(RoutePoint target) {
        return target != null && target.direction >= 0 ? target.direction : -1;
    }

    public boolean isValid() {
        return (latitude != 0 || longitude != 0) && getTime() != null;
    }

    public boolean isAnimatable() {
        return isValid();
    }

    public boolean isSameLocation(RoutePoint other) {
        return other != null && getLatLng().equals(other.getLatLng());
    }

    public boolean hasSamePosition(RoutePoint other) {
        return isSameLocation(other);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RoutePoint)) {
            return false;
        }
        RoutePoint other = (RoutePoint) obj;
        return latitude == other.latitude && longitude == other.longitude
                && (time == null ? other.time == null : time.equals(other.time));
    }

    @Override
    public int hashCode() {
        return Double.valueOf(latitude).hashCode() * 31 + Double.valueOf(longitude).hashCode() + (time != null ? time.hashCode() : 0);
    }
}
