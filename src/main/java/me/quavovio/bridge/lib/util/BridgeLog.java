/*
 * Gates every Android Log call behind one static flag that starts false, so nothing is printed
 * until setOutputFlag(true) is called. The overloads that take no tag log under the class's simple
 * name, "BridgeLog". The Throwable-only overloads log the throwable's message together with its
 * stack trace, or the literal text "null" when the throwable itself is null. Each level (d, i, v,
 * w, e) repeats the same five overload shapes.
 */
package me.quavovio.bridge.lib.util;

import android.util.Log;

public final class BridgeLog {

    /**
     * Shared by every overload; while false, each call returns without touching Log, including
     * calls from the network layer's error handler.
     */
    private static boolean sOUTPUT_FLAG = false;
    /**
     * Resolves to "BridgeLog", the tag used by every overload that has no tag parameter.
     */
    private static final String LOG_TAG_DEFAULT = BridgeLog.class.getSimpleName();

    /**
     * Private constructor: only static members are used.
     */
    private BridgeLog() {
    }

    /**
     * Passes tag and message straight to Log.d, but only while output is enabled.
     */
    public static void d(String tag, String msg) {
        if (sOUTPUT_FLAG) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (sOUTPUT_FLAG) {
            Log.d(tag, msg, tr);
        }
    }

    public static void d(String msg) {
        if (sOUTPUT_FLAG) {
            Log.d(LOG_TAG_DEFAULT, msg);
        }
    }

    public static void d(String msg, Throwable tr) {
        if (sOUTPUT_FLAG) {
            Log.d(LOG_TAG_DEFAULT, msg, tr);
        }
    }

    /**
     * A null throwable still produces a line, "null", rather than calling getMessage on null;
     * otherwise the message goes out with the trace attached.
     */
    public static void d(Throwable tr) {
        if (sOUTPUT_FLAG) {
            if (tr != null) {
                Log.d(LOG_TAG_DEFAULT, tr.getMessage(), tr);
            } else {
                Log.d(LOG_TAG_DEFAULT, "null");
            }
        }
    }

    /**
     * Same gating and tag rules as the debug overloads, at info level.
     */
    public static void i(String tag, String msg) {
        if (sOUTPUT_FLAG) {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (sOUTPUT_FLAG) {
            Log.i(tag, msg, tr);
        }
    }

    public static void i(String msg) {
        if (sOUTPUT_FLAG) {
            Log.i(LOG_TAG_DEFAULT, msg);
        }
    }

    public static void i(String msg, Throwable tr) {
        if (sOUTPUT_FLAG) {
            Log.i(LOG_TAG_DEFAULT, msg, tr);
        }
    }

    public static void i(Throwable tr) {
        if (sOUTPUT_FLAG) {
            if (tr != null) {
                Log.i(LOG_TAG_DEFAULT, tr.getMessage(), tr);
            } else {
                Log.i(LOG_TAG_DEFAULT, "null");
            }
        }
    }

    /**
     * Same gating and tag rules as the debug overloads, at verbose level.
     */
    public static void v(String tag, String msg) {
        if (sOUTPUT_FLAG) {
            Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (sOUTPUT_FLAG) {
            Log.v(tag, msg, tr);
        }
    }

    public static void v(String msg) {
        if (sOUTPUT_FLAG) {
            Log.v(LOG_TAG_DEFAULT, msg);
        }
    }

    public static void v(String msg, Throwable tr) {
        if (sOUTPUT_FLAG) {
            Log.v(LOG_TAG_DEFAULT, msg, tr);
        }
    }

    public static void v(Throwable tr) {
        if (sOUTPUT_FLAG) {
            if (tr != null) {
                Log.v(LOG_TAG_DEFAULT, tr.getMessage(), tr);
            } else {
                Log.v(LOG_TAG_DEFAULT, "null");
            }
        }
    }

    /**
     * Same gating and tag rules as the debug overloads, at warning level.
     */
    public static void w(String tag, String msg) {
        if (sOUTPUT_FLAG) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (sOUTPUT_FLAG) {
            Log.w(tag, msg, tr);
        }
    }

    public static void w(String msg) {
        if (sOUTPUT_FLAG) {
            Log.w(LOG_TAG_DEFAULT, msg);
        }
    }

    public static void w(String msg, Throwable tr) {
        if (sOUTPUT_FLAG) {
            Log.w(LOG_TAG_DEFAULT, msg, tr);
        }
    }

    public static void w(Throwable tr) {
        if (sOUTPUT_FLAG) {
            if (tr != null) {
                Log.w(LOG_TAG_DEFAULT, tr.getMessage(), tr);
            } else {
                Log.w(LOG_TAG_DEFAULT, "null");
            }
        }
    }

    /**
     * Same gating and tag rules as the debug overloads, at error level.
     */
    public static void e(String tag, String msg) {
        if (sOUTPUT_FLAG) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sOUTPUT_FLAG) {
            Log.e(tag, msg, tr);
        }
    }

    public static void e(String msg) {
        if (sOUTPUT_FLAG) {
            Log.e(LOG_TAG_DEFAULT, msg);
        }
    }

    public static void e(String msg, Throwable tr) {
        if (sOUTPUT_FLAG) {
            Log.e(LOG_TAG_DEFAULT, msg, tr);
        }
    }

    public static void e(Throwable tr) {
        if (sOUTPUT_FLAG) {
            if (tr != null) {
                Log.e(LOG_TAG_DEFAULT, tr.getMessage(), tr);
            } else {
                Log.e(LOG_TAG_DEFAULT, "null");
            }
        }
    }

    /**
     * Turns output on or off for all later calls at every level; earlier calls are not replayed.
     */
    public static void setOutputFlag(boolean output) {
        BridgeLog.sOUTPUT_FLAG = output;
    }
}
