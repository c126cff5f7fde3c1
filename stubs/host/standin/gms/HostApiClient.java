/*
 * Stands in for the GoogleApiClient that play-services-base 17 builds (ShadowGoogleApiClientBuilder
 * hands this one out): a client of the host's Play services stand-ins. It keeps the APIs it was
 * built with and its connection callbacks; connect() finishes on the client's looper (the main
 * one, as the builder's default) and calls onConnected there, as the real client does once Play
 * services has answered. The APIs' own calls (the fused location provider, ...) are stand-ins of
 * their own that take this client.
 */
package standin.gms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HostApiClient extends GoogleApiClient {

    private final Context mContext;
    private final Looper mLooper;
    private final Handler mHandler;
    private final List<Api<?>> mApis;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;

    private boolean mConnecting;
    private boolean mConnected;

    HostApiClient(Context context, List<Api<?>> apis, List<ConnectionCallbacks> callbacks,
                  List<OnConnectionFailedListener> failedListeners) {
        mContext = context;
        mLooper = context.getMainLooper();
        mHandler = new Handler(mLooper);
        mApis = new ArrayList<>(apis);
        mCallbacks = new ArrayList<>(callbacks);
        mFailedListeners = new ArrayList<>(failedListeners);
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public Looper getLooper() {
        return mLooper;
    }

    @Override
    public boolean hasApi(Api<?> api) {
        return mApis.contains(api);
    }

    @Override
    public synchronized boolean hasConnectedApi(Api<?> api) {
        return mConnected && mApis.contains(api);
    }

    @Override
    public synchronized ConnectionResult getConnectionResult(Api<?> api) {
        if (!mConnected) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        if (!mApis.contains(api)) {
            throw new IllegalArgumentException(api.getName() + " was never registered with GoogleApiClient");
        }
        return ConnectionResult.RESULT_SUCCESS;
    }

    /** Connects in the background; the callbacks hear onConnected on the client's looper. */
    @Override
    public synchronized void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        // This stub never fails to connect, so the failed listeners are never called, unlike the
        // real client, which calls them when Play services cannot connect.
        mHandler.post(() -> {
            synchronized (HostApiClient.this) {
                if (!mConnecting) {
                    // Disconnected before Play services answered.
                    return;
                }
                mConnecting = false;
                mConnected = true;
            }
            notifyConnected();
        });
    }

    /** Connects on the calling thread, which must not be the client's looper. */
    @Override
    public ConnectionResult blockingConnect() {
        if (Looper.myLooper() == mLooper) {
            throw new IllegalStateException("blockingConnect must not be called on the UI thread");
        }
        synchronized (this) {
            if (mConnected) {
                return ConnectionResult.RESULT_SUCCESS;
            }
            mConnecting = false;
            mConnected = true;
        }
        // The callbacks hear of it too, on the client's looper.
        mHandler.post(this::notifyConnected);
        return ConnectionResult.RESULT_SUCCESS;
    }

    @Override
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        // This stub ignores the timeout and connects at once, while the real client stops waiting
        // after it and returns a TIMEOUT result.
        return blockingConnect();
    }

    @Override
    public synchronized void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    @Override
    public void reconnect() {
        disconnect();
        connect();
    }

    /** No account is signed in on this client: it reconnects. */
    @Override
    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        if (!isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        reconnect();
        return new HostPendingResult<>(Status.RESULT_SUCCESS, mLooper);
    }

    /** The builder never enables automatic lifecycle management, so there is none to stop. */
    @Override
    public void stopAutoManage(FragmentActivity activity) {
        throw new IllegalStateException("Called stopAutoManage but automatic lifecycle management is not enabled.");
    }

    @Override
    public synchronized boolean isConnected() {
        return mConnected;
    }

    @Override
    public synchronized boolean isConnecting() {
        return mConnecting;
    }

    @Override
    public synchronized void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        mCallbacks.add(callbacks);
        if (mConnected) {
            mHandler.post(() -> callbacks.onConnected(null));
        }
    }

    @Override
    public synchronized boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) {
        return mCallbacks.contains(callbacks);
    }

    @Override
    public synchronized void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        mCallbacks.remove(callbacks);
    }

    @Override
    public synchronized void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        mFailedListeners.add(listener);
    }

    @Override
    public synchronized boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
        return mFailedListeners.contains(listener);
    }

    @Override
    public synchronized void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        mFailedListeners.remove(listener);
    }

    @Override
    public synchronized void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.append(prefix).append("HostApiClient connected=").append(String.valueOf(mConnected))
                .append(" connecting=").append(String.valueOf(mConnecting)).append(" apis=");
        for (Api<?> api : mApis) {
            writer.append(api.getName()).append(' ');
        }
        writer.println();
    }

    private void notifyConnected() {
        List<ConnectionCallbacks> callbacks;
        synchronized (this) {
            if (!mConnected) {
                return;
            }
            callbacks = new ArrayList<>(mCallbacks);
        }
        for (ConnectionCallbacks callback : callbacks) {
            callback.onConnected(null);
        }
    }
}
