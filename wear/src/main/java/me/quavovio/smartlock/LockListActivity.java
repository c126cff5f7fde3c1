/*
 * Shows the lock and key names passed in by the caller as a watch list, and returns the position
 * of the tapped row. Both string lists come from the starting Intent in onCreate. Once the
 * WatchViewStub inflates its layout, the lists are paired by index into
 * ListViewAdapterResourceInfo rows and bound to a ListView. Tapping a row finishes with RESULT_OK
 * and an "index" extra. Tapping the back area finishes without setting a result, so the caller
 * sees a cancelled result.
 */
package me.quavovio.smartlock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class LockListActivity extends Activity{
    /**
     * Both lists start empty and are replaced by the Intent extras in onCreate.
     */
    private ArrayList<String> mLockNameList = new ArrayList<>();
    private ArrayList<String> mKeyNameList = new ArrayList<>();
    private View mBackLayout;
    private List<ListViewAdapterResourceInfo> mListData;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_list);

        // Intentの情報からListViewに表示するデータを取得
        Intent intent = getIntent();
        if (intent != null) {
            mLockNameList = intent.getStringArrayListExtra("lock_name_list");
            mKeyNameList = intent.getStringArrayListExtra("key_name_list");
        }

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        // Views exist only after the stub inflates its round or square layout, so every lookup and
        // listener setup waits for this callback.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mBackLayout = findViewById(R.id.back_layout);
                mBackLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        // Called right after finish so this slide animation replaces the default
                        // exit transition.
                        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
                    }
                });

                // ListViewAdapterResourceInfoのArrayList形式で表示するデータを設定
                mListData = new ArrayList<ListViewAdapterResourceInfo>();
                // Entries are paired by index, so the key-name list must hold at least as many
                // entries as the lock-name list; for example ["A","B"] with ["k1","k2"] gives two
                // rows, A/k1 and B/k2.
                for(int i = 0; i < mLockNameList.size(); i++) {
                    mListData.add(new ListViewAdapterResourceInfo(mLockNameList.get(i),
                            mKeyNameList.get(i)));
                }

                // ListView設定
                mListView = (ListView) findViewById(R.id.lock_list_view);
                ListViewAdapter listViewAdapter = new ListViewAdapter(
                        LockListActivity.this ,0, mListData);
                mListView.setAdapter(listViewAdapter);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent();
                        // The position is the zero-based row index in list order, so tapping the
                        // second row returns 1.
                        intent.putExtra("index", position);
                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
                    }
                });
            }
        });
    }
}
