package ru.zenrenix.taxophone.view.activities.launch;

/**
 * How the crew selection screen was opened: a new order with a list of crews to pick from, an
 * order that already exists, or a new order whose crew is searched automatically.
 */
public enum LaunchType {
    LAUNCH_TYPE_CREATING_NEW_ORDER,
    LAUNCH_TYPE_RESTORING_EXISTING_ORDER,
    LAUNCH_TYPE_CREATING_NEW_ORDER_AUTO_SEARCH
}
