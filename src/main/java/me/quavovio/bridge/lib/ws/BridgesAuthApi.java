/*
 * The auth-service endpoint for a device's access token, returned as a blocking Call.
 */
package me.quavovio.bridge.lib.ws;

import me.quavovio.bridge.lib.ws.responce.impl.Device;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/* package */ interface BridgesAuthApi {

    interface Devices {

        @GET("devices/{device_id}/access_token")
        Call<Device> get(@Path("device_id") String deviceId);
    }
}
