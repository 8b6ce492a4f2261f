/*
 * Opens the real-scene grid through the Multi helper and checks which riding scenes it lists, how
 * OK first downloads a scene and then opens ContestMoreFragment, and how focus moves down the
 * grid. endProcess clears the seed property, resets the stub server and calls Clients.newProcess
 * after each test, so no static client state reaches the next one. Focus is read back through the
 * name label of whatever view holds it, and the second test builds its own seed with Gson to get a
 * third row.
 */
package com.quasanor.VRSportTV.fragment;

import static com.quasanor.VRSportTV.fragment.Multi.DOWN;
import static com.quasanor.VRSportTV.fragment.Multi.OK;
import static com.quasanor.VRSportTV.fragment.Multi.RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.bean.VrScene;
import com.quasanor.VRSportTV.service.Clients;
import com.quasanor.VRSportTV.util.FileUtil;
import com.solrolin.framework.BaseFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import host.Host;
import host.ble.Radio;
import server.StubServer;

/** The real-scene pick: the riding video scenes in a grid, downloaded on OK, and a downloaded one opens the many-player race. */
@RunWith(RobolectricTestRunner.class)
public class SceneSelectFragmentTest {

    private final Radio radio = new Radio();

    @After
    public void endProcess() {
        System.clearProperty("server.seed");
        StubServer.reset();
        Clients.newProcess();
    }

    @Test
    public void ridingScenesAreListedAndOkDownloadsOrOpensTheRace() {
        Host host = Multi.open(Multi.REAL);
        // Waits for the last expected name, then checks all five in this order with a DOTALL
        // regex, the screen dump being the failure message.
        assertTrue(host.runUntil(5000, () -> host.screen().contains("古镇街巷")));
        assertTrue(host.screen(), host.screen().matches("(?s).*海滨公路.*林间小道.*河堤绿道.*山间公路.*古镇街巷.*"));
        // Rowing and running scenes must be left out of this grid.
        assertFalse(host.screen().contains("运河划船") || host.screen().contains("公园慢跑") || host.screen().contains("湖心划船"));

        host.press(RIGHT);
        host.press(OK);
        // The picked scene comes first while it downloads, and stays there once it is on disk.
        assertTrue(host.runUntil(1000, () -> "林间小道".equals(focusedName(host))));
        // The file lands under twoScene in the app's external directory; waiting for its full 5120
        // bytes means the download has finished, not just begun.
        assertTrue(host.runUntil(5000, () -> new File(FileUtil.getExternalDir(host.current()) + "twoScene/ride_woods").length() == 5120));
        // Matches the screen dump's layout: the focused RelativeLayout marked with >, its name,
        // size and status lines, then the next card's name, so 林间小道 is first and 海滨公路 follows.
        assertTrue(host.runUntil(3000, () -> host.screen().contains("> (RelativeLayout)\n  林间小道\n  5K\n  未下载\n  海滨公路")));

        // A second OK on a scene already on disk opens the race instead of downloading again.
        host.press(OK);
        assertTrue(host.runUntil(3000, () -> Multi.shown(host) instanceof ContestMoreFragment));
        VrScene scene = ((BaseFragment) Multi.shown(host)).getArgs().getParcelable("sceneInfo");
        assertEquals("林间小道", scene.getName());
        // isVr false marks it as a video scene, not a virtual one.
        assertFalse(scene.isVr());
    }

    @Test
    public void focusFollowsTheGridDownToARowBelowTheScreen() throws IOException {
        // Three more riding scenes: a third row, which the screen shows only in part.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray scenes = data.getAsJsonArray("videoScenes");
        for (int id = 111; id <= 113; id++) {
            // deepCopy, so changing the copy leaves the first scene in the list as it was.
            JsonObject scene = scenes.get(0).getAsJsonObject().deepCopy();
            scene.addProperty("scenesId", id);
            scene.addProperty("scenesName", "街景" + id);
            scene.addProperty("fileTvLocation", "/file_tvs/ride_" + id + ".mp4");
            scenes.add(scene);
        }
        Path seed = Files.createTempFile("seed", ".json");
        Files.write(seed, data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("server.seed", seed.toString());
        Host host = Multi.open(Multi.REAL);
        assertTrue(host.runUntil(5000, () -> host.screen().contains("古镇街巷")));

        host.press(RIGHT);
        host.press(DOWN);
        // One DOWN from the second column lands on 古镇街巷 in the row below.
        assertEquals(host.screen(), "古镇街巷", focusedName(host));
        host.press(DOWN);
        // The next DOWN reaches the row only partly on screen; the wait gives the grid time to
        // scroll before focus lands there.
        assertTrue(host.runUntil(2000, () -> "街景113".equals(focusedName(host))));
    }

    /**
     * Null when nothing holds focus; otherwise the focused view is taken to be a card with a
     * tv_scene_name label.
     */
    private static String focusedName(Host host) {
        View focused = host.current().getWindow().getDecorView().findFocus();
        return focused == null ? null : ((TextView) focused.findViewById(R.id.tv_scene_name)).getText().toString();
    }
}
