package me.quavovio.smartlock.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.draratro.mq.MQLibrary;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import me.quavovio.bridge.lib.ws.BridgeApiManager;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.json.WidgetEKey;
import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.lib.ru.EKey;
import me.quavovio.smartlock.lib.ru.EKeySecret;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.smartentry.LocationManager;

/**
 * Application util
 */
@SuppressWarnings({
        "unused",
        "UnusedReturnValue",
        "Convert2Lambda",
        "WeakerAccess"
})
public class AppUtil implements PreferencesDefine {
    // Lazily created process-wide caches; creation is not synchronized.
    private static ImageUtil.ImageCache<String> sAccountImageCache;
    private static ImageUtil.ImageCache<String> sLockImageCache;
    private static Gson sGson;


    /**
     * Get account image cache
     *
     * @param accountId account id
     * @return account image cache
     */
    public static Bitmap getAccountImageCache(final String accountId) {
        return newAccountImageCache().getBitmap(accountId);
    }

    /**
     * put account image cache
     *
     * @param accountId account id
     * @param bitmap bitmap
     */
    public static void putAccountImageCache(final String accountId, final Bitmap bitmap) {
        newAccountImageCache().putBitmap(accountId, bitmap);
    }

    /**
     * Create new account image cache
     *
     * @return account image cache
     */
    public static ImageUtil.ImageCache<String> newAccountImageCache() {
        // Despite the name, the same instance is returned after the first call.
        if (sAccountImageCache == null) {
            sAccountImageCache = new ImageUtil.DefaultImageCache<>();
        }
        return sAccountImageCache;
    }

    /**
     * Get smart lock image cache
     *
     * @param lockId lock id
     * @return smart lock image cache
     */
    public static Bitmap getLockImageCache(final String lockId) {
        return newLockImageCache().getBitmap(lockId);
    }

    /**
     * put smart lock image cache
     *
     * @param lockId lock id
     * @param bitmap bitmap
     */
    public static void putLockImageCache(final String lockId, final Bitmap bitmap) {
        newLockImageCache().putBitmap(lockId, bitmap);
    }

    /**
     * Create new smart lock image cache
     *
     * @return smart lock image cache
     */
    public static ImageUtil.ImageCache<String> newLockImageCache() {
        if (sLockImageCache == null) {
            sLockImageCache = new ImageUtil.DefaultImageCache<>();
        }
        return sLockImageCache;
    }

    /**
     * Create new {@link com.google.gson.Gson} object
     *
     * @return new gson
     */
    public static Gson newGson() {
        // Built once and shared; later calls return the same Gson with its date adapter.
        if (sGson == null) {
            // Same UTC "yyyy-MM-dd HH:mm:ss" format as server log dates.
            final SimpleDateFormat gsonDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            gsonDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            sGson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {

                        @Override
                        public Date deserialize(final JsonElement json,
                                                @SuppressWarnings("unused") final Type typeOfT,
                                                @SuppressWarnings("unused") final JsonDeserializationContext context)
                                throws JsonParseException {
                            final String dateString = json.getAsString();
                            Date date;
                            try {
                                // This one format instance is shared by every caller of the cached
                                // Gson, so the parse is synchronized on it.
                                synchronized (gsonDateFormat) {
                                    date = gsonDateFormat.parse(dateString);
                                }
                            } catch (final ParseException ex) {
                                LogUtil.e(ex);
                                // Unparseable dates deserialize to null instead of throwing.
                                date = null;
                            }
                            return date;
                        }
                    })
                    .create();
        }
        return sGson;
    }

    /**
     * Remove all user data
     *
     * @param context application context
     * @return {@code true} on Success, {@code false} on Failed
     */
    public static boolean removeAllUserData(final Context context) {
        // Location updates are stopped before the local tables are cleared.
        final LocationManager locationManager = new LocationManager(context);
        locationManager.stopLocationUpdate();
        final ContentResolver resolver = context.getContentResolver();
        // Every provider table is emptied; these deletes run outside the try and so happen even if
        // the reset below fails.
        resolver.delete(SmartLockContract.Accounts.CONTENT_URI, null, null);
        resolver.delete(SmartLockContract.Devices.CONTENT_URI, null, null);
        resolver.delete(SmartLockContract.SmartLocks.CONTENT_URI, null, null);
        resolver.delete(SmartLockContract.SmartLockOwners.CONTENT_URI, null, null);
        resolver.delete(SmartLockContract.EKeys.CONTENT_URI, null, null);
        resolver.delete(SmartLockContract.EKeyGroups.CONTENT_URI, null, null);
        resolver.delete(SmartLockContract.EKeyGroupMembers.CONTENT_URI, null, null);
        resolver.delete(SmartLockContract.Logs.CONTENT_URI, null, null);
        resolver.delete(SmartLockContract.SmartLockLogs.CONTENT_URI, null, null);
        resolver.delete(SmartLockContract.SmartEntry.CONTENT_URI, null, null);
        resolver.delete(SmartLockContract.Bridge.CONTENT_URI, null, null);

        try {

            final DuCommunicator duComm = ((SmartLockApp)context.getApplicationContext()).getDuCommunicator();
            // Clear stored state and keys first, then initialize again, so the device ID and RSA
            // key read below belong to the fresh state.
            duComm.clearSharedPreferences();
            duComm.clearKeyStore();
            duComm.initialize();

            final SharedPreferences pref = context.getSharedPreferences("preference_qb", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = pref.edit();
            // apply() writes in the background; the in-memory preferences are cleared at once.
            editor.clear().apply();

            BridgeApiManager.initialize(false, context,
                    duComm.getDeviceID().toString().toUpperCase(),
                    duComm.getRSAPrivateKey());
        }
        catch (Exception ex) {
            LogUtil.e(ex);
            // On failure MQLibrary is not re-initialised and false is returned.
            return false;
        }
        MQLibrary.initialize();

        return true;
    }

    /**
     * Debug cursor
     *
     * @param cursor cursor
     */
    public static void debugCursor(@Nullable final Cursor cursor) {
        // Logs every row and column at debug level; blob contents are shown only as "blob".
        if (cursor != null && cursor.moveToFirst()) {
            //get columns count
            final int columnsCount = cursor.getColumnCount();
            // Moves the cursor; afterwards it sits past the last row.
            do {
                //get columns value
                for (int i = 0; i < columnsCount; ++i) {
                    final String columnName = cursor.getColumnName(i);
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_BLOB:
                            Log.d("Debug", columnName + ":=" + (cursor.isNull(i) ? "null" : "blob"));
                            break;

                        default:
                            Log.d("Debug", columnName + ":=" + (cursor.isNull(i) ? "null" : cursor.getString(i)));
                            break;
                    }
                }

                Log.d("Debug", "=========================");
            } while (cursor.moveToNext());
        }
    }


    /**
     * Decode RSA public key string to bytes
     *
     * @param rsaPublicKey public key
     * @return bytes key
     */
    @Nullable
    public static byte[] rsaPublicKeyToBytes(final String rsaPublicKey) {
        byte[] pubBytes = null;
        try {
            if (rsaPublicKey != null) {
                // Removes the BEGIN and END PUBLIC KEY armour lines (LF or CRLF) so only Base64
                // text is decoded.
                final String pubString = rsaPublicKey.replaceAll("(-+BEGIN PUBLIC KEY-+\\r?\\n|-+END PUBLIC KEY-+\\r?\\n?)", "");
                pubBytes = Base64.decode(pubString, Base64.NO_WRAP);
            }
        } catch (final Exception ex) {
            //nothing todo
        }
        return pubBytes;
    }


    /**
     * Decode MQ public key string to bytes
     *
     * @param mqPublicKey public key
     * @return bytes key
     */
    @Nullable
    public static byte[] mqPublicKeyToBytes(final String mqPublicKey) {
        byte[] pubBytes = null;
        try {
            if (mqPublicKey != null) {
                // Expects raw Base64 with no armour lines, unlike rsaPublicKeyToBytes.
                pubBytes = Base64.decode(mqPublicKey, Base64.NO_WRAP);
            }
        } catch (final Exception ex) {
            //nothing todo
        }
        return pubBytes;
    }


    /**
     * Decode EKey data
     *
     * @param eKey eKey data
     * @return EKey object
     */
    @Nullable
    public static EKey decodeEKey(final String eKey) {
        EKey newEKey = null;

        if (eKey != null) {
            // Base64 decode errors are not caught here and reach the caller.
            newEKey = EKey.decode(Base64.decode(eKey, Base64.NO_WRAP));
        }

        return newEKey;
    }


    /**
     * Decode EKey Aux data
     *
     * @param eKeyAux eKey data
     * @return EKeyAux object
     */
    @Nullable
    public static EKeySecret decodeEKeySecret(final String eKeyAux) {
        EKeySecret newEKeySecret;

        if (eKeyAux == null) {
            newEKeySecret = null;
        }
        else {
            // As in decodeEKey, invalid Base64 is not caught here.
            newEKeySecret = EKeySecret.decode(Base64.decode(eKeyAux, Base64.NO_WRAP));
        }

        return newEKeySecret;
    }

    /**
     * Get shared preferences
     *
     * @param context context
     * @return shared preferences object
     */
    public static SharedPreferences getSharedPreferences(final Context context) {
        return PreferencesUtil.getSharedPreferences(context);
    }

    /**
     * Save first launch progress
     *
     * @param context context
     * @param form form name of progress
     */
    public static void saveFirstLaunchProgress(final Context context, final String form) {
        PreferencesUtil.putString(context, "first_launch_progress", form);
    }

    /**
     * Get first launch progress
     *
     * @param context context
     * @return progress form
     */
    public static String getFirstLaunchProgress(final Context context) {
        return PreferencesUtil.getString(context, "first_launch_progress", null);
    }

    /**
     * Save DU firmware version
     *
     * @param context context
     * @param version version
     */
    public static void saveFWVersionDU(final Context context, final String version) {
        PreferencesUtil.putString(context, "FWVersionDU", version);
    }

    /**
     * Get saved DU firmware version
     *
     * @param context context
     * @return DU firmware version
     */
    public static String getFWVersionDU(final Context context) {
        return PreferencesUtil.getString(context, "FWVersionDU", null);
    }


    /**
     * Save DU firmware binary uri
     *
     * @param context context
     * @param uri uri
     */
    public static void saveFWVersionBinaryUri(final Context context, final String uri) {
        PreferencesUtil.putString(context, "FWVersionBinaryUri", uri);
    }

    /**
     * Get saved DU firmware binary uri
     *
     * @param context context
     * @return DU firmware binary uri
     */
    public static String getFWVersionBinaryUri(final Context context) {
        return PreferencesUtil.getString(context, "FWVersionBinaryUri", null);
    }

    /**
     * Save DU firmware description
     *
     * @param context context
     * @param description description
     */
    public static void saveFWVersionDescription(final Context context, final String description) {
        PreferencesUtil.putString(context, "Description", description);
    }

    /**
     * Get saved DU firmware description
     *
     * @param context context
     * @return DU firmware description
     */
    public static String getFWVersionDescription(final Context context) {
        return PreferencesUtil.getString(context, "Description", null);
    }

    /**
     * Save lock design to preferences
     *
     * @param context context
     * @param lockDesign lockDesign
     */
    public static void saveLockDesign(final Context context, final int lockDesign) {
        PreferencesUtil.putInt(context, "LockDesign", lockDesign);
    }

    /**
     * Get lock design from preferences
     *
     * @param context context
     * @return lock design, 2 if not saved
     */
    public static int getLockDesign(final Context context) {
        // Defaults to 2 when no design was saved.
        return PreferencesUtil.getInt(context, "LockDesign", 2);
    }

    /**
     * Save location service update type
     *
     * @param context context
     * @param updateType update type
     */
    public static void saveLocationServiceUpdateType(final Context context, final String updateType) {
        PreferencesUtil.putString(context, "LOCATION_SERVICE_UPDATE_TYPE", updateType);
    }

    /**
     * Get location service update type
     *
     * @param context context
     * @return update type
     */
    public static String getLocationServiceUpdateType(final Context context) {
        return PreferencesUtil.getString(context, "LOCATION_SERVICE_UPDATE_TYPE", null);
    }

    /**
     * Save widget e-key
     *
     * @param context context
     * @param widgetEKey widget e-key
     */
    public static void saveWidgetEKey(final Context context, final WidgetEKey widgetEKey) {
        // A null widgetEKey is ignored; any existing entry stays.
        if (widgetEKey != null) {
            // One preference entry per widget, keyed e.g. "WIDGET_E_KEY#42" for appWidgetId 42.
            final String key = "WIDGET_E_KEY#" + Integer.toString(widgetEKey.appWidgetId);
            // Saved with the shared Gson, so getWidgetEKey reads it back with the same adapter.
            final String json = newGson().toJson(widgetEKey);
            PreferencesUtil.putString(context, key, json);
        }
    }

    /**
     * Get saved widget e-key
     *
     * @param context context
     * @param appWidgetId appWidgetId
     * @return widget e-key
     */
    public static WidgetEKey getWidgetEKey(final Context context, final int appWidgetId) {
        WidgetEKey widgetEKey = null;

        final String key = "WIDGET_E_KEY#" + Integer.toString(appWidgetId);
        final String json = PreferencesUtil.getString(context, key, null);
        if (json != null) {
            try {
                // Malformed stored JSON is logged and yields null, the same as no saved entry.
                widgetEKey = newGson().fromJson(json, WidgetEKey.class);
            } catch (final Exception ex) {
                LogUtil.e(ex);
            }
        }

        return widgetEKey;
    }
}
