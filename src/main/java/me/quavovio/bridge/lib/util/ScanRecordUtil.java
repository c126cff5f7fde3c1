/*
 * Scans raw BLE advertisement bytes for a manufacturer-specific field and unpacks it into an id, a
 * UUID, a serial string and an optional Wi-Fi address. The record is read as a chain of
 * length-prefixed fields; the first manufacturer field long enough to hold the fixed part is
 * returned.
 */
package me.quavovio.bridge.lib.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.UUID;

public class ScanRecordUtil {
    /**
     * Manufacturer Specific Data <br/>
     * Data Length: var <br/>
     * Data Type: 0xFF <br/>
     */
    private static final byte DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = (byte) 0xFF;

    /**
     * Returns null for a null record, when a zero length byte ends the scan, or when no field
     * qualifies. Reading runs past the array and throws if a length byte points beyond its end.
     */
    public static ManufactureSpecificData getManufactureSpecificData(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }

        int currentPos = 0;
        while (currentPos < scanRecord.length) {
            // The length byte counts the type byte too, so the payload is one byte shorter: a
            // length of 0x1D gives a 28-byte payload.
            int fieldLen = scanRecord[currentPos++] & 0xFF;
            int dataLen;
            if (fieldLen == 0) {
                break;
            } else {
                dataLen = fieldLen - 1;
            }
            // The byte is sign-extended, so 0xFF becomes -1; it still matches the case because the
            // byte constant is -1 as well.
            int fieldName = scanRecord[currentPos++];

            switch (fieldName) {
                case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                    ByteBuffer data = ByteBuffer.wrap(scanRecord, currentPos, dataLen).order(ByteOrder.LITTLE_ENDIAN);
                    // Needs at least 22 bytes: a 2-byte id, a 16-byte UUID, then 4 serial bytes. A
                    // shorter field breaks only out of the switch and scanning moves on to the
                    // next field.
                    if (data.remaining() < 22) {
                        break;
                    }

                    // Little-endian order applies to the id and to both UUID halves.
                    short manufacturerId = data.getShort();

                    long l = data.getLong();
                    long m = data.getLong();
                    // The first long read becomes the low half and the second the high half, so
                    // the 16 bytes are a fully reversed UUID.
                    UUID bridgeUuid = new UUID(m, l);

                    String serialId = null;
                    try {
                        serialId = new String(new byte[]{data.get()}, "US-ASCII");
                        // One ASCII character followed by three bytes read as a big-endian
                        // unsigned number. For 'A', 0x00, 0x01, 0x02 the number is 258 and the
                        // serial is "A0000258". Values above 9,999,999 (up to 16,777,215) print
                        // with eight digits.
                        serialId += String.format(Locale.US, "%07d", ByteBuffer.wrap(new byte[]{0x00, data.get(), data.get(), data.get()}).getInt());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    String wifiAddress = null;
                    // The optional six bytes after the 22 fixed ones become lowercase
                    // colon-separated hex; a 22-byte field leaves the address null.
                    if (data.remaining() >= 6) {
                        wifiAddress = String.format("%02x:%02x:%02x:%02x:%02x:%02x", data.get(), data.get(), data.get(), data.get(), data.get(), data.get());
                    }

                    ManufactureSpecificData manufactureSpecificData = new ManufactureSpecificData();
                    manufactureSpecificData.manufacturerId = manufacturerId;
                    manufactureSpecificData.bridgeUuid = bridgeUuid;
                    manufactureSpecificData.serialId = serialId;
                    manufactureSpecificData.wifiAddress = wifiAddress;
                    return manufactureSpecificData;
            }
            // Skips the rest of a non-matching or too-short field to reach the next length byte.
            currentPos += dataLen;
        }
        return null;
    }

    public static class ManufactureSpecificData {
        public short manufacturerId;
        public UUID bridgeUuid;
        public String serialId;
        public String wifiAddress;
    }
}
