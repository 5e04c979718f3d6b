package ru.zenrenix.taxophone.view.view.model;

/**
 * Background of the top bar.
 */
public enum BackgroundType {
    DARK_TRANSPARENT, SECONDARY_ACCENT
}
