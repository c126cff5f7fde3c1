/*
 * Stands in for the PendingResult that Play services' API calls return, for calls that the
 * host's stand-ins finish at once: it holds the result from the start; await() gives it and a
 * callback gets it on the client's looper, as from Play services.
 */
package standin.gms;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import java.util.concurrent.TimeUnit;

public class HostPendingResult<R extends Result> extends PendingResult<R> {

    private final R mResult;
    private final Handler mHandler;
    private boolean mCanceled;

    public HostPendingResult(R result, Looper looper) {
        mResult = result;
        mHandler = new Handler(looper);
    }

    /**
     * Play services throws when await() runs on the main thread; this stub answers on any thread.
     */
    @Override
    public R await() {
        return mResult;
    }

    @Override
    public R await(long time, TimeUnit unit) {
        return mResult;
    }

    @Override
    public synchronized void cancel() {
        mCanceled = true;
    }

    @Override
    public synchronized boolean isCanceled() {
        return mCanceled;
    }

    @Override
    public void setResultCallback(ResultCallback<? super R> callback) {
        mHandler.post(() -> {
            if (!isCanceled()) {
                callback.onResult(mResult);
            }
        });
    }

    @Override
    public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
        setResultCallback(callback);
    }
}
