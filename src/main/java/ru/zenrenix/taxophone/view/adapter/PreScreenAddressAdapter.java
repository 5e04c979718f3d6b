/*
 * Shows a horizontal-style row of buttons for recent addresses, headed by a search button.
 * setItems always makes sure the search entry sits at position 0. getItemViewType picks the layout
 * by id, and the holder fills in the text or the search label and icon. SpacingItemDecoration adds
 * the gap after each item.
 */
package ru.zenrenix.taxophone.view.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address2.HistoryAddress;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.adapter.base.BaseListAdapter;

public class PreScreenAddressAdapter extends BaseListAdapter {

    private List<HistoryAddress> items = new ArrayList<>();

    // The item with id 0 stands for the search button and is kept first in the list.
    private void ensureRecentHeader() {
        if (items == null) {
            items = new ArrayList<>();
        }
        // The header is recognised by id 0 alone; contains depends on HistoryAddress equality to
        // detect one already present.
        HistoryAddress recentHeader = new HistoryAddress();
        recentHeader.setId(0);
        if (!items.contains(recentHeader)) {
            // Inserts into the list passed to setItems itself, so the caller's list gains the
            // entry too.
            items.add(0, recentHeader);
        }
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any non-zero id gives type 0, the recent-address layout. Id 0 gives type 1, the search
        // layout that createAddressViewHolder inflates.
        if (items.get(position).getId() != 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAddressViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAddress((AddressViewHolder) holder, position);
    }

    /**
     * A null list is accepted: ensureRecentHeader replaces it with a new list holding only the
     * search entry.
     */
    public void setItems(List<HistoryAddress> addresses) {

        this.items = addresses;
        ensureRecentHeader();
        notifyDataSetChanged();
    }

    public void bindAddress(AddressViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    public AddressViewHolder createAddressViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_pre_screen_recent_address, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_pre_screen_search_address, parent, false);
        }

        return new AddressViewHolder(view);
    }

    class AddressViewHolder extends RecyclerView.ViewHolder {

        private Button button;

        AddressViewHolder(View itemView) {
            super(itemView);
            button = (Button) itemView;
        }

        void bind(HistoryAddress address, int position) {

            if (items.get(position).getId() != 0) {
                button.setText(address.getText());
            } else {
                // When the search entry is the only item, the button fills the width; with recent
                // addresses beside it, it wraps its content. For example, an empty history gives a
                // size of 1 and MATCH_PARENT.
                ViewGroup.LayoutParams viewParams = items.size() == 1 ? new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                button.setLayoutParams(viewParams);
                button.setText(R.string.pre_screen_search);
                Drawable drawable = DrawableLoader.getDrawable(R.drawable.ic_pre_screen_search);
                // The search icon is drawn on the right of the text.
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            }

            bindItemView(button, position);
        }
    }

    /**
     * Puts the same gap to the right of every item and no gap on the other sides.
     */
    public static class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public SpacingItemDecoration(Context context, int resId) {
            // getDimension returns pixels as a float, and the cast truncates it, so 12.75 becomes
            // 12.
            this.spacing = (int) context.getResources().getDimension(resId);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(0, 0, spacing, 0);
        }
    }
}
