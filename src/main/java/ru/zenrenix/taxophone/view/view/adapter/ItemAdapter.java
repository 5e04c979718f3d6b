package ru.zenrenix.taxophone.view.view.adapter;

import android.view.View;

/**
 * Fills an item view with one item.
 */
public interface ItemAdapter<T> {
    void bind(View view, T item);
}
