/*
 * Package-private counterpart that builds the Retrofit client for the auth service. On every
 * request it attaches a freshly signed RS256 JWT made from the device id and private key.
 * initialize must run before newDevicesApi. The bridge API manager calls it during its own
 * initialize, and uses it again whenever a 401 needs a new access token.
 */
package me.quavovio.bridge.lib.ws;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Calendar;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/* package */ class BridgeAuthApiManager implements BridgesAuthApi {

    private static final String BASE_URL = "https://auth.vendor.example/v1/";
    private static final String BASE_URL_DEBUG = "https://auth-staging.vendor.example/v1/";
    private static boolean sDebuggable = false;
    private static Retrofit sRetrofit;
    private static String sDeviceId;
    /**
     * Used to sign each JWT; with it or the device id unset, no token can be built.
     */
    private static PrivateKey sPrivateKey;

    private BridgeAuthApiManager() {
    }

    /* package */
    static void initialize(boolean debuggable,  String deviceId, PrivateKey pk) throws NoSuchAlgorithmException, JSONException, SignatureException, InvalidKeyException, UnsupportedEncodingException {
        sDebuggable = debuggable;
        sDeviceId = deviceId;
        sPrivateKey = pk;
        bindService();
    }

    /**
     * The system property "smartlock.bridge_auth", when set, overrides the base URL.
     */
    private static Retrofit bindService() throws InvalidKeyException, SignatureException, NoSuchAlgorithmException, JSONException, UnsupportedEncodingException {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        if (sDebuggable) {
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        } else {
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        }

        RequestHeaderInterceptor requestHeaderInterceptor = new RequestHeaderInterceptor();
        OkHttpClient okHttpclient = new OkHttpClient.Builder()
                .addInterceptor(requestHeaderInterceptor)
                .addInterceptor(httpLoggingInterceptor)
                .build();

        sRetrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("smartlock.bridge_auth", sDebuggable ? BASE_URL_DEBUG : BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(okHttpclient)
                .build();
        return sRetrofit;
    }

    /* package */
    static Devices newDevicesApi() {
        checkInitialize();
        return sRetrofit.create(Devices.class);
    }

    /**
     * Builds header.payload.signature from Base64 of the header JSON and the payload JSON, signed
     * with SHA256withRSA. Returns null when the device id or key is missing or when any step
     * throws.
     */
    private static String newJwtToken() {

        String jwt = "";
        try {

            if (sDeviceId == null || sPrivateKey == null) {
                return null;
            }


            /**
             * ヘッダ
             */
            JSONObject header = new JSONObject();
            header.put("alg", "RS256");
            header.put("typ", "JWT");
            jwt += Base64.encodeToString(header.toString().getBytes(), Base64.NO_WRAP);
            jwt += ".";

            /**
             * ペイロード
             */
            JSONObject payload = new JSONObject();
            payload.put("sub", sDeviceId);

            // Expiry is local time plus 15 minutes, in seconds: a clock of 1,000,000,000,000 ms
            // gives 1,000,900,000 ms, which is "1000900".
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, 15);

            payload.put("exp", Long.toString(cal.getTimeInMillis() / 1000)); //15分後
            // NO_WRAP keeps line breaks out, since the token is sent as a single header value.
            jwt += Base64.encodeToString(payload.toString().getBytes(), Base64.NO_WRAP);

            /**
             * 署名
             */
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(sPrivateKey);
            // Signs "header.payload", the two segments and the dot between them; the second dot is
            // added only after signing.
            signature.update(jwt.getBytes("UTF-8"));

            jwt += ".";
            jwt += Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            jwt = null;
        }
        return jwt;
    }

    private static void checkInitialize() {
        if (sRetrofit == null) {
            throw new RuntimeException("please initialize BridgeAuthApiManager.");
        }
    }

    private static class RequestHeaderInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder();
            // A new token is built per request; a null result is sent as "Bearer null".
            builder.addHeader("Authorization", "Bearer " + newJwtToken());
            return chain.proceed(builder.build());
        }
    }

}
