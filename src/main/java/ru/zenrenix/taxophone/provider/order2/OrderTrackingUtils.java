/*
 * Helpers for tracking a crew's route on the map. One merges newly received route points into an
 * existing crew queue and rescales their durations. One clamps an event timestamp to no more than
 * a minute in the past. The scaling step is also public and is run on the merged queue with a
 * fixed target total of 10000.
 */
package ru.zenrenix.taxophone.provider.order2;

import java.util.Date;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.provider.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.provider.crew.model.CrewResponse;
import ru.zenrenix.taxophone.provider.crew.model.RoutePoint;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.utils.DateConverter;

public class OrderTrackingUtils {

    /**
     * Сложить очередь точек первого заказа с точками маршрута второго заказа
     * и присвоить результат экипажу второго заказа.
     *
     * @param trackingOrder заказ, очередь точек экипажа которого дополняется.
     * @param updateOrder заказ, точки маршрута которого добавляются в очередь.
     */
    public static void mergeTrackingQueues(Order trackingOrder, Order updateOrder) {
        if (trackingOrder == null) {
            return;
        }

        if (updateOrder == null) {
            return;
        }

        Crew trackingCrew = trackingOrder.getCrew();
        if (trackingCrew == null || !trackingCrew.isTracking()) {
            return;
        }

        Crew updateCrew = updateOrder.getCrew();
        if (updateCrew == null || !updateCrew.isTracking()) {
            return;
        }

        CrewResponse crewResponse = updateOrder.getCrewResponse();

        Queue<RoutePoint> trackingQueue = trackingCrew.getRoute();

        if (crewResponse != null) {
            List<RoutePoint> routePointList = crewResponse.getCoords();
            if (routePointList != null) {
                for (RoutePoint routePoint: routePointList) {
                    // Points the queue already contains, as decided by contains, are skipped. A
                    // point that arrives in several updates is therefore queued only once.
                    if (!trackingQueue.contains(routePoint)) {
                        trackingQueue.offer(routePoint);
                    }
                }
            }
        }

        CrewManager.getInstance().normalizeQueue(trackingQueue);

        scaleQueueToLimit(trackingQueue, 10000f);

        // The merged, normalized and rescaled queue is handed to the update order's crew.
        updateCrew.setRoute(trackingQueue);

    }

    /**
     * The time is parsed and converted to local time, then compared with the device clock. If the
     * event is more than 60000 ms old, it is replaced with now minus one minute. For example, an
     * event five minutes ago comes back as one minute ago. An event 30 seconds ago comes back
     * unchanged.
     */
    public static String clampTimeToMinuteAgo(String lastEventTime) {

        Date lastEventDate = DateConverter.parse(lastEventTime);
        Date localLastEventDate = TimeZoneManager.getInstance().toLocalTime(lastEventDate);

        Date currentClientDate = new Date();

        long lastEventLocalTime = localLastEventDate.getTime();

        long currentClientTime = currentClientDate.getTime();
        if (currentClientTime - lastEventLocalTime > 60000) {
            Date preLastEventDate = new Date();
            preLastEventDate.setTime(currentClientTime - 60000);
            lastEventTime = DateConverter.format(preLastEventDate);
        }

        return lastEventTime;
    }

    /**
     * Rescales point durations so that their sum nears targetSeconds. Null points are left out of
     * the sum. A null queue or a non-positive total leaves everything as it is.
     */
    public static void scaleQueueToLimit(Queue<RoutePoint> queue, float targetSeconds) {

        if (queue == null) {
            return;
        }

        long total = 0;
        for (RoutePoint point: queue) {
            if (point != null) {
                total += point.getDuration();
            }
        }

        if (total <= 0) {
            return;
        }

        // масштабировать интервал
        if (total < targetSeconds) { // растянуть
            float k = targetSeconds / total;
            for (RoutePoint point: queue) {
                point.setDuration((long)(point.getDuration() * k));
                point.setDuration((long)((double) point.getDuration() * 1.1f));
            }
        } else if (total > (double) targetSeconds * 1.35f && queue.size() > 2) { // сузить
            float k = targetSeconds / total;
            for (RoutePoint point: queue) {
                point.setDuration((long)(point.getDuration() * k));
                point.setDuration((long)((double) point.getDuration() * 1.1f));
            }
        }
    }
}
