/*
 * Handles incoming GCM broadcasts and only processes regular data messages that carry extras. A
 * "log" payload has its message and log ids reported to an optional observer, and its "alert" JSON
 * is turned into localized text through a resource lookup. A "command" payload is mapped to text
 * about a guest's manual lock or unlock. Any text produced is posted as a status bar notification
 * that opens LaunchSelectorActivity. With the no-argument constructor, mObserver stays null and
 * only notifications are produced.
 */
package me.quavovio.smartlock.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.app.LaunchSelectorActivity;
import me.quavovio.smartlock.constants.MessageIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalReceiver extends BroadcastReceiver {

	/**
	 * The ids passed in come from the "log" JSON and are 0 when missing or unparseable.
	 */
	public interface Observer {
		void onReceivedMessage(int messageId, int logId);
	}

	private Observer mObserver;

	public ExternalReceiver() {
	}

	public ExternalReceiver(Observer observer) {
		mObserver = observer;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		// getMessageType classifies the intent; null means it is not a GCM message, so it is
		// ignored.
		String messageType = gcm.getMessageType(intent);
		if (messageType == null) {
			return;
		}

		Bundle extras = intent.getExtras();
		if (extras != null && !extras.isEmpty()) {
			// 受信したメッセージの種類によって処理を分岐する
			switch (messageType) {
			// Only plain data messages are handled; every other message type falls through to
			// default and does nothing.
			case GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE:
				String message = null;
				// If both keys are present, "log" takes precedence and "command" is never read.
				if (extras.getString("log") != null) {
					if (mObserver != null) {
						// The observer is told before any text is resolved, so it is notified even
						// when no notification follows.
						mObserver.onReceivedMessage(getMessageId(extras), getLogId(extras));
					}
					message = getMessage(context, extras);
				} else if (extras.getString("command") != null) {
					message = getMessageRemote(context, extras);
				}
				// Null means the payload could not be resolved, and nothing is shown.
				if (message != null) {
					sendNotification(context, context.getString(R.string.string_515), message);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * extrasからメッセージを取得する
	 */
	private String getMessage(Context context, Bundle extras) {
		String alertStr = extras.getString("alert");
		String s = null;
		if (alertStr != null) {
			try {
				// For example, {"loc_key":"abc","loc_args":["X"]} looks up the resource named
				// string_abc and formats it with "X".
				JSONObject jsonAlert = new JSONObject(alertStr);
				String alertMsgId = jsonAlert.optString("loc_key", "");
				JSONArray alertMsgArg = jsonAlert.optJSONArray("loc_args");
				if (alertMsgId != null && alertMsgArg != null) {
					Object[] objArgs = new Object[alertMsgArg.length()];
					for (int cnt = 0; cnt < alertMsgArg.length(); cnt++) {
						objArgs[cnt] = alertMsgArg.getString(cnt);
					}
					// getIdentifier returns 0 when no resource has that name, so an unknown key
					// leaves s null.
					int strId = context.getResources().getIdentifier("string_" + alertMsgId, "string",
							context.getPackageName());
					if (strId != 0) {
						try {
							// A formatting failure is caught, and the method then returns null.
							s = context.getString(strId, objArgs);
						} catch (Exception e) {
						}
					}
				}
			} catch (JSONException e) {
			}
		}
		return s;
	}

	/**
	 * extrasからメッセージIDを取得する
	 */
	private int getMessageId(Bundle extras) {
		// getMessageId and getLogId each parse the same "log" JSON on their own; any parse failure
		// yields 0.
		String logStr = extras.getString("log");
		int logMsgId = 0;
		try {
			JSONObject jsonAlert = new JSONObject(logStr);
			logMsgId = jsonAlert.optInt("message_id", 0);
		} catch (JSONException e) {
		}

		return logMsgId;
	}

	/**
	 * extrasからログIDを取得する
	 */
	private int getLogId(Bundle extras) {
		String logStr = extras.getString("log");
		int logId = 0;
		try {
			JSONObject jsonAlert = new JSONObject(logStr);
			logId = jsonAlert.optInt("log_id", 0);
		} catch (JSONException e) {
		}

		return logId;
	}

	/**
	 * extrasからリモート操作のメッセージを取得する
	 */
	private String getMessageRemote(Context context, Bundle extras) {
		String commandStr = extras.getString("command");
		String s = null;
		try {
			JSONObject jsonCommand = new JSONObject(commandStr);
			// A missing id or one outside the two guest cases leaves s null, so no notification is
			// shown.
			int messageId = jsonCommand.optInt("message_id", 0);
			// optString gives an empty name when "lock_name" is absent.
			String lockName = jsonCommand.optString("lock_name");
			switch (messageId) {
			case MessageIds.MANUAL_LOCKED_BY_GUEST:
				s = context.getString(R.string.string_504, lockName);
				break;
			case MessageIds.MANUAL_UNLOCKED_BY_GUEST:
				s = context.getString(R.string.string_505, lockName);
				break;
			}
		} catch (JSONException e) {
		}
		return s;
	}

	/**
	 * システム共通のstatus barに通知を表示する
	 */
	private void sendNotification(Context context, String title, String message) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(context, LaunchSelectorActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// FLAG_CANCEL_CURRENT cancels any earlier pending intent for this target and creates a new
		// one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = null;
		// Auto-cancel removes the notification when it is tapped. Because notify below always uses
		// the same id, a newer message replaces the shown one instead of stacking.
		notification = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_notification_small)
				.setContentTitle(title).setContentText(message).setContentIntent(pendingIntent)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
				.setAutoCancel(true).build();

		// Send the notification.
		manager.notify(1337, notification);
	}
}
