/*
 * Pages through a HorizontalSwipeStackView's items using three containers for the previous,
 * current and next item. Touch events pass through a GestureDetector to a SwipeListener, which
 * calls onSwipeLeft or onSwipeRight. A left swipe slides nextContainer's left margin from
 * containerWidth to 0, and a right swipe slides selectedContainer's from 0 to containerWidth. When
 * a slide ends, the index moves by one, all three containers are rebound around it and the moved
 * margin is put back, so the same three views are reused for every step.
 */
package ru.zenrenix.taxophone.animation;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.view.view.HorizontalSwipeStackView;

public class HorizontalSwipeController implements SwipeListener.SwipeCallback {

    /**
     * Index of the item bound to selectedContainer; it changes only when a slide completes or
     * through showPosition.
     */
    private int currentIndex;
    private ViewGroup previousContainer;
    private ViewGroup selectedContainer;
    private HorizontalSwipeStackView swipeStack;
    private ViewGroup nextContainer;
    private GestureDetector gestureDetector;
    /**
     * Zero until selectedContainer has been laid out; swipes and setPosition read the width again
     * while it is still 0.
     */
    private int containerWidth;
    /**
     * True from the start of a slide until its completion callback, so swipes in between are
     * dropped.
     */
    private boolean animating;

    public void onTouch(MotionEvent event){
        gestureDetector.onTouchEvent(event);
    }

    HorizontalSwipeController(HorizontalSwipeStackView swipeStack, ViewGroup previousContainer, ViewGroup selectedContainer, ViewGroup nextContainer){
        gestureDetector = new GestureDetector(swipeStack.getContext(), new SwipeListener(this));
        this.swipeStack = swipeStack;
        this.previousContainer = previousContainer;
        this.selectedContainer = selectedContainer;
        this.nextContainer = nextContainer;
        // May be 0 when the controller is built before layout.
        containerWidth = selectedContainer.getWidth();
    }

    @Override
    public void onSwipeLeft() {
        if (containerWidth == 0){
            containerWidth = selectedContainer.getWidth();
        }
        showNext();
    }

    @Override
    public void onSwipeRight() {
        if (containerWidth == 0){
            containerWidth = selectedContainer.getWidth();
        }
        showPrevious();
    }

    private void showNext(){
        // A swipe past the last item is ignored. selectItem runs at once, but currentIndex changes
        // only in completeNext, so a swipe during the 300 ms slide is ignored.
        if (!animating && currentIndex < swipeStack.getItems().size() - 1){
            animating = true;
            swipeStack.selectItem(currentIndex + 1);
            PropertyAnimator propertyAnimator = ViewAnimations.createPropertyAnimator(nextContainer, ViewAnimations.ViewProperty.MARGIN_LEFT, containerWidth, 0, 300);
            propertyAnimator.setEndCallback(this::completeNext);
            propertyAnimator.playForward();
        }
    }

    private void completeNext(){
        animating = false;
        currentIndex += 1;
        swipeStack.bindItemView(currentIndex, selectedContainer);
        // After the increment currentIndex is at least 1, so previousContainer is always rebound;
        // nextContainer is rebound only if another item follows. With 5 items, moving from 1 to 2
        // binds items 1, 2 and 3.
        if (currentIndex > 0) swipeStack.bindItemView(currentIndex - 1, previousContainer);
        if (currentIndex < swipeStack.getItems().size() - 1) swipeStack.bindItemView(currentIndex + 1, nextContainer);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) nextContainer.getLayoutParams();
        // Puts nextContainer back at containerWidth so the next left swipe starts from the same
        // place.
        layoutParams.leftMargin = containerWidth;
        nextContainer.requestLayout();
    }

    private void showPrevious(){
        // Dropped at the first item or while a slide is running.
        if (!animating && currentIndex > 0){
            animating = true;
            swipeStack.selectItem(currentIndex - 1);
            PropertyAnimator propertyAnimator = ViewAnimations.createPropertyAnimator(selectedContainer, ViewAnimations.ViewProperty.MARGIN_LEFT, 0, containerWidth, 300);
            propertyAnimator.setEndCallback(this::completePrevious);
            propertyAnimator.playForward();
        }
    }

    private void completePrevious(){
        animating = false;
        currentIndex -= 1;
        swipeStack.bindItemView(currentIndex, selectedContainer);
        if (currentIndex > 0) swipeStack.bindItemView(currentIndex - 1, previousContainer);
        if (currentIndex < swipeStack.getItems().size() - 1) swipeStack.bindItemView(currentIndex + 1, nextContainer);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) selectedContainer.getLayoutParams();
        // selectedContainer, now bound to the new current item, returns to margin 0.
        layoutParams.leftMargin = 0;
        selectedContainer.requestLayout();
    }

    public void setPosition(int currentPosition) {
        // Does not check or cancel a running slide.
        showPosition(currentPosition);
        if (containerWidth == 0) containerWidth = selectedContainer.getWidth();
    }

    public void showPosition(int newPosition){
        // A null item list or an out-of-range position changes nothing. At the first item
        // previousContainer keeps its old binding, at the last item nextContainer does, and unlike
        // a swipe no selectItem call is made.
        if (swipeStack.getItems() == null || newPosition < 0 || newPosition >= swipeStack.getItems().size()) return;
        currentIndex = newPosition;
        if (currentIndex!= 0) swipeStack.bindItemView(currentIndex - 1, previousContainer);
        if (currentIndex >= 0 && currentIndex < swipeStack.getItems().size()) swipeStack.bindItemView(currentIndex, selectedContainer);
        if (currentIndex < swipeStack.getItems().size() - 1) swipeStack.bindItemView(currentIndex + 1, nextContainer);
    }
}
