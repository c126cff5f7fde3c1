/*
 * Stands in for Play services' fused location provider behind LocationServices.FusedLocationApi
 * (in play-services-location 17.0.0 the class com.google.android.gms.internal.location.zzq,
 * which would call the Play services app): the last location and the update requests are
 * HostLocation's, the device position that the run sets. The calls need a connected client, as
 * the real ones do. A Robolectric shadow, named in robolectric.properties.
 */
package standin.gms;

import android.app.PendingIntent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(className = "com.google.android.gms.internal.location.zzq")
public class ShadowFusedLocationApi {

    @Implementation
    protected Location getLastLocation(GoogleApiClient client) {
        // No location permission is checked here; Play services refuses these calls with a
        // SecurityException when the app lacks it.
        checkConnected(client);
        return HostLocation.last();
    }

    @Implementation
    protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                           PendingIntent intent) {
        checkConnected(client);
        HostLocation.request(client, request, intent);
        return new HostPendingResult<>(Status.RESULT_SUCCESS, client.getLooper());
    }

    @Implementation
    protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                           LocationListener listener) {
        checkConnected(client);
        HostLocation.request(client, request, listener);
        return new HostPendingResult<>(Status.RESULT_SUCCESS, client.getLooper());
    }

    @Implementation
    protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent intent) {
        checkConnected(client);
        HostLocation.remove(intent);
        return new HostPendingResult<>(Status.RESULT_SUCCESS, client.getLooper());
    }

    @Implementation
    protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        checkConnected(client);
        HostLocation.remove(listener);
        return new HostPendingResult<>(Status.RESULT_SUCCESS, client.getLooper());
    }

    @Resetter
    public static void reset() {
        HostLocation.reset();
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
