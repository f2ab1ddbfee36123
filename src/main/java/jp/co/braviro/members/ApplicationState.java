/*
 * Three visibility states. MyApplication switches to the returned state when an activity starts
 * after the app went to the background.
 */
package jp.co.braviro.members;

/**
 * アプリの前面・背面の状態
 */
public enum ApplicationState {
	FOREGROUND,
	BACKGROUND,
	RETURNED_TO_FOREGROUND
}
