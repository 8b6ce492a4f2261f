/*
 * Covers the mode select screen after launch: the update offer's contents and accepting it, the
 * level rule that decides whether the offer shows, D-pad focus across the four tiles, and the
 * five-player tile. One test swaps the server seed through the server.seed system property. The
 * @After hook clears that property and resets StubServer, so later tests see the default seed
 * again.
 */
package com.quasanor.VRSportTV.fragment;

import static com.quasanor.VRSportTV.fragment.Single.BACK;
import static com.quasanor.VRSportTV.fragment.Single.LEFT;
import static com.quasanor.VRSportTV.fragment.Single.OK;
import static com.quasanor.VRSportTV.fragment.Single.RIGHT;
import static com.quasanor.VRSportTV.fragment.Single.dialog;
import static com.quasanor.VRSportTV.fragment.Single.open;
import static com.quasanor.VRSportTV.fragment.Single.prefs;
import static com.quasanor.VRSportTV.fragment.Single.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.httpbean.AppVersionInfo;
import com.quasanor.VRSportTV.service.UpdateAppService;
import com.quasanor.VRSportTV.util.BluetoothHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import host.Host;
import server.StubServer;

/** The mode select: the first screen after the guide, its update offer and its four tiles. */
@RunWith(RobolectricTestRunner.class)
public class ModeSelectFragmentTest {

    @After
    public void seedAgain() {
        // The property is cleared before the reset, so the reset reloads the default seed.
        System.clearProperty("server.seed");
        StubServer.reset();
    }

    @Test
    public void modeSelectComesFirstOffersTheUpdateAndSingleOpensLogin() {
        Host host = open();
        assertTrue(shown(host) instanceof ModeSelectFragment);
        assertTrue(host.runUntil(3000, () -> dialog() != null));
        // The installed and offered versions as the seeded server reports them.
        assertEquals("1.0", ((TextView) dialog().findViewById(R.id.tv_current_version)).getText().toString());
        assertEquals("1.1", ((TextView) dialog().findViewById(R.id.tv_newest_version)).getText().toString());
        assertEquals("3.蓝牙连接更快", ((TextView) dialog().findViewById(R.id.tv_text3)).getText().toString());

        // Accepting closes the dialog, stores the offered level as ignoreLevel and records an
        // UpdateAppService start as the newest entry in startedServices.
        host.press(OK);
        assertNull(dialog());
        assertEquals(2, prefs().getInt("ignoreLevel", 0));
        Intent update = host.startedServices.get(host.startedServices.size() - 1);
        assertEquals(UpdateAppService.class.getName(), update.getComponent().getClassName());
        assertEquals("1.1", ((AppVersionInfo) update.getParcelableExtra("appVersionInfo")).getRecommendVersionNumber());

        // Focus order as RIGHT is pressed from the starting focus. One LEFT from the last tile
        // goes back to the fictitious tile.
        int[] tiles = {R.id.img_five_select, R.id.img_real_select, R.id.img_fictitious_select, R.id.img_single_select};
        for (int tile : tiles) {
            host.press(RIGHT);
            assertEquals(tile, focus(host));
        }
        host.press(LEFT);
        assertEquals(R.id.img_fictitious_select, focus(host));
        // RIGHT returns to the single tile, and OK on it opens login.
        host.press(RIGHT);
        host.press(OK);
        assertTrue(shown(host) instanceof LoginFragment);
    }

    @Test
    public void updateIsOfferedOnlyAboveTheInstalledAndTheIgnoredLevel() throws IOException {
        Path seed = Files.createTempFile("seed", ".json");
        String text = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
        // The replace only changes something if the seed file has exactly this spacing. Otherwise
        // the level stays 2, and the offer appears.
        Files.write(seed, text.replace("\"recommendVersionLevel\": 2", "\"recommendVersionLevel\": 1").getBytes(StandardCharsets.UTF_8));
        System.setProperty("server.seed", seed.toString());
        Host host = open();
        // A fixed run rather than a wait, because the expected outcome is that no dialog ever
        // shows.
        host.run(3000);
        assertNull(dialog());
        // A level-1 offer is not shown, yet its level is still stored as ignoreLevel.
        assertEquals(1, prefs().getInt("ignoreLevel", 0));

        System.clearProperty("server.seed");
        StubServer.reset();
        // The default seed offers level 2 again, but ignoreLevel is already 2, so the offer must
        // stay hidden.
        prefs().edit().putInt("ignoreLevel", 2).apply();
        // Finishing and launching again restarts the activity, so the update check runs a second
        // time.
        host.current().finish();
        host.run(100);
        host.launch();
        assertTrue(host.runUntil(5000, () -> shown(host) instanceof ModeSelectFragment));
        host.run(3000);
        assertNull(dialog());
    }

    private static int focus(Host host) {
        // Throws NullPointerException if no view has focus.
        return host.current().getWindow().getDecorView().findFocus().getId();
    }

    @Test
    public void sceneLookupsOnSuccessLetFiveOpenItsScreen() {
        // Bluetooth is enabled before launch, since the five-player screen is reached only with it
        // on.
        BluetoothHelper.enable();
        Host host = open();
        host.runUntil(3000, () -> dialog() != null);
        // BACK closes the update offer, and one RIGHT reaches the five-player tile.
        host.press(BACK);
        host.press(RIGHT);
        host.press(OK);
        // Once its scene is on disk and with Bluetooth on, the five-player screen opens.
        assertTrue(host.runUntil(5000, () -> shown(host) instanceof ContestFragment));
        assertTrue(host.handedOut.isEmpty());
    }
}
