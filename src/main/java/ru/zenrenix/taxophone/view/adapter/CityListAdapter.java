/*
 * Shows a list of cities in a RecyclerView. setCities swaps the backing list and redraws every
 * row, the adapter inflates one list_item_city row per city, and each CityViewHolder writes the
 * city title, picks its text color from the city's selected flag, then hands its root view and
 * position to setupItemView from the base adapter.
 */
package ru.zenrenix.taxophone.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.city.model.City;
import ru.zenrenix.taxophone.view.adapter.base.BaseListAdapter;

public class CityListAdapter extends BaseListAdapter {

    /**
     * Starts empty so getItemCount returns 0 before setCities is first called; passing null to
     * setCities would make getItemCount throw on size().
     */
    private List<City> cities = new ArrayList<>();
    private Context context;

    public CityListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCityHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCityHolder((CityViewHolder) holder, position);
    }

    /**
     * Keeps the caller's list object itself rather than a copy, so later edits by the caller only
     * show up on the next bind; notifyDataSetChanged rebinds every visible row.
     */
    public void setCities(List<City> cities) {
        this.cities = cities;
        notifyDataSetChanged();
    }

    public void bindCityHolder(CityViewHolder holder, int position) {
        holder.bind(cities.get(position), position);
    }

    public CityViewHolder createCityHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_city, parent, false);
        return new CityViewHolder(view);
    }

    class CityViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup rootView;
        private TextView titleView;

        CityViewHolder(View view) {
            super(view);

            rootView = (ViewGroup) view.findViewById(R.id.item_city_view);
            titleView = (TextView) view.findViewById(R.id.item_city_title);
        }

        /**
         * Both color branches are set so that a holder reused for an unselected city does not keep
         * the accent color it got from a selected one.
         */
        void bind(City city, int position) {
            titleView.setText(city.getTitle());
            if (city.isSelected()) {
                titleView.setTextColor( ContextCompat.getColor( context, R.color.accent ));
            } else {
                titleView.setTextColor( ContextCompat.getColor( context, R.color.primary_text_color ));
            }
            setupItemView(rootView, position);
        }
    }
}
