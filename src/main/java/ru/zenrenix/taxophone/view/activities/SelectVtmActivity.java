package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.session.SyncManager;
import ru.zenrenix.taxophone.provider.vtm.model.VtmItem;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.adapter.VtmAdapter;

/**
 * The taxi companies of the city just picked on the city screen, or of the current city. Choosing
 * one makes the city and company current and restarts the app through InitialActivity, like a
 * city with a single company does.
 */
public class SelectVtmActivity extends TopBarActivity {

    private List<VtmItem> vtms;

    public static void start(Context context) {
        context.startActivity(new Intent(context, SelectVtmActivity.class));
    }

    /**
     * Entry from the city choice, which has left the picked city pending in CityRepository.
     */
    public static void open(Context context) {
        start(context);
    }

    private void onVtmClicked(int position) {
        CityRepository.getInstance().selectVtm(vtms.get(position));
        SyncManager.getInstance().onAppShutdown();
        InitialActivity.open(this);
        finish();
    }

    /**
     * Leaving without a choice drops the pending city, so the current city stays as it was.
     */
    @Override
    public void onBackPressed() {
        CityRepository.getInstance().clearCityChoice();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithTopBar(R.layout.activity_select_vtm, getString(R.string.activity_select_vtm_title));

        vtms = CityRepository.getInstance().getVtms();

        VtmAdapter adapter = new VtmAdapter(this);
        adapter.setItems(vtms);
        adapter.setOnItemClickListener(this::onVtmClicked);

        RecyclerView list = findViewById(R.id.select_vtm_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }
}
