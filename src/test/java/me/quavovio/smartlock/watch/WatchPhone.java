package me.quavovio.smartlock.watch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.quavovio.smartlock.Flows;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.AppDriver;
import standin.HostRunner;
import standin.gms.WearableLink;
import standin.lock.LockStandIn;

/**
 * The phone that the Wear app's tests (wear/src/test) talk to, run by them in a child JVM with
 * JUnitCore: a fresh phone app signs up and registers and sets up a lock stand-in, so it holds an
 * owner key, then runs on (WatchService takes the watch's messages over the Wearable link, whose
 * port and peers the settings wearable.port and wearable.peers give) until its input (the lines
 * added to the file that -Dwatch.input names, or else the standard input) ends or says "quit".
 * It prints "[phone] ready" once at home, and answers each input line "lock" with the lock's
 * state: "[phone] lock locked" or "[phone] lock unlocked". "pause" stops the phone app (its looper
 * stands still, so the watch's messages wait) until "resume", so that a test sees the watch's
 * screens before the answer. Not a test of its own: its name keeps surefire from running it with
 * the phone's tests; the README's start for the Wear app runs it with -Dtest=WatchPhone.
 */
@RunWith(HostRunner.class)
public class WatchPhone {

    /**
     * Sign-up, registration and lock setup run before "[phone] ready" is printed, so the watch's
     * tests see the phone only once it holds an owner key.
     */
    @Test
    public void serve() throws Exception {
        LockStandIn lock = Flows.newLock(System.getProperty("watch.lock.serial", "S01-7E0A7C1"));
        try {
            AppDriver app = Flows.signUp(System.getProperty("watch.mail", "watch@example.com"));
            Flows.findLock(app, lock);
            Flows.registerAndSetUp(app, lock, System.getProperty("watch.lock.name", "Front door"));
            WearableLink.start();
            String file = System.getProperty("watch.input");
            if (file != null) {
                // Makes the file if it is not there yet, so the FileReader below does not fail at
                // once (which would read as the input's end, and quit).
                new File(file).createNewFile();
            }

            BlockingQueue<String> input = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(file == null ? new InputStreamReader(System.in)
                        : new FileReader(file))) {
                    // With a file, its end only means waiting for more lines, so just a "quit"
                    // line or a read error ends the loop; the standard input's end ends it.
                    while (true) {
                        String line = in.readLine();
                        if (line != null) {
                            input.add(line.trim());
                        } else if (file == null) {
                            break;
                        } else {
                            // Lines are added to the file as the person goes on.
                            Thread.sleep(200);
                        }
                    }
                } catch (Exception e) {
                    // The input is gone: the same as its end.
                }
                // Always queued last, so the main loop returns however the input stops.
                input.add("quit");
            }, "watch-phone input");
            // Daemon, so a reader blocked in readLine does not keep the JVM alive after serve
            // returns.
            reader.setDaemon(true);
            reader.start();

            System.out.println("[phone] ready");
            boolean paused = false;
            while (true) {
                String line;
                if (paused) {
                    // While paused the app is not settled, so its looper stands still; only the
                    // next input line wakes this.
                    line = input.take();
                } else {
                    // The app runs (its looper, its threads) while the watch's messages come.
                    app.settle(100, 100);
                    // Gives null when no line waits; null matches no command and the loop settles
                    // again. Unknown lines are dropped the same way.
                    line = input.poll();
                }
                if ("quit".equals(line)) {
                    return;
                } else if ("lock".equals(line)) {
                    System.out.println("[phone] lock " + (lock.isLocked() ? "locked" : "unlocked"));
                } else if ("pause".equals(line)) {
                    paused = true;
                    System.out.println("[phone] paused");
                } else if ("resume".equals(line)) {
                    paused = false;
                    System.out.println("[phone] resumed");
                }
            }
        } finally {
            lock.stop();
        }
    }
}
