/*
 * The start: runs the phone app under Robolectric the way the launcher does (the real
 * SmartLockApp, then the manifest's MAIN/LAUNCHER activity), with the host's stand-ins, and
 * prints the screen that it reached and saves a picture of it (target/start/screen.png, or the
 * file that -Dstart.picture names). With -Dstart.input=FILE it then does what each line added
 * to FILE says, as a person would, and shows the screen after each:
 *   tap TEXT-OR-ID | type ID-OR-HINT TEXT | back | quit
 * Run it with the README's start command.
 */
package standin;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

@RunWith(HostRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        AppDriver app = AppDriver.launch();
        app.settle();
        File picture = new File(System.getProperty("start.picture", "target/start/screen.png"));
        show(app, picture);
        String input = System.getProperty("start.input");
        if (input == null) {
            return;
        }
        System.out.println("Waiting for lines in " + input + ": tap TEXT-OR-ID | type ID-OR-HINT TEXT | back | quit");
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
                } catch (AssertionError e) {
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
