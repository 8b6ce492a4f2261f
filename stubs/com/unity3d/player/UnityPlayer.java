// Stand-in for the Unity engine's player: there is no engine here, so it logs and keeps each message sent to it.
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    private static final List<String> sent = new ArrayList<>();

    /**
     * Unity calls the method on the named GameObject; here nothing runs it.
     */
    public static synchronized void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + "." + methodName + "(" + message + ")");
        sent.add(gameObject + "." + methodName + "(" + message + ")");
    }

    /** What the app has sent so far, as "object.method(message)". */
    public static synchronized List<String> getSentMessages() {
        return new ArrayList<>(sent);
    }
}
