/*
 * Shows the lock's log history: the list reads the local Logs table through a CursorLoader, while
 * GetLogAsyncTask fetches older entries in pages of up to 30. Each fetch ends at the oldest
 * LogDate already stored, or at the current time for the first load and for pull-to-refresh, and a
 * successful fetch restarts the loader so the list rereads the table. Reaching the last row starts
 * the next fetch while mGetLogsExistsDuDataFlag is true. The footer view shows progress,
 * refreshing or error state, is removed once no more data is expected, and retries from the oldest
 * stored date when its error text is tapped.
 */
package me.quavovio.smartlock.activity.lock;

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
import java.util.UUID;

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

/**
 * ロック履歴
 */
public class LockLogHistoryFragment extends AbstractBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loaderの動作定数。
     */
    private static final int LOGS_LOADER_ID = 0x00;
    /**
     * Same value as the lock ID key used by the other lock fragments.
     */
    private static final String KEY_BUNDLE_SMART_LOCK_ID = "me.quavovio.smartlock.intent.extra.smartlock_id";
    /**
     * These three values go unchanged into every GetLogAsyncTask; paging moves the end date, not
     * the offset.
     */
    private static final int GET_LOG_LIMIT_NUM = 30;
    private static final int GET_LOG_OFFSET_NUM = 0;
    private static final int GET_LOG_SORT_ORDER = 0;
    private SwipeRefreshLayout mLogHistorySwipeRefreshLayout;
    private ListView mLogHistoryListView;
    private DuCommunicator mDuCommunicator;
    private UUID mSmartLockID;
    private ContentResolver mContentResolver;
    private GetLogAsyncTask mGetLogAsyncTask;
    private FooterProgressView mLogHistoryFooterView;
    /**
     * Becomes false once a successful fetch returns no entries, or returns the same single entry
     * as the fetch before; an error leaves it unchanged.
     */
    private boolean mGetLogsExistsDuDataFlag;
    /**
     * The previous successful response, kept only to detect a repeated single-entry result.
     */
    private GetLogResponse mLastTimeGetLogResponse;
    private LogHistoryCursorAdapter mLogHistoryCursorAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the application is not a SmartLockApp the activity is finished and mDuCommunicator
        // stays null; isOwnerEKeyGroup is its only reader here.
        if (getActivity().getApplication() instanceof SmartLockApp) {
            mDuCommunicator = ((SmartLockApp) getActivity().getApplication()).getDuCommunicator();
        } else {
            getActivity().finish();
        }
        if (getArguments() != null && getArguments().containsKey(KEY_BUNDLE_SMART_LOCK_ID)) {
            mSmartLockID = (UUID) getArguments().getSerializable(KEY_BUNDLE_SMART_LOCK_ID);
        }
        mContentResolver = getActivity().getContentResolver();
        // Starts true so that the first scroll to the end can fetch more.
        mGetLogsExistsDuDataFlag = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock_log_history, container, false);
        mLogHistoryListView = (ListView) view.findViewById(R.id.lock_log_history_log_history_listview);
        mLogHistorySwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(
                R.id.lock_log_history_log_history_swiperefreshlayout);
        mLogHistoryFooterView = new FooterProgressView(getActivity());
        mLogHistoryListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // まだDuからデータが返ってくる可能性があるか(Duとの通信が正常終了している場合はtrue)
                if (
                        mGetLogsExistsDuDataFlag &&
                                // 対象のListViewの最後の行が見えたか
                                totalItemCount == firstVisibleItem + visibleItemCount) {
                    // totalItemCount includes the footer; for example first 20, visible 10, total
                    // 30 means the last row is on screen. loadGetLog itself skips the call while a
                    // task runs.
                    loadGetLog();
                }
            }
        });
        mLogHistorySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the table first means later end dates come from the newly fetched
                // entries rather than from rows stored earlier.
                deleteAllLogs();
                refreshGetLog(new Date());
            }
        });
        mLogHistoryFooterView.setListener(new FooterProgressView.Listener() {
            @Override
            public void onClickErrorText() {
                // Manual retry after an error; this is the only path out of ERROR, because
                // loadGetLog refuses to fetch while the footer shows it.
                reloadGetLog();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mLogHistoryCursorAdapter = new LogHistoryCursorAdapter(getActivity());
        // FooterViewの追加はSetAdapterの前にしないと効かないので注意
        if (mLogHistoryListView.getFooterViewsCount() <= 0) {
            mLogHistoryListView.addFooterView(mLogHistoryFooterView, null, false);
        }
        mLogHistoryListView.setAdapter(mLogHistoryCursorAdapter);
        // The first fetch ends at the current time; the loader starts right after, so rows already
        // stored show while the fetch runs.
        refreshGetLog(new Date());
        getLoaderManager().initLoader(LOGS_LOADER_ID, null, this);
    }

    @Override
    public void onDestroyView() {
        if (mGetLogAsyncTask != null) {
            // cancel(false) asks the task to stop without interrupting its thread.
            mGetLogAsyncTask.cancel(false);
        }
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        switch (id) {
            case LOGS_LOADER_ID:
                // Only this lock's rows, newest first; a null projection returns every column.
                String selection = "LockID = ? ";
                String[] selectionArgs = {mSmartLockID.toString()};
                cursorLoader = new CursorLoader(
                        getActivity(),
                        SmartLockContract.Logs.CONTENT_URI,
                        null,
                        selection,
                        selectionArgs,
                        "LogDate DESC ");
                break;
            default:
                break;
        }
        // Unknown IDs yield null.
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOGS_LOADER_ID:
                mLogHistoryCursorAdapter.swapCursor(data);
                // The footer goes away only when no more data is expected and it is not showing an
                // error, so an error footer stays on screen for the tap-to-retry.
                if (mLogHistoryListView.getFooterViewsCount() > 0
                        && !mGetLogsExistsDuDataFlag
                        && mLogHistoryFooterView.getStatus() != FooterProgressView.Status.ERROR) {
                    mLogHistoryListView.removeFooterView(mLogHistoryFooterView);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOGS_LOADER_ID:
                mLogHistoryCursorAdapter.swapCursor(null);
                break;
            default:
                break;
        }
    }

    /**
     * Sorting ascending makes the first row the oldest LogDate; with no selection it looks at
     * every row in the table, and an empty table or null cursor gives the current time.
     */
    private Date findEndLogDate() {
        String sortOrder = "LogDate ASC ";
        String[] projection = new String[]{"LogDate"};
        Cursor cur = mContentResolver.query(SmartLockContract.Logs.CONTENT_URI, projection, null, null, sortOrder);
        Date latestLogDate = new Date();
        if (cur != null && cur.moveToFirst()) {
            latestLogDate = new Date(cur.getLong(cur.getColumnIndex("LogDate")));
        }
        if (cur != null) {
            cur.close();
        }
        return latestLogDate;
    }

    private void deleteAllLogs() {
        // A null selection deletes every row of the Logs table, not only this lock's.
        mContentResolver.delete(SmartLockContract.Logs.CONTENT_URI, null, null);
    }

    /**
     * Does nothing while a task is RUNNING or the footer shows ERROR, so repeated scroll callbacks
     * start at most one fetch and never retry an error by themselves.
     */
    private synchronized void loadGetLog() {
        if (
                (mGetLogAsyncTask == null || !AsyncTask.Status.RUNNING.equals(mGetLogAsyncTask.getStatus())) &&
                        // ERRORの時は自動的に読み込みを行わない
                        mLogHistoryFooterView.getStatus() != FooterProgressView.Status.ERROR) {
            doAsyncGetLog(findEndLogDate());
        }
    }

    /**
     * Unlike loadGetLog, cancels any running task and always starts a new fetch ending at
     * targetDate.
     */
    private synchronized void refreshGetLog(final Date targetDate) {
        if (mGetLogAsyncTask != null) {
            mGetLogAsyncTask.cancel(false);
        }
        doAsyncGetLog(targetDate);
    }

    /**
     * Same as refreshGetLog but ends at the oldest stored date, continuing paging from where the
     * table stops.
     */
    final synchronized void reloadGetLog() {
        if (mGetLogAsyncTask != null) {
            mGetLogAsyncTask.cancel(false);
        }
        doAsyncGetLog(findEndLogDate());
    }

    private synchronized void doAsyncGetLog(Date endDate) {
        // The footer is added again because onLoadFinished may have removed it after an earlier
        // fetch.
        if (mLogHistoryListView.getFooterViewsCount() <= 0) {
            mLogHistoryListView.addFooterView(mLogHistoryFooterView, null, false);
        }

        // The footer shows the refreshing look while the swipe indicator is active, and the plain
        // progress look otherwise.
        if (mLogHistorySwipeRefreshLayout.isRefreshing()) {
            mLogHistoryFooterView.switchRefreshing();
        } else {
            mLogHistoryFooterView.switchProgress();
        }

        // A start date of epoch zero makes the window everything up to endDate, bounded by the
        // limit of 30.
        final Date startDate = new Date(0);

        SmartLockApp application = (SmartLockApp) getActivity().getApplication();
        mGetLogAsyncTask = new GetLogAsyncTask(
                application,
                startDate,
                endDate,
                GET_LOG_OFFSET_NUM,
                GET_LOG_LIMIT_NUM,
                GET_LOG_SORT_ORDER);
        mGetLogAsyncTask.setTaskListener(new TaskListener() {
            @Override
            public void onPostExecute(int statusCode, Object result) {
                GetLogResponse response = (GetLogResponse) result;

                // The callback can arrive after the fragment left its activity; touching views or
                // the LoaderManager then must be avoided.
                if (!isAdded()) { // カレントないなら処理なし
                    return;
                }

                mLogHistorySwipeRefreshLayout.setRefreshing(false); // ステータスコードに限らずswiperを非表示にする

                // Every status other than STATUS_CODE_ERROR counts as success.
                switch (statusCode) {
                    case TaskListener.STATUS_CODE_ERROR:
                        if (mLogHistoryListView.getFooterViewsCount() <= 0) {
                            mLogHistoryListView.addFooterView(mLogHistoryFooterView, null, false);
                        }
                        // The flag stays as it was; only the ERROR footer state stops automatic
                        // loads until the user taps retry.
                        mLogHistoryFooterView.switchError();
                        break;
                    default:
                        // 通信は正常に終了した場合
                        // logListがnullまたはサイズが0ならもう処理対象なしと判断
                        mGetLogsExistsDuDataFlag = response != null
                                && response.logList != null && response.logList.size() > 0;

                        // 前回の結果と同一なら、もう処理対象なしと判断
                        if (mGetLogsExistsDuDataFlag
                                && response.logList.size() == 1
                                && mLastTimeGetLogResponse != null
                                && mLastTimeGetLogResponse.logList != null
                                && mLastTimeGetLogResponse.logList.size() == 1) {
                            // Both responses are serialized with Gson and compared as JSON; for
                            // example two fetches that each return only entry X set the flag false
                            // and end the paging.
                            boolean sttEquals = AppUtil.newGson().toJson(response).equals(
                                    AppUtil.newGson().toJson(
                                            mLastTimeGetLogResponse));
                            mGetLogsExistsDuDataFlag = !sttEquals;
                        }
                        // Stored even when null, so a later one-entry response is not compared
                        // against an older result.
                        mLastTimeGetLogResponse = response;
                        // restartLoader re-runs the query so the list picks up the current table;
                        // onLoadFinished then decides whether to drop the footer.
                        getLoaderManager().restartLoader(LOGS_LOADER_ID, null, LockLogHistoryFragment.this);
                        break;
                }
            }
        });
        // Runs on the thread pool rather than AsyncTask's default serial executor, so it is not
        // queued behind other AsyncTasks.
        mGetLogAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns true when some group with this ID, status other than -1, is owned by the current
     * account ID from mDuCommunicator.
     */
    private boolean isOwnerEKeyGroup(String eKeyGroupId) {
        String selection = "EKeyGroupID =? " + " AND " +
                "EKeyGroupStatus !=-1 " + " AND " +
                "OwnerAccountID =? ";

        String[] selectionArgs = new String[]{
                eKeyGroupId,
                mDuCommunicator.getAccountID()
        };

        Cursor cur = mContentResolver.query(
                SmartLockContract.EKeyGroups.CONTENT_URI,
                null,
                selection,
                selectionArgs,
                null);
        if (cur != null) {
            if (cur.getCount() > 0) {
                return true;
            } else {
                cur.close();
            }
        }
        return false;
    }

    /**
     * The lock ID travels in the arguments so it survives fragment recreation; onCreate reads it
     * back only if the key is present.
     */
    public static LockLogHistoryFragment newInstance(UUID smartLockID) {
        LockLogHistoryFragment fragment = new LockLogHistoryFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_BUNDLE_SMART_LOCK_ID, smartLockID);
        fragment.setArguments(arguments);
        return fragment;
    }
}
