/*
 * Catches every touch on an inflated layer and forwards it to the listener only while map
 * interaction is enabled. initView inflates the layer in the constructor, and onViewReady attaches
 * the touch handler once the view is created. The handler returns true for every event, so touches
 * on the layer are consumed whether or not they are forwarded.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class MapViewTouchableLayer extends BaseView {
	private View touchLayer;

	private TouchListener touchListener;

	/**
	 * Starts false, so touches are swallowed without being forwarded until this is enabled.
	 */
	private boolean mapUserInteractionEnabled;

	public MapViewTouchableLayer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	public MapViewTouchableLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_touchable_layer, this, true);
		touchLayer = findViewById(R.id.map_view_touchable_layer);
	}

	public void setListener(TouchListener touchListener) {
		this.touchListener = touchListener;
	}

	public void setMapUserInteractionEnabled(boolean mapUserInteractionEnabled) {
		this.mapUserInteractionEnabled = mapUserInteractionEnabled;
	}

	@Override
	public void onViewReady() {
		// The handler is attached only once the base view reports it is created; before that, the
		// layer has no touch handler.
		if (isViewCreated()) {
			setTouchListener();
		}
	}

	private void setTouchListener() {
		touchLayer.setOnTouchListener((view, motionEvent) -> handleTouch(view, motionEvent));
	}

	private boolean handleTouch(View view, MotionEvent motionEvent) {
		if (mapUserInteractionEnabled && touchListener != null) {
			touchListener.onTouch(motionEvent);
		}

		// performClick runs for every event type, such as down, move and up alike. Returning true
		// even when nothing is forwarded keeps touches from reaching views below.
		view.performClick();
		return true;
	}

	public interface TouchListener {
		void onTouch(MotionEvent motionEvent);
	}
}
