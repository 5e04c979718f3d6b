package ru.zenrenix.taxophone.view.view.model;

/**
 * Screen of the main menu. MainActivityMenuView switches on the ordinal: 0 and 1 are the plain
 * address screens, 2 to 6 show the cost in the top bar.
 */
public enum AddressView2 {
    SELECTING_DEPARTURE_ADDRESS,
    SELECTING_ARRIVAL_ADDRESS,
    SELECTING_CREW_TYPE,
    SELECTING_REQUIREMENTS,
    SELECTING_PAYMENT_OPTIONS,
    SELECTING_DEPARTURE_FROM_SUGGESTED,
    SELECTING_ARRIVAL_FROM_SUGGESTED
}
