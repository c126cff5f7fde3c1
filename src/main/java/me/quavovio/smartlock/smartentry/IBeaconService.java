/*
 * Watches one AltBeacon region per lock that has beacon entry enabled, and asks
 * ReturnHomeCheckService to open a lock when its beacon is close. onStartCommand configures the
 * app-wide BeaconManager with a power saver, the iBeacon layout and background scan timing from
 * preferences, then registers the regions and binds. Once the bind connects,
 * onBeaconServiceConnect makes this class the range notifier. Entering a region starts ranging
 * only while the lock's stored Status is AbsentFromHome or ReturnHome. Each ranging callback then
 * either starts the unlock service for a beacon within 10 m, or stops ranging once that Status has
 * moved on. Status is only read here; GoOutCheckReceiver writes it.
 */
package me.quavovio.smartlock.smartentry;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;

import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.PreferencesUtil;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class IBeaconService extends Service implements BootstrapNotifier, BeaconConsumer, RangeNotifier {
    /**
     * This extra carries the lock id to ReturnHomeCheckService so the service knows which lock's
     * beacon triggered it.
     */
    public static final String EXTRA_SMARTLOCK_ID = "me.quavovio.smartlock.intent.extra.smartlock_id";

    /**
     * This is an AltBeacon layout expression: bytes 2 to 3 must match 0215, identifiers sit at
     * bytes 4 to 19, 20 to 21 and 22 to 23, and the measured power is at byte 24.
     */
    private static final String IBEACON_FORMAT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    /**
     * The limit is in metres and is compared against the library's distance estimate for each
     * ranged beacon.
     */
    private static final Double IBEACON_EXECUTE_OPEN_DISTANCE = 10.0;

    /**
     * The Handler is built on the thread that creates the service, and toasts are posted through
     * it so they run there rather than on the library's callback threads.
     */
    private Handler mHandler = new Handler();
    private BeaconManager mBeaconManager;
    private BackgroundPowerSaver mBackgroundPowerSaver;
    private RegionBootstrap mRegionBootstrap;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mHandler.post(() -> LogUtil.toast(IBeaconService.this, "iBeacon service onStartCommand"));

        // default: true
        boolean isPowerSaveMode = PreferencesUtil.getBoolean(this, "SmartEntryBeaconIsPowerSaveMode", true);
        // The saver is created at most once per service instance. Later starts keep it even if the
        // preference has since been switched off.
        if (isPowerSaveMode && mBackgroundPowerSaver == null) {
            mBackgroundPowerSaver = new BackgroundPowerSaver(this);
        }

        mBeaconManager = BeaconManager.getInstanceForApplication(this);
        boolean hasIBeaconParser = false;
        // BeaconManager is shared across the app, so the layout is added only when it is missing;
        // this stops repeated starts from stacking duplicate parsers.
        for (BeaconParser parser : mBeaconManager.getBeaconParsers()) {
            if (IBEACON_FORMAT.equals(parser.getLayout())) {
                hasIBeaconParser = true;
            }
        }
        if (!hasIBeaconParser) {
            mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_FORMAT));
        }

        // default:10000 ms
        long backgroundScanPeriod = PreferencesUtil.getLong(this, "SmartEntryBeaconScanPeriod", 10000);
        mBeaconManager.setBackgroundScanPeriod(backgroundScanPeriod);

        // default:300000 ms
        long backgroundBetweenScanPeriod = PreferencesUtil.getLong(this, "SmartEntryBeaconBetweenScanPeriod", 300000);
        mBeaconManager.setBackgroundBetweenScanPeriod(backgroundBetweenScanPeriod);

        // default: false
        boolean isBeaconOpenOnly = PreferencesUtil.getBoolean(this, "SmartEntryBeaconIsBeaconOpenOnly", false);

        LogUtil.d("isPowerSaveMode: " + isPowerSaveMode + ", backgroundScanPeriod: " + backgroundScanPeriod + ", backgroundBetweenScanPeriod: " + backgroundBetweenScanPeriod + ", isBeaconOpenOnly: " + isBeaconOpenOnly);

        ArrayList<BeaconInfo> beaconList = getBeaconList();
        // With no beacon-enabled lock there is nothing to monitor, so the service stops before
        // binding.
        if (beaconList.size() == 0) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        try {
            ArrayList<Region> regions = new ArrayList<>();
            for (BeaconInfo beaconInfo : beaconList) {
                // Each region's unique id is the lock id, which the region callbacks read back to
                // look up status. A UUID that Identifier.parse rejects skips only that lock and
                // is logged.
                try {
                    regions.add(new Region(beaconInfo.smartLockId, Identifier.parse(beaconInfo.beaconUuid), null, null));
                } catch (IllegalArgumentException e) {
                    LogUtil.d("Invalid beacon UUID for lock " + beaconInfo.smartLockId + ": " + e.getMessage());
                }
            }
            // The previous bootstrap is disabled first, so that a restart with a changed lock list
            // does not leave the old regions monitored.
            if (mRegionBootstrap != null) {
                mRegionBootstrap.disable();
            }
            // The regions are watched while the service runs; entering one calls didEnterRegion.
            mRegionBootstrap = new RegionBootstrap(this, regions);
        } catch (Exception e) {
        }

        // Binding leads to onBeaconServiceConnect, and no ranging results are delivered to this
        // class until that callback has set the notifier.
        mBeaconManager.bind(this);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mHandler.post(() -> LogUtil.toast(IBeaconService.this, "iBeacon service onDestroy"));

        if (mRegionBootstrap != null) {
            mRegionBootstrap.disable();
        }

        mBeaconManager.unbind(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is returned.
        return null;
    }

    @Override
    public void didEnterRegion(Region region) {
        mHandler.post(() -> LogUtil.toast(IBeaconService.this, "iBeacon enter region"));

        String smartLockId = region.getUniqueId();
        SmartEntryContract.Status smartEntryStatus = getSmartEntryStatus(smartLockId);

        // Any other status, including Unknown for a disabled lock, leaves the region monitored but
        // not ranged.
        if (smartEntryStatus == SmartEntryContract.Status.AbsentFromHome || smartEntryStatus == SmartEntryContract.Status.ReturnHome) {
            try {
                mBeaconManager.startRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void didExitRegion(Region region) {
        mHandler.post(() -> LogUtil.toast(IBeaconService.this, "iBeacon exit region"));

        try {
            // Stopping here means ranging costs power only while the device is inside a region.
            mBeaconManager.stopRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Region state changes are not used; entering and exiting are handled by the two callbacks
     * above.
     */
    @Override
    public void didDetermineStateForRegion(int i, Region region) {
    }

    @Override
    public void onBeaconServiceConnect() {
        mBeaconManager.setRangeNotifier(this);
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        for (Beacon beacon : beacons) {
            // A beacon estimated at exactly 10 m is still processed; 10.5 m is skipped.
            if (beacon.getDistance() > IBEACON_EXECUTE_OPEN_DISTANCE) {
                continue;
            }

            String smartLockId = region.getUniqueId();
            SmartEntryContract.Status smartEntryStatus = getSmartEntryStatus(smartLockId);

            // The status is read again for each close beacon. Several close beacons in one
            // callback therefore start the service several times.
            if (smartEntryStatus == SmartEntryContract.Status.AbsentFromHome || smartEntryStatus == SmartEntryContract.Status.ReturnHome) {
                mHandler.post(() -> LogUtil.toast(IBeaconService.this, "iBeacon executeOpen"));

                Intent serviceIntent = new Intent(IBeaconService.this, ReturnHomeCheckService.class);
                serviceIntent.putExtra("me.quavovio.smartlock.intent.extra.is_use_beacon", true);
                serviceIntent.putExtra(EXTRA_SMARTLOCK_ID, smartLockId);

                startService(serviceIntent);
            } else {
                try {
                    mBeaconManager.stopRangingBeaconsInRegion(region);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only rows that are both enabled and beacon-enabled are returned. A row with a null UUID is
     * skipped; column indexes 0 and 1 follow the projection order.
     */
    private ArrayList<BeaconInfo> getBeaconList() {
        String[] projectionSmartEntry = {"BeaconUuid", "SmartLockID"};
        String selectionSmartEntry = "Enabled = ? AND BeaconEnabled = ?";
        String[] selectionArgsSmartEntry = new String[]{Integer.toString(1), Integer.toString(1)};
        Cursor cursorSmartEntry = getContentResolver().query(SmartLockContract.SmartEntry.CONTENT_URI, projectionSmartEntry, selectionSmartEntry, selectionArgsSmartEntry, null);

        ArrayList<BeaconInfo> beaconList = new ArrayList<>();
        if (cursorSmartEntry == null) {
            return beaconList;
        }

        try {
            if (cursorSmartEntry.moveToFirst()) {
                // The loop runs getCount times and advances the cursor at the end of each pass, so
                // every row is visited once.
                for (int cnt = 0; cnt < cursorSmartEntry.getCount(); cnt++) {
                    String uuid = cursorSmartEntry.getString(0);

                    if (uuid != null) {
                        BeaconInfo info = new BeaconInfo();
                        info.beaconUuid = cursorSmartEntry.getString(0);
                        info.smartLockId = cursorSmartEntry.getString(1);

                        beaconList.add(info);
                    }

                    cursorSmartEntry.moveToNext();
                }
            }
        } finally {
            cursorSmartEntry.close();
        }

        return beaconList;
    }

    /**
     * Unlike the receiver's lookup, this one also requires Enabled = 1, so a lock disabled after
     * monitoring began reads as Unknown and its ranging stops.
     */
    private SmartEntryContract.Status getSmartEntryStatus(String smartLockId) {
        SmartEntryContract.Status result = SmartEntryContract.Status.Unknown;

        String[] projectionSmartEntry = {"Status"};
        String selectionSmartEntry = "SmartLockID = ? AND Enabled = ?";
        String[] selectionArgsSmartEntry = new String[]{smartLockId, Integer.toString(1)};
        Cursor cursorSmartEntry = getContentResolver().query(SmartLockContract.SmartEntry.CONTENT_URI, projectionSmartEntry, selectionSmartEntry, selectionArgsSmartEntry, null);

        if (cursorSmartEntry == null) {
            return result;
        }

        try {
            if (cursorSmartEntry.moveToFirst()) {
                int resultInt = cursorSmartEntry.getInt(0);

                switch (resultInt) {
                    case 0:
                        result = SmartEntryContract.Status.Unknown;
                        break;
                    case 1:
                        result = SmartEntryContract.Status.AroundHome;
                        break;
                    case 2:
                        result = SmartEntryContract.Status.AbsentFromHome;
                        break;
                    case 3:
                        result = SmartEntryContract.Status.ReturnHome;
                        break;
                }
            }
        } finally {
            cursorSmartEntry.close();
        }

        return result;
    }

    /**
     * Holds one row from getBeaconList; the lock id later becomes the region's unique id.
     */
    private class BeaconInfo {
        public String beaconUuid;
        public String smartLockId;
    }
}
