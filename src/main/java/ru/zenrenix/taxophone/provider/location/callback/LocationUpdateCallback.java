package ru.zenrenix.taxophone.provider.location.callback;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

/**
 * The callback registered with the location client. It hands every result on to the callback it
 * wraps, so one registration can serve a callback that is swapped or shared.
 */
public class LocationUpdateCallback extends LocationCallback {
    private final LocationCallback delegate;

    public LocationUpdateCallback(LocationCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onLocationResult(LocationResult result) {
        delegate.onLocationResult(result);
    }
}
