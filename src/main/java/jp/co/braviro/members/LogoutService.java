/*
 * Ends the member session in one call. It clears the logged-in flag, all WebView cookies, and the
 * stored cookie, session expiry, app key and net shop member id, then notifies registered
 * listeners. Listeners are held in a CopyOnWriteArraySet, so a listener added twice is notified
 * once and the set may change during notification. checkAccountAvailable separately reads the
 * WebView cookies to detect a disabled account.
 */
package jp.co.braviro.members;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class LogoutService {

    private final String TAG = LogoutService.class.getSimpleName();
    private Context context;
    private Set<Listener> listenerSet = new CopyOnWriteArraySet<Listener>();

    public interface Listener {

        void didLogout();
    }

    public LogoutService(Context context) {

        this.context = context;
    }

    public void logout() {

        Log.d(TAG, "logout");

        MyApplication.getInstance().setLoggedIn(false);

        // Cookie削除
        CookieManager.getInstance().removeAllCookie();
        clearCookiePreferences();

        // セッション有効期限削除
        clearSessionExpires();

        SharedPreferences prefs = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
        CommonUtilities.removeAppKey(prefs);
        CommonUtilities.removeNetShopMemberId(prefs);

        // Listener 通知
        for (Listener listener : listenerSet) {
            // Runs only after every stored credential is removed, so listeners see the logged-out
            // state.
            listener.didLogout();
        }
    }

    private void clearCookiePreferences() {

        SharedPreferences prefs = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove("COOKIE_KEY");
        editor.commit();
    }

    /**
     * Cookieの ACCOUNT_AVAILABLE 値を元に、アカウントが有効かチェック
     *
     * @return （true）アカウント有効 / （false）アカウント無効
     */
    public boolean checkAccountAvailable() {

        // Returns false only when a cookie named ACCOUNT_AVAILABLE has the value 0; a null cookie
        // string or no such cookie counts as available. For example, "a=1; ACCOUNT_AVAILABLE=0"
        // gives false, and only the text between the first and second = is compared.
        String cookieString = CookieManager.getInstance().getCookie("https://www.pointclub.example/myPoint");

        if (cookieString != null) {
            for (String cookie : cookieString.split(";")) {

                Log.d(TAG, "Cookie: " + cookie.trim());

                String key = cookie.trim().split("=")[0];
                String value = cookie.trim().split("=").length > 1 ? cookie.trim().split("=")[1] : "";

                if ("ACCOUNT_AVAILABLE".equals(key) && "0".equals(value)) {

                    // アカウント無効の場合
                    return false;
                }
            }
        }

        return true;
    }

    private void clearSessionExpires() {

        SharedPreferences prefs = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove("SESSION_EXPIRES");
        editor.commit();
    }

    public void addListener(Listener listener) {
        listenerSet.add(listener);
    }

    public void removeListener(Listener listener) {
        listenerSet.remove(listener);
    }
}
