/*
 * Shows read-only text given by the caller under a title, with a toolbar whose home button goes
 * back. The value extra is the text itself, while the title extra is a string resource ID. The
 * home item is handled as a back press, and all other menu items are passed to the base class.
 */
package me.quavovio.smartlock.activity.util;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseActivity;

public class TextActivity extends AbstractBaseActivity
{
    public static final String INTENT_KEY_TITLE = "TITLE";
    public static final String INTENT_KEY_VALUE = "VALUE";

    private TextView mTextView;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_text);

        // Toolbar
        final Toolbar toolbar = (Toolbar)super.findViewById(R.id.account_toolbar);
        super.setSupportActionBar(toolbar);

        // Action Bar
        final ActionBar actionBar = super.getSupportActionBar();
        // getSupportActionBar returns the toolbar that was just installed, which is what makes
        // this call valid.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.first_8);
        // The toolbar's own title is left blank because the heading is shown in the separate title
        // view.
        this.setTitle("");

        // Text Area
        mTextView = (TextView)super.findViewById(R.id.text_area);
        mTextView.setText(super.getIntent().getStringExtra(INTENT_KEY_VALUE));

        ((TextView)super.findViewById(R.id.title)).setText(super.getIntent().getIntExtra(INTENT_KEY_TITLE, 0));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            // This is the up arrow enabled in onCreate; it acts the same as the system back key.
            case android.R.id.home:
                super.onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
