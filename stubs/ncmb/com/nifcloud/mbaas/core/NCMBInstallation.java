/*
 * Stand-in for the NIFCLOUD mobile backend SDK's installation: it issues this device's push token
 * once, as the push service would, and keeps it. Not part of the app.
 */
package com.nifcloud.mbaas.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class NCMBInstallation {
	private static final NCMBInstallation current = new NCMBInstallation();

	public static NCMBInstallation getCurrentInstallation() {
		return current;
	}

	public String getDeviceToken() {
		SharedPreferences prefs = NCMB.context.getSharedPreferences("ncmb_installation", Context.MODE_PRIVATE);
		String token = prefs.getString("deviceToken", null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("deviceToken", token).commit();
		}
		return token;
	}
}
