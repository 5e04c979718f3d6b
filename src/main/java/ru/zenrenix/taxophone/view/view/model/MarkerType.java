/*
 * Five plain constants with no fields or methods; declaration order fixes each one's ordinal.
 */
package ru.zenrenix.taxophone.view.view.model;

/**
 * Which markers the map shows.
 */
public enum MarkerType {
    MAIN_SCREEN_CREWS,
    DEPARTURE_ADDRESS_WITH_RIPPLE_ANIMATION_AND_CREWS,
    DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS,
    ORDERED_CREW_AND_DEPARTURE_ADDRESS,
    ORDERED_CREW_AND_ARRIVAL_ADDRESS
}
