/*
 * Sends one coupon use in the background. If the post fails, the record is queued in the pending
 * table so that CouponStackAsyncTask can resend it.
 */
package jp.co.braviro.members;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

/**
 * クーポン使用情報をサーバーに送信する (失敗時は保存して次回送信する)
 */
public class CouponUseAsyncTask extends AsyncTask<Object, Void, Boolean> {
	private static final String TAG = "CouponUseAsyncTask";

	public CouponUseAsyncTask(Context context) {
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		// Expects params[0] to be a CouponUtils and params[1] a CouponInfo; any other type throws
		// ClassCastException.
		CouponUtils couponUtils = (CouponUtils) params[0];
		CouponInfo couponInfo = (CouponInfo) params[1];
		if (send(couponInfo)) {
			return true;
		}
		Log.d(TAG, "stack coupon " + couponInfo.mCouponId);
		couponUtils.addStack(couponInfo);
		return false;
	}

	static boolean send(CouponInfo info) {
		// Success means only that ServerUtils.post returned a non-null value; the reply itself is
		// not inspected.
		return ServerUtils.post("https://www.members.example/myPoint/coupon/useCoupon", "couponId", info.mCouponId,
				"memberId", info.mMemberId, "shopId", info.mShopId, "usedCount", String.valueOf(info.mUsedCount)) != null;
	}
}
