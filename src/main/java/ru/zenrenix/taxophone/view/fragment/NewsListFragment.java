/*
 * Fills a RecyclerView twice: first at once with the store's current list, then again when the
 * store's load emits. Both go through showNews, which keeps the adapter, the empty placeholder and
 * the list used for taps in step. A tap looks the news up in that same list and hands it to the
 * store's select before the host listener is called. The load subscription sits in a
 * CompositeDisposable that onDestroyView clears, so a late result cannot reach views of a
 * destroyed layout.
 */
package ru.zenrenix.taxophone.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.news.NewsStore;
import ru.zenrenix.taxophone.provider.news.model.News;
import ru.zenrenix.taxophone.view.adapter.NewsAdapter;
import ru.zenrenix.taxophone.view.fragment.base.BaseScreenFragment;

/**
 * The news of the current city, shown at once from what is loaded and refreshed from the server
 * when its news version changed. A tap makes the news the selected (and read) one and asks the
 * host for the detail.
 */
public class NewsListFragment extends BaseScreenFragment {

    private final CompositeDisposable disposables = new CompositeDisposable();
    private Listener listener;
    private NewsAdapter adapter;
    private View emptyView;
    /**
     * The list last given to the adapter; onNewsClicked indexes it by adapter position, so it must
     * always be replaced together with the adapter items.
     */
    private List<News> news;

    public interface Listener {
        void onShowDetail();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void showNews(List<News> items) {
        news = items;
        adapter.setItems(items);
        // The placeholder is shown only for an empty list, for example a load that returned zero
        // items.
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onNewsClicked(int position) {
        // The position comes from the adapter, which got this same list in showNews, so the index
        // matches.
        NewsStore.getInstance().select(news.get(position));
        if (listener != null) {
            listener.onShowDetail();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_list, container, false);
        emptyView = view.findViewById(R.id.news_list_empty);

        adapter = new NewsAdapter(getContext());
        adapter.setOnItemClickListener(this::onNewsClicked);

        RecyclerView list = view.findViewById(R.id.news_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);

        // The news already in the store are shown while the load runs; showNews needs emptyView
        // and adapter to be set first.
        showNews(NewsStore.getInstance().getNews());
        // Loaded on an IO thread and delivered on the main thread, because showNews touches views;
        // errors are only logged, and the list shown so far stays.
        disposables.add(NewsStore.getInstance()
                .loadNews()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showNews, ErrorLogger.getInstance()::logError));
        return view;
    }

    @Override
    public void onDestroyView() {
        // clear rather than dispose, so the container can still take a new subscription if the
        // view is created again.
        disposables.clear();
        super.onDestroyView();
    }
}
