/*
 * Receives fused location results as a wakeful broadcast and turns each usable fix into
 * smart-entry decisions, one lock row at a time. For every enabled row with stored coordinates, it
 * measures the distance from that stored point to the fix and classifies it as ReturnHome,
 * AroundHome or AbsentFromHome using the SmartEntryContract thresholds. It then compares that
 * class with the Status saved by earlier broadcasts to decide three things: whether to start
 * ReturnHomeCheckService to unlock, whether to switch the LocationManager update mode, and what
 * new Status to write back. The provider row is the only state carried between broadcasts.
 */
package me.quavovio.smartlock.smartentry;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.location.LocationResult;

import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.AppUtil;
import me.quavovio.smartlock.utils.PreferencesDefine;
import me.quavovio.smartlock.utils.PreferencesUtil;

public class GoOutCheckReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that carry no LocationResult are ignored entirely.
        if (LocationResult.hasResult(intent)) {
            LocationResult result = LocationResult.extractResult(intent);
            Location location = result.getLastLocation();

            LogUtil.toast(context, "Location updated");
            LogUtil.d("latitude " + location.getLatitude() + ", Longitude " + location.getLongitude() + ", accuracy " + location.getAccuracy());

            // getAccuracy is a radius in metres, so a fix with accuracy 250 returns here and
            // neither status nor update mode changes.
            if (location.getAccuracy() > 200) {
                return;
            }

            updateSmartEntryStatus(context, location);
        }
    }

    /**
     * Every decision below depends on the previous Status, which getSmartEntryStatusFromDB reads
     * fresh for each lock, and on writes through saveSmartEntryStatus.
     */
    private void updateSmartEntryStatus(Context context, Location location) {
        double endLatitude = location.getLatitude();
        double endLongitude = location.getLongitude();

        String[] projection = {"SmartLockID", "Latitude", "Longitude", "BeaconEnabled"};
        // Rows without coordinates are excluded here, so the parseDouble calls below never receive
        // a null string.
        String selection = "Enabled = 1 AND Latitude IS NOT NULL AND Longitude IS NOT NULL ";

        Cursor cursorSmartEntry = context.getContentResolver().query(SmartLockContract.SmartEntry.CONTENT_URI, projection, selection, null, null);
        if (cursorSmartEntry != null) {
            try {
                if (cursorSmartEntry.moveToFirst()) {
                    do {
                        double startLatitude = Double.parseDouble(cursorSmartEntry.getString(cursorSmartEntry.getColumnIndexOrThrow("Latitude")));
                        double startLongitude = Double.parseDouble(cursorSmartEntry.getString(cursorSmartEntry.getColumnIndexOrThrow("Longitude")));
                        String smartLockId = cursorSmartEntry.getString(cursorSmartEntry.getColumnIndexOrThrow("SmartLockID"));
                        boolean isBeaconEnabled = cursorSmartEntry.getInt(cursorSmartEntry.getColumnIndexOrThrow("BeaconEnabled")) == 1;

                        // distanceBetween stores the distance in metres in results[0]; the other
                        // slots receive bearings, which are not used.
                        float[] results = new float[3];
                        try {
                            double distance = 0;

                            // distanceBetween throws IllegalArgumentException for a null or empty
                            // array; the catch below then skips only this lock and moves on to the
                            // next row.
                            Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);

                            SmartEntryContract.Status newStatus;
                            if (results != null && results.length > 0) {
                                distance = results[0];
                                newStatus = getSmartEntryStatus(distance);
                            } else {
                                newStatus = SmartEntryContract.Status.Unknown;
                            }

                            SmartEntryContract.Status oldStatusInDB = getSmartEntryStatusFromDB(context, smartLockId);

                            // The user stays inside the return radius, so every such fix requests
                            // an unlock and the Status is not rewritten. The request is withheld
                            // only when the beacon-open-only preference is on and this lock also
                            // has its beacon enabled, leaving the unlock to IBeaconService.
                            if (oldStatusInDB == SmartEntryContract.Status.ReturnHome && newStatus == SmartEntryContract.Status.ReturnHome) {
                                boolean isBeaconOpenOnly = PreferencesUtil.getBoolean(context, "SmartEntryBeaconIsBeaconOpenOnly", false);

                                if (!isBeaconEnabled || !isBeaconOpenOnly) {
                                    startAutoUnlocking(context);
                                }
                            } else {
                                // At most one branch of this chain runs. Each branch is skipped
                                // when the current update type already matches its target, so
                                // repeated fixes do not restart the same mode.
                                String currentLocationServiceUpdateType = AppUtil.getLocationServiceUpdateType(context);

                                // Far from the lock, at or beyond the switch distance, the
                                // low-accuracy mode is used.
                                if (!PreferencesDefine.LOCATION_SERVICE_UPDATE_TYPE_LOW_ACCURACY.equals(currentLocationServiceUpdateType) && distance >= SmartEntryContract.LOCATION_SERVICES_SWITCH_DISTANCE) {
                                    LogUtil.toast(context, "start low Accuracy location update");

                                    LocationManager locationManager = new LocationManager(context.getApplicationContext());
                                    locationManager.startLowAccuracyLocationUpdates();
                                } else if (!PreferencesDefine.LOCATION_SERVICE_UPDATE_TYPE_HIGH_FREQUENCY.equals(currentLocationServiceUpdateType) && oldStatusInDB == SmartEntryContract.Status.AbsentFromHome && distance < SmartEntryContract.getInstance().ABSENT_FROM_HOME_DISTANCE) {
                                    LogUtil.toast(context, "start high Frequency location update");

                                    LocationManager locationManager = new LocationManager(context.getApplicationContext());
                                    locationManager.startHighFrequencyLocationUpdates();
                                } else if (!PreferencesDefine.LOCATION_SERVICE_UPDATE_TYPE_HIGH_ACCURACY.equals(currentLocationServiceUpdateType) && distance < SmartEntryContract.LOCATION_SERVICES_SWITCH_DISTANCE && distance > SmartEntryContract.getInstance().ABSENT_FROM_HOME_DISTANCE) {
                                    LogUtil.toast(context, "start high Accuracy location update");

                                    LocationManager locationManager = new LocationManager(context.getApplicationContext());
                                    locationManager.startHighAccuracyLocationUpdates();
                                } else if (!PreferencesDefine.LOCATION_SERVICE_UPDATE_TYPE_HIGH_ACCURACY.equals(currentLocationServiceUpdateType) && oldStatusInDB == SmartEntryContract.Status.AroundHome) {
                                    LogUtil.toast(context, "start high Accuracy location update");

                                    LocationManager locationManager = new LocationManager(context.getApplicationContext());
                                    locationManager.startHighAccuracyLocationUpdates();
                                }

                                // Only ReturnHome and AbsentFromHome are ever written here. For
                                // example, a stored Unknown with a new ReturnHome saves nothing
                                // and does not unlock, so a lock must first be recorded as absent
                                // before a return can trigger an unlock.
                                if (oldStatusInDB != newStatus) {
                                    // Unlike the branch above, this check ignores whether the
                                    // lock's beacon is enabled: the beacon-open-only preference
                                    // alone withholds the unlock.
                                    if (oldStatusInDB == SmartEntryContract.Status.AbsentFromHome && newStatus == SmartEntryContract.Status.ReturnHome) {
                                        LogUtil.toast(context, "Change status to [Returning home]");
                                        saveSmartEntryStatus(context, smartLockId, newStatus);
                                        boolean isBeaconOpenOnly = PreferencesUtil.getBoolean(context, "SmartEntryBeaconIsBeaconOpenOnly", false);

                                        if (!isBeaconOpenOnly) {
                                            startAutoUnlocking(context);
                                        }
                                    } else if (oldStatusInDB == SmartEntryContract.Status.ReturnHome && distance > SmartEntryContract.getInstance().RETURN_HOME_DISTANCE) {
                                        LogUtil.toast(context, "Change status to [Going out]");
                                        saveSmartEntryStatus(context, smartLockId, SmartEntryContract.Status.AbsentFromHome);
                                    } else if (newStatus == SmartEntryContract.Status.AbsentFromHome) {
                                        LogUtil.toast(context, "Change status to [Going out]");
                                        saveSmartEntryStatus(context, smartLockId, newStatus);
                                    }
                                }
                            }
                        } catch (IllegalArgumentException ex) {
                            ex.printStackTrace();
                        }

                    } while (cursorSmartEntry.moveToNext());
                }
            } finally {
                cursorSmartEntry.close();
            }
        }
    }

    /**
     * startWakefulService keeps a wake lock held until the service calls completeWakefulIntent
     * with this intent.
     */
    private void startAutoUnlocking(Context context) {
        LogUtil.toast(context, "executeOpen");
        Intent serviceIntent = new Intent(context, ReturnHomeCheckService.class);
        startWakefulService(context, serviceIntent);
    }

    /**
     * Any status other than ReturnHome also resets IsNeedToOpenPairingLock to 0, while ReturnHome
     * leaves that column as it was. The update applies to every row with this SmartLockID.
     */
    private void saveSmartEntryStatus(Context context, String smartLockId, SmartEntryContract.Status status) {
        ContentValues logValues = new ContentValues();
        logValues.put("Status", status.getValue());

        if (status != SmartEntryContract.Status.ReturnHome) {
            logValues.put("IsNeedToOpenPairingLock", 0);
        }

        String selection = "SmartLockID = ?";
        String[] selectionArgs = {smartLockId};

        context.getContentResolver().update(SmartLockContract.SmartEntry.CONTENT_URI, logValues, selection, selectionArgs);
    }

    /**
     * Only the first matching row is read. A null cursor, a missing row or a stored value outside
     * 0 to 3 all yield Unknown.
     */
    private SmartEntryContract.Status getSmartEntryStatusFromDB(Context context, String smartLockId) {
        SmartEntryContract.Status result = SmartEntryContract.Status.Unknown;

        String[] projection = {"Status"};
        String selection = "SmartLockID = ? ";
        String[] selectionArgs = {smartLockId};

        Cursor cursorSmartEntry = context.getContentResolver().query(SmartLockContract.SmartEntry.CONTENT_URI, projection, selection, selectionArgs, null);

        if (cursorSmartEntry != null) {
            try {
                if (cursorSmartEntry.moveToFirst()) {
                    int resultInt = cursorSmartEntry.getInt(cursorSmartEntry.getColumnIndexOrThrow("Status"));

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
        }

        return result;
    }

    /**
     * The comparisons are strict, so a distance exactly equal to RETURN_HOME_DISTANCE is
     * AroundHome. If RETURN_HOME_DISTANCE is not below ABSENT_FROM_HOME_DISTANCE, AroundHome is
     * never returned.
     */
    private SmartEntryContract.Status getSmartEntryStatus(double distance) {
        if (distance < SmartEntryContract.getInstance().RETURN_HOME_DISTANCE) {
            return SmartEntryContract.Status.ReturnHome;
        } else if (distance < SmartEntryContract.getInstance().ABSENT_FROM_HOME_DISTANCE) {
            return SmartEntryContract.Status.AroundHome;
        } else {
            return SmartEntryContract.Status.AbsentFromHome;
        }
    }
}
