package me.quavovio.bridge.lib.ws.responce.impl;

/**
 * An owner of a bridge, as the bridge API returns it.
 */
public class Account {
}
