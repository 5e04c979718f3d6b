package ru.zenrenix.taxophone.utils;

import android.content.res.Resources;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Screen sizes in pixels, read from the application resources.
 */
public class DimensionUtils {

    private static Resources resources() {
        return TaxophoneApplication.getContext().getResources();
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * resources().getDisplayMetrics().density);
    }

    public static int getScreenHeight() {
        return resources().getDisplayMetrics().heightPixels;
    }

    public static int getBottomPanelHeight() {
        return resources().getDimensionPixelSize(R.dimen.pre_screen_approximate_height);
    }

    /**
     * The height of the system navigation bar, 0 when the system has none.
     */
    public static int getBottomInset() {
        int id = resources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources().getDimensionPixelSize(id) : 0;
    }

    /**
     * A screen lower than 600 dp.
     */
    public static boolean isSmallScreen() {
        return resources().getConfiguration().screenHeightDp < 600;
    }
}
