/*
 * Shows the member site in a WebView and connects its pages to native features through JavaScript
 * bridge objects. onCreate sets up the WebView and the bridges, then picks one of three start
 * paths: fetch an app key for a stored member id and log in, log in with a stored key, or load the
 * agreement page. The lifecycle callbacks log in again when the app returns to the foreground,
 * fetch the server's beacon setting and start or stop geofence and beacon monitoring to match it,
 * and run a timer that renews the session before it expires. Push notification extras are parsed
 * into fields by bindIntentExtras, used by navigatePages to choose a page, and cleared by
 * unbindIntentExtras. State is shared through the "brand_pref" preferences (app key, member id,
 * session expiry) and the default preferences (push, location and beacon switches).
 */
package jp.co.braviro.members;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements RegionMonitoringFragment.OnFragmentInteractionListener {
	/**
	 * Created in onResume and set to null in onPause, the same window in which
	 * connectivityReceiver is registered, so the receiver always finds it set.
	 */
	ConnectionCheck connectionCheck;
	private final String TAG = "MainActivity";
	/**
	 * Created in onCreate on the main thread. JavascriptInterface methods run on a WebView
	 * background thread, so bridge code posts UI work through this handler.
	 */
	private Handler handler;
	private FrameLayout root;
	/**
	 * Kept as a field because later login, logout and withdrawal paths call it to load the
	 * agreement page and show the account-unavailable notice.
	 */
	MyWebViewClient webClient;
	WebView webView;
	/**
	 * Set only by startMonitoring, when the geofence switch is on, so stopMonitoring and onDestroy
	 * must allow for null.
	 */
	private GeofenceHandler mGeofenceHandler;// GPSのハンドラをクラスフィールドで保持します。
	/**
	 * Also serves as the "master download running" flag. It is non-null from the start of
	 * downloadMasterIfNotRunning until the download listener clears it.
	 */
	private ProgressBar mProgress;
	/**
	 * Read in onStart as a second trigger, besides a return to the foreground, for fetching the
	 * beacon setting again. Each logged-in onStart resets it to false.
	 */
	private boolean runMasterDownload = false;
	private GoogleApiClient mGoogleApiClient;

	/**
	 * Push-navigation state. bindIntentExtras fills these fields, navigatePages and login read
	 * them, and unbindIntentExtras sets them all back to null.
	 */
	private String pushData;
	private String webUrl;
	private String type;
	private String itemId;
	private String coordinateId;
	private String searchType;
	private String areaId;
	private String brandId;
	private String shopId;
	private String categoryId;
	private String genderId;
	private String keyword;
	private String userId;
	private String userSettingValue;
    private String effectivePoint;
	private String mostRecentLostPoint;
	private String mostRecentPointLostDate;
    private String currentRank;
	private String nextRank;
	private String nextAmount;
	private String nextCount;
	private String rankUpPattern;
	private String nextAppraiseDate;
	/**
	 * When its value is "1", login skips the server login and navigatePages may pick the static
	 * template pages that need no login.
	 */
	private String noLoginRequiredPage;

	/**
	 * Shared by onResume, login() and connectivityReceiver. The receiver asks its isLoggingIn and
	 * isLoggedIn state so it does not start a second automatic login.
	 */
	private AppKeyLogin mAppKeyLogin = new AppKeyLogin();
	/**
	 * The true argument runs the timer on a daemon thread. mTimerTask holds the one pending
	 * session check, and null means none is scheduled.
	 */
	private Timer mTimer = new Timer(true);
	private SessionExpiredTimerTask mTimerTask;
	/**
	 * Kept so that onDestroy can remove the same listener instance from the logout service.
	 */
	private LogoutService.Listener mLogoutListener;

	/**
	 * Order matters here. Intent extras are bound before any login can call navigatePages, the
	 * window feature is requested before setContentView, and the bridges and cookie manager are
	 * set up before the first page load or login starts.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		MyApplication application = MyApplication.getInstance();
		// Registers this activity with the application singleton so that other application code
		// can reach it.
		application.setMainActivity(this);

		// Intentから値を取得
		bindIntentExtras(getIntent());

		// requestWindowFeature must be called before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_activity);
		root = findViewById(R.id.viewRoot);

		// Connected here and disconnected in onDestroy. The client is later passed to each
		// GeofenceHandler that startMonitoring creates.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.build();
		mGoogleApiClient.connect();

		// WebViewの準備
		webView = findViewById(R.id.webView);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setVerticalScrollbarOverlay(true);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		// Html ロード後、画面サイズに合わせるようにする( <meta name=”viewport”
		// content=”width=device-width”>が無くても幅を合わせに行く)
		settings.setUseWideViewPort(true);
		// 画面サイズに合わせるようにする
		settings.setLoadWithOverviewMode(true);
		// フォーム値保存をする
		settings.setSaveFormData(true);
		// パスワード保存をする
		settings.setSavePassword(true);

		// DOM storage data goes to a private "localstorage" app directory, which becomes the
		// WebView database path.
		File cache_dir = getApplicationContext().getDir("localstorage", MODE_PRIVATE);
		String local_storage_path = cache_dir.getPath();
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabasePath(local_storage_path);

		// Viewの履歴クリア
		webView.clearHistory();

		Window window = getWindow();

		webClient = new MyWebViewClient(this, window);
		// When the start page finishes loading, a user who is still logged in is logged out, so
		// reaching the start page ends the session. The small-screen start page callback does
		// nothing.
		webClient.setOnLoadStartPageListener(new OnLoadPageListener() {
			@Override
			public void onPostLoadStartPage() {
				Log.d(TAG, "onPostLoadStartPage");

				// ログアウト状態であればログアウト処理しない
				if (MyApplication.getInstance().isLoggedIn()) {
					MyApplication.getInstance().getLogoutService().logout();
				}
			}

			@Override
			public void onPostLoadSmStartPage() {
			}
		});

		webView.setWebViewClient(webClient);
		webView.setWebChromeClient(new WebChromeClient());
		// RegistMember is exposed to the page as "regist". Its registration, login and finish
		// callbacks below drive the native side of sign-up and sign-in.
		RegistMember member = new RegistMember(this, webView);
		member.setOnRegistrationListener(new OnRegistrationMemberListener() {
			@Override
			public void onRegistration(String netShopMemberId) {
				Log.d(TAG, "onRegistration");
				Log.d(TAG, "netShopMemberId: " + netShopMemberId);
				@SuppressLint("StaticFieldLeak")
				GetAppKeyAsyncTask task = new GetAppKeyAsyncTask(netShopMemberId);
				task.setOnResultListener(new GetAppKeyAsyncTask.OnResultListener() {
					@Override
					public void onResult(boolean result, AppKey appKey) {
						if (result) {
							SharedPreferences pref = getSharedPreferences("brand_pref", MODE_PRIVATE);
							CommonUtilities.setAppKey(pref, appKey);
						} else {
							Log.w(TAG, "AppKey acquisition failure");
						}
					}
				});
				task.execute();
			}
		});

		member.setOnLoginListener(new OnLoginListener() {
			@Override
			public void onLogin() {
				Log.d(TAG, "MainActivity.onLogin()");
				SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					checkPermission();
				} else {
					CommonUtilities.setLocationPermisson(preference, true);
				}

				Log.d(TAG, "setOnLoginListener locationPermission: " + CommonUtilities.getLocationPermission(preference));

				// Only on the first login of this process is the beacon setting fetched. The
				// logged-in flag is set right after, before the fetch returns, so a later onLogin
				// skips the fetch.
				if (!MyApplication.getInstance().isLoggedIn()) {
					HttpAsyncTask asyncTask = new HttpAsyncTask() {
						@Override
						protected void onPostExecute(String result) {
							Log.d(TAG, "HttpAsyncTask#onPostExecute: " + result);

							// Decision table: a non-null response with beacon on and location
							// allowed starts the master download, which then starts monitoring.
							// Location allowed but beacon off, or no response, stops geofence and
							// beacon monitoring. Without location permission nothing is changed.
							boolean beaconFunctionSetting = CommonUtilities.checkBeaconFunctionSetting(result);
							SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
							CommonUtilities.setBeaconFunctionSetting(preference, beaconFunctionSetting);
							boolean locationPermissionSetting = CommonUtilities.getLocationPermission(preference);

							Log.d(TAG, "locationPermissionSetting: " + locationPermissionSetting);

							if (result != null && beaconFunctionSetting && locationPermissionSetting) {
								// ビーコン機能利用設定がオンの場合、ジオフェンス再設定
								Log.d(TAG, "ビーコン機能利用設定: ON");
								downloadMasterIfNotRunning();
							} else if (locationPermissionSetting) {
								// ビーコン機能利用設定がオフの場合、ビーコン停止と位置変更の通知停止
								Log.d(TAG, "ビーコン機能利用設定: OFF");
								stopMonitoring();
								stopBeaconMonitoring();
							}
							// ビーコン機能利用設定サーブレットを呼び出し終わってから
							updateMemberBrandAppStartUsingDate();
						}
					};
					asyncTask.execute("https://www.members.example/myPoint/coupon/getBeaconFunctionSetting?t=YOUR_TOKEN_KEY");
				}
				MyApplication.getInstance().setLoggedIn(true);
				// updateSessionExpires reads the session timeout cookie, so it must run after the
				// login has placed its cookies. startTimer then schedules the renewal for the new
				// expiry.
				updateSessionExpires();
				startTimer();
			}
		});

		member.setOnFinishListener(new OnFinishListener() {
			@Override
			public void onFinish() {
				Log.d(TAG, "MainActivity.onFinish()");
				finish();
			}
		});

		// On logout, geofence and beacon monitoring are stopped, but only when the stored location
		// permission flag is true.
		application.getLogoutService().addListener(mLogoutListener = new LogoutService.Listener() {
			@Override
			public void didLogout() {
				SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				boolean locationPermissionSetting = CommonUtilities.getLocationPermission(preference);

				if (locationPermissionSetting) {
					stopMonitoring();
					stopBeaconMonitoring();
				}
			}
		});

		// The names given here are the global objects that page JavaScript calls, such as
		// window.brightness.maximize(). Renaming one breaks the pages that use it.
		webView.addJavascriptInterface(member, "regist");
		this.handler = new Handler();

		// Javascriptブリッジ
		// 端末の明るさ
		webView.addJavascriptInterface(new Brightness(), "brightness");
		// PUSH通知
		webView.addJavascriptInterface(new PushNotification(), "pushNotification");
		// クリップボード
		webView.addJavascriptInterface(new Clipboard(), "clipboard");
		// メッセージ
		webView.addJavascriptInterface(new Message(), "message");
		// パッケージ情報
		webView.addJavascriptInterface(new Package(), "package");
		// メンバー退会
		webView.addJavascriptInterface(new WithdrawInterface(), "withdrawInterface");
		// 認証
		webView.addJavascriptInterface(new Authentication(), "authentication");
		// ジオフェンス機能の有効・無効
		webView.addJavascriptInterface(new RegionMonitoring(), "regionMonitoring");
		// JavaScriptイベント
		webView.addJavascriptInterface(new OnJsEventListener() {
			// The session error arrives on the bridge thread. It is posted to the main thread so
			// that the logged-in flag changes there.
			@JavascriptInterface
			@Override
			public void onSessionError() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						MainActivity.this.onSessionError();
					}
				});
			}
		}, "listener");
		// オプション設定
		webView.addJavascriptInterface(new OptionSetting(), "optionSetting");
		// クーポン情報
		webView.addJavascriptInterface(new Coupon(), "coupon");
		// マイページ戻る
		webView.addJavascriptInterface(new BackViewMyPage(), "backViewMyPage");

		// PlayStoreに飛ばす
		webView.addJavascriptInterface(new startMarket(),"startMarket");

		// 位置情報を使用するためGeolocationを有効化する処理（WebViewに位置情報を許可させる）
			webView.getSettings().setGeolocationEnabled(true);
			// Replaces the plain WebChromeClient set earlier, so only this client is in effect.
			// Geolocation is granted only to https origins on the two member-site hosts, and the
			// false argument means the grant is not remembered.
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
					// 位置情報は会員サイトのページにだけ許可する
					Uri uri = Uri.parse(origin);
					callback.invoke(origin, "https".equals(uri.getScheme()) && ("www.members.example".equals(uri.getHost())
							|| "www.pointclub.example".equals(uri.getHost())), false);
				}
			});

		// Cookieの設定
		CookieSyncManager.createInstance(this);
		CookieManager manager = CookieManager.getInstance();
		manager.setAcceptCookie(true);
		manager.removeSessionCookie();
		manager.removeExpiredCookie();

		SharedPreferences pref = getSharedPreferences("brand_pref", MODE_PRIVATE);
		String netShopMemberId = CommonUtilities.getNetShopMemberId(pref);
		AppKey appKey = CommonUtilities.getAppKey(pref);

		Log.d(TAG, "netShopMemberId: " + netShopMemberId);

		// A non-cancelable spinner that is shown only in the two login branches below. The login
		// or failure callbacks dismiss it.
		ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);

		// Three start paths: a member id with no key fetches the key and then logs in; a stored
		// key logs in directly; neither loads the agreement page.
		if (!CommonUtilities.isEmpty(netShopMemberId) && appKey == null) {
			Log.d(TAG, "!CommonUtilities.isEmpty(netShopMemberId) && appKey == null");
			progressDialog.show();
			progressDialog.setContentView(R.layout.mprogressdialog);
			try {
				@SuppressLint("StaticFieldLeak")
				final GetAppKeyAsyncTask task = new GetAppKeyAsyncTask(netShopMemberId);
				final ProgressDialog loginProgressDialog = progressDialog;
				task.setOnResultListener(new GetAppKeyAsyncTask.OnResultListener() {
					@Override
					public void onResult(boolean result, AppKey appKey) {
						// After saving, the key is read back from preferences rather than taken
						// from the callback argument, and a missing key dismisses the dialog
						// without logging in.
						if (result) {
							SharedPreferences pref = getSharedPreferences("brand_pref", MODE_PRIVATE);
							CommonUtilities.setAppKey(pref, appKey);

							appKey = CommonUtilities.getAppKey(pref);
							if (appKey != null) {
								Log.d(TAG, "appKey != null");
								login(appKey, loginProgressDialog, false);
							} else {
								Log.d(TAG, "appKey == null");
								loginProgressDialog.dismiss();
							}
						} else {
							Log.w(TAG, "AppKey acquisition failure");
							loginProgressDialog.dismiss();
						}
					}
				});
				task.execute();

			} catch (Exception e) {
				progressDialog.dismiss();
			}
		}
		else if (appKey != null) {
			Log.d(TAG, "appKey != null");
			progressDialog.show();
			progressDialog.setContentView(R.layout.mprogressdialog);
			login(appKey, progressDialog,false);
		} else {
			webView.loadUrl("https://www.members.example/t/0594/design" + CommonUtilities.getMultiBrandFolderPath() + "/ap/template/agreement.html?app=1&t=YOUR_TOKEN_KEY" + CommonUtilities.getMultiBrandAppIdRequestParameter());
		}
		// The push helper is set up at every launch. onResume calls it again to register the
		// device when push is enabled.
		NCMBHelper.init(this);

		// プッシュ通知
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Until firstPushAsked is set, each launch shows the push-permission dialog and sends the
		// device token. After that, the launch checks the store for a newer version instead.
		boolean firstPushAsked = prefs.getBoolean("firstPushAsked",false);

		if (!firstPushAsked) {
			// プッシュ通知のダイアログ(プッシュ通知の説明も含め)
            DialogManarger dialogManarger = DialogManarger.getInstance();
			dialogManarger.showUsePushNotificationDialog(this,this);

			// デバイストークン送信
			SharedPreferences pref2 = getSharedPreferences("brand_pref", MODE_PRIVATE);

            Log.d("SendDeviceToken", "execute from onCreate");

			new SendDeviceToken(pref2, "SEND_6,7").execute();

        } else {
			// プッシュ通知の確認済みの場合に更新チェック
			try {
				// 新しいバージョンがある場合はダイアログを表示
				checkUpdate();
			} catch (Exception e){
				Log.d(TAG, "更新チェックエラー");
			}
        }
	}

	/***************************************************
	 * 端末の戻るボタンを押した時の処理
	 **************************************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back key routing by the last path segment of the current URL: no URL or
		// top.html/agreement.html asks to exit; viewMyPage calls the page's goBackViewMyPage;
		// anything else calls window.goBack. super.onKeyDown is not called for back, so the
		// default back handling does not start from here.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			String url = null;
			List<String> views = new ArrayList<String>();
			views.add("top.html");
			views.add("agreement.html");
			try {
				url = webView.getUrl();
                if(url == null) {
                    confirmFinish();
                    return false;
                }

				URI uri = new URI(url);
				// A limit of -1 keeps trailing empty strings. "/a/top.html" gives ["", "a",
				// "top.html"], while "/a/" gives a last segment of "", which matches no listed
				// page and leads to window.goBack.
				String []paths = uri.getPath().split("/",-1);

				if("viewMyPage".equals(paths[paths.length - 1])){
					webView.loadUrl("javascript:goBackViewMyPage();");
					return false;
				}

				if (views.contains(paths[paths.length - 1])) {
					confirmFinish();
				} else {
					webView.loadUrl("javascript:window.goBack()");
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}catch(ArrayIndexOutOfBoundsException e){
				e.printStackTrace();
			}
			return false;

		} else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MENU){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Checks location permission at every start. For a logged-in user who has just returned to the
	 * foreground, it fetches the beacon setting again and applies the same decision table as the
	 * login path.
	 */
	@Override
	protected void onStart() {
		super.onStart();
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "Build >= 23");
            checkPermission();
        } else {
            CommonUtilities.setLocationPermisson(preference, true);
        }

		// アプリの前面・背面切替の判定
		MyApplication application = (MyApplication) getApplication();

		if (MyApplication.getInstance().isLoggedIn()) {
			if (application.getApplicationState() == ApplicationState.RETURNED_TO_FOREGROUND || runMasterDownload) {

				HttpAsyncTask asyncTask = new HttpAsyncTask() {
					@Override
					protected void onPostExecute(String result) {
						Log.d(TAG, "HttpAsyncTask#onPostExecute: " + result);
						boolean beaconFunctionSetting = CommonUtilities.checkBeaconFunctionSetting(result);
						SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
						CommonUtilities.setBeaconFunctionSetting(preference, beaconFunctionSetting);
						boolean locationPermissionSetting = CommonUtilities.getLocationPermission(preference);

						Log.d(TAG, "locationPermissionSetting2: " + locationPermissionSetting);

						if (result != null && beaconFunctionSetting && locationPermissionSetting) {
							// ビーコン機能利用設定がオンの場合、ジオフェンス再設定
							Log.d(TAG, "ビーコン機能利用設定: ON");
							downloadMasterIfNotRunning();
						} else if(locationPermissionSetting) {
							// ビーコン機能利用設定がオフの場合、ビーコン停止と位置変更の通知停止
							Log.d(TAG, "ビーコン機能利用設定: OFF");
							stopMonitoring();
							stopBeaconMonitoring();
						}
						// ビーコン機能利用設定サーブレットを呼び出し終わってから
						updateMemberBrandAppStartUsingDate();
					}
				};
				asyncTask.execute("https://www.members.example/myPoint/coupon/getBeaconFunctionSetting?t=YOUR_TOKEN_KEY");
			}
			// Reset for every logged-in start, whether or not the fetch ran, so the flag triggers
			// at most one fetch.
			runMasterDownload = false;
		}

	}

	/**
	 * Pairs with onPause. The WebView, cookie sync, session timer and connectivity receiver that
	 * onPause stops or removes are started or added again here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();

		// Cookie保存
		CookieSyncManager.getInstance().startSync();

		MyApplication application = (MyApplication) getApplication();

		SharedPreferences pref = getSharedPreferences("brand_pref", MODE_PRIVATE);
		AppKey appKey = CommonUtilities.getAppKey(pref);

		// When the app returns to the foreground with a stored key, it logs in again quietly with
		// no dialog, passing the time left in the session. Unlike login(), the account-unavailable
		// check runs after success too: with an active network and an unavailable account it logs
		// out and shows the agreement page and notice.
		if (appKey != null
				&& application.getApplicationState() == ApplicationState.RETURNED_TO_FOREGROUND)
		{

			mAppKeyLogin.login(appKey, null, true, getSessionRemaining(), new AppKeyLogin.OnResultListener() {

				@Override
				public void onResult(boolean success, CookieStore cookieStore) {
					if (success)
						setCookiesToWebView(cookieStore);
					if(getApplicationContext() != null && !MyApplication.getInstance().getLogoutService().checkAccountAvailable() &&
							((ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null) {
						MyApplication.getInstance().getLogoutService().logout();
						webClient.loadAgreementPage(webView);
						webClient.showNotificationAccountUnavailable();
					}
				}
			});
		}

		// onPause cancels the timer, so it is scheduled again here for a user who is still logged
		// in.
		if (MyApplication.getInstance().isLoggedIn())
			startTimer();

		SharedPreferences sp_prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// If opendMmberPage is false, the window brightness goes back to the device setting, which
		// undoes any maximize made through the brightness bridge.
		boolean opendMmberPage = sp_prefs.getBoolean("opendMmberPage", false);
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		if(!opendMmberPage) {
			layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE; // 端末の設定を適用
			getWindow().setAttributes(layoutParams);
		}

		// ネットワーク状態を監視するリスナー
		connectionCheck = new ConnectionCheck(MainActivity.this, root, getWindow());
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> info = activityManager.getRunningTasks(1);
		ActivityManager.RunningTaskInfo topActivity = info.get(0);
		android.util.Log.d("MainActivity", "TopActive ClassName = " + topActivity.topActivity.getClassName());

		// canReceivePush is written by the pushNotification bridge. While it is true, every resume
		// registers again and sends the device token again.
		boolean canReceivePush = sp_prefs.getBoolean("canReceivePush", false);
		if (canReceivePush) {
			NCMBHelper.init(this).setupRegistrationId();

			// デバイストークン送信
			SharedPreferences pref2 = getSharedPreferences("brand_pref", MODE_PRIVATE);
            Log.d("SendDeviceToken", "execute from onResume");
			SendDeviceToken task = new SendDeviceToken(pref2, "SEND_6,7");
			task.execute();
		}

		// クーポン蓄積情報を送る
		Log.d("--- splash ---", "stack coupon info send.");

		// commit writes the flag synchronously, so it is stored before the coupon stack task
		// starts.
		sp_prefs.edit().putBoolean("pref_now_sending", true).commit();
		CouponStackAsyncTask couponStackAsyncTask = new CouponStackAsyncTask(this);
		couponStackAsyncTask.execute();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "-- onStop --");
		super.onStop();
		// onPause has already paused the WebView, so this is a second pause on the way to
		// stopping.
		webView.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "-- onDestroy --");

		// The WebView is taken out of its parent before destroy, and its history is cleared.
		if (webView != null) {
			root.removeView(webView);

			webView.clearHistory();
			webView.destroy();
		}

		if (mGeofenceHandler != null) {
			mGeofenceHandler.stopUsingGPS();
		}
		mGoogleApiClient.disconnect();
		// Removing the listener stops the logout service from calling into this destroyed
		// activity.
		MyApplication.getInstance().getLogoutService().removeListener(mLogoutListener);

		// Beacon monitoring keeps running while Geofencing reports that the device is inside a
		// region.
		if (!Geofencing.getInstance().isEntering())
			stopBeaconMonitoring();

		super.onDestroy();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onPause() {
		super.onPause();
		webView.onPause();
		CookieSyncManager.getInstance().stopSync();
		stopTimer();
		// The receiver is unregistered before connectionCheck is set to null, because onReceive
		// uses connectionCheck. The order must stay this way.
		unregisterReceiver(connectivityReceiver);
		connectionCheck.destroyErrorView();
		connectionCheck = null;
	}

	/**
	 * setIntent makes getIntent return the notification intent. The extras are bound, used for
	 * navigation (or the agreement page when no app key exists), then cleared so that a later
	 * navigatePages does not reuse this notification's target.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent");
		super.onNewIntent(intent);
		setIntent(intent);

		// プッシュ通知から遷移
		bindIntentExtras(intent);

        if (MyApplication.getInstance().hasAppKey()) {
            navigatePages();
        } else {
            webView.loadUrl("https://www.members.example/t/0594/design" + CommonUtilities.getMultiBrandFolderPath() + "/ap/template/agreement.html?app=1&t=YOUR_TOKEN_KEY" + CommonUtilities.getMultiBrandAppIdRequestParameter());
        }

		unbindIntentExtras();
	}

	// アップデートチェック
	private void checkUpdate() {
		// Uses the store listing only when this device's OS version meets the listed requirement.
		// A store version newer than the stored latestVersion turns the "notify" flag back on. For
		// example, stored 1.2.0 and store 1.3.0 gives -1, so the flag resets to true,
		// latestVersion becomes 1.3.0, and an installed 1.2.5 shows the dialog.
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		GooglePlayApplication googlePlayApplication = null;
		try {
			googlePlayApplication = new GooglePlayApplication(this, this.getPackageName());
		} catch (Exception e) {
			Log.d(TAG, "PlayStoreの情報取得エラー");
			e.printStackTrace();
			throw new RuntimeException();
		}

		Log.d("version", Build.VERSION.RELEASE);

		// 成否チェックの基準とするバージョン
		String latestVersion = preference.getString("latestVersion", null);

		// Googleplayのバージョン
		String playstoreVersion = googlePlayApplication.getVersion();
		Log.d("version", "playstoreVersion: " + playstoreVersion);
        boolean latestVersionNotification = true;

        // 動作環境
		String playstoreRequiredOSVersion = googlePlayApplication.getRequiredOSVersion();
		Log.d("version", "playstoreVersion: " + playstoreRequiredOSVersion);

		// 自分端末のバージョン
		if (compareVersion(Build.VERSION.RELEASE,playstoreRequiredOSVersion) >= 0) {
			if (latestVersion == null || compareVersion(latestVersion,playstoreVersion) < 0) {
				Log.d("version", "通知フラグクリア");
				latestVersionNotification = true;
				// Each put uses its own edit and commit, so the flag and the version are written
				// one after the other.
				preference.edit().putBoolean("latestVersionNotification", latestVersionNotification).commit();
				preference.edit().putString("latestVersion", playstoreVersion).commit();
			}
			latestVersionNotification = preference.getBoolean("latestVersionNotification", true);

			PackageManager packageManager = this.getPackageManager();
			// If the package lookup fails, appVersion stays "". compareVersion would then meet an
			// empty segment.
			String appVersion = "";
			try {
				appVersion = packageManager.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			if (latestVersionNotification) {
				if (compareVersion(appVersion,playstoreVersion) < 0) {
                    notifyLatestVersion();
				}
			}
		}
	}

	/**
	 * The dialog's checkbox starts checked. Closing with it checked sets latestVersionNotification
	 * to false, which hides the dialog until checkUpdate sees a newer store version and turns the
	 * flag back on.
	 */
	private void notifyLatestVersion() {

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.latest_version_notification_dialog, findViewById(R.id.alertdialog_layout));

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("お知らせ");
		alertDialogBuilder.setView(layout);

		CheckBox checkbox = layout.findViewById(R.id.checkbox);
		checkbox.setChecked(true);

		alertDialogBuilder.setPositiveButton("PlayStore", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Opens this app's own store page through the market scheme.
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		alertDialogBuilder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				CheckBox checkbox = layout.findViewById(R.id.checkbox);
				if (checkbox.isChecked()) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("latestVersionNotification", false).commit();
                }
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Compares dot-separated numeric segments from left to right and returns -1, 0 or 1. When one
	 * string runs out of segments first, the longer one is greater. Examples: "1.2" vs "1.10"
	 * gives -1 because 2 < 10; "1.2" vs "1.2.1" gives -1; "1.2.0" vs "1.2" gives 1. Strings that
	 * are equal return 0 before any parsing.
	 */
	private int compareVersion(String current, String target) {
		if (current.equals(target)) {
			return 0;
		}

		// A limit of 0 drops trailing empty strings, so "1.2." splits into two segments.
		String[] currents = current.split("\\.", 0);
		String[] targets = target.split("\\.", 0);

		int compareCount = currents.length;
		if (currents.length < targets.length) {
			compareCount = targets.length;
		}

		for (int i = 0; i < compareCount; i++) {
			if (currents.length <= i) {
				return -1;
			} else if(targets.length <= i || Integer.parseInt(currents[i]) > Integer.parseInt(targets[i])) {
				return 1;
			} else if(Integer.parseInt(currents[i]) < Integer.parseInt(targets[i])) {
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Reads the plain extras first, then takes the notification data from pushData only when the
	 * data extra is also present, or else from the data extra itself.
	 */
	private void bindIntentExtras(Intent intent) {
		Log.d(TAG, "bindIntentExtras");

		pushData = intent.getStringExtra("pushData");
		webUrl = intent.getStringExtra("webUrl");
		itemId = intent.getStringExtra("itemId");
		coordinateId = intent.getStringExtra("coordinateId");

		Log.d(TAG, "pushData " + pushData);
		Log.d(TAG, "webUrl " + webUrl);
		Log.d(TAG, "itemId " + itemId);
		Log.d(TAG, "coordinateId " + coordinateId);

		if (pushData != null && intent.hasExtra("com.nifcloud.mbaas.Data")) {
			userSettingValue = pushData;

		} else if (intent.hasExtra("com.nifcloud.mbaas.Data")) {
			userSettingValue = intent.getStringExtra("com.nifcloud.mbaas.Data");

		} else {
			userSettingValue = null;
		}

		Log.d(TAG, "userSettingValue" + userSettingValue);
		if (userSettingValue != null) {
			try {
				// optString returns "" for a missing key, so every field named in the JSON becomes
				// non-null. It also overwrites itemId and coordinateId read from the plain extras.
				// If userSettingValue is null or the JSON does not parse, these fields keep the
				// values they already had.
				JSONObject dataJSON = new JSONObject(userSettingValue);
				type = dataJSON.optString("type");// 遷移先の種別
				itemId = dataJSON.optString("itemId");// 商品ID
				coordinateId = dataJSON.optString("coordinateId");// コーデID
				searchType = dataJSON.optString("searchType");// 商品一覧へ遷移時の検索タイプ
				areaId = dataJSON.optString("areaId");// コーデ一覧へ遷移時のエリアID
				brandId = dataJSON.optString("brandId");// 商品一覧・コーデ一覧へ遷移時のブランドID
				shopId = dataJSON.optString("shopId");// 商品一覧・コーデ一覧へ遷移時のショップID
				categoryId = dataJSON.optString("categoryId");// 商品一覧・コーデ一覧へ遷移時のカテゴリID
				keyword = dataJSON.optString("keyword");// 商品一覧・コーデ一覧へ遷移時のキーワード
				genderId = dataJSON.optString("genderId");// 商品一覧へ遷移時のgenderID
				userId = dataJSON.optString("userId");// コーデ一覧へ遷移時のユーザーID
				noLoginRequiredPage = dataJSON.optString("noLoginRequiredPage");// ログイン不要ページかのフラグ
				effectivePoint = dataJSON.optString("effectivePoint");// 有効ポイント数
				mostRecentLostPoint = dataJSON.optString("mostRecentLostPoint");// 直近の失効予定ポイント
				mostRecentPointLostDate = dataJSON.optString("mostRecentPointLostDate");// 直近のポイント失効予定日
                currentRank = dataJSON.optString("currentRank");// 現在のランク
				nextRank = dataJSON.optString("nextRank");// 次のランク
				nextAmount = dataJSON.optString("nextAmount");// 次のランクに上がるために必要な購入金額
				nextCount = dataJSON.optString("nextCount");// 次のランクに上がるために必要な購入回数
				rankUpPattern = dataJSON.optString("rankUpPattern");// どの条件でランクアップするのか条件
				nextAppraiseDate = dataJSON.optString("nextAppraiseDate");// ランクアップに必要な情報を集計する期間・集計終了日
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called after navigation so that later login callbacks, which call navigatePages, fall
	 * through to the default page instead of reusing this notification's target.
	 */
	private void unbindIntentExtras() {
		pushData = null;
		webUrl = null;
		type = null;
		itemId = null;
		coordinateId = null;
		searchType = null;
		areaId = null;
		brandId = null;
		shopId = null;
		categoryId = null;
		keyword = null;
		genderId = null;
		userId = null;
		userSettingValue = null;
		noLoginRequiredPage = null;
        effectivePoint = null;
		mostRecentLostPoint = null;
		mostRecentPointLostDate = null;
        currentRank = null;
		nextRank = null;
		nextAmount = null;
		nextCount = null;
		rankUpPattern = null;
		nextAppraiseDate = null;
	}

	/**
	 * Picks one page in a fixed order: item detail, style detail, the list types, point lapse,
	 * rank change, an explicit webUrl, the push content URL, and finally My Page. The empty-string
	 * checks matter because bindIntentExtras stores "" for missing JSON keys.
	 */
	private void navigatePages() {
		Log.d(TAG, "navigatePages");
		if (!MyApplication.getInstance().hasAppKey()) {
			return;
		}
		String pushContentUrl = CommonUtilities.buildPushContentUrl(this, userSettingValue);

		if (itemId != null && !itemId.equals("")) {// 商品詳細
			checkUrlProtocolToLoadUrl("https://www.members.example/myPoint/itemDetail/viewItemDetail?t=YOUR_TOKEN_KEY&itemId=" + itemId + "&app=1"+CommonUtilities.getMultiBrandAppIdRequestParameter());
		} else if (coordinateId != null && !coordinateId.equals("")) {// コーデ詳細
			checkUrlProtocolToLoadUrl("https://www.members.example/myPoint/styleDetail/viewShareStyleDetail?t=YOUR_TOKEN_KEY&coordinateId=" + coordinateId
                    + "&app=1" + CommonUtilities.getMultiBrandAppIdRequestParameter());
		} else if ("coordinateList".equals(type)) {// コーデ一覧
			// String.format writes a null field as the text null, so a list push without
			// searchType puts search_type=null in the query.
			checkUrlProtocolToLoadUrl(String.format("%s/myPoint/styleList/viewStyleList?t=%s&fromFlg=1&search_type=%s&areaId=%s&brandId=%s&shopId=%s&categoryId=%s&crdUserId=%s&keyword=%s&isSearchFlg=1%s",
                    "https://www.members.example", "YOUR_TOKEN_KEY", searchType, areaId, brandId, shopId, categoryId, userId, keyword, CommonUtilities.getMultiBrandAppIdRequestParameter()));
		} else if ("itemList".equals(type)) {// 商品一覧
			checkUrlProtocolToLoadUrl(String.format("%s/myPoint/itemList/viewItemList?t=%s&fromFlg=2&search_type=%s&genderId=%s&brandId=%s&categoryId=%s&keyword=%s&isSearchFlg=1%s",
					"https://www.members.example", "YOUR_TOKEN_KEY", searchType, genderId, brandId, categoryId, keyword, CommonUtilities.getMultiBrandAppIdRequestParameter()));
        } else if ("recentLostPoint".equals(type)) {// ポイント失効通知
            // Looks for a "t" cookie on the member path to decide whether the user has a session.
            // For "a=1; t=abc" the token is "abc". Only the text between the first and second "="
            // is kept.
            String token = "";
            String cookies = CookieManager.getInstance().getCookie("https://www.members.example/myPoint");
            if (cookies != null) {
                String[] cookieList = cookies.split(";");
                for (String cookie : cookieList) {
                    Log.d(TAG, "Cookie: " + cookie.trim().split("=")[0]);
                    String key = cookie.trim().split("=")[0];
                    String value = cookie.trim().split("=").length > 1 ? cookie.trim().split("=")[1] : "";
                    if ("t".equals(key)) {
                        token = value;
                        break;
                    }
                }
            }

			// A push marked as needing no login (value "1"), with no session cookie, opens the
			// static template version (appSts=1). Any other case opens the logged-in servlet page
			// (appSts=2).
			if(noLoginRequiredPage != null && noLoginRequiredPage.equals("1") && token.isEmpty()){

				checkUrlProtocolToLoadUrl(String.format("%s/t/%s/design/ap/template/viewPointLapseNotice.html?app=1&t=%s&noLoginRequiredPage=%s&effectivePoint=%s&mostRecentLostPoint=%s&mostRecentPointLostDate=%s&from=push&appSts=1%s",
                        "https://www.members.example", "0594", "YOUR_TOKEN_KEY", noLoginRequiredPage, effectivePoint, mostRecentLostPoint, mostRecentPointLostDate, CommonUtilities.getMultiBrandAppIdRequestParameter()));
			}else{
				checkUrlProtocolToLoadUrl(String.format("%s/myPoint/pointLapseNotice/viewPointLapseNotice?t=%s&app=1&noLoginRequiredPage=%s&effectivePoint=%s&mostRecentLostPoint=%s&mostRecentPointLostDate=%s&from=push&appSts=2%s",
						"https://www.members.example", "YOUR_TOKEN_KEY", noLoginRequiredPage, effectivePoint, mostRecentLostPoint, mostRecentPointLostDate, CommonUtilities.getMultiBrandAppIdRequestParameter()));
			}
		} else if ("rankUp".equals(type) || "rankDown".equals(type)) {// ランク変動事前通知
            String token = "";
            String cookies = CookieManager.getInstance().getCookie("https://www.members.example/myPoint");
            if (cookies != null) {
                String[] cookieList = cookies.split(";");
                for (String cookie : cookieList) {
                    Log.d(TAG, "Cookie: " + cookie.trim().split("=")[0]);
                    String key = cookie.trim().split("=")[0];
                    String value = cookie.trim().split("=").length > 1 ? cookie.trim().split("=")[1] : "";
                    if ("t".equals(key)) {
                        token = value;
                        break;
                    }
                }
            }
            // rankUp and rankDown share all parameters and differ only in the page name. The
            // template path and the servlet path use the same name.
            String templateName = "rankUp".equals(type) ? "viewRankUpPreNotice" : "viewRankDownPreNotice";
			if(noLoginRequiredPage != null && noLoginRequiredPage.equals("1") && token.isEmpty()){
				checkUrlProtocolToLoadUrl(String.format("%s/t/%s/design/ap/template/%s.html?app=1&t=%s&noLoginRequiredPage=%s&currentRank=%s&nextRank=%s&nextAmount=%s&nextCount=%s&rankUpPattern=%s&nextAppraiseDate=%s&from=push&appSts=1%s",
                        "https://www.members.example", "0594", templateName, "YOUR_TOKEN_KEY", noLoginRequiredPage, currentRank, nextRank, nextAmount, nextCount, rankUpPattern, nextAppraiseDate, CommonUtilities.getMultiBrandAppIdRequestParameter()));
			}else{
			checkUrlProtocolToLoadUrl(String.format("%s/myPoint/rank/%s?t=%s&app=1&noLoginRequiredPage=%s&currentRank=%s&nextRank=%s&nextAmount=%s&nextCount=%s&rankUpPattern=%s&nextAppraiseDate=%s&from=push&appSts=2%s",
					"https://www.members.example", templateName, "YOUR_TOKEN_KEY", noLoginRequiredPage, currentRank, nextRank, nextAmount, nextCount, rankUpPattern, nextAppraiseDate, CommonUtilities.getMultiBrandAppIdRequestParameter()));
			}
		} else if (webUrl != null) {
			checkUrlProtocolToLoadUrl(webUrl);

        } else if (pushContentUrl != null) {
            checkUrlProtocolToLoadUrl(pushContentUrl);
        }
        else {// それ以外の場合はマイページ
			checkUrlProtocolToLoadUrl("https://www.members.example/myPoint/mypage/viewMyPage?t=YOUR_TOKEN_KEY" + CommonUtilities.getMultiBrandAppIdRequestParameter());
		}
	}

	/**
	 * Maps an accessPage marker in the current URL to a fixed section page, checking HOME,
	 * MEMBERS, STYLE, ITEM and FAVORITE in that order. Without a marker, it falls back to the
	 * push-driven navigatePages.
	 */
	private void navigatePages(String url) {
		Log.d(TAG, "navigatePages(url)");
		if (!MyApplication.getInstance().hasAppKey()) {
			return;
		}
		if (url.contains("accessPage=HOME")) {
			checkUrlProtocolToLoadUrl("https://www.members.example/myPoint/mypage/viewMyPage?app=1&t=YOUR_TOKEN_KEY" + CommonUtilities.getMultiBrandAppIdRequestParameter());
		} else if (url.contains("accessPage=MEMBERS")) {
			checkUrlProtocolToLoadUrl("https://www.members.example/myPoint/purchaseHis/viewPurchaseHisList?app=1&t=YOUR_TOKEN_KEY" + CommonUtilities.getMultiBrandAppIdRequestParameter());
		} else if (url.contains("accessPage=STYLE")) {
			checkUrlProtocolToLoadUrl("https://www.members.example/myPoint/styleList/viewStyleList?app=1&t=YOUR_TOKEN_KEY" + CommonUtilities.getMultiBrandAppIdRequestParameter());
		} else if (url.contains("accessPage=ITEM")) {
			checkUrlProtocolToLoadUrl("https://www.members.example/myPoint/itemList/viewItemList?app=1&t=YOUR_TOKEN_KEY" + CommonUtilities.getMultiBrandAppIdRequestParameter());
		} else if (url.contains("accessPage=FAVORITE")) {
			checkUrlProtocolToLoadUrl("https://www.members.example/myPoint/favoriteList/viewFavoriteList?app=1&t=YOUR_TOKEN_KEY" + CommonUtilities.getMultiBrandAppIdRequestParameter());
		} else {
			navigatePages();
		}
	}

	/**
	 * Loads the URL only when java.net.URL parses it and its protocol is http or https. A known
	 * protocol such as file ends in the exception thrown here, an unknown one fails in the URL
	 * constructor, and both are only logged.
	 */
	private void checkUrlProtocolToLoadUrl(String url) {
		//URLのprotocolを取得して場合分けする。http/https以外は読み込まない
		URL protocol= null;
		try {
			protocol = new URL(url);
			String protocolString = protocol.getProtocol();
			if ("http".equals(protocolString) || "https".equals(protocolString)) {
				webView.loadUrl(url);
			} else {
				throw new MalformedURLException("protocol is file");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * A push marked as needing no login skips the server login. The dialog is dismissed and the
	 * page is opened right away, except on a foreground return, where the current page is kept.
	 * Otherwise it logs in with the app key and the time left in the session, copies the cookies,
	 * and then navigates.
	 */
	private void login(AppKey appKey, ProgressDialog progressDialog, Boolean isReturnedToForeGround) {
		if(noLoginRequiredPage != null && noLoginRequiredPage.equals("1")){
			progressDialog.dismiss();
			if (!isReturnedToForeGround) {
				navigatePages();
			}
		}else {

			mAppKeyLogin.login(appKey, progressDialog, isReturnedToForeGround, getSessionRemaining(), new AppKeyLogin.OnResultListener() {
				@Override
				public void onResult(boolean success, CookieStore cookieStore) {
					if (success) {
						setCookiesToWebView(cookieStore);
						if (!isReturnedToForeGround) {
							navigatePages();
						}
					} else if (getApplicationContext() != null && !MyApplication.getInstance().getLogoutService().checkAccountAvailable() &&
							((ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null) {
						MyApplication.getInstance().getLogoutService().logout();
						webClient.loadAgreementPage(webView);
						webClient.showNotificationAccountUnavailable();
					}

				}
			});
		}
	}

	/**
	 * Only clears the logged-in flag. With that flag false, the session timer stops renewing, and
	 * the next connectivity broadcast may start an automatic login.
	 */
	private void onSessionError() {
		Log.d(TAG, "onSessionError");
		MyApplication.getInstance().setLoggedIn(false);
	}

	/*
	 * WebViewにクッキーセット
	 */
	private void setCookiesToWebView(CookieStore cookieStore) {

		// removeAllCookie clears every cookie in the WebView store, not only the member site's.
		// Each cookie is then set for both the member path and the SERVER_URL_HTTP path with the
		// Secure attribute, and synced after each one.
		CookieManager.getInstance().removeAllCookie();
		List<Cookie> cookies = cookieStore.getCookies();

		for (Cookie cookie : cookies) {
			Log.d(TAG, "cookie.: " + cookie.getName());
			CookieManager.getInstance().setCookie("https://www.members.example/myPoint", cookie.getName() + "=" + cookie.getValue() + "; Secure");
			CookieManager.getInstance().setCookie(CommonUtilities.SERVER_URL_HTTP + "/myPoint", cookie.getName() + "=" + cookie.getValue() + "; Secure");
			CookieSyncManager.getInstance().sync();
		}
	}

	/**
	 * Skips the run when a download is already in progress. The task runs on the thread-pool
	 * executor so it is not queued behind other AsyncTasks, and when it finishes it starts both
	 * kinds of monitoring and clears the running flag.
	 */
	private void downloadMasterIfNotRunning() {
		Log.d(TAG, "downloadMasterIfNotRunning");

		if (isRunningMasterDownload()) {
			Log.d(TAG, "MasterDownload is already running...");
			return;
		}
		mProgress = findViewById(R.id.progressbar);

		OnDownloadListener masterDownloadListener = new OnDownloadListener() {
			@Override
			public void onPostDownload() {
				startMonitoring();
				startBeaconMonitoring();
				mProgress = null;
			}
		};

		MasterDownloadAsyncTask task = new MasterDownloadAsyncTask(this, mProgress);
		task.setOnDownloadListener(masterDownloadListener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * @return マスタダウンロード実行中の場合は true
	 */
	private boolean isRunningMasterDownload() {
		return mProgress != null;
	}

	/**
	 * ジオフェンス監視を開始する
	 * ビーコン機能利用設定がOFFの場合は何もしない
	 */
	private void startMonitoring() {
		// Geofencing needs both the server's beacon setting and the user's pref_location_switch
		// (default true). Each call builds a new GeofenceHandler that replaces the earlier
		// reference.
		Log.d(TAG, "startMonitoring");

		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		boolean beaconFunctionSetting = CommonUtilities.getBeaconFunctionSetting(preference);
		if (beaconFunctionSetting) {
			Log.d(TAG, "ビーコン機能利用設定: ON");
			boolean monitoring = preference.getBoolean("pref_location_switch", true);
			Log.d(TAG, "Monitoring: ユーザ設定" + ((monitoring) ? "ON" : "OFF"));

			if (monitoring) {
				mGeofenceHandler = new GeofenceHandler(this, mGoogleApiClient);
				mGeofenceHandler.updateGeofence();
			}
		} else {
			Log.d(TAG, "ビーコン機能利用設定: OFF");
		}
	}

	/**
	 * ビーコン検出を開始
	 * ビーコン利用設定がOFFの場合は何もしない
	 */
	private void startBeaconMonitoring() {
		// Beacon monitoring needs the server setting and pref_beacon_switch (default true). It
		// lives in a headless fragment tagged with the class's simple name, which is added once
		// and restarted on later calls. commitAllowingStateLoss lets this run from async callbacks
		// after the state has been saved.
		Log.d(TAG, "startBeaconMonitoring");

		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		boolean beaconFunctionSetting = CommonUtilities.getBeaconFunctionSetting(preference);

		if (beaconFunctionSetting) {
			Log.d(TAG, "ビーコン機能利用設定: ON");
			boolean monitoring = preference.getBoolean("pref_beacon_switch", true);
			Log.d(TAG, "Monitoring: ユーザ設定" + ((monitoring) ? "ON" : "OFF"));

			if (monitoring) {
				String tag = RegionMonitoringFragment.class.getSimpleName();

				FragmentManager fragManager = getFragmentManager();
				if (fragManager.findFragmentByTag(tag) == null) {
					FragmentTransaction transaction = fragManager.beginTransaction();

					RegionMonitoringFragment fragment = new RegionMonitoringFragment();
					transaction.add(fragment, tag);
					transaction.commitAllowingStateLoss();
				} else {
					RegionMonitoringFragment fragment = (RegionMonitoringFragment) fragManager.findFragmentByTag(tag);
					fragment.startMonitoringBeacon();
				}
			}
		} else {
			Log.d(TAG, "ビーコン機能利用設定: OFF");
		}
	}

	/**
	 * Stops only the geofences of this activity's handler, and does nothing if startMonitoring
	 * never created one.
	 */
	private void stopMonitoring() {
		if (mGeofenceHandler != null) {
			mGeofenceHandler.offAllGeofences();
		}
	}

	/**
	 * ビーコン検出を停止
	 */
	private void stopBeaconMonitoring() {
		// Stops the tagged fragment's beacon monitoring if that fragment exists. Any exception is
		// printed and then ignored.
		Log.d(TAG, "stopBeaconMonitoring");
		try {
			String tag = RegionMonitoringFragment.class.getSimpleName();

			FragmentManager fragManager = getFragmentManager();
			RegionMonitoringFragment fragment = (RegionMonitoringFragment) fragManager.findFragmentByTag(tag);
			if(fragment != null) {
				fragment.stopMonitoringBeacon();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 終了確認ダイアログ表示
	 */
	private void confirmFinish() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.confirm);
		builder.setMessage("アプリを終了します。\nよろしいですか？");
		builder.setPositiveButton(R.string.ok, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setNegativeButton(R.string.cancel, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.setCancelable(true);
		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * SESSION_EXPIRES is an epoch time in milliseconds stored in "brand_pref". For example, an
	 * expiry of 1,000,000 with now at 940,000 gives 60,000 ms. A missing value reads as -1, which
	 * gives a large negative result, so the session counts as expired.
	 */
	private long getSessionRemaining() {
		SharedPreferences pref = getSharedPreferences("brand_pref", MODE_PRIVATE);
		long sessionExpires = pref.getLong("SESSION_EXPIRES", -1);
		long now = Calendar.getInstance().getTimeInMillis();
		return sessionExpires - now;
	}

	private boolean isExpiredSession() {
		return getSessionRemaining() <= 0;
	}

	/**
	 * Takes SESSION_TIMEOUT_IN_SECONDS from the member-site cookies, and the last match wins. The
	 * expiry is set to now plus that many seconds, so 1800 gives 30 minutes. A missing or
	 * non-positive value leaves the stored expiry unchanged.
	 */
	private void updateSessionExpires() {
		Integer sessionTimeoutInSeconds = 0;
		String cookies = CookieManager.getInstance().getCookie("https://www.members.example/myPoint");
		if (cookies != null) {
			String[] cookieList = cookies.split(";");
			for (String cookie : cookieList) {
				String key = cookie.trim().split("=")[0];
				String value = cookie.trim().split("=").length > 1 ? cookie.trim().split("=")[1] : "";
				if ("SESSION_TIMEOUT_IN_SECONDS".equals(key)) {
					sessionTimeoutInSeconds = Integer.valueOf(value);
				}
			}
		}

		if (sessionTimeoutInSeconds <= 0)
			return;

		Log.d(TAG, "セッション期限更新 +" + sessionTimeoutInSeconds);

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, sessionTimeoutInSeconds);

		SharedPreferences.Editor editor = getSharedPreferences("brand_pref", MODE_PRIVATE).edit();
		editor.putLong("SESSION_EXPIRES", calendar.getTimeInMillis());
		editor.commit();
	}

	/**
	 * Synchronized with stopTimer because the timer thread calls both. At most one task is
	 * pending. A session that is already over is checked after 1000 ms instead of at once.
	 */
	private synchronized void startTimer() {
		if (mTimerTask == null) {
			long rest = getSessionRemaining();
			if (rest <= 0)
				rest = 1000;

			Log.d(TAG, "タイマー開始 +" + rest / 1000);

			mTimerTask = new SessionExpiredTimerTask();
			mTimer.schedule(mTimerTask, rest);
		}
	}

	/**
	 * Clearing mTimerTask is what lets startTimer schedule again, since startTimer does nothing
	 * while a task is held.
	 */
	private synchronized void stopTimer() {
		if (mTimerTask != null) {
			Log.d(TAG, "タイマー停止");
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	/**
	 * Runs on the timer thread. It clears its own slot first so it can reschedule itself. If the
	 * session is not yet expired, it waits for the time still left. If it is expired, it renews
	 * the session with the app key and reschedules only after success, so a failed renewal ends
	 * the chain until onResume or the next login.
	 */
	class SessionExpiredTimerTask extends TimerTask {
		@Override
		public void run() {
			stopTimer();

			if (!MyApplication.getInstance().isLoggedIn())
				return;

			if (isExpiredSession()) {

				SharedPreferences pref = getSharedPreferences("brand_pref", MODE_PRIVATE);
				AppKey appKey = CommonUtilities.getAppKey(pref);

				AppKeyLoginAsyncTask task = new AppKeyLoginAsyncTask(appKey);
				task.setOnResultListener(new AppKeyLoginAsyncTask.OnResultListener() {
					@Override
					public void onResult(boolean success, CookieStore cookieStore) {
						if (success) {
							setCookiesToWebView(cookieStore);

							updateSessionExpires();
							startTimer();
						}
					}
				});
				task.execute();
			} else {
				startTimer();
			}
		}
	}

	/**
	 * Only logs. The beacon callbacks call it after their decision, so it marks the point where
	 * that flow ends.
	 */
	private void updateMemberBrandAppStartUsingDate() {
		Log.d(TAG, "updateMemberBrandAppStartUsingDate");
	}

	/**
	 * Implemented in onCreate and exposed as "listener", so page scripts can report a server-side
	 * session error.
	 */
	public interface OnJsEventListener {
		void onSessionError();
	}

	/**
	 * メンバー退会のJavaScriptインターフェース
	 */
	public class WithdrawInterface {
		/**
		 * Reused by showProgress while set. releaseProgress sets it to null, so the next
		 * withdrawal builds a new dialog.
		 */
		ProgressDialog progress;

		/**
		 * void
		 *
		 * @param pReasonId
		 *            退会理由ＩＤ
		 * @param remarks
		 *            備考
		 */
		@JavascriptInterface
		public void invokeWithdraw(final int pReasonId, final String remarks) {
			// 実行確認をとる
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle("退会");
			builder.setMessage("全てご利用いただけなくなります。本当によろしいですか？");
			// Withdrawal starts only after the user confirms. Cancel leaves the page as it is,
			// without notifying it.
			builder.setPositiveButton("OK", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					execWithdraw(pReasonId, remarks);
				}
			});
			builder.setNegativeButton("キャンセル", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// HTMLには通知しない(確認画面でそのまま)
				}
			});
			builder.setCancelable(true);
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		/**
		 * Replaces "<br />" in the remarks with the system line separator, then sends the stored
		 * member id, the reason id as text, and the remarks. On success it logs out and loads the
		 * agreement page, and in every case it shows the result in a dialog.
		 */
		private void execWithdraw(final int pReasonId, final String remarks) {
			// プログレスダイアログ表示
			showProgress();

			String LF = System.getProperty("line.separator"); // 改行コード
			String paramRemarks = remarks.replaceAll("<br />", LF);// 改行文字を変換

			SharedPreferences pref = getSharedPreferences("brand_pref", MODE_PRIVATE);
			String netShopMemberId = CommonUtilities.getNetShopMemberId(pref);

			// 退会サービス処理を実行
			WithdrawMembershipAsyncTask service = new WithdrawMembershipAsyncTask();

			// 結果通知用リスナー
			service.setListener(new WithdrawMembershipAsyncTask.OnResultListener() {
				public void onResult(boolean result) {
					// プログレスダイアログ終了
					releaseProgress();

					// 退会処理結果情報を設定
					String message = "退会処理が完了しました";

					if (!result) {
						message = "退会処理が失敗しました。通信環境を確認の上、再度実行してください。";
					}
					Log.d(TAG, message);

					// 退会処理成功時のみ退会完了画面の表示実施
					if (result) {
						MyApplication.getInstance().getLogoutService().logout();
						webClient.loadAgreementPage(webView);
					}

					// 処理結果をユーザに通知
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle("退会");
					builder.setMessage(message);
					builder.setPositiveButton("OK", new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.setCancelable(true);
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});

			// ＡＰＩ実行
			service.execute(new String[] { netShopMemberId, String.valueOf(pReasonId), paramRemarks });
		}

		private void showProgress() {
			if (progress == null) {
				progress = new ProgressDialog(MainActivity.this);
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progress.setIndeterminate(true);
				progress.setCancelable(false);
			}
			progress.show();
			progress.setContentView(R.layout.mprogressdialog);
		}

		private void releaseProgress() {
			if (progress == null) {
				Log.w(TAG, "progress == null");
				return;
			}
			progress.dismiss();
			progress = null;
		}
	}

	/**
	 * パッケージ情報
	 */
	public class Package {
		/**
		 * Returns the installed versionName to the page. A lookup failure is thrown to the bridge
		 * rather than handled here.
		 */
		@JavascriptInterface
		public String versionName() throws PackageManager.NameNotFoundException {
			PackageManager packageManager = MainActivity.this.getPackageManager();
			String appVersion = packageManager.getPackageInfo(MainActivity.this.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
			return appVersion;
		}
	}

	/**
	 * アラートトースト
	 */
	public class Message {
		/**
		 * Shows the page's text as a short toast. The dialog method below shows it in an OK-only
		 * alert.
		 */
		@JavascriptInterface
		public void toast(String pMsg) {
			Toast toast = Toast.makeText(MainActivity.this, pMsg, Toast.LENGTH_SHORT);
			toast.show();
		}

		@JavascriptInterface
		public void dialog(String pMsg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setMessage(pMsg);
			builder.setPositiveButton("OK", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setCancelable(true);
			AlertDialog dialog = builder.create();
			dialog.show();
		}

	}

	/**
	 * クリップボードに文字をコピーする
	 */
	public class Clipboard {
		/**
		 * テキストをクリップボードにコピーする
		 *
		 * @param pText
		 *            コピーするテキスト
		 */
		@JavascriptInterface
		public void copy(String pText) {
			// Copies the given text under the label "simple text". The toast text is fixed and
			// does not depend on what was copied.
			ClipData clipData = ClipData.newPlainText("simple text", pText);
			ClipboardManager clipboard = (ClipboardManager) MainActivity.this.getSystemService(CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(clipData);
			notify("URLをコピーしました。");
		}

		private void notify(final String msg) {
			Toast toast = Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * 端末の明るさ・輝度操作
	 */
	public class Brightness {
		/**
		 * The last value the page asked for. BRIGHTNESS_OVERRIDE_NONE hands control back to the
		 * device setting, and 1.0f is full brightness.
		 */
		private float brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;

		@JavascriptInterface
		public void maximize() {
			brightness = 1.0f;
			update();
		}

		@JavascriptInterface
		public void initialize() {
			brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			update();
		}

		/**
		 * Window attributes are changed on the main thread through the handler. The runnable reads
		 * the field when it runs, so it applies the newest value.
		 */
		private void update() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						WindowManager.LayoutParams params = getWindow().getAttributes();
						params.screenBrightness = brightness;
						getWindow().setAttributes(params);
					} catch (Exception e) {
						Log.d(TAG, e.getMessage());
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * PUSH通知による処理
	 */
	public class PushNotification {
		/**
		 * Kept in memory and written to canReceivePush. It also serves as isEnabled's fallback
		 * when the key has never been written, which starts as false.
		 */
		private boolean pushPermission;

		/**
		 * PUSH通知許可
		 */
		@JavascriptInterface
		public void enable() {
			pushPermission = true;
			update();
		}

		/**
		 * PUSH通知不許可
		 */
		@JavascriptInterface
		public void disable() {
			pushPermission = false;
			update();
		}

		/**
		 * onResume reads canReceivePush to decide whether to register for push and send the device
		 * token.
		 */
		private void update() {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getApplicationContext());

			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("canReceivePush", pushPermission);
			editor.commit();
		}

		/**
		 * @return 許諾済みの場合は true
		 */
		@JavascriptInterface
		public boolean isEnabled() {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getApplicationContext());

			// 単純に保存している値を取得
			return preferences.getBoolean("canReceivePush", pushPermission);
		}
	}

	/**
	 * 現在位置の取得に基づく処理
	 */
	public class RegionMonitoring {
		/**
		 * The in-memory switches start as true, which matches the default of true that
		 * startMonitoring and startBeaconMonitoring use for their preferences.
		 */
		private final String TAG = RegionMonitoring.class.getSimpleName();

		private boolean monitoring = true;
		private boolean beaconMonitoring = true;

		/**
		 * ジオフェンス機能の有効化
		 */
		@JavascriptInterface
		public void enable() {
			// The preference is written before startMonitoring because that method reads
			// pref_location_switch. Reversing the two calls would apply the old value. Any
			// exception is logged as a warning.
			Log.d(TAG, "enable");
			try {
				monitoring = true;
				update();
				startMonitoring();
			} catch (Exception e) {
				Log.w(TAG, e.toString());
			}
		}

		/**
		 * ジオフェンス機能の無効化
		 */
		@JavascriptInterface
		public void disable() {
			Log.d(TAG, "disable");
			try {
				monitoring = false;
				update();
				stopMonitoring();
			} catch (Exception e) {
				Log.w(TAG, e.toString());
			}
		}

		/**
		 * ビーコン機能の有効化
		 */
		@JavascriptInterface
		public void enableBeacon() {
			// Same order as enable: pref_beacon_switch is written first, and startBeaconMonitoring
			// then reads it.
			Log.d(TAG, "enableBeacon");
			try {
				beaconMonitoring = true;
				updateBeacon();
				startBeaconMonitoring();
			} catch (Exception e) {
				Log.w(TAG, e.toString());
			}
		}

		/**
		 * ビーコン機能の無効化
		 */
		@JavascriptInterface
		public void disableBeacon() {
			Log.d(TAG, "disableBeacon");
			try {
				beaconMonitoring = false;
				updateBeacon();
				stopBeaconMonitoring();
			} catch (Exception e) {
				Log.w(TAG, e.toString());
			}
		}

		private void update() {
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = preference.edit();
			editor.putBoolean("pref_location_switch", monitoring);
			editor.commit();
		}

		private void updateBeacon() {
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = preference.edit();
			editor.putBoolean("pref_beacon_switch", beaconMonitoring);
			editor.commit();
		}

		@JavascriptInterface
		public boolean isEnabled() {
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// The stored value wins. The in-memory field applies only when the key has never been
			// written.
			return preference.getBoolean("pref_location_switch", monitoring);
		}

		@JavascriptInterface
		public boolean isEnabledBeacon() {
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			return preference.getBoolean("pref_beacon_switch", beaconMonitoring);
		}
	}

	/**
	 * 外部ブラウザ戻るとき、戻るボタンシュミレーション
	 */
	private class BackViewMyPage {
		/*
		 * loadUrlから外部ブラウザ遷移すると js実行が止まる(webView.loadUrl
		 * ("javascript:window.goBack()");が、実行されない) そのことからaddJavascriptInterface経由ですこし処理を挟む
		 */
		@JavascriptInterface
		public void onGoBackViewMyPage(boolean b) {
			// Called by the page after onKeyDown asks it to go back from My Page. true runs
			// window.goBack on the UI thread; false asks whether to exit the app, as confirmFinish
			// does.
			if (b) {
				// jsのwindow.goBack()を呼び出します。
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl("javascript:window.goBack()");
					}
				});
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(R.string.confirm);
				builder.setMessage("アプリを終了します。\nよろしいですか？");
				builder.setPositiveButton(R.string.ok, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.setNegativeButton(R.string.cancel, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				builder.setCancelable(true);
				AlertDialog dialog = builder.create();

				dialog.show();
			}
		}
	}

	/**
	 * ログインと関わる処理
	 */
	public class Authentication {
		/**
		 * loggingIn drops a second login call that arrives while one is starting. The dialog field
		 * is reused by the private login helper.
		 */
		private ProgressDialog progressDialog;
		private boolean loggingIn = false;
		private String errorMessage = "入力されたログイン情報に誤りがあります。";

		/**
		 * ログイン
		 */
		@JavascriptInterface
		public void login() {
			// Here loggingIn is cleared in finally as soon as the task has started, so it only
			// blocks overlap during the synchronous part.
			if (loggingIn)
				return;
			loggingIn = true;
			try {
				progressDialog = new ProgressDialog(MainActivity.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
				progressDialog.setContentView(R.layout.mprogressdialog);

				final SharedPreferences pref = getSharedPreferences("brand_pref", MODE_PRIVATE);
				AppKey appKey = CommonUtilities.getAppKey(pref);
				if (appKey != null) {
					// Clearing type makes navigatePages skip the type-based push routes, so only
					// item, style, URL or default routes remain.
					type = null;
					login(appKey, progressDialog);
				} else {
					progressDialog.dismiss();
				}
			} finally {
				loggingIn = false;
			}
		}

		/**
		 * ログイン
		 */
		@JavascriptInterface
		public void login(final String mailAddress, final String password) {
			// Here loggingIn stays true until the key fetch's callback clears it, so repeated form
			// submissions are ignored while the fetch is in progress.
			if (loggingIn)
				return;
			loggingIn = true;
			try {
				progressDialog = new ProgressDialog(MainActivity.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
				progressDialog.setContentView(R.layout.mprogressdialog);

				// Posted to the main thread so the key task is created there and its result
				// arrives there.
				handler.post(new Runnable() {

					@Override
					public void run() {
						@SuppressLint("StaticFieldLeak")
						GetAppKeyAsyncTask task = new GetAppKeyAsyncTask(mailAddress, password);
						task.setOnResultListener(new GetAppKeyAsyncTask.OnResultListener() {

							@SuppressLint("DefaultLocale")
							@Override
							public void onResult(boolean result, AppKey appKey) {
								// On success the key is saved and the page's loginForm.onSuccess
								// is called before the session login starts. On failure the dialog
								// is dismissed and onFailure gets the fixed error message.
								try {
									if (result) {
										SharedPreferences pref = getSharedPreferences("brand_pref", MODE_PRIVATE);
										CommonUtilities.setAppKey(pref, appKey);
										webView.loadUrl("javascript:loginForm.onSuccess()");
										login(appKey, progressDialog);
									} else {
										Log.w(TAG, "AppKey acquisition failure");
										progressDialog.dismiss();
										webView.loadUrl("javascript:loginForm.onFailure('" + errorMessage + "')");
									}
								} finally {
									loggingIn = false;
								}
							}
						});
						task.execute();
					}
				});
			} catch (Exception e) {
				progressDialog.dismiss();
			}
		}

		/**
		 * Logs in with the app key. On success it copies the cookies and, if the current URL
		 * carries an accessPage marker, opens that section, otherwise the push or default page. On
		 * failure it tells the page's login form. The dialog is dismissed in every case.
		 */
		private void login(AppKey appKey, final ProgressDialog loginProgressDialog) {
			@SuppressLint("StaticFieldLeak")
			AppKeyLoginAsyncTask task = new AppKeyLoginAsyncTask(appKey);

			task.setOnResultListener(new AppKeyLoginAsyncTask.OnResultListener() {
				@Override
				public void onResult(boolean result, CookieStore cookieStore) {
					Log.d(TAG, "onResult");
					try {
						if (result) {
							Log.d(TAG, "success");
							setCookiesToWebView(cookieStore);
							if (webView.getUrl().contains("accessPage=")) {
								navigatePages(webView.getUrl());
							} else {
								navigatePages();
							}
						} else {
							Log.d(TAG, "failure");
							webView.loadUrl("javascript:loginForm.onFailure('" + errorMessage + "')");
						}
					} finally {
						loginProgressDialog.dismiss();
					}
				}
			});
			task.execute();
		}
	}

	/**
	 * クーポン情報
	 */
	public class Coupon {
		/**
		 * Return codes for the page: -1 means an error, 0 means no change, and 1 means the coupon
		 * has reached its use limit.
		 */
		private static final int L_RET_ERROR = -1;
		private static final int L_RET_NO_CHANGE = 0;
		private static final int L_RET_CHANGE = 1;

		/**
		 * @param mCouponId
		 *            クーポンID
		 * @param mMemberId
		 *            メンバーID
		 * @param mUsedCount
		 *            使用回数
		 * @param mMaxCount
		 *            使用可能回数上限
		 * @param mName
		 *            クーポン名
		 * @return 0：正常　-1：エラー
		 */
		@JavascriptInterface
		public int saveCouponInfo(String mCouponId, String mMemberId, String mUsedCount, String mMaxCount, String mName) {
			// パラメータチェック
			if (TextUtils.isEmpty(mCouponId) || TextUtils.isEmpty(mMemberId) || TextUtils.isEmpty(mUsedCount) || TextUtils.isEmpty(mMaxCount)
					|| TextUtils.isEmpty(mName)) {
				// All five arguments must be non-empty, and both counts must parse as int, or -1
				// is returned before the database is touched.
				return L_RET_ERROR;
			}

			// クーポンの使用回数、使用上限回数をint型で保持
			int couponUsedCount = 0;
			int couponMaxCount = 0;

			// 使用回数の数値変換
			try {
				couponUsedCount = Integer.parseInt(mUsedCount);
			} catch (Exception e) {
				e.printStackTrace();
				return L_RET_ERROR;
			}

			// 使用可能回数上限の数値変換
			try {
				couponMaxCount = Integer.parseInt(mMaxCount);
			} catch (Exception e) {
				e.printStackTrace();
				return L_RET_ERROR;
			}

			// A coupon is found by coupon id and member id. A new one is inserted with its name
			// and limit, and an existing one has only its used count updated. Both cases return 0.
			CouponUtils couponUtils = new CouponUtils(MainActivity.this);

			// クーポンＩＤからＤＢにあるかチェック
			if (couponUtils.searchCoupon(mCouponId, mMemberId) == null) {
				// クーポンの情報をＤＢに登録
				couponUtils.addCoupon(mCouponId, mMemberId, mName, couponUsedCount, couponMaxCount);

			} else {
				// クーポンの情報をＤＢに更新
				couponUtils.updateCoupon(mCouponId, mMemberId, couponUsedCount);
			}
			return L_RET_NO_CHANGE;
		}

		/**
		 * @param mCouponId
		 *            クーポンＩＤ
		 * @param mShopId
		 *            店舗ＩＤ
		 * @param mMemberId
		 *            メンバーＩＤ
		 * @return 0：編集・削除フラグに変更なし　1：編集・削除フラグに変更あり(使用回数上限に達した)　-1：エラー
		 */
		@JavascriptInterface
		public int useCoupon(String mCouponId, String mShopId, String mMemberId) {
			// Finds the coupon by id alone, adds one use, and stores it with an empty member id.
			// With 4 uses and a limit of 5 the new count is 5, which is at least 5, so 1 is
			// returned. The upload task is started but not waited for.
			CouponUtils couponUtils = new CouponUtils(MainActivity.this);
			CouponInfo couponInfo = couponUtils.searchCoupon(mCouponId);

			if (couponInfo == null) {
				return L_RET_ERROR;
			}

			// 使用回数を更新
			couponInfo.mUsedCount += 1;
			int currentCouponUsedCount = couponInfo.mUsedCount;

			couponUtils.updateCoupon(mCouponId, "", currentCouponUsedCount);

			int leaveFlg = L_RET_NO_CHANGE;
			if (currentCouponUsedCount >= couponInfo.mMaxCount) {
				leaveFlg = L_RET_CHANGE;
			}

			// パラメータを保持
			couponInfo.mShopId = mShopId;
			couponInfo.mMemberId = mMemberId;

			// アセットサーバーに登録
			CouponUseAsyncTask couponUseAsyncTask = new CouponUseAsyncTask(MainActivity.this);
			couponUseAsyncTask.execute(couponUtils, couponInfo);

			return leaveFlg;
		}
	}

	/**
	 * オプション設定
	 */
	public class OptionSetting {
		/**
		 * SharedPreferencesにオプション設定を保存する
		 *
		 * @param str
		 *            on/off
		 */
		@JavascriptInterface
		public void set(String str) {
			// "on" in any case stores true, and any other text stores false. This is the same key
			// the region bridge uses, but monitoring is not started or stopped here.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
			if (str.toLowerCase(Locale.ENGLISH).equals("on")) {
				pref.edit().putBoolean("pref_location_switch", true).commit();
			} else {
				pref.edit().putBoolean("pref_location_switch", false).commit();
			}
		}

		/**
		 * SharedPreferencesからオプション設定を取得する
		 *
		 * @return on/off
		 */
		@JavascriptInterface
		public String get() {
			// Defaults to "on" when the key was never written, which matches startMonitoring's
			// default.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
			boolean optSetting = pref.getBoolean("pref_location_switch", true);
			if (!optSetting) {
				return "off";
			}
			return "on";
		}

	}

	// PlayStoreに飛ばす処理
	private class startMarket {
		@JavascriptInterface
		public void appname(String appName) {
			// Opens the store page for whatever package name the page passes.
			Uri uri = Uri.parse("market://details?id=" + appName);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	/**
	 * Runs on each connectivity change while registered between onResume and onPause. It passes
	 * the state to connectionCheck for the error view, then may log in again on its own.
	 */
	public final BroadcastReceiver connectivityReceiver =
			new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Log.d("connectivityReceiver", "run");
					ConnectivityManager cm =
							(ConnectivityManager) context
									.getSystemService(Context.CONNECTIVITY_SERVICE);

					NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
					boolean isConnected = activeNetwork != null &&
							activeNetwork.isConnected(); // ネットワーク接続可能状態の確認

					connectionCheck.connectivityReceieved(isConnected);

					Log.d(TAG, String.format(
							"connected: %s, isLoggedIn: %s, loggingIn: %s, LoggedIn: %s",
							String.valueOf(isConnected),
							String.valueOf(MyApplication.getInstance().isLoggedIn()),
							String.valueOf(mAppKeyLogin.isLoggingIn()),
							String.valueOf(mAppKeyLogin.isLoggedIn())
					));

					// Automatic login starts only when connected, not logged in, and AppKeyLogin
					// is neither logging in nor logged in, so a login already under way is not
					// duplicated. A stored app key is also required.
					if (isConnected &&
							!MyApplication.getInstance().isLoggedIn() &&
							!mAppKeyLogin.isLoggingIn() &&
							!mAppKeyLogin.isLoggedIn()) {
						Log.d(TAG, "ネットワーク復帰による自動ログイン");

						SharedPreferences pref = getSharedPreferences("brand_pref", MODE_PRIVATE);
						AppKey appKey = CommonUtilities.getAppKey(pref);
						if (appKey != null) {
							ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
							progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progressDialog.setIndeterminate(true);
							progressDialog.setCancelable(false);
							progressDialog.show();
							progressDialog.setContentView(R.layout.mprogressdialog);

							login(appKey, progressDialog, false);
						}
					}
				}
			};

	/**
	 * A granted permission stores true at once. Any other result sends a request, and
	 * onRequestPermissionsResult stores the final answer.
	 */
	public void checkPermission() {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		boolean status = CommonUtilities.getLocationPermission(preference);

		Log.d(TAG, "checkPermission: " + status);

		int check = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

		if(check == PackageManager.PERMISSION_GRANTED) {
			Log.d(TAG, "checkPermission 既に許可: " + status);
			CommonUtilities.setLocationPermisson(preference, true);
		} else {
			Log.d(TAG, "checkPermission 拒否していた場合");
			requestLocationPermission();
		}
	}

	/**
	 * Request code that onRequestPermissionsResult matches to recognize this location request.
	 */
	private final int REQUEST_PERMISSION = 1000;

	private void requestLocationPermission() {
		Log.d(TAG, "requestLocationPermission");

		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);

		// Both branches request the permission. The stored flag set here is only provisional, true
		// when a rationale is due and false otherwise, until the result callback overwrites it.
		if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)){
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION);
			Log.d(TAG, "requestLocationPermission 許可する");
			CommonUtilities.setLocationPermisson(preference, true);
		} else {
			// アプリの実行時に許可を求める
			Log.d(TAG, "requestLocationPermission 許可しない");
			Toast toast = Toast.makeText(this, "許可されないとアプリの全ての機能が実行できません", Toast.LENGTH_SHORT);
			toast.show();
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION);
			CommonUtilities.setLocationPermisson(preference, false);
		}

		Log.d(TAG, "requestLocationPermission: " + CommonUtilities.getLocationPermission(preference));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.d(TAG, "onRequestPermissionsResult");
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);

		switch(requestCode) {
			case REQUEST_PERMISSION:
				// 使用が許可された場合
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// An empty grantResults, as when the request is interrupted, counts as a
					// denial, so location features stay off.
					CommonUtilities.setLocationPermisson(preference, true);
				} else {
					// それでも拒否された時の対応
					Toast toast = Toast.makeText(this, "位置情報関連機能を停止した状態で実行します", Toast.LENGTH_SHORT);
					toast.show();
					CommonUtilities.setLocationPermisson(preference, false);
				}
				Log.d(TAG, "onRequestPermissionsResult REQUEST_PERMISSION: " + CommonUtilities.getLocationPermission(preference));
		}
	}

	/**
	 * Required by RegionMonitoringFragment's listener interface. Fragment events are not used
	 * here.
	 */
	@Override
	public void onFragmentInteraction(Uri uri) {
	}

}
