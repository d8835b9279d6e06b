/*
 * Stand-in for Unity's player activity (Unity itself is not served here). It is a plain
 * Activity, so that the project's Unity activity runs under Android (Robolectric) without the
 * Unity engine.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the activity that hosts the Unity player.
 */
public class UnityPlayerActivity extends Activity {
}
