/*
 * Opens the sport-record list from the home screen and checks its rows by creating and binding
 * each one through the RecyclerView's own adapter, which reaches rows the screen has not laid out.
 * The first test checks the first page of 20 items, that a month header appears only on a month's
 * first row, and that DOWN presses load further pages until the down arrow hides. The second posts
 * one ride to the stub server before the list opens and checks how its duration is shown.
 */
package com.quasanor.VRSportTV.fragment;

import static com.quasanor.VRSportTV.fragment.Single.DOWN;
import static com.quasanor.VRSportTV.fragment.Single.LEFT;
import static com.quasanor.VRSportTV.fragment.Single.OK;
import static com.quasanor.VRSportTV.fragment.Single.RIGHT;
import static com.quasanor.VRSportTV.fragment.Single.UP;
import static com.quasanor.VRSportTV.fragment.Single.home;
import static com.quasanor.VRSportTV.fragment.Single.keys;
import static com.quasanor.VRSportTV.fragment.Single.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

/** The sport records: the user's rides from the server, a page at a time, under a header per month. */
@RunWith(RobolectricTestRunner.class)
public class SportRecordFragmentTest {

    @Test
    public void recordsComeAPageAtATimeUnderMonthHeadersUntilAnEmptyPage() {
        Host host = home();
        // DOWN, LEFT, UP, RIGHT from home lands on the records icon, which OK opens.
        keys(host, DOWN, LEFT, UP, RIGHT, OK);
        assertTrue(shown(host) instanceof SportRecordFragment);
        RecyclerView list = (RecyclerView) shown(host).getView().findViewById(R.id.recyclerView);
        View arrow = shown(host).getView().findViewById(R.id.img_down_arrow);
        // 20 items make the first page.
        assertTrue(host.runUntil(3000, () -> list.getAdapter().getItemCount() == 20));
        // Row 0 is the newest ride and carries its month; row 1 falls in the same month and so has
        // no header.
        assertRow(list, 0, "5月", "13日", "00:20:00", "4.0", "12.0km/h", "88.0");
        assertRow(list, 1, null, "12日", "00:25:00", "4.75", "11.4km/h", "104.0");
        assertRow(list, 13, "4月", "29日", "00:30:00", "7.75", "15.5km/h", "170.0");

        // DOWN is pressed until the arrow hides, at most 15 times, so an arrow that never hides
        // ends the loop and the assert below fails.
        for (int i = 0; i < 15 && arrow.getVisibility() == View.VISIBLE; i++) {
            keys(host, DOWN);
        }
        assertEquals(View.INVISIBLE, arrow.getVisibility());
        // The second page adds 5 items, 25 in all, and the arrow is hidden after it.
        assertEquals(25, list.getAdapter().getItemCount());
        assertRow(list, 24, null, "18日", "00:35:00", "5.5", "9.4km/h", "121.0");
    }

    @Test
    public void aRideWhoseEndSecondsAreBelowItsStartSecondsShowsItsTime() {
        Host host = home();
        // 09:05:30 to 10:05:15
        Single.get("http://www.vrcycle-server.example/vrbicycle/app!saveOnceRecord.action?app=api&action=saveOnceRecord&userId=1001"
                + "&type=2d&sportType=1&aveSpeed=3&consumptionCalories=10&cyclingDistance=1&maximumSpeed=4&time=3585000&endDate=2024-05-14+10%3A05%3A15");
        keys(host, DOWN, LEFT, UP, RIGHT, OK);
        RecyclerView list = (RecyclerView) shown(host).getView().findViewById(R.id.recyclerView);
        assertTrue(host.runUntil(3000, () -> list.getAdapter().getItemCount() == 20));
        // 3585000 ms is 3585 s, or 59 min 45 s, so 00:59:45, though the end's 15 seconds are below
        // the start's 30; distance 1 shows as 1.0 and speed 3 as 3.0km/h.
        assertRow(list, 0, "5月", "14日", "00:59:45", "1.0", "3.0km/h", "10.0");
    }

    /** A row as the list's adapter makes and fills it; month null for a row without a header. */
    private static void assertRow(RecyclerView list, int position, String month, String day, String time, String km,
            String speed, String calories) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A new holder of the position's own view type, so header rows and plain rows each get
        // their layout.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        View row = holder.itemView;
        assertEquals(month, month == null ? null : ((TextView) row.findViewById(R.id.tv_month)).getText().toString());
        // A row without a header has no tv_month view at all, not an empty one.
        assertEquals(month == null, row.findViewById(R.id.tv_month) == null);
        assertEquals(day, ((TextView) row.findViewById(R.id.tv_date)).getText().toString());
        assertEquals(time, ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
        assertEquals(km, ((TextView) row.findViewById(R.id.tv_distance)).getText().toString());
        assertEquals(speed, ((TextView) row.findViewById(R.id.tv_speed)).getText().toString());
        assertEquals(calories, ((TextView) row.findViewById(R.id.tv_consume)).getText().toString());
    }
}
