/*
 * Wraps the device's HTTP API for the smart-lock service: it keeps this device's identity and key
 * material, builds a form request for each endpoint, and runs it through Volley with retries and
 * automatic re-login. Each endpoint has a private do* builder that creates one
 * MultipartJsonRequest and adds it to mQueue. Public async and blocking wrappers pass that builder
 * as a SomeRequest to doRequestAsync or doRequestSync, so it can be sent again. Those two retry
 * transport failures, and on a status_code of 910 they log in again (by password or by a signed
 * challenge) and resend once. initialize must finish before any request, because every builder
 * reads mDeviceID and the key fields; the shared preferences keep the device ID, login data and
 * the cloud key set between runs.
 */
package me.quavovio.smartlock.lib.du;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.draratro.mq.MQLibrary;
import com.draratro.mq.MQPrivateKey;
import com.draratro.mq.MQPublicKey;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import me.quavovio.smartlock.lib.Util.Constants;
import me.quavovio.smartlock.lib.Util.IJsonResponseCompleted;
import me.quavovio.smartlock.lib.Util.KeyManager;
import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.lib.Util.MultiPartStack;
import me.quavovio.smartlock.lib.Util.MultipartJsonRequest;
import me.quavovio.smartlock.lib.ru.EKeySecret;
import me.quavovio.smartlock.lib.ru.EKeyTermOfValidity;
import me.quavovio.smartlock.lib.ru.SmartLockBatteryStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DuCommunicator {
    /**
     * Base of an OAuth dialog URL asking for the email scope. It ends in redirect_uri=, so the two
     * Fb URL builders below append an already URL-encoded server address to it.
     */
    public static final String FACEBOOK_URL_BASE = "https://www.facebook.com/dialog/oauth?client_id=YOUR_FACEBOOK_APP_ID&scope=email&redirect_uri=";
    /**
     * A request that can be sent again: each call to request must build and enqueue a new HTTP
     * request that reports to the given listeners. The retry and re-login helpers call it several
     * times, so every retry resends the whole form, including any attached image file.
     */
    interface SomeRequest<T> {
        public void request(final Listener<T> listener, final ErrorListener errorListener);
    }

    /**
     * Volley retry settings for the registration and password calls: a 60-second timeout and zero
     * Volley retries. Each attempt is therefore a single HTTP try, and all repetition comes from
     * the retry helpers in this class. The other builders pass the same values as literals.
     */
    static final int DEFAULT_TIMEOUT_MS = 60000;
    static final int DEFAULT_MAX_RETRIES = 0;
    static final float DEFAULT_BACKOFF_MULT = 1.0f;

    Context mContext;
    SharedPreferences mSharedPreferences;
    UUID mDeviceID;
    /**
     * Queue built on MultiPartStack. Every MultipartJsonRequest and the async image fetch go
     * through it, while mRequestQueue serves only the firmware version download.
     */
    RequestQueue mQueue;
    /**
     * The key fields are filled by initialize and replaced by setCloudDeviceInfo. In the cloud
     * branch a stored key that fails to parse leaves its field null, and the first builder that
     * calls getEncoded or signs with it then throws.
     */
    RSAPublicKey mRSAPublicKey;
    PrivateKey mRSAPrivateKey;
    MQPublicKey mMQPublicKey;
    MQPrivateKey mMQPrivateKey;
    RSAPublicKey mOAEPPublicKey;
    PrivateKey mOAEPPrivateKey;
    /**
     * Only doAuthenticateWithPassword reads this flag. When it is true, the login URL switches to
     * the Simely endpoint and the address is sent as email instead of mail_address.
     */
    private boolean mIsSimelyMode = false;

    /**
     * Leaves mIsSimelyMode false. initialize runs here, so a failure while reading or creating
     * keys is thrown from the constructor and no half-built instance is returned.
     */
    public DuCommunicator(Context context, SharedPreferences sharedPreferences) throws Exception {
        mContext = context;
        mSharedPreferences = sharedPreferences;
        initialize();
    }

    /**
     * Same as the two-argument constructor but sets mIsSimelyMode first. initialize does not read
     * the flag, so the order only matters for later password logins.
     */
    public DuCommunicator(Context context, SharedPreferences sharedPreferences, boolean isSimelyMode) throws Exception {
        mContext = context;
        mSharedPreferences = sharedPreferences;
        mIsSimelyMode = isSimelyMode;
        initialize();
    }

    /**
     * Builds both request queues, then loads or creates the device UUID, then fills the six key
     * fields from one of two sources. The cloud key set saved by setCloudDeviceInfo is used when
     * is_cloud_device is the string true; the AndroidKeyStore aliases are used otherwise. Calling
     * it again recreates both queues and reloads every key from storage.
     */
    public void initialize() throws Exception {
        MultiPartStack multiPartStack = new MultiPartStack();
        mQueue = Volley.newRequestQueue(mContext, multiPartStack);
        mRequestQueue = Volley.newRequestQueue(mContext);

        // deviceID
        String deviceIDStr = mSharedPreferences.getString("device_id", null);
        // First run: no device_id is stored, so a random UUID is created and saved in upper case.
        // commit is used here, so the write has finished before the next line logs its boolean
        // result.
        if(deviceIDStr == null) {
            mDeviceID = UUID.randomUUID();
            boolean result = mSharedPreferences.edit().putString("device_id", mDeviceID.toString().toUpperCase()).commit();
            LogUtil.d("Initialize device info: " + result);
            // A new device starts its last log date at creation time instead of the zero default
            // that getLastLogDate would otherwise return.
            setLastLogDate(new Date());
        } else {
            // Reuses the stored ID. UUID.fromString accepts the upper-case hex that is stored, but
            // mDeviceID.toString returns lower case again, which is why every request upper-cases
            // it before sending.
            mDeviceID = java.util.UUID.fromString(deviceIDStr);
        }

        // Only the exact string true, as written by setCloudDeviceInfo, selects the stored cloud
        // key set. Any other value, including a missing entry, falls through to the key store
        // branch.
        if(mSharedPreferences.getString("is_cloud_device", null) != null && mSharedPreferences.getString("is_cloud_device", null).equals("true")) {
            // rsa public key
            mRSAPublicKey = null;
            // cloud_rsa_pk holds the Base64 body of a PEM public key, with the armor lines already
            // removed by setCloudDeviceInfo. It is decoded and parsed as an X.509
            // SubjectPublicKeyInfo. Any parse exception is swallowed, leaving mRSAPublicKey null.
            byte[] rsaPublicKeyEnc = Base64.decode(mSharedPreferences.getString("cloud_rsa_pk", null), Base64.NO_WRAP);
            if(rsaPublicKeyEnc != null) {
                try {
                    KeyFactory kf = KeyFactory.getInstance("RSA");
                    mRSAPublicKey = (RSAPublicKey)kf.generatePublic(new X509EncodedKeySpec(rsaPublicKeyEnc));
                } catch (Exception e) {
                }
            }

            // rsa private key
            mRSAPrivateKey = null;
            // Private halves are stored as PKCS#8 bodies and parsed with PKCS8EncodedKeySpec. As
            // with the public key, a failure leaves the field null instead of stopping initialize.
            byte[] rsaPrivateKeyEnc = Base64.decode(mSharedPreferences.getString("cloud_rsa_sk", null), Base64.NO_WRAP);
            if(rsaPrivateKeyEnc != null) {
                try {
                    KeyFactory kf = KeyFactory.getInstance("RSA");
                    mRSAPrivateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(rsaPrivateKeyEnc));
                } catch (Exception e) {
                }
            }

            // OAEP public key
            mOAEPPublicKey = null;
            // The OAEP pair is parsed exactly like the RSA pair, from cloud_oaep_pk and
            // cloud_oaep_sk, and also ends up as null fields on failure.
            byte[] OAEPPublicKeyEnc = Base64.decode(mSharedPreferences.getString("cloud_oaep_pk", null), Base64.NO_WRAP);
            if(OAEPPublicKeyEnc != null) {
                try {
                    KeyFactory kf = KeyFactory.getInstance("RSA");
                    mOAEPPublicKey = (RSAPublicKey)kf.generatePublic(new X509EncodedKeySpec(OAEPPublicKeyEnc));
                } catch (Exception e) {
                }
            }

            // OAEP private key
            mOAEPPrivateKey = null;
            byte[] OAEPPrivateKeyEnc = Base64.decode(mSharedPreferences.getString("cloud_oaep_sk", null), Base64.NO_WRAP);
            if(OAEPPrivateKeyEnc != null) {
                try {
                    KeyFactory kf = KeyFactory.getInstance("RSA");
                    mOAEPPrivateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(OAEPPrivateKeyEnc));
                } catch (Exception e) {
                }
            }

            // mq public key
            mMQPublicKey = MQPublicKey.decode(Base64.decode(mSharedPreferences.getString("cloud_mq_pk", null), Base64.DEFAULT));

            // mq private key
            mMQPrivateKey = MQPrivateKey.decode(Base64.decode(mSharedPreferences.getString("cloud_mq_sk", null), Base64.DEFAULT));
        } else {
            // Non-cloud devices take both RSA pairs from AndroidKeyStore under two fixed aliases,
            // the same ones clearKeyStore deletes. The casts require KeyManager to return RSA
            // keys; anything else throws ClassCastException out of initialize.
            KeyPair keyPair = KeyManager.getRSAKeyPair(mContext, "AndroidKeyStore", "KEYSTORE_CU_RSA");
            mRSAPrivateKey = keyPair.getPrivate();
            mRSAPublicKey = (RSAPublicKey)keyPair.getPublic();

            KeyPair keyPairOAEP = KeyManager.getRSAKeyPair(mContext, "AndroidKeyStore", "KEYSTORE_CU_OAEP");
            mOAEPPrivateKey = keyPairOAEP.getPrivate();
            mOAEPPublicKey = (RSAPublicKey)keyPairOAEP.getPublic();

            // mq key pair
            KeyPair mqKeyPair = KeyManager.getMQKeyPair(mSharedPreferences, "mq_public_key", "mq_private_key", mRSAPublicKey);
            // The MQ pair comes from KeyManager.getMQKeyPair, which is given the two preference
            // names and the RSA public key just loaded, so the RSA pair has to be read first.
            // Unlike the cloud branch, no try guards these fields.
            mMQPublicKey = (MQPublicKey) mqKeyPair.getPublic();
            mMQPrivateKey = (MQPrivateKey) mqKeyPair.getPrivate();
        }
    }

    /**
     * Stored with apply. A getAccountID right after still sees the new value, because
     * SharedPreferences updates its in-memory copy immediately.
     */
    public void setAccountID(String accountID) {
        mSharedPreferences.edit().putString("account_id", accountID).apply();
    }

    /**
     * Each field is written with its own editor and apply. isPasswordLogin depends on mail_address
     * and password, so storing both here switches the 910 handlers to password re-login.
     */
    public void setLoginInfo(String mailAddress, String password, String type, String companyName) {
        mSharedPreferences.edit().putString("mail_address", mailAddress).apply();
        mSharedPreferences.edit().putString("password", password).apply();
        mSharedPreferences.edit().putString("type", type).apply();
        mSharedPreferences.edit().putString("company_name", companyName).apply();
    }

    /**
     * True only when both mail_address and password are stored; if either is missing, the 910
     * handlers use the signed-challenge login. Empty strings still count as present.
     */
    public Boolean isPasswordLogin() {
        String mailAddress = getMailAddress();
        String password = getPassword();
        if (mailAddress != null && password != null) {
            return true;
        }
        return false;
    }

    public String getAccountID() {
        return mSharedPreferences.getString("account_id", null);
    }

    public String getMailAddress() {
        return mSharedPreferences.getString("mail_address", null);
    }

    public String getPassword() {
        return mSharedPreferences.getString("password", null);
    }

    public String getType() {
        return mSharedPreferences.getString("type", null);
    }

    public String getCompanyName() {
        return mSharedPreferences.getString("company_name", null);
    }

    /**
     * toString of this UUID is lower case; every request in this class upper-cases it before
     * sending.
     */
    public UUID getDeviceID() {
        return mDeviceID;
    }

    public RSAPublicKey getRSAPublicKey() {
        return mRSAPublicKey;
    }

    public PrivateKey getRSAPrivateKey() {
        return mRSAPrivateKey;
    }

    public MQPublicKey getMQPublicKey() {
        return mMQPublicKey;
    }

    public MQPrivateKey getMQPrivateKey() {
        return mMQPrivateKey;
    }

    public RSAPublicKey getOAEPPublicKey() {
        return mOAEPPublicKey;
    }

    public PrivateKey getOAEPPrivateKey() {
        return mOAEPPrivateKey;
    }


    /**
     * Stores milliseconds since the epoch under last_log_date.
     */
    public void setLastLogDate(Date date) {
        mSharedPreferences.edit().putLong("last_log_date", date.getTime()).apply();
    }

    /**
     * With no stored value, the default of zero gives the epoch instant, so an unset date compares
     * as earlier than any real log date.
     */
    public Date getLastLogDate() {
        long t = mSharedPreferences.getLong("last_log_date", 0);
        return new Date(t);
    }
    /**
     * Reads session_id from the shared preferences. This class never writes that key itself, and
     * it passes the same preferences object to every MultipartJsonRequest it builds.
     */
    public String getSessionId() {
        return mSharedPreferences.getString("session_id", null);
    }

    /**
     * Switches this device to a server-issued identity. It stores the ID and the six keys and
     * marks is_cloud_device, so initialize takes the cloud branch on later runs. It also rebuilds
     * every key field and mDeviceID in memory, so no second initialize is needed. rsaPk, rsaSk,
     * oaepPk and oaepSk are PEM text; mqPk and mqSk are plain Base64.
     */
    public void setCloudDeviceInfo(String deviceID, String rsaPk, String rsaSk, String mqPk, String mqSk, String oaepPk, String oaepSk) {
        // The regex removes the BEGIN line with its line break and the END line with an optional
        // line break. For example, a header line, a body line MIIB... and a footer line, each
        // ended by \n, become MIIB... followed by one \n. Line breaks inside the body are kept.
        String rsaPkString = rsaPk.replaceAll("(-+BEGIN PUBLIC KEY-+\\r?\\n|-+END PUBLIC KEY-+\\r?\\n?)", "");
        String rsaSkString = rsaSk.replaceAll("(-+BEGIN PRIVATE KEY-+\\r?\\n|-+END PRIVATE KEY-+\\r?\\n?)", "");

        String oaepPkString = oaepPk.replaceAll("(-+BEGIN PUBLIC KEY-+\\r?\\n|-+END PUBLIC KEY-+\\r?\\n?)", "");
        String oaepSkString = oaepSk.replaceAll("(-+BEGIN PRIVATE KEY-+\\r?\\n|-+END PRIVATE KEY-+\\r?\\n?)", "");
        
        // Preferences are written with apply before any key is parsed. The stored values therefore
        // persist even when a key below fails to parse and its field is left null.
        mSharedPreferences.edit().putString("device_id", deviceID).apply();
        mSharedPreferences.edit().putString("cloud_rsa_pk", rsaPkString).apply();
        mSharedPreferences.edit().putString("cloud_rsa_sk", rsaSkString).apply();
        mSharedPreferences.edit().putString("cloud_mq_pk", mqPk).apply();
        mSharedPreferences.edit().putString("cloud_mq_sk", mqSk).apply();
        mSharedPreferences.edit().putString("cloud_oaep_pk", oaepPkString).apply();
        mSharedPreferences.edit().putString("cloud_oaep_sk", oaepSkString).apply();
        mSharedPreferences.edit().putString("is_cloud_device", "true").apply();

        // rsa public key
        mRSAPublicKey = null;
        // Same decode and parse as in initialize's cloud branch. It uses the stripped strings
        // directly, so the result does not wait on the asynchronous preference writes.
        byte[] rsaPublicKeyEnc = Base64.decode(rsaPkString, Base64.NO_WRAP);
        if(rsaPublicKeyEnc != null) {
            try {
                KeyFactory kf = KeyFactory.getInstance("RSA");
                mRSAPublicKey = (RSAPublicKey)kf.generatePublic(new X509EncodedKeySpec(rsaPublicKeyEnc));
            } catch (Exception e) {
            }
        }

        // rsa private key
        mRSAPrivateKey = null;
        byte[] rsaPrivateKeyEnc = Base64.decode(rsaSkString, Base64.NO_WRAP);
        if(rsaPrivateKeyEnc != null) {
            try {
                KeyFactory kf = KeyFactory.getInstance("RSA");
                mRSAPrivateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(rsaPrivateKeyEnc));
            } catch (Exception e) {
            }
        }

        // mq public key
        mMQPublicKey = null;

        // MQ keys are decoded with Base64.DEFAULT and the RSA and OAEP bodies with NO_WRAP,
        // matching how initialize reads the same values back. MQPublicKey.decode is outside any
        // try, so a bad value throws from this method after the RSA fields have already been
        // replaced.
        mMQPublicKey = MQPublicKey.decode(Base64.decode(mqPk, Base64.DEFAULT));

        // mq private key
        mMQPrivateKey = null;

        mMQPrivateKey = MQPrivateKey.decode(Base64.decode(mqSk, Base64.DEFAULT));

        // OAEP public key
        mOAEPPublicKey = null;
        byte[] OAEPPublicKeyEnc = Base64.decode(oaepPkString, Base64.NO_WRAP);
        if(OAEPPublicKeyEnc != null) {
            try {
                KeyFactory kf = KeyFactory.getInstance("RSA");
                mOAEPPublicKey = (RSAPublicKey)kf.generatePublic(new X509EncodedKeySpec(OAEPPublicKeyEnc));
            } catch (Exception e) {
            }
        }

        // OAEP private key
        mOAEPPrivateKey = null;
        byte[] OAEPPrivateKeyEnc = Base64.decode(oaepSkString, Base64.NO_WRAP);
        if(OAEPPrivateKeyEnc != null) {
            try {
                KeyFactory kf = KeyFactory.getInstance("RSA");
                mOAEPPrivateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(OAEPPrivateKeyEnc));
            } catch (Exception e) {
            }
        }

        // deviceID must be UUID text. It is stored exactly as given, without upper-casing, and
        // UUID.fromString throws IllegalArgumentException for anything else.
        mDeviceID = java.util.UUID.fromString(deviceID);

    }

    /**
     * Asynchronous retry. Each failed attempt with a count below 3 starts another with count + 1,
     * and a failure at count 3 sends one last attempt wired straight to the caller's
     * errorListener. Starting from 0, that is up to five sends: counts 0, 1, 2 and 3, plus the
     * last one. A success at any attempt goes to listener once.
     */
    private <T>void doSomeRequestAsync(final SomeRequest<T> request, final int count, final Listener<T> listener, final ErrorListener errorListener) {
        request.request(listener, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(count == 3) {
                    request.request(listener, errorListener);
                } else {
                    doSomeRequestAsync(request, count + 1, listener, errorListener);
                }
            }
        });
    }

    /**
     * Blocking retry. Up to three attempts have their ExecutionException (a Volley error delivered
     * to the future) swallowed, then a fourth attempt's exception propagates, so at most four
     * sends. It blocks on each future, so it must not run on the Android main thread, where Volley
     * delivers responses.
     */
    private <T>T doSomeRequestSync(SomeRequest<T> request) throws Exception {
        for(int i=0; i<3; i++) {
            // 失敗しても三度まで再試行する
            try {
                RequestFuture<T> future = RequestFuture.<T>newFuture();
                request.request(future, future);
                // get waits with no time limit. The DefaultRetryPolicy timeout on each request is
                // what turns a hung attempt into an error.
                return future.get();
            } catch (ExecutionException ex) {
                continue;
            }
        }
        // An InterruptedException from get is not caught in the loop, so an interrupt ends the
        // retries at once.
        RequestFuture<T> future = RequestFuture.<T>newFuture();
        request.request(future, future);
        return future.get();
    }

    /**
     * Adapts the listener pair to IJsonResponseCompleted. Any JSON reply, including one with a
     * non-zero status_code or an unresolved 910, arrives as (json, true). Only a transport error
     * after all retries arrives as (null, false).
     */
    private void doRequestAsync(final SomeRequest<JSONObject> request, final IJsonResponseCompleted responseCompleted) {
        doRequestAsync(request, new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                responseCompleted.onResponseCompleted(jsonObject, true);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                responseCompleted.onResponseCompleted(null, false);
            }
        });

    }

    /**
     * Sends the request through doSomeRequestAsync and inspects each successful reply. A
     * status_code of 910 triggers a login and one resend. Every other reply goes to listener, and
     * so does the 910 reply itself when the login fails, so callers must check status_code
     * themselves.
     */
    private void doRequestAsync(final SomeRequest<JSONObject> request, final Listener<JSONObject> listener, final ErrorListener errorListener) {
        doSomeRequestAsync(request, 0, new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // A reply without a status_code reads as -1 and is passed through unchanged.
                int status_code = jsonObject.optInt("status_code", -1);
                switch(status_code) {
                    // 910 is the only status handled here; the login's own replies are handled by
                    // the two listeners built below.
                    case 910:
                        // 認証したうえで再度
                        Response.Listener<JSONObject> authenticated = new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject authenticateResponse) {
                                int status_code = authenticateResponse.optInt("status_code", -1);
                                switch(status_code) {
                                    // The login succeeded, so the original request is resent with
                                    // a new set of retries. This resend goes through
                                    // doSomeRequestAsync directly, so a second 910 reaches
                                    // listener instead of starting another login.
                                    case 0:
                                        doSomeRequestAsync(request, 0, listener, errorListener);
                                        break;
                                    default:
                                        // A login reply with any other status gives the caller the
                                        // original 910 reply, not the login reply.
                                        listener.onResponse(jsonObject);
                                }
                            }
                        };
                        Response.ErrorListener notAuthenticated = new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A login that fails at the transport level also ends with the
                                // original 910 reply on the success path; errorListener is not
                                // called.
                                listener.onResponse(jsonObject);
                            }
                        };
                        // Password login when both credentials are stored, signed-challenge login
                        // otherwise. The credentials are read now and captured, so each of the up
                        // to five login attempts sends the same pair.
                        if(isPasswordLogin()) {
                            final String mailAddress = getMailAddress();
                            final String password = getPassword();
                            doSomeRequestAsync(new SomeRequest<JSONObject>() {
                                @Override
                                public void request(Listener<JSONObject> authListener, ErrorListener authErrorListener) {
                                    doAuthenticateWithPassword(mailAddress, password, authListener, authErrorListener);
                                }
                            }, 0, authenticated, notAuthenticated);
                        } else {
                            // authenticate fetches a challenge and then sends the signed response,
                            // each step with its own retries, and passes the final reply to
                            // authenticated.
                            authenticate(authenticated, notAuthenticated);
                        }
                        break;
                    default:
                        listener.onResponse(jsonObject);
                        break;
                }
            }
        }, errorListener);
    }

    /**
     * Blocking counterpart of doRequestAsync. A transport failure after the last attempt is
     * rethrown as its underlying cause instead of an ExecutionException. A 910 reply triggers one
     * blocking login and one resend.
     */
    private JSONObject doRequestSync(SomeRequest<JSONObject> request) throws Exception {
        JSONObject  jobjet;
        try {
            jobjet = doSomeRequestSync(request);
        } catch (ExecutionException ex) {
            // The last attempt in doSomeRequestSync throws an ExecutionException wrapping the
            // Volley error; unwrapping it here gives the caller that error itself.
            throw (Exception)ex.getCause();
        }

        int status_code = jobjet.optInt("status_code", -1);
        switch(status_code) {
            // Login goes through authenticateWithPassword or authenticate(), which both use their
            // own retry loops instead of this method, so a 910 during login does not recurse.
            case 910:
                // 認証したうえで再度
                try {
                    JSONObject jobjAuth;
                    if(isPasswordLogin()) {
                        String mailAddress = getMailAddress();
                        String password = getPassword();
                        jobjAuth = authenticateWithPassword(mailAddress, password);
                    } else {
                        jobjAuth = authenticate();
                    }
                    status_code = jobjAuth.optInt("status_code", -1);
                    switch(status_code) {
                        case 0:
                            // Only a login status of 0 leads to a resend, and the resend's reply
                            // is returned whatever its status. The resend is inside the try, so if
                            // it fails, its exception is dropped and the original 910 reply is
                            // returned.
                            return doSomeRequestSync(request);
                    }
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
        // Reached for every non-910 reply and for every 910 that could not be cleared, so a JSON
        // object is returned unless the first request failed outright.
        return jobjet;
    }

    /**
     * Builds the type 1 registration form: both public keys in PEM form, the MQ public key, device
     * ID and model, account name, mail address, an optional account image and an optional
     * language. It passes false as MultipartJsonRequest's boolean argument, as do the other
     * registration builder and doGetChallenge; most builders pass true.
     */
    public void doRegisterDevice(String accountName, String mailAddress, File imageFile, int language, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "registerDevice";
        LogUtil.d(this.getClass().getName(), url + ", mailAddress=" + mailAddress);

        Map<String, String> stringParams = new HashMap<>();
        Map<String, Object> binaryParams = new HashMap<>();

        // type 1 is the full registration with account name and image; the next builder sends type
        // 2 and the OAuth URL carries type 3.
        stringParams.put("type", "1");

        // PEM wrapper: the header and its CRLF, then the Base64 body split into 64-character lines
        // ending in CRLF, then the footer. A body shorter than 64 characters gets no line break
        // before the footer.
        String rsaPublicKey = "";
        rsaPublicKey += "-----BEGIN PUBLIC KEY-----\r\n";
        rsaPublicKey += getBase64EncodedString(mRSAPublicKey.getEncoded());
        rsaPublicKey += "-----END PUBLIC KEY-----";
        stringParams.put("rsa_pk", rsaPublicKey);

        // Goes through the same line splitter, so an MQ key of 64 or more Base64 characters is
        // sent with CRLF breaks and a trailing CRLF.
        String mqPublicKey = getBase64EncodedString(mMQPublicKey.getEncoded());
        stringParams.put("mq_pk", mqPublicKey);

        {
            String rsaPublicKey2 = "";
            rsaPublicKey2 += "-----BEGIN PUBLIC KEY-----\r\n";
            rsaPublicKey2 += getBase64EncodedString(mOAEPPublicKey.getEncoded());
            rsaPublicKey2 += "-----END PUBLIC KEY-----";
            stringParams.put("oaep_pk", rsaPublicKey2);
        }

        // Upper-case hyphenated UUID text, the form every builder here uses for device and lock
        // IDs.
        stringParams.put("device_id", mDeviceID.toString().toUpperCase());

        // A model longer than 128 characters is cut to its first 127; a model of exactly 128 is
        // sent whole.
        String model = Build.MODEL;
        if(model.length() > 128) {
            model = model.substring(0, 127);
        }
        stringParams.put("device_name", model);

        stringParams.put("account_name", accountName);

        stringParams.put("mail_address", mailAddress);

        // A null or nonexistent file leaves out account_image. Otherwise the File object itself
        // goes into binaryParams for the multipart body.
        if (imageFile != null) {
            if(imageFile.exists()) {
                binaryParams.put("account_image", imageFile);
            }
        }

        // A negative language leaves the field out; zero or more is sent as decimal text.
        if(language >= 0) {
            stringParams.put("language", Integer.toString(language));
        }

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, binaryParams, mSharedPreferences, false, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    /**
     * Captures the arguments in finals so the SomeRequest can rebuild the same registration on
     * each retry and after a 910 login.
     */
    public void registerDevice(String accountName, String mailAddress, File imageFile, int language, final IJsonResponseCompleted responseCompleted) {
        final String finalAccountName = accountName;
        final String finalMailAddress = mailAddress;
        final File finalImageFile = imageFile;
        final int finalLanguage = language;
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
                doRegisterDevice(finalAccountName, finalMailAddress, finalImageFile, finalLanguage, listener, errorListener);
            }
        }, responseCompleted);
    }

    /**
     * Blocking variant. It throws the last Volley error if all four attempts fail.
     */
    public JSONObject registerDevice(String accountName, String mailAddress, File imageFile, int language) throws Exception {
        final String finalAccountName = accountName;
        final String finalMailAddress = mailAddress;
        final File finalImageFile = imageFile;
        final int finalLanguage = language;
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
                doRegisterDevice(finalAccountName, finalMailAddress, finalImageFile, finalLanguage, listener, errorListener);
            }
        });
    }

    /**
     * type 2 registration: the same keys, device ID and model as type 1, but no account name or
     * image, and binaryParams is null.
     */
    public void doRegisterDevice(String mailAddress, int language, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "registerDevice";
        LogUtil.d(this.getClass().getName(), url + ", mailAddress=" + mailAddress);

        Map<String, String> stringParams = new HashMap<>();

        stringParams.put("type", "2");

        String rsaPublicKey = "";
        rsaPublicKey += "-----BEGIN PUBLIC KEY-----\r\n";
        rsaPublicKey += getBase64EncodedString(mRSAPublicKey.getEncoded());
        rsaPublicKey += "-----END PUBLIC KEY-----";
        stringParams.put("rsa_pk", rsaPublicKey);

        String mqPublicKey = getBase64EncodedString(mMQPublicKey.getEncoded());
        stringParams.put("mq_pk", mqPublicKey);

        {
            String rsaPublicKey2 = "";
            rsaPublicKey2 += "-----BEGIN PUBLIC KEY-----\r\n";
            rsaPublicKey2 += getBase64EncodedString(mOAEPPublicKey.getEncoded());
            rsaPublicKey2 += "-----END PUBLIC KEY-----";
            stringParams.put("oaep_pk", rsaPublicKey2);
        }

        stringParams.put("device_id", mDeviceID.toString().toUpperCase());

        String model = Build.MODEL;
        if(model.length() > 128) {
            model = model.substring(0, 127);
        }
        stringParams.put("device_name", model);

        stringParams.put("mail_address", mailAddress);

        if(language >= 0) {
            stringParams.put("language", Integer.toString(language));
        }

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, false, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    public void registerDevice(String mailAddress, int language, final IJsonResponseCompleted responseCompleted) {
        final String finalMailAddress = mailAddress;
        final int finalLanguage = language;
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
                doRegisterDevice(finalMailAddress, finalLanguage, listener, errorListener);
            }
        }, responseCompleted);
    }

    public JSONObject registerDevice(String mailAddress, int language) throws Exception {
        final String finalMailAddress = mailAddress;
        final int finalLanguage = language;
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
                doRegisterDevice(finalMailAddress, finalLanguage, listener, errorListener);
            }
        });
    }

    /**
     * Password login. It uses the Simely endpoint when mIsSimelyMode is set, otherwise the main
     * endpoint's authenticateWithPassword, and passes true as MultipartJsonRequest's boolean
     * argument like most builders here.
     */
    public void doAuthenticateWithPassword(String mailAddress, String password, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url;
        if (mIsSimelyMode) {
            url = Constants.getSimelyApiEndpoint() + "api/bcu/sessions";
        } else {
            url = Constants.getApiEndpoint() + "authenticateWithPassword";
        }
        LogUtil.d(this.getClass().getName(), url + ", mailAddress=" + mailAddress);

        Map<String, String> stringParams = new HashMap<>();
        // The Simely endpoint takes the address as email and the main one as mail_address; the
        // password field name is the same for both.
        stringParams.put((mIsSimelyMode) ? "email" : "mail_address", mailAddress);
        stringParams.put("password", password);

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        mQueue.add(request);
    }

    /**
     * Goes through doRequestAsync. If this login itself returns 910, the handler logs in with the
     * stored credentials, not the ones passed here, before resending.
     */
    public void authenticateWithPassword(String mailAddress, String password, final IJsonResponseCompleted responseCompleted) {
        final String finalMailAddress = mailAddress;
        final String finalPassword = password;
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
                doAuthenticateWithPassword(finalMailAddress, finalPassword, listener, errorListener);
            }
        }, responseCompleted);
    }

    /**
     * Blocking login with its own four-attempt loop instead of doRequestSync, so a 910 reply is
     * returned unchanged instead of starting another login. doRequestSync relies on this when it
     * logs in.
     */
    public JSONObject authenticateWithPassword(String mailAddress, String password) throws Exception {
        for(int i=0; i<3; i++) {
            // 失敗しても三度まで再試行する
            try {
                RequestFuture<JSONObject> future = RequestFuture.newFuture();
                doAuthenticateWithPassword(mailAddress, password, future, future);
                return future.get();
            } catch (ExecutionException ex) {
                continue;
            }
        }
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        doAuthenticateWithPassword(mailAddress, password, future, future);
        return future.get();
    }

    /**
     * Builds the OAuth dialog URL for a type 3 registration; no request is sent. The same key and
     * device fields as doRegisterDevice are packed into a registerDevice query string, which is
     * then URL-encoded as a whole and appended after redirect_uri=.
     */
    public String getRegisterDeviceFbUrlString() {
        String fbString = FACEBOOK_URL_BASE;
        LogUtil.d(this.getClass().getName(), fbString);

        String url;
        Map<String, String> stringParams = new HashMap<>();

        stringParams.put("type", "3");

        String rsaPublicKey = "";
        rsaPublicKey += "-----BEGIN PUBLIC KEY-----\r\n";
        rsaPublicKey += getBase64EncodedString(mRSAPublicKey.getEncoded());
        rsaPublicKey += "-----END PUBLIC KEY-----";
        stringParams.put("rsa_pk", rsaPublicKey);

        String mqPublicKey = getBase64EncodedString(mMQPublicKey.getEncoded());
        stringParams.put("mq_pk", mqPublicKey);

        {
            String rsaPublicKey2 = "";
            rsaPublicKey2 += "-----BEGIN PUBLIC KEY-----\r\n";
            rsaPublicKey2 += getBase64EncodedString(mOAEPPublicKey.getEncoded());
            rsaPublicKey2 += "-----END PUBLIC KEY-----";
            stringParams.put("oaep_pk", rsaPublicKey2);
        }

        stringParams.put("device_id", mDeviceID.toString().toUpperCase());

        String model = Build.MODEL;
        if(model.length() > 128) {
            model = model.substring(0, 127);
        }
        stringParams.put("device_name", model);

        // HashMap iteration order decides the parameter order, so the order is unspecified, but
        // each key appears once.
        url = Constants.getApiEndpoint() + "registerDevice?";

        try {
            for (Map.Entry<String, String> p : stringParams.entrySet()) {
                // URLEncoder writes a space as + and leaves * unchanged; the two replacements turn
                // those into %20 and %2a. For the value a b*, URLEncoder gives a+b*, then a+b%2a,
                // then a%20b%2a. A literal + was already encoded as %2B, so only spaces are
                // affected.
                String value = URLEncoder.encode(p.getValue(), "UTF-8");
                value = value.replace("*", "%2a");
                value = value.replace("+", "%20");

                url += p.getKey() + "=" + value + "&";
            }
            // Drops the trailing & left by the loop. The map is never empty here, so the last
            // character is always that &.
            url = url.substring(0, url.length() - 1);//最後の&を削除

            // The second encoding nests the whole server URL inside redirect_uri. Every % from the
            // first pass becomes %25, so %20 ends up as %2520.
            url = URLEncoder.encode(url, "UTF-8");
            url = url.replace("*", "%2a");
            url = url.replace("+", "%20");
        } catch (Exception e) {
        }

        // An encoding exception is swallowed, in which case the result holds whatever url had been
        // built up to that point.
        return fbString + url;
    }

    /**
     * Same redirect scheme for account editing: only the encoded editAccountInfo URL, with no
     * query parameters.
     */
    public String getEditAccountInfoFbUrlString() {
        String fbString = FACEBOOK_URL_BASE;

        String url = Constants.getApiEndpoint() + "editAccountInfo";

        try {
            url = URLEncoder.encode(url, "UTF-8");
            url = url.replace("*", "%2a");
            url = url.replace("+", "%20");
        } catch (Exception e) {
        }

        return fbString + url;
    }

    /**
     * Requests a challenge with no form fields and false as the MultipartJsonRequest argument. A
     * reply with status_code 0 carries the challenge as a Base64 string, which
     * genSignedDataForAuthenticate decodes.
     */
    private void doGetChallenge(Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "getChallenge";
        LogUtil.d(this.getClass().getName(), url);

        Map<String, String> stringParams = null;
        Map<String, Object> binaryParams = null;

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, binaryParams, mSharedPreferences, false, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    /**
     * Same five-send retry sequence as doSomeRequestAsync, written out for the challenge call.
     */
    private void getChallenge(final int count, final Listener<JSONObject> listener, final ErrorListener errorListener) {
        doGetChallenge(listener, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(count == 3) {
                    doGetChallenge(listener, errorListener);
                } else {
                    getChallenge(count+1, listener, errorListener);
                }
            }
        });
    }

    /**
     * Blocking challenge fetch: three attempts whose errors are swallowed, then a fourth whose
     * ExecutionException propagates; the blocking login methods unwrap it.
     */
    private JSONObject getChallenge() throws Exception{
        for(int i=0; i<3; i++) {
            // 失敗しても三度まで再試行する
            try {
                RequestFuture<JSONObject> future = RequestFuture.newFuture();
                doGetChallenge(future, future);
                return future.get();
            } catch (ExecutionException ex) {
                continue;
            }
        }

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        doGetChallenge(future, future);
        return future.get();
    }

    /**
     * Code login. It sends the device ID, the authentication code, the two signatures over the
     * challenge, and nonce_device, which holds the Base64 of the 32 random bytes generated while
     * signing.
     */
    private void doAuthenticateWithCode(String authenticationCode, String challenge, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "authenticateWithCode";
        LogUtil.d(this.getClass().getName(), url + ", challenge=" + challenge);

        Map<String, String> stringParams = new HashMap<>();
        stringParams.put("device_id", mDeviceID.toString().toUpperCase());
        stringParams.put("authentication_code", authenticationCode);

        String[] signedData = new String[2];
        StringBuffer nonceDuString = new StringBuffer();
        // genSignedDataForAuthenticate fills signedData and appends to nonceDuString. An index it
        // cannot fill stays null and is put into the form that way.
        genSignedDataForAuthenticate(challenge, signedData, nonceDuString);
        stringParams.put("signed_data_rsa", signedData[0]);
        stringParams.put("signed_data_mq", signedData[1]);
        stringParams.put("nonce_device", nonceDuString.toString());

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    /**
     * Retries the code login on transport errors with the five-send sequence. Each send signs
     * again, so every attempt carries a new random nonce over the same challenge.
     */
    private void authenticateWithCode(final String authenticationCode, String challenge, final int count, final Listener<JSONObject> listener, final ErrorListener errorListener) {
        final String finalChallenge = challenge;
        doAuthenticateWithCode(authenticationCode, finalChallenge, listener, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(count == 3) {
                    doAuthenticateWithCode(authenticationCode, finalChallenge, listener, errorListener);
                } else {
                    authenticateWithCode(authenticationCode, finalChallenge, count+1, listener, errorListener);
                }
            }
        });
    }

    /**
     * Blocking code login, at most four sends; like the async form, it signs again on every
     * attempt.
     */
    private JSONObject authenticateWithCode(String authenticationCode, String challenge) throws Exception {
        for(int i=0; i<3; i++) {
            // 失敗しても三度まで再試行する
            try {
                RequestFuture<JSONObject> future = RequestFuture.newFuture();
                doAuthenticateWithCode(authenticationCode, challenge, future, future);
                return future.get();
            } catch (ExecutionException ex) {
                continue;
            }
        }

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        doAuthenticateWithCode(authenticationCode, challenge, future, future);
        return future.get();
    }


    /**
     * Blocking only; there is no async form. It runs through doRequestSync, so a 910 reply
     * triggers a login and one resend.
     */
    public JSONObject editAccountInfo(final String accountId, final String accountName, final String mailAddress, final File accountImage, final int mailPublishing, final int facebookPublishing, final int deleteFacebookToken, final int language) throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doEditAccountInfo(accountId, accountName, mailAddress, accountImage, mailPublishing, facebookPublishing, deleteFacebookToken, language, listener, errorListener);
            }
        });
    }

    /**
     * Builds a partial update that sends only the fields given. A string that is null or empty is
     * left out, and so is an integer below zero, so -1 means leave unchanged.
     */
    private void doEditAccountInfo(String accountId, String accountName, String mailAddress, File accountImage, int mailPublishing, int facebookPublishing, int deleteFacebookToken, int language, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "editAccountInfo";
        LogUtil.d(this.getClass().getName(), url + ", accountId=" + accountId);

        Map<String, String> stringParams = new HashMap<>();
        Map<String, Object> binaryParams = new HashMap<>();

        if(accountName != null && !accountName.isEmpty()) {
            stringParams.put("account_name", accountName);
        }

        if(mailAddress != null && !mailAddress.isEmpty()) {
            stringParams.put("mail_address", mailAddress);
        }

        if(mailPublishing >= 0) {
            stringParams.put("mail_is_publishing", Integer.toString(mailPublishing));
        }

        if(facebookPublishing >= 0) {
            stringParams.put("facebook_is_publishing", Integer.toString(facebookPublishing));
        }

        if(deleteFacebookToken >= 0) {
            stringParams.put("delete_facebook_token", Integer.toString(deleteFacebookToken));
        }

        if (accountImage != null) {
            if(accountImage.exists()) {
                binaryParams.put("account_image", accountImage);
            }
        }

        if(language >= 0) {
            stringParams.put("language", Integer.toString(language));
        }

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, binaryParams, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);

    }

    /**
     * Looks up one account by ID; the reply is passed back unchanged.
     */
    private void doGetAccountInfo(String accountId, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "getAccountInfo";
        LogUtil.d(this.getClass().getName(), url + ", accountId=" + accountId);

        Map<String, String> stringParams = new HashMap<>();
        stringParams.put("account_id", accountId);

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public void getAccountInfo(final String accountId, final IJsonResponseCompleted responseCompleted) {
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doGetAccountInfo(accountId, listener, errorListener);
            }
        }, responseCompleted);
    }

    public JSONObject getAccountInfo(final String accountId) throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doGetAccountInfo(accountId, listener, errorListener);
            }
        });
    }

    /**
     * Registers a lock. It derives an owner token and an MQ key for this lock from keyCode, and
     * signs the device and lock IDs with that key. These go with the lock's name and model, a
     * fixed initial location and battery values, and an optional serial, firmware version and
     * image. Any exception during building is rethrown as RuntimeException.
     */
    private void doRegisterLockInfo(UUID smartLockID, byte[] keyCode, String lockName, String lockModelNo, File imageFile,
                                    String serial_no, String firmwareVersion, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "registerLockInfo";
        LogUtil.d(this.getClass().getName(), url + ", smartLockID=" + smartLockID);

        Map<String, String> stringParams = new HashMap<>();
        Map<String, Object> binaryParams = new HashMap<>();

        stringParams.put("lock_id", smartLockID.toString().toUpperCase());

        stringParams.put("lock_model_number", lockModelNo);

        stringParams.put("lock_name", lockName);

        // A new lock always starts with an empty location; doEditLockInfo is the builder that can
        // change it.
        stringParams.put("location", "");

        // Both battery fields start at the status code of SmartLockBatteryStatus.OK_6V.
        stringParams.put("battery", Integer.toString((SmartLockBatteryStatus.OK_6V).getStatusCode()));
        stringParams.put("battery_b", Integer.toString((SmartLockBatteryStatus.OK_6V).getStatusCode()));

        stringParams.put("device_id", mDeviceID.toString().toUpperCase());

        if(serial_no != null && !serial_no.isEmpty()) {
            stringParams.put("serial_no", serial_no);
        }

        if(firmwareVersion != null && !firmwareVersion.isEmpty()) {
            stringParams.put("firmware_version", firmwareVersion);
        }

        // SHA-256 over keyCode followed by a single 0x01 byte. The 32-byte digest is split in two:
        // bytes 0 to 15 become owner_token and bytes 16 to 31 become the MQ private key input. The
        // same keyCode therefore always gives the same token and key. doRegisterOwner repeats this
        // derivation exactly.
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA256");
            messageDigest.update(keyCode);
            messageDigest.update((byte)0x01);
            byte[] digest = messageDigest.digest();

            byte[] ownerToken = new byte[16];
            System.arraycopy(digest, 0, ownerToken, 0, ownerToken.length);
            byte[] mqPrivateKeyBytes = new byte[16];
            System.arraycopy(digest, 16, mqPrivateKeyBytes, 0, mqPrivateKeyBytes.length);

            // MQPrivateKey
            MQPrivateKey mqPrivateKey_Ru = MQPrivateKey.encrypt(mqPrivateKeyBytes, mRSAPublicKey);

            // MQPublicKey
            MQPublicKey mqPublicKey_Ru = MQLibrary.generatePublicKey(mqPrivateKey_Ru, mRSAPrivateKey);

            // The lock's MQ private key comes from MQPrivateKey.encrypt over the 16 digest bytes
            // with mRSAPublicKey. Its public half comes from MQLibrary.generatePublicKey with
            // mRSAPrivateKey. Only the public half is sent, split into lines like the device keys.
            String mqPublicKey = getBase64EncodedString(mqPublicKey_Ru.getEncoded());
            stringParams.put("mq_pk", mqPublicKey);

            String[] signedData = new String[2];
            // genSignedDataForLock fills only index 1, with an MQ signature over the device and
            // lock IDs made with the lock's derived MQ key.
            genSignedDataForLock(signedData, smartLockID, mqPublicKey_Ru, mqPrivateKey_Ru);
            stringParams.put("signed_data_mq", signedData[1]);

            // owner_token is the Base64 of the first 16 digest bytes, with no line breaks.
            stringParams.put("owner_token", Base64.encodeToString(ownerToken, Base64.NO_WRAP));

            if (imageFile != null) {
                if(imageFile.exists()) {
                    binaryParams.put("lock_image", imageFile);
                }
            }

            MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, binaryParams, mSharedPreferences, true, listener, errorListener);
            request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
            mQueue.add(request);
        } catch(Exception ex) {
            // Under doRequestSync this is not an ExecutionException, so it escapes at once without
            // retries. Under doRequestAsync it is thrown on whichever thread started that attempt.
            throw new RuntimeException(ex);
        }

    }

    /**
     * Captures everything for resends; each resend computes the digest and the signature again.
     */
    public void registerLockInfo(final UUID smartLockID, final byte[] keyCode, final String lockName, final String lockModelNo, final File imageFile,
                                 final String serialNo, final String firmwareVersion, final IJsonResponseCompleted responseCompleted){
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doRegisterLockInfo(smartLockID, keyCode, lockName, lockModelNo, imageFile, serialNo, firmwareVersion, listener, errorListener);
            }
        }, responseCompleted);
    }

    /**
     * Blocking form; the digest and signature are computed again on each of up to four attempts.
     */
    public JSONObject registerLockInfo(final UUID smartLockID, final byte[] keyCode, final String lockName, final String lockModelNo, final File imageFile,
                                final String serial_no, final String firmwareVersion) throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doRegisterLockInfo(smartLockID, keyCode, lockName, lockModelNo, imageFile, serial_no, firmwareVersion, listener, errorListener);
            }
        });
    }

    /**
     * Partial lock update in the same style as doEditAccountInfo: lock_id is always sent, strings
     * only when non-empty, and integers only when zero or more. The try covers only the multipart
     * setup and turns any exception into a RuntimeException.
     */
    private void doEditLockInfo(UUID smartLockID, String lockModelNo, String lockName, String location, int battery, File imageFile,
                                int autolockStatus, int autolockSecond, int autolockSound, String serial_no, String firmwareVersion, int battery_b,
                                Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "editLockInfo";
        LogUtil.d(this.getClass().getName(), url + ", smartLockID=" + smartLockID);

        Map<String, String> stringParams = new HashMap<>();
        Map<String, Object> binaryParams = new HashMap<>();

        stringParams.put("lock_id", smartLockID.toString().toUpperCase());

        if(lockModelNo != null && !lockModelNo.isEmpty()) {
            stringParams.put("lock_model_number", lockModelNo);
        }

        if (lockName != null && !lockName.isEmpty()) {
            stringParams.put("lock_name", lockName);
        }

        if (location != null && !location.isEmpty()) {
            stringParams.put("location", location);
        }

        // battery and battery_b are independent; -1 for either leaves it unchanged.
        if(battery >= 0) {
            stringParams.put("battery", Integer.toString(battery));
        }

        if(battery_b >= 0) {
            stringParams.put("battery_b", Integer.toString(battery_b));
        }

        // Each autolock setting is sent on its own, so the seconds can be changed without
        // resending the status or sound.
        if (autolockStatus >= 0) {
            stringParams.put("autolock_status", Integer.toString(autolockStatus));
        }

        if (autolockSecond >= 0) {
            stringParams.put("autolock_second", Integer.toString(autolockSecond));
        }

        if (autolockSound >= 0) {
            stringParams.put("autolock_sound", Integer.toString(autolockSound));
        }

        if(serial_no != null && !serial_no.isEmpty()) {
            stringParams.put("serial_no", serial_no);
        }

        if(firmwareVersion != null && !firmwareVersion.isEmpty()) {
            stringParams.put("firmware_version", firmwareVersion);
        }

        try {
            if (imageFile != null) {
                if(imageFile.exists()) {
                    binaryParams.put("lock_image", imageFile);
                }
            }

            MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, binaryParams, mSharedPreferences, true, listener, errorListener);
            request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
            mQueue.add(request);
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Async form; the retry helpers resend the whole partial update, including the image file.
     */
    public void editLockInfo(final UUID smartLockID, final String lockModelNo, final String lockName,final String location, final int battery, final File imageFile,
                             final int autolockStatus, final int autolockSecond, final int autolockSound, final String serialNo, final String firmwareVersion, final int batteryB, final IJsonResponseCompleted responseCompleted){
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doEditLockInfo(smartLockID, lockModelNo, lockName, location, battery, imageFile, autolockStatus, autolockSecond, autolockSound,
                        serialNo, firmwareVersion, batteryB, listener, errorListener);
            }
        }, responseCompleted);
    }

    public JSONObject editLockInfo(final UUID smartLockID, final String lockModelNo, final String lockName,final String location, final int battery, final File imageFile,
                                   final int autolockStatus, final int autolockSecond, final int autolockSound, final String serial_no, final String firmwareVersion, final int battery_b) throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doEditLockInfo(smartLockID, lockModelNo, lockName, location, battery, imageFile, autolockStatus, autolockSecond, autolockSound,
                        serial_no, firmwareVersion, battery_b, listener, errorListener);
            }
        });
    }

    /**
     * Registers this device as an owner of an existing lock. It repeats doRegisterLockInfo's
     * derivation from keyCode, so the same key code gives the same owner_token and MQ key. It
     * sends only the token and the MQ signature, not the public key.
     */
    private void doRegisterOwner(UUID smartLockID, byte[] keyCode, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "registerOwner";
        LogUtil.d(this.getClass().getName(), url + ", smartLockID=" + smartLockID);

        Map<String, String> stringParams = new HashMap<>();

        stringParams.put("lock_id", smartLockID.toString().toUpperCase());

        stringParams.put("device_id", mDeviceID.toString().toUpperCase());

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA256");
            messageDigest.update(keyCode);
            messageDigest.update((byte)0x01);
            byte[] digest = messageDigest.digest();

            byte[] ownerToken = new byte[16];
            System.arraycopy(digest, 0, ownerToken, 0, ownerToken.length);
            byte[] mqPrivateKeyBytes = new byte[16];
            System.arraycopy(digest, 16, mqPrivateKeyBytes, 0, mqPrivateKeyBytes.length);

            MQPrivateKey mqPrivateKey_Ru = MQPrivateKey.encrypt(mqPrivateKeyBytes, mRSAPublicKey);

            // MQPublicKey
            MQPublicKey mqPublicKey_Ru = MQLibrary.generatePublicKey(mqPrivateKey_Ru, mRSAPrivateKey);



            String[] signedData = new String[2];
            genSignedDataForLock(signedData, smartLockID, mqPublicKey_Ru, mqPrivateKey_Ru);
            stringParams.put("signed_data_mq", signedData[1]);

            stringParams.put("owner_token", Base64.encodeToString(ownerToken, Base64.NO_WRAP));

            MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
            request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
            mQueue.add(request);
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public void registerOwner(final UUID smartLockID, final byte[] keyCode, final IJsonResponseCompleted responseCompleted){
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doRegisterOwner(smartLockID, keyCode, listener, errorListener);
            }
        }, responseCompleted);
    }

    public JSONObject registerOwner(final UUID smartLockID, final byte[] keyCode) throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doRegisterOwner(smartLockID, keyCode, listener, errorListener);
            }
        });
    }

    /**
     * Uploads the owner secret as the Base64 of EKeySecret.getEncoded, on one line with no breaks.
     */
    private void doRegisterOwnerSecret(UUID smartLockID, EKeySecret ownerSecret, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "registerOwnerSecret";
        LogUtil.d(this.getClass().getName(), url + ", smartLockID=" + smartLockID);

        Map<String, String> stringParams = new HashMap<>();

        stringParams.put("lock_id", smartLockID.toString().toUpperCase());

        stringParams.put("owner_secret", Base64.encodeToString(ownerSecret.getEncoded(), Base64.NO_WRAP));

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public void registerOwnerSecret(final UUID smartLockID, final EKeySecret ownerSecret, final IJsonResponseCompleted responseCompleted){
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doRegisterOwnerSecret(smartLockID, ownerSecret, listener, errorListener);
            }
        }, responseCompleted);
    }

    public JSONObject registerOwnerSecret(final UUID smartLockID, final EKeySecret ownerSecret) throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doRegisterOwnerSecret(smartLockID, ownerSecret, listener, errorListener);
            }
        });
    }

    /**
     * Fetches one lock by its upper-case lock ID.
     */
    private void doGetLockInfo(UUID smartLockID, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "getLockInfo";
        LogUtil.d(this.getClass().getName(), url + ", smartLockID=" + smartLockID);

        Map<String, String> stringParams = new HashMap<>();
        stringParams.put("lock_id", smartLockID.toString().toUpperCase());

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public void getLockInfo(final UUID smartLockID, final IJsonResponseCompleted responseCompleted) {
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doGetLockInfo(smartLockID, listener, errorListener);
            }
        }, responseCompleted);
    }

    public JSONObject getLockInfo(final UUID smartLockID) throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doGetLockInfo(smartLockID, listener, errorListener);
            }
        });
    }

    /**
     * Signed-challenge login. It sends the device ID, an RSA and an MQ signature over the
     * challenge, and the device nonce. A new nonce is generated on every call, so each retry signs
     * a different message.
     */
    private void doAuthenticate(String challenge, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "authenticate";
        LogUtil.d(this.getClass().getName(), url + ", challenge=" + challenge);

        Map<String, String> stringParams = new HashMap<>();
        stringParams.put("device_id", mDeviceID.toString().toUpperCase());

        String[] signedData = new String[2];
        StringBuffer nonceDuString = new StringBuffer();
        genSignedDataForAuthenticate(challenge, signedData, nonceDuString);
        stringParams.put("signed_data_rsa", signedData[0]);
        stringParams.put("signed_data_mq", signedData[1]);
        stringParams.put("nonce_device", nonceDuString.toString());

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    /**
     * Five-send retry sequence for the signed login, the same shape as doSomeRequestAsync.
     */
    private void authenticate(final String challenge, final int count, final Listener<JSONObject> listener, final ErrorListener errorListener) {
        doAuthenticate(challenge, listener, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(count == 3) {
                    doAuthenticate(challenge, listener, errorListener);
                } else {
                    authenticate(challenge, count+1, listener, errorListener);
                }
            }
        });
    }

    /**
     * Blocking signed login, at most four sends; authenticate() without arguments unwraps its
     * ExecutionException.
     */
    private JSONObject authenticate(String challenge) throws Exception {
        for(int i=0; i<3; i++) {
            // 失敗しても三度まで再試行する
            try {
                RequestFuture<JSONObject> future = RequestFuture.newFuture();
                doAuthenticate(challenge, future, future);
                return future.get();
            } catch (ExecutionException ex) {
                continue;
            }
        }
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        doAuthenticate(challenge, future, future);
        return future.get();
    }

    /**
     * Creates an eKey group from an EKeyTermOfValidity: the name, an optional description, the
     * validity in Base64, three flags and the group type. The description is left out only when
     * null; an empty string is sent.
     */
    private void doRegisterEkeyGroup(UUID smartLockID, String name, String description, EKeyTermOfValidity validity, boolean guestLockNotification,
                                     boolean offlinePermission, boolean autoApproval, int ekeyGroupType, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "registerEkeyGroup";
        LogUtil.d(this.getClass().getName(), url + ", smartLockID=" + smartLockID);

        Map<String, String> stringParams = new HashMap<>();
        Map<String, InputStream> binaryParams = new HashMap<>();

        stringParams.put("lock_id", smartLockID.toString().toUpperCase());

        stringParams.put("ekey_group_name", name);

        if(description != null) {
            stringParams.put("description", description);
        }

        stringParams.put("term_of_validity", Base64.encodeToString(validity.getEncoded(), Base64.NO_WRAP));

        // Booleans are sent as the text 1 or 0.
        stringParams.put("guest_lock_notification", Integer.toString(guestLockNotification ? 1 : 0));

        stringParams.put("offline_permission", Integer.toString(offlinePermission ? 1 : 0));

        stringParams.put("auto_approval", Integer.toString(autoApproval ? 1 : 0));

        stringParams.put("ekey_group_type", Integer.toString(ekeyGroupType));

        // binaryParams is an empty map of InputStream values, so the form carries no files.
        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, binaryParams, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public void registerEkeyGroup(final UUID smartLockID, final String name, final String description, final EKeyTermOfValidity validity,
                                  final boolean guestLockNotification, final boolean offlinePermission, final boolean autoApproval, final int ekeyGroupType, final IJsonResponseCompleted responseCompleted){
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doRegisterEkeyGroup(smartLockID, name, description, validity, guestLockNotification, offlinePermission, autoApproval, ekeyGroupType, listener, errorListener);
            }
        }, responseCompleted);
    }

    public JSONObject registerEkeyGroup(final UUID smartLockID, final String name, final String description, final EKeyTermOfValidity validity,
                                 final boolean guestLockNotification, final boolean offlinePermission, final boolean autoApproval, final int ekeyGroupType) throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doRegisterEkeyGroup(smartLockID, name, description, validity, guestLockNotification, offlinePermission, autoApproval, ekeyGroupType, listener, errorListener);
            }
        });
    }

    /**
     * Second form of group creation. The validity is sent as duration_from and duration_to strings
     * with a validity_type instead of an encoded term, and regist_device_id carries
     * registerDeviceId in upper case.
     */
    private void doRegisterEkeyGroup(UUID smartLockID, String name, int ekeyGroupType, String durationFrom, String durationTo, boolean offlinePermission,
                                     int validityType, boolean guestLockNotification, int autoApproval, UUID registerDeviceId, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "registerEkeyGroup";
        LogUtil.d(this.getClass().getName(), url + ", smartLockID=" + smartLockID);

        Map<String, String> stringParams = new HashMap<>();
        Map<String, InputStream> binaryParams = new HashMap<>();

        stringParams.put("lock_id", smartLockID.toString().toUpperCase());

        stringParams.put("ekey_group_name", name);

        stringParams.put("ekey_group_type", Integer.toString(ekeyGroupType));

        // The duration strings arrive already formatted and are sent unchanged; unlike the
        // Date-based builders, nothing here converts time zones.
        stringParams.put("duration_from", durationFrom);

        stringParams.put("duration_to", durationTo);

        stringParams.put("offline_permission", Integer.toString(offlinePermission ? 1 : 0));

        stringParams.put("validity_type", Integer.toString(validityType));

        stringParams.put("guest_lock_notification", Integer.toString(guestLockNotification ? 1 : 0));

        // auto_approval is an int here and a boolean in the other form; both end up as decimal
        // text.
        stringParams.put("auto_approval", Integer.toString(autoApproval));

        stringParams.put("regist_device_id", registerDeviceId.toString().toUpperCase());

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, binaryParams, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    /**
     * Blocking only, through doRequestSync.
     */
    public JSONObject registerEkeyGroup(final UUID smartLockID, final String name, final int ekeyGroupType, final String durationFrom,
                         final String durationTo, final boolean offlinePermission, final int validityType, final boolean guestLockNotification, final int autoApproval, final UUID registerDeviceId) throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doRegisterEkeyGroup(smartLockID, name, ekeyGroupType, durationFrom, durationTo, offlinePermission, validityType, guestLockNotification, autoApproval, registerDeviceId, listener, errorListener);
            }
        });
    }

    /**
     * type 1 on getEkeyGroupInfo looks a group up by ID; the next builder uses type 2 to look it
     * up by URL code.
     */
    private void doGetEkeyGroupInfo(String ekeyGroupId, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "getEkeyGroupInfo";
        LogUtil.d(this.getClass().getName(), url + ", ekeyGroupId=" + ekeyGroupId);

        HashMap<String, String> stringParams = new HashMap<>();
        stringParams.put("type", "1");
        stringParams.put("ekey_group_id", ekeyGroupId);

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public void getEkeyGroupInfo(final String ekeyGroupId, final IJsonResponseCompleted responseCompleted) {
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doGetEkeyGroupInfo(ekeyGroupId, listener, errorListener);
            }
        }, responseCompleted);
    }

    public JSONObject getEkeyGroupInfo(final String ekeyGroupId) throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doGetEkeyGroupInfo(ekeyGroupId, listener, errorListener);
            }
        });
    }

    /**
     * type 2 lookup by URL code, on the same endpoint as doGetEkeyGroupInfo.
     */
    private void doGetEkeyGroupInfoWithURLCode(String urlCode, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "getEkeyGroupInfo";
        LogUtil.d(this.getClass().getName(), url + ", urlCode=" + urlCode);

        HashMap<String, String> stringParams = new HashMap<>();
        stringParams.put("type", "2");
        stringParams.put("ekey_group_url_code", urlCode);

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public void getEkeyGroupInfoWithURLCode(final String urlCode, final IJsonResponseCompleted responseCompleted) {
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doGetEkeyGroupInfoWithURLCode(urlCode, listener, errorListener);
            }
        }, responseCompleted);
    }

    public JSONObject getEkeyGroupInfoWithURLCode(final String urlCode) throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doGetEkeyGroupInfoWithURLCode(urlCode, listener, errorListener);
            }
        });
    }

    /**
     * Full group update: status, name, validity and the three flags are always sent; the
     * description only when it is not null.
     */
    private void doEditEkeyGroupInfo(String ekeyGroupId, int status, String name, String description, EKeyTermOfValidity validity, boolean guestLockNotification, boolean offlinePermission, boolean autoApproval, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "editEkeyGroupInfo";
        LogUtil.d(this.getClass().getName(), url + ", ekeyGroupId=" + ekeyGroupId);

        Map<String, String> stringParams = new HashMap<>();
        Map<String, InputStream> binaryParams = new HashMap<>();

        stringParams.put("ekey_group_id", ekeyGroupId);

        stringParams.put("status", Integer.toString(status));

        stringParams.put("ekey_group_name", name);

        if(description != null) {
            stringParams.put("description", description);
        }

        stringParams.put("term_of_validity", Base64.encodeToString(validity.getEncoded(), Base64.NO_WRAP));

        stringParams.put("guest_lock_notification", Integer.toString(guestLockNotification ? 1 : 0));

        stringParams.put("offline_permission", Integer.toString(offlinePermission ? 1 : 0));

        stringParams.put("auto_approval", Integer.toString(autoApproval ? 1 : 0));

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, binaryParams, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public JSONObject editEkeyGroupInfo(final String ekeyGroupId, final int status, final String name, final String description,
                             final EKeyTermOfValidity validity, final boolean guestLockNotification, final boolean offlinePermission, final boolean autoApproval) throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doEditEkeyGroupInfo(ekeyGroupId, status, name, description, validity, guestLockNotification, offlinePermission, autoApproval, listener, errorListener);
            }
        });
    }

    /**
     * Status-only update on the same endpoint; only ekey_group_id and status are in the form.
     */
    private void doEditEkeyGroupInfo(String ekeyGroupId, int status, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "editEkeyGroupInfo";
        LogUtil.d(this.getClass().getName(), url + ", ekeyGroupId=" + ekeyGroupId + ", status=" + status);

        Map<String, String> stringParams = new HashMap<>();
        Map<String, InputStream> binaryParams = new HashMap<>();

        stringParams.put("ekey_group_id", ekeyGroupId);

        stringParams.put("status", Integer.toString(status));

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, binaryParams, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public JSONObject editEkeyGroupInfo(final String ekeyGroupId, final int status) throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doEditEkeyGroupInfo(ekeyGroupId, status, listener, errorListener);
            }
        });
    }

    /**
     * type 1 on registerEkeyInfo uploads an eKey and its auxiliary bytes for deviceID, each as
     * Base64 on one line.
     */
    private void doRegisterEkeyInfo(String ekeyGroupId, UUID deviceID, byte[] ekeyBytes, byte[] ekeyAuxBytes, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "registerEkeyInfo";
        LogUtil.d(this.getClass().getName(), url + ", ekeyGroupId=" + ekeyGroupId);

        Map<String, String> stringParams = new HashMap<>();

        stringParams.put("type", "1");

        stringParams.put("ekey_group_id", ekeyGroupId);

        stringParams.put("device_id", deviceID.toString().toUpperCase());

        String ekey = Base64.encodeToString(ekeyBytes, Base64.NO_WRAP);
        stringParams.put("ekey", ekey);

        String ekey_aux = Base64.encodeToString(ekeyAuxBytes, Base64.NO_WRAP);
        stringParams.put("ekey_aux", ekey_aux);

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public void registerEkeyInfo(final String ekeyGroupId, final UUID deviceID, final byte[] ekeyBytes, final byte[] ekeyAuxBytes, final IJsonResponseCompleted responseCompleted) {
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doRegisterEkeyInfo(ekeyGroupId, deviceID, ekeyBytes, ekeyAuxBytes, listener, errorListener);
            }
        }, responseCompleted);
    }

    public JSONObject registerEkeyInfo(final String ekeyGroupId, final UUID deviceID, final byte[] ekeyBytes, final byte[] ekeyAuxBytes) throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doRegisterEkeyInfo(ekeyGroupId, deviceID, ekeyBytes, ekeyAuxBytes, listener, errorListener);
            }
        });
    }

    /**
     * type 2 sends only the group and the device, with no key bytes.
     */
    private void doRegisterEkeyInfo(String ekeyGroupId, UUID deviceID, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "registerEkeyInfo";
        LogUtil.d(this.getClass().getName(), url + ", ekeyGroupId=" + ekeyGroupId);

        Map<String, String> stringParams = new HashMap<>();

        stringParams.put("type", "2");

        stringParams.put("ekey_group_id", ekeyGroupId);

        stringParams.put("device_id", deviceID.toString().toUpperCase());

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public void registerEkeyInfo(final String ekeyGroupId, final UUID deviceID, final IJsonResponseCompleted responseCompleted) {
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doRegisterEkeyInfo(ekeyGroupId, deviceID, listener, errorListener);
            }
        }, responseCompleted);
    }

    public JSONObject registerEkeyInfo(final String ekeyGroupId, final UUID deviceID) throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doRegisterEkeyInfo(ekeyGroupId, deviceID, listener, errorListener);
            }
        });
    }

    /**
     * getEkeyList with type 3 lists the keys of one group.
     */
    private void doGetEkeyList(String ekeyGroupId, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "getEkeyList";
        LogUtil.d(this.getClass().getName(), url + ", ekeyGroupId=" + ekeyGroupId);

        Map<String, String> stringParams = new HashMap<>();

        stringParams.put("type", "3");

        stringParams.put("ekey_group_id", ekeyGroupId);

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public JSONObject getEkeyList(final String ekeyGroupId) throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doGetEkeyList(ekeyGroupId, listener, errorListener);
            }
        });
    }

    /**
     * Replaces an eKey's bytes and status together; both byte arrays are always encoded and sent.
     */
    private void doEditEkeyInfo(String ekeyDbId, byte[] eKey, byte[] eKeyAux, int status, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "editEkeyInfo";
        LogUtil.d(this.getClass().getName(), url + ", ekeyDbId=" + ekeyDbId);

        Map<String, String> stringParams = new HashMap<>();

        stringParams.put("ekey_db_id", ekeyDbId);

        String ekey = Base64.encodeToString(eKey, Base64.NO_WRAP);
        stringParams.put("ekey", ekey);

        String ekey_aux = Base64.encodeToString(eKeyAux, Base64.NO_WRAP);
        stringParams.put("ekey_aux", ekey_aux);

        stringParams.put("status", Integer.toString(status));



        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public JSONObject editEkeyInfo(final String ekeyDbId, final byte[] eKey, final byte[] eKeyAux, final int status) throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doEditEkeyInfo(ekeyDbId, eKey, eKeyAux, status, listener, errorListener);
            }
        });
    }

    /**
     * Status-only edit of one eKey.
     */
    private void doEditEkeyInfo(String ekeyDbId, int status, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "editEkeyInfo";
        LogUtil.d(this.getClass().getName(), url + ", ekeyDbId=" + ekeyDbId);

        Map<String, String> stringParams = new HashMap<>();

        stringParams.put("ekey_db_id", ekeyDbId);

        stringParams.put("status", Integer.toString(status));

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public JSONObject editEkeyInfo(final String ekeyDbId, final int status) throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doEditEkeyInfo(ekeyDbId, status, listener, errorListener);
            }
        });
    }

    /**
     * Sets the lock and unlock dates of one eKey. A null date leaves its field out, so either date
     * can be set alone.
     */
    private void doEditEkeyInfo(String ekeyDbId, Date lockDate, Date unlockDate, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "editEkeyInfo";
        LogUtil.d(this.getClass().getName(), url + ", ekeyDbId=" + ekeyDbId);

        Map<String, String> stringParams = new HashMap<>();

        stringParams.put("ekey_db_id", ekeyDbId);

        // Formats in UTC as yyyy-MM-dd HH:mm:ss with no zone suffix. A new formatter is built per
        // call, because SimpleDateFormat is not thread-safe and so cannot be shared.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        if(lockDate != null) {
            stringParams.put("lock_date", simpleDateFormat.format(lockDate));
        }

        if(unlockDate != null) {
            stringParams.put("unlock_date", simpleDateFormat.format(unlockDate));
        }


        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public JSONObject editEkeyInfo(final String ekeyDbId, final Date lockDate, final Date unlockDate) throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doEditEkeyInfo(ekeyDbId, lockDate, unlockDate, listener, errorListener);
            }
        });
    }

    /**
     * Async signed-challenge login used by the 910 handler: getChallenge with its retries, then
     * the signed response with its own. A challenge reply with a non-zero status goes straight to
     * listener, which the handler reads as a failed login. Transport errors from either step reach
     * errorListener.
     */
    public void authenticate(final Listener<JSONObject> listener, final ErrorListener errorListener) {

        getChallenge(0, new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                int status_code = jsonObject.optInt("status_code", -1);
                // Only status 0 carries a usable challenge; any other reply ends the chain here.
                if(status_code == 0) {
                    String challenge = jsonObject.optString("challenge", null);
                    authenticate(challenge, 0, listener, errorListener);
                } else {
                    listener.onResponse(jsonObject);
                }
            }
        }, errorListener);

    }

    /**
     * Blocking signed-challenge login: fetch a challenge and, if its status is 0, sign it and send
     * the response. A non-zero challenge status is returned as the result.
     */
    private JSONObject authenticate() throws Exception {
        try {

            JSONObject jedRes = getChallenge();

            int status_code = jedRes.optInt("status_code", -1);
            if(status_code == 0) {
                String challenge = jedRes.optString("challenge", null);

                jedRes = authenticate(challenge);
            }

            return jedRes;
        } catch (ExecutionException ex) {
            // Both blocking steps throw ExecutionException from their last attempt; its cause, the
            // Volley error, is rethrown instead.
            throw (Exception)ex.getCause();
        }
    }

    /**
     * Async code-login chain: the challenge, then the code with the signatures, each step with its
     * own five-send retries.
     */
    private void authenticateWithCode(final String authenticationCode, final Listener<JSONObject> listener, final ErrorListener errorListener) {

        getChallenge(0, new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                int status_code = jsonObject.optInt("status_code", -1);
                if(status_code == 0) {
                    String challenge = jsonObject.optString("challenge", null);
                    authenticateWithCode(authenticationCode, challenge, 0, listener, errorListener);
                } else {
                    listener.onResponse(jsonObject);
                }
            }
        }, errorListener);

    }

    /**
     * Wrapped in doRequestAsync, so a 910 during code login triggers the stored-credential or
     * signed-challenge login and then runs the whole challenge-and-code chain again.
     */
    public void authenticateWithCode(final String authenticationCode, final IJsonResponseCompleted responseCompleted) {

        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                authenticateWithCode(authenticationCode, listener, errorListener);
            }
        }, responseCompleted);

    }

    /**
     * Blocking form. It does not go through doRequestSync, so a 910 reply is returned unchanged.
     */
    public JSONObject authenticateWithCode(String authenticationCode) throws Exception {
        try {

            JSONObject jedRes = getChallenge();

            int status_code = jedRes.optInt("status_code", -1);
            if(status_code == 0) {
                String challenge = jedRes.optString("challenge", null);

                jedRes = authenticateWithCode(authenticationCode, challenge);
            }

            return jedRes;
        } catch (ExecutionException ex) {
            throw (Exception)ex.getCause();
        }
    }

    /**
     * Runs the blocking push registration on AsyncTask's background executor and reports from that
     * thread. Any exception, including a failed push registration, becomes (null, false).
     */
    public void registerPushDevice(final IJsonResponseCompleted responseCompleted) {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jedRes = registerPushDevice();

                    responseCompleted.onResponseCompleted(jedRes, true);
                } catch (Exception e) {

                    responseCompleted.onResponseCompleted(null, false);
                }
            }
        });
    }

    /**
     * Blocking: GoogleCloudMessaging.register does network work, so this must run off the main
     * thread. The returned ID is then sent to the server through doRequestSync.
     */
    public JSONObject registerPushDevice() throws Exception {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
        String senderId = "YOUR_GCM_SENDER_ID";
        String registID = gcm.register(senderId);
        return registerPushDevice(registID);
    }

    private void doRegisterPushDevice(String registID, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "registerPushDevice";
        LogUtil.d(this.getClass().getName(), url + ", registID=" + registID);

        Map<String, String> stringParams = new HashMap<>();
        stringParams.put("device_id", mDeviceID.toString().toUpperCase());
        // The push registration ID is sent with an A: prefix in the token field.
        stringParams.put("amazon_token", "A:" + registID);

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public void registerPushDevice(final String registID, final IJsonResponseCompleted responseCompleted) {
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doRegisterPushDevice(registID, listener, errorListener);
            }
        }, responseCompleted);
    }

    public JSONObject registerPushDevice(final String registID) throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doRegisterPushDevice(registID, listener, errorListener);
            }
        });
    }

    /**
     * Async image fetch on mQueue. A width and height of 0 ask Volley not to scale the image. A
     * failure calls the same listener with null, so null is the only failure signal.
     */
    public void getImage(String urlstr, Listener<Bitmap> listener) {
        final Listener<Bitmap> finalListener = listener;
        ImageRequest request = new ImageRequest(urlstr, new Response.Listener<Bitmap>() {
            public void onResponse(Bitmap response) {
                finalListener.onResponse(response);
            }
        },
                0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        finalListener.onResponse(null);
                    }
                });
        mQueue.add(request);
    }

    /**
     * Blocking fetch through URL.getContent, outside Volley. Any exception, including content that
     * is not a stream, returns null.
     */
    public Bitmap getImage(String urlstr) {
        Bitmap bmp = null;
        try {
            InputStream inputstream = (InputStream) new URL(urlstr).getContent();
            // decodeStream returns null for data it cannot decode, and that null is also returned
            // unchanged.
            bmp = BitmapFactory.decodeStream(inputstream);
            inputstream.close();
        } catch (Exception e) {
            bmp = null;
        }

        return bmp;
    }

    /**
     * Sends logs in a single form field named log_list. Its value is the JSON text of an object
     * that itself holds log_list, for example {"log_list":[{...}]}, not the bare array.
     */
    private void doRegisterLog(JSONArray logArrayList, Listener<JSONObject> listener, ErrorListener errorListener){
        String url = Constants.getApiEndpoint() + "registerLog";
        LogUtil.d(this.getClass().getName(), url + ", logArrayList=" + logArrayList);

        JSONObject logListLogList = new JSONObject();
        try {
            logListLogList.put("log_list", logArrayList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> stringParams = new HashMap<>();
        stringParams.put("log_list", logListLogList.toString());

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    /**
     * Builds a one-entry log array inside the SomeRequest, so each resend rebuilds it; log_date is
     * formatted in UTC.
     */
    public void registerLog(final Date logDate, final int messageId, final String ekeyGroupId, final UUID smartLockID, final int lockLogId,
                               final String messageParameter, final IJsonResponseCompleted responseCompleted) {

        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                JSONArray logArrayList = new JSONArray();
                JSONObject logList = new JSONObject();
                try {
                    logList.put("log_date", simpleDateFormat.format(logDate));
                    logList.put("message_id", messageId);
                    // smartLockID must not be null. A null ekeyGroupId or messageParameter leaves
                    // that key out, because JSONObject.put with a null value removes the name.
                    logList.put("lock_id", smartLockID.toString().toUpperCase());
                    logList.put("lock_log_id", lockLogId);
                    logList.put("ekey_group_id", ekeyGroupId);
                    logList.put("device_id", mDeviceID.toString().toUpperCase());
                    logList.put("message_parameter", messageParameter);
                    logArrayList.put(logList);
                } catch (JSONException e) {
                    // Any JSONException is thrown before the entry is added to the array, so in
                    // that case an empty array is sent.
                    e.printStackTrace();
                }
                doRegisterLog(logArrayList, listener, errorListener);
            }
        }, responseCompleted);
    }

    /**
     * Sends a caller-built JSONArray unchanged, wrapped the same way as a single entry.
     */
    public void registerLogs(final JSONArray logArrayList, final IJsonResponseCompleted responseCompleted) {

        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doRegisterLog(logArrayList, listener, errorListener);
            }
        }, responseCompleted);
    }

    /**
     * Log query over a creation-time window in UTC, with the sort order, limit and offset sent as
     * decimal text.
     */
    private void doGetLog(Date startDate, Date endDate, int sortOrder, int limit, int offset, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "getLog";
        LogUtil.d(this.getClass().getName(), url + ", startDate=" + startDate);

        HashMap<String, String> stringParams = new HashMap<>();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        stringParams.put("start_log_create_date", simpleDateFormat.format(startDate));
        stringParams.put("end_log_create_date", simpleDateFormat.format(endDate));
        stringParams.put("log_sort_order", String.valueOf(sortOrder));
        stringParams.put("log_limit", String.valueOf(limit));
        stringParams.put("log_offset", String.valueOf(offset));

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public JSONObject getLog(final Date startDate, final Date endDate, final int sortOrder, final int limit, final int offset) throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doGetLog(startDate, endDate, sortOrder, limit, offset, listener, errorListener);
            }
        });
    }

    /**
     * getDeviceList with type 2 and no other fields; type 3 in the next builder adds a lock and an
     * owner account.
     */
    private void doGetDeviceList(Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "getDeviceList";
        LogUtil.d(this.getClass().getName(), url);

        HashMap<String, String> stringParams = new HashMap<>();
        stringParams.put("type", "2");

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public JSONObject getDeviceList() throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doGetDeviceList(listener, errorListener);
            }
        });
    }

    private void doGetDeviceListOthers(UUID lock_id, String owner_account_id, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "getDeviceList";
        LogUtil.d(this.getClass().getName(), url + ", lock_id=" + lock_id);

        HashMap<String, String> stringParams = new HashMap<>();
        stringParams.put("type", "3");
        stringParams.put("lock_id", lock_id.toString().toUpperCase());
        stringParams.put("owner_account_id", owner_account_id);

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public JSONObject getDeviceListOthers(final UUID lock_id, final String owner_account_id) throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doGetDeviceListOthers(lock_id, owner_account_id, listener, errorListener);
            }
        });
    }

    /**
     * deviceID is sent exactly as passed, without upper-casing, unlike the UUID-based builders.
     */
    public void doGetDeviceInfo(String deviceID, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "getDeviceInfo";
        LogUtil.d(this.getClass().getName(), url);

        HashMap<String, String> stringParams = new HashMap<>();

        stringParams.put("device_id", deviceID);

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public  JSONObject getDeviceInfo(final String deviceID) throws Exception{
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doGetDeviceInfo(deviceID, listener, errorListener);
            }
        });
    }

    /**
     * type 1 selects a lookup by lock ID. Any other value, not just 2, sends type 2 with the ID as
     * a device ID.
     */
    private void doGetEkeyGroupList(UUID id, int type, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "getEkeyGroupList";
        if(type == 1){
            LogUtil.d(this.getClass().getName(), url + ", lockID=" + id);
        }else{
            LogUtil.d(this.getClass().getName(), url + ", deviceID=" + id);
        }

        HashMap<String, String> stringParams = new HashMap<>();
        if(type == 1){
            stringParams.put("type", "1");
            stringParams.put("lock_id", id.toString().toUpperCase());
        }else{
            stringParams.put("type", "2");
            stringParams.put("device_id", id.toString().toUpperCase());
        }

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public JSONObject getEkeyGroupList(final UUID id, final int type) throws Exception{
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doGetEkeyGroupList(id, type, listener, errorListener);
            }
        });

    }

    /**
     * Paged lock list; limit and offset are sent as decimal text without checks.
     */
    private void doGetLockList(int limit, int offset, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "getLockList";
        HashMap<String, String> stringParams = new HashMap<>();

        stringParams.put("limit", String.valueOf(limit));
        stringParams.put("offset", String.valueOf(offset));

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public JSONObject getLockList(final int limit, final int offset) throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doGetLockList(limit, offset, listener, errorListener);
            }
        });
    }

    /**
     * Encodes to Base64 without wrapping, then splits the result into 64-character lines, each
     * ending in CRLF. lineCount is length / 64 + 1, so a 294-byte input (392 characters) gives 7
     * chunks: six of 64 characters and one of 8. A string under 64 characters gives 1 and comes
     * back unchanged, with no CRLF.
     */
    private String getBase64EncodedString(byte[] srcBytes) {
        String encStr = Base64.encodeToString(srcBytes, Base64.NO_WRAP);
        int lineCount = encStr.length() / 64 + 1;
        if(lineCount == 1) {
        } else {
            String retStr = "";

            // end is clamped to the string length for the last chunk.
            for(int i=0; i<lineCount; i++) {
                int begin = i*64;
                int end = (i+1)*64;
                if(end > encStr.length()) {
                    end = encStr.length();
                }
                retStr += encStr.substring(begin, end) + "\r\n";
            }
            encStr = retStr;
        }

        return encStr;
    }

    /**
     * Builds the two signatures for the challenge login. Each message is a 4-byte header, a 1-byte
     * tag, then a 96-byte body: 32 new random bytes, 32 decoded challenge bytes, 16 zero bytes and
     * the 16 bytes of the device UUID. Tag 0x01 makes the RSA message, signed with SHA1withRSA
     * into signedData[0]. Tag 0x02 makes the MQ message, signed by MQLibrary into signedData[1].
     */
    private void genSignedDataForAuthenticate(String challenge, String[] signedData, StringBuffer nonceDuString) {


        // rsa
        ByteBuffer bbHeader = ByteBuffer.allocate(4);
        // Header bytes 01 03 00 01, used as written in both messages; genSignedDataForLock uses 01
        // 01 00 01.
        bbHeader.put((byte)0x01);
        bbHeader.put((byte)0x03);
        bbHeader.put((byte)0x00);
        bbHeader.put((byte)0x01);
        bbHeader.flip();

        // 96 = 32 + 32 + 16 + 16. A challenge that decodes to more than 32 bytes overflows this
        // buffer with BufferOverflowException. A shorter one leaves the body shorter after the
        // flip.
        ByteBuffer bbBody = ByteBuffer.allocate(96);


        // 32 random bytes from MQLibrary. The same bytes are signed and returned in Base64 through
        // nonceDuString for the nonce_device field.
        byte[] nonce_cu = MQLibrary.generateRandom(32);
        bbBody.put(nonce_cu);
        if(nonceDuString != null) {
            nonceDuString.append(Base64.encodeToString(nonce_cu, Base64.NO_WRAP));
        }


        // challenge is standard Base64 from the getChallenge reply; its bytes follow this device's
        // nonce.
        byte[] nonce_du = Base64.decode(challenge, Base64.DEFAULT);//android.util.Base64
        bbBody.put(nonce_du);


        // 16 zero bytes. Java already zero-fills new arrays, so the explicit stores do not change
        // the content.
        byte[] verifier_id = new byte[16];
        verifier_id[0]= 0x00;
        verifier_id[1]= 0x00;
        verifier_id[2]= 0x00;
        verifier_id[3]= 0x00;
        verifier_id[4]= 0x00;
        verifier_id[5]= 0x00;
        verifier_id[6]= 0x00;
        verifier_id[7]= 0x00;
        verifier_id[8]= 0x00;
        verifier_id[9]= 0x00;
        verifier_id[10]= 0x00;
        verifier_id[11]= 0x00;
        verifier_id[12]= 0x00;
        verifier_id[13]= 0x00;
        verifier_id[14]= 0x00;
        verifier_id[15]= 0x00;
        bbBody.put(verifier_id);

        // Removing the hyphens leaves 32 hex digits, and each pair is parsed as one byte, giving
        // the UUID's 16 bytes in order. The pair e8, for example, parses to 232, and the cast
        // keeps its bit pattern as the byte -24.
        String cutDeviceIdString = mDeviceID.toString().replace("-", "");
        for (int i = 0; i<cutDeviceIdString.length(); i+=2) {
            String twoChar = cutDeviceIdString.substring(i, i + 2);
            byte combined = (byte)Integer.parseInt(twoChar, 16);
            bbBody.put(combined);
        }


        // flip makes the body readable from its start up to what was written; it is read twice,
        // once for each message.
        bbBody.flip();
        // Allocated at exactly 4 + 1 + 96 = 101 bytes. Putting bbHeader and bbBody consumes both,
        // which is why they are flipped again before the MQ message is built.
        ByteBuffer bbCombinedRsa = ByteBuffer.allocate(bbHeader.remaining() + 1 + bbBody.remaining());
        bbCombinedRsa.put(bbHeader);
        // 0x01 marks the RSA message. The MQ message uses 0x02 in the same position, so the two
        // signed byte strings differ only in this byte.
        bbCombinedRsa.put((byte)0x01);
        bbCombinedRsa.put(bbBody);
        bbCombinedRsa.flip();


        try {
            // SHA1withRSA over the 101-byte message with mRSAPrivateKey. Any failure, such as a
            // null key, leaves signedData[0] unset.
            Signature sha = Signature.getInstance("SHA1withRSA");
            sha.initSign(mRSAPrivateKey);
            sha.update(bbCombinedRsa);
            byte[] rsaSigned = sha.sign();
            signedData[0] = Base64.encodeToString(rsaSigned, Base64.NO_WRAP);
        } catch (Exception ex) {
        }

        // mq
        bbHeader.flip();
        // After being consumed, each buffer's position equals its limit, so flip leaves the limit
        // at the end and sets the position to 0. Header and body are rewound this way so the MQ
        // message gets the same bytes.
        bbBody.flip();
        // A direct buffer, unlike the RSA message; it is passed to MQLibrary.generateSignature as
        // a ByteBuffer.
        ByteBuffer bbCombinedMq = ByteBuffer.allocateDirect(bbHeader.remaining() + 1 + bbBody.remaining());
        bbCombinedMq.put(bbHeader);
        bbCombinedMq.put((byte)0x02);
        bbCombinedMq.put(bbBody);
        bbCombinedMq.flip();




        // Signed with the device's MQ private key together with mRSAPrivateKey. A null return
        // leaves signedData[1] unset.
        ByteBuffer bbMQSigned = MQLibrary.generateSignature(mMQPrivateKey, mRSAPrivateKey, bbCombinedMq);
        if (bbMQSigned != null) {
            byte[] mqSigned = new byte[bbMQSigned.remaining()];
            bbMQSigned.get(mqSigned);
            signedData[1] = Base64.encodeToString(mqSigned, Base64.NO_WRAP);
        }

    }

    /**
     * Builds the MQ signature used when registering a lock or an owner: header 01 01 00 01, tag
     * 0x02, then a 32-byte body holding the device UUID's 16 bytes followed by the lock UUID's 16
     * bytes. The signing key is the lock-specific MQ private key from the keyCode derivation, used
     * together with mRSAPrivateKey.
     */
    private void genSignedDataForLock(String[] signedData, UUID smartLockID, MQPublicKey mqPublicKey_Ru, MQPrivateKey mqPrivateKey_Ru) {

        ByteBuffer bbHeader = ByteBuffer.allocate(4);
        bbHeader.put((byte)0x01);
        bbHeader.put((byte)0x01);
        bbHeader.put((byte)0x00);
        bbHeader.put((byte)0x01);
        bbHeader.flip();


        ByteBuffer bbBody = ByteBuffer.allocate(32);


        String cutDeviceIdString = mDeviceID.toString().replace("-", "");
        for (int i = 0; i<cutDeviceIdString.length(); i+=2) {
            String twoChar = cutDeviceIdString.substring(i, i + 2);
            byte combined = (byte)Integer.parseInt(twoChar, 16);
            bbBody.put(combined);
        }

        // Same hex-pair conversion as for the device ID; the two IDs fill the 32-byte body
        // exactly.
        String cutLockIdString = smartLockID.toString().replace("-", "");
        for (int i = 0; i<cutLockIdString.length(); i+=2) {
            String twoChar = cutLockIdString.substring(i, i + 2);
            byte combined = (byte)Integer.parseInt(twoChar, 16);
            bbBody.put(combined);
        }


        bbBody.flip();


        ByteBuffer bbCombinedMq = ByteBuffer.allocateDirect(bbHeader.remaining() + 1 + bbBody.remaining());
        bbCombinedMq.put(bbHeader);
        bbCombinedMq.put((byte)0x02);
        bbCombinedMq.put(bbBody);
        bbCombinedMq.flip();

        // MQ signature
        ByteBuffer bbMQSigned = MQLibrary.generateSignature(mqPrivateKey_Ru, mRSAPrivateKey, bbCombinedMq);
        // Only signedData[1] is written; index 0 stays null, and both callers read only index 1.
        if (bbMQSigned != null) {
            byte[] mqSigned = new byte[bbMQSigned.remaining()];
            bbMQSigned.get(mqSigned);
            signedData[1] = Base64.encodeToString(mqSigned, Base64.NO_WRAP);
        }

    }

    /**
     * Parses t0 with the given DateFormat and returns epoch milliseconds, or null when t0 is null
     * or does not parse. The format's own time zone applies.
     */
    public static Long decodeTime(DateFormat df, String t0) {
        Long t1 = null;
        try {
            if(t0 != null) {
                Date d = df.parse(t0);
                t1 = d.getTime();
            }
        } catch(Exception e) {
        }
        return t1;
    }

    /**
     * The account to delete is sent as given, under the field name d.
     */
    private void doDeleteAccountInfo(String accountUrl, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "deleteAccountInfo";
        LogUtil.d(this.getClass().getName(), url + ", accountUrl=" + accountUrl);

        HashMap<String, String> stringParams = new HashMap<>();
        stringParams.put("d", accountUrl);

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public void deleteAccountInfo(final String accountUrl, final IJsonResponseCompleted responseCompleted){
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doDeleteAccountInfo(accountUrl, listener, errorListener);
            }
        }, responseCompleted);
    }

    public JSONObject deleteAccountInfo(final String accountUrl) throws Exception{
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doDeleteAccountInfo(accountUrl, listener, errorListener);
            }
        });
    }

    /**
     * deviceId is a parameter rather than mDeviceID, so the caller chooses which device to
     * release.
     */
    private void doReleaseDevice(UUID deviceId, Listener<JSONObject> listener, ErrorListener errorListener){
        String url = Constants.getApiEndpoint() + "releaseDevice";
        LogUtil.d(this.getClass().getName(), url + ", deviceId=" + deviceId);

        HashMap<String, String> stringParams = new HashMap<>();
        stringParams.put("device_id", deviceId.toString().toUpperCase());

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public void releaseDevice(final UUID deviceId, final IJsonResponseCompleted responseCompleted) {
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doReleaseDevice(deviceId, listener, errorListener);
            }
        }, responseCompleted);
    }

    public JSONObject releaseDevice(final UUID deviceId) throws Exception{
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doReleaseDevice(deviceId, listener, errorListener);
            }
        });
    }

    /**
     * getOwnerInfo calls the getOwnerList endpoint for one lock.
     */
    private void doGetOwnerInfo(UUID smartLockID, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "getOwnerList";
        LogUtil.d(this.getClass().getName(), url + ", smartLockID=" + smartLockID);

        HashMap<String, String> stringParams = new HashMap<String, String>();
        stringParams.put("lock_id", smartLockID.toString().toUpperCase());

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public void getOwnerInfo(final UUID smartLockID, final IJsonResponseCompleted responseCompleted) {
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doGetOwnerInfo(smartLockID, listener, errorListener);
            }
        }, responseCompleted);
    }

    public JSONObject getOwnerInfo(final UUID smartLockID) throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doGetOwnerInfo(smartLockID, listener, errorListener);
            }
        });
    }

    /**
     * Removes one owner account from a lock; accountID is sent as given.
     */
    public void doDeleteOwner(UUID smartLockID, String accountID, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "deleteOwner";
        LogUtil.d(this.getClass().getName(), url + ", smartLockID=" + smartLockID);
        Map<String, String> stringParams = new HashMap<>();
        stringParams.put("lock_id", smartLockID.toString().toUpperCase());
        stringParams.put("account_id", accountID);
        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public void deleteOwner(final UUID smartLockID, final String accountID, final IJsonResponseCompleted responseCompleted){
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doDeleteOwner(smartLockID, accountID, listener, errorListener);
            }
        }, responseCompleted);
    }

    public JSONObject deleteOwner(final UUID smartLockID, final String accountID) throws Exception{
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doDeleteOwner(smartLockID, accountID, listener, errorListener);
            }
        });
    }

    /**
     * Fetches the owner secret of one lock for the given device, with both IDs upper-cased.
     */
    private void doGetOwnerSecret( UUID smartLockID, UUID deviceID, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "getOwnerSecret";
        LogUtil.d(this.getClass().getName(), url + ", smartLockID=" + smartLockID);

        HashMap<String, String> stringParams = new HashMap<String, String>();
        stringParams.put("lock_id", smartLockID.toString().toUpperCase());
        stringParams.put("device_id", deviceID.toString().toUpperCase());

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public void getOwnerSecret(final UUID smartLockID, final UUID deviceID, final IJsonResponseCompleted responseCompleted){
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doGetOwnerSecret(smartLockID, deviceID, listener, errorListener);
            }
        }, responseCompleted);
    }

    public JSONObject getOwnerSecret(final UUID smartLockID, final UUID deviceID) throws Exception{
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doGetOwnerSecret(smartLockID, deviceID, listener, errorListener);
            }
        });
    }

    /**
     * Registers a master key for a lock. A null masterKey leaves master_key out, so only
     * passcode_type is sent with the lock ID.
     */
    private void doRegisterMasterKey(UUID smartLockID, byte[] masterKey, int passcodeType, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "registerMasterKey";
        LogUtil.d(this.getClass().getName(), url + ", smartLockID=" + smartLockID);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        HashMap<String, String> stringParams = new HashMap<String, String>();
        stringParams.put("lock_id", smartLockID.toString().toUpperCase());
        if (masterKey != null) {
            stringParams.put("master_key", Base64.encodeToString(masterKey, Base64.NO_WRAP));
        }
        stringParams.put("passcode_type", Integer.toString(passcodeType));

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public void registerMasterKey(final UUID smartLockID, final byte[] masterKey, final int passcodeType, final IJsonResponseCompleted responseCompleted){
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doRegisterMasterKey(smartLockID, masterKey, passcodeType, listener, errorListener);
            }
        }, responseCompleted);
    }

    public JSONObject registerMasterKey(final UUID smartLockID, final byte[] masterKey, final int passcodeType) throws Exception{
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doRegisterMasterKey(smartLockID, masterKey, passcodeType, listener, errorListener);
            }
        });
    }

    /**
     * Deletes a lock's master key; only lock_id is sent.
     */
    private void doDeleteMasterKey(UUID smartLockID, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "deleteMasterKey";
        LogUtil.d(this.getClass().getName(), url + ", smartLockID=" + smartLockID);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        HashMap<String, String> stringParams = new HashMap<String, String>();
        stringParams.put("lock_id", smartLockID.toString().toUpperCase());

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public void deleteMasterKey(final UUID smartLockID, final IJsonResponseCompleted responseCompleted){
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doDeleteMasterKey(smartLockID, listener, errorListener);
            }
        }, responseCompleted);
    }

    public JSONObject deleteMasterKey(final UUID smartLockID) throws Exception{
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doDeleteMasterKey(smartLockID, listener, errorListener);
            }
        });
    }

    /**
     * Asks for a passcode relative to baseDate.
     */
    private void doGetPasscode(UUID smartLockID, Date baseDate, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "getPasscode";
        LogUtil.d(this.getClass().getName(), url + ", smartLockID=" + smartLockID);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Unlike the other date fields here, base_date is formatted in the device's default time
        // zone, so the same instant gives different text on devices in different zones.
        simpleDateFormat.setTimeZone(TimeZone.getDefault());

        HashMap<String, String> stringParams = new HashMap<String, String>();
        stringParams.put("lock_id", smartLockID.toString().toUpperCase());
        stringParams.put("base_date", simpleDateFormat.format(baseDate));

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public void getPasscode(final UUID smartLockID, final Date baseDate, final IJsonResponseCompleted responseCompleted){
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doGetPasscode(smartLockID, baseDate, listener, errorListener);
            }
        }, responseCompleted);
    }

    public JSONObject getPasscode(final UUID smartLockID, final Date baseDate) throws Exception{
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doGetPasscode(smartLockID, baseDate, listener, errorListener);
            }
        });
    }

    /**
     * Reads the passcode type of one lock; only lock_id is sent.
     */
    private void doGetPasscodeType(UUID smartLockID, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getApiEndpoint() + "getPasscodeType";
        LogUtil.d(this.getClass().getName(), url + ", smartLockID=" + smartLockID);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        HashMap<String, String> stringParams = new HashMap<String, String>();
        stringParams.put("lock_id", smartLockID.toString().toUpperCase());

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public void getPasscodeType(final UUID smartLockID, final IJsonResponseCompleted responseCompleted) {
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doGetPasscodeType(smartLockID, listener, errorListener);
            }
        }, responseCompleted);
    }

    /**
     * Reserved-lock lookup on the Simely endpoint, by serial number. It still goes through
     * doRequestAsync, so a 910 reply starts the same login flow as every other call.
     */
    private void doGetReservedLock(String serialID, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getSimelyApiEndpoint() + "api/bcu/reserved_locks";
        LogUtil.d(this.getClass().getName(), url + ", serialID=" + serialID);

        HashMap<String, String> stringParams = new HashMap<String, String>();
        stringParams.put("serial_no", serialID);

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public void getReservedLock(final String serialID, final IJsonResponseCompleted responseCompleted) {
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doGetReservedLock(serialID, listener, errorListener);
            }
        }, responseCompleted);
    }

    /**
     * Reserves a lock by serial number on the Simely endpoint.
     */
    private void doRegisterReserveLock(String serialID, Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = Constants.getSimelyApiEndpoint() + "api/bcu/reserve_lock";
        LogUtil.d(this.getClass().getName(), url + ", serialID=" + serialID);

        HashMap<String, String> stringParams = new HashMap<String, String>();
        stringParams.put("serial_no", serialID);

        MultipartJsonRequest request = new MultipartJsonRequest(url, stringParams, null, mSharedPreferences, true, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        mQueue.add(request);
    }

    public void registerReserveLock(final String serialID, final IJsonResponseCompleted responseCompleted) {
        doRequestAsync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doRegisterReserveLock(serialID, listener, errorListener);
            }
        }, responseCompleted);
    }

    public JSONObject registerReserveLock(final String serialID) throws Exception {
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doRegisterReserveLock(serialID, listener, errorListener);
            }
        });
    }

    /**
     * Blocking form of getPasscodeType.
     */
    public JSONObject getPasscodeType(final UUID smartLockID) throws Exception{
        return doRequestSync(new SomeRequest<JSONObject>() {
            @Override
            public void request(Listener<JSONObject> listener, ErrorListener errorListener) {
                doGetPasscodeType(smartLockID, listener, errorListener);
            }
        });
    }

    /*
    指定エンドポイントのホストへ接続できるかを確認する
     */
    public boolean isConnectionAvailable(String apiEndpoint){
        // Tests reachability by opening a plain TCP connection to the endpoint's host and port; no
        // HTTP request is sent. Returns false for a malformed URL, any scheme other than http or
        // https, and any connection failure.
        URL url;

        try {
            url = new URL(apiEndpoint);
        } catch (MalformedURLException e) {
            return false;
        }

        // Default port 80 or 443 by scheme, but an explicit port in the URL wins: an https
        // endpoint with port 8443 connects to 8443.
        int port = -1;
        if(url.getProtocol().equals("http")){
            port = 80;
        }else if(url.getProtocol().equals("https")){
            port = 443;
        }else{
            return false;
        }
        if (url.getPort() != -1) {
            port = url.getPort();
        }

        Socket sock = null;
        try {
            // InetSocketAddress resolves the host here, outside the connect timeout. An unresolved
            // host makes connect throw, which returns false.
            final SocketAddress sockAddr = new InetSocketAddress(url.getHost(), port);
            sock = new Socket();
            // Waits at most 1000 ms for the connection, and a timeout gives false. The call
            // blocks, so it belongs off the main thread.
            sock.connect(sockAddr, 1000);
            return true;

        } catch (Exception e) {
            return false;
        } finally {
            // The socket is closed on every path, including after return true; a failure while
            // closing is ignored.
            try {
                if (sock != null) {
                    sock.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Clears every stored value, including device_id, the login data and the cloud key set. The
     * next initialize therefore creates a new device UUID and takes the key store branch.
     */
    public void clearSharedPreferences() {
        mSharedPreferences.edit().clear().apply();
    }

    /**
     * Removes both key store aliases read by initialize's non-cloud branch; the keys already
     * loaded into this instance's fields are kept.
     */
    public void clearKeyStore() throws Exception {
        KeyManager.deleteRSAKeyPair("AndroidKeyStore", "KEYSTORE_CU_RSA");
        KeyManager.deleteRSAKeyPair("AndroidKeyStore", "KEYSTORE_CU_OAEP");
    }

    /* -------------------- Request Queue for Not Authenticating app -------------------- */

    private static final Object TAG_REQUEST_QUEUE = new Object();

    /**
     * Second queue on Volley's default stack, used only by getFirmwareVersionJsonInfo, outside the
     * multipart and login handling.
     */
    private RequestQueue mRequestQueue;

    /**
     * fw/qsl1/version.json 取得API.
     */
    public void getFirmwareVersionJsonInfo(final IJsonResponseCompleted responseCompleted) {
        // Plain GET of the firmware version JSON. It bypasses doRequestAsync, so there are no
        // retries and no 910 login, and any Volley error is reported as (null, false).
        String url = Constants.getApiEndpoint() + "fw/qsl1/version.json";
        // The null JSONObject body, cast to select the right constructor overload, makes this a
        // GET with no body.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                url,
                (JSONObject)null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        responseCompleted.onResponseCompleted(response, true);
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        responseCompleted.onResponseCompleted(null, false);
                    }
                });
        // Every request from this method carries the same tag object, so they can be cancelled
        // together through mRequestQueue.
        request.setTag(TAG_REQUEST_QUEUE);
        mRequestQueue.add(request);
        mRequestQueue.start();
    }

    /* -------------------- Request Queue for Not Authenticating app -------------------- */
}
