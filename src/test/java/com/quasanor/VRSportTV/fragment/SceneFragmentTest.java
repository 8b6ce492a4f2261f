/*
 * Drives the home screen with D-pad presses through the Single helpers, against the stub server,
 * and checks the centred scene's name and use count as focus moves over the real and virtual pages
 * and on to the screens they open. Each test starts from Single.home or Single.open, which launch,
 * sign in and wait for the scenes. A test that edits the seed sets the server.seed property to a
 * temp file before the host starts, and seedAgain clears it and resets the server after every
 * test. The lock on StubServer's store field lets a test hold the server's replies back while it
 * acts.
 */
package com.quasanor.VRSportTV.fragment;

import static com.quasanor.VRSportTV.fragment.Single.BACK;
import static com.quasanor.VRSportTV.fragment.Single.DOWN;
import static com.quasanor.VRSportTV.fragment.Single.LEFT;
import static com.quasanor.VRSportTV.fragment.Single.OK;
import static com.quasanor.VRSportTV.fragment.Single.RIGHT;
import static com.quasanor.VRSportTV.fragment.Single.UP;
import static com.quasanor.VRSportTV.fragment.Single.dialog;
import static com.quasanor.VRSportTV.fragment.Single.home;
import static com.quasanor.VRSportTV.fragment.Single.keys;
import static com.quasanor.VRSportTV.fragment.Single.open;
import static com.quasanor.VRSportTV.fragment.Single.shown;
import static com.quasanor.VRSportTV.fragment.Single.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ImageView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.bean.VrScene;
import com.solrolin.framework.BaseFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import host.Host;
import server.StubServer;

/** The home screen: the profile, the real and virtual scene pages, and the screens it leads to. */
@RunWith(RobolectricTestRunner.class)
public class SceneFragmentTest {

    /**
     * Runs after every test, pass or fail, so an edited seed set by one test is not read by the
     * next test in the same JVM.
     */
    @After
    public void seedAgain() {
        System.clearProperty("server.seed");
        StubServer.reset();
    }

    @Test
    public void homeShowsTheProfileAndStepsThroughTheScenesOfBothPages() {
        Host host = home();
        // runUntil polls for up to 3000 ms and returns whether the condition came true; the
        // profile comes from a reply, so reading the text at once could run before it arrives.
        assertTrue(host.runUntil(3000, () -> "骑行者小林".equals(text(host, R.id.tv_nickname))));
        // The head picture loads apart from the nickname, so it gets its own wait; a null drawable
        // means no image yet.
        assertTrue(host.runUntil(3000, () -> ((ImageView) host.current().findViewById(R.id.img_head)).getDrawable() != null));
        assertScene(host, "海滨公路", "42");
        keys(host, RIGHT);
        assertScene(host, "林间小道", "18");
        // Two LEFTs from 林间小道 pass the first scene and wrap round to the end of the list, so the
        // carousel is circular both ways.
        keys(host, LEFT, LEFT);
        assertScene(host, "古镇街巷", "11");
        // After UP, each RIGHT moves on a whole category and centres its scene, as the category
        // test below relies on: 运河划船, then 公园慢跑, then round to 海滨公路 again.
        keys(host, UP, RIGHT);
        assertScene(host, "运河划船", "9");
        keys(host, RIGHT);
        assertScene(host, "公园慢跑", "15");
        keys(host, RIGHT);
        assertScene(host, "海滨公路", "42");

        // Two DOWNs reach the virtual page, which steps the same way.
        keys(host, DOWN, DOWN, RIGHT);
        assertScene(host, "湖畔骑行", "36");
        keys(host, UP, RIGHT);
        assertScene(host, "五人竞速赛道", "58");
        keys(host, UP, RIGHT);
        assertScene(host, "平湖划船", "20");
        // OK on the centred scene opens its route introduction.
        keys(host, DOWN, OK);
        assertTrue(shown(host) instanceof RouteIntroduceFragment);
        // The scene is passed as a Parcelable under sceneInfo, so its name proves the centred
        // scene, not just any, was passed on.
        assertEquals("平湖划船", ((VrScene) ((BaseFragment) shown(host)).getArgs().getParcelable("sceneInfo")).getName());
    }

    @Test
    public void iconsAndPageEdgesOpenTheirScreens() {
        Host host = home();
        // Two UPs reach the top icon row, whose first icon is the device connect; with
        // allowPermissions left as it is, the request is granted.
        keys(host, UP, UP, OK);
        // The location permission is asked for; once allowed, its result reaches the screen, which opens the device choice.
        assertNotNull(shadowOf(host.current()).getLastRequestedPermission());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(host.current()).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(shown(host) instanceof DeviceChooseFragment);
        keys(host, BACK);
        assertTrue(shown(host) instanceof SceneFragment);
        keys(host, RIGHT, OK);
        assertTrue(shown(host) instanceof OfflineSceneFragment);
        keys(host, BACK);
        // From the page's lower edge LEFT opens PersonalFragment and RIGHT from it returns home,
        // while two RIGHTs from home open WatchFragment.
        keys(host, DOWN, DOWN, DOWN, LEFT);
        assertTrue(shown(host) instanceof PersonalFragment);
        keys(host, RIGHT);
        assertTrue(shown(host) instanceof SceneFragment);
        keys(host, RIGHT, RIGHT);
        assertTrue(shown(host) instanceof WatchFragment);
    }

    @Test
    public void connectAsksForTheLocationAgainAfterADenial() {
        Host host = home();
        // With allowPermissions false the request is denied and the screen stays; the second OK
        // must ask again rather than keep the denial.
        host.allowPermissions = false;
        keys(host, UP, UP, OK);
        assertTrue(shown(host) instanceof SceneFragment);
        host.allowPermissions = true;
        keys(host, OK);
        assertTrue(shown(host) instanceof DeviceChooseFragment);
    }

    @Test
    public void okBeforeTheScenesArriveOpensNothing() throws InterruptedException {
        // open rather than home, so the test does the sign-in itself and can set the flag and take
        // the lock between its steps.
        Host host = open();
        host.runUntil(3000, () -> dialog() != null);
        keys(host, BACK, OK);
        host.type("13800000001");
        keys(host, DOWN);
        host.type("ride1234");
        keys(host, DOWN);
        // The last test's late scene replies have cleared this by now; a new process has it set.
        SceneFragment.loadPending = true;
        // performClick fires the focused login button directly.
        host.current().getWindow().getDecorView().findFocus().performClick();
        Thread.sleep(1000); // the sign-in's reply waits on the looper
        // The server holds the scene lists back while the home screen opens and OK is pressed on its centred scene.
        synchronized (ReflectionHelpers.getStaticField(StubServer.class, "store")) {
            // Inside the lock the home screen can appear but its scene lists cannot, so OK has no
            // scene to open and SceneFragment must stay shown.
            assertTrue(host.runUntil(3000, () -> shown(host) instanceof SceneFragment));
            keys(host, OK);
            assertTrue(shown(host) instanceof SceneFragment);
        }
    }

    @Test
    public void aCategoryOfOneSceneShowsIt() throws IOException {
        // The seed is copied to a temp file and edited there, so the stubs file itself never
        // changes.
        Path seed = Files.createTempFile("seed", ".json");
        String text = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
        // 湖心划船 becomes a treadmill scene, so 运河划船 is the only real rowing scene.
        Files.write(seed, text.replace("\"yardage\": \"4\", \"type\": 2", "\"yardage\": \"4\", \"type\": 3").getBytes(StandardCharsets.UTF_8));
        // Read when home resets the server; seedAgain clears it after the test.
        System.setProperty("server.seed", seed.toString());
        Host host = home();
        // The same UP, RIGHT that reached 运河划船 in the first test; with only one scene in its
        // category, that scene must still be shown.
        keys(host, UP, RIGHT);
        assertScene(host, "运河划船", "9");
    }

    /**
     * Both labels are read from the current fragment and compared as shown text, so the count
     * matches only as the digits on screen.
     */
    private static void assertScene(Host host, String name, String uses) {
        assertEquals(name, text(host, R.id.tv_scene_name));
        assertEquals(uses, text(host, R.id.tv_use_count));
    }
}
