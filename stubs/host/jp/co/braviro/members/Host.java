/*
 * Stand-in for the Android host under Robolectric (stubs/host); not part of the app. It starts the
 * stand-in server and launches MainActivity through onCreate, onStart and onResume as a device does,
 * with the running-task list that a device always has and onResume reads.
 */
package jp.co.braviro.members;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

public final class Host {
	private Host() {
	}

	public static ActivityController<MainActivity> launch() {
		StubServer.start();
		// AsyncTasks run to the end before their results are posted to the main thread
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Context app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, MainActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		idle();
		return controller;
	}

	/** Runs what the app has posted to its main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The URL the WebView loaded last. */
	public static String url(MainActivity activity) {
		return shadowOf(activity.webView).getLastLoadedUrl();
	}

	/** The text of the dialog on screen, or null. */
	public static String dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		TextView message = dialog.findViewById(android.R.id.message);
		return message != null && message.getText().length() > 0 ? message.getText().toString() : String.valueOf(shadowOf(dialog).getTitle());
	}
}
