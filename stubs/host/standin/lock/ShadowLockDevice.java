/*
 * Stand-in for connecting to a remote BLE device: Robolectric's BluetoothDevice shadow, whose
 * connectGatt also starts a GattLink to the peer (LockStandIn) registered at the device's address.
 * Registered in robolectric.properties (shadows=).
 */
package standin.lock;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowLockDevice extends ShadowBluetoothDevice {

    @RealObject
    BluetoothDevice mDevice;

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        GattLink.open(gatt, callback, mDevice.getAddress());
        return gatt;
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback, transport);
        GattLink.open(gatt, callback, mDevice.getAddress());
        return gatt;
    }
}
