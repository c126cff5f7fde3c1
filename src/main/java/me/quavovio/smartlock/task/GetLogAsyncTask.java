/*
 * Fetches a page of log entries through the DU communicator on a background thread, parses the
 * JSON into a GetLogResponse with Gson, and copies each entry into the Logs content provider
 * table. The constructor captures the date window and paging values. doInBackground resets the
 * status and runs doGetLog. onPostExecute then passes the status code and the response, which may
 * be null, to the listener registered through setTaskListener. The status field is written on the
 * worker thread and read on the UI thread only after the work finishes.
 */
package me.quavovio.smartlock.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.AsyncTask;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.json.GetLogResponse;
import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.listener.TaskListener;
import me.quavovio.smartlock.provider.SmartLockContract;

import org.json.JSONObject;

/**
 * Get log async task
 */
@SuppressWarnings({
        "WeakerAccess"
})
public class GetLogAsyncTask extends AsyncTask<Void, Void, GetLogResponse> {
    private DuCommunicator mDuCommunicator;
    private ContentResolver mContentResolver;
    private Date mStartDate;
    private Date mEndDate;
    private int mSortOrder;
    private int mLimit;
    private int mOffset;

    // Set to OK at the start of each run, and only doGetLog changes it, to error; it is delivered
    // to the listener together with the response.
    private int mStatusCode;
    private TaskListener<GetLogResponse> mTaskListener;
    // Read only by the Date deserializer in doGetLog; SimpleDateFormat keeps parse state, and this
    // instance is owned by this one task.
    private DateFormat mGsonDateFormat;

    /**
     * Constructor
     *
     * @param application application context
     * @param startDate start date
     * @param endDate end date
     * @param sortOrder sort order
     * @param limit number of limit records
     * @param offset offset record
     */
    public GetLogAsyncTask(SmartLockApp application,
                           Date startDate,
                           Date endDate,
                           int sortOrder,
                           int limit,
                           int offset) {
        mDuCommunicator = application.getDuCommunicator();
        mContentResolver = application.getContentResolver();
        mStartDate = startDate;
        mEndDate = endDate;
        mSortOrder = sortOrder;
        mLimit = limit;
        mOffset = offset;
        // The pattern is fixed, and the zone is forced to UTC on the next line, so parsed server
        // times do not shift with the device's time zone.
        mGsonDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        mGsonDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }


    @Override
    protected GetLogResponse doInBackground(Void... params) {
        mStatusCode = TaskListener.STATUS_CODE_OK;
        return doGetLog();
    }


    /**
     * Set task listener
     *
     * @param taskListener task listener
     */
    public void setTaskListener(TaskListener<GetLogResponse> taskListener) {
        mTaskListener = taskListener;
    }


    /**
     * Do HttpWS getLog API of du
     *
     * @return log response, {@code null} if the request or parsing failed
     */
    private synchronized GetLogResponse doGetLog() {
        GetLogResponse logResponse = null; //return value

        try {
            // Any exception from the request, the JSON conversion or Gson parsing goes to the
            // outer catch, which leaves the response null and sets the status to error.
            JSONObject jsonLog = mDuCommunicator.getLog(mStartDate, mEndDate, mSortOrder, mLimit, mOffset);

            logResponse = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                        @Override
                        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                                throws JsonParseException {
                            String dateString = json.getAsString();
                            Date date;
                            try {
                                // A date string that cannot be parsed becomes null instead of
                                // failing the whole response, so that entry is still stored, with
                                // a null LogDate.
                                date = mGsonDateFormat.parse(dateString);
                            } catch (ParseException e) {
                                LogUtil.e(e);
                                date = null;
                            }
                            return date;
                        }
                    })
                    .create()
                    .fromJson(jsonLog.toString(), GetLogResponse.class);

            // Success needs statusCode exactly 0 and a non-null list. For example, statusCode 3 or
            // a missing list sets the status to error, but the parsed response is still returned
            // to the listener.
            if (logResponse.statusCode == null || logResponse.statusCode != 0 || logResponse.logList == null) {
                mStatusCode = TaskListener.STATUS_CODE_ERROR;
            } else {
                for (GetLogResponse.Log log : logResponse.logList) {
                    // Null entries in the list are skipped without touching the provider.
                    if (log != null) {

                        ContentValues values = new ContentValues();
                        values.put("MessageID", log.messageId);
                        // Stored as epoch milliseconds, or null when the date was missing or could
                        // not be parsed.
                        values.put("LogDate", log.logDate != null ? log.logDate.getTime() : null);
                        values.put("SourceAccountID", log.sourceAccountId);
                        values.put("SourceAccountName", log.sourceAccountName);
                        values.put("SourceAccountImageURL", log.sourceAccountImageUrl);
                        values.put("LockID", log.lockId);
                        values.put("LockName", log.lockName);
                        values.put("LockImageURL", log.lockImageUrl);
                        values.put("EKeyGroupID", log.ekeyGroupId);
                        values.put("EKeyGroupName", log.ekeyGroupName);
                        values.put("DeviceID", log.deviceId);
                        values.put("DeviceAccountID", log.deviceAccountId);
                        values.put("DeviceAccountName", log.deviceAccountName);
                        values.put("MessageParameter", log.messageParameter);
                        values.put("SmartLockLogID", log.lockLogId);

                        String selection;
                        String[] selectionArgs;
                        // An entry that carries a lock log id replaces any local row for the same
                        // lock and lock log id that has no LogID yet, so those rows are deleted
                        // before the upsert below.
                        if (log.lockLogId != null) {
                            //delete previous temporary SmartLock log by SmartLockLogID field
                            selection = "LogID IS NULL "
                                    + " AND LockID = ? "
                                    + " AND SmartLockLogID = ?";
                            selectionArgs = new String[]{
                                    log.lockId,
                                    Integer.toString(log.lockLogId)
                            };

                            mContentResolver.delete(SmartLockContract.Logs.CONTENT_URI, selection, selectionArgs);
                        }

                        // Upsert keyed on LogID: the update runs first, and the insert runs only
                        // when no row matched. LogID is added to the values only at that point, so
                        // an update never rewrites the key.
                        selection = "LogID = ?";
                        selectionArgs = new String[]{
                                log.logId
                        };

                        if (mContentResolver.update(SmartLockContract.Logs.CONTENT_URI, values, selection, selectionArgs) == 0) {
                            //not exists, insert to ContentProvider
                            values.put("LogID", log.logId);
                            mContentResolver.insert(SmartLockContract.Logs.CONTENT_URI, values);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Rows written before the failure stay in the provider, because nothing is rolled
            // back.
            mStatusCode = TaskListener.STATUS_CODE_ERROR;
            LogUtil.e(e);
        }

        // Null when the request or the parse threw; otherwise the parsed response, even when the
        // status is error.
        return logResponse;
    }


    @Override
    protected void onPostExecute(GetLogResponse logResponse) {
        super.onPostExecute(logResponse);

        // With no listener set, the result is dropped.
        if (mTaskListener != null) {
            mTaskListener.onPostExecute(mStatusCode, logResponse);
        }
    }
}
