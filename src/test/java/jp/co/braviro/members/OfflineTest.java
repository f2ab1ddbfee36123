/*
 * Robolectric tests of how MainActivity handles losing and regaining the network. The network
 * helper swaps the shadow ConnectivityManager's active network, sends CONNECTIVITY_ACTION and
 * drains the main looper, so every assertion sees the activity after it has handled the change. An
 * error view is added as an extra child of viewRoot while offline and removed on reconnect. Once
 * my page has finished loading, the offline view shows a background image and a text ending in
 * "時点". Leaving my page resets brightness, and reconnecting with stored keys reloads my page.
 */
package jp.co.braviro.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import stubserver.StubServer;

public class OfflineTest extends AppTestBase {
	/**
	 * The network that was active at the first call, kept so that network(true) can restore it
	 * after it has been replaced by null.
	 */
	private NetworkInfo online;

	private void network(boolean up) {
		ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
		// Captured only once, because after network(false) the active info reads as null and would
		// be lost.
		if (online == null) {
			online = manager.getActiveNetworkInfo();
		}
		shadowOf(manager).setActiveNetworkInfo(up ? online : null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Runs the receiver's posted work so the view tree is settled before the test checks it.
		Host.idle();
	}

	@Test
	public void offlineShowsTheSavedMyPage() {
		MainActivity activity = Host.launch().get();
		FrameLayout root = activity.findViewById(R.id.viewRoot);
		int views = root.getChildCount();

		// nothing saved yet: the connection error view, once
		network(false);
		// A second disconnect broadcast must not stack another error view: the count below expects
		// exactly one extra child.
		network(false);
		assertEquals(views + 1, root.getChildCount());
		assertEquals("ネットワークに接続されていません", ((TextView) root.getChildAt(views)).getText().toString());
		network(true);
		assertEquals(views, root.getChildCount());

		// Calling onPageFinished directly with a my-page URL stands in for a real load and sets
		// the stored flag that the offline view depends on.
		activity.webClient.onPageFinished(activity.webView, "https://www.members.example/myPoint/mypage/viewMyPage?t=YOUR_TOKEN_KEY");
		assertTrue(prefs().getBoolean("opendMmberPage", false));
		network(false);
		assertNotNull(((ImageView) root.getChildAt(views).findViewById(R.id.backgroundImage)).getDrawable());
		assertTrue(((TextView) root.getChildAt(views).findViewById(R.id.capeDate)).getText().toString().endsWith("時点"));
		network(true);
		assertEquals(views, root.getChildCount());
	}

	@Test
	public void leavingMyPageAndReconnecting() throws Exception {
		MainActivity activity = Host.launch().get();
		js(activity, "brightness", "maximize");
		activity.webClient.onPageFinished(activity.webView, "https://www.members.example/myPoint/coupon/viewCouponList");
		assertFalse(prefs().getBoolean("opendMmberPage", true));
		// -1 is BRIGHTNESS_OVERRIDE_NONE, so leaving my page undoes the earlier "maximize".
		assertEquals(-1.0f, activity.getWindow().getAttributes().screenBrightness, 0);

		// back online while logged out: the stored keys log in again
		StubServer.Member member = StubServer.members.get("100002");
		// Uses the keys the stub server issued to seeded member 100002, so the login made on
		// reconnect succeeds.
		CommonUtilities.setAppKey(brand(), new AppKey(member.appKey1, member.appKey2));
		network(false);
		network(true);
		assertTrue(Host.url(activity).startsWith("https://www.members.example/myPoint/mypage/viewMyPage"));
	}
}
