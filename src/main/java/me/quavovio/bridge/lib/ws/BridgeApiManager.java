/*
 * Builds the shared Retrofit client for the bridge API and hands out the Bridges, Locks and
 * Commands interfaces. initialize stores the debug flag, context and device id. It then
 * initializes the auth manager with the device id and private key, and builds the client. The
 * newXxxApi methods must come after initialize or they throw. Each request is sent with the access
 * token stored in preferences. A 401 makes the interceptor fetch a fresh token from the auth
 * service, store it, and retry once. ApiSubscriber routes each response to a success or failure
 * callback.
 */
package me.quavovio.bridge.lib.ws;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;

import me.quavovio.bridge.lib.util.BridgeLog;
import me.quavovio.bridge.lib.util.PreferencesUtil;
import me.quavovio.bridge.lib.ws.responce.impl.Device;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Subscriber;

import static me.quavovio.bridge.lib.util.PreferencesDefine.KEY_QB_API_ACCESS_TOKEN;

/**
 * ブリッジAPI のエントリポイント
 */
public class BridgeApiManager implements BridgesApi {

    // 本番環境用 API URL
    private static final String BASE_URL = "https://hub.vendor.example/v1/c/";
    // ステージング環境用 API URL
    private static final String BASE_URL_DEBUG = "https://api-staging.vendor.example/v1/c/";
    /**
     * Null until initialize runs; each call to initialize replaces it with a new client.
     */
    private static Retrofit sRetrofit;
    /**
     * Allowed number of token refreshes per request: one, so at most two requests go out.
     */
    private static final int BRIDGE_API_RETRY_COUNT = 1;
    private static boolean sDebuggable = false;
    /**
     * Used from the interceptor to read and write the stored access token.
     */
    private static Context sContext;
    private static String sDeviceId;

    private BridgeApiManager() {
    }

    public static void initialize(boolean debuggable, Context context, String deviceId, PrivateKey pk)
            throws NoSuchAlgorithmException, JSONException, SignatureException, InvalidKeyException, UnsupportedEncodingException {
        sDebuggable = debuggable;
        sContext = context;
        sDeviceId = deviceId;
        // The auth manager is set up first because the 401 handler below calls its newDevicesApi,
        // which throws if it was never initialized.
        BridgeAuthApiManager.initialize(debuggable, deviceId, pk);
        bindService();
    }


    private static Retrofit bindService() throws InvalidKeyException, SignatureException, NoSuchAlgorithmException, JSONException, UnsupportedEncodingException {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        if (sDebuggable) {
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        } else {
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        }

        RequestHeaderInterceptor requestHeaderInterceptor = new RequestHeaderInterceptor();
        // The header interceptor runs before the logging interceptor, so the logged request
        // already carries the Authorization header.
        OkHttpClient okHttpclient = new OkHttpClient.Builder()
                .addInterceptor(requestHeaderInterceptor)
                .addInterceptor(httpLoggingInterceptor)
                .build();

        // The system property "smartlock.bridge", when set, overrides the base URL; otherwise the
        // debug flag chooses staging or production.
        sRetrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("smartlock.bridge", sDebuggable ? BASE_URL_DEBUG : BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(okHttpclient)
                .build();
        return sRetrofit;
    }

    public static Bridges newBridgesApi() {
        checkInitialize();
        return sRetrofit.create(Bridges.class);
    }

    public static Locks newLocksApi() {
        checkInitialize();
        return sRetrofit.create(Locks.class);
    }

    public static Commands newCommandsApi() {
        checkInitialize();
        return sRetrofit.create(Commands.class);
    }

    /**
     * Guards all three factory methods against use before initialize.
     */
    private static void checkInitialize() {
        if (sRetrofit == null) {
            throw new RuntimeException("please initialize BridgeApiManager.");
        }
    }


    private static class RequestHeaderInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder();
            // With no stored token the default is null, and string concatenation sends "Bearer
            // null".
            builder.addHeader("Authorization", "Bearer " + PreferencesUtil.getString(sContext, KEY_QB_API_ACCESS_TOKEN, null));
            Response response = chain.proceed(builder.build());
            // Trace: i starts at 1. A 401 refreshes the token, retries and continues with i = 0. A
            // second 401 hits the inner break, then the outer break, and that response is
            // returned. Any non-401 code falls to the outer break at once.
            for (int i = BRIDGE_API_RETRY_COUNT; i >= 0; i--) {
                switch (response.code()) {
                    case 401:
                        if (i == 0) {
                            break;
                        }
                        try {
                            // A blocking call on the interceptor's thread, signed by the auth
                            // manager's own interceptor.
                            Call<Device> call = BridgeAuthApiManager.newDevicesApi().get(sDeviceId);
                            Device device = call.execute().body();
                            // The stored token is overwritten only when a non-null one arrives;
                            // otherwise the retry resends the old token.
                            if (device != null && device.accessToken != null) {
                                PreferencesUtil.putString(sContext, KEY_QB_API_ACCESS_TOKEN, device.accessToken);
                            }
                            // Starts again from the original request, so the Authorization header
                            // is not added a second time.
                            Request.Builder newBuilder = chain.request().newBuilder();
                            newBuilder.addHeader("Authorization", "Bearer " + PreferencesUtil.getString(sContext, KEY_QB_API_ACCESS_TOKEN, null));
                            response = chain.proceed(newBuilder.build());
                            continue;
                        } catch (Exception e) {
                            //nop
                            //loginの失敗はもう知らない
                        }
                }
                break;
            }
            return response;
        }
    }

    /**
     * {@link Subscriber} のラッパークラス。
     * 共通のエラーハンドリングの提供を目的として用意されている。
     * @param <ApiResponse>
     */
    public static abstract class ApiSubscriber<ApiResponse> extends Subscriber<retrofit2.Response<ApiResponse>> {

        /**
         * Counts as success only for a 2xx code with no error body; everything else goes to
         * onApiFailed with the code and error body.
         */
        @Override
        public final void onNext(retrofit2.Response<ApiResponse> response) {
            if (response.errorBody() == null && response.isSuccessful())
                onApiSuccess(response.code(), response.body());
            else {
                onApiFailed(response.code(), response.errorBody());
            }
        }

        @Override
        public void onCompleted() {
        }

        /**
         * Transport or conversion errors are only logged, and only while BridgeLog output is on;
         * subclasses override this to react.
         */
        @Override
        public void onError(Throwable e) {
            BridgeLog.e(e);
        }

        protected abstract void onApiSuccess(int statusCode, ApiResponse body);

        protected abstract void onApiFailed(int statusCode, ResponseBody errorBody);
    }

}
