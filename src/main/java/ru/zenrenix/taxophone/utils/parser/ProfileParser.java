package ru.zenrenix.taxophone.utils.parser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ru.zenrenix.taxophone.provider.driver.model.DriverProfile;

/**
 * Builds the customization of a taxi service from the server answer {"code": 0, "data": {...}}.
 * "data.driver_id" is the customization's id, which the service list gives with the service;
 * without it the id is 0.
 */
public class ProfileParser {

    public DriverProfile parse(JsonObject response) {
        JsonObject data = response.get("data").getAsJsonObject();
        JsonElement driverId = data.get("driver_id");
        return new DriverProfile(driverId != null && !driverId.isJsonNull() ? driverId.getAsLong() : 0, data);
    }
}
