/*
 * A FrameLayout base view that puts exactly one child into a container found by id, either
 * swapping it directly or fading it in. setContainerView reads the
 * shouldUseAnimationsToReplaceViews flag, which subclasses set through the setter, to choose
 * between a plain swap and replaceViews. onAttachedToWindow calls the subclass hook onViewsReady
 * only when the view has already been laid out.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import ru.zenrenix.taxophone.animation.ViewAnimations;

public abstract class CustomViewsControllerView extends KeyboardControlView {
    private boolean shouldUseAnimationsToReplaceViews;

    public CustomViewsControllerView(Context context) {
        super(context);
    }

    public CustomViewsControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomViewsControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Old children are removed at once with no fade-out. Alpha is set to 0 before the view is
     * added, so the new view does not show fully opaque before the 250 ms animation raises alpha
     * from 0 to 1.
     */
    private void replaceViews(ViewGroup containerView, View view) {
        containerView.removeAllViews();
        view.setAlpha(0.0f);
        containerView.addView(view);
        ViewAnimations.createPropertyAnimator(view, ViewAnimations.ViewProperty.ALPHA, 0, 1, 250).playForward();
    }

    protected boolean getShouldUseAnimationsToReplaceViews() {
        return shouldUseAnimationsToReplaceViews;
    }

    protected abstract void onViewsReady();

    protected boolean hasLaidOut() {
        return ViewCompat.isLaidOut(this);
    }

    protected void clearContainer(int containerId) {
        // Without a context nothing is looked up; an id that matches no container is also ignored
        // silently.
        if (getContext() == null) return;

        ViewGroup container = findViewById(containerId);

        if (container != null) {
            container.removeAllViews();
        }
    }

    protected void setContainerView(int containerId, View view) {
        if (getContext() == null) return;

        ViewGroup container = findViewById(containerId);

        if (container != null) {
            // Both branches clear the container first, so afterwards it holds only the given view.
            if (shouldUseAnimationsToReplaceViews) {
                replaceViews(container, view);
            }
            else {
                container.removeAllViews();
                container.addView(view);
            }
        }
    }

    protected boolean isViewInContainer(int containerId, View view) {
        if (getContext() == null) return false;

        ViewGroup container = findViewById(containerId);

        // indexOfChild returns -1 for any view that is not a direct child, so a deeper descendant
        // counts as absent.
        return container.indexOfChild(view) != -1;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onViewsReady runs here only if ViewCompat reports that a layout pass has already
        // happened; otherwise attaching alone does not trigger it.
        if (hasLaidOut()) {
            onViewsReady();
        }
    }

    protected void setShouldUseAnimationsToReplaceViews(boolean shouldUseAnimationsToReplaceViews) {
        this.shouldUseAnimationsToReplaceViews = shouldUseAnimationsToReplaceViews;
    }
}
