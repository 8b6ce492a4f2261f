/*
 * Test helper that drives the app with key presses from a fresh launch to the device choice
 * screen, then reads what that screen and its dialogs show. reach resets static Bluetooth state
 * and the stub server before it launches, so it has to come first. tile and listed then work on
 * the Host and dialog that reach left in place. shown and dialogShowing only read the current
 * fragment and the latest Robolectric dialog.
 */
package com.quasanor.VRSportTV.fragment;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.activity.MainActivity;
import com.quasanor.VRSportTV.service.Clients;
import com.solrolin.framework.BaseFragmentImpl;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import server.StubServer;

/** Test helper: the way a user reaches the device choice (signed in as 13800000001), and what the device lists show. */
final class DeviceChoice {

    private DeviceChoice() {
    }

    /** From the launcher: past the guide and the update offer, signed in, then the scene screen's Bluetooth icon. */
    static Host reach() {
        // A new process's static state and freshly seeded server data, so earlier tests in the JVM
        // do not change where the key presses land.
        Clients.newProcess();
        StubServer.start();
        StubServer.reset();
        Host host = new Host();
        host.launch();
        host.press(KEYCODE_DPAD_CENTER);
        host.run(3000);
        // The update offer is dismissed only when a dialog is actually showing, so the path works
        // whether or not it appeared.
        if (dialogShowing()) {
            host.press(KEYCODE_BACK);
        }
        host.press(KEYCODE_DPAD_CENTER);
        // The phone field has focus here. The first DOWN moves to the password field and the
        // second to the sign-in button.
        host.type("13800000001");
        host.press(KEYCODE_DPAD_DOWN);
        host.type("ride1234");
        host.press(KEYCODE_DPAD_DOWN);
        host.press(KEYCODE_DPAD_CENTER);
        // The wait is not asserted. If the scene screen never shows, the presses below land
        // elsewhere and the caller's own assertions fail.
        host.runUntil(5000, () -> shown(host) instanceof SceneFragment);
        host.press(KEYCODE_DPAD_UP);
        host.press(KEYCODE_DPAD_UP);
        host.press(KEYCODE_DPAD_LEFT);
        host.press(KEYCODE_DPAD_CENTER);
        host.run(1000);
        return host;
    }

    /** Opens the connect screen from the tile so many steps right of the dynamic bike in the top row. */
    static void tile(Host host, int right) {
        // With right at 0, the dynamic bike tile itself is opened.
        for (int i = 0; i < right; i++) {
            host.press(KEYCODE_DPAD_RIGHT);
        }
        host.press(KEYCODE_DPAD_CENTER);
        host.run(1000);
    }

    static BaseFragmentImpl shown(Host host) {
        // null whenever the current activity is not MainActivity, for example after a hand-off to
        // another activity.
        return host.current() instanceof MainActivity ? ((MainActivity) host.current()).getCurrentFragment() : null;
    }

    static boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so isShowing is checked as well as null.
        return dialog != null && dialog.isShowing();
    }

    /** The rows of the showing device list: name, then battery when shown, then the state ("disconnect" for the connected one). */
    static List<String> listed() {
        List<String> rows = new ArrayList<>();
        // Only rows laid out as children are read, so items scrolled out of view are missing. With
        // no dialog ever shown, this throws NullPointerException.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView battery = row.findViewById(R.id.tv_battery);
            // For example, name X, a visible battery of 80% and state disconnect give "X 80%
            // disconnect"; a hidden battery gives "X disconnect".
            rows.add(((TextView) row.findViewById(R.id.tv_name)).getText()
                    + (battery.getVisibility() == View.VISIBLE ? " " + battery.getText() : "")
                    + " " + ((TextView) row.findViewById(R.id.tv_state)).getText());
        }
        return rows;
    }
}
