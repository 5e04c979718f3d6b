/*
 * Forwards screen actions to AppMetrica events through AnalyticsEvents, filling each event's
 * parameters from the order, crew type, payment, city and settings providers at the moment of the
 * call. The only state is the singleton itself. Private helpers supply the values that several
 * events share: the current order state, the selected crew type name, the number of chosen
 * requirements, and the payment sums. Most public methods send exactly one event with no
 * parameters.
 */
package ru.zenrenix.taxophone.provider.analytics;

import android.text.TextUtils;

import java.util.List;

import ru.zenrenix.taxophone.provider.analytics.trackers.metrica.AnalyticsEvents;
import ru.zenrenix.taxophone.provider.analytics.trackers.metrica.MetricaInitializer;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.city.model.City;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewType;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.provider.order3.OrderDraft;
import ru.zenrenix.taxophone.provider.order3.OrderRequirements;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.provider.vtm.model.VtmItem;

/**
 * The screens' analytics calls, each sent as its AppMetrica event through AnalyticsEvents. Event
 * parameters are read from the order and settings at the moment of the call.
 */
public class Analytics {

    /**
     * volatile makes the double-checked lock in getInstance() publish a fully built instance to
     * other threads.
     */
    private static volatile Analytics instance;

    /**
     * Private, so getInstance() is the only way to obtain the object.
     */
    private Analytics() {
    }

    /**
     * The lock is taken only while no instance exists, and the second null check stops two racing
     * threads from each creating one.
     */
    public static Analytics getInstance() {
        if (instance == null) {
            synchronized (Analytics.class) {
                if (instance == null) {
                    instance = new Analytics();
                }
            }
        }
        return instance;
    }

    /**
     * Passes the city and service names straight to the Metrica session setup without storing them
     * here.
     */
    public void setSessionInfo(String cityName, String vtmName) {
        MetricaInitializer.setSessionInfo(cityName, vtmName);
    }

    /**
     * Prefers the state of the current order. When there is no current order, it falls back to the
     * repository's stored order status.
     */
    private static String getCurrentOrderState() {
        Order order = OrderRepository.getInstance().getCurrentOrder();
        return order != null ? order.getState() : OrderRepository.getInstance().getOrderStatus();
    }

    /**
     * Null when no crew type is selected; reportOrderCreated turns that into its 0 flag.
     */
    private static String getCrewTypeName() {
        CrewType crewType = OrderProvider.getInstance().getSelectedCrewType();
        return crewType != null ? crewType.getName() : null;
    }

    /**
     * Counts only the requirements whose isValue() is true. For a list where two of five are
     * switched on, the result is 2.
     */
    private static int countRequirements() {
        int count = 0;
        for (OrderRequirements.Requirement requirement : OrderRepository.getInstance().getOrderStatuses().getRequirementList()) {
            if (requirement.isValue()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Promo and referral codes are read once, so each flag and the code sent beside it always
     * agree.
     */
    public void reportOrderCreated() {
        OrderDraft draft = OrderRepository.getInstance().getOrderData();
        String promoCode = AppSettings.getInstance().getPromoCode();
        String referralCode = AppSettings.getInstance().getReferralCode();
        // Booleans are sent as 1 or 0. For example, a non-editable draft with 3 addresses, an
        // empty comment and a promo code gives 0, 3, the requirement count, the crew flag, 0, 1
        // and the code.
        AnalyticsEvents.trackOrderCreated(draft.isEditable() ? 1 : 0,
                draft.getAddressCount(),
                countRequirements(),
                getCrewTypeName() != null ? 1 : 0,
                TextUtils.isEmpty(draft.getComment()) ? 0 : 1,
                TextUtils.isEmpty(promoCode) ? 0 : 1, promoCode,
                TextUtils.isEmpty(referralCode) ? 0 : 1, referralCode);
    }

    // Cash is the default, so any other method counts as changed.
    public void reportPaymentMethod() {
        AnalyticsEvents.trackPaymentMethodChanged(!OrderRepository.getInstance().isCashPayment(), OrderRepository.getInstance().hasOrders());
    }

    /**
     * Reads the selection and the default together, so that the changed flag compares a single
     * moment.
     */
    public void reportCrewType() {
        CrewType selected = OrderProvider.getInstance().getSelectedCrewType();
        CrewType byDefault = OrderProvider.getInstance().getDefaultCrewType();
        // Counts as changed when a crew type is selected and either no default exists or the ids
        // differ. With default id "1" and selected id "2" it is true; with nothing selected it is
        // false. selected.getId() must not be null, because equals is called on it.
        AnalyticsEvents.trackCrewGroupSelected(selected != null && (byDefault == null || !selected.getId().equals(byDefault.getId())),
                getCrewTypeName());
    }

    /**
     * The departure as Address_Source, every further point as Address_Destination ("stop" or,
     * for the last one, "destination").
     */
    public void reportRoute() {
        // With addresses A, B and C, A is sent as the departure, B as a "stop" and C as the
        // "destination". With a single address only the source event is sent, and an empty list
        // sends nothing.
        List<AddressDraft> addresses = OrderRepository.getInstance().getOrderData().getAddresses();
        for (int i = 0; i < addresses.size(); i++) {
            AddressDraft address = addresses.get(i);
            if (i == 0) {
                // The departure also reports whether an entrance was filled in; destination events
                // carry no entrance flag.
                AnalyticsEvents.trackAddressSource("departure", address.getSource(), !TextUtils.isEmpty(address.getEntrance()));
            } else {
                AnalyticsEvents.trackAddressDestination(i == addresses.size() - 1 ? "destination" : "stop", address.getSource());
            }
        }
    }

    /**
     * The state is looked up when the event is sent, not passed in by the caller.
     */
    public void reportStatusChanged() {
        AnalyticsEvents.trackOrderStateChanged(getCurrentOrderState());
    }

    /**
     * Sends the state the order was in when cancelled, chosen the same way as for state changes.
     */
    public void logOrderCanceled() {
        AnalyticsEvents.trackOrderCanceled(getCurrentOrderState());
    }

    public void logCrewSelected() {
        AnalyticsEvents.trackCrewSelectionCrewSelect();
    }

    // "by_crew_info" is the set-crew button of the crew card; the others are rate-app answers.
    public void logEvent(String action) {
        if ("by_crew_info".equals(action)) {
            AnalyticsEvents.trackSetCrewClicked(action);
        } else {
            AnalyticsEvents.trackRateAppDialog(action);
        }
    }

    public void logArrivalSelected() {
        AnalyticsEvents.trackPreScreenWhereClicked();
    }

    public void logReferralOpened() {
        AnalyticsEvents.trackMyReferralCodeShown();
    }

    /**
     * A null partner type selects the ordinary payment-completed event in reportPayment.
     */
    public void logPaymentSuccess() {
        reportPayment(null);
    }

    // Only an order that came through a partner is reported.
    public void logOrderPaid() {
        if (AppSettings.getInstance().hasPartner()) {
            // The partner id is sent as the partner type, which switches reportPayment to the
            // partner-finished event.
            reportPayment(AppSettings.getInstance().getPartner().getPartnerId());
        }
    }

    /**
     * The order's price goes to the sum of the payment method chosen: card, cash, or cashless
     * (also for "cashless_n_cash").
     */
    private static void reportPayment(String partnerType) {
        Order order = OrderRepository.getInstance().getCurrentOrder();
        // Without a current order every sum is sent as 0.
        double price = order != null ? order.getPrice() : 0;
        // The method must not be null, because startsWith is called on it.
        String method = PaymentManager.getInstance().getPaymentSettings().getPaymentMethod();
        boolean card = "card".equals(method);
        // With method "cashless_n_cash" and price 300, the card and cash sums are 0, the cashless
        // flag is true and the cashless sum is 300. Only the exact value "cash" fills the cash
        // sum.
        boolean cashless = method.startsWith("cashless");
        City city = CityRepository.getInstance().getCurrentCity();
        VtmItem vtm = CityRepository.getInstance().getCurrentVtm();
        String cityName = city != null ? city.getName() : null;
        String vtmName = vtm != null ? vtm.getName() : null;
        // Both events take the same arguments in the same order; the partner event adds the
        // partner type at the end.
        if (partnerType == null) {
            AnalyticsEvents.trackPaymentCompleted(vtmName, card ? price : 0, 0, "cash".equals(method) ? price : 0,
                    cashless, cashless ? price : 0, cityName, false, card, getCrewTypeName());
        } else {
            AnalyticsEvents.trackPartnerOrderFinished(vtmName, card ? price : 0, 0, "cash".equals(method) ? price : 0,
                    cashless, cashless ? price : 0, cityName, false, card, getCrewTypeName(), partnerType);
        }
    }

    public void logFinishOrder() {
        AnalyticsEvents.trackFinishOrderClicked();
    }

    public void trackCityClick() {
        AnalyticsEvents.trackMenuCityVtmSelectionOpened();
    }

    public void trackCompanyClick() {
        AnalyticsEvents.trackMenuAboutCompanyOpened();
    }

    public void trackNewsClick() {
        AnalyticsEvents.trackMenuNewsOpened();
    }

    public void trackOrdersHistoryClick() {
        AnalyticsEvents.trackMenuHistoryOpened();
    }

    public void trackLangClick() {
        AnalyticsEvents.trackMenuLanguageSelectionOpened();
    }

    public void trackBalanceClick() {
        AnalyticsEvents.trackMenuBalanceInfoOpened();
    }

    public void trackEnterCodeClick() {
        AnalyticsEvents.trackMenuInputReferralCodeOpened();
    }

    public void trackTariffsClick() {
        AnalyticsEvents.trackMenuTariffsOpened();
    }

    public void trackMyCodeClick() {
        AnalyticsEvents.trackMenuReferralCodeOpened();
    }

    public void trackGuideClick() {
        AnalyticsEvents.trackMenuGuideOpened();
    }

    /**
     * Sends only the address-search map event; it reads no order or settings data.
     */
    public void send() {
        AnalyticsEvents.trackAddressSearchMapOpened();
    }

    /**
     * Sends the stops-changed event of the order details.
     */
    public void reportSuggestedAddressesClosed() {
        AnalyticsEvents.trackOrderDetailsStopsChanged();
    }

    public void trackCrewTypeScreen() {
        AnalyticsEvents.trackCrewGroupOpened();
    }

    /**
     * Unlike reportCrewType, the changed flag comes from the caller and is not compared with the
     * default crew type.
     */
    public void trackCrewTypeChanged(boolean changed) {
        AnalyticsEvents.trackCrewGroupSelected(changed, getCrewTypeName());
    }

    public void trackArrivalAddressAdded() {
        AnalyticsEvents.trackAddStopClicked();
    }

    public void trackArrivalAddressDeleted() {
        AnalyticsEvents.trackDeleteStopClicked();
    }

    public void trackOrderAborted() {
        AnalyticsEvents.trackOrderAborted();
    }

    public void trackAccelerationClick() {
        AnalyticsEvents.trackAccelerateOrderClicked();
    }

    public void trackClientComingClick() {
        AnalyticsEvents.trackClientIsComingClicked();
    }

    public void onPaymentOptionsOpened() {
        AnalyticsEvents.trackPaymentMethodShown();
    }

    /**
     * Unlike reportPaymentMethod, the changed flag comes from the caller instead of from the cash
     * check.
     */
    public void onPaymentOptionsClosed(boolean changed) {
        AnalyticsEvents.trackPaymentMethodChanged(changed, OrderRepository.getInstance().hasOrders());
    }

    /**
     * Sends the requirements-changed event of the order details.
     */
    public void logRequirementsListShown() {
        AnalyticsEvents.trackOrderDetailsRequirementsChanged();
    }

    /**
     * Sends the time-changed event of the order details.
     */
    public void logPreOrderShown() {
        AnalyticsEvents.trackOrderDetailsTimeChanged();
    }
}
