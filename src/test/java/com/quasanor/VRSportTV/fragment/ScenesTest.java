/*
 * Walks the whole start-up, from launcher and update dialog through single mode to a QR sign-in
 * completed by a request to the stub server, then opens scene details and the offline list with
 * D-pad presses. Files are placed under the app's folder on external storage before a screen
 * opens, to check which ones the app deletes or keeps, and downloads are checked by their lengths.
 * keys gives each press 300 ms of looper time, and shows matches texts against the lines of
 * Host.screen's indented dump. seedAgain clears the seed property and resets the server after each
 * test; the ranking test also calls it midway.
 */
package com.quasanor.VRSportTV.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import host.Host;
import server.StubServer;

/** Scenes from the home screen: a scene's detail with its download, and the offline list. */
@RunWith(RobolectricTestRunner.class)
public class ScenesTest {

    /**
     * Raw key codes; OK is the D-pad centre.
     */
    private static final int UP = KeyEvent.KEYCODE_DPAD_UP, DOWN = KeyEvent.KEYCODE_DPAD_DOWN,
            RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT, OK = KeyEvent.KEYCODE_DPAD_CENTER;

    /**
     * Set by home, and read by every helper below, so home must run first in each test.
     */
    private Host host;

    @After
    public void seedAgain() {
        System.clearProperty("server.seed");
        StubServer.reset();
    }

    @Test
    public void detailShowsTheSceneDownloadsItAndAsksForADeviceToStart() throws IOException {
        home();
        // A 100-byte file where the scene's archive goes, not the size the server gives, so
        // opening the detail must delete it.
        File stale = place("vrScene/vrscn018_scene01.zip", 100);
        keys(DOWN, DOWN, RIGHT, UP, OK); // the virtual page's centred scene
        // Waits up to 10 s for every detail text at once, the nickname and 9.25 from the ranking
        // among them.
        assertTrue(host.runUntil(10000, () -> shows("湖畔骑行", "虚拟", "36", "沿着湖岸的一段平缓骑行路线。", "7K", "下载场景", "骑行者小林", "9.25")));
        ViewPager pictures = (ViewPager) host.current().findViewById(R.id.viewPager);
        assertEquals(3, pictures.getAdapter().getCount());
        // The picture pager advances on its own; any item other than 0 within 7 s shows it turns.
        assertTrue(host.runUntil(7000, () -> pictures.getCurrentItem() != 0));
        assertFalse(stale.exists());

        keys(OK);
        // 立即开始 replaces 下载场景 once the download completes; the three archives go to vrScene,
        // vrScene/two and vrScene/unity3D, each with its own length.
        assertTrue(host.runUntil(10000, () -> shows("立即开始")));
        assertEquals(4096, file("vrScene/vrscn018_scene01.zip").length());
        assertEquals(1024, file("vrScene/two/vrscn018_map2d01.zip").length());
        assertEquals(2048, file("vrScene/unity3D/vrscn018_map3d01.zip").length());

        // No device is paired here, so starting shows the pairing dialog instead of a workout.
        keys(OK);
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        assertEquals("未对设备进行配对，前往设置？", ((TextView) hint.findViewById(R.id.tv_text)).getText().toString());
    }

    @Test
    public void offlineListShowsLocalScenesOfTheServersSizeAndDeletesTheOthers() throws IOException {
        home();
        place("vrScene/vrscn023_scene01.zip", 5120);
        // Files of the wrong size, or of a scene the offline list must not show; the offline
        // screen must delete all four.
        File[] broken = {place("vrScene/vrscn027_scene01.zip", 3000), place("vrScene/two/vrscn027_map2d01.zip", 1024),
                place("vrScene/unity3D/vrscn027_map3d01.zip", 1536), place("twoScene/rows_canal", 10)};
        keys(DOWN, DOWN, UP, OK); // the real page's centred scene, a video
        assertTrue(host.runUntil(10000, () -> shows("海滨公路", "下载场景")));
        keys(OK);
        assertTrue(host.runUntil(10000, () -> shows("立即开始")));
        // A video scene downloads as a single file under twoScene, unlike the three archives of a
        // virtual scene.
        assertEquals(6144, file("twoScene/ride_coast").length());

        keys(UP, RIGHT, OK);
        // Both scenes must be listed, and only once OfflineSceneFragment is current.
        assertTrue(host.runUntil(10000, () -> shows("海滨公路", "五人竞速赛道") && current() instanceof OfflineSceneFragment));
        assertFalse(shows("山谷骑行") || shows("运河划船"));
        for (File f : broken) {
            assertFalse(f.getPath(), f.exists());
        }

        // The name is read from the focused card before OK, so the check need not know which scene
        // sits there.
        keys(DOWN, RIGHT);
        String chosen = ((TextView) host.current().getWindow().getDecorView().findFocus().findViewById(R.id.tv_scene_name)).getText().toString();
        keys(OK);
        assertTrue(current() instanceof RouteIntroduceFragment);
        assertEquals(chosen, ((TextView) host.current().findViewById(R.id.tv_scene_name)).getText().toString());
    }

    @Test
    public void aFailedRankingDoesNotBlockTheNextOne() throws IOException {
        // A record of a user the server no longer has makes its ranking of scene 18 fail.
        String seed = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8").replace("\"records\": [",
                "\"records\": [{\"userId\": \"9999\", \"type\": \"vr\", \"vrId\": 18, \"time\": 60, \"aveSpeed\": 1, \"consumptionCalories\": 1,"
                        + " \"cyclingDistance\": 1, \"maximumSpeed\": 1, \"endDate\": \"2024-05-03 08:00:00\", \"sportType\": \"1\"},");
        File broken = File.createTempFile("seed", ".json");
        Files.write(broken.toPath(), seed.getBytes("UTF-8"));
        // Set before home, whose server reset then loads the edited seed.
        System.setProperty("server.seed", broken.getPath());
        home();
        keys(DOWN, DOWN, RIGHT, UP, OK);
        // The failure shows as a toast starting 请求参数有误; String.valueOf turns a missing toast into
        // "null", so startsWith cannot throw.
        assertTrue(host.runUntil(10000, () -> shows("湖畔骑行") && String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("请求参数有误")));
        // Without the ranking the nickname is absent from the detail.
        assertFalse(shows("骑行者小林"));

        // Called directly to reload the stock seed mid-test, so the ranking request can succeed.
        seedAgain();
        // BACK leaves the detail and OK reopens the same scene, which must request the ranking
        // again and show it.
        keys(KeyEvent.KEYCODE_BACK, OK);
        assertTrue(host.runUntil(10000, () -> shows("湖畔骑行", "骑行者小林", "9.25")));
    }

    /** From the launcher through the guide and the single mode to the home screen, signed in by a phone scanning the QR code. */
    private void home() throws IOException {
        // start, then reset: the server may still run from an earlier test, and the reset reloads
        // the seed, honouring server.seed when set.
        StubServer.start();
        StubServer.reset();
        SceneFragment.loadPending = true; // as in a new process: statics outlive a test in Robolectric's sandbox
        host = new Host();
        host.launch();
        keys(OK);
        // Start-up can take up to 20 s before the update dialog shows.
        assertTrue(host.runUntil(20000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        keys(RIGHT, OK, OK); // "以后再说" to the update, then 单人模式
        // The QR page's URL carries a state parameter; requesting the scan address with that state
        // and a userId completes the sign-in as a phone would.
        String url = shadowOf((WebView) host.current().findViewById(R.id.webView)).getLastLoadedUrl();
        new URL("http://www.sportqr.example/vrbicycle/webapp/wechat_code.html?state=" + Uri.parse(url).getQueryParameter("state")
                + "&userId=1001").openStream().close();
        assertTrue(host.runUntil(20000, () -> current() instanceof SceneFragment));
    }

    private Object current() {
        // The fragment MainActivity reports as current; a ClassCastException would mean another
        // activity is in front.
        return ((MainActivity) host.current()).getCurrentFragment();
    }

    private void keys(int... keys) {
        for (int key : keys) {
            host.press(key);
            // 300 ms after each key lets the screen change settle before the next key.
            host.run(300);
        }
    }

    private boolean shows(String... texts) {
        String screen = host.screen();
        for (String text : texts) {
            // Dump lines are indented two spaces and the focused one carries "> ", so matching a
            // newline and indent finds a line starting with the text, not a text mid-line.
            if (!screen.contains("\n  " + text) && !screen.contains("\n  > " + text)) {
                return false;
            }
        }
        return true;
    }

    private File file(String path) {
        return new File(Environment.getExternalStorageDirectory(), "com.quasanor.VRSport/" + path);
    }

    private File place(String path, int size) throws IOException {
        File f = file(path);
        // mkdirs creates nested folders such as vrScene/unity3D; the file is zeros, since only its
        // length matters.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }
}
