/*
 * Static helpers shared across the app. They read and write SharedPreferences values for the key
 * pair, the shop member ID, location permission and the beacon setting. They also build the
 * multi-brand path and query parameter, resolve the page URL for a push payload, and copy WebView
 * cookies into an HTTP client. Most preference writers use commit, so the values are written
 * synchronously before the method returns.
 */
package jp.co.braviro.members;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.CookieManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.braviro.members.db.DatabaseOpenHelper;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 共通処理
 */
public final class CommonUtilities {
	// 会員サーバー
	public static final String SERVER_URL_HTTP = "https://www.pointclub.example";

	// マルチブランドのブランド
	private static final String MULTI_BRAND_ID = "braviro";

	private static final String KEY_APP_KEY1 = "APP_KEY1";
	private static final String KEY_APP_KEY2 = "APP_KEY2";
	private static final String KEY_NET_SHOP_MEMBER_ID = "NET_SHOP_MEMBER_ID";
	private static final String KEY_LOCATION_PERMISSION = "pref_location_permission";
	private static final String KEY_BEACON_FUNCTION_SETTING = "pref_beacon_function_setting";

	/**
	 * The private constructor blocks instantiation; every member is static.
	 */
	private CommonUtilities() {
	}

	public static void setAppKey(SharedPreferences prefs, AppKey appKey) {
		// Both halves go through one editor and one commit, so they are stored together.
		prefs.edit().putString(KEY_APP_KEY1, appKey.getAppKey1()).putString(KEY_APP_KEY2, appKey.getAppKey2()).commit();
	}

	/**
	 * @return 保存されていない場合は null
	 */
	public static AppKey getAppKey(SharedPreferences prefs) {
		String appKey1 = prefs.getString(KEY_APP_KEY1, null);
		String appKey2 = prefs.getString(KEY_APP_KEY2, null);
		// A pair with either half missing or empty counts as absent. For example, APP_KEY1 set
		// with APP_KEY2 empty returns null.
		if (isEmpty(appKey1) || isEmpty(appKey2)) {
			return null;
		}
		return new AppKey(appKey1, appKey2);
	}

	public static void removeAppKey(SharedPreferences prefs) {
		prefs.edit().remove(KEY_APP_KEY1).remove(KEY_APP_KEY2).commit();
	}

	public static String getNetShopMemberId(SharedPreferences prefs) {
		return prefs.getString(KEY_NET_SHOP_MEMBER_ID, null);
	}

	public static void removeNetShopMemberId(SharedPreferences prefs) {
		prefs.edit().remove(KEY_NET_SHOP_MEMBER_ID).commit();
	}

	/**
	 * 発行されたAppIDをネットショップ会員IDとして保存する
	 *
	 * @param commit true: 即時に書き込む / false: 非同期で書き込む
	 */
	public static void registPreferences(SharedPreferences prefs, String appId, String prefName, boolean commit) {
		// commit writes synchronously and returns once the write is done. apply updates memory at
		// once and writes to disk later.
		SharedPreferences.Editor editor = prefs.edit().putString(KEY_NET_SHOP_MEMBER_ID, appId);
		if (commit) {
			editor.commit();
		} else {
			editor.apply();
		}
	}

	public static boolean isEmpty(String str) {
		// Whitespace is not trimmed, so " " counts as non-empty.
		return str == null || str.length() == 0;
	}

	public static void setLocationPermisson(SharedPreferences prefs, boolean permission) {
		prefs.edit().putBoolean(KEY_LOCATION_PERMISSION, permission).commit();
	}

	public static boolean getLocationPermission(SharedPreferences prefs) {
		return prefs.getBoolean(KEY_LOCATION_PERMISSION, false);
	}

	/**
	 * @param response ビーコン機能利用設定サーブレットの応答
	 * @return 利用設定がオンの場合は true (応答なし・エラーは false)
	 */
	public static boolean checkBeaconFunctionSetting(String response) {
		// Only the value 1 after trimming counts as on. For example, " 1\n" gives true, while "0",
		// "true" or a null response give false.
		return response != null && "1".equals(response.trim());
	}

	public static void setBeaconFunctionSetting(SharedPreferences prefs, boolean setting) {
		prefs.edit().putBoolean(KEY_BEACON_FUNCTION_SETTING, setting).commit();
	}

	public static boolean getBeaconFunctionSetting(SharedPreferences prefs) {
		return prefs.getBoolean(KEY_BEACON_FUNCTION_SETTING, false);
	}

	public static String getMultiBrandFolderPath() {
		// Returns the brand ID prefixed with a slash, for insertion into the web template path.
		return "/" + MULTI_BRAND_ID;
	}

	public static String getMultiBrandAppIdRequestParameter() {
		// Starts with &, so it must be appended to a URL that already has a query string.
		return "&multiBrandAppId=" + MULTI_BRAND_ID;
	}

	/**
	 * プッシュ通知のニュース・イベントのページURLを作成する
	 *
	 * @return 掲載期間外・該当なしの場合は null
	 */
	public static String buildPushContentUrl(Context context, String pushJson) {
		// News is checked before events, and the first ID whose row is within its period wins.
		if (pushJson == null) {
			return null;
		}
		// {ペイロードのキー, テーブル, IDカラム, ページ}
		String[][] contents = {
				{ "newsId", DatabaseOpenHelper.TABLE_NAME_NEWS, "news_id", "/myPoint/news/viewNewsDetail?newsId=" },
				{ "eventId", DatabaseOpenHelper.TABLE_NAME_EVENT, "event_id", "/myPoint/event/viewEventDetail?eventId=" } };
		try {
			JSONObject data = new JSONObject(pushJson);
			// Times are compared as strings in SQLite, which matches time order only when
			// period_start and period_end use this same yyyy-MM-dd HH:mm:ss format.
			String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).format(new Date());
			SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getReadableDatabase();
			for (String[] content : contents) {
				// optString returns an empty string for a missing key. A payload with neither ID
				// therefore skips both queries and returns null.
				String id = data.optString(content[0]);
				if (isEmpty(id)) {
					continue;
				}
				// Table and column names come from the fixed array above; only the ID and the
				// current time are bound as parameters.
				Cursor cursor = db.rawQuery("select 1 from " + content[1] + " where " + content[2]
						+ " = ? and period_start <= ? and period_end >= ?", new String[] { id, now, now });
				// The row's contents are not needed: whether a first row exists decides the
				// result, and the cursor is closed before the check.
				boolean inPeriod = cursor.moveToFirst();
				cursor.close();
				if (inPeriod) {
					return "https://www.members.example" + content[3] + id + "&t=YOUR_TOKEN_KEY&app=1" + getMultiBrandAppIdRequestParameter();
				}
			}
		} catch (JSONException e) {
			// Malformed JSON is printed and falls through to the null result.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * WebViewのCookieをHTTPクライアントに設定する
	 */
	public static void webviewCookieTo(DefaultHttpClient client) {
		// Reads the cookies that WebView holds for the /myPoint path of the member server. With
		// none, the client is left unchanged.
		String cookies = CookieManager.getInstance().getCookie(SERVER_URL_HTTP + "/myPoint");
		if (cookies == null) {
			return;
		}
		for (String cookie : cookies.split(";")) {
			// Splitting with a limit of 2 keeps any = inside the value. For example, "a=b=c"
			// becomes name a with value b=c, and a bare "a" gets an empty value.
			String[] pair = cookie.trim().split("=", 2);
			BasicClientCookie clientCookie = new BasicClientCookie(pair[0], pair.length > 1 ? pair[1] : "");
			// Each copy is scoped to the member server's host and the root path, so the client
			// sends it with every request to that host.
			clientCookie.setDomain(Uri.parse(SERVER_URL_HTTP).getHost());
			clientCookie.setPath("/");
			client.getCookieStore().addCookie(clientCookie);
		}
	}
}
