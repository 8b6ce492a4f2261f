/*
 * Two Robolectric tests drive FirmwareUpgradeChecker for the device "FIT-9B40" and wait on a queue
 * for the listener's asynchronous answer. One runs against the server's default seed and expects
 * newer firmware to be offered. The other writes a seed that keeps only the first firmware entry
 * and expects no upgrade.
 */
package com.caltenex.ble.upgrade.checker;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;

import com.caltenex.ble.conn.bean.FirmwareVersionInfo;
import com.caltenex.ble.conn.listener.CheckUpgradeListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import server.StubServer;

/** The upgrade check, called as a band app calls the SDK, against the firmware server stand-in over HTTPS. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeCheckerTest {

    @Test
    public void newerFirmwareIsOffered() throws Exception {
        StubServer.start();
        // Reset after start, so this test begins from the seeded data whatever ran before it.
        StubServer.reset();

        // The caller's part:
        BlockingQueue<Object> answer = new LinkedBlockingQueue<>();
        FirmwareUpgradeChecker.getInstance().checkUpgrade("FIT-9B40", new CheckUpgradeListener() {
            @Override
            public void onUpgradeAvailable(FirmwareVersionInfo info) {
                answer.add(new Gson().toJson(info));
            }

            @Override
            public void onNoUpgrade() {
                answer.add("no upgrade");
            }
        });

        // poll waits up to ten seconds and returns null on timeout, which fails the assertion. The
        // expected string is the listener's Gson form of FirmwareVersionInfo, version before url.
        assertEquals("{\"version\":\"MOY-NM2-1.2.0\",\"url\":\"https://api.firmware.example/iot/firmware/MOY-NM2-1.2.0.bin\"}",
                answer.poll(10, SECONDS));
    }

    @Test
    public void nothingNewerIsNoUpgrade() throws Exception {
        StubServer.start();
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray firmware = new JsonArray();
        // Keeping only the first entry of the firmware array leaves nothing newer to offer.
        firmware.add(seed.getAsJsonArray("firmware").get(0));
        seed.add("firmware", firmware);
        Path withoutNewer = Files.createTempFile("seed", ".json");
        Files.write(withoutNewer, seed.toString().getBytes(StandardCharsets.UTF_8));
        // Set before reset so that the reset that follows loads the trimmed seed.
        System.setProperty("server.seed", withoutNewer.toString());
        try {
            StubServer.reset();
            BlockingQueue<String> answer = new LinkedBlockingQueue<>();
            FirmwareUpgradeChecker.getInstance().checkUpgrade("FIT-9B40", new CheckUpgradeListener() {
                @Override
                public void onUpgradeAvailable(FirmwareVersionInfo info) {
                    answer.add("upgrade");
                }

                @Override
                public void onNoUpgrade() {
                    answer.add("no upgrade");
                }
            });
            assertEquals("no upgrade", answer.poll(10, SECONDS));
        } finally {
            System.clearProperty("server.seed");
            StubServer.reset();
            Files.delete(withoutNewer);
        }
    }
}
