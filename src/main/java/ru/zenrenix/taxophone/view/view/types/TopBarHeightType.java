package ru.zenrenix.taxophone.view.view.types;

/**
 * Height of the top bar.
 */
public enum TopBarHeightType {
    NORMAL, INCREASED
}
