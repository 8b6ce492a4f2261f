// Stand-in for the Android TV device that hosts the app: Robolectric runs it, and this class plays the system's part
// (launcher, activity and service starts, the permission dialog, the remote's keys) and reads what the screen shows.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    /** The compositor's part: a SurfaceView has its surface while its activity shows. */
    private final Surfaces surfaces = new Surfaces(app);
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();
    /** Intents for other apps (the package installer, say), in the order the app sent them. */
    public final List<Intent> handedOut = new ArrayList<>();
    /** Intents of the services the app started, in the order it started them. */
    public final List<Intent> startedServices = new ArrayList<>();
    /** The wall clock's lead over the looper's time when it keeps its pace; -1 while it runs faster. */
    private long wallPaceFrom = -1;
    /** How the user answers the permission dialog. */
    public boolean allowPermissions = true;
    private int toasts;
    private String toast;
    private long toastUntil;

    /** Starts the app as the TV's launcher does: the activity whose filter holds MAIN and LAUNCHER. */
    public Activity launch() {
        // The TV's external storage is mounted (Robolectric's starts out removed); its folder is a temporary one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, info.activityInfo.name);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Each launch pushes a new instance of the launcher activity onto the stack, whereas a
        // TV's launcher brings a task that is already running to the front.
        open(intent);
        settle();
        return current();
    }

    /** From now on, time on the main looper passes as fast as on the wall clock, which the app's own classes read. */
    public void keepWallPace() {
        wallPaceFrom = System.currentTimeMillis() - SystemClock.uptimeMillis();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Lets the given time pass on the main looper, with the app's own threads running meanwhile. */
    public void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            // At the wall clock's pace, the looper never runs ahead of it; else ten times as fast.
            sleep(wallPaceFrom < 0 ? 10 : Math.max(0, wallPaceFrom + SystemClock.uptimeMillis() + 100 - System.currentTimeMillis()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    /** Runs until the check holds, or the time is up; answers whether it held. */
    public boolean runUntil(long millis, java.util.function.BooleanSupplier check) {
        for (long t = 0; t < millis && !check.getAsBoolean(); t += 100) {
            run(100);
        }
        return check.getAsBoolean();
    }

    /** One press of a remote key, on the showing dialog if there is one, else on the current activity. */
    public void press(int keyCode) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean onDialog = dialog != null && dialog.isShowing();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
        boolean handled = onDialog ? dialog.dispatchKeyEvent(down) : current().dispatchKeyEvent(down);
        if (onDialog) {
            dialog.dispatchKeyEvent(up);
        } else if (current() != null) {
            current().dispatchKeyEvent(up);
        }
        if (!handled) {
            moveFocus(onDialog ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView(), keyCode);
        }
        run(100);
    }

    /** Types text into the focused field, leaving the cursor after it as typing does. */
    public void type(String text) {
        View focused = current().getWindow().getDecorView().findFocus();
        // The typed text replaces the field's whole content, whereas typing on a TV's keyboard
        // inserts at the cursor and replaces only a selection.
        if (focused instanceof TextView) {
            ((TextView) focused).setText(text);
        }
        if (focused instanceof EditText) {
            ((EditText) focused).setSelection(text.length());
        }
        run(100);
    }

    /** What the window system does with a key no view took: D-pad moves focus, OK clicks the focused view. */
    private void moveFocus(View root, int keyCode) {
        View focused = root.findFocus();
        int direction;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: direction = View.FOCUS_UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: direction = View.FOCUS_DOWN; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: direction = View.FOCUS_LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: direction = View.FOCUS_RIGHT; break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (focused != null) {
                    focused.performClick();
                }
                return;
            default:
                return;
        }
        View next = focused == null ? root.focusSearch(direction) : focused.focusSearch(direction);
        if (next == null && focused == null && root instanceof ViewGroup) {
            ((ViewGroup) root).requestFocus(direction);
        } else if (next != null) {
            next.requestFocus(direction);
        }
    }

    /** The system's part after each step: started and finished activities, services, permission dialogs. */
    private void settle() {
        for (int guard = 0; guard < 20; guard++) {
            boolean changed = false;
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                open(started);
                changed = true;
            } else if (started != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                // An intent for another app is only recorded: nothing opens over the app, so its
                // activity is not paused or stopped as it would be on a device.
                handedOut.add(started);
                changed = true;
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startedServices.add(service);
            }
            if (service != null && service.getComponent() != null && !isRunning(service)) {
                startService(service);
                changed = true;
            }
            Intent stopped = shadowOf(app).getNextStoppedService();
            if (stopped != null) {
                stopService(stopped);
                changed = true;
            }
            Activity top = current();
            if (top != null && top.isFinishing()) {
                ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
                // The finished activity is paused, stopped and destroyed before the one below
                // restarts, while Android resumes the one below first and stops the finished one
                // after; no result for startActivityForResult reaches the one below here either.
                gone.pause().stop().destroy();
                if (current() != null) {
                    stack.get(stack.size() - 1).restart().resume();
                }
                changed = true;
            } else if (top != null) {
                changed |= answerPermissions(top);
            }
            if (!changed) {
                return;
            }
        }
    }

    /** The permission dialog, answered as allowPermissions says. */
    private boolean answerPermissions(Activity top) {
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        if (request == null || answered.contains(request)) {
            return false;
        }
        answered.add(request);
        if (allowPermissions) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // As on the TV, a permission denied once asks for a rationale from then on.
        for (String permission : request.requestedPermissions) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !allowPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allowPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The activity is not paused around the dialog, whereas on a device it pauses while the
        // dialog shows and resumes after this result.
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // What the result set going (a fragment transaction, say) runs before the next key, as on the TV.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private void open(Intent intent) {
        Activity below = current();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(classOf(intent).asSubclass(Activity.class), intent);
        if (below != null && !below.isFinishing()) {
            stack.get(stack.size() - 1).pause();
        }
        stack.add(controller);
        controller.setup();
        if (below != null) {
            for (ActivityController<? extends Activity> c : stack) {
                if (c.get() == below) {
                    if (below.isFinishing()) {
                        stack.remove(c);
                        c.pause().stop().destroy();
                    } else {
                        c.stop();
                    }
                    break;
                }
            }
        }
    }

    private boolean isRunning(Intent intent) {
        for (ServiceController<? extends Service> s : services) {
            if (s.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                // The start id is the number of services plus one, not a count kept for each
                // service as Android keeps it, so repeated starts of one service can carry the
                // same id.
                s.withIntent(intent).startCommand(0, services.size() + 1);
                return true;
            }
        }
        return false;
    }

    private void startService(Intent intent) {
        // A service the app has also bound is the one instance Robolectric's binding made, as on a device.
        Object record = ((Map<?, ?>) ReflectionHelpers.getField(ReflectionHelpers.getField(
                shadowOf(ShadowInstrumentation.getInstrumentation()), "realBoundServices"), "records")).get(intent.getComponent());
        Service bound = record == null ? null : ReflectionHelpers.getField(record, "service");
        if (bound != null) {
            bound.onStartCommand(intent, 0, services.size() + 1);
            return;
        }
        ServiceController<? extends Service> controller = Robolectric.buildService(classOf(intent).asSubclass(Service.class), intent);
        services.add(controller);
        controller.create().startCommand(0, services.size());
    }

    private void stopService(Intent intent) {
        for (ServiceController<? extends Service> s : new ArrayList<>(services)) {
            if (intent.getComponent() != null && s.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                services.remove(s);
                s.destroy();
            }
        }
    }

    private Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the screen shows: the activity, its visible fragments, a showing dialog, a toast of the last 2 s, and each visible text. */
    public String screen() {
        Activity top = current();
        if (top == null) {
            return "[app closed]";
        }
        StringBuilder sb = new StringBuilder("[").append(top.getClass().getSimpleName());
        if (top instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) top).getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) {
                    sb.append(" / ").append(f.getClass().getSimpleName());
                }
            }
        }
        sb.append("]");
        texts(top.getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("\n  [dialog]");
            texts(dialog.getWindow().getDecorView(), sb);
        }
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            toast = ShadowToast.getTextOfLatestToast();
            // Every toast counts as shown for 2 s, the time Android gives Toast.LENGTH_SHORT; on a
            // device a LENGTH_LONG toast stays about 3.5 s.
            toastUntil = SystemClock.uptimeMillis() + 2000;
        }
        if (toast != null && SystemClock.uptimeMillis() < toastUntil) {
            sb.append("\n  [toast] ").append(toast);
        }
        return sb.toString();
    }

    private void texts(View view, StringBuilder sb) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append("\n  ").append(view.isFocused() ? "> " : "").append(((TextView) view).getText());
        } else if (view.isFocused()) {
            sb.append("\n  > (").append(view.getClass().getSimpleName()).append(")");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), sb);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
