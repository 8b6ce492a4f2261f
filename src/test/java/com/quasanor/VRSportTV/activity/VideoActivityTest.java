/*
 * Rides one real-video scene with a simulated sensor and checks what the video screen shows and
 * what gets saved. The test seeds another user's 0.1 km for today and opens the day ranking. It
 * pedals until the rider's own distance passes that one, then presses BACK. It then compares the
 * StopSport broadcast, the server's newest record and the ShowGrowth broadcast with one another.
 * The helpers read texts and list rows from the current activity and search Robolectric's recorded
 * broadcasts newest first.
 */
package com.quasanor.VRSportTV.activity;

import static com.quasanor.VRSportTV.activity.Rides.BACK;
import static com.quasanor.VRSportTV.activity.Rides.DOWN;
import static com.quasanor.VRSportTV.activity.Rides.OK;
import static com.quasanor.VRSportTV.activity.Rides.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quasanor.VRSportTV.fragment.Single;
import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.service.Clients;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.ble.QiDongSensor;
import host.ble.Radio;

/** The video ride: the scene plays at the rider's pace, the rankings take in his distance, and BACK saves the ride. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    private final Radio radio = new Radio();

    /** Leaves the app's static Bluetooth state as a new process has it, for the tests that follow in this JVM. */
    @After
    public void endProcess() {
        Clients.newProcess();
    }

    @Test
    public void videoPlaysAtTheRidersPaceHisRowMovesUpTheDayRankingAndBackSavesTheRide() {
        QiDongSensor sensor = radio.sensor("QiDong-7A21", "C0:51:00:00:7A:21", 76);
        Host host = Rides.signedIn();
        // Seeds today's ride of user 1002 at 0.1 km, the only row the ranking has before the rider
        // moves.
        Single.rideToday("1002", 0.1);
        assertTrue(Single.pairSensor(host, "QiDong-7A21", "C0:51:00:00:7A:21"));
        Rides.download(host, DOWN, DOWN, UP, OK); // the real page's centred scene, 海滨公路
        host.press(OK);
        assertTrue(host.current() instanceof VideoActivity);
        assertEquals("00:12", text(host, R.id.tv_time_count));

        host.press(OK); // the left panel: today's ranking, where only 划船达人阿梅 has ridden
        RecyclerView day = (RecyclerView) host.current().findViewById(R.id.recycler_view_left);
        assertTrue(host.runUntil(3000, () -> rows(day).size() == 1));
        assertEquals("划船达人阿梅 0.1km", rows(day).get(0));
        // The rider's own place reads 0 while he has no distance in the ranking.
        assertEquals("0", text(host, R.id.tv_left_ranking));

        sensor.setPace(2);
        // At two counts a second and 5 m a count the rider covers 10 m a second, so passing 0.11
        // km takes about 11 s; the 30 s bound leaves room. The second row appears once his
        // distance is ranked.
        assertTrue(host.runUntil(30000, () -> number(host, R.id.tv_now_mileage) > 0.11 && rows(day).size() == 2));
        // His row now sits first, which pushes the seeded row to index 1.
        assertEquals("划船达人阿梅 0.1km", rows(day).get(1));
        assertTrue(number(host, R.id.tv_now_speed) > 0);
        assertTrue(number(host, R.id.tv_now_consume) > 0);
        assertTrue(((ProgressBar) host.current().findViewById(R.id.progress_bar)).getProgress() > 0);
        // Times are HH:MM:SS strings of equal length, so string order matches time order.
        assertTrue(text(host, R.id.tv_now_time).compareTo("00:00:05") > 0);

        host.press(BACK);
        // BACK sends StopSport at once, before the save is waited for.
        Intent stop = last("StopSport");
        assertEquals("real", stop.getStringExtra("type"));
        assertEquals("101", stop.getStringExtra("vrId"));
        assertEquals("sensor", stop.getStringExtra("sportType"));
        // ShowGrowth together with an empty store shows the upload has finished.
        assertTrue(host.runUntil(3000, () -> last("ShowGrowth") != null && Single.stored().isEmpty()));
        JsonObject saved = Rides.records("1001", 1).get(0).getAsJsonObject();
        assertEquals("海滨公路", saved.get("vrName").getAsString());
        // The server keeps exactly the mileage StopSport carried, with tolerance 0, and ShowGrowth
        // repeats it in the server's own string form.
        assertEquals(Double.parseDouble(stop.getStringExtra("mileage")), saved.get("cyclingDistance").getAsDouble(), 0);
        assertEquals(saved.get("cyclingDistance").getAsString(), last("ShowGrowth").getStringExtra("distance"));
    }

    private static String text(Host host, int id) {
        return ((TextView) host.current().findViewById(id)).getText().toString();
    }

    /** A figure the screen shows, 0 before it shows one. */
    private static double number(Host host, int id) {
        // An empty text counts as 0; any other text that is not a number fails with
        // NumberFormatException.
        return text(host, id).isEmpty() ? 0 : Double.parseDouble(text(host, id));
    }

    /** The ranking's rows as shown: name and distance. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Only the list's attached child views are read, in display order.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_username)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.tv_mileage)).getText());
        }
        return rows;
    }

    /** The last broadcast of …action.&lt;action&gt;, or null. */
    private static Intent last(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Walks back from the end so the newest matching broadcast wins. Returning null lets
        // callers wait for a broadcast to appear.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (("com.quasanor.VRSportTV.action." + action).equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }
}
