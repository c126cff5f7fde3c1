/*
 * Stands in for the Google Play services app on the device, as GoogleApiAvailability sees it
 * (through GooglePlayServicesUtilLight, where play-services-basement 17 checks the package): the
 * host has Play services installed and up to date, so the check answers SUCCESS (the real check
 * looks for the com.google.android.gms package, which Robolectric's device lacks). A Robolectric
 * shadow, named in robolectric.properties.
 */
package standin.gms;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtilLight.class)
public class ShadowGooglePlayServicesUtil {

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        // minApkVersion is ignored: any version answers SUCCESS.
        return ConnectionResult.SUCCESS;
    }
}
