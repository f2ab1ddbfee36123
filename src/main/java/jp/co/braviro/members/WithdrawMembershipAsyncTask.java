/*
 * Posts a withdrawal to the server in the background and tells the listener, on the UI thread,
 * whether the server answered 200.
 */
package jp.co.braviro.members;

import android.os.AsyncTask;

/**
 * 退会
 */
public class WithdrawMembershipAsyncTask extends AsyncTask<String, Void, Boolean> {
	private OnResultListener mListener;

	public interface OnResultListener {
		void onResult(boolean result);
	}

	public void setListener(OnResultListener listener) {
		this.mListener = listener;
	}

	/**
	 * @param params ネットショップ会員ID, 退会理由ID, 備考
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		// Needs at least three params, in the javadoc's order; with fewer, this line throws.
		return ServerUtils.post("https://www.members.example/myPoint/member/withdraw",
				"netShopMemberId", params[0], "reasonId", params[1], "remarks", params[2]) != null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Without a listener the result is dropped.
		if (mListener != null) {
			mListener.onResult(result);
		}
	}
}
