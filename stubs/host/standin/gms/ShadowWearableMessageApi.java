/*
 * Stands in for Play services' message API behind Wearable.MessageApi (in play-services-wearable
 * 17.1.0 the class com.google.android.gms.wearable.internal.zzfc, which would ask the Play
 * services app): messages go to the other program's node over WearableLink, and the listeners
 * added here hear the messages that come in. A Robolectric shadow, named in
 * robolectric.properties.
 */
package standin.gms;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.WearableStatusCodes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.wearable.internal.zzfc")
public class ShadowWearableMessageApi {

    @Implementation
    protected PendingResult<MessageApi.SendMessageResult> sendMessage(GoogleApiClient client, String nodeId,
                                                                      String path, byte[] data) {
        // This blocks the calling thread until the other node answers or the connect fails; Play
        // services returns at once and sends later.
        final int requestId = WearableLink.start().send(nodeId, path, data);
        final Status status = requestId < 0 ? new Status(WearableStatusCodes.TARGET_NODE_NOT_CONNECTED)
                : Status.RESULT_SUCCESS;
        MessageApi.SendMessageResult result = new MessageApi.SendMessageResult() {
            @Override
            public int getRequestId() {
                return requestId;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        };
        return new HostPendingResult<>(result, client.getLooper());
    }

    @Implementation
    protected PendingResult<Status> addListener(GoogleApiClient client, MessageApi.MessageListener listener) {
        Status status = WearableLink.start().addListener(listener) ? Status.RESULT_SUCCESS
                : new Status(WearableStatusCodes.DUPLICATE_LISTENER);
        return new HostPendingResult<>(status, client.getLooper());
    }

    @Implementation
    protected PendingResult<Status> removeListener(GoogleApiClient client, MessageApi.MessageListener listener) {
        Status status = WearableLink.start().removeListener(listener) ? Status.RESULT_SUCCESS
                : new Status(WearableStatusCodes.UNKNOWN_LISTENER);
        return new HostPendingResult<>(status, client.getLooper());
    }
}
