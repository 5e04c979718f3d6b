package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the app's views. A view is ready while it is attached and laid out; the first time it
 * becomes ready it runs onInit and loadData, and on every later attach onViewReady. By default
 * loadData and onViewReady refresh the view. refresh runs every content hook once (onInitContent
 * rebuilds the content), so a subclass overrides whichever hook it needs and any of refresh,
 * refreshView and refreshViews reaches it.
 */
public abstract class BaseView extends CustomViewsControllerView {
    private boolean viewCreated;
    private boolean viewReady;
    private boolean refreshing;

    public BaseView(Context context) {
        super(context);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onViewsReady() {
        viewReady = true;
        if (!viewCreated) {
            viewCreated = true;
            onInit();
            loadData();
        } else {
            onViewReady();
        }
    }

    /**
     * A view attached before its first layout becomes ready here.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!viewReady) {
            onViewsReady();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        viewReady = false;
    }

    protected void onInit() {
    }

    protected void onInitContent() {
    }

    public void loadData() {
        onViewReady();
    }

    public void onViewReady() {
        refresh();
    }

    public void refresh() {
        if (refreshing) return;

        refreshing = true;
        try {
            onInitContent();
            refreshView();
            refreshViews();
            refreshContent();
            updateContent();
            updateViewState();
        } finally {
            refreshing = false;
        }
    }

    public void refreshView() {
        refresh();
    }

    public void refreshViews() {
        refresh();
    }

    protected void refreshContent() {
    }

    public void updateContent() {
    }

    public void updateViewState() {
    }

    /**
     * Called by subclasses when they become visible again.
     */
    protected void onBecameVisible() {
        if (viewCreated) {
            refresh();
        }
    }

    protected boolean checkReady() {
        return isViewReady();
    }

    protected boolean isViewCreated() {
        return viewCreated;
    }

    protected boolean isViewReady() {
        return viewReady;
    }

    protected boolean isReady() {
        return viewReady;
    }

    protected boolean isReadyToRefresh() {
        return viewReady;
    }

    protected boolean isViewShown() {
        return viewReady && isShown();
    }

    protected boolean isOpened() {
        return isViewShown();
    }

    protected boolean shouldUseAnimationsToReplaceViews() {
        return getShouldUseAnimationsToReplaceViews();
    }

    protected void replaceViewInContainer(int containerId, View view) {
        setContainerView(containerId, view);
    }
}
