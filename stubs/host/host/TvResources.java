// Stand-in for the TV's framework setting config_defaultInTouchMode=false: a view not yet in a window is not in touch mode.
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Named in robolectric.properties. Views outside a window ask this setting in View.isInTouchMode(). */
@Implements(Resources.class)
public class TvResources extends ShadowResources {

    @RealObject
    private Resources real;

    @Implementation
    protected boolean getBoolean(int id) {
        if (id == Resources.getSystem().getIdentifier("config_defaultInTouchMode", "bool", "android")) {
            // Only this id answers false; every other boolean comes from the real resources.
            return false;
        }
        return reflector(Real.class, real).getBoolean(id);
    }

    @ForType(Resources.class)
    interface Real {
        @Direct
        boolean getBoolean(int id);
    }
}
