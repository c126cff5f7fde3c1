/*
 * Stand-in for the Wi-Fi bridge: a BLE peripheral that advertises (service F5F90100-..., and
 * manufacturer data: company ID, bridge ID, serial, Wi-Fi MAC address) while it is in reach, and
 * answers BridgeBleManager's setup protocol over GATT (GattLink, through Peripheral as the lock
 * stand-in does): commands come written to the RX characteristic in packets (header 0x80 | count,
 * then the index), answers go out as notifications of the TX characteristic in the same packets.
 * Each answer holds its size, the category and use case of the command, an error code and the data:
 *   get Wi-Fi list  the networks in reach (SSID, security type, RSSI, joined)
 *   set Wi-Fi       joins a network: 0 joined, 1 wrong password, 2 no such network, 3 no internet
 *   sign            signs the account ID it is given with the bridge's RSA key (SHA256withRSA,
 *                   256 bytes), which the server knows from the factory (BridgeRoutes.manufactured)
 *   firmware update takes the URL that firmware updates come from (error code 0x80: accepted)
 *   get app ID      its app ID, e.g. "Q-SL1"
 * Once it has joined a network it is on line (BridgeRoutes.online), in the phone's reach or not
 * (start, stop): the server hands it the lock commands of the locks joined to it, which it
 * carries out on the locks beside it (BridgeLink), and firmware updates, which it fetches from
 * the server.
 */
package standin.bridge;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.lock.BridgeLink;
import standin.lock.GattLink;
import standin.lock.Peripheral;
import standin.server.BridgeRoutes;

public class BridgeStandIn extends Peripheral<BridgeStandIn.Incoming> implements BridgeRoutes.Bridge {

    static final UUID SERVICE = UUID.fromString("F5F90100-D164-47C7-845E-474CC3681624");
    static final UUID DATA_RX = UUID.fromString("F5F90101-D164-47C7-845E-474CC3681624");
    static final UUID DATA_TX = UUID.fromString("F5F90102-D164-47C7-845E-474CC3681624");

    /** How long joining a Wi-Fi network takes. */
    static final long JOIN_MS = 500;
    static final int RSSI = -55;

    // the command set (QrioBridgeCommands)
    static final byte CATEGORY_SETUP = 0x01;
    static final byte GET_WIFI_LIST = 0x00;
    static final byte SET_WIFI = 0x01;
    static final byte SIGN = 0x02;
    static final byte FW_UPDATE = 0x03;
    static final byte GET_APP_ID = 0x04;

    static final byte ERROR_NONE = 0x00;
    static final byte ERROR_ACCEPTED = (byte) 0x80;
    static final byte ERROR_BAD_COMMAND = 0x01;

    // set Wi-Fi results (QrioBridgeValues.WiFiConnectionResult)
    static final byte CONNECTED = 0x00;
    static final byte WIFI_PASSWORD_INVALID = 0x01;
    static final byte WIFI_NOT_FOUND = 0x02;
    static final byte INTERNET_CONNECTION_ERROR = 0x03;

    /** A Wi-Fi network in the bridge's reach. */
    public static final class Network {
        public final String ssid;
        /** QrioBridgeValues.SecurityType: 0 open, 1-5 with a password. */
        public final int securityType;
        final String mPassword;
        public final int rssi;
        /** Whether the network reaches the internet (the server). */
        public final boolean internet;

        public Network(String ssid, int securityType, String password, int rssi, boolean internet) {
            this.ssid = ssid;
            this.securityType = securityType;
            mPassword = password;
            this.rssi = rssi;
            this.internet = internet;
        }
    }

    /** The command that the packets written so far make up, per link. */
    static final class Incoming {
        int mCount;
        int mReceived;
        final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();
    }

    final UUID mBridgeID;
    final String mSerial;
    final byte[] mWifiAddress;
    final String mAppID;
    final String mModelName;
    final KeyPair mKeyPair;
    final Map<String, Network> mNetworks = new LinkedHashMap<String, Network>();

    volatile String mFirmwareVersion;
    volatile Network mJoined;
    volatile String mFirmwareSource;

    /**
     * @param bridgeID the bridge ID it advertises and the server knows it by
     * @param serial its serial as the app shows it: a letter and 7 digits, e.g. "B0012345"
     * @param appID what get app ID answers, e.g. "Q-SL1"
     */
    public BridgeStandIn(UUID bridgeID, String serial, String appID, String firmwareVersion) {
        this(bridgeID, serial, appID, firmwareVersion, sha256(bridgeID.toString().getBytes(StandardCharsets.US_ASCII)));
    }

    /** @param hash what its Bluetooth address (first 6 bytes) and Wi-Fi MAC address (next 6) are made of */
    private BridgeStandIn(UUID bridgeID, String serial, String appID, String firmwareVersion, byte[] hash) {
        super(hash, RSSI);
        mBridgeID = bridgeID;
        mSerial = serial;
        mAppID = appID;
        mModelName = "KF-BR01";
        mFirmwareVersion = firmwareVersion;
        mWifiAddress = Arrays.copyOfRange(hash, 6, 12);
        mWifiAddress[0] &= (byte) 0xFC;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
            generator.initialize(2048);
            mKeyPair = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        GattLink.register(mAddress, this);
        BridgeRoutes.manufactured(bridgeID.toString(), this);
    }

    /** A Wi-Fi network that the bridge can see. */
    public synchronized BridgeStandIn addNetwork(Network network) {
        mNetworks.put(network.ssid, network);
        return this;
    }

    // ---- state, for tests ----

    public UUID getBridgeID() {
        return mBridgeID;
    }

    public String getSerialID() {
        return mSerial;
    }

    public String getModelName() {
        return mModelName;
    }

    /** The network it joined, or null. */
    public String getJoinedSSID() {
        Network joined = mJoined;
        return joined != null ? joined.ssid : null;
    }

    public String getFirmwareSource() {
        return mFirmwareSource;
    }

    // ---- on line (the server's side) ----

    @Override
    public PublicKey publicKey() {
        return mKeyPair.getPublic();
    }

    @Override
    public String serialNo() {
        return mSerial;
    }

    @Override
    public String firmwareVersion() {
        return mFirmwareVersion;
    }

    @Override
    public String lockCommand(String lockId, String commandType, String param1) {
        return BridgeLink.command(UUID.fromString(lockId), mBridgeID, commandType, param1);
    }

    @Override
    public String update(String version, String binaryUri) {
        try (InputStream in = new URL(binaryUri).openStream()) {
            byte[] binary = in.readAllBytes();
            if (binary.length == 0) {
                return "ng_firmware_empty";
            }
        } catch (Exception e) {
            return "ng_firmware_download_failed";
        }
        mFirmwareVersion = version;
        return "success";
    }

    // ---- radio ----

    @Override
    protected String threadName() {
        return "bridge " + mSerial;
    }

    @Override
    protected String deviceName() {
        return mModelName;
    }

    @Override
    protected byte[] scanRecord() {
        int number = Integer.parseInt(mSerial.substring(1));
        return scanRecord(SERVICE, mBridgeID, ByteBuffer.allocate(4 + 6).put((byte) mSerial.charAt(0))
                .put((byte) (number >>> 16)).put((byte) (number >>> 8)).put((byte) number).put(mWifiAddress).array());
    }

    @Override
    public List<BluetoothGattService> services() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(DATA_RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(DATA_TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        return Collections.singletonList(service);
    }

    @Override
    public byte[] read(UUID characteristic) {
        return null;
    }

    @Override
    public synchronized void connected(GattLink link) {
        mLinks.put(link, null);
    }

    @Override
    public void written(GattLink link, UUID characteristic, byte[] value) {
        if (!characteristic.equals(DATA_RX) || value.length < 1) {
            return;
        }
        Incoming incoming;
        synchronized (this) {
            if (!mLinks.containsKey(link)) {
                return;
            }
            int header = value[0] & 0xff;
            incoming = mLinks.get(link);
            if ((header & 0x80) != 0) {
                incoming = new Incoming();
                incoming.mCount = header & 0x7f;
                mLinks.put(link, incoming);
            } else if (incoming == null || header != incoming.mReceived) {
                // out of order: the command is dropped
                mLinks.put(link, null);
                return;
            }
            incoming.mBytes.write(value, 1, value.length - 1);
            incoming.mReceived++;
            if (incoming.mReceived < incoming.mCount) {
                return;
            }
            mLinks.put(link, null);
        }
        ByteBuffer command = ByteBuffer.wrap(incoming.mBytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        if (command.remaining() < 4) {
            return;
        }
        int size = command.getShort() & 0xffff;
        command.limit(Math.min(command.capacity(), Math.max(size, 4)));
        byte category = command.get();
        byte useCase = command.get();
        byte[] data = new byte[command.remaining()];
        command.get(data);
        received(link, category, useCase, data);
    }

    /** Carries out one command, on the radio thread. */
    void received(GattLink link, byte category, byte useCase, byte[] data) {
        if (category != CATEGORY_SETUP) {
            respond(link, category, useCase, ERROR_BAD_COMMAND, new byte[0], 0);
            return;
        }
        switch (useCase) {
            case GET_WIFI_LIST:
                respond(link, category, useCase, ERROR_NONE, wifiList(), 0);
                break;
            case SET_WIFI: {
                if (data.length < 32 + 1 + 63) {
                    respond(link, category, useCase, ERROR_BAD_COMMAND, new byte[0], 0);
                    break;
                }
                String ssid = text(data, 0, 32);
                String password = text(data, 33, 63);
                respond(link, category, useCase, ERROR_NONE, new byte[] {join(ssid, data[32], password)}, JOIN_MS);
                break;
            }
            case SIGN: {
                byte[] accountID = Arrays.copyOf(data, 16);
                respond(link, category, useCase, ERROR_NONE, sign(accountID), 0);
                break;
            }
            case FW_UPDATE:
                mFirmwareSource = text(data, 0, Math.min(256, data.length));
                respond(link, category, useCase, ERROR_ACCEPTED, new byte[0], 0);
                break;
            case GET_APP_ID:
                respond(link, category, useCase, ERROR_NONE, Arrays.copyOf(mAppID.getBytes(StandardCharsets.US_ASCII), 8), 0);
                break;
            default:
                respond(link, category, useCase, ERROR_BAD_COMMAND, new byte[0], 0);
                break;
        }
    }

    /** The networks in reach: 35 bytes each (SSID, security type, RSSI, joined). */
    synchronized byte[] wifiList() {
        ByteBuffer list = ByteBuffer.allocate(35 * mNetworks.size());
        for (Network network : mNetworks.values()) {
            list.put(Arrays.copyOf(network.ssid.getBytes(StandardCharsets.UTF_8), 32));
            list.put((byte) network.securityType).put((byte) network.rssi).put((byte) (network == mJoined ? 1 : 0));
        }
        return list.array();
    }

    /** Joins the network: CONNECTED and on line, or why not. */
    byte join(String ssid, int securityType, String password) {
        Network network;
        synchronized (this) {
            network = mNetworks.get(ssid);
        }
        if (network == null) {
            return WIFI_NOT_FOUND;
        }
        if (network.securityType != 0 && (network.securityType != securityType || !network.mPassword.equals(password))) {
            return WIFI_PASSWORD_INVALID;
        }
        mJoined = network;
        if (!network.internet) {
            BridgeRoutes.online(mBridgeID.toString(), false);
            return INTERNET_CONNECTION_ERROR;
        }
        BridgeRoutes.online(mBridgeID.toString(), true);
        return CONNECTED;
    }

    byte[] sign(byte[] message) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA", "SunRsaSign");
            signature.initSign(mKeyPair.getPrivate());
            signature.update(message);
            return signature.sign();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends an answer (size, category, use case, error code, data) in packets after delayMillis. */
    void respond(GattLink link, byte category, byte useCase, byte error, byte[] data, long delayMillis) {
        ByteBuffer body = ByteBuffer.allocate(5 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        body.putShort((short) (5 + data.length)).put(category).put(useCase).put(error).put(data).flip();
        notifyPackets(link, DATA_TX, body, delayMillis);
    }

    /** Text up to its first zero byte. */
    static String text(byte[] bytes, int offset, int length) {
        int end = offset;
        while (end < offset + length && end < bytes.length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, offset, end - offset, StandardCharsets.UTF_8);
    }
}
