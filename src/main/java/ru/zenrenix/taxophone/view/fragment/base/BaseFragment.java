/*
 * Adds nothing of its own and inherits the keyboard helpers from KeyboardFragment.
 */
package ru.zenrenix.taxophone.view.fragment.base;

public class BaseFragment extends KeyboardFragment {


}
