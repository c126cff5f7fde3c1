/*
 * Callback that receives a JSON response object and an error flag.
 */
package me.quavovio.smartlock.lib.Util;

import org.json.JSONObject;

public interface IJsonResponseCompleted {
	void onResponseCompleted(JSONObject response, boolean error);
}
