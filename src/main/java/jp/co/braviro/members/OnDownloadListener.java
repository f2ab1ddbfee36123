/*
 * Declares one no-argument callback, onPostDownload, for a completion notice.
 */
package jp.co.braviro.members;

public interface OnDownloadListener {
	void onPostDownload();
}
