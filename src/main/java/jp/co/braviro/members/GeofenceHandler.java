/*
 * Builds one circular geofence per non-deleted shop in the local master table and registers them
 * with the location services, which broadcast enter and exit events to GeofenceReceiver. If the
 * client is not connected yet, the handler subscribes to connection callbacks and adds the list
 * when onConnected fires. The geofences list is shared between updateGeofence and addGeofences, so
 * the last built list is the one registered. offAllGeofences removes them through the same
 * PendingIntent.
 */
package jp.co.braviro.members;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import jp.co.braviro.members.db.DatabaseOpenHelper;

/**
 * 店舗のジオフェンスを登録・解除する
 */
public class GeofenceHandler implements GoogleApiClient.ConnectionCallbacks {
	private static final String TAG = "GeofenceHandler";
	// ジオフェンスの半径(メートル)
	private static final float GEOFENCE_RADIUS = 100;

	private Context context;
	private GoogleApiClient mGoogleApiClient;
	private List<Geofence> geofences = new ArrayList<Geofence>();

	public GeofenceHandler(Context context, GoogleApiClient googleApiClient) {
		this.context = context;
		this.mGoogleApiClient = googleApiClient;
	}

	/**
	 * マスタデータの店舗(削除されていないもの)のジオフェンスを登録する
	 */
	public void updateGeofence() {
		// Cleared first so that a rebuild drops fences for shops that are now deleted.
		geofences.clear();
		Cursor cursor = DatabaseOpenHelper.getInstance(context).getReadableDatabase().query(DatabaseOpenHelper.TABLE_NAME_SHOP,
				new String[] { "shop_id", "latitude", "longitude" }, "delete_flg = ?", new String[] { "0" }, null, null, null);
		while (cursor.moveToNext()) {
			// The shop ID becomes the request ID. Latitude and longitude are stored as text and
			// parsed, so a non-numeric value throws NumberFormatException.
			geofences.add(new Geofence.Builder()
					.setRequestId(cursor.getString(0))
					.setCircularRegion(Double.parseDouble(cursor.getString(1)), Double.parseDouble(cursor.getString(2)), GEOFENCE_RADIUS)
					.setExpirationDuration(Geofence.NEVER_EXPIRE)
					.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
					.build());
		}
		cursor.close();
		Log.d(TAG, "geofences: " + geofences.size());

		// The callback stays registered until offAllGeofences or stopUsingGPS removes it, so every
		// later reconnect adds the list again.
		if (mGoogleApiClient.isConnected()) {
			addGeofences();
		} else {
			// 接続後に登録する
			mGoogleApiClient.registerConnectionCallbacks(this);
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		addGeofences();
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@SuppressWarnings("MissingPermission")
	private void addGeofences() {
		// An empty list is never sent, because GeofencingRequest.Builder.build rejects a request
		// with no geofences.
		if (geofences.isEmpty()) {
			return;
		}
		// INITIAL_TRIGGER_ENTER makes the service report an entry at once for any fence the device
		// is already inside.
		GeofencingRequest request = new GeofencingRequest.Builder()
				.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
				.addGeofences(geofences)
				.build();
		LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, request, getPendingIntent());
	}

	/**
	 * 全てのジオフェンスを解除する
	 */
	public void offAllGeofences() {
		// Unregistering first keeps a later reconnect from adding the fences again.
		mGoogleApiClient.unregisterConnectionCallbacks(this);
		if (mGoogleApiClient.isConnected()) {
			// Fences are removed only while connected; when disconnected, only the callback is
			// dropped.
			LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, getPendingIntent());
		}
	}

	/**
	 * 位置情報の利用を止める
	 */
	public void stopUsingGPS() {
		mGoogleApiClient.unregisterConnectionCallbacks(this);
	}

	private PendingIntent getPendingIntent() {
		Intent intent = new Intent(context, GeofenceReceiver.class);
		// The same receiver intent and request code 0 return the same PendingIntent each time, so
		// removal matches what was added. FLAG_MUTABLE lets the location service attach the event
		// extras.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
	}
}
