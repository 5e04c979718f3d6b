/*
 * Hosts the news list and a news detail fragment in one container, swapping them as the fragments
 * call back through their listener interfaces. The static starters store a show-detail flag in the
 * NewsStore singleton before launching. onCreate reads that flag to pick the first fragment, and
 * onBackPressed reads it again: a detail screen opened directly is closed by back, while a detail
 * reached from the list returns to the list. The top bar title comes either from the list's string
 * resource or from the detail fragment through onTitleChanged.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.news.NewsStore;
import ru.zenrenix.taxophone.view.activities.base.SimpleConnectivityActivity;
import ru.zenrenix.taxophone.view.fragment.NewsDetailFragment;
import ru.zenrenix.taxophone.view.fragment.NewsListFragment;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.model.BackgroundType;

public class NewsActivity
        extends SimpleConnectivityActivity
        implements NewsDetailFragment.Listener, NewsListFragment.Listener {

  /**
   * Tracks which fragment was last shown; updateTitle uses it to decide whether a received title
   * is used or overridden.
   */
  private enum Screen {
    ListNews,
    NewsDetail,
  };
  private Screen screen = Screen.ListNews;

  private TopBarView topBar;
  private NewsListFragment listFragment;
  private NewsDetailFragment detailFragment;
  private String title;

  public static void start(final Context context) {
    NewsStore.getInstance().setShowDetail(false);
    context.startActivity(new Intent(context, NewsActivity.class));
  }

  public static void startDetail(final Context context) {
    NewsStore.getInstance().setShowDetail(true);
    context.startActivity(new Intent(context, NewsActivity.class));
  }

  private void onBackClick(final View view) {
    onBackPressed();
  }

  private void updateTitle() {
    if (topBar != null) {
      // On the list screen the list resource string always wins, so a title passed in while the
      // list is shown is discarded; on the detail screen the last received title is kept.
      if (screen.equals(Screen.ListNews)) {
        title = getString(R.string.activity_news_title);
      }

      topBar.setTitle(title);
      topBar.refresh();
    }
  }

  private void setupTopBar() {
    topBar = findViewById(R.id.top_bar_view);

    topBar.setClickListener(view -> NewsActivity.this.onBackClick(view));
    topBar.setButtonsVisibility(true, false);
    topBar.setShouldShowTitle(true);
    topBar.setBackgroundType(BackgroundType.SECONDARY_ACCENT);
  }

  private void showListFragment() {
    // Set before onTitleChanged so that updateTitle already sees ListNews and applies the list
    // title.
    screen = Screen.ListNews;
    onTitleChanged(getString(R.string.activity_news_title));

    listFragment = new NewsListFragment();
    listFragment.setListener(this);

    replaceFragment(R.id.news_fragment_container, listFragment, false);
  }

  private void showDetailFragment() {
    screen = Screen.NewsDetail;

    detailFragment = new NewsDetailFragment();
    detailFragment.setListener(this);

    replaceFragment(R.id.news_fragment_container, detailFragment, false);
  }

  @Override
  public void onTitleChanged(final String title) {
    this.title = title;
    updateTitle();
  }

  @Override
  public void onShowList() {
    showListFragment();
  }

  @Override
  public void onShowDetail() {
    showDetailFragment();
  }

  @Override
  public void onBackPressed() {
    // Back returns to the list only when the detail fragment is attached and the activity was not
    // opened through startDetail; otherwise the default back handling runs.
    if (detailFragment != null && detailFragment.isAdded()
        && !NewsStore.getInstance().isShowDetail()) {
      showListFragment();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_news);

    // The top bar is found before any fragment is shown so that the title update from
    // showListFragment is not skipped by the null check in updateTitle.
    setupTopBar();

    if (NewsStore.getInstance().isShowDetail()) {
      showDetailFragment();
    } else {
      showListFragment();
    }
  }
}
