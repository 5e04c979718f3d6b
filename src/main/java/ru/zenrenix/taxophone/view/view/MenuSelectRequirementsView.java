/*
 * Hosts two tabs in a ViewPager: index 0 for the requirements list and index 1 for the pre-order
 * view. Both are created by RequirementsPagerAdapter with this view as their listener. Changes
 * from either child are forwarded to this view's own listener as onRequirementsUpdated. onInit
 * builds the pager; when a location is required, the second tab is widened and selected at once.
 * Back presses while the view is open ask the listener for the pre-order tab and are consumed.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.view.adapter.RequirementsPagerAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class MenuSelectRequirementsView extends BaseView
        implements MenuSelectRequirementsListView.Listener, MenuSelectRequirementsPreOrderView.Listener {

    public interface Listener {
        void onPreOrderTabRequested();
        void onRequirementsUpdated();
    }

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private RequirementsPagerAdapter pagerAdapter;
    private Listener listener;

    private boolean isSettingTab;
    /**
     * Set on page scroll and on user page selection; left unchanged while selectPreOrderTab runs.
     */
    private int currentPage;

    public MenuSelectRequirementsView(Context context) {
        super(context);
        initView();
    }

    public MenuSelectRequirementsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MenuSelectRequirementsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * The cast requires the view to sit in a LinearLayout; a null view is skipped.
     */
    private void setWeight(View view, int weight) {
        if (view == null) {
            return;
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.weight = weight;
        view.setLayoutParams(params);
    }

    private void initView() {
        View view = LayoutInflater
                .from(getContext())
                .inflate(R.layout.layout_main_activity_menu_select_requirements_view, this, true);

        viewPager = view.findViewById(R.id.requirements_viewpager);
        tabLayout = view.findViewById(R.id.requirements_tabs);
    }

    private void setupPager() {
        pagerAdapter = new RequirementsPagerAdapter(getContext());
        pagerAdapter.setListListener(this);
        pagerAdapter.setPreOrderListener(this);

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // During a scroll, i is the index of the leftmost visible page.
                currentPage = i;
            }

            @Override
            public void onPageSelected(int i) {
                // даная проверка не дает обнулить currentPage, при вызове selectPreOrderTab()
                if (!isSettingTab) {
                    // Selecting page 1 while the draft is editable makes the adapter refresh.
                    if (i == 1 && OrderRepository.getInstance().getOrderData().isEditable()) {
                        pagerAdapter.refresh();
                    }

                    currentPage = i;
                }

                // The keyboard is hidden on page 1 even during programmatic selection.
                if (i == 1) {
                    hideKeyboard(tabLayout);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // The tabs are built from the adapter's pages, so this must follow setAdapter.
        tabLayout.setupWithViewPager(viewPager);

        if (OrderRepository.getInstance().isLocationRequired()) {

            // The TabLayout's first child holds the tab views. Weights 1 and 2 split spare width
            // between tabs 0 and 1 in a one-to-two ratio.
            ViewGroup tabSelectViewsLayout = (ViewGroup) tabLayout.getChildAt(0);

            setWeight(tabSelectViewsLayout.getChildAt(0), 1);
            setWeight(tabSelectViewsLayout.getChildAt(1), 2);

            selectPreOrderTab();
        }
    }

    /**
     * isSettingTab is true only while tab.select() runs, so only callbacks fired inside that call
     * skip the refresh and the page update.
     */
    private void selectPreOrderTab() {
        isSettingTab = true;
        TabLayout.Tab tab = tabLayout.getTabAt(1);
        if (tab != null) tab.select();
        isSettingTab = false;
    }

    @Override
    public void onRequirementsChanged() {
        if (listener != null) listener.onRequirementsUpdated();
    }

    @Override
    public void onPreOrderChanged() {
        if (listener != null) listener.onRequirementsUpdated();
    }

    /**
     * Returns true, marking the press as handled, only when a listener is set and the view is
     * open.
     */
    public boolean onBackPressed() {
        if (listener != null && isOpened()) {
            listener.onPreOrderTabRequested();
            return true;
        }
        return false;
    }

    public void selectRequirementsTab() {
        if (tabLayout == null) {
            return;
        }
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        if (tab != null) tab.select();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onInit() {
        setupPager();
    }
}
