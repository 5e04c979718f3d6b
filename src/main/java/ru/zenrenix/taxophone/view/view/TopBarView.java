/*
 * Wraps an inflated bar layout whose child views are looked up once, in either constructor.
 * Height, background colour, title gravity, button visibility and the click listener are written
 * straight into those child views. The title text and its visibility flag are only stored until
 * refresh copies them over. refresh restarts the cost view only while it is visible, and detaching
 * disposes the cost view so its subscription does not outlive the bar.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.model.BackgroundType;
import ru.zenrenix.taxophone.view.view.types.TopBarHeightType;

/**
 * Header of a screen or menu panel: back and close buttons sharing one click listener, a title and,
 * below them, the preliminary cost. Title settings take effect on refresh; the others at once.
 */
public class TopBarView extends BaseView {
    private View barView;
    private ImageView backButton;
    private ImageView closeButton;
    private TextView titleView;
    private MenuPreliminaryCostView costView;

    /**
     * Stays null until setTitle is called; a null title clears the text on refresh.
     */
    private String title;
    /**
     * Shown by default. When false the title becomes INVISIBLE, so it keeps its space and the
     * buttons do not shift.
     */
    private boolean shouldShowTitle = true;

    public TopBarView(Context context) {
        super(context);
        initViews();
    }

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_top_bar_view, this, true);
        barView = findViewById(R.id.top_bar_view_bar);
        backButton = findViewById(R.id.top_bar_view_back_button);
        closeButton = findViewById(R.id.top_bar_view_close_button);
        titleView = findViewById(R.id.top_bar_view_title);
        costView = findViewById(R.id.top_bar_view_cost);
    }

    public void setTopBarHeightType(TopBarHeightType heightType) {
        // The bar's existing layout params are edited and set back so the new height triggers a
        // layout pass. Any type other than INCREASED, null included, gives the normal height.
        ViewGroup.LayoutParams params = barView.getLayoutParams();
        params.height = getResources().getDimensionPixelSize(heightType == TopBarHeightType.INCREASED
                ? R.dimen.top_bar_view_increased_height : R.dimen.top_bar_view_height);
        barView.setLayoutParams(params);
    }

    public void setCostViewVisibility(int visibility) {
        costView.setVisibility(visibility);
    }

    /**
     * A null listener leaves both buttons without an action.
     */
    public void setClickListener(OnClickListener listener) {
        backButton.setOnClickListener(listener);
        closeButton.setOnClickListener(listener);
    }

    public void setBackgroundType(BackgroundType backgroundType) {
        // Only DARK_TRANSPARENT picks the dark colour; any other value, null included, falls back
        // to the secondary accent.
        int color = backgroundType == BackgroundType.DARK_TRANSPARENT
                ? R.color.top_bar_view_dark_transparent : R.color.secondary_accent_color;
        barView.setBackgroundColor(ContextCompat.getColor(getContext(), color));
    }

    public void setShouldShowTitle(boolean shouldShowTitle) {
        this.shouldShowTitle = shouldShowTitle;
    }

    public void setButtonsVisible(boolean backVisible, boolean closeVisible) {
        // GONE, not INVISIBLE, so a hidden button frees its space for the title.
        backButton.setVisibility(backVisible ? VISIBLE : GONE);
        closeButton.setVisibility(closeVisible ? VISIBLE : GONE);
    }

    public void setButtonsVisibility(boolean backVisible, boolean closeVisible) {
        // Delegates to setButtonsVisible; both names behave the same.
        setButtonsVisible(backVisible, closeVisible);
    }

    public void setTitleGravity(int gravity) {
        // Vertical centring is always added, so callers pass only the horizontal part. For
        // example, Gravity.START becomes start-aligned and vertically centred.
        titleView.setGravity(gravity | Gravity.CENTER_VERTICAL);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The cost view drops its earlier cost subscription before it subscribes again.
     */
    @Override
    public void refresh() {
        titleView.setText(title);
        titleView.setVisibility(shouldShowTitle ? VISIBLE : INVISIBLE);
        // A hidden cost view is neither disposed nor subscribed again here.
        if (costView.getVisibility() == VISIBLE) {
            costView.dispose();
            costView.refresh();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends the cost subscription once the bar leaves the window, after the base class has
        // marked the view as not ready.
        costView.dispose();
    }
}
