package ru.zenrenix.taxophone.provider.news;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.news.model.News;
import ru.zenrenix.taxophone.provider.preferences.SettingsStore;
import ru.zenrenix.taxophone.provider.push_provider.PushProvider;

/**
 * The news of the current service. The list is fetched (get_news) only when get_news_version
 * reports a version other than the one held. Read news ids are kept per city in the settings
 * store, so unread counts survive restarts.
 */
public class NewsStore {

    private static final String KEY_READ = "news_read_";

    private static volatile NewsStore instance;

    private List<News> news = new ArrayList<>();
    private Integer version;
    private News selected;
    private boolean showDetail;

    private NewsStore() {
    }

    public static NewsStore getInstance() {
        if (instance == null) {
            synchronized (NewsStore.class) {
                if (instance == null) {
                    instance = new NewsStore();
                }
            }
        }
        return instance;
    }

    private static JsonObject requestData(Response<JsonObject> response) throws IOException {
        if (response == null || !response.isSuccessful() || response.body() == null
                || response.body().get("code").getAsInt() != 0) {
            throw new IOException();
        }
        return response.body().getAsJsonObject("data");
    }

    public Single<List<News>> loadNews() {
        return Single.fromCallable(() -> {
            int serverVersion = requestData(ZenreNixApi.getInstance().getNewsVersion()).get("version").getAsInt();
            if (version == null || version != serverVersion) {
                JsonObject data = requestData(ZenreNixApi.getInstance().getNews());
                List<News> loaded = new Gson().fromJson(data.getAsJsonArray("news"), new TypeToken<List<News>>() {}.getType());
                news = loaded != null ? loaded : new ArrayList<>();
                version = data.get("version").getAsInt();
            }
            return getNews();
        });
    }

    private static Set<String> getReadIds(String cityId) {
        return SettingsStore.getStringSet(KEY_READ + cityId);
    }

    // The loaded news with their read flags for the current city.
    public List<News> getNews() {
        Set<String> readIds = getReadIds(CityRepository.getInstance().getCurrentCityId());
        for (News item : news) {
            item.setRead(readIds.contains(item.getId()));
        }
        return new ArrayList<>(news);
    }

    public long getUnreadCount(String cityId) {
        Set<String> readIds = getReadIds(cityId);
        long count = 0;
        for (News item : news) {
            if (!readIds.contains(item.getId())) {
                count++;
            }
        }
        return count;
    }

    /**
     * The news to show in detail; it is marked read.
     */
    public void select(News item) {
        selected = item;
        String cityId = CityRepository.getInstance().getCurrentCityId();
        Set<String> readIds = new HashSet<>(getReadIds(cityId));
        readIds.add(item.getId());
        SettingsStore.putStringSet(KEY_READ + cityId, readIds);
    }

    public News getSelected() {
        return selected;
    }

    /**
     * Opening the detail takes the news of a pending news push, when there is one, as the one to
     * show.
     */
    public void setShowDetail(boolean showDetail) {
        this.showDetail = showDetail;
        String pushedId = showDetail ? PushProvider.getInstance().takeNewsId() : null;
        for (News item : news) {
            if (item.getId().equals(pushedId)) {
                select(item);
            }
        }
    }

    public boolean isShowDetail() {
        return showDetail;
    }

    // Drops the loaded news; read marks stay.
    public void clear() {
        news = new ArrayList<>();
        version = null;
        selected = null;
        showDetail = false;
    }
}
