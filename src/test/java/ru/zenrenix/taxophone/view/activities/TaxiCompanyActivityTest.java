/*
 * Walks the navigation drawer of the main screen through the company, tariffs and about screens,
 * checking what each screen shows and that numbers and links leave the app as started intents.
 * Session supplies the main screen and each activity it went on to start. Every screen is closed
 * through pause, stop and destroy before the next drawer item is used, and the company and about
 * screens must both carry the same legal text.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;

@RunWith(RobolectricTestRunner.class)
public class TaxiCompanyActivityTest {

    /**
     * Text that both the company page and the about page must contain in the HTML they load into
     * their legal web views.
     */
    private static final String LEGAL = "Служба заказа такси. Условия перевозки и обработка персональных данных.";

    /**
     * The legal web view must be the first child of its container, so a layout that puts anything
     * before it breaks this cast.
     */
    private static WebView webViewIn(View container) {
        return (WebView) ((ViewGroup) container).getChildAt(0);
    }

    @Test
    public void companyTariffsAndAboutShowTheServicesTextsAndLinksLeaveTheApp() throws Exception {
        ActivityController<MainActivity> main = Session.start();
        // The sign-in screen that main started is taken from Session and torn down at once,
        // leaving main as the screen whose drawer is driven.
        Session.next(main.get(), AuthActivity.class).pause().stop().destroy();
        Menu drawer = ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu();
        assertTrue(drawer.findItem(R.id.nav_item_city).isVisible());

        // A city with one service: the company item opens that company's page.
        drawer.performIdentifierAction(R.id.nav_item_company, 0);
        ActivityController<TaxiCompanyActivity> company = Session.next(main.get(), TaxiCompanyActivity.class);
        ViewGroup phones = company.get().findViewById(R.id.taxi_company_phones);
        // Two rows are expected and the number sits at index 1; a click on it must start a dial
        // intent, not a call, carrying the same number as a tel: URI.
        assertEquals(2, phones.getChildCount());
        assertEquals("+79000000002", ((TextView) phones.getChildAt(1)).getText().toString());
        phones.getChildAt(1).performClick();
        Intent dial = shadowOf(company.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+79000000002", dial.getDataString());

        StandIn.idle(200);
        WebView legal = webViewIn(company.get().findViewById(R.id.taxi_company_legal_container));
        assertTrue(shadowOf(legal).getLastLoadDataWithBaseURL().data.contains(LEGAL));
        WebViewClient client = shadowOf(legal).getWebViewClient();
        // Reporting the page as finished must hide the progress indicator.
        client.onPageFinished(legal, null);
        assertEquals(View.GONE, company.get().findViewById(R.id.web_progress).getVisibility());
        // Web links return true and open outside as ACTION_VIEW; a mailto link returns true and
        // becomes a mail intent whose address list holds only the address, without the subject
        // query; about:blank returns false and stays in the web view.
        assertTrue(client.shouldOverrideUrlLoading(legal, "https://example.org/rules"));
        Intent page = shadowOf(company.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://example.org/rules", page.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(legal, "mailto:office@example.org?subject=Hi"));
        assertArrayEquals(new String[]{"office@example.org"}, shadowOf(company.get()).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertFalse(client.shouldOverrideUrlLoading(legal, "about:blank"));
        company.pause().stop().destroy();

        assertTrue(drawer.findItem(R.id.menu_item_tariffs).isVisible());
        drawer.performIdentifierAction(R.id.menu_item_tariffs, 0);
        ActivityController<TariffsActivity> tariffs = Session.next(main.get(), TariffsActivity.class);
        String url = shadowOf((WebView) tariffs.get().findViewById(R.id.tariffs_web_view)).getLastLoadedUrl();
        // The URL itself is the failure message, so a wrong host or path shows in the report.
        assertTrue(url, url.startsWith("https://") && url.endsWith("/pages/tariffs"));
        tariffs.pause().stop().destroy();

        drawer.performIdentifierAction(R.id.nav_item_about, 0);
        ActivityController<AboutCompanyActivity> about = Session.next(main.get(), AboutCompanyActivity.class);
        StandIn.idle(200);
        assertTrue(((TextView) about.get().findViewById(R.id.about_company_version)).getText().toString().startsWith("Taxophone, версия "));
        WebView aboutLegal = webViewIn(about.get().findViewById(R.id.legal_info_container));
        assertTrue(shadowOf(aboutLegal).getLastLoadDataWithBaseURL().data.contains(LEGAL));
    }
}
