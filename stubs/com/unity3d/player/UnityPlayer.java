// Stand-in for Unity's player (com.unity3d.player.UnityPlayer), the host that loads this plug-in:
// only what MainActivity reaches by reflection. Not Unity; see README.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    // Each message sent to the game: {gameObject, method, message}
    public static final List<String[]> messages = new ArrayList<>();

    /**
     * Prints and records the message instead of delivering it to a GameObject, as Unity does.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + " " + method + " " + message);
        messages.add(new String[]{gameObject, method, message});
    }
}
