/*
 * Shows the current account's log history in a list and pages older entries from the server as the
 * user scrolls. Each request runs in a GetLogAsyncTask covering the epoch up to an end date, at
 * most 30 entries. After each successful request the fragment restarts a CursorLoader, which
 * re-reads this account's rows from the provider's Logs table, newest first, into the adapter. A
 * footer view shows progress, refresh or error states. mGetLogsExistsDuDataFlag is shared by the
 * scroll listener, the task callback and onLoadFinished, and decides whether reaching the end
 * fetches another page and whether the footer stays. Pull-to-refresh deletes the stored logs and
 * fetches again up to the current time.
 */
package me.quavovio.smartlock.activity.account;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.Date;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.adapter.LogHistoryCursorAdapter;
import me.quavovio.smartlock.json.GetLogResponse;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.listener.TaskListener;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.task.GetLogAsyncTask;
import me.quavovio.smartlock.utils.AppUtil;
import me.quavovio.smartlock.view.FooterProgressView;

public class AccountLogHistoryFragment extends AbstractBaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int GET_LOG_SORT_ORDER = 0;            // Sort order of the log obtained.
    /**
     * Paging moves the end date rather than the offset, so each request asks for at most 30
     * entries with offset 0.
     */
    private static final int GET_LOG_LIMIT_NUM = 30;            // Get limit to the log obtained.
    private static final int GET_LOG_OFFSET_NUM = 0;            // Get offset to the log obtained.

    private static final int LOGS_LOADER_ID = 0;                // Logs loader ID

    private ContentResolver mContentResolver;
    private DuCommunicator mDuCommunicator;
    private LogHistoryCursorAdapter mLogHistoryCursorAdapter;
    /**
     * The last started request, kept so a new request can cancel it and so loadGetLog can skip
     * while one is running.
     */
    private GetLogAsyncTask mGetLogAsyncTask;

    private ListView mLogHistoryListView;
    private SwipeRefreshLayout mLogHistorySwipeRefreshLayout;
    private FooterProgressView mLogHistoryFooterView;

    /**
     * True while older logs may still exist on the server; it starts true, is recomputed after
     * each successful response, and gates both scroll paging and footer removal.
     */
    private boolean mGetLogsExistsDuDataFlag;
    /**
     * The previous successful response, compared with the next one to detect a repeated single
     * entry.
     */
    private GetLogResponse mLastTimeGetLogResponse;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The communicator supplies the account ID for the loader query; without SmartLockApp the
        // host activity is finished.
        if (getActivity().getApplication() instanceof SmartLockApp) {
            mDuCommunicator = ((SmartLockApp) getActivity().getApplication()).getDuCommunicator();
        } else {
            getActivity().finish();
        }

        mContentResolver = getActivity().getContentResolver();

        mGetLogsExistsDuDataFlag = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_account_log_history, container, false);

        mLogHistoryListView = (ListView) view.findViewById(R.id.account_log_history_log_history_listview);
        mLogHistorySwipeRefreshLayout =
                (SwipeRefreshLayout) view.findViewById(R.id.account_log_history_log_history_swiperefreshlayout);

        mLogHistoryFooterView = new FooterProgressView(getActivity());

        mLogHistoryListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // lastItem equals totalItemCount when the last row, counting the footer, is
                // visible: first 20 plus 10 visible is 30 of 30 and triggers a fetch. This fires
                // on every scroll callback, so loadGetLog guards against duplicate requests.
                if (mGetLogsExistsDuDataFlag) {
                    int lastItem = firstVisibleItem + visibleItemCount;
                    if (totalItemCount == lastItem) {
                        loadGetLog();
                    }
                }
            }
        });

        mLogHistorySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Delete all stored data
                deleteAllLogs();

                // Fetch again with the current time as end date, so the newest page is requested.
                refreshGetLog(new Date());
            }
        });

        mLogHistoryFooterView.setListener(new FooterProgressView.Listener() {

            @Override
            public void onClickErrorText() {

                // Retry from the oldest stored date after an error.
                reloadGetLog();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLogHistoryCursorAdapter = new LogHistoryCursorAdapter(getActivity());

        // Guarded so the footer is never added twice, and added before setAdapter, which older
        // ListView versions require for footers.
        if (mLogHistoryListView.getFooterViewsCount() <= 0) {
            mLogHistoryListView.addFooterView(mLogHistoryFooterView, null, false);
        }

        mLogHistoryListView.setAdapter(mLogHistoryCursorAdapter);

        // The first request ends at now; the loader meanwhile shows whatever is already stored for
        // the account.
        refreshGetLog(new Date());
        getLoaderManager().initLoader(LOGS_LOADER_ID, null, AccountLogHistoryFragment.this);
    }

    @Override
    public void onDestroyView() {

        if (mGetLogAsyncTask != null) {
            // cancel(false) does not interrupt a request that is already running.
            mGetLogAsyncTask.cancel(false);
        }
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;

        switch (id) {
            case LOGS_LOADER_ID:

                // Rows are limited to the current account and ordered newest first.
                String selection = "SourceAccountID = ? ";
                String [] selectionArgs = {mDuCommunicator.getAccountID()};
                String sortOrder = "LogDate DESC ";

                cursorLoader = new CursorLoader(
                        getActivity(),
                        SmartLockContract.Logs.CONTENT_URI,
                        null, selection, selectionArgs, sortOrder);
                break;
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        switch (loader.getId()){
            case LOGS_LOADER_ID:

                mLogHistoryCursorAdapter.swapCursor(data);

                // The footer is removed only when no more data is expected and no error is shown,
                // so the retry text stays clickable after a failure.
                if (mLogHistoryListView.getFooterViewsCount() > 0
                        && !mGetLogsExistsDuDataFlag
                        && mLogHistoryFooterView.getStatus() != FooterProgressView.Status.ERROR) {
                    mLogHistoryListView.removeFooterView(mLogHistoryFooterView);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        switch (loader.getId()){
            case LOGS_LOADER_ID:

                mLogHistoryCursorAdapter.swapCursor(null);
                break;
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        // The adapter is created in onActivityCreated, so it can still be null here.
        if (mLogHistoryCursorAdapter != null) {
            mLogHistoryCursorAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the LogDate of the oldest stored row, or the current time when the table is empty.
     * The query has no selection, so rows of every account count. With stored dates 10:00 and
     * 09:00 it returns 09:00, which becomes the next request's end date.
     */
    private Date findEndLogDate() {
        Cursor cursor = mContentResolver.query(
                SmartLockContract.Logs.CONTENT_URI,
                new String[]{"LogDate"}, null, null,
                "LogDate ASC ");

        Date latestLogDate = new Date();
        if(cursor != null && cursor.moveToFirst()){
            latestLogDate = new Date(
                    cursor.getLong(cursor.getColumnIndex(
                            "LogDate")));
        }

        if (cursor != null) {
            cursor.close();
        }

        return latestLogDate;
    }

    /**
     * Deletes every row in the Logs table, not only the current account's rows.
     */
    private void deleteAllLogs() {

        mContentResolver.delete(
                SmartLockContract.Logs.CONTENT_URI, null, null);
    }

    private synchronized void loadGetLog() {

        // A new page starts only when no request is running and the footer is not in the error
        // state; after an error, only the footer's retry (reloadGetLog) fetches again.
        if ((mGetLogAsyncTask == null
                || !AsyncTask.Status.RUNNING.equals(mGetLogAsyncTask.getStatus()))
                && mLogHistoryFooterView.getStatus() != FooterProgressView.Status.ERROR) {

            Date endDate = findEndLogDate();
            doAsyncGetLog(endDate);
        }
    }

    private synchronized void refreshGetLog(final Date currentDate) {

        // Cancel any running request before starting one that ends at currentDate.
        if (mGetLogAsyncTask != null) {
            mGetLogAsyncTask.cancel(false);
        }

        doAsyncGetLog(currentDate);
    }

    final synchronized void reloadGetLog() {

        if (mGetLogAsyncTask != null) {
            mGetLogAsyncTask.cancel(false);
        }

        // Unlike loadGetLog, this ignores the error state and any running task, which lets the
        // retry proceed.
        Date endDate = findEndLogDate();
        doAsyncGetLog(endDate);
    }

    private synchronized void doAsyncGetLog(final Date endDate) {

        // onLoadFinished may have removed the footer, so it is re-added before showing progress.
        if (mLogHistoryListView.getFooterViewsCount() <= 0) {
            mLogHistoryListView.addFooterView(mLogHistoryFooterView, null, false);
        }

        // Show the loading state in the footer
        if (mLogHistorySwipeRefreshLayout.isRefreshing()) {
            // The footer shows a separate state during pull-to-refresh than during scroll paging.
            mLogHistoryFooterView.switchRefreshing();
        } else {
            mLogHistoryFooterView.switchProgress();
        }

        // The range starts at the epoch, so every log up to endDate qualifies and the 30-entry
        // limit decides the page.
        final Date startDate = new Date(0);

        SmartLockApp application = (SmartLockApp) getActivity().getApplication();
        mGetLogAsyncTask =
                new GetLogAsyncTask(application, startDate, endDate,
                                    GET_LOG_SORT_ORDER, GET_LOG_LIMIT_NUM, GET_LOG_OFFSET_NUM);
        mGetLogAsyncTask.setTaskListener(new TaskListener() {

            @Override
            public void onPostExecute(int status, Object obj) {

                // Only touch the views while the fragment is attached
                if (isAdded()) {

                    // The result is cast without a check and is read only in the non-error branch.
                    GetLogResponse resultObj = (GetLogResponse) obj;

                    // The pull-to-refresh spinner stops whatever the status.
                    mLogHistorySwipeRefreshLayout.setRefreshing(false);

                    switch (status) {
                        case TaskListener.STATUS_CODE_ERROR:

                            // Re-add the footer if it was removed, so the error text and its retry
                            // can be shown.
                            if (mLogHistoryListView.getFooterViewsCount() <= 0) {
                                mLogHistoryListView.addFooterView(mLogHistoryFooterView, null, false);
                            }

                            mLogHistoryFooterView.switchError();

                            break;
                        default:
                            // Update the UI

                            mGetLogsExistsDuDataFlag =
                                    resultObj != null && resultObj.logList != null
                                            && resultObj.logList.size() > 0;

                                // A missing or empty list ends paging. Two consecutive one-entry
                                // responses that serialize to the same JSON also end it: the
                                // second identical answer sets the flag false, and the scroll
                                // listener stops requesting.
                                if (mGetLogsExistsDuDataFlag
                                        && resultObj.logList.size() == 1
                                        && mLastTimeGetLogResponse != null
                                        && mLastTimeGetLogResponse.logList != null
                                        && mLastTimeGetLogResponse.logList.size() == 1) {

                                    mGetLogsExistsDuDataFlag =
                                            !AppUtil.newGson().toJson(resultObj)
                                                    .equals(AppUtil.newGson().toJson(mLastTimeGetLogResponse));
                                }

                            // Remember this response for the next comparison, even when it is null
                            // or empty.
                            mLastTimeGetLogResponse = resultObj;

                            // Re-query the provider so the list updates; onLoadFinished then
                            // removes the footer if paging has ended.
                            getLoaderManager().restartLoader(LOGS_LOADER_ID, null, AccountLogHistoryFragment.this);
                            break;
                    }
                }
            }
        });
        // Running on the thread pool keeps this request from queuing behind other AsyncTasks on
        // the default serial executor.
        mGetLogAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Factory that attaches an empty arguments bundle; the fragment reads no arguments.
     */
    public static AccountLogHistoryFragment newInstance() {
        AccountLogHistoryFragment fragment = new AccountLogHistoryFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

}
