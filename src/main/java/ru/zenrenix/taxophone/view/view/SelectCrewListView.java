/*
 * Drives a taxi-crew picker that shows the crews CrewManager offers for the current sort tab, both
 * as a vertical list and as a horizontal swipe stack, and writes the chosen crew into
 * OrderRepository. refresh() reads orderState and either rebuilds the available-crew views, shows
 * the crew fixed on an already created order, or hides everything during auto search. Tab taps
 * change sortType and reload. List taps, stack swipes, stack clicks and the drag handle feed back
 * through SelectCrewListener, which receives the child views and performs the layout changes
 * itself. initViews() must run before any other call, because every view field is assigned there.
 */
package ru.zenrenix.taxophone.view.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import lombok.Setter;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.Analytics;
import ru.zenrenix.taxophone.provider.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.animation.ViewAnimations;
import ru.zenrenix.taxophone.view.adapter.CrewListAdapter;
import ru.zenrenix.taxophone.view.adapter.CrewViewBinder;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.model.CrewListTab;
import ru.zenrenix.taxophone.view.view.model.OrderState;

public class SelectCrewListView extends BaseView {

    /**
     * These Integers are stored as tab tags and matched with equals() in TabSelectionListener.
     * updateTabTitles also uses the first two as tab positions, which only works because the
     * nearest tab is always added first and most-rated second when enabled.
     */
    private static final Integer TAB_NEAREST = 0;
    private static final Integer TAB_MOST_RATED = 1;
    private static final Integer TAB_FAVOURITE = 2;

    /**
     * Chooses which CrewManager list updateAvailableCrews fetches. Only TabSelectionListener
     * changes it.
     */
    private CrewListTab sortType = CrewListTab.NEAREST;

    private CrewListAdapter crewAdapter;

    private RecyclerView recyclerView;
    private TabLayout tabLayout;
    private View tabShadowView;
    private HorizontalSwipeStackView<Crew> swipeStackView;
    private CrewViewBinder swipeStackAdapter;
    private SelectedCrewInfoView crewInfoView;
    private ImageView draggableView;

    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    @Setter
    private OrderState orderState = OrderState.SELECTING_AVAILABLE_CREW;

    @Setter
    private SelectCrewListener listener;

    /**
     * The crew list shown by the last updateAvailableCrews pass, or null before any list has
     * loaded. Each pass compares it with the fresh list to decide whether the list adapter and the
     * swipe stack must be refilled.
     */
    private List<Crew> availableCrews;

    /**
     * Number of MOVE events since the last UP or CANCEL. onDraggableTouch uses it to tell a tap
     * from a drag.
     */
    private int clickCount;

    /**
     * Set only while refresh() runs because of a list tap, or by the host through
     * setListItemSelected. While it is set, updateAvailableCrews does not auto-pick the first crew
     * after a driver refusal.
     */
    private boolean listItemSelected;

    public SelectCrewListView(final Context context) {
        super(context);
    }

    public SelectCrewListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectCrewListView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The index is an adapter position. It is resolved against availableCrews, which holds the
     * same list that showCrewList last handed to the adapter. The flag is set around refresh() so
     * that the tapped crew is not overwritten by the driver_refused auto-pick.
     */
    private void selectCrexByIndex(final int index) {
        final Crew crew = availableCrews.get(index);
        OrderRepository.getInstance().setCrew(crew);
        listItemSelected = true;
        refresh();
        listItemSelected = false;

        listener.onCrewSelectionChanged();
        Analytics.getInstance().logCrewSelected();
    }

    /**
     * The adapter is created only when the RecyclerView has none attached yet, and
     * onCrewListCreated is fired at that moment. Later calls reuse the same adapter and only swap
     * its crews through the fade animation.
     */
    private void showCrewList(final List<Crew> crews) {
        if (recyclerView.getAdapter() == null) {
            listener.onCrewListCreated();

            crewAdapter = new CrewListAdapter(getContext());
            crewAdapter.setOnCrewClickListener(this::selectCrexByIndex);
        }
        ViewAnimations.fadeOutAndReplaceCrews(recyclerView, crewAdapter, crews);
    }

    /**
     * Handles a click on a swipe-stack card. Unlike setSelectedCrew, which runs on a plain swipe,
     * it also notifies the listener and logs two analytics events.
     */
    private void selectCrew(final Crew crew) {
        OrderRepository.getInstance().setCrew(crew);
        refresh();

        listener.onCrewSelectionChanged();
        Analytics.getInstance().logCrewSelected();
        Analytics.getInstance().logEvent("by_crew_info");
    }

    /**
     * Consumes every event by returning true. MOVE events are counted, and an UP after fewer than
     * 5 of them counts as a click: 3 moves then UP calls performClick, while 5 or more ends a drag
     * and goes to the listener. The counter resets on each UP and CANCEL. With no listener, touches are
     * swallowed and clicks never fire.
     */
    private boolean onDraggableTouch(final View view, final MotionEvent event) {
        if (listener != null) {
            if(event.getAction() == MotionEvent.ACTION_MOVE) {
                clickCount +=1;
            }
            //только если событие up и между down и up сделали меньше n * move то считаем click иначе move
            if (event.getAction() == MotionEvent.ACTION_UP && clickCount < 5) {
                view.performClick();
                clickCount = 0;
            } else if (event.getAction() == MotionEvent.ACTION_UP && clickCount >= 5) {
                listener.onDraggableTouch(event, swipeStackView, tabLayout, tabShadowView, draggableView, recyclerView);
                clickCount = 0;
            } else {
                listener.onDraggableTouch(event, swipeStackView, tabLayout, tabShadowView, draggableView, recyclerView);
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    clickCount = 0;
                }
            }
        }
        return true;
    }

    /**
     * Switches the host to the list layout and turns dragging off. The draggable view is only
     * re-armed by onExpandClick.
     */
    private void onCollapseClick(final View view) {
        if (listener == null) {
            return;
        }
        listener.applyListLayout(swipeStackView, tabLayout, tabShadowView, recyclerView);
        listener.setDraggableEnabled(false);
    }

    /**
     * Runs when the swipe stack changes its selection. It stores the crew and redraws, but neither
     * notifies the listener nor logs analytics.
     */
    private void setSelectedCrew(final Crew crew) {
        OrderRepository.getInstance().setCrew(crew);
        refresh();
    }

    /**
     * Chooses the stack layout when a crew is already chosen, or the collapsed layout when none is
     * chosen yet. In both cases dragging is enabled again.
     */
    private void onExpandClick(final View view) {
        if (listener == null) {
            return;
        }

        if (OrderRepository.getInstance().hasCrew()) {
            listener.applyStackLayout(swipeStackView, tabLayout, tabShadowView, draggableView, recyclerView);
        } else {
            listener.applyCollapsedLayout(tabLayout, tabShadowView, draggableView);
        }
        listener.setDraggableEnabled(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupDragListener() {
        // The handler always returns true, so the click listeners set in
        // showDraggableDown/showDraggableUp run only through the performClick call made on a short
        // touch.
        draggableView.setOnTouchListener((view, event) -> onDraggableTouch(view, event));
    }

    /**
     * Stack cards use the same layout as SelectedCrewInfoView. Swipes and clicks are routed to two
     * different handlers.
     */
    private void setupSwipeStack() {
        swipeStackView.setItemLayoutResource(R.layout.layout_selected_crew_info_view);
        swipeStackAdapter = new CrewViewBinder(getContext());
        swipeStackView.setAdapter(swipeStackAdapter);
        swipeStackView.setSelectionListener(this::setSelectedCrew);
        swipeStackView.setClickListener(this::selectCrew);
    }

    private void setupRecycler() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * The listener is registered before any tab is added. Because TabLayout selects the first tab
     * it receives, adding the nearest tab can already call onTabSelected and load crews.
     * Most-rated and favourite tabs exist only when CrewManager enables them, so a tab's position
     * can differ from its tag.
     */
    private void setupTabs() {
        tabLayout.addOnTabSelectedListener(new TabSelectionListener());
        TabLayout.Tab tab0 = tabLayout.newTab();
        tab0.setText(R.string.select_crew_view_tab_nearest);
        tab0.setTag(TAB_NEAREST);
        tabLayout.addTab(tab0);

        if (CrewManager.getInstance().isMostRatedEnabled()) {
            TabLayout.Tab tab1 = tabLayout.newTab();
            tab1.setText(R.string.select_crew_view_tab_most_rated);
            tab1.setTag(TAB_MOST_RATED);
            tabLayout.addTab(tab1);
        }

        if (CrewManager.getInstance().isFavouriteEnabled()) {
            TabLayout.Tab tab2 = tabLayout.newTab();
            tab2.setText(R.string.select_crew_view_tab_favorite);
            tab2.setTag(TAB_FAVOURITE);
            tabLayout.addTab(tab2);
        }
    }

    /**
     * The order matters: the crews and order state are applied first, then the tab texts are
     * reset.
     */
    @Override
    public void refresh() {
        updateByOrderState();
        updateTabTitles();
    }

    /**
     * A null orderState, or any state other than these three, leaves the view untouched.
     */
    private void updateByOrderState() {
        if (orderState != null) {
            if (orderState.equals(OrderState.UPDATING_CREATED_ORDER_STATE)) {
                showOrderCreatedCrew();
            } else if (orderState.equals(OrderState.ORDER_AUTO_SEARCH)) {
                showAutoSearch();
            } else if (orderState.equals(OrderState.SELECTING_AVAILABLE_CREW)) {
                updateAvailableCrews();
            }
        }
    }

    /**
     * Tab titles are found by position. For example, with most-rated disabled the tabs are
     * [nearest, favourite], so the favourite tab is looked up as getTabCount() - 1 = 1, not as its
     * tag 2.
     */
    private void updateTabTitles() {
        TabLayout.Tab tab0 = tabLayout.getTabAt(TAB_NEAREST);
        if (tab0 != null) {
            tab0.setText(R.string.select_crew_view_tab_nearest);
        }

        if (CrewManager.getInstance().isMostRatedEnabled()) {
            TabLayout.Tab tab1 = tabLayout.getTabAt(TAB_MOST_RATED);
            if (tab1 != null) {
                tab1.setText(R.string.select_crew_view_tab_most_rated);
            }
        }

        if (CrewManager.getInstance().isFavouriteEnabled()) {
            TabLayout.Tab tab2 = tabLayout.getTabAt(tabLayout.getTabCount() - 1);
            if (tab2 != null) {
                tab2.setText(R.string.select_crew_view_tab_favorite);
            }
        }
    }

    @SuppressWarnings("Duplicates")
    private void updateAvailableCrews() {
        // Captured before the refusal branch, which may replace it, and kept in this local even
        // after the repository crew is cleared further down.
        Crew selectedCrew = OrderRepository.getInstance().getOrderCrew();

        if (listener != null) {
            listener.setTabsVisibility(View.VISIBLE);
        }

        draggableView.setEnabled(true);

        swipeStackView.setVisibility(View.VISIBLE);
        crewInfoView.setVisibility(View.GONE);

        // An unmatched sortType leaves crews null, which is handled below the same way as an empty
        // feed: the stack is cleared and the listener gets null.
        List<Crew> crews = null;
        if (sortType.equals(CrewListTab.NEAREST)) {
            crews = CrewManager.getInstance().getNearestCrews();
        } else if (sortType.equals(CrewListTab.MOST_RATED)) {
            crews = CrewManager.getInstance().getMostRatedCrews();
        } else if (sortType.equals(CrewListTab.FAVOURITE)) {
            crews = CrewManager.getInstance().getFavouriteCrews();
        }

        // Сценарий отмены экипажа водителем
        // Выбираем ближайший доступный экипаж сами
        if (!listItemSelected &&
            crews != null &&
            !crews.isEmpty() &&
            OrderRepository.getInstance().getOrderStatus() != null &&
            OrderRepository.getInstance().getOrderStatus().equals("driver_refused")) {
            // For example, with status "driver_refused" and crews [A, B], A becomes both the
            // repository crew and the crew restored in the stack below.
            selectedCrew = crews.get(0);
            OrderRepository.getInstance().setCrew(selectedCrew);
        }

        ErrorLogger.getInstance()
                .logInfo(SelectCrewListView.class, "обновление, состояние табов: " + sortType + ", выбранный экипаж:" + ErrorLogger.getInstance().describeCrew(selectedCrew) + ", список доступных экипажей: " + ErrorLogger.getInstance().describeCrews(crews));

        // Checked against the previous list, before it is replaced. If that list was non-empty the
        // listener gets the selected crew; if it was empty the listener gets null.
        if (this.availableCrews != null && selectedCrew != null && !CrewManager.getInstance().containsCrew(this.availableCrews, selectedCrew)) {
            if (!availableCrews.isEmpty()) {
                if (listener != null) {
                    listener.onCrewSelected(selectedCrew);
                }
            } else {
                if (listener != null) {
                    listener.onCrewSelected(null);
                }
            }

        }

        if (crews != null) {
            if (!CrewManager.getInstance().areCrewListsEqual(crews, availableCrews)) {
                showCrewList(crews);
            }
        } else {
            if (listener != null) {
                listener.onCrewSelected(null);
            }
        }

        boolean refreshSwipeStackView = false;
        if (crews != null) {
            if (!CrewManager.getInstance().areCrewListsEqual(availableCrews, crews)) {
                swipeStackView.setItems(crews, null);
                // Any change in the crew set drops the stored crew, but the local selectedCrew is
                // still used below to reposition the stack.
                OrderRepository.getInstance().setCrew(null);
            }
        } else {
            availableCrews = null;
            swipeStackView.setItems(null, null);
            if (listener != null) {
                listener.onCrewSelected(null);
            }
        }

        // An empty stack selection means the items were just replaced, so the crew is located in
        // the new list. If indexOfCrew returns null, the stack keeps the unselected items set
        // above.
        if (selectedCrew != null) {
            if (swipeStackView.getSelectedItem() == null) {
                refreshSwipeStackView = true;
            } else {
                refreshSwipeStackView = false;
            }

            if (refreshSwipeStackView) {
                Integer selectedIndex = CrewManager.getInstance().indexOfCrew(crews, selectedCrew);
                if (selectedIndex != null) {
                    swipeStackView.setItems(crews, selectedIndex);
                }
            } else {
                if (swipeStackView.getSelectedItem().getId() != selectedCrew.getId()) {
                    swipeStackView.setSelectedItem(selectedCrew);
                }

                if (listener != null) {
                    listener.onCrewSelected(selectedCrew);
                }
            }
        }

        // Stored only after every comparison above, which all needed the previous list.
        availableCrews = crews;

        draggableView.setVisibility(View.VISIBLE);
        draggableView.setEnabled(true);

        if (availableCrews != null && !availableCrews.isEmpty()) {
            swipeStackView.setVisibility(View.VISIBLE);
        } else {
            swipeStackView.setVisibility(View.GONE);
        }

        crewInfoView.setVisibility(View.GONE);
    }

    /**
     * The crew on the current order takes priority over the repository crew and is written back as
     * the chosen crew. Either one becomes a one-item availableCrews. The swipe stack and the drag
     * handle are hidden in favour of crewInfoView, which is passed to applyStackLayout in the
     * stack's slot.
     */
    private void showOrderCreatedCrew() {
        if (listener != null) {
            listener.setTabsVisibility(View.VISIBLE);
        }

        Order order = OrderRepository.getInstance().getCurrentOrder();

        Crew crew = null;
        if (order != null && order.getCrew() != null) {
            crew = order.getCrew();
        }
        Crew selectedCrew = OrderRepository.getInstance().getOrderCrew();

        if (crew != null) {
            availableCrews = new ArrayList<Crew>();
            availableCrews.add(crew);

            OrderRepository.getInstance().setCrew(crew);
        } else if (selectedCrew != null) {
            availableCrews = new ArrayList<Crew>();
            availableCrews.add(selectedCrew);
        }
        if (swipeStackView != null && availableCrews != null && !availableCrews.isEmpty()) {
            swipeStackView.setItems(availableCrews, 0);
        }
        draggableView.setEnabled(false);

        swipeStackView.setVisibility(View.GONE);
        crewInfoView.setVisibility(View.VISIBLE);
        crewInfoView.setAvailableCrew(OrderRepository.getInstance().getOrderCrew());
        draggableView.setVisibility(View.GONE);

        if (crew != null || selectedCrew != null) {
            listener.applyStackLayout(crewInfoView, tabLayout, tabShadowView, draggableView, recyclerView);
        }
    }

    /**
     * Hides the tabs, both crew displays and the drag handle, and asks the host to collapse.
     * Nothing is fetched in this state.
     */
    private void showAutoSearch() {
        if (listener != null) {
            listener.setTabsVisibility(View.GONE);
            listener.applyCollapsedLayout(tabLayout, tabShadowView, draggableView);
        }

        draggableView.setEnabled(false);

        swipeStackView.setVisibility(View.GONE);
        crewInfoView.setVisibility(View.GONE);

        draggableView.setVisibility(View.GONE);
    }

    /**
     * Inflates the layout and binds the children. The setup calls run last because each of them
     * reads the fields assigned here.
     */
    public void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_activity_list_view, this, true);

        recyclerView = (RecyclerView) findViewById(R.id.select_crew_available_crews_recycler_view);

        swipeStackView = (HorizontalSwipeStackView<Crew>) findViewById(R.id.select_crew_available_crews_horizontal_swipe_stack_view);
        crewInfoView = (SelectedCrewInfoView) findViewById(R.id.select_crew_available_crews_info_view);
        crewInfoView.setDisplayType(SelectedCrewInfoView.DisplayType.USUAL);
        draggableView = (ImageView) findViewById(R.id.draggable_element_view);
        tabLayout = (TabLayout) findViewById(R.id.select_crew_tab_layout_view);
        tabShadowView = (View) findViewById(R.id.select_crew_tab_layout_shadow_view);

        setupSwipeStack();
        setupRecycler();
        setupTabs();
        setupDragListener();
    }

    public void showDraggableDown() {
        draggableView.setImageDrawable(DrawableLoader.load(R.drawable.icon_back_down, android.R.color.darker_gray));
        draggableView.setOnClickListener(SelectCrewListView.this::onExpandClick);
    }

    public void showDraggableUp() {
        draggableView.setImageDrawable(DrawableLoader.load(R.drawable.icon_back_up, android.R.color.darker_gray));
        draggableView.setOnClickListener(SelectCrewListView.this::onCollapseClick);
    }

    /**
     * The cast requires the tab layout's parent to be a LinearLayout. Height 0 and shadow alpha 0
     * hide the tabs without changing their visibility.
     */
    public void collapseTabLayout() {
        LinearLayout.LayoutParams tabLayoutParams = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
        tabLayoutParams.height = 0;
        tabLayout.setLayoutParams(tabLayoutParams);
        tabShadowView.getBackground().setAlpha(0);
        tabLayout.invalidate();
    }

    /**
     * Without a listener nothing changes, so the visibility swap and the layout change always
     * happen together.
     */
    public void showSwipeStack() {
        if (listener != null) {
            swipeStackView.setVisibility(VISIBLE);
            recyclerView.setVisibility(GONE);
            listener.applyStackLayout(swipeStackView, tabLayout, tabShadowView, draggableView, recyclerView);
        }
    }

    public void showList() {
        if (listener != null) {
            swipeStackView.setVisibility(GONE);
            recyclerView.setVisibility(VISIBLE);
            listener.applyListLayout(swipeStackView, tabLayout, tabShadowView, recyclerView);
        }
    }

    /**
     * Returns the internal list itself, or null when nothing has been loaded.
     */
    public List<Crew> getCurrentAvailableCrews() {
        if (availableCrews != null) {
            return availableCrews;
        } else {
            return null;
        }
    }

    /**
     * Returns the declared layout height rather than the measured one, so MATCH_PARENT or
     * WRAP_CONTENT come back as their negative constants. Returns 0 before initViews.
     */
    public int getDraggableViewHeight() {
        if (draggableView != null) {
            return draggableView.getLayoutParams().height;
        } else {
            return 0;
        }
    }

    public void refreshCrewInfo() {
        crewInfoView.refresh();
    }

    /**
     * Releases both adapters and clears this view's subscriptions. CompositeDisposable.clear()
     * leaves the composite reusable.
     */
    public void release() {
        if (swipeStackAdapter != null) {
            swipeStackAdapter.release();
        }

        if (crewAdapter != null) {
            crewAdapter.dispose();
        }

        if (disposables != null) {
            disposables.clear();
        }
    }

    public void hideDraggable() {
        draggableView.setEnabled(false);
        draggableView.setVisibility(View.GONE);
    }

    public void setListItemSelected(boolean listItemSelected) {
        this.listItemSelected = listItemSelected;
    }

    /**
     * Reloads through updateByOrderState only, so tab titles are not rewritten on a tab change. A
     * tab with an unrecognised tag keeps the old sortType but still reloads.
     */
    private class TabSelectionListener implements TabLayout.OnTabSelectedListener {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (tab.getTag() == null) {
                return;
            }
            if (tab.getTag().equals(TAB_NEAREST)) {
                sortType = CrewListTab.NEAREST;
            } else if (tab.getTag().equals(TAB_MOST_RATED)) {
                sortType = CrewListTab.MOST_RATED;
            } else if (tab.getTag().equals(TAB_FAVOURITE)) {
                sortType = CrewListTab.FAVOURITE;
            }

            updateByOrderState();

            if (listener != null) {
                listener.onTabChanged(sortType);
            }
        }
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    }

    /**
     * The host receives the child views so it can animate or resize them itself. Only
     * setDraggableEnabled and onCrewListCreated may be left unimplemented.
     */
    public interface SelectCrewListener {
        void onDraggableTouch(final MotionEvent event, final View swipeStackView, final View tabLayout, final View tabShadowVieww, final View draggableView, final View recyclerView);
        void applyListLayout(final View swipeStackView, final View tabLayout, final View tabShadowVieww, final View recyclerView);
        void applyStackLayout(final View swipeStackView, final View tabLayout, final View tabShadowVieww, final View draggableView, final View recyclerView);
        void applyCollapsedLayout(final View tabLayout, final View tabShadowView, final View draggableView);
        void setTabsVisibility(int visibility);
        void onCrewSelected(Crew crew);
        void onCrewSelectionChanged();
        default void setDraggableEnabled(boolean enabled) {}
        default void onCrewListCreated() {}
        void onTabChanged(CrewListTab tab);
    }
}
