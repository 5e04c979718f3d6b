/*
 * Checks the preliminary cost line of the menu as the order fills in, and that a cost request
 * failing after its subscriber has gone is logged instead of escaping. The first test moves the
 * line from the sign-in prompt to a missing-address hint to a shown estimate, calling refresh
 * after each change to the order and settling before reading the result. The second calls
 * FareEstimateApi.estimateCost directly inside an RxJava Single.
 */
package ru.zenrenix.taxophone.view.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import io.reactivex.Single;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.tariff.TariffInfo;
import ru.zenrenix.taxophone.provider.order.model.tariff.TariffRequest;
import ru.zenrenix.taxophone.provider.order2.FareEstimateApi;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.activities.OrderScreens;

/** The cost line of the main menu: sign-in prompt, the missing address, the estimate of the service. */
@RunWith(RobolectricTestRunner.class)
public class MenuPreliminaryCostViewTest {

    @After
    public void tearDown() {
        // Returns the global RxJava hooks to their defaults, so that any error handler installed
        // while a test ran does not carry into the next test.
        RxJavaPlugins.reset();
    }

    @Test
    public void costLineAsksToSignInThenForTheMissingAddressThenShowsTheEstimate() throws Exception {
        OrderScreens.start();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MenuPreliminaryCostView cost = new MenuPreliminaryCostView(host);
        host.setContentView(cost);
        OrderScreens.settle(500);
        TextView label = cost.findViewById(R.id.preliminary_cost_label_text_view);
        assertEquals(host.getString(R.string.fragment_menu_select_addresses_estimating_cost_auth_needed), label.getText().toString());

        // Activities started earlier are cleared so that the AuthActivity awaited next is the one
        // the tip click opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        cost.findViewById(R.id.tip_view_group).performClick();
        OrderScreens.signIn(OrderScreens.await(AuthActivity.class), "79001150001");

        OrderRepository.getInstance().getOrderData().setFirstAddress(OrderScreens.found("улица Ленина, 3", 56.3003, 38.095));
        cost.refresh();
        // Right after refresh the line says it is estimating; the need-address text replaces it
        // only after settling.
        assertEquals(host.getString(R.string.fragment_menu_select_addresses_estimating_cost), label.getText().toString());
        OrderScreens.settle(1000);
        // With only a departure set, the hint is two strings joined: the need-address prefix and
        // the departure-and-arrival part.
        assertEquals(host.getString(R.string.fragment_menu_select_addresses_estimating_cost_need_address)
                + host.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure_and_arrival), label.getText().toString());

        OrderRepository.getInstance().getOrderData().setLastAddress(OrderScreens.found("Садовая улица, 9", 56.3053, 38.105));
        cost.refresh();
        OrderScreens.settle(1000);
        // With both addresses set, the hint label is hidden and the estimate appears as a prefix
        // label, the ≈ status and the value in roubles.
        assertEquals(View.GONE, label.getVisibility());
        assertEquals(host.getString(R.string.preliminary_cost_view_pre_cost), ((TextView) cost.findViewById(R.id.preliminary_cost_label)).getText().toString());
        assertEquals("≈", ((TextView) cost.findViewById(R.id.preliminary_cost_final_status)).getText().toString());
        assertEquals("149 ₽", ((TextView) cost.findViewById(R.id.preliminary_cost_value_text_view)).getText().toString());
    }

    @Test
    public void costRequestFailingAfterTheLineLetItGoIsLoggedNotThrown() throws Exception {
        OrderScreens.start();
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        // The handler of the thread is swapped to catch what the default RxJava error path would
        // throw, and it is restored in finally so other tests keep the original.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            // The line lets its cost request go while the request runs, and then the request fails (nobody is signed in).
            TestObserver<TariffInfo> line = new TestObserver<>();
            // fromCallable with no scheduler runs on this thread during subscribe, so everything
            // below has already happened when subscribe returns.
            Single.fromCallable(() -> {
                // Disposing inside the callable leaves the error from estimateCost with no
                // subscriber, so it goes to the global RxJava error handler as an
                // UndeliverableException.
                line.dispose();
                return FareEstimateApi.estimateCost(new TariffRequest());
            }).subscribe(line);
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(handler);
        }
        // Comparing with an empty list makes a failure print every caught throwable.
        assertEquals(new ArrayList<>(), uncaught);
        assertTrue(ShadowLog.getLogsForTag("Taxophone").stream()
                .anyMatch(log -> log.throwable instanceof UndeliverableException && log.throwable.getCause() instanceof IOException));
    }
}
