package ru.zenrenix.taxophone.view.view.model;

/**
 * Which address is selected or how an address row is shown. AddressView switches on the ordinal:
 * 0 is the departure row, 1 the arrival row and 2 the half-width stop row.
 */
public enum AddressType {
    DEPARTURE, ARRIVAL, STOP, SUGGESTED, NONE, DEPARTURE_ENTRANCE_IN_FOCUS
}
