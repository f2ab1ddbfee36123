/*
 * Process-wide singleton holding one flag for whether the device is inside a shop fence. The flag
 * starts false in each new process.
 */
package jp.co.braviro.members;

/**
 * 店舗のジオフェンス内にいるかどうか
 */
public class Geofencing {
	private static final Geofencing instance = new Geofencing();

	private boolean entering = false;

	public static Geofencing getInstance() {
		return instance;
	}

	public boolean isEntering() {
		return entering;
	}

	public void setEntering(boolean entering) {
		this.entering = entering;
	}
}
