/*
 * Stand-in for the phone's GATT client: Robolectric's BluetoothGatt shadow answers synchronously
 * and from canned values, so this one hands each call to the GattLink of the connection, whose
 * peer (LockStandIn) answers on its own thread as a device does. Registered in
 * robolectric.properties (shadows=).
 */
package standin.lock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Hands each GATT client call to the GattLink held in mLink, and returns that link's answer. While
 * mLink is null, the boolean calls give false, getServices gives an empty list, getService gives
 * null, the int write gives ERROR_UNKNOWN, and disconnect and close do nothing.
 */
@Implements(BluetoothGatt.class)
public class ShadowLockGatt extends ShadowBluetoothGatt {

    /** Set by connectGatt (ShadowLockDevice). */
    volatile GattLink mLink;

    @Implementation
    @Override
    protected boolean discoverServices() {
        return mLink != null && mLink.discoverServices();
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return mLink != null ? mLink.getServices() : new ArrayList<BluetoothGattService>();
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        return mLink != null ? mLink.getService(uuid) : null;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return mLink != null && mLink.setNotification(characteristic, enable);
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return mLink != null && mLink.read(characteristic);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return mLink != null && mLink.write(characteristic, characteristic.getValue());
    }

    @Implementation
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        return mLink != null && mLink.write(characteristic, value)
                ? BluetoothStatusCodes.SUCCESS : BluetoothStatusCodes.ERROR_UNKNOWN;
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (mLink != null) {
            mLink.disconnect();
        }
    }

    @Implementation
    @Override
    protected void close() {
        if (mLink != null) {
            mLink.close();
        }
    }
}
