/*
 * Resends use records saved after earlier failed sends, in the order the queue returns them. Each
 * record the server accepts is deleted, and failures stay queued for a later run.
 */
package jp.co.braviro.members;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * 未送信のクーポン使用情報を再送する
 */
public class CouponStackAsyncTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = "CouponStackAsyncTask";

	private Context context;

	public CouponStackAsyncTask(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		CouponUtils couponUtils = new CouponUtils(context);
		for (CouponInfo info : couponUtils.getStacks()) {
			if (CouponUseAsyncTask.send(info)) {
				couponUtils.removeStack(info);
			}
		}
		couponUtils.close();
		// pref_now_sending is cleared after the pass whether or not every send succeeded.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_now_sending", false).commit();
		Log.d(TAG, "done");
		return null;
	}
}
