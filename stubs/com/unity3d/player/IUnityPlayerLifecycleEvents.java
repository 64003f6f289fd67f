// Stand-in for Unity's player library (com.unity3d.player): the host Activity's hooks for the
// player unloading or quitting.
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
