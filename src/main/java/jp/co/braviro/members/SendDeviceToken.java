/*
 * Background task that posts the stored push token and member id to the server, tagged with the
 * caller's sendType. Its result is true only when the server answered 200.
 */
package jp.co.braviro.members;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

/**
 * デバイストークンを会員サーバーに送信する
 */
public class SendDeviceToken extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "SendDeviceToken";
	static final String KEY_DEVICE_TOKEN = "DEVICE_TOKEN";

	private SharedPreferences brandPref;
	private String sendType;

	public SendDeviceToken(SharedPreferences brandPref, String sendType) {
		this.brandPref = brandPref;
		this.sendType = sendType;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		String deviceToken = brandPref.getString(KEY_DEVICE_TOKEN, null);
		// Without a token nothing is sent and the result is false.
		if (CommonUtilities.isEmpty(deviceToken)) {
			Log.d(TAG, "no device token");
			return false;
		}
		String response = ServerUtils.post("https://www.members.example/myPoint/push/registDeviceToken",
				"netShopMemberId", CommonUtilities.getNetShopMemberId(brandPref), "deviceToken", deviceToken, "sendType", sendType);
		return response != null;
	}
}
