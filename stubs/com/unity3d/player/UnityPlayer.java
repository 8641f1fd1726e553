package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Unity engine's player (the engine is not here). It holds the running activity and
 * keeps every message sent to a Unity object, in order, as {object, method, message}.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String object, String method, String message) {
        Log.d("UnityPlayer", object + "." + method + "(" + message + ")");
        messages.add(new String[]{object, method, message});
    }
}
