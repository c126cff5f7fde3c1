package me.quavovio.bridge.lib.ws.responce.impl;

import com.google.gson.annotations.SerializedName;

/**
 * The state of a command sent to a lock or a bridge.
 */
public class Command {
    /**
     * "doing" while it runs, then "success", "success_ru_thumbturn_not_drive",
     * "ng_bd_address_failed" or another failure.
     */
    @SerializedName("status")
    public String status;
}
