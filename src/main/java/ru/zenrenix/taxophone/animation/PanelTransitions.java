/*
 * Drives the sliding menu pane. resolveDragState resizes the pane under the finger and picks one
 * of three resting states on release. expandPanel, collapsePanel, hidePanel, fadeOutThenExpand and
 * collapseToBottom run the matching height and alpha animations through PropertyAnimator.
 * Multi-step transitions are chained through end callbacks, so each step starts only after the
 * previous animation finishes. Drag progress lives in static fields, so only one drag can be
 * tracked at a time, and each gesture needs ACTION_UP or ACTION_CANCEL to clear it; the peek
 * height is static too and is shared between dragging and collapsePanel.
 */
package ru.zenrenix.taxophone.animation;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.OrderAccelerationListView;
import ru.zenrenix.taxophone.view.view.OrderCancelReasonsListView;
import ru.zenrenix.taxophone.view.view.state.MenuTransition;

class PanelTransitions {

  /**
   * Raw screen Y of the first move event in the current drag; null between gestures.
   */
  private static Float startY;
  /**
   * Pane container height captured at the first move event; the drag offset is subtracted from it
   * on every later move.
   */
  private static Integer startHeight;
  /**
   * Latest raw Y minus startY, negative while dragging up. It stays null when no move has happened
   * since the last reset, which sends a release down the nearest-position branch.
   */
  private static Float deltaY;
  /**
   * Measured peek height. It is set lazily by the first drag and overwritten on every
   * collapsePanel call, so drag targets follow the most recent collapse.
   */
  private static Integer peekHeight;

  // Resizes the pane while it is dragged and picks the state to settle in once it is released.
  static MenuTransition resolveDragState(
      MotionEvent event,
      View slidingPaneView,
      View slidingPaneContainer,
      View parentContainer,
      View menuListView,
      View headerView,
      Activity activity,
      MenuTransition currentTransitionState) {

    // Measured once only; later drags reuse whatever value is stored, including one written by
    // collapsePanel.
    if (peekHeight == null) {
      peekHeight = ViewAnimations.measureHeight(menuListView);
    }
    if (event.getAction() == MotionEvent.ACTION_MOVE) {
      float currentY = event.getRawY();
      // The first move event fixes the base height and start Y, and later moves keep them until
      // release or cancel.
      startHeight = startHeight == null ? slidingPaneContainer.getHeight() : startHeight;
      startY = startY == null ? currentY : startY;
      deltaY = currentY - startY;
      // Dragging up makes deltaY negative and grows the pane: a start height of 600 with start Y
      // 1000 and current Y 900 gives deltaY -100 and a height of 700.
      slidingPaneContainer.getLayoutParams().height = startHeight - deltaY.intValue();
      slidingPaneContainer.requestLayout();
    } else if (event.getAction() == MotionEvent.ACTION_UP) {

      // Three candidate tops in raw screen coordinates. Fully expanded sits below the status bar
      // plus the top margin. The single-item top leaves room for the pane, peek and header.
      // Collapsed is one peek height lower than the single-item top.
      int fullyExpandedTop = ViewAnimations.getStatusBarHeight(activity)
          + Math.round(
          activity
              .getResources()
              .getDimension(R.dimen.activity_available_crew_main_container_top_margin)
      );
      int expandedTop = parentContainer.getHeight()
          - slidingPaneView.getHeight()
          - peekHeight
          - headerView.getHeight();
      int collapsedTop = expandedTop + peekHeight;

      // A long drag is resolved by its direction, a short one by the nearest resting position.
      if (deltaY != null && Math.abs(deltaY) > 150) {
        // Both flags compare the release point with the single-item top, so exactly one is true
        // unless the finger ends exactly on that line, in which case the state stays unchanged.
        boolean isEligibleForExpanding = event.getRawY()
            > parentContainer.getHeight()
            - slidingPaneView.getHeight()
            - peekHeight
            - headerView.getHeight();
        boolean isEligibleForCollapsing = event.getRawY()
            < parentContainer.getHeight()
            - slidingPaneView.getHeight()
            - peekHeight
            - headerView.getHeight();
        // An upward drag released above the single-item line fully expands, and one released below
        // it settles on the single item. A downward drag released above the line settles on the
        // single item, and one released below it fully collapses.
        if (deltaY < 0) {
          if (!isEligibleForCollapsing) {
            if (isEligibleForExpanding) {
              currentTransitionState = MenuTransition.SINGLE_ITEM_STATE;
            }
          } else {
            currentTransitionState = MenuTransition.FULLY_EXPANDED_STATE;
          }
        } else {
          if (!isEligibleForCollapsing) {
            if (isEligibleForExpanding) {
              currentTransitionState = MenuTransition.FULLY_COLLAPSED_VIEW_STATE;
            }
          } else {
            currentTransitionState = MenuTransition.SINGLE_ITEM_STATE;
          }
        }
      } else {
        // Short drags, and releases with no move at all, snap to the nearest top: with tops 100,
        // 800 and 900, a release at 820 gives distances 720, 20 and 80 and picks the single item.
        // A tie between the first two falls through to the next comparison.
        float distanceToFullyExpanded = Math.abs(event.getRawY() - fullyExpandedTop);
        float distanceToSingleItem = Math.abs(event.getRawY() - expandedTop);
        float distanceToFullyCollapsed = Math.abs(event.getRawY() - collapsedTop);
        if (distanceToFullyExpanded < distanceToSingleItem) {
          currentTransitionState = MenuTransition.FULLY_EXPANDED_STATE;
        } else if (distanceToSingleItem < distanceToFullyCollapsed) {
          currentTransitionState = MenuTransition.SINGLE_ITEM_STATE;
        } else {
          currentTransitionState = MenuTransition.FULLY_COLLAPSED_VIEW_STATE;
        }
      }
      // Drag progress is cleared so the next gesture captures fresh start values.
      startY = null;
      deltaY = null;
      startHeight = null;
    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
      // A cancelled gesture leaves the state as it was but still clears drag progress.
      startY = null;
      deltaY = null;
      startHeight = null;
    }
    // Down events and any other actions fall through here and return the incoming state unchanged.
    return currentTransitionState;
  }

  /**
   * Full alpha is restored after hiding, so the view reappears opaque the next time it is made
   * visible.
   */
  private static void hideView(View view) {
    view.setVisibility(View.GONE);
    view.setAlpha(1f);
  }

  /**
   * Makes the view visible. When the list is one of the two known list views, its display state is
   * also marked visible; any other view type is only shown.
   */
  private static void showView(View viewToShow, View menuListView) {
    viewToShow.setVisibility(View.VISIBLE);
    if (menuListView instanceof OrderAccelerationListView) {
      ((OrderAccelerationListView) menuListView)
          .setDisplayState(OrderAccelerationListView.DisplayState.VISIBLE);
    } else {
      if (menuListView instanceof OrderCancelReasonsListView) {
        ((OrderCancelReasonsListView) menuListView)
            .setDisplayState(OrderAccelerationListView.DisplayState.VISIBLE);
      }
    }
  }

  /**
   * Grows parentContainer from its current height to accelerationHeight over 150 ms, then hands
   * off to attachContent, which continues the chain into finishClose.
   */
  private static void animateExpand(
      View accelerationSlidingPane,
      View parentContainer,
      int accelerationHeight,
      View accelerationListView,
      OrderAccelerationListView.CloseCallback closeCallback) {

    // The pane is forced visible and opaque before the height animation starts.
    accelerationSlidingPane.setVisibility(View.VISIBLE);
    accelerationSlidingPane.setAlpha(1f);
    PropertyAnimator expand = new PropertyAnimator(
        parentContainer,
        ViewAnimations.ViewProperty.HEIGHT,
        parentContainer.getHeight(),
        accelerationHeight,
        150
    );
    expand.setEndCallback(
        () ->
            attachContent(
                parentContainer,
                accelerationListView,
                accelerationSlidingPane,
                closeCallback
            )
    );
    expand.playForward();
  }

  /**
   * Replaces the children of parentContainer with menuListView and fades the views back in. The
   * three views are first set to alpha 0 so that each fade starts from fully transparent.
   */
  private static void swapContent(
      View menuListView,
      View container,
      View slidingPaneContainer,
      View parentContainer,
      View detailsViewToHide) {

    menuListView.setAlpha(0);
    container.setAlpha(0);
    slidingPaneContainer.setAlpha(0);
    slidingPaneContainer.setVisibility(View.VISIBLE);
    ((ViewGroup) parentContainer).removeAllViews();
    ((ViewGroup) parentContainer).addView(menuListView);

    // Null is accepted here and skips the re-show.
    if (detailsViewToHide != null) {
      detailsViewToHide.setVisibility(View.VISIBLE);
    }

    if (container.getAlpha() == 0) {
      new PropertyAnimator(
          container,
          ViewAnimations.ViewProperty.ALPHA,
          0,
          1,
          150
      ).playForward();
    }
    if (menuListView.getAlpha() == 0) {
      new PropertyAnimator(
          menuListView,
          ViewAnimations.ViewProperty.ALPHA,
          0,
          1,
          250
      ).playForward();
    }
    // The list's display state is marked visible through showView only after the container fade
    // finishes.
    if (slidingPaneContainer.getAlpha() == 0) {
      PropertyAnimator fade = new PropertyAnimator(
          slidingPaneContainer,
          ViewAnimations.ViewProperty.ALPHA,
          0,
          1,
          150
      );
      fade.setEndCallback(() -> showView(slidingPaneContainer, menuListView));
      fade.playForward();
    }
  }

  /**
   * Swaps detailsView into parentContainer, fades it in over 250 ms, then runs finishClose;
   * parentContainer must be a ViewGroup.
   */
  private static void attachContent(
      View parentContainer,
      View detailsView,
      View accelerationSlidingPane,
      OrderAccelerationListView.CloseCallback closeCallback) {

    ((ViewGroup) parentContainer).removeAllViews();
    ((ViewGroup) parentContainer).addView(detailsView);
    accelerationSlidingPane.setVisibility(View.VISIBLE);
    PropertyAnimator expand = new PropertyAnimator(
        detailsView,
        ViewAnimations.ViewProperty.ALPHA,
        0,
        1,
        250
    );
    expand.setEndCallback(
        () -> finishClose(
            parentContainer,
            accelerationSlidingPane,
            closeCallback
        ));
    expand.playForward();
  }

  /**
   * Returns parentContainer to a wrap-content height pinned to its parent's bottom, replacing the
   * fixed height the expand animation left behind. It then marks the list hidden and runs the
   * close callback. The cast requires parentContainer to sit in a RelativeLayout.
   */
  private static void finishClose(
      View parentContainer,
      View accelerationSlidingPane,
      OrderAccelerationListView.CloseCallback callback) {

    RelativeLayout.LayoutParams layoutParams =
        (RelativeLayout.LayoutParams) parentContainer.getLayoutParams();

    layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    parentContainer.setLayoutParams(layoutParams);
    parentContainer.requestLayout();

    if (accelerationSlidingPane instanceof OrderAccelerationListView) {
      ((OrderAccelerationListView) accelerationSlidingPane)
          .setDisplayState(OrderAccelerationListView.DisplayState.HIDDEN);
    } else {
      if (accelerationSlidingPane instanceof OrderCancelReasonsListView) {
        ((OrderCancelReasonsListView) accelerationSlidingPane)
            .setDisplayState(OrderAccelerationListView.DisplayState.HIDDEN);
      }
    }
    // A null callback is allowed and simply skipped.
    if (callback != null) {
      callback.doAfterClose();
    }
  }

  /**
   * Plays the fade only when the view is not already fully opaque, so a view that is already shown
   * is not reset to transparent.
   */
  private static void startIfNotOpaque(View slidingPane, PropertyAnimator showPeek) {
    if (slidingPane.getAlpha() != 1) {
      showPeek.playForward();
    }
  }

  /**
   * Hides the container at once and fades slidingPane in over 450 ms. Alpha is zeroed before the
   * view is made visible so it never appears at full opacity first.
   */
  private static void revealPanel(View slidingPanelContainer, View slidingPane) {
    slidingPanelContainer.setVisibility(View.GONE);
    slidingPane.setAlpha(0);
    slidingPane.setVisibility(View.VISIBLE);
    new PropertyAnimator(
        slidingPane,
        ViewAnimations.ViewProperty.ALPHA,
        0,
        1,
        450
    ).playForward();
  }

  /**
   * Uses the same hide-then-fade-in pattern as revealPanel to swap one content view for another.
   */
  private static void revealContent(View fromView, View toView) {
    fromView.setVisibility(View.GONE);
    toView.setAlpha(0);
    toView.setVisibility(View.VISIBLE);
    new PropertyAnimator(
        toView,
        ViewAnimations.ViewProperty.ALPHA,
        0,
        1,
        450
    ).playForward();
  }

  /**
   * Hides parentContainer immediately and fades contentToShow out if it is opaque. When
   * slidingPaneContainer is fully opaque, it fades contentToHide out and then chains
   * animateExpand, attachContent and finishClose. That chain grows slidingPane to forwardTo, puts
   * contentToHide inside slidingPane and fades it in, then resets slidingPane to wrap content and
   * marks slidingPaneContainer hidden. If slidingPaneContainer is not at alpha 1, the chain never
   * starts and closeCallback is not called.
   */
  static void fadeOutThenExpand(
      View slidingPane,
      View slidingPaneContainer,
      View contentToHide,
      View contentToShow,
      View parentContainer,
      int forwardTo,
      OrderAccelerationListView.CloseCallback closeCallback) {

    parentContainer.setVisibility(View.GONE);
    // Alpha is reset while the view is gone so it reappears opaque.
    parentContainer.setAlpha(1);
    if (contentToShow.getAlpha() == 1) {
      new PropertyAnimator(
          contentToShow,
          ViewAnimations.ViewProperty.ALPHA,
          1,
          0,
          150
      ).playForward();
    }
    if (slidingPaneContainer.getAlpha() == 1) {
      PropertyAnimator fadeAway = new PropertyAnimator(
          contentToHide,
          ViewAnimations.ViewProperty.ALPHA,
          1,
          0,
          250
      );
      fadeAway.setEndCallback(
          () -> animateExpand(
              slidingPaneContainer,
              slidingPane,
              forwardTo,
              contentToHide,
              closeCallback
          ));
      fadeAway.playForward();
    }
  }

  /**
   * Fades and hides parentContainer, shrinks slidingPaneContainer to the pane height minus the top
   * margin, then calls swapContent, which puts toShow into slidingPaneContainer and fades the
   * views back in. parentContainer may be null: swapContent receives it as the view to re-show and
   * skips it when null.
   */
  static void collapseToBottom(
      View slidingPane,
      View slidingPaneContainer,
      View parentContainer,
      View toShow,
      View menuListView,
      View hideView) {

    // Skipped when the view is null or already partly or fully transparent.
    if (parentContainer != null && parentContainer.getAlpha() == 1) {
      PropertyAnimator fadeWhiteBox = new PropertyAnimator(
          parentContainer,
          ViewAnimations.ViewProperty.ALPHA,
          1,
          0,
          150
      );
      fadeWhiteBox.setEndCallback(() -> hideView(parentContainer));
      fadeWhiteBox.playForward();
    }
    // Target height; for example, a 1200 px pane with a 96 px top margin gives 1104. Resources
    // come from the application instance here, since no activity is passed in.
    int backTo = slidingPane.getHeight()
        - Math.round(TaxophoneApplication
        .getInstance()
        .getResources()
        .getDimension(R.dimen.activity_available_crew_main_container_top_margin));
    PropertyAnimator fade = new PropertyAnimator(
        slidingPaneContainer,
        ViewAnimations.ViewProperty.HEIGHT,
        slidingPaneContainer.getHeight(),
        backTo,
        150
    );
    fade.setEndCallback(
        () -> swapContent(
            toShow,
            menuListView,
            hideView,
            slidingPaneContainer,
            parentContainer
        ));
    fade.playForward();
  }

  /**
   * Opens the pane fully. The container height animates to the parent height minus the pane height
   * and the top margin, the drag indicator grows in if it looks collapsed, and the footer, extra
   * buttons and, when allowed, the send button fade in. Every step starts at once except the
   * content crossfade and the indicator fade, which wait on end callbacks.
   */
  static void expandPanel(
      View slidingPane,
      View slidingPaneContainer,
      View parentContainer,
      View dragIndicatorForCollapsedState,
      View footerContainer,
      View extraButtonsContainer,
      Activity activity,
      View menuListView,
      View fadingContentView,
      View sendMessageButton,
      MenuTransition currentTransitionState,
      boolean userCanSendMessages) {

    int finalTop = parentContainer.getHeight()
        - slidingPane.getHeight()
        - Math.round(activity
        .getResources()
        .getDimension(R.dimen.activity_available_crew_main_container_top_margin));
    new PropertyAnimator(
        slidingPaneContainer,
        ViewAnimations.ViewProperty.HEIGHT,
        slidingPaneContainer.getHeight(),
        finalTop,
        250
    ).playForward();

    // Crossfades to the list only when the list is hidden and the pane is not already fully
    // expanded.
    if (menuListView.getVisibility() != View.VISIBLE
        && !MenuTransition.FULLY_EXPANDED_STATE.equals(currentTransitionState)) {
      PropertyAnimator fade = new PropertyAnimator(
          fadingContentView,
          ViewAnimations.ViewProperty.ALPHA,
          1,
          0,
          250
      );
      fade.setEndCallback(() -> revealContent(fadingContentView, menuListView));
      fade.playForward();
    }
    dragIndicatorForCollapsedState.setVisibility(View.VISIBLE);
    // An indicator under 10 px tall counts as collapsed: it grows from 0 to its measured height
    // and only then fades in.
    if (dragIndicatorForCollapsedState.getHeight() < 10) {
      PropertyAnimator expand = new PropertyAnimator(
          dragIndicatorForCollapsedState,
          ViewAnimations.ViewProperty.HEIGHT,
          0,
          ViewAnimations.measureHeight(dragIndicatorForCollapsedState),
          250
      );

      PropertyAnimator showPeek = new PropertyAnimator(
          dragIndicatorForCollapsedState,
          ViewAnimations.ViewProperty.ALPHA,
          0,
          1,
          150
      );
      expand.setEndCallback(
          () -> startIfNotOpaque(dragIndicatorForCollapsedState, showPeek)
      );
      expand.playForward();
    }
    // Each fade-in below starts from 0 even when the view is partly visible, and is skipped only
    // when the view is already fully opaque.
    if (extraButtonsContainer.getAlpha() != 1) {
      new PropertyAnimator(
          extraButtonsContainer,
          ViewAnimations.ViewProperty.ALPHA,
          0,
          1,
          150
      ).playForward();
    }
    if (footerContainer.getAlpha() != 1) {
      new PropertyAnimator(
          footerContainer,
          ViewAnimations.ViewProperty.ALPHA,
          0,
          1,
          150
      ).playForward();
    }
    // The send button is left untouched when the user cannot send messages.
    if (userCanSendMessages && sendMessageButton.getAlpha() != 1) {
      new PropertyAnimator(
          sendMessageButton,
          ViewAnimations.ViewProperty.ALPHA,
          0,
          1,
          150
      ).playForward();
    }
  }

  /**
   * Collapses the pane to its peek. The pane height animates down to the peek height plus margins,
   * and the container fades out and gives way to the drag indicator. At the same time,
   * parentContainer, fadingContentView, the footer and the send button shrink or fade out.
   */
  static void collapsePanel(
      View slidingPane,
      View dragIndicatorForCollapsedState,
      View parentContainer,
      View footerContainer,
      View extraButtonsContainer,
      View fadingContentView,
      View slidingPanelContainer,
      View sendMessageButton,
      MenuTransition currentTransitionState,
      boolean userCanSendMessages) {

    // Also replaces the shared peekHeight used by later drags; a view tagged with the marker
    // string counts as zero height.
    peekHeight = dragIndicatorForCollapsedState.getTag() != null && dragIndicatorForCollapsedState
        .getTag()
        .equals("ANIMATOR_SHOULD_CONSIDER_VIEW_IS_ZERO_HEIGHT_TAG")
        ? 0
        : ViewAnimations.measureHeight(dragIndicatorForCollapsedState);
    // Collapsed height: a peek of 48 plus a 4 px margin gives 52, and visible extra buttons add
    // their margin on top, for example 32 more for 84. The int cast truncates fractional pixels.
    int offset = (int) (peekHeight + dragIndicatorForCollapsedState
        .getContext()
        .getResources()
        .getDimension(R.dimen.smallest_margin));

    if (extraButtonsContainer.getVisibility() == View.VISIBLE) {
      offset = (int) (offset + dragIndicatorForCollapsedState
          .getContext()
          .getResources()
          .getDimension(R.dimen.extra_extra_large_margin));
    }

    PropertyAnimator collapse = new PropertyAnimator(
        slidingPane,
        ViewAnimations.ViewProperty.HEIGHT,
        slidingPane.getHeight(),
        offset,
        250
    );
    collapse.playForward();

    // The container fade and indicator reveal are skipped only when the state is already
    // single-item and the container is fully transparent. The fade always starts from 1.
    if (!MenuTransition.SINGLE_ITEM_STATE.equals(currentTransitionState)
        || slidingPanelContainer.getAlpha() != 0) {
      PropertyAnimator fade = new PropertyAnimator(
          slidingPanelContainer,
          ViewAnimations.ViewProperty.ALPHA,
          1,
          0,
          250
      );
      fade.setEndCallback(
          () -> revealPanel(slidingPanelContainer, dragIndicatorForCollapsedState));
      fade.playForward();
    }

    // A nonzero height is animated to 0 and the view stays visible at zero height; a view already
    // at 0 is just set to gone.
    if (parentContainer.getHeight() != 0) {
      PropertyAnimator moveFooter = new PropertyAnimator(
          parentContainer,
          ViewAnimations.ViewProperty.HEIGHT,
          parentContainer.getHeight(),
          0,
          250
      );
      moveFooter.playForward();
    } else {
      parentContainer.setVisibility(View.GONE);
    }
    // Each fade-out below starts from full opacity and is skipped only for views already at alpha
    // 0.
    if (parentContainer.getAlpha() != 0) {
      PropertyAnimator moveFooter = new PropertyAnimator(
          parentContainer,
          ViewAnimations.ViewProperty.ALPHA,
          1,
          0,
          150
      );
      moveFooter.playForward();
    }
    if (fadingContentView.getAlpha() != 0) {
      PropertyAnimator hideFooterBottom = new PropertyAnimator(
          fadingContentView,
          ViewAnimations.ViewProperty.ALPHA,
          1,
          0,
          150
      );
      hideFooterBottom.playForward();
    }
    if (footerContainer.getAlpha() != 0) {
      PropertyAnimator fadeOut = new PropertyAnimator(
          footerContainer,
          ViewAnimations.ViewProperty.ALPHA,
          1,
          0,
          150
      );
      fadeOut.playForward();
    }
    if (userCanSendMessages && sendMessageButton.getAlpha() != 0) {
      PropertyAnimator hideSend = new PropertyAnimator(
          sendMessageButton,
          ViewAnimations.ViewProperty.ALPHA,
          1,
          0,
          150
      );
      hideSend.playForward();
    }
  }

  /**
   * Shrinks the sliding panel to the container's current height and shrinks or fades out the other
   * parts at once. Nothing is set to gone and no end callbacks run.
   */
  static void hidePanel(
      View slidingPanel,
      View parentContainer,
      View footerContainer,
      View extraButtonsContainer,
      View slidingPanelContainer,
      View sendMessageButton,
      boolean userCanSendMessages) {

    // The target is read once, when the animator is built, so later changes to the container's
    // height do not affect this run.
    PropertyAnimator approx = new PropertyAnimator(
        slidingPanel,
        ViewAnimations.ViewProperty.HEIGHT,
        slidingPanel.getHeight(),
        slidingPanelContainer.getHeight(),
        250
    );
    approx.playForward();

    if (parentContainer.getHeight() != 0) {
      PropertyAnimator moveFooterContainer = new PropertyAnimator(
          parentContainer,
          ViewAnimations.ViewProperty.HEIGHT,
          parentContainer.getHeight(),
          0,
          250
      );
      moveFooterContainer.playForward();
    }

    if (parentContainer.getAlpha() != 0) {
      PropertyAnimator hideFooterAlpha = new PropertyAnimator(
          parentContainer,
          ViewAnimations.ViewProperty.ALPHA,
          1,
          0,
          150
      );
      hideFooterAlpha.playForward();
    }

    if (extraButtonsContainer.getAlpha() != 0) {
      PropertyAnimator hideContentAlpha = new PropertyAnimator(
          extraButtonsContainer,
          ViewAnimations.ViewProperty.ALPHA,
          1,
          0,
          150
      );
      hideContentAlpha.playForward();
    }

    if (footerContainer.getAlpha() != 0) {
      PropertyAnimator hideFooterBottom = new PropertyAnimator(
          footerContainer,
          ViewAnimations.ViewProperty.ALPHA,
          1,
          0,
          150
      );
      hideFooterBottom.playForward();
    }

    if (userCanSendMessages && sendMessageButton.getAlpha() != 0) {
      PropertyAnimator hideSendFab = new PropertyAnimator(
          sendMessageButton,
          ViewAnimations.ViewProperty.ALPHA,
          1,
          0,
          150
      );
      hideSendFab.playForward();
    }
  }
}
