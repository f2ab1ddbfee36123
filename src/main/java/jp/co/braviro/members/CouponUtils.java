/*
 * SQLite database named coupon with two tables: known coupons with their use counts, and a queue
 * of use records that could not be sent. getStacks reads the queue ordered by rowid, and
 * removeStack deletes entries after a successful resend. find and toInfo map one cursor row to a
 * CouponInfo, telling the two tables apart by their columns.
 */
package jp.co.braviro.members;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * クーポン情報と未送信のクーポン使用情報を保存する
 */
public class CouponUtils extends SQLiteOpenHelper {
	private static final String TABLE_COUPON = "coupon";
	private static final String TABLE_STACK = "coupon_stack";

	public CouponUtils(Context context) {
		// Schema version 1. onUpgrade does nothing, so raising this number leaves existing tables
		// unchanged.
		super(context, "coupon", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_COUPON + " (coupon_id text not null, member_id text not null, name text, used_count integer, max_count integer)");
		db.execSQL("create table " + TABLE_STACK + " (coupon_id text not null, member_id text, shop_id text, used_count integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public CouponInfo searchCoupon(String couponId, String memberId) {
		// Returns the first matching row, or null when there is none.
		return find(TABLE_COUPON, "coupon_id = ? and member_id = ?", new String[] { couponId, memberId });
	}

	public CouponInfo searchCoupon(String couponId) {
		// Without a member ID, the first row with this coupon ID is returned, whichever member it
		// belongs to.
		return find(TABLE_COUPON, "coupon_id = ?", new String[] { couponId });
	}

	public void addCoupon(String couponId, String memberId, String name, int usedCount, int maxCount) {
		ContentValues values = new ContentValues();
		values.put("coupon_id", couponId);
		values.put("member_id", memberId);
		values.put("name", name);
		values.put("used_count", usedCount);
		values.put("max_count", maxCount);
		getWritableDatabase().insert(TABLE_COUPON, null, values);
	}

	/**
	 * @param memberId 空の場合はクーポンIDのみで対象を選ぶ
	 */
	public void updateCoupon(String couponId, String memberId, int usedCount) {
		ContentValues values = new ContentValues();
		values.put("used_count", usedCount);
		// A null or empty member ID updates every row with this coupon ID; otherwise only that
		// member's row changes.
		if (CommonUtilities.isEmpty(memberId)) {
			getWritableDatabase().update(TABLE_COUPON, values, "coupon_id = ?", new String[] { couponId });
		} else {
			getWritableDatabase().update(TABLE_COUPON, values, "coupon_id = ? and member_id = ?", new String[] { couponId, memberId });
		}
	}

	/**
	 * 送信できなかった使用情報を保存する
	 */
	public void addStack(CouponInfo info) {
		ContentValues values = new ContentValues();
		values.put("coupon_id", info.mCouponId);
		values.put("member_id", info.mMemberId);
		values.put("shop_id", info.mShopId);
		values.put("used_count", info.mUsedCount);
		getWritableDatabase().insert(TABLE_STACK, null, values);
	}

	public List<CouponInfo> getStacks() {
		List<CouponInfo> stacks = new ArrayList<CouponInfo>();
		// Ordering by rowid gives a stable order for resending, oldest rowid first.
		Cursor cursor = getReadableDatabase().query(TABLE_STACK, null, null, null, null, null, "rowid");
		while (cursor.moveToNext()) {
			stacks.add(toInfo(cursor));
		}
		cursor.close();
		return stacks;
	}

	public void removeStack(CouponInfo info) {
		// Deletes every queued row whose coupon ID and used count both match, whatever its member
		// or shop. For example, two queued rows for coupon A at count 3 are both removed by one
		// call.
		getWritableDatabase().delete(TABLE_STACK, "coupon_id = ? and used_count = ?",
				new String[] { info.mCouponId, String.valueOf(info.mUsedCount) });
	}

	private CouponInfo find(String table, String selection, String[] args) {
		Cursor cursor = getReadableDatabase().query(table, null, selection, args, null, null, null);
		// When several rows match, only the first is mapped.
		CouponInfo info = cursor.moveToFirst() ? toInfo(cursor) : null;
		cursor.close();
		return info;
	}

	private CouponInfo toInfo(Cursor cursor) {
		CouponInfo info = new CouponInfo();
		info.mCouponId = cursor.getString(cursor.getColumnIndexOrThrow("coupon_id"));
		info.mMemberId = cursor.getString(cursor.getColumnIndexOrThrow("member_id"));
		info.mUsedCount = cursor.getInt(cursor.getColumnIndexOrThrow("used_count"));
		// Only the queue table has shop_id, and getColumnIndex returns -1 when a column is absent.
		// A queue row therefore fills mShopId, while a coupon row fills mName and mMaxCount
		// instead.
		if (cursor.getColumnIndex("shop_id") >= 0) {
			info.mShopId = cursor.getString(cursor.getColumnIndex("shop_id"));
		} else {
			info.mName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			info.mMaxCount = cursor.getInt(cursor.getColumnIndexOrThrow("max_count"));
		}
		return info;
	}
}
