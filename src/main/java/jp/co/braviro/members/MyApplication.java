/*
 * Application singleton that tracks foreground state from activity start and stop callbacks. It
 * also holds app-wide objects: the main activity reference, a LogoutService and a logged-in flag.
 * Counting started activities means that switching between activities is not mistaken for going to
 * the background.
 */
package jp.co.braviro.members;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {
	private static final String TAG = "MyApplication";
	/**
	 * Assigned in onCreate, so getInstance returns null until the Application has been created.
	 */
	private static MyApplication instance;

	private MainActivity mainActivity;
	private LogoutService logoutService;
	private boolean loggedIn = false;
	private ApplicationState applicationState = ApplicationState.FOREGROUND;
	// 開始中のActivity数
	private int startedActivities = 0;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		logoutService = new LogoutService(this);
		registerActivityLifecycleCallbacks(this);
	}

	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public LogoutService getLogoutService() {
		return logoutService;
	}

	public ApplicationState getApplicationState() {
		return applicationState;
	}

	public boolean hasAppKey() {
		// Reads the key pair from brand_pref; a missing or empty half counts as no key.
		return CommonUtilities.getAppKey(getSharedPreferences("brand_pref", Context.MODE_PRIVATE)) != null;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// The post-increment compares the old count, so only the first activity started after the
		// app was fully in the background sets RETURNED_TO_FOREGROUND. For example, count 0 with
		// BACKGROUND becomes count 1 with RETURNED_TO_FOREGROUND. At launch the state is
		// FOREGROUND and stays so.
		if (startedActivities++ == 0 && applicationState == ApplicationState.BACKGROUND) {
			// 背面から前面に戻った
			applicationState = ApplicationState.RETURNED_TO_FOREGROUND;
		}
		Log.d(TAG, "state: " + applicationState);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// When the last started activity stops and the count goes from 1 to 0, the app is marked
		// as in the background.
		if (--startedActivities == 0) {
			applicationState = ApplicationState.BACKGROUND;
		}
		Log.d(TAG, "state: " + applicationState);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
