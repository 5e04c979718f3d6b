package ru.zenrenix.taxophone.view.activities;

import androidx.annotation.LayoutRes;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.SimpleConnectivityActivity;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.model.BackgroundType;

/**
 * A secondary screen whose layout has a top bar (top_bar_view); its back button leaves the screen
 * the way the system back does.
 */
abstract class TopBarActivity extends SimpleConnectivityActivity {

    protected void setContentWithTopBar(@LayoutRes int layoutId, String title) {
        setContentView(layoutId);

        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setClickListener(view -> onBackPressed());
        topBar.setButtonsVisibility(true, false);
        topBar.setShouldShowTitle(true);
        topBar.setBackgroundType(BackgroundType.SECONDARY_ACCENT);
        topBar.setTitle(title);
        topBar.refresh();
    }
}
