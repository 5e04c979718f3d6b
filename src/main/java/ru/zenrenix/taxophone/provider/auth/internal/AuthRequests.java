/*
 * Performs the auth calls through ZenreNixApi and reduces each JSON reply to its integer "code"
 * field. The Boolean methods return true only for code 0. The Integer methods return the code, or
 * 100 when the response is null, unsuccessful or has no body. On code 0 they also save the auth
 * token, login and password and call AuthProvider.emitStatus. Code 117 throws
 * SessionExpiredException, which is unchecked and not among the caught exception types, so it
 * escapes to the Rx chain. JsonParseException and IllegalStateException are logged and give false
 * or 100.
 */
package ru.zenrenix.taxophone.provider.auth.internal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.auth.internal.storage.AuthPreferences;
import ru.zenrenix.taxophone.provider.auth.internal.storage.AuthStatus;
import ru.zenrenix.taxophone.provider.session.SyncManager;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;

public class AuthRequests {

    // публичные методы
    public Boolean authorizeByCode(String login) {
        // The value called stored phone is the saved auth token, and it is sent along with the
        // user agent and the login.
        String authToken = AuthProvider.getInstance().getStoredPhone();
        String userAgent = SyncManager.getInstance().getUserAgent();
        Response<JsonObject> response = ZenreNixApi.getInstance().checkAuthorization(authToken, userAgent, login);
        return parseResponse(response);
    }

    public Boolean authorizeByPassword(String login, String password) {
        Response<JsonObject> response = ZenreNixApi.getInstance().loginByPassword(password, login);
        return parseResponse(response);
    }

    public Integer registerAccount(String phone, String password, String firstName, String lastName, boolean isNewUser) {
        String userAgent = SyncManager.getInstance().getUserAgent();
        Response<JsonObject> response = ZenreNixApi.getInstance().register(userAgent, phone, firstName, lastName, isNewUser);
        // clearToken is false here, so a failed registration keeps any saved token, while a failed
        // requestCodeViaApi erases it.
        return parseCodeResponse(response, phone, password, false);
    }

    public Integer requestCodeViaApi(String phone, String password, String code, boolean isAuth) {
        String userAgent = SyncManager.getInstance().getUserAgent();
        // The API parameter named login carries whether the app was started before, sent as the
        // string "true" or "false".
        String login = String.valueOf(AuthStatus.wasStartedBefore());
        Response<JsonObject> response = ZenreNixApi.getInstance().requestCode(userAgent, phone, password, login, code, isAuth);
        return parseCodeResponse(response, phone, password, true);
    }


    // приватные методы
    private Boolean parseResponse(Response<JsonObject> response) throws ResendTimer.SessionExpiredException {
        if (response != null && response.isSuccessful()) {
            JsonObject jso = response.body();
            try {
                if (jso != null) {
                    int c = jso.get("code").getAsInt();
                    checkErrorCode(c);
                    return c == 0;
                }
            } catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().logException(e);
            }
        }
        return false;
    }

    private Integer parseCodeResponse(Response<JsonObject> response, String phone, String password, boolean clearToken) throws ResendTimer.SessionExpiredException {
        if (response != null && response.isSuccessful()) {
            JsonObject jso = response.body();
            try {
                if (jso != null) {
                    int c = jso.get("code").getAsInt();
                    checkErrorCode(c);

                    if (c == 0) {
                        // The token is read from data.auth_token and stored before login and
                        // password. emitStatus then completes the status subject so observers see
                        // the new state.
                        String authToken = jso.get("data").getAsJsonObject().get("auth_token").getAsString();
                        AuthPreferences.setAuthToken(authToken);
                        AuthPreferences.setLogin(phone);
                        AuthPreferences.setPassword(password);
                        AuthProvider.getInstance().emitStatus();
                    } else if (clearToken) {
                        AuthPreferences.setAuthToken("");
                    }

                    return c;
                } else {
                    return 100;
                }
            } catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().logException(e);
            }
        }
        return 100;
    }

    private void checkErrorCode(int code) throws ResendTimer.SessionExpiredException {
        // Code 117 is thrown instead of returned, so callers see an error rather than a result
        // code.
        if (code == 117) {
            throw new ResendTimer.SessionExpiredException();
        }
    }

}
