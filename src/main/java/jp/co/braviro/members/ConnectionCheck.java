/*
 * Overlays an error view on the root layout when connectivity is lost and removes it when
 * connectivity returns. The errorView field ensures at most one overlay is attached at a time.
 */
package jp.co.braviro.members;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * ネットワーク切断中にエラー画面を重ねる
 */
public class ConnectionCheck {
	private Context context;
	private FrameLayout root;
	private View errorView;

	public ConnectionCheck(Context context, FrameLayout root, Window window) {
		this.context = context;
		this.root = root;
	}

	public void connectivityReceieved(boolean connected) {
		if (connected) {
			destroyErrorView();
		} else if (errorView == null) {
			errorView = new MakeErrorView(context).makeView();
			root.addView(errorView);
		}
	}

	public void destroyErrorView() {
		if (errorView != null) {
			root.removeView(errorView);
			errorView = null;
		}
	}
}
