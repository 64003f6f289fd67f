/*
 * Sends the flag to the Unity object UnityMessenger as the text "true" or "false", since
 * UnitySendMessage takes only a string argument.
 */
package com.zenbevio.melteno;

import com.unity3d.player.UnityPlayer;

/**
 * Hands the app open on to the game's own (legacy) handler, the messenger object on the Unity
 * side.
 */
public class Legacy {

    private static final String UNITY_OBJECT = "UnityMessenger";

    public static void onAppOpen(boolean isFirstOpen) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "onAppOpen", String.valueOf(isFirstOpen));
    }
}
