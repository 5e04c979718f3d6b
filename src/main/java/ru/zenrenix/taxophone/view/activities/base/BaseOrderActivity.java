package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.location.Location;
import android.view.View;

import androidx.annotation.LayoutRes;

import ru.zenrenix.taxophone.provider.location.LocationPreferences;
import ru.zenrenix.taxophone.provider.location.callback.LocationUpdateCallback;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.settings.AppSettings;

/**
 * Layout and location helpers of the order screens.
 */
@SuppressLint("Registered")
public class BaseOrderActivity extends ResumeTrackingActivity
{
    /**
     * The drawer button, known once setContentLayout has run.
     */
    protected View menuButton;

    /**
     * Puts the layout beside the drawer; the company logo opens the drawer.
     */
    protected void setContentLayout(@LayoutRes int contentLayout)
    {
        initActivity(contentLayout);
        menuButton = logoView;
    }

    protected boolean isCallCenterMode()
    {
        return OrderRepository.getInstance().isCallCenterMode();
    }

    /**
     * One fix for the callback, without asking for the permission first.
     */
    protected void requestLocationOnce(LocationUpdateCallback callback, boolean forceAsk)
    {
        startLocationTracking(callback, forceAsk);
    }

    /**
     * One fix for the callback, asking for the location permission first.
     */
    protected void startLocationUpdates(LocationUpdateCallback callback, boolean forceAsk)
    {
        subscribeLocationUpdates(callback, forceAsk);
    }

    /**
     * The given position becomes the stored last location that the map and searches read.
     */
    protected void updateCurrentLocation(Location location)
    {
        LocationPreferences.getInstance().saveLocation(location);
    }

    /**
     * Applies the client position fixed by the customization. Callers check that it is set.
     */
    protected void setupCustomization()
    {
        updateCurrentLocation(AppSettings.getInstance().getLocationOverride().getLocation());
    }
}
