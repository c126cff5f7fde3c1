/*
 * Shows an error screen for an integer error code supplied through newIntent, hosting a
 * QBErrorFragment built from that code under a toolbar whose up arrow acts as back. Without a code
 * the activity closes before creating the toolbar or fragment.
 */
package me.quavovio.smartlock.activity.bridge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.activity.bridge.fragment.QBErrorFragment;

public class QBErrorActivity extends AbstractBaseActivity {

    /**
     * Extra name shared by newIntent and onCreate; both sides must use it for the code to arrive.
     */
    private static final String KEY_BUNDLE_ERROR_CODE = "error_code";

    private Toolbar mToolbar;

    private int mErrorCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qb_error);

        mErrorCode = -1;
        if (getIntent() != null && getIntent().hasExtra(KEY_BUNDLE_ERROR_CODE)) {
            mErrorCode = getIntent().getIntExtra(KEY_BUNDLE_ERROR_CODE, -1);
        }
        // -1 doubles as the missing-code sentinel, so an intent that explicitly carries -1 also
        // finishes at once.
        if (mErrorCode == -1) {
            finish();
            return;
        }

        mToolbar = (Toolbar) findViewById(R.id.qb_error_toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The fragment is added only on a fresh start; after a restore the fragment manager brings
        // back the existing one.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.qb_error_container, QBErrorFragment.newInstance(mErrorCode))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    public static Intent newIntent(Context context, int errorCode) {
        return new Intent(context, QBErrorActivity.class)
                .putExtra(KEY_BUNDLE_ERROR_CODE, errorCode);
    }

}
