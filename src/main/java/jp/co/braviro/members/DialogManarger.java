/*
 * One shared instance shows a yes/no dialog about push notifications that cannot be dismissed
 * without an answer. Either button saves the choice and marks the question as asked in the default
 * preferences; only yes also starts registration setup.
 */
package jp.co.braviro.members;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

/**
 * ダイアログ表示
 */
public class DialogManarger {
	private static final DialogManarger instance = new DialogManarger();

	public static DialogManarger getInstance() {
		return instance;
	}

	/**
	 * プッシュ通知を受け取るか確認する (回答は一度だけ求める)
	 */
	public void showUsePushNotificationDialog(Activity activity, final Context context) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The negative button is the only other button, so anything but the positive
				// button counts as no.
				boolean canReceivePush = which == DialogInterface.BUTTON_POSITIVE;
				PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putBoolean("canReceivePush", canReceivePush)
						.putBoolean("firstPushAsked", true).commit();
				if (canReceivePush) {
					NCMBHelper.init(context).setupRegistrationId();
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("プッシュ通知");
		builder.setMessage("お得な情報をプッシュ通知で受け取りますか？");
		builder.setPositiveButton("受け取る", listener);
		builder.setNegativeButton("受け取らない", listener);
		// Back presses and outside taps cannot close the dialog, so the answer is always stored.
		builder.setCancelable(false);
		builder.create().show();
	}
}
