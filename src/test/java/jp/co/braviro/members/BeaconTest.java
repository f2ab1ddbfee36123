/*
 * Robolectric tests for beacon scanning after a member registers. Advertisements are fed straight
 * into the scan callbacks the app registered with the shadow scanner, and results are read from
 * the notification shadow and from row counts in the local database. The second test toggles the
 * beacon bridges, flips the member's beacon flag on the stub server between foreground returns,
 * and follows the scan through geofence transitions.
 */
package jp.co.braviro.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.UUID;

import jp.co.braviro.members.db.DatabaseOpenHelper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

public class BeaconTest extends AppTestBase {
	/**
	 * The assertions below expect this UUID, with major 1 and minor 100, to be the master row with
	 * beacon_id 10.
	 */
	private static final UUID BEACON_UUID = UUID.fromString("B9407F30-F5F8-466E-AFF9-25556B57FE6D");

	private ActivityController<MainActivity> loggedIn() throws Exception {
		// The location permission and an enabled adapter must be in place before launch, since the
		// fragment only starts a scan when the adapter is on.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ActivityController<MainActivity> controller = Host.launch();
		register(controller.get());
		return controller;
	}

	private Set<ScanCallback> scans() {
		// Each running scan is one registered callback, so the size of this set counts the active
		// scans.
		return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
	}

	/** An iBeacon advertisement, delivered as the Bluetooth LE scanner does. */
	private void see(UUID uuid, int major, int minor) {
		// The id bytes 0x4C, 0x00, read little-endian, equal the fragment's MANUFACTURER_ID, and
		// 0x02, 0x15 are the prefix it checks. The length byte 26 covers the type byte plus the 25
		// data bytes that follow.
		ByteBuffer ad = ByteBuffer.allocate(30).put(new byte[] { 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15 });
		ad.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
		ad.putShort((short) major).putShort((short) minor).put((byte) -59);
		ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
				ScanRecord.parseFromBytes(ad.array()), -60, 0);
		for (ScanCallback callback : scans()) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}
	}

	private long rows(String table, String where) {
		SQLiteDatabase db = DatabaseOpenHelper.getInstance(app).getReadableDatabase();
		return DatabaseUtils.queryNumEntries(db, table, where);
	}

	@Test
	public void loginDownloadsMasterAndSeenBeaconIsToldAndRecorded() throws Exception {
		loggedIn();
		String id = CommonUtilities.getNetShopMemberId(brand());
		// Logging in downloads the master data, which the stub serves as three shops and two news
		// items, and one scan is running.
		assertEquals(3, rows(DatabaseOpenHelper.TABLE_NAME_SHOP, null));
		assertEquals(2, rows(DatabaseOpenHelper.TABLE_NAME_NEWS, null));
		assertEquals(1, scans().size());

		see(BEACON_UUID, 1, 100);
		// 999 is not a master minor and the random UUID matches no row, so only the first sighting
		// counts. That gives one notification and one row in each history table, with nothing
		// written by the other two sightings.
		see(BEACON_UUID, 1, 999);
		see(UUID.randomUUID(), 1, 100);
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		assertEquals(1, shadowOf(notifications).size());
		String seen = "member_id = " + id + " and beacon_id = 10 and shop_id = 1 and control_id = 2 and action_id = 5";
		assertEquals(1, rows(DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS, seen + " and notification_datetime is not null"));
		assertEquals(1, rows(DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL, seen + " and update_datetime is not null"));
		assertEquals(1, rows(DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL, null));
	}

	@Test
	public void switchesAndGeofenceState() throws Exception {
		ActivityController<MainActivity> controller = loggedIn();
		MainActivity activity = controller.get();
		// disableBeacon stops the scan, and isEnabledBeacon reports it. The plain enable and
		// disable switches are checked separately.
		js(activity, "regionMonitoring", "disableBeacon");
		assertEquals(0, scans().size());
		assertFalse((Boolean) js(activity, "regionMonitoring", "isEnabledBeacon"));
		js(activity, "regionMonitoring", "enableBeacon");
		assertEquals(1, scans().size());
		js(activity, "regionMonitoring", "disable");
		assertFalse((Boolean) js(activity, "regionMonitoring", "isEnabled"));
		js(activity, "regionMonitoring", "enable");
		assertTrue((Boolean) js(activity, "regionMonitoring", "isEnabled"));

		// the member's setting turned off on the server, seen on the return to the foreground
		StubServer.members.get(CommonUtilities.getNetShopMemberId(brand())).beacon = false;
		controller.pause().stop().restart().resume();
		Host.idle();
		assertEquals(0, scans().size());
		// The return to the foreground reads the flag from the server, stops the scan and stores
		// the switch as off.
		assertFalse(CommonUtilities.getBeaconFunctionSetting(prefs()));

		// inside a shop's geofence the scan outlives the activity
		StubServer.members.get(CommonUtilities.getNetShopMemberId(brand())).beacon = true;
		controller.pause().stop().restart().resume();
		Host.idle();
		// Once the flag is back on, the next return restarts exactly one scan.
		assertEquals(1, scans().size());
		geofence(1);
		assertTrue(Geofencing.getInstance().isEntering());
		controller.pause().stop().destroy();
		assertEquals(1, scans().size());
		geofence(2);
		assertFalse(Geofencing.getInstance().isEntering());
	}

	private void geofence(int transition) {
		// Transition 1 enters the geofence and 2 leaves it, as the isEntering assertions show.
		new GeofenceReceiver().onReceive(app, new Intent().putExtra("com.google.android.location.intent.extra.transition", transition));
	}
}
