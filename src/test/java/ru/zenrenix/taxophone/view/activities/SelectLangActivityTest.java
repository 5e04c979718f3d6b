/*
 * Checks language choice through the main screen's drawer. openLanguages opens SelectLangActivity
 * from the drawer item, and rowColor reads the colour of a row by its text. The picked language is
 * drawn in the accent colour and the others in the primary text colour. choose picks a row and
 * resumes the main screen, which recreates itself in the new language. Both tests first close the
 * sign-in screen that Session.start opens.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SelectLangActivityTest {

    /**
     * The drawer menu item is triggered directly, and Session.next builds the screen it started.
     */
    private static ActivityController<SelectLangActivity> openLanguages(ActivityController<MainActivity> main) throws Exception {
        Menu drawer = ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu();
        drawer.performIdentifierAction(R.id.nav_item_lang, 0);
        return Session.next(main.get(), SelectLangActivity.class);
    }

    /** The colour of the row showing exactly this text. */
    private static int rowColor(SelectLangActivity screen, String text) {
        RecyclerView list = screen.findViewById(R.id.select_lang_list);
        // Without a layout pass the list has no child rows to read.
        Session.layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = ((ViewGroup) list.getChildAt(i)).findViewById(R.id.item_lang_title);
            if (title.getText().toString().equals(text)) return title.getCurrentTextColor();
        }
        // Fails the test rather than returning a colour when no row shows the text.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void pickedLanguageIsKeptAndMarkedInsteadOfTheDefault() throws Exception {
        ActivityController<MainActivity> main = Session.start();
        // Session.start leads to the sign-in screen; it is closed at once, leaving the main screen
        // on top.
        Session.next(main.get(), AuthActivity.class).pause().stop().destroy();
        int accent = ContextCompat.getColor(main.get(), R.color.accent);
        int primary = ContextCompat.getColor(main.get(), R.color.primary_text_color);

        ActivityController<SelectLangActivity> languages = openLanguages(main);
        // Before any choice, the default row carries the accent.
        assertEquals(accent, rowColor(languages.get(), "Русский (по умолчанию)"));
        assertEquals(primary, rowColor(languages.get(), "Русский"));
        assertTrue(Session.tapRow(languages.get().findViewById(R.id.select_lang_list), "Русский"));
        // The language screen closes itself once a row is tapped.
        assertTrue(StandIn.idleUntil(() -> languages.get().isFinishing()));
        languages.pause().stop().destroy();

        // Pausing and resuming the main screen lets it apply the choice before the list is opened
        // again.
        main.pause().resume();
        ActivityController<SelectLangActivity> again = openLanguages(main);
        // The accent has moved to the picked row, and the default row now has the primary colour.
        assertEquals(accent, rowColor(again.get(), "Русский"));
        assertEquals(primary, rowColor(again.get(), "Русский (по умолчанию)"));
    }

    /** Taps the language row; the main screen below recreates itself when it resumes. */
    private static void choose(ActivityController<MainActivity> main, String row) throws Exception {
        ActivityController<SelectLangActivity> languages = openLanguages(main);
        assertTrue(Session.tapRow(languages.get().findViewById(R.id.select_lang_list), row));
        assertTrue(StandIn.idleUntil(() -> languages.get().isFinishing()));
        languages.pause().stop().destroy();
        // This resume is what makes the main screen rebuild in the new language.
        main.pause().resume();
    }

    @Test
    public void englishShowsTheMainScreenAndDrawerInEnglishAndRussianBringsThemBack() throws Exception {
        ActivityController<MainActivity> main = Session.start();
        Session.next(main.get(), AuthActivity.class).pause().stop().destroy();

        choose(main, "English");
        // Waits for the recreated screen to show the English title, since it is rebuilt after the
        // resume rather than at once.
        assertTrue(StandIn.idleUntil(() -> Session.shows(main.get().getWindow().getDecorView(), "Order a taxi", true)));
        // The drawer is looked up again after the switch, so its titles come from the rebuilt
        // menu.
        Menu drawer = ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu();
        assertEquals("Language", drawer.findItem(R.id.nav_item_lang).getTitle().toString());
        assertEquals("Order history", drawer.findItem(R.id.nav_item_orders_history).getTitle().toString());

        choose(main, "Русский");
        // Switching back to Russian restores the Russian title and drawer items.
        assertTrue(StandIn.idleUntil(() -> Session.shows(main.get().getWindow().getDecorView(), "Заказать такси", true)));
        Menu russian = ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu();
        assertEquals("Язык", russian.findItem(R.id.nav_item_lang).getTitle().toString());
        assertEquals("История заказов", russian.findItem(R.id.nav_item_orders_history).getTitle().toString());
    }
}
