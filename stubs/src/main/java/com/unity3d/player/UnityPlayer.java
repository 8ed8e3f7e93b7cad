/*
 * Stand-in for Unity's UnityPlayer (the Unity engine is not to be had here). UnitySendMessage
 * writes each message to Android's log under the tag "Unity", where a run and a test can read it.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String method, String param) {
		Log.i("Unity", gameObject + "." + method + "(" + param + ")");
	}
}
