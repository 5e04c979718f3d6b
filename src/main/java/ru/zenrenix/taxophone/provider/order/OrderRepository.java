/*
 * Keeps a single shared repository that holds the order draft being composed (addresses, comment,
 * crew, payment time zone value), the selected order in the shared OrderCache, and the last status
 * seen while polling, and exposes remote work as RxJava Single, Completable and Flowable values
 * that run on subscribe. Placing an order runs sendOrderRequest, which creates the order, uploads
 * the draft addresses, selects and reports the new order in onOrderActivated, and may refresh
 * client types in ensureCrewGroup. Polling runs loadCurrentOrder, which merges each update into
 * the cache in applyOrderUpdate, starts a crew image load and then updates the stored status.
 * Static pending fields carry draft addresses and a time zone value to the next instance:
 * savePendingOrders fills them, reset drops the instance, and the next getInstance consumes them
 * in the constructor. Most flag getters return an OrderSettings value as is.
 */
package ru.zenrenix.taxophone.provider.order;

import android.net.Uri;
import android.text.TextUtils;

import io.reactivex.Flowable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.acceleration.AccelerationRepository;
import ru.zenrenix.taxophone.provider.address.AddressProvider;
import ru.zenrenix.taxophone.provider.analytics.Analytics;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.clienttype.ClientTypeProvider;
import ru.zenrenix.taxophone.provider.clienttype.model.ClientTypeState;
import ru.zenrenix.taxophone.provider.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewType;
import ru.zenrenix.taxophone.provider.crewtype.model.EmptyOrderItem;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order2.FareEstimateApi;
import ru.zenrenix.taxophone.provider.order2.OrderHistoryLoader;
import ru.zenrenix.taxophone.provider.order2.OrderListLoader;
import ru.zenrenix.taxophone.provider.order2.OrderRemoteApi;
import ru.zenrenix.taxophone.provider.order2.OrderTrackingUtils;
import ru.zenrenix.taxophone.provider.order2.PhoneNumberResolver;
import ru.zenrenix.taxophone.provider.order2.RatingSender;
import ru.zenrenix.taxophone.provider.order2.SetCrewSender;
import ru.zenrenix.taxophone.provider.order.settings.OrderSettings;
import ru.zenrenix.taxophone.provider.order.settings.OrderTrackingStorage;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.provider.order.model.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.provider.order3.OrderCache;
import ru.zenrenix.taxophone.provider.order3.OrderDraft;
import ru.zenrenix.taxophone.provider.order3.OrderRequirements;
import ru.zenrenix.taxophone.provider.order.model.order.OrderStateStorage;
import ru.zenrenix.taxophone.provider.order3.OrderSummary;
import ru.zenrenix.taxophone.provider.order.model.order.data.OrderData;
import ru.zenrenix.taxophone.provider.order.draft.request.OrderResponse;
import ru.zenrenix.taxophone.provider.order.model.tariff.TariffInfo;
import ru.zenrenix.taxophone.provider.order.model.tariff.TariffRequest;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.timezone.model.TimeZoneInfo;
import ru.zenrenix.taxophone.utils.AddressLatLon;
import ru.zenrenix.taxophone.utils.DateConverter;
import ru.zenrenix.taxophone.utils.TextFormatter;

/**
 * Instances come only from getInstance, because the constructor is private.
 */
public class OrderRepository {

    /**
     * Volatile so that the double-checked read in getInstance sees a fully built object; reset
     * sets it back to null so the next getInstance builds a new repository.
     */
    private static volatile OrderRepository instance;

    private AddressDraft departureAddress;
    private AddressDraft arrivalAddress;
    private TariffInfo orderInfo;
    private OrderCache orderCache;
    private OrderListLoader orderLocalStore;
    private boolean isPreliminary;
    /**
     * Stays null until setFromTime; getFromTime then falls back to a computed time instead of this
     * field.
     */
    private String fromTime;
    private OrderDraft orderData;
    private String sharedLink;
    private OrderRemoteApi orderRequests;
    private String orderStatus;
    private boolean isCashPayment;
    //Ошибки для возвращения подсказок на пустые поля
    private String departureError;
    /**
     * Both error strings start empty; validateAddresses rebuilds departureError, and
     * areRequiredAddressesFilled rebuilds arrivalError, so each getter reflects only the last call
     * of its own method.
     */
    private String arrivalError;
    /**
     * -1 until setOrderIndex is called; the class only stores and returns it.
     */
    private int orderIndex;
    private OrderRequirements orderStatuses;
    private boolean hasPendingChanges;
    //точки заказа, передаваемые в следующий экземпляр репозитория
    private static List<AddressDraft> pendingOrders;
    //одна точка заказа, передаваемая в следующий экземпляр репозитория
    private static AddressDraft pendingOrder;
    /**
     * Applied only when pendingOrders was non-empty at construction; otherwise it stays set and
     * waits for a later instance.
     */
    private static TimeZoneInfo pendingOption;

    /**
     * Holds the crew image loads started by loadCrewImage; cancelDisposables clears them.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;

    /**
     * Created per instance and handed out by getStatusSubject; no code in this class emits to it.
     */
    private PublishSubject<String> statusSubject = PublishSubject.create();

    /**
     * Builds a fresh draft and helpers, takes the shared OrderCache singleton, then consumes the
     * static pending values so each is applied only once. The pending list replaces the draft
     * addresses first and the single pending point is appended after it, so two pending points
     * plus one pending single point give a draft with three addresses.
     */
    private OrderRepository() {
        departureError = "";
        arrivalError = "";
        orderIndex = -1;

        disposables = new io.reactivex.disposables.CompositeDisposable();
        orderData = new OrderDraft();
        orderCache = OrderCache.getInstance();
        orderRequests = new OrderRemoteApi();
        orderStatuses = new OrderRequirements();
        orderLocalStore = new OrderListLoader();
        orderChecks = new SetCrewSender();

        if (pendingOrders != null && !pendingOrders.isEmpty()) {
            orderData.setAddresses(pendingOrders);
            pendingOrders = null;
            if (pendingOption != null) {
                orderData.setPaymentMethod(pendingOption);
                pendingOption = null;
            }
        }

        if (pendingOrder != null) {
            orderData.addAddress(pendingOrder);
            pendingOrder = null;
        }
    }

    // округление координат
    private double roundCoordinate(double value) {
        // The factor is 10^6, so values are rounded to six decimals: 55.12345678 becomes
        // 55123456.78, rounds to 55123457 and returns 55.123457.
        double rounding = (int) Math.pow(10, 6);
        return Math.round(value * rounding) / rounding;
    }

    /**
     * Used by loadOrderList, so each emission replaces the cache contents and callers receive the
     * cache's own list rather than the raw one.
     */
    private List<Order> refreshOrders(List list) throws Exception {
        orderCache.setOrders(list);
        return orderCache.getAll();
    }

    /**
     * Reads the volatile field once on the fast path and again inside the lock, so two threads
     * racing on first use still create only one instance.
     */
    public static OrderRepository getInstance() {
        OrderRepository result = instance;
        if (null == result) {
            synchronized (OrderRepository.class) {
                result = instance;
                if (null == result) {
                    result = new OrderRepository();
                    instance = result;
                }
            }
        }
        return result;
    }

    /**
     * This and the following flag getters return the OrderSettings value unchanged; the repository
     * adds no logic of its own.
     */
    public boolean isCallEnabled() {
        return OrderSettings.isUseStops();
    }

    public boolean isTaxiOrderEnabled() {
        return OrderSettings.isAppModeOrder();
    }

    public boolean isCallCenterEnabled() {
        return OrderSettings.isUseOrderComment();
    }

    public boolean isPaymentEnabled() {
        return OrderSettings.isPrevDisplayEnabled();
    }

    public int getOrderStatusFlags() {
        return OrderSettings.getPriorOrderDaysBeforeLimit();
    }

    public boolean isLocationRequired() {
        return OrderSettings.isUsePriorOrders();
    }

    public boolean isAddressRequired() {
        return OrderSettings.isDestinationRequired();
    }

    public boolean isCommentEnabled() {
        return OrderSettings.hasEntranceField();
    }

    public boolean isFareEnabled() {
        return OrderSettings.isEntranceFieldMandatory();
    }

    /**
     * True when the draft has no first address or that address has a null or empty entrance value.
     */
    public boolean isCrewMissing() {
        return orderData.getFirstAddress() == null || TextUtils.isEmpty(orderData.getFirstAddress().getEntrance());
    }

    /** Получение времени выполнения заказа.
     * */
    public String getDurationText() {
        // Falls back to 0 seconds when nothing is selected, which yields the minutes-only text
        // with 0.
        long secondCount = (orderCache.getSelected() != null ? orderCache.getSelected().getDurationSeconds() : 0);

        long hours = TimeUnit.SECONDS.toHours(secondCount);
        // Minutes are the remainder after whole hours: 3725 s gives 1 hour and 62 − 60 = 2
        // minutes, and leftover seconds are dropped.
        long minutes = TimeUnit.SECONDS.toMinutes(secondCount) - TimeUnit.SECONDS.toHours(secondCount) * 60;

        if (hours == 0) {
            return TaxophoneApplication.getInstance().getString(R.string.time_minutes_abbr, minutes);
        } else {
            return TaxophoneApplication.getInstance().getString(R.string.time_hours_minutes_abbr, hours, minutes);
        }
    }

    /** Получение протяженности поездки.
     * */
    public String getDistanceText() {
        // Distance is kept in meters and converted to kilometres before formatting; it is 0 with
        // no selected order.
        double meterCount = orderCache.getSelected() != null ? orderCache.getSelected().getDistance() : 0;
        double kmCount = TextFormatter.toKilometers(meterCount);
        return TextFormatter.formatDistance(kmCount);
    }

    /** Получение отметки о выполнении заказа.
     * */
    public boolean isNotCompleted() {
        // Together with isCompleted this is not an exact negation: both return false when no order
        // is selected.
        return orderCache.getSelected() != null && !orderCache.getSelected().isCalculated();
    }

    public boolean isCompleted() {
        return orderCache.getSelected() != null && orderCache.getSelected().isCalculated();
    }

    /**
     * Does nothing without a selected order; otherwise stores the selected id in the
     * untracked-order set of OrderTrackingStorage.
     */
    public void addToFavorites() {
        if (orderCache.getSelected() == null) {
            return;
        }
        OrderTrackingStorage.addUntrackedOrderId(orderCache.getSelected().getId());
    }

    /**
     * Removes the selected id from the completion-display set, which is a different set from the
     * one addToFavorites writes.
     */
    public void removeFromFavorites() {
        if (orderCache.getSelected() == null) {
            return;
        }
        OrderTrackingStorage.removeNeedToShowCompletionOrder(orderCache.getSelected().getId());
    }

    /** Валидация адресов.
     * */
    public boolean validateAddresses() {
        // The three settings are read once per call and combined below for both the first and the
        // last address.
        boolean requiereAddresses = OrderSettings.isAllowEmptyRequiredAddresses();
        boolean notifyNotRecognized = OrderSettings.isAllowUnrecognizedRequiredAddresses();
        boolean ignoreNotRecognized = OrderSettings.isAllowUnrecognizedOptionalAddresses();

        boolean firstAddressFilled;
        //Проверка начального адреса
        AddressDraft startAddress = orderData.getFirstAddress();
        // Because && binds tighter than ||, the first address is accepted when the first setting
        // is on and the address is null, when that setting is on and its text is empty, when the
        // notify setting is on and the text is present without coordinates, or when it has
        // coordinates. Example: both settings off and a typed but unresolved address gives false.
        if (requiereAddresses && (startAddress == null)
                || (requiereAddresses && TextUtils.isEmpty(startAddress.getText()))
                || (notifyNotRecognized && (startAddress != null && !startAddress.hasCoordinates() && !TextUtils.isEmpty(startAddress.getText()))
                || startAddress != null && startAddress.hasCoordinates())) {
            firstAddressFilled = true;
        } else {
            firstAddressFilled = false;
        }

        //Проверка конечного адреса
        boolean secondAddressFilled;
        AddressDraft endAddress = orderData.getLastAddress();
        // With the destination required, the same four cases apply to the last address; otherwise
        // it passes when the third setting is on, when there is no last address, or when it has
        // coordinates.
        if (OrderSettings.isDestinationRequired()) {
            if ((requiereAddresses && (endAddress == null))
                    || (requiereAddresses && TextUtils.isEmpty(endAddress.getText()))
                    || (notifyNotRecognized && (endAddress != null && !endAddress.hasCoordinates() && !TextUtils.isEmpty(endAddress.getText())))
                    || (endAddress != null && endAddress.hasCoordinates())) {
                secondAddressFilled = true;
            } else {
                secondAddressFilled = false;
            }
        } else if (ignoreNotRecognized || (endAddress == null || endAddress.hasCoordinates())) {
            secondAddressFilled = true;
        } else {
            secondAddressFilled = false;
        }

        // Reset before appending so stale text from an earlier call never remains; both failure
        // labels go into departureError, departure first.
        departureError = "";
        if (!firstAddressFilled) {
            departureError += TaxophoneApplication.getInstance().getString(R.string.departure_address);
        }
        if (!secondAddressFilled) {
            departureError += TaxophoneApplication.getInstance().getString(R.string.arrival_address);
        }

        return firstAddressFilled && secondAddressFilled;

    }

    public boolean areRequiredAddressesFilled() {
        // Returning early leaves arrivalError as the previous call set it.
        boolean notifyNotRecognized = OrderSettings.isNotifySourceAddressNotRecognized();

        if (!notifyNotRecognized) {
            return true;
        }

        boolean departureFilled;
        AddressDraft departureAddress = orderData.getFirstAddress();
        // Text alone is not enough here: the departure needs coordinates.
        departureFilled = null != departureAddress
                && departureAddress.hasCoordinates();

        boolean arrivalFilled;
        AddressDraft arrivalAddress = orderData.getLastAddress();
        if (OrderSettings.isDestinationRequired()) {
            arrivalFilled = null != arrivalAddress
                    && arrivalAddress.hasCoordinates();
        } else {
            arrivalFilled = true;
        }

        // Rebuilt from empty each time it runs; a failure of both addresses gives the two labels
        // concatenated, departure first.
        arrivalError = "";
        if (!departureFilled) {
            arrivalError += TaxophoneApplication.getInstance().getString(R.string.departure_address);
        }
        if (!arrivalFilled) {
            arrivalError += TaxophoneApplication.getInstance().getString(R.string.arrival_address);
        }

        return departureFilled && arrivalFilled;
    }

    public String getDepartureError() {
        return departureError;
    }

    public String getArrivalError() {
        return arrivalError;
    }

    /**
     * These two fields are separate from the draft's address list and change only through
     * setDepartureAddress and setArrivalAddress.
     */
    public AddressDraft getDepartureAddress() {
        return departureAddress;
    }

    public AddressDraft getArrivalAddress() {
        return arrivalAddress;
    }

    public boolean isTariffSelectionEnabled() {
        return OrderSettings.isPriorOrderNotGuaranteed();
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public boolean hasPendingChanges() {
        return hasPendingChanges;
    }

    public boolean isCashPayment() {
        return isCashPayment;
    }

    /**
     * Nothing is sent until subscription; then the rating call runs and any exception is delivered
     * to the subscriber as an error.
     */
    public io.reactivex.Completable logOrderEventAsync(int type, String body) {
        return io.reactivex.Completable.fromAction(() -> logOrderEvent(type, body));
    }

    /**
     * Resolves the id on subscribe, then builds sharedLink as a side effect; the emitted value is
     * the resolved id itself.
     */
    public Single<String> loadOrderFromUri(Uri uri) {
        return Single.fromCallable(() -> resolveOrderId(uri))
                .doOnSuccess(orderId -> {
                    loadShareLink(orderId);
                });
    }

    public Single<OrderData> loadOrderByNumber(String ordernumber) {
        return OrderHistoryLoader.loadOrderHistory(ordernumber);
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    /**
     * Writes into the draft at the given position; silently ignored when the draft was set to null
     * through setOrderData.
     */
    public void setOrderAt(int index, AddressDraft address) {
        if (null != orderData) {
            orderData.putAddress(index, address);
        }
    }

    /**
     * Expects the id to be in the cache, because the selection is dereferenced right after being
     * set. Then the client type provider is switched to that order's client type when the provider
     * knows it.
     */
    public void selectOrderById(long id) {
        orderCache.setSelectedId(id);
        ClientTypeProvider clientTypeManager = ClientTypeProvider.getInstance();
        int currentClientTypeId = orderCache.getSelected().getClientTypeId();
        if (clientTypeManager.hasClientType(currentClientTypeId)) {
            ClientTypeState clientTypeState = clientTypeManager.getClientType(currentClientTypeId);
            if(null != clientTypeState) {
                clientTypeManager.select(clientTypeState);
            }
        }
    }

    /**
     * Stores the crew as the draft's tariff, which getOrderCrew, hasCrew and assignCrewIfPresent
     * read back.
     */
    public void setCrew(Crew crew) {
        if (null != orderData) {
            orderData.setTariff(crew);
        }
    }

    public void setOrderData(OrderDraft order) {
        orderData = order;
    }

    public void setOrderInfo(TariffInfo orderInfo) {
        this.orderInfo = orderInfo;
    }

    public void setHasPendingChanges(boolean hasPendingChanges) {
        this.hasPendingChanges = hasPendingChanges;
    }

    /**
     * Captures the current draft's address list for the next instance's constructor, which ignores
     * an empty list. It goes through getInstance, so calling it after reset first builds a new
     * repository with a fresh draft.
     */
    public static void savePendingOrders() {
        if (getInstance().getOrderData() != null) {
            pendingOrders = getInstance().getOrderData().getAddresses();
        }
    }

    /**
     * For each polled update it applies the payment to PaymentManager, builds a new Order, carries
     * the crew's source time over from the selected order and the crew uid from the draft's crew,
     * adjusts the time zone value, merges tracking queues and stores the order. It returns the
     * cache's selection, which need not be the order just stored; null input only returns the
     * selection.
     */
    private Order applyOrderUpdate(OrderData orderData) throws Exception {
        if (orderData != null) {
            PaymentManager.getInstance().getPaymentSettings().applyOrderPayment(
                    orderData.getPaymentMethod(),
                    orderData.getPaymentType(),
                    orderData.getPaymentDetails());

            // Read before putOrder, since storing the new order may replace the selected one.
            String crewImagePath = orderCache.getSelected() != null && orderCache.getSelected().getCrew() != null
                    ? orderCache.getSelected().getCrew().getSourceTime() : null;
            Crew orderCrew = OrderRepository.getInstance().getOrderCrew();
            String crewDescription = orderCrew != null ? orderCrew.getCrewUid() : null;
            Order order = new Order(orderData);
            if (order.getCrew() != null) {
                order.getCrew().setSourceTime(crewImagePath);
                order.getCrew().setCrewUid(crewDescription);
            }

            // Order matters: copyPaymentInfo may copy the time zone value from the current order,
            // and resetPaymentIfMismatch then clears it when the rounded first-address coordinates
            // differ; both compare against the selection as it was before putOrder.
            copyPaymentInfo(order);
            resetPaymentIfMismatch(getCurrentOrder(), order);
            copyOrderDetails(OrderRepository.getInstance().getCurrentOrder(), order);
            orderCache.putOrder(order);
        }
        return orderCache.getSelected();
    }

    /**
     * Prefers the selected order's time zone value when its start address matches, otherwise the
     * draft's value when the draft's first address matches; with neither match the new order keeps
     * its own.
     */
    private void copyPaymentInfo(Order newOrder) {
        Order currentOrder = getCurrentOrder();
        OrderDraft createingOrder = getOrderData();
        if (currentOrder != null &&
                currentOrder.getTimeZoneInfo() != null &&
                haveSameLocation(currentOrder.getStartAddress(), newOrder.getStartAddress())) {
            newOrder.setTimeZoneInfo(currentOrder.getTimeZoneInfo());
        } else if (createingOrder != null &&
                createingOrder.getPaymentMethod() != null &&
                haveSameLocation(createingOrder.getFirstAddress(), newOrder.getStartAddress())) {
            newOrder.setTimeZoneInfo(createingOrder.getPaymentMethod());
        }
    }

    private void copyOrderDetails(Order fromOrder, Order toOrder) {
        OrderTrackingUtils.mergeTrackingQueues(fromOrder, toOrder);
    }


    /**
     * Null on either side never matches; coordinates are compared after six-decimal rounding, so
     * 55.1234561 and 55.1234564 both become 55.123456 and match. If either address lacks
     * coordinates, the two count as the same location.
     */
    private boolean haveSameLocation(AddressLatLon address1, AddressLatLon address2) {
        if (address1 == null || address2 == null) {
            return false;
        }

        if (address1.hasCoordinates() && address2.hasCoordinates()) {
            double address1Lat = roundCoordinate(address1.getLatitude());
            double address1Lon = roundCoordinate(address1.getLongitude());

            double address2Lat = roundCoordinate(address2.getLatitude());
            double address2Lon = roundCoordinate(address2.getLongitude());
            return address1Lat == address2Lat && address1Lon == address2Lon;
        }

        return true;
    }

    public boolean isOrderAllowed(OrderSummary summary) {
        return orderCache.isSelected(summary);
    }

    public boolean isConfirmationRequired() {
        return OrderSettings.isAppModeOther();
    }

    public boolean isAutoAccept() {
        return OrderSettings.isUseConnectClientAndDriver();
    }

    public int getRouteLimit() {
        return OrderSettings.getSimultaneousOrders();
    }

    public boolean isRouteOpen() {
        return OrderSettings.isUseSimultaneousOrders();
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public boolean isPreliminary() {
        return isPreliminary;
    }

    public boolean isFromHistory() {
        return fromHistory;
    }

    /**
     * Returns an empty string, never null, when there is no selected order or it has no crew.
     */
    public String getCrewName() {
        Order currentOrder = getCurrentOrder();
        if (currentOrder == null) {
            return "";
        }

        Crew crew = currentOrder.getCrew();
        if (crew == null) {
            return "";
        }

        return crew.getText();
    }

    /**
     * Uses the status recorded by polling, not the selected order's own state.
     */
    public boolean isActiveStatus() {
        return getOrderStatus() != null &&
                Order.getActiveStates().contains(getOrderStatus());

    }

    public TariffInfo getOrderInfo() {
        return orderInfo;
    }

    public boolean isPriceVisible() {
        return OrderSettings.isUseDestination();
    }

    // текущее время в нужном часовом поясе минус одна минута
    private Date getFetchStartTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(TimeZoneManager.getInstance().toLocalTime(new Date()));
        calendar.add(Calendar.SECOND, -1 * 60);
        return calendar.getTime();
    }

    /**
     * Called from sendOrderRequest's flatMap, so the upload gets the creation response together
     * with the draft's current addresses.
     */
    private SingleSource<OrderResponse> sendOrderAddresses(OrderResponse response) throws Exception {
        return AddressProvider.getInstance().sendAddresses(orderData.getAddresses(), response);
    }

    /**
     * Deferred, so the remote check runs only on subscribe, and its exception becomes the Single's
     * error.
     */
    public Single<Boolean> checkOrderingAvailable() {
        return Single.fromCallable(() -> fetchOrderingAvailable());
    }

    private Boolean fetchOrderingAvailable() throws Exception {
        return orderRequests.updateOrder();
    }

    public OrderRequirements getOrderStatuses() {
        return orderStatuses;
    }

    /**
     * Does nothing when storage holds no draft. Otherwise it restores the draft, crew type,
     * acceleration, selected payment and payment method, and the card id only when the method is
     * "card" and the stored id is non-empty.
     */
    public void restoreOrderState() {
        OrderDraft stateOrderData = OrderStateStorage.getInstance().getOrderDraft();
        if (stateOrderData != null) {
            orderData = stateOrderData;
            OrderProvider.getInstance().setSelectedCrewType(OrderStateStorage.getInstance().getCrewType());
            AccelerationRepository.getInstance().setAccelerationState(OrderStateStorage.getInstance().getAccelerationState());
            PaymentManager.getInstance().getPaymentSettings().setSelectedPayment(OrderStateStorage.getInstance().getSelectedPayment());
            String lastPaymentMethod =  OrderStateStorage.getInstance().getPaymentMethod();
            PaymentManager.getInstance().getPaymentSettings().setPaymentMethod(lastPaymentMethod);
            String lastCardId =  OrderStateStorage.getInstance().getCardId();
            if("card".equals(lastPaymentMethod) && !TextUtils.isEmpty(lastCardId)) {
                PaymentManager.getInstance().getPaymentSettings().setCardId(lastCardId);
            }
        }
    }

    public OrderDraft getOrderState() {
        return OrderStateStorage.getInstance().getOrderDraft();
    }

    /**
     * Writes nothing while the cache is empty, so any earlier saved state stays. The crew type is
     * read first because the acceleration state is looked up for it.
     */
    public void saveOrderState() {
        if(0 < orderCache.getAll().size()) {
            CrewType selectedCrewType = OrderProvider.getInstance().getSelectedCrewType();
            OrderStateStorage.getInstance()
                    .setOrderDraft(orderData)
                    .setCrewType(selectedCrewType)
                    .setAccelerationState(AccelerationRepository.getInstance().getAccelerationState(selectedCrewType))
                    .setSelectedPayment(PaymentManager.getInstance().getPaymentSettings().getSelectedPayment())
                    .setPaymentMethod(PaymentManager.getInstance().getPaymentSettings().getPaymentMethod())
                    .setPaymentType(PaymentManager.getInstance().getPaymentSettings().getPaymentType());
        }
    }

    public void clearOrderState() {
        OrderStateStorage.getInstance().clear();
    }

    /**
     * Only the selection is cleared; the shared OrderCache keeps its orders. The old object stays
     * usable by anyone still holding it, while the next getInstance builds a new one that consumes
     * the pending static values.
     */
    public void reset() {
        clearCurrentOrder();
        instance = null;
    }

    /**
     * clear disposes the running image loads but keeps the container usable for later loads.
     */
    public void cancelDisposables() {
        disposables.clear();
    }

    public String getSharedLink() {
        return sharedLink;
    }

    public PublishSubject<String> getStatusSubject() {
        return statusSubject;
    }

    public boolean isCancelAllowed() {
        return OrderSettings.isUseFlightNumber();
    }

    public boolean isPaymentPending() {
        return OrderSettings.isNotifyNoCarsFoundInCrewGroup();
    }

    /**
     * False for a missing order or an empty state; otherwise checks the selected order's own state
     * against Order's in-progress states.
     */
    public boolean isInCompletedSet() {
        Order currentOrder = getCurrentOrder();
        if (currentOrder == null) {
            return false;
        }
        String status = currentOrder.getState();
        return !TextUtils.isEmpty(status) && Order.getInProgressStates().contains(status);
    }

    /**
     * With simultaneous orders off, true when no order is selected; with them on, true while
     * active orders are below the limit, for example 2 active with a limit of 3.
     */
    public boolean isOrderMissing() {
        boolean zeroOrders = !isRouteOpen() && getCurrentOrder() == null;
        boolean crewOrdersMissing = isRouteOpen() && getCrewCount() < getRouteLimit();
        return zeroOrders || crewOrdersMissing;
    }

    /**
     * When unset, returns the default time without storing it; a set value is clamped and written
     * back, so later calls see the clamped value.
     */
    public String getFromTime() {
        if (null == fromTime) {
            return DateConverter.format(getFetchStartTime());
        }
        this.fromTime = OrderTrackingUtils.clampTimeToMinuteAgo(fromTime);
        return this.fromTime;
    }

    public boolean isCallCenterMode() {
        return OrderSettings.isUseCalcOrderCost();
    }

    /**
     * A selected crew type decides unless it is null or an EmptyOrderItem placeholder, in which
     * case the setting is used.
     */
    public boolean isOrderPaid() {
        CrewType crewType = OrderProvider.getInstance().getSelectedCrewType();
        if (crewType != null && !(crewType instanceof EmptyOrderItem)) {
            return crewType.isPaid();
        }
        return OrderSettings.isEstimateFinal();
    }

    public int getOrderStatusCode() {
        return OrderSettings.getMinTimeLimitForPriorOrder();
    }

    /**
     * Unlike the other draft setters, this one does not check for a null draft.
     */
    public void setOrderNote(String comment) {
        orderData.setComment(comment);
    }

    public void setDepartureAddress(AddressDraft address) {
        this.departureAddress = address;
    }

    public void addOrder(AddressDraft address) {
        if (null != orderData) {
            orderData.addAddress(address);
        }
    }

    public void setCashPayment(boolean cashPayment) {
        isCashPayment = cashPayment;
    }

    public void setPreliminary(boolean preliminary) {
        isPreliminary = preliminary;
    }

    public void setFromHistory(boolean fromHistory) {
        this.fromHistory = fromHistory;
    }

    public void setOpenedFromOrder(boolean openedFromOrder) {
        this.openedFromOrder = openedFromOrder;
    }

    public boolean shouldReturnOnBack() {
        return openedFromOrder;
    }

    /**
     * Leaves the current order and begins an empty draft, so another order can be made while the
     * others run.
     */
    public void startNewOrder() {
        // Orders already in OrderCache stay there; only the selection, the draft and the tariff
        // estimate are dropped.
        clearCurrentOrder();
        orderData = new OrderDraft();
        orderInfo = null;
    }

    public void setArrivalAddress(AddressDraft address) {
        this.arrivalAddress = address;
    }

    /**
     * The new address inherits the crew uid of the first address, or null if there is none, before
     * it replaces the first address (the departure). address must not be null.
     */
    public void setOrderForCrew(AddressDraft address) {
        if (orderData == null) {
            return;
        }
        AddressDraft currentOrder = orderData.getFirstAddress();
        String crewUid = currentOrder != null ? currentOrder.getEntrance() : null;
        // Overwrites any entrance the new address already carried with the old first address's
        // value, or with null.
        address.setEntrance(crewUid);
        orderData.setFirstAddress(address);
    }

    /**
     * Reads a per-order flag from OrderTrackingStorage; addOrderId and removeOrderId set and clear
     * the same flag.
     */
    public boolean isOrderTracked(String orderId) {
        return OrderTrackingStorage.getIAmComingStatus(orderId);
    }

    /**
     * With no selection it logs and returns a Completable that completes at once, so callers see
     * success; otherwise the selected order is read when the Completable is subscribed.
     */
    public io.reactivex.Completable cancelOrder() {
        if (orderCache.getSelected() == null) {
            ErrorLogger.getInstance().log(OrderRepository.class,
                    "Не удалось удалить заказ, так как его нет");
            return Observable.empty().ignoreElements();
        }
        return io.reactivex.Completable.fromAction(this::deleteOrder);
    }

    public void addOrderId(String orderId) {
        OrderTrackingStorage.setIAmComingStatus(orderId);
    }

    /**
     * Removes the selected order from the cache.
     */
    public void refreshCurrentOrder() {
        orderCache.removeOrder(orderCache.getSelected());
    }

    public void removeOrderId(String orderId) {
        OrderTrackingStorage.removeIAmComingStatus(orderId);
    }

    /**
     * When not authorized it returns an IOException error without touching the cache.
     */
    public io.reactivex.Completable loadAllOrders() {
        ErrorLogger.getInstance().logWithTag(OrderRepository.class, "LOADING", "I started");
        if (!AuthProvider.getInstance().isAuthorized()) {
            return Observable.error(new IOException()).ignoreElements();
        }
        // The id collection's toString is stripped of its brackets, so ids 12 and 15 become "12,
        // 15".
        String showedOrders = OrderTrackingStorage.getNeedToShowCompletionOrderIds().toString().replaceAll("[\\[\\]]", "");
        // The loaded list replaces the cache contents, and the list itself is then dropped by
        // ignoreElement.
        return Single.fromCallable(() -> loadOrdersFromDb(showedOrders))
                .map(list -> storeOrders(list))
                .ignoreElement();
    }

    public void setSharedLink(String sharedLink) {
        this.sharedLink = sharedLink;
    }


    // оценка тарифа
    private static TariffInfo estimateTariff(TariffRequest params) throws Exception {
        return FareEstimateApi.estimateCost(params);
    }

    /**
     * Same authorization check and id string as loadAllOrders, but it keeps observing, and each
     * emission refills the cache.
     */
    public Flowable<List<Order>> loadOrderList() {
        if (!AuthProvider.getInstance().isAuthorized()) {
            return Flowable.error(new IOException());
        }
        String showedOrders = OrderTrackingStorage.getNeedToShowCompletionOrderIds().toString().replaceAll("[\\[\\]]", "");
        return orderLocalStore.observeOrders(showedOrders)
                .map(list -> refreshOrders(list));
    }

    public void setFromTime(String fromTime) {
        this.fromTime = fromTime;
    }

    /**
     * Each polled update is merged, then gets a crew image load if needed, then updates the stored
     * status. applyOrderUpdate must return a selected order, because RxJava's map does not accept
     * null results.
     */
    public Flowable<Order> loadCurrentOrder() {
        return OrderHistoryLoader.pollOrderHistory()
                .map(this::applyOrderUpdate)
                .doOnNext(this::loadCrewImage)
                .doOnNext(this::onOrderStatusChanged);
    }

    /**
     * Unlike refreshOrders, this returns the raw list passed in.
     */
    private List storeOrders(List list) throws Exception {
        orderCache.setOrders(list);
        return list;
    }

    private List loadOrdersFromDb(String orderIds) throws Exception {
        return orderLocalStore.requestOrders(orderIds);
    }

    /**
     * Created in the constructor and used only by fetchStatusFlag.
     */
    private SetCrewSender orderChecks;

    /**
     * The draft and the selected crew type, acceleration, payment and city values are read when
     * this method is called, not on subscription; the crew type id is -1 when none is selected.
     */
    public Single<TariffInfo> createOrderInfo() {
        TariffRequest orderInfoLoader = new TariffRequest();
        orderInfoLoader.setAddresses(orderData.getAddresses());
        orderInfoLoader.setOrderDate(orderData.getDate());
        orderInfoLoader.setPreorder(orderData.isPreorder());
        orderInfoLoader.setFlightNumber(orderData.getExtraInfo());
        CrewType selectedCrew = OrderProvider.getInstance().getSelectedCrewType();
        int crewId = selectedCrew == null ? -1 : selectedCrew.getId();
        orderInfoLoader.setCrewTypeId(crewId);
        orderInfoLoader.setAcceleration(AccelerationRepository.getInstance().getAcceleration(selectedCrew));
        orderInfoLoader.setPaymentType(PaymentManager.getInstance().getPaymentSettings().getPaymentType());
        orderInfoLoader.setPaymentDetails(PaymentManager.getInstance().getPaymentSettings().getPaymentDetails());
        orderInfoLoader.setCityId(AppSettings.getInstance().getCityId());
        return Single.fromCallable(() -> estimateTariff(orderInfoLoader));
    }

    /**
     * The value passed here is the one sendOrderRequest read from AuthProvider.
     */
    private OrderResponse loadOrderRequest(String authToken) throws Exception {
        return orderRequests.createOrder(authToken, orderData);
    }

    /**
     * Refreshes client types only after a successful response while the client type feature is
     * enabled, available and not yet chosen; the response passes on unchanged.
     */
    private static OrderResponse ensureCrewGroup(OrderResponse requestResult) throws Exception {
        if (requestResult.isSuccess() &&
                AppSettings.getInstance().isClientTypeEnabled() &&
                AppSettings.getInstance().isClientTypeAvailable() &&
                !AppSettings.getInstance().isClientTypeChosen()) {
            ClientTypeProvider.getInstance().refresh();
        }
        return requestResult;
    }

    /**
     * The AuthProvider value is read at call time. An unsuccessful response flows through all
     * steps unchanged, while an exception in any step becomes the Single's error.
     */
    public Single<OrderResponse> sendOrderRequest() {
        String authToken = AuthProvider.getInstance().getStoredPhone();
        return Single.fromCallable(() -> loadOrderRequest(authToken))
                .flatMap((io.reactivex.functions.Function<OrderResponse, SingleSource<OrderResponse>>) result -> sendOrderAddresses(result))
                .map(result -> onOrderActivated(result))
                .map(result -> ensureCrewGroup(result));
    }

    /**
     * The draft's crew is copied onto the selected order only when an order is selected and the
     * flag is true.
     */
    private void assignCrewIfPresent(Boolean result) throws Exception {
        if (orderCache.getSelected() != null && result)  {
            orderCache.getSelected().setCrew(orderData.getTariff());
        }
    }

    /**
     * Only a successful response with an id selects the new order, marks it for completion
     * display, notifies settings, payment and analytics, and starts crew loading if it has not
     * happened.
     */
    private OrderResponse onOrderActivated(OrderResponse response) throws Exception {
        if (response.isSuccess() && response.getOrderId() != null) {
            orderCache.setSelectedId(response.getOrderId());
            OrderTrackingStorage.addNeedToShowCompletionOrder(response.getOrderId());
            AppSettings.getInstance().onOrderCreated();
            PaymentManager.getInstance().onOrderCreated();
            Analytics.getInstance().reportOrderCreated();
            Analytics.getInstance().reportPaymentMethod();
            Analytics.getInstance().reportCrewType();
            Analytics.getInstance().reportRoute();
            if (!CrewManager.getInstance().isLoaded()) {
                CrewManager.getInstance().load();
            }
        }
        return response;
    }

    private Boolean fetchStatusFlag() throws Exception {
        return orderChecks.execute();
    }

    /**
     * The flag comes from SetCrewSender, and on success the draft's crew may be copied onto the
     * selected order.
     */
    public Single<Boolean> loadOrderSyncFlag() {
        return Single.fromCallable(() -> fetchStatusFlag())
                .doOnSuccess(result -> {
                    assignCrewIfPresent(result);
                });
    }

    /**
     * Returns the draft's extra info, which createOrderInfo sends as the flight number.
     */
    public String getOrderNumber() {
        return orderData.getExtraInfo();
    }

    /**
     * The selected order is read only when the Completable runs.
     */
    public io.reactivex.Completable finishOrder() {
        return io.reactivex.Completable.fromAction(this::pushOrderFinish);
    }

    /**
     * Unlike cancelOrder, a missing selection here gives an IOException error instead of
     * completing.
     */
    public io.reactivex.Completable cancelOrderRequest() {
        if (orderCache.getSelected() == null) {
            return Observable.error(new IOException()).ignoreElements();
        }
        return io.reactivex.Completable.fromAction(this::pushOrderUpdate);
    }

    /**
     * Success callback for the image load, which needs no result handling.
     */
    private static void doNothing() throws Exception {
    }

    private void deleteOrder() throws Exception {
        orderRequests.cancelOrder(orderCache.getSelected());
    }

    private void pushOrderUpdate() throws Exception {
        orderRequests.notifyDriver(orderCache.getSelected());
    }

    private void pushOrderFinish() throws Exception {
        orderRequests.connectWithDriver(orderCache.getSelected());
    }

    /**
     * Загрузка картинки для экипажа, если её ещё нет.
     */
    private void loadCrewImage(Order order) throws Exception {
        // A null source time means no image yet; the width dimension is used for both sides, so
        // the requested image is square. Errors go to the error logger, and the disposable is kept
        // so cancelDisposables can stop the load.
        if (order.getCrew() != null) {
            if (order.getCrew().getSourceTime() == null) {
                io.reactivex.disposables.Disposable disposable = CrewManager.getInstance().loadImage(
                        order.getCrew(),
                        Math.round(TaxophoneApplication.getInstance().getResources()
                                .getDimension(R.dimen.select_crew_type_fragment_crew_image_width)),
                        Math.round(TaxophoneApplication.getInstance().getResources()
                                .getDimension(R.dimen.select_crew_type_fragment_crew_image_width))
                ).subscribe(OrderRepository::doNothing, OrderRepository::logError);
                disposables.add(disposable);
            }
        }
    }

    public OrderDraft getOrderData() {
        return orderData;
    }

    public Order getCurrentOrder() {
        return orderCache.getSelected();
    }

    public void clearCurrentOrder() {
        orderCache.clearSelection();
    }

    public List<Order> getOrders() {
        return orderCache.getAll();
    }

    public int getOrderCount() {
        return orderCache.getAll().size();
    }

    /**
     * Counts the cache's active orders, which isOrderMissing compares with the route limit.
     */
    public int getCrewCount() {
        return orderCache.getActive().size();
    }

    public boolean hasSingleOrder() {
        return orderCache.getAll().size() == 1;
    }

    public boolean hasOrders() {
        return orderCache.getAll().size() != 0;
    }

    public AddressDraft getFirstAddress() {
        if (null != orderData) {
            return orderData.getFirstAddress();
        }
        return null;
    }

    public Crew getOrderCrew() {
        if (null != orderData) {
            return orderData.getTariff();
        }
        return null;
    }

    public boolean hasCrew() {
        return null != orderData && orderData.getTariff() != null;
    }

    /**
     * Consumed once by the next constructor, where it is appended after any pending list.
     */
    public static void setPendingOrder(AddressDraft pendingOrder) {
        OrderRepository.pendingOrder = pendingOrder;
    }

    private static String resolveOrderId(Uri uri) throws Exception {
        return PhoneNumberResolver.resolvePhoneNumber(uri);
    }

    private static void logError(Throwable throwable) throws Exception {
        ErrorLogger.getInstance().logError(throwable);
    }

    private static void logOrderEvent(int orderId, String status) throws Exception {
        RatingSender.sendRating(orderId, status);
    }

    private boolean fromHistory;

    private boolean openedFromOrder;

    /**
     * An empty or null id leaves the previous link in place; otherwise the prefix and the suffix
     * derived from the id are joined and normalized.
     */
    private void loadShareLink(String orderId) throws Exception {
        if (!TextUtils.isEmpty(orderId)) {
            AuthProvider authManager = AuthProvider.getInstance();
            String baseUrl = authManager.getPhoneMaskPrefix();
            sharedLink = authManager.normalizePhone(baseUrl + authManager.getPhoneSuffix(orderId));
        }
    }

    /**
     * Analytics and the client type reset run only for a non-null status that differs from the
     * stored one; the reset happens when the order's client type id differs from the current
     * state. The stored status is then always replaced, even with null, and logged on every
     * update.
     */
    private void onOrderStatusChanged(Order order) throws Exception {
        if (order != null) {
            String newStatus = order.getState();
            if (newStatus != null && !newStatus.equals(orderStatus)) {
                Analytics.getInstance().reportStatusChanged();
                ClientTypeState clientTypeState = ClientTypeProvider.getInstance().getCurrentState();
                if (clientTypeState != null && order.getClientTypeId() != clientTypeState.getId()) {
                    ClientTypeProvider.getInstance().reset();
                }
            }
            orderStatus = newStatus;
            logOrderStatus();
        }
    }

    /**
     * Clears the time zone value only when both first addresses have coordinates and they differ
     * after rounding; if either lacks coordinates, the value copyPaymentInfo set stays.
     */
    private void resetPaymentIfMismatch(Order oldOrder, Order newOrder) {
        if (oldOrder != null) {
            OrderAddress oldAddress = oldOrder.getFirstAddress();
            OrderAddress newAddress = newOrder.getFirstAddress();
            if (oldAddress != null && oldAddress.hasCoordinates() &&
                    newAddress != null && newAddress.hasCoordinates()) {
                double oldLat = roundCoordinate(oldAddress.getLatitude());
                double oldLon = roundCoordinate(oldAddress.getLongitude());
                double newLat = roundCoordinate(newAddress.getLatitude());
                double newLon = roundCoordinate(newAddress.getLongitude());
                if (oldLat != newLat || oldLon != newLon) {
                    newOrder.setTimeZoneInfo((TimeZoneInfo) null);
                }
            }
        }
    }


    /**
     * Runs on every polled update, including those where the status did not change.
     */
    private void logOrderStatus() throws Exception {
        ErrorLogger.getInstance().log(OrderRepository.class,
                "Получены данные по статусу заказа: " + orderStatus);
    }
}
