/*
 * Stand-in for the air between the phone and a BLE peripheral: one GATT connection from the app's
 * BluetoothGatt (ShadowLockGatt) to a peer registered under a Bluetooth address (LockStandIn).
 * As on a device, every BluetoothGattCallback call comes on the peer's own thread, never inside
 * the app's call; a peer that is out of reach (or unknown) fails the connection with GATT_ERROR.
 */
package standin.lock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class GattLink {

    /** Status Android reports when a connection attempt fails. */
    static final int GATT_ERROR = 133;

    /** The peripheral's side of a link. All calls come on the peer's radio thread. */
    public interface Peer {
        /** The thread on which the peer answers and the app's callbacks are made. */
        ScheduledExecutorService radio();

        boolean inRange();

        /** A fresh GATT table, as service discovery finds it. */
        List<BluetoothGattService> services();

        /** The value of a readable characteristic, or null if it cannot be read. */
        byte[] read(UUID characteristic);

        void written(GattLink link, UUID characteristic, byte[] value);

        void connected(GattLink link);

        void disconnected(GattLink link);
    }

    private static final Map<String, Peer> sPeers = new ConcurrentHashMap<String, Peer>();
    /** Answers connections to addresses where nothing is registered. */
    private static ScheduledExecutorService sNowhere;

    final BluetoothGatt mGatt;
    final BluetoothGattCallback mCallback;
    final Peer mPeer;
    final ScheduledExecutorService mRadio;
    final Set<UUID> mNotifying = ConcurrentHashMap.newKeySet();
    volatile List<BluetoothGattService> mServices;
    volatile boolean mConnected;
    volatile boolean mClosed;

    private GattLink(BluetoothGatt gatt, BluetoothGattCallback callback, Peer peer) {
        mGatt = gatt;
        mCallback = callback;
        mPeer = peer;
        mRadio = peer != null ? peer.radio() : nowhere();
    }

    public static void register(String address, Peer peer) {
        sPeers.put(address.toUpperCase(), peer);
    }

    public static void unregister(String address) {
        sPeers.remove(address.toUpperCase());
    }

    private static synchronized ScheduledExecutorService nowhere() {
        if (sNowhere == null) {
            sNowhere = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "ble-nowhere");
                t.setDaemon(true);
                return t;
            });
        }
        return sNowhere;
    }

    /** Called from connectGatt: starts connecting the new BluetoothGatt to the peer at address. */
    static GattLink open(BluetoothGatt gatt, BluetoothGattCallback callback, String address) {
        final GattLink link = new GattLink(gatt, callback, sPeers.get(address.toUpperCase()));
        ((ShadowLockGatt) Shadow.extract(gatt)).mLink = link;
        // A peer that is out of reach fails here at once with GATT_ERROR. On a device, a direct
        // connection attempt to an absent peripheral fails only after a connection timeout.
        link.mRadio.execute(() -> {
            if (link.mClosed) {
                return;
            }
            if (link.mPeer != null && link.mPeer.inRange()) {
                link.mConnected = true;
                link.mPeer.connected(link);
                link.mCallback.onConnectionStateChange(link.mGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            } else {
                link.mCallback.onConnectionStateChange(link.mGatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
        return link;
    }

    // ---- the app's side (called on the app's thread) ----

    boolean discoverServices() {
        if (!mConnected) {
            return false;
        }
        mRadio.execute(() -> {
            if (!mConnected || mClosed) {
                return;
            }
            mServices = mPeer.services();
            mCallback.onServicesDiscovered(mGatt, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    List<BluetoothGattService> getServices() {
        List<BluetoothGattService> services = mServices;
        return services != null ? new ArrayList<BluetoothGattService>(services) : new ArrayList<BluetoothGattService>();
    }

    BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : getServices()) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    boolean setNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (!mConnected || characteristic == null) {
            return false;
        }
        if (enable) {
            mNotifying.add(characteristic.getUuid());
        } else {
            mNotifying.remove(characteristic.getUuid());
        }
        return true;
    }

    boolean read(final BluetoothGattCharacteristic characteristic) {
        if (!mConnected || characteristic == null) {
            return false;
        }
        mRadio.execute(() -> {
            if (!mConnected || mClosed) {
                return;
            }
            byte[] value = mPeer.read(characteristic.getUuid());
            if (value != null) {
                characteristic.setValue(value);
                mCallback.onCharacteristicRead(mGatt, characteristic, value, BluetoothGatt.GATT_SUCCESS);
            } else {
                mCallback.onCharacteristicRead(mGatt, characteristic, new byte[0], BluetoothGatt.GATT_READ_NOT_PERMITTED);
            }
        });
        return true;
    }

    boolean write(final BluetoothGattCharacteristic characteristic, byte[] value) {
        // Nothing here refuses a request while an earlier read, write or discovery is still
        // pending, so requests simply queue on the radio thread. Android's BluetoothGatt allows
        // one outstanding operation and returns false for another.
        if (!mConnected || characteristic == null || value == null) {
            return false;
        }
        // The app may reuse its array as soon as the call returns, so the packet is taken now.
        final byte[] packet = value.clone();
        mRadio.execute(() -> {
            if (!mConnected || mClosed) {
                return;
            }
            mPeer.written(this, characteristic.getUuid(), packet);
            mCallback.onCharacteristicWrite(mGatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    void disconnect() {
        mRadio.execute(() -> {
            if (!mConnected) {
                return;
            }
            mConnected = false;
            mPeer.disconnected(this);
            if (!mClosed) {
                mCallback.onConnectionStateChange(mGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    void close() {
        mClosed = true;
        mRadio.execute(() -> {
            if (mConnected) {
                mConnected = false;
                mPeer.disconnected(this);
            }
        });
    }

    // ---- the peer's side (called on the radio thread) ----

    /** Sends a notification of a characteristic's new value, if the app enabled them. */
    public void notify(UUID uuid, byte[] value) {
        if (!mConnected || mClosed || !mNotifying.contains(uuid)) {
            return;
        }
        for (BluetoothGattService service : getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                characteristic.setValue(value);
                mCallback.onCharacteristicChanged(mGatt, characteristic, value);
                return;
            }
        }
    }

    /** The peer went away: the link drops as after a supervision timeout. */
    public void drop(int status) {
        if (!mConnected) {
            return;
        }
        mConnected = false;
        mServices = null;
        mPeer.disconnected(this);
        if (!mClosed) {
            mCallback.onConnectionStateChange(mGatt, status, BluetoothProfile.STATE_DISCONNECTED);
        }
    }
}
