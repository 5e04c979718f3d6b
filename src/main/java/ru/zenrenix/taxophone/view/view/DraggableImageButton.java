/*
 * An image button the user drags vertically between topBoundY and bottomBoundY. onTouchEvent
 * records the press offset and moves the view once the finger passes a 15 px slop. On release it
 * clamps to a crossed bound, animates toward the bound in the drag direction, or treats the
 * gesture as a tap through finishDrag. The overridden setY drops positions outside the bounds and
 * reports each accepted one to the listener. bottomBoundY is taken from the first non-zero
 * laid-out position.
 */
package ru.zenrenix.taxophone.view.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;

import ru.zenrenix.taxophone.R;

@SuppressLint("AppCompatCustomView")
public class DraggableImageButton extends ImageButton {

    public interface DraggableButtonListener {
        void onTopBoundReached();

        void onBottomBoundReached();

        void onDragStarted();

        void onPositionChanged(float position);
    }

    /**
     * View Y minus finger raw Y at press; adding it to a later raw Y keeps the grab point under
     * the finger.
     */
    private float touchOffsetY;
    private float touchDownY = 0f;
    private float topBoundY;

    private DraggableButtonListener listener;

    /**
     * clickEnabled turns false once the view moves, and finishDrag acts only while it is true;
     * draggable false makes setY ignore every call.
     */
    private boolean clickEnabled;
    private boolean draggable;

    @SuppressWarnings("unused")
    public DraggableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initState();
    }

    public DraggableImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initState();
    }

    /**
     * Each 300 ms frame goes through setY, so frames outside the bounds are dropped. The final
     * frame equals to, which lets notifyBoundReached fire for a bound target.
     */
    private void animateY(float from, float to) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(300);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(this::onAnimationUpdate);
        animator.start();
    }

    private void onAnimationUpdate(ValueAnimator va) {
        float animatedValue = (float) va.getAnimatedValue();
        setY(animatedValue);
        if (listener != null) {
            notifyBoundReached(animatedValue);
        }
    }

    private void initState() {
        clickEnabled = true;
        draggable = true;
    }

    private boolean isDragBeyondSlop(float currentY) {
        final float DRAG_SLOP = 15f;
        return Math.abs(touchDownY - currentY) > DRAG_SLOP;
    }

    /**
     * Exact float comparison: the callbacks fire only when the position equals a bound, as on a
     * finished snap animation.
     */
    private void notifyBoundReached(float currentY) {
        if (currentY == topBoundY) {
            if (listener != null) listener.onTopBoundReached();
        } else if (currentY == bottomBoundY) {
            if (listener != null) listener.onBottomBoundReached();
        }
    }

    /**
     * Counts as a tap: it fires onDragStarted once, then blocks further taps and moves until
     * setClickable and setDraggable turn them back on.
     */
    public void finishDrag() {
        if (listener != null && clickEnabled) {
            clickEnabled = false;
            draggable = false;
            listener.onDragStarted();
        }
    }

    // анимируем кнопку к границе в направлении перетаскивания
    public void snapToBound(float currentY) {
        // The view's Y at press (touchDownY + touchOffsetY) decides the direction, and a bound of
        // 0 counts as unset and is skipped.
        if (bottomBoundY != 0f && currentY >= touchDownY + touchOffsetY) {
            animateY(currentY, bottomBoundY);
        } else if (topBoundY != 0f && currentY < touchDownY + touchOffsetY) {
            animateY(currentY, topBoundY);
        }
    }

    /**
     * Decodes the original icon on each call, so angles are absolute and do not add up over calls.
     */
    public void rotateIcon(float angle) {
        Bitmap bmOrg = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_main_screen_switch);

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        bmOrg = Bitmap.createBitmap(bmOrg, 0, 0, bmOrg.getWidth(), bmOrg.getHeight(),
                matrix, true);
        this.setImageBitmap(bmOrg);
    }

    /**
     * Example: top 100, bottom 500 gives a zone of 400. currentY 300 is below 400, so the ratio is
     * 400/300, about 1.33, and (300 - 100) * 1.33 is about 266.7, returned as -266.7. The result
     * is never above 0, and when currentY equals the zone the ratio stays 0.
     */
    public float computeOffsetRatio(float currentY) {
        float draggingZoneWidth = bottomBoundY - topBoundY;

        float offsetRatio = 0f;
        if (currentY > draggingZoneWidth) {
            offsetRatio = currentY / draggingZoneWidth;
        } else if (currentY < draggingZoneWidth) {
            offsetRatio = draggingZoneWidth / currentY;
        }

        float offset = (currentY - topBoundY) * offsetRatio;

        if (offset > 0) offset *= -1;

        offset = Math.min(offset, 0);

        return offset;
    }

    /**
     * Example: top 100, bottom 500, currentY 300 gives 0.5. The absolute value is not clamped, so
     * positions beyond either bound also give positive values.
     */
    public float computeProgress(float currentY) {
        float topBoundY = getTopBoundY();
        float bottomBoundY = getBottomBoundY();

        return Math.abs((currentY - topBoundY) / (bottomBoundY - topBoundY));
    }

    public float getBottomBoundY() {
        return bottomBoundY;
    }

    /**
     * Stays 0 until onLayout sets it. While it is 0, setY rejects any y above the top bound and
     * snapToBound never targets it.
     */
    private float bottomBoundY;

    public float getTopBoundY() {
        return topBoundY;
    }

    public void setTopBoundY(float topBoundY) {
        this.topBoundY = topBoundY;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // A layout at Y 0 leaves the bound unset and tries again on the next layout. After that,
        // later layouts never change it.
        if (bottomBoundY == 0f) {
            bottomBoundY = getY();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true on every event keeps the whole gesture coming to this view.
        super.onTouchEvent(event);

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                touchOffsetY = getY() - event.getRawY();
                // Raw screen Y at press, used only for the slop checks.
                touchDownY = event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                float offsetMoveY = event.getRawY() + touchOffsetY;

                // Movement within the slop is not applied. Bound callbacks below still use the
                // computed position even when setY was skipped.
                if (isDragBeyondSlop(event.getRawY())) {

                    clickEnabled = false;

                    setY(offsetMoveY);
                }

                if (listener != null) {
                    notifyBoundReached(offsetMoveY);
                }
                break;

            case MotionEvent.ACTION_UP:
                float offsetUpY = event.getRawY() + touchOffsetY;

                // Past a bound, or with dragging off, after real movement, the crossed bound is
                // requested and its callback fires. Movement that stays inside snaps toward a
                // bound, and a release within the slop is a tap.
                if ((offsetUpY < topBoundY || offsetUpY > bottomBoundY || !draggable)
                        && isDragBeyondSlop(event.getRawY())) {
                    if (offsetUpY < topBoundY) {
                        setY(topBoundY);
                        if (listener != null) listener.onTopBoundReached();
                    } else if (offsetUpY > bottomBoundY) {
                        setY(bottomBoundY);
                        if (listener != null) listener.onBottomBoundReached();
                    }
                } else if (isDragBeyondSlop(event.getRawY())) {
                    clickEnabled = false;
                    snapToBound(offsetUpY);
                } else {
                    finishDrag();
                }
                break;
        }

        return true;
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        clickEnabled = clickable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setListener(DraggableButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Throws on every call, so taps can only be observed through the listener's onDragStarted.
        throw new IllegalStateException("using DraggableImageButton.setOnClickListener() restricted. Use DraggableImageButton.listener.onButtonClick()");
    }

    @Override
    public void setY(float y) {
        // Rejects positions outside the bounds and all positions while draggable is false. An
        // accepted move also turns off clicks, so a later release within the slop does not reach
        // finishDrag.
        if (y < topBoundY || y > bottomBoundY || !draggable) return;

        super.setY(y);
        clickEnabled = false;

        if (listener != null) {
            listener.onPositionChanged(y);
        }
    }
}
