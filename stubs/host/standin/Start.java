/*
 * The start: runs the phone app under Robolectric the way the launcher does (the real
 * SmartLockApp, then the manifest's MAIN/LAUNCHER activity), with the host's stand-ins, and
 * prints the screen that it reached and saves a picture of it (target/start/screen.png, or the
 * file that -Dstart.picture names). Run it with the README's start command.
 */
package standin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        AppDriver app = AppDriver.launch();
        app.settle();
        File picture = new File(System.getProperty("start.picture", "target/start/screen.png"));
        app.savePicture(picture);
        System.out.println("\n=== The screen reached ===\n" + app.describe() + "picture: " + picture.getAbsolutePath());
    }
}
