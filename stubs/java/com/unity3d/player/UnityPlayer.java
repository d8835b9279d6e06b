/*
 * Stand-in for Unity's player (Unity itself is not served here). UnitySendMessage logs each
 * message it is given, so that a run shows what the Unity game received.
 */
package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity player.
 */
public final class UnityPlayer {

    /**
     * The log tag of the messages sent to Unity.
     */
    public static final String LOG_TAG = "Unity";

    /**
     * Not instantiable.
     */
    private UnityPlayer() {
    }

    /**
     * Sends a message to a method of a Unity game object; here it is logged.
     *
     * @param gameObject The game object's name.
     * @param methodName The method's name.
     * @param message The message.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(LOG_TAG, gameObject + "." + methodName + "(\"" + message + "\")");
    }
}
