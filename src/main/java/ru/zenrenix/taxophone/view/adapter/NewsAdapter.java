/*
 * Shows a list of news items in a RecyclerView, one inflated row per item with a title, a date and
 * an icon. setItems replaces the backing list and refreshes all rows. Each holder's bind styles
 * the row by read state and passes the row container and position to the base adapter's
 * setClickListener.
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
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.news.model.News;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.adapter.base.BaseListAdapter;

public class NewsAdapter extends BaseListAdapter {

    private Context context;
    /**
     * Starts empty so the count is 0 before setItems is called. setItems stores the caller's list
     * reference.
     */
    private List<News> news = new ArrayList<>();

    public NewsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return news.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemViewHolder only ever makes NewsViewHolder rows.
        bindItem((NewsViewHolder) holder, position);
    }

    public void setItems(List<News> items) {
        news = items;
        // Every row is rebound, since no finer change notification is sent.
        notifyDataSetChanged();
    }

    public void bindItem(NewsViewHolder holder, int position) {
        holder.bind(news.get(position), position);
    }

    public NewsViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_news, parent, false);
        return new NewsViewHolder(view);
    }

    class NewsViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup container;
        private TextView titleView;
        private TextView dateView;
        private ImageView iconView;

        NewsViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.item_news_view);
            titleView = itemView.findViewById(R.id.item_news_title);
            dateView = itemView.findViewById(R.id.item_news_date);
            iconView = itemView.findViewById(R.id.item_news_icon);
        }

        void bind(News item, int position) {
            titleView.setText(item.getTitle());
            // The adapter's context is used to format the date, while the colors and the read icon
            // use the application context.
            dateView.setText(item.formatDate(context));
            // Read items get the inactive icon and the secondary text color. Unread ones get the
            // active icon and the accent color. Both branches set both views, so a recycled row
            // never keeps the other state.
            if (item.isRead()) {
                iconView.setImageDrawable(ContextCompat.getDrawable(TaxophoneApplication.getContext(), R.drawable.icon_news_inactive_menu));
                dateView.setTextColor(ContextCompat.getColor(TaxophoneApplication.getContext(), R.color.secondary_text_color));
            } else {
                iconView.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_news_active_menu));
                dateView.setTextColor(ContextCompat.getColor(TaxophoneApplication.getContext(), R.color.accent));
            }

            // Registers the whole row container with the position it is bound to.
            setClickListener(container, position);
        }

    }

}
