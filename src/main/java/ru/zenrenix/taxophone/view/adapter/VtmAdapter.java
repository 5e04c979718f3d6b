/*
 * Lists items with a name, a logo loaded by Glide and a check icon. Each item's own isSelected
 * flag decides the check icon and whether the comment is shown. Every bind runs the base class's
 * item animation, and setItems swaps in a new list and redraws all rows.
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

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.vtm.model.VtmItem;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.adapter.base.BaseListAdapter;

public class VtmAdapter extends BaseListAdapter {

    private List<VtmItem> items = new ArrayList<>();
    private Context context;

    public VtmAdapter(Context context) {
        this.context = context;
    }

    class VtmViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup rootView;
        private ImageView checkIcon;
        private TextView nameView;
        private TextView commentView;
        private ImageView logoView;

        VtmViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.item_vtm_view);
            checkIcon = itemView.findViewById(R.id.item_vtm_checkers);
            nameView = itemView.findViewById(R.id.item_vtm_name);
            commentView = itemView.findViewById(R.id.item_vtm_comment);
            logoView = itemView.findViewById(R.id.item_vtm_logo);
        }

        void bind(VtmItem item, int position) {
            nameView.setText(item.getName());
            if (item.isSelected()) {
                // The selected icon comes from DrawableLoader, and the unselected one from
                // ContextCompat.
                checkIcon.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_taxi_select));
                commentView.setVisibility(View.VISIBLE);
            } else {
                checkIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_taxi_select_off));
                // The comment is hidden with INVISIBLE rather than GONE, so its space stays
                // reserved in unselected rows.
                commentView.setVisibility(View.INVISIBLE);
            }

            // The launcher icon shows while the logo loads, and fitCenter scales the image to fit
            // inside logoView without cropping.
            Glide.with(context)
                    .load(item.getLogoUrl())
                    .fitCenter()
                    .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_launcher))
                    .into(logoView);
            animateItem(rootView, position);
        }
    }

    @Override
    public VtmViewHolder onCreateViewHolder(final ViewGroup itemView, int position) {
        View view = LayoutInflater.from(itemView.getContext()).inflate(R.layout.list_item_vtm, itemView, false);
        return new VtmViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<VtmItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((VtmViewHolder) holder).bind(items.get(position), position);
    }
}
