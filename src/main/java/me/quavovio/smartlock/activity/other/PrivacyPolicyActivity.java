/*
 * Loads the privacy policy into a WebView from bundled assets. It picks the Japanese file when the
 * default locale string contains "ja" and the base file otherwise, and the toolbar's up button
 * behaves as back.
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

public class PrivacyPolicyActivity extends AbstractBaseActivity {
    WebView mWebView;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        super.setContentView(R.layout.activity_g5_pp);

        final Toolbar toolbar = ( Toolbar ) super.findViewById( R.id.account_toolbar );
        super.setSupportActionBar( toolbar );
        final ActionBar actionBar = super.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true );
        actionBar.setHomeAsUpIndicator( R.drawable.first_8 );

        mWebView = (WebView)findViewById(R.id.webView_g5_pp);
        Locale locale = Locale.getDefault();
        // The locale is read only at creation, so a language change while the screen is open shows
        // up only after the activity is created again.
        String str = locale.toString();
        if (str.contains("ja")){
            mWebView.loadUrl("file:///android_asset/PrivacyPolicy_ja.html");
        }else {
            mWebView.loadUrl("file:///android_asset/PrivacyPolicy_Base.html");
        }

    }

    @Override
    public boolean onOptionsItemSelected( MenuItem menuItem ) {
        boolean ret;

        switch ( menuItem.getItemId() ) {

            // The home id is the toolbar's up arrow, which is consumed as a back press while other
            // items fall through to the base class.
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
