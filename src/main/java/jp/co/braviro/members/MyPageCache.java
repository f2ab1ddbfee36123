/*
 * Saves a snapshot of a view as a PNG in app-private storage and keeps a formatted save time in
 * brand_pref. Both can be read back for offline display.
 */
package jp.co.braviro.members;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * オフライン表示用のマイページ画像と保存日時
 */
public class MyPageCache {
	private static final String TAG = "MyPageCache";
	private static final String FILE_NAME = "mypage_cache.png";
	private static final String KEY_DATE = "MYPAGE_CACHE_DATE";

	public void saveCache(Context context, View view) {
		// An unmeasured view has no size, and createBitmap rejects a zero width or height, so
		// nothing is saved.
		if (view.getMeasuredWidth() == 0 || view.getMeasuredHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.w(TAG, e.toString());
			return;
		}
		// The time is kept to the minute and stored with the 時点 suffix, ready to display as-is.
		String date = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN).format(new Date());
		context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE).edit().putString(KEY_DATE, date + " 時点").commit();
	}

	/**
	 * @return 保存されていない場合は null
	 */
	public Bitmap loadCache(Context context) {
		File file = context.getFileStreamPath(FILE_NAME);
		// Returns null when no file was ever saved; decodeFile also returns null for a file it
		// cannot decode.
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	public String loadCacheDate(Context context) {
		return context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE).getString(KEY_DATE, null);
	}
}
