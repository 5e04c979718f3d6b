package ru.zenrenix.taxophone.provider.response;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Response;

/**
 * Reads the "data" object of a server answer { "code": int, "data": {...} }.
 */
public class ResponseData {

    /**
     * Any answer other than a successful HTTP response with code 0 ends in IOException. A missing
     * or non-object "data" gives an empty object.
     */
    public static JsonObject read(Response<JsonObject> response) throws IOException {
        JsonObject body = response != null && response.isSuccessful() ? response.body() : null;
        if (body == null || !body.has("code")) {
            throw new IOException("no server answer");
        }
        int code = body.get("code").getAsInt();
        if (code != 0) {
            throw new IOException("server code " + code);
        }
        JsonElement data = body.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }
}
