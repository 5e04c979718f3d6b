/*
 * Lets the user choose why an order is being cancelled, either one reason from a list loaded in
 * the background or free text typed into an edit field, and then sends the cancellation. loadData
 * starts the reason request, and the adapter and list are built only when it returns, so selection
 * calls before then find no reasons and do nothing. The list selection and the text field exclude
 * each other: touching the field clears the list selection, and picking from the list greys the
 * field. The close button attaches the chosen reason to the current order and calls cancelOrder.
 * It then reports success to the ViewCloseListener or shows an error dialog.
 */
package ru.zenrenix.taxophone.view.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.cancel.CancelReasonsRepository;
import ru.zenrenix.taxophone.provider.cancel.model.CancelReason;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.view.adapter.RequirementsAdapter;
import ru.zenrenix.taxophone.view.activities.base.DialogActivity;
import ru.zenrenix.taxophone.view.dialogs.InfoDialog;
import ru.zenrenix.taxophone.view.view.model.SelectCrewState;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class OrderCancelReasonsListView extends BaseView {

    private RequirementsAdapter reasonsAdapter;

    private RecyclerView reasonsRecycler;
    private EditText customReasonEdit;
    private FooterButtonView closeButton;

    private TabLayout reasonsTabs;
    private List<CancelReason> reasons;
    /**
     * Stored for callers only; nothing in this view reads it.
     */
    private SelectCrewState cancelState;
    /**
     * Reuses the acceleration view's enum; it starts as HIDDEN and changes only through
     * setDisplayState.
     */
    private OrderAccelerationListView.DisplayState displayState;
    private ViewCloseListener viewCloseListener;
    /**
     * Created at declaration, so dispose works before loadData has run; it holds both the reason
     * request and the cancel request.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public OrderCancelReasonsListView(Context context) {
        super(context);
        initViews();
    }

    public OrderCancelReasonsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public OrderCancelReasonsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.layout_order_cancel_reason_list, this, true);

        reasonsRecycler = rootView.findViewById(R.id.cancel_reasons_recycler);
        customReasonEdit = rootView.findViewById(R.id.custom_cancel_reason);
        closeButton = rootView.findViewById(R.id.cancel_reasons_close_button);
        reasonsTabs = rootView.findViewById(R.id.reasons_tabs);

        setupTabs();
        setupCustomReason();
        setupCloseButton();

        displayState = OrderAccelerationListView.DisplayState.HIDDEN;
    }

    private void loadReasons() {
        // Errors only reach ErrorLogger; the list then stays empty with no adapter, and the user
        // can still cancel with custom text.
        Disposable disposable = CancelReasonsRepository.getInstance().getCancelReasons()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onReasonsLoaded, ErrorLogger.getInstance()::log);
        disposables.add(disposable);
    }

    /**
     * Each load replaces both the list and the adapter, so a second load discards any earlier
     * selection.
     */
    private void onReasonsLoaded(List<CancelReason> reasonList) throws Exception {
        reasons = reasonList;
        setupReasonsAdapter();
        setupReasonsList();
    }

    private void setupReasonsAdapter() {
        reasonsAdapter = new RequirementsAdapter(getContext());
        reasonsAdapter.setOnItemClickListener(this::setSelectedOrderCancelReason);
        reasonsAdapter.setItems(reasons);
    }

    private void setupReasonsList() {
        reasonsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // Guards against a call made before onReasonsLoaded has built the adapter.
        if (reasonsAdapter != null) {
            reasonsRecycler.setAdapter(reasonsAdapter);
            reasonsAdapter.refresh();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupCustomReason() {
        customReasonEdit.setHint(R.string.order_cancel_reasons_activity_custom_reason_hint);
        customReasonEdit.setOnTouchListener(this::onCustomReasonTouch);
    }

    /**
     * On touch-down, index -1 matches no position, so every list reason is deselected and the
     * field's text goes back to the secondary color. Returning false leaves the event to the
     * EditText, which still takes focus and places the cursor.
     */
    private boolean onCustomReasonTouch(View v, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            setSelectedOrderCancelReason(-1);
            customReasonEdit.setTextColor(getResources().getColor(R.color.secondary_text_color));
            v.performClick();
        }
        return false;
    }

    /**
     * Returns the first reason flagged as selected; setSelectedOrderCancelReason keeps at most one
     * flagged, and null means none is selected or the list has not loaded.
     */
    private CancelReason getSelectedReason() {
        if (reasons == null) return null;
        for (CancelReason reason : reasons) {
            if (reason.isSelected()) return reason;
        }
        return null;
    }

    private void setupCloseButton() {
        closeButton.setText(R.string.available_crews_status_cancel_order_dialog_title);
        closeButton.setOnClickListener(this::onCloseClick);
    }

    /**
     * The button stays in progress until onCancelSuccess or onError runs; the cancel request is
     * sent even when submitCancel attached no reason.
     */
    private void onCloseClick(View view) {
        closeButton.setInProgress(true);
        submitCancel();
        subscribeCancel();
    }

    private void submitCancel() {
        Order currentOrder = OrderRepository.getInstance().getCurrentOrder();
        if (currentOrder == null) return;

        // A list choice takes priority over typed text: with a reason picked and "late" typed,
        // only the picked reason is set. With neither, or with only whitespace typed, the order's
        // cancel reason is left as it was.
        CancelReason detectedReason = getSelectedReason();
        if (detectedReason == null || !detectedReason.isSelected()) {
            final String customReason = customReasonEdit.getText().toString().trim();
            if (!TextUtils.isEmpty(customReason)) {
                detectedReason = new CancelReason();
                detectedReason.setCustomText(customReason);
                currentOrder.setCancelReason(detectedReason);
            }
        } else {
            currentOrder.setCancelReason(detectedReason);
        }
    }

    private void setupTabs() {
        TabLayout.Tab tab = reasonsTabs.newTab();
        tab.setText(R.string.order_cancel_reason_title);
        reasonsTabs.addTab(tab);
    }

    private void subscribeCancel() {
        // cancelOrder signals completion with no value, so onCancelSuccess takes no arguments.
        Disposable disposable = OrderRepository.getInstance()
                .cancelOrder()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onCancelSuccess, this::onError);
        disposables.add(disposable);
    }

    private void onCancelSuccess() {
        closeButton.setInProgress(false);
        // This view only ever passes true, after the cancel request has completed.
        if (viewCloseListener != null) viewCloseListener.onViewClosed(true);
    }

    private void onError(Throwable throwable) {
        closeButton.setInProgress(false);
        ErrorLogger.getInstance().log(throwable);
        showErrorDialog();
    }

    private void showErrorDialog() {
        InfoDialog infoDialog = new InfoDialog();
        final Context context = getContext();
        infoDialog.setTitle(context.getString(R.string.dialog_about_unable_to_cancel_order_title));
        infoDialog.setMessage(context.getString(R.string.dialog_about_unable_to_cancel_order_msg));
        infoDialog.setButtonText(context.getString(R.string.app_ok));

        // The dialog needs a DialogActivity's fragment manager; in any other context the error is
        // only logged and no dialog appears.
        if (context instanceof DialogActivity) {
            DialogActivity dialogActivity = (DialogActivity) context;
            infoDialog.show(dialogActivity.getDialogFragmentManager(), null, dialogActivity);
        }
    }

    /**
     * Flags only the reason at the given index; -1 or any out-of-range index clears them all. A
     * real index also moves focus out of the text field and greys it, since typed text is not used
     * while a list reason is selected.
     */
    private void setSelectedOrderCancelReason(int selectedReasonIndex) {
        if (reasons == null) return;

        for (int i = 0; i < reasons.size(); i++) {
            CancelReason reason = reasons.get(i);
            reason.setSelected(i == selectedReasonIndex);
        }
        if (selectedReasonIndex != -1) {
            customReasonEdit.clearFocus();
            customReasonEdit.setTextColor(getResources().getColor(R.color.footer_button_view_disabled_color));
        }

        // The adapter is built together with the reasons list, so it is non-null once the null
        // check above passes.
        reasonsAdapter.setItems(reasons);
        reasonsAdapter.refresh();
        hideKeyboard(customReasonEdit);
    }

    public void dispose() {
        // clear cancels pending requests but keeps the container usable for later ones.
        disposables.clear();
    }

    public SelectCrewState getCancelState() {
        return cancelState;
    }
    public OrderAccelerationListView.DisplayState getDisplayState() {
        return displayState;
    }
    public void setCancelState(SelectCrewState cancelState) {
        this.cancelState = cancelState;
    }
    public void setDisplayState(OrderAccelerationListView.DisplayState displayState) {
        this.displayState = displayState;
    }
    public void setViewCloseListener(ViewCloseListener viewCloseListener) {
        this.viewCloseListener = viewCloseListener;
    }
    /**
     * initViews does not request reasons; this is the only path in this view that starts
     * loadReasons.
     */
    @Override
    public void loadData() {
        loadReasons();
    }

    public interface ViewCloseListener {
        void onViewClosed(boolean completed);
    }
}
