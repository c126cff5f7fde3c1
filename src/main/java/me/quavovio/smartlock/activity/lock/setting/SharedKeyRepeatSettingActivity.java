package me.quavovio.smartlock.activity.lock.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.constants.F1Setting;

/**
 * Screen for choosing how a shared key repeats: no repeat (1), every day (2) or on chosen weekdays
 * (3). Picking 1 or 2 returns the mode at once; picking 3 first opens the weekday screen.
 */
public class SharedKeyRepeatSettingActivity extends AbstractBaseActivity {
    private final static String TAG = SharedKeyRepeatSettingActivity.class.getSimpleName();
    static final int REQUEST_CODE_REPEAT = 1;

    int mRepeatMode;
    F1Setting.RepeatDayOfTheWeek mRepeatDayOfTheWeek;
    ImageView mRepeatDisable;
    ImageView mRepeatEveryday;
    ImageView mRepeatEveryweek;
    /**
     * Static, so the weekday screen can set it without a reference to this instance.
     * onActivityResult clears it after reading it, so a later result does not finish this screen again.
     */
    static boolean mIsCompleteRepeatSetting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // レイアウト設定
        setContentView(R.layout.activity_f4);

        // -1 when the caller passes no mode; the switch below then shows no check mark.
        mRepeatMode = getIntent().getIntExtra(F1Setting.REPEAT_MODE, -1);
        // Passed on unchanged to the weekday screen, which reads its fields without a null check,
        // so callers must always supply it.
        mRepeatDayOfTheWeek = (F1Setting.RepeatDayOfTheWeek) getIntent().getSerializableExtra(F1Setting.REPEAT_DAY_OF_THE_WEEK);

        mRepeatDisable = (ImageView) findViewById(R.id.chk_repeat_disable);
        mRepeatEveryday = (ImageView) findViewById(R.id.chk_repeat_everyday);
        mRepeatEveryweek = (ImageView) findViewById(R.id.chk_repeat_everyweek);

        // 1: 繰り返しなし, 2: 毎日, 3: 曜日指定
        switch (mRepeatMode) {
            case F1Setting.REPEAT_MODE_DURATION:
                mRepeatDisable.setVisibility(View.VISIBLE);
                break;
            case F1Setting.REPEAT_MODE_DAILY:
                mRepeatEveryday.setVisibility(View.VISIBLE);
                break;
            case F1Setting.REPEAT_MODE_WEEKLY:
                mRepeatEveryweek.setVisibility(View.VISIBLE);
                break;
        }

        findViewById(R.id.layout_repeat_disable).setOnClickListener(view -> {
            mRepeatDisable.setVisibility(View.VISIBLE);
            mRepeatEveryday.setVisibility(View.GONE);
            mRepeatEveryweek.setVisibility(View.GONE);

            mRepeatMode = F1Setting.REPEAT_MODE_DURATION;
            Intent data = new Intent();
            data.putExtra(F1Setting.REPEAT_MODE, mRepeatMode);
            setResult(RESULT_OK, data);
            finish();
        });
        findViewById(R.id.layout_repeat_everyday).setOnClickListener(view -> {
            mRepeatDisable.setVisibility(View.GONE);
            mRepeatEveryday.setVisibility(View.VISIBLE);
            mRepeatEveryweek.setVisibility(View.GONE);

            mRepeatMode = F1Setting.REPEAT_MODE_DAILY;
            Intent data = new Intent();
            data.putExtra(F1Setting.REPEAT_MODE, mRepeatMode);
            setResult(RESULT_OK, data);
            finish();
        });
        findViewById(R.id.layout_repeat_everyweek).setOnClickListener(view -> {
            // Stays 3 even if the weekday screen is left with the back button. The mode only goes
            // back to the caller from onActivityResult, after the weekday screen was confirmed.
            mRepeatMode = F1Setting.REPEAT_MODE_WEEKLY;

            Intent intent = new Intent(getApplication(), SharedKeyWeekSettingActivity.class);
            intent.putExtra(F1Setting.REPEAT_DAY_OF_THE_WEEK, mRepeatDayOfTheWeek);
            startActivityForResult(intent, REQUEST_CODE_REPEAT);
        });

        // 戻るボタンの設定
        findViewById(R.id.toolbar_button_back).setOnClickListener(view -> finish());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A back press on the weekday screen gives RESULT_CANCELED, so the weekdays held here stay
        // as they were.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_REPEAT:
                F1Setting.RepeatDayOfTheWeek tmpRepeatDayOfTheWeek = (F1Setting.RepeatDayOfTheWeek) data.getSerializableExtra(F1Setting.REPEAT_DAY_OF_THE_WEEK);
                // Keeps the previous weekdays if the result carries none.
                if (tmpRepeatDayOfTheWeek != null) {
                    mRepeatDayOfTheWeek = tmpRepeatDayOfTheWeek;
                }
                // If the weekdays were confirmed, return mode 3 and the updated weekdays to the
                // caller in one step, so the user does not have to confirm twice.
                if (mIsCompleteRepeatSetting) {
                    mIsCompleteRepeatSetting = false;
                    Intent result = new Intent();
                    result.putExtra(F1Setting.REPEAT_MODE, mRepeatMode);
                    result.putExtra(F1Setting.REPEAT_DAY_OF_THE_WEEK, mRepeatDayOfTheWeek);
                    setResult(RESULT_OK, result);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs when the weekday screen closes and this one comes back. The confirmed weekdays are
     * returned from onActivityResult, which runs after this.
     */
    @Override
    public void onRestart() {
        super.onRestart();
    }

}
