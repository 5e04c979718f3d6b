package ru.zenrenix.taxophone.view.view.model;

/**
 * Tab of the crew list on the crew selection screen.
 */
public enum CrewListTab {
    NEAREST, MOST_RATED, FAVOURITE
}
