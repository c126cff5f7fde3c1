/*
 * Serializable e-key entry tied to a widget ID, with lock and group names for display and an
 * enable flag.
 */
package me.quavovio.smartlock.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WidgetEKey implements Serializable {
	private static final long serialVersionUID = 1L;

	@SerializedName("lock_id")
	public String lockId;

	@SerializedName("ekey_id")
	public String eKeyId;

	@SerializedName("lock_name")
	public String lockName;

	@SerializedName("ekey_group_name")
	public String eKeyGroupName;

	@SerializedName("app_widget_id")
	public Integer appWidgetId;

	@SerializedName("enable")
	public Boolean enable;
}
