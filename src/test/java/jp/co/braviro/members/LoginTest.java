/*
 * Tests registration, login and logout against the stub server. It covers the keys and cookies
 * stored after registering, session renewal, logout on the start page, and login by mail and
 * password or by stored keys. It also covers the failure paths where the server is down, the keys
 * are unknown or the account is disabled.
 */
package jp.co.braviro.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.webkit.CookieManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

public class LoginTest extends AppTestBase {
	private static final String MY_PAGE = "https://www.members.example/myPoint/mypage/viewMyPage";

	@Test
	public void newMemberRegistersThroughThePage() throws Exception {
		MainActivity activity = Host.launch().get();
		String id = register(activity);

		StubServer.Member member = StubServer.members.get(id);
		assertEquals(member.appKey1, CommonUtilities.getAppKey(brand()).getAppKey1());
		assertEquals(member.appKey2, CommonUtilities.getAppKey(brand()).getAppKey2());
		// The session cookie is set only for the https origin, and the http origin gets none.
		assertTrue(CookieManager.getInstance().getCookie("https://www.pointclub.example/myPoint").contains("t="));
		assertNull(CookieManager.getInstance().getCookie("http://www.pointclub.example/myPoint"));
		assertTrue(Host.url(activity).startsWith("javascript:java2JsRegistSuccess('https://www.pointclub.example/myPoint/staticpage/"));
		assertTrue(MyApplication.getInstance().isLoggedIn());
		// the session timer logs in again and renews the expiry from SESSION_TIMEOUT_IN_SECONDS
		for (int i = 0; i < 50 && brand().getLong("SESSION_EXPIRES", 0) == 0; i++) {
			// The loop polls at most 50 times, 100 ms apart, so the timer has about 5 s to store
			// an expiry.
			Thread.sleep(100);
			Host.idle();
		}
		assertTrue(brand().getLong("SESSION_EXPIRES", 0) > System.currentTimeMillis() + 1700 * 1000);

		// the start page logs the member out
		activity.webClient.onPageFinished(activity.webView, "https://www.members.example/t/0594/design/braviro/ap/template/agreement.html");
		// Logout clears the flag, the app keys, the member id and the stored expiry, which then
		// reads as the default -1.
		assertFalse(MyApplication.getInstance().isLoggedIn());
		assertNull(CommonUtilities.getAppKey(brand()));
		assertNull(CommonUtilities.getNetShopMemberId(brand()));
		assertEquals(-1, brand().getLong("SESSION_EXPIRES", -1));
	}

	@Test
	public void loginWithMailAndPasswordOrStoredKeys() throws Exception {
		ActivityController<MainActivity> first = Host.launch();
		MainActivity activity = first.get();
		js(activity, "authentication", "login", "taro@example.jp", "wrong");
		// A wrong password only calls the page's failure handler, and no keys are stored.
		assertEquals("javascript:loginForm.onFailure('入力されたログイン情報に誤りがあります。')", Host.url(activity));
		assertNull(CommonUtilities.getAppKey(brand()));

		js(activity, "authentication", "login", "taro@example.jp", "taro-pass");
		// Success loads the my-page and stores the keys of member 100002, and no cookie goes to
		// the http origin.
		assertTrue(Host.url(activity).startsWith(MY_PAGE));
		assertEquals(StubServer.members.get("100002").appKey1, CommonUtilities.getAppKey(brand()).getAppKey1());
		assertNull(CookieManager.getInstance().getCookie("http://www.members.example/myPoint"));

		// a restart logs in with the stored keys
		first.pause().stop().destroy();
		ActivityController<MainActivity> restarted = Host.launch();
		assertTrue(Host.url(restarted.get()).startsWith(MY_PAGE));
		// back from the background while the session still runs: no new login
		brand().edit().putLong("SESSION_EXPIRES", System.currentTimeMillis() + 60000).commit();
		int sessions = StubServer.sessions.size();
		restarted.pause().stop().restart().resume();
		Host.idle();
		// The session count is unchanged, so the return reused the running session.
		assertEquals(sessions, StubServer.sessions.size());
		restarted.pause().stop().destroy();

		// only a member id: its keys are fetched first
		CommonUtilities.removeAppKey(brand());
		CommonUtilities.registPreferences(brand(), "100002", "brand_pref", true);
		assertTrue(Host.url(Host.launch().get()).startsWith(MY_PAGE));

		// wrong stored keys get no session
		CommonUtilities.setAppKey(brand(), new AppKey("K1unknown", "unknown"));
		// When the stored keys are unknown, no page is loaded at all.
		assertNull(Host.url(Host.launch().get()));
	}

	@Test
	public void refusedRegistrationAndDisabledAccount() throws Exception {
		// a member id whose keys can't be fetched, and the login bridge with no keys: no spinner stays
		CommonUtilities.registPreferences(brand(), "999999", "brand_pref", true);
		ActivityController<MainActivity> controller = Host.launch();
		MainActivity activity = controller.get();
		assertFalse(spinning());
		js(activity, "authentication", "login");
		assertFalse(spinning());

		StubServer.stop();
		js(activity, "regist", "regist", "{\"nickname\":\"hanako\"}");
		// With the server down, regist hands the page's JSON back unchanged to java2JsRegistError,
		// and the member stays logged out.
		assertEquals("javascript:java2JsRegistError({\"nickname\":\"hanako\"});", Host.url(activity));
		assertFalse(MyApplication.getInstance().isLoggedIn());
		StubServer.start();

		// a page hands over an existing member: its keys are fetched and stored
		js(activity, "regist", "setNetShopMemberId", "100001");
		assertEquals(StubServer.members.get("100001").appKey1, CommonUtilities.getAppKey(brand()).getAppKey1());

		// disabled while the app was in the background
		StubServer.members.get("100001").available = false;
		controller.pause().stop().restart().resume();
		Host.idle();
		// The next return to the foreground sends the app back to the agreement page with a notice
		// and drops the keys.
		assertTrue(Host.url(activity).contains("agreement.html"));
		assertEquals("このアカウントはご利用いただけなくなりました。", Host.dialog());
		assertNull(CommonUtilities.getAppKey(brand()));
		// Restored so the shared stub member is usable again afterwards.
		StubServer.members.get("100001").available = true;
	}

	private static boolean spinning() {
		// Any ProgressDialog that is still showing counts as a spinner.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && dialog.isShowing()) {
				return true;
			}
		}
		return false;
	}
}
