/*
 * Builds the GoogleApiClient that MainActivity uses, stores it on the activity and connects it,
 * then sets up the watch page's lock, unlock and lock-list controls. Once connected, it registers
 * MainActivity as the message listener and asks the activity to request the eKey list; the reply
 * fills these views through MainActivity's public fields. Tapping lock or unlock calls the
 * activity's lock() or unlock(), and tapping the lock layout opens LockListActivity with the eKey
 * names. When a selection comes back, the chosen index is written to the activity and shown. The
 * client must exist before the views, but the views must exist before any connection callback
 * runs.
 */
package me.quavovio.smartlock;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;

/**
 * Main watch page: builds the shared GoogleApiClient for MainActivity and holds the controls that
 * MainActivity updates directly.
 */
public class MainFragment extends Fragment{
    /**
     * These fields are public because MainActivity sets their text and enabled state directly;
     * they stay null until onCreateView has run.
     */
    public ImageButton mLockButton;
    public ImageButton mUnlockButton;
    public View mLockLayout;
    public TextView mLockName;
    public TextView mOwnerKey;
    /**
     * Only this fragment's startActivityForResult and onActivityResult use this code, to recognise
     * a return from LockListActivity.
     */
    public static int REQUEST_LOCK_LIST = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The client is created here, before onCreateView, and connect() returns at once, so the
        // connection callbacks arrive later on their own.
        super.onCreate(savedInstanceState);

        // GoogleApiClientを生成して、MessageApi.MessageListenerを登録する
        ((MainActivity)getActivity()).mClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        // The listener is added before the list request so the
                        // "/getEKeyListResult" reply is not missed.
                        Wearable.MessageApi.addListener(((MainActivity)getActivity()).mClient,
                                (MainActivity)getActivity());
                        ((MainActivity)getActivity()).getEKeyList();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        // These views exist only after onCreateView; a callback before that would
                        // throw.
                        mLockName.setText(R.string.string_616);
                        mOwnerKey.setText("");
                        mLockButton.setEnabled(false);
                        mUnlockButton.setEnabled(false);
                        mLockLayout.setEnabled(false);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        // A failed connection shows the same disabled error state as a suspension,
                        // and this class makes no further attempt to connect.
                        mLockName.setText(R.string.string_616);
                        mOwnerKey.setText("");
                        mLockButton.setEnabled(false);
                        mUnlockButton.setEnabled(false);
                        mLockLayout.setEnabled(false);
                    }
                })
                .addApi(Wearable.API)
                .build();
        ((MainActivity)getActivity()).mClient.connect();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here, because the ViewPager adds the page
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        mLockButton = (ImageButton) rootView.findViewById(R.id.lock_button);
        mUnlockButton = (ImageButton) rootView.findViewById(R.id.unlock_button);
        mLockLayout = rootView.findViewById(R.id.lock_layout);
        mLockName = (TextView) rootView.findViewById(R.id.textLockName);
        mOwnerKey = (TextView) rootView.findViewById(R.id.textKeyName);

        // 初期ステータスでは待ち状態のフロントを構成
        mLockName.setText(R.string.string_615);
        mOwnerKey.setText("");
        mLockButton.setEnabled(false);
        mUnlockButton.setEnabled(false);
        mLockLayout.setEnabled(false);

        // 各種Listener登録
        mLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).lock();
            }
        });
        mUnlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).unlock();
            }
        });
        mLockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LockListActivityにeKeyのデータを渡す
                ArrayList<String> lockNameList = new ArrayList<>();
                ArrayList<String> ownerKeyList = new ArrayList<>();
                // Both lists are filled in the same loop, so they keep equal length and the eKey
                // order LockListActivity relies on.
                for(MainActivity.EKeyInfo eKeyInfo : ((MainActivity)getActivity()).mEKeyList) {
                    lockNameList.add(eKeyInfo.lockName);
                    ownerKeyList.add(eKeyInfo.eKeyGroupName);
                }

                // 画面遷移
                Intent intent = new Intent(getActivity(), LockListActivity.class);
                intent.putStringArrayListExtra("lock_name_list", lockNameList);
                intent.putStringArrayListExtra("key_name_list", ownerKeyList);
                // Started from the fragment so the result comes to this fragment's
                // onActivityResult.
                startActivityForResult(intent, REQUEST_LOCK_LIST);
                // LockListActivityが呼ばれたと同時にアニメーション遷移
                ((MainActivity)getActivity()).overridePending
                        (R.animator.slide_in_right, R.animator.slide_out_left);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // LockListActivityから戻ってきた場合の処理
        if (requestCode == REQUEST_LOCK_LIST && resultCode == Activity.RESULT_OK) {
            // 選択結果に応じてeKeyを更新
            ((MainActivity)getActivity()).mEKeyIndex = intent.getIntExtra("index", 0);
            // Any other result code, such as a cancelled selection, keeps the current eKey and
            // display unchanged.
            setCurrentEkey();
        }
    }

    // 現在のeKey選択状態を画面に表示
    private void setCurrentEkey() {
        // Reads the activity's list at mEKeyIndex, the same way MainActivity.setCurrentEkey does.
        // For example, index 1 shows the second eKey's lock name and group name, then enables all
        // three controls.
        mLockName.setText(((MainActivity)getActivity())
                .mEKeyList.get(((MainActivity)getActivity()).mEKeyIndex).lockName);
        mOwnerKey.setText(((MainActivity)getActivity())
                .mEKeyList.get(((MainActivity)getActivity()).mEKeyIndex).eKeyGroupName);
        mLockButton.setEnabled(true);
        mUnlockButton.setEnabled(true);
        mLockLayout.setEnabled(true);
    }
}
