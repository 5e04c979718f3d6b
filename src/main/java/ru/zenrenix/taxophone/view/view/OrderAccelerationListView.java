/*
 * Shows the acceleration options for the current crew type as a single-choice list. In call-center
 * mode it also shows a preliminary cost row that is recalculated after each pick. Construction
 * runs initViews, which calls loadData before building the recycler, so the accelerations list and
 * the CompositeDisposable exist before setupRecycler or any click needs them. Picking an item
 * marks it as the only selected entry in the repository's OrderRequirements. refreshCost then
 * chains checkOrderingAvailable and loadCurrentOrder off the main thread, ending in updateCostText
 * on success or handleError on any failure. The footer button only notifies the
 * AccelerationCompletedListener, and dispose cancels pending requests.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.account.AccountProvider;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewType;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.provider.order3.OrderRequirements;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.acceleration.AccelerationRepository;
import ru.zenrenix.taxophone.provider.requirements.model.Requirement;
import ru.zenrenix.taxophone.view.adapter.RequirementsAdapter2;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class OrderAccelerationListView extends BaseView {

    public enum DisplayState {
        VISIBLE, HIDDEN
    }

    private RequirementsAdapter2 accelerationAdapter;

    private RecyclerView accelerationsRecycler;
    private TabLayout accelerationsTabs;
    private FooterButtonView accelerateButton;
    /**
     * Acceleration options for the crew type read in loadData; setupRecycler copies them into the
     * repository's OrderRequirements, whose list is what the adapter shows and what
     * setAcceleration edits.
     */
    private List<Requirement> accelerations;
    private ProgressBar costProgress;
    private TextView preliminaryCostValue;
    private TextView preliminaryCostStatus;
    private Group preliminaryCostGroup;
    /**
     * Only stored for the caller: it starts as HIDDEN in initViews and otherwise changes only
     * through setDisplayState.
     */
    private DisplayState displayState;
    private AccelerationCompletedListener completedListener;

    /**
     * Created in loadData rather than at declaration, so it is null until loadData has run; every
     * request from refreshCost and loadOrderState is added here so dispose can cancel it.
     */
    private CompositeDisposable disposables;

    /**
     * Message of the IOException raised in onOrderUpdated when the availability check answers
     * false or null; it reaches ErrorLogger through handleError.
     */
    private final String errorText = "Ошибка запроса order_update. Код ответа не равен 0";

    public OrderAccelerationListView(Context context) {
        super(context);
        initViews();
    }

    public OrderAccelerationListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public OrderAccelerationListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Outside call-center mode the cost row and spinner are hidden here, and a later refreshCost
     * shows only the spinner, so a price is displayed only in call-center mode.
     */
    @Override
    public void loadData() {
        CrewType crewType = OrderProvider.getInstance().getCrewType();
        accelerations = AccelerationRepository.getInstance().getAccelerations(crewType);
        disposables = new CompositeDisposable();
        if(OrderRepository.getInstance().isCallCenterMode()) {
            updateCostText();
        } else {
            preliminaryCostGroup.setVisibility(View.INVISIBLE);
            costProgress.setVisibility(View.INVISIBLE);
        }
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflates with attachToRoot true, so the later findViewById calls on this view resolve
        // the same children as rootView.
        View rootView = inflater.inflate(R.layout.layout_order_accelerations_list, this, true);
        accelerationsRecycler = rootView.findViewById(R.id.accelerations_recycler);
        costProgress = findViewById(R.id.cost_load_progress);
        accelerationsTabs = findViewById(R.id.accelerations_tabs);
        accelerateButton = findViewById(R.id.accelerate_button);

        preliminaryCostStatus = findViewById(R.id.preliminary_cost_final_status);
        preliminaryCostValue = findViewById(R.id.preliminary_cost_value_text_view);
        preliminaryCostGroup = findViewById(R.id.preliminary_cost_view_group);

        // Order matters: setupProgress and loadData use the views found above, and loadData must
        // run before setupRecycler, which reads the accelerations list that loadData fills.
        setupProgress();
        loadData();
        setupTabs();
        setupRecycler();
        setupButton();

        displayState = DisplayState.HIDDEN;
    }

    private void setupTabs() {
        TabLayout.Tab tab = accelerationsTabs.newTab();
        tab.setText(R.string.acceleration_view_tab_title);
        accelerationsTabs.addTab(tab);
    }

    private void setupRecycler() {
        Context context = getContext();
        accelerationsRecycler.setLayoutManager(new LinearLayoutManager(context));
        accelerationAdapter = new RequirementsAdapter2(context);
        // Item clicks pass the adapter position to setAcceleration, which indexes the requirement
        // list handed to the adapter below.
        accelerationAdapter.setOnItemClickListener(this::setAcceleration);
        // setAcceleration and refreshCost fetch this object again through getOrderStatuses instead
        // of keeping a reference here.
        OrderRequirements requirements = OrderRepository.getInstance().getOrderStatuses();
        requirements.setRequirements(accelerations);
        accelerationAdapter.setItems(requirements.getRequirementList());
        accelerationsRecycler.setAdapter(accelerationAdapter);
    }

    private void setupButton() {
        accelerateButton.setText(R.string.fragment_referral_code_checked_button);
        accelerateButton.setOnClickListener(this::onAccelerateClick);
    }

    private void setupProgress() {
        // Tints the indeterminate spinner opaque white; SRC_IN keeps the drawable's shape and
        // replaces only its color.
        costProgress.getIndeterminateDrawable().setColorFilter(
                0xFFFFFFFF,
                PorterDuff.Mode.SRC_IN);
    }

    private void refreshCost() {
        // In call-center mode the old price is hidden while the spinner runs; handleError shows it
        // again and updateCostText replaces it.
        costProgress.setVisibility(View.VISIBLE);
        if(OrderRepository.getInstance().isCallCenterMode()) {
            preliminaryCostGroup.setVisibility(View.INVISIBLE);
        }

        OrderRepository.getInstance().getOrderStatuses().fillOrderId();
        // checkOrderingAvailable runs on the io scheduler and its Boolean is checked on the main
        // thread in onOrderUpdated, which either throws or starts loadOrderState; consumeResult
        // ignores the value because all the work happens in doOnSuccess.
        Disposable disposable = OrderRepository.getInstance().checkOrderingAvailable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(this::onOrderUpdated)
                .subscribe(OrderAccelerationListView::consumeResult, this::handleError);
        disposables.add(disposable);
    }

    private void onOrderUpdated(Boolean b) throws Exception {
        // A throw inside doOnSuccess becomes an error for the subscriber, so handleError runs and
        // loadOrderState is skipped; a false answer and a null answer both take this path.
        if(b == null || !b) throw new IOException(errorText);
        // Подтягиваем полный стейт ордера
        loadOrderState();
    }

    /**
     * The loaded Order itself is not used; only the arrival of the result triggers updateCostText,
     * which reads the cost from PaymentManager.
     */
    private void loadOrderState() {
        Disposable disposable = OrderRepository.getInstance().loadCurrentOrder()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onOrderStateLoaded, this::handleError);
        disposables.add(disposable);
    }

    private void onOrderStateLoaded(Order o) throws Exception {
        updateCostText();
    }

    /**
     * Does nothing; the success value has already been handled in onOrderUpdated.
     */
    private static void consumeResult(Boolean b) throws Exception {

    }

    /**
     * Undoes refreshCost: stops the spinner and, in call-center mode, shows the cost row again with
     * the previous values.
     */
    private void handleError(Throwable e) {
        costProgress.setVisibility(View.INVISIBLE);
        if(OrderRepository.getInstance().isCallCenterMode()) {
            preliminaryCostGroup.setVisibility(View.VISIBLE);
        }
        ErrorLogger.getInstance().log(e);
        Toast.makeText(getContext(), R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
    }

    private void updateCostText() {
        // Hides the spinner in every mode, so this also ends a refresh started outside call-center
        // mode.
        costProgress.setVisibility(View.INVISIBLE);

        if(OrderRepository.getInstance().isCallCenterMode()) {
            preliminaryCostStatus.setText("");
            preliminaryCostValue.setText("");

            preliminaryCostGroup.setVisibility(View.VISIBLE);
            OrderRepository orderRepository = OrderRepository.getInstance();
            PaymentManager paymentManager = PaymentManager.getInstance();
            // Shows "=" when the repository reports the order as paid and "≈" otherwise.
            preliminaryCostStatus.setText(orderRepository.isOrderPaid() ? "=" : "≈");
            // The arguments go currency first, then cost, so the account's cost format must
            // consume them in that order.
            preliminaryCostValue.setText(String.format(AccountProvider.getInstance().getCostFormat(), paymentManager.getCurrency(), paymentManager.getCostInfo().getCost()));
        }
    }

    /**
     * Single choice: every requirement is reset before the clicked one is set. For example,
     * clicking position 2 after position 0 leaves only index 2 true. The position must be valid
     * for this list, or get throws.
     */
    private void setAcceleration(int position) {
        OrderRequirements requirements = OrderRepository.getInstance().getOrderStatuses();
        // Снимаем выбор со всех ускорений
        List<OrderRequirements.Requirement> requirementList = requirements.getRequirementList();
        for (OrderRequirements.Requirement requirement : requirementList) {
            requirement.setValue(false);
        }
        // И выбираем только нажатое
        requirementList.get(position).setValue(true);
        accelerationAdapter.setItems(requirementList);
        // Пересчитываем цену с учетом ускорения
        refreshCost();
    }

    /**
     * Submits nothing itself; with no listener set, the click has no effect.
     */
    private void onAccelerateClick(View view) {
        if(completedListener != null){
            completedListener.onAccelerationCompleted();
        }
    }

    /**
     * clear cancels pending requests but keeps the container usable, so a later pick can add new
     * ones; the null check covers the case where loadData has not run.
     */
    public void dispose() {
        if(disposables != null) disposables.clear();
    }

    public DisplayState getDisplayState() {
        return displayState;
    }
    public void setDisplayState(DisplayState displayState) {
        this.displayState = displayState;
    }
    public void setAccelerationCompletedListener(AccelerationCompletedListener accelerationCompletedListener) {
        this.completedListener = accelerationCompletedListener;
    }

    public interface CloseCallback {
        void doAfterClose();
    }
    public interface AccelerationCompletedListener {
        void onAccelerationCompleted();
    }
}
