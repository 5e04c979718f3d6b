/*
 * Shows the order requirements as rows with a radio-style icon and a name. Selected requirements
 * get the active icon and primary text colour, and the others get the inactive icon and secondary
 * colour. setItems replaces the whole list and redraws it.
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

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order3.OrderRequirements;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.adapter.base.BaseListAdapter;

public class RequirementsAdapter2 extends BaseListAdapter {

    /**
     * Used by the view holder to resolve text colours.
     */
    protected Context context;
    private List<OrderRequirements.Requirement> items = new ArrayList<>();

    public RequirementsAdapter2(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRequirementViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindRequirement((RequirementViewHolder) holder, position);
    }

    /**
     * Keeps the given reference; getItemCount calls size() on it, so null must not be passed.
     */
    public void setItems(List<OrderRequirements.Requirement> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void bindRequirement(RequirementViewHolder viewHolder, int position) {
        viewHolder.bind(items.get(position), position);
    }

    public RequirementViewHolder createRequirementViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_requirements, parent, false);
        return new RequirementViewHolder(view);
    }

    class RequirementViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup rowView;
        private TextView titleView;
        private ImageView iconView;

        RequirementViewHolder(View itemView) {
            super(itemView);
            rowView = (ViewGroup) itemView.findViewById(R.id.item_requirements_view);
            titleView = (TextView) itemView.findViewById(R.id.item_requirements_title);
            iconView = (ImageView) itemView.findViewById(R.id.item_requirements_icon);
        }

        /**
         * Both branches set the icon and the colour, so a recycled row never keeps the previous
         * requirement's look.
         */
        void bind(OrderRequirements.Requirement requirement, int position) {
            this.titleView.setText(requirement.getName());

            if (requirement.isValue()) {
                // The active icon comes through DrawableLoader, while the inactive one is set
                // straight from its resource id.
                iconView.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_radio_button_active));
                titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
            } else {
                iconView.setImageResource(R.drawable.icon_radio_button_inactive);
                titleView.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
            }

            bindItemView(rowView, position);
        }
    }
}
