/*
 * Fetches a key pair in the background, either by shop member ID or by mail address and password
 * depending on which constructor was used. The listener is told whether a pair came back.
 */
package jp.co.braviro.members;

import android.os.AsyncTask;
import android.util.Log;

/**
 * アプリキー取得
 */
public class GetAppKeyAsyncTask extends AsyncTask<Void, Void, AppKey> {
	private static final String TAG = "GetAppKeyAsyncTask";

	private String netShopMemberId;
	private String mailAddress;
	private String password;
	private OnResultListener mListener;

	public interface OnResultListener {
		void onResult(boolean result, AppKey appKey);
	}

	/**
	 * ネットショップ会員IDから取得する
	 */
	public GetAppKeyAsyncTask(String netShopMemberId) {
		this.netShopMemberId = netShopMemberId;
	}

	/**
	 * メールアドレスとパスワードから取得する
	 */
	public GetAppKeyAsyncTask(String mailAddress, String password) {
		this.mailAddress = mailAddress;
		this.password = password;
	}

	public void setOnResultListener(OnResultListener listener) {
		this.mListener = listener;
	}

	@Override
	protected AppKey doInBackground(Void... params) {
		// LoginAsyncTask is built with null arguments only to reuse its getAppkey and parse
		// methods on this thread.
		LoginAsyncTask loginTask = new LoginAsyncTask(null, null, null, null);
		// The member-ID path is used whenever that ID is set, regardless of the mail fields.
		if (netShopMemberId != null) {
			return loginTask.getAppkey(netShopMemberId);
		}
		String response = ServerUtils.post("https://api.reward-hub.example/cpapi/getAppKeyByMail",
				"mailAddress", mailAddress, "password", password);
		// A failed post gives null, which onPostExecute reports as a false result with a null key.
		return response == null ? null : loginTask.parse(response);
	}

	@Override
	protected void onPostExecute(AppKey appKey) {
		Log.d(TAG, "onPostExecute - " + (appKey != null));
		if (mListener != null) {
			mListener.onResult(appKey != null, appKey);
		}
	}
}
