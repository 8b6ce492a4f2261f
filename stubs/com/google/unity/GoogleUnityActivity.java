// Stand-in for the Unity host activity: the engine is not here, so it is a plain Activity.
package com.google.unity;

import android.app.Activity;

public class GoogleUnityActivity extends Activity {
}
