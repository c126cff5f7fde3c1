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
 *   | view URL (a link opened in a browser, such as a shared key's) | quit
 * Run it with the README's start command.
 */
package standin;

import org.junit.Test;
import org.junit.runner.RunWith;

import android.content.Intent;
import android.net.Uri;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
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
        File picture = new File(System.getProperty("start.picture", "target/start/screen.png"));
        show(app, picture);
        String input = System.getProperty("start.input");
        if (input == null) {
            return;
        }
        System.out.println("Waiting for lines in " + input + ": tap TEXT-OR-ID | hold TEXT-OR-ID MILLIS"
                + " | type ID-OR-HINT TEXT | back | qr TEXT | turn SERIAL DEGREES | quit");
        new File(input).createNewFile();
        try (BufferedReader reader = new BufferedReader(new FileReader(input))) {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    app.settle(100, 500);
                    continue;
                }
                String[] words = line.trim().split("\\s+", 3);
                try {
                    switch (words[0]) {
                        case "tap":
                            app.tap(line.trim().substring(4).trim());
                            break;
                        case "hold":
                            app.hold(words[1], Long.parseLong(words[2]));
                            break;
                        case "qr":
                            ShadowHostCamera.show(app.find("surfaceView", SurfaceView.class), line.trim().substring(3).trim());
                            app.settle();
                            break;
                        case "turn":
                            locks.get(words[1]).turnThumbturn(Integer.parseInt(words[2]));
                            break;
                        case "type":
                            app.type(words[1], words.length > 2 ? words[2] : "");
                            break;
                        case "back":
                            app.back();
                            break;
                        case "view":
                            // A link opened from a browser: the activity that the manifest's filter names.
                            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(words[1]));
                            view.setClassName(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication()
                                    .getPackageManager().resolveActivity(view, 0).activityInfo.name);
                            app.start(view);
                            app.settle();
                            break;
                        case "quit":
                            return;
                        default:
                            System.out.println("? " + line);
                            continue;
                    }
                } catch (AssertionError | RuntimeException e) {
                    System.out.println(e.getMessage());
                    continue;
                }
                System.out.println("> " + line);
                show(app, picture);
            }
        }
    }

    private static void show(AppDriver app, File picture) throws Exception {
        if (app.current() == null) {
            System.out.println("\n=== The app has closed ===");
            return;
        }
        app.savePicture(picture);
        System.out.println("\n=== The screen reached ===\n" + app.describe() + "picture: " + picture.getAbsolutePath());
    }
}
