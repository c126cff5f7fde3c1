/*
 * Builds the byte commands sent to the bridge, each laid out little-endian as category, use case
 * and any fixed-width fields, after a two-byte size that counts itself plus that data. Commands
 * without fields return one short packet, while commands with string fields are split into 20-byte
 * packets, each a one-byte packet ID followed by up to 19 bytes. The first packet's ID is 0x80
 * ORed with the packet count, later packets carry their index, and unused tail bytes stay zero.
 * Strings are encoded with the platform default charset and zero-padded to their field length.
 */
package me.quavovio.bridge.lib.ble.constants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * QRIO bridge commands.
 */

public class QrioBridgeCommands {

    /**
     * Fixed size of every packet returned by the multi-packet builders, ID byte included.
     */
    private final static int SIZE_PACKET = 20;
    /**
     * Data bytes each packet can hold after its one-byte ID: 20 - 1 = 19.
     */
    private final static int SIZE_PAYLOAD = SIZE_PACKET - Length.PACKET_ID;

    /**
     * Command list for each use cases.
     */
    public static class UseCase {
        public static final byte GET_WIFI_LIST = 0x00;
        private static final byte SET_WIFI = 0x01;
        private static final byte SIGN = 0x02;
        private static final byte FW_UPDATE = 0x03;
        private static final byte GET_APP_ID = 0x04;
    }

    /**
     * Command list for each category ID.
     */
    public static class CategoryId {
        private static final byte SETUP = 0x01;
    }


    /**
     * Field lengths in bytes.
     */
    public static class Length {
        public static final int PACKET_ID = 1;
        public static final int PAYLOAD_SIZE = 2;
        public static final int USE_CASE = 1;
        public static final int CATEGORY_ID = 1;
        /**
         * String fields are fixed width; shorter input is zero-padded up to these lengths.
         */
        public static final int SSID = 32;
        public static final int SECURITY_TYPE = 1;
        public static final int PASSWORD = 63;
        public static final int ACCOUNT_ID = 16;
        public static final int FW_URL = 256;
    }

    /**
     * Example: data is 01 00 (category, use case), size is 2 + 2 = 4 written as 04 00, and the
     * result is the five bytes 81 04 00 01 00, a single packet whose ID gives a count of one.
     */
    public static byte[] createGetWiFiListCommand() {
        final byte[] payloadDataBytes = ByteBuffer.allocate(Length.CATEGORY_ID + Length.USE_CASE)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .put(CategoryId.SETUP)
                        .put(UseCase.GET_WIFI_LIST)
                        .array();
        final byte[] payloadSizeBytes = ByteBuffer.allocate(Length.PAYLOAD_SIZE)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) (payloadDataBytes.length + Length.PAYLOAD_SIZE))
                .array();
        return ByteBuffer.allocate(Length.PACKET_ID + payloadSizeBytes.length + payloadDataBytes.length)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) (0x80 | Length.PACKET_ID))
                .put(payloadSizeBytes)
                .put(payloadDataBytes)
                .array();
    }

    /**
     * Example: data is 1 + 1 + 32 + 1 + 63 = 98 bytes and the size is 100, so the 100-byte buffer
     * splits into 100 / 19 = 5 rem 5, giving 6 packets: ID 0x86 first, then IDs 1 to 5, the last
     * holding only 5 data bytes.
     */
    public static byte[][] createSetWiFiCommand(String ssid, int securityType, String password) {
        byte[] ssidBytes = ssid.getBytes();
        // Longer input is cut short; otherwise ByteBuffer.allocate zero-fills the field after the
        // copied bytes.
        if (ssidBytes.length > Length.SSID) {
            ssidBytes = Arrays.copyOfRange(ssidBytes, 0, Length.SSID - 1);
        } else {
            ssidBytes = ByteBuffer.allocate(Length.SSID).put(ssidBytes).array();
        }
        byte[] passwordBytes = password.getBytes();
        if (passwordBytes.length > Length.PASSWORD) {
            passwordBytes = Arrays.copyOfRange(passwordBytes, 0, Length.PASSWORD - 1);
        } else {
            passwordBytes = ByteBuffer.allocate(Length.PASSWORD).put(passwordBytes).array();
        }
        final byte[] payloadDataBytes = ByteBuffer.allocate(Length.CATEGORY_ID + Length.USE_CASE + Length.SSID + Length.SECURITY_TYPE + Length.PASSWORD)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(CategoryId.SETUP)
                .put(UseCase.SET_WIFI)
                .put(ssidBytes)
                .put((byte) securityType)
                .put(passwordBytes)
                .array();
        final byte[] payloadSizeBytes = ByteBuffer.allocate(Length.PAYLOAD_SIZE)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) (payloadDataBytes.length + Length.PAYLOAD_SIZE))
                .array();
        final ByteBuffer buff = ByteBuffer.allocate(payloadSizeBytes.length + payloadDataBytes.length)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(payloadSizeBytes)
                .put(payloadDataBytes);
        // Ceiling division of the buffer length by 19; each row is later replaced by a fresh
        // 20-byte packet.
        final byte[][] commands = new byte[buff.limit() / SIZE_PAYLOAD + (buff.limit() % SIZE_PAYLOAD != 0 ? 1 : 0)][SIZE_PAYLOAD];
        // After the writes the position sits at the end, so flip sets the limit there and rewinds
        // to zero for the reading loop.
        buff.flip();
        int commandNo = 0;
        while (buff.hasRemaining()) {
            final byte[] payload = new byte[SIZE_PACKET];
            if (commandNo == 0) {
                // Only the first packet carries the total count, with the high bit set; six
                // packets give 0x86.
                payload[0] = (byte) (0x80 | commands.length);
            } else {
                payload[0] = (byte) commandNo;
            }
            // Copies a full 19 bytes, or whatever remains for the last packet, leaving its tail
            // zero.
            buff.order(ByteOrder.LITTLE_ENDIAN).get(payload, 1, buff.remaining() >= SIZE_PAYLOAD ? SIZE_PAYLOAD : buff.remaining());
            commands[commandNo++] = payload;
        }
        return commands;
    }



    /**
     * Same packing as createSetWiFiCommand with a 16-byte account field: data is 18 bytes and size
     * 20, so the 20-byte buffer splits into 2 packets, 0x82 holding 19 bytes and packet 1 holding
     * the last byte.
     */
    public static byte[][] createSignCommand(String accountId) {
        byte[] accountIdBytes = accountId.getBytes();
        if (accountIdBytes.length > Length.ACCOUNT_ID) {
            accountIdBytes = Arrays.copyOfRange(accountIdBytes, 0, Length.ACCOUNT_ID - 1);
        } else {
            accountIdBytes = ByteBuffer.allocate(Length.ACCOUNT_ID).put(accountIdBytes).array();
        }
        final byte[] payloadDataBytes = ByteBuffer.allocate(Length.CATEGORY_ID + Length.USE_CASE + Length.ACCOUNT_ID)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(CategoryId.SETUP)
                .put(UseCase.SIGN)
                .put(accountIdBytes)
                .array();
        final byte[] payloadSizeBytes = ByteBuffer.allocate(Length.PAYLOAD_SIZE)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) (payloadDataBytes.length + Length.PAYLOAD_SIZE))
                .array();
        final ByteBuffer buff = ByteBuffer.allocate(payloadSizeBytes.length + payloadDataBytes.length)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(payloadSizeBytes)
                .put(payloadDataBytes);
        final byte[][] commands = new byte[buff.limit() / SIZE_PAYLOAD + (buff.limit() % SIZE_PAYLOAD != 0 ? 1 : 0)][SIZE_PAYLOAD];
        buff.flip();
        int commandNo = 0;
        while (buff.hasRemaining()) {
            final byte[] payload = new byte[SIZE_PACKET];
            if (commandNo == 0) {
                payload[0] = (byte) (0x80 | commands.length);
            } else {
                payload[0] = (byte) commandNo;
            }
            buff.order(ByteOrder.LITTLE_ENDIAN).get(payload, 1, buff.remaining() >= SIZE_PAYLOAD ? SIZE_PAYLOAD : buff.remaining());
            commands[commandNo++] = payload;
        }
        return commands;
    }

    /**
     * Same packing with a 256-byte URL field: data is 258 bytes and size 260, so 260 / 19 = 13 rem
     * 13 gives 14 packets, the first ID being 0x8E.
     */
    public static byte[][] createFwUpdateCommand(String fwUrl) {
        byte[] fwUrlBytes = fwUrl.getBytes();
        if (fwUrlBytes.length > Length.FW_URL) {
            fwUrlBytes = Arrays.copyOfRange(fwUrlBytes, 0, Length.FW_URL - 1);
        } else {
            fwUrlBytes = ByteBuffer.allocate(Length.FW_URL).put(fwUrlBytes).array();
        }
        final byte[] payloadDataBytes = ByteBuffer.allocate(Length.CATEGORY_ID + Length.USE_CASE + Length.FW_URL)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(CategoryId.SETUP)
                .put(UseCase.FW_UPDATE)
                .put(fwUrlBytes)
                .array();
        final byte[] payloadSizeBytes = ByteBuffer.allocate(Length.PAYLOAD_SIZE)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) (payloadDataBytes.length + Length.PAYLOAD_SIZE))
                .array();
        final ByteBuffer buff = ByteBuffer.allocate(payloadSizeBytes.length + payloadDataBytes.length)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(payloadSizeBytes)
                .put(payloadDataBytes);
        final byte[][] commands = new byte[buff.limit() / SIZE_PAYLOAD + (buff.limit() % SIZE_PAYLOAD != 0 ? 1 : 0)][SIZE_PAYLOAD];
        buff.flip();
        int commandNo = 0;
        while (buff.hasRemaining()) {
            final byte[] payload = new byte[SIZE_PACKET];
            if (commandNo == 0) {
                payload[0] = (byte) (0x80 | commands.length);
            } else {
                payload[0] = (byte) commandNo;
            }
            buff.order(ByteOrder.LITTLE_ENDIAN).get(payload, 1, buff.remaining() >= SIZE_PAYLOAD ? SIZE_PAYLOAD : buff.remaining());
            commands[commandNo++] = payload;
        }
        return commands;
    }

    /**
     * Same single-packet layout as createGetWiFiListCommand with use case 04, giving 81 04 00 01
     * 04.
     */
    public static byte[] createGetAppIdCommand() {
        final byte[] payloadDataBytes = ByteBuffer.allocate(Length.CATEGORY_ID + Length.USE_CASE)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(CategoryId.SETUP)
                .put(UseCase.GET_APP_ID)
                .array();
        final byte[] payloadSizeBytes = ByteBuffer.allocate(Length.PAYLOAD_SIZE)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) (payloadDataBytes.length + Length.PAYLOAD_SIZE))
                .array();
        return ByteBuffer.allocate(Length.PACKET_ID + payloadSizeBytes.length + payloadDataBytes.length)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) (0x80 | Length.PACKET_ID))
                .put(payloadSizeBytes)
                .put(payloadDataBytes)
                .array();
    }
}
