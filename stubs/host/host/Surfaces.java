// Stand-in for the TV's window compositor: a SurfaceView gets its surface (surfaceCreated, then surfaceChanged with its size) once its activity shows, and loses it (surfaceDestroyed) as the activity stops.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Surface callbacks here follow the activity lifecycle rather than a window system, and the weak
 * set keeps each view from getting them twice in one showing.
 */
final class Surfaces implements Application.ActivityLifecycleCallbacks {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<SurfaceView> withSurface = Collections.newSetFromMap(new WeakHashMap<>());

    Surfaces(Application app) {
        app.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityPostResumed(Activity activity) {
        // Once the resumed window is laid out.
        main.post(() -> {
            // A finishing activity never gets a surface, even if it had resumed.
            if (!activity.isFinishing()) {
                each(activity.getWindow().getDecorView(), true);
            }
        });
    }

    @Override
    public void onActivityPreStopped(Activity activity) {
        each(activity.getWindow().getDecorView(), false);
    }

    private void each(View view, boolean shown) {
        if (view instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) view;
            SurfaceHolder holder = surfaceView.getHolder();
            if (shown && withSurface.add(surfaceView)) {
                for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
                    callback.surfaceCreated(holder);
                    // The format is always RGBA_8888 and the size is the view's own, so setFormat
                    // or setFixedSize on the holder is not reflected here, unlike a real
                    // SurfaceView.
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, surfaceView.getWidth(), surfaceView.getHeight());
                }
            } else if (!shown && withSurface.remove(surfaceView)) {
                for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
                    callback.surfaceDestroyed(holder);
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                each(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
