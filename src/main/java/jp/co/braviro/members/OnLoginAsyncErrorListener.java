/*
 * Error callback that RegistMember implements to return the form JSON to the page.
 */
package jp.co.braviro.members;

public interface OnLoginAsyncErrorListener {
	void onLoginAsyncErrorListener(String jsonData);
}
