/*
 * Turns an EKeyTermOfValidity into display text by testing it against each subtype in turn and
 * filling the matching format string with dates, times and day-of-week text. For periods that end
 * at midnight, the shown end date is one day earlier. The remaining methods show modal
 * AlertDialogs with one dismiss button, for a plain message, for a Volley error chosen by
 * exception type, or for an error with a fixed title.
 */
package me.quavovio.smartlock.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.android.volley.NetworkError;
import com.android.volley.TimeoutError;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.constants.F1Setting;
import me.quavovio.smartlock.lib.ru.EKeyTermOfValidity;

public class ViewUtil {

    /**
     * Returns an empty string for null or for a subtype not tested below.
     */
    public static String getTermOfValidityText(Context context, EKeyTermOfValidity termOfValidity) {

        // Formatters are made on each call in the default locale and time zone, so the output
        // follows the device settings.
        SimpleDateFormat yearMonthDayHourMinFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        SimpleDateFormat yearMonthDayFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        SimpleDateFormat hourMinFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        String dateTime = "";
        // ALWAYS is matched by reference, not by type.
        if (termOfValidity == EKeyTermOfValidity.ALWAYS) {
            dateTime = context.getString(R.string.string_465);
        } else if (termOfValidity instanceof EKeyTermOfValidity.Duration) {
            EKeyTermOfValidity.Duration duration = (EKeyTermOfValidity.Duration) termOfValidity;
            String beginDate = hourMinFormat.format(duration.getBeginDate());
            String endDate = hourMinFormat.format(duration.getEndDate());

            // When both ends fall at 00:00, the period shows as whole days. The stored end is
            // exclusive, so the previous day is shown: an end at 00:00 on the 11th displays as the
            // 10th.
            if (beginDate.equals("00:00") && endDate.equals("00:00")) {
                beginDate = yearMonthDayFormat.format(duration.getBeginDate());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(duration.getEndDate());
                calendar.add(Calendar.DATE, -1);
                endDate = yearMonthDayFormat.format(calendar.getTime());

                dateTime = String.format(context.getString(R.string.string_490), beginDate, endDate);
            } else {
                // If either end has a time of day, both are shown in full with no day adjustment.
                beginDate = yearMonthDayHourMinFormat.format(duration.getBeginDate());
                endDate = yearMonthDayHourMinFormat.format(duration.getEndDate());

                dateTime = String.format(context.getString(R.string.string_490), beginDate, endDate);
            }
        } else if (termOfValidity instanceof EKeyTermOfValidity.Daily) {
            EKeyTermOfValidity.Daily daily = (EKeyTermOfValidity.Daily) termOfValidity;
            String beginTime = hourMinFormat.format(daily.getBeginTime());
            String endTime = hourMinFormat.format(daily.getEndTime());

            dateTime = String.format(context.getString(R.string.string_492), beginTime, endTime);
        } else if (termOfValidity instanceof EKeyTermOfValidity.DailyInDuration) {
            EKeyTermOfValidity.DailyInDuration dailyInDuration = (EKeyTermOfValidity.DailyInDuration) termOfValidity;
            // The date range is shown by day with the exclusive end moved back one day, and the
            // daily times are shown separately.
            String beginDate = yearMonthDayFormat.format(dailyInDuration.getBeginDate());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dailyInDuration.getEndDate());
            calendar.add(Calendar.DATE, -1);
            String endDate = yearMonthDayFormat.format(calendar.getTime());

            String beginTime = hourMinFormat.format(dailyInDuration.getBeginTime());
            String endTime = hourMinFormat.format(dailyInDuration.getEndTime());

            dateTime = String.format(context.getString(R.string.string_493), beginDate, beginTime, endDate, endTime);
        } else if (termOfValidity instanceof EKeyTermOfValidity.Weekly) {
            EKeyTermOfValidity.Weekly weekly = (EKeyTermOfValidity.Weekly) termOfValidity;
            // Wraps the valid days so getDayOfTheWeekText can read one flag per weekday.
            F1Setting.RepeatDayOfTheWeek dayOfTheWeek = new F1Setting.RepeatDayOfTheWeek(weekly.getValidDaysOfWeek());
            String dayOfTheWeekString = getDayOfTheWeekText(context, dayOfTheWeek);

            dateTime = String.format(context.getString(R.string.string_494), dayOfTheWeekString);
        } else if (termOfValidity instanceof EKeyTermOfValidity.WeeklyInDuration) {
            EKeyTermOfValidity.WeeklyInDuration weeklyInDuration = (EKeyTermOfValidity.WeeklyInDuration) termOfValidity;
            F1Setting.RepeatDayOfTheWeek dayOfTheWeek = new F1Setting.RepeatDayOfTheWeek(weeklyInDuration.getValidDaysOfWeek());
            String dayOfTheWeekString = getDayOfTheWeekText(context, dayOfTheWeek);
            String beginDate = yearMonthDayFormat.format(weeklyInDuration.getBeginDate());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(weeklyInDuration.getEndDate());
            // Same exclusive-end adjustment as the other date ranges.
            calendar.add(Calendar.DATE, -1);
            String endDate = yearMonthDayFormat.format(calendar.getTime());

            dateTime = String.format(context.getString(R.string.string_495), dayOfTheWeekString, beginDate, endDate);
        } else if (termOfValidity instanceof EKeyTermOfValidity.WeeklyAndDaily) {
            EKeyTermOfValidity.WeeklyAndDaily weeklyAndDaily = (EKeyTermOfValidity.WeeklyAndDaily) termOfValidity;
            F1Setting.RepeatDayOfTheWeek dayOfTheWeek = new F1Setting.RepeatDayOfTheWeek(weeklyAndDaily.getValidDaysOfWeek());
            String dayOfTheWeekString = getDayOfTheWeekText(context, dayOfTheWeek);
            String beginTime = hourMinFormat.format(weeklyAndDaily.getBeginTime());
            String endTime = hourMinFormat.format(weeklyAndDaily.getEndTime());

            // Uses the same format string as WeeklyInDuration, with begin and end times in place
            // of dates.
            dateTime = String.format(context.getString(R.string.string_495), dayOfTheWeekString, beginTime, endTime);
        } else if (termOfValidity instanceof EKeyTermOfValidity.WeeklyAndDailyInDuration) {
            EKeyTermOfValidity.WeeklyAndDailyInDuration weeklyAndDailyInDuration = (EKeyTermOfValidity.WeeklyAndDailyInDuration) termOfValidity;
            F1Setting.RepeatDayOfTheWeek dayOfTheWeek = new F1Setting.RepeatDayOfTheWeek(weeklyAndDailyInDuration.getValidDaysOfWeek());
            String dayOfTheWeekString = getDayOfTheWeekText(context, dayOfTheWeek);

            String beginDate = yearMonthDayFormat.format(weeklyAndDailyInDuration.getBeginDate());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(weeklyAndDailyInDuration.getEndDate());
            calendar.add(Calendar.DATE, -1);
            // The end date again moves back one day, while the daily times below are shown
            // unchanged.
            String endDate = yearMonthDayFormat.format(calendar.getTime());

            String beginTime = hourMinFormat.format(weeklyAndDailyInDuration.getBeginTime());
            String endTime = hourMinFormat.format(weeklyAndDailyInDuration.getEndTime());
            // Five arguments are filled in order: days, begin date, begin time, end date, end
            // time.
            dateTime = String.format(context.getString(R.string.string_496), dayOfTheWeekString, beginDate, beginTime, endDate, endTime);
        }

        return dateTime;
    }

    /**
     * 表示用文字列を生成
     */
    private static String getDayOfTheWeekText(Context context, F1Setting.RepeatDayOfTheWeek repeatDayOfTheWeek) {

        // Adds one label per set flag, from Sunday to Saturday, with no separator; with no flags
        // set the result is empty.
        String dateOfWeek = "";
        if (repeatDayOfTheWeek.sunday) {
            dateOfWeek += context.getString(R.string.string_336);
        }
        if (repeatDayOfTheWeek.monday) {
            dateOfWeek += context.getString(R.string.string_337);
        }
        if (repeatDayOfTheWeek.tuesday) {
            dateOfWeek += context.getString(R.string.string_338);
        }
        if (repeatDayOfTheWeek.wednesday) {
            dateOfWeek += context.getString(R.string.string_339);
        }
        if (repeatDayOfTheWeek.thursday) {
            dateOfWeek += context.getString(R.string.string_340);
        }
        if (repeatDayOfTheWeek.friday) {
            dateOfWeek += context.getString(R.string.string_341);
        }
        if (repeatDayOfTheWeek.saturday) {
            dateOfWeek += context.getString(R.string.string_342);
        }

        return dateOfWeek;
    }

    /**
     * Dialogを表示するUtility Method
     *
     * @param context アクティビティ
     * @param title   タイトル
     * @param message メッセージ
     */
    public static void showMessageDialog(Context context, String title, String message) {
        // Cancelable with one positive button and no listener, so any dismissal just closes the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.string_1, null);
        builder.show();
    }

    /**
     * AlertDialogを表示する
     *
     * @param context アクティビティ
     * @param error   エラー
     */
    public static void showDialogWithExceptionType(Context context, Exception error) {
        // The message depends on the exception's type alone, and no title is set.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.string_1, null);

        // Supply an appropriate message based on the type of the exception
        if (error != null) {
            // NetworkError and TimeoutError get their own messages; every other exception, and
            // null, gets the same generic message.
            if (error instanceof NetworkError) {
                builder.setMessage(R.string.string_101);
            } else if (error instanceof TimeoutError) {
                builder.setMessage(R.string.string_103);
            } else {
                builder.setMessage(R.string.string_462);
            }
        } else {
            builder.setMessage(R.string.string_462);
        }

        builder.show();
    }

    /**
     * エラーダイアログを出すUtility Method
     */
    public static void showErrorDialog(Context context, int messageID) {

        // Takes a string resource ID for the message and uses a fixed error title and the platform
        // OK label.
        new AlertDialog.Builder(context)
                .setTitle(R.string.string_3)
                .setMessage(messageID)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    /**
     * エラーダイアログを出すUtility Method
     */
    public static void showErrorDialog(Context context, String message) {

        // Same dialog as the resource-ID overload, for a message that is already a string.
        new AlertDialog.Builder(context)
                .setTitle(R.string.string_3)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }
}
