// A plain stand-in for the Unity engine's UnityPlayer, which Unity brings at run time: only the two
// members the plug-in calls. Messages go to Android's log under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Unity would call the named method on the scene object; this only logs.
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
