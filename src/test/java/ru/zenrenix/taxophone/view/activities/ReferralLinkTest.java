package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.view.activities.OrderForm.LENINA_1;
import static ru.zenrenix.taxophone.view.activities.OrderForm.MIRA_14;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.taxophone.AppStart;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;
import ru.zenrenix.taxophone.provider.order.OrderRepository;

/** A partner's referral link opens the app; its route and partner go into the next order, and it warns while it can't be used. */
@RunWith(RobolectricTestRunner.class)
public class ReferralLinkTest {

    @After
    public void freeCrews() {
        OrderForm.cancelOrders();
    }

    /** The link as a browser hands it over (query: name, value, ...), with the component the phone resolves it to. */
    private static Intent link(String... query) {
        Context app = RuntimeEnvironment.getApplication();
        Uri.Builder uri = new Uri.Builder().scheme(app.getString(R.string.referral_link_scheme)).authority(app.getString(R.string.referral_link_host));
        for (int i = 0; i < query.length; i += 2) uri.appendQueryParameter(query[i], query[i + 1]);
        Intent link = new Intent(Intent.ACTION_VIEW, uri.build()).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo resolved = app.getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull("the link opens the app", resolved);
        return link.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name);
    }

    /** The warning dialog showing now, or null. */
    private static String warningShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The screens the app opened in this test; the host destroys those that finished, which ends their polling. */
    private static final List<Activity> screens = new ArrayList<>();

    /** Opens the app by the intent as the phone does, in place of the screens of its earlier start, and follows the screens it starts until the condition holds; returns the screen then on top, or null. */
    private static Activity open(Intent intent, Predicate<Activity> until) throws Exception {
        screens.forEach(Activity::finish);
        return follow(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get(), until);
    }

    private static Activity follow(Activity from, Predicate<Activity> until) throws Exception {
        Activity[] screen = {from};
        screens.add(from);
        return StandIn.idleUntil(() -> {
            Activity next = StandIn.follow(screen[0]);
            if (next != null) screens.add(screen[0] = next);
            for (Activity s : screens) if (s.isFinishing() && !s.isDestroyed()) InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(s);
            return until.test(screen[0]);
        }) ? screen[0] : null;
    }

    /** "Найти машину" on the main screen with its route, any crew called; the order as the service holds it. */
    private static JsonObject order(MainActivity main) throws Exception {
        SelectCrewActivity crews = OrderForm.toCrews(main, "Не сейчас");
        screens.add(crews);
        crews.findViewById(R.id.draggable_element_view).performClick();
        crews.findViewById(R.id.select_crew_buttons_view_call).performClick();
        assertTrue(StandIn.idleUntil(() -> OrderRepository.getInstance().getCurrentOrder() != null && OrderRepository.getInstance().getCurrentOrder().isActive()));
        return OrderForm.held(OrderRepository.getInstance().getCurrentOrder().getId());
    }

    @Test
    public void linkOpenedSignedOutGoesThroughSignInIntoTheNextOrderOnly() throws Exception {
        MainActivity main = OrderForm.launch(link("partner_id", "P-17",
                "departure", "улица Ленина, 1", "departure_lat", String.valueOf(LENINA_1[0]), "departure_lon", String.valueOf(LENINA_1[1]),
                "arrival", "проспект Мира, 14", "arrival_lat", String.valueOf(MIRA_14[0]), "arrival_lon", String.valueOf(MIRA_14[1])));

        // Signed in, the link's route fills the order form, with no warning left standing; the order the service gets has that route and the link's partner.
        OrderForm.signIn(main, "9160001401");
        assertNotEquals(main.getString(R.string.activity_referral_link_warning_need_auth), warningShown());
        main.onAddressChosen(OrderRepository.getInstance().getOrderData().getLastAddress());
        StandIn.idle(1500);
        JsonObject held = order(main);
        assertTrue(held.getAsJsonArray("addresses").get(0).getAsJsonObject().get("address").getAsString().startsWith("улица Ленина, 1"));
        assertTrue(held.getAsJsonArray("addresses").get(1).getAsJsonObject().get("address").getAsString().startsWith("проспект Мира, 14"));
        assertEquals("P-17", held.get("partner_id").getAsString());
        // The order that carried the link spent it: opened again, its screen does not put the link off.
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(open(launcher, screen -> screen instanceof SelectCrewActivity));
        StandIn.idle(500);
        String afterOrder = main.getString(R.string.activity_referral_link_warning_current_order);
        assertNotEquals(afterOrder, warningShown());

        // A link opened while that order runs waits for it to end: rated and left, the next order carries it.
        assertNotNull(open(link("partner_id", "P-19"), screen -> afterOrder.equals(warningShown())));
        long ended = OrderRepository.getInstance().getCurrentOrder().getId();
        for (int i = 0; i < 60 && !OrderForm.held(ended).get("state").getAsString().equals("finished"); i++) {
            StandIn.idle(100); // each look at the order is one step of the service's trip
        }
        Activity finish = open(launcher, screen -> screen instanceof FinishOrderActivity && screen.findViewById(R.id.finish_order_completion_view_rating) != null);
        ((ViewGroup) finish.findViewById(R.id.finish_order_completion_view_rating)).getChildAt(3).performClick();
        AtomicBoolean synced = AppStart.nextSyncDone();
        finish.findViewById(R.id.finish_order_button).performClick();
        MainActivity next = (MainActivity) follow(finish, screen -> screen instanceof MainActivity && synced.get());
        OrderForm.route(next, OrderForm.address("улица Ленина, 1", LENINA_1), OrderForm.address("проспект Мира, 14", MIRA_14));
        assertEquals("P-19", order(next).get("partner_id").getAsString());
        // A link of another city's service, opened while signed in.
        String wrongVtm = main.getString(R.string.app_settings_referral_wrong_vtm, "Такси Соседнее");
        assertNotNull(open(link("partner_id", "P-18", "city_id", "77", "vtm_name", "Такси Соседнее"), screen -> wrongVtm.equals(warningShown())));
    }
}
