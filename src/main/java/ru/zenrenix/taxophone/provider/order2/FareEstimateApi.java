/*
 * Requests a preliminary trip cost from the remote API. The tariff request is serialized with Gson
 * into a JSON tree and sent with the stored phone value as the token. A reply whose "code" is 0
 * becomes a TariffInfo, which is also stored in OrderRepository. Every other outcome ends in an
 * IOException with no message.
 */
package ru.zenrenix.taxophone.provider.order2;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.tariff.TariffRequest;
import ru.zenrenix.taxophone.provider.order.model.tariff.TariffInfo;

public class FareEstimateApi {

	/**
	 * A missing key makes data.get return null, so the getAs call throws NullPointerException,
	 * which estimateCost catches. The result is stored in OrderRepository before it is returned,
	 * so a successful estimate always updates the shared order info.
	 */
	private static TariffInfo parseTariffResult(JsonObject data) throws ClassCastException, IllegalStateException {
		TariffInfo tariffInfo = new TariffInfo(
				data.get("tariff_kind").getAsString(),
				data.get("tariff_comment").getAsString(),
				data.get("cost").getAsDouble()
		);
		OrderRepository.getInstance().setOrderInfo(tariffInfo);
		return tariffInfo;
	}

	public static TariffInfo estimateCost(TariffRequest request) throws IOException {
		String token = AuthProvider.getInstance().getStoredPhone();
		JsonObject body = null;
		try {
			// The request is turned into a Gson tree so it can be passed as the JsonObject body
			// the API call expects.
			String toJson = new Gson().toJson(request);
			body = (JsonObject) new JsonParser().parse(toJson);
		} catch (JsonParseException | IllegalStateException e) {
			ErrorLogger.getInstance().log(e);
		}
		// A missing token and a failed body conversion are logged with the same message and cause
		// the same bare IOException, so callers cannot tell them apart.
		if (TextUtils.isEmpty(token) || body == null) {
			ErrorLogger.getInstance().log(FareEstimateApi.class, "расчет предварительной стоимости", "невозможно произвести расчет стоимости, нет необходимых параметров");
			throw new IOException();
		}

		Response<JsonObject> response = ZenreNixApi.getInstance().estimateFare(token, body);
		try {
			JsonObject responseBody = response.body();
			if (responseBody == null) {
				throw new IOException();
			}
			// Only code 0 is a success. Any other code, or a malformed reply caught below, falls
			// through to the final throw.
			int code = responseBody.get("code").getAsInt();
			if (code == 0) {
				return parseTariffResult(responseBody.get("data").getAsJsonObject());
			}
		} catch (JsonParseException | IllegalStateException | NullPointerException | ClassCastException e) {
			ErrorLogger.getInstance().log(e);
		}

		throw new IOException();
	}
}
