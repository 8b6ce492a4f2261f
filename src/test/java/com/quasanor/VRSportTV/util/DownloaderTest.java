/*
 * Tests SceneDownloader and FileDownloader against a server started before each test, with
 * external storage mounted. The scene tests install a main-looper Handler that records each
 * report. They hold the log stream's lock, so the download thread waits at its first log line
 * while the test cancels, or cancels and starts another. Because downloads run on their own
 * threads, the looper is then idled in real-time steps. The file test pauses the first download
 * inside its log println, starts a second one for the same file, and checks that both callbacks
 * see the full length.
 */
package com.quasanor.VRSportTV.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.quasanor.VRSportTV.bean.VrScene;
import com.quasanor.VRSportTV.httpbean.FitSceneInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.StubServer;

/** What the scene and file downloaders report, against the server stand-in's files. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    @Before
    public void storage() {
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void logs() {
        ShadowLog.stream = null;
    }

    @Test
    public void aCancelledSceneDownloadIsNeverReportedDone() throws Exception {
        VrScene scene = scene(0);
        final List<Integer> reports = new ArrayList<>();
        SceneDownloader downloader = SceneDownloader.getInstance();
        downloader.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reports.add(msg.what);
            }
        });

        // The download thread logs a line before it fetches each file: holding the log's stream keeps it
        // there until the download is cancelled.
        PrintStream log = new PrintStream(new ByteArrayOutputStream());
        ShadowLog.stream = log;
        synchronized (log) {
            // Both calls run inside the lock, so the cancel lands before the download thread can
            // fetch anything.
            downloader.startDownload(Robolectric.buildActivity(Activity.class).setup().get(), scene);
            SceneDownloader.cancelAll();
        }
        // Each pass sleeps 100 ms for the download thread, then runs 100 ms of main-looper time so
        // its posted reports are handled; 20 passes give about two seconds.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Only the what-0 report arrives, no later report follows the cancel, and no task stays
        // registered.
        assertEquals("[0]", reports.toString());
        assertFalse(SceneDownloader.hasTasks());
    }

    @Test
    public void aDownloadStartedAfterACancelLeavesTheCancelledOneCancelled() throws Exception {
        final List<String> reports = new ArrayList<>();
        SceneDownloader downloader = SceneDownloader.getInstance();
        downloader.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Reports with what 2 are skipped, leaving only what 0 and 1, each tagged with its
                // scene's path from obj.
                if (msg.what != 2)
                    reports.add(msg.obj + " " + msg.what);
            }
        });

        PrintStream log = new PrintStream(new ByteArrayOutputStream());
        ShadowLog.stream = log;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        synchronized (log) {
            downloader.startDownload(activity, scene(0));
            SceneDownloader.cancelAll();
            // The second start follows cancelAll but is still inside the lock, so both threads
            // wait at the log line until the lock is released.
            downloader.startDownload(activity, scene(1));
        }
        // Stops once two reports have arrived, or after about two seconds.
        for (int i = 0; i < 20 && reports.size() < 2; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The two threads may report in either order, so sorting fixes the order before comparing.
        // Scene 0 must stop at 0 and scene 1 must reach 1.
        Collections.sort(reports);
        assertEquals("[" + scene(0).getRelativePath() + " 0, " + scene(1).getRelativePath() + " 1]", reports.toString());
    }

    @Test
    public void aFileIsReportedDownloadedOnlyWithAllItsBytes() throws Exception {
        final CountDownLatch created = new CountDownLatch(1), release = new CountDownLatch(1);
        // The first download waits at its log line once it has made its file.
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
            @Override
            public void println(String line) {
                if (line.endsWith("has success create") && created.getCount() > 0) {
                    created.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        };
        final List<Long> lengths = Collections.synchronizedList(new ArrayList<Long>());
        FileDownloader.DownloadCallback callback = new FileDownloader.DownloadCallback() {
            public void onComplete(String downloadPath) {
                lengths.add(new File(downloadPath).length());
            }

            public void onFailure() {
                lengths.add(-1L);
            }

            public void onProgress(int speed, int remainingTime, int percent) {
            }
        };
        FileDownloader downloader = new FileDownloader(RuntimeEnvironment.getApplication());
        String url = "https://www.vendor.example/vrbicycle/file_vrs/vrscn018_scene01.zip";
        downloader.download(4096, url, "scene.zip", callback);
        assertTrue(created.await(10, TimeUnit.SECONDS));
        // The same file is asked for again while the first download is paused with its file
        // already on disk.
        downloader.download(4096, url, "scene.zip", callback); // the same file once more, at once
        // Gives the second download up to five seconds to finish on its own; its reported length
        // must still be 4096.
        for (int i = 0; i < 50 && lengths.isEmpty(); i++)
            Thread.sleep(100);
        // Releasing lets the first download go on. Both callbacks must report 4096 bytes; a -1
        // would mark a failure.
        release.countDown();
        for (int i = 0; i < 50 && lengths.size() < 2; i++)
            Thread.sleep(100);
        assertEquals("[4096, 4096]", lengths.toString());
    }

    /** The seed's scene at this index. */
    private static VrScene scene(int index) throws IOException {
        // The path is relative, so it resolves only when the working directory is the module root
        // that holds stubs/server.
        String seed = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8");
        // Takes the element at this index of the vrScenes array, maps it to FitSceneInfo with
        // Gson, and wraps it in a VrScene; an index past the array's end throws
        // IndexOutOfBoundsException.
        return new VrScene(new Gson().fromJson(JsonParser.parseString(seed).getAsJsonObject()
                .getAsJsonArray("vrScenes").get(index), FitSceneInfo.class));
    }
}
