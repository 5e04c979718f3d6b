package ru.zenrenix.taxophone.view.view.types;

/**
 * Which side of the address list is being edited.
 */
public enum AddressViewDisplayingType {
    SELECTING_DEPARTURE_ADDRESS, SELECTING_ARRIVAL_ADDRESS
}
