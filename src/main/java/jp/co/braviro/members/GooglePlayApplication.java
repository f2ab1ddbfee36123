/*
 * Fetches an app's Google Play details page and pulls its version and required Android version out
 * of the HTML with regular expressions. The constructor does all the work: scrape starts an
 * AsyncHttpRequest, blocks on it until the page is downloaded, then reads the body from the task's
 * resultStr field and passes it to the two extractors. The getters return a value only if one was
 * found and it is made of digits and dots; otherwise they throw RuntimeException.
 */
package jp.co.braviro.members;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class GooglePlayApplication {
	private Activity activity;
	private String packageName;

	private String version;
	private String requiredOSVersion;
	
	public GooglePlayApplication(Activity activity, String packageName) {
		this.activity = activity;
		this.packageName = packageName;
		// Blocks until the page is fetched; a failed download makes the constructor throw.
		scrape();
	}

	private void scrape() {
		String url = "https://play.google.com/store/apps/details?id="+this.packageName;
		Log.d(getClass().toString(), url);
		
		String html  = "";
		AsyncHttpRequest request = new AsyncHttpRequest(activity);
		request.execute(url);
		try {
			// get() waits for doInBackground to finish; its return value is ignored because the
			// body is left in resultStr instead.
			request.get();
			html = request.resultStr;
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		// resultStr stays null when the request failed or returned a non-200 status, since
		// doInBackground catches its own exceptions.
		if (html == null || html.isEmpty()) {
			throw new RuntimeException("HTML取得エラー");
		} else {
			_version(html);
			_requiredOSVersion(html);
		}
	}
	
	private void _version(String html) {
		// Needs whitespace on both sides of the number, e.g. <div itemprop="softwareVersion">
		// 1.2.3 </div> yields 1.2.3; with no match, version stays null.
		Pattern pattern = Pattern.compile("<[^<]+?itemprop=['\"]softwareVersion['\"].*?>\\s+([0-9.]+)\\s+<.+?>"); // バージョン属性
		
        Matcher matcher = pattern.matcher(html);
        if (matcher.find()) {
        	Log.d(getClass().toString(), matcher.group(1));
        	this.version = matcher.group(1);
        }
	}
	
	private void _requiredOSVersion(String html) {
		// Allows trailing text after the number, so an entry like " 4.0.3 and up " captures 4.0.3.
		Pattern pattern = Pattern.compile("<[^<]+?itemprop=['\"]operatingSystems['\"].*?>\\s+([0-9.]+)[^<]+<.+?>"); // 対応OSバージョン属性
		
        Matcher matcher = pattern.matcher(html);
        if (matcher.find()) {
        	Log.d(getClass().toString(), matcher.group(1));
        	this.requiredOSVersion = matcher.group(1);
        }
	}
	
	public String getVersion() {
		if (this.version == null) {
			throw new RuntimeException("アプリバージョンの取得エラー");
		} else {
			Pattern ver_pattern = Pattern.compile("^[0-9.]+$");
			if (ver_pattern.matcher(this.version).find()) {
				return this.version;
			} else {
				throw new RuntimeException("バージョン情報が不正");
			}
		}
	}
	
	public String getRequiredOSVersion() {
		if (this.requiredOSVersion == null) {
			throw new RuntimeException("Android要件の取得エラー");
		} else {
			Pattern osver_pattern = Pattern.compile("^[0-9.]+$");
			if (osver_pattern.matcher(this.requiredOSVersion).find()) {
				return this.requiredOSVersion;
			} else {
				throw new RuntimeException("Android要件情報が不正");
			}
		}
	}
	
    /**
     * Runs off the UI thread; it always returns an empty string, so callers read the outcome from
     * resultStr.
     */
    public class AsyncHttpRequest extends AsyncTask<String, Void, String> {
		private Activity activity;
		private String resultStr;
		
		public AsyncHttpRequest(Activity activity) {
			this.activity = activity;
		}
    	
    	@Override
    	protected String doInBackground(String... params) {
    		DefaultHttpClient httpClient = new DefaultHttpClient();
    		try
    		{
    		    // 接続情報設定
    		    HttpGet get_request = new HttpGet(params[0]);
    		    get_request.setHeader("Connection", "Keep-Alive");
    		    HttpResponse httpResponse = httpClient.execute(get_request);
    		    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
    		        resultStr = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
    		    } else {
    		    	throw new Exception("");
    		    }
    		}
    		catch (Exception e) {
    			e.printStackTrace();
    		}
    		finally {
    			httpClient.getConnectionManager().shutdown();
    		}
    		
    		return "";
    	}
    	
    	@Override
    	protected void onPostExecute(String _result) {
    	}
    }
}
