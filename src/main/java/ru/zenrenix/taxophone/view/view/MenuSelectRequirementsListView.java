/*
 * Shows the requirement options for the order's current crew type as a vertical list and lets the
 * user turn each one on or off. Construction only inflates the layout and logs the impression.
 * onInit then creates the adapter and loads the items, in that order, because loading pushes the
 * list into the adapter. Taps go through toggleRequirement, which flips the selection state in
 * AccelerationRepository and then tells the listener. Each attach subscribes to the order status
 * subject, and detach clears every held subscription, including any made on the adapter's phone
 * event.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.Analytics;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewType;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.acceleration.AccelerationRepository;
import ru.zenrenix.taxophone.provider.requirements.model.Requirement;
import ru.zenrenix.taxophone.view.adapter.RequirementsAdapter3;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class MenuSelectRequirementsListView extends BaseView {

    public interface Listener {
        void onRequirementsChanged();
    }

    // Fields

    private RecyclerView recyclerView;
    private RequirementsAdapter3 adapter;
    /**
     * The list last loaded for the crew type; toggleRequirement looks items up in it by adapter
     * position, and refresh checks whether it is empty.
     */
    private List<Requirement> requirements;
    private Listener listener;
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    // Methods

    public MenuSelectRequirementsListView(Context context) {
        super(context);
        initView();
    }

    public MenuSelectRequirementsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MenuSelectRequirementsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Items whose id is zero or negative are ignored: nothing is flipped and the listener is not
     * called. For a positive id, the current flag is read from the repository and its inverse is
     * written back. The same list is then given to the adapter again before the listener is told.
     */
    private void toggleRequirement(int position) {
        hideKeyboard(recyclerView);

        AccelerationRepository repository = AccelerationRepository.getInstance();

        Requirement requirement = requirements.get(position);
        if (requirement.getId() > 0L) {
            boolean current = repository.isSelected(requirement);
            repository.setSelected(requirement, !current);

            adapter.setItems(requirements);
            if (listener != null) listener.onRequirementsChanged();
        }
    }

    /**
     * Used as an RxJava consumer, hence the throws Exception. Only an emitted false hides the
     * keyboard; true and null do nothing.
     */
    private void onFocusChanged(Boolean hasFocus) throws Exception {
        if (hasFocus != null && !hasFocus) {
            hideKeyboard(recyclerView);
        }
    }

    /**
     * Reacts only to null or empty emissions from the status subject; any non-empty value returns
     * at once. Otherwise it marks phone editing as required, asks the adapter to recheck the phone
     * through refresh, and only after that resets the phone number.
     */
    private void onFilterTextChanged(String s) throws Exception {
        if (!TextUtils.isEmpty(s)) {
            return;
        }
        adapter.setPhoneEditRequired(true);
        refresh();
        adapter.resetPhoneNumber();
    }

    private void initView() {
        LayoutInflater
                .from(getContext())
                .inflate(R.layout.layout_requirements_list, this, true);

        recyclerView = findViewById(R.id.requirements_recycler);

        // Логируем показ
        Analytics.getInstance().logRequirementsListShown();
    }

    /**
     * The adapter must exist before the phone-event subscription, because that subscription reads
     * its subject from the adapter.
     */
    private void setupRecyclerView() {
        adapter = new RequirementsAdapter3(getContext());
        getEditTextFocusEvent();
        adapter.setListener(this::toggleRequirement);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the list cannot move further down, so a
                // valid phone number is reset only when scrolling reaches the bottom.
                if (!recyclerView.canScrollVertically(1)) {
                    // Последний элемент
                    if (adapter.isPhoneNumberValid()) {
                        adapter.resetPhoneNumber();
                    }
                }
            }
        });
    }

    /**
     * The requirements depend on the crew type OrderProvider holds at this moment, and this is
     * only called from onInit.
     */
    private void loadRequirements() {
        CrewType paymentMethod = OrderProvider.getInstance().getCrewType();

        requirements = AccelerationRepository
                .getInstance()
                .getRequirements(paymentMethod);

        adapter.setItems(requirements);
    }

    private void subscribeToEvents() {
        io.reactivex.disposables.Disposable disposable = OrderRepository.getInstance()
                .getStatusSubject()
                .subscribe(this::onFilterTextChanged, ErrorLogger.getInstance()::logError);
        disposables.add(disposable);
    }

    private void getEditTextFocusEvent() {
        io.reactivex.subjects.BehaviorSubject<Boolean> subject = adapter.getPhoneNumberChangeEvent();
        if (subject != null) {
            io.reactivex.disposables.Disposable disposable = subject.subscribe(this::onFocusChanged);
            disposables.add(disposable);
        }
    }

    public void refresh() {
        // Does nothing before setupRecyclerView has created the adapter, or when the loaded list
        // is empty.
        if (adapter != null && !requirements.isEmpty()) {
            adapter.onPhoneChanged();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        subscribeToEvents();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        hideKeyboard(recyclerView);

        // clear rather than dispose removes the current subscriptions but leaves the container
        // usable, so the status subscription made on the next attach is still accepted.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onInit() {
        setupRecyclerView();
        loadRequirements();
    }
}
