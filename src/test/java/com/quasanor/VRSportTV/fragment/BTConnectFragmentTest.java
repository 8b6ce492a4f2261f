/*
 * Exercises the device-choice screen's scan, pair and connect paths against the devices
 * Radio.nearTheTv sets up. Tests reach the screen with DeviceChoice and choose a tile: 0 in the
 * sensor tests, 3 in the band tests. They then drive the list with DOWN and CENTER and read it
 * back as "name [battery%] action" strings. Connection state comes from the services' static
 * flags, and the saved choice from the app's shared preferences. Reported use comes from
 * StubServer and the SQLite table. The last test drives BluetoothScanner directly to time two
 * overlapping pair scans.
 */
package com.quasanor.VRSportTV.fragment;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.service.FITBandConnectService;
import com.quasanor.VRSportTV.service.Clients;
import com.quasanor.VRSportTV.service.R5SBandConnectService;
import com.quasanor.VRSportTV.service.SensorConnectService;
import com.quasanor.VRSportTV.util.BindServiceHelper;
import com.quasanor.VRSportTV.util.BluetoothScanner;
import com.quasanor.VRSportTV.util.SQLiteManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.ble.Radio;
import server.StubServer;

/** Scan, pair and connect, with the devices Launcher puts near the TV (two sensors, two bands, a QiDongC device). */
@RunWith(RobolectricTestRunner.class)
public class BTConnectFragmentTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Leaves the app's static Bluetooth state as a new process has it, for the tests that follow in this JVM. */
    @After
    public void endProcess() {
        Clients.newProcess();
    }

    @Test
    public void bandsInRangeAreListedAndThePickedOneConnects() {
        Radio.nearTheTv();
        Host host = DeviceChoice.reach();
        DeviceChoice.tile(host, 3);
        // Tile 3 connects the R5S band within 8 s, before anything has been picked.
        assertTrue(host.runUntil(8000, () -> R5SBandConnectService.isConnected));
        host.run(500);

        // DOWN then CENTER brings up the list; 3.5 s gives its scan time to report.
        host.press(KEYCODE_DPAD_DOWN);
        host.press(KEYCODE_DPAD_CENTER);
        host.run(3500);
        // Only the connected band shows its battery (88%) together with the disconnect action; FIT
        // offers connect.
        assertEquals(asList("R5S-1F2E 88% " + app.getString(R.string.disconnect), "FIT-9B40 " + app.getString(R.string.click_connect)),
                DeviceChoice.listed());

        // Picking FIT connects it and drops the R5S band, so one band is connected at a time;
        // FIT's battery, 57%, now shows.
        host.press(KEYCODE_DPAD_DOWN);
        host.press(KEYCODE_DPAD_CENTER);
        assertTrue(host.runUntil(8000, () -> FITBandConnectService.isConnected));
        host.run(500);
        assertFalse(R5SBandConnectService.isConnected);
        assertEquals(asList("R5S-1F2E 88% " + app.getString(R.string.click_connect), "FIT-9B40 57% " + app.getString(R.string.disconnect)),
                DeviceChoice.listed());
    }

    @Test
    public void pickedSensorIsRefusedByTheServerAndNotConnected() {
        Radio.nearTheTv();
        Host host = DeviceChoice.reach();
        DeviceChoice.tile(host, 0);
        // Five seconds let the sensor tile's scan and the server's check settle before the list is
        // opened.
        host.run(5000);

        host.press(KEYCODE_DPAD_DOWN);
        host.press(KEYCODE_DPAD_DOWN);
        host.press(KEYCODE_DPAD_CENTER);
        host.run(3500);
        // Neither sensor is connected, so both offer connect and show no battery.
        assertEquals(asList("QiDong-100721 " + app.getString(R.string.click_connect), "QiDongA-3C05 " + app.getString(R.string.click_connect)),
                DeviceChoice.listed());

        // Toasts are counted before the pick, so the wait sees only a new one.
        int toasts = ShadowToast.shownToastCount();
        host.press(KEYCODE_DPAD_CENTER);
        assertTrue(host.runUntil(3000, () -> ShadowToast.shownToastCount() > toasts));
        assertEquals(app.getString(R.string.bluetooth_overdue), ShadowToast.getTextOfLatestToast());
        host.run(3000);
        // After the refusal the sensor service is not running, yet the sensor's name stays saved
        // under BTDeviceName.
        assertFalse(SensorConnectService.running);
        assertEquals("QiDong-100721", prefs().getString("BTDeviceName", ""));
    }

    /** Starts behind the server's check (which refuses every device here): the binding its approval would make. */
    @Test
    public void behindTheCheckTheSensorConnectsAndItsUseIsReported() {
        Radio.nearTheTv();
        Host host = DeviceChoice.reach();
        DeviceChoice.tile(host, 0);
        host.run(5000);
        // Whichever sensor the tile saved; later assertions compare against this name.
        String sensor = prefs().getString("BTDeviceName", "");
        Activity screen = host.current();
        // Binds with BindServiceHelper's sensor connection, the binding the server's approval
        // would make.
        screen.bindService(new Intent(screen, SensorConnectService.class), BindServiceHelper.getInstance().getSensorConnection(),
                Context.BIND_AUTO_CREATE);

        assertTrue(host.runUntil(5000, () -> BindServiceHelper.getInstance().isSensorServiceRunning()));
        // Exactly one use report must reach StubServer, naming the sensor and user 1001.
        assertTrue(host.runUntil(3000, () -> StubServer.deviceUses().size() == 1));
        assertTrue(StubServer.deviceUses().toString().contains("\"blueName\":\"" + sensor + "\""));
        assertTrue(StubServer.deviceUses().toString().contains("\"userId\":\"1001\""));
        // The local BT record table must be empty once the use has been reported.
        assertTrue(host.runUntil(3000, () -> btRecords() == 0));

        host.press(KEYCODE_DPAD_DOWN);
        host.press(KEYCODE_DPAD_DOWN);
        host.press(KEYCODE_DPAD_CENTER);
        host.run(3500);
        // The connected sensor now heads the list with its battery (64%) and the disconnect
        // action.
        assertEquals(sensor + " 64% " + app.getString(R.string.disconnect), DeviceChoice.listed().get(0));
    }

    @Test
    public void savedBandIsLookedForByItsAddressAndConnectedAgain() {
        Radio.nearTheTv();
        // A band saved by name and address before the screen opens.
        prefs().edit().putString("BTBandName", "FIT-9B40").putString("BTBandAddress", "D4:46:00:00:9B:40").apply();
        Host host = DeviceChoice.reach();
        DeviceChoice.tile(host, 3);

        assertTrue(host.runUntil(8000, () -> FITBandConnectService.isConnected));
        // The R5S band is in range too, but its service never starts, so only the saved band is
        // looked for.
        assertFalse(R5SBandConnectService.isServiceRunning);
    }

    /** A refresh while the last pair scan still waits for its time: each scan gives its own result at its own time and stops. */
    @Test
    public void aSecondPairScanEndsAtItsOwnTime() {
        // One R5S band in range; the scanner is used without any screen.
        new Radio().r5sBand("R5S-1F2E", "D4:52:00:00:1F:2E", 88);
        Host host = new Host();
        BluetoothScanner scanner = new BluetoothScanner();
        List<BluetoothDevice> bands = new ArrayList<>();
        // Collects each band reported; the sensor argument is ignored.
        scanner.setPairListener((band, sensor) -> bands.add(band));
        scanner.scanPairDevices(null, null);
        host.run(2000);
        // The second scan starts 2 s after the first, while the first still waits.
        scanner.scanPairDevices(null, null);
        host.run(1500);
        // At 3.5 s after the first call, no scan has reported.
        assertTrue(bands.isEmpty());
        host.run(2000);
        // By 5.5 s exactly one band has come in, and no LE scan callback is left registered.
        assertEquals(1, bands.size());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    private SharedPreferences prefs() {
        // The preferences file named after the package, where the device choice is saved.
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    private int btRecords() {
        SQLiteManager db = new SQLiteManager(app);
        db.open();
        // A null list from getBTRecords counts as 0, and the database is closed before returning.
        int n = db.getBTRecords() == null ? 0 : db.getBTRecords().size();
        db.close();
        return n;
    }
}
