package ru.zenrenix.taxophone;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test support: the device's location as Google Play services gives it, which the host (Robolectric) lacks. The app's location
 * clients find location turned on, and each request for updates gets the device's position as one fix (none while it has none).
 * A test class takes it with {@code @Config(shadows = DeviceLocation.class)} and sets the position.
 */
@Implements(LocationServices.class)
public class DeviceLocation {
    /** Where the device is; null while it has no fix. */
    public static Location position;

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return client(FusedLocationProviderClient.class);
    }

    @Implementation
    protected static SettingsClient getSettingsClient(Activity activity) {
        return client(SettingsClient.class);
    }

    private static <T> T client(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "checkLocationSettings":
                    return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null)));
                case "requestLocationUpdates":
                    Location fix = position;
                    if (fix != null && args[1] instanceof LocationCallback callback) {
                        new Handler(args[2] != null ? (Looper) args[2] : Looper.getMainLooper())
                                .post(() -> callback.onLocationResult(LocationResult.create(Collections.singletonList(new Location(fix)))));
                    }
                    return Tasks.forResult(null);
                case "removeLocationUpdates":
                    return Tasks.forResult(null);
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        }));
    }
}
