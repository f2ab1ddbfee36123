/*
 * Runs a key-based login so that only one request is in flight at a time, and remembers whether
 * the last one succeeded. login checks the two flags and starts a background task. On the task's
 * result it clears the busy flag, records success, dismisses the optional progress dialog and
 * forwards the outcome to the caller's listener.
 */
package jp.co.braviro.members;

import android.app.ProgressDialog;
import android.util.Log;

import org.apache.http.client.CookieStore;

/**
 * アプリキーによるログインを一度に一つだけ実行し、結果を保持する
 */
public class AppKeyLogin {
	private static final String TAG = "AppKeyLogin";

	private boolean loggingIn = false;
	private boolean loggedIn = false;

	public interface OnResultListener {
		void onResult(boolean success, CookieStore cookieStore);
	}

	/**
	 * @param returnedToForeground 背面から戻った場合は true (セッションが有効な間は再ログインしない)
	 * @param sessionRemaining セッションの残り時間(ミリ秒)
	 */
	public void login(AppKey appKey, final ProgressDialog progressDialog, boolean returnedToForeground,
			long sessionRemaining, final OnResultListener listener) {
		// A second call while a task is running is dropped, and its listener is never called.
		if (loggingIn) {
			Log.d(TAG, "already logging in");
			return;
		}
		// The login is skipped only when all three conditions hold: the app returned from the
		// background, the last login succeeded, and session time is left. For example, a
		// sessionRemaining of 0 forces a new login.
		if (returnedToForeground && loggedIn && sessionRemaining > 0) {
			Log.d(TAG, "session is still valid");
			return;
		}
		loggingIn = true;
		AppKeyLoginAsyncTask task = new AppKeyLoginAsyncTask(appKey);
		task.setOnResultListener(new AppKeyLoginAsyncTask.OnResultListener() {
			@Override
			public void onResult(boolean success, CookieStore cookieStore) {
				// This runs from the task's onPostExecute on the main thread, so both flags are
				// updated before the caller's listener sees the result.
				loggingIn = false;
				loggedIn = success;
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				listener.onResult(success, cookieStore);
			}
		});
		task.execute();
	}

	public boolean isLoggingIn() {
		return loggingIn;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}
}
