/*
 * Covers the five-player contest lobby. Nearby sensors fill the name slots, players join by QR
 * scan, and Start hands the joined players to Unity. The first test follows one race through the
 * messages sent to Unity, the per-player records GameOver saves, and the automatic restart after
 * LEFT. The second test checks what stops Start and how a slot is freed and refilled. Sensors come
 * from a per-test Radio, and endProcess resets static client state.
 */
package com.quasanor.VRSportTV.fragment;

import static com.quasanor.VRSportTV.fragment.Multi.LEFT;
import static com.quasanor.VRSportTV.fragment.Multi.OK;
import static com.quasanor.VRSportTV.fragment.Single.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.activity.MainActivity;
import com.quasanor.VRSportTV.activity.UnityActivity;
import com.quasanor.VRSportTV.bean.BTDevice;
import com.quasanor.VRSportTV.service.Clients;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import host.Host;
import host.ble.QiDongSensor;
import host.ble.Radio;

/** The five-player contest: sensors held in slots, players joined by the QR code, the race in Unity and each player's record. */
@RunWith(RobolectricTestRunner.class)
public class ContestFragmentTest {

    private final Radio radio = new Radio();

    @After
    public void endProcess() {
        Clients.newProcess();
    }

    @Test
    public void playersJoinByQrRaceInUnityAndEachOnesRecordIsSaved() {
        QiDongSensor first = radio.sensor("QiDongB-100231", "C0:52:00:10:02:31", 80);
        QiDongSensor second = radio.sensor("QiDong-100912", "C0:52:00:10:09:12", 80);
        // A third sensor in range fills slot three but is never given to a player.
        radio.sensor("QiDong-100388", "C0:52:00:10:03:88", 80);
        Host host = Multi.open(Multi.FIVE);
        // Waiting for the third slot to fill means all three sensors were seen.
        assertTrue(host.runUntil(10000, () -> Multi.shown(host) instanceof ContestFragment && !text(host, R.id.tv_bt_name3).isEmpty()));
        // Slots fill in the order the sensors were made.
        assertEquals(Arrays.asList("QiDongB-100231", "QiDong-100912", "QiDong-100388"),
                Arrays.asList(text(host, R.id.tv_bt_name1), text(host, R.id.tv_bt_name2), text(host, R.id.tv_bt_name3)));
        // Each QR scan by user id must be answered with 已登录; two players are enough for Start to
        // show.
        assertTrue(Multi.scan(host, "1001").contains("已登录"));
        assertTrue(Multi.scan(host, "1002").contains("已登录"));
        assertTrue(host.runUntil(3000, () -> Multi.startShown(host)));
        assertEquals("划船达人阿梅", text(host, R.id.tv_nickname2));

        // Index into UnityPlayer's static message list, so Multi.toUnity reads only this race's
        // messages.
        int before = UnityPlayer.getSentMessages().size();
        host.press(OK);
        assertTrue(host.current() instanceof UnityActivity);
        Bundle race = host.current().getIntent().getExtras();
        assertEquals("five", race.getString("type"));
        List<BTDevice> players = race.getParcelableArrayList("btNameList");
        // Only the two joined players race, although three sensors hold slots; the second player
        // gets QiDong-100912.
        assertEquals(2, players.size());
        assertEquals("QiDong-100912", players.get(1).getName());
        List<String> sent = Multi.toUnity(before);
        // The player messages follow the six setup messages, one per player in slot order. Each
        // holds the head image URL, nickname, 0 and sensor name, with < between them.
        assertEquals("Global.InitPlayer(http://www.sportqr.example/vrbicycle/file_usr/user1001.png<骑行者小林<0<QiDongB-100231)", sent.get(6));
        assertEquals("Global.InitPlayer(http://www.sportqr.example/vrbicycle/file_usr/user1002.png<划船达人阿梅<0<QiDong-100912)", sent.get(7));

        // Unity gets each player's speed from the sensor's advertised count; its GameOver saves one record per player.
        first.setPace(20);
        second.setPace(15);
        // Waits up to 60 s until Unity has been told that both sensors moved.
        assertTrue(host.runUntil(60000, () -> Multi.moved(before, "QiDongB-100231") && Multi.moved(before, "QiDong-100912")));
        // The newest records from before GameOver; comparing against them lets the wait below see
        // new records appear for both users.
        JsonObject[] seeded = {Multi.newestRecord("1001"), Multi.newestRecord("1002")};
        ((UnityActivity) host.current()).GameOver("0:00:30");
        assertTrue(host.runUntil(5000, () -> !Multi.newestRecord("1001").equals(seeded[0]) && !Multi.newestRecord("1002").equals(seeded[1])));
        for (String user : new String[]{"1001", "1002"}) {
            JsonObject saved = Multi.newestRecord(user);
            // Each new record must have a positive distance and maximum speed. Its JSON is the
            // failure text.
            assertTrue(saved.toString(), saved.get("cyclingDistance").getAsDouble() > 0 && saved.get("maximumSpeed").getAsDouble() > 0);
        }
        // Once both records are saved, the TV keeps no copy.
        assertTrue(host.runUntil(3000, () -> Single.stored().isEmpty()));

        // Back to the player choice: the same race starts again 2 s later.
        host.press(LEFT);
        // Right after LEFT, and still 1.5 s later, MainActivity shows; by 2.5 s Unity is open
        // again with the same first player.
        assertTrue(host.current() instanceof MainActivity);
        host.run(1500);
        assertTrue(host.current() instanceof MainActivity);
        assertTrue(host.runUntil(1000, () -> host.current() instanceof UnityActivity));
        assertEquals(players.get(0).getName(), ((BTDevice) host.current().getIntent().getExtras().getParcelableArrayList("btNameList").get(0)).getName());
    }

    @Test
    public void startNeedsTwoSensorsAndAnUnseenSensorFreesItsSlot() {
        radio.sensor("QiDongA-3C05", "C0:51:00:00:3C:05", 64);
        // A QiDongC device that is not a sensor; it must never take a slot.
        radio.other("QiDongC-5D11", "C0:43:00:00:5D:11");
        radio.sensor("QiDong-100912", "C0:52:00:10:09:12", 80);
        Host host = Multi.open(Multi.FIVE);
        assertTrue(host.runUntil(10000, () -> Multi.shown(host) instanceof ContestFragment && !text(host, R.id.tv_bt_name1).isEmpty()));
        Multi.scan(host, "1001");
        Multi.scan(host, "1002");
        assertTrue(host.runUntil(3000, () -> Multi.startShown(host)));
        host.press(OK);
        // With 100912 as the only slotted sensor for two players, Start refuses with this toast
        // and the lobby stays.
        assertEquals("蓝牙传感器数量不足", ShadowToast.getTextOfLatestToast());
        assertTrue(Multi.shown(host) instanceof ContestFragment);
        // Neither the QiDongA sensor nor the QiDongC device is shown in a slot.
        assertFalse(host.screen().contains("QiDongA") || host.screen().contains("QiDongC"));

        radio.sensor("QiDongB-100231", "C0:52:00:10:02:31", 80);
        // The new QiDongB sensor takes slot two.
        assertTrue(host.runUntil(3000, () -> "QiDongB-100231".equals(text(host, R.id.tv_bt_name2))));
        // Without the scene file (no storage) start does nothing, and the lobby keeps scanning.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.press(OK);
        // Storage is mounted again straight after the press, so only that one Start meets missing
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(Multi.shown(host) instanceof ContestFragment);
        radio.remove("C0:52:00:10:09:12");
        // Once the radio no longer has 100912, its slot empties only after the lobby has gone
        // without hearing it, hence the 300 s bound.
        assertTrue(host.runUntil(300000, () -> text(host, R.id.tv_bt_name1).isEmpty()));
        radio.sensor("QiDong-100388", "C0:52:00:10:03:88", 80);
        // A newly heard sensor takes the freed first slot.
        assertTrue(host.runUntil(3000, () -> "QiDong-100388".equals(text(host, R.id.tv_bt_name1))));
    }
}
