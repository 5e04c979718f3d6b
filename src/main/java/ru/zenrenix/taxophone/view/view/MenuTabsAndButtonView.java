/*
 * Builds a bottom panel of three tabs (crew type, payment, requirements), a comment field and a
 * footer button, and keeps it in step with the singleton order, config, payment and sync
 * repositories. At construction it inflates the layout, starts with every tab disabled and
 * subscribes to six repository streams; all but one of their emissions call refresh(). refresh()
 * first derives currentAppMode from the config, order settings and displayingType, then redraws
 * visibilities, texts, tab states, guidelines, the comment and the footer button from repository
 * snapshots. Tab clicks and footer clicks change displayingType, report to the Listener and
 * refresh again. The owner should call clearSubscriptions() when done, since the subscriptions are
 * made only once.
 */
package ru.zenrenix.taxophone.view.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address.model.AddressMapper;
import ru.zenrenix.taxophone.provider.config.ConfigRepository;
import ru.zenrenix.taxophone.provider.driver.model.DriverProfile;
import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewGroupList;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewType;
import ru.zenrenix.taxophone.provider.crewtype.model.EmptyOrderItem;
import ru.zenrenix.taxophone.provider.clienttype.ClientTypeProvider;
import ru.zenrenix.taxophone.provider.clienttype.model.ClientTypeState;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.settings.OrderSettings;
import ru.zenrenix.taxophone.provider.order3.OrderDraft;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.acceleration.AccelerationRepository;
import ru.zenrenix.taxophone.provider.requirements.model.Requirement;
import ru.zenrenix.taxophone.provider.requirements.model.RequirementsInfo;
import ru.zenrenix.taxophone.provider.session.SyncManager;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.state.AppMode;
import ru.zenrenix.taxophone.view.view.state.DisplayingType;

import static ru.zenrenix.taxophone.view.view.state.AppMode.APP_IN_FAST_MODE;
import static ru.zenrenix.taxophone.view.view.state.AppMode.APP_IN_FULL_MODE_MAIN_SCREEN;
import static ru.zenrenix.taxophone.view.view.state.AppMode.APP_IN_FULL_MODE_REQUIREMENTS_SCREEN;
import static ru.zenrenix.taxophone.view.view.state.AppMode.APP_IN_UNSPECIFIED_MODE;
import static ru.zenrenix.taxophone.view.view.state.DisplayingType.NOTHING_SELECTED;
import static ru.zenrenix.taxophone.view.view.state.DisplayingType.SELECTING_CREW_TYPE;
import static ru.zenrenix.taxophone.view.view.state.DisplayingType.SELECTING_PAYMENT_OPTIONS;
import static ru.zenrenix.taxophone.view.view.state.DisplayingType.SELECTING_REQUIREMENTS;

/**
 * Holds its own state in displayingType and currentAppMode; everything else it shows is read from
 * repositories each time it redraws, so the view itself stores no order data.
 */
public class MenuTabsAndButtonView extends BaseView {

    /**
     * Receives tab and footer actions; while null, tab clicks, Find crew and My orders clicks
     * change nothing outside this view.
     */
    private Listener listener;
    /**
     * Which tab is highlighted; in order mode it also decides between the main and the
     * requirements screen in updateAppMode.
     */
    private DisplayingType displayingType = DisplayingType.NOTHING_SELECTED;
    /**
     * Recomputed by updateAppMode at the start of each refresh; updateViews,
     * updatePaymentSubtitle, updateCommentField, updateFooterButton and updateConstraints all
     * branch on it.
     */
    private AppMode currentAppMode = AppMode.APP_IN_UNSPECIFIED_MODE;

    private View selectCrewTypeTabView;
    private ImageView selectedCrewTypeIcon;
    private TextView selectedCrewTypePrice;
    private TextView selectedCrewTypeName;
    private View selectPaymentOptionsTabView;
    private ImageView selectPaymentOptionsIcon;
    private TextView paymentType;
    private TextView paymentTypeSubtitle;
    private View selectRequirementsTabView;
    private ImageView selectRequirementsIcon;
    private TextView selectRequirementsCountText;
    private TextView wishesLabel;
    private TextView preOrderTime;
    private TextView flightNumberMsg;
    /**
     * Groups toggle the visibility of several layout children at once, one per tab area.
     */
    private Group crewGroupsViewGroup;
    private Group paymentOptionsViewGroup;
    private Group requirementsViewGroup;
    private EditText menuComment;
    private FooterButtonView footerButton;

    /**
     * Owns every stream subscription made in bindStreams, so clearSubscriptions can stop them all
     * together.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Each constructor runs initViews, so subscriptions start as soon as the view is created, even
     * before it is attached.
     */
    public MenuTabsAndButtonView(Context context) {
        super(context);
        initViews();
    }

    public MenuTabsAndButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MenuTabsAndButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Order matters: views must be found before the listeners and tab states touch them, and
     * bindStreams comes last because its callbacks redraw those views.
     */
    private void initViews() {
        // Attaches the inflated layout to this view, so findViewById below searches the inflated
        // children.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_tabs_and_button_view, this, true);

        selectCrewTypeTabView = findViewById(R.id.select_crew_type_tab_view);
        selectedCrewTypeIcon = findViewById(R.id.selected_crew_type_icon);
        // Default icons until updateCrewTypeViews and updatePaymentTypeViews supply real ones on
        // the first refresh.
        selectedCrewTypeIcon.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_economy_class_active));
        selectedCrewTypePrice = findViewById(R.id.selected_crew_type_price);
        selectedCrewTypeName = findViewById(R.id.selected_crew_type_name);
        selectPaymentOptionsTabView = findViewById(R.id.select_payment_options_tab_view);
        selectPaymentOptionsIcon = findViewById(R.id.select_payment_options_icon);
        selectPaymentOptionsIcon.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_cash_active));
        paymentType = findViewById(R.id.payment_type);
        paymentTypeSubtitle = findViewById(R.id.payment_type_subtitle);
        selectRequirementsTabView = findViewById(R.id.select_requirements_tab_view);
        selectRequirementsIcon = findViewById(R.id.select_requirements_icon);
        selectRequirementsIcon.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_wishes_active));
        selectRequirementsCountText = findViewById(R.id.select_requirements_count_text_view);
        wishesLabel = findViewById(R.id.wishes_label);
        preOrderTime = findViewById(R.id.pre_order_time);
        flightNumberMsg = findViewById(R.id.flight_number_msg);
        crewGroupsViewGroup = findViewById(R.id.crew_groups_view_group);
        paymentOptionsViewGroup = findViewById(R.id.payment_options_view_group);
        requirementsViewGroup = findViewById(R.id.requirements_view_group);
        menuComment = findViewById(R.id.menu_comment);
        footerButton = findViewById(R.id.footer_button);

        setTabClickListeners();
        setCommentListeners();

        // Start disabled: grey icons and no click listeners until the streams deliver valid data
        // and updateViews enables each tab.
        setCrewTypesTabEnabled(false);
        setPaymentOptionsTabEnabled(false);
        setRequirementsTabEnabled(false);

        bindStreams();
    }

    /**
     * Each of these listeners is replaced whenever its set...TabEnabled method runs, which
     * initViews does right after this call.
     */
    private void setTabClickListeners() {
        selectCrewTypeTabView.setOnClickListener(crewTypeClickListener());
        selectPaymentOptionsTabView.setOnClickListener(paymentOptionsClickListener());
        selectRequirementsTabView.setOnClickListener(requirementsClickListener());
    }

    /**
     * The target is fixed when the listener is built: if the crew tab is already selected a click
     * returns to NOTHING_SELECTED, otherwise it selects the crew tab; the listener has to be
     * rebuilt after displayingType changes, which refresh does through updateCrewTypesTab.
     */
    private View.OnClickListener crewTypeClickListener() {
        DisplayingType displayingType = this.displayingType.equals(SELECTING_CREW_TYPE) ?
                NOTHING_SELECTED :
                SELECTING_CREW_TYPE;
        return tabClickListener(displayingType);
    }

    /**
     * Same toggle rule as the crew tab, evaluated when the listener is built, for the payment tab.
     */
    private View.OnClickListener paymentOptionsClickListener() {
        DisplayingType displayingType = this.displayingType.equals(SELECTING_PAYMENT_OPTIONS) ?
                NOTHING_SELECTED :
                SELECTING_PAYMENT_OPTIONS;
        return tabClickListener(displayingType);
    }

    /**
     * Same toggle rule, evaluated when the listener is built, for the requirements tab.
     */
    private View.OnClickListener requirementsClickListener() {
        DisplayingType displayingType = this.displayingType.equals(SELECTING_REQUIREMENTS) ?
                NOTHING_SELECTED :
                SELECTING_REQUIREMENTS;
        return tabClickListener(displayingType);
    }

    private View.OnClickListener tabClickListener(final DisplayingType displayingType) {
        return view -> onTabSelected(displayingType, view);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setCommentListeners() {
        // Returning false from onCommentTouch lets the EditText still handle the touch, so focus
        // and cursor placement work normally after the window mode is set.
        menuComment.setOnTouchListener((view, event) -> onCommentTouch(view, event));
        menuComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke stores the whole current text as the order note;
                // updateCommentField's setText also passes through here, writing the draft's
                // comment back as the note.
                OrderRepository.getInstance().setOrderNote(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Touching the comment switches the window to resize mode before the keyboard opens, so the
     * panel moves up with it instead of being covered.
     */
    private boolean onCommentTouch(View view, MotionEvent event) {
        forceSoftInputAdjust();
        return false;
    }

    /**
     * Only acts when the context is an AppCompatActivity; inside any other context the touch
     * changes nothing. The mode applies to the whole activity window, not just this view.
     */
    private void forceSoftInputAdjust() {
        Context context = getContext();
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Five streams are observed on the main thread because their callbacks touch views; four of
     * them trigger a full refresh and each logs its errors. In RxJava an error ends a stream, so
     * after an error that source no longer refreshes this view.
     */
    private void bindStreams() {
        Disposable crewGroupSubscription = OrderProvider.getInstance().observeCrewGroups()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCrewGroupLoaded, MenuTabsAndButtonView::reportTabError);
        disposables.add(crewGroupSubscription);

        Disposable requirementsSubscription = AccelerationRepository.getInstance().observeRequirementsInfo()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRequirementsInfoLoaded, MenuTabsAndButtonView::reportMenuError);
        disposables.add(requirementsSubscription);

        Disposable driverSubscription = ConfigRepository.getInstance().getConfigSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDriverProfileLoaded, MenuTabsAndButtonView::reportOrderError);
        disposables.add(driverSubscription);

        Disposable listRequirementsSubscription = SyncManager.getInstance().getListRequirementsSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSecondFlag, MenuTabsAndButtonView::reportRequirementsError);
        disposables.add(listRequirementsSubscription);

        Disposable customizationSubscription = SyncManager.getInstance().getCustomizationSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onFirstFlag, MenuTabsAndButtonView::reportPaymentError);
        disposables.add(customizationSubscription);

        // The client-type stream does not call refresh: on each value it first disables the crew
        // tab, then asks for new crew groups and redraws with updateViews; when the new groups
        // arrive, the crew-group stream refreshes and can enable the tab again.
        Disposable clientTypeSubscription = ClientTypeProvider.getInstance().observeClientType()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::disableCrewTypesTab)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentOptionsLoaded, this::reportCrewTypesError);
        disposables.add(clientTypeSubscription);
    }

    private static void reportTabError(Throwable e) throws Exception {
        ErrorLogger.getInstance().log(e);
    }

    /**
     * The loaded value is ignored; refresh reads the current state from the repositories instead.
     */
    private void onCrewGroupLoaded(CrewGroupList crewGroupList) throws Exception {
        refresh();
    }

    private static void reportMenuError(Throwable e) throws Exception {
        ErrorLogger.getInstance().log(e);
    }

    private void onRequirementsInfoLoaded(RequirementsInfo requirementsInfo) throws Exception {
        refresh();
    }

    private static void reportOrderError(Throwable e) throws Exception {
        ErrorLogger.getInstance().log(e);
    }

    private void onDriverProfileLoaded(DriverProfile driverProfile) throws Exception {
        refresh();
    }

    private static void reportRequirementsError(Throwable e) throws Exception {
        ErrorLogger.getInstance().log(e);
    }

    private void onSecondFlag(Boolean second) throws Exception {
        refresh();
    }

    private static void reportPaymentError(Throwable e) throws Exception {
        ErrorLogger.getInstance().log(e);
    }

    private void onFirstFlag(Boolean first) throws Exception {
        refresh();
    }

    /**
     * Keeps the crew tab unclickable while crew groups are being reloaded for the new client type.
     */
    private void disableCrewTypesTab(ClientTypeState clientTypeState) throws Exception {
        setCrewTypesTabEnabled(false);
    }

    /**
     * Re-enables the crew tab so a failed client-type stream does not leave it disabled.
     */
    private void reportCrewTypesError(Throwable e) throws Exception {
        ErrorLogger.getInstance().log(e);
        setCrewTypesTabEnabled(true);
    }

    /**
     * Calls updateViews directly, skipping updateAppMode, the comment and the footer, so it draws
     * with whatever app mode was last computed.
     */
    private void onPaymentOptionsLoaded(ClientTypeState clientTypeState) throws Exception {
        OrderProvider.getInstance().updateCrewGroups();
        updateViews();
    }

    /**
     * Without a listener the click is ignored and the state stays as it was; with one, the state
     * is set first so the refresh that follows highlights the new tab and rebuilds the toggle
     * listeners.
     */
    private void onTabSelected(DisplayingType displayingType, View view) {
        if (listener != null) {
            setDisplayingType(displayingType);
            listener.onDisplayingTypeSelected(displayingType);
            refresh();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the value; the caller must call refresh to redraw.
     */
    public void setDisplayingType(DisplayingType displayingType) {
        this.displayingType = displayingType;
    }

    /**
     * Disabling shows the button as in progress; enabling redraws it for the current app mode,
     * which in unspecified mode puts it back in progress.
     */
    public void setButtonEnabled(boolean enabled) {
        footerButton.setInProgress(!enabled);
        if (enabled) {
            updateFooterButton();
        }
    }

    /**
     * clear disposes the subscriptions but keeps the container usable; since streams are bound
     * only in initViews, this view receives no more updates afterwards.
     */
    public void clearSubscriptions() {
        if (disposables != null) {
            disposables.clear();
        }
    }

    /**
     * Clears focus on the activity window's root view too, when there is one, and then on the
     * comment field.
     */
    public void clearCommentFocus() {
        if (getContext() instanceof AppCompatActivity) {
            ((AppCompatActivity) getContext()).getWindow().getDecorView().clearFocus();
        }
        menuComment.clearFocus();
    }

    /**
     * Nothing is drawn until the base view reports it is ready. updateAppMode must run first
     * because every later step reads currentAppMode.
     */
    @Override
    public void refresh() {
        if (!isViewReady()) {
            return;
        }
        updateAppMode();
        updateViews();
        updateCommentField();
        updateFooterButton();
    }

    /**
     * Only stores the mode; updateAppMode overwrites it on the next refresh whenever the config
     * and order settings determine one.
     */
    public void setCurrentAppMode(AppMode currentAppMode) {
        this.currentAppMode = currentAppMode;
    }

    /**
     * Picks the button text and click action from currentAppMode and the order count.
     */
    private void updateFooterButton() {
        final FooterButtonView buttonView = footerButton;
        OnClickListener listener;
        switch (currentAppMode) {
            case APP_IN_FAST_MODE:
            case APP_IN_FULL_MODE_REQUIREMENTS_SCREEN: {
                buttonView.setInProgress(false);
                // Active order limit reached: offer the order list instead of a new search
                if (OrderRepository.getInstance().getCrewCount() >= OrderRepository.getInstance().getRouteLimit()) {
                    buttonView.setText(R.string.main_activity_to_my_orders_btn);
                    listener = view -> onMyOrdersClick(view);
                } else {
                    buttonView.setText(R.string.activity_main_find_crew);
                    listener = view -> onFindCrewClick(view);
                }
                break;
            }
            // Unspecified mode means no config yet, so the button stays in progress and returns
            // without setting a click listener; the previously set listener, if any, stays
            // attached.
            case APP_IN_UNSPECIFIED_MODE: {
                buttonView.setInProgress(true);
                buttonView.setText(R.string.activity_main_find_crew);
                return;
            }
            case APP_IN_FULL_MODE_MAIN_SCREEN: {
                buttonView.setInProgress(false);
                buttonView.setText(R.string.button_next);
                listener = view -> onRequirementsClick(view);
                break;
            }
            // Any other mode leaves the button as it was.
            default:
                return;
        }
        buttonView.setClickListener(listener);
    }

    /**
     * The comment's Done action is posted to the message queue, so it runs after this click
     * handler and after onFindCrewRequested has been called.
     */
    private void onFindCrewClick(View view) {
        menuComment.post(() -> submitComment());
        if (listener != null) {
            listener.onFindCrewRequested();
        }
    }

    /**
     * Same order as onFindCrewClick: the listener hears about the click before the comment's Done
     * action runs.
     */
    private void onMyOrdersClick(View view) {
        menuComment.post(() -> submitCommentFromFocus());
        if (listener != null) {
            listener.onMyOrdersRequested();
        }
    }

    /**
     * With no wishes and no comment, pre-order or flight-number options there is nothing for the
     * requirements screen to show, so the listener is told to go on directly; otherwise the
     * requirements tab is selected, and in order mode refresh turns that into the requirements
     * screen.
     */
    private void onRequirementsClick(View view) {
        if (!AccelerationRepository.getInstance().hasRequirements() && !hasOrderOptions()) {
            listener.onRequirementsRequested();
        } else {
            setDisplayingType(SELECTING_REQUIREMENTS);
            if (listener != null) {
                listener.onDisplayingTypeSelected(SELECTING_REQUIREMENTS);
            }
            refresh();
        }
    }

    /**
     * Without a config the mode is forced to unspecified. In order mode the selected tab chooses
     * between the main and the requirements screen; in the other mode it is always fast mode. If
     * neither setting holds, the mode from the previous refresh is kept.
     */
    private void updateAppMode() {
        AppMode appMode;
        if (ConfigRepository.getInstance().getConfig() == null) {
            appMode = APP_IN_UNSPECIFIED_MODE;
            setCurrentAppMode(appMode);
            return;
        }
        if (OrderSettings.isAppModeOrder()) {
            switch (displayingType) {
                case NOTHING_SELECTED:
                case SELECTING_CREW_TYPE:
                case SELECTING_PAYMENT_OPTIONS: {
                    appMode = APP_IN_FULL_MODE_MAIN_SCREEN;
                    break;
                }
                case SELECTING_REQUIREMENTS: {
                    appMode = APP_IN_FULL_MODE_REQUIREMENTS_SCREEN;
                    break;
                }
                default:
                    return;
            }
        } else if (OrderSettings.isAppModeOther()) {
            appMode = APP_IN_FAST_MODE;
        } else {
            return;
        }
        setCurrentAppMode(appMode);
    }

    /**
     * First sets group visibility for the mode, then redraws each part from repository snapshots;
     * updateConstraints runs last because it depends on the mode and on whether payment is hidden.
     */
    private void updateViews() {
        switch (currentAppMode) {
            case APP_IN_FULL_MODE_MAIN_SCREEN: {
                crewGroupsViewGroup.setVisibility(VISIBLE);
                updatePaymentVisibility();
                requirementsViewGroup.setVisibility(GONE);
                break;
            }
            case APP_IN_FULL_MODE_REQUIREMENTS_SCREEN:
            // Before a config arrives, and on the requirements screen, all three tab groups are
            // hidden.
            case APP_IN_UNSPECIFIED_MODE: {
                crewGroupsViewGroup.setVisibility(GONE);
                paymentOptionsViewGroup.setVisibility(GONE);
                paymentTypeSubtitle.setVisibility(GONE);
                requirementsViewGroup.setVisibility(GONE);
                break;
            }
            // Fast mode differs from the main screen in also showing the requirements group.
            case APP_IN_FAST_MODE: {
                crewGroupsViewGroup.setVisibility(VISIBLE);
                updatePaymentVisibility();
                requirementsViewGroup.setVisibility(VISIBLE);
                break;
            }
        }

        // Snapshots read once so the three tab checks below judge the same state.
        final CrewGroupList crewGroupList = OrderProvider.getInstance().getCrewGroups();
        final RequirementsInfo requirementsInfo = AccelerationRepository.getInstance().getRequirementsInfo();
        final DriverProfile driverProfile = ConfigRepository.getInstance().getConfig();

        final boolean customizationValid = SyncManager.getInstance().isCustomizationReady();
        final boolean listRequirementsValid = SyncManager.getInstance().isListRequirementsReady();

        updateCrewTypeViews();
        updatePaymentTypeViews();
        updateRequirementsViews();
        updatePreOrderTime();
        updateFlightNumber();
        updateCrewTypesTab(crewGroupList, displayingType);
        updatePaymentOptionsTab(driverProfile, customizationValid, listRequirementsValid, displayingType);
        updateRequirementsTab(requirementsInfo, crewGroupList, driverProfile, displayingType);
        updateConstraints();
    }

    /**
     * The payment group and its subtitle share one visibility. updatePaymentSubtitle runs after
     * this within updateViews, and its setVisibility calls override this one.
     */
    private void updatePaymentVisibility() {
        final Group paymentGroup = paymentOptionsViewGroup;
        final boolean hidePayment = PaymentManager.getInstance().isPaymentHidden();
        final int visibility = hidePayment ? GONE : VISIBLE;
        paymentGroup.setVisibility(visibility);
        paymentTypeSubtitle.setVisibility(visibility);
    }

    /**
     * Clones the container's current constraints, changes only the two guidelines and some bottom
     * links, and applies them back.
     */
    private void updateConstraints() {
        final ConstraintLayout container = findViewById(R.id.main_activity_menu_tabs_and_button);
        final ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(container);
        final boolean hidePayment = PaymentManager.getInstance().isPaymentHidden();
        // On the main screen only the crew and payment tabs are laid out: with payment hidden both
        // guidelines go to 1f, otherwise the first is at 0.5f; the crew tab's bottom is tied to
        // its price text.
        if (currentAppMode == APP_IN_FULL_MODE_MAIN_SCREEN) {
            if (hidePayment) {
                constraintSet.setGuidelinePercent(R.id.guideline_0, 1f);
                constraintSet.setGuidelinePercent(R.id.guideline_1, 1f);
                constraintSet.connect(R.id.select_crew_type_tab_view, ConstraintSet.BOTTOM, R.id.selected_crew_type_price, ConstraintSet.BOTTOM);
            } else {
                constraintSet.setGuidelinePercent(R.id.guideline_0, 0.5f);
                constraintSet.setGuidelinePercent(R.id.guideline_1, 1f);
                constraintSet.connect(R.id.select_crew_type_tab_view, ConstraintSet.BOTTOM, R.id.selected_crew_type_price, ConstraintSet.BOTTOM);
                constraintSet.connect(R.id.select_payment_options_tab_view, ConstraintSet.BOTTOM, R.id.select_crew_type_tab_view, ConstraintSet.BOTTOM);
            }
        } else {
            // Outside the main screen, two equal guidelines at 0.5f leave a zero-width band
            // between them when payment is hidden; otherwise 0.333f and 0.666f split the parent
            // into three nearly equal bands.
            if (hidePayment) {
                constraintSet.setGuidelinePercent(R.id.guideline_0, 0.5f);
                constraintSet.setGuidelinePercent(R.id.guideline_1, 0.5f);
            } else {
                constraintSet.setGuidelinePercent(R.id.guideline_0, 0.333f);
                constraintSet.setGuidelinePercent(R.id.guideline_1, 0.666f);
            }
        }
        constraintSet.applyTo(container);
    }

    /**
     * A null selection or an EmptyOrderItem shows the no-crew-groups title. The price is always
     * cleared and made INVISIBLE, which keeps its space, so the crew tab's bottom, tied to the
     * price in updateConstraints, stays in place.
     */
    private void updateCrewTypeViews() {
        final CrewType crewType = OrderProvider.getInstance().getSelectedCrewType();
        selectedCrewTypeIcon.setImageDrawable(Crew.getTariffIcon(crewType));
        if (crewType == null || crewType instanceof EmptyOrderItem) {
            selectedCrewTypeName.setText(getContext().getString(R.string.no_crew_groups_title));
        } else {
            selectedCrewTypeName.setText(crewType.getName());
        }
        selectedCrewTypePrice.setText(null);
        selectedCrewTypePrice.setVisibility(INVISIBLE);
    }

    /**
     * A null method string makes the switch throw NullPointerException; a value not listed here
     * leaves the icon and title as they were.
     */
    private void updatePaymentTypeViews() {
        final String currentMethod = PaymentManager.getInstance().getPaymentSettings().getPaymentMethod();
        final ClientTypeState clientTypeState = ClientTypeProvider.getInstance().getClientType();
        updatePaymentSubtitle(currentMethod, clientTypeState);
        switch (currentMethod) {
            case "card": {
                selectPaymentOptionsIcon.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_bank_card_active));
                paymentType.setText(R.string.select_payment_options_card);
                break;
            }
            case "cashless_n_cash":
            case "cashless": {
                selectPaymentOptionsIcon.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_beznal_active));
                // With no client type known yet, cashless payment is labelled as an individual
                // client.
                if (clientTypeState == null) {
                    paymentType.setText(R.string.activity_balance_item_client_type_individual);
                } else {
                    switch (clientTypeState.getType()) {
                        case INDIVIDUAL: {
                            paymentType.setText(R.string.activity_balance_item_client_type_individual);
                            break;
                        }
                        case ENTITY: {
                            paymentType.setText(R.string.activity_balance_item_client_type_entity);
                            break;
                        }
                    }
                }
                break;
            }
            case "cash": {
                selectPaymentOptionsIcon.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_cash_active));
                paymentType.setText(R.string.select_payment_options_cash);
                break;
            }
        }
    }

    /**
     * Without a client type the subtitle is hidden. The description is shown for entity clients
     * and for individuals paying cashless, but never on the requirements screen, where updateViews
     * has already hidden it.
     */
    private void updatePaymentSubtitle(String currentMethod, final ClientTypeState clientTypeState) {
        if (clientTypeState == null) {
            paymentTypeSubtitle.setVisibility(GONE);
            return;
        }
        switch (clientTypeState.getType()) {
            case INDIVIDUAL: {
                switch (currentMethod) {
                    case "cashless_n_cash":
                    case "cashless": {
                        // On the requirements screen visibility is left untouched, so the subtitle
                        // stays hidden as updateViews set it.
                        if (!currentAppMode.equals(APP_IN_FULL_MODE_REQUIREMENTS_SCREEN)) {
                            paymentTypeSubtitle.setVisibility(VISIBLE);
                            paymentTypeSubtitle.setText(clientTypeState.getDescription());
                        }
                        break;
                    }
                    case "cash":
                    case "card": {
                        paymentTypeSubtitle.setVisibility(GONE);
                        break;
                    }
                }
                break;
            }
            case ENTITY: {
                if (!currentAppMode.equals(APP_IN_FULL_MODE_REQUIREMENTS_SCREEN)) {
                    paymentTypeSubtitle.setVisibility(VISIBLE);
                    paymentTypeSubtitle.setText(clientTypeState.getDescription());
                }
                break;
            }
        }
    }

    /**
     * With no selected crew type the count text keeps its previous value; a null requirements list
     * counts as 0.
     */
    private void updateRequirementsViews() {
        final CrewType crewType = OrderProvider.getInstance().getSelectedCrewType();
        if (crewType != null) {
            final List<Requirement> requirements = AccelerationRepository.getInstance().getSelectedRequirements(crewType);
            if (requirements != null) {
                selectRequirementsCountText.setText(String.valueOf(requirements.size()));
            } else {
                selectRequirementsCountText.setText(String.valueOf(0));
            }
        }
        wishesLabel.setText(R.string.requirements_views_list_title);
    }

    // tab view

    private void updateCrewTypesTab(final CrewGroupList crewGroupList, DisplayingType displayingType) {
        final boolean setting = AddressMapper.isValid(crewGroupList);
        final boolean crewTypes = crewGroupList != null
                && crewGroupList.getItems() != null
                && crewGroupList.getItems().size() > 0;
        setCrewTypesTabEnabled(setting && crewTypes);
        if (setting) {
            switch (displayingType) {
                case NOTHING_SELECTED:
                case SELECTING_REQUIREMENTS:
                case SELECTING_PAYMENT_OPTIONS: {
                    setCrewTypeTabSelected(false);
                    break;
                }
                case SELECTING_CREW_TYPE: {
                    setCrewTypeTabSelected(true);
                    break;
                }
            }
        }
    }

    /**
     * Enabled only when the profile is valid and both sync flags report ready; the highlight is
     * only updated while enabled.
     */
    private void updatePaymentOptionsTab(final DriverProfile profile, boolean customizationValid, boolean listRequirementsValid, DisplayingType displayingType) {
        final boolean setting = AddressMapper.isValid(profile);
        final boolean paymentOptions = setting && customizationValid && listRequirementsValid;
        setPaymentOptionsTabEnabled(paymentOptions);
        if (paymentOptions) {
            switch (displayingType) {
                case NOTHING_SELECTED:
                case SELECTING_CREW_TYPE:
                case SELECTING_REQUIREMENTS: {
                    setPaymentOptionsTabSelected(false);
                    break;
                }
                case SELECTING_PAYMENT_OPTIONS: {
                    setPaymentOptionsTabSelected(true);
                    break;
                }
            }
        }
    }

    /**
     * Needs valid crew groups, requirements info and profile, plus something to show: wishes or at
     * least one order option.
     */
    private void updateRequirementsTab(RequirementsInfo requirementsInfo, final CrewGroupList crewGroups, final DriverProfile profile, DisplayingType displayingType) {
        final boolean crewTariffs = AddressMapper.isValid(crewGroups);
        final boolean info = AddressMapper.isValid(requirementsInfo);
        final boolean settings = AddressMapper.isValid(profile);
        final boolean valid = crewTariffs && info && settings;
        final boolean requirementsReady = AccelerationRepository.getInstance().hasRequirements() || hasOrderOptions();
        final boolean requirements = valid && requirementsReady;
        setRequirementsTabEnabled(requirements);
        if (requirements) {
            switch (displayingType) {
                case NOTHING_SELECTED:
                case SELECTING_CREW_TYPE:
                case SELECTING_PAYMENT_OPTIONS: {
                    setRequirementsTabSelected(false);
                    break;
                }
                case SELECTING_REQUIREMENTS: {
                    setRequirementsTabSelected(true);
                    break;
                }
            }
        }
    }

    /**
     * Besides the wishes, the requirements screen holds the comment, the pre-order time and the
     * flight number.
     */
    private static boolean hasOrderOptions() {
        return OrderSettings.isUseOrderComment() || OrderSettings.isUsePriorOrders() || OrderSettings.isUseFlightNumber();
    }

    // end tab

    private void setCrewTypeTabSelected(boolean selected) {
        final int selectedColor = ResourcesCompat.getColor(getResources(), R.color.accent, getContext().getTheme());
        final int defaultColor = ResourcesCompat.getColor(getResources(), R.color.primary_text_color, getContext().getTheme());
        final int defaultSubColor = ResourcesCompat.getColor(getResources(), R.color.secondary_text_color, getContext().getTheme());
        final int nameColor = selected ? selectedColor : defaultColor;
        final int priceColor = selected ? selectedColor : defaultSubColor;
        selectedCrewTypeName.setTextColor(nameColor);
        selectedCrewTypePrice.setTextColor(priceColor);
    }

    /**
     * Enabling tints the icon with the accent color and installs a fresh toggle listener built
     * from the current displayingType; disabling tints it grey and removes the listener, so clicks
     * do nothing.
     */
    private void setCrewTypesTabEnabled(boolean enabled) {
        final int color = tabColor(enabled);
        DrawableLoader.tint(selectedCrewTypeIcon, color);
        final OnClickListener listener = enabled ? crewTypeClickListener() : null;
        selectCrewTypeTabView.setOnClickListener(listener);
    }

    private int tabColor(boolean enabled) {
        return enabled ?
                ContextCompat.getColor(getContext(), R.color.accent) :
                ContextCompat.getColor(getContext(), android.R.color.darker_gray);
    }

    /**
     * Same enable rule as the crew tab, for the payment tab.
     */
    private void setPaymentOptionsTabEnabled(boolean enabled) {
        final int color = tabColor(enabled);
        DrawableLoader.tint(selectPaymentOptionsIcon, color);
        final OnClickListener listener = enabled ? paymentOptionsClickListener() : null;
        selectPaymentOptionsTabView.setOnClickListener(listener);
    }

    /**
     * Only the payment title changes color; the subtitle keeps its own.
     */
    private void setPaymentOptionsTabSelected(boolean selected) {
        TextView customText = paymentType;
        if (selected) {
            customText.setTextColor(ResourcesCompat.getColor(getResources(),
                    R.color.accent,
                    getContext().getTheme()));
        } else {
            customText.setTextColor(ResourcesCompat.getColor(getResources(),
                    R.color.primary_text_color,
                    getContext().getTheme()));
        }
    }

    /**
     * Same enable rule as the crew tab, for the requirements tab.
     */
    private void setRequirementsTabEnabled(boolean enabled) {
        final int color = tabColor(enabled);
        DrawableLoader.tint(selectRequirementsIcon, color);
        final OnClickListener listener = enabled ? requirementsClickListener() : null;
        selectRequirementsTabView.setOnClickListener(listener);
    }

    /**
     * The wishes label alone carries the selected color for this tab.
     */
    private void setRequirementsTabSelected(boolean selected) {
        TextView customText = wishesLabel;
        if (selected) {
            customText.setTextColor(ResourcesCompat.getColor(getResources(),
                    R.color.accent,
                    getContext().getTheme()));
        } else {
            customText.setTextColor(ResourcesCompat.getColor(getResources(),
                    R.color.primary_text_color,
                    getContext().getTheme()));
        }
    }

    /**
     * A draft that is no longer editable shows its date formatted by the time zone manager; an
     * editable one shows the pre-order placeholder text.
     */
    private void updatePreOrderTime() {
        final OrderDraft orderDraft = OrderRepository.getInstance().getOrderData();
        if (!orderDraft.isEditable()) {
            final Date date = orderDraft.getDate();
            final String displayString = TimeZoneManager.getInstance().formatDate(date);
            preOrderTime.setText(displayString);
        } else {
            preOrderTime.setText(getContext().getString(R.string.requirements_views_pre_order_time));
        }
    }

    /**
     * The field shows only on the requirements screen; there a disabled comment makes it INVISIBLE
     * rather than GONE, so it still takes its space.
     */
    private void updateCommentField() {
        final EditText menuComment = this.menuComment;

        switch (currentAppMode) {
            case APP_IN_FULL_MODE_MAIN_SCREEN:
            case APP_IN_UNSPECIFIED_MODE:
            case APP_IN_FAST_MODE: {
                menuComment.setVisibility(GONE);
                break;
            }
            case APP_IN_FULL_MODE_REQUIREMENTS_SCREEN: {
                int visibility = OrderRepository.getInstance().isCommentEnabled() ? VISIBLE : INVISIBLE;
                menuComment.setVisibility(visibility);
                break;
            }
        }

        menuComment.setHint(R.string.finish_order_comment_hint);
        // Reloads the draft comment on every refresh, replacing what is in the field; this also
        // fires the text watcher.
        menuComment.setText(OrderRepository.getInstance().getOrderData().getComment());
        // Puts the cursor after the last character of the reloaded text.
        menuComment.setSelection(OrderRepository.getInstance().getOrderData().getComment().length());
    }

    /**
     * Shown only when flight numbers are used; an empty or missing extra info shows the
     * select-flight prompt instead of a number.
     */
    private void updateFlightNumber() {
        final TextView flightNumberMsg = this.flightNumberMsg;

        if (OrderSettings.isUseFlightNumber()) {
            final OrderDraft order = OrderRepository.getInstance().getOrderData();
            String flightNumber = null;
            if (order != null) {
                flightNumber = order.getExtraInfo();
            }
            if (!TextUtils.isEmpty(flightNumber)) {
                flightNumberMsg.setText(flightNumber);
            } else {
                flightNumberMsg.setText(R.string.menu_select_flight_number_title);
            }
            flightNumberMsg.setVisibility(VISIBLE);
        } else {
            flightNumberMsg.setVisibility(GONE);
        }
    }

    /**
     * Sends the keyboard's Done action to the comment field, so its editor-action handling runs as
     * if the user had pressed Done.
     */
    private void submitComment() {
        menuComment.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private void submitCommentFromFocus() {
        menuComment.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Implemented by the owner to act on tab selections and footer-button choices.
     */
    public interface Listener {

        void onDisplayingTypeSelected(DisplayingType displayingType);
        void onRequirementsRequested();
        void onFindCrewRequested();
        void onMyOrdersRequested();

    }
}
