package me.quavovio.bridge.lib.ws.responce.impl;

import com.google.gson.annotations.SerializedName;

/**
 * A bridge, as the bridge API returns it.
 */
public class Bridge {
    /**
     * UUID string.
     */
    @SerializedName("id")
    public String id;

    /**
     * Gson matches the JSON key, so the field may be renamed but not the key.
     */
    @SerializedName("serial_no")
    public String serialNo;

    /**
     * For example "1.0.4".
     */
    @SerializedName("firmware_version")
    public String firmwareVersion;
}
