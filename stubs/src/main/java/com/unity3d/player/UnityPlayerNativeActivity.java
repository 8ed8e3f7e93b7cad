/*
 * Stand-in for Unity's UnityPlayerNativeActivity (the Unity engine is not to be had here): a plain
 * Activity that shows no game.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
