/*
 * Downloads master data as one JSON object keyed by table name and writes every row to the local
 * database in a single transaction. Progress is reported to the progress bar once per table. Rows
 * that conflict replace existing ones, and the listener is notified at the end whether or not the
 * download worked.
 */
package jp.co.braviro.members;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.util.Iterator;

import jp.co.braviro.members.db.DatabaseOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * マスタデータをダウンロードしてデータベースに保存する
 */
public class MasterDownloadAsyncTask extends AsyncTask<Void, Integer, Boolean> {
	private static final String TAG = "MasterDownloadAsyncTask";
	/**
	 * This order sets the progress steps, and each name doubles as the JSON key for that table's
	 * rows.
	 */
	private static final String[] TABLES = {
			DatabaseOpenHelper.TABLE_NAME_SHOP,
			DatabaseOpenHelper.TABLE_NAME_BEACON,
			DatabaseOpenHelper.TABLE_NAME_SHOP_ACTION,
			DatabaseOpenHelper.TABLE_NAME_BEACON_ACTION,
			DatabaseOpenHelper.TABLE_NAME_BEACON_SHOP,
			DatabaseOpenHelper.TABLE_NAME_EVENT,
			DatabaseOpenHelper.TABLE_NAME_NEWS };

	private Context context;
	private ProgressBar progressBar;
	private OnDownloadListener mListener;

	public MasterDownloadAsyncTask(Context context, ProgressBar progressBar) {
		this.context = context;
		this.progressBar = progressBar;
	}

	public void setOnDownloadListener(OnDownloadListener listener) {
		this.mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Calls doInBackground directly, so the GET runs synchronously on this task's background
		// thread instead of starting a second task.
		String response = new HttpAsyncTask().doInBackground("https://www.members.example/myPoint/master/download?t=YOUR_TOKEN_KEY"
				+ CommonUtilities.getMultiBrandAppIdRequestParameter());
		if (response == null) {
			return false;
		}
		SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
		db.beginTransaction();
		try {
			JSONObject master = new JSONObject(response);
			for (int i = 0; i < TABLES.length; i++) {
				JSONArray rows = master.optJSONArray(TABLES[i]);
				// A table missing from the JSON is skipped but still counts toward progress.
				for (int j = 0; rows != null && j < rows.length(); j++) {
					JSONObject row = rows.getJSONObject(j);
					ContentValues values = new ContentValues();
					for (Iterator<String> keys = row.keys(); keys.hasNext();) {
						String key = keys.next();
						// JSON keys are used as column names. Every value is stored as text, or as
						// SQL null for a JSON null.
						values.put(key, row.isNull(key) ? null : row.getString(key));
					}
					// CONFLICT_REPLACE deletes any row that clashes on a unique constraint and
					// inserts the new one.
					db.insertWithOnConflict(TABLES[i], null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				// Percent done after each table. With seven tables the steps are 14, 28, 42, 57,
				// 71, 85 and 100.
				publishProgress((i + 1) * 100 / TABLES.length);
			}
			// Reached only if every table parsed. A JSONException skips this mark, so
			// endTransaction rolls back all tables together.
			db.setTransactionSuccessful();
			return true;
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
			return false;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		progressBar.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Log.d(TAG, "onPostExecute - " + result);
		progressBar.setVisibility(View.GONE);
		// The listener runs on both success and failure and is not told which occurred.
		if (mListener != null) {
			mListener.onPostDownload();
		}
	}
}
