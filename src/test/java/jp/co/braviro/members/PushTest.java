/*
 * Tests the first-start push question, device-token registration and opening pages from push
 * payloads. Registrations are checked as exact "id token sendType" strings in
 * StubServer.deviceTokens. Payloads arrive through controller.newIntent under the extra
 * "com.nifcloud.mbaas.Data", and the result is read from the WebView's last loaded URL.
 */
package jp.co.braviro.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

public class PushTest extends AppTestBase {
	@Test
	public void firstStartAsksOnceAndSendsTheToken() throws Exception {
		ActivityController<MainActivity> controller = Host.launch();
		// Accepting the first-start dialog turns push on and records that the question was asked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(prefs().getBoolean("canReceivePush", false));
		assertTrue(prefs().getBoolean("firstPushAsked", false));
		String token = brand().getString("DEVICE_TOKEN", null);

		String id = register(controller.get());
		// Registration sends SEND_4 first, and the next pause/resume sends SEND_6,7 with the same
		// id and token. Both entries must be present.
		assertTrue(StubServer.deviceTokens.contains(id + " " + token + " SEND_4"));
		controller.pause().resume();
		assertTrue(StubServer.deviceTokens.contains(id + " " + token + " SEND_6,7"));

		// Clears the dialog record so Host.dialog only sees a dialog the second launch shows.
		// Since firstPushAsked is already set, no dialog is expected.
		ShadowAlertDialog.reset();
		Host.launch();
		assertNull(Host.dialog());
	}

	@Test
	public void pushedPagesOpen() {
		prefs().edit().putBoolean("firstPushAsked", true).commit();
		// These keys match no stub member, yet having any keys stored is what lets pushes open
		// content pages. Once they are removed further down, the same push opens the agreement
		// page.
		CommonUtilities.setAppKey(brand(), new AppKey("K1nokey", "nokey"));
		ActivityController<MainActivity> controller = Host.launch();
		MainActivity activity = controller.get();
		// The master data is loaded first. The table expects newsId 22 and eventId 99 to fall back
		// to my page, while 21 and 31 open their detail pages.
		new MasterDownloadAsyncTask(activity, activity.findViewById(R.id.progressbar)).execute();
		Host.idle();

		String[][] pushes = {
				{ "{\"itemId\":\"5\"}", "/myPoint/itemDetail/viewItemDetail?t=YOUR_TOKEN_KEY&itemId=5&" },
				{ "{\"coordinateId\":\"7\"}", "/myPoint/styleDetail/viewShareStyleDetail?t=YOUR_TOKEN_KEY&coordinateId=7&" },
				{ "{\"type\":\"recentLostPoint\",\"effectivePoint\":\"120\"}", "/myPoint/pointLapseNotice/viewPointLapseNotice?" },
				{ "{\"newsId\":\"21\"}", "/myPoint/news/viewNewsDetail?newsId=21&" },
				{ "{\"eventId\":\"31\"}", "/myPoint/event/viewEventDetail?eventId=31&" },
				{ "{\"newsId\":\"22\"}", "/myPoint/mypage/viewMyPage?" },
				{ "{\"eventId\":\"99\"}", "/myPoint/mypage/viewMyPage?" } };
		for (String[] push : pushes) {
			controller.newIntent(new Intent().putExtra("com.nifcloud.mbaas.Data", push[0]));
			assertTrue(push[0] + " " + Host.url(activity), Host.url(activity).startsWith("https://www.members.example" + push[1]));
		}

		// without keys a push opens the agreement page
		CommonUtilities.removeAppKey(brand());
		controller.newIntent(new Intent().putExtra("com.nifcloud.mbaas.Data", "{\"itemId\":\"5\"}"));
		assertTrue(Host.url(activity).contains("/ap/template/agreement.html"));
	}

	@Test
	public void pageSwitchesPush() throws Exception {
		prefs().edit().putBoolean("firstPushAsked", true).commit();
		CommonUtilities.registPreferences(brand(), "100002", "brand_pref", true);
		ActivityController<MainActivity> controller = Host.launch();
		js(controller.get(), "pushNotification", "disable");
		assertEquals(false, js(controller.get(), "pushNotification", "isEnabled"));
		controller.pause().resume();
		// After disabling, the next resume leaves no stored token.
		assertNull(brand().getString("DEVICE_TOKEN", null));

		js(controller.get(), "pushNotification", "enable");
		controller.pause().resume();
		// Re-enabling issues a new token on resume and registers it as SEND_6,7 for member 100002.
		assertTrue(StubServer.deviceTokens.contains("100002 " + brand().getString("DEVICE_TOKEN", null) + " SEND_6,7"));
	}
}
