/*
 * JavaScript bridge for the registration page. regist starts a LoginAsyncTask with the page's form
 * JSON, setNetShopMemberId stores a member id the page already has, and finish forwards to a
 * listener. Set the listeners before calling regist, because the task receives the login
 * listener's value at that moment. Failures come back through onLoginAsyncErrorListener to the
 * page.
 */
package jp.co.braviro.members;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * 会員登録のJavaScriptインターフェース(regist)
 */
public class RegistMember implements OnLoginAsyncErrorListener {
	private static final String TAG = "RegistMember";
	private static final String PREF_NAME = "brand_pref";

	private Context context;
	private WebView webView;
	private OnRegistrationMemberListener mRegistrationListener;
	private OnLoginListener mLoginListener;
	private OnFinishListener mFinishListener;

	public RegistMember(Context context, WebView webView) {
		this.context = context;
		this.webView = webView;
	}

	public void setOnRegistrationListener(OnRegistrationMemberListener listener) {
		this.mRegistrationListener = listener;
	}

	public void setOnLoginListener(OnLoginListener listener) {
		this.mLoginListener = listener;
	}

	public void setOnFinishListener(OnFinishListener listener) {
		this.mFinishListener = listener;
	}

	/**
	 * アプリを会員として登録する
	 *
	 * @param jsonData 登録画面の入力内容(失敗時に画面へ返す)
	 */
	@JavascriptInterface
	public void regist(String jsonData) {
		Log.d(TAG, "regist");
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		LoginAsyncTask task = new LoginAsyncTask(context, webView, PREF_NAME, prefs);
		task.setJsonData(jsonData);
		task.setOnLoginListener(mLoginListener);
		task.setListener(this);
		task.execute();
	}

	/**
	 * 既存のネットショップ会員IDを受け取る
	 */
	@JavascriptInterface
	public void setNetShopMemberId(String netShopMemberId) {
		Log.d(TAG, "setNetShopMemberId");
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		CommonUtilities.registPreferences(prefs, netShopMemberId, PREF_NAME, true);
		// The listener runs only after registPreferences has returned, and it is skipped when none
		// is set.
		if (mRegistrationListener != null) {
			mRegistrationListener.onRegistration(netShopMemberId);
		}
	}

	/**
	 * アプリを終了する
	 */
	@JavascriptInterface
	public void finish() {
		if (mFinishListener != null) {
			mFinishListener.onFinish();
		}
	}

	@Override
	public void onLoginAsyncErrorListener(String jsonData) {
		Log.d(TAG, "regist error");
		// jsonData goes into the script unquoted, so the page gets back the same object literal,
		// as in java2JsRegistError({"nickname":"hanako"}).
		webView.loadUrl("javascript:java2JsRegistError(" + jsonData + ");");
	}
}
