// Stand-in for the TV and its remote: starts the server stand-in, boots the app in Robolectric and launches it as the
// launcher does, then reads remote keys from standard input (up, down, left, right, ok, back, menu, "type <text>",
// "wait <seconds>", "launch"; the world around it: "sensor <name> [counts a second]", "away <name>", "scan <userId>",
// "unity <method> [argument]"; the TV's settings: "revoke <permission>", "answer allow|deny" to its permission dialog)
// and prints each screen the app shows.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import host.ble.Radio;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private Host host;
    private Radio radio;
    private String shown = "";
    private int handed;
    private int toUnity;

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        server.StubServer.start();
        radio = Radio.nearTheTv();
        host = new Host();
        host.keepWallPace();
        host.launch();
        show();
        pass(5000);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("$ " + line);
            String[] words = line.split(" ", 2);
            switch (words[0].toLowerCase()) {
                case "wait": pass((long) (Double.parseDouble(words[1]) * 1000)); continue;
                case "type": host.type(words[1]); break;
                case "launch": host.launch(); break;
                case "sensor": sensor(words[1].split(" ")); break;
                case "away": radio.remove(address(words[1])); break;
                case "scan": scan(words[1]); break;
                case "unity": unity(words[1].split(" ", 2)); break;
                // Only the permission is denied; on a device, revoking it in the settings also
                // ends the app's process, while here the app runs on with its state.
                case "revoke": shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission." + words[1]); continue;
                case "answer": host.allowPermissions = words[1].equals("allow"); continue;
                default:
                    if (key(words[0]) < 0) {
                        System.out.println("keys: up down left right ok back menu; type <text>; wait <seconds>; launch; "
                                + "sensor <name> [counts a second]; away <name>; scan <userId>; unity <method> [argument]; "
                                + "revoke <permission>; answer allow|deny");
                        continue;
                    }
                    host.press(key(words[0]));
                    // Less than the app's one-second window for a second back, as two quick presses on the remote.
                    pass(500);
                    continue;
            }
            pass(1000);
        }
    }

    /** A QiDong sensor comes in range, pedalled at this pace. */
    private void sensor(String[] args) {
        radio.sensor(args[0], address(args[0]), 80).setPace(args.length > 1 ? Integer.parseInt(args[1]) : 0);
    }

    private static String address(String name) {
        int h = name.hashCode();
        return String.format("C0:52:%02X:%02X:%02X:%02X", h >>> 24, h >> 16 & 0xFF, h >> 8 & 0xFF, h & 0xFF);
    }

    /** The user's phone scans the QR code on screen: it opens the code's page with its user id, as the server stand-in takes it. */
    private void scan(String userId) throws Exception {
        WebView page = page(host.current().getWindow().getDecorView());
        if (page == null) {
            System.out.println("[phone] no QR code on screen");
            return;
        }
        // The page is fetched as plain text with no browser, so no script on it runs and its tags
        // are cut from what is printed, unlike on a phone.
        try (InputStream in = new URL(shadowOf(page).getLastLoadedUrl() + "&userId=" + userId).openStream()) {
            System.out.println("[phone] " + new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", ""));
        }
    }

    private static WebView page(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView page = page(((ViewGroup) view).getChildAt(i));
            if (page != null) {
                return page;
            }
        }
        return null;
    }

    /** What the Unity engine calls on the activity that hosts it (GameOver with the race time, BackToAndroid). */
    private void unity(String[] call) throws Exception {
        if (call.length > 1) {
            // Here the method runs on the test's thread; calls from Unity scripts reach the
            // activity on the engine's own thread instead.
            host.current().getClass().getMethod(call[0], String.class).invoke(host.current(), call[1]);
        } else {
            host.current().getClass().getMethod(call[0]).invoke(host.current());
        }
    }

    /** Lets time pass, printing the screen whenever it changes. */
    private void pass(long millis) {
        for (long t = 0; t < millis; t += 200) {
            host.run(200);
            show();
        }
    }

    private void show() {
        String screen = host.screen();
        if (!screen.equals(shown)) {
            shown = screen;
            System.out.println(screen);
        }
        for (; handed < host.handedOut.size(); handed++) {
            System.out.println("[handed to another app] " + host.handedOut.get(handed) + " " + host.handedOut.get(handed).getData());
        }
        for (List<String> sent = UnityPlayer.getSentMessages(); toUnity < sent.size(); toUnity++) {
            System.out.println("[to Unity] " + sent.get(toUnity));
        }
    }

    private static int key(String name) {
        switch (name.toLowerCase()) {
            case "up": return KeyEvent.KEYCODE_DPAD_UP;
            case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
            case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
            case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "ok": return KeyEvent.KEYCODE_DPAD_CENTER;
            case "back": return KeyEvent.KEYCODE_BACK;
            case "menu": return KeyEvent.KEYCODE_MENU;
            default: return -1;
        }
    }
}
