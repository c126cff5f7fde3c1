package me.quavovio.smartlock.activity.log;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseActivity;

/**
 * ログ履歴画面
 *
 * Hosts LogHistoryFragment, the log history of every lock with a filter per lock.
 */
public class LogHistoryActivity extends AbstractBaseActivity {

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_log_history);

        mToolbar = (Toolbar) findViewById(R.id.log_history_activity_toolbar);
        // The same title as the log history tab of the account screen.
        mToolbar.setTitle(R.string.string_215);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.log_history_activity_container, LogHistoryFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like back and returns to whichever screen opened this one.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * {@link LogHistoryActivity}へのインテント生成
     *
     * @param context {@link Context}
     * @return {@link Intent}
     */
    public static Intent newIntent(Context context) {
        // Carries no extras: the fragment starts with every lock's history, and the per-lock
        // filter is chosen there.
        return new Intent(context, LogHistoryActivity.class);
    }
}
