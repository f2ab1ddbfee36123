/*
 * Performs a GET that carries the WebView's session cookies for the member server and returns the
 * body only on HTTP 200. MasterDownloadAsyncTask also calls doInBackground directly on its own
 * background thread.
 */
package jp.co.braviro.members;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * WebViewのCookie(会員サーバーのセッション)を付けてGETする
 */
public class HttpAsyncTask extends AsyncTask<String, Void, String> {
	private static final String TAG = "HttpAsyncTask";

	/**
	 * @return 応答本文 (失敗時は null)
	 */
	@Override
	protected String doInBackground(String... params) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet(params[0]);
			// The cookie string WebView returns is sent as-is in a single Cookie header.
			String cookies = CookieManager.getInstance().getCookie(CommonUtilities.SERVER_URL_HTTP + "/myPoint");
			if (cookies != null) {
				request.setHeader("Cookie", cookies);
			}
			HttpResponse response = client.execute(request);
			// The body is read before the status is checked. A 404, for example, has its body read
			// and then returns null.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? body : null;
		} catch (Exception e) {
			Log.w(TAG, e.toString());
			return null;
		} finally {
			// Runs on every path, releasing the connections of this single-use client.
			client.getConnectionManager().shutdown();
		}
	}
}
