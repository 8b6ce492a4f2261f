/*
 * Drives the many-player 2D race screen with three simulated sensors; race() sets two of them
 * pedalling and leaves one idle. The tests check the ranking and end panel after the race
 * finishes, and the restart and exit buttons. They also check that BACK finishes the activity and
 * removes its own LE scan callback. Further tests check that a destroyed and recreated surface
 * keeps one decoder thread, and that a scene video deleted before Start is opened only once.
 * Instance fields make new sensors for each test, and endProcess resets static client state.
 */
package com.quasanor.VRSportTV.activity;

import static com.quasanor.VRSportTV.fragment.Multi.BACK;
import static com.quasanor.VRSportTV.fragment.Multi.LEFT;
import static com.quasanor.VRSportTV.fragment.Multi.OK;
import static com.quasanor.VRSportTV.fragment.Multi.RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.fragment.ContestMoreFragment;
import com.quasanor.VRSportTV.fragment.Multi;
import com.quasanor.VRSportTV.service.Clients;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import host.Host;
import host.ble.QiDongSensor;
import host.ble.Radio;

/** The 2D race: the sensors' advertised counts rank the players over the scene's video, and 240 counts end it. */
@RunWith(RobolectricTestRunner.class)
public class VideoMoreActivityTest {

    private final Radio radio = new Radio();
    /**
     * The fast sensor has the QiDongB prefix and the other two the plain QiDong one, which selects
     * where its count is read.
     */
    private final QiDongSensor fast = radio.sensor("QiDongB-100231", "C0:52:00:10:02:31", 80);
    private final QiDongSensor slow = radio.sensor("QiDong-100912", "C0:52:00:10:09:12", 80);
    private final QiDongSensor idle = radio.sensor("QiDong-100388", "C0:52:00:10:03:88", 80);

    @After
    public void endProcess() {
        Clients.newProcess();
    }

    @Test
    public void countsRankThePlayersAnd240EndsTheRaceWithRestartOrExit() {
        Host host = race();
        // Before anyone pedals, all three show 0m, in the order 100231, 100388, 100912. Each entry
        // is the name's number part, then its distance line indented by two spaces.
        assertTrue(host.screen(), host.screen().contains("100231\n  里程 0m\n  100388\n  里程 0m\n  100912\n  里程 0m"));
        // At ten counts a second the fast sensor reaches 240 counts in about 24 s, so 120 s is
        // only an upper bound.
        assertTrue(host.runUntil(120000, () -> ended(host)));
        // The B sensor's count is read from bytes 15..17, the other's from 9..12: both moved up the ranking.
        assertTrue(host.screen(), host.screen().matches("(?s).*100231\n  里程 \\d+m\n  100912\n  里程 \\d+m\n  100388\n  里程 0m.*"));
        // The end panel's three places repeat the final ranking, with the idle sensor last at 0m.
        assertEquals("100231", text(host, R.id.tv_bt_name1));
        assertEquals("100912", text(host, R.id.tv_bt_name2));
        assertEquals("100388", text(host, R.id.tv_bt_name3));
        assertEquals("0m", text(host, R.id.tv_distance3));

        // RIGHT moves focus from restart to exit; LEFT brings it back, so OK restarts.
        host.press(RIGHT);
        assertTrue(host.screen(), host.current().findViewById(R.id.img_exit).isFocused());
        host.press(LEFT);
        host.press(OK);
        // Restarted: the panel gone and every player's bar in the bottom strip back at 0%.
        assertTrue(host.screen(), !ended(host) && !host.screen().matches("(?s).*\n  [1-9]\\d*%.*"));
        assertTrue(host.runUntil(120000, () -> ended(host)));
        // This time RIGHT then OK picks exit, which leads back to ContestMoreFragment.
        host.press(RIGHT);
        host.press(OK);
        assertTrue(Multi.shown(host) instanceof ContestMoreFragment);
    }

    @Test
    public void backOnlyStopsTheScanAndFinishes() {
        Host host = race();
        assertTrue(host.runUntil(120000, () -> ended(host)));
        host.press(RIGHT);
        VideoMoreActivity race = (VideoMoreActivity) host.current();
        // Focus is on exit when BACK is pressed. The images must stay as RIGHT left them, so BACK
        // acts as neither exit nor restart.
        host.press(BACK);
        assertTrue(race.isFinishing());
        assertEquals(R.drawable.video_more_end_exit_select, resource(race, R.id.img_exit));
        assertEquals(R.drawable.video_more_end_restart_no_select, resource(race, R.id.img_restart));
        // The activity itself is the LE scan callback, and after BACK it must no longer be
        // registered with the adapter.
        assertTrue(!shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().contains(race));
    }

    @Test
    public void aSurfaceGivenBackAtOncePlaysOnOneDecoder() {
        Host host = race();
        VideoMoreActivity race = (VideoMoreActivity) host.current();
        SurfaceHolder holder = ((SurfaceView) race.findViewById(R.id.surface_view)).getHolder();
        // The compositor takes the surface away and gives it back at once.
        race.surfaceDestroyed(holder);
        race.surfaceCreated(holder);
        race.surfaceChanged(holder, PixelFormat.RGBA_8888, 1920, 1080);
        host.run(3000);
        // Decoder threads are found by their class's simple name. A decoder left over from the
        // destroyed surface would make the count 2.
        long decoders = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getSimpleName().equals("DecodeThread")).count();
        assertEquals(1, decoders);
    }

    @Test
    public void aMissingSceneVideoIsOpenedOnce() {
        Host host = Multi.realRace();
        assertTrue(host.runUntil(10000, () -> Multi.startShown(host) && host.screen().contains("-100912")));
        // The scene video's file under external storage.
        File video = new File(Environment.getExternalStorageDirectory(), "com.quasanor.VRSport/twoScene/ride_coast");
        // Waits until the file has reached 6144 bytes, then deletes it so Start finds it missing.
        assertTrue(host.runUntil(5000, () -> video.length() == 6144) && video.delete());
        host.press(OK);
        host.run(3000);
        // Counts the extractor's release log lines. Exactly one means the missing file was not
        // tried again.
        long passes = ShadowLog.getLogsForTag("VideoDecodeUtil").stream()
                .filter(log -> log.msg.equals("The media extractor has release")).count();
        assertEquals(1, passes);
    }

    /** Three sensors on the many-player screen of a downloaded real scene, Start, and two of them pedalled. */
    private Host race() {
        Host host = Multi.realRace();
        // Start must be shown and 100912 listed before OK is pressed.
        assertTrue(host.runUntil(10000, () -> Multi.startShown(host) && host.screen().contains("-100912")));
        host.press(OK);
        assertTrue(host.current() instanceof VideoMoreActivity);
        // Three seconds on the race screen pass with every sensor still, before any pace is set.
        host.run(3000);
        fast.setPace(10);
        slow.setPace(4);
        return host;
    }

    private static boolean ended(Host host) {
        // A visible ly_end means the race is over, both in the first race and after a restart.
        return host.current().findViewById(R.id.ly_end).getVisibility() == View.VISIBLE;
    }

    private static String text(Host host, int id) {
        return ((TextView) host.current().findViewById(id)).getText().toString();
    }

    private static int resource(VideoMoreActivity race, int id) {
        // Reads which drawable resource the ImageView was created from, which tells the selected
        // and unselected images apart.
        return shadowOf(((ImageView) race.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
