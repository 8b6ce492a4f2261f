/*
 * Helpers shared by the single-player tests. open resets the app's static state and the stub
 * server, then launches and passes the guide; signIn fills the login from the mode select, and
 * home chains both and waits for the scenes. The lookup helpers read the current fragment, its
 * texts and the showing dialog from MainActivity and Robolectric's shadows. The rest reach outside
 * the screens: pairSensor saves and binds a sensor directly, get and rideToday call the stub
 * server over HTTP, and stored reads the workouts the TV still holds in SQLite. Every helper that
 * takes a Host needs one that open has launched.
 */
package com.quasanor.VRSportTV.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.TextView;

import com.quasanor.VRSportTV.activity.MainActivity;
import com.quasanor.VRSportTV.util.SocketClient;
import com.solrolin.framework.BaseFragmentImpl;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.quasanor.VRSportTV.service.Clients;
import com.quasanor.VRSportTV.service.SensorConnectService;
import com.quasanor.VRSportTV.util.BindServiceHelper;

import com.quasanor.VRSportTV.bean.SportRecordItem;
import com.quasanor.VRSportTV.util.SQLiteManager;
import java.util.ArrayList;
import java.util.List;
import host.Host;
import server.StubServer;

/** Test helper: the way a user reaches the single-player screens, and what they show. */
public final class Single {

    static final int UP = KeyEvent.KEYCODE_DPAD_UP, DOWN = KeyEvent.KEYCODE_DPAD_DOWN, LEFT = KeyEvent.KEYCODE_DPAD_LEFT,
            RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT, OK = KeyEvent.KEYCODE_DPAD_CENTER, BACK = KeyEvent.KEYCODE_BACK;

    /**
     * Never instantiated; every member is static.
     */
    private Single() {
    }

    /** As a new process starts (the app's statics as at its start), against the seeded server: launched and past the guide. */
    public static Host open() {
        // Statics outlive a test in Robolectric's sandbox, so the clients, the SocketClient
        // singleton and the scene-loading flag are set back before the launch.
        Clients.newProcess();
        ReflectionHelpers.setStaticField(SocketClient.class, "instance", null);
        SceneFragment.loadPending = true;
        // start, then reset, so a running server also returns to its seed.
        StubServer.start();
        StubServer.reset();
        Host host = new Host();
        host.launch();
        // OK on the first screen passes the guide.
        host.press(OK);
        return host;
    }

    /** From the mode select: the update offer put off, SINGLE, then phone and password on the login screen. */
    public static void signIn(Host host, String phone, String password) {
        // The update offer shows after a delay; BACK puts it off and OK then picks single mode.
        host.runUntil(3000, () -> dialog() != null);
        host.press(BACK);
        host.press(OK);
        host.type(phone);
        // Each DOWN moves focus on, from the phone field to the password and then to the login
        // button.
        host.press(DOWN);
        host.type(password);
        host.press(DOWN);
        host.press(OK);
    }

    /** Signed in as 13800000001, on the home screen with its profile and scenes shown. */
    static Host home() {
        Host host = open();
        signIn(host, "13800000001", "ride1234");
        // Waits for both the fragment and a scene name, since SceneFragment shows before its lists
        // arrive; the result is not checked here, so the caller's asserts report a failure.
        host.runUntil(5000, () -> shown(host) instanceof SceneFragment && host.screen().contains("海滨公路"));
        return host;
    }

    static void keys(Host host, int... keys) {
        // No looper time is given between keys, unlike the keys helper in ScenesTest.
        for (int key : keys) {
            host.press(key);
        }
    }

    static BaseFragmentImpl shown(Host host) {
        // Null while another activity, such as the launcher, is in front.
        return host.current() instanceof MainActivity ? ((MainActivity) host.current()).getCurrentFragment() : null;
    }

    /** A text of the screen's current fragment. */
    static String text(Host host, int id) {
        // Throws if no fragment is shown or the id is not a TextView inside its view.
        return ((TextView) shown(host).getView().findViewById(id)).getText().toString();
    }

    /** The showing dialog, or null. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dismissed dialog, hence the isShowing check.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        // The preferences file named after the package, where the app keeps the picked device.
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Behind the server's device check, which refuses every sensor here: the sensor saved as picked, and bound as the check's
     *  approval binds it. Answers whether its service runs. */
    public static boolean pairSensor(Host host, String name, String address) {
        // apply writes to disk later, but the new values are readable in memory at once, before
        // the bind below.
        prefs().edit().putString("BTDeviceName", name).putString("BTDeviceAddress", address).apply();
        host.current().bindService(new Intent(host.current(), SensorConnectService.class),
                BindServiceHelper.getInstance().getSensorConnection(), Context.BIND_AUTO_CREATE);
        // Returns the wait's outcome, so a test can assert the sensor service came up within 5 s.
        return host.runUntil(5000, () -> BindServiceHelper.getInstance().isSensorServiceRunning());
    }

    /** A GET to the server, as a phone's browser makes it; the page's text. */
    public static String get(String url) {
        // A null form makes call send a plain GET with no body.
        return call(url, null);
    }

    /** The workouts the TV keeps until the server has them. */
    public static List<SportRecordItem> stored() {
        SQLiteManager db = new SQLiteManager(RuntimeEnvironment.getApplication());
        // Opened and closed on every call; a null list becomes an empty one, so callers can always
        // call size.
        db.open();
        List<SportRecordItem> rows = db.getSportRecords();
        db.close();
        return rows == null ? new ArrayList<>() : rows;
    }

    /** A ride of km kilometres that the user ended just now, saved as the app saves one (request 42). */
    public static void rideToday(String userId, double km) {
        // The end time is now, and it is URL-encoded because it holds a space and colons.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // Every figure derives from km: for 5 km the average speed is 10, calories 110 and top
        // speed 15, with the time fixed at 1800000 ms.
        call("http://www.vrcycle-server.example/vrbicycle/app!saveOnceRecord.action?app=api&action=saveOnceRecord",
                "time=1800000&aveSpeed=" + km * 2 + "&consumptionCalories=" + km * 22 + "&cyclingDistance=" + km
                        + "&maximumSpeed=" + km * 3 + "&userId=" + userId + "&type=2d&endDate="
                        + URLEncoder.encode(now, StandardCharsets.UTF_8) + "&sportType=1");
    }

    private static String call(String url, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // setDoOutput makes the request a POST carrying the form as its body.
            if (form != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getInputStream throws IOException for an error status, so a refused request fails
            // the test.
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Wrapped unchecked so tests and lambdas can call it without declaring IOException.
            throw new UncheckedIOException(e);
        }
    }
}
