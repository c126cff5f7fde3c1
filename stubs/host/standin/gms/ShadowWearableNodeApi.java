/*
 * Stands in for Play services' node API behind Wearable.NodeApi (in play-services-wearable 17.1.0
 * the class com.google.android.gms.wearable.internal.zzfp, which would ask the Play services app):
 * the connected nodes are WearableLink's, the other programs on loopback that answer. A Robolectric
 * shadow, named in robolectric.properties.
 */
package standin.gms;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

@Implements(className = "com.google.android.gms.wearable.internal.zzfp")
public class ShadowWearableNodeApi {

    @Implementation
    protected PendingResult<NodeApi.GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        // Pings each peer on the calling thread; Play services answers without blocking.
        final List<Node> nodes = WearableLink.start().connectedNodes();
        NodeApi.GetConnectedNodesResult result = new NodeApi.GetConnectedNodesResult() {
            @Override
            public List<Node> getNodes() {
                return nodes;
            }

            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        };
        return new HostPendingResult<>(result, client.getLooper());
    }
}
