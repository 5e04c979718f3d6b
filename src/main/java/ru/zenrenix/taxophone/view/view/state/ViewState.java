package ru.zenrenix.taxophone.view.view.state;

/**
 * Screen that shows the payment options.
 */
public enum ViewState {
    MAIN_SCREEN, FINISH_ORDER_SCREEN
}
