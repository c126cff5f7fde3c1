/*
 * Part of the stand-in for the cloud server (see CloudServer): the lock firmware that the app
 * offers to owners (DuCommunicator.getFirmwareVersionJsonInfo; HomeActivity, SettingLockActivity,
 * FWUpdateActivity). fw/qsl1/version.json names the version and the URL of its binary, which is
 * served beside it.
 *
 * The version is State.lockFirmwareVersion, DEFAULT_VERSION unless set (CloudServer
 * .setLockFirmware): the version that a fresh lock stand-in runs, so that the app offers no update
 * until a test sets a newer one. The binary is the one set with it, or else one made from the
 * version in the signed form that FWUpdateActivity sends (SmartLockService.upgradeFirmwareSecure):
 * 4 bytes of firmware information (the version's three numbers, the last in two bytes, little
 * endian), an image of bytes derived from the version, and 128 bytes in place of the maker's
 * signature (derived from the information and the image; nothing here can sign as the maker).
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

final class FirmwareRoutes {

    /** The firmware version that a fresh lock stand-in reports. */
    static final String DEFAULT_VERSION = "1.0.00";

    private static final String DIRECTORY = "api/fw/qsl1/";
    private static final int IMAGE_LEN = 4096;
    private static final int SIGNATURE_LEN = 128;

    private FirmwareRoutes() {
    }

    static void addTo(CloudServer server) {
        server.addGet(DIRECTORY, name -> {
            String version;
            byte[] binary;
            synchronized (server.state()) {
                version = server.state().lockFirmwareVersion;
                binary = server.state().lockFirmwareBinary;
            }
            if (name.equals("version.json")) {
                return new CloudServer.Body("application/json; charset=UTF-8",
                        versionJson(server, version).toString().getBytes(StandardCharsets.UTF_8));
            }
            if (name.equals(binaryName(version))) {
                return new CloudServer.Body("application/octet-stream", binary != null ? binary : binary(version));
            }
            return null;
        });
    }

    /**
     * {devices: [{fwVersion, binaryUri, description: {jp, en}}]}, the first device being the
     * lock.
     */
    private static JsonObject versionJson(CloudServer server, String version) {
        JsonObject lock = new JsonObject()
                .put("fwVersion", version)
                .put("binaryUri", server.baseUrl() + "/" + DIRECTORY + binaryName(version))
                .put("description", new JsonObject()
                        .put("jp", "ファームウェア " + version)
                        .put("en", "Firmware " + version));
        return new JsonObject()
                .put("devices", Collections.singletonList(lock));
    }

    /** The binary's file name, which the app keeps it under. */
    private static String binaryName(String version) {
        return "qsl1-" + version + ".ota.bin.signed";
    }

    /** The binary made from the version (see the top). */
    static byte[] binary(String version) {
        String[] parts = version.split("\\.");
        int[] numbers = new int[3];
        for (int i = 0; i < numbers.length && i < parts.length; i++) {
            try {
                numbers[i] = Integer.parseInt(parts[i].replaceAll("\\D", ""));
            } catch (NumberFormatException e) {
                numbers[i] = 0;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(numbers[0]);
        out.write(numbers[1]);
        out.write(numbers[2] & 0xFF);
        out.write((numbers[2] >> 8) & 0xFF);
        byte[] image = derived(("qsl1 firmware " + version).getBytes(StandardCharsets.UTF_8), IMAGE_LEN);
        out.write(image, 0, image.length);
        byte[] signature = derived(out.toByteArray(), SIGNATURE_LEN);
        out.write(signature, 0, signature.length);
        return out.toByteArray();
    }

    /** length bytes of SHA-256 over the seed and a counter. */
    private static byte[] derived(byte[] seed, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] out = new byte[length];
            for (int counter = 0, pos = 0; pos < length; counter++) {
                digest.update(seed);
                digest.update(new byte[] {(byte) (counter >> 24), (byte) (counter >> 16), (byte) (counter >> 8), (byte) counter});
                byte[] block = digest.digest();
                int n = Math.min(block.length, length - pos);
                System.arraycopy(block, 0, out, pos, n);
                pos += n;
            }
            return out;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
