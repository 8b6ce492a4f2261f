/*
 * Test helper shared by the multi-player tests. open drives a fresh launch onto one of the
 * mode-select tiles, and realRace goes on into the first real scene on the many-player screen. The
 * other methods read state: the current fragment, the Start button, the page a scanning phone
 * gets, the newest server record and the messages UnityPlayer recorded. moved and toUnity both
 * take a message count, so callers snapshot UnityPlayer.getSentMessages().size() before the action
 * they check.
 */
package com.quasanor.VRSportTV.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.activity.MainActivity;
import com.solrolin.framework.BaseFragmentImpl;
import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import host.Host;

/** Test helper: the multi-player modes as a user reaches them from the mode select, and the phones that scan the QR code. */
public final class Multi {

    public static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT, DOWN = KeyEvent.KEYCODE_DPAD_DOWN,
            OK = KeyEvent.KEYCODE_DPAD_CENTER, BACK = KeyEvent.KEYCODE_BACK;
    /** The mode select's tiles, by how many steps right of 单人模式 they are. */
    public static final int FIVE = 1, REAL = 2, FICTITIOUS = 3;

    private Multi() {
    }

    /** As a new process starts, against the seeded server: launched, past the guide and the update offer, the tile opened. */
    public static Host open(int tile) {
        Host host = Single.open();
        // Waits for the update offer so that BACK closes it. The wait is not asserted.
        host.runUntil(3000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        host.press(BACK);
        // A tile of 0 opens the single-player tile.
        for (int i = 0; i < tile; i++) {
            host.press(RIGHT);
        }
        host.press(OK);
        return host;
    }

    /** From the real-scene tile: the first scene downloaded, then opened, on the many-player screen. */
    public static Host realRace() {
        Host host = open(REAL);
        // The first OK picks the scene. The next wait needs the focused row in the dump to show it
        // with 6K and 未下载 before the second OK opens it.
        host.runUntil(5000, () -> host.screen().contains("海滨公路"));
        host.press(OK);
        host.runUntil(5000, () -> host.screen().contains("> (RelativeLayout)\n  海滨公路\n  6K\n  未下载"));
        host.press(OK);
        // Nothing is asserted here; callers check the fragment themselves.
        host.runUntil(3000, () -> shown(host) instanceof ContestMoreFragment);
        return host;
    }

    public static BaseFragmentImpl shown(Host host) {
        return host.current() instanceof MainActivity ? ((MainActivity) host.current()).getCurrentFragment() : null;
    }

    /** Start shows once the screen has enough players. */
    public static boolean startShown(Host host) {
        View start = host.current().findViewById(R.id.img_start);
        // isShown is false if the button or any of its ancestors is hidden, and null means the
        // current layout has no such button.
        return start != null && start.isShown();
    }

    /** The phone of this user scans the QR code on screen, once the screen waits on the sign-in socket; the page it gets. */
    static String scan(Host host, String userId) {
        // userId is appended with &, which relies on the loaded URL already carrying a query.
        String url = shadowOf((WebView) host.current().findViewById(R.id.webView)).getLastLoadedUrl();
        String page = "";
        for (int i = 0; i < 50 && !page.contains("已登录"); i++) {
            // Each try first runs the host for 100 ms so the screen can open its socket, for up to
            // 50 tries. The last page is returned even without 已登录, and the caller checks it.
            host.run(100);
            try (InputStream in = new URL(url + "&userId=" + userId).openStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // Wrapping as unchecked lets these helpers be called inside lambdas that declare
                // no exceptions.
                throw new UncheckedIOException(e);
            }
        }
        return page;
    }

    /** The user's newest record on the server, as request 12 lists them. */
    static JsonObject newestRecord(String userId) {
        // pageSize=1 asks for only the newest record, which is element 0 of msg. An empty msg
        // throws.
        try (InputStream in = new URL("http://www.vrcycle-server.example/vrbicycle/app!getDayOfRecord.action?app=api&action=getDayOfRecord&userId="
                + userId + "&pageNum=1&pageSize=1").openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonArray("msg").get(0).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Unity was sent a speed above 0 for this sensor, from the given count of messages on. */
    public static boolean moved(int from, String sensor) {
        for (String message : toUnity(from)) {
            // For example, a message starting "Global.UpdatePlayerRidingSpeed(QiDong-100231<" and
            // ending "<3.2)" counts, but one ending "<0.0)" does not. The < after the name stops a
            // longer name with the same start from matching.
            if (message.startsWith("Global.UpdatePlayerRidingSpeed(" + sensor + "<") && !message.endsWith("<0.0)")) {
                return true;
            }
        }
        return false;
    }

    /** What the app sent to Unity from the given count of messages on. */
    static List<String> toUnity(int from) {
        List<String> sent = UnityPlayer.getSentMessages();
        // A view from the given count to the current end. It throws IndexOutOfBoundsException if
        // from is beyond the recorded size.
        return sent.subList(from, sent.size());
    }
}
