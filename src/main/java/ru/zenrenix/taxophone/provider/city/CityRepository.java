package ru.zenrenix.taxophone.provider.city;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.city.model.City;
import ru.zenrenix.taxophone.provider.preferences.SettingsStore;
import ru.zenrenix.taxophone.provider.vtm.model.VtmItem;

/**
 * Cities with their taxi services (VTMs) from the server's service list (get_group), and the
 * chosen city and service. The list and the choice are kept in the settings store. A city picked
 * on the selection screens stays pending until it is saved, or until one of its services is chosen.
 */
public class CityRepository {

    private static final String KEY_CITIES = "city_list";
    private static final String KEY_CITY_ID = "city_current_id";
    private static final String KEY_VTM_ID = "city_current_vtm_id";

    private static volatile CityRepository instance;

    private volatile List<City> cities;
    private City chosenCity;

    private CityRepository() {
    }

    public static CityRepository getInstance() {
        if (instance == null) {
            synchronized (CityRepository.class) {
                if (instance == null) {
                    instance = new CityRepository();
                }
            }
        }
        return instance;
    }

    private List<City> getStoredCities() {
        List<City> current = cities;
        if (current == null) {
            List<City> stored = new Gson().fromJson(SettingsStore.getString(KEY_CITIES), new TypeToken<List<City>>() {}.getType());
            current = stored != null ? stored : new ArrayList<>();
            cities = current;
        }
        return current;
    }

    /**
     * Fetches the list and replaces the stored one. The choice is kept by id, so it survives a
     * reload as long as the city and service are still listed.
     */
    public Single<List<City>> loadCities() {
        return Single.fromCallable(() -> {
            Response<JsonObject> response = ZenreNixApi.getInstance().getGroup();
            if (response == null || !response.isSuccessful() || response.body() == null
                    || response.body().get("code").getAsInt() != 0) {
                throw new IOException();
            }
            SettingsStore.putString(KEY_CITIES, response.body().getAsJsonObject("data").getAsJsonArray("cities").toString());
            cities = null;
            return getCities(false);
        });
    }

    /**
     * A new list each call, with the current city marked selected; sorted by title on request.
     */
    public List<City> getCities(boolean sorted) {
        String currentId = getCurrentCityId();
        List<City> result = new ArrayList<>(getStoredCities());
        for (City city : result) {
            city.setSelected(TextUtils.equals(city.getId(), currentId));
        }
        if (sorted) {
            Collections.sort(result, (one, two) -> one.getTitle().compareToIgnoreCase(two.getTitle()));
        }
        return result;
    }

    public String getCurrentCityId() {
        return SettingsStore.getString(KEY_CITY_ID);
    }

    public City getCurrentCity() {
        String currentId = getCurrentCityId();
        for (City city : getStoredCities()) {
            if (TextUtils.equals(city.getId(), currentId)) {
                return city;
            }
        }
        return null;
    }

    // The current city, or the first listed one while none is chosen.
    public City getDefaultCity() {
        City city = getCurrentCity();
        if (city == null && !getStoredCities().isEmpty()) {
            city = getStoredCities().get(0);
        }
        return city;
    }

    /**
     * The nearest city whose radius covers the location, or null.
     */
    public City findCityByLocation(Location location) {
        City found = null;
        float nearest = Float.MAX_VALUE;
        float[] distance = new float[1];
        for (City city : getStoredCities()) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    city.getCoordinates().getLatitude(), city.getCoordinates().getLongitude(), distance);
            if (distance[0] <= city.getRadius() * 1000 && distance[0] < nearest) {
                nearest = distance[0];
                found = city;
            }
        }
        return found;
    }

    public VtmItem getCurrentVtm() {
        City city = getCurrentCity();
        String vtmId = SettingsStore.getString(KEY_VTM_ID);
        if (city == null || vtmId == null) {
            return null;
        }
        for (VtmItem vtm : city.getVtms()) {
            if (vtmId.equals(String.valueOf(vtm.getId()))) {
                return vtm;
            }
        }
        return null;
    }

    // Sent as the X-TM-Key header; null while no service is chosen.
    public String getApiKey() {
        VtmItem vtm = getCurrentVtm();
        return vtm != null ? vtm.getApiKey() : null;
    }

    public String getVtmKey() {
        VtmItem vtm = getCurrentVtm();
        return vtm != null ? vtm.getVtmKey() : null;
    }

    private City getPendingOrCurrentCity() {
        return chosenCity != null ? chosenCity : getCurrentCity();
    }

    public void selectCity(City city) {
        chosenCity = city;
    }

    public void clearCityChoice() {
        chosenCity = null;
    }

    // True when the picked city has several services to choose from.
    public boolean isMultiCity() {
        City city = getPendingOrCurrentCity();
        return city != null && city.getVtms().size() > 1;
    }

    /**
     * Makes the city current with its first service.
     */
    public void saveCity(City city) {
        SettingsStore.putString(KEY_CITY_ID, city.getId());
        if (city.getVtms().isEmpty()) {
            SettingsStore.remove(KEY_VTM_ID);
        } else {
            SettingsStore.putString(KEY_VTM_ID, String.valueOf(city.getVtms().get(0).getId()));
        }
        chosenCity = null;
    }

    /**
     * The services of the picked (or current) city, the current one marked selected.
     */
    public List<VtmItem> getVtms() {
        City city = getPendingOrCurrentCity();
        List<VtmItem> result = city != null ? new ArrayList<>(city.getVtms()) : new ArrayList<>();
        String vtmId = SettingsStore.getString(KEY_VTM_ID);
        for (VtmItem vtm : result) {
            vtm.setSelected(String.valueOf(vtm.getId()).equals(vtmId));
        }
        return result;
    }

    /**
     * Makes the picked (or current) city and this service of it current.
     */
    public void selectVtm(VtmItem vtm) {
        SettingsStore.putString(KEY_CITY_ID, getPendingOrCurrentCity().getId());
        SettingsStore.putString(KEY_VTM_ID, String.valueOf(vtm.getId()));
        chosenCity = null;
    }

    /**
     * Forgets the list and the choice, so the start-up asks for a city again.
     */
    public void clearCities() {
        SettingsStore.remove(KEY_CITIES);
        SettingsStore.remove(KEY_CITY_ID);
        SettingsStore.remove(KEY_VTM_ID);
        cities = null;
        chosenCity = null;
    }

    // A forced logout also forgets the city.
    public void setResetOnLogout(boolean reset) {
        if (reset) {
            clearCities();
        }
    }

    public boolean isCitySelectionEnabled() {
        return getStoredCities().size() > 1;
    }

    public boolean hasSingleVtm() {
        City city = getCurrentCity();
        return city != null && city.getVtms().size() == 1;
    }

    public boolean isInitializationRequired() {
        return getCurrentVtm() == null;
    }
}
