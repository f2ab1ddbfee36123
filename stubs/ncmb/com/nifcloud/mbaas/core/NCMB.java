/*
 * Stand-in for the NIFCLOUD mobile backend SDK, which no package registry here serves.
 * It holds only the members that NCMBHelper calls; not part of the app.
 */
package com.nifcloud.mbaas.core;

import android.content.Context;

public class NCMB {
	static Context context;

	public static void initialize(Context context, String applicationKey, String clientKey) {
		NCMB.context = context.getApplicationContext();
	}
}
