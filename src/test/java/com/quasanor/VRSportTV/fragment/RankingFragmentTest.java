/*
 * Seeds rides on the stub server for six users, two known ones plus four created through scan
 * requests, then checks the ranking page. It covers today's order and crowns, scrolling to the
 * last row, switching tabs, and a tab change abandoned before its reply that must leave the list
 * alone. Rows are read from bound view holders, so every read first waits on sixRows.
 */
package com.quasanor.VRSportTV.fragment;

import static com.quasanor.VRSportTV.fragment.Single.DOWN;
import static com.quasanor.VRSportTV.fragment.Single.LEFT;
import static com.quasanor.VRSportTV.fragment.Single.RIGHT;
import static com.quasanor.VRSportTV.fragment.Single.UP;
import static com.quasanor.VRSportTV.fragment.Single.get;
import static com.quasanor.VRSportTV.fragment.Single.home;
import static com.quasanor.VRSportTV.fragment.Single.keys;
import static com.quasanor.VRSportTV.fragment.Single.rideToday;
import static com.quasanor.VRSportTV.fragment.Single.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

/** The mileage ranking: today's, this week's and the total, as the server ranks the riders. */
@RunWith(RobolectricTestRunner.class)
public class RankingFragmentTest {

    @Test
    public void rankingShowsTodayWeekAndTotalAndPagesThroughTheRiders() {
        Host host = home();
        // Today 5.5 km and 2.25 km. With the new riders at 1 to 4 km, the order is 5.5, 4, 3,
        // 2.25, 2, 1, which puts the 2.25 km rider at index 3 and user 2001 last at 1.0.
        rideToday("1002", 5.5);
        rideToday("1001", 2.25);
        for (int i = 1; i <= 4; i++) {
            // Four more riders, who signed up by scanning a sign-in code with their phones.
            get("http://www.sportqr.example/vrbicycle/webapp/wechat_code.html?state=none&userId=200" + i);
            rideToday("200" + i, i);
        }
        // DOWN, LEFT, LEFT from home opens the ranking.
        keys(host, DOWN, LEFT, LEFT);
        assertTrue(shown(host) instanceof RankingFragment);
        RecyclerView list = (RecyclerView) shown(host).getView().findViewById(R.id.recyclerView);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        assertTrue(host.runUntil(3000, () -> sixRows(list)));
        assertRow(list, 0, "划船达人阿梅", "5.5km", View.VISIBLE);
        assertRow(list, 3, "骑行者小林", "2.25km", View.INVISIBLE);

        keys(host, UP, RIGHT, DOWN);
        // Waits for the scroll to show the sixth row completely.
        assertTrue(host.runUntil(2000, () -> rows.findLastCompletelyVisibleItemPosition() == 5));
        assertRow(list, 5, "扫码用户2001", "1.0km", View.INVISIBLE);
        keys(host, UP);
        assertTrue(host.runUntil(2000, () -> rows.findFirstCompletelyVisibleItemPosition() == 0));
        keys(host, DOWN, DOWN);
        // Two DOWNs from the top of the list move focus onto the tv_ranking view.
        assertTrue(host.current().getWindow().getDecorView().findFocus().getId() == R.id.tv_ranking);

        keys(host, UP, DOWN);
        assertTrue(host.runUntil(3000, () -> sixRows(list)));
        assertRow(list, 0, "划船达人阿梅", "5.5km", View.VISIBLE);
        keys(host, DOWN);
        assertTrue(host.runUntil(3000, () -> sixRows(list)));
        // The next tab down ranks differently: 157.0 km first, and 8.5 km, which is 5.5 plus the 3
        // seeded earlier, second.
        assertRow(list, 0, "骑行者小林", "157.0km", View.VISIBLE);
        assertRow(list, 1, "划船达人阿梅", "8.5km", View.VISIBLE);
        keys(host, UP);
        assertTrue(host.runUntil(3000, () -> sixRows(list)));
        assertRow(list, 0, "划船达人阿梅", "5.5km", View.VISIBLE);

        // Down to the total and the title label, then up before the total's reply: no second request fills the list.
        for (int key : new int[]{DOWN, DOWN, UP}) {
            // The keys go straight to the activity with no run between them, so all three are
            // handled before the tab's reply arrives.
            host.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        host.run(2000);
        // Still six rows in the 157.0 km order, so the refocus sent no second request that
        // refilled the list.
        assertEquals(6, list.getAdapter().getItemCount());
        assertRow(list, 0, "骑行者小林", "157.0km", View.VISIBLE);
    }

    private static boolean sixRows(RecyclerView list) {
        // Row 0 must also be bound, or findViewHolderForAdapterPosition in assertRow would return
        // null.
        return list.getAdapter().getItemCount() == 6 && !list.hasPendingAdapterUpdates()
                && list.findViewHolderForAdapterPosition(0) != null;
    }

    private static void assertRow(RecyclerView list, int position, String nickname, String mileage, int crown) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(nickname, ((TextView) row.findViewById(R.id.tv_nickname)).getText().toString());
        assertEquals(mileage, ((TextView) row.findViewById(R.id.tv_mileage)).getText().toString());
        // Compares the visibility constants, so a crown hidden as INVISIBLE differs from GONE.
        assertEquals(crown, row.findViewById(R.id.img_crown).getVisibility());
    }
}
