/*
 * Exposes lock operations to other apps through a bound binder. Clients register callbacks, read
 * the active locks and ask for a lock or unlock by id. Each request's true/false result is sent to
 * every registered callback, not only to the caller. All binder calls share one callback list.
 */
package me.quavovio.smartlock.externalcontrol;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.util.Map;

import me.quavovio.smartlock.IExternalControl;
import me.quavovio.smartlock.IExternalControlCallback;
import me.quavovio.smartlock.utils.LockUtil;

public class ExternalControlService extends Service {
	/**
	 * RemoteCallbackList tracks client callbacks across processes and drops a client when its
	 * process dies. Both the lock and unlock broadcasts read this list.
	 */
	private RemoteCallbackList<IExternalControlCallback> mCallbacks = new RemoteCallbackList<IExternalControlCallback>();

	/**
	 * The same binder object is returned to every client that binds. Its methods run on binder
	 * threads.
	 */
	private final IExternalControl.Stub mBinder = new IExternalControl.Stub() {
		@Override
		public void registerCallBack(IExternalControlCallback callback) throws RemoteException {
			mCallbacks.register(callback);

		}

		@Override
		public void unregisterCallBack(IExternalControlCallback callback) throws RemoteException {
			mCallbacks.unregister(callback);
		}

		@SuppressWarnings("rawtypes")
		@Override
		public Map getLockList() throws RemoteException {
			return LockUtil.getActiveLocks(getApplicationContext());

		}

		@Override
		public void lock(String smartLockId) throws RemoteException {
			// The lock call finishes before any callback fires, so callbacks always report the
			// settled outcome.
			boolean result = LockUtil.lock(getApplicationContext(), null, smartLockId);
			// beginBroadcast takes a snapshot of the list and returns its size. It must be paired
			// with finishBroadcast, because a RemoteCallbackList allows only one broadcast at a
			// time.
			final int callbackNum = mCallbacks.beginBroadcast();
			for (int cnt = 0; cnt < callbackNum; cnt++) {
				try {
					if (result) {
						mCallbacks.getBroadcastItem(cnt).onLockSuccess();
					} else {
						mCallbacks.getBroadcastItem(cnt).onLockFailure();
					}
				} catch (RemoteException e) {
					// The callback list removes dead clients itself.
				}
			}
			// This ends the broadcast even when the list was empty; the next beginBroadcast needs
			// that.
			mCallbacks.finishBroadcast();
		}

		@Override
		public void unlock(String smartLockId) throws RemoteException {
			// Follows the same broadcast pattern as lock, using the unlock callbacks instead.
			boolean result = LockUtil.unlock(getApplicationContext(), null, smartLockId);
			final int callbackNum = mCallbacks.beginBroadcast();
			for (int cnt = 0; cnt < callbackNum; cnt++) {
				try {
					if (result) {
						mCallbacks.getBroadcastItem(cnt).onUnlockSuccess();
					} else {
						mCallbacks.getBroadcastItem(cnt).onUnlockFailure();
					}
				} catch (RemoteException e) {
					// The callback list removes dead clients itself.
				}
			}
			mCallbacks.finishBroadcast();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
