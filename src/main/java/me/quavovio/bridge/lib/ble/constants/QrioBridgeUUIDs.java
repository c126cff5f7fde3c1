/*
 * Holds the bridge's GATT UUIDs: the service that BridgeBleScanner filters scans by, and two
 * characteristics sharing its base that differ only at the end of the first group.
 */
package me.quavovio.bridge.lib.ble.constants;

import java.util.UUID;

/**
 * QRIO bridge UUIDs.
 */

public class QrioBridgeUUIDs {

    public static final UUID UUID_QB_VENDOR_SPECIFIC_SERVICE =
            UUID.fromString("F5F90100-D164-47C7-845E-474CC3681624");

    public static final UUID UUID_QB_DATA_RX_UUID =
            UUID.fromString("F5F90101-D164-47C7-845E-474CC3681624");

    public static final UUID UUID_QB_DATA_TX_UUID =
            UUID.fromString("F5F90102-D164-47C7-845E-474CC3681624");
}
