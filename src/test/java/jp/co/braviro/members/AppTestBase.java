package jp.co.braviro.members;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import jp.co.braviro.members.db.DatabaseOpenHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Each test starts as a fresh install, with the stand-in server up. */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {
	protected Context app;

	@Before
	public void freshProcess() throws Exception {
		Field helper = DatabaseOpenHelper.class.getDeclaredField("instance");
		helper.setAccessible(true);
		helper.set(null, null);
		app = RuntimeEnvironment.getApplication();
		StubServer.start();
	}

	@After
	public void serverUp() {
		StubServer.start();
	}

	protected SharedPreferences brand() {
		return app.getSharedPreferences("brand_pref", 0);
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Calls a JavaScript bridge the way a page does, then lets the app's posted work run. */
	protected Object js(MainActivity activity, String bridge, String method, Object... args) throws Exception {
		Object target = shadowOf(activity.webView).getJavascriptInterface(bridge);
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				Object result = m.invoke(target, args);
				Host.idle();
				return result;
			}
		}
		throw new NoSuchMethodException(bridge + "." + method);
	}

	/** A new member registered through the page's regist bridge. */
	protected String register(MainActivity activity) throws Exception {
		js(activity, "regist", "regist", "{\"nickname\":\"hanako\"}");
		return CommonUtilities.getNetShopMemberId(brand());
	}
}
