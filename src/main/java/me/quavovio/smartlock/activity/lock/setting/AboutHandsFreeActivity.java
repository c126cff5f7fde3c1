/*
 * Shows an information screen about hands-free unlocking for one lock, identified by a UUID taken
 * from the launching intent. When launched during first setup, it reveals an extra section with a
 * setup button. That button stays disabled until the user ticks a confirmation checkbox. Pressing
 * it opens the hands-free setup screen for the same lock and closes this one.
 */
package me.quavovio.smartlock.activity.lock.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseActivity;

public class AboutHandsFreeActivity extends AbstractBaseActivity
{
    public static final String EXTRA_SMARTLOCK_ID = "me.quavovio.smartlock.intent.extra.smartlock_id";
    public static final String EXTRA_IS_FIRST_SETUP = "me.quavovio.smartlock.intent.extra.is_first_setup";

    UUID mSmartLockID;
    /**
     * Stays false when the intent is null or lacks the extra, which keeps the first-setup section
     * hidden.
     */
    boolean mIsFirstSetup = false;

    static final int REQUEST_CODE_NAME = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_k2);

        Intent intent = getIntent();
        if (intent != null)
        {
            // Null when the extra is absent, and in that case null is what gets forwarded to the
            // setup screen.
            mSmartLockID = (UUID)intent.getSerializableExtra(EXTRA_SMARTLOCK_ID);
            mIsFirstSetup = intent.getBooleanExtra(EXTRA_IS_FIRST_SETUP, false);
        }

        Toolbar toolbar = (Toolbar)findViewById(R.id.account_toolbar);
        setSupportActionBar(toolbar);

        ActionBar aBar = getSupportActionBar();
        aBar.setDisplayHomeAsUpEnabled(true);
        aBar.setHomeAsUpIndicator(R.drawable.first_8);

        if (mIsFirstSetup)
        {
            findViewById(R.id.first_setup_layout).setVisibility(View.VISIBLE);
            final Button setupButton = (Button)findViewById(R.id.setup_button);
            // Disabled at first; only the checkbox listener below enables it, copying the checked
            // state on every click.
            setupButton.setEnabled(false);
            setupButton.setOnClickListener(v ->
            {
                // call hands-free setup activity
                Intent intent1 = new Intent(AboutHandsFreeActivity.this, HandsFreeSetupActivity.class);
                // Passes the lock ID on under this class's own extra key.
                intent1.putExtra(EXTRA_SMARTLOCK_ID, mSmartLockID);
                startActivityForResult(intent1, REQUEST_CODE_NAME);
                finish();
            });
            findViewById(R.id.confirm_checkbox).setOnClickListener(v -> {
                setupButton.setEnabled(((CheckBox) v).isChecked());
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Treats the up arrow as a back press, so it returns to whichever screen launched
                // this one.
                super.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
