/*
 * Starts the phone program once per class as a child JVM, and waits until it reports ready. Two
 * free loopback ports are wired crosswise, so that each side's Wearable link has the other as its
 * peer. A daemon thread echoes the child's output and queues only the lines tagged "[phone] ".
 * When the stream closes it queues "ended", so phone() reads replies one at a time in order. Each
 * test launches the watch app, waits for the lock name, and then drives taps. Phone commands read,
 * pause or resume the phone's lock.
 */
package me.quavovio.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.AppDriver;
import standin.gms.WearableLink;

/**
 * The watch with a real phone: the phone app (the root module's build, its tests' WatchPhone) runs
 * in a child JVM with its own lock stand-in, signed up and owning the lock, and the two programs
 * talk over the Wearable link on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {

    private static final String LOCK_NAME = "Front door";

    private static Process sPhone;
    private static Writer sPhoneInput;
    private static final BlockingQueue<String> sPhoneOutput = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startPhone() throws Exception {
        // freePort releases its port before returning, so both ports are only likely to be free
        // when the two JVMs bind them.
        int watchPort = freePort();
        int phonePort = freePort();
        // The watch listens on watchPort and calls phonePort. The child gets the reverse at the
        // two -Dwearable options below.
        System.setProperty("wearable.port", String.valueOf(watchPort));
        System.setProperty("wearable.peers", String.valueOf(phonePort));

        // Defaults to the parent directory, so the phone's build output is looked up one level
        // above the working directory.
        File phone = new File(System.getProperty("phone.dir", "..")).getCanonicalFile();
        List<String> classPath = new ArrayList<>();
        classPath.add(new File(phone, "target/test-classes").getPath());
        classPath.add(new File(phone, "target/classes").getPath());
        // The jars of this module's test class path (Robolectric, JUnit, the phone's plain jars);
        // not this module's own classes, whose R clashes with the phone's.
        String ours = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        for (String entry : ours.split(File.pathSeparator)) {
            if (entry.endsWith(".jar")) {
                classPath.add(entry);
            }
        }
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(String.join(File.pathSeparator, classPath));
        command.add("-Drobolectric.usePreinstrumentedJars=false");
        command.add("-Dwearable.port=" + phonePort);
        command.add("-Dwearable.peers=" + watchPort);
        // The child names its lock with this value, which is why the watch waits for LOCK_NAME to
        // appear.
        command.add("-Dwatch.lock.name=" + LOCK_NAME);
        command.add("org.junit.runner.JUnitCore");
        command.add("me.quavovio.smartlock.watch.WatchPhone");
        // Merging stderr into stdout lets the single reader thread see every line of the child.
        sPhone = new ProcessBuilder(command).directory(phone).redirectErrorStream(true).start();
        sPhoneInput = new OutputStreamWriter(sPhone.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(sPhone.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    System.out.println("  | " + line);
                    if (line.startsWith("[phone] ")) {
                        // Strips the tag, so "[phone] ready" is queued as "ready".
                        sPhoneOutput.add(line.substring("[phone] ".length()));
                    }
                }
            } catch (IOException e) {
                // The phone has ended.
            }
            // Reached on end of stream or a read error. A pending poll then gets "ended" and the
            // assertion shows it, instead of waiting out its timeout.
            sPhoneOutput.add("ended");
        }, "phone output");
        // Daemon, so a child that never closes its output cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // poll gives null after five minutes, which fails this assertion.
        assertEquals("ready", sPhoneOutput.poll(5, TimeUnit.MINUTES));
    }

    @AfterClass
    public static void stopPhone() throws Exception {
        if (sPhone != null) {
            try {
                sPhoneInput.write("quit\n");
                sPhoneInput.flush();
            } catch (IOException ended) {
                // The phone has ended already.
            }
            // waitFor returns false if the child is still running after 30 seconds, and only then
            // is it destroyed.
            if (!sPhone.waitFor(30, TimeUnit.SECONDS)) {
                sPhone.destroy();
            }
        }
    }

    /** Tells the phone a line of its input (see WatchPhone) and gives its answer. */
    private static String phone(String line) throws Exception {
        sPhoneInput.write(line + "\n");
        sPhoneInput.flush();
        // Replies are matched to commands only by queue order. Any extra tagged line would be
        // taken as the answer to the next command. The result is null after 30 seconds without
        // one.
        return sPhoneOutput.poll(30, TimeUnit.SECONDS);
    }

    /** Lets the watch run until it shows this text, for up to a minute. */
    private static void waitFor(AppDriver app, String text) {
        long end = System.currentTimeMillis() + 60000;
        // Stops after a minute even if the text never appears. The assertion then fails with
        // app.describe() as its message.
        while (!app.shows(text) && System.currentTimeMillis() < end) {
            app.settle(100, 500);
        }
        assertTrue(app.describe(), app.shows(text));
    }

    private static AppDriver withKeys() {
        WearableLink.start();
        AppDriver app = AppDriver.launch();
        app.settle();
        // The lock name comes from the child, so seeing it means the phone's answer has reached
        // the watch.
        waitFor(app, LOCK_NAME);
        return app;
    }

    @Test
    public void theWatchAsksForTheKeysAndListsThePhones() {
        AppDriver app = withKeys();
        assertTrue(app.find("unlock_button", ImageButton.class).isEnabled());
        assertTrue(app.find("lock_button", ImageButton.class).isEnabled());

        // Tapping the lock name opens LockListActivity, and tapping it there returns to
        // MainActivity.
        app.tap(LOCK_NAME);
        assertEquals(LockListActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.shows("lock_list_view"));
        app.tap(LOCK_NAME);
        assertEquals(MainActivity.class, app.current().getClass());
        assertTrue(app.shows(LOCK_NAME));
    }

    @Test
    public void unlockFromTheWatchOpensTheLockAndTheResultScreenCloses() throws Exception {
        AppDriver app = withKeys();
        // The phone's lock has to start locked, so that the unlock below shows as a change.
        assertEquals("lock locked", phone("lock"));

        // The phone stands still until the watch shows the result screen.
        assertEquals("paused", phone("pause"));
        app.tap("unlock_button");
        assertEquals(LockOrUnlockActivity.class, app.current().getClass());
        assertTrue(app.describe(), app.shows("Unlocking"));
        // Resuming only after "Unlocking" has been seen makes sure the result screen was checked
        // before it can close.
        assertEquals("resumed", phone("resume"));
        long end = System.currentTimeMillis() + 60000;
        // Waits up to a minute for the result screen to finish by itself.
        while (app.current() instanceof LockOrUnlockActivity && System.currentTimeMillis() < end) {
            app.settle(100, 500);
        }
        assertEquals(app.describe(), MainActivity.class, app.current().getClass());
        assertEquals("lock unlocked", phone("lock"));
    }

    private static int freePort() throws IOException {
        // Port 0 asks the system for any free port. The socket closes on return, leaving the port
        // for the link to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
