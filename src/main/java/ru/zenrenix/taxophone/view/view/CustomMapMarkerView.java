/*
 * Holds a map marker whose layout is chosen at runtime. The caller sets the layout resource, calls
 * inflateRootView, supplies image views, then calls updateContent to place them. inflateRootView
 * must run before updateContent, because the container is only found during inflation.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class CustomMapMarkerView extends BaseView {

    /**
     * Must be set before inflateRootView; the default 0 is not a valid layout id, so inflating
     * with it fails.
     */
    private int rootViewLayoutResource;

    private List<ImageView> imageViews = new ArrayList<>();
    private ViewGroup container;

    public CustomMapMarkerView(Context context) {
        super(context);
    }

    public CustomMapMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomMapMarkerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void inflateRootView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(rootViewLayoutResource, this, true);
        container = findViewById(R.id.marker_with_custom_view_container);
    }

    public void setImageViewDrawable(List<ImageView> imageViews) {
        this.imageViews = imageViews;
    }

    public void setRootViewLayoutResource(int rootViewLayoutResource) {
        this.rootViewLayoutResource = rootViewLayoutResource;
    }

    @Override
    public void updateContent() {
        // Does nothing until the container is found. Each call removes the previous children
        // first, so the same image views can be added again without already having a parent.
        if (container != null) {
            container.removeAllViews();
            for (ImageView view : imageViews) {
                container.addView(view);
            }
        }
    }
}
