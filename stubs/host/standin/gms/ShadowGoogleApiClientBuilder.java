/*
 * Stands in for GoogleApiClient.Builder of play-services-base 17, whose own build() needs
 * AndroidX classes that this build lacks and a Play services app to bind to: the shadow keeps
 * the APIs, connection callbacks and failure listeners it is given and builds a HostApiClient
 * from them, which connects to the host's Play services stand-ins. A Robolectric shadow, named
 * in robolectric.properties.
 */
package standin.gms;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

@Implements(GoogleApiClient.Builder.class)
public class ShadowGoogleApiClientBuilder {

    @RealObject
    private GoogleApiClient.Builder mBuilder;

    private Context mContext;
    private final List<Api<?>> mApis = new ArrayList<>();
    private final List<GoogleApiClient.ConnectionCallbacks> mCallbacks = new ArrayList<>();
    private final List<GoogleApiClient.OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

    @Implementation
    protected void __constructor__(Context context) {
        // A null context is kept here; the real builder throws for it.
        mContext = context;
    }

    @Implementation
    protected GoogleApiClient.Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
        mApis.add(api);
        return mBuilder;
    }

    @Implementation
    protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callbacks) {
        mCallbacks.add(callbacks);
        return mBuilder;
    }

    @Implementation
    protected GoogleApiClient.Builder addOnConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener listener) {
        mFailedListeners.add(listener);
        return mBuilder;
    }

    @Implementation
    protected GoogleApiClient build() {
        if (mApis.isEmpty()) {
            // As the real builder: a client without an API has nothing to connect to.
            throw new IllegalStateException("must call addApi() to add at least one API");
        }
        return new HostApiClient(mContext, mApis, mCallbacks, mFailedListeners);
    }
}
