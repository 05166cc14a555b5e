/* Stand-in for the Unity engine's side of the plug-in (see README): the game's current activity and its message call,
 * which writes one line per message to android.util.Log under the tag "Unity". */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	/**
	 * Unlike Unity, no game object's method is called; the message is only logged.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + ": " + message);
	}
}
