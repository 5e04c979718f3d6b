/*
 * Lists client type states as radio-button rows in a RecyclerView. Each row shows a title from
 * ClientTypeProvider and a subtitle depending on the state's type. The row is marked selected when
 * its id matches the provider's current state. setItems only swaps the list, so callers have to
 * request a refresh themselves. Clicks go through the base adapter's setClickListener with the row
 * position.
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
import ru.zenrenix.taxophone.provider.clienttype.ClientTypeProvider;
import ru.zenrenix.taxophone.provider.clienttype.model.ClientTypeState;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.adapter.base.BaseListAdapter;

public class RadioButtonAdapter extends BaseListAdapter {

    private Context context;
    /**
     * Starts empty so the count is 0 until setItems is called.
     */
    private List<ClientTypeState> items = new ArrayList<>();

    public RadioButtonAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((RadioButtonViewHolder) holder, position);
    }

    public void setItems(List<ClientTypeState> items) {
        // No change notification is sent here, so already bound rows stay unchanged until the list
        // is refreshed.
        this.items = items;
    }

    public void bindItem(RadioButtonViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    public RadioButtonViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_radio_button_view, parent, false);
        return new RadioButtonViewHolder(view);
    }

    class RadioButtonViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup container;
        private ImageView iconView;
        private TextView titleView;
        private TextView subtitleView;
        private ImageView imageView;

        public RadioButtonViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.item_radio_button_view);
            iconView = itemView.findViewById(R.id.item_radio_button_icon);
            titleView = itemView.findViewById(R.id.item_radio_button_title);
            subtitleView = itemView.findViewById(R.id.item_radio_button_subtitle);
            // The view id is used exactly as it is declared in the layout resources.
            imageView = itemView.findViewById(R.id.tem_radio_button_image);
        }

        void bind(ClientTypeState state, int position) {
            // Every row gets the same icon regardless of type.
            iconView.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_beznal_inactive));
            titleView.setText(ClientTypeProvider.getInstance().getTitle(state));

            // Individual types hide the subtitle and entity types show the state's subtitle. Any
            // other type leaves the subtitle text and visibility as a recycled holder last had
            // them.
            switch (state.getType()) {
                case INDIVIDUAL:
                    subtitleView.setText("");
                    subtitleView.setVisibility(View.GONE);
                    break;
                case ENTITY:
                    subtitleView.setText(state.getSubtitle());
                    subtitleView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

            // Selection is decided live from the provider's current state at bind time, so rows
            // show the new selection only when they are rebound.
            if (ClientTypeProvider.getInstance().getCurrentState().getId() == state.getId()) {
                imageView.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_radio_button_active));
            } else {
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive));
            }

            // Registers the row container with the position it is bound to.
            setClickListener(container, position);

        }

    }

}
