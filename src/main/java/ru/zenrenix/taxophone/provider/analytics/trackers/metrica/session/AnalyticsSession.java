/*
 * Holds the process-wide analytics switch and the city and VTM parameters added to each event, as
 * a lazily created singleton.
 */
package ru.zenrenix.taxophone.provider.analytics.trackers.metrica.session;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsSession {

    /**
     * Volatile for the double-checked locking in getInstance. reset nulls it, so the next
     * getInstance builds an instance with enabled false and no parameters.
     */
    private static volatile AnalyticsSession instance;

    private Map<String, Object> commonParams;
    private boolean enabled;

    public static AnalyticsSession getInstance() {
        if (instance == null) {
            synchronized (AnalyticsSession.class) {
                if (instance == null) {
                    instance = new AnalyticsSession();
                }
            }
        }
        return instance;
    }

    /**
     * This replaces the map instead of editing it, so a map already handed out keeps its old
     * values.
     */
    public void setSessionInfo(String city, String vtm) {
        commonParams = new HashMap<>();
        commonParams.put("city", city);
        commonParams.put("VTM", vtm);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the stored map itself. Before setSessionInfo, it returns a new map with a single
     * space for both city and VTM.
     */
    public Map<String, Object> getCommonParams() {
        Map<String, Object> params = commonParams;
        if (params == null) {
            params = new HashMap<>();
            params.put("city", " ");
            params.put("VTM", " ");
        }
        return params;
    }

    public void reset() {
        instance = null;
    }
}
