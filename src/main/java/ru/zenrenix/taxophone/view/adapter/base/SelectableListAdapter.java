/*
 * Gives single-choice lists helpers to resize a row, flash a newly chosen row from 0.4 alpha up to
 * full, or show a selected row fully opaque at once, plus an alias for notifyDataSetChanged.
 */
package ru.zenrenix.taxophone.view.adapter.base;

import android.view.View;
import android.view.ViewGroup;

/**
 * Single-choice list. A newly chosen row flashes in over the animation duration; a row bound as
 * selected shows at once.
 */
public abstract class SelectableListAdapter extends BaseListAdapter {
    private static final float SELECTION_START_ALPHA = 0.4f;

    /**
     * Stays zero until a subclass sets it, and at zero the flash reaches full alpha at once.
     */
    private int animationDuration;

    protected void setAnimationDuration(int animationDuration) {
        this.animationDuration = animationDuration;
    }

    protected void setItemHeight(View row, int height) {
        ViewGroup.LayoutParams params = row.getLayoutParams();
        params.height = height;
        row.setLayoutParams(params);
    }

    protected void animateSelection(View row) {
        // Cancelling first stops an earlier fade on a recycled row from overriding the new start
        // alpha.
        row.animate().cancel();
        row.setAlpha(SELECTION_START_ALPHA);
        row.animate().alpha(1f).setStartDelay(0).setDuration(animationDuration).start();
    }

    protected void showSelection(View row) {
        row.animate().cancel();
        row.setAlpha(1f);
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }
}
