/*
 * Logs a member in on a background thread and hands the resulting session to the WebView.
 * doInBackground runs three requests in order: it fetches an AppID and stores it in preferences,
 * exchanges it through getAppkey for a pair of login keys, and posts those keys to the login form.
 * The cookies from that login are then copied into the WebView's CookieManager and saved into the
 * shared preferences. onPostExecute runs on the UI thread. On success it may send the device
 * token, calls a JavaScript success hook with the next page URL and notifies the login listener.
 * On failure it passes jsonData to the error listener.
 */
package jp.co.braviro.members;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LoginAsyncTask extends AsyncTask<String, Integer, Boolean> {
	private static final String TAG = "LoginAsyncTask";

	private Context context;
	private WebView webView;
	private String prefName;
	private SharedPreferences preferences;
	private OnLoginListener mListener;
	private String jsonData;
	private OnRegistrationMemberListener mRegistrationListener;
	/**
	 * Must be set before a run that fails, because onPostExecute calls it without a null check.
	 */
	public OnLoginAsyncErrorListener listener;

	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	public void setListener(OnLoginAsyncErrorListener listener) {
		this.listener = listener;
	}

	public LoginAsyncTask(Context context, WebView webView, String prefName,
			SharedPreferences preferences) {
		this.context = context;
		this.webView = webView;
		this.prefName = prefName;
		this.preferences = preferences;
	}

	@Override
	protected Boolean doInBackground(String... arg0) {
		// CAUTION! CAN NOT MANIPULATE UI COMPONENT!

		// リクエストの作成・実行
		DefaultHttpClient client = new DefaultHttpClient();
		// Browser-compatible cookie handling, a 5-second connect timeout and a 60-second read
		// timeout are set here only for the AppID request, not for client2 or the getAppkey
		// client.
		client.getParams().setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.BROWSER_COMPATIBILITY);
		// 接続のタイムアウト
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		// データ取得のタイムアウト
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
		
		String url = ServerUtils.getAppId(prefName);
		Log.i("LoginAsyncTaskCPAPI-getAppID",url);
		
		String appId = null;
		//appid取得
		try {
			//Cookie情報理送信
			CommonUtilities.webviewCookieTo(client);
			HttpUriRequest request = new HttpGet(url);

			HttpResponse response = client.execute(request);
			ByteArrayOutputStream bao = new ByteArrayOutputStream();

			response.getEntity().writeTo(bao);

			String responseStr = new String(bao.toByteArray(), "Windows-31J");
			Log.d(TAG, "response=" + responseStr);

			// An InsStatus of error ends the login with false after logging the server's Code and
			// Message; otherwise AppID is read from the same response.
			String insStatus = ServerUtils.searchXmlTag(responseStr,"InsStatus");
			if (insStatus.equals("error")) {
				Log.e(TAG,"code:" + ServerUtils.searchXmlTag(responseStr, "Code")+ "Message:" + ServerUtils.searchXmlTag(responseStr, "Message"));
				return false;
			}
			appId = ServerUtils.searchXmlTag(responseStr, "AppID");

		} catch (Exception e) {
			// Any exception while fetching or reading the AppID returns false; finally still shuts
			// the client down.
			Log.e(TAG, e.getMessage(), e);
			return false;
		} finally {
			client.getConnectionManager().shutdown();
		}

		//appid登録
		CommonUtilities.registPreferences(preferences, appId,prefName,true);
		
		//appkey取得
		AppKey appkey = this.getAppkey(appId);
		// A null key pair means a non-200 reply, a network error, unparsable XML or no success
		// text in the getAppKey response.
		if (appkey == null) {
			Log.e(TAG, "error has been occurred in GetAppKey.");
			return false;
		}
		CommonUtilities.setAppKey(preferences, appkey);
		
		Log.i(TAG,"getAppKey id:"+ appkey.getAppKey1());

		// リクエストの作成・実行
		DefaultHttpClient client2 = new DefaultHttpClient();
		//Cookieを登録する　
		HttpPost post = new HttpPost(
				"https://www.pointclub.example/myPoint/login/login?t=4fd58a01c8ca373b"
						+ CommonUtilities.getMultiBrandAppIdRequestParameter());
		// The two app keys are sent as the id and pw form fields.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", appkey.getAppKey1()));
		params.add(new BasicNameValuePair("pw", appkey.getAppKey2()));
		params.add(new BasicNameValuePair("chk", "on"));
		params.add(new BasicNameValuePair("app", "1"));

		try {
			//Cookie情報を送信ヘッダーに設定
			CommonUtilities.webviewCookieTo(client2);
			post.setEntity(new UrlEncodedFormEntity(params));
			// The login response body is only logged. Success is judged solely by the absence of
			// an exception, and the session is read from the cookies afterwards.
			HttpResponse response = client2.execute(post);
			ByteArrayOutputStream bao = new ByteArrayOutputStream();

			response.getEntity().writeTo(bao);
			String responseStr = new String(bao.toByteArray(), "Windows-31j");
			
			
			
			Log.d(TAG, "response=" + responseStr);
			bao.close();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// On failure client2 is shut down here; on success it stays open until its cookies
			// have been copied out.
			client2.getConnectionManager().shutdown();
			return false;
		}

		/**
		 * CookieをSharedPreferencesに保存
		 */
		CookieStore cookieStore = client2.getCookieStore();
		// Expired cookies are dropped first so neither the WebView nor the preferences receive
		// them.
		cookieStore.clearExpired(new Date());
		List<Cookie> cookies = cookieStore.getCookies();

		/**
		 * WebViewにCookieを登録
		 */
		setCookiesToWebView(cookieStore);

		/**
		 * 保存開始
		 */
		SharedPreferences.Editor editor = this.preferences.edit();
		for (Cookie ck : cookies) {
			Log.d(TAG, "cookie domain " + ck.getDomain());
			if ("https://www.pointclub.example".contains(ck.getDomain())) {
				Log.d(TAG, "cookieString=" + ck.getName());
				Log.d(TAG, "cookieString=" + ck.getName() +" " +"path="+ ck.getPath());
				Log.d(TAG, "cookieString=" + ck.getName() +" " +"exp="+ ck.getExpiryDate());
				Log.d(TAG, "cookieString=" + ck.getName() +" " +"domain="+ ck.getDomain());
				Log.d(TAG, "cookieString=" + ck.getName() +" " +"ports="+ ck.getPorts());
				Log.d(TAG, "cookieString=" + ck.getName() +" " +"version="+ ck.getVersion());
				editor.putString(ck.getName(), ck.getValue());
				Log.d(TAG, "putString");
			}
		}
		editor.commit(); // Save user preferences
		Log.d(TAG, "commit");
		
		client2.getConnectionManager().shutdown();
		Log.d(TAG, "connection shutdown");

		return true;
	}
	
	private void setCookiesToWebView(CookieStore cookieStore) {
		// Wiping every WebView cookie first leaves only the cookies from this login. Each one is
		// then set, with the Secure attribute, for two /myPoint base URLs and synced.
		CookieManager.getInstance().removeAllCookie(); // 一旦、Cookie消す
		List<Cookie> cookies = cookieStore.getCookies();
		for (Cookie cookie : cookies) {
			Log.d(TAG, "cookie.: " + cookie.getName());
			CookieManager.getInstance().setCookie("https://www.pointclub.example/myPoint",  cookie.getName() + "=" + cookie.getValue() + "; Secure");
			CookieManager.getInstance().setCookie(CommonUtilities.SERVER_URL_HTTP + "/myPoint",   cookie.getName() + "=" + cookie.getValue() + "; Secure");
			CookieSyncManager.getInstance().sync();
		}
	}	

	/**
	 * Requests the login key pair for the given member id (the AppID here), with the WebView's
	 * cookies attached. The response handler returns the body only for HTTP 200 and null
	 * otherwise. A null body, a protocol error or an I/O error makes this return null; any other
	 * body goes to parse.
	 */
	AppKey getAppkey(String netShopMemberId) {
		Log.d(TAG, "synced getAppkey is started in LoginAsyncTask");
		// レスポンスハンドラのインスタンスを生成1
		ResponseHandler<String> rh = new ResponseHandler<String>() {
			public String handleResponse(HttpResponse response)
					throws IOException {
				StatusLine statusLine = response.getStatusLine();
				String result = null;
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					result = EntityUtils.toString(response.getEntity(), "UTF-8");
				}
				return result;
			}
		};

		HttpGet request = null;
		String response = null;

		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			CommonUtilities.webviewCookieTo(httpClient);
			
			request = new HttpGet(this.buildUrl(netShopMemberId));
			response = httpClient.execute(request, rh);

		} catch (ClientProtocolException e) {
			Log.w(TAG, e.toString());
			return null;
		} catch (IOException e) {
			Log.w(TAG, e.toString());
			return null;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		// 200以外のレスポンス
		if (response == null) {
			return null;
		}

		return this.parse(response);
	}

	/**
	 * Builds the getAppKey URL from fixed tenant and shop codes plus the member id. It then
	 * appends signing, the MD5 of the query string joined with a fixed suffix; for member id ABC,
	 * the hashed text is tenantCd=0594&shopCd=9999&netShopMemberId=ABC followed by that suffix.
	 * getQuery gives the query decoded, and the returned URL is passed through Uri.decode as well.
	 */
	private String buildUrl(String netShopMemberId) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("https");
		builder.authority("api.reward-hub.example");
		builder.path("/cpapi/getAppKey");
		builder.appendQueryParameter("tenantCd", "0594");
		builder.appendQueryParameter("shopCd", "9999");
		builder.appendQueryParameter("netShopMemberId", netShopMemberId);
		String query = builder.build().getQuery();
		String signing = ServerUtils.md5(query + "SIGNING_SECRET_PLACEHOLDER"); // Important!
		builder.appendQueryParameter("signing", signing);


		return Uri.decode(builder.build().toString());
	}

	/**
	 * Walks the XML once. success is set when any text node anywhere equals success, and each key
	 * is read from the event right after its start tag. A key stays null if its tag is absent, and
	 * can be null if the element is empty. A key pair is returned whenever success was seen; the
	 * result is null on parse errors or when success was not seen.
	 */
	AppKey parse(String xml) {
		boolean success = false;
		String appKey1 = null;
		String appKey2 = null;

		XmlPullParser xmlPullParser = Xml.newPullParser();

		try {
			xmlPullParser.setInput(new StringReader(xml));
			int eventType = xmlPullParser.getEventType();
			String tag = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if ((eventType == XmlPullParser.TEXT)
						&& (xmlPullParser.getText().equals("success"))) {
					success = true;
				}

				if (eventType == XmlPullParser.START_TAG) {
					tag = xmlPullParser.getName();
					if (tag.equals("AppLoginKey1")) {
						xmlPullParser.next();
						appKey1 = xmlPullParser.getText();
					} else if (tag.equals("AppLoginKey2")) {
						xmlPullParser.next();
						appKey2 = xmlPullParser.getText();
					}
				}
				eventType = xmlPullParser.next();
			}
		} catch (XmlPullParserException exception) {
			Log.e(TAG, exception.toString());
			return null;
		} catch (IOException exception) {
			Log.e(TAG, exception.toString());
			return null;
		}

		if (success) {
			return new AppKey(appKey1, appKey2);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Log.d(TAG, "onPostExecute - " + result);
		if (result) {
			String domain = "https://www.pointclub.example";
			String uri = "/myPoint/staticpage/staticPage?page=uWd5eceVm&app=1&t=4fd58a01c8ca373b"
					+ CommonUtilities.getMultiBrandAppIdRequestParameter();
			String url = domain + uri;
			//login処理成功のログを記す
			Log.d(TAG, url);


			// canReceivePush defaults to false, so the device token is sent only when the setting
			// was stored as true.
			SharedPreferences prefAction = PreferenceManager.getDefaultSharedPreferences(context);
			boolean prefCheck = prefAction.getBoolean("canReceivePush", false);
			if (prefCheck) {
				SharedPreferences sp = context.getSharedPreferences("brand_pref",Context.MODE_PRIVATE);
				Log.d(SendDeviceToken.class.getSimpleName(), "execute from LoginAsyncTask.onPostExecute");
				SendDeviceToken s = new SendDeviceToken(sp, "SEND_4");
				s.execute();
			}

			// Hands the post-login page URL to the page's java2JsRegistSuccess function.
			webView.loadUrl("javascript:java2JsRegistSuccess('" + url + "');");
			if (mListener != null) {
				mListener.onLogin();
			}
		} else {
			listener.onLoginAsyncErrorListener(jsonData);
		}
	}

	public void setOnRegistrationListener(
			OnRegistrationMemberListener listener) {
		this.mRegistrationListener = listener;
	}

	public void setOnLoginListener(OnLoginListener listener) {
		this.mListener = listener;
	}
}
