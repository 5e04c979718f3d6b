package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.city.model.City;
import ru.zenrenix.taxophone.view.adapter.CityListAdapter;

/**
 * The stored city list, sorted by title, with the current city highlighted. A tap hands the city
 * to onVtmChosen, which goes on to the company choice or restarts the app in that city.
 */
public class SelectCityActivity extends TopBarActivity {

    private List<City> cities;

    public static void start(Context context) {
        context.startActivity(new Intent(context, SelectCityActivity.class));
    }

    private void onCityClicked(int position) {
        onVtmChosen(cities.get(position));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithTopBar(R.layout.activity_select_city, getString(R.string.activity_select_city_title));

        cities = CityRepository.getInstance().getCities(true);

        CityListAdapter adapter = new CityListAdapter(this);
        adapter.setCities(cities);
        adapter.setOnItemClickListener(this::onCityClicked);

        RecyclerView list = findViewById(R.id.select_city_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }
}
