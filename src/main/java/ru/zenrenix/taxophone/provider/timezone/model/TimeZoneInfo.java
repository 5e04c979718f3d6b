/*
 * Holds a zone name and its UTC offset in minutes, and maps Gson's "timezone" and "utc_offset"
 * keys. Equality, hash code and ordering use only the offset, so two zones with different names
 * but the same offset are equal and sort together.
 */
package ru.zenrenix.taxophone.provider.timezone.model;

import com.google.gson.annotations.SerializedName;

public class TimeZoneInfo implements Comparable {

    /**
     * Null when built with the offset-only constructor.
     */
    @SerializedName("timezone")
    private String name;
    @SerializedName("utc_offset")
    private int offsetMinutes;

    public TimeZoneInfo(int offset) {
        this.offsetMinutes = offset;
    }

    public TimeZoneInfo(String name, int offset) {
        this.name = name;
        this.offsetMinutes = offset;
    }

    public int compareOffset(TimeZoneInfo other) {
        if (this.offsetMinutes > other.getOffset()) {
            return 1;
        } else if (other.getOffset() > offsetMinutes) {
            return -1;
        } else {
            return 0;
        }
    }

    public String getName() {
        return name;
    }

    public int getOffset() {
        return offsetMinutes;
    }

    @Override
    public int compareTo(Object o) {
        // Passing anything that is not a TimeZoneInfo fails the cast with ClassCastException.
        return compareOffset((TimeZoneInfo) o);
    }

    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof TimeZoneInfo)) {
            return false;
        }

        return ((TimeZoneInfo) obj).offsetMinutes == this.offsetMinutes;
    }

    @Override
    public int hashCode() {
        return offsetMinutes;
    }

    @Override
    public String toString() {
        return "TimeZone: " + name + " offset: " + offsetMinutes;
    }

}
