package me.quavovio.smartlock.utils;

/**
 * Utility class for debugging
 *
 */
public class DebugUtil {

    /**
     * Whether the application could output debug data
     *
     */
    public static boolean isDebuggable() {
        // Always false, so debug-only output is disabled.
        return false;
    }
}
