/*
 * Feeds a ViewPager with a requirements-list tab, plus at most one second tab. Which second tab is
 * added is decided once, in the constructor, from OrderRepository. Each page view is created in
 * instantiateItem with the listener stored at that moment, and is itself the page key. refresh
 * acts on the last created page when it is the pre-order view.
 */
package ru.zenrenix.taxophone.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.view.view.MenuSelectRequirementsListView;
import ru.zenrenix.taxophone.view.view.MenuSelectRequirementsPreOrderView;

public class RequirementsPagerAdapter extends PagerAdapter {

    private Context context;
    /**
     * The page most recently built by instantiateItem. ViewPager may build neighbouring pages, so
     * this is not always the page on screen.
     */
    private ViewGroup currentView;
    /**
     * String resource ids of the tab titles, resolved in getPageTitle.
     */
    private List<Integer> titles = new ArrayList<>();
    private MenuSelectRequirementsListView.Listener listListener;
    private MenuSelectRequirementsPreOrderView.Listener preOrderListener;

    public RequirementsPagerAdapter(Context context) {
        this.context = context;

        this.titles.add(R.string.requirements_views_list_title);

        // Cancel permission takes precedence: when both checks hold, only the flight-number title
        // is added. With neither, there is a single tab.
        if (OrderRepository.getInstance().isCancelAllowed()) {
            this.titles.add(R.string.menu_select_flight_number_tab_title);
        } else if (OrderRepository.getInstance().isLocationRequired()) {
            this.titles.add(R.string.requirements_views_pre_order_title);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Position 1 always builds the pre-order view, whichever title was added second; every
        // other position builds the list view.
        if (position == 1) {
            // The listener is passed in only when the page is created, so setPreOrderListener and
            // setListListener must be called before the pages are instantiated.
            currentView = new MenuSelectRequirementsPreOrderView(context);
            ((MenuSelectRequirementsPreOrderView) currentView).setListener(preOrderListener);
        } else {
            currentView = new MenuSelectRequirementsListView(context);
            ((MenuSelectRequirementsListView) currentView).setListener(listListener);
        }
        container.addView(currentView);
        // The view itself is returned as the page key, which is why isViewFromObject compares by
        // identity.
        return currentView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void setListListener(MenuSelectRequirementsListView.Listener listListener) {
        this.listListener = listListener;
    }

    public void setPreOrderListener(MenuSelectRequirementsPreOrderView.Listener preOrderListener) {
        this.preOrderListener = preOrderListener;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(titles.get(position));
    }

    /**
     * Does nothing unless the last instantiated page is the pre-order view.
     */
    public void refresh() {
        if (this.currentView instanceof MenuSelectRequirementsPreOrderView) {
            ((MenuSelectRequirementsPreOrderView) currentView).togglePreOrderSwitch();
        }
    }
}
