/*
 * Walks the personal page from a signed-in home screen. With the cached head URL removed, the page
 * must fetch the profile, store the URL and load the picture. Each tile must then open its screen
 * or dialog: device choice, records, offline scenes, the version dialog and sign-out. Signing out
 * empties the stored account and returns to an empty login form.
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
import static com.quasanor.VRSportTV.fragment.Single.prefs;
import static com.quasanor.VRSportTV.fragment.Single.shown;
import static com.quasanor.VRSportTV.fragment.Single.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

/** The personal page: the profile (fetched when not cached) and its tiles. */
@RunWith(RobolectricTestRunner.class)
public class PersonalFragmentTest {

    @Test
    public void personalPageFetchesTheProfileWithItsPictureAndOpensEachTile() {
        Host host = home();
        // Waits until home shows the nickname before removing headUrl, so opening the page finds
        // the picture uncached and has to fetch the profile.
        host.runUntil(3000, () -> "骑行者小林".equals(text(host, R.id.tv_nickname)));
        prefs().edit().remove("headUrl").apply();
        // DOWN then LEFT from home opens the personal page.
        keys(host, DOWN, LEFT);
        assertTrue(shown(host) instanceof PersonalFragment);
        assertTrue(host.runUntil(3000, () -> !prefs().getString("headUrl", "").isEmpty()));
        assertEquals("http://www.sportapp.example/vrbicycle/file_usr/user1001.png", prefs().getString("headUrl", ""));
        ImageView head = (ImageView) shown(host).getView().findViewById(R.id.img_head);
        assertTrue(host.runUntil(3000, () -> head.getDrawable() != null));
        assertEquals("骑行者小林", text(host, R.id.tv_nickname));

        // UP then OK opens the first tile. After each BACK the page keeps its focus, so one more
        // RIGHT reaches the next tile.
        keys(host, UP, OK);
        assertTrue(shown(host) instanceof DeviceChooseFragment);
        keys(host, BACK, RIGHT, OK);
        assertTrue(shown(host) instanceof SportRecordFragment);
        keys(host, BACK, RIGHT, OK);
        assertTrue(shown(host) instanceof OfflineSceneFragment);
        // Two RIGHTs pass one tile to reach the version dialog. After BACK closes it, LEFT reaches
        // the sign-out tile.
        keys(host, BACK, RIGHT, RIGHT, OK);
        assertEquals("VRSportTV1.0", ((TextView) dialog().findViewById(R.id.tv_version)).getText().toString());
        keys(host, BACK, LEFT, OK);
        assertEquals("确认注销？", ((TextView) dialog().findViewById(R.id.tv_text)).getText().toString());
        keys(host, OK);
        assertNull(dialog());
        // A null default tells a removed key from a cleared one, and sign-out leaves empty
        // strings.
        assertEquals("", prefs().getString("userId", null));
        assertEquals("", prefs().getString("phone", null));
        assertEquals("", prefs().getString("pwd", null));
        assertTrue(shown(host) instanceof LoginFragment);
        assertEquals("", text(host, R.id.edit_text_phone));
    }
}
