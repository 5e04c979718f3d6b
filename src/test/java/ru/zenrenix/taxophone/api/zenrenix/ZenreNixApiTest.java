package ru.zenrenix.taxophone.api.zenrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.AppStart;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.auth.internal.AuthRequests;
import ru.zenrenix.taxophone.provider.session.SyncManager;
import ru.zenrenix.taxophone.stub.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class ZenreNixApiTest {

    @Test
    public void codeSentThenCheckedGivesATokenAndAWrongCodeTheErrorCode() throws Exception {
        AppStart.toMain();
        AuthRequests requests = new AuthRequests();
        String phone = "+79005550011";
        assertTrue(requests.authorizeByPassword(phone, null));
        String code = BackendStub.lastSmsCode(phone);

        // The wrong code can never equal the real one: if the sent code happens to be "0000" the
        // guess is "1111", and otherwise it is "0000".
        assertEquals(Integer.valueOf(101), requests.requestCodeViaApi(phone, null, code.equals("0000") ? "1111" : "0000", false));
        assertFalse(AuthProvider.getInstance().hasPhone());

        assertEquals(Integer.valueOf(0), requests.requestCodeViaApi(phone, null, code, false));
        // After a successful check, the token is read back from AuthProvider's stored value. The
        // API call below then validates it together with the user agent and the phone's digits
        // without the plus sign.
        String token = AuthProvider.getInstance().getStoredPhone();
        assertFalse(TextUtils.isEmpty(token));
        ZenreNixApi api = ZenreNixApi.getInstance();
        String userAgent = SyncManager.getInstance().getUserAgent();
        assertEquals(0, code(api.checkAuthorization(token, userAgent, "79005550011").body()));
        // The code is spent once used; an unknown session is answered with 117.
        assertEquals(Integer.valueOf(102), requests.requestCodeViaApi(phone, null, code, false));
        assertEquals(117, code(api.getClientInfo("unknown").body()));
    }

    /**
     * Reads the numeric "code" member of a response body. If the member is absent, Gson's get
     * returns null and the call throws instead of giving a default.
     */
    private static int code(JsonObject body) {
        return body.get("code").getAsInt();
    }
}
