package me.quavovio.bridge.lib.ws.responce.impl;

import com.google.gson.annotations.SerializedName;

/**
 * A device's access token for the bridge API.
 */
public class Device {
    /**
     * Stays null when the reply has no access_token key.
     */
    @SerializedName("access_token")
    public String accessToken;
}
