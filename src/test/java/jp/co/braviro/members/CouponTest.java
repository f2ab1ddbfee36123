/*
 * Tests the coupon bridge against the stub server. It covers saved coupons, use counts and what
 * reaches the server; input rejected with -1; and uses that are queued while the server is down
 * and then sent on the next resume.
 */
package jp.co.braviro.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

public class CouponTest extends AppTestBase {
	@Test
	public void savedCouponIsUsedAndSent() throws Exception {
		MainActivity activity = Host.launch().get();
		assertEquals(0, js(activity, "coupon", "saveCouponInfo", "C100", "100001", "0", "2", "来店クーポン"));
		// Saving the same coupon again returns 0 and replaces the stored used count with 1.
		assertEquals(0, js(activity, "coupon", "saveCouponInfo", "C100", "100001", "1", "2", "来店クーポン"));
		assertEquals(1, new CouponUtils(app).searchCoupon("C100", "100001").mUsedCount);

		// The use adds 1 to the stored count, giving 2, and the server records the code, the id, 1
		// and 2.
		assertEquals(1, js(activity, "coupon", "useCoupon", "C100", "1", "100001"));
		assertEquals(2, new CouponUtils(app).searchCoupon("C100").mUsedCount);
		assertTrue(StubServer.couponUses.contains("C100 100001 1 2"));
	}

	@Test
	public void badInputAndQueuedUses() throws Exception {
		ActivityController<MainActivity> controller = Host.launch();
		MainActivity activity = controller.get();
		// An empty name, a non-numeric third or fourth argument, and an unknown coupon all return
		// -1.
		assertEquals(-1, js(activity, "coupon", "saveCouponInfo", "C200", "100001", "0", "3", ""));
		assertEquals(-1, js(activity, "coupon", "saveCouponInfo", "C200", "100001", "zero", "3", "クーポン"));
		assertEquals(-1, js(activity, "coupon", "saveCouponInfo", "C200", "100001", "0", "三", "クーポン"));
		assertEquals(-1, js(activity, "coupon", "useCoupon", "C999", "1", "100001"));

		js(activity, "coupon", "saveCouponInfo", "C200", "100001", "0", "3", "クーポン");
		StubServer.stop();
		// With the server down, the use still returns 0 and is kept as one queued stack.
		assertEquals(0, js(activity, "coupon", "useCoupon", "C200", "2", "100001"));
		assertEquals(1, new CouponUtils(app).getStacks().size());
		assertFalse(StubServer.couponUses.contains("C200 100001 2 1"));

		StubServer.start();
		// The resume sends the queued use, empties the stack and leaves pref_now_sending false.
		controller.pause().resume();
		assertTrue(StubServer.couponUses.contains("C200 100001 2 1"));
		assertEquals(0, new CouponUtils(app).getStacks().size());
		assertFalse(prefs().getBoolean("pref_now_sending", true));
	}
}
