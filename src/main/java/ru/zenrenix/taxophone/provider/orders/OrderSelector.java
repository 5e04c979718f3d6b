/*
 * Copies a past Order back into the app's current order form so it can be placed again.
 * updateCurrentOrder and updateDiscounts both resolve the car class through findMatchingOrderItem,
 * so the options selected belong to the class that is set. resetOrderPreferences restores the
 * client profile, updateOrderRoute rebuilds the route in the same or reversed direction, and
 * refreshPaymentState and applyPaymentMethod adjust the payment choice. findMatchingOrderItem
 * reads the current client profile, so calling resetOrderPreferences first changes which classes
 * it accepts.
 */
package ru.zenrenix.taxophone.provider.orders;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.provider.address.AddressProvider;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewType;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewGroupList;
import ru.zenrenix.taxophone.provider.crewtype.model.EmptyOrderItem;
import ru.zenrenix.taxophone.provider.clienttype.ClientTypeProvider;
import ru.zenrenix.taxophone.provider.clienttype.model.ClientTypeState;
import ru.zenrenix.taxophone.provider.acceleration.AccelerationRepository;
import ru.zenrenix.taxophone.provider.requirements.model.Requirement;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.settings.OrderSettings;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.provider.order.model.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order3.OrderDraft;
import ru.zenrenix.taxophone.provider.order4.Order;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment.model.OrderState;
import ru.zenrenix.taxophone.provider.payment.model.PaymentMethod;
import ru.zenrenix.taxophone.view.view.model.AddressType;

public class OrderSelector {

    /**
     * Returns the car class to select, or an EmptyOrderItem only when the order has no class or no
     * class list is available. Example: order class 3 under a restricted profile allowing [1, 2]
     * matches nothing in the loop and falls back to the first listed class.
     */
    private CrewType findMatchingOrderItem(Order order) {
        CrewType result = new EmptyOrderItem();

        CrewType orderCarClass = order.getCarClass();

        if (orderCarClass == null) {
            return result;
        }

        int carClassId = orderCarClass.getId();
        ClientTypeState currentCrew = ClientTypeProvider.getInstance().getCurrentProfile();
        // A null current profile counts as unrestricted, with an empty allowed list.
        boolean allowClassChoice = currentCrew != null && currentCrew.hasCarClassRestrictions();
        List<Integer> allowedClassIds = currentCrew != null ? currentCrew.getCarClassIds() : new ArrayList<>();

        CrewGroupList crewTypes = OrderProvider.getInstance().getCarClassList();
        if (crewTypes == null) {
            return result;
        }

        List<CrewType> availableCrewTypes = Collections.unmodifiableList(crewTypes.getCarClasses());

        if (availableCrewTypes.isEmpty()) {
            return result;
        }

        for (CrewType availableCrewType : availableCrewTypes) {
            if (availableCrewType.getId().equals(carClassId)) {
                // Unrestricted: the first class with the order's id wins. Restricted: a match is
                // taken only if its id is allowed, and the loop keeps going, so the last allowed
                // match wins.
                if (!allowClassChoice) {
                    result = availableCrewType;
                    break;
                } else if (allowedClassIds.contains(carClassId)) {
                    result = availableCrewType;
                }
            }
        }

        // Nothing matched: fall back to the first available class
        if (result instanceof EmptyOrderItem && !availableCrewTypes.isEmpty()) {
            result = availableCrewTypes.get(0);
        }

        return result;
    }

    /**
     * Looks up the display name in the class-name map by id and casts the value to String.
     */
    public String getItemName(int carClassId) {
        return (String) OrderProvider.getInstance().getCarClassNames().get(carClassId);
    }

    public void updateCurrentOrder(Order order) {
        // The result may be EmptyOrderItem, which is then set as the current class as it is.
        CrewType carClass = findMatchingOrderItem(order);
        OrderProvider.getInstance().setCurrentCarClass(carClass);
    }

    /**
     * With directOrder the order's first address becomes the departure and its last the
     * destination; otherwise the route is reversed. Example, when every address passes its checks:
     * A, B, C reversed gives departure C and stops [B, A]; A, C reversed gives departure C and
     * last address A.
     */
    public void updateOrderRoute(Order order, boolean directOrder) {
        if (order == null) return;

        OrderRepository orderProvider = OrderRepository.getInstance();
        OrderDraft orderData = orderProvider.getOrderData();
        List<AddressDraft> stops = orderData.getAddresses();

        // The stops list is emptied or created first, so stops from an earlier route never remain,
        // even when the method returns early below.
        if (stops == null) {
            stops = new ArrayList<>();
            orderData.setAddresses(stops);
        } else {
            stops.clear();
        }

        AddressDraft newArrivalAddress;

        if (directOrder) {
            OrderAddress newDepartureOrderAddress = order.getFirstAddress();
            // Since a || !a && b equals a || b, the address passes when hasActiveSession() is true
            // or it has coordinates; its text must be non-empty either way.
            if (newDepartureOrderAddress != null &&
                    !TextUtils.isEmpty(newDepartureOrderAddress.getText()) &&
                    (hasActiveSession() || !hasActiveSession() && newDepartureOrderAddress.hasCoordinates())) {

                orderProvider.addOrder(new AddressDraft(newDepartureOrderAddress));

                AddressProvider addressProvider = AddressProvider.getInstance();
                addressProvider.setDataSource(AddressType.DEPARTURE);
            }

            List<OrderAddress> intermadiateAddresses = order.getIntermediateAddresses();
            if (!intermadiateAddresses.isEmpty()) {
                for (OrderAddress orderAddress : intermadiateAddresses) {
                    // Intermediate and final stops are checked against isRouteEnabled() instead of
                    // hasActiveSession().
                    if (orderAddress != null && !TextUtils.isEmpty(orderAddress.getText()) && (isRouteEnabled() || !isRouteEnabled() && orderAddress.hasCoordinates())) {
                        stops.add(new AddressDraft(orderAddress));
                    }
                }
            }

            OrderAddress newArrivalOrderAddress = order.getLastAddress();
            if (newArrivalOrderAddress != null && !TextUtils.isEmpty(newArrivalOrderAddress.getText()) && (isRouteEnabled() || !isRouteEnabled() && newArrivalOrderAddress.hasCoordinates())) {
                newArrivalOrderAddress.stripBracketSuffix();
                newArrivalAddress = new AddressDraft(newArrivalOrderAddress);
            } else {
                // A rejected destination ends the method with the departure and stops kept and the
                // last address untouched.
                return;
            }
            // The test is on the order's list, not on accepted stops, so with intermediates the
            // destination is appended to stops even if none was accepted, and setLastAddress is
            // skipped.
            if (!intermadiateAddresses.isEmpty()) {
                stops.add(newArrivalAddress);
                return;
            }
        } else {
            OrderAddress newArrivalOrderAddress = order.getLastAddress();
            if (newArrivalOrderAddress != null && !TextUtils.isEmpty(newArrivalOrderAddress.getText()) && (hasActiveSession() || !hasActiveSession() && newArrivalOrderAddress.hasCoordinates())) {
                newArrivalOrderAddress.stripBracketSuffix();

                orderProvider.addOrder(new AddressDraft(newArrivalOrderAddress));

                AddressProvider addressProvider = AddressProvider.getInstance();
                addressProvider.setDataSource(AddressType.DEPARTURE);
            }

            // Copied before reversing so the order's own list keeps its sequence.
            List<OrderAddress> intermadiateAddresses = new ArrayList<>(order.getIntermediateAddresses());
            if (!intermadiateAddresses.isEmpty()) {
                Collections.reverse(intermadiateAddresses);
                for (OrderAddress orderAddress : intermadiateAddresses) {
                    if (orderAddress != null && !TextUtils.isEmpty(orderAddress.getText()) && (isRouteEnabled() || !isRouteEnabled() && orderAddress.hasCoordinates())) {
                        stops.add(new AddressDraft(orderAddress));
                    }
                }
            }

            OrderAddress newDepartureOrderAddress = order.getFirstAddress();
            // Here the first address needs coordinates whatever the setting, and its entrance is
            // cleared once it becomes the destination.
            if (newDepartureOrderAddress != null && !TextUtils.isEmpty(newDepartureOrderAddress.getText()) && newDepartureOrderAddress.hasCoordinates() && (isRouteEnabled() || !isRouteEnabled() && newDepartureOrderAddress.hasCoordinates())) {
                newArrivalAddress = new AddressDraft(newDepartureOrderAddress);
                newArrivalAddress.setEntrance(null);
            } else {
                return;
            }
            if (!intermadiateAddresses.isEmpty()) {
                stops.add(newArrivalAddress);
                return;
            }
        }

        orderData.setLastAddress(newArrivalAddress);
    }

    /**
     * Reports the allow-unrecognized-required-addresses setting; updateOrderRoute uses it to
     * accept the departure address.
     */
    public boolean hasActiveSession() {
        return OrderSettings.isAllowUnrecognizedRequiredAddresses();
    }

    /**
     * Keeps the current profile when no matching profile is found.
     */
    public void resetOrderPreferences(Order order) {
        ClientTypeState newOrderPreferences = findOrderPreferences(order);
        if (newOrderPreferences != null) {
            ClientTypeProvider.getInstance().setCurrentProfile(newOrderPreferences);
        }
    }

    /**
     * When a destination is required the required-address setting applies, otherwise the
     * optional-address one.
     */
    public boolean isRouteEnabled() {
        return OrderSettings.isDestinationRequired() ? OrderSettings.isAllowUnrecognizedRequiredAddresses() : OrderSettings.isAllowUnrecognizedOptionalAddresses();
    }

    public ClientTypeState findOrderPreferences(Order order) {
        int clientTypeId;

        // Profile id 0 means none; a null order or id 0 gives null, and getDetails() must not
        // return null.
        if (order != null && (clientTypeId = order.getDetails().getClientProfileId()) != 0) {
            return ClientTypeProvider.getInstance().findProfile(clientTypeId);
        }

        return null;
    }

    /**
     * Only ever selects: options already selected or absent from the order are left as they are,
     * and a null or empty id list changes nothing.
     */
    public void updateDiscounts(Order order) {
        List<Integer> orderDiscountIds = order.getOptionIds();

        CrewType currentCrew = findMatchingOrderItem(order);

        List<Requirement> discountTypes = AccelerationRepository.getInstance().getOptions(currentCrew);

        if (orderDiscountIds != null && discountTypes != null && !orderDiscountIds.isEmpty()) {
            AccelerationRepository discountsProvider = AccelerationRepository.getInstance();
            for (Requirement discount : discountTypes) {
                // The (int) cast makes contains box an Integer, the type equals needs to match the
                // list's elements.
                if (discount != null && !discount.isSelected() && orderDiscountIds.contains((int) discount.getId())) {
                    discountsProvider.setSelected(discount, true);
                }
            }
        }
    }

    /**
     * Switches to bonuses only when the order used some and bonus payment is enabled; it never
     * switches them off. The order and its payment must be non-null.
     */
    public void refreshPaymentState(Order order) {
        PaymentManager paymentProvider = PaymentManager.getInstance();

        OrderState orderState = paymentProvider.getOrderState();

        boolean hasOrderMoney = order.getPayment().getBonusSum() > 0.0;
        boolean usePaymentRequest = paymentProvider.isBonusPaymentEnabled();
        if (hasOrderMoney && usePaymentRequest) {
            orderState.useBonuses();
        }
    }

    /**
     * Maps the order's payment type onto the current OrderState. When isPaymentTypeLocked() is
     * true, "card" and "cash" leave the state unchanged while the cashless types still apply;
     * unknown types change nothing.
     */
    public void applyPaymentMethod(Order order) {
        if (order == null) return;
        if (order.getPayment() == null) return;

        PaymentManager paymentProvider = PaymentManager.getInstance();
        OrderState orderState = paymentProvider.getOrderState();

        boolean changeCashPayment = PaymentManager.getInstance().isPaymentTypeLocked();
        PaymentMethod paymentDetail;
        switch (order.getPayment().getPaymentType()) {
            case "card":
                if (changeCashPayment) return;

                String paymentMethodId = order.getPayment().getCardId();
                paymentDetail = null;
                List<PaymentMethod> paymentDetails = PaymentManager.getInstance().getCards();

                for (PaymentMethod item : paymentDetails) {
                    if (item.getId().equals(paymentMethodId)) {
                        paymentDetail = item;
                        break;
                    }
                }

                // Falls back to the first saved card when the order's card is gone, and to cash
                // when there are no cards at all.
                if (paymentDetail == null && !paymentDetails.isEmpty()) {
                    paymentDetail = paymentDetails.get(0);
                }

                if (paymentDetail != null) {
                    orderState.selectCard(paymentDetail.getId());
                } else {
                    orderState.selectCash();
                }
                break;
            case "cashless_n_cash":
            case "cashless":
                // Cashless is chosen only with a positive balance; otherwise cash.
                if (paymentProvider.getCashlessBalance() > 0.0) {
                    orderState.selectCashless();
                } else {
                    orderState.selectCash();
                }
                break;
            case "cash":
                if (changeCashPayment) return;

                orderState.selectCash();
                break;
            default:
                break;
        }
    }
}
