/*
 * Keeps one Bluetooth LE link to a bridge device through RxAndroidBle, writes commands to its RX
 * characteristic and rebuilds multi-packet responses that arrive as notifications on its TX
 * characteristic. connect opens the link and subscribes to notifications, which feed
 * notifyPayload. Each command method first installs a one-shot parser in mBridgeCommandListener
 * and then writes. notifyPayload hands the joined payload to that parser, which clears itself and
 * reports to the caller's CommandCallback. The listener field and reassembly buffers are shared,
 * so a new command replaces any pending one, and a command issued before a connection exists gets
 * onError(null).
 */
package me.quavovio.bridge.lib.ble;

import android.content.Context;
import android.support.annotation.NonNull;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import me.quavovio.bridge.lib.ble.constants.QrioBridgeCommands;
import me.quavovio.bridge.lib.ble.constants.QrioBridgeUUIDs;
import me.quavovio.bridge.lib.ble.entity.FwUpdateResponse;
import me.quavovio.bridge.lib.ble.entity.GetAppIdResponse;
import me.quavovio.bridge.lib.ble.entity.GetWiFiListResponse;
import me.quavovio.bridge.lib.ble.entity.SetWiFiResponse;
import me.quavovio.bridge.lib.ble.entity.SignResponse;
import me.quavovio.bridge.lib.ble.listener.BridgeCommandListener;
import me.quavovio.bridge.lib.ble.parser.BridgeBlePacketParser;
import me.quavovio.bridge.lib.util.BridgeLog;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class BridgeBleManager {
    /**
     * Created eagerly, so every caller shares the same link, listener and reassembly state.
     */
    private static final BridgeBleManager instance = new BridgeBleManager();
    /**
     * Serializes notifyPayload so the packet count and slot array are not changed by two
     * notifications at once.
     */
    private static final Object notificationLock = new Object();
    /**
     * Holds the established connection as a one-item Observable so the command methods can flatMap
     * writes onto it; the command methods use a null value to mean that no connection exists yet.
     */
    private Observable<RxBleConnection> mRxBleConnection;
    private RxBleDevice mRxBleDevice;
    private BridgeCommandListener mBridgeCommandListener;

    private Subscription mWriteCharacteristicSubscription;
    private Subscription mSetupNotificationSubscription;
    private Subscription mConnectionSubscription;

    /**
     * Taken from the low seven bits of the head packet's first byte.
     */
    private int mTotalResponsePackets;
    /**
     * Holds one slot per packet, indexed by packet number; it is null when no response is being
     * collected.
     */
    private byte[][] mResponseBytesArray;

    private BridgeBleManager() {
    }

    public static BridgeBleManager getInstance() {
        return instance;
    }

    public void connect(Context context, String macAddress,
                        ConnectCallback callback) {
        // Asking for a different address tears down the old link before a new one is built.
        if (mRxBleDevice != null && !mRxBleDevice.getMacAddress().equals(macAddress)) {
            disconnect();
        }
        // The same device is already connected, so success is reported without reconnecting.
        if (mRxBleDevice != null &&
                mRxBleDevice.getConnectionState().equals(RxBleConnection.RxBleConnectionState.CONNECTED)) {
            callback.onSuccess();
            return;
        }
        // The false argument to establishConnection asks for a direct connection rather than
        // auto-connect.
        mRxBleDevice = RxBleClient.create(context).getBleDevice(macAddress);
        mConnectionSubscription = mRxBleDevice.establishConnection(context, false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        rxBleConnection -> {
                            mRxBleConnection = Observable.from(new RxBleConnection[]{rxBleConnection});
                            // The connect callback succeeds only once notifications on the TX
                            // characteristic are set up, so a response to the first command is not
                            // missed. A later error of the stream is the link's, which the outer
                            // handler reports.
                            final boolean[] notified = {false};
                            mSetupNotificationSubscription = mRxBleConnection.flatMap(connection ->
                                    connection.setupNotification(QrioBridgeUUIDs.UUID_QB_DATA_TX_UUID))
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnNext(notification -> {
                                        // Notification has been set up
                                        notified[0] = true;
                                        callback.onSuccess();
                                    })
                                    .flatMap(notification -> notification)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(
                                            this::notifyPayload,
                                            throwable -> {
                                                BridgeLog.e(throwable);
                                                // Errors after setup are only logged here, so
                                                // connect's callback gets at most one outcome from
                                                // this stream.
                                                if (!notified[0]) callback.onError(throwable);
                                            }
                                    );
                        },
                        callback::onError
                );
    }

    /**
     * The first byte of each packet is a header. If bit 0x80 is set, the packet is a head packet
     * and the low seven bits give the total count. Otherwise the byte is the packet's index. Bytes
     * from index 1 on are joined in index order. Example: 0x83 announces 3 packets and takes slot
     * 0. Packets starting 0x01 and 0x02 fill slots 1 and 2, and 2+1 == 3 completes the response.
     */
    final void notifyPayload(byte[] bytes) {
        synchronized (notificationLock) {
            // Collect notified packets until the whole response has arrived
            if (mBridgeCommandListener == null) {
                return;
            }

            if (bytes == null || bytes.length == 0) {
                return;
            }

            int packetNumber = bytes[0] & 0xff;

            // A head packet restarts collection and discards any partial response.
            if ((packetNumber & 0x80) != 0) {

                mTotalResponsePackets = packetNumber & 0x7f;
                mResponseBytesArray = new byte[mTotalResponsePackets][];
                packetNumber = 0;

            }
            // A non-head packet that arrives with no head packet before it is ignored.
            if (mResponseBytesArray == null) {
                return;
            }
            // An index past the announced count fails the response. A head byte of 0x80 announces
            // zero packets, so its own index 0 also fails here.
            if (packetNumber >= mResponseBytesArray.length) {
                BridgeLog.d("notifyPayload failed");
                mBridgeCommandListener.onParseError();
                mResponseBytesArray = null;
                return;
            }
            BridgeLog.d("notifyPayload received packetNumber: " + packetNumber +
                    ", totalPacketNumber: " + (mTotalResponsePackets - 1));
            mResponseBytesArray[packetNumber] = bytes;
            packetNumber++;
            // Completion is checked only when the last index arrives. If that happens before an
            // earlier packet, the empty slot makes the loop below report a parse error.
            if (packetNumber == mTotalResponsePackets) {
                // Caps the joined payload at 2560 bytes; a packet that would overflow it causes a
                // parse error instead of a BufferOverflowException.
                ByteBuffer bb = ByteBuffer.allocate(2560).order(ByteOrder.LITTLE_ENDIAN);
                for (byte[] resp : mResponseBytesArray) {
                    if (resp == null || resp.length - 1 > bb.remaining()) {
                        BridgeLog.d("notifyPayload failed");
                        mBridgeCommandListener.onParseError();
                        mResponseBytesArray = null;
                        return;
                    }
                    bb.put(resp, 1, resp.length - 1);
                }
                // The wrapped buffer shares the array, and its position marks how many payload
                // bytes were written.
                mBridgeCommandListener.onReceivedAllPacket(
                        (ByteBuffer) ByteBuffer.wrap(bb.array()).position(bb.position()));

                // Clears the collection so the next response must begin with a head packet.
                mResponseBytesArray = null;
                return;
            }
        }
    }

    /**
     * Cancels the pending write, the notification stream and the connection, and forgets the
     * device so the next connect builds a new one.
     */
    public void disconnect() {
        if (mWriteCharacteristicSubscription != null) {
            mWriteCharacteristicSubscription.unsubscribe();
        }
        if (mSetupNotificationSubscription != null) {
            mSetupNotificationSubscription.unsubscribe();
        }
        if (mConnectionSubscription != null) {
            mConnectionSubscription.unsubscribe();
        }
        mRxBleDevice = null;
    }

    /**
     * Sends a single-packet command; the result comes through notifications, not through the
     * write.
     */
    public void commandGetWiFiList(@NonNull CommandCallback<GetWiFiListResponse> callback) {
        BridgeLog.d("commandGetWiFiList");
        if (mRxBleConnection == null) {
            callback.onError(null);
            return;
        }
        // The listener is set before the write, so a response that arrives quickly still finds a
        // parser.
        mBridgeCommandListener = new BridgeBlePacketParser.Notify.GetWiFiListParser() {
            @Override
            public void onParserResult(GetWiFiListResponse parserResult) {
                // Clearing the listener before calling back lets the callback start another
                // command right away.
                mBridgeCommandListener = null;
                callback.onNotify(parserResult);
            }

            @Override
            public void onParseError() {
                mBridgeCommandListener = null;
                callback.onNotifyError();
            }
        };
        // onNext does nothing because a completed write only means the command was sent.
        mWriteCharacteristicSubscription = mRxBleConnection.flatMap(
                connection ->
                        connection.writeCharacteristic(
                                QrioBridgeUUIDs.UUID_QB_DATA_RX_UUID,
                                QrioBridgeCommands.createGetWiFiListCommand()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        bytes -> {

                        },
                        callback::onError
                );
    }

    /**
     * The command may span several packets, so it is sent through writeCommand one chunk at a
     * time.
     */
    public void commandSetWiFi(String ssid, int securityType, String password,
                               CommandCallback<SetWiFiResponse> callback) {
        BridgeLog.d("commandSetWiFi");
        if (mRxBleConnection == null) {
            callback.onError(null);
            return;
        }
        mBridgeCommandListener = new BridgeBlePacketParser.Notify.SetWiFiParser() {
            @Override
            public void onParserResult(SetWiFiResponse parserResult) {
                mBridgeCommandListener = null;
                callback.onNotify(parserResult);
            }

            @Override
            public void onParseError() {
                mBridgeCommandListener = null;
                callback.onNotifyError();
            }
        };
        writeCommand(QrioBridgeCommands.createSetWiFiCommand(ssid, securityType, password), 0, callback);
    }

    /**
     * Sends the account id as a possibly multi-packet command and waits for the sign response by
     * notification.
     */
    public void commandSign(String accountId, CommandCallback<SignResponse> callback) {
        BridgeLog.d("commandSign");
        if (mRxBleConnection == null) {
            callback.onError(null);
            return;
        }
        mBridgeCommandListener = new BridgeBlePacketParser.Notify.SignParser() {
            @Override
            public void onParserResult(SignResponse parserResult) {
                mBridgeCommandListener = null;
                callback.onNotify(parserResult);
            }

            @Override
            public void onParseError() {
                mBridgeCommandListener = null;
                callback.onNotifyError();
            }
        };
        writeCommand(QrioBridgeCommands.createSignCommand(accountId), 0, callback);
    }

    /**
     * Sends a single-packet command like commandGetWiFiList and reports the parsed app id.
     */
    public void commandGetAppId(CommandCallback<GetAppIdResponse> callback) {
        BridgeLog.d("commandGetAppId");
        if (mRxBleConnection == null) {
            callback.onError(null);
            return;
        }
        mBridgeCommandListener = new BridgeBlePacketParser.Notify.GetAppIdParser() {
            @Override
            public void onParserResult(GetAppIdResponse parserResult) {
                mBridgeCommandListener = null;
                callback.onNotify(parserResult);
            }

            @Override
            public void onParseError() {
                mBridgeCommandListener = null;
                callback.onNotifyError();
            }
        };
        mWriteCharacteristicSubscription = mRxBleConnection.flatMap(
                connection ->
                        connection.writeCharacteristic(
                                QrioBridgeUUIDs.UUID_QB_DATA_RX_UUID,
                                QrioBridgeCommands.createGetAppIdCommand()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        bytes -> {

                        },
                        callback::onError
                );
    }

    /**
     * Sends the firmware URL as a possibly multi-packet command and reports the device's reply.
     */
    public void commandFwUpdate(String fwUrl, CommandCallback<FwUpdateResponse> callback) {
        BridgeLog.d("commandFwUpdate");
        if (mRxBleConnection == null) {
            callback.onError(null);
            return;
        }
        mBridgeCommandListener = new BridgeBlePacketParser.Notify.FwUpdateParser() {
            @Override
            public void onParserResult(FwUpdateResponse parserResult) {
                mBridgeCommandListener = null;
                callback.onNotify(parserResult);
            }

            @Override
            public void onParseError() {
                mBridgeCommandListener = null;
                callback.onNotifyError();
            }
        };
        writeCommand(QrioBridgeCommands.createFwUpdateCommand(fwUrl), 0, callback);
    }

    /**
     * Writes chunks in order, starting each write only after the previous one succeeds. For 3
     * chunks, it writes 0, 1 and 2, and the call with index 3 returns. A failed write calls
     * onError and skips the remaining chunks. With no observeOn, these callbacks run on the
     * library's thread, not the main thread. An empty array writes nothing, so the listener stays
     * pending.
     */
    private <ParseResult> void writeCommand(
            byte[][] bytes, int execIndex, CommandCallback<ParseResult> callback) {
        BridgeLog.d("sendCommands");
        if (bytes.length <= execIndex) {
            return;
        }
        mWriteCharacteristicSubscription = mRxBleConnection
                .flatMap(
                        connection ->
                                connection.writeCharacteristic(
                                        QrioBridgeUUIDs.UUID_QB_DATA_RX_UUID, bytes[execIndex])
                )
                .subscribe(bytes1 -> {
                            writeCommand(bytes, execIndex + 1, callback);
                        },
                        callback::onError

                );
    }

    /**
     * Receives the result of connect: onSuccess after notifications are set up or when the device
     * is already connected, and onError if the link fails first.
     */
    public abstract static class ConnectCallback {
        public abstract void onSuccess();

        public abstract void onError(Throwable throwable);
    }

    /**
     * onNotify and onNotifyError report the parsed response. onError reports a failed write, or a
     * null throwable when there is no connection.
     */
    public abstract static class CommandCallback<ParseResult> {
        public abstract void onNotify(ParseResult response);

        public abstract void onNotifyError();

        public abstract void onError(Throwable throwable);
    }

    /**
     * Same value as the head-packet flag bit tested in notifyPayload.
     */
    private static final int HEAD_PACKET_ID_IDENTIFY = 0x80;
    /**
     * Same size as the buffer that notifyPayload allocates to join payloads.
     */
    private static final int DEFAULT_BYTE_BUFFER_CAPACITY = 2560;
}
