package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.AppStart;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.stub.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityDepartureTest {

    @Test
    public void movingTheMapPutsTheAddressUnderThePinIntoTheDeparture() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, AppStart.toMain()).setup();
        MainActivity main = controller.get();
        // A new user is sent to sign in first; back on the main screen the pin follows the map again.
        assertTrue(StandIn.idleUntil(() -> shadowOf(main).getNextStartedActivity() != null));
        controller.pause().stop().restart().resume();
        AddressDraft before = OrderRepository.getInstance().getFirstAddress();

        // A quick drag, let go before the address arrives.
        drag(main.findViewById(R.id.map_view_touchable_layer), 120);
        shadowOf(Looper.getMainLooper()).idleFor(1300, TimeUnit.MILLISECONDS);
        assertTrue(StandIn.idleUntil(() -> OrderRepository.getInstance().getFirstAddress() != before));
        StandIn.idle(1000);

        AddressDraft departure = OrderRepository.getInstance().getFirstAddress();
        assertTrue(departure.hasCoordinates());
        assertTrue(departure.getText(), departure.getText().matches("(улица Ленина|проспект Мира|Садовая улица|улица Гагарина|Вокзальная площадь), \\S+"));
        TextView label = main.findViewById(R.id.pre_screen_position_pin_address_title);
        assertTrue(label.isShown());
        assertEquals(departure.getText(), label.getText().toString());

        // Moved again, the map gives a new departure in place of the first; no arrival is added.
        drag(main.findViewById(R.id.map_view_touchable_layer), -200);
        shadowOf(Looper.getMainLooper()).idleFor(1300, TimeUnit.MILLISECONDS);
        assertTrue(StandIn.idleUntil(() -> OrderRepository.getInstance().getFirstAddress() != departure));
        assertEquals(1, OrderRepository.getInstance().getOrderData().getAddresses().size());
    }

    @Test
    public void etaOfTheNearestCrewShowsOnThePinAfterEachDrag() throws Exception {
        // Crews are polled once, at the start: the minutes come back without a new crew list.
        StandIn.start();
        BackendStub.setOption("crews_refresh_interval", 600);
        try {
            MainActivity main = OrderForm.signedIn("9160001201");
            ImageView point = main.findViewById(R.id.pre_screen_position_pin_point);
            for (float dy : new float[]{120, -300}) {
                drag(main.findViewById(R.id.map_view_touchable_layer), dy);
                // Once the departure under the pin is found, the point shows the nearest crew's time to it, drawn in full.
                assertTrue(Session.await(() -> point.getScaleType() == ImageView.ScaleType.FIT_CENTER && point.getAlpha() == 1.0f));
                assertTrue(point.isShown());
                assertEquals(255, point.getImageAlpha());
            }
        } finally {
            BackendStub.setOption("crews_refresh_interval", 10);
        }
    }

    private static void drag(View view, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
    }
}
