package ru.zenrenix.taxophone.view.view.state;

/**
 * State of the crew list panel.
 */
public enum MenuTransition {
    FULLY_COLLAPSED_VIEW_STATE, FULLY_EXPANDED_STATE, SINGLE_ITEM_STATE
}
