package ru.zenrenix.taxophone.view.view.state;

/**
 * Mode of the main screen, which decides the footer button.
 */
public enum AppMode {
    APP_IN_UNSPECIFIED_MODE, APP_IN_FAST_MODE, APP_IN_FULL_MODE_MAIN_SCREEN, APP_IN_FULL_MODE_REQUIREMENTS_SCREEN
}
