/*
 * Shows a list of items as three stacked slots (previous, selected, next), each filled from one
 * item layout, and turns horizontal touch gestures into movement between them. Every touch goes to
 * a swipe controller built over the three containers, while a small detector inside this class
 * picks out taps and reports them for the selected item. The items list is shared state:
 * selectItem and bindItemView are public and index it, so setItems must come before them.
 * setItemLayoutResource must run before the slots show anything, because the constructors inflate
 * only the empty containers.
 */
package ru.zenrenix.taxophone.view.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.animation.HorizontalSwipeController;
import ru.zenrenix.taxophone.animation.ViewAnimations;
import ru.zenrenix.taxophone.view.view.adapter.ItemAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Item must expose an int id, which setSelectedItem compares to skip reselecting the same item.
 * The adapter binds one item's data into one inflated slot view.
 */
public class HorizontalSwipeStackView<Item extends HorizontalSwipeStackView.Identifiable> extends BaseView {
    private List<Item> items;
    private HorizontalSwipeController stackHelper;
    private ViewGroup previousItemContainer;
    private ViewGroup selectedItemContainer;
    private ViewGroup nextItemContainer;
    private SwipeDetector swipeDetector;
    /**
     * Stays 0 until setItemLayoutResource is called; rebuildItemViews inflates this layout once
     * into each of the three slots.
     */
    private int itemLayoutResource;
    /**
     * Kept apart from the controller's position. selectItem, setItems (only when no start index is
     * given) and setSelectedItem assign it, and taps report it to the click listener.
     */
    private Item selectedItem;
    private ItemAdapter<Item> adapter;
    private ItemClickListener<Item> clickListener;
    private SelectionListener<Item> selectionListener;

    public HorizontalSwipeStackView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public HorizontalSwipeStackView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_horizontal_swipe_stack_view, this, true);

        previousItemContainer = findViewById(R.id.previous_item_container);
        nextItemContainer = findViewById(R.id.next_item_container);
        selectedItemContainer = findViewById(R.id.selected_item_container);

        // The controller receives this view and all three containers, so the containers must be
        // looked up before it is created.
        stackHelper = ViewAnimations.createSwipeController(this, previousItemContainer, selectedItemContainer, nextItemContainer);
        swipeDetector = new SwipeDetector();
    }

    /**
     * Each call clears every slot before inflating, so a second call replaces the slot views
     * instead of stacking new ones on top.
     */
    private void rebuildItemViews() {
        previousItemContainer.removeAllViews();
        selectedItemContainer.removeAllViews();
        nextItemContainer.removeAllViews();
        LayoutInflater.from(getContext()).inflate(itemLayoutResource, previousItemContainer, true);
        LayoutInflater.from(getContext()).inflate(itemLayoutResource, selectedItemContainer, true);
        LayoutInflater.from(getContext()).inflate(itemLayoutResource, nextItemContainer, true);

        // The cast requires the container's parent to use margin layout params. Setting the left
        // margin to the screen width parks the next slot just off-screen on the right while it is
        // at rest.
        ViewGroup.MarginLayoutParams rightLayoutParams = (ViewGroup.MarginLayoutParams) nextItemContainer.getLayoutParams();
        rightLayoutParams.leftMargin = ViewAnimations.getScreenWidth(getContext());
        nextItemContainer.requestLayout();
    }

    /**
     * Throws if position is outside the list. The listener is told on every call, even when the
     * same item is selected again.
     */
    public void selectItem(int position) {
        selectedItem = items.get(position);
        if (selectionListener != null)
            selectionListener.itemSelected(selectedItem);
    }

    /**
     * Positions outside the list bind nothing, so that slot keeps whatever it showed last. For
     * example, with 3 items, positions -1 and 3 are ignored and 0 to 2 are bound through the
     * adapter, which must already be set.
     */
    public void bindItemView(int position, View itemView) {
        if (position >= 0 && position < items.size())
            adapter.bind(itemView, items.get(position));
    }

    /**
     * from is the start position handed to the controller. When it is null the start is 0 and the
     * first item becomes selected; when it is given, selectedItem keeps its old value and only the
     * controller moves.
     */
    public void setItems(List<Item> items, Integer from) {
        this.items = items;

        Integer initialIndex = from;
        if (initialIndex == null) {
            initialIndex = 0;
            if (items != null && !items.isEmpty())
                selectedItem = items.get(initialIndex);
        }
        stackHelper.setPosition(initialIndex);

        String tag = null;
        // A non-empty list lets the view wrap its content and clears the tag to null. A null or
        // empty list collapses the view to zero height and marks it with the tag. getLayoutParams
        // must be non-null here, so the view needs a parent first.
        if (items != null && !items.isEmpty()) {
            getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        } else {
            getLayoutParams().height = 0;
            tag = "ANIMATOR_SHOULD_CONSIDER_VIEW_IS_ZERO_HEIGHT_TAG";
        }
        setTag(tag);
    }

    public List<Item> getItems() {
        return items;
    }

    public Item getSelectedItem() {
        return selectedItem;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each event reaches the controller first, so swipes run whether or not the event ends a
        // tap. Returning true keeps this view receiving the rest of the gesture, including the
        // ACTION_UP that the tap check needs.
        stackHelper.onTouch(event);
        if (swipeDetector.isTap(event) && clickListener != null) {
            clickListener.itemClicked(selectedItem);
        }
        return true;
    }

    public void setAdapter(ItemAdapter<Item> adapter) {
        this.adapter = adapter;
    }

    public void setClickListener(ItemClickListener<Item> clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Re-inflates all three slots at once, so views bound before this call are discarded.
     */
    public void setItemLayoutResource(int itemLayoutResId) {
        this.itemLayoutResource = itemLayoutResId;
        rebuildItemViews();
    }

    public void setSelectedItem(Item item) {
        // A null item, or one with the same id as the current selection, is a no-op. Ids are
        // compared, not object identity, so a different object with an equal id also returns
        // early.
        if (item == null || (selectedItem != null && selectedItem.getId() == item.getId()))
            return;

        selectedItem = item;

        // The controller moves only while the view is shown; otherwise just the field changes.
        // indexOf relies on the item's equals and yields -1 for an item that is not in the list,
        // and that value is passed on unchanged.
        if (isViewShown()) {
            int index = items.indexOf(item);
            stackHelper.showPosition(index);
        }
    }

    public void setSelectionListener(SelectionListener<Item> selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public void refresh() {
    }

    public interface Identifiable {
        int getId();
    }

    public interface ItemClickListener<Item> {
        void itemClicked(Item item);
    }

    public interface SelectionListener<Item> {
        void itemSelected(Item item);
    }

    private class SwipeDetector {
        /**
         * Boxed Floats so that null can mean "no point recorded yet". All four are cleared after a
         * tap is recognised, and the release point is also cleared at each new press.
         */
        private Float downX, downY, upX, upY;

        // A tap is a down/up pair whose points lie less than 30 px apart on both axes
        boolean isTap(MotionEvent motionEvent) {
            // Each press forgets any earlier release, so a release left over from an old gesture
            // cannot pair with the new press.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                downX = motionEvent.getX();
                downY = motionEvent.getY();
                upX = upY = null;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                upX = motionEvent.getX();
                upY = motionEvent.getY();
            }

            // Runs on every event, not only on ACTION_UP. After a release 40 px from the press,
            // both points stay stored, the check keeps failing, and the next press resets the
            // release.
            if (upX != null && upY != null && downX != null && downY != null) {
                float deltaX = Math.abs(upX - downX);
                float deltaY = Math.abs(upY - downY);

                // Example: a press at (100,200) and a release at (120,215) give deltas of 20 and
                // 15, both under 30, so this is a tap. A release at (100,235) gives a deltaY of
                // 35, so it is not a tap.
                if (deltaX < 30 && deltaY < 30) {
                    downX = downY = upX = upY = null;

                    return true;
                }
            }

            return false;
        }
    }
}
