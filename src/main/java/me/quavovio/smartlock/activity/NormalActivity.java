/*
 * Abstract single-container activity: on first creation it reads a fragment id from the launching
 * intent and asks the subclass, through newFragment, for the fragment to show in R.id.container.
 * move either swaps that fragment in place with a back-stack entry or starts another activity
 * carrying the id and extras, so a screen is identified by its activity class plus an integer id.
 * The toolbar's up button acts as back, and titles go to custom TextViews rather than the action
 * bar's own.
 */
package me.quavovio.smartlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import me.quavovio.smartlock.R;

public abstract class NormalActivity extends AbstractBaseActivity {
    /**
     * Intent extra holding the fragment id passed to newFragment; when the extra is absent the id
     * is 0.
     */
    public static final String EXTRA_FRAGMENT_ID = "me.quavovio.smartlock.intent.extra.fragment_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_normal);
        // Runs only on first creation. After recreation the fragment manager restores the existing
        // fragment, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            int idFragment = intent.getIntExtra(EXTRA_FRAGMENT_ID, 0);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, newFragment(idFragment, intent.getExtras()))
                    .commit();
        }

        Toolbar toolbar = (Toolbar)findViewById(R.id.account_toolbar);
        toolbar.setNavigationIcon(R.drawable.first_8);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        int id = item.getItemId();
        // noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Up behaves like the back key, which pops a fragment back-stack entry first if one
            // exists.
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    protected abstract Fragment newFragment(int idFragment, Bundle extras);

    public void move(Class<?> classActivity, int idFragment) {
        move(classActivity, idFragment, Bundle.EMPTY);
    }

    public void move(Class<?> classActivity, int idFragment, Bundle extras) {
        // Exact class equality, not a subclass check, decides whether to stay in this activity.
        if (classActivity.equals(getClass())) {
            // To same Activity
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.container, newFragment(idFragment, extras)).commit();
        } else {
            // To another Activity
            Intent intent = new Intent(this, classActivity);
            // The receiving activity reads this in onCreate. The extras are merged into the same
            // intent, so a key in extras equal to EXTRA_FRAGMENT_ID would overwrite the id.
            intent.putExtra(EXTRA_FRAGMENT_ID, idFragment);
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    public void back() {
        getSupportFragmentManager().popBackStack();
    }

    public void setSubTitle(String subTitle) {
        if(getSupportActionBar() != null) {
            // The action bar's own subtitle is blanked and the custom TextView shows the text
            // instead; a null or empty subtitle hides the view.
            getSupportActionBar().setSubtitle("");
            TextView tv = (TextView) findViewById(R.id.toolbar_sub_title_normal);
            if (subTitle == null || subTitle.isEmpty()) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setVisibility(View.VISIBLE);
                tv.setText(subTitle);
            }
        }
    }

    /**
     * Overloads Activity.setTitle for String arguments. The action bar title is blanked so that
     * only the custom TextView shows.
     */
    public void setTitle(String title) {
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            TextView tv = (TextView) findViewById(R.id.toolbar_title_normal);
            tv.setText(title);
        }
    }

    public void hideBackButton() {
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    public void showBackButton() {
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
