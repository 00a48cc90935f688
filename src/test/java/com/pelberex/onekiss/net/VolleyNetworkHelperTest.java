/*
 * Posts through VolleyNetworkHelper.doPostResultString and reduces each of its four callbacks to a
 * string, so each test compares a single value per outcome. It checks success, a logged-out code,
 * an ordinary error code and a non-JSON body, along with the toast each one shows and, for logout,
 * the clearing of the stored account.
 */
package com.pelberex.onekiss.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelberex.onekiss.AppTestBase;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import backend.BackendState;

/** doPostResultString against the backend stand-in: each CODE branch and a reply that is not JSON. */
public class VolleyNetworkHelperTest extends AppTestBase {

	private final Context app = RuntimeEnvironment.getApplication();

	/** Posts and waits for the callback; returns "succ:RESULT", "error:CODE:MSG", "logout" or "net". */
	private String post(String url, String... kv) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		// kv holds key and value pairs in turn; an odd count makes kv[i + 1] throw.
		for (int i = 0; i < kv.length; i += 2) {
			params.put(kv[i], kv[i + 1]);
		}
		final String[] got = new String[1];
		// The reply arrives asynchronously, and the one-element array lets the anonymous callback
		// hand its result back to this method, which then polls it.
		VolleyNetworkHelper.doPostResultString(app, url, params, null, new VolleyNetworkHelper.PostResponseCallBack() {
			public void SuccResponse(String res) {
				got[0] = "succ:" + res;
			}

			public void ErrorResponse(String code, String msg) {
				got[0] = "error:" + code + ":" + msg;
			}

			public void LogoutResponse() {
				got[0] = "logout";
			}

			public void NetErrorResponse() {
				got[0] = "net";
			}
		}, false);
		waitFor(() -> got[0] != null);
		return got[0];
	}

	@Test
	public void successHandsOverTheResult() throws Exception {
		String got = post(ServiceUrlConstant.CHECK_VERSION_URL, "appChannel", "7");
		assertTrue(got, got.startsWith("succ:{\"APP_VERSION\":\"1.0\""));
	}

	@Test
	public void aLoggedOutCodeClearsTheStoredAccount() throws Exception {
		SharePreferenceManager.instance().saveAccount(app, BackendState.DEMO_PHONE);
		SharePreferenceManager.instance().saveUserId(app, BackendState.user(BackendState.DEMO_PHONE).userId);
		SharePreferenceManager.instance().saveToken(app, "EXPIRED");
		// An expired token on the user-info call takes the logout branch, which shows a toast and
		// empties the stored account, token and user id.
		assertEquals("logout", post(ServiceUrlConstant.USER_INFO, "userId", "10001", "token", "EXPIRED"));
		assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals("", SharePreferenceManager.instance().getAccount(app));
		assertEquals("", SharePreferenceManager.instance().getToken(app));
		assertEquals("", SharePreferenceManager.instance().getUserId(app));
	}

	@Test
	public void anErrorCodeShowsItsMessage() throws Exception {
		// A wrong password gets code 1001, which is passed on with its message and shown as a
		// toast.
		assertEquals("error:1001:账号或密码错误", post(ServiceUrlConstant.LOGIN_URL, "accId", BackendState.DEMO_PHONE,
				"password", "BAD", "simCardSeq", BackendState.DEMO_ICCID));
		assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aReplyThatIsNotJsonIsADataError() throws Exception {
		// A local server on a free port answers 200 with HTML, so the failure lies in reading the
		// reply, not in the network.
		HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		html.createContext("/", ex -> {
			byte[] body = "<html>502 Bad Gateway</html>".getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		html.start();
		try {
			String msg = app.getString(R.string.data_exception);
			// An unreadable body is reported through ErrorResponse as code 999 with the
			// data_exception string, not through NetErrorResponse.
			assertEquals("error:999:" + msg, post("http://127.0.0.1:" + html.getAddress().getPort() + "/trans/app/login"));
			assertEquals(msg, ShadowToast.getTextOfLatestToast());
		} finally {
			// Stopping the server in finally keeps a failed assertion from leaving it listening.
			html.stop(0);
		}
	}
}
