/*
 * Shows the bundled licenses.html asset in a WebView under a toolbar whose up button acts as a
 * back press. Unlike the agreement and policy screens, it loads the same asset for every locale.
 */
package me.quavovio.smartlock.activity.other;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseActivity;

public class LicenseActivity extends AbstractBaseActivity {
    WebView mWebView;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        super.setContentView(R.layout.activity_g5_license);

        final Toolbar toolbar = ( Toolbar ) super.findViewById( R.id.account_toolbar );
        super.setSupportActionBar( toolbar );
        final ActionBar actionBar = super.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true );
        actionBar.setHomeAsUpIndicator( R.drawable.first_8 );

        mWebView = (WebView)findViewById(R.id.webView_g5_license);
        mWebView.loadUrl("file:///android_asset/licenses.html");
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem menuItem ) {
        boolean ret;

        switch ( menuItem.getItemId() ) {

            // Returning true marks the up press as handled, so the base class does not also
            // process it.
            case android.R.id.home:
                super.onBackPressed();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected( menuItem );
                break;
        }

        return ret;

    }
}
