/*
 * Runs the watch side of lock control. It checks Google Play services, then builds a two-page
 * ViewPager that holds a MainFragment and a RefreshFragment. getEKeyList asks connected nodes for
 * the key list, and onMessageReceived parses the "/getEKeyListResult" reply into mEKeyList,
 * selects the first entry and updates the MainFragment's views. The "/lockResult" and
 * "/unlockResult" messages are relayed as a local broadcast that closes LockOrUnlockActivity. lock
 * and unlock send the current entry's ids on a worker thread and open LockOrUnlockActivity at
 * once; these paths need mFragment and a connected mClient set first.
 */
package me.quavovio.smartlock;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.wearable.view.WatchViewStub;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements MessageApi.MessageListener{
    /**
     * One key entry decoded from the received JSON, with one field per JSON key.
     */
    public class EKeyInfo {
        public String eKeyId;
        public String lockId;
        public String lockName;
        public String eKeyGroupName;
    }
    public ArrayList<EKeyInfo> mEKeyList = new ArrayList<>();
    /**
     * Position of the selected entry in mEKeyList; it stays -1 until a non-empty list arrives, so
     * lock and unlock need a list first.
     */
    public int mEKeyIndex = -1;
    /**
     * Passed to the Play services error dialog and matched again in onActivityResult.
     */
    public static final int REQUEST_CODE_GOOGLE_PLAY_ERROR = 1;

    /**
     * Used by every Wearable call here and released in onDestroy; getEKeyList, lock and unlock
     * need it set and connected.
     */
    public GoogleApiClient mClient;
    private ViewPager mViewPager;
    /**
     * The first pager page, whose views the message and request handlers update; it stays null
     * until the layout inflates, and on the Play services error path it is never set.
     */
    private MainFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int status = googleAPI.isGooglePlayServicesAvailable(this);

        // Only SUCCESS builds the UI; any other status shows the error dialog, and the activity
        // ends on dismissal or on return through onActivityResult.
        switch(status) {
            case ConnectionResult.SUCCESS:
                final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
                stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
                    @Override
                    public void onLayoutInflated(WatchViewStub stub) {
                        mViewPager = (ViewPager) stub.findViewById(R.id.pager);
                        // ViewPagerAdapterの設定
                        PagerAdapter adapter = new PagerAdapter(getFragmentManager());
                        // MainFragment must be added first, because getItem(0) is cast to
                        // MainFragment below.
                        adapter.addFragment(new MainFragment());
                        adapter.addFragment(new RefreshFragment());
                        mViewPager.setAdapter(adapter);
                        // getItem returns the stored instance rather than creating one, so this
                        // yields the MainFragment added above.
                        mFragment = (MainFragment) adapter.getItem(0);
                    }
                });
                break;
            default:
                // Google Play Serviceが利用不可の場合のエラーダイアログ
                Dialog dialog = googleAPI.getErrorDialog(this, status,
                        REQUEST_CODE_GOOGLE_PLAY_ERROR);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog.show();
        }
    }

    // 他クラスからViewPagerを使用する場合に、取得できるようにする
    public ViewPager getViewPager() {
        // Returns null until the stub has inflated its layout.
        return mViewPager;
    }

    /*
     ViewPagerAdapterのサブクラス
    */
    public class PagerAdapter extends FragmentPagerAdapter {
        /**
         * Pages in insertion order; the position given to getItem is an index into this list.
         */
        List<Fragment> fragmentList = null;

        public PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            fragmentList = new ArrayList<Fragment>();
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        public void addFragment(Fragment fragment) {
            fragmentList.add(fragment);
            // Tells the pager that the page count changed, so it picks up the new page.
            notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the Play services error flow closes the activity whatever resultCode
        // says.
        switch (requestCode) {
            case REQUEST_CODE_GOOGLE_PLAY_ERROR:
                // Google Play Serviceが利用不可の場合のエラーダイアログから戻った場合の処理
                // Activity終了
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Skipped when no client was set, as on the Play services error path.
        if (mClient != null) {
            Wearable.MessageApi.removeListener(mClient, this);
            mClient.disconnect();
        }

        super.onDestroy();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if(messageEvent.getPath().equals("/getEKeyListResult")) {
            // eKeyリスト受信処理
            String eKeyList = new String(messageEvent.getData());
            mEKeyList = new ArrayList<EKeyInfo>();
            JSONArray eKeyListJson;
            try {
                // Expects an array of objects; for example
                // [{"ekey_id":"e1","lock_id":"l1","lock_name":"Door","ekey_group_name":"Owner"}]
                // yields one entry, then index 0 shows Door and Owner.
                eKeyListJson = new JSONArray(eKeyList);
                for (int cnt = 0; cnt < eKeyListJson.length(); cnt++) {
                    JSONObject eKeyJson = eKeyListJson.getJSONObject(cnt);
                    MainActivity.EKeyInfo eKeyInfo = new MainActivity.EKeyInfo();
                    // getString throws JSONException when a key is absent, sending the whole reply
                    // to the error branch below.
                    eKeyInfo.eKeyId = eKeyJson.getString("ekey_id");
                    eKeyInfo.lockId = eKeyJson.getString("lock_id");
                    eKeyInfo.lockName = eKeyJson.getString("lock_name");
                    eKeyInfo.eKeyGroupName = eKeyJson.getString("ekey_group_name");
                    mEKeyList.add(eKeyInfo);
                }
            } catch (JSONException e) {
                // eKeyリストをうまく抜き出せなかった場合のフロー
                mFragment.mLockName.setText(R.string.string_616);
                mFragment.mOwnerKey.setText("");
                mFragment.mLockButton.setEnabled(false);
                mFragment.mUnlockButton.setEnabled(false);
                mFragment.mLockLayout.setEnabled(false);
                return;
            }

            // eKeyリストが一つもない場合のフロー
            if (mEKeyList.size() < 1) {
                mFragment.mLockName.setText(R.string.string_616);
                mFragment.mOwnerKey.setText("");
                mFragment.mLockButton.setEnabled(false);
                mFragment.mUnlockButton.setEnabled(false);
                mFragment.mLockLayout.setEnabled(false);
                return;
            }

            // eKeyリストの先頭をカレントにセットする
            mEKeyIndex = 0;
            // setCurrentEkey reads mEKeyList.get(mEKeyIndex), so the index has to be set first, as
            // it is just above.
            setCurrentEkey();
        } else if(messageEvent.getPath().equals("/lockResult")) {
            // 本体アプリからのLock成功の報告受信処理
            // LockOrUnlockActivityにLockが完了したことをBroadcastを用いて送信する
            Intent intent = new Intent("me.quavovio.smartlock.lock_or_unlock");
            intent.putExtra("result_key", "lock");
            sendBroadcast(intent);
        } else if(messageEvent.getPath().equals("/unlockResult")) {
            // 本体アプリからのUnlock成功の報告受信処理
            // LockOrUnlockActivityにUnlockが完了したことをBroadcastを用いて送信する
            Intent intent = new Intent("me.quavovio.smartlock.lock_or_unlock");
            intent.putExtra("result_key", "unlock");
            sendBroadcast(intent);
        }
    }

    // eKeyリスト要求処理
    public void getEKeyList() {
        // eKeyリスト要求の通知を本体Androidデバイスに送信する
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sent with a null payload; onMessageReceived handles the matching
                // "/getEKeyListResult" path.
                String key = "/getEKeyList";
                NodeApi.GetConnectedNodesResult nodes =
                        Wearable.NodeApi.getConnectedNodes(mClient).await();
                // Sends to every connected node; with none connected, nothing is sent and the
                // screen keeps its waiting state.
                for (Node node : nodes.getNodes()) {
                    Wearable.MessageApi.sendMessage(mClient, node.getId(),
                            key, null).await();
                }
            }
        }).start();

        // 待ち状態のフロントを構成
        mFragment.mLockName.setText(R.string.string_615);
        // The controls stay disabled until a parsed, non-empty reply enables them again through
        // setCurrentEkey.
        mFragment.mOwnerKey.setText("");
        mFragment.mLockButton.setEnabled(false);
        mFragment.mUnlockButton.setEnabled(false);
        mFragment.mLockLayout.setEnabled(false);
    }

    // 現在選択されている情報を画面に表示する
    private void setCurrentEkey() {
        // Requires 0 <= mEKeyIndex < mEKeyList.size(); its only caller sets the index to 0 after
        // confirming that the list is non-empty.
        mFragment.mLockName.setText(mEKeyList.get(mEKeyIndex).lockName);
        mFragment.mOwnerKey.setText(mEKeyList.get(mEKeyIndex).eKeyGroupName);
        // Enables the controls again after getEKeyList or an earlier error disabled them.
        mFragment.mLockButton.setEnabled(true);
        mFragment.mUnlockButton.setEnabled(true);
        mFragment.mLockLayout.setEnabled(true);
    }

    // Lock要求処理
    public void lock() {
        // Lock要求通知を本体Androidデバイスに送信する
        new Thread(new Runnable() {
            @Override
            public void run() {
                String key = "/lock";
                JSONObject data = new JSONObject();
                try {
                    // The worker reads mEKeyList and mEKeyIndex when it runs, not when lock is
                    // called, so a new list arriving in between changes which key is sent.
                    data.put("ekey_id", mEKeyList.get(mEKeyIndex).eKeyId);
                    data.put("lock_id", mEKeyList.get(mEKeyIndex).lockId);
                } catch (JSONException e) {
                    return;
                }
                NodeApi.GetConnectedNodesResult nodes =
                        Wearable.NodeApi.getConnectedNodes(mClient).await();
                for (Node node : nodes.getNodes()) {
                    Wearable.MessageApi.sendMessage(mClient, node.getId(),
                            key, data.toString().getBytes()).await();
                }
            }
        }).start();

        // 画面遷移
        Intent intent = new Intent(this, LockOrUnlockActivity.class);
        // true selects the lock variant; the screen opens before the send finishes and closes when
        // the "/lockResult" broadcast arrives.
        intent.putExtra("lock_or_unlock_mode", true);
        startActivity(intent);
        overridePendingTransition(R.animator.slide_in_down, R.animator.slide_out_up);
    }

    // Unlock要求処理
    public void unlock() {
        // Unlock要求通知を本体Androidデバイスに送信する
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Mirrors lock except for the "/unlock" path and the false mode flag below.
                String key = "/unlock";
                JSONObject data = new JSONObject();
                try {
                    data.put("ekey_id", mEKeyList.get(mEKeyIndex).eKeyId);
                    data.put("lock_id", mEKeyList.get(mEKeyIndex).lockId);
                } catch (JSONException e) {
                    return;
                }
                NodeApi.GetConnectedNodesResult nodes =
                        Wearable.NodeApi.getConnectedNodes(mClient).await();
                for (Node node : nodes.getNodes()) {
                    Wearable.MessageApi.sendMessage(mClient, node.getId(),
                            key, data.toString().getBytes()).await();
                }
            }
        }).start();

        // 画面遷移
        Intent intent = new Intent(this, LockOrUnlockActivity.class);
        intent.putExtra("lock_or_unlock_mode", false);
        startActivity(intent);
        overridePendingTransition(R.animator.slide_in_down, R.animator.slide_out_up);
    }

    // 他クラスからoverridePendingTransition()を使用する場合に、Activityの遷移関数を作っておく
    // MainFragmentからLockListActivityが呼ばれる時にアニメーション遷移を使用するためにこの関数がある
    public void overridePending(int OpenEnterAnimation, int OpenExitAnimation) {
        // Takes effect only when called right after startActivity or finish, as with the direct
        // calls elsewhere in this class.
        overridePendingTransition(OpenEnterAnimation, OpenExitAnimation);
    }
}
