/*
 * Static helpers that move, fade and resize the main-screen buttons and panels by chaining
 * PropertyAnimator and SlideAnimator runs. ViewAnimations' null-checked entry points call the
 * package-private ones. Multi-step moves such as switchButtonsUp, switchButtonsDown,
 * fadeOutAndResize and fadeInThenAnimateWidth start one group of animators and start the next
 * group from an end callback. They report through a PinView.AnimationEndListener once the last
 * animator ends. Bottom margins come from dimension resources chosen by the current
 * OrderRepository flags and are read at each call, while screenOffset and halfPanelOffset are
 * fixed once, when the class is first initialized.
 */
package ru.zenrenix.taxophone.animation;

import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.utils.DimensionUtils;
import ru.zenrenix.taxophone.view.view.DraggableImageButton;
import ru.zenrenix.taxophone.view.view.MainActivityMenuView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.PreScreenButtonsView;

public class ButtonAnimations {

    /**
     * Set once at class initialization from the screen height at that moment, so a later change of
     * screen height is not picked up. Its value is the far end of the pre-screen buttons'
     * bottom-margin animation in both switch directions.
     */
    private static final int screenOffset = -DimensionUtils.getScreenHeight();
    /**
     * Negative half of the bottom panel height, truncated by integer division: a 151 px panel
     * gives -75. Like screenOffset it is computed only once.
     */
    private static final int halfPanelOffset = -(DimensionUtils.getBottomPanelHeight() / 2);

    /**
     * Only FrameLayout params are changed; a view inside any other parent is left untouched.
     */
    public static void clearBottomMargin(View moveView){
        if (moveView.getLayoutParams() instanceof FrameLayout.LayoutParams){
            FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) moveView.getLayoutParams();
            frameLayoutParams.bottomMargin = 0;;
            moveView.setLayoutParams(frameLayoutParams);
            moveView.requestLayout();
            moveView.invalidate();
        }
    }

    /**
     * GONE rather than INVISIBLE, so both views also give up their layout space.
     */
    public static void hideButtons(DraggableImageButton dragButton, PreScreenButtonsView preScreenButtonsView){
        dragButton.setVisibility(View.GONE);
        preScreenButtonsView.setVisibility(View.GONE);
    }

    public static int getPreScreenTop(){
        Resources resources = TaxophoneApplication.getInstance().getResources();
        int bottomPixels = getMainButtonBottomMargin();
        // Screen height less the main button margin for the current order state, the bottom inset
        // and one medium icon size: for example 2000 − 120 − 48 − 96 = 1736. Each getDimension
        // result is truncated toward zero by the cast.
        return DimensionUtils.getScreenHeight() - bottomPixels - DimensionUtils.getBottomInset() - (int)resources.getDimension(R.dimen.medium_icon_size);
    }

    public static void setMenuBottomMargin(MainActivityMenuView menuView){
        // The cast throws ClassCastException unless the menu's parent gives it FrameLayout params.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)menuView.getLayoutParams();
        int bottomMargin = getMainButtonBottomMargin();
        // The menu gets the negated main button margin, so it follows the same order-state
        // dimension that resetBottomMargin applies to a button.
        params.bottomMargin = -bottomMargin;
        menuView.setLayoutParams(params);
        menuView.requestLayout();
        menuView.invalidate();
    }

    private static int getMainButtonBottomMargin(){
        OrderRepository orderRepository = OrderRepository.getInstance();
        boolean showAccel = orderRepository.isPriceVisible();
        Resources resources = TaxophoneApplication.getInstance().getResources();
        boolean callCenter = orderRepository.isCallCenterMode();
        // Chooses one of four resources: call-center mode with price shown, call-center mode
        // without it, price shown outside call-center mode, and neither. The repository flags are
        // read on every call, so each caller gets the margin for the order state at that moment.
        int dimensionRes = callCenter ? showAccel ? R.dimen.pre_main_switch_button_margin_bottom : R.dimen.pre_main_switch_margin_bottom_no_dest : showAccel ? R.dimen.pre_main_switch_margin_bottom_no_preliminary : R.dimen.pre_main_switch_margin_bottom_no_preliminary_no_dest;
        return (int)resources.getDimension(dimensionRes);
    }

    /**
     * Same resource that resetSwitchButton reads inline; switchButtonsUp and switchButtonsDown use
     * it as the pre-screen end of the switch margin animation.
     */
    private static int getPreScreenBottomMargin(){
        Resources resources = TaxophoneApplication.getInstance().getResources();
        return (int)resources.getDimension(R.dimen.pre_screen_switch_bottom_margin);
    }

    public static void showPreScreenButtons(PreScreenButtonsView preScreenButtonsView){
        // Places the view's bottom edge at the screen height less the bottom inset, e.g. Y = 2000
        // − 300 − 48 = 1652 for a 300 px view.
        preScreenButtonsView.setY(DimensionUtils.getScreenHeight() - preScreenButtonsView.getHeight() - DimensionUtils.getBottomInset());
        preScreenButtonsView.setVisibility(View.VISIBLE);
        // With FrameLayout params the margins are zeroed and Y is set back to 0, so the position
        // computed above holds only for other kinds of params.
        if (preScreenButtonsView.getLayoutParams() instanceof FrameLayout.LayoutParams){
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) preScreenButtonsView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            preScreenButtonsView.setLayoutParams(layoutParams);
            preScreenButtonsView.setY(0);
            preScreenButtonsView.requestLayout();
            preScreenButtonsView.invalidate();
        }
    }

    public static void resetBottomMargin(View view){
        // Clears any translation left by a slide before restoring the margin; the params must be
        // ConstraintLayout ones or the cast throws.
        view.setTranslationY(0);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        int bottomMargin = getMainButtonBottomMargin();
        layoutParams.bottomMargin = bottomMargin;
        view.setLayoutParams(layoutParams);
        view.requestLayout();
    }

    public static void resetSwitchButton(ImageButton view){
        // Like resetBottomMargin but restores the fixed pre-screen switch margin, the value
        // switchButtonsUp animates the switches to.
        view.setTranslationY(0);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        int bottomMargin = (int) TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.pre_screen_switch_bottom_margin);
        layoutParams.bottomMargin = bottomMargin;
        view.setLayoutParams(layoutParams);
        view.requestLayout();
    }

    static void fadeInThenAnimateWidth(View from1, View to1, View from2, View to2, int fromWidth, int toWidth, PinView.AnimationEndListener animationEndListener){
        // to1 and from2 fade in together over 300 ms. Only from2's end callback continues the
        // chain, animating the widths of from1 and to2 from fromWidth to toWidth, so the listener
        // fires about 600 ms after the call.
        PropertyAnimator showPrePropertyAnimator = ViewAnimations.createPropertyAnimator(to1, ViewAnimations.ViewProperty.ALPHA, 0, 1, 300);
        PropertyAnimator showReadyPropertyAnimator = ViewAnimations.createPropertyAnimator(from2, ViewAnimations.ViewProperty.ALPHA, 0, 1, 300);
        showPrePropertyAnimator.playForward();
        showReadyPropertyAnimator.setEndCallback(() -> animateWidths(from1, fromWidth, toWidth, to2, animationEndListener));
        showReadyPropertyAnimator.playForward();
    }

    static void fadeOutAndResize(View switchButton, View panelButtons, View whereGoBtn, View panelBottom, View searchHelpBtn, View buttonSwitcher, int fromWidth, int toWidth, PinView.AnimationEndListener animationEndListener) {
        PropertyAnimator hidePanelButtons = ViewAnimations.createPropertyAnimator(panelButtons, ViewAnimations.ViewProperty.ALPHA, 1, 0, 300);
        PropertyAnimator hideWhereToGoBtn = ViewAnimations.createPropertyAnimator(whereGoBtn, ViewAnimations.ViewProperty.ALPHA, 1, 0, 300);
        PropertyAnimator hideBottomPanelBtn = ViewAnimations.createPropertyAnimator(panelBottom, ViewAnimations.ViewProperty.ALPHA, 1, 0, 300);
        // Fades searchHelpBtn from 1 to 0, like the three animators above it.
        PropertyAnimator showHelpBtn = ViewAnimations.createPropertyAnimator(searchHelpBtn, ViewAnimations.ViewProperty.ALPHA, 1, 0, 300);
        PropertyAnimator firstAnimator = ViewAnimations.createPropertyAnimator(switchButton, ViewAnimations.ViewProperty.WIDTH, fromWidth, toWidth, 300);
        PropertyAnimator secondAnimator = ViewAnimations.createPropertyAnimator(buttonSwitcher, ViewAnimations.ViewProperty.WIDTH, fromWidth, toWidth, 300);
        secondAnimator.setEndCallback(() -> notifyEndFade(animationEndListener));
        // Width changes wait for panelButtons' fade; switchButton and buttonSwitcher then animate
        // together, and the listener follows buttonSwitcher's, about 600 ms after the call.
        hidePanelButtons.setEndCallback(() -> startBoth(firstAnimator, secondAnimator));
        // panelBottom and searchHelpBtn are faded only when visible and not already fully
        // transparent; whereGoBtn and panelButtons always fade, and panelButtons must fade for the
        // chain to go on.
        if (panelBottom.getVisibility() == View.VISIBLE && panelBottom.getAlpha() != 0) hideBottomPanelBtn.playForward();
        if (searchHelpBtn.getVisibility() == View.VISIBLE && searchHelpBtn.getAlpha() != 0) showHelpBtn.playForward();
        hideWhereToGoBtn.playForward();
        hidePanelButtons.playForward();
    }

    static void translateIn(View bottomContainer, SlideAnimator.Translation bottomTrans, View bottomPanel, SlideAnimator.Translation bottomPanelTrans, View recommendBtn, SlideAnimator.Translation recommendBtnTrans, View panelSwitchBtn, View bottomSwitchBtn, SlideAnimator.Translation bottomSwitchBtnTrans) {
        // All slides start at once and nothing reports their end. panelSwitchBtn and
        // bottomSwitchBtn may be null and are then skipped; the other three views are required.
        SlideAnimator recommendBtnAnimator = new SlideAnimator(recommendBtn, recommendBtnTrans, 300);
        SlideAnimator bottomSwitchBtnAnimator = null;
        PropertyAnimator panelSwitchAnimator = null;
        if (panelSwitchBtn != null) {
            // panelSwitchBtn is made fully opaque first so its bottom margin move from 0 to
            // halfPanelOffset is seen.
            if (panelSwitchBtn.getAlpha() != 1) panelSwitchBtn.setAlpha(1);
            panelSwitchAnimator = ViewAnimations.createPropertyAnimator(panelSwitchBtn, ViewAnimations.ViewProperty.MARGIN_BOTTOM, 0, halfPanelOffset, 300);
        }
        SlideAnimator bottomContainerAnimator = new SlideAnimator(bottomContainer, bottomTrans, 300);
        if (bottomSwitchBtn != null) bottomSwitchBtnAnimator = new SlideAnimator(bottomSwitchBtn, bottomSwitchBtnTrans, 300);
        SlideAnimator bottomPanelAnimator = new SlideAnimator(bottomPanel, bottomPanelTrans, 300);
        recommendBtnAnimator.start();
        if (panelSwitchAnimator != null) panelSwitchAnimator.playForward();
        bottomContainerAnimator.start();
        if (bottomSwitchBtnAnimator != null) bottomSwitchBtnAnimator.start();
        bottomPanelAnimator.start();
    }

    static void translateOut(View bottomContainer, SlideAnimator.Translation bottomTrans, View bottomPanel, SlideAnimator.Translation bottomPanelTrans, View recommendBtn, SlideAnimator.Translation recommendBtnTrans, View panelSwitchBtn, View bottomSwitchBtn, SlideAnimator.Translation bottomSwitchBtnTrans) {
        // Same steps as translateIn, except panelSwitchBtn's bottom margin runs back from
        // halfPanelOffset to 0.
        SlideAnimator recommendBtnAnimator = new SlideAnimator(recommendBtn, recommendBtnTrans, 300);
        SlideAnimator bottomSwitchBtnAnimator = null;
        PropertyAnimator panelSwitchAnimator = null;
        if (panelSwitchBtn != null) {
            if (panelSwitchBtn.getAlpha() != 1) panelSwitchBtn.setAlpha(1);
            panelSwitchAnimator = ViewAnimations.createPropertyAnimator(panelSwitchBtn, ViewAnimations.ViewProperty.MARGIN_BOTTOM, halfPanelOffset, 0, 300);
        }
        SlideAnimator bottomContainerAnimator = new SlideAnimator(bottomContainer, bottomTrans, 300);
        if (bottomSwitchBtn != null) bottomSwitchBtnAnimator = new SlideAnimator(bottomSwitchBtn, bottomSwitchBtnTrans, 300);
        SlideAnimator bottomPanelAnimator = new SlideAnimator(bottomPanel, bottomPanelTrans, 300);
        recommendBtnAnimator.start();
        if (panelSwitchAnimator != null) panelSwitchAnimator.playForward();
        bottomContainerAnimator.start();
        if (bottomSwitchBtnAnimator != null) bottomSwitchBtnAnimator.start();
        bottomPanelAnimator.start();
    }

    private static void animateWidths(View displayedView, int startPx, int endPx, View viewToHide, PinView.AnimationEndListener animationEndListener) {
        // Both views share start and end widths and the 300 ms duration; the listener is tied to
        // viewToHide's animator only.
        PropertyAnimator firstAnimator = ViewAnimations.createPropertyAnimator(displayedView, ViewAnimations.ViewProperty.WIDTH, startPx, endPx, 300);
        PropertyAnimator secondAnimator = ViewAnimations.createPropertyAnimator(viewToHide, ViewAnimations.ViewProperty.WIDTH, startPx, endPx, 300);
        secondAnimator.setEndCallback(() -> notifyEndWidth(animationEndListener));
        firstAnimator.playForward();
        secondAnimator.playForward();
    }

    static void switchButtonsUp(View panelButtons, View preScreenButtons, View regularSwitch, View preSwitch, PinView.AnimationEndListener endListener){
        // Second stage, built now but played only from swapVisibility: panelButtons' bottom margin
        // from halfPanelOffset to 0 over 300 ms, whose end calls the listener.
        PropertyAnimator panelButtonsAnimator = ViewAnimations.createPropertyAnimator(panelButtons, ViewAnimations.ViewProperty.MARGIN_BOTTOM, halfPanelOffset, 0, 300);
        panelButtonsAnimator.setEndCallback(() -> notifyEnd(endListener));
        // Margins are read when the call is made, so an order-state change during the animation
        // does not alter its targets.
        int bottomMargin = getMainButtonBottomMargin();
        int preScreenBottomMargin = getPreScreenBottomMargin();
        PropertyAnimator regularSwitchAnimator = ViewAnimations.createPropertyAnimator(regularSwitch, ViewAnimations.ViewProperty.MARGIN_BOTTOM, bottomMargin, preScreenBottomMargin, 700);
        PropertyAnimator preSwitchAnimator = ViewAnimations.createPropertyAnimator(preSwitch, ViewAnimations.ViewProperty.MARGIN_BOTTOM, bottomMargin, preScreenBottomMargin, 700);
        // First stage: preScreenButtons' margin goes from 0 to screenOffset while both switches
        // move from the main button margin to the pre-screen margin, all over 700 ms. The whole
        // move takes about 1000 ms.
        PropertyAnimator preScreenButtonsAnimator = ViewAnimations.createPropertyAnimator(preScreenButtons, ViewAnimations.ViewProperty.MARGIN_BOTTOM, 0, screenOffset, 700);
        preScreenButtonsAnimator.setEndCallback(() -> swapVisibility(preScreenButtons, panelButtons, panelButtonsAnimator));
        preScreenButtonsAnimator.playForward();
        regularSwitchAnimator.playForward();
        preSwitchAnimator.playForward();
    }

    static void switchButtonsDown(View panelButtons, View preScreenButtons, View regularSwitch, View preSwitch, PinView.AnimationEndListener endListener){
        // Reverse order of switchButtonsUp: the listener fires only when preScreenButtons' margin
        // is back at 0, roughly 1000 ms after the call.
        PropertyAnimator preScreenButtonsAnimator = ViewAnimations.createPropertyAnimator(preScreenButtons, ViewAnimations.ViewProperty.MARGIN_BOTTOM, screenOffset, 0, 700);
        preScreenButtonsAnimator.setEndCallback(() -> notifyEndReverse(endListener));
        int bottomMargin = getMainButtonBottomMargin();
        int preScreenBottomMargin = getPreScreenBottomMargin();
        PropertyAnimator regularSwitchAnimator = ViewAnimations.createPropertyAnimator(regularSwitch, ViewAnimations.ViewProperty.MARGIN_BOTTOM, preScreenBottomMargin, bottomMargin, 700);
        PropertyAnimator preSwitchAnimator = ViewAnimations.createPropertyAnimator(preSwitch, ViewAnimations.ViewProperty.MARGIN_BOTTOM, preScreenBottomMargin, bottomMargin, 700);
        // panelButtons moves first, from 0 to halfPanelOffset over 300 ms; only its end swaps the
        // views and starts the three 700 ms animators together.
        PropertyAnimator panelButtonsAnimator = ViewAnimations.createPropertyAnimator(panelButtons, ViewAnimations.ViewProperty.MARGIN_BOTTOM, 0, halfPanelOffset, 300);
        panelButtonsAnimator.setEndCallback(() -> swapVisibilityAndStart(panelButtons, preScreenButtons, preScreenButtonsAnimator, regularSwitchAnimator, preSwitchAnimator));
        panelButtonsAnimator.playForward();
    }

    private static void swapVisibility(View hideView, View showView, PropertyAnimator propertyAnimator){
        // INVISIBLE keeps hideView's layout space, unlike the GONE used in hideButtons.
        hideView.setVisibility(View.INVISIBLE);
        showView.setVisibility(View.VISIBLE);
        propertyAnimator.playForward();
    }

    private static void swapVisibilityAndStart(View hideView, View showView, PropertyAnimator propertyAnimator1, PropertyAnimator propertyAnimator2, PropertyAnimator propertyAnimator3){
        hideView.setVisibility(View.INVISIBLE);
        showView.setVisibility(View.VISIBLE);
        propertyAnimator1.playForward();
        propertyAnimator2.playForward();
        propertyAnimator3.playForward();
    }

    private static void notifyEndFade(PinView.AnimationEndListener endListener){
        // Ends fadeOutAndResize; a null listener is skipped here, as in the three helpers below.
        if (endListener != null) {
            endListener.onAnimationEnd();
        }
    }

    private static void notifyEndReverse(PinView.AnimationEndListener endListener){
        // Ends switchButtonsDown once preScreenButtons' margin has returned to 0.
        if (endListener != null) {
            endListener.onAnimationEnd();
        }
    }

    private static void notifyEndWidth(PinView.AnimationEndListener endListener){
        // Ends animateWidths and, through it, fadeInThenAnimateWidth.
        if (endListener != null){
            endListener.onAnimationEnd();
        }
    }

    private static void notifyEnd(PinView.AnimationEndListener endListener){
        // Ends switchButtonsUp after panelButtons' margin reaches 0.
        if (endListener != null){
            endListener.onAnimationEnd();
        }
    }

    private static void startBoth(PropertyAnimator propertyAnimator, PropertyAnimator propertyAnimator2){
        // Both are started within the same call, so they run side by side.
        propertyAnimator.playForward();
        propertyAnimator2.playForward();
    }
}
