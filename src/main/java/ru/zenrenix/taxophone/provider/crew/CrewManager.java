/*
 * Holds two crew lists and republishes each through its own BehaviorSubject. The order list
 * changes only while a caller is subscribed to one of the CrewLoader streams returned below, as
 * each result replaces it; the ranking and filter methods work on copies of it. The map list comes
 * from one polling subscription that startUpdates opens and stopUpdates or a poll error closes.
 * Settings are read from ConfigRepository on every call, with defaults for unset numbers, and
 * clear closes polling and forgets both lists and the selection flag.
 */
package ru.zenrenix.taxophone.provider.crew;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.config.ConfigRepository;
import ru.zenrenix.taxophone.provider.crew.fetch.CrewLoader;
import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.provider.crew.model.RoutePoint;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.utils.TextFormatter;

/**
 * Crews of the taxi service. Two sets are kept: the crews offered for the order being made
 * (get_optimal_crews, by the draft's route or by the current order), and the crews drawn on the
 * map with their tracks (get_crews_tracks, polled while updates run). Feature switches come from
 * the service customization.
 */
public class CrewManager {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile CrewManager instance;

    /**
     * Last order crews; each new subscriber gets it at once.
     */
    private final BehaviorSubject<List<Crew>> crewListSubject = BehaviorSubject.create();
    private final BehaviorSubject<List<Crew>> trackedCrewsSubject = BehaviorSubject.create();

    /**
     * Null until the first result or after clear, which callers must tell apart from an empty list
     * meaning no crews.
     */
    private List<Crew> crewList;
    private List<Crew> trackedCrews;
    /**
     * The open polling subscription; null or disposed when polling is stopped.
     */
    private Disposable tracksSubscription;
    private boolean selectionActive;
    private String lastTrackTime;

    public static CrewManager getInstance() {
        if (instance == null) {
            synchronized (CrewManager.class) {
                if (instance == null) {
                    instance = new CrewManager();
                }
            }
        }
        return instance;
    }

    // settings

    /**
     * Track poll period in ms; 10 s unless the customization sets crews_refresh_interval (s).
     */
    public long getPollInterval() {
        int seconds = ConfigRepository.getInstance().getInt("crews_refresh_interval");
        // Example: unset or 0 gives 10 000 ms, 15 gives 15 000 ms; the long multiplier keeps the
        // product in long.
        return (seconds > 0 ? seconds : 10) * 1000L;
    }

    public double getFilterRadius() {
        return ConfigRepository.getInstance().getDouble("crews_filter_radius");
    }

    public String getFilterParam() {
        return ConfigRepository.getInstance().getString("crews_filter");
    }

    public boolean isShowAllCrews() {
        return ConfigRepository.getInstance().getBoolean("show_all_crews");
    }

    /**
     * Length of the track drawn behind a crew in ms; 60 s unless crew_track_duration (s) is set.
     */
    public long getTrackDuration() {
        int seconds = ConfigRepository.getInstance().getInt("crew_track_duration");
        return (seconds > 0 ? seconds : 60) * 1000L;
    }

    public boolean isRatingEnabled() {
        return ConfigRepository.getInstance().getBoolean("show_crew_rating");
    }

    public boolean isRatingVisible() {
        return isRatingEnabled();
    }

    public boolean isCrewPhotoEnabled() {
        return ConfigRepository.getInstance().getBoolean("show_car_photo");
    }

    public boolean isPhotoEnabled() {
        return isCrewPhotoEnabled();
    }

    public boolean isDriverPhotoEnabled() {
        return ConfigRepository.getInstance().getBoolean("show_driver_photo");
    }

    public boolean isMostRatedEnabled() {
        return ConfigRepository.getInstance().getBoolean("crews_tab_most_rated");
    }

    public boolean isFavouriteEnabled() {
        return ConfigRepository.getInstance().getBoolean("crews_tab_favourite");
    }

    public boolean isFavoritesEnabled() {
        return isFavouriteEnabled();
    }

    public boolean isCrewSearchAllowed() {
        return ConfigRepository.getInstance().getBoolean("use_crew_selection");
    }

    public boolean isCrewsOnMapEnabled() {
        return ConfigRepository.getInstance().getBoolean("show_crews_on_map");
    }

    /**
     * Most crews drawn on the map; 50 unless max_crews_on_map is set.
     */
    public int getMaxCrewsCount() {
        int count = ConfigRepository.getInstance().getInt("max_crews_on_map");
        // Unset, zero or negative values all give 50.
        return count > 0 ? count : 50;
    }

    // crews offered for the order

    public Single<List<Crew>> getCrewsObservable() {
        // The list is stored only when the Single succeeds.
        return CrewLoader.observeCrews().doOnSuccess(this::setCrewList);
    }

    public Flowable<List<Crew>> getAllCrewsSingle() {
        // Every poll result replaces the stored list and is pushed to observeCrews subscribers.
        return CrewLoader.pollCrews().doOnNext(this::setCrewList);
    }

    public Flowable<List<Crew>> getCrewsSingle() {
        return getAllCrewsSingle();
    }

    public Flowable<List<Crew>> getOrderCrewsSingle() {
        return CrewLoader.pollCrewsByOrder().doOnNext(this::setCrewList);
    }

    public Observable<List<Crew>> observeCrews() {
        return crewListSubject;
    }

    /**
     * Synchronized so the stored list and the emitted list change together when several streams
     * deliver on different threads.
     */
    private synchronized void setCrewList(List<Crew> crews) {
        crewList = crews;
        crewListSubject.onNext(crews);
    }

    public List<Crew> getCrewList() {
        return crewList;
    }

    public List<Crew> getSelectCrewList() {
        return getCrewList();
    }

    public List<Crew> getCrewsForRoute() {
        return getCrewList();
    }

    public boolean hasCrewsToShow() {
        return crewList != null && !crewList.isEmpty();
    }

    /**
     * The service searches the crew itself when no crew can be picked from a list.
     */
    public boolean isAutoSearchActive() {
        // Example: crews loaded but use_crew_selection off gives true; selection on but no crews
        // gives true; only both true gives false.
        return !(hasCrewsToShow() && isCrewSearchAllowed());
    }

    public List<Crew> getNearestCrews() {
        // Null means not loaded, as opposed to an empty result.
        if (crewList == null) {
            return null;
        }
        // Sorts a copy so the shared list, and what observers already got, keeps server order.
        List<Crew> result = new ArrayList<>(crewList);
        Collections.sort(result, (first, second) -> Double.compare(first.getDistance(), second.getDistance()));
        return result;
    }

    public List<Crew> getMostRatedCrews() {
        if (crewList == null) {
            return null;
        }
        List<Crew> result = new ArrayList<>(crewList);
        // Arguments are swapped to sort by rating from highest to lowest.
        Collections.sort(result, (first, second) -> Double.compare(second.getRating(), first.getRating()));
        return result;
    }

    public List<Crew> getFavouriteCrews() {
        if (crewList == null) {
            return null;
        }
        List<Crew> result = new ArrayList<>();
        for (Crew crew : crewList) {
            if (crew.isFavourite()) {
                result.add(crew);
            }
        }
        return result;
    }

    public boolean isSelectionActive() {
        return selectionActive;
    }

    public void setSelectionActive(boolean selectionActive) {
        this.selectionActive = selectionActive;
    }

    public boolean isCrewSelectionMode() {
        return isSelectionActive();
    }

    public boolean containsCrew(List<Crew> crews, Crew crew) {
        // Matches by crew id, not by equals.
        return indexOfCrew(crews, crew) != null;
    }

    /**
     * Equal when both are null, or both hold crews with the same ids in the same order.
     */
    public boolean areCrewListsEqual(List<Crew> first, List<Crew> second) {
        if (first == null || second == null) {
            return first == second;
        }
        if (first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            // Compared by position, so the same crews in another order are not equal.
            if (first.get(i).getId() != second.get(i).getId()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Boxed so that null can mean not found; the first crew with a matching id wins.
     */
    public Integer indexOfCrew(List<Crew> crews, Crew crew) {
        if (crews != null && crew != null) {
            for (int i = 0; i < crews.size(); i++) {
                if (crews.get(i).getId() == crew.getId()) {
                    return i;
                }
            }
        }
        return null;
    }

    // crews on the map

    /**
     * Starts polling the crew tracks, unless it already runs, nobody is signed in or crews are
     * not shown on the map. With a current order all crews are tracked, so its own crew stays
     * visible; otherwise only free ones (see CrewLoader). A failed poll ends the polling until
     * the next start.
     */
    public synchronized void startUpdates() {
        // isLoaded is checked under the lock, so two calls cannot open two polling subscriptions.
        if (isLoaded() || !AuthProvider.getInstance().isAuthorized() || !isCrewsOnMapEnabled()) {
            return;
        }
        // The choice is made once at start; an order that appears or ends later changes nothing
        // until polling is stopped and started again.
        Flowable<List<Crew>> tracks = OrderRepository.getInstance().getCurrentOrder() != null
                ? CrewLoader.pollCrewTracks()
                : CrewLoader.pollFilteredCrewTracks();
        // Polling runs on io threads and results are delivered there too; when the map side falls
        // behind, older lists are dropped and the latest kept.
        tracksSubscription = tracks
                .subscribeOn(Schedulers.io())
                .onBackpressureLatest()
                .subscribe(this::setTrackedCrews, this::onTracksError);
    }

    public void load() {
        startUpdates();
    }

    public synchronized void stopUpdates() {
        if (tracksSubscription != null) {
            tracksSubscription.dispose();
            tracksSubscription = null;
        }
    }

    public boolean isLoaded() {
        // A disposed subscription counts as stopped, so startUpdates may open a new one.
        return tracksSubscription != null && !tracksSubscription.isDisposed();
    }

    private void setTrackedCrews(List<Crew> crews) {
        trackedCrews = crews;
        trackedCrewsSubject.onNext(crews);
    }

    private void onTracksError(Throwable error) {
        ErrorLogger.getInstance().log(error);
        // Clears the field so the next startUpdates can begin polling again.
        stopUpdates();
    }

    public Observable<List<Crew>> getCrewListObservable() {
        return trackedCrewsSubject;
    }

    public List<Crew> getCrews() {
        return trackedCrews;
    }

    public boolean isCrewListReady() {
        return trackedCrews != null;
    }

    public void setLastTrackTime(String lastTrackTime) {
        this.lastTrackTime = lastTrackTime;
    }

    /**
     * The map crew closest to the draft's departure, or null without crews or departure.
     */
    public Crew getNearestCrew() {
        AddressDraft departure = OrderRepository.getInstance().getFirstAddress();
        List<Crew> crews = trackedCrews;
        if (crews == null || departure == null || !departure.hasCoordinates()) {
            return null;
        }
        Crew nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Crew crew : crews) {
            double distance = TextFormatter.getDistance(crew.getLatitude(), crew.getLongitude(),
                    departure.getLatitude(), departure.getLongitude());
            // Crews without coordinates never win; if none has any, the result is null.
            if (crew.hasCoordinates() && distance < nearestDistance) {
                nearest = crew;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * Each point lasts until the next point's time; points without a later time last the default
     * step. Points without a time are dropped.
     */
    public void normalizeQueue(Queue<RoutePoint> queue) {
        if (queue == null) {
            return;
        }
        // First pass drops null points and those whose time is missing or does not parse; removing
        // through the iterator keeps the iteration valid.
        Iterator<RoutePoint> iterator = queue.iterator();
        while (iterator.hasNext()) {
            RoutePoint point = iterator.next();
            if (point == null || point.getTime() == null) {
                iterator.remove();
            }
        }
        RoutePoint previous = null;
        for (RoutePoint point : queue) {
            if (previous != null) {
                // Example: times 12:00:00, 12:00:03 and 12:00:03 give the first point 3000 ms and
                // the second, with gap 0, the default step.
                long gap = point.getTime().getTime() - previous.getTime().getTime();
                previous.setDuration(gap > 0 ? gap : previous.getDefaultDuration());
            }
            previous = point;
        }
        // The last point has no successor, so it keeps a positive duration it already had and
        // otherwise gets the default step.
        if (previous != null && previous.getDuration() <= 0) {
            previous.setDuration(previous.getDefaultDuration());
        }
    }

    // photos

    public Single<Crew> loadCrewPhoto(Crew crew) {
        // The size is read on the calling thread; the download runs only when the Single is
        // subscribed.
        int size = photoSize(R.dimen.crew_car_photo_size);
        return Single.fromCallable(() -> {
            CrewLoader.loadCarPhoto(crew, size, size);
            return crew;
        });
    }

    public Single<Crew> loadDriverPhoto(Crew crew) {
        int size = photoSize(R.dimen.crew_driver_photo_size);
        return Single.fromCallable(() -> {
            CrewLoader.loadDriverPhoto(crew, size);
            return crew;
        });
    }

    public Completable loadImage(Crew crew, int width, int height) {
        return Completable.fromAction(() -> CrewLoader.loadCarPhoto(crew, width, height));
    }

    private static int photoSize(int dimen) {
        // The dimension is read in pixels and rounded to the nearest whole one.
        return Math.round(TaxophoneApplication.getAppContext().getResources().getDimension(dimen));
    }

    public synchronized void clear() {
        // Polling stops first so no late result refills trackedCrews; the subjects keep their last
        // lists for new subscribers.
        stopUpdates();
        crewList = null;
        trackedCrews = null;
        selectionActive = false;
        lastTrackTime = null;
    }
}
