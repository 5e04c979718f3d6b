package ru.zenrenix.taxophone.view.activities;

import android.view.View;
import android.widget.Toast;

import androidx.annotation.IdRes;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.fragment.WebFragment;

/**
 * A screen showing a WebFragment. WebFragment chooses the page or text by the type of this
 * listener. The layout's web_progress spins until the page has loaded.
 */
abstract class WebScreenActivity extends TopBarActivity implements WebFragment.Listener {

    /**
     * A new fragment each time, also after a recreation, because a restored one has lost its
     * listener and content.
     */
    protected void showWebFragment(@IdRes int containerId) {
        WebFragment fragment = new WebFragment();
        fragment.attach(this);
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
    }

    private void hideProgress() {
        findViewById(R.id.web_progress).setVisibility(View.GONE);
    }

    @Override
    public void onPageLoaded() {
        hideProgress();
    }

    @Override
    public void onPageFailed() {
        hideProgress();
        Toast.makeText(this, R.string.activity_web_load_error, Toast.LENGTH_LONG).show();
    }
}
