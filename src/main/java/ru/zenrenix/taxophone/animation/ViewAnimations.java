/*
 * Public entry point for the app's view animations. It creates PropertyAnimator,
 * HorizontalSwipeController and RippleAnimator instances, null-checks views before forwarding
 * multi-view moves to ButtonAnimations and PanelTransitions, and runs its own height and fade
 * animations directly. Most of those pair a 400 ms height change on one view with a 250 ms fade
 * from 1 to 0 on another. Start and end heights come either from a view's last measured size or
 * from a fresh measure with measureHeight, and the callback is tied to the height animation only.
 */
package ru.zenrenix.taxophone.animation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.utils.DimensionUtils;
import ru.zenrenix.taxophone.view.adapter.CrewListAdapter;
import ru.zenrenix.taxophone.view.view.HorizontalSwipeStackView;
import ru.zenrenix.taxophone.view.view.OrderAccelerationListView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.state.MenuTransition;

public class ViewAnimations {

    /**
     * Selects which value a PropertyAnimator drives; callers here pass 0 and 1 as ALPHA ends and
     * pixel values for the others.
     */
    public enum ViewProperty {
        MARGIN_TOP,
        MARGIN_LEFT,
        MARGIN_RIGHT,
        MARGIN_BOTTOM,
        WIDTH,
        HEIGHT,
        ALPHA
    }

    static int getStatusBarHeight(Activity activity) {
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        // Top of the decor view's visible display frame, read from the activity's window.
        return rectangle.top;
    }

    public static int getScreenWidth(Context context){
        DisplayMetrics windowMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // If no WindowManager is returned, the untouched metrics give a width of 0.
        if (windowManager != null) windowManager.getDefaultDisplay().getMetrics(windowMetrics);
        return windowMetrics.widthPixels;
    }

    public static int measureHeight(@NonNull View view){
        // Both dimensions are capped at 2000 px with AT_MOST, so a view that would be taller
        // reports at most 2000. Measuring replaces the view's measured size until the next layout
        // pass, and later getMeasuredHeight calls on it see that value.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST);
        int desiredHeight = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST);
        view.measure(desiredWidth, desiredHeight);
        return view.getMeasuredHeight();
    }

    public static HorizontalSwipeController createSwipeController(HorizontalSwipeStackView swipeStack, ViewGroup previousContainer, ViewGroup selectedContainer, ViewGroup nextContainer){
        // The controller reads selectedContainer's width at once, which is 0 before layout; it
        // reads it again on later swipes.
        return new HorizontalSwipeController(swipeStack, previousContainer, selectedContainer, nextContainer);
    }

    public static RippleAnimator createRippleAnimator(ViewGroup container){
        return new RippleAnimator(container);
    }

    public static PropertyAnimator createPropertyAnimator(View view, ViewProperty viewProperty, int startValue, int endValue, int duration){
        // Every animator in this package is built through here; the ints pass through unchanged,
        // so alpha ends can only be whole numbers.
        return new PropertyAnimator(view, viewProperty, startValue, endValue, duration);
    }

    public static MenuTransition resolveDragState(MotionEvent event,
                                                   View rootContainer,
                                                   View panelView,
                                                   View menuContainer,
                                                   View pinPointerView,
                                                   View centerPinInfo,
                                                   Activity activity,
                                                   MenuTransition currentMenuTransition){
        return PanelTransitions.resolveDragState(event, rootContainer, panelView, menuContainer, pinPointerView, centerPinInfo, activity, currentMenuTransition);
    }

    public static void fadeInThenAnimateWidth(View viewToFade, View viewToAnimate, View toAlpha, View view2, int fromWidth, int toWidth, PinView.AnimationEndListener endListener) {
        // Any null view means no animation and no endListener call. Downstream, viewToAnimate and
        // toAlpha fade in, toAlpha's fade end starts width animations on viewToFade and view2, and
        // endListener follows view2's.
        if (viewToFade == null || viewToAnimate == null || toAlpha == null || view2 == null) return;
        ButtonAnimations.fadeInThenAnimateWidth(viewToFade, viewToAnimate, toAlpha, view2, fromWidth, toWidth, endListener);
    }

    public static void translateIn(View panelView,
                                   View mPanelContainer,
                                   View pinView,
                                   View resultButton,
                                   View innerResultButton) {
        // resultButton and innerResultButton may be null, and ButtonAnimations then skips them;
        // without the other three nothing happens.
        if (panelView != null && mPanelContainer != null && pinView != null){
            // Each view's slide distance goes in the second Translation argument, negated for
            // panelView, and the bottom sheet gets the screen height in the fourth; translateOut
            // puts the same values in the first and third.
            SlideAnimator.Translation panelViewTranslation = new SlideAnimator.Translation(0, -SlideAnimator.getSlideDistance(panelView), 0, 0);
            SlideAnimator.Translation mPanelContainerTranslation = new SlideAnimator.Translation(0, SlideAnimator.getSlideDistance(mPanelContainer), 0, 0);
            SlideAnimator.Translation pinViewTranslation = new SlideAnimator.Translation(0, SlideAnimator.getSlideDistance(pinView), 0, 0);
            SlideAnimator.Translation bottomSheetTranslation = new SlideAnimator.Translation(0, 0, 0, DimensionUtils.getScreenHeight());
            ButtonAnimations.translateIn(panelView, panelViewTranslation, mPanelContainer, mPanelContainerTranslation, pinView, pinViewTranslation, resultButton, innerResultButton, bottomSheetTranslation);
        }
    }

    public static void fadeOutThenExpand(View resultButton, View mPanelContainer, View innerResultButton, View switchToPre, View switchToRegular, int duration, @Nullable OrderAccelerationListView.CloseCallback callback) {
        // Any null view makes this a silent no-op, so callback is then never invoked.
        if (resultButton == null || mPanelContainer == null || innerResultButton == null || switchToPre == null || switchToRegular == null) return;
        PanelTransitions.fadeOutThenExpand(resultButton, mPanelContainer, innerResultButton, switchToPre, switchToRegular, duration, callback);
    }

    public static void collapseToBottom(View resultButton, View swipeToClose, View swipeToCloseContainer, View orderAccel, View switchAccel, View rootContainer){
        // Silent return if any of the six views is null.
        if (resultButton == null || swipeToClose == null || swipeToCloseContainer == null || orderAccel == null || switchAccel == null || rootContainer == null) return;
        PanelTransitions.collapseToBottom(resultButton, swipeToClose, swipeToCloseContainer, orderAccel, switchAccel, rootContainer);
    }

    public static void fadeOutAndResize(View resultButton, View mainButtonsContainer, View tariffContainer, View preliminaryAccelContainer, View destinationsContainer, View toSlide, int slide_distance,
                                        int duration, PinView.AnimationEndListener endListener) {
        // Silent return on any null view. In ButtonAnimations resultButton's width animates,
        // mainButtonsContainer fades and its end starts the widths, tariffContainer always fades,
        // preliminaryAccelContainer and destinationsContainer fade only if visible and not fully
        // transparent, and endListener follows toSlide's width.
        if (resultButton == null || mainButtonsContainer == null || tariffContainer == null || preliminaryAccelContainer == null || destinationsContainer == null || toSlide == null) return;
        ButtonAnimations.fadeOutAndResize(resultButton, mainButtonsContainer, tariffContainer, preliminaryAccelContainer, destinationsContainer, toSlide, slide_distance, duration, endListener);
    }

    public static void expandPanel(@NonNull View rootView,
                                   View resultButton,
                                   View panelView,
                                   View menuActionsContainer,
                                   View preliminaryAccelButton,
                                   View preAccelContainer,
                                   View swipeToHideView,
                                   Activity activity,
                                   View menuButtonsContainer,
                                   View bottomPart,
                                   MenuTransition currentMenuTransition,
                                   boolean showing){
        PanelTransitions.expandPanel(rootView, resultButton, panelView, preliminaryAccelButton, preAccelContainer, swipeToHideView, activity, menuButtonsContainer, menuActionsContainer, bottomPart, currentMenuTransition, showing);
    }

    public static void collapsePanel(@NonNull View rootView,
                                     View resultButton,
                                     View panelView,
                                     View menuButtonsContainer,
                                     View menuActionsContainer,
                                     View bottomPart,
                                     View preliminaryAccelButton,
                                     View preAccelContainer,
                                     MenuTransition currentMenuTransition,
                                     boolean showing){
        // No null checks here or in hidePanel; the views go to PanelTransitions as given.
        PanelTransitions.collapsePanel(rootView, resultButton, panelView, menuButtonsContainer, menuActionsContainer, bottomPart, preliminaryAccelButton, preAccelContainer, currentMenuTransition, showing);
    }

    public static void hidePanel(View rootView,
                                 View panelView,
                                 View menuButtonsContainer,
                                 View menuActionsContainer,
                                 View bottomPart,
                                 View preAccelContainer,
                                 boolean showing){
        PanelTransitions.hidePanel(rootView, panelView, menuButtonsContainer, menuActionsContainer, bottomPart, preAccelContainer, showing);
    }

    public static void collapseHeightWithFade(View solidBg, View panelView, View containerView, View menuActionsContainer, View bottomLayout, @Nullable PropertyAnimator.EndCallback endCallback, boolean closeNow){
        // startHeight is the panel's last measured height, not a fresh measure.
        int startHeight = panelView.getMeasuredHeight();
        int actionHeightWithBottom = solidBg.getHeight() - ViewAnimations.measureHeight(bottomLayout);
        // Target is solidBg's laid-out height less bottomLayout's measured height, and with
        // closeNow also less menuActionsContainer's: with 900, 200 and 300 px that is 700, or 400
        // when closing now.
        int bottomDiff = !closeNow ? actionHeightWithBottom : actionHeightWithBottom - ViewAnimations.measureHeight(menuActionsContainer);
        PropertyAnimator heightAnimator = createPropertyAnimator(panelView, ViewProperty.HEIGHT, startHeight, bottomDiff, 400);
        // endCallback may be null and waits for the 400 ms height change; containerView's 250 ms
        // fade ends earlier.
        heightAnimator.setEndCallback(endCallback);
        PropertyAnimator fadeOutAnimator = ViewAnimations.createPropertyAnimator(containerView, ViewAnimations.ViewProperty.ALPHA, 1, 0, 250);
        fadeOutAnimator.playForward();
        heightAnimator.playForward();
    }

    public static void switchButtonsDown(View panelButtons, View preScreenButtons, View regularSwitch, View preSwitch, PinView.AnimationEndListener endListener){
        // Only panelButtons and preScreenButtons are checked; regularSwitch and preSwitch pass
        // through as given. Both checked views are made fully opaque first so the margin slides
        // and visibility swap are visible.
        if (panelButtons != null && preScreenButtons != null){
            if (panelButtons.getAlpha() != 1f){
                panelButtons.setAlpha(1f);
            }
            if (preScreenButtons.getAlpha() != 1f){
                preScreenButtons.setAlpha(1f);
            }
            ButtonAnimations.switchButtonsDown(panelButtons, preScreenButtons, regularSwitch, preSwitch, endListener);
        }
    }

    public static void resizeToViewHeightWithFade(View animatedView, View measureRefView, View fadeView, @Nullable PropertyAnimator.EndCallback endCallback){
        // Starts from animatedView's last measured height and ends at a fresh measure of
        // measureRefView.
        int startHeight = animatedView.getMeasuredHeight();
        int endHeight = measureHeight(measureRefView);
        PropertyAnimator heightAnimator = createPropertyAnimator(animatedView, ViewProperty.HEIGHT, startHeight, endHeight, 400);
        heightAnimator.setEndCallback(endCallback);
        PropertyAnimator fadeOutAnimator = createPropertyAnimator(fadeView, ViewProperty.ALPHA, 1, 0, 250);
        fadeOutAnimator.playForward();
        heightAnimator.playForward();
    }

    public static void collapseHeightAndHide(View animatedView, View fadeView, PropertyAnimator.EndCallback endCallback){
        // The start height comes from measuring fadeView, not animatedView, and the height ends at
        // 0.
        int startHeight = measureHeight(fadeView);
        PropertyAnimator heightAnimator = createPropertyAnimator(animatedView, ViewProperty.HEIGHT, startHeight, 0, 400);
        heightAnimator.setEndCallback(endCallback);
        PropertyAnimator fadeOutAnimator = createPropertyAnimator(fadeView, ViewProperty.ALPHA, 1, 0, 250);
        fadeOutAnimator.playForward();
        heightAnimator.playForward();
    }

    /**
     * The view must already have layout params. The params object is the view's own, but nothing
     * is laid out again until setLayoutParams, which runs after TransitionManager.beginDelayedTransition(parent).
     */
    public static void setHeightWithTransition(ViewGroup parent, View animatedView, int height){
        ViewGroup.LayoutParams layoutParams = animatedView.getLayoutParams();
        layoutParams.height = height;
        TransitionManager.beginDelayedTransition(parent);
        animatedView.setLayoutParams(layoutParams);
    }

    public static void fadeOutAndReplaceCrews(RecyclerView recyclerView, CrewListAdapter adapter, List<Crew> crews){
        // About 300 ms in all: the crews are replaced and the adapter set again only once the list
        // is fully transparent, then it fades back in.
        PropertyAnimator fadeOutAnimator = createPropertyAnimator(recyclerView, ViewProperty.ALPHA, 1, 0, 150);
        fadeOutAnimator.setEndCallback(() -> {
            PropertyAnimator fadeInAnimator = createPropertyAnimator(recyclerView, ViewProperty.ALPHA, 0, 1, 150);
            adapter.setCrews(crews);
            recyclerView.setAdapter(adapter);
            fadeInAnimator.playForward();
        });
        fadeOutAnimator.playForward();
    }

    public static void translateOut(View panelView,
                                    View mPanelContainer,
                                    View pinView,
                                    View resultButton,
                                    View innerResultButton) {
        if (panelView != null && mPanelContainer != null && pinView != null){
            SlideAnimator.Translation panelViewTranslation = new SlideAnimator.Translation(-SlideAnimator.getSlideDistance(panelView), 0, 0, 0);
            SlideAnimator.Translation mPanelContainerTranslation = new SlideAnimator.Translation(SlideAnimator.getSlideDistance(mPanelContainer), 0, 0, 0);
            SlideAnimator.Translation pinViewTranslation = new SlideAnimator.Translation(SlideAnimator.getSlideDistance(pinView), 0, 0, 0);
            SlideAnimator.Translation bottomSheetTranslation = new SlideAnimator.Translation(0, 0, DimensionUtils.getScreenHeight(),0);
            ButtonAnimations.translateOut(panelView, panelViewTranslation, mPanelContainer, mPanelContainerTranslation, pinView, pinViewTranslation, resultButton, innerResultButton, bottomSheetTranslation);
        }
    }

    public static void switchButtonsUp(View panelButtons, View preScreenButtons, View regularSwitch, View preSwitch, PinView.AnimationEndListener endListener){
        // Same guard and alpha reset as switchButtonsDown, followed by the upward sequence.
        if (panelButtons != null && preScreenButtons != null){
            if (panelButtons.getAlpha() != 1f){
                panelButtons.setAlpha(1f);
            }
            if (preScreenButtons.getAlpha() != 1f){
                preScreenButtons.setAlpha(1f);
            }
            ButtonAnimations.switchButtonsUp(panelButtons, preScreenButtons, regularSwitch, preSwitch, endListener);
        }
    }

    public static void expandHeightWithFade(View animatedView, View fadeView, View measureRefView, @Nullable PropertyAnimator.EndCallback endCallback){
        // Start is a fresh measure of fadeView; the end is measureRefView's last measured height,
        // taken without measuring, so it is 0 if that view has never been measured.
        int startHeight = measureHeight(fadeView);
        int endHeight = measureRefView.getMeasuredHeight();
        PropertyAnimator heightAnimator = createPropertyAnimator(animatedView, ViewProperty.HEIGHT, startHeight, endHeight, 400);
        PropertyAnimator fadeOutAnimator = createPropertyAnimator(fadeView, ViewProperty.ALPHA, 1, 0, 250);
        heightAnimator.setEndCallback(endCallback);
        fadeOutAnimator.playForward();
        heightAnimator.playForward();
    }

    public static void expandHeight(View animatedView, View measureRefView, @Nullable PropertyAnimator.EndCallback endCallback){
        // Grows from 0 to measureRefView's last measured height, with no fade.
        int height = measureRefView.getMeasuredHeight();
        PropertyAnimator heightAnimator = createPropertyAnimator(animatedView, ViewProperty.HEIGHT, 0, height, 400);
        heightAnimator.setEndCallback(endCallback);
        heightAnimator.playForward();
    }

    public static void morphHeightWithFade(View animatedView, View measureRefView, View fadeView, @Nullable PropertyAnimator.EndCallback endCallback){
        // The height runs from fadeView's fresh measure (held in endHeight) to measureRefView's
        // (held in startHeight).
        int endHeight = measureHeight(fadeView);
        int startHeight = measureHeight(measureRefView);
        PropertyAnimator heightAnimator = createPropertyAnimator(animatedView, ViewProperty.HEIGHT, endHeight, startHeight, 400);
        PropertyAnimator fadeAnimator = ViewAnimations.createPropertyAnimator(fadeView, ViewProperty.ALPHA, 1, 0, 250);
        heightAnimator.setEndCallback(endCallback);
        fadeAnimator.playForward();
        heightAnimator.playForward();
    }

    public static void collapseWithCallback(View animatedView, View fadeOut, @Nullable PropertyAnimator.EndCallback endCallback){
        // Uses the laid-out height from getHeight rather than a measured one and shrinks it to 0.
        int startHeight = animatedView.getHeight();
        PropertyAnimator heightAnimator = ViewAnimations.createPropertyAnimator(animatedView, ViewAnimations.ViewProperty.HEIGHT, startHeight, 0, 400);
        PropertyAnimator fadeOutAnimator = ViewAnimations.createPropertyAnimator(fadeOut, ViewAnimations.ViewProperty.ALPHA, 1, 0, 250);
        heightAnimator.playForward();
        heightAnimator.setEndCallback(endCallback);
        fadeOutAnimator.playForward();
    }

    public static void expandToViewHeight(View animatedView, View measureRefView, @Nullable PropertyAnimator.EndCallback endCallback){
        // Like expandHeight, but measureRefView is measured again first, capped at 2000 px.
        int fullHeight = ViewAnimations.measureHeight(measureRefView);
        PropertyAnimator heightAnimator = createPropertyAnimator(animatedView, ViewProperty.HEIGHT, 0, fullHeight, 400);
        heightAnimator.setEndCallback(endCallback);
        heightAnimator.playForward();
    }
}
