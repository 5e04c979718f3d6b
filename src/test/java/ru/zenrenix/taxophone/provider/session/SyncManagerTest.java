package ru.zenrenix.taxophone.provider.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.taxophone.AppStart;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;
import ru.zenrenix.taxophone.provider.acceleration.AccelerationRepository;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.config.ConfigRepository;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.news.NewsStore;
import ru.zenrenix.taxophone.provider.taxi_company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.stub.BackendStub;
import ru.zenrenix.taxophone.view.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    /**
     * The launch intent comes from the package manager, so the test starts whichever activity is
     * declared as the launcher. setup then takes it through create, start and resume.
     */
    private static Activity launcher() throws Exception {
        StandIn.start();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
    }

    private static void launchMain(Activity screen) throws Exception {
        // Runs up to 50 rounds of 200 ms each, about 10 s in all. A round that starts no new
        // activity keeps the current screen and tries again, and the failure message names the
        // screen where it stopped.
        for (int i = 0; i < 50 && !(screen instanceof MainActivity); i++) {
            StandIn.idle(200);
            Activity next = StandIn.follow(screen);
            if (next != null) screen = next;
        }
        assertTrue(String.valueOf(screen), screen instanceof MainActivity);
    }

    @Test
    public void launcherTakesTheChosenCityAndSyncFillsTheCaches() throws Exception {
        StandIn.start();
        // The city is chosen before launch, and the current city and its service are checked as
        // soon as the main screen is reached.
        AppStart.chooseCity();
        launchMain(launcher());
        assertEquals("Демоград", CityRepository.getInstance().getCurrentCity().getName());
        assertEquals("Такси Демоград", CityRepository.getInstance().getCurrentVtm().getName());

        SyncManager sync = SyncManager.getInstance();
        // The sync counts as finished only when both the ready subject and the state subject hold
        // TRUE. A null or FALSE in either keeps the wait going, for up to 10 s.
        assertTrue(StandIn.idleUntil(() -> Boolean.TRUE.equals(sync.getReadySubject().getValue())
                && Boolean.TRUE.equals(sync.getStateSubject().getValue())));
        assertEquals(4, OrderProvider.getInstance().getCrewGroupList().getCrewTypes().size());
        assertTrue(AccelerationRepository.getInstance().getRequirementsInfo().getOptions().size() > 0);
        assertEquals("+7 (###) ###-##-##", ConfigRepository.getInstance().getString("phone_mask"));
        assertTrue(TaxiCompanyProvider.getInstance().getTaxiCompanySubject().getValue().getCompany().getPhones().contains("+79000000001"));
        assertTrue(StandIn.idleUntil(() -> NewsStore.getInstance().getNews().size() == 2));
    }

    @Test
    public void loadsOutOfReachStillEndTheSync() throws Exception {
        StandIn.start();
        AppStart.chooseCity();
        AppStart.signIn("+79005550031");
        SyncManager sync = SyncManager.getInstance();
        // The flag is taken before the backend goes down and the sync starts, so the wait below is
        // for the end of this sync.
        AtomicBoolean done = AppStart.nextSyncDone();
        BackendStub.setDown(true);
        try {
            sync.startSyncWith(CityRepository.getInstance().getCurrentVtm());
            assertTrue(StandIn.idleUntil(done::get));
        } finally {
            BackendStub.setDown(false);
        }
        // Even though every load failed, the ready subject must end up TRUE.
        assertEquals(Boolean.TRUE, sync.getReadySubject().getValue());
    }

    @Test
    public void citiesOutOfReachOfferARetryThatGoesOn() throws Exception {
        StandIn.start();
        BackendStub.setDown(true);
        Activity initial;
        Dialog dialog;
        try {
            initial = launcher();
            String message = initial.getString(R.string.dialog_network_error_msg);
            // Waits until the latest dialog is showing with the network error message as its text.
            // A different dialog appearing in the meantime does not end the wait.
            assertTrue(StandIn.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && message.contentEquals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText())));
            dialog = ShadowDialog.getLatestDialog();
            // Without the city list, no current service has been chosen yet.
            assertNull(CityRepository.getInstance().getCurrentVtm());
        } finally {
            BackendStub.setDown(false);
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.chooseCity(initial);
        // A fresh launcher is built and followed, and it must reach the main screen with the
        // chosen city's service as the current one.
        launchMain(launcher());
        assertEquals("Такси Демоград", CityRepository.getInstance().getCurrentVtm().getName());
    }
}
