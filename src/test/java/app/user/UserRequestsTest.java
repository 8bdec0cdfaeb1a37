/*
 * Checks how LoginRequest and VerifyCodeRequest build a request from a base URL and a
 * RequestParams client. The fixed client gives each field a distinct value, so each parameter name
 * can be matched to its source field. The pkey signature is the hash of the request's own values
 * plus the request time plus SIGN. parseResponse turns a JSON reply into ContentValues.
 */
package app.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;

import com.belbeza.okhttp.RequestParams;

import crypto.Crypto;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserRequestsTest {

    /**
     * Suffix appended to every signed string before hashing.
     */
    static final String SIGN = "primaryclass-sign";

    /**
     * The fields map to: key as deviceID, value as appVersion, remark as appVersionCode, extra as
     * packageName, title as appkey, type as random.
     */
    static RequestParams client() {
        RequestParams p = new RequestParams();
        p.key = "device-1";
        p.value = "5.9.2";
        p.title = "app-key";
        p.type = "rnd";
        p.remark = "180";
        p.extra = "com.mibevel.PrimaryClassPhone";
        return p;
    }

    @Test
    public void loginSignsUserPasswordAndTimeAndSendsClientFields() {
        LoginRequest request = new LoginRequest("http://h", client(), "13800000000", "pw", "42");
        assertEquals("http://h/user2/Login", request.getUrl());
        Map<String, String> m = request.getParams();
        // The login signature covers mobile, password and time, in that order, then SIGN.
        assertEquals(Crypto.hash("13800000000" + "pw" + m.get("time") + SIGN), m.get("pkey"));
        assertEquals("device-1", m.get("deviceID"));
        assertEquals("pw", m.get("passwd"));
        assertEquals("42", m.get("code"));
        assertEquals("5.9.2", m.get("appVersion"));
        assertEquals("180", m.get("appVersionCode"));
        assertEquals("com.mibevel.PrimaryClassPhone", m.get("packageName"));
        assertEquals("app-key", m.get("appkey"));
        assertEquals("rnd", m.get("random"));
        // Without a client there are no parameters at all: getParams returns null.
        assertNull(new LoginRequest("http://h", null, "u", "p", "c").getParams());

        // A field missing from the reply, such as sid, comes back as an empty string. An empty
        // body or one that is not JSON gives null.
        ContentValues v = request.parseResponse("{\"code\":\"200\",\"uid\":\"7\",\"nickname\":\"Tom\"}");
        assertEquals("200", v.get("code"));
        assertEquals("7", v.get("uid"));
        assertEquals("Tom", v.get("nickname"));
        assertEquals("", v.get("sid"));
        assertNull(request.parseResponse(""));
        assertNull(request.parseResponse("not json"));
    }

    @Test
    public void verifyCodeUrlCarriesSignedQueryAndTypeOnlyWhenGiven() {
        Uri url = Uri.parse(new VerifyCodeRequest("http://h", client(), "13800000000", "login").getUrl());
        assertEquals("/user2/GetVerifyCode", url.getPath());
        assertEquals("login", url.getQueryParameter("type"));
        assertEquals("13800000000", url.getQueryParameter("mobile"));
        assertEquals(Crypto.hash("13800000000" + url.getQueryParameter("time") + SIGN),
                url.getQueryParameter("pkey"));
        assertEquals("app-key", url.getQueryParameter("appkey"));

        // An empty type leaves the type parameter out, but the URL is still signed.
        Uri noType = Uri.parse(new VerifyCodeRequest("http://h", client(), "1", "").getUrl());
        assertFalse(noType.getQueryParameterNames().contains("type"));
        assertTrue(noType.getQueryParameterNames().contains("pkey"));
    }
}
