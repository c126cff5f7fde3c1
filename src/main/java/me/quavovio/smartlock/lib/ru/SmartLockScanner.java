/*
 * Finds smart locks by listening to Bluetooth LE advertisements, sharing one platform scan among
 * all scanner instances through static state. Each scanner registers under a lock ID, or under the
 * wildcard ID to hear every lock; the first registration starts the scan and the last removal
 * stops it. Advertisements are parsed on a thread pool, and a device counts only if it lists
 * SmartLockConnection.KeyFiServiceUUID and carries a manufacturer record with its lock ID. Found
 * locks stay cached until the scan stops, which decides between onFound and onChangeStatus.
 */
package me.quavovio.smartlock.lib.ru;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.util.Pair;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartLockScanner {
    /**
     * Registry key for scanners that want every lock; the parser notifies these after the scanners
     * registered for the found lock's own ID.
     */
    static final UUID WildcardSmartLockID = new UUID(0, 0);

    /**
     * Static and built once by the first scanner, so start and stop always use the same
     * callback.
     */
    static BluetoothAdapter.LeScanCallback mLeScanCallback;
    static ScanCallback mScanCallback;

    static BluetoothAdapter sBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Locks seen since the scan began, keyed by lock ID; guarded by synchronizing on itself.
     */
    static HashMap<UUID, SmartLock> sFoundSmartLocks = new HashMap<UUID, SmartLock>();
    static BluetoothLeScanner sBluetoothLeScanner = null;

    /**
     * Runs one ScanRecordParser per advertisement, so callbacks arrive on pool threads, possibly
     * several at once.
     */
    static ExecutorService sExecutor = Executors.newCachedThreadPool();
    /**
     * Scanners grouped by requested lock ID and guarded by synchronizing on itself; whether it is
     * empty decides when the platform scan starts and stops.
     */
    static HashMap<UUID, ArrayList<SmartLockScanner>> sScanners = new LinkedHashMap<UUID, ArrayList<SmartLockScanner>>();

    UUID mSmartLockID;
    Callback mCallback;
    /**
     * Left empty, so every advertisement is delivered and filtering happens in the parser; only
     * the filters and settings of the scanner that starts the scan are used.
     */
    List<ScanFilter> mScanFilters = new ArrayList<ScanFilter>();
    ScanSettings mScanSettings;

    public interface Callback {
        void onFound(SmartLock foundSmartLock);
        void onChangeStatus(SmartLock foundSmartLock);
    }

    @SuppressLint("InlinedApi")
    public SmartLockScanner(UUID smartLockID, Callback callback) {
        mSmartLockID = smartLockID;
        mCallback = callback;

        // API 21 and later use BluetoothLeScanner with low-latency settings; older versions use
        // the adapter's LeScanCallback API.
        if (Build.VERSION.SDK_INT >= 21) {
            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            mScanSettings = scanSettingsBuilder.build();
            if (mScanCallback == null) {
                initScanCallback();
            }
        } else {
            if (mLeScanCallback == null) {
                initLeScanCallback();
            }
        }
    }

    public SmartLockScanner(UUID smartLockID) {
        this(smartLockID, new Callback() {
            @Override
            public void onFound(SmartLock foundSmartLock) {

            }

            @Override
            public void onChangeStatus(SmartLock foundSmartLock) {

            }
        });
    }

    public SmartLockScanner(Callback callback) {
        this(WildcardSmartLockID, callback);
    }

    public SmartLockScanner() {
        this(WildcardSmartLockID);
    }

    private void initLeScanCallback() {
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(BluetoothDevice bluetoothDevice, int rssi,
                                 byte[] scanRecord) {
                sExecutor.execute(new ScanRecordParser(bluetoothDevice, rssi, scanRecord));
            }
        };
    }

    private void initScanCallback() {
        mScanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                for (ScanResult result : results) {
                    sExecutor.execute(new ScanRecordParser(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes()));
                }
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                sExecutor.execute(new ScanRecordParser(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes()));
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }
        };
    }

    public void startLeScan() {
        // enableBT is checked first, so nothing is registered when Bluetooth can't be turned on;
        // putScanner is true only when the registry was empty, so later scanners just join the
        // running scan.
        if (enableBT() && putScanner(mSmartLockID, this)) {
            if (Build.VERSION.SDK_INT >= 21) {
                // The LE scanner may not exist right after enabling, so this waits 500 ms before
                // each of up to ten tries, blocking the caller 0.5 to 5 seconds; interrupts are
                // ignored.
                for (int cnt = 0; cnt < 10; cnt++) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    sBluetoothLeScanner = sBluetoothAdapter.getBluetoothLeScanner();
                    if (sBluetoothLeScanner != null) {
                        break;
                    }
                }

                // If no LE scanner appeared or the adapter is not fully on, no scan starts, yet
                // this scanner stays registered.
                if (sBluetoothLeScanner != null && sBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    sBluetoothLeScanner.startScan(mScanFilters, mScanSettings, mScanCallback);
                }
            } else {
                sBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }
    }

    public void stopLeScan() {
        // removeScanner is true whenever the registry is empty afterwards, so only the last
        // scanner to leave stops the shared scan.
        if (removeScanner(mSmartLockID, this)) {
            if (Build.VERSION.SDK_INT >= 21) {
                if (sBluetoothLeScanner != null && sBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    sBluetoothLeScanner.stopScan(mScanCallback);
                }
                sBluetoothLeScanner = null;
            } else {
                sBluetoothAdapter.stopLeScan(mLeScanCallback);
            }

            synchronized (sFoundSmartLocks) {
                // Emptying the cache means locks seen in a later scan are reported through onFound
                // again.
                sFoundSmartLocks.clear();
            }
        }
    }

    public SmartLock[] getFoundSmartLocks() {
        synchronized (sFoundSmartLocks) {
            return sFoundSmartLocks.values().toArray(new SmartLock[sFoundSmartLocks.size()]);
        }
    }

    public SmartLock getFoundSmartLock(UUID smartLockID) {
        synchronized (sFoundSmartLocks) {
            return sFoundSmartLocks.get(smartLockID);
        }
    }

    Callback getCallback() {
        return mCallback;
    }

    // Return true if firstly added.
    static boolean putScanner(UUID smartLockID, SmartLockScanner scanner) {
        synchronized (sScanners) {
            boolean wasEmpty = sScanners.isEmpty();
            ArrayList<SmartLockScanner> scanners = sScanners.get(smartLockID);
            if (scanners != null) {
                scanners.add(scanner);
            } else {
                ArrayList<SmartLockScanner> scanners1 = new ArrayList<SmartLockScanner>();
                scanners1.add(scanner);
                sScanners.put(smartLockID, scanners1);
            }
            return wasEmpty;
        }
    }

    // Return true if last removed.
    static boolean removeScanner(UUID smartLockID, SmartLockScanner scanner) {
        synchronized (sScanners) {
            ArrayList<SmartLockScanner> scanners = sScanners.get(smartLockID);
            if (scanners != null) {
                scanners.remove(scanner);
                if (scanners.isEmpty()) {
                    sScanners.remove(smartLockID);
                }
            }
            return sScanners.isEmpty();
        }
    }

    static SmartLockScanner[] getScanners(UUID smartLockID) {
        synchronized (sScanners) {
            ArrayList<SmartLockScanner> scanners = sScanners.get(smartLockID);
            if (scanners != null) {
                // Copies the list under the lock so callbacks run without holding it and without
                // seeing concurrent changes.
                SmartLockScanner[] scanners1 = scanners.toArray(new SmartLockScanner[scanners.size()]);
                return scanners1;
            } else {
                return new SmartLockScanner[0];
            }
        }
    }

    /**
     * Returns true with a new SmartLock on the first sighting of an ID, or false with the cached
     * one after updating it in place.
     */
    static Pair<Boolean, SmartLock> putFoundSmartLock(BluetoothDevice device, int rssi, String name,
                                                      UUID smartLockID, byte[] serialID) {
        synchronized (sFoundSmartLocks) {
            SmartLock old = sFoundSmartLocks.get(smartLockID);
            if (old == null) {

                SmartLock smartLock = new SmartLock(device.getAddress(), rssi,
                        name, smartLockID, serialID);

                sFoundSmartLocks.put(smartLockID, smartLock);
                return Pair.create(true, smartLock);
            } else {
                old.update(device.getAddress(), rssi,
                        name, smartLockID, serialID);
                return Pair.create(false, old);
            }
        }
    }

    public static boolean enableBT() {
        // True if the adapter is already on or the request to turn it on was accepted; in the
        // second case it may still be starting.
        return sBluetoothAdapter.isEnabled() || sBluetoothAdapter.enable();
    }

    /**
     * Walks one raw advertisement as length-prefixed structures: a length byte, then a type byte
     * and length minus one data bytes.
     */
    static class ScanRecordParser implements Runnable {
        BluetoothDevice mDevice;
        int mRssi;
        byte[] mScanRecord;

        ScanRecordParser(BluetoothDevice device, int rssi, byte[] scanRecord) {
            mDevice = device;
            mRssi = rssi;
            mScanRecord = scanRecord;
        }

        @Override
        public void run() {
            boolean foundKeyFiService = false;
            UUID smartLockID = null;
            // Stays zero-filled when fewer than four bytes follow the lock ID.
            byte[] serialID = new byte[4];

            int index = 0;
            int length = mScanRecord.length;

            while (index < length) {
                // The length byte is signed, so values from 0x80 up read as negative and end the
                // walk like a zero length.
                int packetSize = mScanRecord[index++];
                // E.g. with 31 bytes, index 1 and a length of 2, the 30 remaining bytes exceed 2,
                // so the structure is read and index then moves to 3, the next length byte.
                if (packetSize <= 0 || length - index <= packetSize) {
                    break;
                }
                switch (mScanRecord[index]) {
                // Types 0x06 and 0x07 are the partial and complete 128-bit service UUID lists; the
                // UUIDs are little-endian, so the low half is read first, and a trailing group
                // under 16 bytes is ignored.
                case 0x06:
                case 0x07:
                    {
                        ByteBuffer data = ByteBuffer.wrap(mScanRecord, index+1, packetSize-1).order(ByteOrder.LITTLE_ENDIAN);
                        while (data.remaining() >= 16) {
                            long lsb = data.getLong();
                            long msb = data.getLong();
                            UUID uuid = new UUID(msb, lsb);
                            if (uuid.equals(SmartLockConnection.KeyFiServiceUUID)) {
                                foundKeyFiService = true;
                            }
                        }
                    }
                    break;

                // Manufacturer data needs at least 18 bytes: a two-byte little-endian prefix equal
                // to 0x0235, then the 16-byte lock ID, then an optional 4-byte serial.
                case (byte)0xff:
                    {
                        ByteBuffer data = ByteBuffer.wrap(mScanRecord, index+1, packetSize-1).order(ByteOrder.LITTLE_ENDIAN);
                        if (data.remaining() >= 18 && data.getShort() == (short)0x0235) {
                            long lsb = data.getLong();
                            long msb = data.getLong();
                            smartLockID = new UUID(msb, lsb);
                            if (data.remaining() >= 4) {
                                data.get(serialID);
                            }
                        }
                    }
                    break;
                }
                index += packetSize;
            }

            // A device without both the service UUID and a lock ID is dropped without touching the
            // cache.
            if (!foundKeyFiService) return;
            if (smartLockID == null) return;

            Pair<Boolean, SmartLock> result = putFoundSmartLock(mDevice, mRssi, mDevice.getName(),
                    smartLockID, serialID);

            // A new lock fires onFound and a known one fires onChangeStatus, first for scanners of
            // that ID, then for wildcard scanners, all on this pool thread.
            if (result.first) {
                for (SmartLockScanner s : getScanners(smartLockID)) {
                    s.getCallback().onFound(result.second);
                }
                for (SmartLockScanner s : getScanners(WildcardSmartLockID)) {
                    s.getCallback().onFound(result.second);
                }
            } else {
                for (SmartLockScanner s : getScanners(smartLockID)) {
                    s.getCallback().onChangeStatus(result.second);
                }
                for (SmartLockScanner s : getScanners(WildcardSmartLockID)) {
                    s.getCallback().onChangeStatus(result.second);
                }
            }
        }
    }
}
