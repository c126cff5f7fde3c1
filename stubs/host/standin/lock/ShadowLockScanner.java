/*
 * Stand-in for the phone's BLE scanner: Robolectric's BluetoothLeScanner shadow, which also keeps
 * the callbacks of every running scan in one place, so that advertising peers (LockStandIn) reach
 * whichever scanner instance the app started. Registered in robolectric.properties (shadows=).
 */
package standin.lock;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import android.bluetooth.le.ScanResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(BluetoothLeScanner.class)
public class ShadowLockScanner extends ShadowBluetoothLeScanner {

    /** The scans running now, on any scanner: callback and filters. */
    static final Map<ScanCallback, List<ScanFilter>> sScans = new ConcurrentHashMap<ScanCallback, List<ScanFilter>>();

    /** Hands an advertisement to every running scan whose filters let it through. */
    static void deliver(ScanResult result) {
        for (Map.Entry<ScanCallback, List<ScanFilter>> scan : sScans.entrySet()) {
            boolean match = scan.getValue().isEmpty();
            for (ScanFilter filter : scan.getValue()) {
                match |= filter.matches(result);
            }
            if (match) {
                // ScanSettings are ignored and the type is always ALL_MATCHES, unlike Android,
                // which honours first-match, match-lost and batched reporting.
                scan.getKey().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        sScans.put(callback, filters != null ? new ArrayList<ScanFilter>(filters) : new ArrayList<ScanFilter>());
    }

    @Implementation
    @Override
    protected void stopScan(ScanCallback callback) {
        super.stopScan(callback);
        sScans.remove(callback);
    }
}
