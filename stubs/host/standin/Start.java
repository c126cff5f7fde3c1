/*
 * The start: runs the phone app under Robolectric the way the launcher does (the real
 * SmartLockApp, then the manifest's MAIN/LAUNCHER activity), with the host's stand-ins, and
 * prints the screen that it reached and saves a picture of it (target/start/screen.png, or the
 * file that -Dstart.picture names). -Dstart.lock=SERIAL[/SECURITY-CODE][,...] puts lock
 * stand-ins in reach (a new lock id each; a new security code where none is given), running the
 * firmware that -Dstart.lock_firmware names (1.0.00 by default; a bridge takes locks from 1.4.00).
 * -Dstart.bridge=SERIAL[,...] (a letter and 7 digits) puts Wi-Fi bridge stand-ins in reach, each
 * seeing the networks of -Dstart.wifi=SSID/PASSWORD[,...] (an empty password: an open one;
 * "Home/password" by default). With
 * -Dstart.input=FILE it then does what each line added to FILE says, as a person would, and
 * shows the screen after each:
 *   tap TEXT-OR-ID | hold TEXT-OR-ID MILLIS | type ID-OR-HINT TEXT | back
 *   | qr TEXT (held to the camera) | turn SERIAL DEGREES (a lock's thumbturn, by hand)
 *   | battery SERIAL A B (that lock's battery levels, sides A and B: 0-255, 208 and up full)
 *   | away SERIAL | near SERIAL (that lock leaves BLE reach, and comes back)
 *   | view URL (a link opened in a browser, such as a shared key's; redirects followed)
 *   | phone NAME (this phone is put aside and phone NAME taken up: a new one is a fresh install;
 *     the start's is "owner") | quit
 * A tap or hold on a disabled view does nothing, and says so; a view below or above the visible
 * part of a scrolling view is scrolled to first; a text that the app shares is printed.
 * Run it with the README's start command.
 */
package standin;

import org.junit.Test;
import org.junit.runner.RunWith;

import android.view.SurfaceView;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import standin.bridge.BridgeStandIn;
import standin.lock.LockStandIn;
import standin.server.BridgeRoutes;

@RunWith(HostRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Map<String, LockStandIn> locks = new LinkedHashMap<>();
        for (String spec : System.getProperty("start.lock", "").split(",")) {
            if (spec.trim().isEmpty()) {
                continue;
            }
            String[] parts = spec.trim().split("/", 2);
            LockStandIn lock = new LockStandIn(UUID.randomUUID(), parts[0],
                    parts.length > 1 ? parts[1] : LockStandIn.newSecurityCode(), "KF-SL01",
                    System.getProperty("start.lock_firmware", "1.0.00"));
            lock.start();
            locks.put(parts[0], lock);
            System.out.println("Lock in reach: id " + lock.getLockID() + ", serial " + lock.getSerialID()
                    + ", security code " + lock.getSecurityCode() + ", QR code text \"" + lock.getQRCodeText() + "\"");
        }
        for (String serial : System.getProperty("start.bridge", "").split(",")) {
            if (serial.trim().isEmpty()) {
                continue;
            }
            BridgeStandIn bridge = new BridgeStandIn(UUID.randomUUID(), serial.trim(), "Q-SL1",
                    BridgeRoutes.DEFAULT_FIRMWARE_VERSION);
            for (String network : System.getProperty("start.wifi", "Home/password").split(",")) {
                String[] parts = network.trim().split("/", 2);
                String password = parts.length > 1 ? parts[1] : "";
                bridge.addNetwork(new BridgeStandIn.Network(parts[0], password.isEmpty() ? 0 : 4, password, -50, true));
            }
            bridge.start();
            System.out.println("Bridge in reach: id " + bridge.getBridgeID() + ", serial " + bridge.getSerialID()
                    + ", Wi-Fi " + System.getProperty("start.wifi", "Home/password"));
        }
        AppDriver app = AppDriver.launch();
        app.settle();
        String input = System.getProperty("start.input");
        if (input != null) {
            System.out.println("Waiting for lines in " + input + ": tap TEXT-OR-ID | hold TEXT-OR-ID MILLIS"
                    + " | type ID-OR-HINT TEXT | back | qr TEXT | turn SERIAL DEGREES | battery SERIAL A B"
                    + " | away SERIAL | near SERIAL | view URL | phone NAME | quit");
        }
        app.follow(input, new File(System.getProperty("start.picture", "target/start/screen.png")), (words, line) -> {
            switch (words[0]) {
                case "hold":
                    app.hold(words[1], Long.parseLong(words[2]));
                    return true;
                case "qr":
                    ShadowHostCamera.show(app.find("surfaceView", SurfaceView.class), line.trim().substring(3).trim());
                    app.settle();
                    return true;
                case "turn":
                    lock(locks, words[1]).turnThumbturn(Integer.parseInt(words[2]));
                    return true;
                case "battery":
                    String[] levels = words[2].trim().split("\\s+");
                    lock(locks, words[1]).setBattery(Integer.parseInt(levels[0]), Integer.parseInt(levels[1]));
                    return true;
                case "away":
                    lock(locks, words[1]).stop();
                    app.settle();
                    return true;
                case "near":
                    lock(locks, words[1]).start();
                    app.settle();
                    return true;
                case "phone":
                    app.phone(words[1]);
                    return true;
                case "type":
                    app.type(words[1], words.length > 2 ? words[2] : "");
                    return true;
                case "view":
                    app.view(words[1]);
                    return true;
                default:
                    return false;
            }
        });
    }

    private static LockStandIn lock(Map<String, LockStandIn> locks, String serial) {
        if (!locks.containsKey(serial)) {
            throw new IllegalArgumentException("no lock stand-in " + serial + " (-Dstart.lock)");
        }
        return locks.get(serial);
    }
}
