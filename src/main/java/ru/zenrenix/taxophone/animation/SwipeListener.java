/*
 * Turns horizontal flings reported by a GestureDetector into left or right swipe callbacks;
 * vertical and short flings are ignored.
 */
package ru.zenrenix.taxophone.animation;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class SwipeListener
    extends GestureDetector.SimpleOnGestureListener {

  private SwipeCallback callback;

  public SwipeListener(SwipeCallback swipeCallback) {
    super();
    callback = swipeCallback;
  }

  /**
   * Returning true claims the down event, which GestureDetector needs before it reports the fling.
   */
  @Override
  public boolean onDown(MotionEvent e) {
    return true;
  }

  @Override
  public boolean onFling(
      MotionEvent e1,
      MotionEvent e2,
      float velocityX,
      float velocityY
  ) {
    // Either event may be null, in which case the fling is not handled.
    if (e1 == null || e2 == null) {
      return false;
    }
    float diffX = e2.getX() - e1.getX();
    float diffY = e2.getY() - e1.getY();
    // Horizontal movement must dominate, exceed 100 px and be faster than 100 px/s. A move of 150
    // px right and 40 px down qualifies as a right swipe, while a mostly vertical fling returns
    // false.
    if (Math.abs(diffX) > Math.abs(diffY)) {
      if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
        if (diffX > 0) {
          callback.onSwipeRight();
        } else {
          callback.onSwipeLeft();
        }
        return true;
      }
    }
    return false;
  }

  public interface SwipeCallback {

    void onSwipeLeft();

    void onSwipeRight();
  }
}
