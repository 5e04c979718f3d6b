package ru.zenrenix.taxophone.view.adapter.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the app's lists. A row reports its position to the one item click listener; the
 * setters below are the names the lists use for it.
 */
public abstract class BaseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int APPEAR_DURATION = 250;
    private static final int APPEAR_DELAY_STEP = 40;
    private static final int APPEAR_DELAY_MAX_STEPS = 8;

    private OnItemClickListener itemClickListener;

    /**
     * Highest position that has played its appear animation; each row fades in only once.
     */
    private int lastAnimatedPosition = -1;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setListener(OnItemClickListener listener) {
        setOnItemClickListener(listener);
    }

    public void setOnOrderClickListener(OnItemClickListener listener) {
        setOnItemClickListener(listener);
    }

    public void setOnCrewClickListener(OnItemClickListener listener) {
        setOnItemClickListener(listener);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void updateItems() {
        notifyDataSetChanged();
    }

    /**
     * A tap on the view reports the position it was bound at.
     */
    protected void setClickListener(View view, final int position) {
        view.setOnClickListener(v -> {
            if (itemClickListener != null) itemClickListener.onItemClick(position);
        });
    }

    protected void bindItemView(View view, int position) {
        setClickListener(view, position);
    }

    protected void setupItemView(View view, int position) {
        setClickListener(view, position);
    }

    /**
     * Binds the click and fades the row in the first time its position is shown. Rows further
     * down start a little later, so a new list appears from the top.
     */
    protected void animateItem(View view, int position) {
        setClickListener(view, position);

        view.animate().cancel();
        if (position <= lastAnimatedPosition) {
            view.setAlpha(1f);
            return;
        }
        lastAnimatedPosition = position;
        view.setAlpha(0f);
        view.animate()
                .alpha(1f)
                .setStartDelay(Math.min(position, APPEAR_DELAY_MAX_STEPS) * APPEAR_DELAY_STEP)
                .setDuration(APPEAR_DURATION)
                .start();
    }
}
