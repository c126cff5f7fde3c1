package me.quavovio.bridge.lib.ws.responce.impl;

import com.google.gson.annotations.SerializedName;

/**
 * A lock, as the bridge API returns it.
 */
public class Lock {
    /**
     * The bridge that the lock is joined to, or null.
     */
    @SerializedName("bridge")
    public Bridge bridge;
}
