/*
 * Two Robolectric tests driven through Host, the Bluetooth Radio and StubServer. The first rides a
 * scene offline and checks the record kept in SQLite. It then adds two race rides and a device
 * use, restores the network, and waits for the sync to upload what the server accepts and remove
 * it locally. The second checks that the sign-in screen needs two BACK presses to close and leaves
 * volume keys to the system.
 */
package com.quasanor.VRSportTV.activity;

import static com.quasanor.VRSportTV.activity.Rides.BACK;
import static com.quasanor.VRSportTV.activity.Rides.DOWN;
import static com.quasanor.VRSportTV.activity.Rides.OK;
import static com.quasanor.VRSportTV.activity.Rides.RIGHT;
import static com.quasanor.VRSportTV.activity.Rides.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;

import com.google.gson.JsonArray;
import com.quasanor.VRSportTV.fragment.LoginFragment;
import com.quasanor.VRSportTV.fragment.Multi;
import com.quasanor.VRSportTV.fragment.Single;
import com.quasanor.VRSportTV.bean.DeviceInfo;
import com.quasanor.VRSportTV.bean.SportRecordItem;
import com.quasanor.VRSportTV.service.Clients;
import com.quasanor.VRSportTV.util.SQLiteManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.Host;
import host.ble.Radio;
import server.StubServer;

/** Saving and syncing: a workout ended offline is kept on the TV, and everything kept goes to the server once the network is back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Radio radio = new Radio();
    private final Context app = RuntimeEnvironment.getApplication();

    /** Leaves the app's static Bluetooth state as a new process has it, for the tests that follow in this JVM. */
    @After
    public void endProcess() {
        Clients.newProcess();
    }

    @Test
    public void aRideEndedOfflineIsKeptAndUploadedWithTheOtherKeptRecordsWhenTheNetworkReturns() {
        // Registers the sensor whose name and address the kept record must carry.
        radio.sensor("QiDong-7A21", "C0:51:00:00:7A:21", 76).setPace(3);
        Host host = Rides.signedIn();
        assertTrue(Single.pairSensor(host, "QiDong-7A21", "C0:51:00:00:7A:21"));
        Rides.download(host, DOWN, DOWN, RIGHT, UP, OK); // the virtual page's centred scene, 湖畔骑行
        // The server count is taken before riding, so later checks measure only what this test
        // adds.
        int onServer = Rides.records("1001", 100).size();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Clearing the active network takes the app offline; the original NetworkInfo is kept to
        // restore later.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        host.press(OK);
        host.run(10000);
        ((UnityActivity) host.current()).GameOver("0:00:40");
        ((UnityActivity) host.current()).BackToAndroid();
        host.run(1000);
        // The ride ended with "0:00:40" is kept as exactly one local record, with time 40000, the
        // scene's vrId and the signed-in user.
        assertEquals(1, Single.stored().size());
        SportRecordItem ride = Single.stored().get(0);
        assertTrue(ride.getDate(), ride.getDate().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(40000, ride.getTime());
        assertEquals("vr", ride.getType());
        assertEquals("18", ride.getVrId());
        assertTrue(ride.getMaxSpeed(), ride.getMaxSpeed().matches("\\d+\\.\\d"));
        assertEquals("1001", ride.getUserId());
        assertEquals("QiDong-7A21", ride.getDeviceName());
        assertEquals("C0:51:00:00:7A:21", ride.getDeviceAddress());
        assertEquals("1", ride.getSportType());
        // An unchanged server count shows nothing was uploaded while offline.
        assertEquals(onServer, Rides.records("1001", 100).size());

        // What other screens keep offline: a race ride without a scene, a device use, and a ride of a user the server does not know.
        keep(race("1001", "2024-06-01 09:00:00"), race("9999", "2024-06-02 09:00:00"));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The broadcast tells the app that connectivity changed, which is what starts the sync.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // The sync counts as done once one ride is left and no device use remains.
        assertTrue(host.runUntil(5000, () -> Single.stored().size() == 1 && devices() == 0));
        // The ride of user 9999 is the one left, since the server does not know that user.
        assertEquals("9999", Single.stored().get(0).getUserId());
        JsonArray saved = Rides.records("1001", 100);
        // Two new server records: the scene ride and the race ride of user 1001.
        assertEquals(onServer + 2, saved.size());
        assertEquals(18, saved.get(0).getAsJsonObject().get("vrId").getAsInt());
        // The race ride went by request 42: it is there, ending on 2024-06-01 09:00.
        assertTrue(saved.toString().contains("\"endDate\":{\"date\":1,\"day\":6,\"hours\":9,\"minutes\":0,\"month\":5,"));
        // The device use kept offline reaches the server with the sensor's address as blueMac.
        assertTrue(StubServer.deviceUses().toString().contains("\"blueMac\":\"C0:51:00:00:7A:21\""));
    }

    @Test
    public void backOnTheSignInScreenClosesTheAppOnlyWhenPressedTwiceAndVolumeGoesOnToTheSystem() {
        Host host = Multi.open(0);
        MainActivity main = (MainActivity) host.current();
        assertTrue(main.getCurrentFragment() instanceof LoginFragment);
        // false means MainActivity did not consume the volume key, which leaves it to the system.
        assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        host.press(BACK);
        assertFalse(main.isFinishing());
        // The first BACK only shows a toast asking for one more press.
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        host.press(BACK);
        assertTrue(main.isFinishing());
    }

    /** A race ride as the race screen stores it, tags vr and no scene. */
    private static SportRecordItem race(String userId, String end) {
        SportRecordItem config = new SportRecordItem();
        config.setTime(600000);
        config.setAveSpeed("12.0");
        config.setConsume("30.0");
        config.setMileage("2.0");
        config.setMaxSpeed("20.0");
        config.setUserId(userId);
        config.setDate(end);
        config.setDeviceName("QiDong-7A21");
        config.setDeviceAddress("C0:51:00:00:7A:21");
        config.setLongitude("");
        config.setLatitude("");
        config.setSportType("1");
        config.setType("vr");
        // An empty vrId marks a ride without a scene.
        config.setVrId("");
        return config;
    }

    /** Stores the rides, and the device use the connect screen stores when a sensor connects offline. */
    private void keep(SportRecordItem... rides) {
        SQLiteManager db = new SQLiteManager(app);
        db.open();
        for (SportRecordItem ride : rides) {
            db.insertSportRecord(ride);
        }
        // One device use for user 1001, which the sync must upload and then remove.
        DeviceInfo use = new DeviceInfo();
        use.setName("QiDong-7A21");
        use.setAddress("C0:51:00:00:7A:21");
        use.setUserId("1001");
        use.setTimeStamp("1717203600000");
        db.insertBTRecord(use);
        db.close();
    }

    private int devices() {
        SQLiteManager db = new SQLiteManager(app);
        db.open();
        // A null result from getBTRecords counts as no records.
        int n = db.getBTRecords() == null ? 0 : db.getBTRecords().size();
        db.close();
        return n;
    }
}
