/*
 * The first test rides a downloaded scene in Unity end to end. A simulated sensor is paired, and
 * the messages UnityActivity sends Unity are checked in order. GameOver and BackToAndroid are then
 * called as Unity would call them, and the saved record and the return screen are checked. The
 * second test builds the activity alone from a five-player intent and checks the summary broadcast
 * for a player with no sensor data. Each test owns its Radio, and endProcess resets the static
 * client state after it.
 */
package com.quasanor.VRSportTV.activity;

import static com.quasanor.VRSportTV.activity.Rides.DOWN;
import static com.quasanor.VRSportTV.activity.Rides.OK;
import static com.quasanor.VRSportTV.activity.Rides.RIGHT;
import static com.quasanor.VRSportTV.activity.Rides.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.quasanor.VRSportTV.bean.BTDevice;
import com.quasanor.VRSportTV.fragment.Single;
import com.quasanor.VRSportTV.fragment.RouteIntroduceFragment;
import com.quasanor.VRSportTV.service.Clients;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import host.Host;
import host.ble.QiDongSensor;
import host.ble.Radio;

/** The VR ride: Unity is set up for one rider and fed the sensor's pace; its GameOver saves the ride and BackToAndroid returns. */
@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {

    /**
     * One simulated radio per test instance; sensors made from it advertise to the app.
     */
    private final Radio radio = new Radio();

    /** Leaves the app's static Bluetooth state as a new process has it, for the tests that follow in this JVM. */
    @After
    public void endProcess() {
        Clients.newProcess();
    }

    @Test
    public void unityGetsTheRideAndTheSensorsPaceAndItsGameOverSavesTheRide() {
        QiDongSensor sensor = radio.sensor("QiDong-7A21", "C0:51:00:00:7A:21", 76);
        Host host = Rides.signedIn();
        assertTrue(Single.pairSensor(host, "QiDong-7A21", "C0:51:00:00:7A:21"));
        // UnityPlayer's sent-message list is static and keeps growing across tests, so only the
        // messages from this index on belong to this ride.
        int before = UnityPlayer.getSentMessages().size();
        Rides.download(host, DOWN, DOWN, RIGHT, UP, OK); // the virtual page's centred scene, 湖畔骑行
        // OK on 立即开始 opens the ride.
        host.press(OK);
        assertTrue(host.current() instanceof UnityActivity);
        sensor.setPace(3);
        // Ten seconds at three counts a second lets several speed and calorie updates reach Unity.
        host.run(10000);

        // The first eight messages must arrive in this fixed order: device, game type, entry type,
        // race type, map, config file path, player, then the ready flag.
        List<String> sent = UnityPlayer.getSentMessages().subList(before, UnityPlayer.getSentMessages().size());
        assertEquals("Global.InitDevice(TV)", sent.get(0));
        assertEquals("Global.InitGameType(Race)", sent.get(1));
        assertEquals("Global.InitEnterType(None)", sent.get(2));
        assertEquals("Global.InitRaceType(Riding)", sent.get(3));
        // The map message carries scene id 18, the zip path under vrScene/unity3D and the scene
        // name, with @ between them. The message itself is the failure text.
        assertTrue(sent.get(4), sent.get(4).matches("Global\\.InitMap\\(18@file://.*/vrScene/unity3D/vrscn018_map3d01\\.zip@.*@湖畔骑行@.*\\)"));
        assertTrue(sent.get(5).matches("Global\\.InitGlobalConfigFilePath\\(file://.*/configureTV\\.txt\\)"));
        assertTrue(sent.get(6).matches("Global\\.InitPlayer\\(.*<骑行者小林<0<QiDong\\)"));
        assertEquals("Global.StarReadyConfig(true)", sent.get(7));
        // Three counts a second, 5 metres each on a bike: Unity shows it as 30; calories grow with it.
        assertTrue(sent.contains("Global.UpdatePlayerRidingSpeed(QiDong<30.0)"));
        String last = sent.get(sent.size() - 1);
        // The newest message must be a calorie update whose value is not 0.00, so calories had
        // grown by the time the ride stopped.
        assertTrue(last, last.matches("Global\\.UpdateWatchCalorie\\((?!0\\.00\\)).*\\)"));

        ((UnityActivity) host.current()).GameOver("0:00:30");
        // The upload runs after GameOver returns, so the test polls until the server's newest
        // record is scene 18.
        assertTrue(host.runUntil(3000, () -> Rides.records("1001", 1).get(0).getAsJsonObject().get("vrId").getAsInt() == 18));
        JsonObject saved = Rides.records("1001", 1).get(0).getAsJsonObject();
        assertEquals("湖畔骑行", saved.get("vrName").getAsString());
        assertTrue(saved.get("cyclingDistance").getAsDouble() > 0);
        // Single.stored() must empty too, so the TV keeps nothing of the ride once the server has
        // it.
        assertTrue(host.runUntil(3000, () -> Single.stored().isEmpty()));
        ((UnityActivity) host.current()).BackToAndroid();
        host.run(500);
        assertTrue(host.current() instanceof MainActivity);
        // BackToAndroid must land on MainActivity with RouteIntroduceFragment shown.
        assertTrue(((MainActivity) host.current()).getCurrentFragment() instanceof RouteIntroduceFragment);
    }

    @Test
    public void fivePlayerGameOverSumsUpAPlayerWhoseSensorWasNeverHeardAsNotHavingRidden() {
        // The intent carries parallel lists of device names, nicknames and head image paths,
        // matched by position; empty head paths are enough here.
        Intent five = new Intent(RuntimeEnvironment.getApplication(), UnityActivity.class).putExtra("type", "five")
                .putParcelableArrayListExtra("btNameList", new ArrayList<>(Arrays.asList(new BTDevice("QiDongB-100231"), new BTDevice("QiDong-100912"))))
                .putStringArrayListExtra("nicknameList", new ArrayList<>(Arrays.asList("骑行者小林", "划船达人阿梅")))
                .putStringArrayListExtra("headPathList", new ArrayList<>(Arrays.asList("", "")));
        // setup runs the activity through its start-up. GameOver is called at once, before any
        // sensor has advertised.
        Robolectric.buildActivity(UnityActivity.class, five).setup().get().GameOver("0:00:30");

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The summary must be the newest broadcast, so nothing may be sent after it.
        Intent summary = sent.get(sent.size() - 1);
        assertEquals("com.quasanor.VRSportTV.action.FiveStopSport", summary.getAction());
        // Both maps are keyed by sensor name and hold strings. A player whose sensor was never
        // heard sums up as "0.0" for distance and consumption, rather than being left out.
        assertEquals("0.0", ((Map<?, ?>) summary.getSerializableExtra("mileageMap")).get("QiDong-100912"));
        assertEquals("0.0", ((Map<?, ?>) summary.getSerializableExtra("consumeMap")).get("QiDong-100912"));
    }
}
