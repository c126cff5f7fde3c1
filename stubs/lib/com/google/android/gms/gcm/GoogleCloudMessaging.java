/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms.gcm), which no registry serves
 * here. It has only the members that the app calls. register() makes the registration id from
 * its input instead of asking a push server; getMessageType() reads a message intent as the
 * push service hands it over: action com.google.android.c2dm.intent.RECEIVE, its type in the
 * extra "message_type" (a plain message when absent).
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * @return the registration id of this app for the given senders
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        // Builds the id locally, unlike GCM, whose register asks its servers over the network.
        return mContext.getPackageName() + ":" + String.join(",", senderIds);
    }

    /**
     * @return the type of a received message, or null for an intent that is no message
     */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
