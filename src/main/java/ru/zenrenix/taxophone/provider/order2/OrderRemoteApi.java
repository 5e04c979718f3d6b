/*
 * Sends order lifecycle requests to the remote API: create, update, cancel, notify driver and
 * connect with driver. Request bodies are built from the given draft or order together with state
 * held by singletons (AppSettings, OrderProvider, AccelerationRepository, PaymentManager,
 * OrderRepository). The stored phone value is used as the token. Each reply is judged by its
 * numeric "code" field, where 0 means success. Failures are reported differently by method:
 * createOrder returns a response with code -1, updateOrder returns false, and the others throw
 * IOException, or OrderRequestException when a driver connection is refused.
 */
package ru.zenrenix.taxophone.provider.order2;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.acceleration.AccelerationRepository;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.cancel.model.CancelReason;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewType;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.provider.order3.OrderDraft;
import ru.zenrenix.taxophone.provider.order3.OrderRequirements;
import ru.zenrenix.taxophone.provider.order.draft.request.OrderRequest;
import ru.zenrenix.taxophone.provider.order.draft.request.OrderResponse;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment.model.OrderState;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.provider.settings.model.PartnerInfo;
import ru.zenrenix.taxophone.provider.settings.model.ReferralData;

public class OrderRemoteApi {

	/**
	 * Builds a body holding only order_id, shared by notifyDriver and connectWithDriver. Building
	 * a JsonObject by hand cannot fail on syntax, so the result is not expected to be null.
	 */
	private JsonObject buildOrderIdBody(long orderId) {
		JsonObject body = null;
		try {
			body = new JsonObject();
			body.addProperty("order_id", orderId);
		} catch (JsonSyntaxException e) {
			ErrorLogger.getInstance().log(e);
		}
		return body;
	}

	/**
	 * The fill chain runs account, then tariff, then payment method, then payment info, and each
	 * later step overwrites fields set earlier. For example, fillPaymentInfo's crew group, crew id
	 * and partner id replace the values from fillTariffInfo and fillAccountInfo. If parsing fails
	 * the method returns null, and createOrder still sends that null body.
	 */
	private JsonObject buildCreateOrderBody(OrderDraft order) {
		ensureRoutePoints(order);
		OrderRequest orderRequest = fillPaymentInfo(fillPaymentMethod(fillTariffInfo(order, fillAccountInfo(new OrderRequest(order)))));
		String orderRequestJson = new Gson().toJson(orderRequest);
		JsonObject body = null;
		try {
			body = (JsonObject) new JsonParser().parse(orderRequestJson);
		} catch (JsonParseException e) {
			ErrorLogger.getInstance().log(e);
		}
		return body;
	}

	/**
	 * The referral and promo codes are always copied. When both a partner and referral data exist,
	 * the referral's partner id and internal code win because they are applied second.
	 */
	private OrderRequest fillAccountInfo(OrderRequest orderRequest) {
		orderRequest.setReferralCode(AppSettings.getInstance().getReferralCode());
		orderRequest.setPromoCode(AppSettings.getInstance().getPromoCode());
		if (AppSettings.getInstance().hasPartner()) {
			PartnerInfo partnerInfo = AppSettings.getInstance().getPartner();
			orderRequest.setPartnerId(partnerInfo.getPartnerId());
			orderRequest.setPartnerInternalCode(partnerInfo.getInternalCode());
		}
		if (AppSettings.getInstance().hasReferral()) {
			ReferralData referralData = AppSettings.getInstance().getReferralData();
			orderRequest.setPartnerId(referralData.getPartnerId());
			orderRequest.setPartnerInternalCode(referralData.getInternalCode());
		}
		return orderRequest;
	}

	/**
	 * The crew group and requirement ids come from the currently selected crew type, if one is
	 * selected. For the crew id, a preorder sends 0 and a regular order sends its tariff id, for
	 * example 5. With no tariff, the crew id is left unset.
	 */
	private OrderRequest fillTariffInfo(OrderDraft order, OrderRequest orderRequest) {
		CrewType crewType = OrderProvider.getInstance().getCrewType();
		if (crewType != null) {
			orderRequest.setCrewGroup(crewType.getId());
			orderRequest.setRequirementIds(AccelerationRepository.getInstance().getRequirementIds(crewType));
		}

		int crewId;
		if(order.isPreorder()) {
			crewId = 0;
		} else if(order.getTariff() != null) {
			crewId = order.getTariff().getId();
		} else {
			return orderRequest;
		}
		orderRequest.setCrewId(crewId);
		return orderRequest;
	}

	/**
	 * Rejects a null request, an order id of -1, and a null or empty requirement list. The
	 * IOException propagates out of updateOrder before any network call is made.
	 */
	private void validateUpdateRequest(OrderRequirements orderForUpdatingRequest) throws IOException {
		if (orderForUpdatingRequest == null) {
			throw new IOException("Параметры запроса update_order не корректны: " +
					"Объект orderForUpdatingRequest не может null");
		} else if (orderForUpdatingRequest.getOrderId() == -1) {
			throw new IOException("Параметры запроса update_order не корректны: " +
					"orderId не может быть равным -1");
		} else if (orderForUpdatingRequest.getRequirementList() == null
				|| orderForUpdatingRequest.getRequirementList().isEmpty()) {
			throw new IOException("Параметры запроса update_order не корректны: " +
					"список требований к заказу не может быть пустым");
		}
	}

	/**
	 * The body comes from OrderRepository's stored order statuses rather than from a parameter, so
	 * those statuses must be set before updateOrder is called.
	 */
	private JsonObject buildUpdateOrderBody() throws IOException {
		OrderRequirements orderForUpdatingRequest = OrderRepository.getInstance().getOrderStatuses();
		validateUpdateRequest(orderForUpdatingRequest);

		String orderRequestJson = new Gson().toJson(orderForUpdatingRequest);
		JsonObject body = null;
		try {
			body = (JsonObject) new JsonParser().parse(orderRequestJson);
		} catch (JsonParseException e) {
			ErrorLogger.getInstance().log(e);
		}
		return body;
	}

	/**
	 * A shared link is sent as the phone to dial only when it is non-empty and AuthProvider
	 * accepts it as a valid code. Otherwise the field is left untouched.
	 */
	private OrderRequest fillPaymentMethod(OrderRequest orderRequest) {
		String sharedLink = OrderRepository.getInstance().getSharedLink();
		if (!TextUtils.isEmpty(sharedLink) && AuthProvider.getInstance().isValidCode(sharedLink)) {
			orderRequest.setPhoneToDial(sharedLink);
		}
		return orderRequest;
	}

	/**
	 * A null draft is ignored. When the draft has no addresses, an AddressDraft with an empty
	 * address and source "map" is added to OrderRepository.
	 */
	private void ensureRoutePoints(OrderDraft order) {
		if (order == null)
			return;
		List<AddressDraft> addresses = order.getAddresses();
		if (addresses == null || addresses.size() == 0) {
			Address address = new Address("");
			AddressDraft id = new AddressDraft(address, "map");
			OrderRepository.getInstance().addOrder(id);
		}
	}

	/**
	 * Cashless is true if either cashless or the cashless account is selected. The bank card flag
	 * is true only when the payment method equals OrderState.CARD. Auto payment is attached only
	 * when e-commerce is available and a linked card id is present, using PaymentManager's
	 * currency.
	 */
	private OrderRequest fillPaymentInfo(OrderRequest request) {
		request.setCrewGroup(PaymentManager.getInstance().getPaymentInfo().getCrewGroup());
		request.setCrewId(PaymentManager.getInstance().getPaymentInfo().getCrewId());
		request.setPartnerId(PaymentManager.getInstance().getPaymentInfo().getPartnerId());
		request.setCashless(PaymentManager.getInstance().getPaymentInfo().isCashlessSelected()
				|| PaymentManager.getInstance().getPaymentInfo().isCashlessAccountSelected());
		request.setClientUseBonus(PaymentManager.getInstance().getPaymentInfo().isBonusSelected());
		request.setClientUseBankCard(OrderState.CARD.equals(PaymentManager.getInstance().getPaymentInfo().getPaymentMethod()));

		String linkedCardId = PaymentManager.getInstance().getPaymentInfo().getCardId();
		if (PaymentManager.getInstance().isEcommerceAvailable() && !TextUtils.isEmpty(linkedCardId)) {
			String currency = PaymentManager.getInstance().getCurrency();
			request.setAutoPayment(new OrderRequest.AutoPayment(linkedCardId, currency));
		}
		return request;
	}

	/**
	 * A positive reason id takes precedence and drops the comment. For example, id 3 with a
	 * comment sends only order_cancel_reason_id 3. A comment is sent as client_comment only when
	 * the id is 0 or less, and a null reason sends order_id alone.
	 */
	private JsonObject buildCancelOrderBody(Order order) {
		JsonObject body = null;
		try {
			body = new JsonObject();
			CancelReason cancelReason = order.getCancelReason();
			body.addProperty("order_id", order.getId());
			if (cancelReason != null) {
				if (cancelReason.getId() > 0) {
					body.addProperty("order_cancel_reason_id", cancelReason.getId());
				} else if (!TextUtils.isEmpty(cancelReason.getComment())) {
					body.addProperty("client_comment", cancelReason.getComment());
				}
			}
		} catch (JsonSyntaxException e) {
			ErrorLogger.getInstance().log(e);
		}
		return body;
	}

	/**
	 * The token is not checked here. Validation errors propagate as IOException. A missing body or
	 * a malformed code is logged and returns false, while a non-zero code returns false without
	 * logging.
	 */
	public Boolean updateOrder() throws JsonParseException, IllegalStateException, IOException {
		String token = AuthProvider.getInstance().getStoredPhone();
		JsonObject body = buildUpdateOrderBody();
		Response<JsonObject> response = ZenreNixApi.getInstance().updateOrder(token, body);
		if (response != null && response.body() != null) {
			JsonObject responseBody = response.body();
			try {
				int code = responseBody.get("code").getAsInt();
				return code == 0;
			} catch (JsonParseException | IllegalStateException e) {
				ErrorLogger.getInstance().log(e);
			}
		}
		ErrorLogger.getInstance().log(OrderRemoteApi.class, "Не удалось выполнить метод обновления заказа, response или response.body null");
		return false;
	}

	/**
	 * The token is supplied by the caller. On a null response, a null body or a syntax error, this
	 * returns an OrderResponse with code -1, so callers must check the code instead of catching an
	 * exception.
	 */
	public OrderResponse createOrder(String token, OrderDraft order) throws JsonParseException, IllegalStateException {
		JsonObject body = buildCreateOrderBody(order);
		Response<JsonObject> response = ZenreNixApi.getInstance().createOrder(token, body);
		if (response != null && response.body() != null) {

			JsonObject decoded = response.body();
			try {
				GsonBuilder builder = new GsonBuilder();
				// Final, transient and static fields of OrderResponse are skipped during
				// deserialization.
				builder.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
				return builder.create().fromJson(decoded, OrderResponse.class);
			} catch (com.google.gson.JsonSyntaxException e) {
				e.printStackTrace();
			}

		}
		ErrorLogger.getInstance().log(OrderRemoteApi.class, "Не удалось выполнить метод создания заказа, response или response.body null");
		OrderResponse orderResponse = new OrderResponse();
		orderResponse.setCode(-1);
		return orderResponse;
	}

	/**
	 * The method succeeds only by returning normally after code 0. A non-zero code throws
	 * IOException directly, because the catch below handles only parse and state errors. A missing
	 * token, an empty response or a malformed reply reaches the final IOException.
	 */
	public void cancelOrder(Order order) throws IOException {
		String token = AuthProvider.getInstance().getStoredPhone();
		if (token != null && !token.isEmpty()) {
			JsonObject body = buildCancelOrderBody(order);
			Response<JsonObject> response = ZenreNixApi.getInstance().cancelOrder(token, body);
			if (response != null && response.body() != null) {
				JsonObject responseBody = response.body();
				try {
					int code = responseBody.get("code").getAsInt();
					if (code != 0) {
						throw new IOException();
					}
					return;
				} catch (JsonParseException | IllegalStateException e) {
					ErrorLogger.getInstance().log(e);
				}
			} else {
				ErrorLogger.getInstance().log(OrderHistoryLoader.class, "Не удается выполнить метод отмены заказа, response или response.body null");
			}
		} else {
			ErrorLogger.getInstance().log(OrderHistoryLoader.class, "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
		}
		throw new IOException();
	}


	/**
	 * Follows the same flow as cancelOrder, but sends a body holding only order_id.
	 */
	public void notifyDriver(Order order) throws IOException {
		String token = AuthProvider.getInstance().getStoredPhone();
		if (token != null && !token.isEmpty()) {
			JsonObject body = buildOrderIdBody(order.getId());
			Response<JsonObject> response = ZenreNixApi.getInstance().notifyDriver(token, body);
			if (response != null && response.body() != null) {
				JsonObject responseBody = response.body();
				try {
					int code = responseBody.get("code").getAsInt();
					if (code != 0) {
						throw new IOException();
					}
					return;
				} catch (JsonParseException | IllegalStateException e) {
					ErrorLogger.getInstance().log(e);
				}
			} else {
				ErrorLogger.getInstance().log(OrderHistoryLoader.class, "Не удается выполнить запрос оповещения водителя, response или response.body null");
			}
		} else {
			ErrorLogger.getInstance().log(OrderHistoryLoader.class, "Не удается выполнить запрос оповещения водителя, отсутсвуют необходимые параметры");
		}
		throw new IOException();
	}

	/**
	 * Unlike cancelOrder and notifyDriver, a non-zero code throws the unchecked
	 * OrderRequestException. This lets callers tell a refused connection apart from a missing
	 * token or a bad reply, which still throw IOException.
	 */
	public void connectWithDriver(Order currentOrder) throws IOException, OrderRequestException {
		String token = AuthProvider.getInstance().getStoredPhone();
		if (token != null && !token.isEmpty()) {
			JsonObject body = buildOrderIdBody(currentOrder.getId());
			Response<JsonObject> response = ZenreNixApi.getInstance().connectWithDriver(token, body);
			if (response != null && response.body() != null) {
				JsonObject responseBody = response.body();
				try {
					int code = responseBody.get("code").getAsInt();
					if (code != 0) {
						throw new OrderRequestException();
					}
					return;
				} catch (JsonParseException | IllegalStateException e) {
					ErrorLogger.getInstance().log(e);
				}
			} else {
				ErrorLogger.getInstance().log(OrderHistoryLoader.class, "Не удается выполнить запрос соеденения с водителем, response или response.body null");
			}
		} else {
			ErrorLogger.getInstance().log(OrderHistoryLoader.class, "Не удается выполнить запрос соеденения с водителем, отсутсвуют необходимые параметры");
		}
		throw new IOException();
	}

	/**
	 * Unchecked exception with no message, thrown when the server rejects a connectWithDriver
	 * request.
	 */
	public static class OrderRequestException extends RuntimeException {
		static final long serialVersionUID = 1L;
	}
}
