package ru.zenrenix.taxophone.utils;

/**
 * An address shown as text. The title is the text unless the implementer keeps a separate one.
 */
public interface AddressCoords {

    String getText();

    default String getTitle() {
        return getText();
    }
}
