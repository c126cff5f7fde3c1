/*
 * Shows a lock or unlock status screen and closes itself when a result arrives. The
 * "lock_or_unlock_mode" extra picks the mode, defaulting to true for lock, and the image and text
 * are chosen once the stub inflates. A receiver registered in onCreate and unregistered in
 * onDestroy listens for the "me.quavovio.smartlock.lock_or_unlock" broadcast that MainActivity
 * sends when a lock or unlock result arrives. Either result finishes the activity, and so does
 * tapping the close area.
 */
package me.quavovio.smartlock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class LockOrUnlockActivity extends Activity{
    private IntentFilter mIntentFilter;
    private InternalBroadcastReceiver mReceiver;
    private ImageView mLockOrUnlockImage;
    private TextView mLockOrUnlockName;
    /**
     * Boxed mode flag: true selects the locked image with string_609, false the unlocked image
     * with string_608.
     */
    private Boolean mLockOrUnlockMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_or_unlock);

        // Intentの情報からLock or Unlockの状態を取得
        Intent intent = getIntent();
        if (intent != null) {
            mLockOrUnlockMode = intent.getBooleanExtra("lock_or_unlock_mode", true);
        }

        // BroadcastReceiverとIntentFilterの生成
        mReceiver = new InternalBroadcastReceiver();
        // This action must match the one MainActivity broadcasts, or the screen never closes by
        // itself.
        mIntentFilter = new IntentFilter("me.quavovio.smartlock.lock_or_unlock");

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mLockOrUnlockImage = (ImageView) stub.findViewById(R.id.image_lock_or_unlock);
                mLockOrUnlockName = (TextView) stub.findViewById(R.id.textLockOrUnlock);

                // Lock or Unlockの状態に応じて画像と文字を変更
                if(mLockOrUnlockMode) {
                    mLockOrUnlockImage.setImageResource(R.drawable.locked);
                    mLockOrUnlockName.setText(R.string.string_609);
                }else {
                    mLockOrUnlockImage.setImageResource(R.drawable.unlocked);
                    mLockOrUnlockName.setText(R.string.string_608);
                }
                // The close area only finishes the activity and does not cancel the request
                // already sent by MainActivity.
                stub.findViewById(R.id.close_layout).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                                overridePendingTransition(R.animator.slide_in_up, R.animator.slide_out_down);
                            }
                        });
            }
        });
        // BroadcastReceiverの登録
        registerReceiver(mReceiver, mIntentFilter);
    }

    @Override
    protected void onDestroy() {
        // Unregistering here pairs with the registration at the end of onCreate, so the receiver
        // stays active while the activity is in the background, and a result that arrives then
        // still finishes it.
        super.onDestroy();

        // BroadcastReceiverの登録解除
        unregisterReceiver(mReceiver);
    }

    /*
     BroadcastReceiverサブクラス
     MainAcrivityでLock or Unlockが完了されたことをを受信し、
     このActivityを終了する
    */
    public class InternalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            // A result_key of "lock" or "unlock" closes the screen whichever mode it was opened
            // in; any other value is ignored.
            if (i.getStringExtra("result_key").equals("lock") || i.getStringExtra("result_key").equals("unlock")) {
                // Activity終了
                finish();
                overridePendingTransition(R.animator.slide_in_up, R.animator.slide_out_down);
            }
        }
    }
}
