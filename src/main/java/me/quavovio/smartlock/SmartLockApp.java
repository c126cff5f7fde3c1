package me.quavovio.smartlock;

import android.app.Application;
import android.content.Context;

import com.draratro.mq.MQLibrary;
import com.google.android.gms.analytics.Tracker;

import me.quavovio.bridge.lib.ws.BridgeApiManager;
import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.utils.PreferencesDefine;

/**
 * The application: holds the one communicator with the cloud, made with the device's keys at
 * start.
 */
public class SmartLockApp extends Application {

    private DuCommunicator mDuCommunicator;
    /**
     * Set to true only after both the communicator and the bridge API were made without an
     * exception.
     */
    private boolean mInitialized;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // The MQ keys that the communicator makes need the library's random source.
        MQLibrary.initialize();
        try {
            mDuCommunicator = new DuCommunicator(this,
                    getSharedPreferences(PreferencesDefine.PREFERENCES_NAME, Context.MODE_PRIVATE));
            // Needs the communicator built first, as it takes the device ID, upper-cased, and the
            // RSA private key from it.
            BridgeApiManager.initialize(false, this,
                    mDuCommunicator.getDeviceID().toString().toUpperCase(),
                    mDuCommunicator.getRSAPrivateKey());
            mInitialized = true;
        } catch (Exception e) {
            // The launcher offers to reset the keys.
            LogUtil.e(e);
            mInitialized = false;
        }
    }

    /**
     * May be null when the communicator could not be made; check isInitialized() first.
     */
    public DuCommunicator getDuCommunicator() {
        return mDuCommunicator;
    }

    /**
     * @return false when the device's keys could not be read or made at start
     */
    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Synchronized so that concurrent first calls share one Tracker.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
