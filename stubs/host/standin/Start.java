/*
 * The start: runs the phone app under Robolectric the way the launcher does (the real
 * SmartLockApp, then the manifest's MAIN/LAUNCHER activity), with the host's stand-ins, and
 * prints the screen that it reached and saves a picture of it (target/start/screen.png, or the
 * file that -Dstart.picture names). -Dstart.lock=SERIAL[/SECURITY-CODE][,...] puts lock
 * stand-ins in reach (a new lock id each; a new security code where none is given). With
 * -Dstart.input=FILE it then does what each line added to FILE says, as a person would, and
 * shows the screen after each:
 *   tap TEXT-OR-ID | hold TEXT-OR-ID MILLIS | type ID-OR-HINT TEXT | back
 *   | qr TEXT (held to the camera) | turn SERIAL DEGREES (a lock's thumbturn, by hand) | quit
 * Run it with the README's start command.
 */
package standin;

import org.junit.Test;
import org.junit.runner.RunWith;

import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import standin.lock.LockStandIn;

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
                    parts.length > 1 ? parts[1] : LockStandIn.newSecurityCode(), "KF-SL01", "1.0.00");
            lock.start();
            locks.put(parts[0], lock);
            System.out.println("Lock in reach: id " + lock.getLockID() + ", serial " + lock.getSerialID()
                    + ", security code " + lock.getSecurityCode() + ", QR code text \"" + lock.getQRCodeText() + "\"");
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
