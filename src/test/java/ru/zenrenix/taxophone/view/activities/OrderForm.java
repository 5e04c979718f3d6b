package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.taxophone.AppStart;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.provider.order3.OrderCache;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.session.SyncManager;
import ru.zenrenix.taxophone.stub.BackendStub;

/** Test support for making an order on the main screen: the signed-in main screen with a route, dialogs, and the service's view of orders. */
final class OrderForm {
    static final double[] LENINA_1 = {56.3003, 38.092}, MIRA_14 = {56.306, 38.0996};

    /** The main screen's lifecycle, which the host moves as screens open over it and close. */
    private static ActivityController<MainActivity> home;
    private static Activity auth;

    private OrderForm() {
    }

    /** Starts the app from the launcher (signed out, as after a logout) and follows it to the sign-in screen over the main one. */
    static MainActivity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** As launch, started by the intent given (its component as the phone resolved it) instead of the launcher's. */
    static MainActivity launch(Intent launch) throws Exception {
        StandIn.start();
        AuthProvider.getInstance().clearCredentials();
        AuthProvider.getInstance().setAuthorized(false);
        SyncManager.getInstance().onAppShutdown();
        // As in a new install (the app's singletons outlive a test): default schedulers, no cached orders, cash without bonuses.
        Consumer<? super Throwable> errorHandler = RxJavaPlugins.getErrorHandler();
        RxJavaPlugins.reset();
        RxJavaPlugins.setErrorHandler(errorHandler); // the app's own, set at its start
        OrderCache.getInstance().setOrders(Collections.emptyList());
        PaymentManager.getInstance().getOrderState().selectCash();
        PaymentManager.getInstance().getOrderState().setBonusUsed(false);
        AppStart.chooseCity();
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        MainActivity main = null;
        for (int i = 0; i < 100 && !(screen instanceof AuthActivity); i++) {
            StandIn.idle(100);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null || next.getComponent() == null) continue;
            if (next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                home = Robolectric.buildActivity(MainActivity.class, next).setup();
                screen = main = home.get();
            } else {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
        assertTrue("sign-in screen shown", screen instanceof AuthActivity);
        home.pause().stop();
        auth = screen;
        return main;
    }

    /** Signs the phone in on the sign-in screen with the SMS code and accepts the terms; the main screen is on top again. */
    static void signIn(MainActivity main, String phone) throws Exception {
        Activity screen = auth;
        ((EditText) screen.findViewById(R.id.auth_phone)).setText(phone);
        screen.findViewById(R.id.auth_phone_continue).performClick();
        assertTrue(StandIn.idleUntil(() -> screen.findViewById(R.id.auth_code_group).getVisibility() == View.VISIBLE));
        ((EditText) screen.findViewById(R.id.auth_code)).setText(BackendStub.lastSmsCode("7" + phone));
        screen.findViewById(R.id.auth_code_confirm).performClick();
        assertTrue(StandIn.idleUntil(screen::isFinishing));
        home.restart().resume();
        Activity[] terms = new Activity[1];
        assertTrue("terms shown", StandIn.idleUntil(() -> (terms[0] = StandIn.follow(main)) instanceof PrivacyVersionUpdatedActivity));
        home.pause().stop();
        terms[0].findViewById(R.id.privacy_version_accept).performClick();
        home.restart().resume();
        StandIn.idle(500);
    }

    static MainActivity signedIn(String phone) throws Exception {
        MainActivity main = launch();
        signIn(main, phone);
        return main;
    }

    static AddressDraft address(String text, double... latLon) {
        AddressDraft a = new AddressDraft();
        a.setAddress(text);
        if (latLon.length == 2) {
            a.setLatitude(latLon[0]);
            a.setLongitude(latLon[1]);
        }
        a.setEntrance("1");
        return a;
    }

    /** The departure as the address search confirms it, the destination as picked on the pre-screen. */
    static void route(MainActivity main, AddressDraft from, AddressDraft to) throws Exception {
        OrderRepository.getInstance().setOrderAt(0, from);
        main.onAddressChosen(to);
        StandIn.idle(1500);
    }

    /** "Далее" to the wishes, then "Найти машину". */
    static void findCrew(MainActivity main) throws Exception {
        if (footer(main).equals("Далее")) {
            main.findViewById(R.id.footer_button).performClick();
            StandIn.idle(1000);
        }
        main.findViewById(R.id.footer_button).performClick();
    }

    /** Answers the next dialog that offers the button; returns the dialog's text. */
    static String answer(String button) throws Exception {
        Dialog[] shown = new Dialog[1];
        assertTrue("dialog with " + button, StandIn.idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && d.isShowing()) {
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button b = ((AlertDialog) d).getButton(which);
                    if (b != null && b.getText().toString().equals(button)) {
                        shown[0] = d;
                        b.performClick();
                        return true;
                    }
                }
            }
            return false;
        }));
        TextView message = shown[0].findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** "Найти машину", answering the checks' dialogs with the buttons given, through to the crew selection screen. */
    static SelectCrewActivity toCrews(MainActivity main, String... answers) throws Exception {
        findCrew(main);
        for (String button : answers) answer(button);
        Activity[] next = new Activity[1];
        assertTrue("crew selection opened", StandIn.idleUntil(() -> (next[0] = StandIn.follow(main)) != null));
        StandIn.idle(1500);
        return (SelectCrewActivity) next[0];
    }

    /** The screen the main one opened, with the main screen paused and stopped beneath it. */
    static Activity opened(MainActivity main) {
        Activity next = StandIn.follow(main);
        assertNotNull(next);
        pause(main);
        return next;
    }

    static void pause(MainActivity main) {
        home.pause().stop();
    }

    /** The main screen on top again after the screen above finished (it opens on the pre-screen); the menu reopened from there. */
    static void back(MainActivity main) throws Exception {
        home.restart().resume();
        StandIn.idle(500);
        main.onAddressChosen(OrderRepository.getInstance().getOrderData().getLastAddress());
        StandIn.idle(1500);
    }

    /** The main screen on top again after the screen above finished. */
    static void resume(MainActivity main) {
        home.restart().resume();
    }

    static String footer(MainActivity main) {
        return ((TextView) main.findViewById(R.id.footer_button).findViewById(R.id.footer_button_view_text)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean shows(View root, String text) {
        return !find(root, text).isEmpty();
    }

    /** The order as the service holds it (get_order_state through the app's API client with the signed-in session). */
    static JsonObject held(long orderId) {
        JsonObject body = ZenreNixApi.getInstance().requestOrderState(AuthProvider.getInstance().getStoredPhone(), String.valueOf(orderId), true, null).body();
        assertNotNull(body);
        return body.getAsJsonObject("data");
    }

    /** An order the same client makes from another device straight at the service, for the crew when one is given. */
    static void orderElsewhere(int crewId) {
        JsonObject order = new JsonObject();
        order.add("addresses", new Gson().toJsonTree(List.of(address("улица Ленина, 1", LENINA_1))));
        if (crewId > 0) order.addProperty("crew_id", crewId);
        assertNotNull(ZenreNixApi.getInstance().createOrder(AuthProvider.getInstance().getStoredPhone(), order).body());
    }

    /** Cancels the session's active orders at the service, so their crews are free for the next tests. */
    static void cancelOrders() {
        String token = AuthProvider.getInstance().getStoredPhone();
        if (token == null) return;
        JsonObject body = ZenreNixApi.getInstance().getOrders(token, false, "", null).body();
        if (body == null || !body.has("data")) return;
        for (JsonElement o : body.getAsJsonObject("data").getAsJsonArray("orders")) {
            JsonObject cancel = new JsonObject();
            cancel.add("order_id", o.getAsJsonObject().get("order_id"));
            ZenreNixApi.getInstance().cancelOrder(token, cancel);
        }
    }

    static List<View> find(View root, String text) {
        List<View> found = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return found;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), text));
        }
        return found;
    }

    /** Taps the clickable row or button that shows the text. */
    static void tap(View root, String text) {
        List<View> found = find(root, text);
        assertTrue("shown: " + text, !found.isEmpty());
        View v = found.get(0);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }
}
