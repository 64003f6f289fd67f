// Stand-in for Unity's player library (com.unity3d.player). No engine runs here: the player is a
// plain view in one solid colour that follows the host Activity's lifecycle, takes its input and
// logs each message sent to the game.
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";

    private boolean destroyed;

    /** No game runs, so it never unloads or quits and the lifecycle hooks are not called. */
    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context);
        setBackgroundColor(Color.rgb(0x1B, 0x5E, 0x20));
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Delivers a message to a game object's method, here by logging it. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }

    /**
     * Like the other lifecycle calls below, this only logs; Unity's player uses each of them to
     * run, pause or stop its game.
     */
    public void onStart() {
        Log.i(TAG, "onStart");
    }

    public void onStop() {
        Log.i(TAG, "onStop");
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    /** Ends the game; the player takes no more input. */
    public void destroy() {
        Log.i(TAG, "destroy");
        destroyed = true;
    }

    public void newIntent(Intent intent) {
        Log.i(TAG, "newIntent " + intent);
    }

    public void lowMemory() {
        Log.i(TAG, "lowMemory");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.i(TAG, "configurationChanged " + newConfig.orientation);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged " + hasFocus);
    }

    /** The game takes every key and motion event it is given while it runs. */
    public boolean injectEvent(InputEvent event) {
        return !destroyed;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return injectEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return injectEvent(event);
    }
}
