/*
 * Drives the FIT band service through the Messenger protocol, with a simulated band on a simulated
 * radio. A test picks the band, binds the service and registers an Inbox with what -1. It then
 * checks the BandConnect broadcast and the replies to the command codes: 7 for steps, 17 and 18
 * for heart rate, and 2 for battery. The static connection flags are reset both before and after
 * each test, so no state leaks into the next test in the JVM.
 */
package com.quasanor.VRSportTV.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Messenger;

import com.caltenex.ble.conn.Device;
import com.quasanor.VRSportTV.bean.BandStepInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import host.ble.Radio;

/** The FIT band service, bound as the screens bind it: the same Messenger protocol, fed by the FIT band SDK's listeners. */
@RunWith(RobolectricTestRunner.class)
public class FITBandConnectServiceTest {

    private final Radio radio = new Radio();
    private final Host host = new Host();
    /**
     * The last argument, 57, is the battery level that the broadcast and the what-2 reply must
     * both carry.
     */
    private final Device band = radio.fitBand("FIT-9B40", "D4:46:00:00:9B:40", 57);

    @Before
    public void newProcess() {
        Clients.newProcess();
        Clients.pick("BTBand", "FIT-9B40", "D4:46:00:00:9B:40");
    }

    /** Leaves the app's static Bluetooth state as a new process has it, for the tests that follow in this JVM. */
    @After
    public void endProcess() {
        Clients.newProcess();
    }

    @Test
    public void clientGetsBatteryStepsAndHeartRate() throws Exception {
        band.setSteps(1800, 1300, 70);
        Messenger service = Clients.bind(host, FITBandConnectService.class);
        Clients.Inbox client = new Clients.Inbox();
        // what -1 with replyTo registers the client; the later commands send a null replyTo, and
        // their replies still reach this inbox.
        Clients.send(service, -1, client.messenger);
        assertTrue(host.runUntil(3000, () -> Clients.lastBroadcast("BandConnect") != null));
        assertTrue(Clients.lastBroadcast("BandConnect").getBooleanExtra("isConnect", false));
        assertEquals(57, Clients.lastBroadcast("BandConnect").getIntExtra("battery", -1));

        Clients.send(service, 7, null);
        assertTrue(host.runUntil(2000, () -> client.last(11) != null));
        BandStepInfo steps = (BandStepInfo) client.last(11).getData().getSerializable("stepInfo");
        assertEquals(1800, steps.getSteps());
        assertEquals(1300, steps.getDistance());
        assertEquals(70, steps.getCalories(), 0);

        Clients.send(service, 17, null);
        // Running 200 ms lets the heart-rate request take effect before the band reports.
        host.run(200);
        // The band reports -106 and the client gets 150, which is -106 read as an unsigned byte
        // (256 - 106 = 150).
        band.setHeartRate(-106);
        assertTrue(host.runUntil(2000, () -> client.last(17) != null));
        assertEquals(150, client.last(17).arg1);
        // After what 18, a new reading of 90 must not bring a second what-17 reply, so the count
        // stays at one.
        Clients.send(service, 18, null);
        host.run(200);
        band.setHeartRate(90);
        host.run(1000);
        assertEquals(1, client.count(17));

        Clients.send(service, 2, null);
        assertTrue(host.runUntil(2000, () -> client.last(2) != null));
        assertEquals(57, client.last(2).arg1);
    }

    @Test
    public void bandCommandsWithNoBandStoredAreDropped() throws Exception {
        // An empty name and address leave no band stored.
        Clients.pick("BTBand", "", "");
        Messenger service = Clients.bind(host, FITBandConnectService.class);
        Clients.Inbox client = new Clients.Inbox();
        Clients.send(service, -1, client.messenger);
        Clients.send(service, 2, null);
        Clients.send(service, 17, null);
        host.run(1000);
        // Neither the battery ask nor the heart-rate ask gets a reply, yet the service keeps
        // running.
        assertTrue(client.got.isEmpty());
        assertTrue(FITBandConnectService.isServiceRunning);
    }

    @Test
    public void bandOutOfRangeIsReportedDisconnected() {
        Clients.bind(host, FITBandConnectService.class);
        // Waits for both the flag and a broadcast, so there is a connected broadcast for the
        // disconnect to replace.
        assertTrue(host.runUntil(3000, () -> FITBandConnectService.isConnected && Clients.lastBroadcast("BandConnect") != null));

        // Removing the band from the radio drops the link; the service must then broadcast
        // isConnect false and clear its static flag.
        radio.remove("D4:46:00:00:9B:40");
        assertTrue(host.runUntil(3000, () -> !Clients.lastBroadcast("BandConnect").getBooleanExtra("isConnect", true)));
        assertFalse(FITBandConnectService.isConnected);
    }
}
