/*
 * Runs the app from launch against a simulated server to check its update flow. On the offered
 * path, a key press shows the update dialog, and confirming starts a download shown as
 * notification 1. The download then hands out an installer intent through the FileProvider. On the
 * forced path, the seed is rewritten to raise versionLevel, so the splash shows a different
 * dialog, deletes older package files, and quits when the user refuses. After each test, the log
 * stream, the seed property and the server are reset.
 */
package com.quasanor.VRSportTV.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.activity.MainActivity;
import com.quasanor.VRSportTV.activity.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import host.Host;
import server.StubServer;

/** The app update: offered at ModeSelect, forced at the splash. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAppServiceTest {

    private final Host host = new Host();

    @Before
    public void forgetEarlierTestsFolders() {
        // FileProvider keeps its roots in a static cache, and each test has its own external folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void seedAgain() {
        // Cleared so later log lines are no longer written to the stream this test held.
        ShadowLog.stream = null;
        System.clearProperty("server.seed");
        StubServer.reset();
    }

    @Test
    public void theOfferedUpdateDownloadsInTheForegroundAndOpensTheInstaller() {
        StubServer.start();
        StubServer.reset();
        host.launch();
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.runUntil(20000, UpdateAppServiceTest::dialogShowing));

        // The download thread logs a line before it fetches anything: holding the log's stream keeps it
        // there, so the notification can be read while the service is in the foreground.
        PrintStream log = new PrintStream(new ByteArrayOutputStream());
        ShadowLog.stream = log;
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // PrintStream locks on itself when it writes, so while the test holds that lock the
        // download thread blocks at its first log line. The notification is read before the
        // download can finish and remove it.
        synchronized (log) {
            host.press(KeyEvent.KEYCODE_DPAD_CENTER); // 立即更新
            Notification shown = shadowOf(notifications).getNotification(1);
            assertEquals("正在下载更新文件", shown.extras.getString(Notification.EXTRA_TITLE));
            // The notification's channel must have been created, as Android 8 and later require
            // for a notification to be shown.
            assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
        }

        // handedOut collects the intents the app starts outward; the first one must be the
        // installer.
        assertTrue(host.runUntil(5000, () -> !host.handedOut.isEmpty()));
        Intent installer = host.handedOut.get(0);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("com.quasanor.VRSportTV.fileProvider", installer.getData().getAuthority());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The saved package must have all of its bytes, 3072, before the installer is handed out.
        assertEquals(3072, external("QiDong_2_.apk").length());
        // Notification 1 must be removed once the download has ended.
        assertTrue(host.runUntil(2000, () -> shadowOf(notifications).getNotification(1) == null));
        assertTrue(host.current() instanceof MainActivity);
    }

    @Test
    public void theForcedUpdateQuitsOnRefusalAndTheSplashDeletesOldPackages() throws IOException {
        File seed = File.createTempFile("seed", ".json");
        Files.write(seed.toPath(), new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8")
                .replace("\"versionLevel\": 1", "\"versionLevel\": 2").getBytes("UTF-8"));
        // The property points the server at the rewritten seed; seedAgain clears it so later tests
        // read the usual file.
        System.setProperty("server.seed", seed.getPath());
        StubServer.start();
        StubServer.reset();
        host.launch();
        host.press(KeyEvent.KEYCODE_DPAD_CENTER); // the guide, on the first run
        // The activity is finished after the guide, so the next launch starts again at the splash.
        host.current().finish();
        host.run(100);
        File old = external("QiDong_1_.apk");
        File newer = external("QiDong_3_.apk");
        // createNewFile returns false for an existing file, so both files must be new here.
        assertTrue(old.createNewFile() && newer.createNewFile());

        assertTrue(host.launch() instanceof SplashActivity);
        assertTrue(host.runUntil(20000, UpdateAppServiceTest::dialogShowing));
        assertEquals("当前版本过低，是否下载最新版本？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_text)).getText().toString());
        // The package numbered 1 must be deleted while the one numbered 3 is kept.
        assertTrue(host.runUntil(2000, () -> !old.exists()));
        assertTrue(newer.exists());

        // Right moves focus to the second button before center presses it.
        host.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.press(KeyEvent.KEYCODE_DPAD_CENTER); // 退出
        // No current activity means the app has quit.
        assertNull(host.current());
        assertFalse(dialogShowing());
    }

    private static boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    private static File external(String name) {
        // Packages are written under this folder of external storage, whose name differs from the
        // app's package name.
        return new File(Environment.getExternalStorageDirectory(), "com.quasanor.VRSport/" + name);
    }
}
