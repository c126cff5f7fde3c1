/*
 * Lets the user pick the weekdays of a weekly repeat, using each day's check image as that day's
 * selected state. onCreate reads the incoming weekday set, shows a check for each day set in it
 * and wires a toggle for each of the seven day rows, and each toggle re-runs updateCompleteButton.
 * Confirming copies the check states back into the weekday object, raises the repeat screen's
 * static completion flag and returns the object as a RESULT_OK extra. Leaving with the back button
 * returns no data and leaves the flag untouched.
 */
package me.quavovio.smartlock.activity.lock.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.constants.F1Setting;

public class SharedKeyWeekSettingActivity extends AbstractBaseActivity {
    TextView mCompleteButton;
    /**
     * Weekday set received from the caller; it is only written when confirming, so toggles before
     * that change only the views.
     */
    F1Setting.RepeatDayOfTheWeek mRepeatDayOfTheWeek;
    ImageView mRepeatSun;
    ImageView mRepeatMon;
    ImageView mRepeatTue;
    ImageView mRepeatWed;
    ImageView mRepeatThu;
    ImageView mRepeatFri;
    ImageView mRepeatSat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // レイアウト設定
        setContentView(R.layout.activity_f5_2);

        // The caller must pass this extra, since the visibility calls below read its fields
        // directly.
        mRepeatDayOfTheWeek = (F1Setting.RepeatDayOfTheWeek) getIntent().getSerializableExtra(F1Setting.REPEAT_DAY_OF_THE_WEEK);

        mRepeatSun = (ImageView) findViewById(R.id.chk_repeat_sun);
        mRepeatMon = (ImageView) findViewById(R.id.chk_repeat_mon);
        mRepeatTue = (ImageView) findViewById(R.id.chk_repeat_tue);
        mRepeatWed = (ImageView) findViewById(R.id.chk_repeat_wed);
        mRepeatThu = (ImageView) findViewById(R.id.chk_repeat_thu);
        mRepeatFri = (ImageView) findViewById(R.id.chk_repeat_fri);
        mRepeatSat = (ImageView) findViewById(R.id.chk_repeat_sat);
        mRepeatSun.setVisibility(mRepeatDayOfTheWeek.sunday ? View.VISIBLE : View.GONE);
        mRepeatMon.setVisibility(mRepeatDayOfTheWeek.monday ? View.VISIBLE : View.GONE);
        mRepeatTue.setVisibility(mRepeatDayOfTheWeek.tuesday ? View.VISIBLE : View.GONE);
        mRepeatWed.setVisibility(mRepeatDayOfTheWeek.wednesday ? View.VISIBLE : View.GONE);
        mRepeatThu.setVisibility(mRepeatDayOfTheWeek.thursday ? View.VISIBLE : View.GONE);
        mRepeatFri.setVisibility(mRepeatDayOfTheWeek.friday ? View.VISIBLE : View.GONE);
        mRepeatSat.setVisibility(mRepeatDayOfTheWeek.saturday ? View.VISIBLE : View.GONE);

        // 戻るボタンと決定ボタンの設定
        findViewById(R.id.toolbar_button_back).setOnClickListener(view -> finish());
        mCompleteButton = (TextView) findViewById(R.id.toolbar_button_complete);
        // Run once here so a set with no days starts with the confirm button hidden.
        updateCompleteButton();
        mCompleteButton.setOnClickListener(view -> {
            // Set before finish so the repeat screen sees it in onActivityResult and returns both
            // mode and weekdays to its own caller in one step.
            SharedKeyRepeatSettingActivity.mIsCompleteRepeatSetting = true;
            // The toggles only switch between VISIBLE and GONE, so any check that is not GONE
            // counts as selected.
            mRepeatDayOfTheWeek.sunday = mRepeatSun.getVisibility() != View.GONE;
            mRepeatDayOfTheWeek.monday = mRepeatMon.getVisibility() != View.GONE;
            mRepeatDayOfTheWeek.tuesday = mRepeatTue.getVisibility() != View.GONE;
            mRepeatDayOfTheWeek.wednesday = mRepeatWed.getVisibility() != View.GONE;
            mRepeatDayOfTheWeek.thursday = mRepeatThu.getVisibility() != View.GONE;
            mRepeatDayOfTheWeek.friday = mRepeatFri.getVisibility() != View.GONE;
            mRepeatDayOfTheWeek.saturday = mRepeatSat.getVisibility() != View.GONE;

            Intent data = new Intent();
            data.putExtra(F1Setting.REPEAT_DAY_OF_THE_WEEK, mRepeatDayOfTheWeek);
            setResult(RESULT_OK, data);
            finish();
        });

        findViewById(R.id.layout_repeat_sun).setOnClickListener(view -> {
            // Flips the day: a hidden check becomes visible and a visible one is hidden.
            mRepeatSun.setVisibility(mRepeatSun.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            updateCompleteButton();
        });
        findViewById(R.id.layout_repeat_mon).setOnClickListener(view -> {
            mRepeatMon.setVisibility(mRepeatMon.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            updateCompleteButton();
        });
        findViewById(R.id.layout_repeat_tue).setOnClickListener(view -> {
            mRepeatTue.setVisibility(mRepeatTue.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            updateCompleteButton();
        });
        findViewById(R.id.layout_repeat_wed).setOnClickListener(view -> {
            mRepeatWed.setVisibility(mRepeatWed.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            updateCompleteButton();
        });
        findViewById(R.id.layout_repeat_thu).setOnClickListener(view -> {
            mRepeatThu.setVisibility(mRepeatThu.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            updateCompleteButton();
        });
        findViewById(R.id.layout_repeat_fri).setOnClickListener(view -> {
            mRepeatFri.setVisibility(mRepeatFri.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            updateCompleteButton();
        });
        findViewById(R.id.layout_repeat_sat).setOnClickListener(view -> {
            mRepeatSat.setVisibility(mRepeatSat.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            updateCompleteButton();
        });
    }

    /**
     * Shows the confirm button only while at least one day is checked, so a confirmed result never
     * has all seven days false.
     */
    private void updateCompleteButton() {
        // For example, with only Monday checked, tapping Monday hides its check, every term is
        // false and the button stays hidden until another day is tapped.
        boolean bEnableComplete = (
            mRepeatSun.getVisibility() == View.VISIBLE
            || mRepeatMon.getVisibility() == View.VISIBLE
            || mRepeatTue.getVisibility() == View.VISIBLE
            || mRepeatWed.getVisibility() == View.VISIBLE
            || mRepeatThu.getVisibility() == View.VISIBLE
            || mRepeatFri.getVisibility() == View.VISIBLE
            || mRepeatSat.getVisibility() == View.VISIBLE
        );

        if (bEnableComplete) {
            mCompleteButton.setVisibility(View.VISIBLE);
        } else {
            mCompleteButton.setVisibility(View.GONE);
        }
    }

}
