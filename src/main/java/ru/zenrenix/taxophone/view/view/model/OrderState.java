package ru.zenrenix.taxophone.view.view.model;

/**
 * Mode of the crew list: manual choice, automatic search, or an order that already exists.
 */
public enum OrderState {
    SELECTING_AVAILABLE_CREW, ORDER_AUTO_SEARCH, UPDATING_CREATED_ORDER_STATE
}
