/*
 * Sets up the NCMB push SDK and copies this device's push token into the "brand_pref" preferences,
 * where SendDeviceToken reads it under KEY_DEVICE_TOKEN. The constructor is private, so init is
 * the only way to get an instance and the SDK is always initialised before setupRegistrationId can
 * run.
 */
package jp.co.braviro.members;

import android.content.Context;
import android.util.Log;

import com.nifcloud.mbaas.core.NCMB;
import com.nifcloud.mbaas.core.NCMBInstallation;

/**
 * プッシュ通知(ニフクラ mobile backend)
 */
public class NCMBHelper {
	private static final String TAG = "NCMBHelper";
	private static final String APPLICATION_KEY = "YOUR_APPLICATION_KEY";
	private static final String CLIENT_KEY = "YOUR_CLIENT_KEY";

	private Context context;

	private NCMBHelper(Context context) {
		this.context = context;
	}

	public static NCMBHelper init(Context context) {
		NCMB.initialize(context, APPLICATION_KEY, CLIENT_KEY);
		return new NCMBHelper(context);
	}

	/**
	 * デバイストークンを取得し、SendDeviceToken用に保存する
	 */
	public void setupRegistrationId() {
		String deviceToken = NCMBInstallation.getCurrentInstallation().getDeviceToken();
		Log.d(TAG, "deviceToken: " + deviceToken);
		// commit writes synchronously, and a null token removes the key, which SendDeviceToken
		// treats as having no token.
		context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE).edit()
				.putString(SendDeviceToken.KEY_DEVICE_TOKEN, deviceToken).commit();
	}
}
