/*
 * Switches AppMetrica reporting on for a VTM item's settings and forwards the session city and VTM
 * names to the shared AnalyticsSession.
 */
package ru.zenrenix.taxophone.provider.analytics.trackers.metrica;

import android.app.Application;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.analytics.trackers.metrica.session.AnalyticsSession;
import ru.zenrenix.taxophone.provider.vtm.model.VtmItem;

public class MetricaInitializer {

    public static void setSessionInfo(String city, String vtm) {
        AnalyticsSession.getInstance().setSessionInfo(city, vtm);
    }

    /**
     * Resetting first means any call ends with a disabled, empty session unless every check
     * passes. A null item, missing settings, a disabled flag or a null API key each return before
     * the SDK is touched. City and VTM set earlier are dropped too, so setSessionInfo has to
     * follow this call. The enabled flag is set last, after activation and activity auto-tracking.
     */
    public static void initialize(VtmItem vtmItem) {
        AnalyticsSession.getInstance().reset();
        if (vtmItem == null) {
            return;
        }
        if (vtmItem.getAppMetricaSettings() == null) {
            return;
        }
        if (!vtmItem.getAppMetricaSettings().isEnabled() || vtmItem.getAppMetricaSettings().getApiKey() == null) {
            return;
        }
        // Creating an extended library configuration.
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(vtmItem.getAppMetricaSettings().getApiKey()).build();
        // Initializing the AppMetrica SDK.
        YandexMetrica.activate(TaxophoneApplication.getAppContext(), config);

        // Automatic tracking of user activity.
        YandexMetrica.enableActivityAutoTracking((Application) TaxophoneApplication.getAppContext());

        AnalyticsSession.getInstance().setEnabled(true);
    }
}
