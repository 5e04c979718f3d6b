/*
 * Reports named user-interface and order events to AppMetrica through YandexMetrica. Each public
 * track method maps its arguments to a parameter map under fixed keys and hands it to
 * sendSimpleEvent, sendEvent or reportError. Those three check the shared AnalyticsSession and do
 * nothing while it is disabled, so an event raised before MetricaInitializer enables the session
 * is dropped, not queued. Parameterised events are merged with the session's common city and VTM
 * parameters before sending, and parameterless events send those common parameters alone. The
 * class keeps no state of its own; every method is static.
 */
package ru.zenrenix.taxophone.provider.analytics.trackers.metrica;

import android.text.TextUtils;

import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.taxophone.provider.analytics.trackers.metrica.session.AnalyticsSession;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.order.OrderRepository;

public class AnalyticsEvents {

    /**
     * Like the other no-argument track methods, this sends the event name with only the session's
     * common city and VTM parameters.
     */
    public static void trackAccelerateOrderClicked() {
        sendSimpleEvent("Accelerate_Order_Clicked");
    }

    public static void trackPreScreenWhereClicked() {
        sendSimpleEvent("PreScreen_Where_Clicked");
    }

    public static void trackAddStopClicked() {
        sendSimpleEvent("Add_Stop_Clicked");
    }

    public static void trackDeleteStopClicked() {
        sendSimpleEvent("Delete_Stop_Clicked");
    }

    public static void trackFinishOrderClicked() {
        sendSimpleEvent("Finish_Order_Clicked");
    }

    public static void trackPaymentConfirmationClicked() {
        sendSimpleEvent("Payment_Confirmation_Clicked");
    }

    /**
     * Yields 1 only when both the order's shared link and the logged-in login are non-empty and
     * differ ignoring case, otherwise 0. For example, a null link gives 0, and a link equal to the
     * login apart from letter case also gives 0.
     */
    private static int countFriendNumberUsed() {
        String orderReferralLink = OrderRepository.getInstance().getSharedLink();
        String userPhoneNumber = AuthProvider.getInstance().getLogin();
        if (!TextUtils.isEmpty(orderReferralLink) && !TextUtils.isEmpty(userPhoneNumber)) {
            if (!orderReferralLink.equalsIgnoreCase(userPhoneNumber)) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public static void trackAddressSearchMapOpened() {
        sendSimpleEvent("AddressSearch_Map_Open");
    }

    /**
     * The int arguments are put into the map as given, with no range check, so a caller passing 2
     * sends 2.
     */
    public static void trackOrderCreated(int isTimeNow,
                                         int addressesCount,
                                         int requirementsCount,
                                         int isCrewGroupSet,
                                         int isCommentSet,
                                         int promoCodeUsed,
                                         String promoCodeValue,
                                         int referralCodeUsed,
                                         String referralCodeValue) {
        Map<String, Object> params = new HashMap<>();
        params.put("is_time_now", isTimeNow);
        params.put("addresses_count", addressesCount);
        params.put("requirements_count", requirementsCount);
        params.put("is_crew_group_set", isCrewGroupSet);
        params.put("is_comment_set", isCommentSet);
        // Promo fields are added only for a nonzero promoCodeUsed, so with 0 the promoCodeValue
        // argument is left out of the event even when it is non-null.
        if (promoCodeUsed != 0) {
            params.put("promo_code_used", promoCodeUsed);
            params.put("promo_code_value", promoCodeValue);
        }
        // The same rule applies to the referral pair: referralCodeValue is sent only when
        // referralCodeUsed is nonzero.
        if (referralCodeUsed != 0) {
            params.put("referral_code_used", referralCodeUsed);
            params.put("referral_code_value", referralCodeValue);
        }
        // Computed at send time from the current order repository and auth state rather than
        // passed in, so it reflects whatever order is current when this runs.
        params.put("friend_number_used", countFriendNumberUsed());
        sendEvent("Order_Create", params);
    }

    /**
     * The same order_state key is used by trackOrderCanceled, but under a different event name.
     */
    public static void trackOrderStateChanged(String orderState) {
        Map<String, Object> params = new HashMap<>();
        params.put("order_state", orderState);
        sendEvent("OrderProcessing_State_Changed", params);
    }

    /**
     * city and vtm go under the keys city and VTM, which the session's common parameters also use.
     * Since sendEvent's putAll lets the common value win, an enabled session always sends its own
     * city and VTM, not these arguments.
     */
    public static void trackPaymentCompleted(String vtm,
                                             double bankCardSum,
                                             double bonusSum,
                                             double cashSum,
                                             boolean cashless,
                                             double cashlessSum,
                                             String city,
                                             boolean clientUseBonus,
                                             boolean clientUseCard,
                                             String crewGroupName) {
        Map<String, Object> params = new HashMap<>();
        params.put("VTM", vtm);
        params.put("bank_card_sum", bankCardSum);
        params.put("bonus_sum", bonusSum);
        params.put("cash_sum", cashSum);
        params.put("cashless", cashless);
        params.put("cashless_sum", cashlessSum);
        params.put("city", city);
        params.put("client_use_bonus", clientUseBonus);
        params.put("client_use_card", clientUseCard);
        params.put("crew_group_name", crewGroupName);
        sendEvent("Payment_Completion", params);
    }

    /**
     * This carries the same payment fields as trackPaymentCompleted plus star_count. Its city and
     * vtm arguments are likewise replaced by the session's values when sent.
     */
    public static void trackOrderStarred(String vtm,
                                         double bankCardSum,
                                         double bonusSum,
                                         double cashSum,
                                         boolean cashless,
                                         double cashlessSum,
                                         String city,
                                         boolean clientUseBonus,
                                         boolean clientUseCard,
                                         String crewGroupName,
                                         int starCount) {
        Map<String, Object> params = new HashMap<>();
        params.put("VTM", vtm);
        params.put("bank_card_sum", bankCardSum);
        params.put("bonus_sum", bonusSum);
        params.put("cash_sum", cashSum);
        params.put("cashless", cashless);
        params.put("cashless_sum", cashlessSum);
        params.put("city", city);
        params.put("client_use_bonus", clientUseBonus);
        params.put("client_use_card", clientUseCard);
        params.put("crew_group_name", crewGroupName);
        params.put("star_count", starCount);
        sendEvent("OrderFinish_Order_Starred", params);
    }

    /**
     * This carries the same payment fields as trackPaymentCompleted plus partner_type. As there,
     * the session's city and VTM replace the arguments of the same keys.
     */
    public static void trackPartnerOrderFinished(String vtm,
                                                 double bankCardSum,
                                                 double bonusSum,
                                                 double cashSum,
                                                 boolean cashless,
                                                 double cashlessSum,
                                                 String city,
                                                 boolean clientUseBonus,
                                                 boolean clientUseCard,
                                                 String crewGroupName,
                                                 String partnerType) {
        Map<String, Object> params = new HashMap<>();
        params.put("VTM", vtm);
        params.put("bank_card_sum", bankCardSum);
        params.put("bonus_sum", bonusSum);
        params.put("cash_sum", cashSum);
        params.put("cashless", cashless);
        params.put("cashless_sum", cashlessSum);
        params.put("city", city);
        params.put("client_use_bonus", clientUseBonus);
        params.put("client_use_card", clientUseCard);
        params.put("crew_group_name", crewGroupName);
        params.put("partner_type", partnerType);
        sendEvent("Partner_Order_Finished", params);
    }

    /**
     * Both arguments share keys with the common parameters, so the event that is sent carries the
     * session's city and VTM, never these two values.
     */
    public static void trackAppStart(String vtm,
                                     String city) {
        Map<String, Object> params = new HashMap<>();
        params.put("VTM", vtm);
        params.put("city", city);
        sendEvent("App_Start", params);
    }

    /**
     * entranceSet is sent as a boolean, while trackOrderCreated sends its yes/no values as ints.
     */
    public static void trackAddressSource(String type,
                                          String obtainedFrom,
                                          boolean entranceSet) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("obtained_from", obtainedFrom);
        params.put("entrance_set", entranceSet);
        sendEvent("Address_Source", params);
    }

    /**
     * The throwable is sent with the message as its name and gets no common parameters, unlike
     * events; it too is skipped while the session is disabled.
     */
    @SuppressWarnings("ConstantConditions")
    private static void reportError(String message, Throwable error) {
        if (AnalyticsSession.getInstance().isEnabled()) {
            YandexMetrica.reportError(message, error);
        }
    }

    /**
     * This mutates the caller's map. putAll adds the common parameters, and on a shared key the
     * common value replaces the caller's. When the session is disabled, the map is left untouched
     * and nothing is sent.
     */
    @SuppressWarnings("ConstantConditions")
    private static void sendEvent(String eventName, Map<String, Object> params) {
        if (AnalyticsSession.getInstance().isEnabled()) {
            params.putAll(AnalyticsSession.getInstance().getCommonParams());
            YandexMetrica.reportEvent(eventName, params);
        }
    }

    /**
     * Every error is reported under the single message App_Error, so errors are told apart only by
     * the throwable.
     */
    public static void trackAppError(Throwable throwable) {
        reportError("App_Error", throwable);
    }

    public static void trackCrewGroupSelected(boolean crewGroupChanged, String crewGroupName) {
        Map<String, Object> params = new HashMap<>();
        params.put("crew_group_changed", crewGroupChanged);
        params.put("crew_group_name", crewGroupName);
        sendEvent("Crew_group_selected", params);
    }

    public static void trackPaymentMethodChanged(boolean paymentMethodChanged, boolean paymentMethodHaveOrder) {
        Map<String, Object> params = new HashMap<>();
        params.put("payment_method_changed", paymentMethodChanged);
        params.put("payment_method_have_order", paymentMethodHaveOrder);
        sendEvent("OrderDetails_Payment_Method_Changed", params);
    }

    public static void trackOrderDetailsStopsChanged() {
        sendSimpleEvent("OrderDetails_Stops_Changed");
    }

    /**
     * This shares the order_state key with trackOrderStateChanged, so both events can be compared
     * by state.
     */
    public static void trackOrderCanceled(String orderState) {
        Map<String, Object> params = new HashMap<>();
        params.put("order_state", orderState);
        sendEvent("OrderProcessing_Order_Canceled", params);
    }

    /**
     * Unlike trackAddressSource, this sends no entrance_set parameter.
     */
    public static void trackAddressDestination(String type, String obtainedFrom) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("obtained_from", obtainedFrom);
        sendEvent("Address_Destination", params);
    }

    public static void trackOrderDetailsTimeChanged() {
        sendSimpleEvent("OrderDetails_Time_Changed");
    }

    public static void trackSetCrewClicked(String action) {
        Map<String, Object> params = new HashMap<>();
        params.put("action", action);
        sendEvent("Set_Crew_Clicked", params);
    }

    public static void trackCrewGroupOpened() {
        sendSimpleEvent("Crew_group_opened");
    }

    public static void trackRateAppDialog(String action) {
        Map<String, Object> params = new HashMap<>();
        params.put("action", action);
        sendEvent("Rate_App_Dialog", params);
    }

    public static void trackOrderDetailsRequirementsChanged() {
        sendSimpleEvent("OrderDetails_Requirements_Changed");
    }

    public static void trackShareReferralCode(String action) {
        Map<String, Object> params = new HashMap<>();
        params.put("action", action);
        sendEvent("Share_Referral_Code", params);
    }

    public static void trackCrewSelectionCrewSelect() {
        sendSimpleEvent("CrewSelection_Crew_Select");
    }

    /**
     * The map from getCommonParams goes to the SDK without a copy. After setSessionInfo it is the
     * session's own stored map; before that it is a fresh placeholder map.
     */
    @SuppressWarnings("ConstantConditions")
    private static void sendSimpleEvent(String eventName) {
        if (AnalyticsSession.getInstance().isEnabled()) {
            YandexMetrica.reportEvent(eventName, AnalyticsSession.getInstance().getCommonParams());
        }
    }

    public static void trackCrewSelectInList() {
        sendSimpleEvent("CrewSelection_Crew_Select_InList");
    }

    public static void trackCrewAutoselect() {
        sendSimpleEvent("CrewSelection_Crew_Autoselect");
    }

    public static void trackOrderAborted() {
        sendSimpleEvent("OrderProcessing_Order_Aborted");
    }

    /**
     * Like the other list actions, this sends no driver identifier, only the common parameters.
     */
    public static void trackBlackListAdd() {
        sendSimpleEvent("Add_Driver_To_Black_List");
    }

    public static void trackFavoriteListAdd() {
        sendSimpleEvent("Add_Driver_To_Favorite_List");
    }

    public static void trackPaymentDistributeShown() {
        sendSimpleEvent("Payment_Distribute_Show");
    }

    public static void trackPaymentMethodShown() {
        sendSimpleEvent("Payment_Method_Show");
    }

    public static void trackMenuHistoryOpened() {
        sendSimpleEvent("Menu_History_Open");
    }

    public static void trackMenuBalanceInfoOpened() {
        sendSimpleEvent("Menu_BalanceInfo_Open");
    }

    public static void trackMenuNewsOpened() {
        sendSimpleEvent("Menu_News_Open");
    }

    public static void trackMenuCityVtmSelectionOpened() {
        sendSimpleEvent("Menu_CityVTMSelection_Open");
    }

    public static void trackMenuLanguageSelectionOpened() {
        sendSimpleEvent("Menu_LanguageSelection_Open");
    }

    public static void trackMenuReferralCodeOpened() {
        sendSimpleEvent("Menu_My_Referral_Code_Open");
    }

    public static void trackMenuAboutCompanyOpened() {
        sendSimpleEvent("Menu_AboutCompany_Open");
    }

    public static void trackMenuTariffsOpened() {
        sendSimpleEvent("Menu_Tariffs_Open");
    }

    public static void trackMenuGuideOpened() {
        sendSimpleEvent("Menu_Guide_Open");
    }

    public static void trackMenuInputReferralCodeOpened() {
        sendSimpleEvent("Menu_Input_Referral_Code_Open");
    }

    public static void trackMyReferralCodeShown() {
        sendSimpleEvent("My_Referral_Code_Show");
    }

    public static void trackDiscountShown() {
        sendSimpleEvent("Discount_Show");
    }

    /**
     * This is the last of the parameterless events; each one differs from the others only in the
     * event name string.
     */
    public static void trackClientIsComingClicked() {
        sendSimpleEvent("Client_Is_Coming_Clicked");
    }
}
