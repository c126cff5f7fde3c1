/*
 * Shows the end user licence agreement from a bundled HTML asset in a WebView. It picks the
 * Japanese or the base file from the device's default locale, and the toolbar's up button acts as
 * a back press.
 */
package me.quavovio.smartlock.activity.other;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import java.util.Locale;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseActivity;

public class EulaActivity extends AbstractBaseActivity {
    WebView mWebView;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_g5_eula);

        final Toolbar toolbar = ( Toolbar ) super.findViewById( R.id.account_toolbar );
        super.setSupportActionBar( toolbar );
        final ActionBar actionBar = super.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true );
        actionBar.setHomeAsUpIndicator( R.drawable.first_8 );

        mWebView = (WebView)findViewById(R.id.webView_g5_eula);
        Locale locale = Locale.getDefault();
        // Locale.toString() gives strings such as "ja_JP" or "en_US". Any string containing "ja"
        // selects the Japanese asset, and everything else falls back to the base file.
        String str = locale.toString();
        if (str.contains("ja")){
            mWebView.loadUrl("file:///android_asset/EULA_ja.html");
        }else {
            mWebView.loadUrl("file:///android_asset/EULA_Base.html");
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem menuItem ) {
        boolean ret;

        switch ( menuItem.getItemId() ) {

            // The up arrow is consumed as a back press; other items go to the base class.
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
