/*
 * Animates one layout dimension, margin or the alpha of a view between two integer values, using a
 * ValueAnimator with an accelerate-decelerate curve. playForward runs from fromValue to toValue
 * and playReverse runs the other way; while a run is active, either call only records the
 * requested direction. When a run ends, the end callback fires. If the recorded direction differs
 * from the one that just played, the opposite run starts, so a reverse requested mid-forward plays
 * as soon as the forward run finishes.
 */
package ru.zenrenix.taxophone.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

public class PropertyAnimator implements Animator.AnimatorListener {

  private ViewAnimations.ViewProperty property;
  private ValueAnimator animator;
  private View target;
  private int fromValue;
  private int toValue;
  private int duration;
  /**
   * Set by onAnimationStart and cleared by onAnimationEnd; while it is true, play calls do not
   * start a new run.
   */
  private boolean running;
  private EndCallback endCallback;
  private PlayMode playMode;
  // Direction last requested; replayed when it differs from the run that just ended.
  private PlayMode queuedMode;

  public PropertyAnimator(
      View view,
      ViewAnimations.ViewProperty property,
      int fromValue,
      int toValue,
      int duration
  ) {
    this.target = view;
    this.property = property;
    this.fromValue = fromValue;
    this.toValue = toValue;
    this.duration = duration;
  }

  /**
   * Rounds the value for layout properties and applies alpha as is, then requests layout on every
   * frame. The target's layout params must be MarginLayoutParams, even for alpha, or the cast
   * throws; a null target makes each frame a no-op.
   */
  private void applyValue(float value) {
    if (target == null) {
      return;
    }
    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
    if (property.equals(ViewAnimations.ViewProperty.MARGIN_TOP)) {
      layoutParams.topMargin = Math.round(value);
    } else if (property.equals(ViewAnimations.ViewProperty.MARGIN_BOTTOM)) {
      layoutParams.bottomMargin = Math.round(value);
    } else if (property.equals(ViewAnimations.ViewProperty.MARGIN_LEFT)) {
      layoutParams.leftMargin = Math.round(value);
    } else if (property.equals(ViewAnimations.ViewProperty.MARGIN_RIGHT)) {
      layoutParams.rightMargin = Math.round(value);
    } else if (property.equals(ViewAnimations.ViewProperty.HEIGHT)) {
      layoutParams.height = Math.round(value);
    } else if (property.equals(ViewAnimations.ViewProperty.WIDTH)) {
      layoutParams.width = Math.round(value);
    } else if (property.equals(ViewAnimations.ViewProperty.ALPHA)) {
      target.setAlpha(value);
    }
    target.requestLayout();
  }

  /**
   * Both update handlers apply values the same way, so the direction comes only from the range
   * order given to ValueAnimator.
   */
  private void onForwardUpdate(ValueAnimator va) {
    applyValue((Float) va.getAnimatedValue());
  }

  private void onReverseUpdate(ValueAnimator va) {
    applyValue((Float) va.getAnimatedValue());
  }

  public void playForward() {
    if (!running) {
      playMode = PlayMode.ANIMATED;
      // Each run gets a fresh ValueAnimator; for example, a HEIGHT animator from 300 to 0 with
      // duration 250 eases the height from 300 down to 0 over 250 ms.
      animator = ValueAnimator.ofFloat(fromValue, toValue);
      animator.setDuration(duration);
      animator.setInterpolator(new AccelerateDecelerateInterpolator());
      animator.addUpdateListener(va -> PropertyAnimator.this.onReverseUpdate(va));
      animator.addListener(this);
      animator.start();
    }
    // Recorded even when a run is active, so onAnimationEnd can replay in this direction.
    queuedMode = PlayMode.ANIMATED;
  }

  public void setEndCallback(EndCallback callback) {
    endCallback = callback;
  }

  public void playReverse() {
    if (!running) {
      playMode = PlayMode.REVERSED;
      animator = ValueAnimator.ofFloat(toValue, fromValue);
      animator.setDuration(duration);
      animator.setInterpolator(new AccelerateDecelerateInterpolator());
      animator.addUpdateListener(va -> PropertyAnimator.this.onForwardUpdate(va));
      animator.addListener(this);
      animator.start();
    }
    queuedMode = PlayMode.REVERSED;
  }

  @Override
  public void onAnimationStart(Animator animator) {
    running = true;
  }

  @Override
  public void onAnimationEnd(Animator animator) {
    // The callback runs after every finished run, including a replayed one, so it fires again when
    // the direction flips.
    running = false;
    if (endCallback != null) {
      endCallback.end();
    }
    if (playMode.equals(PlayMode.ANIMATED)) {
      if (queuedMode != null && queuedMode.equals(PlayMode.REVERSED)) {
        playReverse();
        return;
      }
    }
    if (playMode.equals(PlayMode.REVERSED)) {
      if (queuedMode != null && queuedMode.equals(PlayMode.ANIMATED)) {
        playForward();
      }
    }
  }

  @Override
  public void onAnimationCancel(Animator animator) {
  }

  @Override
  public void onAnimationRepeat(Animator animator) {
  }

  public enum PlayMode {
    ANIMATED, REVERSED
  }

  public interface EndCallback {

    void end();
  }
}
