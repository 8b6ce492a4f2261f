// Stand-in for the TV and its remote: starts the server stand-in, boots the app in Robolectric and launches it as the
// launcher does, then reads remote keys from standard input (up, down, left, right, ok, back, menu, "type <text>",
// "wait <seconds>", "launch") and prints each screen the app shows.
package host;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private Host host;
    private String shown = "";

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
        host = new Host();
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
                default:
                    if (key(words[0]) < 0) {
                        System.out.println("keys: up down left right ok back menu; type <text>; wait <seconds>; launch");
                        continue;
                    }
                    host.press(key(words[0]));
            }
            pass(1000);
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
