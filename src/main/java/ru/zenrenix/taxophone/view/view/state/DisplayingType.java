package ru.zenrenix.taxophone.view.view.state;

/**
 * Selected tab of the main menu.
 */
public enum DisplayingType {
    NOTHING_SELECTED, SELECTING_CREW_TYPE, SELECTING_PAYMENT_OPTIONS, SELECTING_REQUIREMENTS
}
