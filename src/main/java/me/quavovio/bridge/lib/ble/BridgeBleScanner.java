/*
 * Scans for BLE devices advertising the bridge's vendor-specific service and passes each scan
 * result, or the error that ends the scan, to the caller's callback on the Android main thread.
 * The one shared instance keeps only the latest scan subscription, so cancelScanBridges must
 * follow scanBridges and stops only the most recently started scan.
 */
package me.quavovio.bridge.lib.ble;

import android.content.Context;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleScanResult;

import me.quavovio.bridge.lib.ble.constants.QrioBridgeUUIDs;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * QRIO bridge scanner.
 */

public class BridgeBleScanner {
    private static final BridgeBleScanner instance = new BridgeBleScanner();

    private Subscription mScanBridgeSubscription;

    private BridgeBleScanner() {
        // Do nothing.
    }

    public static BridgeBleScanner getInstance() {
        return instance;
    }

    public interface ScanNewBridgeCallback {
        void onNext(RxBleScanResult rxBleScanResult);
        void onError(Throwable throwable);
    }

    public void scanBridges(Context context, ScanNewBridgeCallback callback) {
        final RxBleClient rxBleClient = RxBleClient.create(context);
        mScanBridgeSubscription = rxBleClient.scanBleDevices(QrioBridgeUUIDs.UUID_QB_VENDOR_SPECIFIC_SERVICE)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onNext, callback::onError);
    }

    public void cancelScanBridges() {
        // Unsubscribing stops the scan and any further callbacks.
        mScanBridgeSubscription.unsubscribe();
    }

}
