// Stand-in for Unity's player, which the Unity engine brings into the game: it keeps the activity
// and writes each message for a game object to the log (tag "Unity") instead of the game's scripts.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;

	public UnityPlayer(Activity activity)
	{
		currentActivity = activity;
	}

	public static void UnitySendMessage(String object, String method, String message)
	{
		Log.i("Unity", object + "." + method + "(" + message + ")");
	}
}
