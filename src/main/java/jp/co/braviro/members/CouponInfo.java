/*
 * Plain record for either a coupon row or a pending-use row; which fields get filled depends on
 * the source table.
 */
package jp.co.braviro.members;

/**
 * クーポン情報
 */
public class CouponInfo {
	public String mCouponId;
	public String mMemberId;
	public String mName;
	public int mUsedCount;
	public int mMaxCount;
	public String mShopId;
}
