/*
 * Shows a list of lock activity logs, fed by two cursor loaders over the app's content provider.
 * One loader lists the locks the current account owns through a key group; the other lists stored
 * logs newest first, optionally filtered by the lock picked in the horizontal selector. Log pages
 * come from GetLogAsyncTask, which requests up to 30 entries ending at a given date, and each
 * finished fetch restarts the logs loader so the list re-queries the provider. Scrolling to the
 * bottom asks for the page older than the oldest stored log, and pull-to-refresh deletes all
 * stored logs and fetches again from the current time. A footer view shows progress, refreshing or
 * error state, and mGetLogsExistsDuDataFlag decides whether more pages are requested and whether
 * that footer stays.
 */
package me.quavovio.smartlock.activity.log;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import java.util.Date;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.activity.lock.KeyShareApprovalActivity;
import me.quavovio.smartlock.adapter.LogHistoryCursorAdapter;
import me.quavovio.smartlock.adapter.recycler.SelectLockComponentRecyclerAdapter;
import me.quavovio.smartlock.adapter.recycler.decoration.PaddingItemDecoration;
import me.quavovio.smartlock.constants.MessageIds;
import me.quavovio.smartlock.json.GetLogResponse;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.listener.RecyclerItemClickListener;
import me.quavovio.smartlock.listener.TaskListener;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.task.GetLogAsyncTask;
import me.quavovio.smartlock.utils.AppUtil;
import me.quavovio.smartlock.utils.FindKeyShareApprovalTargetTask;
import me.quavovio.smartlock.view.FooterProgressView;

public class LogHistoryFragment extends AbstractBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Page size per request; paging never changes the offset, it moves the end date back to the
     * oldest stored log instead.
     */
    private static final int GET_LOG_LIMIT_NUM  = 30;
    private static final int GET_LOG_OFFSET_NUM = 0;
    private static final int GET_LOG_SORT_ORDER = 0;

    private static final int SMART_LOCKS_LOADER_ID = 0;
    private static final int LOGS_LOADER_ID        = 1;

    /**
     * Bundle key for the logs loader's lock filter; a missing bundle or missing key means logs of
     * all locks.
     */
    private static final String KEY_LOADER_LOCK_ID = "lock_id";

    private DuCommunicator      mDuCommunicator;
    private ContentResolver     mContentResolver;
    private GetLogAsyncTask     mGetLogAsyncTask;
    /**
     * Previous fetch result, compared with the next one to spot the same single log coming back
     * again.
     */
    private GetLogResponse      mLastTimeGetLogResponse;
    private FindKeyShareApprovalTargetTask mFindKeyShareApprovalTargetTask;

    private Button                         mAllLockButton;
    private RecyclerView                   mSelectLockRecyclerView;
    private SelectLockComponentRecyclerAdapter mSelectLockComponentRecyclerAdapter;
    private LogHistoryCursorAdapter        mLogHistoryCursorAdapter;
    private ListView                       mLogHistoryListView;
    private SwipeRefreshLayout             mLogHistorySwipeRefreshLayout;
    private FooterProgressView             mLogHistoryFooterView;

    /**
     * True while the remote side may still hold older logs; it gates scroll paging and footer
     * removal, and only the fetch callback changes it after onCreate.
     */
    private boolean mGetLogsExistsDuDataFlag;

    // ****************************************************************************************************
    // * Lifecycle Methods
    // *
    // ****************************************************************************************************

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity().getApplication() instanceof SmartLockApp) {
            mDuCommunicator = ((SmartLockApp) getActivity().getApplication()).getDuCommunicator();
        } else {
            getActivity().finish();
        }
        mContentResolver = getActivity().getContentResolver();

        // Starts true so the first scroll to the bottom may request another page before any fetch
        // has answered.
        mGetLogsExistsDuDataFlag = true;
    }

    public static LogHistoryFragment newInstance() {
        LogHistoryFragment fragment = new LogHistoryFragment();
        Bundle             arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_history, container, false);

        mAllLockButton = (Button) view.findViewById(R.id.log_history_all_lock_button);
        mSelectLockRecyclerView = (RecyclerView) view.findViewById(R.id.log_history_select_lock_recyclerview);
        mLogHistoryListView = (ListView) view.findViewById(R.id.log_history_log_history_listview);
        mLogHistorySwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.log_history_log_history_swiperefreshlayout);

        mSelectLockRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        mSelectLockRecyclerView.addItemDecoration(new PaddingItemDecoration(getActivity()));

        // The "all locks" state matches the logs loader, which starts with no lock id.
        mAllLockButton.setSelected(true);
        mLogHistoryFooterView = new FooterProgressView(getActivity());

        mAllLockButton.setOnClickListener(v ->
        {
            mAllLockButton.setSelected(true);
            // NO_POSITION is what the fetch callback checks to decide whether to reload the logs
            // unfiltered.
            mSelectLockComponentRecyclerAdapter.setSelectPosition(RecyclerView.NO_POSITION);
            getLoaderManager().restartLoader(LOGS_LOADER_ID, null, this);
        });

        mSelectLockRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), (itemView, position) ->
                {
                    // Ignores touches that don't resolve to an adapter item.
                    if (position != RecyclerView.NO_POSITION) {
                        mAllLockButton.setSelected(false);
                        mSelectLockComponentRecyclerAdapter.setSelectPosition(position);

                        SelectLockComponentRecyclerAdapter.Entity entity =
                                mSelectLockComponentRecyclerAdapter.getEntity(position);
                        Bundle bundle = new Bundle();
                        bundle.putString(KEY_LOADER_LOCK_ID, entity.smartLockId);
                        getLoaderManager().restartLoader(LOGS_LOADER_ID, bundle, this);
                    }
                }));

        mLogHistoryListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row, the footer included, is on screen; for example 30 logs
                // plus the footer give totalItemCount 31, and firstVisibleItem 22 with 9 visible
                // reaches 31. This fires on every scroll event, so loadGetLog must drop repeated
                // calls.
                if (mGetLogsExistsDuDataFlag && totalItemCount == firstVisibleItem + visibleItemCount) {
                    loadGetLog();
                }
            }
        });

        mLogHistoryListView.setOnItemClickListener((parent, itemView, position, id) ->
        {
            LogHistoryCursorAdapter.Entity entity = mLogHistoryCursorAdapter.getEntity(position);

            // メッセージID 3 のログで、自分がオーナーの鍵グループの場合のみ承認画面を開く
            if (entity.getMessageID() == MessageIds.E_KEY_REQUESTED &&
                    isOwnerEKeyGroup(entity.eKeyGroupId)) {
                // The task looks up the key group member behind the request; on both OK and ERROR
                // the approval screen opens only if a member object came back.
                mFindKeyShareApprovalTargetTask = new FindKeyShareApprovalTargetTask(getActivity(), entity,
                        (statusCode, o) ->
                        {
                            FindKeyShareApprovalTargetTask.EKeyGroupMembers member =
                                    (FindKeyShareApprovalTargetTask.EKeyGroupMembers) o;
                            switch (statusCode) {
                                case TaskListener.STATUS_CODE_ERROR:
                                case TaskListener.STATUS_CODE_OK:
                                    if (member != null) {
                                        Intent intent = KeyShareApprovalActivity.newIntent(getActivity(),
                                                entity.getLockId(),
                                                member.eKeyGroupId,
                                                member.eKeyDbId);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        });
                // The thread pool executor keeps this lookup from queuing behind other AsyncTasks
                // on the default serial executor.
                mFindKeyShareApprovalTargetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        mLogHistorySwipeRefreshLayout.setOnRefreshListener(() ->
        {
            // Clearing stored logs first means the list is rebuilt from the fetch that starts at
            // the current time.
            deleteAllLogs();
            refreshGetLog(new Date());
        });

        // Footer tap is the retry path after an error, because loadGetLog refuses to run while the
        // footer shows ERROR.
        mLogHistoryFooterView.setListener(this::reloadGetLog);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSelectLockComponentRecyclerAdapter = new SelectLockComponentRecyclerAdapter(getActivity(), null);
        mSelectLockRecyclerView.setAdapter(mSelectLockComponentRecyclerAdapter);

        mLogHistoryCursorAdapter = new LogHistoryCursorAdapter(getActivity());
        // Guard keeps the footer from being added twice; adding it before setAdapter also suits
        // platform versions that require footers to be added before the adapter.
        if (mLogHistoryListView.getFooterViewsCount() <= 0) {
            mLogHistoryListView.addFooterView(mLogHistoryFooterView, null, false);
        }
        mLogHistoryListView.setAdapter(mLogHistoryCursorAdapter);

        // 現在時刻以前のログを取得する
        refreshGetLog(new Date());

        // Loaders start after both adapters exist, because onLoadFinished swaps cursors into them.
        getLoaderManager().initLoader(SMART_LOCKS_LOADER_ID, null, this);
        getLoaderManager().initLoader(LOGS_LOADER_ID, null, this);
    }

    @Override
    public void onDestroyView() {
        if (mGetLogAsyncTask != null) {
            mGetLogAsyncTask.cancel(false);
        }
        if (mFindKeyShareApprovalTargetTask != null) {
            mFindKeyShareApprovalTargetTask.cancel(false);
        }
        super.onDestroyView();
    }

    // ****************************************************************************************************
    // * Cursor Load Methods
    // *
    // ****************************************************************************************************

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        switch (id) {
            case SMART_LOCKS_LOADER_ID: {
                String[]         projection    = new String[]{
                        "_id", "LockName",
                        "LockImageData", "SmartLockID"};
                // Keeps only locks with a key group of status 1 and type 1 owned by the account
                // bound in selectionArgs.
                String           selection     = " EXISTS ( SELECT * FROM ekeygroups WHERE smartlocks.SmartLockID = ekeygroups.SmartLockID AND ekeygroups.EKeyGroupStatus = 1  AND ekeygroups.EKeyGroupType = 1  AND ekeygroups.OwnerAccountID = ? ) ";
                String[]         selectionArgs = new String[]{mDuCommunicator.getAccountID()};
                cursorLoader = new CursorLoader(getActivity(), SmartLockContract.SmartLocks.CONTENT_URI,
                        projection, selection,
                        selectionArgs, "SmartLockID ASC ");
            }
            break;
            case LOGS_LOADER_ID: {
                String   lockId = null;
                String   selection = null;
                String[] selectionArgs = null;
                if (args != null) {
                    lockId = args.getString(KEY_LOADER_LOCK_ID);
                }
                // Without a lock id the selection stays null, so every stored log is returned.
                if (lockId != null) {
                    selection = "LockID = ? ";
                    selectionArgs = new String[]{lockId};
                }
                final CursorLoader logsCursorLoader = new CursorLoader(getActivity(), SmartLockContract.Logs.CONTENT_URI, null,
                        selection, selectionArgs,
                        "LogDate DESC ");
                cursorLoader = logsCursorLoader;
            }
            break;
        }
        // An unknown loader id yields null.
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case SMART_LOCKS_LOADER_ID:
                mSelectLockComponentRecyclerAdapter.swapCursor(data);
                break;
            case LOGS_LOADER_ID:
                mLogHistoryCursorAdapter.swapCursor(data);
                // The footer goes away only when no more remote data is expected and no error is
                // shown, so an error footer stays visible for retry.
                if (mLogHistoryListView.getFooterViewsCount() > 0 && !mGetLogsExistsDuDataFlag &&
                        mLogHistoryFooterView.getStatus() != FooterProgressView.Status.ERROR) {
                    mLogHistoryListView.removeFooterView(mLogHistoryFooterView);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case SMART_LOCKS_LOADER_ID:
                mSelectLockComponentRecyclerAdapter.swapCursor(null);
                break;
            case LOGS_LOADER_ID:
                mLogHistoryCursorAdapter.swapCursor(null);
                break;
        }
    }


    // ****************************************************************************************************
    // * Commmon Methods
    // *
    // ****************************************************************************************************

    private Date findEndLogDate() {
        // Ascending order puts the oldest stored log first; its date becomes the end date of the
        // next, older page.
        Cursor cursor = mContentResolver.query(SmartLockContract.Logs.CONTENT_URI, new String[]{"LogDate"}, null, null,
                "LogDate ASC ");

        // ログがない場合は現在時刻を設定する
        Date endDate = new Date();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // LogDate is read as epoch milliseconds.
                endDate = new Date(cursor.getLong(cursor.getColumnIndex("LogDate")));
            }
            cursor.close();
        }
        return endDate;
    }

    private void deleteAllLogs() {
        mContentResolver.delete(SmartLockContract.Logs.CONTENT_URI, null, null);
    }

    /**
     * Starts a page fetch only if none is RUNNING and the footer is not in ERROR; scroll paging
     * then stays stopped until the footer's retry.
     */
    private synchronized void loadGetLog() {
        if ((mGetLogAsyncTask == null ||
                !AsyncTask.Status.RUNNING.equals(mGetLogAsyncTask.getStatus()))
                && mLogHistoryFooterView.getStatus() != FooterProgressView.Status.ERROR) {
            doAsyncGetLog(findEndLogDate());
        }
    }

    /**
     * Used for the first load and pull-to-refresh; cancel(false) marks the running task cancelled
     * without interrupting its thread.
     */
    private synchronized void refreshGetLog(Date targetDate) {
        if (mGetLogAsyncTask != null) {
            mGetLogAsyncTask.cancel(false);
        }
        doAsyncGetLog(targetDate);
    }

    /**
     * Retry from the footer; unlike loadGetLog it ignores the error state and replaces any running
     * task.
     */
    final synchronized void reloadGetLog() {
        if (mGetLogAsyncTask != null) {
            mGetLogAsyncTask.cancel(false);
        }
        doAsyncGetLog(findEndLogDate());
    }

    private synchronized void doAsyncGetLog(Date endDate) {
        // The footer may have been removed once data ran out, so it is put back before showing
        // progress.
        if (mLogHistoryListView.getFooterViewsCount() <= 0) {
            mLogHistoryListView.addFooterView(mLogHistoryFooterView, null, false);
        }
        // The footer shows the refreshing style during pull-to-refresh and the progress style
        // otherwise.
        if (mLogHistorySwipeRefreshLayout.isRefreshing()) {
            mLogHistoryFooterView.switchRefreshing();
        } else {
            mLogHistoryFooterView.switchProgress();
        }
        // Start date is the epoch, so each request covers everything up to endDate, capped at
        // GET_LOG_LIMIT_NUM entries.
        Date startDate = new Date(0);

        SmartLockApp smartLockApp = (SmartLockApp) getActivity().getApplication();
        mGetLogAsyncTask = new GetLogAsyncTask(smartLockApp,
                startDate, endDate,
                GET_LOG_OFFSET_NUM, GET_LOG_LIMIT_NUM, GET_LOG_SORT_ORDER);
        mGetLogAsyncTask.setTaskListener((statusCode, o) ->
        {
            GetLogResponse getLogResponse = (GetLogResponse) o;
            // The callback can arrive after the fragment is detached; then views and the loader
            // manager are left alone.
            if (isAdded()) {
                mLogHistorySwipeRefreshLayout.setRefreshing(false);
                switch (statusCode) {
                    // Every status other than ERROR, OK included, lands here.
                    default:
                        // Example: a response with 30 logs sets the flag true; a null response,
                        // null list or empty list sets it false.
                        mGetLogsExistsDuDataFlag = getLogResponse != null &&
                                getLogResponse.logList != null &&
                                getLogResponse.logList.size() > 0;
                        // 前回と同じログデータかどうかのチェック
                        if (mGetLogsExistsDuDataFlag &&
                                getLogResponse.logList.size() == 1 &&
                                mLastTimeGetLogResponse != null &&
                                mLastTimeGetLogResponse.logList != null &&
                                mLastTimeGetLogResponse.logList.size() == 1) {
                            // With one entry on each side, identical JSON means the same log came
                            // back again, so paging stops instead of fetching it endlessly.
                            mGetLogsExistsDuDataFlag = !(AppUtil.newGson().toJson(getLogResponse)
                                    .equals(AppUtil.newGson().toJson(mLastTimeGetLogResponse)));
                        }
                        mLastTimeGetLogResponse = getLogResponse;
                        // Reloads the logs with the filter currently shown, so newly fetched data
                        // appears under the same selection.
                        if (mSelectLockComponentRecyclerAdapter.getSelectPosition() == RecyclerView.NO_POSITION) {
                            getLoaderManager().restartLoader(LOGS_LOADER_ID, null, this);
                        } else {
                            SelectLockComponentRecyclerAdapter.Entity entity =
                                    mSelectLockComponentRecyclerAdapter
                                            .getEntity(mSelectLockComponentRecyclerAdapter.getSelectPosition());
                            Bundle bundle = new Bundle();
                            bundle.putString(KEY_LOADER_LOCK_ID, entity.smartLockId);
                            getLoaderManager().restartLoader(LOGS_LOADER_ID, bundle, this);
                        }
                        break;
                    case TaskListener.STATUS_CODE_ERROR:
                        // On error the flag is left as it was; the footer switches to error, which
                        // also blocks scroll paging until retry.
                        if (mLogHistoryListView.getFooterViewsCount() <= 0) {
                            mLogHistoryListView.addFooterView(mLogHistoryFooterView, null, false);
                        }
                        mLogHistoryFooterView.switchError();
                        break;
                }
            }
        });
        // Runs on the thread pool executor rather than the default serial one.
        mGetLogAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private boolean isOwnerEKeyGroup(String eKeyGroupId) {
        // Matches a key group with this id, status other than -1, and the current account as
        // owner.
        String   selection     = "EKeyGroupID =?  AND EKeyGroupStatus !=-1  AND OwnerAccountID =? ";
        String[] selectionArgs = new String[]{eKeyGroupId, mDuCommunicator.getAccountID()};
        Cursor   cursor        = mContentResolver.query(SmartLockContract.EKeyGroups.CONTENT_URI, null, selection, selectionArgs, null);
        if (cursor != null) {
            boolean exists = cursor.getCount() > 0;
            cursor.close();
            return exists;
        }
        // A null cursor counts as not owner.
        return false;
    }
}
