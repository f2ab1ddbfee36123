/*
 * Scans Bluetooth LE advertisements while the fragment lives and matches each beacon frame against
 * the local master tables. On the first sighting of a known beacon it posts a notification and
 * writes one row to each of two notification history tables. startMonitoringBeacon and
 * stopMonitoringBeacon are idempotent guards around a single scan. notifiedBeacons is shared
 * between scan results and stop, so a beacon is announced once per scan and again only after a
 * stop and restart.
 */
package jp.co.braviro.members;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import jp.co.braviro.members.db.DatabaseOpenHelper;

/**
 * マスタデータのビーコン(iBeacon)を検出し、会員に通知して履歴を保存する
 */
public class RegionMonitoringFragment extends Fragment {
	private static final String TAG = "RegionMonitoringFragment";
	// iBeaconのメーカー固有データ(Apple)
	private static final int MANUFACTURER_ID = 0x004C;
	private static final String CHANNEL_ID = "beacon";

	private Context context;
	private BluetoothLeScanner scanner;
	/**
	 * Non-null exactly while a scan runs; start and stop test this field, not scanner.
	 */
	private ScanCallback scanCallback;
	// 検出中に通知済みのビーコン
	private Set<Integer> notifiedBeacons = new HashSet<Integer>();

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is kept so the fields hold no reference to the activity itself.
		context = getActivity().getApplicationContext();
		startMonitoringBeacon();
	}

	public void startMonitoringBeacon() {
		if (scanCallback != null) {
			return;
		}
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// A missing or switched-off adapter leaves scanner null and scanCallback unset, so a later
		// call tries again.
		scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
		if (scanner == null) {
			Log.w(TAG, "Bluetooth LE is not available");
			return;
		}
		scanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				onBeaconFrame(result.getScanRecord());
			}
		};
		scanner.startScan(scanCallback);
		Log.d(TAG, "startMonitoringBeacon");
	}

	public void stopMonitoringBeacon() {
		if (scanCallback == null) {
			return;
		}
		scanner.stopScan(scanCallback);
		scanCallback = null;
		// Clearing the set lets every beacon be announced again on the next scan.
		notifiedBeacons.clear();
		Log.d(TAG, "stopMonitoringBeacon");
	}

	private void onBeaconFrame(ScanRecord record) {
		byte[] data = record == null ? null : record.getManufacturerSpecificData(MANUFACTURER_ID);
		// At least 22 bytes are needed: 2 prefix bytes, then the 20-byte window read below, which
		// holds 16 bytes of UUID, 2 of major and 2 of minor.
		if (data == null || data.length < 22 || data[0] != 0x02 || data[1] != 0x15) {
			return;
		}
		ByteBuffer frame = ByteBuffer.wrap(data, 2, 20);
		String uuid = new UUID(frame.getLong(), frame.getLong()).toString();
		// The shorts are big-endian, and masking reads them as unsigned, so 0xFFFF becomes 65535
		// instead of -1.
		int major = frame.getShort() & 0xFFFF;
		int minor = frame.getShort() & 0xFFFF;

		SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
		// The left joins keep a beacon that has no active shop or action row. In that case shop_id
		// is null, control_id defaults to 1 and action_id defaults to 0. If several joined rows
		// match, only the first is used.
		Cursor cursor = db.rawQuery("select b.beacon_id, s.shop_id, ifnull(a.control_id, 1), ifnull(a.action_id, 0)"
				+ " from " + DatabaseOpenHelper.TABLE_NAME_BEACON + " b"
				+ " left join " + DatabaseOpenHelper.TABLE_NAME_BEACON_SHOP + " s on s.beacon_id = b.beacon_id and s.delete_flg = 0"
				+ " left join " + DatabaseOpenHelper.TABLE_NAME_BEACON_ACTION + " a on a.beacon_id = b.beacon_id and a.delete_flg = 0"
				+ " where upper(b.proximity_uuid) = upper(?) and b.major_val = ? and b.minor_val = ? and b.delete_flg = 0",
				new String[] { uuid, String.valueOf(major), String.valueOf(minor) });
		// add returns false for a beacon_id already in the set, so repeated frames from the same
		// beacon add no second notification and no second rows.
		if (cursor.moveToFirst() && notifiedBeacons.add(cursor.getInt(0))) {
			Log.d(TAG, "beacon: " + uuid + " " + major + " " + minor);
			notifyMember();
			String memberId = CommonUtilities.getNetShopMemberId(context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE));
			String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).format(new Date());
			ContentValues values = new ContentValues();
			values.put("beacon_id", cursor.getInt(0));
			values.put("shop_id", cursor.isNull(1) ? null : cursor.getInt(1));
			values.put("member_id", memberId);
			values.put("control_id", cursor.getInt(2));
			values.put("action_id", cursor.getInt(3));
			values.put("update_datetime", now);
			db.insert(DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL, null, values);
			// The same values go to the second table with the timestamp renamed to
			// notification_datetime, so both rows carry one time.
			values.remove("update_datetime");
			values.put("notification_datetime", now);
			db.insert(DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS, null, values);
		}
		cursor.close();
	}

	private void notifyMember() {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel with an id that already exists does not add another channel, so this
		// runs on every sighting without piling up channels.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "店舗のお知らせ", NotificationManager.IMPORTANCE_DEFAULT));
		PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText("近くの店舗からお知らせがあります")
				.setContentIntent(intent)
				.setAutoCancel(true)
				.build();
		// The fixed tag and id mean each new notification replaces the previous one instead of
		// stacking.
		manager.notify(CHANNEL_ID, 0, notification);
	}
}
