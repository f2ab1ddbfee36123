/*
 * Reacts to each finished page load in the app's WebView. It signals the listener when a start
 * page loads, records whether the member page is open, snapshots that page for offline use, and
 * restores the system screen brightness on other pages. It can also load the agreement page and
 * show an account-unavailable notice.
 */
package jp.co.braviro.members;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWebViewClient extends WebViewClient {
	private static final String TAG = "MyWebViewClient";

	private Activity activity;
	private Window window;
	private OnLoadPageListener mListener;

	public MyWebViewClient(Activity activity, Window window) {
		this.activity = activity;
		this.window = window;
	}

	public void setOnLoadStartPageListener(OnLoadPageListener listener) {
		this.mListener = listener;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		Log.d(TAG, "onPageFinished: " + url);
		// Only the last path segment is compared, so directories and the query string do not
		// matter. For example, .../ap/template/top.html?app=1 gives top.html.
		String page = Uri.parse(url).getLastPathSegment();

		// スタートページ(規約同意・トップ)
		if (mListener != null && ("agreement.html".equals(page) || "top.html".equals(page))) {
			mListener.onPostLoadStartPage();
		}

		// マイページを開いているか
		boolean myPage = "viewMyPage".equals(page);
		// Written on every finished load, so the flag turns false as soon as any other page
		// finishes loading.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("opendMmberPage", myPage).commit();
		if (myPage) {
			// オフライン表示用に保存
			new MyPageCache().saveCache(activity, view);
		} else {
			// Other pages clear any brightness override on the window.
			WindowManager.LayoutParams layoutParams = window.getAttributes();
			layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE; // 端末の設定を適用
			window.setAttributes(layoutParams);
		}
	}

	/**
	 * 規約同意ページを表示する
	 */
	public void loadAgreementPage(WebView webView) {
		// The brand folder path and the multi-brand parameter both come from the brand ID, which
		// selects the template that is loaded.
		webView.loadUrl("https://www.members.example/t/0594/design" + CommonUtilities.getMultiBrandFolderPath() + "/ap/template/agreement.html?app=1&t=YOUR_TOKEN_KEY" + CommonUtilities.getMultiBrandAppIdRequestParameter());
	}

	/**
	 * アカウントが利用できなくなったことを通知する
	 */
	public void showNotificationAccountUnavailable() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("お知らせ");
		builder.setMessage("このアカウントはご利用いただけなくなりました。");
		// A null listener means OK simply closes the dialog.
		builder.setPositiveButton("OK", null);
		builder.create().show();
	}
}
