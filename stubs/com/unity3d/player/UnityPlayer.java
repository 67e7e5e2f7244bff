// Stand-in for the Unity engine's player (the engine is not rebuilt): UnitySendMessage logs each call
// under the tag "Unity", so that a run or a test reads what the game would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    /**
     * Only logs, where Unity calls that object's method.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + "(" + message + ")");
    }
}
