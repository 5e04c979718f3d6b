/*
 * Lets the user choose between an order for now and a scheduled one. The time is picked on a
 * date-time picker kept between a computed minimum and maximum, and there is an optional flight
 * number field. Every choice is written into the OrderDraft from OrderRepository, and the listener
 * is told. onInit first makes sure the draft holds a TimeZoneInfo (read through getPaymentMethod),
 * loading it off the main thread behind a spinner if needed; only then does hideLoading configure
 * the picker, the switch and the warning. When the draft is editable, the switch is on and the
 * picker and flight field are collapsed; when it is not editable, a time is being scheduled.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.Analytics;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order3.OrderDraft;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.timezone.model.TimeZoneInfo;
import ru.zenrenix.taxophone.utils.DimensionUtils;
import ru.zenrenix.taxophone.animation.ViewAnimations;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class MenuSelectRequirementsPreOrderView extends BaseView implements SingleDateAndTimePicker.OnDateChangedListener {

    /**
     * Writes picker bounds and chosen dates to ErrorLogger under the picker class tag; only the
     * minimum-date entry forces Locale.US formatting.
     */
    static class DateLogger {

        static void logMaxDate(Calendar calendar) {
            ErrorLogger.getInstance().log(pickerClass, String.format("Max date: %s", calendar.getTime()));
        }

        static void logMinDate(Calendar calendar, int offset) {
            ErrorLogger.getInstance().log(
                    pickerClass,
                    String.format(Locale.US,
                            "Min date: %1$s offset: %2$d mins",
                            calendar.getTime(),
                            offset)
            );
        }

        static void logSetDate(Date date) {
            ErrorLogger.getInstance().log(pickerClass, String.format("Set order date: %s", date));
        }

        static void logGetDate(Calendar calendar) {
            ErrorLogger.getInstance().log(pickerClass, String.format("Get order date: %s", calendar.getTime()));
        }
    }

    public interface Listener {
        void onPreOrderChanged();
    }

    // Fields

    public static final Class pickerClass = SingleDateAndTimePicker.class;

    private SingleDateAndTimePicker dateTimePicker;
    private SwitchCompat preOrderSwitch;
    private TextView warningText;
    private ProgressBar progressBar;
    private ViewGroup rootLayout;
    private LinearLayout flightNumberLayout;

    private Listener listener;

    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Heights read from the layout params before any collapse, used to restore the picker and
     * flight field when they are shown again.
     */
    private int pickerHeight;
    private int flightNumberLayoutHeight;

    // Methods

    public MenuSelectRequirementsPreOrderView(Context context) {
        super(context);
        initView();
    }

    public MenuSelectRequirementsPreOrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MenuSelectRequirementsPreOrderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void onError(Throwable error) {
        hideLoading();
        ErrorLogger.getInstance().logError(error);
    }

    /**
     * Both branches reset the draft date to the current server time. Switching on marks the draft
     * editable and collapses the picker and flight field, which also clears the flight number.
     * Switching off marks the draft not editable, posts a picker update that clamps that date into
     * range and stores it, and expands the picker, plus the flight field when isPreOrderEnabled
     * holds. The draft is then stored back in the repository and the listener is called;
     * hideFlightNumber may already have called it once.
     */
    private void onPreOrderSwitched(OrderRepository repository, CompoundButton button, boolean isChecked) {
        OrderDraft orderData = repository.getOrderData();
        if (isChecked) {
            orderData.setEditable(true);
            orderData.setDate(TimeZoneManager
                    .getInstance()
                    .toServerTime(TimeZoneManager.getInstance().getCurrentCalendar())
                    .getTime());
            hideDatePicker();
            hideFlightNumber();
        } else {
            // отключен предварительный заказ
            orderData.setEditable(false);
            orderData.setDate(TimeZoneManager
                    .getInstance()
                    .toServerTime(TimeZoneManager.getInstance().getCurrentCalendar())
                    .getTime());
            postUpdatePickerDate();
            showDatePicker();
            if (isPreOrderEnabled()) {
                showFlightNumber();
            }

        }
        repository.setOrderData(orderData);

        if (listener != null) {
            listener.onPreOrderChanged();
        }
    }

    /**
     * The zone of the departure becomes the draft's zone, which loadTimeZone and the pre-order
     * checks read; hideLoading then builds the picker and the switch.
     */
    private void onTimeZoneLoaded(TimeZoneInfo info) throws Exception {
        OrderRepository.getInstance().getOrderData().setPaymentMethod(info);
        hideLoading();
    }

    /**
     * The flight field setup and the small-screen sizing both depend on isPreOrderEnabled as the
     * draft stands at inflation time.
     */
    private void initView() {
        View view = LayoutInflater
                .from(getContext())
                .inflate(R.layout.layout_requirements_pre_order, this, true);

        progressBar = view.findViewById(R.id.time_zone_load_progress);
        rootLayout = view.findViewById(R.id.requirements_pre_order_root);
        dateTimePicker = view.findViewById(R.id.requirements_datetime);
        preOrderSwitch = view.findViewById(R.id.requirements_switch);
        preOrderSwitch.setText(R.string.requirements_views_pre_order_switch);
        warningText = view.findViewById(R.id.requirements_warning);
        flightNumberLayout = findViewById(R.id.flight_number_layout);

        if (DimensionUtils.isSmallScreen() && isPreOrderEnabled()) {
            setupViewSizes();
        }

        setupFlightNumberLayout();
        setupFlightNumber();
        setupFlightNumberTitle();
        Analytics.getInstance().logPreOrderShown();
    }

    private void setupViewSizes() {
        dateTimePicker.setPadding(0, 0, 0, 0);

        // getDimension returns pixels as a float, truncated to int here.
        int textSize = (int) getResources().getDimension(R.dimen.primary_text_size);
        dateTimePicker.setTextSize(textSize);

        int smallMarginInt = (int) getResources().getDimension(R.dimen.smallest_margin);
        int mediumMarginInt = (int) getResources().getDimension(R.dimen.medium_margin);

        preOrderSwitch.setPadding(mediumMarginInt, smallMarginInt, mediumMarginInt, smallMarginInt);
    }

    private void showWarning() {
        if (warningText != null) {
            warningText.setText(getContext().getString(R.string.requirements_views_pre_order_warning_text, "100"));
        }
    }

    /**
     * Runs on every hideLoading. The bounds are set before the listener is attached, and the
     * listener is removed first so that repeated setup never registers it twice. The picker is
     * collapsed or expanded to match the draft, and the selected date is applied later through
     * post.
     */
    private void setupPicker() {
        OrderRepository repository = OrderRepository.getInstance();
        dateTimePicker.setSelectorColor(ContextCompat.getColor(getContext(), R.color.accent));
        dateTimePicker.setStepMinutes(5);
        dateTimePicker.setDisplayDays(true);
        dateTimePicker.setMinDate(getMinPickerDate().getTime());
        dateTimePicker.setMaxDate(getMaxPickerDate().getTime());

        dateTimePicker.removeOnDateChangedListener(this);
        dateTimePicker.addOnDateChangedListener(this);

        // Captured before any collapse so that showDatePicker can restore it.
        pickerHeight = dateTimePicker.getLayoutParams().height;

        OrderDraft orderDraft = repository.getOrderData();
        if (orderDraft != null && orderDraft.isEditable()) {
            hideDatePicker();
        } else {
            showDatePicker();
        }

        postUpdatePickerDate();
    }

    /**
     * View.post queues updatePickerDate on the UI thread to run after the current work rather than
     * immediately.
     */
    private void postUpdatePickerDate() {
        dateTimePicker.post(this::updatePickerDate);
    }

    private String getFlightNumberText() {
        OrderDraft data = OrderRepository.getInstance().getOrderData();
        return data != null ? data.getExtraInfo() : null;
    }

    private TextWatcher getFlightNumberTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Stores a trimmed, upper-cased copy in the draft and leaves the field text as
                // typed: " ab12 " is saved as "AB12". Every edit notifies the listener.
                setFlightNumberText(editable.toString().trim().toUpperCase());
                if (listener != null) {
                    listener.onPreOrderChanged();
                }
            }
        };
    }

    /**
     * Starts from a fresh minimum and adds the value of getOrderStatusFlags as days
     * (DAY_OF_MONTH). With a value of 7, the maximum is seven days after the minimum.
     */
    private Calendar getMaxPickerDate() {
        Calendar calendar = getMinPickerDate();
        int hours = OrderRepository.getInstance().getOrderStatusFlags();
        calendar.add(Calendar.DAY_OF_MONTH, hours);
        DateLogger.logMaxDate(calendar);
        return calendar;
    }

    /**
     * Defaults to the current server time. The stored draft date is used only when the draft is
     * not editable and has a date, so an immediate order ignores any saved time.
     */
    private Calendar getPreOrderDate() {
        OrderDraft data = OrderRepository.getInstance().getOrderData();

        Calendar result = TimeZoneManager.getInstance().toServerTime(TimeZoneManager.getInstance().getCurrentCalendar());
        if (data != null) {
            if (!data.isEditable()) {
                Date date = data.getDate();
                if (date != null) {
                    result.setTime(date);
                }
            }
        }
        DateLogger.logGetDate(result);
        return result;
    }

    private void setupSwitch() {
        OrderRepository repository = OrderRepository.getInstance();

        OrderDraft orderDraft = repository.getOrderData();
        // On first setup, the checked state is set before the listener is attached, so restoring
        // the state does not run onPreOrderSwitched.
        preOrderSwitch.setChecked(orderDraft != null && orderDraft.isEditable());
        preOrderSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onPreOrderSwitched(repository, buttonView, isChecked));
    }

    private void showDatePicker() {
        // The warning's visibility follows the picker only when tariff selection is enabled;
        // otherwise the warning keeps whatever visibility it has.
        if (OrderRepository.getInstance().isTariffSelectionEnabled()) {
            warningText.setVisibility(View.VISIBLE);
        }
        ViewAnimations.setHeightWithTransition(rootLayout, dateTimePicker, pickerHeight);
    }

    private void hideDatePicker() {
        if (OrderRepository.getInstance().isTariffSelectionEnabled()) {
            warningText.setVisibility(View.GONE);
        }
        ViewAnimations.setHeightWithTransition(rootLayout, dateTimePicker, 0);
    }

    private void setupFlightNumber() {
        EditText editText = findViewById(R.id.flight_number);

        editText.setText(getFlightNumberText());
        editText.addTextChangedListener(getFlightNumberTextWatcher());
    }

    /**
     * Records the layout's declared height for showFlightNumber, and collapses the layout to zero
     * up front when pre-order is not enabled.
     */
    private void setupFlightNumberLayout() {
        ViewGroup.LayoutParams params = flightNumberLayout.getLayoutParams();
        flightNumberLayoutHeight = params.height;
        if (!isPreOrderEnabled()) {
            params.height = 0;
            flightNumberLayout.setLayoutParams(params);
        }
    }

    private boolean isPreOrderEnabled() {
        OrderRepository repository = OrderRepository.getInstance();
        OrderDraft orderDraft = repository.getOrderData();
        // True only when cancelling is allowed, a draft exists and the draft is not editable,
        // which is the scheduled-time case.
        return (repository.isCancelAllowed() && orderDraft != null && !orderDraft.isEditable());
    }

    private void setupFlightNumberTitle() {
        ((TextView) findViewById(R.id.flight_number_title)).setText(R.string.menu_select_flight_number_title);
    }

    private void showFlightNumber() {
        if (isPreOrderEnabled()) {
            ViewAnimations.setHeightWithTransition(rootLayout, flightNumberLayout, flightNumberLayoutHeight);
        }
    }

    /**
     * Collapsing also sets the stored flight number to null, so none is kept for an immediate
     * order, and then notifies the listener.
     */
    private void hideFlightNumber() {
        ViewAnimations.setHeightWithTransition(rootLayout, flightNumberLayout, 0);
        setFlightNumberText(null);
        if (listener != null) {
            listener.onPreOrderChanged();
        }
    }

    /**
     * Skips loading when there is no draft or the draft already has a TimeZoneInfo, going straight
     * to hideLoading. Otherwise the spinner is shown and the zone is fetched on the io scheduler,
     * with the result or error handled on the main thread; both paths end in hideLoading.
     */
    private void loadTimeZone() {
        OrderDraft orderDraft = OrderRepository.getInstance().getOrderData();
        if (orderDraft == null || orderDraft.getPaymentMethod() != null) {
            hideLoading();
            return;
        }
        showLoading();
        io.reactivex.disposables.Disposable disposable = TimeZoneManager
                .getInstance()
                .getTimeZoneObservable()
                .toMaybe()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onTimeZoneLoaded, this::onError);
        disposables.add(disposable);
    }

    /**
     * INVISIBLE rather than GONE keeps the picker's space while the spinner shows; the picker is
     * also disabled.
     */
    private void showLoading() {
        dateTimePicker.setVisibility(INVISIBLE);
        dateTimePicker.setEnabled(false);
        progressBar.setVisibility(VISIBLE);
    }

    /**
     * Also runs after an error, so the picker and switch are set up even without a loaded zone;
     * getMinPickerDate then skips the zone shift.
     */
    private void hideLoading() {
        progressBar.setVisibility(GONE);

        dateTimePicker.setVisibility(VISIBLE);
        dateTimePicker.setEnabled(true);
        setupPicker();
        setupSwitch();
        showWarning();
        dateTimePicker.invalidate();
    }

    private void setCurrentPickerDate(Calendar calendar) {
        if (dateTimePicker == null || calendar == null) {
            return;
        }
        // Out-of-range dates are clamped: a time before the minimum becomes the minimum, and one
        // after the maximum becomes the maximum. The clamped value is both shown in the picker and
        // stored in the draft.
        Calendar min = getMinPickerDate();
        Calendar max = getMaxPickerDate();

        if (calendar.compareTo(min) < 0) {
            calendar = min;
        } else if (calendar.compareTo(max) > 0) {
            calendar = max;
        }

        dateTimePicker.selectDate(calendar);
        setDepartureTime(calendar.getTime());
    }

    private void setDepartureTime(Date date) {
        OrderDraft data = OrderRepository.getInstance().getOrderData();
        if (data != null) {
            data.setDate(date);
            DateLogger.logSetDate(date);
            if (listener != null) {
                listener.onPreOrderChanged();
            }
        }
    }

    private void setFlightNumberText(String text) {
        OrderDraft data = OrderRepository.getInstance().getOrderData();
        if (data != null) {
            data.setExtraInfo(text);
        }
    }

    private void updatePickerDate() {
        setCurrentPickerDate(getPreOrderDate());
    }

    @Override
    public void onDateChanged(String s, Date date) {
        // The bounds are recomputed on each change because the minimum moves with the clock. Dates
        // outside them are not stored, so the draft keeps its previous date.
        Date min = getMinPickerDate().getTime();
        Date max = getMaxPickerDate().getTime();

        if (date.compareTo(min) >= 0 && date.compareTo(max) <= 0) {
            setDepartureTime(date);
        }
    }

    public void togglePreOrderSwitch() {
        // performClick toggles the switch, so the change listener runs onPreOrderSwitched just as
        // it does for a tap.
        preOrderSwitch.performClick();
    }

    /**
     * Builds the earliest allowed time from the current server time. That time is shifted by the
     * difference between the zone offset stored in the draft and the offset TimeZoneManager
     * reports locally, then the minutes from getOrderStatusCode are added. For example, a local
     * offset of 180 and a stored offset of 240 give a 60 minute shift; with a status code of 30,
     * the minimum is 90 minutes after server now. Without a stored zone, or with equal offsets,
     * only the minutes are added. A new Calendar is returned on each call, so callers may change
     * it.
     */
    public Calendar getMinPickerDate() {
        OrderDraft orderDraft = OrderRepository.getInstance().getOrderData();
        TimeZoneInfo apiTime = orderDraft != null ? orderDraft.getPaymentMethod() : null;
        Date date = TimeZoneManager.getInstance().toServerTime(Calendar.getInstance()).getTime();
        Calendar min = Calendar.getInstance();
        min.setTime(date);

        int localDiff = TimeZoneManager.getInstance().getOffsetMinutes(min);
        int offset = 0;
        if (apiTime != null) {
            int apiDiff = apiTime.getOffset();
            if (apiDiff != localDiff) {
                offset = apiDiff - localDiff;
                min.add(Calendar.MINUTE, offset);
            }
        }
        // Add minutes
        min.add(Calendar.MINUTE, OrderRepository.getInstance().getOrderStatusCode());

        DateLogger.logMinDate(min, offset);

        return min;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposes any pending time zone load before the superclass handler runs.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
        super.onDetachedFromWindow();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onInit() {
        // All remaining setup waits for the time zone check in loadTimeZone.
        loadTimeZone();
    }
}
