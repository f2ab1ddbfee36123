/*
 * The README's start command (stubs/host); not part of the app: launches the app on the Robolectric
 * host with the stand-in server up and prints what it shows.
 */
package jp.co.braviro.members;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		MainActivity activity = Host.launch().get();
		System.out.println("WebView: " + Host.url(activity));
		System.out.println("Dialog: " + Host.dialog());
	}
}
