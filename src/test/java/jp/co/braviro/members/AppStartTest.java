/*
 * Robolectric tests of a fresh launch and of the page bridges, each call made through
 * AppTestBase.js so that posted work runs before the assertions. The first test checks the start
 * page, the push prompt and the application state across a stop and restart. The second drives the
 * brightness, clipboard, message, location, package, option, market, listener and back bridges,
 * then closes the app with the back key.
 */
package jp.co.braviro.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AppStartTest extends AppTestBase {
	@Test
	public void freshInstallShowsAgreementAndPushQuestion() {
		ActivityController<MainActivity> controller = Host.launch();
		// With no stored member, the launch opens the agreement page and asks about push
		// notifications.
		assertTrue(Host.url(controller.get()).contains("/t/0594/design/braviro/ap/template/agreement.html"));
		assertEquals("お得な情報をプッシュ通知で受け取りますか？", Host.dialog());

		// Stop and restart move the application state from BACKGROUND to RETURNED_TO_FOREGROUND.
		controller.pause().stop();
		assertEquals(ApplicationState.BACKGROUND, MyApplication.getInstance().getApplicationState());
		controller.restart().resume();
		assertEquals(ApplicationState.RETURNED_TO_FOREGROUND, MyApplication.getInstance().getApplicationState());
	}

	@Test
	public void bridgesAndBackKey() throws Exception {
		MainActivity activity = Host.launch().get();

		js(activity, "brightness", "maximize");
		// 1.0 is full brightness, and -1.0 hands brightness back to the system setting.
		assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0);
		js(activity, "brightness", "initialize");
		assertEquals(-1.0f, activity.getWindow().getAttributes().screenBrightness, 0);

		js(activity, "clipboard", "copy", "https://www.members.example/share");
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(ClipboardManager.class);
		assertEquals("https://www.members.example/share", clipboard.getPrimaryClip().getItemAt(0).getText());
		js(activity, "message", "toast", "保存しました");
		assertEquals("保存しました", ShadowToast.getTextOfLatestToast());
		js(activity, "message", "dialog", "お知らせです");
		assertEquals("お知らせです", Host.dialog());

		// the club's pages get the location, other origins don't
		boolean[] granted = new boolean[2];
		WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
		chrome.onGeolocationPermissionsShowPrompt("https://www.members.example/", (origin, allow, retain) -> granted[0] = allow);
		chrome.onGeolocationPermissionsShowPrompt("https://elsewhere.example/", (origin, allow, retain) -> granted[1] = allow);
		assertTrue(granted[0]);
		assertFalse(granted[1]);

		assertEquals("1.0.0", js(activity, "package", "versionName"));
		// The setting is stored in lower case, so OFF reads back as off.
		js(activity, "optionSetting", "set", "OFF");
		assertEquals("off", js(activity, "optionSetting", "get"));
		js(activity, "optionSetting", "set", "on");
		assertEquals("on", js(activity, "optionSetting", "get"));

		// The appname bridge opens the store page for the given package through a market: URI.
		js(activity, "startMarket", "appname", "jp.co.braviro.members");
		assertEquals("market://details?id=jp.co.braviro.members", shadowOf(activity).getNextStartedActivity().getDataString());

		// A session error from the page clears the logged-in flag set here.
		MyApplication.getInstance().setLoggedIn(true);
		js(activity, "listener", "onSessionError");
		assertFalse(MyApplication.getInstance().isLoggedIn());

		// true makes the bridge run window.goBack() in the page. false asks before exiting, and
		// the negative button keeps the activity running.
		js(activity, "backViewMyPage", "onGoBackViewMyPage", true);
		assertEquals("javascript:window.goBack()", Host.url(activity));
		js(activity, "backViewMyPage", "onGoBackViewMyPage", false);
		assertEquals("アプリを終了します。\nよろしいですか？", Host.dialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// idle runs the click's posted work before isFinishing is checked.
		Host.idle();
		assertFalse(activity.isFinishing());

		// the back key on a start page asks before closing the app
		activity.webClient.loadAgreementPage(activity.webView);
		// The key event goes straight to onKeyDown, and the positive button confirms, so the
		// activity finishes.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(activity.isFinishing());
	}
}
