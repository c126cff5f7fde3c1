package me.quavovio.bridge.lib.ws.responce.impl;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to a command posted for a bridge.
 */
public class BridgeCommand {
    /**
     * Stays null when the reply has no command_id key.
     */
    @SerializedName("command_id")
    public String commandId;
}
