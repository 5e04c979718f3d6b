/*
 * Builds an ObjectAnimator that slides a view along one translation axis with an accelerating
 * curve; nothing moves until start is called.
 */
package ru.zenrenix.taxophone.animation;

import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

public class SlideAnimator {

  private ObjectAnimator animator;

  SlideAnimator(
      View view,
      Translation translation,
      long duration
  ) {
    Property<View, Float> animatedProperty;
    float[] values;
    // A translation without any vertical part slides horizontally.
    if (translation.startY == 0 && translation.endY == 0) {
      animatedProperty = View.TRANSLATION_X;
      values = new float[]{translation.startX, translation.endX};
    } else {
      // Any nonzero Y value selects the vertical axis, and the X values are then ignored.
      animatedProperty = View.TRANSLATION_Y;
      values = new float[]{translation.startY, translation.endY};
    }
    animator = ObjectAnimator.ofFloat(view, animatedProperty, values);
    animator.setDuration(duration);
    animator.setInterpolator(new AccelerateInterpolator());
  }

  /**
   * One and a half view widths, for example 600 for a 400 px wide view, so a slide of this length
   * carries the view past its own width.
   */
  static float getSlideDistance(View view) {
    return 1.5f * view.getWidth();
  }

  public void start() {
    animator.start();
  }

  /**
   * Start and end translation offsets in pixels for both axes; each animator uses only one axis.
   */
  static class Translation {

    float startX;
    float endX;
    float startY;
    float endY;

    Translation(float startX, float endX, float startY, float endY) {
      this.startX = startX;
      this.endX = endX;
      this.startY = startY;
      this.endY = endY;
    }
  }
}
