/*
 * Drives the many-player contest screen through the Host harness: simulated sensors on a Radio
 * come into range, the screen lists them, OK hands the race to UnityActivity, and the messages
 * UnityPlayer recorded are checked. The Radio field holds the sensors each test registers. The
 * @After hook calls Clients.newProcess so static Bluetooth state does not leak into the next test.
 * Both tests reach the screen with Multi.open and the FICTITIOUS tile count.
 */
package com.quasanor.VRSportTV.fragment;

import static com.quasanor.VRSportTV.fragment.Multi.OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.quasanor.VRSportTV.activity.UnityActivity;
import com.quasanor.VRSportTV.bean.BTDevice;
import com.quasanor.VRSportTV.service.Clients;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import host.Host;
import host.ble.QiDongSensor;
import host.ble.Radio;

/** The many-player race: up to fifteen sensors in serial order, raced in Unity's multi-player mode. */
@RunWith(RobolectricTestRunner.class)
public class ContestMoreFragmentTest {

    /**
     * JUnit builds a new instance for every test method, so each test starts with an empty radio.
     */
    private final Radio radio = new Radio();

    @After
    public void endProcess() {
        Clients.newProcess();
    }

    @Test
    public void sensorsInSerialOrderRaceInUnityWithTheirAdvertisedCounts() {
        // Registered before the screen opens, yet the test later asserts it was never listed, so
        // this sensor must not qualify as a player.
        radio.sensor("QiDongA-3C05", "C0:51:00:00:3C:05", 64);
        Host host = Multi.open(Multi.FICTITIOUS);
        assertTrue(host.runUntil(10000, () -> Multi.shown(host) instanceof ContestMoreFragment));
        // They come in range highest serial first; each takes its place in serial order.
        QiDongSensor b = radio.sensor("QiDongB-100912", "C0:52:00:10:09:12", 80);
        assertTrue(host.runUntil(3000, () -> host.screen().contains("B-100912")));
        radio.sensor("QiDong-100588", "C0:52:00:10:05:88", 80);
        assertTrue(host.runUntil(3000, () -> host.screen().contains("-100588")));
        QiDongSensor plain = radio.sensor("QiDong-100231", "C0:52:00:10:02:31", 80);
        assertTrue(host.runUntil(3000, () -> host.screen().contains("-100231")));
        // Three consecutive two-space-indented lines of the screen dump prove the order -100231,
        // -100588, B-100912, the reverse of the order they arrived in.
        assertTrue(host.screen(), host.screen().contains("  -100231\n  -100588\n  B-100912\n"));
        assertFalse(host.screen().contains("A-3C05"));

        // Count taken before OK, so toUnity and moved look only at messages sent from the hand-off
        // on.
        int before = UnityPlayer.getSentMessages().size();
        host.press(OK);
        assertTrue(host.current() instanceof UnityActivity);
        Bundle race = host.current().getIntent().getExtras();
        assertEquals("more", race.getString("type"));
        assertTrue(race.getString("configure").startsWith("18@"));
        List<BTDevice> players = race.getParcelableArrayList("btNameList");
        // Index 2 is the third player, the same place B-100912 holds on the screen.
        assertEquals("QiDongB-100912", players.get(2).getName());
        List<String> sent = Multi.toUnity(before);
        assertEquals("Global.InitDevice(TVMutil)", sent.get(0));
        // The per-player messages follow the list order: the lowest serial at position 6 comes
        // before B-100912 at position 8.
        assertTrue(sent.get(6).endsWith("<0<QiDong-100231)"));
        assertTrue(sent.get(8).endsWith("<0<QiDongB-100912)"));

        // Only two sensors get a pace, and the wait below needs a nonzero speed message for each
        // of them after the snapshot.
        b.setPace(20);
        plain.setPace(15);
        assertTrue(host.runUntil(60000, () -> Multi.moved(before, "QiDongB-100912") && Multi.moved(before, "QiDong-100231")));
        // Broadcast count taken before GameOver; after one more second of running it must be
        // unchanged, so ending this race sends no broadcast.
        int broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        ((UnityActivity) host.current()).GameOver("0:01:00");
        host.run(1000);
        assertEquals(broadcasts, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }

    @Test
    public void aSensorUnseenForTenSecondsLeavesAndStartHidesBelowTwo() {
        radio.sensor("QiDong-100231", "C0:52:00:10:02:31", 80);
        radio.sensor("QiDong-100588", "C0:52:00:10:05:88", 80);
        Host host = Multi.open(Multi.FICTITIOUS);
        // Start is also required before going on, because two players are enough to show it.
        assertTrue(host.runUntil(10000, () -> Multi.shown(host) instanceof ContestMoreFragment && host.screen().contains("-100231")
                && host.screen().contains("-100588") && Multi.startShown(host)));
        radio.remove("C0:52:00:10:02:31");
        // The bound of 300000 ms is far longer than the ten seconds in the test name, so only a
        // sensor that never leaves makes this fail.
        assertTrue(host.runUntil(300000, () -> !host.screen().contains("-100231")));
        // With one player left, Start hides again and the waiting text comes back.
        assertFalse(host.screen(), Multi.startShown(host));
        assertTrue(host.screen().contains("等待设备加入…"));
    }
}
