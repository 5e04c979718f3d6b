/*
 * Empty subclass of BaseFragment; WebFragment extends it.
 */
package ru.zenrenix.taxophone.view.fragment.base;

public class BaseScreenFragment extends BaseFragment {


}
