/*
 * The Wear app's start: runs the Wear app under Robolectric the way the watch's launcher does
 * (the manifest's MAIN/LAUNCHER activity), with the host's stand-ins, and prints the screen that
 * it reached and saves a picture of it (target/start/screen.png, or the file that
 * -Dstart.picture names). The phone it talks to is another program on the Wearable link
 * (standin.gms.WearableLink): -Dwearable.port=PORT is the watch's port, -Dwearable.peers=PORT the
 * phone's (the phone's WatchPhone, started with the two the other way round). With
 * -Dstart.input=FILE it then does what each line added to FILE says, as a person would, and shows
 * the screen after each:
 *   tap TEXT-OR-ID | back | quit
 * Run it with the README's start command for the Wear app.
 */
package standin.wear;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.AppDriver;
import standin.gms.WearableLink;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        WearableLink.start();
        AppDriver app = AppDriver.launch();
        app.settle();
        // start.input is optional; when it is unset, null goes to follow and no waiting message is
        // printed.
        String input = System.getProperty("start.input");
        if (input != null) {
            System.out.println("Waiting for lines in " + input + ": tap TEXT-OR-ID | back | quit");
        }
        // The default picture path is relative to the working directory, so it lands under this
        // module's target folder.
        app.follow(input, new File(System.getProperty("start.picture", "target/start/screen.png")),
                (words, line) -> false);
    }
}
