/*
 * Holds the custom cloud-to-device message permission name as a constant.
 */
package jp.co.braviro.members;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "jp.co.braviro.members.permission.C2D_MESSAGE";
	}
}
