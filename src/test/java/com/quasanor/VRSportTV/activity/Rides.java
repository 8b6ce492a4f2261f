/*
 * Shared steps for the single-rider activity tests. signedIn brings a fresh Host to the home
 * screen under the seeded account. download walks from that screen into a scene's detail and
 * fetches the scene. records reads back what the server saved. The tests call them in that order,
 * because signedIn's home screen is where download's keys start.
 */
package com.quasanor.VRSportTV.activity;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.quasanor.VRSportTV.fragment.SceneFragment;
import com.quasanor.VRSportTV.fragment.Single;

import host.Host;

/** Test helper: 13800000001 signed in on the home screen, and what the TV and the server keep of a workout. */
final class Rides {

    /**
     * The D-pad and back keys a TV remote gives; the tests send them through Host.press.
     */
    static final int UP = KeyEvent.KEYCODE_DPAD_UP, DOWN = KeyEvent.KEYCODE_DPAD_DOWN, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT,
            OK = KeyEvent.KEYCODE_DPAD_CENTER, BACK = KeyEvent.KEYCODE_BACK;
    /**
     * records appends the action name and its query straight after the trailing "app!".
     */
    static final String SERVER = "http://www.vrcycle-server.example/vrbicycle/app!";

    private Rides() {
    }

    /** As a new process starts, against the seeded server: launched, past the guide and the update offer, signed in, on the home screen. */
    static Host signedIn() {
        Host host = Single.open();
        Single.signIn(host, "13800000001", "ride1234");
        // Waits up to 5 s for all three at once: MainActivity, its SceneFragment, and 海滨公路 on
        // screen. A half-loaded home screen fails here rather than at a later key press.
        assertTrue(host.runUntil(5000, () -> host.current() instanceof MainActivity
                && ((MainActivity) host.current()).getCurrentFragment() instanceof SceneFragment && host.screen().contains("海滨公路")));
        return host;
    }

    /** From the home screen's first focus, these keys open a scene's detail; there it is downloaded, and 立即开始 shows. */
    static void download(Host host, int... keys) {
        for (int key : keys) {
            host.press(key);
        }
        // The keys must have landed on a scene that is not yet downloaded, or 下载场景 never shows.
        assertTrue(host.runUntil(3000, () -> host.screen().contains("下载场景")));
        host.press(OK);
        assertTrue(host.runUntil(5000, () -> host.screen().contains("立即开始")));
    }

    /** The user's newest records, as request 12 gives them. */
    static JsonArray records(String userId, int count) {
        // pageNum=1 with pageSize=count asks for the newest count entries. The array is read from
        // the response's "msg" key.
        return JsonParser.parseString(Single.get(SERVER + "getDayOfRecord.action?app=api&action=getDayOfRecord&userId=" + userId
                + "&pageNum=1&pageSize=" + count)).getAsJsonObject().getAsJsonArray("msg");
    }
}
