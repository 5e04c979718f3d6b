/*
 * Shows one DiscountsFragment page per discount, indexed by position, in a pager.
 */
package ru.zenrenix.taxophone.view.adapter;

import ru.zenrenix.taxophone.provider.discounts.DiscountsManager;
import ru.zenrenix.taxophone.view.fragment.DiscountsFragment;

public class MainPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    private int pageCount;

    public MainPagerAdapter(androidx.fragment.app.FragmentManager fragmentManager) {
        super(fragmentManager);

        DiscountsManager discountsManager = DiscountsManager.getInstance();
        // The page count is read once when the adapter is built, so later changes to the discounts
        // list are not reflected.
        pageCount = discountsManager.getDiscounts().size();
    }

    @Override
    public androidx.fragment.app.Fragment getItem(int position) {
        return DiscountsFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

}
