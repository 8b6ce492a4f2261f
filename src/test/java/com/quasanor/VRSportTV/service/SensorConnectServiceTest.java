/*
 * Binds the sensor service with a simulated sensor saved under BTDevice and registers an Inbox
 * with what 7. It then follows the counts sent back: what 3 for the first kind of sensor, what 4
 * for the kind whose name carries an A. Both kinds come after a SensorConnect broadcast with
 * battery and address. Which kind the service expects follows the saved name, as the third test
 * shows by saving a command sensor under the other kind's name. what 8 stops the replies. A
 * missing battery service and a missing device both end in an isConnect false broadcast.
 */
package com.quasanor.VRSportTV.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Messenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import host.ble.QiDongSensor;
import host.ble.Radio;

/**
 * The sensor service as the screens bind it once a sensor is picked (behind the server's check, which refuses every
 * device here): it connects the saved sensor over GATT and passes its decoded counts to the client that set replyTo.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorConnectServiceTest {

    private final Radio radio = new Radio();
    private final Host host = new Host();

    @Before
    public void newProcess() {
        Clients.newProcess();
    }

    /** Leaves the app's static Bluetooth state as a new process has it, for the tests that follow in this JVM. */
    @After
    public void endProcess() {
        Clients.newProcess();
    }

    @Test
    public void xorSensorCountsReachTheClientUntilItLetsGo() throws Exception {
        // The last argument, 76, is the battery level the connect broadcast must carry.
        QiDongSensor sensor = radio.sensor("QiDong-7A21", "C0:51:00:00:7A:21", 76);
        Clients.pick("BTDevice", "QiDong-7A21", "C0:51:00:00:7A:21");
        Messenger service = Clients.bind(host, SensorConnectService.class);
        Clients.Inbox client = new Clients.Inbox();
        // Unlike the band services, which register on -1, here replyTo travels with what 7.
        Clients.send(service, 7, client.messenger);
        sensor.setPace(6);

        // Three what-3 messages mean at least two updates have followed the first.
        assertTrue(host.runUntil(5000, () -> client.count(3) >= 3));
        assertTrue(SensorConnectService.connected);
        Intent connected = Clients.lastBroadcast("SensorConnect");
        assertTrue(connected.getBooleanExtra("isConnect", false));
        assertEquals(76, connected.getIntExtra("battery", -1));
        assertEquals("C0:51:00:00:7A:21", connected.getStringExtra("address"));
        // The sensor's running total, decoded with the key the service wrote: 6 more each tick since the pace was set.
        int total = client.last(3).arg1;
        assertTrue(host.runUntil(5000, () -> client.last(3).arg1 > total));
        // If every tick adds 6, any two totals differ by a multiple of 6: for example, 18 and 30
        // differ by 12.
        assertEquals(0, (client.last(3).arg1 - total) % 6);
        assertTrue(total > 0 && total % 6 == 0);

        // what 8 lets go. After 200 ms for messages in flight, 3000 ms more must bring nothing
        // new.
        Clients.send(service, 8, null);
        host.run(200);
        int count = client.got.size();
        host.run(3000);
        assertEquals(count, client.got.size());
    }

    @Test
    public void commandSensorStepsComeAsWhatFour() throws Exception {
        QiDongSensor sensor = radio.sensor("QiDongA-3C05", "C0:51:00:00:3C:05", 64);
        Clients.pick("BTDevice", "QiDongA-3C05", "C0:51:00:00:3C:05");
        Messenger service = Clients.bind(host, SensorConnectService.class);
        Clients.Inbox client = new Clients.Inbox();
        Clients.send(service, 7, client.messenger);
        // A pace of 1500 comes back unchanged as arg1 of what 4, and this sensor sends no what-3
        // message.
        sensor.setPace(1500);

        assertTrue(host.runUntil(5000, () -> client.count(4) >= 2));
        assertEquals(1500, client.last(4).arg1);
        assertEquals(0, client.count(3));
        assertEquals(64, Clients.lastBroadcast("SensorConnect").getIntExtra("battery", -1));
    }

    @Test
    public void sensorWithoutTheBatteryServiceIsReportedDisconnected() {
        // A command sensor offers only its f8f1 service; saved under an XOR sensor's name, its battery service is looked for.
        radio.sensor("QiDongA-3C05", "C0:51:00:00:3C:05", 64);
        Clients.pick("BTDevice", "QiDong-3C05", "C0:51:00:00:3C:05");
        Clients.bind(host, SensorConnectService.class);

        assertTrue(host.runUntil(5000, () -> Clients.lastBroadcast("SensorConnect") != null));
        assertFalse(Clients.lastBroadcast("SensorConnect").getBooleanExtra("isConnect", true));
    }

    @Test
    public void sensorOutOfRangeIsReportedDisconnected() {
        radio.sensor("QiDong-7A21", "C0:51:00:00:7A:21", 76);
        // The sensor is removed before the bind, so connecting fails; the wait of 8000 ms is
        // longer than in the other tests.
        radio.remove("C0:51:00:00:7A:21");
        Clients.pick("BTDevice", "QiDong-7A21", "C0:51:00:00:7A:21");
        Clients.bind(host, SensorConnectService.class);

        assertTrue(host.runUntil(8000, () -> Clients.lastBroadcast("SensorConnect") != null));
        assertFalse(Clients.lastBroadcast("SensorConnect").getBooleanExtra("isConnect", true));
        assertFalse(SensorConnectService.connected);
    }
}
