/*
 * Holds the debug switch; isDebuggable returns false, so callers take non-debug branches.
 */
package me.quavovio.smartlock.lib.Util;

public class DebugUtil {

	public static boolean isDebuggable() {
		return false;
	}

}
