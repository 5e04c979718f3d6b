/*
 * Fetches the driver profile from the server and parses it. It throws IOException unless the
 * response is present, successful, has a body and carries a "code" field of 0.
 */
package ru.zenrenix.taxophone.provider.driver.cache;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.driver.model.DriverProfile;
import ru.zenrenix.taxophone.utils.parser.ProfileParser;

public class DriverProfileLoader {

    public static DriverProfile loadProfile() throws JsonParseException, IllegalStateException, IOException {
        DriverProfile profile;

        retrofit2.Response<JsonObject> resp = ZenreNixApi.getInstance().getProfile();

        if (resp != null && resp.body() != null && resp.isSuccessful()) {
            JsonObject jsonObject = resp.body();

            // Any nonzero code, such as 1, ends in the same IOException as a failed request.
            if (jsonObject.get("code").getAsInt() == 0) {

                ProfileParser parser = new ProfileParser();
                profile = parser.parse(jsonObject);

                return profile;
            }
        }

        throw new IOException();
    }
}
