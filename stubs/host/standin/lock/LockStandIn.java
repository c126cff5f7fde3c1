/*
 * Stand-in for the smart lock: a BLE peripheral that advertises (service 466AB9A5-..., manufacturer
 * data 35 02 + lock ID + serial) while it is in reach, serves the KeyFi service and the Device
 * Information Service over GATT (GattLink, through Peripheral as the bridge's stand-in does), and
 * does the lock's side of SmartLockConnection's framed protocol (LockSession): owner registration
 * with the security code, authentication with the owners' keys and the keys they issue, open and
 * close, status, settings, calibration, log, firmware transfer and the Bluetooth Unlock commands.
 * Whoever starts it gives the lock ID, the serial, the security code, the model number and the
 * firmware revision; tests read its state.
 */
package standin.lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LockStandIn extends Peripheral<LockSession> {

    static final UUID KEYFI_SERVICE = UUID.fromString("466AB9A5-8129-5B97-5841-69C124FBA0DF");
    static final UUID DATA_TRANSMITTER = UUID.fromString("CAB18634-6B0F-1AB7-E047-A3DDDD6730DF");
    static final UUID[] DATA_RECEIVERS = {
            UUID.fromString("6AD0EEFC-7279-B0A7-5748-E8921F9481AD"),
            UUID.fromString("7F93C949-AC1D-5D92-ED4A-240625A47AB2"),
            UUID.fromString("48ECF5DB-98C2-D299-534C-6258899DFA84"),
            UUID.fromString("687053A8-A2B8-3087-174B-B5D3BF8A06B6")
    };
    static final UUID DEVICE_INFORMATION = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    static final UUID MODEL_NUMBER = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    static final UUID FIRMWARE_REVISION = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");

    /** The digits of the security code, as the app decodes it (no L). */
    static final String CODE_DIGITS = "0123456789ABCDEFGHIJKMNOPQRSTUVWXYZ";
    /** Log times count seconds from 2010-01-01 UTC. */
    static final long TIME_BASE = 1262304000000L;

    static final int RSSI = -60;

    // log types (SmartLockLogType)
    static final int LOG_OPEN = 1;
    static final int LOG_CLOSE = 2;
    static final int LOG_MANUAL_CLOSE = 3;
    static final int LOG_MANUAL_OPEN = 4;
    static final int LOG_OPEN_FAILURE = 6;
    static final int LOG_CLOSE_FAILURE = 7;
    static final int LOG_AUTOLOCK_CLOSE = 9;
    static final int LOG_OWNER_REGISTRATION = 11;
    static final int LOG_OWNER_REMOVE = 12;
    static final int LOG_SETTINGS_CHANGE = 13;
    static final int LOG_CALIBRATE = 14;

    static final SecureRandom RANDOM = new SecureRandom();

    /** The locks made, by lock ID, for what reaches them other than the phone (BridgeLink). */
    static final Map<UUID, LockStandIn> sLocks = new ConcurrentHashMap<UUID, LockStandIn>();

    /** An owner's registration: its device, the two keys from registration and its public keys. */
    static final class Owner {
        final UUID mDeviceID;
        final byte[] mEncKey;
        final byte[] mHmacKey;
        final RSAPublicKey mRSAPublicKey;
        final byte[] mMQPublicKey;

        Owner(UUID deviceID, byte[] encKey, byte[] hmacKey, RSAPublicKey rsaPublicKey, byte[] mqPublicKey) {
            mDeviceID = deviceID;
            mEncKey = encKey;
            mHmacKey = hmacKey;
            mRSAPublicKey = rsaPublicKey;
            mMQPublicKey = mqPublicKey;
        }
    }

    /** One entry of the lock's operation log. */
    public static final class LogEntry {
        public final int id;
        public final int type;
        public final byte param1;
        public final byte param2;
        public final byte param3;
        public final Date time;
        public final UUID device;

        LogEntry(int id, int type, byte param1, byte param2, byte param3, Date time, UUID device) {
            this.id = id;
            this.type = type;
            this.param1 = param1;
            this.param2 = param2;
            this.param3 = param3;
            this.time = time;
            this.device = device;
        }
    }

    final UUID mLockID;
    final byte[] mSerial;
    final String mSecurityCode;
    final byte[] mKeyCode;
    final String mModelNumber;
    /** The revision it runs: the one it was made with, then the one of each firmware it receives. */
    volatile String mFirmwareRevision;

    ScheduledFuture<?> mAutoLock;

    // the lock's state
    int mOwnerSlots = 4;
    final List<Owner> mOwners = new ArrayList<Owner>();
    boolean mLocked = true;
    int mPosition = 0;
    int mLockedPosition = 0;
    int mUnlockedPosition = 90;
    boolean mCalibrating;
    int mVolume = 1;
    int mAutoLockTime = 0;
    int mAutoLockBuzzer = 0;
    int mBatteryA = 230;
    int mBatteryB = 230;
    int mActiveBattery = 0;
    boolean mBluetoothUnlock;
    final Map<UUID, byte[]> mMasterKeys = new LinkedHashMap<UUID, byte[]>();
    long mClockOffset;
    final List<LogEntry> mLog = new ArrayList<LogEntry>();
    byte[] mFirmwareInfo;
    byte[] mFirmwareImage;
    byte[] mFirmwareSignature;

    /**
     * @param lockID the lock ID it advertises
     * @param serial the serial as the app shows it ("S01-1A2B3C4") or its 4 bytes in hex
     * @param securityCode the security code as typed, e.g. "3K7QZ-..." (see newSecurityCode)
     */
    public LockStandIn(UUID lockID, String serial, String securityCode, String modelNumber, String firmwareRevision) {
        this(lockID, parseSerial(serial), securityCode, modelNumber, firmwareRevision);
    }

    public LockStandIn(UUID lockID, byte[] serial, String securityCode, String modelNumber, String firmwareRevision) {
        super(sha256(uuidBytes(lockID)), RSSI);
        if (serial.length != 4) {
            throw new IllegalArgumentException("serial must be 4 bytes");
        }
        mLockID = lockID;
        mSerial = serial.clone();
        mSecurityCode = securityCode;
        mKeyCode = keyCode(securityCode);
        mModelNumber = modelNumber;
        mFirmwareRevision = firmwareRevision;
        GattLink.register(mAddress, this);
        sLocks.put(lockID, this);
    }

    /** A new random security code in the typed form: 25 code digits in groups of 5. */
    public static String newSecurityCode() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        BigInteger value = new BigInteger(1, bytes);
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < 25; i++) {
            BigInteger[] qr = value.divideAndRemainder(BigInteger.valueOf(35));
            digits.insert(0, CODE_DIGITS.charAt(qr[1].intValue()));
            value = qr[0];
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 25; i += 5) {
            code.append(i > 0 ? "-" : "").append(digits, i, i + 5);
        }
        return code.toString();
    }

    /** The 16-byte key a security code stands for: its base-35 value, right-aligned. */
    static byte[] keyCode(String securityCode) {
        BigInteger value = BigInteger.ZERO;
        for (char c : securityCode.replace("-", "").toCharArray()) {
            int digit = CODE_DIGITS.indexOf(Character.toUpperCase(c));
            if (digit < 0) {
                throw new IllegalArgumentException("not a security code: " + securityCode);
            }
            value = value.multiply(BigInteger.valueOf(35)).add(BigInteger.valueOf(digit));
        }
        byte[] bytes = value.toByteArray();
        byte[] key = new byte[16];
        int n = Math.min(16, bytes.length);
        System.arraycopy(bytes, bytes.length - n, key, 16 - n, n);
        return key;
    }

    static byte[] parseSerial(String serial) {
        String hex = serial.toUpperCase().startsWith("S01-") ? serial.substring(4) : serial;
        long value = Long.parseLong(hex, 16);
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    // ---- control (start and stop: Peripheral) ----

    public synchronized boolean isStarted() {
        return mInRange;
    }

    /** Turns the thumbturn by hand to a position (degrees); reaching a calibrated one locks or unlocks. */
    public synchronized void turnThumbturn(int position) {
        mPosition = position;
        if (!mCalibrating && position == mLockedPosition && !mLocked) {
            mLocked = true;
            log(LOG_MANUAL_CLOSE, null);
        } else if (!mCalibrating && position == mUnlockedPosition && mLocked) {
            mLocked = false;
            log(LOG_MANUAL_OPEN, null);
        }
    }

    /** Battery levels of sides A and B as the lock measures them (0-255; 208 and up is full). */
    public synchronized void setBattery(int sideA, int sideB) {
        mBatteryA = sideA;
        mBatteryB = sideB;
    }

    /** How many owners the lock keeps (4 unless set). */
    public synchronized void setOwnerSlots(int slots) {
        mOwnerSlots = slots;
    }

    // ---- state, for tests ----

    public UUID getLockID() {
        return mLockID;
    }

    /** The serial in the app's form, "S01-" and hex. */
    public String getSerialID() {
        return String.format("S01-%01X%02X%02X%02X", mSerial[0], mSerial[1], mSerial[2], mSerial[3]);
    }

    public byte[] getSerialBytes() {
        return mSerial.clone();
    }

    public String getSecurityCode() {
        return mSecurityCode;
    }

    /** The text of the QR code on the lock: serial, then the security code. */
    public String getQRCodeText() {
        return getSerialID() + " " + mSecurityCode;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getModelNumber() {
        return mModelNumber;
    }

    public String getFirmwareRevision() {
        return mFirmwareRevision;
    }

    public synchronized boolean isLocked() {
        return mLocked;
    }

    public synchronized int getPosition() {
        return mPosition;
    }

    public synchronized int getLockedPosition() {
        return mLockedPosition;
    }

    public synchronized int getUnlockedPosition() {
        return mUnlockedPosition;
    }

    public synchronized int getVolume() {
        return mVolume;
    }

    public synchronized int getAutoLockTime() {
        return mAutoLockTime;
    }

    public synchronized int getAutoLockBuzzer() {
        return mAutoLockBuzzer;
    }

    public synchronized boolean isBluetoothUnlockEnabled() {
        return mBluetoothUnlock;
    }

    public synchronized List<UUID> getOwners() {
        List<UUID> owners = new ArrayList<UUID>();
        for (Owner owner : mOwners) {
            owners.add(owner.mDeviceID);
        }
        return owners;
    }

    public synchronized List<LogEntry> getLog() {
        return new ArrayList<LogEntry>(mLog);
    }

    /** The 4-byte firmware information of the last completed transfer, or null. */
    public synchronized byte[] getFirmwareInfo() {
        return mFirmwareInfo;
    }

    /** The firmware image of the last completed transfer, or null. */
    public synchronized byte[] getFirmwareImage() {
        return mFirmwareImage;
    }

    /** The signature sent with the last completed transfer (null for a transfer checked by hash). */
    public synchronized byte[] getFirmwareSignature() {
        return mFirmwareSignature;
    }

    // ---- radio ----

    @Override
    protected String threadName() {
        return "lock " + getSerialID();
    }

    @Override
    protected String deviceName() {
        return mModelNumber;
    }

    @Override
    protected byte[] scanRecord() {
        return scanRecord(KEYFI_SERVICE, mLockID, mSerial);
    }

    /** Hands the scan record to the app's BluetoothLeScanner scans (ShadowLockScanner), then to its LeScanCallbacks. */
    @Override
    protected void deliver(BluetoothAdapter adapter, BluetoothDevice device, byte[] scanRecord) {
        ShadowLockScanner.deliver(new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), RSSI,
                SystemClock.elapsedRealtimeNanos()));
        super.deliver(adapter, device, scanRecord);
    }

    @Override
    public List<BluetoothGattService> services() {
        BluetoothGattService keyFi = new BluetoothGattService(KEYFI_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic transmitter = new BluetoothGattCharacteristic(DATA_TRANSMITTER,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        transmitter.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        keyFi.addCharacteristic(transmitter);
        for (UUID receiver : DATA_RECEIVERS) {
            keyFi.addCharacteristic(new BluetoothGattCharacteristic(receiver,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        BluetoothGattService information = new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        information.addCharacteristic(new BluetoothGattCharacteristic(MODEL_NUMBER,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        information.addCharacteristic(new BluetoothGattCharacteristic(FIRMWARE_REVISION,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        return Arrays.asList(keyFi, information);
    }

    @Override
    public byte[] read(UUID characteristic) {
        if (characteristic.equals(MODEL_NUMBER)) {
            return mModelNumber.getBytes(StandardCharsets.US_ASCII);
        } else if (characteristic.equals(FIRMWARE_REVISION)) {
            return mFirmwareRevision.getBytes(StandardCharsets.US_ASCII);
        }
        return null;
    }

    @Override
    public void written(GattLink link, UUID characteristic, byte[] value) {
        if (!Arrays.asList(DATA_RECEIVERS).contains(characteristic)) {
            return;
        }
        LockSession session;
        synchronized (this) {
            session = mLinks.get(link);
        }
        if (session != null) {
            session.received(value);
        }
    }

    @Override
    public synchronized void connected(GattLink link) {
        mLinks.put(link, new LockSession(this, link));
    }

    /** Frames a response (2-byte length, then the body) into packets, sent on the next connection event. */
    void respond(GattLink link, byte[] body) {
        ByteBuffer framed = ByteBuffer.allocate(2 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        framed.putShort((short) body.length).put(body).flip();
        notifyPackets(link, DATA_TRANSMITTER, framed, 0);
    }

    // ---- the lock's operations (LockSession calls these on the radio thread) ----

    synchronized Owner owner(UUID deviceID) {
        for (Owner owner : mOwners) {
            if (owner.mDeviceID.equals(deviceID)) {
                return owner;
            }
        }
        return null;
    }

    /** The owner slots as the lock reports them: 16 bytes each, all zero when empty. */
    synchronized byte[] ownerSlots() {
        ByteBuffer slots = ByteBuffer.allocate(16 * mOwnerSlots).order(ByteOrder.LITTLE_ENDIAN);
        for (Owner owner : mOwners) {
            slots.put(uuidBytes(owner.mDeviceID));
        }
        return slots.array();
    }

    /** Registers an owner, replacing its earlier registration and the one of oldOwner if given. */
    synchronized byte[] registerOwner(Owner owner, UUID oldOwner) {
        if (oldOwner != null) {
            mOwners.remove(owner(oldOwner));
        }
        mOwners.remove(owner(owner.mDeviceID));
        if (mOwners.size() >= mOwnerSlots) {
            return concat(new byte[] {LockSession.OPERATION_FAILED}, ownerSlots());
        }
        mOwners.add(owner);
        log(LOG_OWNER_REGISTRATION, owner.mDeviceID);
        return LockSession.ok();
    }

    synchronized byte[] removeOwner(UUID deviceID) {
        Owner owner = owner(deviceID);
        if (owner == null) {
            return new byte[] {LockSession.INVALID_PARAMETERS};
        }
        mOwners.remove(owner);
        log(LOG_OWNER_REMOVE, deviceID);
        return LockSession.ok();
    }

    /** Status as ReadStatus answers it: volume, auto-lock time, battery A and B, active side, buzzer, BU support. */
    synchronized byte[] status() {
        return new byte[] {0, (byte) mVolume, (byte) mAutoLockTime, (byte) mBatteryA, (byte) mBatteryB,
                (byte) mActiveBattery, (byte) mAutoLockBuzzer, 1};
    }

    /** Drives the thumbturn to the unlocked or locked position. */
    synchronized byte[] turn(boolean open, UUID device, boolean alertBattery) {
        int battery = mActiveBattery == 0 ? mBatteryA : mBatteryB;
        if (battery == 0) {
            log(open ? LOG_OPEN_FAILURE : LOG_CLOSE_FAILURE, device);
            return new byte[] {LockSession.NO_BATTERY};
        }
        mPosition = open ? mUnlockedPosition : mLockedPosition;
        mLocked = !open;
        log(open ? LOG_OPEN : LOG_CLOSE, device);
        scheduleAutoLock();
        byte alert = (byte) (alertBattery && batteryStatus(battery) >= 3 ? 1 : 0);
        return new byte[] {0, alert, 0, batteryStatus(mBatteryA), batteryStatus(mBatteryB)};
    }

    /** SmartLockBatteryStatus of a level: OK_6V, OK_Thumbturn, WP, EP, Empty. */
    static byte batteryStatus(int level) {
        if (level >= 208) {
            return 0;
        } else if (level >= 160) {
            return 1;
        } else if (level >= 129) {
            return 2;
        } else if (level > 0) {
            return 3;
        }
        return 4;
    }

    void scheduleAutoLock() {
        if (mAutoLock != null) {
            mAutoLock.cancel(false);
            mAutoLock = null;
        }
        if (!mLocked && mAutoLockTime > 0) {
            mAutoLock = mRadio.schedule(() -> {
                synchronized (this) {
                    if (!mLocked) {
                        mPosition = mLockedPosition;
                        mLocked = true;
                        log(LOG_AUTOLOCK_CLOSE, null);
                    }
                }
            }, mAutoLockTime, TimeUnit.SECONDS);
        }
    }

    synchronized byte[] changeSettings(int volume, int autoLockTime, int autoLockBuzzer, UUID device) {
        mVolume = volume;
        mAutoLockTime = autoLockTime;
        mAutoLockBuzzer = autoLockBuzzer;
        mLog.add(new LogEntry(mLog.size(), LOG_SETTINGS_CHANGE, (byte) volume, (byte) autoLockTime, (byte) autoLockBuzzer,
                now(), device));
        scheduleAutoLock();
        return LockSession.ok();
    }

    /** Calibration: 0 starts, 1 takes the unlocked position, 2 the locked one, 3 test-opens and ends. */
    synchronized byte[] calibrate(int mode, UUID device) {
        switch (mode) {
        case 0:
            mCalibrating = true;
            return LockSession.ok();
        case 1:
        case 2:
        case 3:
            if (!mCalibrating) {
                return new byte[] {LockSession.BAD_SEQUENCE};
            }
            if (mode == 1) {
                mUnlockedPosition = mPosition;
            } else if (mode == 2) {
                mLockedPosition = mPosition;
                mLocked = true;
            } else {
                mPosition = mUnlockedPosition;
                mLocked = false;
                mCalibrating = false;
                log(LOG_CALIBRATE, device);
            }
            return LockSession.ok();
        default:
            return new byte[] {LockSession.INVALID_PARAMETERS};
        }
    }

    synchronized boolean isCalibrating() {
        return mCalibrating;
    }

    /** Up to count log entries from firstLogID on: first ID, then 24 bytes each. */
    synchronized byte[] readLog(int firstLogID, int count) {
        int begin = Math.max(firstLogID, 0);
        int end = Math.min(mLog.size(), begin + count);
        ByteBuffer out = ByteBuffer.allocate(5 + 24 * Math.max(0, end - begin)).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) 0).putInt(begin);
        for (int id = begin; id < end; id++) {
            LogEntry entry = mLog.get(id);
            out.put((byte) entry.type).put(entry.param1).put(entry.param2).put(entry.param3);
            out.putInt((int) ((entry.time.getTime() - TIME_BASE) / 1000));
            out.put(uuidBytes(entry.device != null ? entry.device : new UUID(0, 0)));
        }
        return out.array();
    }

    synchronized byte[] registerMasterKey(UUID deviceID, byte pn, byte[] encryptedMasterKey) {
        if (encryptedMasterKey != null) {
            mMasterKeys.put(deviceID, concat(new byte[] {pn}, encryptedMasterKey));
        } else {
            mMasterKeys.remove(deviceID);
        }
        return LockSession.ok();
    }

    synchronized byte[] setBluetoothUnlock(boolean enabled) {
        mBluetoothUnlock = enabled;
        return LockSession.ok();
    }

    /**
     * A complete firmware transfer: the lock runs it from now on. Its information, where it came
     * with one, names the revision: the three numbers, the last in two bytes, little endian.
     */
    synchronized void firmwareReceived(byte[] info, byte[] image, byte[] signature) {
        if (info != null && info.length == 4) {
            mFirmwareRevision = String.format(Locale.ROOT, "%d.%d.%02d", info[0] & 0xff, info[1] & 0xff,
                    (info[2] & 0xff) | (info[3] & 0xff) << 8);
        }
        mFirmwareInfo = info;
        mFirmwareImage = image;
        mFirmwareSignature = signature;
    }

    /** Sets the lock's clock from the UTC time the app sends with open and close. */
    synchronized void setClock(int year, int month, int day, int hour, int minute, int second) {
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        time.clear();
        time.set(year, month - 1, day, hour, minute, second);
        mClockOffset = time.getTimeInMillis() - System.currentTimeMillis();
    }

    synchronized Date now() {
        return new Date(System.currentTimeMillis() + mClockOffset);
    }

    void log(int type, UUID device) {
        mLog.add(new LogEntry(mLog.size(), type, (byte) 0, (byte) 0, (byte) 0, now(), device));
    }

    // ---- bytes ----

    /** A UUID as the app's SmartLockLibrary writes it: low half, then high half, little-endian. */
    static byte[] uuidBytes(UUID uuid) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array();
    }

    static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        ByteBuffer out = ByteBuffer.allocate(length);
        for (byte[] part : parts) {
            out.put(part);
        }
        return out.array();
    }
}
