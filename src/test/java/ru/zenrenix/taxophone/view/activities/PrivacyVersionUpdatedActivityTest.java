/*
 * Checks under Robolectric that a signed-in user who has not accepted the updated terms is shown
 * them in a web view at every start until accepting. After acceptance the next start goes on to
 * GuidesActivity. Session helpers launch the main screen and follow it to the screen it opens, and
 * each round destroys both screens before launching again.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;

@RunWith(RobolectricTestRunner.class)
public class PrivacyVersionUpdatedActivityTest {

    @Test
    public void newTermsAreAskedOnEveryStartUntilAccepted() throws Exception {
        ActivityController<MainActivity> main = Session.signInToTerms("9002000001");
        ActivityController<PrivacyVersionUpdatedActivity> terms = Session.next(main.get(), PrivacyVersionUpdatedActivity.class);
        StandIn.idle(200);
        WebView text = (WebView) ((ViewGroup) terms.get().findViewById(R.id.privacy_version_container)).getChildAt(0);
        // The terms arrive as data loaded into the first child of the container, so the check
        // reads the last loaded data.
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Условия перевозки и обработка персональных данных."));

        // Back leaves the app without accepting.
        terms.get().onBackPressed();
        assertTrue(terms.get().isFinishing());
        terms.pause().stop().destroy();
        main.pause().stop().destroy();

        // Leaving by Back recorded no acceptance, so this new start shows the terms again.
        main = Session.launch();
        terms = Session.next(main.get(), PrivacyVersionUpdatedActivity.class);
        terms.get().findViewById(R.id.privacy_version_accept).performClick();
        assertTrue(terms.get().isFinishing());
        terms.pause().stop().destroy();
        main.pause().stop().destroy();

        // Once accepted, the next start goes on to what comes after the terms.
        main = Session.launch();
        Session.next(main.get(), GuidesActivity.class);
    }
}
