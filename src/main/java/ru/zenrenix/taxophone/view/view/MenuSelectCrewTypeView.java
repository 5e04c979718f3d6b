/*
 * Lists crew types from the order provider so the user can pick one, writes the choice back to the
 * provider and reports it to a CrewTypeListener. The selection at construction time is remembered,
 * so that when the view leaves the window, analytics can record whether the choice changed.
 * Building the view also records a screen view. Nothing is listed until refresh runs, which builds
 * a fresh adapter and loads the current selection and crew types into it.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.Analytics;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewGroupList;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewType;
import ru.zenrenix.taxophone.view.adapter.CrewTypeAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class MenuSelectCrewTypeView extends BaseView implements CrewTypeAdapter.CrewTypeListener {

    private RecyclerView crewTypesRecyclerView;
    private CrewTypeAdapter adapter;
    private CrewTypeListener listener;
    /**
     * -1 stands for no selected crew type; ids are compared as ints.
     */
    private int initialCrewTypeId;

    public MenuSelectCrewTypeView(Context context) {
        super(context);

        initViews();
    }

    public MenuSelectCrewTypeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public MenuSelectCrewTypeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    private void initViews() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View parent = layoutInflater.inflate(R.layout.layout_main_activity_menu_select_crew_type_view, this, true);
        crewTypesRecyclerView = parent.findViewById(R.id.crew_types_recycler_view);
        CrewType selectedCrewType = OrderProvider.getInstance().getSelectedCrewType();
        initialCrewTypeId = selectedCrewType == null ? -1 : selectedCrewType.getId().intValue();
        Analytics.getInstance().trackCrewTypeScreen();
    }

    private void setupRecycler() {
        // A new adapter is created on every call, so each refresh discards the previous adapter
        // together with its state.
        adapter = new CrewTypeAdapter();
        adapter.setListener(this);
        crewTypesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        crewTypesRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onCrewTypeSelected(CrewType type) {
        // The provider is updated before the listener is called, so the listener already sees the
        // new type.
        OrderProvider.getInstance().setCrewType(type);

        if (listener != null) {
            listener.onCrewTypeChanged();
        }
    }

    @Override
    public void onCrewTypeCleared() {
        // Clearing a selection is reported as a cancel, the same way a handled back press is.
        if (listener != null) {
            listener.onCancel();
        }
    }

    private void loadCrewTypes() {
        CrewType selectedCrewType = OrderProvider.getInstance().getSelectedCrewType();

        adapter.setSelectedCrewType(selectedCrewType);

        CrewGroupList crewGroupList = OrderProvider.getInstance().getCrewGroupList();
        // Without a group list the adapter receives no items, but it still gets the selection and
        // is notified of the change.
        if (crewGroupList != null) {
            adapter.setItems(crewGroupList.getCrewTypes());
        }

        adapter.notifyDataChanged();
    }

    public boolean handleBackPress() {
        // The back press counts as handled only when a listener exists and the view is shown; the
        // return value tells the caller which happened.
        if (listener != null && isViewShown()) {
            listener.onCancel();

            return true;
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        CrewType selectedCrewType = OrderProvider.getInstance().getSelectedCrewType();
        int i = selectedCrewType == null ? -1 : selectedCrewType.getId().intValue();
        // Example: starting with id 5 and leaving with 5 reports false; leaving with nothing
        // selected gives -1, which reports true.
        Analytics.getInstance().trackCrewTypeChanged(i != initialCrewTypeId);
        super.onDetachedFromWindow();
    }

    public void setListener(CrewTypeListener listener) {
        this.listener = listener;
    }

    @Override
    public void refresh() {
        // The recycler must be set up first, because loadCrewTypes calls the adapter created
        // there.
        setupRecycler();
        loadCrewTypes();
    }

    public interface CrewTypeListener {
        void onCancel();

        void onCrewTypeChanged();
    }
}
