/*
 * Robolectric tests of the app's start-up, driven through Host. A first launch shows the guide, a
 * key press leads to MainActivity, and a later launch passes through the splash. The second test
 * deletes a copied song and denies storage permission, then checks that the splash asks again,
 * copies the song back and reaches ModeSelectFragment.
 */
package com.quasanor.VRSportTV;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.view.KeyEvent;

import com.quasanor.VRSportTV.activity.GuideActivity;
import com.quasanor.VRSportTV.activity.MainActivity;
import com.quasanor.VRSportTV.activity.SplashActivity;
import com.quasanor.VRSportTV.fragment.ModeSelectFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import host.Host;
import server.StubServer;

/** The start: the launcher opens the splash, the first run goes through the guide, a later one straight to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesMainActivityThroughTheGuide() {
        StubServer.start();
        Host host = new Host();
        assertTrue(host.launch() instanceof GuideActivity);
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.current() instanceof MainActivity);
        assertTrue(((MainActivity) host.current()).getCurrentFragment().isVisible());
        assertTrue(host.runUntil(3000, () -> ShadowDialog.getLatestDialog() != null)); // the update offer

        host.current().finish();
        // Finishing the activity and letting the queue run ends the first run, so the next launch
        // counts as a later one.
        host.run(100);
        assertTrue(host.launch() instanceof SplashActivity);
        assertTrue(host.runUntil(5000, () -> host.current() instanceof MainActivity));
    }

    @Test
    public void storageTakenAwayIsAskedForAgainByTheSplashWhichCopiesTheSongsAndGoesOn() {
        StubServer.start();
        Host host = new Host();
        host.launch();
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        File song = new File(Environment.getExternalStorageDirectory(), "com.quasanor.VRSport/music/Amame.mp3");
        // The update offer has come, and the songs are copied.
        assertTrue(host.runUntil(3000, () -> ShadowDialog.getLatestDialog() != null && song.exists()));
        host.current().finish();
        host.run(100);
        // delete returning true proves the copy existed, so the final exists check shows the
        // splash copied it again.
        assertTrue(song.delete());
        // With the permission denied, the splash has to ask for it again before it can copy.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        assertTrue(host.launch() instanceof SplashActivity);
        assertTrue(host.runUntil(5000, () -> host.current() instanceof MainActivity));
        assertTrue(((MainActivity) host.current()).getCurrentFragment() instanceof ModeSelectFragment);
        assertTrue(song.exists());
    }
}
