package ru.zenrenix.taxophone.view.view.models;

/**
 * Whether the map has done its first positioning.
 */
public enum InitiatingState {
    FIRST_INITIATING, AFTER_FIRST_INITIATING
}
