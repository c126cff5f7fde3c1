/*
 * Runs the subclass's doWork on the given ExecutorService by wrapping it in a FutureTask kept in
 * mTask. The execute variants block the caller until the result is ready, and getResult unwraps
 * the worker's exception. The executeAsync variants return at once and deliver the result or
 * exception through a Handler. Progress reports are either dropped or posted to the Handler. Each
 * run replaces mTask, so isDone, cancel and isCancelled concern the latest run and need a run
 * method to have been called first.
 */
package me.quavovio.smartlock.lib.ru;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

public abstract class SmartLockTask<T> {
    FutureTask<T> mTask;
    ExecutorService mExecutor;

    public SmartLockTask(ExecutorService executor) {
        mExecutor = executor;
    }

    /**
     * Gives doWork a progress sink that ignores every report, then waits on this thread for the
     * outcome.
     */
    public T execute() throws Exception {
        mTask = new FutureTask<T>(new Callable<T>() {
            @Override
            public T call() throws Exception {
                return doWork(new SmartLockService.Progress() { @Override public void report(SmartLockService.Step step, int current, int total) {} });
            }
        });
        mExecutor.execute(mTask);

        return getResult();
    }

    public T execute(final Handler handler, final SmartLockService.Progress progress) throws Exception {
        mTask = new FutureTask<T>(new Callable<T>() {
            @Override
            public T call() throws Exception {
                return doWork(new SmartLockService.Progress() {
                    @Override
                    public void report(final SmartLockService.Step step, final int current, final int total) {
                        // Each report is posted to the Handler's thread while doWork keeps running
                        // on the pool thread.
                        handler.post(new Runnable() { @Override public void run() { progress.report(step, current, total); } });
                    }
                });
            }
        }
        );
        mExecutor.execute(mTask);

        return getResult();
    }

    public T getResult() throws Exception {
        try {
            // Blocks until the task ends; a cancelled task makes get throw CancellationException,
            // which passes through unchanged.
            return mTask.get();
        } catch (ExecutionException ex) {
            // Rethrows the worker's own Exception or Error, as if doWork ran inline; any other
            // Throwable lets the ExecutionException itself propagate.
            Throwable cause = ex.getCause();
            if (cause instanceof Exception) {
                throw (Exception)cause;
            }
            if (cause instanceof Error) {
                throw (Error)cause;
            }
            throw ex;
        }
    }

    public SmartLockTask<T> executeAsync(final Handler handler, final SmartLockService.Callback<T> callback) {
        mTask = new FutureTask<T>(new Callable<T>() {
            @Override
            public T call() throws Exception {
                try {
                    final T result = doWork(new SmartLockService.Progress() { @Override public void report(SmartLockService.Step step, int current, int total) {} });
                    handler.post(new Runnable() { @Override public void run() { callback.done(result); } });
                    return result;
                } catch (final Exception ex) {
                    handler.post(new Runnable() { @Override public void run() { callback.error(ex); } });
                    // Rethrown after posting so the FutureTask also records the failure; only
                    // Exception is caught, so an Error reaches neither callback.
                    throw ex;
                }
            }
        });
        mExecutor.execute(mTask);
        return this;
    }

    public SmartLockTask<T> executeAsync(final Handler handler, final SmartLockService.Callback<T> callback, final SmartLockService.Progress progress) {
        mTask = new FutureTask<T>(new Callable<T>() {
            @Override
            public T call() throws Exception {
                try {
                    final T result = doWork(new SmartLockService.Progress() {
                        @Override
                        public void report(final SmartLockService.Step step, final int current, final int total) {
                            handler.post(new Runnable() { @Override public void run() { progress.report(step, current, total); } });
                        }
                    });
                    handler.post(new Runnable() { @Override public void run() { callback.done(result); } });
                    return result;
                } catch (final Exception ex) {
                    handler.post(new Runnable() { @Override public void run() { callback.error(ex); } });
                    throw ex;
                }
            }
        });
        mExecutor.execute(mTask);
        return this;
    }

    public boolean isDone() {
        return mTask.isDone();
    }

    public boolean cancel() {
        // Passing true interrupts the pool thread if doWork is running.
        return mTask.cancel(true);
    }

    public boolean isCancelled() {
        return mTask.isCancelled();
    }

    protected abstract T doWork(SmartLockService.Progress progress) throws Exception;
}
