/*
 * Static helpers for talking to the server: building the AppID URL, pulling a tag's text out of an
 * XML reply, MD5 hashing and form posting. Each post uses its own HTTP client and shuts it down
 * before returning.
 */
package jp.co.braviro.members;

import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * サーバー通信の共通処理
 */
public final class ServerUtils {
	private static final String TAG = "ServerUtils";

	private ServerUtils() {
	}

	/**
	 * @return AppID発行APIのURL
	 */
	public static String getAppId(String prefName) {
		return "https://www.members.example/cpapi/getAppId?tenantCd=0594&shopCd=9999"
				+ CommonUtilities.getMultiBrandAppIdRequestParameter();
	}

	/**
	 * @return 最初に見つかったタグの値 (見つからない場合は null)
	 */
	public static String searchXmlTag(String xml, String tag) {
		// The lazy match with DOTALL finds the first pair, even across lines: "<a>1</a><a>2</a>"
		// with tag "a" gives "1".
		Matcher matcher = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
		return matcher.find() ? matcher.group(1) : null;
	}

	public static String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			// The positive BigInteger together with %032x keeps leading zeros, so a digest that
			// starts with byte 0x0f still gives 32 hex digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * フォームをPOSTする
	 *
	 * @param params 名前と値を交互に並べたもの
	 * @return 200の場合は応答本文、それ以外は null
	 */
	public static String post(String url, String... params) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			// Names and values are taken in pairs, and an odd last entry is dropped, so
			// ("a","1","b") sends only a=1.
			for (int i = 0; i + 1 < params.length; i += 2) {
				pairs.add(new BasicNameValuePair(params[i], params[i + 1]));
			}
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			HttpResponse response = client.execute(post);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			Log.d(TAG, url + " " + response.getStatusLine());
			// The body is read whatever the status, then discarded unless the status is 200.
			return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? body : null;
		} catch (IOException e) {
			Log.w(TAG, e.toString());
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
