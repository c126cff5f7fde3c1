/*
 * Exercises the app's two outside entry points: the bound ExternalControlService that other apps
 * call through IExternalControl, and the receiver for pushed messages that posts notifications.
 * The service test sets up a lock, binds the service and makes each call from a separate client
 * thread through call, which keeps the main looper running until the call returns. Registered
 * callbacks record what clients hear. The push test sends a message broadcast and reads the posted
 * notification from the notification manager's shadow.
 */
package me.quavovio.smartlock.externalcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.RemoteException;

import me.quavovio.smartlock.Flows;
import me.quavovio.smartlock.IExternalControl;
import me.quavovio.smartlock.IExternalControlCallback;
import me.quavovio.smartlock.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import standin.AppDriver;
import standin.HostRunner;
import standin.lock.LockStandIn;

/** The service for other apps and the push notices. */
@RunWith(HostRunner.class)
public class OtherAppsTest {

    /**
     * Set only by the service test, so stopLock must allow it to be null.
     */
    private LockStandIn mLock;

    @After
    public void stopLock() {
        if (mLock != null) {
            mLock.stop();
        }
    }

    /** Calls the service as another app does, from its own thread, while the app's main thread runs. */
    private static <T> T call(Callable<T> call) throws Exception {
        // A single-thread executor plays the client's binder thread. Blocking the test thread on
        // get() at once would stop the main looper, and any work the service posts there would
        // never run.
        ExecutorService client = Executors.newSingleThreadExecutor();
        try {
            Future<T> result = client.submit(call);
            while (!result.isDone()) {
                // Runs everything queued on the main looper, then waits 20 ms before checking
                // again. There is no timeout, so a call that never completes hangs the test.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // Already done here. Any exception the call threw comes back wrapped in an
            // ExecutionException.
            return result.get();
        } finally {
            // Runs whether the call succeeded or threw, so no client thread outlives the helper.
            client.shutdown();
        }
    }

    @Test
    public void aBoundClientListsTheLocksUnlocksOneAndHearsTheOutcome() throws Exception {
        mLock = Flows.newLock("S01-2B2B2B2");
        AppDriver app = Flows.signUp("julia@example.com");
        Flows.findLock(app, mLock);
        Flows.registerAndSetUp(app, mLock, "Garage");
        String lockId = mLock.getLockID().toString();

        IExternalControl service = IExternalControl.Stub.asInterface(
                Robolectric.setupService(ExternalControlService.class).onBind(new Intent()));
        // A client whose process has died: calls to it fail, and the other clients still hear.
        service.registerCallBack(new IExternalControlCallback.Stub() {
            @Override public void onLockSuccess() throws RemoteException { throw new DeadObjectException(); }
            @Override public void onLockFailure() throws RemoteException { throw new DeadObjectException(); }
            @Override public void onUnlockSuccess() throws RemoteException { throw new DeadObjectException(); }
            @Override public void onUnlockFailure() throws RemoteException { throw new DeadObjectException(); }
        });
        // Synchronized because callbacks may arrive on a thread other than the test's.
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        service.registerCallBack(new IExternalControlCallback.Stub() {
            @Override public void onLockSuccess() { heard.add("lock ok"); }
            @Override public void onLockFailure() { heard.add("lock failed"); }
            @Override public void onUnlockSuccess() { heard.add("unlock ok"); }
            @Override public void onUnlockFailure() { heard.add("unlock failed"); }
        });

        Map<?, ?> locks = call(service::getLockList);
        // The list maps each lock ID string to the name given at setup, here exactly one entry.
        assertEquals(Map.of(lockId, "Garage"), locks);
        call(() -> { service.unlock(lockId); return null; });
        assertFalse(mLock.isLocked());

        // Out of reach, the lock stays open and the client hears of the failure.
        mLock.stop();
        // With the lock stopped the lock command cannot reach it, so the lock stays open and only
        // the failure callback fires.
        call(() -> { service.lock(lockId); return null; });
        assertFalse(mLock.isLocked());
        assertEquals(List.of("unlock ok", "lock failed"), heard);
    }

    @Test
    public void aPushedMessagePostsItsNotification() {
        Application context = RuntimeEnvironment.getApplication();
        // Both extras are JSON strings. loc_key names the string resource, and loc_args fills its
        // two format arguments.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("log", "{\"message_id\":22,\"log_id\":7}")
                .putExtra("alert", "{\"loc_key\":\"122\",\"loc_args\":[\"kate\",\"Gate\"]}");
        // Setting the package limits the broadcast to this app's receivers. Idling the looper then
        // lets the receiver run and post before the manager is read.
        context.sendBroadcast(message.setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Exactly one notification: the app name as title and string_122 formatted with the two
        // loc_args as text.
        assertEquals(1, shown.size());
        assertEquals(context.getString(R.string.app_name), shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals(context.getString(R.string.string_122, "kate", "Gate"), shadowOf(shown.get(0)).getContentText().toString());
    }
}
