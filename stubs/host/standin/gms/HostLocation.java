/*
 * Stands in for the device's position as Play services' fused location provider knows it: the
 * run sets each fix (set(latitude, longitude, accuracy)), getLastLocation gives the latest, and
 * each new fix goes to every location update request, as the provider passes on its fixes: to a
 * PendingIntent as LocationResult and KEY_LOCATION_CHANGED extras, to a listener on its looper.
 * A request by PendingIntent stays until it is removed or its PendingIntent is cancelled; one by
 * listener ends with its client's connection. ShadowFusedLocationApi takes the app's calls.
 */
package standin.gms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class HostLocation {

    private static final String EXTRA_LOCATION_RESULT = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";

    /** One location update request: to a PendingIntent, or to a listener of a client. */
    private static final class Request {
        final GoogleApiClient client;
        final LocationRequest request;
        final PendingIntent intent;
        final LocationListener listener;
        final Context context;

        Request(GoogleApiClient client, LocationRequest request, PendingIntent intent, LocationListener listener) {
            this.client = client;
            this.request = request;
            this.intent = intent;
            this.listener = listener;
            this.context = client.getContext().getApplicationContext();
        }
    }

    private static Location sLast;
    private static final List<Request> sRequests = new ArrayList<>();

    private HostLocation() {
    }

    /** The device is here now, its fix good to {@code accuracy} metres. */
    public static void set(double latitude, double longitude, float accuracy) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        List<Request> requests;
        synchronized (HostLocation.class) {
            sLast = location;
            requests = new ArrayList<>(sRequests);
        }
        // Each request gets every fix, whatever its interval, priority or number of updates; the
        // real provider paces fixes by those and ends a request after its set number of updates.
        for (Request request : requests) {
            deliver(request, location);
        }
    }

    /** The latest fix, or null while there is none. */
    static synchronized Location last() {
        return sLast == null ? null : new Location(sLast);
    }

    /** The update requests now active, as the provider's dump lists them. */
    public static synchronized List<LocationRequest> requests() {
        List<LocationRequest> requests = new ArrayList<>();
        for (Request request : sRequests) {
            requests.add(request.request);
        }
        return Collections.unmodifiableList(requests);
    }

    /** A request by the same PendingIntent replaces the earlier one. */
    static synchronized void request(GoogleApiClient client, LocationRequest request, PendingIntent intent) {
        remove(intent);
        sRequests.add(new Request(client, request, intent, null));
    }

    /** A request by the same listener replaces the earlier one. */
    static synchronized void request(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        remove(listener);
        sRequests.add(new Request(client, request, null, listener));
    }

    static synchronized void remove(PendingIntent intent) {
        sRequests.removeIf(r -> r.intent != null && r.intent.equals(intent));
    }

    static synchronized void remove(LocationListener listener) {
        sRequests.removeIf(r -> r.listener == listener);
    }

    /** A new run starts with no fix and no requests. */
    static synchronized void reset() {
        sLast = null;
        sRequests.clear();
    }

    private static void deliver(Request request, Location location) {
        if (request.intent != null) {
            Intent fillIn = new Intent();
            fillIn.putExtra(EXTRA_LOCATION_RESULT, LocationResult.create(Collections.singletonList(new Location(location))));
            fillIn.putExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED, new Location(location));
            try {
                request.intent.send(request.context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                // Its owner cancelled it: the request ends, as the provider drops it.
                synchronized (HostLocation.class) {
                    sRequests.remove(request);
                }
            }
        } else if (request.client.isConnected()) {
            new Handler(request.client.getLooper()).post(() -> request.listener.onLocationChanged(new Location(location)));
        } else {
            // The client's connection ended, and with it its listeners' requests.
            synchronized (HostLocation.class) {
                sRequests.remove(request);
            }
        }
    }
}
