/*
 * Name of the Unity GameObject that receives every message sendMessage sends.
 */
package com.valnero.unityandroidfb;

public class UnityAndroidConstants {
	public final static String FACEBOOK_ANDROID_GAME_OBJECT = "FacebookAndroid";
}
