/*
 * Exercises the login screen through the Single helpers. Input checks are read from toasts. Wrong
 * and right passwords go to the stub server, and a remembered account signs in again. In the QR
 * flow an HTTP request plays the phone's scan. Outcomes are read from toasts, dialog counts,
 * shared preferences and the current fragment. Focus moves between the phone field, the password
 * field and the button with UP and DOWN, so each retyped field starts with focus moved back up.
 */
package com.quasanor.VRSportTV.fragment;

import static com.quasanor.VRSportTV.fragment.Single.BACK;
import static com.quasanor.VRSportTV.fragment.Single.DOWN;
import static com.quasanor.VRSportTV.fragment.Single.OK;
import static com.quasanor.VRSportTV.fragment.Single.UP;
import static com.quasanor.VRSportTV.fragment.Single.get;
import static com.quasanor.VRSportTV.fragment.Single.home;
import static com.quasanor.VRSportTV.fragment.Single.keys;
import static com.quasanor.VRSportTV.fragment.Single.open;
import static com.quasanor.VRSportTV.fragment.Single.prefs;
import static com.quasanor.VRSportTV.fragment.Single.shown;
import static com.quasanor.VRSportTV.fragment.Single.signIn;
import static com.quasanor.VRSportTV.fragment.Single.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.application.ApiRequestHelper;
import com.quasanor.VRSportTV.application.BaseApplication;
import com.solrolin.framework.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Host;

/** The login screen: password sign-in against the server, its input checks, the remembered account and the QR sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    @Test
    public void passwordSignInCachesTheProfileAndLandsOnTheScenes() {
        Host host = open();
        // Ten digits fail the length check, so no request is made.
        signIn(host, "1380000001", "ride1234");
        assertEquals("手机号码长度不正确！", ShadowToast.getTextOfLatestToast());
        // Three UPs take focus back to the phone field from where signIn left it.
        keys(host, UP, UP, UP);
        host.type("13800000001");
        keys(host, DOWN);
        host.type("ride4321");
        keys(host, DOWN, OK);
        // A wrong password reaches the server, so its toast arrives later and is waited for rather
        // than read at once.
        assertTrue(host.runUntil(3000, () -> "手机号或密码错误，请重新输入！".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(shown(host) instanceof LoginFragment);

        keys(host, UP);
        host.type("ride1234");
        keys(host, DOWN, OK);
        assertTrue(host.runUntil(3000, () -> shown(host) instanceof SceneFragment));
        assertEquals("1001", prefs().getString("userId", ""));
        assertEquals("13800000001", prefs().getString("phone", ""));
        // The stored password must not contain the plain text that was typed.
        assertFalse(prefs().getString("pwd", "").contains("ride1234"));
        assertEquals("骑行者小林", prefs().getString("nickname", ""));
        assertEquals(68, prefs().getInt("weight", 0));
        assertEquals(175, prefs().getInt("height", 0));
        assertTrue(((BaseApplication) host.current().getApplication()).isLoggedIn());
    }

    @Test
    public void aReplyThatIsNotJsonIsAFailedRequest() {
        // An HTML body cannot be parsed as JSON, so the result is a failure carrying the
        // server-error message.
        Result<?> reply = new ApiRequestHelper().buildResult(2, "<html>502 Bad Gateway</html>");
        assertFalse(reply.isSuccess());
        assertEquals("服务器内部错误！", reply.getMessageText());
    }

    @Test
    public void inputChecksRefuseBadInputBeforeAnyRequest() {
        Host host = open();
        // Eleven digits pass the length check, but this number is refused as invalid.
        signIn(host, "12800000001", "ride1234");
        assertEquals("无效的手机号码！", ShadowToast.getTextOfLatestToast());
        // Dialog count snapshot. It must be the same at the end, so none of the refused inputs
        // opened a dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        keys(host, UP, UP, UP);
        host.type("13800000001");
        keys(host, DOWN);
        // An empty password is refused before the length check.
        host.type("");
        keys(host, DOWN, OK);
        assertEquals("密码为空！", ShadowToast.getTextOfLatestToast());
        keys(host, UP);
        // 51 characters in all, refused as too long.
        host.type("p" + "a".repeat(50));
        keys(host, DOWN, OK);
        assertEquals("密码长度过长！", ShadowToast.getTextOfLatestToast());
        host.run(1000);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(shown(host) instanceof LoginFragment);
    }

    @Test
    public void rememberedAccountIsFilledInAndSignsInWithoutTheServerWhileTheNetworkIsUp() {
        // home signs in, so the account is remembered, and BACK returns to a login form filled
        // from it.
        Host host = home();
        host.press(BACK);
        assertTrue(shown(host) instanceof LoginFragment);
        assertEquals("13800000001", text(host, R.id.edit_text_phone));
        assertFalse(text(host, R.id.edit_text_pwd).isEmpty());
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The screen is checked with no wait right after OK, and the dialog count stays unchanged:
        // the remembered sign-in completes without a request.
        host.press(OK);
        assertTrue(shown(host) instanceof SceneFragment);
        host.press(BACK);
        keys(host, UP);
        // Retyping the same password also takes the local path, with no new dialog.
        host.type("ride1234");
        keys(host, DOWN, OK);
        assertTrue(shown(host) instanceof SceneFragment);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        host.press(BACK);
        ConnectivityManager network = (ConnectivityManager) host.current().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the remembered sign-in is refused with a toast and the login
        // screen stays.
        shadowOf(network).setActiveNetworkInfo(null);
        host.press(OK);
        assertEquals("网络连接不可用", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(host) instanceof LoginFragment);
    }

    @Test
    public void qrSignInLogsTheScanningUserIn() throws InterruptedException {
        Host host = open();
        // Waits for the update offer. BACK closes it and OK opens the QR sign-in page.
        host.runUntil(3000, () -> Single.dialog() != null);
        keys(host, BACK, OK);
        WebView page = (WebView) host.current().findViewById(R.id.webView);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://www.sport-app.example/vrbicycle/webapp/wechat_code.html?state="));
        // Everything after state= is taken, which assumes state is the URL's last parameter.
        String state = url.substring(url.indexOf("state=") + "state=".length());

        // The phone scans the code once the screen waits on the sign-in socket with this state.
        String signedIn = "";
        // Real sleeps are used because the scan is a plain HTTP request made while the app's
        // socket connects on its own. That is up to 50 tries of 100 ms, about five seconds.
        for (int i = 0; i < 50 && !signedIn.contains("已登录"); i++) {
            Thread.sleep(100);
            signedIn = get("http://www.sportqr.example/vrbicycle/webapp/wechat_code.html?state=" + state + "&userId=1002");
        }
        assertTrue(signedIn, signedIn.contains("已登录"));
        // Polls preferences the same way until the scanning user's id appears. A timeout is not
        // asserted here; the checks below fail instead.
        for (int i = 0; i < 50 && !"1002".equals(prefs().getString("userId", "")); i++) {
            Thread.sleep(100);
        }
        assertTrue(((BaseApplication) host.current().getApplication()).isLoggedIn());
        assertEquals("划船达人阿梅", prefs().getString("nickname", ""));
        assertTrue(host.runUntil(3000, () -> shown(host) instanceof SceneFragment && "划船达人阿梅".equals(text(host, R.id.tv_nickname))));
    }
}
