/*
 * Drives every operation against a smart lock over BLE. It covers pooled connections, connect and
 * request retries, owner key registration, guest EKey issuing, and the authenticated command
 * exchanges: open and close, owner list, logs, settings, status, calibration, Bluetooth Unlock and
 * firmware update. Each public entry point builds a SmartLockTask on one shared executor, and that
 * task usually calls doRequestInternal. doRequestInternal takes or reuses a pooled connection,
 * runs a Request with reconnect-and-retry, and for SmartLock targets releases its pool reference
 * in a finally block. Most commands first run requestInternal, a four-round client authentication.
 * They then send little-endian frames of a two-byte length and two type bytes, and read replies
 * whose first byte is a status where zero means success. Connections whose reference count drops
 * to zero are closed by a main-looper runnable ten seconds later, unless they are taken again
 * before it runs.
 */
package me.quavovio.smartlock.lib.ru;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.draratro.mq.MQLibrary;
import com.draratro.mq.MQPrivateKey;
import com.draratro.mq.MQPublicKey;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * スマートロックと通信を行うサービスです。
 */
public class SmartLockService {

	/**
	 * RU操作の進行状況を示す段階を表す列挙体です。
	 */
	public enum Step {
		/**
		 * 接続中を表します。
		 */
		Connection,
		/**
		 * Model Number 読み出し中を表します。
		 */
		ReadModelNumber,
		/**
		 * Firmware Revision 読み出し中を表します。
		 */
		ReadFirmwareRevision,
		/**
		 * 公開鍵登録中を表します。
		 */
		RegisterPublicKey,
		/**
		 * 公開鍵登録手続きの終了処理中を表します。
		 */
		RegisterPublicKeyFinal,
		/**
		 * クライアント認証中を表します。
		 */
		Authentication,
		/**
		 * 施解錠中を表します。
		 */
		OpenOrClose,
		/**
		 * オーナー削除中を表します。
		 */
		RemoveOwner,
		/**
		 * キャリブレーション中を表します。
		 */
		Calibration,
		/**
		 * 動作ログ読み出し中を表します。
		 */
		ReadLog,
		/**
		 * 設定変更中を表します。
		 */
		ChangeSettings,
		/**
		 * ファームウェア転送中を表します。
		 */
		TransferFirmware,
		/**
		 * ファームウェア検証中を表します。
		 */
		VerifyFirmware,
		/**
		 * テスト中を表します。
		 */
		MQUnitTest,
		/**
		 * Bluetooth Unlock 設定中を表します。
		 */
		BUSettings
	}

	/**
	 * RU操作の進行状況を通知します。
	 */
	public interface Progress {
		/**
		 * RU操作の進行状況を通知します。
		 * @param step 進行中の段階
		 * @param current 現在の進捗値
		 * @param total 進捗の最大値
		 */
		void report(Step step, int current, int total);
	}

	/**
	 * RU操作の応答内容を受信するコールバックです。
	 */
	public interface Callback<T> {
		/**
		 * RU操作の結果が正常な場合に呼び出されます。
		 * @param result RU操作による結果
		 */
		void done(T result);

		/**
		 * RU操作の結果が異常な場合に呼び出されます。
		 * @param e 異常の原因
		 */
		void error(Exception e);
	}

	/**
	 * Every SmartLockTask built in this class receives this same executor. Being single-threaded,
	 * it runs whatever is submitted to it one task at a time, in submission order.
	 */
	static ExecutorService sExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Holds the live connections keyed by smart lock ID, each with a reference count. Every read
	 * or write of the map happens inside synchronized (sConnectionPool), including the delayed
	 * closer that runs on the main looper. Any new code that touches the map must take the same
	 * lock.
	 */
	static HashMap<UUID, ConnectionEntry> sConnectionPool = new HashMap<UUID, ConnectionEntry>();
	/**
	 * This Handler is bound to the main looper, so the closer posted to it runs on the main thread
	 * rather than on sExecutor. Because two threads reach the pool, the pool is guarded by a
	 * monitor lock rather than by the executor's single thread.
	 */
	static Handler sConnectionCloser = new Handler(Looper.getMainLooper());
	/**
	 * Closes every pooled connection whose reference count is zero or below at the moment it runs,
	 * not at the moment it was posted. If getConnectionInternal picks a connection up again during
	 * the ten-second delay, its count is back above zero and it survives.
	 */
	static Runnable sUnusedConnectionCloser = new Runnable() {
		@Override
		public void run() {
			synchronized (sConnectionPool) {
				// Candidates are collected first and removed in a second loop. Removing from the
				// HashMap while iterating its entrySet would throw
				// ConcurrentModificationException.
				final List<SmartLockConnection> unusedConnections = new ArrayList<SmartLockConnection>();
				for (final Map.Entry<UUID, ConnectionEntry> entry : sConnectionPool.entrySet()) {
					if (entry.getValue().ActiveCount.get() <= 0) {
						unusedConnections.add(entry.getValue().Connection);
					}
				}
				for (final SmartLockConnection connection : unusedConnections) {
					// Removal uses the connection's own smart lock ID, the same key that
					// getConnectionInternal stored it under. The connection is then disconnected
					// with a 10000 ms timeout while the pool lock is still held, so pool callers
					// on other threads wait until each disconnect returns.
					sConnectionPool.remove(connection.getSmartLockID());
					connection.disconnect(10000);
				}
			}
		}
	};

	/**
	 * An all-zero UUID used when parsing owner lists. Slots equal to it are dropped from the lists
	 * returned by readOwnerListInternal and from the one carried by
	 * SmartLockOwnerRegistrationException.
	 */
	static final UUID DEVICE_ID_EMPTY = new UUID(0, 0);

	/**
	 * BLE 接続を開始します。
	 * 接続に必要な処理 (サービスの探索など) は自動的に行われます。
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock 接続先スマートロック
	 * @return 接続
	 * @throws BluetoothLEDeviceNotFoundException スマートロックが見つからない場合に投げられます。
	 * @throws BluetoothLENotSupportedException 必要な機能が不足している場合に投げられます。
	 * @throws BluetoothLEGattException GATT 接続に失敗した場合に投げられます。
	 * @throws SmartLockTimeoutException 応答がない場合に投げられます。
	 * @throws SmartLockNoResponseException スマートロックから応答がない場合に投げられます。
	 * @throws SmartLockCloudConnectException 認証用サーバへの接続に失敗した場合に投げられます。
	 * @throws SmartLockBadResponseException スマートロックからの応答が不正な場合に投げられます。
	 * @throws InterruptedException スレッドが中断された場合に投げられます。
	 */
	public static SmartLockConnection connect(final Context context, final SmartLock smartLock) throws Exception {
		// Blocking form that builds the same task as doConnect with its defaults and calls
		// execute(). The connection it returns holds one pool reference, taken in
		// getConnectionInternal, and the caller gives it back with disconnect(smartLock) so that
		// the delayed closer can eventually close it.
		return doConnect(context, smartLock).execute();
	}

	/**
	 * BLE 接続を非同期的に開始します。
	 * 接続に必要な処理 (サービスの探索など) は自動的に行われます。
	 * 接続タイムアウト時間は 15 秒、再試行回数は 4 回に設定されます。
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock 接続先スマートロック
	 * @return 接続操作を行うタスク
	 */
	public static SmartLockTask<SmartLockConnection> doConnect(final Context context, final SmartLock smartLock) {
		// Uses a 15000 ms connect timeout and retryCount 4, which connectInternal turns into at
		// most five connect-and-discover attempts.
		return doConnect(context, smartLock, 15000, 4);
	}

	/**
	 * BLE 接続を非同期的に開始します。
	 * 接続に必要な処理 (サービスの探索など) は自動的に行われます。
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock 接続先スマートロック
	 * @param timeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param retryCount 再試行回数
	 * @return 接続操作を行うタスク
	 */
	public static SmartLockTask<SmartLockConnection> doConnect(final Context context, final SmartLock smartLock, final long timeout, final int retryCount) {
		// The anonymous task only captures the arguments. The pool and the radio are not touched
		// until its doWork runs doConnectInternal.
		return new SmartLockTask<SmartLockConnection>(sExecutor) {
			@Override
			public SmartLockConnection doWork(final Progress progress) throws Exception {
				return doConnectInternal(context, smartLock, timeout, retryCount, progress);
			}
		};
	}

	/**
	 * Takes a pool reference for the lock and then connects it. The reference is taken before
	 * connecting, so when doRequestInternal later calls disconnect in its finally block, the count
	 * stays balanced even when the connect itself threw.
	 */
	static SmartLockConnection doConnectInternal(final Context context, final SmartLock smartLock, final long timeout, final int retryCount, final Progress progress) throws Exception {
		final SmartLockConnection connection = getConnectionInternal(smartLock);
		connectInternal(context, connection, timeout, retryCount, progress);
		return connection;
	}

	/**
	 * Returns the pooled connection for the lock's ID. If none exists, it creates and registers
	 * one with count 1; otherwise it increments the existing entry's count and returns the same
	 * object. Example: two operations on one lock in turn share one connection and leave the count
	 * at 2, and each later disconnect(smartLock) lowers it by one.
	 */
	static SmartLockConnection getConnectionInternal(final SmartLock smartLock) {
		synchronized (sConnectionPool) {
			final ConnectionEntry entry = sConnectionPool.get(smartLock.getSmartLockID());
			final SmartLockConnection connection;
			if (entry != null) {
				entry.ActiveCount.incrementAndGet();
				connection = entry.Connection;
			}
			else {
				// The new SmartLockConnection is only constructed here. Connecting happens
				// afterwards in connectInternal, outside the synchronized block, so other threads
				// using the pool are not held up while the radio connects.
				connection = new SmartLockConnection(smartLock);
				sConnectionPool.put(smartLock.getSmartLockID(), new ConnectionEntry(connection));
			}
			return connection;
		}
	}

	/**
	 * Overload for a caller-held connection. No pool reference is taken or released, so the caller
	 * owns the connection's lifetime and must disconnect it.
	 */
	static void doConnectInternal(final Context context, final SmartLockConnection connection, final long timeout, final int retryCount, final Progress progress) throws Exception {
		connectInternal(context, connection, timeout, retryCount, progress);
	}

	/**
	 * Runs up to retryCount guarded attempts and then one final unguarded attempt. Only
	 * SmartLockBadResponseException, the type thrown when service discovery reports failure, is
	 * caught and retried; any other exception type leaves at once. Example: retryCount 4 allows at
	 * most five attempts, and the fifth attempt's exception reaches the caller. With retryCount 0
	 * the loop is skipped and a single attempt is made.
	 */
	static void connectInternal(final Context context, final SmartLockConnection connection, final long timeout, final int retryCount, final Progress progress) throws Exception {
		for (int i = 0; i < retryCount; ++i) {
			try {
				connectAndDiscoverInternal(context, connection, timeout, progress);
				return;
			}
			catch (SmartLockBadResponseException ex) {
				// 割り込み状態を解除して再試行します
				Thread.interrupted();
			}
		}
		// The final attempt sits outside any try, so its failure propagates with its original type
		// and message.
		connectAndDiscoverInternal(context, connection, timeout, progress);
	}

	/**
	 * Does nothing when the connection already reports discovered services, so connecting an
	 * already-working pooled connection costs no radio traffic. Otherwise it reports Connection
	 * progress 0/2 before connecting, 1/2 after connecting and 2/2 after discovery.
	 */
	static void connectAndDiscoverInternal(final Context context, final SmartLockConnection connection, final long timeout, final Progress progress) throws Exception {
		if (!connection.isDiscovered()) {
			progress.report(Step.Connection, 0, 2);
			connection.connect(context, timeout);
			progress.report(Step.Connection, 1, 2);
			try {
				// A false from discoverServices, which is given 10000 ms, becomes
				// SmartLockBadResponseException(Failed). That is exactly the type that
				// connectInternal and reconnectInternal retry on.
				if (!connection.discoverServices(10000)) {
					throw new SmartLockBadResponseException(SmartLockError.Failed);
				}
				progress.report(Step.Connection, 2, 2);
			}
			catch (Exception ex) {
				// Any failure after the link is up, including the one thrown just above,
				// disconnects with a 10000 ms timeout before rethrowing, so the next retry starts
				// from a disconnected link. A failure inside connection.connect itself happens
				// before this try and is not followed by a disconnect here.
				connection.disconnect(10000);
				throw ex;
			}
		}
	}

	/**
	 * BLE 接続を遅れて切断します。
	 * 接続オブジェクトが同時に複数から参照されている場合、1 度切断するだけでは切断されません。
	 * @param smartLock 切断するスマートロック
	 */
	public static void disconnect(final SmartLock smartLock) {
		// Only lowers the count and defers the actual close. When the count reaches zero or below,
		// any pending closer is cancelled and a new one is posted 10000 ms ahead, so the timer
		// restarts from the most recent release. A lock that is not in the pool is ignored.
		synchronized (sConnectionPool) {
			final ConnectionEntry entry = sConnectionPool.get(smartLock.getSmartLockID());
			if (entry != null) {
				// Example: a count of 2 drops to 1 and nothing is scheduled; a count of 1 drops to
				// 0 and the closer is scheduled. A further call without a matching acquire would
				// take the count to -1, which the closer also treats as unused.
				if (entry.ActiveCount.decrementAndGet() <= 0) {
					sConnectionCloser.removeCallbacks(sUnusedConnectionCloser);
					sConnectionCloser.postDelayed(sUnusedConnectionCloser, 10000);
				}
			}
		}
	}

	/**
	 * BLE 接続を再確立します。
	 * 切断された接続を再び使用する場合に再接続を行います。
	 * 接続タイムアウト時間は 15 秒、再試行回数は 4 回に設定されます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 再接続を行う接続
	 * @throws BluetoothLEDeviceNotFoundException スマートロックが見つからない場合に投げられます。
	 * @throws BluetoothLENotSupportedException 必要な機能が不足している場合に投げられます。
	 * @throws BluetoothLEGattException GATT 接続に失敗した場合に投げられます。
	 * @throws SmartLockTimeoutException 応答がない場合に投げられます。
	 * @throws SmartLockNoResponseException スマートロックから応答がない場合に投げられます。
	 * @throws SmartLockCloudConnectException 認証用サーバへの接続に失敗した場合に投げられます。
	 * @throws SmartLockBadResponseException スマートロックからの応答が不正な場合に投げられます。
	 * @throws InterruptedException スレッドが中断された場合に投げられます。
	 */
	public static void reconnect(final Context context, final SmartLockConnection connection) throws Exception {
		// Blocking form of doReconnect with the defaults of 15000 ms and 4 retries. Unlike
		// connect, every attempt disconnects the link first, even when it currently works.
		doReconnect(context, connection).execute();
	}

	/**
	 * BLE 接続を再確立します。
	 * 切断された接続を再び使用する場合に再接続を行います。
	 * 接続タイムアウト時間は 15 秒、再試行回数は 4 回に設定されます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 再接続を行う接続
	 * @return 再接続を行うタスク
	 */
	public static SmartLockTask<Void> doReconnect(final Context context, final SmartLockConnection connection) {
		// Delegates with 15000 ms and retryCount 4, which allows at most five
		// disconnect-then-connect cycles.
		return doReconnect(context, connection, 15000, 4);
	}

	/**
	 * BLE 接続を非同期的に再確立します。
	 * 切断された接続を再び使用する場合に再接続を行います。
	 * タイムアウト時間と再試行回数は引数 timeout 及び retryCount に従って設定されます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 再接続を行う接続
	 * @param timeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param retryCount 再試行回数
	 * @return 再接続を行うタスク
	 */
	public static SmartLockTask<Void> doReconnect(final Context context, final SmartLockConnection connection, final long timeout, final int retryCount) {
		// Reconnecting does not touch the pool count. The connection keeps whatever references it
		// already had, and its pool entry is not changed.
		return new SmartLockTask<Void>(sExecutor) {
			@Override
			public Void doWork(final Progress progress) throws Exception {
				doReconnectInternal(context, connection, timeout, retryCount, progress);
				return null;
			}
		};
	}

	/**
	 * A thin wrapper kept alongside doConnectInternal. requestInternal calls it to recover after a
	 * request gets no response.
	 */
	static void doReconnectInternal(final Context context, final SmartLockConnection connection, final long timeout, final int retryCount, final Progress progress) throws Exception {
		reconnectInternal(context, connection, timeout, retryCount, progress);
	}

	/**
	 * Has the same retry shape as connectInternal: retryCount guarded attempts that catch only
	 * SmartLockBadResponseException and clear the thread's interrupt flag, then one final attempt
	 * whose exception propagates.
	 */
	static void reconnectInternal(final Context context, final SmartLockConnection connection, final long timeout, final int retryCount, final Progress progress) throws Exception {
		for (int i = 0; i < retryCount; ++i) {
			try {
				reconnectAndDiscoverInternal(context, connection, timeout, progress);
				return;
			}
			catch (SmartLockBadResponseException ex) {
				// 割り込み状態を解除して再試行します
				Thread.interrupted();
			}
		}
		// Last attempt, unguarded.
		reconnectAndDiscoverInternal(context, connection, timeout, progress);
	}

	/**
	 * Disconnects with a 10000 ms timeout before reconnecting. connectAndDiscoverInternal skips
	 * all work while isDiscovered() is true, so the reconnect only reaches the radio if that
	 * disconnect leaves the connection reporting undiscovered.
	 */
	static void reconnectAndDiscoverInternal(final Context context, final SmartLockConnection connection, final long timeout, final Progress progress) throws Exception {
		connection.disconnect(10000);
		connectAndDiscoverInternal(context, connection, timeout, progress);
	}

	/**
	 * Convenience overload used by most default-argument tasks. It supplies a 15000 ms connect
	 * timeout, 4 connect retries and 2 request retries, with the caller's request timeout.
	 */
	static <T> T doRequestInternal(final Context context, final SmartLock smartLock, final Request<T> request, final long requestTimeout, final Progress progress) throws Exception {
		return doRequestInternal(context, smartLock, request, 15000, 4, requestTimeout, 2, progress);
	}

	/**
	 * The same defaults for a caller-held connection. No pool reference is taken, and the
	 * connection stays open afterwards.
	 */
	static <T> T doRequestInternal(final Context context, final SmartLockConnection connection, final Request<T> request, final long requestTimeout, final Progress progress) throws Exception {
		return doRequestInternal(context, connection, request, 15000, 4, requestTimeout, 2, progress);
	}

	/**
	 * Full path for a SmartLock target. It takes a pool reference and connects, runs the request
	 * with its retries, and releases the reference in finally, whether the request succeeded,
	 * failed, or the connect threw. The release only schedules the delayed close, so back-to-back
	 * operations on one lock within ten seconds reuse the live link without reconnecting.
	 */
	static <T> T doRequestInternal(final Context context, final SmartLock smartLock, final Request<T> request, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount, final Progress progress) throws Exception {
		try {
			final SmartLockConnection connection = doConnectInternal(context, smartLock, connectTimeout, connectRetryCount, progress);
			return requestInternal(context, connection, request, connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
		}
		finally {
			// Balances the increment made by getConnectionInternal inside doConnectInternal. It
			// runs even when connecting failed, because the reference was taken before any connect
			// attempt.
			disconnect(smartLock);
		}
	}

	/**
	 * Variant for a caller-held connection. It first makes sure the link is up, which does nothing
	 * when already discovered, then runs the request. The caller remains responsible for
	 * disconnecting.
	 */
	static <T> T doRequestInternal(final Context context, final SmartLockConnection connection, final Request<T> request, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount, final Progress progress) throws Exception {
		doConnectInternal(context, connection, connectTimeout, connectRetryCount, progress);
		return requestInternal(context, connection, request, connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
	}

	/**
	 * Runs the request up to requestRetryCount times in a guarded loop and then once more
	 * unguarded, so the default of 2 allows at most three attempts. Only
	 * SmartLockNoResponseException is retried. Between attempts the connection is reconnected
	 * using the connect timeout and retry count, unless the interrupt flag was set;
	 * Thread.interrupted() then clears the flag and the next attempt runs without reconnecting.
	 * With requestRetryCount 0, exactly one attempt is made.
	 */
	static <T> T requestInternal(final Context context, final SmartLockConnection connection, final Request<T> request, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount, final Progress progress) throws Exception {
		for (int i = 0; i < requestRetryCount; ++i) {
			try {
				return request.request(connection, requestTimeout, progress);
			}
			catch (SmartLockNoResponseException ex) {
				if (!Thread.interrupted()) {
					// A reconnect failure is not caught here. It ends the whole request with the
					// reconnect's own exception, and the remaining request attempts are skipped.
					doReconnectInternal(context, connection, connectTimeout, connectRetryCount, progress);
				}
			}
		}
		// Final attempt. Its exception, of any type, reaches the caller unchanged.
		return request.request(connection, requestTimeout, progress);
	}

	/**
	 * モデル名を読み出します。
	 * 接続タイムアウト時間は 15 秒、接続の再試行回数は 4 回、要求タイムアウト時間は 5 秒、要求の再試行回数は 2 回に設定されます。
	 * @return モデル名
	 * @throws BluetoothLEDeviceNotFoundException スマートロックが見つからない場合に投げられます。
	 * @throws BluetoothLENotSupportedException 必要な機能が不足している場合に投げられます。
	 * @throws BluetoothLEGattException GATT 接続に失敗した場合に投げられます。
	 * @throws SmartLockTimeoutException 応答がない場合に投げられます。
	 * @throws SmartLockNoResponseException スマートロックから応答がない場合に投げられます。
	 * @throws SmartLockCloudConnectException 認証用サーバへの接続に失敗した場合に投げられます。
	 * @throws SmartLockBadResponseException スマートロックからの応答が不正な場合に投げられます。
	 * @throws InterruptedException スレッドが中断された場合に投げられます。
	 */
	public static String readModelNumber(final Context context, final SmartLock smartLock) throws Exception {
		// Blocking wrapper over doReadModelNumber. The lock's pool reference is taken and released
		// inside the task.
		return doReadModelNumber(context, smartLock).execute();
	}

	/**
	 * モデル名を非同期的に読み出します。
	 * 接続タイムアウト時間は 15 秒、接続の再試行回数は 4 回、要求タイムアウト時間は 5 秒、要求の再試行回数は 2 回に設定されます。
	 * @return モデル名を読み出すタスク
	 */
	public static SmartLockTask<String> doReadModelNumber(final Context context, final SmartLock smartLock) {
		// Uses a fixed 5000 ms request timeout with the five-argument defaults: up to five connect
		// attempts and up to three read attempts.
		return new SmartLockTask<String>(sExecutor) {
			@Override
			public String doWork(final Progress progress) throws Exception {
				return doRequestInternal(context, smartLock, createReadModelNumberRequest(), 5000, progress);
			}
		};
	}

	/**
	 * モデル名を非同期的に読み出します。
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock 接続先スマートロック
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return モデル名を読み出すタスク
	 */
	public static SmartLockTask<String> doReadModelNumber(final Context context, final SmartLock smartLock, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		// The caller's timeouts and retry counts are passed unchanged to the eight-argument
		// doRequestInternal.
		return new SmartLockTask<String>(sExecutor) {
			@Override
			public String doWork(final Progress progress) throws Exception {
				return doRequestInternal(context, smartLock, createReadModelNumberRequest(), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
			}
		};
	}

	/**
	 * モデル名を読み出します。
	 * 要求タイムアウト時間は 5 秒、要求の再試行回数は 2 回に設定されます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @return モデル名
	 * @throws BluetoothLEDeviceNotFoundException スマートロックが見つからない場合に投げられます。
	 * @throws BluetoothLENotSupportedException 必要な機能が不足している場合に投げられます。
	 * @throws BluetoothLEGattException GATT 接続に失敗した場合に投げられます。
	 * @throws SmartLockTimeoutException 応答がない場合に投げられます。
	 * @throws SmartLockNoResponseException スマートロックから応答がない場合に投げられます。
	 * @throws SmartLockCloudConnectException 認証用サーバへの接続に失敗した場合に投げられます。
	 * @throws SmartLockBadResponseException スマートロックからの応答が不正な場合に投げられます。
	 * @throws InterruptedException スレッドが中断された場合に投げられます。
	 */
	public static String readModelNumber(final Context context, final SmartLockConnection connection) throws Exception {
		// Variant for a caller-held connection, with no pool bookkeeping. The connection is
		// connected if needed and left open.
		return doReadModelNumber(context, connection).execute();
	}

	/**
	 * モデル名を非同期的に読み出します。
	 * 要求タイムアウト時間は 5 秒、要求の再試行回数は 2 回に設定されます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @return モデル名を読み出すタスク
	 */
	public static SmartLockTask<String> doReadModelNumber(final Context context, final SmartLockConnection connection) {
		// Waits 5000 ms per read with the default retries. The caller keeps ownership of the
		// connection.
		return new SmartLockTask<String>(sExecutor) {
			@Override
			public String doWork(final Progress progress) throws Exception {
				return doRequestInternal(context, connection, createReadModelNumberRequest(), 5000, progress);
			}
		};
	}

	/**
	 * モデル名を非同期的に読み出します。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return モデル名を読み出すタスク
	 */
	public static SmartLockTask<String> doReadModelNumber(final Context context, final SmartLockConnection connection, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		// Fully parameterised variant for a caller-held connection.
		return new SmartLockTask<String>(sExecutor) {
			@Override
			public String doWork(final Progress progress) throws Exception {
				return doRequestInternal(context, connection, createReadModelNumberRequest(), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
			}
		};
	}

	/**
	 * Wraps the read in a Request so that requestInternal can repeat it after a reconnect. The
	 * Request holds no state between attempts.
	 */
	static Request<String> createReadModelNumberRequest() {
		return new Request<String>() {
			@Override
			public String request(final SmartLockConnection connection, final long requestTimeout, final Progress progress) throws Exception {
				return readModelNumberInternal(connection, requestTimeout, progress);
			}
		};
	}

	/**
	 * Reports ReadModelNumber 0/1 before the read and 1/1 after it. A null from the connection
	 * becomes SmartLockNoResponseException, the one exception that requestInternal retries with a
	 * reconnect.
	 */
	static String readModelNumberInternal(final SmartLockConnection connection, final long requestTimeout, final Progress progress) throws Exception {
		progress.report(Step.ReadModelNumber, 0, 1);
		final String modelNumber = connection.readModelNumber(requestTimeout);
		if (modelNumber == null) {
			throw new SmartLockNoResponseException();
		}
		progress.report(Step.ReadModelNumber, 1, 1);
		return modelNumber;
	}

	/**
	 * ファームウェアバージョンを読み出します。
	 * 接続タイムアウト時間は 15 秒、接続の再試行回数は 4 回、要求タイムアウト時間は 5 秒、要求の再試行回数は 2 回に設定されます。
	 * @return ファームウェアバージョン
	 * @throws BluetoothLEDeviceNotFoundException スマートロックが見つからない場合に投げられます。
	 * @throws BluetoothLENotSupportedException 必要な機能が不足している場合に投げられます。
	 * @throws BluetoothLEGattException GATT 接続に失敗した場合に投げられます。
	 * @throws SmartLockTimeoutException 応答がない場合に投げられます。
	 * @throws SmartLockNoResponseException スマートロックから応答がない場合に投げられます。
	 * @throws SmartLockCloudConnectException 認証用サーバへの接続に失敗した場合に投げられます。
	 * @throws SmartLockBadResponseException スマートロックからの応答が不正な場合に投げられます。
	 * @throws InterruptedException スレッドが中断された場合に投げられます。
	 */
	public static String readFirmwareRevision(final Context context, final SmartLock smartLock) throws Exception {
		// Blocking wrapper. The pool reference is acquired and released inside the task built by
		// doReadFirmwareRevision.
		return doReadFirmwareRevision(context, smartLock).execute();
	}

	/**
	 * ファームウェアバージョンを非同期的に読み出します。
	 * 接続タイムアウト時間は 15 秒、接続の再試行回数は 4 回、要求タイムアウト時間は 5 秒、要求の再試行回数は 2 回に設定されます。
	 * @return ファームウェアバージョンを読み出すタスク
	 */
	public static SmartLockTask<String> doReadFirmwareRevision(final Context context, final SmartLock smartLock) {
		// Uses 5000 ms per read with the default connect and request retries. The connection is
		// released into the pool when the task finishes.
		return new SmartLockTask<String>(sExecutor) {
			@Override
			public String doWork(final Progress progress) throws Exception {
				return doRequestInternal(context, smartLock, createReadFirmwareRevisionRequest(), 5000, progress);
			}
		};
	}

	/**
	 * ファームウェアバージョンを非同期的に読み出します。
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock 接続先スマートロック
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return ファームウェアバージョンを読み出すタスク
	 */
	public static SmartLockTask<String> doReadFirmwareRevision(final Context context, final SmartLock smartLock, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		// The caller-chosen connect and request settings go straight into doRequestInternal.
		return new SmartLockTask<String>(sExecutor) {
			@Override
			public String doWork(final Progress progress) throws Exception {
				return doRequestInternal(context, smartLock, createReadFirmwareRevisionRequest(), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
			}
		};
	}

	/**
	 * ファームウェアバージョンを読み出します。
	 * 要求タイムアウト時間は 5 秒、要求の再試行回数は 2 回に設定されます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @return ファームウェアバージョン
	 * @throws BluetoothLEDeviceNotFoundException スマートロックが見つからない場合に投げられます。
	 * @throws BluetoothLENotSupportedException 必要な機能が不足している場合に投げられます。
	 * @throws BluetoothLEGattException GATT 接続に失敗した場合に投げられます。
	 * @throws SmartLockTimeoutException 応答がない場合に投げられます。
	 * @throws SmartLockNoResponseException スマートロックから応答がない場合に投げられます。
	 * @throws SmartLockCloudConnectException 認証用サーバへの接続に失敗した場合に投げられます。
	 * @throws SmartLockBadResponseException スマートロックからの応答が不正な場合に投げられます。
	 * @throws InterruptedException スレッドが中断された場合に投げられます。
	 */
	public static String readFirmwareRevision(final Context context, final SmartLockConnection connection) throws Exception {
		// Connection variant: no pool reference is taken, and the link is reconnected only if it
		// is not discovered.
		return doReadFirmwareRevision(context, connection).execute();
	}

	/**
	 * ファームウェアバージョンを非同期的に読み出します。
	 * 要求タイムアウト時間は 5 秒、要求の再試行回数は 2 回に設定されます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @return ファームウェアバージョンを読み出すタスク
	 */
	public static SmartLockTask<String> doReadFirmwareRevision(final Context context, final SmartLockConnection connection) {
		// Default timeouts for a caller-held connection, which stays open afterwards.
		return new SmartLockTask<String>(sExecutor) {
			@Override
			public String doWork(final Progress progress) throws Exception {
				return doRequestInternal(context, connection, createReadFirmwareRevisionRequest(), 5000, progress);
			}
		};
	}

	/**
	 * ファームウェアバージョンを非同期的に読み出します。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return ファームウェアバージョンを読み出すタスク
	 */
	public static SmartLockTask<String> doReadFirmwareRevision(final Context context, final SmartLockConnection connection, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		// Fully parameterised connection variant of the firmware revision read.
		return new SmartLockTask<String>(sExecutor) {
			@Override
			public String doWork(final Progress progress) throws Exception {
				return doRequestInternal(context, connection, createReadFirmwareRevisionRequest(), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
			}
		};
	}

	/**
	 * Stateless Request for the firmware revision read. Each retry calls
	 * readFirmwareRevisionInternal anew.
	 */
	static Request<String> createReadFirmwareRevisionRequest() {
		return new Request<String>() {
			@Override
			public String request(final SmartLockConnection connection, final long requestTimeout, final Progress progress) throws Exception {
				return readFirmwareRevisionInternal(connection, requestTimeout, progress);
			}
		};
	}

	/**
	 * Same shape as the model number read. A null from the connection maps to
	 * SmartLockNoResponseException so that the generic retry applies, and progress moves from 0/1
	 * to 1/1 only on success.
	 */
	static String readFirmwareRevisionInternal(final SmartLockConnection connection, final long requestTimeout, final Progress progress) throws Exception {
		progress.report(Step.ReadFirmwareRevision, 0, 1);
		final String firmwareRevision = connection.readFirmwareRevision(requestTimeout);
		if (firmwareRevision == null) {
			throw new SmartLockNoResponseException();
		}
		progress.report(Step.ReadFirmwareRevision, 1, 1);
		return firmwareRevision;
	}

	/**
	 * オーナーの公開鍵を登録し EKeySecret を生成します。
	 * 要求タイムアウト時間は 10 秒に設定されます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 未登録のスマートロックへの接続
	 * @param registerDeviceID 登録する公開鍵の端末 ID
	 * @param keyCode Key Code
	 * @param rsaPublicKey 登録する RSA 公開鍵
	 * @param rsaPrivateKey クライアント認証で使用する RSA 秘密鍵
	 * @param mqPublicKey 登録する MQ 公開鍵
	 * @param mqPrivateKey クライアント認証で使用する MQ 秘密鍵
	 * @param oaepPublicKey 登録する OAEP 専用 RSA 公開鍵
	 * @return EKeySecret
	 * @throws BluetoothLEDeviceNotFoundException スマートロックが見つからない場合に投げられます。
	 * @throws BluetoothLENotSupportedException 必要な機能が不足している場合に投げられます。
	 * @throws BluetoothLEGattException GATT 接続に失敗した場合に投げられます。
	 * @throws SmartLockTimeoutException 応答がない場合に投げられます。
	 * @throws SmartLockNoResponseException スマートロックから応答がない場合に投げられます。
	 * @throws SmartLockCloudConnectException 認証用サーバへの接続に失敗した場合に投げられます。
	 * @throws SmartLockBadResponseException スマートロックからの応答が不正な場合に投げられます。
	 * @throws InterruptedException スレッドが中断された場合に投げられます。
	 */
	public static EKeySecret registerPublicKey(final Context context, final SmartLockConnection connection, final UUID registerDeviceID, final byte[] keyCode,
			final RSAPublicKey rsaPublicKey, final PrivateKey rsaPrivateKey, final MQPublicKey mqPublicKey, final MQPrivateKey mqPrivateKey, final RSAPublicKey oaepPublicKey) throws Exception {
		// Registers without removing an older owner. oldOwnerDeviceID reaches
		// registerPublicKeyInternal as null, which selects the shorter 52-byte first frame.
		return doRegisterPublicKey(context, connection, registerDeviceID, keyCode, rsaPublicKey, rsaPrivateKey, mqPublicKey, mqPrivateKey, oaepPublicKey).execute();
	}

	/**
	 * オーナーの公開鍵を登録し EKeySecret を生成します。
	 * 要求タイムアウト時間は 10 秒に設定されます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 未登録のスマートロックへの接続
	 * @param registerDeviceID 登録する公開鍵の端末 ID
	 * @param keyCode Key Code
	 * @param oldOwnerDeviceID 同時に削除するオーナーの端末 ID
	 * @param rsaPublicKey 登録する RSA 公開鍵
	 * @param rsaPrivateKey クライアント認証で使用する RSA 秘密鍵
	 * @param mqPublicKey 登録する MQ 公開鍵
	 * @param mqPrivateKey クライアント認証で使用する MQ 秘密鍵
	 * @param oaepPublicKey 登録する OAEP 専用 RSA 公開鍵
	 * @return EKeySecret
	 * @throws BluetoothLEDeviceNotFoundException スマートロックが見つからない場合に投げられます。
	 * @throws BluetoothLENotSupportedException 必要な機能が不足している場合に投げられます。
	 * @throws BluetoothLEGattException GATT 接続に失敗した場合に投げられます。
	 * @throws SmartLockTimeoutException 応答がない場合に投げられます。
	 * @throws SmartLockNoResponseException スマートロックから応答がない場合に投げられます。
	 * @throws SmartLockCloudConnectException 認証用サーバへの接続に失敗した場合に投げられます。
	 * @throws SmartLockBadResponseException スマートロックからの応答が不正な場合に投げられます。
	 * @throws InterruptedException スレッドが中断された場合に投げられます。
	 */
	public static EKeySecret registerPublicKey(final Context context, final SmartLockConnection connection, final UUID registerDeviceID, final byte[] keyCode, final UUID oldOwnerDeviceID,
			final RSAPublicKey rsaPublicKey, final PrivateKey rsaPrivateKey, final MQPublicKey mqPublicKey, final MQPrivateKey mqPrivateKey, final RSAPublicKey oaepPublicKey) throws Exception {
		// A non-null oldOwnerDeviceID makes the first frame also carry that ID, 68 bytes instead
		// of 52.
		return doRegisterPublicKey(context, connection, registerDeviceID, keyCode, oldOwnerDeviceID, rsaPublicKey, rsaPrivateKey, mqPublicKey, mqPrivateKey, oaepPublicKey).execute();
	}

	/**
	 * オーナーの公開鍵を非同期的に登録し EKeySecret を生成します。
	 * 要求タイムアウト時間は 10 秒、接続の再試行回数は 4 回、要求の再試行回数は 2 回に設定されます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 未登録のスマートロックへの接続
	 * @param registerDeviceID 登録する公開鍵の端末 ID
	 * @param keyCode Key Code
	 * @param rsaPublicKey 登録する RSA 公開鍵
	 * @param rsaPrivateKey クライアント認証で使用する RSA 秘密鍵
	 * @param mqPublicKey 登録する MQ 公開鍵
	 * @param mqPrivateKey クライアント認証で使用する MQ 秘密鍵
	 * @param oaepPublicKey 登録する OAEP 専用 RSA 公開鍵
	 * @return 公開鍵を登録し EKeySecret を生成するタスク
	 */
	public static SmartLockTask<EKeySecret> doRegisterPublicKey(final Context context, final SmartLockConnection connection, final UUID registerDeviceID, final byte[] keyCode,
			final RSAPublicKey rsaPublicKey, final PrivateKey rsaPrivateKey, final MQPublicKey mqPublicKey, final MQPrivateKey mqPrivateKey, final RSAPublicKey oaepPublicKey) {
		// The 10000 ms request timeout is used by registerPublicKeyInternal only for the last
		// reply. Every earlier reply in the exchange waits a fixed 5000 ms, and connection setup
		// uses the 15000 ms / 4-retry defaults.
		return new SmartLockTask<EKeySecret>(sExecutor) {
			@Override
			public EKeySecret doWork(final Progress progress) throws Exception {
				return doRequestInternal(context, connection, createRegisterPublicKeyRequest(registerDeviceID, keyCode, null, rsaPublicKey, rsaPrivateKey, mqPublicKey, mqPrivateKey, oaepPublicKey), 10000, progress);
			}
		};
	}

	/**
	 * オーナーの公開鍵を非同期的に登録し EKeySecret を生成します。
	 * 要求タイムアウト時間は 10 秒、接続の再試行回数は 4 回、要求の再試行回数は 2 回に設定されます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 未登録のスマートロックへの接続
	 * @param registerDeviceID 登録する公開鍵の端末 ID
	 * @param keyCode Key Code
	 * @param oldOwnerDeviceID 同時に削除するオーナーの端末 ID
	 * @param rsaPublicKey 登録する RSA 公開鍵
	 * @param rsaPrivateKey クライアント認証で使用する RSA 秘密鍵
	 * @param mqPublicKey 登録する MQ 公開鍵
	 * @param mqPrivateKey クライアント認証で使用する MQ 秘密鍵
	 * @param oaepPublicKey 登録する OAEP 専用 RSA 公開鍵
	 * @return 公開鍵を登録し EKeySecret を生成するタスク
	 */
	public static SmartLockTask<EKeySecret> doRegisterPublicKey(final Context context, final SmartLockConnection connection, final UUID registerDeviceID, final byte[] keyCode, final UUID oldOwnerDeviceID,
			final RSAPublicKey rsaPublicKey, final PrivateKey rsaPrivateKey, final MQPublicKey mqPublicKey, final MQPrivateKey mqPrivateKey, final RSAPublicKey oaepPublicKey) {
		// Same defaults as the overload without an old owner. The old owner's ID is appended to
		// the first frame.
		return new SmartLockTask<EKeySecret>(sExecutor) {
			@Override
			public EKeySecret doWork(final Progress progress) throws Exception {
				return doRequestInternal(context, connection, createRegisterPublicKeyRequest(registerDeviceID, keyCode, oldOwnerDeviceID, rsaPublicKey, rsaPrivateKey, mqPublicKey, mqPrivateKey, oaepPublicKey), 10000, progress);
			}
		};
	}

	/**
	 * オーナーの公開鍵を非同期的に登録し EKeySecret を生成します。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 未登録のスマートロックへの接続
	 * @param registerDeviceID 登録する公開鍵の端末 ID
	 * @param keyCode Key Code
	 * @param rsaPublicKey 登録する RSA 公開鍵
	 * @param rsaPrivateKey クライアント認証で使用する RSA 秘密鍵
	 * @param mqPublicKey 登録する MQ 公開鍵
	 * @param mqPrivateKey クライアント認証で使用する MQ 秘密鍵
	 * @param oaepPublicKey 登録する OAEP 専用 RSA 公開鍵
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return 公開鍵を登録し EKeySecret を生成するタスク
	 */
	public static SmartLockTask<EKeySecret> doRegisterPublicKey(final Context context, final SmartLockConnection connection, final UUID registerDeviceID, final byte[] keyCode,
			final RSAPublicKey rsaPublicKey, final PrivateKey rsaPrivateKey, final MQPublicKey mqPublicKey, final MQPrivateKey mqPrivateKey, final RSAPublicKey oaepPublicKey,
			final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		// Parameterised variant with no owner to remove. requestRetryCount limits how many times
		// the whole exchange may restart after a missing reply.
		return new SmartLockTask<EKeySecret>(sExecutor) {
			@Override
			public EKeySecret doWork(final Progress progress) throws Exception {
				return doRequestInternal(context, connection, createRegisterPublicKeyRequest(registerDeviceID, keyCode, null, rsaPublicKey, rsaPrivateKey, mqPublicKey, mqPrivateKey, oaepPublicKey),
						connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
			}
		};
	}

	/**
	 * オーナーの公開鍵を非同期的に登録し EKeySecret を生成します。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 未登録のスマートロックへの接続
	 * @param registerDeviceID 登録する公開鍵の端末 ID
	 * @param keyCode Key Code
	 * @param oldOwnerDeviceID 同時に削除するオーナーの端末 ID
	 * @param rsaPublicKey 登録する RSA 公開鍵
	 * @param rsaPrivateKey クライアント認証で使用する RSA 秘密鍵
	 * @param mqPublicKey 登録する MQ 公開鍵
	 * @param mqPrivateKey クライアント認証で使用する MQ 秘密鍵
	 * @param oaepPublicKey 登録する OAEP 専用 RSA 公開鍵
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return 公開鍵を登録し EKeySecret を生成するタスク
	 */
	public static SmartLockTask<EKeySecret> doRegisterPublicKey(final Context context, final SmartLockConnection connection, final UUID registerDeviceID, final byte[] keyCode, final UUID oldOwnerDeviceID,
			final RSAPublicKey rsaPublicKey, final PrivateKey rsaPrivateKey, final MQPublicKey mqPublicKey, final MQPrivateKey mqPrivateKey, final RSAPublicKey oaepPublicKey,
			final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		// Parameterised variant that also removes oldOwnerDeviceID in the same exchange.
		return new SmartLockTask<EKeySecret>(sExecutor) {
			@Override
			public EKeySecret doWork(final Progress progress) throws Exception {
				return doRequestInternal(context, connection, createRegisterPublicKeyRequest(registerDeviceID, keyCode, oldOwnerDeviceID, rsaPublicKey, rsaPrivateKey, mqPublicKey, mqPrivateKey, oaepPublicKey),
						connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
			}
		};
	}

	/**
	 * The Request captures only the inputs. k0, k1 and every nonce are generated inside
	 * registerPublicKeyInternal, so a retry after SmartLockNoResponseException starts the whole
	 * exchange again from the first frame with fresh random values.
	 */
	static Request<EKeySecret> createRegisterPublicKeyRequest(final UUID registerDeviceID, final byte[] keyCode, final UUID oldOwnerDeviceID,
			final RSAPublicKey rsaPublicKey, final PrivateKey rsaPrivateKey, final MQPublicKey mqPublicKey, final MQPrivateKey mqPrivateKey, final RSAPublicKey oaepPublicKey) {
		return new Request<EKeySecret>() {
			@Override
			public EKeySecret request(final SmartLockConnection connection, final long requestTimeout, final Progress progress) throws Exception {
				return registerPublicKeyInternal(connection, registerDeviceID, keyCode, oldOwnerDeviceID, rsaPublicKey, rsaPrivateKey, mqPublicKey, mqPrivateKey, oaepPublicKey, requestTimeout, progress);
			}
		};
	}

	/**
	 * Four-round registration exchange. Round one sends the device ID and two fresh 16-byte keys
	 * encrypted under keyCode. Round two proves both sides hold those keys by HMAC tags over
	 * exchanged nonces, in both directions. Round three sends the RSA modulus and the MQ public
	 * key under an HMAC, and round four sends an RSA signature over fresh nonces. On success both
	 * keys are wrapped for oaepPublicKey. RegisterPublicKey progress advances by one per completed
	 * round, 0 through 4.
	 */
	static EKeySecret registerPublicKeyInternal(final SmartLockConnection connection, final UUID registerDeviceID, final byte[] keyCode, final UUID oldOwnerDeviceID,
			final RSAPublicKey rsaPublicKey, final PrivateKey rsaPrivateKey, final MQPublicKey mqPublicKey, final MQPrivateKey mqPrivateKey, final RSAPublicKey oaepPublicKey, final long requestTimeout, final Progress progress) throws Exception {
		// (1) Send Certificate (client2slock)start
		progress.report(Step.RegisterPublicKey, 0, 4);
		// Both IDs are sent and MACed as byte arrays, laid out as 16 bytes each per the index
		// comments in the frames below.
		final byte[] smartLockID = SmartLockLibrary.UUIDToByteArray(connection.getSmartLockID());
		final byte[] deviceID = SmartLockLibrary.UUIDToByteArray(registerDeviceID);
		// k0 later serves as the HMAC key for the encryption-nonce tags and as the AES key inside
		// the returned EKeySecret. k1 serves as the HMAC key for the other tags and the public-key
		// MAC, and is also placed in the EKeySecret.
		final byte[] k0 = MQLibrary.generateRandom(16);
		final byte[] k1 = MQLibrary.generateRandom(16);
		// ECB without padding, applied to exactly one 16-byte block each, so c0 and c1 are 16
		// bytes. keyCode must be a valid AES key length of 16, 24 or 32 bytes, or init throws
		// InvalidKeyException.
		final Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyCode, "AES"));
		// doFinal returns the cipher to its initialised state, so the second call encrypts k1
		// under the same key, independently of k0.
		final byte[] c0 = aes.doFinal(k0);
		final byte[] c1 = aes.doFinal(k1);
		// There are two frame shapes. The length field counts the two type bytes and the payload
		// but not itself: 16 + 2 + 16 + 16 = 50, giving a 52-byte frame in a 64-byte buffer.
		if (oldOwnerDeviceID == null) {
			final ByteBuffer requestBuffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
			requestBuffer.putShort((short)(deviceID.length + 2 + c0.length + c1.length));
			requestBuffer.put((byte)0x1); // index 2
			requestBuffer.put((byte)0x0); // index 3
			requestBuffer.put(deviceID); // index 4-19
			requestBuffer.put(c0); // index 20-35
			requestBuffer.put(c1); // index 36-51
			// flip() sets the limit to the bytes actually written, so writeCommand sends 52 bytes
			// rather than the whole allocation.
			requestBuffer.flip();
			if (!connection.writeCommand(requestBuffer, 5000)) {
				throw new SmartLockNoResponseException();
			}
		}
		else {
			final byte[] oldDeviceID = SmartLockLibrary.UUIDToByteArray(oldOwnerDeviceID);
			final ByteBuffer requestBuffer = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
			// With the old owner's ID appended, the length becomes 66 and the frame 68 bytes,
			// which is why this branch allocates 128.
			requestBuffer.putShort((short)(deviceID.length + 2 + c0.length + c1.length + oldDeviceID.length));
			requestBuffer.put((byte)0x1); // index 2
			requestBuffer.put((byte)0x0); // index 3
			requestBuffer.put(deviceID); // index 4-19
			requestBuffer.put(c0); // index 20-35
			requestBuffer.put(c1); // index 36-51
			requestBuffer.put(oldDeviceID); // index 52-67
			requestBuffer.flip();
			if (!connection.writeCommand(requestBuffer, 5000)) {
				throw new SmartLockNoResponseException();
			}
		}
		// Every reply in this exchange is checked the same way. A null or empty reply means no
		// answer and throws SmartLockNoResponseException, which requestInternal retries. A
		// non-zero first byte is an error reported by the lock, mapped through
		// SmartLockError.valueOf.
		final ByteBuffer requestTransferResult = connection.readResponse(5000);
		if (requestTransferResult == null || !requestTransferResult.hasRemaining()) {
			throw new SmartLockNoResponseException();
		}
		final byte requestTransferResultType = requestTransferResult.get();
		if (requestTransferResultType != 0) {
			throw new SmartLockBadResponseException(SmartLockError.valueOf(requestTransferResultType));
		}
		// (2) Slock2client start
		if (!requestTransferResult.hasRemaining()) {
			throw new SmartLockBadResponseException(SmartLockError.Failed);
		}
		// Only security mode 0 is accepted. The byte is also copied into byte 3 of the auth
		// header, so both sides MAC the same value.
		final byte securityMode = requestTransferResult.get();
		if (securityMode != 0) {
			throw new SmartLockBadResponseException(SmartLockError.Failed);
		}
		// Exactly 32 bytes are consumed here: two 16-byte lock nonces, one for each HMAC key. Any
		// further trailing bytes are ignored.
		if (requestTransferResult.remaining() < 32) {
			throw new SmartLockBadResponseException(SmartLockError.Failed);
		}
		final byte[] nonceEncKey_Lock = new byte[16];
		requestTransferResult.get(nonceEncKey_Lock);
		final byte[] nonceHmacKey_Lock = new byte[16];
		requestTransferResult.get(nonceHmacKey_Lock);
		progress.report(Step.RegisterPublicKey, 1, 4);
		// (3) Send Certificate (client2slock)
		final ByteBuffer authHeaderBuffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		// The header buffer was allocated with 8 bytes, but only 4 are written. After flip,
		// authHeader is those 4 bytes, {1, 1, 0, securityMode}, and it prefixes every MAC and the
		// signature in this exchange.
		authHeaderBuffer.put((byte)0x1);
		authHeaderBuffer.put((byte)0x1);
		authHeaderBuffer.put((byte)0x0);
		authHeaderBuffer.put(securityMode);
		authHeaderBuffer.flip();
		final byte[] authHeader = new byte[authHeaderBuffer.remaining()];
		authHeaderBuffer.get(authHeader);
		// Client-side nonces, one per key. Each is paired with the matching lock nonce from the
		// previous reply.
		final byte[] nonceEncKey_Key = MQLibrary.generateRandom(16);
		final byte[] nonceHmacKey_Key = MQLibrary.generateRandom(16);
		// Tag under k0: HMAC-SHA256 over the header, a 0x00 byte, the client nonce, the lock
		// nonce, the lock ID and the device ID. The lock's tags checked later put the lock nonce
		// first and the device ID before the lock ID, so the two directions produce different
		// tags.
		final SecretKey encKeyForHmac = new SecretKeySpec(k0, "HmacSHA256");
		Mac hmacForKey = Mac.getInstance("HmacSHA256");
		hmacForKey.init(encKeyForHmac);
		hmacForKey.update(authHeader);
		hmacForKey.update((byte)0x0);
		hmacForKey.update(nonceEncKey_Key);
		hmacForKey.update(nonceEncKey_Lock);
		hmacForKey.update(smartLockID);
		hmacForKey.update(deviceID);
		final byte[] hmacTagEncKey_Key = hmacForKey.doFinal();
		final SecretKey hmacKey = new SecretKeySpec(k1, "HmacSHA256");
		// init with a new key resets the Mac, discarding any state left from the first tag, before
		// the k1 tag is computed over the HMAC-key nonces.
		hmacForKey.init(hmacKey);
		hmacForKey.update(authHeader);
		hmacForKey.update((byte)0x0);
		hmacForKey.update(nonceHmacKey_Key);
		hmacForKey.update(nonceHmacKey_Lock);
		hmacForKey.update(smartLockID);
		hmacForKey.update(deviceID);
		final byte[] hmacTagHmacKey_Key = hmacForKey.doFinal();
		final ByteBuffer nonceBuffer = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
		// Length is 2 + 16 + 16 + 32 + 32 = 98, giving a 100-byte frame. Each SHA-256 tag is 32
		// bytes.
		nonceBuffer.putShort((short)(2 + nonceEncKey_Key.length + nonceHmacKey_Key.length + hmacTagEncKey_Key.length + hmacTagHmacKey_Key.length));
		nonceBuffer.put((byte)0x1); // index 2
		nonceBuffer.put((byte)0x1); // index 3
		nonceBuffer.put(nonceEncKey_Key); // index 4-19
		nonceBuffer.put(nonceHmacKey_Key); // index 20-35
		nonceBuffer.put(hmacTagEncKey_Key); // index 36-67
		nonceBuffer.put(hmacTagHmacKey_Key); // index 68-99
		nonceBuffer.flip();
		if (!connection.writeCommand(nonceBuffer, 5000)) {
			throw new SmartLockNoResponseException();
		}
		// (4) Slock2client
		final ByteBuffer nonceTransferResult = connection.readResponse(5000);
		if (nonceTransferResult == null || !nonceTransferResult.hasRemaining()) {
			throw new SmartLockNoResponseException();
		}
		final byte nonceTransferResultType = nonceTransferResult.get();
		if (nonceTransferResultType != 0) {
			throw new SmartLockBadResponseException(SmartLockError.valueOf(nonceTransferResultType));
		}
		// (5) Verify
		if (nonceTransferResult.remaining() < 64) {
			throw new SmartLockBadResponseException(SmartLockError.Failed);
		}
		// The lock answers with two 32-byte tags, the encryption-key tag first. At least 64 bytes
		// were required after the status byte.
		final byte[] hmacTagEncKey_Lock_Received = new byte[32];
		nonceTransferResult.get(hmacTagEncKey_Lock_Received);
		final byte[] hmacTagHmacKey_Lock_Received = new byte[32];
		nonceTransferResult.get(hmacTagHmacKey_Lock_Received);
		progress.report(Step.RegisterPublicKey, 2, 4);
		// Recomputes the tag expected from the lock, with the nonces reversed (lock nonce, then
		// client nonce) and the device ID before the lock ID. A mismatch stops registration with
		// Failed before any public key is sent.
		final Mac hmacForLock = Mac.getInstance("HmacSHA256");
		hmacForLock.init(encKeyForHmac);
		hmacForLock.update(authHeader);
		hmacForLock.update((byte)0x0);
		hmacForLock.update(nonceEncKey_Lock);
		hmacForLock.update(nonceEncKey_Key);
		hmacForLock.update(deviceID);
		hmacForLock.update(smartLockID);
		final byte[] hmacTagEncKey_Lock = hmacForLock.doFinal();
		if (!Arrays.equals(hmacTagEncKey_Lock_Received, hmacTagEncKey_Lock)) {
			throw new SmartLockBadResponseException(SmartLockError.Failed);
		}
		// Same check for the k1 tag, reusing the Mac after re-initialising it with hmacKey.
		hmacForLock.init(hmacKey);
		hmacForLock.update(authHeader);
		hmacForLock.update((byte)0x0);
		hmacForLock.update(nonceHmacKey_Lock);
		hmacForLock.update(nonceHmacKey_Key);
		hmacForLock.update(deviceID);
		hmacForLock.update(smartLockID);
		final byte[] hmacTagHmacKey_Lock = hmacForLock.doFinal();
		if (!Arrays.equals(hmacTagHmacKey_Lock_Received, hmacTagHmacKey_Lock)) {
			throw new SmartLockBadResponseException(SmartLockError.Failed);
		}
		// (6) Send PKID
		final byte[] noncePKID_Key = MQLibrary.generateRandom(32);
		// BigInteger.toByteArray gives the two's-complement form, so a 2048-bit modulus with its
		// top bit set yields 257 bytes: a leading zero followed by 256. The lock receives and MACs
		// exactly these bytes. The 32-byte noncePKID_Key above is fresh per attempt and is used in
		// the signature round.
		final byte[] modulus = rsaPublicKey.getModulus().toByteArray();
		final byte[] mqPublicKeyBytes = mqPublicKey.getEncoded();
		final ByteBuffer prefixBuffer = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
		prefixBuffer.put(authHeader); // index 0-3
		prefixBuffer.put((byte)0x2); // index 4
		prefixBuffer.put(noncePKID_Key); // index 5-36
		prefixBuffer.put(new byte[32]); // index 37-68
		prefixBuffer.put(smartLockID); // index 69-84
		prefixBuffer.put(deviceID); // index 85-100
		prefixBuffer.flip();
		final byte[] prefix = new byte[prefixBuffer.remaining()];
		prefixBuffer.get(prefix);
		// This MAC binds the public keys to k1. It covers the header, 0x00, the modulus bytes and
		// the encoded MQ public key, in that order.
		Mac hmacForPK = Mac.getInstance("HmacSHA256");
		hmacForPK.init(hmacKey);
		hmacForPK.update(authHeader);
		hmacForPK.update((byte)0x0);
		hmacForPK.update(modulus);
		hmacForPK.update(mqPublicKeyBytes);
		final byte[] hmacTagPK = hmacForPK.doFinal();
		final ByteBuffer keyBuffer = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
		// Length is 2 + modulus + MQ key + 32. With a 257-byte modulus, the 4-byte prefix, modulus
		// and tag take 293 bytes, which leaves 219 bytes of the 512-byte buffer for the encoded MQ
		// key before put overflows.
		keyBuffer.putShort((short)(2 + modulus.length + mqPublicKeyBytes.length + hmacTagPK.length));
		keyBuffer.put((byte)0x1); // index 2
		keyBuffer.put((byte)0x2); // index 3
		keyBuffer.put(modulus);
		keyBuffer.put(mqPublicKeyBytes);
		keyBuffer.put(hmacTagPK);
		keyBuffer.flip();
		if (!connection.writeCommand(keyBuffer, 5000)) {
			throw new SmartLockNoResponseException();
		}
		// (7) Slock2client
		final ByteBuffer keyTransferResult = connection.readResponse(5000);
		if (keyTransferResult == null || !keyTransferResult.hasRemaining()) {
			throw new SmartLockNoResponseException();
		}
		final byte keyTransferResultType = keyTransferResult.get();
		if (keyTransferResultType != 0) {
			throw new SmartLockBadResponseException(SmartLockError.valueOf(keyTransferResultType));
		}
		if (keyTransferResult.remaining() < 32) {
			throw new SmartLockBadResponseException(SmartLockError.Failed);
		}
		// The lock's 32-byte nonce for the signature round. It was required to be present in full,
		// or the reply was rejected with Failed.
		final byte[] noncePKID_Lock = new byte[32];
		keyTransferResult.get(noncePKID_Lock);
		progress.report(Step.RegisterPublicKey, 3, 4);
		// (8) Send SIG
		final Signature signer = Signature.getInstance("SHA256withRSA");
		// Signs with the caller's RSA private key, SHA-256 with RSA, over the header, a 0x01 byte,
		// the client nonce, the lock nonce, the lock ID and the device ID. The 0x01 separator
		// differs from the 0x00 used in every MAC of this exchange.
		signer.initSign(rsaPrivateKey);
		signer.update(authHeader);
		signer.update((byte)0x1);
		signer.update(noncePKID_Key);
		signer.update(noncePKID_Lock);
		signer.update(smartLockID);
		signer.update(deviceID);
		final byte[] signature = signer.sign();
		final ByteBuffer signatureBuffer = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
		// For a 2048-bit key the signature is 256 bytes, so the length is 2 + 32 + 256 = 290 and
		// the frame 292 bytes.
		signatureBuffer.putShort((short)(2 + noncePKID_Key.length + signature.length));
		signatureBuffer.put((byte)0x1); // index 2
		signatureBuffer.put((byte)0x3); // index 3
		signatureBuffer.put(noncePKID_Key); // index 4-35
		signatureBuffer.put(signature);
		signatureBuffer.flip();
		if (!connection.writeCommand(signatureBuffer, 5000)) {
			throw new SmartLockNoResponseException();
		}
		// (9) Slock2client end
		final ByteBuffer signatureTransferResult = connection.readResponse(requestTimeout);
		// Only this last reply waits requestTimeout, 10000 ms from the public entry points. Every
		// earlier reply used a fixed 5000 ms.
		if (signatureTransferResult == null || !signatureTransferResult.hasRemaining()) {
			throw new SmartLockNoResponseException();
		}
		final byte signatureTransferResultType = signatureTransferResult.get();
		if (signatureTransferResultType != 0) {
			throw new SmartLockBadResponseException(SmartLockError.valueOf(signatureTransferResultType));
		}
		progress.report(Step.RegisterPublicKey, 4, 4);
		// The returned secret holds k0 as an AES key and k1 as the HMAC key, encrypted for
		// oaepPublicKey. Nothing from the exchange is kept on the connection.
		final SecretKey encKey = new SecretKeySpec(k0, "AES");
		return EKeySecret.encrypt(encKey, hmacKey, oaepPublicKey);
	}

	/**
	 * 公開鍵登録の終了を送信します。
	 * 要求タイムアウト時間は 30 秒に設定されます。
	 * @param connection 未登録のスマートロックへの接続
	 * @throws BluetoothLEDeviceNotFoundException スマートロックが見つからない場合に投げられます。
	 * @throws BluetoothLENotSupportedException 必要な機能が不足している場合に投げられます。
	 * @throws BluetoothLEGattException GATT 接続に失敗した場合に投げられます。
	 * @throws SmartLockTimeoutException 応答がない場合に投げられます。
	 * @throws SmartLockNoResponseException スマートロックから応答がない場合に投げられます。
	 * @throws SmartLockCloudConnectException 認証用サーバへの接続に失敗した場合に投げられます。
	 * @throws SmartLockBadResponseException スマートロックからの応答が不正な場合に投げられます。
	 * @throws InterruptedException スレッドが中断された場合に投げられます。
	 */
	// 公開鍵を登録し、登録に関するセッション終了に合意する。
	public static void registerPublicKeyFinal(final SmartLockConnection connection) throws Exception {
		// Blocking wrapper. It takes only a connection, so no pool reference is involved and no
		// context is needed.
		doRegisterPublicKeyFinal(connection).execute();
	}

	/**
	 * 公開鍵登録の終了を非同期的に送信します。
	 * 要求タイムアウト時間は 30 秒に設定されます。
	 * @param connection 未登録のスマートロックへの接続
	 */
	public static SmartLockTask<Void> doRegisterPublicKeyFinal(final SmartLockConnection connection) {
		// Runs registerPublicKeyFinalInternal directly rather than through doRequestInternal.
		// There is no connect step, no retry and no reconnect, so a missing reply fails the task
		// at once.
		return new SmartLockTask<Void>(sExecutor) {
			@Override
			public Void doWork(final Progress progress) throws Exception {
				registerPublicKeyFinalInternal(connection, 30000, progress);
				return null;
			}
		};
	}

	/**
	 * Sends the frame {length 2, 1, 5} with no payload and waits up to requestTimeout, 30000 ms
	 * from doRegisterPublicKeyFinal, for the result.
	 */
	static void registerPublicKeyFinalInternal(final SmartLockConnection connection, final long requestTimeout, final Progress progress) throws Exception {
		progress.report(Step.RegisterPublicKeyFinal, 0, 1);
		final ByteBuffer commandBuffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		commandBuffer.putShort((short)2);
		commandBuffer.put((byte)0x1); // index 2
		commandBuffer.put((byte)0x5); // index 3
		commandBuffer.flip();
		if (!connection.writeCommand(commandBuffer, 5000)) {
			throw new SmartLockNoResponseException();
		}
		final ByteBuffer commandTransferResult = connection.readResponse(requestTimeout);
		if (commandTransferResult == null || !commandTransferResult.hasRemaining()) {
			throw new SmartLockNoResponseException();
		}
		final byte commandTransferResultType = commandTransferResult.get();
		if (commandTransferResultType != 0) {
			final SmartLockError error = SmartLockError.valueOf(commandTransferResultType);
			// OperationFailed followed by data carries owner IDs in 16-byte slots. These are
			// collected and thrown inside SmartLockOwnerRegistrationException instead of the
			// generic error. Example: 36 bytes after the status give two slots, and the last 4
			// bytes are ignored.
			if (error == SmartLockError.OperationFailed && commandTransferResult.hasRemaining()) {
				final ArrayList<UUID> ownerList = new ArrayList<UUID>();
				// The loop relies on getUUID consuming 16 bytes per call. Slots equal to
				// DEVICE_ID_EMPTY are left out, so the resulting list may be empty.
				while (commandTransferResult.remaining() >= 16) {
					final UUID ownerDeviceID = SmartLockLibrary.getUUID(commandTransferResult);
					if (!ownerDeviceID.equals(DEVICE_ID_EMPTY)) {
						ownerList.add(ownerDeviceID);
					}
				}
				throw new SmartLockOwnerRegistrationException(ownerList);
			}
			// Any other error, or OperationFailed with nothing after the status byte, becomes a
			// plain SmartLockBadResponseException.
			throw new SmartLockBadResponseException(error);
		}
		progress.report(Step.RegisterPublicKeyFinal, 1, 1);
	}

	/**
	 * オーナーが登録したスマートロックに対して、オーナー以外の鍵(EKey)を非同期的に生成します。
	 * EKey の有効期間やアクセス権限を指定します。
	 * 生成した EKey と、発行先の OAEP 公開鍵で暗号化した EKeySecret の組を返します。
	 * @param guestRSAPublicKey 発行先の RSA 公開鍵
	 * @param guestMQPublicKey 発行先の MQ  公開鍵
	 * @param guestOAEPPublicKey 発行先の OAEP 専用 RSA 公開鍵
	 * @param ownerRSAPrivateKey 発行元の RSA 秘密鍵
	 * @param ownerMQPrivateKey 発行元の MQ 秘密鍵
	 * @param ownerOAEPPrivateKey 発行元の OAEP 専用 RSA 秘密鍵
	 * @param ownerSecret EKeySecret(暗号化された鍵)
	 * @param issuerDeviceID 発行元端末の ID
	 * @param issuedDeviceID 発行先端末の ID
	 * @param smartLockID スマートロックのID
	 * @param permission 発行する EKey のアクセス権限
	 * @param validity 発行する EKey の有効期限
	 * @return (EKey , 発行先の EKeySecret) を生成するタスク
	 */
	public static SmartLockTask<Pair<EKey, EKeySecret>> doGenerateEKey(
			final RSAPublicKey guestRSAPublicKey, final MQPublicKey guestMQPublicKey, final RSAPublicKey guestOAEPPublicKey, final PrivateKey ownerRSAPrivateKey, final MQPrivateKey ownerMQPrivateKey, final PrivateKey ownerOAEPPrivateKey,
			final EKeySecret ownerSecret, final UUID issuerDeviceID, final UUID issuedDeviceID, final UUID smartLockID, final EnumSet<EKeyUseCase> permission, final EKeyTermOfValidity validity) {
		// Pure computation wrapped in a task. No connection is opened; the task only runs
		// generateEKey on the shared executor.
		return new SmartLockTask<Pair<EKey, EKeySecret>>(sExecutor) {
			@Override
			protected Pair<EKey, EKeySecret> doWork(final Progress progress) throws Exception {
				return generateEKey(guestRSAPublicKey, guestMQPublicKey, guestOAEPPublicKey, ownerRSAPrivateKey, ownerMQPrivateKey, ownerOAEPPrivateKey, ownerSecret, issuerDeviceID, issuedDeviceID, smartLockID, permission, validity);
			}
		};
	}

	/**
	 * Builds a guest EKey certified twice by the owner, once by RSA signature and once by HMAC
	 * with the owner's hmacKey. It also derives per-guest keys from the owner's keys. The result
	 * is the EKey itself and an EKeySecret encrypted to guestOAEPPublicKey.
	 */
	public static Pair<EKey, EKeySecret> generateEKey(
			final RSAPublicKey guestRSAPublicKey, final MQPublicKey guestMQPublicKey, final RSAPublicKey guestOAEPPublicKey, final PrivateKey ownerRSAPrivateKey, final MQPrivateKey ownerMQPrivateKey, final PrivateKey ownerOAEPPrivateKey,
			final EKeySecret ownerSecret, final UUID issuerDeviceID, final UUID issuedDeviceID, final UUID smartLockID, final EnumSet<EKeyUseCase> permission, final EKeyTermOfValidity validity) throws Exception {
		// A new random EKey ID is drawn on every call, so two calls with identical inputs yield
		// two distinct keys.
		final UUID EKeyID = UUID.randomUUID();
		// Unwraps the owner's keys: first is the encryption key and second the HMAC key, the same
		// order in which registerPublicKeyInternal wrapped k0 and k1.
		final Pair<SecretKey, SecretKey> secrets = ownerSecret.decrypt(ownerOAEPPrivateKey);
		final SecretKey encKey = secrets.first;
		final SecretKey hmacKey = secrets.second;
		// The header {1, 0, 0, 1} prefixes both certificates below.
		final byte[] EKeyHeader = new byte[4];
		EKeyHeader[0] = (byte)1;
		EKeyHeader[1] = (byte)0;
		EKeyHeader[2] = (byte)0;
		EKeyHeader[3] = (byte)1;
		// Body encoding is delegated to EKey.getEncodedBody, with the leading arguments (byte)1
		// and 1 passed as they stand. Both certificates cover exactly these bytes.
		final byte[] EKeyBody = EKey.getEncodedBody((byte)1, 1, EKeyID, issuerDeviceID, issuedDeviceID, smartLockID, permission, validity, guestRSAPublicKey, guestMQPublicKey);
		// RSA certificate over the header, a 0x01 separator and the body. The HMAC certificate
		// below covers the same header and body with a 0x00 separator, mirroring the 0x01 and 0x00
		// split used in the registration exchange.
		final Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(ownerRSAPrivateKey);
		signer.update(EKeyHeader);
		signer.update((byte)1);
		signer.update(EKeyBody);
		final byte[] rsaCertificate = signer.sign();
		final Mac hmac = Mac.getInstance("HmacSHA256");
		hmac.init(hmacKey);
		hmac.update(EKeyHeader);
		hmac.update((byte)0x0);
		hmac.update(EKeyBody);
		final byte[] hmacCertificate = hmac.doFinal();
		final EKey eKey = new EKey(EKeyID, issuerDeviceID, issuedDeviceID, smartLockID, permission, validity, guestRSAPublicKey, rsaCertificate, guestMQPublicKey, hmacCertificate);
		// Guest sub-keys come from SHA-256 over five 0xff bytes, the owner's raw encryption key,
		// the raw HMAC key and the guest device ID. The 32-byte digest is split in half: bytes
		// 0-15 become encKeySub and bytes 16-31 become hmacKeySub. Because the guest ID is hashed
		// in, two guests of one owner receive different sub-keys.
		final MessageDigest digest = MessageDigest.getInstance("SHA256");
		digest.update(new byte[] { (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff });
		digest.update(encKey.getEncoded());
		digest.update(hmacKey.getEncoded());
		digest.update(SmartLockLibrary.UUIDToByteArray(issuedDeviceID));
		final byte[] subSecrets = digest.digest();
		final byte[] encKeySub = new byte[16];
		System.arraycopy(subSecrets, 0, encKeySub, 0, encKeySub.length);
		final byte[] hmacKeySub = new byte[16];
		System.arraycopy(subSecrets, encKeySub.length, hmacKeySub, 0, hmacKeySub.length);
		// Only the derived halves go to the guest; the owner's own keys are not placed in
		// guestSecret.
		final EKeySecret guestSecret = EKeySecret.encrypt(encKeySub, hmacKeySub, guestOAEPPublicKey);
		return Pair.create(eKey, guestSecret);
	}

	/**
	 * Client authentication shared by every EKey-protected command, in four request and reply
	 * rounds. Round one announces the issuer and issued device IDs. Round two sends the use case
	 * and EKey body, AES-encrypted with the key from guestSecret. Round three sends the EKey
	 * certificate with the local time-zone offset and the command params. Round four sends an RSA
	 * signature over fresh nonces. The fourth reply is returned unread, positioned at its status
	 * byte, and Authentication progress runs 0 through 4.
	 */
	static ByteBuffer requestInternal(final SmartLockConnection connection, final EKeyUseCase useCase, final byte[] params, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final long requestTimeout, final Progress progress) throws Exception {
		// (1) Sender Info Transfer Request
		progress.report(Step.Authentication, 0, 4);
		// Only the issued device ID, not the issuer, is later covered by the signature in step
		// (7), together with this lock ID.
		final byte[] smartLockID = SmartLockLibrary.UUIDToByteArray(connection.getSmartLockID());
		final byte[] issuerDeviceID = SmartLockLibrary.UUIDToByteArray(eKey.getIssuerDeviceID());
		final byte[] issuedDeviceID = SmartLockLibrary.UUIDToByteArray(eKey.getIssuedDeviceID());
		// Length is 16 + 2 + 16 = 34, giving a 36-byte frame of type {2, 0}.
		final ByteBuffer senderInfoBuffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		senderInfoBuffer.putShort((short)(issuerDeviceID.length + 2 + issuedDeviceID.length));
		senderInfoBuffer.put((byte)0x2); // index 2
		senderInfoBuffer.put((byte)0x0); // index 3
		senderInfoBuffer.put(issuerDeviceID); // index 4-19
		senderInfoBuffer.put(issuedDeviceID); // index 20-35
		senderInfoBuffer.flip();
		if (!connection.writeCommand(senderInfoBuffer, 5000)) {
			throw new SmartLockNoResponseException();
		}
		// (2) Slock2client
		final ByteBuffer senderInfoTransferResult = connection.readResponse(5000);
		if (senderInfoTransferResult == null || !senderInfoTransferResult.hasRemaining()) {
			throw new SmartLockNoResponseException();
		}
		final byte senderInfoTransferResultType = senderInfoTransferResult.get();
		if (senderInfoTransferResultType != 0) {
			throw new SmartLockBadResponseException(SmartLockError.valueOf(senderInfoTransferResultType));
		}
		if (!senderInfoTransferResult.hasRemaining()) {
			throw new SmartLockBadResponseException(SmartLockError.Failed);
		}
		// As in registration, only security mode 0 is accepted, and the byte is reused in the step
		// (7) header.
		final byte securityMode = senderInfoTransferResult.get();
		if (securityMode != 0) {
			throw new SmartLockBadResponseException(SmartLockError.Failed);
		}
		progress.report(Step.Authentication, 1, 4);
		// (3) 端末からスマートロックに ekey を送付
		final byte[] eKeyBodyBytes = eKey.getEncodedBody();
		// The plaintext is one use-case byte followed by the encoded EKey body. AES/ECB/NoPadding
		// requires its length to be a multiple of 16, so 1 + body length must be one; otherwise
		// doFinal throws IllegalBlockSizeException.
		final ByteBuffer useCaseBuffer = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
		useCaseBuffer.put((byte)useCase.getValue());
		useCaseBuffer.put(eKeyBodyBytes);
		useCaseBuffer.flip();
		// OAEP 秘密鍵で EKeySecret を復号し、得た暗号鍵で送信内容を暗号化する。
		final Pair<SecretKey, SecretKey> secret = guestSecret.decrypt(oaepPrivateKey);
		// A null from decrypt is reported as SmartLockPrivateKeyNullException rather than as a
		// lock error. requestInternal does not retry it, because it is not
		// SmartLockNoResponseException.
		if (secret == null) {
			throw new SmartLockPrivateKeyNullException();
		}
		final ByteBuffer encryptedUseCaseBuffer = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
		final Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, secret.first);
		// The ByteBuffer form of doFinal consumes useCaseBuffer and writes the ciphertext into
		// encryptedUseCaseBuffer, advancing its position. flip then exposes exactly the ciphertext
		// for the frame.
		aes.doFinal(useCaseBuffer, encryptedUseCaseBuffer);
		encryptedUseCaseBuffer.flip();
		final ByteBuffer eKeyBodyBuffer = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
		// Length is 2 plus the ciphertext length. For example, a 15-byte body makes 16 bytes of
		// plaintext and ciphertext, so the length is 18 and the frame 20 bytes.
		eKeyBodyBuffer.putShort((short)(2 + encryptedUseCaseBuffer.remaining()));
		eKeyBodyBuffer.put((byte)0x2); // index 2
		eKeyBodyBuffer.put((byte)0x1); // index 3
		eKeyBodyBuffer.put(encryptedUseCaseBuffer);
		eKeyBodyBuffer.flip();
		if (!connection.writeCommand(eKeyBodyBuffer, 5000)) {
			throw new SmartLockNoResponseException();
		}
		// (4) Slock2Client
		final ByteBuffer eKeyBodyTransferResult = connection.readResponse(5000);
		if (eKeyBodyTransferResult == null || !eKeyBodyTransferResult.hasRemaining()) {
			throw new SmartLockNoResponseException();
		}
		final byte eKeyBodyTransferResultType = eKeyBodyTransferResult.get();
		if (eKeyBodyTransferResultType != 0) {
			throw new SmartLockBadResponseException(SmartLockError.valueOf(eKeyBodyTransferResultType));
		}
		progress.report(Step.Authentication, 2, 4);
		// (5) 端末からスマートロックへ送付
		final byte[] eKeyCertificateBytes = eKey.getEncodedCertificate();
		// The offset of the default time zone at the current instant, in minutes, with daylight
		// saving included. UTC+9 gives 32400000 / 60000 = 540, and UTC-5 gives -300. It is sent as
		// a signed little-endian short.
		final short timeOffsetMinutes = (short)(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
		final ByteBuffer eKeyCertificateBuffer = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
		// Length is 2 + certificate + 2 for the offset + params. Every caller in this class passes
		// a 2-byte params array, and readStatusInternal is the only one that may set a non-zero
		// first byte.
		eKeyCertificateBuffer.putShort((short)(2 + eKeyCertificateBytes.length + 2 + params.length));
		eKeyCertificateBuffer.put((byte)0x2); // index 2
		eKeyCertificateBuffer.put((byte)0x2); // index 3
		eKeyCertificateBuffer.put(eKeyCertificateBytes);
		eKeyCertificateBuffer.putShort(timeOffsetMinutes);
		eKeyCertificateBuffer.put(params);
		eKeyCertificateBuffer.flip();
		if (!connection.writeCommand(eKeyCertificateBuffer, 5000)) {
			throw new SmartLockNoResponseException();
		}
		// (6) Slock2Client
		final ByteBuffer eKeyCertificateTransferResult = connection.readResponse(5000);
		if (eKeyCertificateTransferResult == null || !eKeyCertificateTransferResult.hasRemaining()) {
			throw new SmartLockNoResponseException();
		}
		final byte eKeyCertificateTransferResultType = eKeyCertificateTransferResult.get();
		if (eKeyCertificateTransferResultType != 0) {
			throw new SmartLockBadResponseException(SmartLockError.valueOf(eKeyCertificateTransferResultType));
		}
		if (eKeyCertificateTransferResult.remaining() < 32) {
			throw new SmartLockBadResponseException(SmartLockError.Failed);
		}
		// The 32-byte lock nonce that the signature in step (7) has to cover. Shorter replies were
		// rejected with Failed.
		final byte[] nonceLock = new byte[32];
		eKeyCertificateTransferResult.get(nonceLock);
		progress.report(Step.Authentication, 3, 4);
		// (7) Send Sig (client2slock/slock2client)
		final ByteBuffer authHeaderBuffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		// The 4-byte header is {1, 2, useCase, securityMode}. Unlike the registration header, it
		// carries the use-case byte, so the signature differs for each requested operation.
		authHeaderBuffer.put((byte)0x1); // index 0
		authHeaderBuffer.put((byte)0x2); // index 1
		authHeaderBuffer.put((byte)useCase.getValue()); // index 2
		authHeaderBuffer.put(securityMode); // index 3
		authHeaderBuffer.flip();
		final byte[] authHeader = new byte[authHeaderBuffer.remaining()];
		authHeaderBuffer.get(authHeader);
		final byte[] nonceKey = MQLibrary.generateRandom(32);
		// Signed with the caller's RSA private key over the header, 0x01, the client nonce, the
		// lock nonce, the lock ID and the issued device ID.
		final Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(rsaPrivateKey);
		signer.update(authHeader);
		signer.update((byte)0x1);
		signer.update(nonceKey);
		signer.update(nonceLock);
		signer.update(smartLockID);
		signer.update(issuedDeviceID);
		final byte[] signature = signer.sign();
		final ByteBuffer signatureBuffer = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
		// Same framing as the registration signature, but of type {2, 3}: length 2 + 32 +
		// signature length.
		signatureBuffer.putShort((short)(2 + nonceKey.length + signature.length));
		signatureBuffer.put((byte)0x2); // index 2
		signatureBuffer.put((byte)0x3); // index 3
		signatureBuffer.put(nonceKey); // index 4-35
		signatureBuffer.put(signature);
		signatureBuffer.flip();
		if (!connection.writeCommand(signatureBuffer, 5000)) {
			throw new SmartLockNoResponseException();
		}
		// (8) Slock2Client
		final ByteBuffer signatureTransferResult = connection.readResponse(requestTimeout);
		// Waits requestTimeout, chosen by the caller, for the final reply. Some callers, such as
		// readOwnerListInternal and readStatusInternal, parse their whole result from this reply.
		if (signatureTransferResult == null || !signatureTransferResult.hasRemaining()) {
			throw new SmartLockNoResponseException();
		}
		// The status byte is not consumed here. Every caller reads it with get() as its first step
		// and parses any command data after it.
		progress.report(Step.Authentication, 4, 4);
		return signatureTransferResult;
	}

	/**
	 * Builder shared by doOpen and doClose for a SmartLock target. The use case is the only
	 * difference between the open and close paths.
	 */
	static SmartLockTask<OpenOrCloseResult> doOpenOrClose(final Context context, final SmartLock smartLock, final EKeyUseCase useCase, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final boolean alertBattery, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		return new SmartLockTask<OpenOrCloseResult>(sExecutor) {
			@Override
			public OpenOrCloseResult doWork(final Progress progress) throws Exception {
				return doRequestInternal(context, smartLock, createOpenOrCloseRequest(useCase, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, alertBattery), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
			}
		};
	}

	/**
	 * Connection variant of the same builder. The connection is not released afterwards.
	 */
	static SmartLockTask<OpenOrCloseResult> doOpenOrClose(final Context context, final SmartLockConnection connection, final EKeyUseCase useCase, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final boolean alertBattery, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		return new SmartLockTask<OpenOrCloseResult>(sExecutor) {
			@Override
			public OpenOrCloseResult doWork(final Progress progress) throws Exception {
				return doRequestInternal(context, connection, createOpenOrCloseRequest(useCase, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, alertBattery), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
			}
		};
	}

	/**
	 * The Request carries alertBattery into the config frame. The whole sequence, authentication
	 * included, is redone on each retry.
	 */
	static Request<OpenOrCloseResult> createOpenOrCloseRequest(final EKeyUseCase useCase, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final boolean alertBattery) {
		return new Request<OpenOrCloseResult>() {
			@Override
			public OpenOrCloseResult request(final SmartLockConnection connection, final long requestTimeout, final Progress progress) throws Exception {
				return openOrCloseInternal(connection, useCase, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, alertBattery, requestTimeout, progress);
			}
		};
	}

	/**
	 * Authenticates with two zero param bytes and a fixed 10000 ms authentication timeout,
	 * independent of requestTimeout. It then sends the config frame and parses the optional
	 * battery fields of the final reply.
	 */
	static OpenOrCloseResult openOrCloseInternal(final SmartLockConnection connection, final EKeyUseCase useCase, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final boolean alertBattery, final long requestTimeout, final Progress progress) throws Exception {
		// (1) クライアント認証
		final ByteBuffer response = requestInternal(connection, useCase, new byte[2], rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, 10000, progress);
		// First byte of the authentication result. A non-zero value ends the operation with that
		// error before the config frame is sent.
		byte responseType = response.get();
		if (responseType != 0) {
			throw new SmartLockBadResponseException(SmartLockError.valueOf(responseType));
		}
		// (2) [OP] Config Transfer
		progress.report(Step.OpenOrClose, 0, 1);
		// The timestamp sent to the lock is in SmartLockLibrary.UTC, not local time; the local
		// offset already went out during authentication.
		final Calendar time = Calendar.getInstance(SmartLockLibrary.UTC);
		final ByteBuffer commandBuffer_batt = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		// Length 10 is made up of two type bytes, the alert flag, a 2-byte year and five 1-byte
		// fields, giving a 12-byte frame in a 16-byte buffer.
		commandBuffer_batt.putShort((short) 10);
		commandBuffer_batt.put((byte)0x2); // index 2
		commandBuffer_batt.put((byte)0x5); // index 3
		commandBuffer_batt.put(alertBattery ? (byte)1 : (byte)0); // index 4
		commandBuffer_batt.putShort((short)time.get(Calendar.YEAR)); // index 5-6
		// Calendar months are zero-based, hence the + 1. March is 2 in Calendar and is sent as 3.
		commandBuffer_batt.put((byte)(time.get(Calendar.MONTH) + 1)); // index 7
		commandBuffer_batt.put((byte)time.get(Calendar.DAY_OF_MONTH)); // index 8
		commandBuffer_batt.put((byte)time.get(Calendar.HOUR_OF_DAY)); // index 9
		commandBuffer_batt.put((byte)time.get(Calendar.MINUTE)); // index 10
		commandBuffer_batt.put((byte)time.get(Calendar.SECOND)); // index 11
		commandBuffer_batt.flip();
		if (!connection.writeCommand(commandBuffer_batt, 5000)) {
			throw new SmartLockNoResponseException();
		}
		// (3) Slock2Client end
		final ByteBuffer commandTransferResult = connection.readResponse(requestTimeout);
		// Waits requestTimeout, taken from the caller's settings, for the reply to the config
		// frame.
		if (commandTransferResult == null || !commandTransferResult.hasRemaining()) {
			throw new SmartLockNoResponseException();
		}
		final byte commandTransferResultType = commandTransferResult.get();
		if (commandTransferResultType != 0) {
			throw new SmartLockBadResponseException(SmartLockError.valueOf(commandTransferResultType));
		}
		progress.report(Step.OpenOrClose, 1, 1);
		final OpenOrCloseResult result;
		// The trailing fields are optional and read in order: the alert byte, the extended error
		// byte, then two battery statuses only if at least two bytes remain. Missing fields fall
		// back to NoAlert, None and Unknown. Example: the reply {0, a, e, x} has one byte after e,
		// so both statuses become Unknown.
		if (commandTransferResult.hasRemaining()) {
			final byte alertBatteryResult = commandTransferResult.get();
			if (commandTransferResult.hasRemaining()) {
				final byte extErrorCode = commandTransferResult.get();
				if (commandTransferResult.remaining() >= 2) {
					final byte batteryStatusA = commandTransferResult.get();
					final byte batteryStatusB = commandTransferResult.get();
					result = new OpenOrCloseResult(SmartLockBatteryAlert.valueOf(alertBatteryResult), SmartLockExtError.valueOf(extErrorCode),
							SmartLockBatteryStatus.valueOf(batteryStatusA), SmartLockBatteryStatus.valueOf(batteryStatusB));
				}
				else {
					result = new OpenOrCloseResult(SmartLockBatteryAlert.valueOf(alertBatteryResult), SmartLockExtError.valueOf(extErrorCode), SmartLockBatteryStatus.Unknown, SmartLockBatteryStatus.Unknown);
				}
			}
			else {
				result = new OpenOrCloseResult(SmartLockBatteryAlert.valueOf(alertBatteryResult), SmartLockExtError.None, SmartLockBatteryStatus.Unknown, SmartLockBatteryStatus.Unknown);
			}
		}
		else {
			// Status byte only, so there is no alert and no extended error.
			result = new OpenOrCloseResult(SmartLockBatteryAlert.NoAlert, SmartLockExtError.None, SmartLockBatteryStatus.Unknown, SmartLockBatteryStatus.Unknown);
		}
		return result;
	}

	/**
	 * 施錠されているスマートロックを解錠します。
	 * EKey に権限がある場合のみ解錠できます。
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock 解錠するスマートロック
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param alertBattery true の場合、電池残量の警告を有効にします。
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return 解錠の結果
	 * @throws BluetoothLEDeviceNotFoundException スマートロックが見つからない場合に投げられます。
	 * @throws BluetoothLENotSupportedException 必要な機能が不足している場合に投げられます。
	 * @throws BluetoothLEGattException GATT 接続に失敗した場合に投げられます。
	 * @throws SmartLockTimeoutException 応答がない場合に投げられます。
	 * @throws SmartLockNoResponseException スマートロックから応答がない場合に投げられます。
	 * @throws SmartLockCloudConnectException 認証用サーバへの接続に失敗した場合に投げられます。
	 * @throws SmartLockBadResponseException スマートロックからの応答が不正な場合に投げられます。
	 * @throws InterruptedException スレッドが中断された場合に投げられます。
	 */
	public static OpenOrCloseResult open(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final boolean alertBattery, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) throws Exception {
		// Blocking open through the SmartLock path. doRequestInternal takes the pool reference
		// around the operation and releases it afterwards.
		return doOpen(context, smartLock, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, alertBattery, connectTimeout, connectRetryCount, requestTimeout, requestRetryCount).execute();
	}

	/**
	 * 施錠されているスマートロックを非同期的に解錠します。
	 * EKey に権限がある場合のみ解錠できます。
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock 解錠するスマートロック
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param alertBattery true の場合、電池残量の警告を有効にします。
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return 解錠操作を行うタスク
	 */
	public static SmartLockTask<OpenOrCloseResult> doOpen(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final boolean alertBattery, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		// Open passes EKeyUseCase.Open to doOpenOrClose. No permission check is made locally
		// before contacting the lock.
		return doOpenOrClose(context, smartLock, EKeyUseCase.Open, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, alertBattery, connectTimeout, connectRetryCount, requestTimeout, requestRetryCount);
	}

	/**
	 * 解錠されているスマートロックを施錠します。
	 * EKey に権限がある場合のみ施錠できます。
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock 施錠するスマートロック
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param alertBattery true の場合、電池残量の警告を有効にします。
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return 施錠の結果
	 * @throws BluetoothLEDeviceNotFoundException スマートロックが見つからない場合に投げられます。
	 * @throws BluetoothLENotSupportedException 必要な機能が不足している場合に投げられます。
	 * @throws BluetoothLEGattException GATT 接続に失敗した場合に投げられます。
	 * @throws SmartLockTimeoutException 応答がない場合に投げられます。
	 * @throws SmartLockNoResponseException スマートロックから応答がない場合に投げられます。
	 * @throws SmartLockCloudConnectException 認証用サーバへの接続に失敗した場合に投げられます。
	 * @throws SmartLockBadResponseException スマートロックからの応答が不正な場合に投げられます。
	 * @throws InterruptedException スレッドが中断された場合に投げられます。
	 */
	public static OpenOrCloseResult close(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final boolean alertBattery, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) throws Exception {
		// Blocking close. It follows the same path as open with the other use case.
		return doClose(context, smartLock, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, alertBattery, connectTimeout, connectRetryCount, requestTimeout, requestRetryCount).execute();
	}

	/**
	 * 解錠されているスマートロックを非同期的に施錠します。
	 * EKey に権限がある場合のみ施錠できます。
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock 施錠するスマートロック
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param alertBattery true の場合、電池残量の警告を有効にします。
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return 施錠操作を行うタスク
	 */
	public static SmartLockTask<OpenOrCloseResult> doClose(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final boolean alertBattery, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		// Close differs from doOpen only in EKeyUseCase.Close. The frames and the reply parsing
		// are identical.
		return doOpenOrClose(context, smartLock, EKeyUseCase.Close, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, alertBattery, connectTimeout, connectRetryCount, requestTimeout, requestRetryCount);
	}

	/**
	 * 施錠されているスマートロックを解錠します。
	 * EKey に権限がある場合のみ解錠できます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param alertBattery true の場合、電池残量の警告を有効にします。
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return 解錠の結果
	 * @throws BluetoothLEDeviceNotFoundException スマートロックが見つからない場合に投げられます。
	 * @throws BluetoothLENotSupportedException 必要な機能が不足している場合に投げられます。
	 * @throws BluetoothLEGattException GATT 接続に失敗した場合に投げられます。
	 * @throws SmartLockTimeoutException 応答がない場合に投げられます。
	 * @throws SmartLockNoResponseException スマートロックから応答がない場合に投げられます。
	 * @throws SmartLockCloudConnectException 認証用サーバへの接続に失敗した場合に投げられます。
	 * @throws SmartLockBadResponseException スマートロックからの応答が不正な場合に投げられます。
	 * @throws InterruptedException スレッドが中断された場合に投げられます。
	 */
	public static OpenOrCloseResult open(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final boolean alertBattery, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) throws Exception {
		// Connection variant of the blocking open. The link is connected if needed and left open
		// for the caller.
		return doOpen(context, connection, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, alertBattery, connectTimeout, connectRetryCount, requestTimeout, requestRetryCount).execute();
	}

	/**
	 * 施錠されているスマートロックを非同期的に解錠します。
	 * EKey に権限がある場合のみ解錠できます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param alertBattery true の場合、電池残量の警告を有効にします。
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return 解錠操作を行うタスク
	 */
	public static SmartLockTask<OpenOrCloseResult> doOpen(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final boolean alertBattery, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		// Open on a caller-held connection; no pool reference is taken.
		return doOpenOrClose(context, connection, EKeyUseCase.Open, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, alertBattery, connectTimeout, connectRetryCount, requestTimeout, requestRetryCount);
	}

	/**
	 * 解錠されているスマートロックを施錠します。
	 * EKey に権限がある場合のみ施錠できます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param alertBattery true の場合、電池残量の警告を有効にします。
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return 施錠の結果
	 * @throws BluetoothLEDeviceNotFoundException スマートロックが見つからない場合に投げられます。
	 * @throws BluetoothLENotSupportedException 必要な機能が不足している場合に投げられます。
	 * @throws BluetoothLEGattException GATT 接続に失敗した場合に投げられます。
	 * @throws SmartLockTimeoutException 応答がない場合に投げられます。
	 * @throws SmartLockNoResponseException スマートロックから応答がない場合に投げられます。
	 * @throws SmartLockCloudConnectException 認証用サーバへの接続に失敗した場合に投げられます。
	 * @throws SmartLockBadResponseException スマートロックからの応答が不正な場合に投げられます。
	 * @throws InterruptedException スレッドが中断された場合に投げられます。
	 */
	public static OpenOrCloseResult close(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final boolean alertBattery, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) throws Exception {
		// Blocking close on a caller-held connection.
		return doClose(context, connection, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, alertBattery, connectTimeout, connectRetryCount, requestTimeout, requestRetryCount).execute();
	}

	/**
	 * 解錠されているスマートロックを非同期的に施錠します。
	 * EKey に権限がある場合のみ施錠できます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param alertBattery true の場合、電池残量の警告を有効にします。
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return 施錠操作を行うタスク
	 */
	public static SmartLockTask<OpenOrCloseResult> doClose(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final boolean alertBattery, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		// Close on a caller-held connection, sharing doOpenOrClose with open.
		return doOpenOrClose(context, connection, EKeyUseCase.Close, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, alertBattery, connectTimeout, connectRetryCount, requestTimeout, requestRetryCount);
	}

	/**
	 * スマートロックのオーナーを削除します。
	 * EKey に権限がある場合のみオーナー削除ができます。
	 * 要求タイムアウト時間は 5 秒に設定されます。
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock オーナーを削除するスマートロック
	 * @param rsaPrivateKey オーナー及びクライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey オーナー及びクライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey オーナーの OAEP 専用 RSA 秘密鍵
	 * @param eKey オーナーの EKey
	 * @param guestSecret オーナーの EKeySecret
	 * @param removedDeviceID 削除するオーナーの Device ID
	 * @throws BluetoothLEDeviceNotFoundException スマートロックが見つからない場合に投げられます。
	 * @throws BluetoothLENotSupportedException 必要な機能が不足している場合に投げられます。
	 * @throws BluetoothLEGattException GATT 接続に失敗した場合に投げられます。
	 * @throws SmartLockTimeoutException 応答がない場合に投げられます。
	 * @throws SmartLockNoResponseException スマートロックから応答がない場合に投げられます。
	 * @throws SmartLockCloudConnectException 認証用サーバへの接続に失敗した場合に投げられます。
	 * @throws SmartLockBadResponseException スマートロックからの応答が不正な場合に投げられます。
	 * @throws InterruptedException スレッドが中断された場合に投げられます。
	 */
	public static void removeOwner(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final UUID removedDeviceID) throws Exception {
		// Blocking wrapper for owner removal on a pooled connection.
		doRemoveOwner(context, smartLock, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, removedDeviceID).execute();
	}

	/**
	 * スマートロックのオーナーを非同期的に削除します。
	 * EKey に権限がある場合のみオーナー削除ができます。
	 * 要求タイムアウト時間は 5 秒に設定されます。
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock オーナーを削除するスマートロック
	 * @param rsaPrivateKey オーナー及びクライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey オーナー及びクライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey オーナーの OAEP 専用 RSA 秘密鍵
	 * @param eKey オーナーの EKey
	 * @param guestSecret オーナーの EKeySecret
	 * @param removedDeviceID 削除するオーナーの Device ID
	 * @return オーナーの削除を行うタスク
	 */
	public static SmartLockTask<Void> doRemoveOwner(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final UUID removedDeviceID) {
		// Default path: 15000 ms connect timeout, 4 connect retries, 2 request retries, and 5000
		// ms for the reply to the device ID frame.
		return new SmartLockTask<Void>(sExecutor) {
			@Override
			public Void doWork(final Progress progress) throws Exception {
				doRequestInternal(context, smartLock, createRemoveOwnerRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, removedDeviceID), 5000, progress);
				return null;
			}
		};
	}

	/**
	 * スマートロックのオーナーを非同期的に削除します。
	 * EKey に権限がある場合のみオーナー削除ができます。
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock オーナーを削除するスマートロック
	 * @param rsaPrivateKey オーナー及びクライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey オーナー及びクライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey オーナーの OAEP 専用 RSA 秘密鍵
	 * @param eKey オーナーの EKey
	 * @param guestSecret オーナーの EKeySecret
	 * @param removedDeviceID 削除するオーナーの Device ID
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return オーナーの削除を行うタスク
	 */
	public static SmartLockTask<Void> doRemoveOwner(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final UUID removedDeviceID, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		// Custom timeouts and retries. The authentication inside still uses its own fixed 10000
		// ms.
		return new SmartLockTask<Void>(sExecutor) {
			@Override
			public Void doWork(final Progress progress) throws Exception {
				doRequestInternal(context, smartLock, createRemoveOwnerRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, removedDeviceID), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
				return null;
			}
		};
	}

	/**
	 * スマートロックのオーナーを削除します。
	 * EKey に権限がある場合のみオーナー削除ができます。
	 * 要求タイムアウト時間は 5 秒に設定されます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param rsaPrivateKey オーナー及びクライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey オーナー及びクライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey オーナーの OAEP 専用 RSA 秘密鍵
	 * @param eKey オーナーの EKey
	 * @param guestSecret オーナーの EKeySecret
	 * @param removedDeviceID 削除するオーナーの Device ID
	 * @throws BluetoothLEDeviceNotFoundException スマートロックが見つからない場合に投げられます。
	 * @throws BluetoothLENotSupportedException 必要な機能が不足している場合に投げられます。
	 * @throws BluetoothLEGattException GATT 接続に失敗した場合に投げられます。
	 * @throws SmartLockTimeoutException 応答がない場合に投げられます。
	 * @throws SmartLockNoResponseException スマートロックから応答がない場合に投げられます。
	 * @throws SmartLockCloudConnectException 認証用サーバへの接続に失敗した場合に投げられます。
	 * @throws SmartLockBadResponseException スマートロックからの応答が不正な場合に投げられます。
	 * @throws InterruptedException スレッドが中断された場合に投げられます。
	 */
	public static void removeOwner(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final UUID removedDeviceID) throws Exception {
		// Blocking owner removal on a caller-held connection.
		doRemoveOwner(context, connection, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, removedDeviceID).execute();
	}

	/**
	 * スマートロックのオーナーを非同期的に削除します。
	 * EKey に権限がある場合のみオーナー削除ができます。
	 * 要求タイムアウト時間は 5 秒に設定されます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param rsaPrivateKey オーナー及びクライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey オーナー及びクライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey オーナーの OAEP 専用 RSA 秘密鍵
	 * @param eKey オーナーの EKey
	 * @param guestSecret オーナーの EKeySecret
	 * @param removedDeviceID 削除するオーナーの Device ID
	 * @return オーナーの削除を行うタスク
	 */
	public static SmartLockTask<Void> doRemoveOwner(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final UUID removedDeviceID) {
		// Default retries, 5000 ms for the removal reply, and the connection stays open.
		return new SmartLockTask<Void>(sExecutor) {
			@Override
			public Void doWork(final Progress progress) throws Exception {
				doRequestInternal(context, connection, createRemoveOwnerRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, removedDeviceID), 5000, progress);
				return null;
			}
		};
	}

	/**
	 * スマートロックのオーナーを非同期的に削除します。
	 * EKey に権限がある場合のみオーナー削除ができます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param rsaPrivateKey オーナー及びクライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey オーナー及びクライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey オーナーの OAEP 専用 RSA 秘密鍵
	 * @param eKey オーナーの EKey
	 * @param guestSecret オーナーの EKeySecret
	 * @param removedDeviceID 削除するオーナーの Device ID
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return オーナーの削除を行うタスク
	 */
	public static SmartLockTask<Void> doRemoveOwner(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final UUID removedDeviceID, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		// Fully parameterised connection variant of owner removal.
		return new SmartLockTask<Void>(sExecutor) {
			@Override
			public Void doWork(final Progress progress) throws Exception {
				doRequestInternal(context, connection, createRemoveOwnerRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, removedDeviceID), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
				return null;
			}
		};
	}

	/**
	 * A retry reruns authentication and sends the same removedDeviceID again.
	 */
	static Request<Void> createRemoveOwnerRequest(final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final UUID removedDeviceID) {
		return new Request<Void>() {
			@Override
			public Void request(final SmartLockConnection connection, final long requestTimeout, final Progress progress) throws Exception {
				removeOwnerInternal(connection, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, removedDeviceID, requestTimeout, progress);
				return null;
			}
		};
	}

	/**
	 * Authenticates with use case RemoveOwnerList, then sends the ID of the owner to remove in a
	 * separate frame.
	 */
	static void removeOwnerInternal(final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final UUID removedDeviceID, final long requestTimeout, final Progress progress) throws Exception {
		// クライアント認証
		final ByteBuffer response = requestInternal(connection, EKeyUseCase.RemoveOwnerList, new byte[2], rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, 10000, progress);
		final byte responseType = response.get();
		if (responseType != 0) {
			throw new SmartLockBadResponseException(SmartLockError.valueOf(responseType));
		}
		// Device ID Transfer
		progress.report(Step.RemoveOwner, 0, 1);
		final byte[] deviceID = SmartLockLibrary.UUIDToByteArray(removedDeviceID);
		final ByteBuffer buffer = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		// Length is 16 + 2 = 18, giving a 20-byte frame of type {2, 5} in a 32-byte buffer.
		buffer.putShort((short)(deviceID.length + 2));
		buffer.put((byte)0x2);
		buffer.put((byte)0x5);
		buffer.put(deviceID);
		buffer.flip();
		if (!connection.writeCommand(buffer, 5000)) {
			throw new SmartLockNoResponseException();
		}
		// Slock2client end
		final ByteBuffer deviceIDTransferResult = connection.readResponse(requestTimeout);
		// Only the status byte of this reply is checked; any further bytes are ignored.
		if (deviceIDTransferResult == null || !deviceIDTransferResult.hasRemaining()) {
			throw new SmartLockNoResponseException();
		}
		final byte deviceIDTransferResultType = deviceIDTransferResult.get();
		if (deviceIDTransferResultType != 0) {
			throw new SmartLockBadResponseException(SmartLockError.valueOf(deviceIDTransferResultType));
		}
		progress.report(Step.RemoveOwner, 1, 1);
	}

	/**
	 * スマートロックのオーナー一覧を読み出します。
	 * EKey に権限がある場合のみオーナー一覧を読み出すことができます。
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock オーナーを読み出すスマートロック
	 * @param rsaPrivateKey オーナー及びクライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey オーナー及びクライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey オーナーの OAEP 専用 RSA 秘密鍵
	 * @param eKey オーナーの EKey
	 * @param guestSecret オーナーの EKeySecret
	 * @return オーナー一覧
	 * @throws BluetoothLEDeviceNotFoundException スマートロックが見つからない場合に投げられます。
	 * @throws BluetoothLENotSupportedException 必要な機能が不足している場合に投げられます。
	 * @throws BluetoothLEGattException GATT 接続に失敗した場合に投げられます。
	 * @throws SmartLockTimeoutException 応答がない場合に投げられます。
	 * @throws SmartLockNoResponseException スマートロックから応答がない場合に投げられます。
	 * @throws SmartLockCloudConnectException 認証用サーバへの接続に失敗した場合に投げられます。
	 * @throws SmartLockBadResponseException スマートロックからの応答が不正な場合に投げられます。
	 * @throws InterruptedException スレッドが中断された場合に投げられます。
	 */
	public static List<UUID> readOwnerList(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret) throws Exception {
		// Blocking owner-list read on a pooled connection.
		return doReadOwnerList(context, smartLock, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret).execute();
	}

	/**
	 * スマートロックのオーナー一覧を読み出します。
	 * EKey に権限がある場合のみオーナー一覧を読み出すことができます。
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock オーナーを読み出すスマートロック
	 * @param rsaPrivateKey オーナー及びクライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey オーナー及びクライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey オーナーの OAEP 専用 RSA 秘密鍵
	 * @param eKey オーナーの EKey
	 * @param guestSecret オーナーの EKeySecret
	 * @return オーナー一覧を読み出すタスク
	 */
	public static SmartLockTask<List<UUID>> doReadOwnerList(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret) {
		return new SmartLockTask<List<UUID>>(sExecutor) {
			@Override
			public List<UUID> doWork(final Progress progress) throws Exception {
				// The default request timeout of 10000 ms here bounds the final authentication
				// reply, because the owner list arrives in that reply.
				return doRequestInternal(context, smartLock, createReadOwnerListRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret), 10000, progress);
			}
		};
	}

	/**
	 * スマートロックのオーナー一覧を読み出します。
	 * EKey に権限がある場合のみオーナー一覧を読み出すことができます。
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock オーナーを読み出すスマートロック
	 * @param rsaPrivateKey オーナー及びクライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey オーナー及びクライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey オーナーの OAEP 専用 RSA 秘密鍵
	 * @param eKey オーナーの EKey
	 * @param guestSecret オーナーの EKeySecret
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return オーナー一覧を読み出すタスク
	 */
	public static SmartLockTask<List<UUID>> doReadOwnerList(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		return new SmartLockTask<List<UUID>>(sExecutor) {
			@Override
			public List<UUID> doWork(final Progress progress) throws Exception {
				// Parameterised SmartLock variant of the owner-list read.
				return doRequestInternal(context, smartLock, createReadOwnerListRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
			}
		};
	}

	/**
	 * スマートロックのオーナー一覧を読み出します。
	 * EKey に権限がある場合のみオーナー一覧を読み出すことができます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param rsaPrivateKey オーナー及びクライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey オーナー及びクライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey オーナーの OAEP 専用 RSA 秘密鍵
	 * @param eKey オーナーの EKey
	 * @param guestSecret オーナーの EKeySecret
	 * @return オーナー一覧
	 */
	public static List<UUID> readOwnerList(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret) throws Exception {
		// Blocking read on a caller-held connection.
		return doReadOwnerList(context, connection, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret).execute();
	}

	/**
	 * スマートロックのオーナー一覧を読み出します。
	 * EKey に権限がある場合のみオーナー一覧を読み出すことができます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param rsaPrivateKey オーナー及びクライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey オーナー及びクライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey オーナーの OAEP 専用 RSA 秘密鍵
	 * @param eKey オーナーの EKey
	 * @param guestSecret オーナーの EKeySecret
	 * @return オーナー一覧を読み出すタスク
	 */
	public static SmartLockTask<List<UUID>> doReadOwnerList(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret) {
		return new SmartLockTask<List<UUID>>(sExecutor) {
			@Override
			public List<UUID> doWork(final Progress progress) throws Exception {
				// Connection variant with default retries and a 10000 ms reply timeout.
				return doRequestInternal(context, connection, createReadOwnerListRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret), 10000, progress);
			}
		};
	}

	/**
	 * スマートロックのオーナー一覧を読み出します。
	 * EKey に権限がある場合のみオーナー一覧を読み出すことができます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param rsaPrivateKey オーナー及びクライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey オーナー及びクライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey オーナーの OAEP 専用 RSA 秘密鍵
	 * @param eKey オーナーの EKey
	 * @param guestSecret オーナーの EKeySecret
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return オーナー一覧を読み出すタスク
	 */
	public static SmartLockTask<List<UUID>> doReadOwnerList(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		return new SmartLockTask<List<UUID>>(sExecutor) {
			@Override
			public List<UUID> doWork(final Progress progress) throws Exception {
				// Fully parameterised connection variant.
				return doRequestInternal(context, connection, createReadOwnerListRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
			}
		};
	}

	/**
	 * Stateless Request; each attempt reauthenticates and reads a fresh list.
	 */
	static Request<List<UUID>> createReadOwnerListRequest(final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret) {
		return new Request<List<UUID>>() {
			@Override
			public List<UUID> request(final SmartLockConnection connection, final long requestTimeout, final Progress progress) throws Exception {
				return readOwnerListInternal(connection, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, requestTimeout, progress);
			}
		};
	}

	/**
	 * Unlike most commands, no follow-up frame is sent. The list is parsed from the authentication
	 * reply, so requestTimeout is passed into requestInternal.
	 */
	static List<UUID> readOwnerListInternal(final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final long requestTimeout, final Progress progress) throws Exception {
		// クライアント認証の応答にオーナー一覧が含まれます
		final ByteBuffer response = requestInternal(connection, EKeyUseCase.ReadOwnerList, new byte[2], rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, requestTimeout, progress);
		byte responseType = response.get();
		if (responseType != 0) {
			throw new SmartLockBadResponseException(SmartLockError.valueOf(responseType));
		}
		final ArrayList<UUID> ownerList = new ArrayList<UUID>();
		// Reads consecutive 16-byte IDs until fewer than 16 bytes remain, skipping DEVICE_ID_EMPTY
		// slots. Example: 48 bytes after the status hold three slots, and if the middle one is all
		// zero the list has two IDs.
		while (response.remaining() >= 16) {
			final UUID ownerDeviceID = SmartLockLibrary.getUUID(response);
			if (!ownerDeviceID.equals(DEVICE_ID_EMPTY)) {
				ownerList.add(ownerDeviceID);
			}
		}
		return ownerList;
	}

	/**
	 * スマートロックのキャリブレーション(モータの位置調整)を開始します。
	 * EKey に権限がある場合のみキャリブレーションを開始できます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @throws BluetoothLEDeviceNotFoundException スマートロックが見つからない場合に投げられます。
	 * @throws BluetoothLENotSupportedException 必要な機能が不足している場合に投げられます。
	 * @throws BluetoothLEGattException GATT 接続に失敗した場合に投げられます。
	 * @throws SmartLockTimeoutException 応答がない場合に投げられます。
	 * @throws SmartLockNoResponseException スマートロックから応答がない場合に投げられます。
	 * @throws SmartLockCloudConnectException 認証用サーバへの接続に失敗した場合に投げられます。
	 * @throws SmartLockBadResponseException スマートロックからの応答が不正な場合に投げられます。
	 * @throws InterruptedException スレッドが中断された場合に投げられます。
	 */
	public static void calibrateStart(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret) throws Exception {
		// Blocking wrapper that authenticates and starts calibration in mode 0.
		doCalibrateStart(context, connection, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret).execute();
	}

	/**
	 * スマートロックのキャリブレーション(モータの位置調整)を非同期的に開始します。
	 * EKey に権限がある場合のみキャリブレーションを開始できます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @return キャリブレーションを開始するタスク
	 */
	public static SmartLockTask<Void> doCalibrateStart(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret) {
		return new SmartLockTask<Void>(sExecutor) {
			@Override
			public Void doWork(final Progress progress) throws Exception {
				// Request timeout of 10000 ms for the mode-0 reply; authentication keeps its own
				// fixed 10000 ms.
				doRequestInternal(context, connection, createCalibrateStartRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret), 10000, progress);
				return null;
			}
		};
	}

	/**
	 * スマートロックのキャリブレーション(モータの位置調整)を非同期的に開始します。
	 * EKey に権限がある場合のみキャリブレーションを開始できます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return キャリブレーションを開始するタスク
	 */
	public static SmartLockTask<Void> doCalibrateStart(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		return new SmartLockTask<Void>(sExecutor) {
			@Override
			public Void doWork(final Progress progress) throws Exception {
				// Caller-set connect and request settings for the calibration start.
				doRequestInternal(context, connection, createCalibrateStartRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
				return null;
			}
		};
	}

	/**
	 * Each retry reauthenticates before sending mode 0 again.
	 */
	static Request<Void> createCalibrateStartRequest(final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret) {
		return new Request<Void>() {
			@Override
			public Void request(final SmartLockConnection connection, final long requestTimeout, final Progress progress) throws Exception {
				calibrateStartInternal(connection, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, requestTimeout, progress);
				return null;
			}
		};
	}

	/**
	 * Authenticates with use case Calibrate and, on success, sends calibration mode 0 through
	 * calibrateInternal on the same connection.
	 */
	static void calibrateStartInternal(final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final long requestTimeout, final Progress progress) throws Exception {
		// クライアント認証
		final ByteBuffer response = requestInternal(connection, EKeyUseCase.Calibrate, new byte[2], rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, 10000, progress);
		byte responseType = response.get();
		if (responseType != 0) {
			throw new SmartLockBadResponseException(SmartLockError.valueOf(responseType));
		}
		// キャリブレーション開始 (モード 0)
		calibrateInternal(connection, (byte)0x0, requestTimeout, progress);
	}

	/**
	 * The frame has length 3: type {2, 5} and the mode byte, 5 bytes in an 8-byte buffer. This
	 * method does not authenticate; calibrateStartInternal authenticates before calling it, while
	 * doCalibrate calls it directly.
	 */
	static void calibrateInternal(final SmartLockConnection connection, final byte mode, final long requestTimeout, final Progress progress) throws Exception {
		progress.report(Step.Calibration, 0, 1);
		final ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort((short)3);
		buffer.put((byte)0x2);
		buffer.put((byte)0x5);
		buffer.put(mode);
		buffer.flip();
		if (!connection.writeCommand(buffer, 5000)) {
			throw new SmartLockNoResponseException();
		}
		// Slock2client end
		final ByteBuffer modeTransferResult = connection.readResponse(requestTimeout);
		// Waits requestTimeout, which is 10000 ms from the open, close and test-open entry points.
		if (modeTransferResult == null || !modeTransferResult.hasRemaining()) {
			throw new SmartLockNoResponseException();
		}
		final byte modeTransferResultType = modeTransferResult.get();
		if (modeTransferResultType != 0) {
			throw new SmartLockBadResponseException(SmartLockError.valueOf(modeTransferResultType));
		}
		progress.report(Step.Calibration, 1, 1);
	}

	/**
	 * Runs calibrateInternal directly rather than through doRequestInternal. There is no connect
	 * step, no retry and no reconnect, so a missing reply fails the task immediately.
	 */
	static SmartLockTask<Void> doCalibrate(final SmartLockConnection connection, final byte mode, final long requestTimeout) {
		return new SmartLockTask<Void>(sExecutor) {
			@Override
			public Void doWork(final Progress progress) throws Exception {
				calibrateInternal(connection, mode, requestTimeout, progress);
				return null;
			}
		};
	}

	/**
	 * スマートロックのキャリブレーション(モータの位置調整)のための解錠を開始します。
	 * スマートロックのモータがこの操作によってフリーになるため、測定指などで確認しながら解錠をしてください。
	 * 操作の要求タイムアウト時間は 10 秒です。
	 * @param connection 接続
	 * @throws SmartLockTimeoutException 応答がない場合に投げられます。
	 * @throws SmartLockNoResponseException スマートロックから応答がない場合に投げられます。
	 * @throws SmartLockCloudConnectException 認証用サーバへの接続に失敗した場合に投げられます。
	 * @throws SmartLockBadResponseException スマートロックからの応答が不正な場合に投げられます。
	 * @throws InterruptedException スレッドが中断された場合に投げられます。
	 */
	public static void calibrateOpen(final SmartLockConnection connection) throws Exception {
		// Blocking wrapper for mode 1.
		doCalibrateOpen(connection).execute();
	}

	/**
	 * スマートロックのキャリブレーション(モータの位置調整)のための解錠を非同期的に開始します。
	 * スマートロックのモータがこの操作によってフリーになるため、測定指などで確認しながら解錠をしてください。
	 * 操作の要求タイムアウト時間は 10 秒です。
	 * @param connection 接続
	 * @return 操作を行うタスク
	 */
	public static SmartLockTask<Void> doCalibrateOpen(final SmartLockConnection connection) {
		// Mode 1 with a 10000 ms reply timeout.
		return doCalibrate(connection, (byte)0x1, 10000);
	}

	/**
	 * スマートロックのキャリブレーション(モータの位置調整)のための施錠を開始します。
	 * 施錠の測定が行われます。
	 * 操作の要求タイムアウト時間は 10 秒です。
	 * @param connection 接続
	 * @throws SmartLockTimeoutException 応答がない場合に投げられます。
	 * @throws SmartLockNoResponseException スマートロックから応答がない場合に投げられます。
	 * @throws SmartLockCloudConnectException 認証用サーバへの接続に失敗した場合に投げられます。
	 * @throws SmartLockBadResponseException スマートロックからの応答が不正な場合に投げられます。
	 * @throws InterruptedException スレッドが中断された場合に投げられます。
	 */
	public static void calibrateClose(final SmartLockConnection connection) throws Exception {
		// Blocking wrapper for mode 2.
		doCalibrateClose(connection).execute();
	}

	/**
	 * スマートロックのキャリブレーション(モータの位置調整)のための施錠を非同期的に開始します。
	 * 施錠の測定が行われます。
	 * 操作の要求タイムアウト時間は 10 秒です。
	 * @param connection 接続
	 * @return 操作を行うタスク
	 */
	public static SmartLockTask<Void> doCalibrateClose(final SmartLockConnection connection) {
		// Mode 2, with the same framing and timeout as the other modes.
		return doCalibrate(connection, (byte)0x2, 10000);
	}

	/**
	 * スマートロックのキャリブレーション(モータの位置調整)のために自動解錠を省略した開始を行います。
	 * 初回に解錠を測定した後の動作になります。
	 * 操作の要求タイムアウト時間は 10 秒です。
	 * @param connection 接続
	 * @throws SmartLockTimeoutException 応答がない場合に投げられます。
	 * @throws SmartLockNoResponseException スマートロックから応答がない場合に投げられます。
	 * @throws SmartLockCloudConnectException 認証用サーバへの接続に失敗した場合に投げられます。
	 * @throws SmartLockBadResponseException スマートロックからの応答が不正な場合に投げられます。
	 * @throws InterruptedException スレッドが中断された場合に投げられます。
	 */
	public static void calibrateTestOpen(final SmartLockConnection connection) throws Exception {
		// Blocking wrapper for mode 3.
		doCalibrateTestOpen(connection).execute();
	}

	/**
	 * スマートロックのキャリブレーション(モータの位置調整)のために自動解錠を省略した開始を非同期的に行います。
	 * 初回に解錠を測定した後の動作になります。
	 * 操作の要求タイムアウト時間は 10 秒です。
	 * @param connection 接続
	 * @return 操作を行うタスク
	 */
	public static SmartLockTask<Void> doCalibrateTestOpen(final SmartLockConnection connection) {
		// Mode 3. The three calibration modes differ only in this byte.
		return doCalibrate(connection, (byte)0x3, 10000);
	}

	/**
	 * 動作ログを読み出します。
	 * EKey に権限がある場合のみ読み出すことができます。
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey 読み出しの権限がある EKey
	 * @param guestSecret EKeySecret  暗号化された鍵
	 * @param firstLogID 読み出し開始するログ ID
	 * @return 動作ログ一覧
	 * @throws BluetoothLEDeviceNotFoundException スマートロックが見つからない場合に投げられます。
	 * @throws BluetoothLENotSupportedException 必要な機能が不足している場合に投げられます。
	 * @throws BluetoothLEGattException GATT 接続に失敗した場合に投げられます。
	 * @throws SmartLockTimeoutException 応答がない場合に投げられます。
	 * @throws SmartLockNoResponseException スマートロックから応答がない場合に投げられます。
	 * @throws SmartLockCloudConnectException 認証用サーバへの接続に失敗した場合に投げられます。
	 * @throws SmartLockBadResponseException スマートロックからの応答が不正な場合に投げられます。
	 * @throws InterruptedException スレッドが中断された場合に投げられます。
	 */
	public static List<LogEntry> readLog(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final int firstLogID) throws Exception {
		// Blocking log read on a pooled connection. It returns every entry from firstLogID onward
		// that the lock sends before an empty batch.
		return doReadLog(context, smartLock, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, firstLogID).execute();
	}

	/**
	 * 動作ログを非同期的に読み出します。
	 * EKey に権限がある場合のみ読み出すことができます。
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey 読み出しの権限がある EKey
	 * @param guestSecret EKeySecret  暗号化された鍵
	 * @param firstLogID 読み出し開始するログ ID
	 * @return 動作ログを読み出すタスク
	 */
	public static SmartLockTask<List<LogEntry>> doReadLog(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final int firstLogID) {
		return new SmartLockTask<List<LogEntry>>(sExecutor) {
			@Override
			public List<LogEntry> doWork(final Progress progress) throws Exception {
				// Uses 10000 ms per batch reply. The whole multi-batch read is one Request, so a
				// retry reauthenticates and restarts from firstLogID.
				return doRequestInternal(context, smartLock, createReadLogRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, firstLogID), 10000, progress);
			}
		};
	}

	/**
	 * 動作ログを非同期的に読み出します。
	 * EKey に権限がある場合のみ読み出すことができます。
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey 読み出しの権限がある EKey
	 * @param guestSecret EKeySecret  暗号化された鍵
	 * @param firstLogID 読み出し開始するログ ID
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return 動作ログを読み出すタスク
	 */
	public static SmartLockTask<List<LogEntry>> doReadLog(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final int firstLogID, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		return new SmartLockTask<List<LogEntry>>(sExecutor) {
			@Override
			public List<LogEntry> doWork(final Progress progress) throws Exception {
				// Parameterised SmartLock variant of the log read.
				return doRequestInternal(context, smartLock, createReadLogRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, firstLogID), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
			}
		};
	}

	/**
	 * 動作ログを読み出します。
	 * EKey に権限がある場合のみ読み出すことができます。
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey 読み出しの権限がある EKey
	 * @param guestSecret EKeySecret  暗号化された鍵
	 * @param firstLogID 読み出し開始するログ ID
	 * @return 動作ログ一覧
	 */
	public static List<LogEntry> readLog(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final int firstLogID) throws Exception {
		// Blocking log read on a caller-held connection.
		return doReadLog(context, connection, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, firstLogID).execute();
	}

	/**
	 * 動作ログを非同期的に読み出します。
	 * EKey に権限がある場合のみ読み出すことができます。
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey 読み出しの権限がある EKey
	 * @param guestSecret EKeySecret  暗号化された鍵
	 * @param firstLogID 読み出し開始するログ ID
	 * @return 動作ログを読み出すタスク
	 */
	public static SmartLockTask<List<LogEntry>> doReadLog(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final int firstLogID) {
		return new SmartLockTask<List<LogEntry>>(sExecutor) {
			@Override
			public List<LogEntry> doWork(final Progress progress) throws Exception {
				// Connection variant with the default retries.
				return doRequestInternal(context, connection, createReadLogRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, firstLogID), 10000, progress);
			}
		};
	}

	/**
	 * 動作ログを読み出します。
	 * EKey に権限がある場合のみ読み出すことができます。
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey 読み出しの権限がある EKey
	 * @param guestSecret EKeySecret  暗号化された鍵
	 * @param firstLogID 読み出し開始するログ ID
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return 動作ログを読み出すタスク
	 */
	public static SmartLockTask<List<LogEntry>> doReadLog(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final int firstLogID, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		return new SmartLockTask<List<LogEntry>>(sExecutor) {
			@Override
			public List<LogEntry> doWork(final Progress progress) throws Exception {
				// Fully parameterised connection variant.
				return doRequestInternal(context, connection, createReadLogRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, firstLogID), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
			}
		};
	}

	/**
	 * Captures firstLogID, while the batch cursor lives inside readLogInternal. Entries gathered
	 * before a failure are discarded when requestInternal retries.
	 */
	static Request<List<LogEntry>> createReadLogRequest(final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final int firstLogID) {
		return new Request<List<LogEntry>>() {
			@Override
			public List<LogEntry> request(final SmartLockConnection connection, final long requestTimeout, final Progress progress) throws Exception {
				return readLogInternal(connection, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, firstLogID, requestTimeout, progress);
			}
		};
	}

	/**
	 * Each following batch starts at the reply's own begin ID plus the number of entries received,
	 * not at the requested ID. Example: asking from 100, the lock answers with begin 100 and 8
	 * entries, so the next request asks from 108. A batch of 3 from 108 leads to a request from
	 * 111, and an empty reply ends the loop. If the first batch is empty, no further request is
	 * sent.
	 */
	static List<LogEntry> readLogInternal(final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final int firstLogID, final long requestTimeout, final Progress progress) throws Exception {
		// 最初の読み出しでクライアント認証を行い、空の応答が返るまで 8 件ずつ読み出します
		final List<LogEntry> logs = new ArrayList<LogEntry>();
		final Pair<Integer, List<LogEntry>> firstLogData = readLogFirstInternal(connection, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, firstLogID, (byte)8, requestTimeout, progress);
		if (!firstLogData.second.isEmpty()) {
			logs.addAll(firstLogData.second);
			// Uses the begin ID echoed in the reply, so a lock that starts elsewhere than
			// firstLogID still gets a consistent cursor.
			int nextLogID = firstLogData.first + firstLogData.second.size();
			for (;;) {
				// Progress stays at 1/2 for every batch after the first, since the number of
				// batches is not known in advance.
				progress.report(Step.ReadLog, 1, 2);
				final Pair<Integer, List<LogEntry>> nextLogData = readLogNextInternal(connection, nextLogID, (byte)8, requestTimeout);
				if (nextLogData.second.isEmpty()) {
					break;
				}
				logs.addAll(nextLogData.second);
				nextLogID = nextLogData.first + nextLogData.second.size();
			}
		}
		// Also reached when the first batch was empty.
		progress.report(Step.ReadLog, 2, 2);
		return logs;
	}

	/**
	 * Authenticates with use case ReadLog and a fixed 10000 ms, then sends the first batch request
	 * in the same session.
	 */
	static Pair<Integer, List<LogEntry>> readLogFirstInternal(final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final int firstLogID, final byte count, final long requestTimeout, final Progress progress) throws Exception {
		// クライアント認証
		final ByteBuffer response = requestInternal(connection, EKeyUseCase.ReadLog, new byte[2], rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, 10000, progress);
		final byte responseType = response.get();
		if (responseType != 0) {
			throw new SmartLockBadResponseException(SmartLockError.valueOf(responseType));
		}
		progress.report(Step.ReadLog, 0, 2);
		return readLogNextInternal(connection, firstLogID, count, requestTimeout);
	}

	/**
	 * The request frame has length 7: type {2, 5}, a 4-byte little-endian start ID and a 1-byte
	 * count, 9 bytes in a 16-byte buffer.
	 */
	static Pair<Integer, List<LogEntry>> readLogNextInternal(final SmartLockConnection connection, final int firstLogID, final byte count, final long requestTimeout) throws Exception {
		// ログ読み出し要求
		final List<LogEntry> logList = new ArrayList<LogEntry>();
		final ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort((short)7);
		buffer.put((byte)0x2);
		buffer.put((byte)0x5);
		buffer.putInt(firstLogID);
		buffer.put(count);
		buffer.flip();
		if (!connection.writeCommand(buffer, 5000)) {
			throw new SmartLockNoResponseException();
		}
		// Slock2client end
		final ByteBuffer slotTransferResult = connection.readResponse(requestTimeout);
		if (slotTransferResult == null || !slotTransferResult.hasRemaining()) {
			throw new SmartLockNoResponseException();
		}
		final byte slotTransferResultType = slotTransferResult.get();
		if (slotTransferResultType != 0) {
			throw new SmartLockBadResponseException(SmartLockError.valueOf(slotTransferResultType));
		}
		// A 4-byte begin ID must follow the status; without it the reply is rejected with Failed.
		if (slotTransferResult.remaining() < 4) {
			throw new SmartLockBadResponseException(SmartLockError.Failed);
		}
		// The begin ID comes from the lock. Entry IDs are numbered from it, not from the requested
		// firstLogID.
		final int beginLogID = slotTransferResult.getInt();
		int logID = beginLogID;
		// Each entry is 24 bytes: a type byte, three parameter bytes, a 4-byte timestamp and a
		// 16-byte UUID. A trailing remainder of fewer than 24 bytes is ignored. Example: 52 bytes
		// after the begin ID give two entries and 4 leftover bytes.
		while (slotTransferResult.remaining() >= 24) {
			final byte type = slotTransferResult.get();
			final byte param1 = slotTransferResult.get();
			final byte param2 = slotTransferResult.get();
			final byte param3 = slotTransferResult.get();
			final int timestamp = slotTransferResult.getInt();
			final UUID uuid = SmartLockLibrary.getUUID(slotTransferResult);
			// The timestamp is converted by SmartLockLibrary.getDateSinceTimeBase, and the raw int
			// is not kept in the entry.
			logList.add(new LogEntry(logID, SmartLockLogType.valueOf(type), param1, param2, param3, SmartLockLibrary.getDateSinceTimeBase(timestamp), uuid));
			++logID;
		}
		return Pair.create(beginLogID, logList);
	}

	/**
	 * スマートロックの設定を変更します。
	 * EKey に権限がある場合のみ設定変更ができます。
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock 設定変更するスマートロック
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param volume 動作音の音量 [0(Off), 1(Low), 2(High)]
	 * @param autoCloseTime 自動施錠の設定時間
	 * @param autoCloseBuzzer 自動施付加のブザーの有効・無効 (1:有効, 0:無効)
	 * @throws BluetoothLEDeviceNotFoundException スマートロックが見つからない場合に投げられます。
	 * @throws BluetoothLENotSupportedException 必要な機能が不足している場合に投げられます。
	 * @throws BluetoothLEGattException GATT 接続に失敗した場合に投げられます。
	 * @throws SmartLockTimeoutException 応答がない場合に投げられます。
	 * @throws SmartLockNoResponseException スマートロックから応答がない場合に投げられます。
	 * @throws SmartLockCloudConnectException 認証用サーバへの接続に失敗した場合に投げられます。
	 * @throws SmartLockBadResponseException スマートロックからの応答が不正な場合に投げられます。
	 * @throws InterruptedException スレッドが中断された場合に投げられます。
	 */
	public static void changeSettings(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final byte volume, final byte autoCloseTime, final byte autoCloseBuzzer) throws Exception {
		// Blocking wrapper over the SmartLock doChangeSettings.
		doChangeSettings(context, smartLock, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, volume, autoCloseTime, autoCloseBuzzer).execute();
	}

	/**
	 * Request Master KeyするBluetooth Unlockの初期化
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock 対象となるスマートロック
	 * @param registerDeviceID 登録するマスターキー端末IDを渡す
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param masterKey マスターキー
	 * @param encKey EncKey
	 * @param pn pin番号
	 * @return スマートロックの設定を変更するタスク
	 */
	public static SmartLockTask<Void> registerMasterKey(final Context context, final SmartLock smartLock, final UUID registerDeviceID, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final byte[] masterKey, final byte[] encKey,final byte pn) {
		// Default path with 10000 ms for the reply to the master-key frame. Authentication uses
		// its own fixed 10000 ms.
		return new SmartLockTask<Void>(sExecutor) {
			@Override
			public Void doWork(final Progress progress) throws Exception {
				doRequestInternal(context, smartLock, createRegisterMasterKey(registerDeviceID, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, masterKey, encKey,pn), 10000, progress);
				return null;
			}
		};
	}

	/**
	 * Request Master KeyするBluetooth Unlockの初期化
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param registerDeviceID 登録するマスターキー端末IDを渡す
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param masterKey マスターキー
	 * @param encKey EncKey
	 * @param pn pin番号
	 * @return スマートロックの設定を変更するタスク
	 */
	public static SmartLockTask<Void> registerMasterKey(final Context context, final SmartLockConnection connection, final UUID registerDeviceID, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final byte[] masterKey, final byte[] encKey,final byte pn, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		// Connection variant. doRequestInternal's Void result is returned directly.
		return new SmartLockTask<Void>(sExecutor) {
			@Override
			public Void doWork(final Progress progress) throws Exception {
				return doRequestInternal(context, connection, createRegisterMasterKey(registerDeviceID, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, masterKey, encKey, pn), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
			}
		};
	}

	/**
	 * The master key is encrypted inside registerMasterKeyInternal, so each retry reauthenticates,
	 * encrypts it again and sends it again.
	 */
	static Request<Void> createRegisterMasterKey(final UUID registerDeviceID, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
												  final EKey eKey, final EKeySecret guestSecret, final byte[] masterKey, final byte[] enckey,final byte pn) {
		return new Request<Void>() {
			@Override
			public Void request(final SmartLockConnection connection, final long requestTimeout, final Progress progress) throws Exception {
				registerMasterKeyInternal(registerDeviceID, connection, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, masterKey, enckey, pn, requestTimeout, progress);
				return null;
			}
		};
	}

	/**
	 * Authenticates with use case RegisterMasterKey, then sends either a register frame when
	 * masterKey is given or a reset frame when it is null.
	 */
	static void registerMasterKeyInternal(final UUID registerDeviceID, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final byte[] masterKey, final byte[] enckey, final byte pn,final long requestTimeout, final Progress progress) throws Exception {
		// クライアント認証
		final ByteBuffer response = requestInternal(connection, EKeyUseCase.RegisterMasterKey, new byte[2], rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, 10000, progress);
		byte responseType = response.get();
		if (responseType != 0) {
			throw new SmartLockBadResponseException(SmartLockError.valueOf(responseType));
		}

		byte[] encryptedMasterkey = null;
		// masterKey is encrypted with AES/ECB/NoPadding under enckey. Its length must be a
		// multiple of 16 and enckey must be a valid AES key length, or the cipher throws.
		if (masterKey != null) {
			final Cipher masterKeyAes = Cipher.getInstance("AES/ECB/NoPadding");
			masterKeyAes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(enckey, "AES"));
			encryptedMasterkey = masterKeyAes.doFinal(masterKey);
		}
		final byte[] deviceID = SmartLockLibrary.UUIDToByteArray(registerDeviceID);

		progress.report(Step.BUSettings, 0, 1);
		final ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		// Reset frame: length 18 + 2 = 20, covering type {2, 5}, sub-command 1, the 16-byte device
		// ID and pn, for 22 bytes in a 64-byte buffer.
		if (encryptedMasterkey == null) {
			buffer.putShort((short) (18 +2));
			buffer.put((byte) 0x2);
			buffer.put((byte) 0x5); //Request Type
			buffer.put((byte) 0x1); //Reset
			buffer.put(deviceID);
			buffer.put(pn);
			buffer.flip();
		}
		else {
			// Register frame with a fixed length of 36 = 3 + 16 + 1 + 16. This matches only a
			// 16-byte encrypted master key, which means a 16-byte masterKey.
			buffer.putShort((short) 36);
			buffer.put((byte) 0x2);
			buffer.put((byte) 0x5); //Request Type
			buffer.put((byte) 0x0); //Register
			buffer.put(deviceID);
			buffer.put(pn);
			buffer.put(encryptedMasterkey);
			buffer.flip();
		}
		if (!connection.writeCommand(buffer, 5000)) {
			throw new SmartLockNoResponseException();
		}

		// Slock2client end
		final ByteBuffer settingTransferResult = connection.readResponse(requestTimeout);
		// Only the status byte of the reply is checked.
		if (settingTransferResult == null || !settingTransferResult.hasRemaining()) {
			throw new SmartLockNoResponseException();
		}
		final byte settingTransferResultType = settingTransferResult.get();
		if (settingTransferResultType != 0) {
			throw new SmartLockBadResponseException(SmartLockError.valueOf(settingTransferResultType));
		}
		progress.report(Step.BUSettings, 1, 1);
	}

	/**
	 * BluetoothUnlockの有効化・無効化
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock 接続
	 * @param registerDeviceID 登録するマスターキー端末IDを渡す
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param enabled buの有効化・無効化状態のboolean
	 * @return スマートロックの設定を変更するタスク
	 */
	public static SmartLockTask<Void> setBUEnabled(final Context context, final SmartLock smartLock, final UUID registerDeviceID, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
												   final EKey eKey, final EKeySecret guestSecret, final boolean enabled) {
		// Default-path task for the enable or disable flag, with 10000 ms for the reply.
		return new SmartLockTask<Void>(sExecutor) {
			@Override
			public Void doWork(final Progress progress) throws Exception {
				doRequestInternal(context, smartLock, createSetBUEnabled(registerDeviceID, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, enabled), 10000, progress);
				return null;
			}
		};
	}

	/**
	 * BluetoothUnlockの有効化・無効化
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param registerDeviceID 登録するマスターキー端末IDを渡す
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param enabled buの有効化・無効化状態のboolean
	 * @return スマートロックの設定を変更するタスク
	 */
	public static SmartLockTask<Void> setBUEnabled(final Context context, final SmartLockConnection connection, final UUID registerDeviceID, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
												   final EKey eKey, final EKeySecret guestSecret, final boolean enabled, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		// Connection variant with caller-set timeouts and retries.
		return new SmartLockTask<Void>(sExecutor) {
			@Override
			public Void doWork(final Progress progress) throws Exception {
				return doRequestInternal(context, connection, createSetBUEnabled(registerDeviceID, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, enabled), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
			}
		};
	}

	/**
	 * BluetoothUnlockの有効化・無効化
	 * @param registerDeviceID 登録するマスターキー端末IDを渡す
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param enabled buの有効化・無効化状態のboolean
	 * @return 設定を変更する要求
	 */
	static Request<Void> createSetBUEnabled(final UUID registerDeviceID, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
												  final EKey eKey, final EKeySecret guestSecret, final boolean enabled) {
		// Each retry reauthenticates and sends the flag frame again.
		return new Request<Void>() {
			@Override
			public Void request(final SmartLockConnection connection, final long requestTimeout, final Progress progress) throws Exception {
				setBUEnabledInternal(registerDeviceID, connection, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, enabled, requestTimeout, progress);
				return null;
			}
		};
	}

	/**
	 * Authenticates through requestInternal before sending the flag frame on the same connection.
	 */
	static void setBUEnabledInternal(final UUID registerDeviceID, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
									  final EKey eKey, final EKeySecret guestSecret, final boolean enabled,final long requestTimeout, final Progress progress) throws Exception {
		// クライアント認証
		final ByteBuffer response = requestInternal(connection, EKeyUseCase.RegisterMasterKey, new byte[2], rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, 10000, progress);
		byte responseType = response.get();
		if (responseType != 0) {
			throw new SmartLockBadResponseException(SmartLockError.valueOf(responseType));
		}

		progress.report(Step.BUSettings, 0, 1);
		final ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		// Length is 2 + 2 = 4: type {2, 5}, sub-command 2 and a flag of 1 or 0, giving a 6-byte
		// frame.
		buffer.putShort((short) (2 +2));
		buffer.put((byte) 0x2);
		buffer.put((byte) 0x5); //Request Type
		buffer.put((byte) 0x2); //BU ENABLE
		buffer.put(enabled ? (byte)0x1 : (byte)0x0);
		buffer.flip();

		if (!connection.writeCommand(buffer, 5000)) {
			throw new SmartLockNoResponseException();
		}

		// Slock2client end
		final ByteBuffer settingTransferResult = connection.readResponse(requestTimeout);
		// The status byte is checked, and a non-zero value throws with the lock's error.
		if (settingTransferResult == null || !settingTransferResult.hasRemaining()) {
			throw new SmartLockNoResponseException();
		}
		final byte settingTransferResultType = settingTransferResult.get();
		if (settingTransferResultType != 0) {
			throw new SmartLockBadResponseException(SmartLockError.valueOf(settingTransferResultType));
		}
		progress.report(Step.BUSettings, 1, 1);
	}

	/**
	 * BluetoothUnlockの有効化・無効化 の読み出し
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock 接続
	 * @return スマートロックの状態を確認します
	 */
	public static SmartLockTask<Boolean> getBUEnabled(final Context context, final SmartLock smartLock) {
		// No EKey or keys are taken, so the query runs without client authentication.
		return new SmartLockTask<Boolean>(sExecutor) {
			@Override
			public Boolean doWork(final Progress progress) throws Exception {
				return doRequestInternal(context, smartLock, createGetBUEnabled(), 10000, progress);
			}
		};
	}

	/**
	 * BluetoothUnlockの有効化・無効化 の読み出し
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @return スマートロックの状態を確認します
	 */
	public static SmartLockTask<Boolean> getBUEnabled(final Context context, final SmartLockConnection connection, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		// Connection variant with caller-set timeouts and retries.
		return new SmartLockTask<Boolean>(sExecutor) {
			@Override
			public Boolean doWork(final Progress progress) throws Exception {
				return doRequestInternal(context, connection, createGetBUEnabled(), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
			}
		};
	}

	/**
	 * Stateless Request; each attempt sends the query frame again.
	 */
	static Request<Boolean> createGetBUEnabled() {
		return new Request<Boolean>() {
			@Override
			public Boolean request(final SmartLockConnection connection, final long requestTimeout, final Progress progress) throws Exception {
				return getBUEnabledInternal(connection, requestTimeout, progress);
			}
		};
	}


	/**
	 * Sends a frame of type {3, 5} and looks only at the first reply byte. Unlike the other
	 * commands, that byte is not treated as a status and never raises a lock error.
	 */
	static Boolean getBUEnabledInternal(final SmartLockConnection connection, final long requestTimeout, final Progress progress) throws Exception {
		progress.report(Step.BUSettings, 0, 1);
		final ByteBuffer buffer = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort((short)(2 +1));
		buffer.put((byte) 0x3);
		buffer.put((byte) 0x5); //Request Type
		buffer.flip();
		if (!connection.writeCommand(buffer, 5000)) {
			throw new SmartLockNoResponseException();
		}

		// Slock2client end
		final ByteBuffer resultBUChallenge = connection.readResponse(requestTimeout);
		if (resultBUChallenge == null || !resultBUChallenge.hasRemaining()) {
			throw new SmartLockNoResponseException();
		}

		// Progress completes before the byte is inspected, so 1/1 is reported for both true and
		// false results.
		progress.report(Step.BUSettings, 1, 1);
		final byte result = resultBUChallenge.get();
		// The mask turns the signed byte into a value from 0 to 255 before comparing. (byte)0x91
		// is -111 as a byte, and -111 & 0xFF is 145, which is 0x91. Without the mask the
		// comparison with the int literal would never match. Every other value yields false.
		if(( result & 0xFF )== 0x91)
			return true;
		return false;
	}


	/**
	 * SmartLock-target settings task with the default connect and request retries and a 10000 ms
	 * reply timeout.
	 */
	public static SmartLockTask<Void> doChangeSettings(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final byte volume, final byte autoCloseTime, final byte autoCloseBuzzer) {
		return new SmartLockTask<Void>(sExecutor) {
			@Override
			public Void doWork(final Progress progress) throws Exception {
				doRequestInternal(context, smartLock, createChangeSettingsRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, volume, autoCloseTime, autoCloseBuzzer), 10000, progress);
				return null;
			}
		};
	}

	/**
	 * Fully parameterised SmartLock variant of the settings change.
	 */
	public static SmartLockTask<Void> doChangeSettings(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final byte volume, final byte autoCloseTime, final byte autoCloseBuzzer, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		return new SmartLockTask<Void>(sExecutor) {
			@Override
			public Void doWork(final Progress progress) throws Exception {
				doRequestInternal(context, smartLock, createChangeSettingsRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, volume, autoCloseTime, autoCloseBuzzer), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
				return null;
			}
		};
	}

	/**
	 * スマートロックの設定を変更します。
	 * EKey に権限がある場合のみ設定変更ができます。
	 * 要求タイムアウト時間は 10 秒に設定されます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param volume 動作音の音量 [0(Off), 1(Low), 2(High)]
	 * @param autoCloseTime 自動施錠の設定時間
	 * @param autoCloseBuzzer 自動施付加のブザーの有効・無効 (1:有効, 0:無効)
	 * @throws BluetoothLEDeviceNotFoundException スマートロックが見つからない場合に投げられます。
	 * @throws BluetoothLENotSupportedException 必要な機能が不足している場合に投げられます。
	 * @throws BluetoothLEGattException GATT 接続に失敗した場合に投げられます。
	 * @throws SmartLockTimeoutException 応答がない場合に投げられます。
	 * @throws SmartLockNoResponseException スマートロックから応答がない場合に投げられます。
	 * @throws SmartLockCloudConnectException 認証用サーバへの接続に失敗した場合に投げられます。
	 * @throws SmartLockBadResponseException スマートロックからの応答が不正な場合に投げられます。
	 * @throws InterruptedException スレッドが中断された場合に投げられます。
	 */
	public static void changeSettings(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final byte volume, final byte autoCloseTime, final byte autoCloseBuzzer) throws Exception {
		// Blocking wrapper over the connection variant.
		doChangeSettings(context, connection, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, volume, autoCloseTime, autoCloseBuzzer).execute();
	}

	/**
	 * スマートロックの設定を非同期的に変更します。
	 * EKey に権限がある場合のみ設定変更ができます。
	 * 要求タイムアウト時間は 10 秒に設定されます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param volume 動作音の音量 [0(Off), 1(Low), 2(High)]
	 * @param autoCloseTime 自動施錠の設定時間
	 * @param autoCloseBuzzer 自動施付加のブザーの有効・無効 (1:有効, 0:無効)
	 * @return スマートロックの設定を変更するタスク
	 */
	public static SmartLockTask<Void> doChangeSettings(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final byte volume, final byte autoCloseTime, final byte autoCloseBuzzer) {
		return new SmartLockTask<Void>(sExecutor) {
			@Override
			public Void doWork(final Progress progress) throws Exception {
				// Default timeouts for a caller-held connection, which stays open.
				doRequestInternal(context, connection, createChangeSettingsRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, volume, autoCloseTime, autoCloseBuzzer), 10000, progress);
				return null;
			}
		};
	}

	/**
	 * スマートロックの設定を非同期的に変更します。
	 * EKey に権限がある場合のみ設定変更ができます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param volume 動作音の音量 [0(Off), 1(Low), 2(High)]
	 * @param autoCloseTime 自動施錠の設定時間
	 * @param autoCloseBuzzer 自動施付加のブザーの有効・無効 (1:有効, 0:無効)
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return スマートロックの設定を変更するタスク
	 */
	public static SmartLockTask<Void> doChangeSettings(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final byte volume, final byte autoCloseTime, final byte autoCloseBuzzer, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		return new SmartLockTask<Void>(sExecutor) {
			@Override
			public Void doWork(final Progress progress) throws Exception {
				// Fully parameterised connection variant.
				doRequestInternal(context, connection, createChangeSettingsRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, volume, autoCloseTime, autoCloseBuzzer), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
				return null;
			}
		};
	}

	/**
	 * Each retry reauthenticates and sends the same three setting bytes.
	 */
	static Request<Void> createChangeSettingsRequest(final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final byte volume, final byte autoCloseTime, final byte autoCloseBuzzer) {
		return new Request<Void>() {
			@Override
			public Void request(final SmartLockConnection connection, final long requestTimeout, final Progress progress) throws Exception {
				changeSettingsInternal(connection, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, volume, autoCloseTime, autoCloseBuzzer, requestTimeout, progress);
				return null;
			}
		};
	}

	/**
	 * Authenticates with use case ChangeSettings, then sends the three setting bytes exactly as
	 * given.
	 */
	static void changeSettingsInternal(final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final byte volume, final byte autoCloseTime, final byte autoCloseBuzzer, final long requestTimeout, final Progress progress) throws Exception {
		// クライアント認証
		final ByteBuffer response = requestInternal(connection, EKeyUseCase.ChangeSettings, new byte[2], rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, 10000, progress);
		final byte responseType = response.get();
		if (responseType != 0) {
			throw new SmartLockBadResponseException(SmartLockError.valueOf(responseType));
		}
		progress.report(Step.ChangeSettings, 0, 1);
		final ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		// Length 5 covers the two type bytes and the three setting bytes, giving a 7-byte frame.
		buffer.putShort((short)5);
		buffer.put((byte)0x2); // index 2
		buffer.put((byte)0x5); // index 3
		buffer.put(volume); // index 4
		buffer.put(autoCloseTime); // index 5
		buffer.put(autoCloseBuzzer); // index 6
		buffer.flip();
		if (!connection.writeCommand(buffer, 5000)) {
			throw new SmartLockNoResponseException();
		}
		// Slock2client end
		final ByteBuffer settingTransferResult = connection.readResponse(requestTimeout);
		// Waits requestTimeout, and only the status byte is examined.
		if (settingTransferResult == null || !settingTransferResult.hasRemaining()) {
			throw new SmartLockNoResponseException();
		}
		final byte settingTransferResultType = settingTransferResult.get();
		if (settingTransferResultType != 0) {
			throw new SmartLockBadResponseException(SmartLockError.valueOf(settingTransferResultType));
		}
		progress.report(Step.ChangeSettings, 1, 1);
	}

	/**
	 * スマートロックのステータスを読み出します。
	 * EKey に権限がある場合のみ読み出しができます。
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock 対象となるスマートロック
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @return スマートロックのステータス
	 * @throws BluetoothLEDeviceNotFoundException スマートロックが見つからない場合に投げられます。
	 * @throws BluetoothLENotSupportedException 必要な機能が不足している場合に投げられます。
	 * @throws BluetoothLEGattException GATT 接続に失敗した場合に投げられます。
	 * @throws SmartLockTimeoutException 応答がない場合に投げられます。
	 * @throws SmartLockNoResponseException スマートロックから応答がない場合に投げられます。
	 * @throws SmartLockCloudConnectException 認証用サーバへの接続に失敗した場合に投げられます。
	 * @throws SmartLockBadResponseException スマートロックからの応答が不正な場合に投げられます。
	 * @throws InterruptedException スレッドが中断された場合に投げられます。
	 */
	public static SmartLockStatus readStatus(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret) throws Exception {
		// Blocking status read that goes through the battery-first fallback in
		// doReadStatusInternal.
		return doReadStatus(context, smartLock, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret).execute();
	}

	/**
	 * スマートロックのステータスを非同期的に読み出します。
	 * EKey に権限がある場合のみ読み出しができます。
	 * 要求タイムアウト時間は 10 秒に設定されます。
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock 対象となるスマートロック
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @return スマートロックのステータスを読み出すタスク
	 */
	public static SmartLockTask<SmartLockStatus> doReadStatus(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret) {
		return new SmartLockTask<SmartLockStatus>(sExecutor) {
			@Override
			public SmartLockStatus doWork(final Progress progress) throws Exception {
				// Goes through doReadStatusInternal rather than calling doRequestInternal
				// directly. It first asks for battery data and falls back to a read without it.
				return doReadStatusInternal(context, smartLock, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, 10000, progress);
			}
		};
	}

	/**
	 * スマートロックのステータスを非同期的に読み出します。
	 * EKey に権限がある場合のみ読み出しができます。
	 * 要求タイムアウト時間は 10 秒に設定されます。
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock 対象となるスマートロック
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param checkBattery 電池の残量を読み出す場合 true
	 * @return スマートロックのステータスを読み出すタスク
	 */
	public static SmartLockTask<SmartLockStatus> doReadStatus(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final boolean checkBattery) {
		return new SmartLockTask<SmartLockStatus>(sExecutor) {
			@Override
			public SmartLockStatus doWork(final Progress progress) throws Exception {
				// With an explicit checkBattery there is no fallback. Exactly one battery mode is
				// requested, with the default retries.
				return doRequestInternal(context, smartLock, createReadStatusRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, checkBattery), 10000, progress);
			}
		};
	}

	/**
	 * スマートロックのステータスを非同期的に読み出します。
	 * EKey に権限がある場合のみ読み出しができます。
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock 対象となるスマートロック
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return スマートロックのステータスを読み出すタスク
	 */
	public static SmartLockTask<SmartLockStatus> doReadStatus(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		return new SmartLockTask<SmartLockStatus>(sExecutor) {
			@Override
			public SmartLockStatus doWork(final Progress progress) throws Exception {
				// Fallback path with caller-set connect settings. The first, battery-checking
				// attempt always uses 0 request retries.
				return doReadStatusInternal(context, smartLock, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
			}
		};
	}

	/**
	 * スマートロックのステータスを非同期的に読み出します。
	 * EKey に権限がある場合のみ読み出しができます。
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock 対象となるスマートロック
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param checkBattery 電池の残量を読み出す場合 true
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return スマートロックのステータスを読み出すタスク
	 */
	public static SmartLockTask<SmartLockStatus> doReadStatus(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final boolean checkBattery, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		return new SmartLockTask<SmartLockStatus>(sExecutor) {
			@Override
			public SmartLockStatus doWork(final Progress progress) throws Exception {
				// Explicit battery mode with caller-set settings and no fallback.
				return doRequestInternal(context, smartLock, createReadStatusRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, checkBattery), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
			}
		};
	}

	/**
	 * スマートロックのステータスを読み出します。
	 * EKey に権限がある場合のみ読み出しができます。
	 * 要求タイムアウト時間は 10 秒に設定されます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @return スマートロックのステータス
	 * @throws BluetoothLEDeviceNotFoundException スマートロックが見つからない場合に投げられます。
	 * @throws BluetoothLENotSupportedException 必要な機能が不足している場合に投げられます。
	 * @throws BluetoothLEGattException GATT 接続に失敗した場合に投げられます。
	 * @throws SmartLockTimeoutException 応答がない場合に投げられます。
	 * @throws SmartLockNoResponseException スマートロックから応答がない場合に投げられます。
	 * @throws SmartLockCloudConnectException 認証用サーバへの接続に失敗した場合に投げられます。
	 * @throws SmartLockBadResponseException スマートロックからの応答が不正な場合に投げられます。
	 * @throws InterruptedException スレッドが中断された場合に投げられます。
	 */
	public static SmartLockStatus readStatus(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret) throws Exception {
		// Blocking status read on a caller-held connection.
		return doReadStatus(context, connection, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret).execute();
	}

	/**
	 * スマートロックのステータスを非同期的に読み出します。
	 * EKey に権限がある場合のみ読み出しができます。
	 * 要求タイムアウト時間は 10 秒に設定されます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @return スマートロックのステータスを読み出すタスク
	 */
	public static SmartLockTask<SmartLockStatus> doReadStatus(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret) {
		return new SmartLockTask<SmartLockStatus>(sExecutor) {
			@Override
			public SmartLockStatus doWork(final Progress progress) throws Exception {
				// Connection variant using the fallback with the default settings.
				return doReadStatusInternal(context, connection, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, 10000, progress);
			}
		};
	}

	/**
	 * スマートロックのステータスを非同期的に読み出します。
	 * EKey に権限がある場合のみ読み出しができます。
	 * 要求タイムアウト時間は 10 秒に設定されます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param checkBattery 電池の残量を読み出す場合 true
	 * @return スマートロックのステータスを読み出すタスク
	 */
	public static SmartLockTask<SmartLockStatus> doReadStatus(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final boolean checkBattery) {
		return new SmartLockTask<SmartLockStatus>(sExecutor) {
			@Override
			public SmartLockStatus doWork(final Progress progress) throws Exception {
				// Connection variant with an explicit battery mode and no fallback.
				return doRequestInternal(context, connection, createReadStatusRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, checkBattery), 10000, progress);
			}
		};
	}

	/**
	 * スマートロックのステータスを非同期的に読み出します。
	 * EKey に権限がある場合のみ読み出しができます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return スマートロックのステータスを読み出すタスク
	 */
	public static SmartLockTask<SmartLockStatus> doReadStatus(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		return new SmartLockTask<SmartLockStatus>(sExecutor) {
			@Override
			public SmartLockStatus doWork(final Progress progress) throws Exception {
				// Connection variant of the fallback with caller-set settings.
				return doReadStatusInternal(context, connection, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
			}
		};
	}

	/**
	 * スマートロックのステータスを非同期的に読み出します。
	 * EKey に権限がある場合のみ読み出しができます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param checkBattery 電池の残量を読み出す場合 true
	 * @param connectTimeout 接続タイムアウト時間 (ミリ秒単位)
	 * @param connectRetryCount 接続の再試行回数
	 * @param requestTimeout 要求タイムアウト時間 (ミリ秒単位)
	 * @param requestRetryCount 要求の再試行回数
	 * @return スマートロックのステータスを読み出すタスク
	 */
	public static SmartLockTask<SmartLockStatus> doReadStatus(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final boolean checkBattery, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		return new SmartLockTask<SmartLockStatus>(sExecutor) {
			@Override
			public SmartLockStatus doWork(final Progress progress) throws Exception {
				// Fully parameterised connection variant with an explicit battery mode.
				return doRequestInternal(context, connection, createReadStatusRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, checkBattery), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
			}
		};
	}

	/**
	 * Default overload: 15000 ms connect timeout, 4 connect retries, and 2 request retries for the
	 * fallback attempt.
	 */
	static SmartLockStatus doReadStatusInternal(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final long requestTimeout, final Progress progress) throws Exception {
		return doReadStatusInternal(context, smartLock, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, 15000, 4, requestTimeout, 2, progress);
	}

	/**
	 * The same defaults for a caller-held connection.
	 */
	static SmartLockStatus doReadStatusInternal(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final long requestTimeout, final Progress progress) throws Exception {
		return doReadStatusInternal(context, connection, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, 15000, 4, requestTimeout, 2, progress);
	}

	/**
	 * Tries once with checkBattery true and requestRetryCount 0, so a SmartLockNoResponseException
	 * is not retried there; instead it triggers a second full request with checkBattery false and
	 * the caller's retry count. Any other exception from the first attempt propagates without a
	 * fallback. Each doRequestInternal call takes and releases its own pool reference.
	 */
	static SmartLockStatus doReadStatusInternal(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount, final Progress progress) throws Exception {
		SmartLockStatus status;
		try {
			status = doRequestInternal(context, smartLock, createReadStatusRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, true), connectTimeout, connectRetryCount, requestTimeout, 0, progress);
		}
		catch (SmartLockNoResponseException e) {
			status = doRequestInternal(context, smartLock, createReadStatusRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, false), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
		}
		return status;
	}

	/**
	 * Connection variant of the same fallback, without pool bookkeeping.
	 */
	static SmartLockStatus doReadStatusInternal(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount, final Progress progress) throws Exception {
		SmartLockStatus status;
		try {
			status = doRequestInternal(context, connection, createReadStatusRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, true), connectTimeout, connectRetryCount, requestTimeout, 0, progress);
		}
		catch (SmartLockNoResponseException e) {
			status = doRequestInternal(context, connection, createReadStatusRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, false), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
		}
		return status;
	}

	/**
	 * checkBattery becomes the first byte of the authentication params.
	 */
	static Request<SmartLockStatus> createReadStatusRequest(final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final boolean checkBattery) {
		return new Request<SmartLockStatus>() {
			@Override
			public SmartLockStatus request(final SmartLockConnection connection, final long requestTimeout, final Progress progress) throws Exception {
				return readStatusInternal(connection, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, checkBattery, requestTimeout, progress);
			}
		};
	}

	/**
	 * requestTimeout goes into requestInternal because no follow-up frame is sent; the final
	 * authentication reply is the whole answer.
	 */
	static SmartLockStatus readStatusInternal(final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final boolean checkBattery, final long requestTimeout, final Progress progress) throws Exception {
		// クライアント認証の応答にステータスが含まれます
		final byte params[] = new byte[2];
		// Only params[0] varies. params[1] is always 0, matching the two zero bytes that the other
		// commands send.
		params[0] = checkBattery ? (byte)0x1 : (byte)0x0;
		params[1] = (byte)0x0;
		final ByteBuffer response = requestInternal(connection, EKeyUseCase.ReadStatus, params, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, requestTimeout, progress);
		byte responseType = response.get();
		if (responseType != 0) {
			throw new SmartLockBadResponseException(SmartLockError.valueOf(responseType));
		}
		// Six bytes are mandatory after the status: volume, auto-close time, two battery power
		// values, the active battery and the auto-close buzzer.
		if (response.remaining() < 6) {
			throw new SmartLockBadResponseException(SmartLockError.Failed);
		}
		final byte volume = response.get();
		final byte autoCloseTime = response.get();
		final byte batteryPower1 = response.get();
		final byte batteryPower2 = response.get();
		final byte activeBattery = response.get();
		final byte autoCloseBuzzer = response.get();
		// Optional seventh byte. When it is absent, buSupport stays 0xFF, which is -1 as a signed
		// byte.
		byte buSupport = (byte)0xFF;
		if(response.remaining() >0) {
			buSupport = response.get();
		}
		// The constructor's order differs from the wire order: autoCloseBuzzer is passed third,
		// before the battery values.
		return new SmartLockStatus(volume, autoCloseTime, autoCloseBuzzer, batteryPower1, batteryPower2, activeBattery, buSupport);
	}

	/**
	 * スマートロックのファームウェアを更新します。
	 * EKey に権限がある場合のみ更新できます。
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock 対象となるスマートロック
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param file ファームウェアのファイル
	 */
	public static void upgradeFirmware(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final File file) throws Exception {
		// Blocking wrapper for the plain firmware upload.
		doUpgradeFirmware(context, smartLock, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, file).execute();
	}

	/**
	 * スマートロックのファームウェアを非同期的に更新します。
	 * EKey に権限がある場合のみ更新できます。
	 * 要求タイムアウト時間は 10 秒に設定されます。
	 * @return ファームウェアを更新するタスク
	 */
	public static SmartLockTask<Void> doUpgradeFirmware(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final File file) {
		// Default retries. The whole upload is one Request, so a retry reauthenticates and
		// restarts the file from its first byte.
		return new SmartLockTask<Void>(sExecutor) {
			@Override
			public Void doWork(final Progress progress) throws Exception {
				doRequestInternal(context, smartLock, createUpgradeFirmwareRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, file), 10000, progress);
				return null;
			}
		};
	}

	/**
	 * スマートロックのファームウェアを非同期的に更新します。
	 * EKey に権限がある場合のみ更新できます。
	 * @return ファームウェアを更新するタスク
	 */
	public static SmartLockTask<Void> doUpgradeFirmware(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final File file, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		// Parameterised SmartLock variant of the plain upload.
		return new SmartLockTask<Void>(sExecutor) {
			@Override
			public Void doWork(final Progress progress) throws Exception {
				doRequestInternal(context, smartLock, createUpgradeFirmwareRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, file), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
				return null;
			}
		};
	}

	/**
	 * スマートロックのファームウェアを更新します。
	 * EKey に権限がある場合のみ更新できます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param file ファームウェアのファイル
	 */
	public static void upgradeFirmware(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final File file) throws Exception {
		// Blocking upload on a caller-held connection.
		doUpgradeFirmware(context, connection, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, file).execute();
	}

	/**
	 * スマートロックのファームウェアを非同期的に更新します。
	 * EKey に権限がある場合のみ更新できます。
	 * 要求タイムアウト時間は 10 秒に設定されます。
	 * @return ファームウェアを更新するタスク
	 */
	public static SmartLockTask<Void> doUpgradeFirmware(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final File file) {
		// Connection variant with a 10000 ms wait for the final hash reply.
		return new SmartLockTask<Void>(sExecutor) {
			@Override
			public Void doWork(final Progress progress) throws Exception {
				doRequestInternal(context, connection, createUpgradeFirmwareRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, file), 10000, progress);
				return null;
			}
		};
	}

	/**
	 * スマートロックのファームウェアを非同期的に更新します。
	 * EKey に権限がある場合のみ更新できます。
	 * @return ファームウェアを更新するタスク
	 */
	public static SmartLockTask<Void> doUpgradeFirmware(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final File file, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		// Fully parameterised connection variant.
		return new SmartLockTask<Void>(sExecutor) {
			@Override
			public Void doWork(final Progress progress) throws Exception {
				doRequestInternal(context, connection, createUpgradeFirmwareRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, file), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
				return null;
			}
		};
	}

	/**
	 * The file is opened inside upgradeFirmwareInternal, so each attempt reads it again from the
	 * start.
	 */
	static Request<Void> createUpgradeFirmwareRequest(final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final File file) {
		return new Request<Void>() {
			@Override
			public Void request(final SmartLockConnection connection, final long requestTimeout, final Progress progress) throws Exception {
				upgradeFirmwareInternal(connection, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, file, requestTimeout, progress);
				return null;
			}
		};
	}

	/**
	 * After authenticating with use case UpdateFirmware, streams the file in frames of up to 60
	 * data bytes, each acknowledged by the lock. It then sends an empty frame and finally the
	 * SHA-256 of everything sent.
	 */
	static void upgradeFirmwareInternal(final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final File file, final long requestTimeout, final Progress progress) throws Exception {
		// クライアント認証
		final ByteBuffer response = requestInternal(connection, EKeyUseCase.UpdateFirmware, new byte[2], rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, 10000, progress);
		final byte responseType = response.get();
		if (responseType != 0) {
			throw new SmartLockBadResponseException(SmartLockError.valueOf(responseType));
		}
		// The file length is cast to int and used only as the progress total.
		final int transferSize = (int)file.length();
		int transferProgress = 0;
		progress.report(Step.TransferFirmware, 0, transferSize);
		final MessageDigest digest = MessageDigest.getInstance("SHA256");
		final FileInputStream in = new FileInputStream(file);
		try {
			// 60 data bytes plus the 4-byte header make frames of at most 64 bytes, well inside
			// the 128-byte buffer.
			final byte[] buffer = new byte[60];
			for (;;) {
				final ByteBuffer transferBuffer = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
				// read may return fewer than 60 bytes, and the frame carries exactly readSize.
				// Example: a 130-byte file goes out as 60, 60 and 10 bytes, with progress 60, 120
				// and 130 of 130, followed by the empty frame.
				final int readSize = in.read(buffer);
				// read returns -1 at end of file. The same frame type with no data then marks the
				// end of the transfer.
				if (readSize <= 0) {
					// 空のブロックで転送の終了を通知します
					transferBuffer.putShort((short)2);
					transferBuffer.put((byte)0x2);
					transferBuffer.put((byte)0x5);
				}
				else {
					transferBuffer.putShort((short)(readSize + 2));
					transferBuffer.put((byte)0x2);
					transferBuffer.put((byte)0x5);
					transferBuffer.put(buffer, 0, readSize);
					// The digest covers exactly the bytes sent, in the order sent.
					digest.update(buffer, 0, readSize);
				}
				transferBuffer.flip();
				if (!connection.writeCommand(transferBuffer, 5000)) {
					throw new SmartLockNoResponseException();
				}
				// Every frame, including the empty one, must be acknowledged with status 0 within
				// 10000 ms.
				final ByteBuffer firmwareTransferResult = connection.readResponse(10000);
				if (firmwareTransferResult == null || !firmwareTransferResult.hasRemaining()) {
					throw new SmartLockNoResponseException();
				}
				final byte firmwareTransferResultType = firmwareTransferResult.get();
				if (firmwareTransferResultType != 0) {
					throw new SmartLockBadResponseException(SmartLockError.valueOf(firmwareTransferResultType));
				}
				// The loop exits only after the empty frame has been acknowledged.
				if (readSize <= 0) {
					break;
				}
				transferProgress += readSize;
				progress.report(Step.TransferFirmware, transferProgress, transferSize);
			}
		}
		finally {
			// Closed on every path, including exceptions thrown mid-transfer.
			in.close();
		}
		// ファームウェア全体のハッシュを送信して検証します
		final byte[] hash = digest.digest();
		// The 32-byte hash goes in a frame of type {2, 6} with length 34.
		final ByteBuffer hashTransferBuffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		hashTransferBuffer.putShort((short)(hash.length + 2));
		hashTransferBuffer.put((byte)0x2);
		hashTransferBuffer.put((byte)0x6);
		hashTransferBuffer.put(hash);
		hashTransferBuffer.flip();
		progress.report(Step.VerifyFirmware, 0, 1);
		if (!connection.writeCommand(hashTransferBuffer, 5000)) {
			throw new SmartLockNoResponseException();
		}
		// A null or empty reply lets the method finish with progress 1/1; only a non-zero status
		// byte throws.
		final ByteBuffer hashTransferResult = connection.readResponse(requestTimeout);
		if (hashTransferResult != null && hashTransferResult.hasRemaining()) {
			final byte hashTransferResultType = hashTransferResult.get();
			if (hashTransferResultType != 0) {
				throw new SmartLockBadResponseException(SmartLockError.valueOf(hashTransferResultType));
			}
		}
		progress.report(Step.VerifyFirmware, 1, 1);
	}

	/**
	 * 署名付きファームウェアでスマートロックのファームウェアを更新します。
	 * EKey に権限がある場合のみ更新できます。
	 * @param context 呼び出し元コンテキスト
	 * @param smartLock 対象となるスマートロック
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param file ファームウェアのファイル
	 */
	public static void upgradeFirmwareSecure(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final File file) throws Exception {
		// Blocking wrapper for the signed-image upload.
		doUpgradeFirmwareSecure(context, smartLock, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, file).execute();
	}

	/**
	 * 署名付きファームウェアでスマートロックのファームウェアを非同期的に更新します。
	 * 要求タイムアウト時間は 10 秒に設定されます。
	 * @return ファームウェアを更新するタスク
	 */
	public static SmartLockTask<Void> doUpgradeFirmwareSecure(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final File file) {
		return new SmartLockTask<Void>(sExecutor) {
			@Override
			public Void doWork(final Progress progress) throws Exception {
				// Default retries. A retry reauthenticates and sends the file again from the
				// start.
				doRequestInternal(context, smartLock, createUpgradeFirmwareSecureRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, file), 10000, progress);
				return null;
			}
		};
	}

	/**
	 * 署名付きファームウェアでスマートロックのファームウェアを非同期的に更新します。
	 * @return ファームウェアを更新するタスク
	 */
	public static SmartLockTask<Void> doUpgradeFirmwareSecure(final Context context, final SmartLock smartLock, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final File file, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		return new SmartLockTask<Void>(sExecutor) {
			@Override
			public Void doWork(final Progress progress) throws Exception {
				// Parameterised SmartLock variant of the signed upload.
				doRequestInternal(context, smartLock, createUpgradeFirmwareSecureRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, file), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
				return null;
			}
		};
	}

	/**
	 * 署名付きファームウェアでスマートロックのファームウェアを更新します。
	 * EKey に権限がある場合のみ更新できます。
	 * @param context 呼び出し元コンテキスト
	 * @param connection 接続
	 * @param rsaPrivateKey クライアント認証の RSA 秘密鍵
	 * @param mqPrivateKey クライアント認証の MQ 秘密鍵
	 * @param oaepPrivateKey クライアント認証の OAEP 専用 RSA 秘密鍵
	 * @param eKey この操作で使用する EKey
	 * @param guestSecret この操作で使用する EKeySecret 暗号化された鍵
	 * @param file ファームウェアのファイル
	 */
	public static void upgradeFirmwareSecure(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final File file) throws Exception {
		// Blocking signed upload on a caller-held connection.
		doUpgradeFirmwareSecure(context, connection, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, file).execute();
	}

	/**
	 * 署名付きファームウェアでスマートロックのファームウェアを非同期的に更新します。
	 * 要求タイムアウト時間は 10 秒に設定されます。
	 * @return ファームウェアを更新するタスク
	 */
	public static SmartLockTask<Void> doUpgradeFirmwareSecure(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final File file) {
		return new SmartLockTask<Void>(sExecutor) {
			@Override
			public Void doWork(final Progress progress) throws Exception {
				// Connection variant with a 10000 ms wait for the signature reply.
				doRequestInternal(context, connection, createUpgradeFirmwareSecureRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, file), 10000, progress);
				return null;
			}
		};
	}

	/**
	 * 署名付きファームウェアでスマートロックのファームウェアを非同期的に更新します。
	 * @return ファームウェアを更新するタスク
	 */
	public static SmartLockTask<Void> doUpgradeFirmwareSecure(final Context context, final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final File file, final long connectTimeout, final int connectRetryCount, final long requestTimeout, final int requestRetryCount) {
		return new SmartLockTask<Void>(sExecutor) {
			@Override
			public Void doWork(final Progress progress) throws Exception {
				// Fully parameterised connection variant.
				doRequestInternal(context, connection, createUpgradeFirmwareSecureRequest(rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, file), connectTimeout, connectRetryCount, requestTimeout, requestRetryCount, progress);
				return null;
			}
		};
	}

	/**
	 * The file is opened per attempt inside upgradeFirmwareSecureInternal.
	 */
	static Request<Void> createUpgradeFirmwareSecureRequest(final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final File file) {
		return new Request<Void>() {
			@Override
			public Void request(final SmartLockConnection connection, final long requestTimeout, final Progress progress) throws Exception {
				upgradeFirmwareSecureInternal(connection, rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, file, requestTimeout, progress);
				return null;
			}
		};
	}

	/**
	 * After authentication, sends the image in four acknowledged phases: an info frame {2, 5},
	 * body chunks {2, 6}, an empty {2, 6} frame, and the signature {2, 7}.
	 */
	static void upgradeFirmwareSecureInternal(final SmartLockConnection connection, final PrivateKey rsaPrivateKey, final MQPrivateKey mqPrivateKey, final PrivateKey oaepPrivateKey,
			final EKey eKey, final EKeySecret guestSecret, final File file, final long requestTimeout, final Progress progress) throws Exception {
		// クライアント認証
		final ByteBuffer response = requestInternal(connection, EKeyUseCase.UpdateFirmware, new byte[2], rsaPrivateKey, mqPrivateKey, oaepPrivateKey, eKey, guestSecret, 10000, progress);
		final byte responseType = response.get();
		if (responseType != 0) {
			throw new SmartLockBadResponseException(SmartLockError.valueOf(responseType));
		}
		// ファイルは 4 バイトのファームウェア情報、本体、末尾 128 バイトの署名から成ります
		final int transferSize = (int)file.length() - 128;
		// The progress total excludes the 128-byte signature. A 1000-byte file reports 872, of
		// which 4 are info bytes and 868 are body bytes.
		int transferProgress = 0;
		progress.report(Step.TransferFirmware, 0, transferSize);
		final FileInputStream in = new FileInputStream(file);
		try {
			final byte[] firmwareInfo = new byte[4];
			int offset = 0;
			final int infoSize = firmwareInfo.length;
			// Loops until all 4 bytes are in, since read may return fewer. End of file before that
			// is reported as Failed.
			while (offset < infoSize) {
				final int readSize = in.read(firmwareInfo, offset, infoSize - offset);
				if (readSize < 0) {
					throw new SmartLockBadResponseException(SmartLockError.Failed);
				}
				offset += readSize;
				// The info bytes count toward progress, so progress after this phase is 4 of
				// transferSize.
				transferProgress += readSize;
			}
			final ByteBuffer firmwareInfoTransferBuffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
			firmwareInfoTransferBuffer.putShort((short)(firmwareInfo.length + 2));
			firmwareInfoTransferBuffer.put((byte)0x2);
			firmwareInfoTransferBuffer.put((byte)0x5);
			firmwareInfoTransferBuffer.put(firmwareInfo);
			firmwareInfoTransferBuffer.flip();
			if (!connection.writeCommand(firmwareInfoTransferBuffer, 5000)) {
				throw new SmartLockNoResponseException();
			}
			final ByteBuffer firmwareInfoTransferResult = connection.readResponse(10000);
			if (firmwareInfoTransferResult == null || !firmwareInfoTransferResult.hasRemaining()) {
				throw new SmartLockNoResponseException();
			}
			final byte firmwareInfoTransferResultType = firmwareInfoTransferResult.get();
			if (firmwareInfoTransferResultType != 0) {
				throw new SmartLockBadResponseException(SmartLockError.valueOf(firmwareInfoTransferResultType));
			}
			progress.report(Step.TransferFirmware, transferProgress, transferSize);
			// Example: 868 body bytes go out as fourteen 60-byte chunks, 840 bytes, and one chunk
			// of 28.
			final int firmwareSize = transferSize - firmwareInfo.length;
			final byte[] chunk = new byte[60];
			offset = 0;
			while (offset < firmwareSize) {
				// The last chunk is capped at the body bytes still left, so no chunk reads into
				// the trailing signature.
				final int chunkSize = Math.min(firmwareSize - offset, 60);
				// A short read just sends a smaller chunk. offset advances by what was read, and
				// the loop continues until firmwareSize bytes have been sent.
				final int readSize = in.read(chunk, 0, chunkSize);
				if (readSize < 0) {
					throw new SmartLockBadResponseException(SmartLockError.Failed);
				}
				final ByteBuffer firmwareTransferBuffer = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
				firmwareTransferBuffer.putShort((short)(readSize + 2));
				firmwareTransferBuffer.put((byte)0x2);
				firmwareTransferBuffer.put((byte)0x6);
				firmwareTransferBuffer.put(chunk, 0, readSize);
				firmwareTransferBuffer.flip();
				if (!connection.writeCommand(firmwareTransferBuffer, 5000)) {
					throw new SmartLockNoResponseException();
				}
				// Each chunk must be acknowledged with status 0 within 10000 ms.
				final ByteBuffer firmwareTransferResult = connection.readResponse(10000);
				if (firmwareTransferResult == null || !firmwareTransferResult.hasRemaining()) {
					throw new SmartLockNoResponseException();
				}
				final byte firmwareTransferResultType = firmwareTransferResult.get();
				if (firmwareTransferResultType != 0) {
					throw new SmartLockBadResponseException(SmartLockError.valueOf(firmwareTransferResultType));
				}
				offset += readSize;
				transferProgress += readSize;
				progress.report(Step.TransferFirmware, transferProgress, transferSize);
			}
			// 空のブロックで本体の転送終了を通知します
			final ByteBuffer firmwareTransferBuffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
			// An empty frame of the body's type ends the body. It is acknowledged like the chunks.
			firmwareTransferBuffer.putShort((short)2);
			firmwareTransferBuffer.put((byte)0x2);
			firmwareTransferBuffer.put((byte)0x6);
			firmwareTransferBuffer.flip();
			if (!connection.writeCommand(firmwareTransferBuffer, 5000)) {
				throw new SmartLockNoResponseException();
			}
			final ByteBuffer firmwareTransferResult = connection.readResponse(10000);
			if (firmwareTransferResult == null || !firmwareTransferResult.hasRemaining()) {
				throw new SmartLockNoResponseException();
			}
			final byte firmwareTransferResultType = firmwareTransferResult.get();
			if (firmwareTransferResultType != 0) {
				throw new SmartLockBadResponseException(SmartLockError.valueOf(firmwareTransferResultType));
			}
			// Reads exactly 128 more bytes, looping over short reads. An early end of file is
			// reported as Failed.
			final byte[] signature = new byte[128];
			offset = 0;
			final int signatureSize = signature.length;
			while (offset < signatureSize) {
				final int readSize = in.read(signature, offset, signatureSize - offset);
				if (readSize < 0) {
					throw new SmartLockBadResponseException(SmartLockError.Failed);
				}
				offset += readSize;
			}
			// Length is 128 + 2 = 130, giving a 132-byte frame in a 256-byte buffer.
			final ByteBuffer signatureTransferBuffer = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
			signatureTransferBuffer.putShort((short)(signature.length + 2));
			signatureTransferBuffer.put((byte)0x2);
			signatureTransferBuffer.put((byte)0x7);
			signatureTransferBuffer.put(signature);
			signatureTransferBuffer.flip();
			progress.report(Step.VerifyFirmware, 0, 1);
			if (!connection.writeCommand(signatureTransferBuffer, 5000)) {
				throw new SmartLockNoResponseException();
			}
			// Waits requestTimeout. Progress 1/1 and the status check happen only when a reply
			// arrives; with no reply the method returns without reporting 1/1.
			final ByteBuffer signatureTransferResult = connection.readResponse(requestTimeout);
			if (signatureTransferResult != null && signatureTransferResult.hasRemaining()) {
				progress.report(Step.VerifyFirmware, 1, 1);
				final byte signatureTransferResultType = signatureTransferResult.get();
				if (signatureTransferResultType != 0) {
					throw new SmartLockBadResponseException(SmartLockError.valueOf(signatureTransferResultType));
				}
			}
		}
		finally {
			// Closed whichever phase failed.
			in.close();
		}
	}

	/**
	 * One decoded log record from readLogNextInternal. Its fields are public and mutable.
	 */
	public static class LogEntry {
		/**
		 * A sequential ID assigned from the reply's begin ID, not a value read for each entry.
		 */
		public int LogID;

		/**
		 * ログの種別
		 */
		public SmartLockLogType Type;

		/**
		 * ログパラメータ 1
		 * Type によって内容が変化します。
		 */
		public byte Param1;

		/**
		 * ログパラメータ 2
		 * Type によって内容が変化します。
		 */
		public byte Param2;

		/**
		 * ログパラメータ 3
		 * Type によって内容が変化します。
		 */
		public byte Param3;

		/**
		 * ログの記録時刻
		 */
		public Date Timestamp;

		/**
		 * 関連する端末ID
		 * Type によって内容が変化します。
		 */
		public UUID Uuid;

		/**
		 * Plain field assignment, with no validation.
		 */
		public LogEntry(final int logID, final SmartLockLogType type, final byte param1, final byte param2, final byte param3, final Date timestamp,final UUID uuid) {
			LogID = logID;
			Type = type;
			Param1 = param1;
			Param2 = param2;
			Param3 = param3;
			Timestamp = timestamp;
			Uuid = uuid;
		}
	}

	/**
	 * The parsed tail of the open or close reply. Fields that were absent hold NoAlert, None or
	 * Unknown.
	 */
	public static class OpenOrCloseResult {
		public SmartLockBatteryAlert BatteryAlert;
		public SmartLockExtError ExtError;
		public SmartLockBatteryStatus BatteryStatusA;
		public SmartLockBatteryStatus BatteryStatusB;
		/**
		 * Values are stored as given.
		 */
		public OpenOrCloseResult(final SmartLockBatteryAlert batteryAlert, final SmartLockExtError extError, final SmartLockBatteryStatus batteryStatusA, final SmartLockBatteryStatus batteryStatusB) {
			BatteryAlert = batteryAlert;
			ExtError = extError;
			BatteryStatusA = batteryStatusA;
			BatteryStatusB = batteryStatusB;
		}
	}

	/**
	 * One retryable unit of work on a connected SmartLockConnection. requestInternal may call
	 * request several times and reconnect between calls, and every implementation here builds its
	 * frames and nonces inside request.
	 */
	interface Request<T> {
		T request(SmartLockConnection connection, long requestTimeout, Progress progress) throws Exception;
	}

	/**
	 * A pool slot holding the shared connection and how many holders are using it.
	 */
	static class ConnectionEntry {
		public SmartLockConnection Connection;
		public AtomicInteger ActiveCount;
		public ConnectionEntry(final SmartLockConnection connection) {
			Connection = connection;
			// Starts at 1 because getConnectionInternal creates the entry for its first caller.
			// Later callers increment it, and disconnect decrements it.
			ActiveCount = new AtomicInteger(1);
		}
	}

	/**
	 * Wraps MQ_unittest in a task on the shared executor. No connection is involved.
	 */
	public static SmartLockTask<Boolean> doMQ_unittest() {
		return new SmartLockTask<Boolean>(sExecutor) {
			@Override
			protected Boolean doWork(final Progress progress) throws Exception {
				return MQ_unittest(progress);
			}
		};
	}

	/**
	 * Runs six MQLibrary checks in a fixed order and stops at the first one that returns false.
	 * MQUnitTest progress advances by one after each passing check, so the last reported value
	 * shows how many passed. Example: if the third check fails, progress stops at 2/6 and false is
	 * returned.
	 */
	public static boolean MQ_unittest(final Progress progress) throws Exception {
		progress.report(Step.MQUnitTest, 0, 6);
		if (MQLibrary.MQ_Test_Valid_ID14()) {
			progress.report(Step.MQUnitTest, 1, 6);
			if (MQLibrary.MQ_Test_Invalid_ID14()) {
				progress.report(Step.MQUnitTest, 2, 6);
				if (MQLibrary.MQ_Test_Valid_ID56()) {
					progress.report(Step.MQUnitTest, 3, 6);
					if (MQLibrary.MQ_Test_Invalid_ID56()) {
						progress.report(Step.MQUnitTest, 4, 6);
						if (MQLibrary.MQ_Test_Valid_Sig()) {
							progress.report(Step.MQUnitTest, 5, 6);
							if (MQLibrary.MQ_Test_Invalid_Sig()) {
								progress.report(Step.MQUnitTest, 6, 6);
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
}
