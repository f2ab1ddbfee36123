/*
 * Posts the stored key pair as a login form in the background. Success is judged by whether a
 * cookie named t is in the client's cookie store afterwards. The store is kept in a field so that
 * onPostExecute can pass it, together with the result, to the listener set beforehand.
 */
package jp.co.braviro.members;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * アプリキーでログインし、セッションのCookieを返す
 */
public class AppKeyLoginAsyncTask extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "AppKeyLoginAsyncTask";

	private AppKey appKey;
	private CookieStore cookieStore;
	private OnResultListener mListener;

	public interface OnResultListener {
		void onResult(boolean success, CookieStore cookieStore);
	}

	public AppKeyLoginAsyncTask(AppKey appKey) {
		this.appKey = appKey;
	}

	public void setOnResultListener(OnResultListener listener) {
		this.mListener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// With no key, no request is made and cookieStore stays null, so the listener receives
		// false and a null store.
		if (appKey == null) {
			return false;
		}
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost("https://www.pointclub.example/myPoint/login/login?t=4fd58a01c8ca373b"
				+ CommonUtilities.getMultiBrandAppIdRequestParameter());
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("id", appKey.getAppKey1()));
		form.add(new BasicNameValuePair("pw", appKey.getAppKey2()));
		form.add(new BasicNameValuePair("chk", "on"));
		form.add(new BasicNameValuePair("app", "1"));
		try {
			post.setEntity(new UrlEncodedFormEntity(form));
			// The response body is only logged. Any network, encoding or I/O failure returns false
			// before the cookies are examined.
			Log.d(TAG, "response=" + EntityUtils.toString(client.execute(post).getEntity(), "Windows-31J"));
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return false;
		} finally {
			// Runs on both success and failure. The cookie store belongs to the client, so it can
			// still be read after the connections are shut down.
			client.getConnectionManager().shutdown();
		}
		cookieStore = client.getCookieStore();
		// Expired cookies are dropped first, so a t cookie that has already expired does not count
		// as a session.
		cookieStore.clearExpired(new Date());
		// セッション(t)が発行された場合のみ成功
		for (Cookie cookie : cookieStore.getCookies()) {
			if ("t".equals(cookie.getName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		Log.d(TAG, "onPostExecute - " + success);
		// With no listener set, the result is only logged.
		if (mListener != null) {
			mListener.onResult(success, cookieStore);
		}
	}
}
