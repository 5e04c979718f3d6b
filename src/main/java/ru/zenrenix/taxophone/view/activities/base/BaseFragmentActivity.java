package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;

/**
 * Places views that subclasses build in code into containers of their layout.
 */
@SuppressLint("Registered")
public class BaseFragmentActivity extends ReferralLinkActivity
{
    /**
     * The view is appended to what the container already holds; a view already there stays as it
     * is (a hidden view is never laid out, so callers may place it again on the next start).
     */
    protected void addViewToContainer(@IdRes int containerId, View view)
    {
        ViewGroup container = findViewById(containerId);
        if (view.getParent() == container) return;
        container.addView(view);
    }

    protected void attachToContainer(@IdRes int containerId, View view)
    {
        addViewToContainer(containerId, view);
    }

    /**
     * The view replaces whatever the container held before.
     */
    protected void showInContainer(@IdRes int containerId, View view)
    {
        ViewGroup container = findViewById(containerId);
        container.removeAllViews();
        container.addView(view);
    }

    protected void replaceInContainer(@IdRes int containerId, View view)
    {
        showInContainer(containerId, view);
    }
}
