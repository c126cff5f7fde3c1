package me.quavovio.smartlock.utils;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import me.quavovio.smartlock.SmartLockApp;

/**
 * Analytics util
 */
public class AnalyticsUtil {

    private AnalyticsUtil() {
        //nothing todo
    }

    /**
     * Send event for user analytics
     *
     * @param context application context
     * @param category category for event
     * @param action action for event
     * @param labelString optional label for event
     */
    public static void sendEvent(@Nullable final Context context, final String category, final String action,
            @Nullable final String labelString) {
        // No event is sent when the context is null or its application is not a SmartLockApp.
        Tracker tracker = newTracker(context);
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(labelString)
                    .build());
        }
    }

    /**
     * Select content
     *
     * @param activity activity
     */
    public static void selectContent(@Nullable final Activity activity) {
        Tracker tracker = newTracker(activity);
        if (tracker != null) {
            // The screen name is the activity's simple class name, e.g. "MainActivity".
            tracker.setScreenName(activity.getClass().getSimpleName());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Send exception
     *
     * @param context context
     * @param ex exception
     * @param fatal whether the exception is fatal
     */
    public static void sendException(@Nullable final Activity context, final Exception ex, final boolean fatal) {
        if (ex != null) {
            try {
                // Both the location prefix and the send sit inside the try, so a null context or
                // tracker only drops the report.
                String location = context.getClass().getSimpleName() + ":=";
                Tracker tracker = newTracker(context);
                tracker.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(location + ex.getMessage())
                        .setFatal(fatal)
                        .build());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Send exception
     *
     * @param context context
     * @param ex exception
     * @param fatal whether the exception is fatal
     */
    public static void sendException(@Nullable final Fragment context, final Exception ex, final boolean fatal) {
        if (ex == null) {
            return;
        }

        // A fragment not attached to an activity yields no tracker and nothing is sent.
        Tracker tracker = newTracker(context != null ? context.getActivity() : null);
        if (tracker == null) {
            return;
        }

        try {
            // Description is "<FragmentClass>:=<message>", e.g. "LogFragment:=timeout".
            String location = context.getClass().getSimpleName() + ":=";
            tracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(location + ex.getMessage())
                    .setFatal(fatal)
                    .build());
        } catch (Exception e) {
        }
    }

    /**
     * Select content
     *
     * @param fragment fragment
     */
    public static void selectContent(@Nullable final Fragment fragment) {
        Tracker tracker = newTracker(fragment != null ? fragment.getActivity() : null);
        if (tracker != null) {
            // Reached only when a tracker exists, which requires a non-null fragment.
            tracker.setScreenName(fragment.getClass().getSimpleName());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Create new tracker
     *
     * @param context context
     * @return tracker, return null if {@code context} is null
     */
    private synchronized static Tracker newTracker(@Nullable final Context context) {
        // Returns the application's default tracker; null when the context is null or its
        // application is not a SmartLockApp.
        return context != null && context.getApplicationContext() instanceof SmartLockApp
                ? ((SmartLockApp)context.getApplicationContext()).getDefaultTracker()
                : null;
    }
}
