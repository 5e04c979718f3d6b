/*
 * Holds a driver id and the raw JSON profile, reading typed fields from the JSON on demand. Each
 * getter swallows a missing key or a wrong type and returns a default instead: null, 0, false or
 * an empty list. getWorkStatus combines getInt with WorkStatus.fromCode, so a missing
 * "work_status" reads as 0 and maps to Ok.
 */
package ru.zenrenix.taxophone.provider.driver.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.address.model.AddressMapper;

public class DriverProfile extends AddressMapper {
    private long driverId;
    private JsonObject data;

    public DriverProfile(long driverId, JsonObject data) {
        this.driverId = driverId;
        this.data = data;
    }

    /**
     * For a missing key, data.get returns null and the next call throws NullPointerException; that
     * exception is caught here and in every getter below.
     */
    public String getString(String key) {
        try {
            return data.get(key).getAsString();
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            return null;
        }
    }

    /**
     * NumberFormatException is also caught here, for a string value that is not a number.
     */
    public double getDouble(String key) {
        try {
            return data.get(key).getAsDouble();
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
            return 0d;
        }
    }


    public int getInt(String key) {
        try {
            return data.get(key).getAsInt();
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
            return 0;
        }
    }


    public long getDriverId() {
        return driverId;
    }

    public long getLong(String key) {
        try {
            return data.get(key).getAsLong();
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
            return 0;
        }
    }

    public JsonObject getData() {
        return data;
    }

    public boolean getBoolean(String key) {
        try {
            return data.get(key).getAsBoolean();
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            return false;
        }
    }

    /**
     * A failing element stops the loop but keeps what was already added: ["a", {}, "b"] gives
     * ["a"], because getAsString throws on the object.
     */
    public ArrayList<String> getStringList(String key) {
        ArrayList<String> stringList = new ArrayList<>();
        try {
            for (JsonElement element : data.get(key).getAsJsonArray()) {
                stringList.add(element.getAsString());
            }
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            // nothing to do, just return empty list
        }
        return stringList;
    }

    /**
     * Each element must be an object with a "src" string; the first element that is not ends the
     * loop, keeping the URLs gathered before it.
     */
    public ArrayList<String> getSourceUrls(String key) {
        ArrayList<String> urlList = new ArrayList<>();
        try {
            for (JsonElement element : data.get(key).getAsJsonArray()) {
                JsonObject valueObj = element.getAsJsonObject();
                urlList.add(valueObj.get("src").getAsString());
            }
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            // nothing to do, just return empty list
        }
        return urlList;
    }

    public enum WorkStatus {
        Unknown(-1),
        Ok(0),
        TemorarilyUnavailable(1),
        ServiceClosed(2),
        ServiceClosedForNonpayment(3),
        ServiceAbandonedApplication(4),
        Count(5);

        /**
         * fromCode compares incoming codes against this value.
         */
        private final int code;

        WorkStatus(int code) {
            this.code = code;
        }

        /**
         * Codes not listed fall back to Ok, not Unknown: fromCode(7) returns Ok, while
         * fromCode(-1) returns Unknown and fromCode(5) returns Count.
         */
        public static WorkStatus fromCode(int code) {
            for (WorkStatus status : WorkStatus.values()) {
                if (status.getCode() == code) {
                    return status;
                }
            }
            return Ok;
        }

        public int getCode() {
            return code;
        }
    }

    public DriverProfile.WorkStatus getWorkStatus() {
        int statusCode = getInt("work_status");
        return WorkStatus.fromCode(statusCode);
    }
}
