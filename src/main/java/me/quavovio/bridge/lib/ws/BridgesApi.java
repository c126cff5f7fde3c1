/*
 * Retrofit endpoint declarations for bridges, locks and commands. Paths are resolved against the
 * base URL of BridgeApiManager's client. Every method returns an Observable of the full Response,
 * so ApiSubscriber can inspect the status code and error body.
 */
package me.quavovio.bridge.lib.ws;

import java.util.ArrayList;
import java.util.List;

import me.quavovio.bridge.lib.ws.responce.impl.Account;
import me.quavovio.bridge.lib.ws.responce.impl.Bridge;
import me.quavovio.bridge.lib.ws.responce.impl.BridgeCommand;
import me.quavovio.bridge.lib.ws.responce.impl.Command;
import me.quavovio.bridge.lib.ws.responce.impl.Lock;
import me.quavovio.bridge.lib.ws.responce.impl.LockCommand;

import retrofit2.Response;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface BridgesApi {
    interface Bridges {
        @GET("bridges")
        Observable<Response<List<Bridge>>> get();

        @GET("bridges/{bridge_id}")
        Observable<Response<Bridge>> get(@Path("bridge_id") String bridgeId);

        @DELETE("bridges/{bridge_id}/owners/{account_id}")
        Observable<Response<Void>> deleteOwner(@Path("bridge_id") String bridgeId, @Path("account_id") String AccountId);

        @DELETE("bridges/{bridge_id}/owners")
        Observable<Response<Void>> deleteOwners(@Path("bridge_id") String bridgeId);

        /**
         * The signature is sent as a query parameter, not in the body.
         */
        @POST("bridges/{bridge_id}/owners")
        Observable<Response<Account>> postOwners(@Path("bridge_id") String bridgeId, @Query("signature") String signature);

        @GET("bridges/{bridge_id}/owners")
        Observable<Response<List<Account>>> getOwners(@Path("bridge_id") String bridgeId);

        /**
         * Retrofit repeats an iterable query parameter once per element, for example
         * params=a&params=b.
         */
        @POST("bridges/{bridge_id}/commands")
        Observable<Response<BridgeCommand>> postCommand(
                @Path("bridge_id") String bridgeId,
                @Query("command_type") String commandType,
                @Query("params") ArrayList<String> params);

        @DELETE("bridges/{bridge_id}/locks/{lock_id}")
        Observable<Response<Void>> deleteLocks(@Path("bridge_id") String bridgeId, @Path("lock_id") String lockId);

        @POST("bridges/{bridge_id}/locks")
        Observable<Response<Lock>> postLocks(@Path("bridge_id") String bridgeId, @Query("lock_id") String lockId);

        @GET("bridges/{bridge_id}/locks")
        Observable<Response<List<Lock>>> getLocks(@Path("bridge_id") String bridgeId);
    }
    interface Locks {

        /**
         * Values sent as command_type to the lock command endpoints.
         */
        String COMMAND_TYPE_OPEN = "open";

        String COMMAND_TYPE_CLOSE = "close";

        String COMMAND_TYPE_READ_STATUS = "read_status";

        String COMMAND_TYPE_CHANGE_SETTINGS = "change_settings";

        @GET("locks/{lock_id}")
        Observable<Response<Lock>> get(@Path("lock_id") String lockId);

        @POST("locks/{lock_id}/commands")
        Observable<Response<LockCommand>> postCommand(
                @Path("lock_id") String lockId,
                @Query("command_type") String commandType);

        /**
         * Same endpoint as the two-argument form, with one extra query parameter, param1.
         */
        @POST("locks/{lock_id}/commands")
        Observable<Response<LockCommand>> postCommand(
                @Path("lock_id") String lockId,
                @Query("command_type") String commandType,
                @Query("param1") String param1);
    }

    interface Commands {
        @GET("commands/{command_id}")
        Observable<Response<Command>> get(@Path("command_id") String commandId);
    }
}
