/*
 * Holds one remembered address with its coordinates, how often it was used and when, and a SHA-1
 * key built from title plus subtitle. That key links the parts of the class: both building
 * constructors recompute it, equals requires it to match, and hashCode uses only it. The natural
 * order ranks records by a score (uses divided by milliseconds since the last trip), highest
 * first. The nested comparator instead orders purely by trip date, newest first.
 */
package ru.zenrenix.taxophone.provider.address2;

import java.security.MessageDigest;
import java.util.Comparator;
import java.util.Date;

import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.utils.AddressCoords;
import ru.zenrenix.taxophone.utils.AddressLatLon;

/**
 * Comparable is raw, so compareTo accepts any Object and throws ClassCastException for anything
 * that is not a HistoryAddress.
 */
public class HistoryAddress implements Comparable, AddressCoords, AddressLatLon {
    private Integer id;
    private String title;
    private String subtitle;
    private String entrance;
    private double lat;
    private double lon;
    private String obtainedFrom;
    private int count;
    private Date lastTripDate;
    /**
     * Hex SHA-1 of title + subtitle; it serves as the lookup key for an existing history entry.
     */
    private String hash;

    public HistoryAddress() {
    }

    /**
     * The id stays null; a record built this way counts as one use, made right now.
     */
    public HistoryAddress(AddressDraft draft) {
        this.title = draft.getText();
        this.subtitle = draft.getAddress();
        this.entrance = draft.getEntrance();
        this.lat = draft.getLatitude();
        this.lon = draft.getLongitude();
        this.obtainedFrom = draft.getSource();

        this.count = 1;
        this.lastTripDate = new Date();
        this.hash = computeHash(title + subtitle);
    }

    /**
     * The id is not copied and the hash is recomputed rather than copied; lastTripDate refers to
     * the same Date instance as the source.
     */
    public HistoryAddress(HistoryAddress record) {
        this.title = record.getTitle();
        this.subtitle = record.getSubtitle();
        this.entrance = record.getEntrance();
        this.lat = record.getLatitude();
        this.lon = record.getLongitude();
        this.obtainedFrom = record.getObtainedFrom();

        this.count = record.getCount();
        this.lastTripDate = record.getLastTripDate();
        this.hash = computeHash(title + subtitle);
    }

    /**
     * If title or subtitle is null, string concatenation puts the text "null" into the input
     * rather than failing.
     */
    private String computeHash(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance ("SHA-1");
            md.update(str.getBytes("UTF-8"));
            byte[] sha1hash = md.digest();
            StringBuilder result = new StringBuilder();

            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so each
            // byte gives two zero-padded digits: byte 0x0a gives 266, "10a", then "0a".
            for (byte b : sha1hash)
                result.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));

            return result.toString();
        } catch (Exception e) {
            ErrorLogger.getInstance().log(e);
            // The error is only logged; the record is then left with a null hash.
            return null;
        }
    }

    /**
     * Example: count 3 with the last trip 1000 ms ago gives 0.003. A zero elapsed time yields
     * Infinity, or NaN when count is 0, under double division.
     */
    private double computeScore() {
        if (lastTripDate == null)
            return 0;

        //адреса, начиния с самых последних
        return (double) count / ((double) (new Date().getTime() - lastTripDate.getTime()));
    }

    /**
     * The sign is flipped so higher scores sort first.
     */
    public int compareByScore(HistoryAddress another) {
        return -Double.valueOf(computeScore()).compareTo(another.computeScore());
    }

    public Integer getId() {
        return id;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLastTripDate(Date lastTripDate) {
        this.lastTripDate = lastTripDate;
    }

    @Override
    public String getText() {
        return title;
    }

    public void setLon(double lon) { this.lon = lon; }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() { return subtitle; }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public String getEntrance() { return entrance; }

    public void setObtainedFrom(String obtainedFrom) { this.obtainedFrom = obtainedFrom; }

    public void setHash(String hash) {
        this.hash = hash;
    }

    @Override
    public int compareTo(Object o) {
        return compareByScore((HistoryAddress) o);
    }

    @Override
    public double getLatitude() {
        return lat;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Every compared field must be non-null on this side, so two distinct objects with a null
        // id or hash are never equal. lastTripDate is not compared.
        if (o == null || getClass() != o.getClass()) return false;

        HistoryAddress that = (HistoryAddress) o;

        boolean idEquals = id != null && id.equals(that.getId());
        boolean titleEquals = title != null && title.equals(that.getText());
        boolean subtitleEquals = subtitle != null && subtitle.equals(that.getSubtitle());
        boolean entranceEquals = entrance != null && entrance.equals(that.getEntrance());
        boolean latEquals = lat == that.getLat();
        boolean lonEquals = lon == that.getLon();
        boolean obtainedFromEquals = obtainedFrom != null && obtainedFrom.equals(that.getObtainedFrom());
        boolean countEquals = count == that.getCount();
        boolean hashEquals = hash != null && hash.equals(that.getHash());

        return idEquals && titleEquals && subtitleEquals && entranceEquals && latEquals && lonEquals && obtainedFromEquals && countEquals && hashEquals;
    }

    @Override
    public int hashCode() {
        // Equal objects must have equal hashes under equals, so hashing on hash alone keeps the
        // two methods consistent.
        return hash != null ? hash.hashCode() : 0;
    }

    @Override
    public double getLongitude() {
        return lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    @Override
    public boolean hasCoordinates() {
        // The point (0, 0) is treated as having no coordinates.
        return lat != 0 || lon != 0;
    }

    public String getObtainedFrom() {
        return obtainedFrom;
    }

    public int getCount() {
        return count;
    }

    public Date getLastTripDate() {
        return lastTripDate;
    }

    public String getHash() {
        return hash;
    }

    public static class TripDateComparator implements Comparator<HistoryAddress> {
        @Override
        public int compare(HistoryAddress o1, HistoryAddress o2) {
            // A null record or date counts as equal to anything, so such entries keep no defined
            // position.
            if (o1 == null || o2 == null || o1.lastTripDate == null || o2.lastTripDate == null)
                return 0;
            else
                return o2.lastTripDate.compareTo(o1.lastTripDate);
        }
    }
}
