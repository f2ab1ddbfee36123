/*
 * Tests withdrawal through the JS bridge, which asks for confirmation before anything is sent. On
 * success, the stored keys are removed, the WebView goes to the agreement page and the stub server
 * marks the member withdrawn. When the server is stopped, the request fails, the member stays
 * logged in and the server-side state is unchanged.
 */
package jp.co.braviro.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

public class WithdrawTest extends AppTestBase {
	private void withdraw(MainActivity activity) throws Exception {
		js(activity, "withdrawInterface", "invokeWithdraw", 2, "引っ越し<br />のため");
		assertEquals("全てご利用いただけなくなります。本当によろしいですか？", Host.dialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	@Test
	public void withdrawnMemberIsLoggedOutAndRefused() throws Exception {
		MainActivity activity = Host.launch().get();
		String id = register(activity);
		withdraw(activity);
		assertEquals("退会処理が完了しました", Host.dialog());
		assertTrue(Host.url(activity).contains("agreement.html"));
		assertNull(CommonUtilities.getAppKey(brand()));
		assertTrue(StubServer.members.get(id).withdrawn);

		// Registering the withdrawn id again yields no keys, because the stub refuses withdrawn
		// members when issuing keys.
		js(activity, "regist", "setNetShopMemberId", id);
		assertNull(CommonUtilities.getAppKey(brand()));
	}

	@Test
	public void failedWithdrawalKeepsTheMember() throws Exception {
		MainActivity activity = Host.launch().get();
		String id = register(activity);
		// Refused connections make the withdraw request fail.
		StubServer.stop();
		withdraw(activity);
		assertEquals("退会処理が失敗しました。通信環境を確認の上、再度実行してください。", Host.dialog());
		assertNotNull(CommonUtilities.getAppKey(brand()));
		assertTrue(MyApplication.getInstance().isLoggedIn());
		// Restarting keeps the stub's state, so the flag read afterwards is the one left by the
		// failed call.
		StubServer.start();
		assertTrue(!StubServer.members.get(id).withdrawn);
	}
}
