/*
 * Stand-in for the Unity engine's UnityPlayer, which can't be had here: only the call the
 * plug-ins make. It logs what the game would receive.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String function, String message) {
        Log.i(TAG, gameObject + "." + function + "(" + message + ")");
    }
}
