/*
 * Checks the R5S band service over the same Messenger protocol, with a simulated R5S band that
 * already holds step totals. Registering with -1 yields a BandConnect broadcast carrying the
 * battery. what 1 sends the stored user profile to the band, what 7 gets a what-11 reply holding a
 * BandStepInfo, 17 and 18 start and stop heart-rate replies, and 2 asks for the battery. what -2
 * unregisters the client. Separate tests cover a battery ask with no link, a stored band left
 * empty, and the band leaving range.
 */
package com.quasanor.VRSportTV.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Messenger;

import com.quasanor.VRSportTV.bean.BandStepInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;
import host.ble.R5SBand;
import host.ble.Radio;

/** The R5S band service, bound as the screens bind it, speaking to its clients over the Messenger protocol. */
@RunWith(RobolectricTestRunner.class)
public class R5SBandConnectServiceTest {

    private final Radio radio = new Radio();
    private final Host host = new Host();
    /**
     * The three numbers passed to setSteps are read back as steps, distance and calories in the
     * BandStepInfo checks.
     */
    private final R5SBand band = radio.r5sBand("R5S-1F2E", "D4:52:00:00:1F:2E", 88).setSteps(3250, 2400, 120);

    @Before
    public void newProcess() {
        Clients.newProcess();
        Clients.pick("BTBand", "R5S-1F2E", "D4:52:00:00:1F:2E");
    }

    /** Leaves the app's static Bluetooth state as a new process has it, for the tests that follow in this JVM. */
    @After
    public void endProcess() {
        Clients.newProcess();
    }

    @Test
    public void clientGetsBatteryStepsAndHeartRateAndSetsUserInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putInt("height", 175).putInt("weight", 68).putString("sex", "2").putString("age", "30").apply();
        Messenger service = Clients.bind(host, R5SBandConnectService.class);
        Clients.Inbox client = new Clients.Inbox();
        Clients.send(service, -1, client.messenger);
        assertTrue(host.runUntil(3000, () -> Clients.lastBroadcast("BandConnect") != null));
        assertTrue(Clients.lastBroadcast("BandConnect").getBooleanExtra("isConnect", false));
        assertEquals(88, Clients.lastBroadcast("BandConnect").getIntExtra("battery", -1));

        Clients.send(service, 1, null);
        assertTrue(host.runUntil(2000, () -> band.userInfo() != null));
        // The band receives 1 where the stored sex is "2", so the service converts that value.
        // Age, height and weight follow in that order unchanged.
        assertArrayEquals(new int[]{1, 30, 175, 68}, band.userInfo());

        Clients.send(service, 7, null);
        assertTrue(host.runUntil(2000, () -> client.last(11) != null));
        BandStepInfo steps = (BandStepInfo) client.last(11).getData().getSerializable("stepInfo");
        assertEquals(3250, steps.getSteps());
        assertEquals(2400, steps.getDistance());
        assertEquals(120, steps.getCalories(), 0);

        band.setHeartRate(72);
        Clients.send(service, 17, null);
        // The heart rate is set before what 17, so the first reply can already carry 72.
        assertTrue(host.runUntil(3000, () -> client.last(17) != null));
        assertEquals(72, client.last(17).arg1);
        Clients.send(service, 18, null);
        host.run(500);
        // The count is taken 500 ms after the stop, so replies already in flight are included;
        // over the next 3000 ms it must not grow.
        int beats = client.count(17);
        host.run(3000);
        assertEquals(beats, client.count(17));

        Clients.send(service, 2, null);
        assertTrue(host.runUntil(2000, () -> client.last(2) != null));
        assertEquals(88, client.last(2).arg1);

        // -2 with the same messenger unregisters the client, so the battery ask that follows must
        // add no message to the inbox.
        Clients.send(service, -2, client.messenger);
        host.run(200);
        int got = client.got.size();
        Clients.send(service, 2, null);
        host.run(2000);
        assertEquals(got, client.got.size());
    }

    /** The band is asked for its battery before its link is up: the ask ends, after its tries, as unknown. */
    @Test
    public void batteryAskedBeforeTheLinkIsUpIsAnsweredUnknown() throws Exception {
        // The band is removed before binding, so its link never comes up.
        radio.remove("D4:52:00:00:1F:2E");
        Messenger service = Clients.bind(host, R5SBandConnectService.class);
        Clients.Inbox client = new Clients.Inbox();
        Clients.send(service, -1, client.messenger);
        Clients.send(service, 2, null);
        // The 30000 ms wait leaves room for the service's retries; arg1 -1 is the unknown battery.
        assertTrue(host.runUntil(30000, () -> client.last(2) != null));
        assertEquals(-1, client.last(2).arg1);
    }

    @Test
    public void bandCommandsWithNoBandStoredAreDropped() throws Exception {
        Clients.pick("BTBand", "", "");
        Messenger service = Clients.bind(host, R5SBandConnectService.class);
        Clients.Inbox client = new Clients.Inbox();
        Clients.send(service, -1, client.messenger);
        Clients.send(service, 2, null);
        // -3 is sent as well, and it too gets no reply.
        Clients.send(service, -3, null);
        host.run(1000);
        assertTrue(client.got.isEmpty());
        assertTrue(R5SBandConnectService.isServiceRunning);
    }

    @Test
    public void bandOutOfRangeIsReportedDisconnected() {
        Clients.bind(host, R5SBandConnectService.class);
        assertTrue(host.runUntil(3000, () -> R5SBandConnectService.isConnected && Clients.lastBroadcast("BandConnect") != null));

        radio.remove("D4:52:00:00:1F:2E");
        assertTrue(host.runUntil(3000, () -> !Clients.lastBroadcast("BandConnect").getBooleanExtra("isConnect", true)));
        assertFalse(R5SBandConnectService.isConnected);
        // The disconnect broadcast still names the band's address.
        assertEquals("D4:52:00:00:1F:2E", Clients.lastBroadcast("BandConnect").getStringExtra("address"));
    }
}
