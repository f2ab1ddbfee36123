/*
 * Declares two no-argument callbacks, onPostLoadStartPage and onPostLoadSmStartPage.
 */
package jp.co.braviro.members;

public interface OnLoadPageListener {
	void onPostLoadStartPage();

	void onPostLoadSmStartPage();
}
