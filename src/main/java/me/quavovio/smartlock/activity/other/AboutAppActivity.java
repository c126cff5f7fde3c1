/*
 * Builds the app's about screen: a toolbar with an up button, three rows that each open a document
 * screen, and a version label read from the package manager. onCreate sets all of this up once.
 * onOptionsItemSelected turns the toolbar's up arrow into a back press and passes every other item
 * to the base class.
 */
package me.quavovio.smartlock.activity.other;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseActivity;

public class AboutAppActivity extends AbstractBaseActivity {

    @Override
    protected void onCreate( final Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );
        super.setContentView( R.layout.activity_g5 );

        final Toolbar toolbar = ( Toolbar ) super.findViewById( R.id.account_toolbar );
        super.setSupportActionBar( toolbar );
        final ActionBar actionBar = super.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true );
        actionBar.setHomeAsUpIndicator( R.drawable.first_8 );

        // Each row starts its target activity with an explicit intent and no extras, so the target
        // decides its own content.
        super.findViewById(R.id.eula_layout).setOnClickListener(v -> {
            final Intent intent = new Intent( this, EulaActivity.class );
            startActivity(intent);
        });

        super.findViewById(R.id.privacy_policy_layout).setOnClickListener(v -> {
            final Intent intent = new Intent( this, PrivacyPolicyActivity.class );
            startActivity(intent);
        });

        super.findViewById(R.id.license_layout).setOnClickListener(v -> {
            final Intent intent = new Intent( this, LicenseActivity.class );
            startActivity(intent);
        });

        // If the lookup of the app's own package throws, the exception is swallowed and the label
        // keeps whatever text the layout gave it.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo( getPackageName(), 0 );
            TextView textView = (TextView) super.findViewById(R.id.version_text);
            // The label joins the two version fields; for example, name "1.2" and code 12 give
            // "1.2(12)".
            textView.setText(packageInfo.versionName + "("+ Integer.toString(packageInfo.versionCode) + ")");

        } catch (PackageManager.NameNotFoundException e) { }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem menuItem ) {
        boolean ret;

        switch ( menuItem.getItemId() ) {

            // The up arrow arrives as android.R.id.home. It is treated as a back press and returns
            // true to mark it consumed.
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
