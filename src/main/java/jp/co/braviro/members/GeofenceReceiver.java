/*
 * Turns geofence broadcasts into the shared Geofencing flag: entering sets it, exiting clears it,
 * and other transitions leave it unchanged.
 */
package jp.co.braviro.members;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * ジオフェンスの出入りを受け取る
 */
public class GeofenceReceiver extends BroadcastReceiver {
	private static final String TAG = "GeofenceReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);
		// A missing or failed event is logged and the flag is left as it was.
		if (event == null || event.hasError()) {
			Log.w(TAG, "geofencing error");
			return;
		}
		int transition = event.getGeofenceTransition();
		Log.d(TAG, "transition: " + transition);
		if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
			Geofencing.getInstance().setEntering(true);
		} else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
			Geofencing.getInstance().setEntering(false);
		}
	}
}
