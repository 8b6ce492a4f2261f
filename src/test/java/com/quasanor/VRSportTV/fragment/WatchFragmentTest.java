/*
 * Runs free workouts on the watch screen against Bluetooth devices simulated by the Radio,
 * checking the live figures, pause and resume, and where a finished workout goes. A workout
 * stopped while offline is kept in the TV's SQLite table and is sent once a connectivity broadcast
 * reports the network back; the server's record list is read before and after to count what
 * arrived. Clients.newProcess runs before home and after every test, since the app's Bluetooth
 * state is static and would otherwise carry from one test to the next in this JVM.
 */
package com.quasanor.VRSportTV.fragment;

import static com.quasanor.VRSportTV.fragment.Single.BACK;
import static com.quasanor.VRSportTV.fragment.Single.DOWN;
import static com.quasanor.VRSportTV.fragment.Single.LEFT;
import static com.quasanor.VRSportTV.fragment.Single.OK;
import static com.quasanor.VRSportTV.fragment.Single.RIGHT;
import static com.quasanor.VRSportTV.fragment.Single.UP;
import static com.quasanor.VRSportTV.fragment.Single.dialog;
import static com.quasanor.VRSportTV.fragment.Single.keys;
import static com.quasanor.VRSportTV.fragment.Single.shown;
import static com.quasanor.VRSportTV.fragment.Single.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.bean.SportRecordItem;
import com.quasanor.VRSportTV.service.Clients;
import com.quasanor.VRSportTV.util.BindServiceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import host.Host;
import host.ble.QiDongSensor;
import host.ble.R5SBand;
import host.ble.Radio;

/** The free workout: the paired device's figures on the watch, pause, and the workout saved when it ends. */
@RunWith(RobolectricTestRunner.class)
public class WatchFragmentTest {

    /**
     * Devices are registered on it before the app starts, as each test does first.
     */
    private final Radio radio = new Radio();

    /** Leaves the app's static Bluetooth state as a new process has it, for the tests that follow in this JVM. */
    @After
    public void endProcess() {
        Clients.newProcess();
    }

    @Test
    public void sensorWorkoutShowsItsFiguresPauseStopsTheClockAndStopKeepsItUntilTheServerHasIt() {
        QiDongSensor sensor = radio.sensor("QiDong-7A21", "C0:51:00:00:7A:21", 76);
        Host host = home();
        // The pairing goes past the server's check, which would refuse the sensor.
        assertTrue(Single.pairSensor(host, "QiDong-7A21", "C0:51:00:00:7A:21"));
        keys(host, DOWN, RIGHT, RIGHT, UP, OK); // the watch, then its start button
        // setPace makes the sensor report motion, so the mileage climbs; 0.05 km within 10 s shows
        // its readings arrive.
        sensor.setPace(2);
        assertTrue(host.runUntil(10000, () -> number(host, R.id.tv_mileage) >= 0.05));
        assertTrue(number(host, R.id.tv_speed) > 0);
        assertTrue(number(host, R.id.tv_consume) > 0);
        // The sensor gives no pulse, so the heart-rate field shows --.
        assertEquals("--", text(host, R.id.tv_heart_rate));

        keys(host, LEFT, OK); // pause
        // The clock text is compared as a string; HH:mm:ss strings sort in time order, so
        // compareTo shows the clock moved on.
        String paused = text(host, R.id.tv_time_count);
        host.run(3000);
        assertEquals(paused, text(host, R.id.tv_time_count));
        keys(host, OK); // go on
        host.run(2000);
        assertTrue(text(host, R.id.tv_time_count).compareTo(paused) > 0);

        // The TV's network drops: stop keeps the workout on the TV, and it goes to the server once the network is back.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the app takes the TV to be offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        double km = number(host, R.id.tv_mileage);
        // The server's count before the stop, to show that stopping offline sends nothing.
        int saved = records().size();
        keys(host, RIGHT, OK); // stop
        // Stop resets the clock at once.
        assertEquals("00:00:00", text(host, R.id.tv_time_count));
        assertTrue(host.runUntil(1000, () -> Single.stored().size() == 1));
        SportRecordItem kept = Single.stored().get(0);
        // The kept row carries what the later upload needs: its type, the device, the sport type
        // and a mileage within 0.1 km of the screen's.
        assertEquals("static", kept.getType());
        assertEquals("QiDong-7A21", kept.getDeviceName());
        assertEquals("C0:51:00:00:7A:21", kept.getDeviceAddress());
        assertEquals("1", kept.getSportType());
        assertEquals(km, Double.parseDouble(kept.getMileage()), 0.1);
        assertEquals(saved, records().size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Putting the network back is not enough by itself; the app acts on the connectivity
        // broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The table empties once the upload succeeds, and the server then has one record more,
        // whose distance equals the kept mileage.
        assertTrue(host.runUntil(3000, () -> Single.stored().isEmpty()));
        assertEquals(saved + 1, records().size());
        assertEquals(Double.parseDouble(kept.getMileage()), newest().get("cyclingDistance").getAsDouble(), 0);
        assertEquals(1, newest().get("recordType").getAsInt());
    }

    @Test
    public void bandWorkoutInPedometerModeShowsStepsAndPulseAndBackWithConfirmSavesIt() {
        R5SBand band = radio.r5sBand("R5S-1F2E", "D4:52:00:00:1F:2E", 88).setSteps(1000, 700, 40);
        band.setHeartRate(96);
        // DeviceChoice reaches the device choice screen.
        Host host = DeviceChoice.reach();
        DeviceChoice.tile(host, 3); // the band tile: pedometer mode, the band in range connects
        assertTrue(host.runUntil(8000, () -> BindServiceHelper.getInstance().isAnyBandServiceRunning()));
        // Two BACKs return home, then the keys reach the watch's start button.
        keys(host, BACK, BACK, DOWN, DOWN, DOWN, RIGHT, RIGHT, UP, OK);
        assertTrue(shown(host) instanceof WatchFragment);
        // Three seconds let the workout take the band's first counts before they change.
        host.run(3000);
        band.setSteps(1120, 790, 46);
        // In pedometer mode tv_mileage shows steps, not kilometres.
        assertTrue(host.runUntil(10000, () -> "1120".equals(text(host, R.id.tv_mileage))));
        assertEquals("6.0", text(host, R.id.tv_consume));
        assertEquals("96", text(host, R.id.tv_heart_rate));

        keys(host, BACK);
        // BACK during a workout asks before leaving.
        assertEquals("尚未结束运动，退出骑行？", ((TextView) dialog().findViewById(R.id.tv_text)).getText().toString());
        keys(host, OK);
        // OK confirms: the dialog closes, the clock resets and the workout is saved.
        assertNull(dialog());
        assertEquals("00:00:00", text(host, R.id.tv_time_count));
        // Online this time, so the record goes straight to the server with recordType 6 and
        // nothing stays in the table.
        assertTrue(host.runUntil(3000, () -> newest().get("recordType").getAsInt() == 6 && Single.stored().isEmpty()));
        assertEquals(6, newest().get("consumptionCalories").getAsInt());
    }

    @Test
    public void startWithoutADeviceOffersTheDeviceChoiceAndStopWithinTheFirstSecondSavesNothing() {
        // The sensor is in range but not paired, so starting has no device to use.
        radio.sensor("QiDong-7A21", "C0:51:00:00:7A:21", 76);
        Host host = home();
        keys(host, DOWN, RIGHT, RIGHT, UP, OK);
        assertEquals("未对设备进行配对，前往设置？", ((TextView) dialog().findViewById(R.id.tv_text)).getText().toString());
        keys(host, OK); // 火速前往
        assertTrue(shown(host) instanceof DeviceChooseFragment);
        keys(host, BACK);
        // BACK from the device choice returns to the watch, not to home.
        assertTrue(shown(host) instanceof WatchFragment);

        assertTrue(Single.pairSensor(host, "QiDong-7A21", "C0:51:00:00:7A:21"));
        // DOWN then UP puts focus back on the start button after the pairing.
        keys(host, DOWN, UP); // back to the start button
        int saved = records().size();
        // Start, and stop at once, before the sensor's first reading starts the clock: OK twice with no time between.
        host.current().getWindow().getDecorView().findFocus().performClick();
        host.current().getWindow().getDecorView().findFocus().performClick();
        // Three seconds would show time on a running clock; it stays zero, and neither the server
        // nor the table gains a record.
        host.run(3000);
        assertEquals("00:00:00", text(host, R.id.tv_time_count));
        assertEquals(saved, records().size());
        assertTrue(Single.stored().isEmpty());
    }

    private static Host home() {
        Clients.newProcess();
        return Single.home();
    }

    private static double number(Host host, int id) {
        // An empty field reads as 0, so polling before the first figure arrives does not throw.
        return text(host, id).isEmpty() ? 0 : Double.parseDouble(text(host, id));
    }

    /** 13800000001's records as request 12 gives them, newest first. */
    private static JsonArray records() {
        // pageSize 100 fetches all the user's records in one page; the msg field holds the array.
        return JsonParser.parseString(Single.get("http://www.vrcycle-server.example/vrbicycle/app!getDayOfRecord.action?app=api"
                + "&action=getDayOfRecord&userId=1001&pageNum=1&pageSize=100")).getAsJsonObject().getAsJsonArray("msg");
    }

    private static JsonObject newest() {
        // Fetches the list anew on every call, so two calls can return different records.
        return records().get(0).getAsJsonObject();
    }
}
