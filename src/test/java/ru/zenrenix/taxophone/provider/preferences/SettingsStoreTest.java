/*
 * Checks stored settings through the classes that read and write them: the app id, the set of
 * order ids awaiting a completion screen, what signing out clears and what it keeps, the saved
 * location fix, and the driver profile stored as JSON. None of the tests starts the app first.
 */
package ru.zenrenix.taxophone.provider.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.appid.AppIdProvider;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.auth.internal.storage.AuthPreferences;
import ru.zenrenix.taxophone.provider.driver.model.DriverProfile;
import ru.zenrenix.taxophone.provider.location.LocationPreferences;
import ru.zenrenix.taxophone.provider.order.settings.OrderTrackingStorage;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.provider.storage.DriverProfileStorage;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Test
    public void idsAndTrackedOrdersStayAsTheirReadersExpect() {
        String appId = AppIdProvider.getAppId();
        // Parsing the id and printing it back must give the same string, so the id must be a UUID
        // in its canonical lower-case form. A second read must then return the same id.
        assertEquals(appId, UUID.fromString(appId).toString());
        assertEquals(appId, AppIdProvider.getAppId());

        assertTrue(SettingsStore.getStringSet("untracked_order_ids").isEmpty());
        OrderTrackingStorage.addNeedToShowCompletionOrder(1001);
        OrderTrackingStorage.addNeedToShowCompletionOrder(1002);
        // The set is read before the later changes. The assertion on it below shows that later
        // adds and removes do not alter a set that was already returned, and adding 1002 twice
        // leaves a single entry.
        Set<String> read = OrderTrackingStorage.getNeedToShowCompletionOrderIds();
        OrderTrackingStorage.addNeedToShowCompletionOrder(1002);
        OrderTrackingStorage.removeNeedToShowCompletionOrder(1001);
        assertEquals(new HashSet<>(Arrays.asList("1001", "1002")), read);
        assertEquals(new HashSet<>(Arrays.asList("1002")), OrderTrackingStorage.getNeedToShowCompletionOrderIds());
    }

    @Test
    public void signOutAndForgottenFixesLeaveWhatCallersStillNeed() {
        // These three values are written straight into AuthPreferences, so hasPhone and
        // isFirstStart are checked against stored state alone.
        AuthPreferences.setAuthToken("token");
        AuthPreferences.setLogin("+79005550033");
        AuthPreferences.saveAttemptMarker(3);
        AuthProvider auth = AuthProvider.getInstance();
        assertTrue(auth.hasPhone());
        assertFalse(auth.isFirstStart());
        // clearCredentials removes the phone and makes the app count as a first start again, but
        // the attempt marker must survive, as the assertion after it requires.
        auth.clearCredentials();
        assertFalse(auth.hasPhone());
        assertTrue(auth.isFirstStart());
        assertEquals(3, AuthPreferences.getSavedAttemptMarker());
        // No code was ever asked for: no cooldown is running.
        assertFalse(auth.isBlocked());
        assertEquals("", auth.getResendRemainingText());

        Location fix = new Location("fused");
        fix.setLatitude(56.3003);
        fix.setLongitude(38.0985);
        // hasSavedPosition reflects the last saved fix, and saving null clears it instead of
        // failing.
        LocationPreferences.getInstance().saveLocation(fix);
        assertTrue(AppSettings.getInstance().hasSavedPosition());
        assertEquals(38.0985, LocationPreferences.getInstance().getLocation().getLongitude(), 1e-9);
        LocationPreferences.getInstance().saveLocation(null);
        assertFalse(AppSettings.getInstance().hasSavedPosition());
    }

    @Test
    public void damagedSavedCustomizationReadsAsNone() {
        JsonObject data = new JsonObject();
        data.addProperty("phone_mask", "+7 (###) ###-##-##");
        DriverProfileStorage.getInstance().saveProfile(new DriverProfile(1, data));
        assertEquals("+7 (###) ###-##-##", DriverProfileStorage.getInstance().loadProfile().getString("phone_mask"));
        // The stored JSON is cut off right after a key, and loadProfile must return null for it
        // rather than throw.
        SettingsStore.putString("driver_profile_data", "{\"phone_mask\":");
        assertNull(DriverProfileStorage.getInstance().loadProfile());
    }

    @Test
    public void customizationValuesOfAnotherKindReadAsTheFallback() {
        JsonObject data = new JsonObject();
        // A JSON null read as a string gives null, and an object read as an int gives 0.
        data.add("phone_mask", JsonNull.INSTANCE);
        data.add("privacy_version", new JsonObject());
        DriverProfile profile = new DriverProfile(1, data);
        assertNull(profile.getString("phone_mask"));
        assertEquals(0, profile.getInt("privacy_version"));
    }
}
