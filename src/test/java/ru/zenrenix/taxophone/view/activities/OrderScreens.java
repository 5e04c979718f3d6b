package ru.zenrenix.taxophone.view.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.AppStart;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.source.SearchService;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.provider.order3.OrderCache;
import ru.zenrenix.taxophone.provider.order3.OrderDraft;
import ru.zenrenix.taxophone.stub.BackendStub;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.view.SelectCrewStatusView;

/**
 * Test support for the order screens: the user signs in from the launcher, a route is put into the
 * draft as the address search does, and the screens the app starts are opened as a task holds them
 * (the one below stopped, a finished one destroyed, a singleTask one brought back with the new
 * intent). The app's polling and timers run on a clock the test turns, one poll period at a time.
 */
public final class OrderScreens {
    private static final List<ActivityController<? extends Activity>> task = new ArrayList<>();
    private static boolean topResumed;
    private static TestScheduler clock;

    private OrderScreens() {
    }

    /** Starts the app from the launcher up to the main screen, which has the service's settings. */
    public static MainActivity start() throws Exception {
        StandIn.start();
        // As in a new process nobody is signed in and the app holds no orders and no draft yet.
        AuthProvider.getInstance().setAuthorized(false);
        OrderCache.getInstance().setOrders(new ArrayList<>());
        OrderRepository.getInstance().reset();
        task.clear();
        topResumed = false;
        clock = null;
        AppStart.chooseCity();
        Application app = RuntimeEnvironment.getApplication();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return await(MainActivity.class, InitialActivity.class);
    }

    /** Signs in from the launcher through AuthActivity with the code the SMS stand-in got; returns once the sync has run. */
    public static void signIn(String phone) throws Exception {
        start();
        signIn(await(AuthActivity.class), phone);
    }

    /** Signs in on the given AuthActivity; from here on the app's polling runs on the test's clock. */
    public static void signIn(Activity auth, String phone) throws Exception {
        ((EditText) auth.findViewById(R.id.auth_phone)).setText(phone);
        auth.findViewById(R.id.auth_phone_continue).performClick();
        View codeGroup = auth.findViewById(R.id.auth_code_group);
        StandIn.idleUntil(() -> codeGroup.getVisibility() == View.VISIBLE);
        ((EditText) auth.findViewById(R.id.auth_code)).setText(BackendStub.lastSmsCode(phone));
        auth.findViewById(R.id.auth_code_confirm).performClick();
        StandIn.idleUntil(auth::isFinishing);
        StandIn.idle(2000);
        closeFinished();
        clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
    }

    /** The route the user chose: departure and destination as the address search found them. */
    public static void route(String from, double fromLat, double fromLon, String to, double toLat, double toLon) {
        OrderDraft draft = OrderRepository.getInstance().getOrderData();
        draft.setFirstAddress(found(from, fromLat, fromLon));
        draft.setLastAddress(found(to, toLat, toLon));
    }

    public static AddressDraft found(String text, double lat, double lon) {
        return new AddressDraft(new Address(SearchService.SearchSource.TM_GEO_SERVICE, null, text, "Демоград", "Демоград", null, lat, lon), "search");
    }

    /** "Find crew" on the main screen; where crews are offered, no crew is picked and any crew is called. */
    static SelectCrewActivity findCrew() throws Exception {
        OrderRepository.getInstance().setCashPayment(true);
        SelectCrewActivity.launch(top());
        SelectCrewActivity screen = await(SelectCrewActivity.class);
        View callAny = screen.findViewById(R.id.select_crew_buttons_view_call);
        if (callAny != null) callAny.performClick();
        settle(1000);
        return screen;
    }

    static SelectCrewStatusView status(SelectCrewActivity screen) {
        View view = ((ViewGroup) screen.findViewById(R.id.select_crew_activity_bottom_container)).getChildAt(0);
        return view instanceof SelectCrewStatusView ? (SelectCrewStatusView) view : null;
    }

    /** One poll period of the app passes. */
    static void tick() throws Exception {
        settle(300);
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        clock.advanceTimeBy(10, TimeUnit.SECONDS);
        settle(700);
    }

    /** Lets the app work for a while as the user waits; on the test's clock only what is due now runs. */
    public static void settle(long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) {
            if (clock != null) clock.triggerActions();
            StandIn.idle(100);
        }
    }

    /** The screen below comes back once the top one finished; the main screen then goes through the load screen again. */
    static MainActivity back() throws Exception {
        closeFinished();
        task.get(task.size() - 1).restart().resume();
        topResumed = true;
        return await(MainActivity.class, InitialActivity.class);
    }

    static Activity top() {
        return task.get(task.size() - 1).get();
    }

    /** Opens the next activity of the given class the app starts (of the others only those of alsoOpen). */
    @SafeVarargs
    public static <T extends Activity> T await(Class<T> type, Class<? extends Activity>... alsoOpen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                settle(100);
                continue;
            }
            if (next.getComponent() == null) continue;
            Class<?> started = Class.forName(next.getComponent().getClassName());
            if (started == type) return type.cast(open(next));
            for (Class<?> also : alsoOpen) if (also == started) open(next);
        }
        return null;
    }

    /** The next intent the app started with this action (activities of the app started meanwhile are not opened). */
    static Intent started(String action) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 30; i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && action.equals(next.getAction())) return next;
            if (next == null) settle(100);
        }
        return null;
    }

    /**
     * Orders still active are cancelled as the order screen cancels them, so their crews are free for
     * the next test, and the app's list of orders is reloaded from the service (which leaves it empty).
     */
    static void cancelActiveOrders() {
        OrderRepository orders = OrderRepository.getInstance();
        for (Order order : orders.getOrders()) {
            if (!order.isActive()) continue;
            orders.selectOrderById(order.getId());
            orders.cancelOrder().onErrorComplete().blockingAwait();
        }
        orders.loadAllOrders().onErrorComplete().blockingAwait();
    }

    private static Activity open(Intent intent) throws Exception {
        closeFinished();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
        for (int i = 0; info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && i < task.size(); i++) {
            if (task.get(i).get().getClass() != type) continue;
            while (task.size() > i + 1) close(task.size() - 1);
            topResumed = true;
            return task.get(i).newIntent(intent).restart().resume().get();
        }
        if (topResumed) task.get(task.size() - 1).pause().stop();
        task.add(Robolectric.buildActivity(type, intent).setup());
        topResumed = true;
        return top();
    }

    /** Finished activities are destroyed. */
    static void closeFinished() {
        for (int i = task.size() - 1; i >= 0; i--) {
            if (task.get(i).get().isFinishing()) close(i);
        }
    }

    private static void close(int index) {
        boolean resumed = topResumed && index == task.size() - 1;
        ActivityController<? extends Activity> controller = task.remove(index);
        if (resumed) controller.pause().stop();
        controller.destroy();
        if (resumed) topResumed = false;
    }
}
