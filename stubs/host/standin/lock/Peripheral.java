/*
 * The BLE-peripheral side that the stand-ins share (LockStandIn, standin.bridge.BridgeStandIn): a
 * random static address made from a hash, a radio thread on which it advertises and answers, the
 * phone's links to it over GATT (GattLink) with what each link is in the middle of, and answers
 * sent back as notifications in packets (header 0x80 | count, then the index; 19 bytes of data
 * each). While it is in reach it hands its scan record to the app's scans every
 * ADVERTISING_INTERVAL_MS; out of reach, its links drop as on a supervision timeout.
 */
package standin.lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** @param <L> what a link is in the middle of (null while nothing) */
public abstract class Peripheral<L> implements GattLink.Peer {

    protected static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /** Company ID at the head of the manufacturer data (35 02 on air). */
    protected static final int COMPANY_ID = 0x0235;

    protected static final long ADVERTISING_INTERVAL_MS = 100;
    /** A response goes out on the connection event after the command's last packet. */
    protected static final long CONNECTION_INTERVAL_MS = 30;
    /** Status of a link that drops because the peripheral went out of reach (supervision timeout). */
    protected static final int GATT_CONN_TIMEOUT = 8;

    protected final String mAddress;
    protected final ScheduledExecutorService mRadio;
    protected final Map<GattLink, L> mLinks = new HashMap<GattLink, L>();
    final int mRssi;

    boolean mInRange;
    ScheduledFuture<?> mAdvertising;

    /**
     * @param hash what the address is made of: its first 6 bytes
     * @param rssi the signal strength at which the phone receives it
     */
    protected Peripheral(byte[] hash, int rssi) {
        // a random static address: the top two bits set
        mAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                (byte) (hash[0] | 0xC0), hash[1], hash[2], hash[3], hash[4], hash[5]);
        mRssi = rssi;
        mRadio = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, threadName());
            t.setDaemon(true);
            return t;
        });
    }

    /** The name of its radio thread, e.g. "lock S01-1A2B3C4". */
    protected abstract String threadName();

    /** The name the phone sees it by. */
    protected abstract String deviceName();

    /** The advertisement and scan response as one scan record, as the phone receives it. */
    protected abstract byte[] scanRecord();

    /** A scan record: flags, the 128-bit service UUID, then manufacturer data: company ID, id and data. */
    protected static byte[] scanRecord(UUID service, UUID id, byte[] data) {
        ByteBuffer record = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        record.put((byte) 17).put((byte) 0x07);
        record.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        record.put((byte) (1 + 2 + 16 + data.length)).put((byte) 0xff);
        record.putShort((short) COMPANY_ID);
        record.putLong(id.getLeastSignificantBits()).putLong(id.getMostSignificantBits());
        record.put(data);
        return record.array();
    }

    // ---- control ----

    /** Brings it into reach: Bluetooth is on, it advertises and takes connections. */
    public synchronized void start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        mInRange = true;
        if (mAdvertising == null) {
            // Advertising repeats at exactly 100 ms; real BLE adds a random 0 to 10 ms delay to
            // each interval.
            mAdvertising = mRadio.scheduleAtFixedRate(this::advertise, 0, ADVERTISING_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** Takes it out of reach: scans stop finding it, links drop and connections fail. */
    public synchronized void stop() {
        mInRange = false;
        if (mAdvertising != null) {
            mAdvertising.cancel(false);
            mAdvertising = null;
        }
        // Links drop at once here, whereas a real supervision timeout fires only after the link
        // stays silent for the whole timeout.
        mRadio.execute(() -> {
            List<GattLink> links;
            synchronized (this) {
                links = new ArrayList<GattLink>(mLinks.keySet());
            }
            for (GattLink link : links) {
                link.drop(GATT_CONN_TIMEOUT);
            }
        });
    }

    // ---- radio ----

    @Override
    public ScheduledExecutorService radio() {
        return mRadio;
    }

    @Override
    public synchronized boolean inRange() {
        return mInRange;
    }

    void advertise() {
        if (!inRange()) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mAddress);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(deviceName());
        deliver(adapter, device, scanRecord());
    }

    /** Hands a scan record to the app's running LeScanCallbacks. */
    protected void deliver(BluetoothAdapter adapter, BluetoothDevice device, byte[] scanRecord) {
        for (BluetoothAdapter.LeScanCallback callback : ((ShadowBluetoothAdapter) Shadow.extract(adapter)).getLeScanCallbacks()) {
            // Every result carries the same fixed RSSI, where a real receiver reports one that
            // varies between advertisements.
            callback.onLeScan(device, mRssi, scanRecord);
        }
    }

    @Override
    public synchronized void disconnected(GattLink link) {
        mLinks.remove(link);
    }

    /** Sends what remains of bytes as notifications of characteristic in packets, delayMillis after the next connection event. */
    protected void notifyPackets(final GattLink link, final UUID characteristic, final ByteBuffer bytes, long delayMillis) {
        final int total = (bytes.remaining() + 18) / 19;
        mRadio.schedule(() -> {
            for (int i = 0; i < total; i++) {
                byte[] packet = new byte[1 + Math.min(19, bytes.remaining())];
                packet[0] = (byte) (i == 0 ? 0x80 | total : i);
                bytes.get(packet, 1, packet.length - 1);
                link.notify(characteristic, packet);
            }
        }, CONNECTION_INTERVAL_MS + delayMillis, TimeUnit.MILLISECONDS);
    }

    protected static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
