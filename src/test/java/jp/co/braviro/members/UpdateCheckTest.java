package jp.co.braviro.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateCheckTest extends AppTestBase {
	/** Starts the app, after the push question, with this version listed in the store. */
	private String startWithListed(String version) {
		prefs().edit().putBoolean("firstPushAsked", true).commit();
		System.setProperty("stub.store.version", version);
		AlertDialog open = ShadowAlertDialog.getLatestAlertDialog();
		if (open != null) {
			open.dismiss();
		}
		Host.launch();
		return Host.dialog();
	}

	@After
	public void storeListsTheApp() {
		System.clearProperty("stub.store.version");
		System.clearProperty("stub.store.package");
	}

	@Test
	public void newerVersionIsOffered() {
		assertEquals("お知らせ", startWithListed("1.0.1"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(true, ((CheckBox) dialog.findViewById(R.id.checkbox)).isChecked());
	}

	@Test
	public void sameOrDismissedVersionsAndBrokenStore() {
		assertNull(startWithListed("1.0.0"));
		assertNull(startWithListed("0.9.9"));

		// closed with "don't show again": not offered again until a newer one
		startWithListed("1.0.1");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertNull(startWithListed("1.0.1"));
		assertEquals("お知らせ", startWithListed("1.0.2"));

		assertNull(startWithListed(""));
		// the store has no page for the app
		System.setProperty("stub.store.package", "jp.co.braviro.other");
		assertNull(startWithListed("1.1.0"));
	}
}
