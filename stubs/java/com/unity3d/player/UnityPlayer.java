/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayer, which the engine hands in when it
 * loads this plug-in. It holds the current Activity and keeps and prints each message that the
 * plug-in sends to a game object, so that a host or a test can read them.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (messages) {
            messages.add(message);
        }
        System.out.println("[Unity] " + gameObject + "." + method + ": " + message);
    }
}
