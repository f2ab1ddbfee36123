/*
 * One no-argument callback, which RegistMember's finish bridge invokes when it is set.
 */
package jp.co.braviro.members;

public interface OnFinishListener {
	void onFinish();
}
