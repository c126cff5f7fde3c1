/*
 * Explains how to replace the battery on the side named by the label the calling screen passes in.
 * It inserts that label into two description texts and shows the matching image for side A or side
 * B. The finish button and the Up arrow both leave the screen. Back on the caller, onResume reads
 * the lock status again.
 */
package me.quavovio.smartlock.activity.lock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseActivity;

public class BatteryReplacementCompleteActivity extends AbstractBaseActivity {

    /**
     * The value is the side label string, not a flag; the caller sends string_386 or string_387.
     */
    public static final String EXTRA_BATTERY_EMPTY = "me.quavovio.smartlock.intent.extra.battery_enmpty";

    private String mBatteryEmpty;


    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_i2_2);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar_i2_2);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if ( null != actionBar ) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.first_8);
        }

        Intent intent = getIntent();
        if ( null != intent ) {
            // Stays null if the extra is absent, and that null is then used as a format argument
            // below.
            mBatteryEmpty = intent.getStringExtra(EXTRA_BATTERY_EMPTY);
        }

        Button finishButton = (Button) findViewById(R.id.button_i2_2_e5);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to BatteryReplacementActivity, whose onResume disables its
                // button and reads the battery status again.
                finish();
            }
        });

        TextView description1 = (TextView) findViewById(R.id.textview_battery_exchange_description1);
        TextView description2 = (TextView) findViewById(R.id.textview_battery_exchange_description2);

        // Both descriptions use the same side label as their format argument.
        description1.setText(getString(R.string.string_591,mBatteryEmpty));
        description2.setText(getString(R.string.string_589, mBatteryEmpty));

        ImageView batteryExchangeImage = (ImageView) findViewById(R.id.imageview_battery_exchange_i2_2);
        // This calls equals on the label strings, so a missing extra (null) matches neither. The text is
        // matched against the side-A label string_386 and the side-B label string_387. Any other
        // text leaves the default image in place.
        if (getString(R.string.string_386).equals(mBatteryEmpty)) {
            batteryExchangeImage.setImageResource(R.drawable.d2);
        }else if (getString(R.string.string_387).equals(mBatteryEmpty)) {
            batteryExchangeImage.setImageResource(R.drawable.d2_2);
        }

    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean consumed;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is handled like Back, the same as in the calling screen.
                onBackPressed();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }
}
