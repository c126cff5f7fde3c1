package me.quavovio.smartlock.lib.Util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * ログユーティリティクラス
 *
 */
public final class LogUtil {

	/**
	 * Used as the message when only a Throwable is logged.
	 */
	private static final String EXCEPTION_MESSAGE = "Exception";
    private static final String DEFAULT_TAG = "LockApp";
    private String mTag;

    /**
     * デフォルトのタグを用いてVERBOSEを出力します
     * @param msg
     */
    public static int v(String msg) {
        // The one-argument methods use DEFAULT_TAG. The instance methods use mTag.
        return v(DEFAULT_TAG, msg);
    }

    /**
     * デフォルトのタグを用いてDEBUGを出力します
     * @param msg
     */
    public static int d(String msg) {
        return d(DEFAULT_TAG, msg);
    }

    /**
     * デフォルトのタグを用いてINFOを出力します
     * @param msg
     */
    public static int i(String msg) {
        return i(DEFAULT_TAG, msg);
    }

    /**
     * デフォルトのタグを用いてWARNを出力します
     * @param msg
     */
    public static int w(String msg) {
        return w(DEFAULT_TAG, msg);
    }

    /**
     * デフォルトのタグを用いてERRORを出力します
     * @param msg
     */
    public static int e(String msg) {
        return e(DEFAULT_TAG, msg);
    }

    /**
     * VERBOSEを出力します
     * @param tag
     * @param msg
     * @return 出力成功時: {@code 0以外}, 出力失敗時: {@code 0}
     */
    public static int v(String tag, String msg) {
        // While isDebuggable returns false, every method here returns 0 and writes nothing.
        if (DebugUtil.isDebuggable()) {
            return Log.v(tag, msg);
        }
        return 0;
    }

    /**
     * DEBUGを出力します
     * @param tag
     * @param msg
     * @return 出力成功時: {@code 0以外}, 出力失敗時: {@code 0}
     */
    public static int d(String tag, String msg) {
        // Only debug with tag and msg also copies the line to the log file. Other levels go to
        // Logcat only.
        if (DebugUtil.isDebuggable()) {
            appendLog(tag + " " + msg);
            return Log.d(tag, msg);
        }
        return 0;
    }

    /**
     * INFOを出力します
     * @param tag
     * @param msg
     * @return 出力成功時: {@code 0以外}, 出力失敗時: {@code 0}
     */
    public static int i(String tag, String msg) {
        if (DebugUtil.isDebuggable()) {
            return Log.i(tag, msg);
        }
        return 0;
    }

    /**
     * WARNを出力します
     * @param tag
     * @param msg
     * @return 出力成功時: {@code 0以外}, 出力失敗時: {@code 0}
     */
    public static int w(String tag, String msg) {
        if (DebugUtil.isDebuggable()) {
            return Log.w(tag, msg);
        }
        return 0;
    }

    /**
     * ERRORを出力します
     * @param tag
     * @param msg
     * @return 出力成功時: {@code 0以外}, 出力失敗時: {@code 0}
     */
    public static int e(String tag, String msg) {
        if (DebugUtil.isDebuggable()) {
            return Log.e(tag, msg);
        }
        return 0;
    }

    /**
     * VERBOSEを出力します
     * @param tag
     * @param msg
     * @param tr
     * @return 出力成功時: {@code 0以外}, 出力失敗時: {@code 0}
     */
    public static int v(String tag, String msg, Throwable tr) {
        if (DebugUtil.isDebuggable()) {
            return Log.v(tag, msg, tr);
        }
        return 0;
    }

    /**
     * DEBUGを出力します
     * @param tag
     * @param msg
     * @param tr
     * @return 出力成功時: {@code 0以外}, 出力失敗時: {@code 0}
     */
    public static int d(String tag, String msg, Throwable tr) {
        if (DebugUtil.isDebuggable()) {
            return Log.d(tag, msg, tr);
        }
        return 0;
    }

    /**
     * INFOを出力します
     * @param tag
     * @param msg
     * @param tr
     * @return 出力成功時: {@code 0以外}, 出力失敗時: {@code 0}
     */
    public static int i(String tag, String msg, Throwable tr) {
        if (DebugUtil.isDebuggable()) {
            return Log.i(tag, msg, tr);
        }
        return 0;
    }

    /**
     * WARNを出力します
     * @param tag
     * @param msg
     * @param tr
     * @return 出力成功時: {@code 0以外}, 出力失敗時: {@code 0}
     */
    public static int w(String tag, String msg, Throwable tr) {
        if (DebugUtil.isDebuggable()) {
            return Log.w(tag, msg, tr);
        }
        return 0;
    }

    /**
     * ERRORを出力します
     * @param tag
     * @param msg
     * @param tr
     * @return 出力成功時: {@code 0以外}, 出力失敗時: {@code 0}
     */
    public static int e(String tag, String msg, Throwable tr) {
        if (DebugUtil.isDebuggable()) {
            return Log.e(tag, msg, tr);
        }
        return 0;
    }

    /**
     * WARNを出力します
     * @param tr
     * @return 出力成功時: {@code 0以外}, 出力失敗時: {@code 0}
     */
    public static int w(String tag, Throwable tr) {
        if (DebugUtil.isDebuggable()) {
            return Log.w(tag, tr);
        }
        return 0;
    }

    /**
     * ERRORを出力します
     * @param tr
     * @return 出力成功時: {@code 0以外}, 出力失敗時: {@code 0}
     */
    public static int e(Throwable tr) {
        // This logs with DEFAULT_TAG and "Exception" as the message.
        return e(DEFAULT_TAG, EXCEPTION_MESSAGE, tr);
    }

    /**
     * スタックトレースを出力します
     * @param tr
     * @return トレース
     */
    public static String getStackTraceString(Throwable tr) {
        if (DebugUtil.isDebuggable()) {
            return Log.getStackTraceString(tr);
        }
        // The result is null, not an empty string, when not debuggable, so callers must handle
        // null.
        return null;
    }

    /**
     * インスタンスを構築します
     * @param tag タグ名
     */
    public LogUtil(String tag) {
        // mTag is fixed for the instance. Every instance method logs under this tag.
        mTag = tag;
    }

    /**
     * インスタンスで処理を実装したデフォルトのタグを用いてVERBOSEを出力します
     * @param msg
     * @return 出力成功時: {@code 0以外}, 出力失敗時: {@code 0}
     */
    public int verbose(String msg) {
        return v(mTag, msg);
    }

    /**
     * インスタンスで処理を実装したデフォルトのタグを用いてDEBUGを出力します
     * @param msg
     * @return 出力成功時: {@code 0以外}, 出力失敗時: {@code 0}
     */
    public int debug(String msg) {
        return d(mTag, msg);
    }

    /**
     * インスタンスで処理を実装したデフォルトのタグを用いてINFOを出力します
     * @param msg
     * @return 出力成功時: {@code 0以外}, 出力失敗時: {@code 0}
     */
    public int info(String msg) {
        return i(mTag, msg);
    }

    /**
     * インスタンスで処理を実装したデフォルトのタグを用いてWARNを出力します
     * @param msg
     * @return 出力成功時: {@code 0以外}, 出力失敗時: {@code 0}
     */
    public int warn(String msg) {
        return w(mTag, msg);
    }

    /**
     * インスタンスで処理を実装したデフォルトのタグを用いてERRORを出力します
     * @param msg
     * @return 出力成功時: {@code 0以外}, 出力失敗時: {@code 0}
     */
    public int error(String msg) {
        return e(mTag, msg);
    }

    /**
     * インスタンスで処理を実装したデフォルトのタグを用いてVERBOSEを出力します
     * @param msg
     * @param tr
     * @return 出力成功時: {@code 0以外}, 出力失敗時: {@code 0}
     */
    public int verbose(String msg, Throwable tr) {
        return v(mTag, msg, tr);
    }

    /**
     * インスタンスで処理を実装したデフォルトのタグを用いてDEBUGを出力します
     * @param msg
     * @param tr
     * @return 出力成功時: {@code 0以外}, 出力失敗時: {@code 0}
     */
    public int debug(String msg, Throwable tr) {
        return d(mTag, msg, tr);
    }

    /**
     * インスタンスで処理を実装したデフォルトのタグを用いてINFOを出力します
     * @param msg
     * @param tr
     * @return 出力成功時: {@code 0以外}, 出力失敗時: {@code 0}
     */
    public int info(String msg, Throwable tr) {
        return i(mTag, msg, tr);
    }

    /**
     * インスタンスで処理を実装したデフォルトのタグを用いてWARNを出力します
     * @param tr
     * @return 出力成功時: {@code 0以外}, 出力失敗時: {@code 0}
     */
    public int warn(Throwable tr) {
        return w(mTag, tr);
    }

    /**
     * インスタンスで処理を実装したデフォルトのタグを用いてERRORを出力します
     * @param msg
     * @param tr
     * @return 出力成功時: {@code 0以外}, 出力失敗時: {@code 0}
     */
    public int error(String msg, Throwable tr) {
        return e(mTag, msg, tr);
    }

    /**
     * インスタンスで処理を実装したデフォルトのタグを用いてERRORを出力します
     * @param tr
     * @return 出力成功時: {@code 0以外}, 出力失敗時: {@code 0}
     */
    public int error(Throwable tr) {
        // Same as error(msg, tr) with "Exception" as the message.
        return error(EXCEPTION_MESSAGE, tr);
    }

    /**
     * The toast text is also appended to the log file, but only when debuggable.
     */
    public static void toast(Context context, String message) {
        if (DebugUtil.isDebuggable()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            appendLog(message);
        }
    }

    @SuppressLint("SimpleDateFormat")
	public static void appendLog(String text) {
        // Each line starts with a local time such as "2000/01/31 13:05:09", followed by a space
        // and the text.
        long systime = System.currentTimeMillis();
        Date date = new Date(systime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        File logFile = new File(Environment.getExternalStorageDirectory(), "log.file");
        // Failure to create the file is ignored, and the write below then fails silently too.
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
            }
        }
        try {
            // true opens in append mode, so earlier lines are kept across calls.
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(sdf.format(date) + " " + text);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
        }
    }
}
