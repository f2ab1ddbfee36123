/*
 * No-argument callback that RegistMember passes on to its LoginAsyncTask.
 */
package jp.co.braviro.members;

public interface OnLoginListener {
	void onLogin();
}
