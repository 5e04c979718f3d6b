/*
 * Shows a list of cancel reasons as selectable rows in a RecyclerView. Each row shows a title and
 * a radio icon taken from the item's own selected flag. setItems only stores the list without
 * notifying, and clicks reach the base adapter through setClickListener with the row position.
 */
package ru.zenrenix.taxophone.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.cancel.model.CancelReason;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.adapter.base.BaseListAdapter;

public class RequirementsAdapter extends BaseListAdapter {

    private Context context;
    /**
     * Unset until setItems is called. getItemCount and bindItem dereference it, so items must be
     * supplied before the RecyclerView queries the adapter.
     */
    private List<CancelReason> requirements;

    public RequirementsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return requirements.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((RequirementViewHolder) holder, position);
    }

    public void setItems(List<CancelReason> items) {
        // Stores the caller's list reference without a change notification, so visible rows keep
        // their old binding until a refresh is triggered.
        requirements = items;
    }

    public void bindItem(RequirementViewHolder holder, int position) {
        holder.bind(requirements.get(position), position);
    }

    public RequirementViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_requirements, parent, false);
        return new RequirementViewHolder(view);
    }

    class RequirementViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup container;
        private TextView titleView;
        private ImageView iconView;

        RequirementViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.item_requirements_view);
            titleView = itemView.findViewById(R.id.item_requirements_title);
            iconView = itemView.findViewById(R.id.item_requirements_icon);
        }

        void bind(CancelReason item, int position) {
            // Selection comes from the item itself, so toggling it requires updating the
            // CancelReason and rebinding the row.
            boolean isSelected = item.isSelected();

            titleView.setText(item.getTitle());
            // A selected row gets the active radio icon and the primary text color. An unselected
            // one gets the inactive icon and the secondary color. Both views are set in each
            // branch, so recycled rows never carry over the other state.
            if (isSelected) {
                iconView.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_radio_button_active));
                titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
            } else {
                iconView.setImageResource(R.drawable.icon_radio_button_inactive);
                titleView.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
            }

            // Registers the row container with the position it is bound to.
            setClickListener(container, position);
        }

    }

}
