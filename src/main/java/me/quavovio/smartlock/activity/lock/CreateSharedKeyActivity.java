/*
 * Creates a shared e-key group for one lock. It loads the lock's name, picture and owner secret
 * through a cursor loader, then collects a key name, a validity rule and an offline flag from the
 * form. The two repeat fields, mRepeatDatetimeStart and mRepeatDatetimeEnd, are the shared state:
 * every date and time picker writes them and updateRepeatDateTime renders them, while
 * updateRepeatUi chooses which rows show for the repeat mode. Pressing make builds an
 * EKeyTermOfValidity on a background thread, checks that start precedes end, calls
 * registerEKeyGroup and posts the outcome to the main thread, which opens EditSharedKeyActivity on
 * success.
 */
package me.quavovio.smartlock.activity.lock;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.NetworkError;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.activity.lock.setting.SharedKeyRepeatSettingActivity;
import me.quavovio.smartlock.activity.util.EditTextActivity;
import me.quavovio.smartlock.constants.F1Setting;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.lib.ru.EKeySecret;
import me.quavovio.smartlock.lib.ru.EKeyTermOfValidity;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.ViewUtil;

import org.json.JSONObject;

public class CreateSharedKeyActivity extends AbstractBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = CreateSharedKeyActivity.class.getSimpleName();

	/**
	 * Key under which callers pass the lock's UUID. onCreateLoader calls toString on it, so it
	 * must be present before the loader starts.
	 */
	public static final String EXTRA_SMARTLOCK_ID = "me.quavovio.smartlock.intent.extra.smartlock_id";

	/**
	 * Request codes that let onActivityResult tell the name editor's result apart from the repeat
	 * settings screen's result.
	 */
	static final int REQUEST_CODE_NAME = 1;
	static final int REQUEST_CODE_REPEAT = 2;

	UUID mSmartLockID;
	DuCommunicator mDuComm;
	/**
	 * Filled in onLoadFinished, only when the lock row has an owner secret blob.
	 */
	EKeySecret mOwnerSecret;

	ImageView mLockImage;
	TextView mLockName;
	TextView mKeyName;
	TextView mMakeButton;

	CustomProgressDialog mProgress;
	/**
	 * Created with the activity on the main thread, so runnables posted from the background
	 * registration task run where dialogs and views may be touched.
	 */
	Handler mHandler = new Handler();

	// term of validity
	ToggleButton mTermOfValidity;
	View mTermOfValidityLayout;

	// repeat
	int mRepeatMode;
	/**
	 * Start and end of the validity window, held as separate Year, Month (zero-based, as Calendar
	 * uses), Day, Hour and Min fields. The pickers edit them and the make handler turns them into
	 * Date values.
	 */
	F1Setting.RepeatDatetime mRepeatDatetimeStart = new F1Setting.RepeatDatetime();
	F1Setting.RepeatDatetime mRepeatDatetimeEnd = new F1Setting.RepeatDatetime();
	/**
	 * Selected weekdays. Replaced from the repeat settings result and sent back to that screen as
	 * its starting selection.
	 */
	F1Setting.RepeatDayOfTheWeek mRepeatDayOfTheWeek = new F1Setting.RepeatDayOfTheWeek();

	TextView mRepeatText;
	ToggleButton mRepeatAllDay;
	View mRepeatAllDayLayout;
	View mRepeatStartEndDatetimeLayout;
	TextView mRepeatStartDatetimeText;
	TextView mRepeatEndDatetimeText;
	/**
	 * Counts date callbacks for the date-time picker that is open. It is reset to 0 when the
	 * dialog opens, so only the first callback opens a follow-up time picker.
	 */
	private int mTimePicker;
	View mRepeatStartEndTimeLayout;
	TextView mRepeatStartTimeText;
	TextView mRepeatEndTimeText;
	ToggleButton mRepeatStartEndToggle;
	View mRepeatStartEndLayout;
	View mRepeatStartEndDateLayout;
	TextView mRepeatStartDateText;
	TextView mRepeatEndDateText;

	// allow offline
	ToggleButton mAllowOffline;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_f1);

		// Service
		mDuComm = ((SmartLockApp) getApplication()).getDuCommunicator();

		// Intent extra
		Intent intent = getIntent();
		if (intent != null) {
			mSmartLockID = (UUID) intent.getSerializableExtra(EXTRA_SMARTLOCK_ID);
		}

		// Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.account_toolbar);
		setSupportActionBar(toolbar);

		TextView cancelButton = (TextView) findViewById(R.id.toolbar_button_cancel_f1);
		// Cancel only closes the screen; nothing has been registered at this point.
		cancelButton.setOnClickListener(view -> finish());
		mMakeButton = (TextView) findViewById(R.id.toolbar_button_make_f1);
		// Shows a progress dialog, then registers on a background thread. Each return inside that
		// task, and its final step, posts a runnable that dismisses the dialog.
		mMakeButton.setOnClickListener(view -> {
			mProgress = CustomProgressDialog.newInstance(R.string.string_438);
			mProgress.show(getSupportFragmentManager(), null);

			// The name and offline flag are read here on the main thread before the task starts;
			// the toggles and repeat fields are read inside the task.
			String name = mKeyName.getText().toString();
			boolean allowOffline = mAllowOffline.isChecked();

			AsyncTask.execute(() -> {
				LogUtil.d(TAG, "mTermOfValidity=[" + mTermOfValidity.isChecked() + "]" +
								" mRepeatMode=[" + mRepeatMode + "]" +
								" mRepeatAllDay=[" + mRepeatAllDay.isChecked() + "]" +
								" mRepeatStartEndToggle=[" + mRepeatStartEndToggle.isChecked() + "]");
				// Stays null unless registration succeeds. A null at the end produces the
				// connection error toast instead of navigation.
				String eKeyGroupID = null;

				// With term of validity off, the group is registered with
				// EKeyTermOfValidity.ALWAYS. Otherwise the repeat mode, the all-day toggle and the
				// start/end toggle together choose one of the term classes.
				if (mTermOfValidity.isChecked()) {
					EKeyTermOfValidity eKeyTermOfValidity;
					switch (mRepeatMode) {
						// Duration is a single window. With all day on, the start's date and the
						// end's date bound it; otherwise the full date and time of both ends are
						// used. compareTo >= 0 rejects an equal pair as well as a reversed one.
						case F1Setting.REPEAT_MODE_DURATION: {
							if (mRepeatAllDay.isChecked()) {
								Date startDate = mRepeatDatetimeStart.getStartDate();
								Date endDate = mRepeatDatetimeEnd.getEndDate();
								if (startDate.compareTo(endDate) >= 0) {
									// endDate <= startDate
									mHandler.post(() -> {
										mProgress.dismissAllowingStateLoss();
										ViewUtil.showMessageDialog(CreateSharedKeyActivity.this, getString(R.string.string_3),
												getString(R.string.string_523));
									});
									return;
								}
								eKeyTermOfValidity = new EKeyTermOfValidity.Duration(startDate, endDate);
							} else {
								Date startDate = mRepeatDatetimeStart.getDateAndTime();
								Date endDate = mRepeatDatetimeEnd.getDateAndTime();
								if (startDate.compareTo(endDate) >= 0) {
									// endDate <= startDate
									mHandler.post(() -> {
										mProgress.dismissAllowingStateLoss();
										ViewUtil.showMessageDialog(CreateSharedKeyActivity.this, getString(R.string.string_3),
												getString(R.string.string_523));
									});
									return;
								}
								eKeyTermOfValidity = new EKeyTermOfValidity.Duration(startDate, endDate);
							}
							break;
						}
						// Daily uses start and end times for each day. With the start/end toggle
						// on, a date range from the two ends' dates is added, and the dates and
						// the times must each increase strictly, compared separately. Both all-day
						// branches build the same terms.
						case F1Setting.REPEAT_MODE_DAILY: {
							if (mRepeatAllDay.isChecked()) {
								if (mRepeatStartEndToggle.isChecked()) {
									// 開始・終了日
									Date startDate = mRepeatDatetimeStart.getStartDate();
									Date endDate = mRepeatDatetimeEnd.getEndDate();
									Date startTime = mRepeatDatetimeStart.getTime();
									Date endTime = mRepeatDatetimeEnd.getTime();
									if (startDate.compareTo(endDate) >= 0 || startTime.compareTo(endTime) >= 0) {
										// endDate <= startDate || endTime <= startTime
										mHandler.post(() -> {
											mProgress.dismissAllowingStateLoss();
											ViewUtil.showMessageDialog(CreateSharedKeyActivity.this, getString(R.string.string_3),
													getString(R.string.string_523));
										});
										return;
									}
									eKeyTermOfValidity = new EKeyTermOfValidity.DailyInDuration(startDate, endDate, startTime, endTime);
								} else {
									Date startTime = mRepeatDatetimeStart.getTime();
									Date endTime = mRepeatDatetimeEnd.getTime();
									if (startTime.compareTo(endTime) >= 0) {
										// endTime <= startTime
										mHandler.post(() -> {
											mProgress.dismissAllowingStateLoss();
											ViewUtil.showMessageDialog(CreateSharedKeyActivity.this, getString(R.string.string_3),
													getString(R.string.string_523));
										});
										return;
									}
									eKeyTermOfValidity = new EKeyTermOfValidity.Daily(startTime, endTime);
								}
							} else {
								if (mRepeatStartEndToggle.isChecked()) {
									// 開始・終了日
									Date startDate = mRepeatDatetimeStart.getStartDate();
									Date endDate = mRepeatDatetimeEnd.getEndDate();
									Date startTime = mRepeatDatetimeStart.getTime();
									Date endTime = mRepeatDatetimeEnd.getTime();
									if (startDate.compareTo(endDate) >= 0 || startTime.compareTo(endTime) >= 0) {
										// endDate <= startDate || endTime <= startTime
										mHandler.post(() -> {
											mProgress.dismissAllowingStateLoss();
											ViewUtil.showMessageDialog(CreateSharedKeyActivity.this, getString(R.string.string_3),
													getString(R.string.string_523));
										});
										return;
									}
									eKeyTermOfValidity = new EKeyTermOfValidity.DailyInDuration(startDate, endDate, startTime, endTime);
								} else {
									Date startTime = mRepeatDatetimeStart.getTime();
									Date endTime = mRepeatDatetimeEnd.getTime();
									if (startTime.compareTo(endTime) >= 0) {
										// endTime <= startTime
										mHandler.post(() -> {
											mProgress.dismissAllowingStateLoss();
											ViewUtil.showMessageDialog(CreateSharedKeyActivity.this, getString(R.string.string_3),
													getString(R.string.string_523));
										});
										return;
									}
									eKeyTermOfValidity = new EKeyTermOfValidity.Daily(startTime, endTime);
								}
							}
							break;
						}
						// Weekly adds the selected weekdays. With all day on and no date range,
						// Weekly is built without any check. With all day on and a range, only the
						// dates are compared. Otherwise both dates and times must increase, as in
						// the daily case.
						case F1Setting.REPEAT_MODE_WEEKLY: {
							if (mRepeatAllDay.isChecked()) {
								if (mRepeatStartEndToggle.isChecked()) {
									// 開始・終了日
									Date startDate = mRepeatDatetimeStart.getStartDate();
									Date endDate = mRepeatDatetimeEnd.getEndDate();
									if (startDate.compareTo(endDate) >= 0) {
										// endDate <= startDate
										mHandler.post(() -> {
											mProgress.dismissAllowingStateLoss();
											ViewUtil.showMessageDialog(CreateSharedKeyActivity.this, getString(R.string.string_3),
													getString(R.string.string_523));
										});
										return;
									}
									eKeyTermOfValidity = new EKeyTermOfValidity.WeeklyInDuration(startDate, endDate, mRepeatDayOfTheWeek.getDayOfTheWeek());
								} else {
									eKeyTermOfValidity = new EKeyTermOfValidity.Weekly(mRepeatDayOfTheWeek.getDayOfTheWeek());
								}
							} else {
								if (mRepeatStartEndToggle.isChecked()) {
									// 開始・終了日
									Date startDate = mRepeatDatetimeStart.getStartDate();
									Date endDate = mRepeatDatetimeEnd.getEndDate();
									Date startTime = mRepeatDatetimeStart.getTime();
									Date endTime = mRepeatDatetimeEnd.getTime();
									if (startDate.compareTo(endDate) >= 0 || startTime.compareTo(endTime) >= 0) {
										// endDate <= startDate || endTime <= startTime
										mHandler.post(() -> {
											mProgress.dismissAllowingStateLoss();
											ViewUtil.showMessageDialog(CreateSharedKeyActivity.this, getString(R.string.string_3),
													getString(R.string.string_523));
										});
										return;
									}
									eKeyTermOfValidity = new EKeyTermOfValidity.WeeklyAndDailyInDuration(startDate, endDate, startTime, endTime, mRepeatDayOfTheWeek.getDayOfTheWeek());
								} else {
									Date startTime = mRepeatDatetimeStart.getTime();
									Date endTime = mRepeatDatetimeEnd.getTime();
									if (startTime.compareTo(endTime) >= 0) {
										// endTime <= startTime
										mHandler.post(() -> {
											mProgress.dismissAllowingStateLoss();
											ViewUtil.showMessageDialog(CreateSharedKeyActivity.this, getString(R.string.string_3),
													getString(R.string.string_523));
										});
										return;
									}
									eKeyTermOfValidity = new EKeyTermOfValidity.WeeklyAndDaily(startTime, endTime, mRepeatDayOfTheWeek.getDayOfTheWeek());
								}
							}
							break;
						}
						// An unrecognised mode leaves the term null, so nothing is registered and
						// the final step shows the connection error toast.
						default: {
							// unknown repeat mode: nothing is registered
							eKeyTermOfValidity = null;
							break;
						}
					}

					if (eKeyTermOfValidity != null) {
						// SCL register
						try {
							// The guest notify argument is always true from this screen.
							eKeyGroupID = registerEKeyGroup(name, eKeyTermOfValidity, true, allowOffline);
						} catch (Exception e) {
							// Any exception ends the task. Only a Volley NetworkError shows a
							// message; other exceptions just dismiss the progress dialog.
							mHandler.post(() -> {
								mProgress.dismissAllowingStateLoss();
								if (e instanceof NetworkError) {
									Toast.makeText(CreateSharedKeyActivity.this, R.string.string_419, Toast.LENGTH_LONG).show();
								}
							});
							return;
						}
					}
				} else {
					// SCL register
					try {
						// Same registration, with the ALWAYS term, when term of validity is off.
						eKeyGroupID = registerEKeyGroup(name, EKeyTermOfValidity.ALWAYS, true, allowOffline);
					} catch (Exception e) {
						mHandler.post(() -> {
							mProgress.dismissAllowingStateLoss();
							if (e instanceof NetworkError) {
								Toast.makeText(CreateSharedKeyActivity.this, R.string.string_419, Toast.LENGTH_LONG).show();
							}
						});
						return;
					}
				}

				// Copied into an effectively final local so the posted lambda can capture it.
				final String finalEKeyGroupID = eKeyGroupID;
				mHandler.post(() -> {
					mProgress.dismissAllowingStateLoss();
					if (finalEKeyGroupID != null) {
						Intent activityIntent = new Intent(CreateSharedKeyActivity.this,
								EditSharedKeyActivity.class);
						// The literal key has the same value as EXTRA_SMARTLOCK_ID.
						activityIntent.putExtra("me.quavovio.smartlock.intent.extra.smartlock_id", mSmartLockID);
						activityIntent.putExtra("me.quavovio.smartlock.intent.extra.ekey_group_id", finalEKeyGroupID);
						// Opens the follow-up screen on its member tab. finish then closes this
						// form, so back does not return to a form whose group already exists.
						activityIntent.putExtra(EditSharedKeyActivity.EXTRA_FIRST_TAB, EditSharedKeyActivity.TAB_MEMBER);
						startActivity(activityIntent);
						finish();
					} else {
						// Reached when the server returned a non-zero status, no group id or a
						// failed info lookup, or when the repeat mode was unknown.
						Toast.makeText(CreateSharedKeyActivity.this, "サーバー接続エラー", Toast.LENGTH_LONG).show();
					}
				});
			});
		});

		// SmartLock
		mLockImage = (ImageView) findViewById(R.id.image_lock_picture_f1);
		mLockName = (TextView) findViewById(R.id.text_lock_name_f1);

		// Key name
		mKeyName = (TextView) findViewById(R.id.text_key_name_a3_info); // reused from A-3 :)
		// Tapping the name row opens the shared text editor with the current name. The edited
		// value comes back in onActivityResult under REQUEST_CODE_NAME.
		View keyNameLayout = findViewById(R.id.layout_key_name_a3);
		keyNameLayout.setOnClickListener(view -> {
			Intent intent1 = new Intent(CreateSharedKeyActivity.this, EditTextActivity.class);
			intent1.putExtra("TITLE", R.string.string_17);
			intent1.putExtra("VALUE", mKeyName.getText().toString());
			startActivityForResult(intent1, REQUEST_CODE_NAME);
		});
		// Key name: default
		String df = (String) DateFormat.format("yyyy/MM/dd", Calendar.getInstance());
		mKeyName.setText(String.format(getString(R.string.string_199), df));

		// Term of validity
		mTermOfValidity = (ToggleButton) findViewById(R.id.toggle_term_of_validity);
		mTermOfValidityLayout = findViewById(R.id.layout_term_of_validity_f1);
		// The validity details are visible only while term of validity is on.
		mTermOfValidity.setOnCheckedChangeListener((button, isChecked) -> {
			mTermOfValidityLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		});

		// Repeat
		mRepeatMode = F1Setting.REPEAT_MODE_DURATION;
		// Repeat: datetime
		Calendar cal = Calendar.getInstance();
		mRepeatDatetimeStart.Year = cal.get(Calendar.YEAR);
		mRepeatDatetimeStart.Month = cal.get(Calendar.MONTH);
		mRepeatDatetimeStart.Day = cal.get(Calendar.DATE);
		mRepeatDatetimeStart.Hour = cal.get(Calendar.HOUR_OF_DAY);
		mRepeatDatetimeStart.Min = cal.get(Calendar.MINUTE);
		mRepeatDatetimeEnd.Year = cal.get(Calendar.YEAR);
		mRepeatDatetimeEnd.Month = cal.get(Calendar.MONTH);
		mRepeatDatetimeEnd.Day = cal.get(Calendar.DATE);
		mRepeatDatetimeEnd.Hour = cal.get(Calendar.HOUR_OF_DAY);
		mRepeatDatetimeEnd.Min = cal.get(Calendar.MINUTE);

		View repeatLayout = findViewById(R.id.layout_repeat);
		// Passes the current mode and weekdays so the settings screen starts from them. Its result
		// returns under REQUEST_CODE_REPEAT.
		repeatLayout.setOnClickListener(view -> {
			Intent intent1 = new Intent(getApplication(), SharedKeyRepeatSettingActivity.class);
			intent1.putExtra(F1Setting.REPEAT_MODE, mRepeatMode);
			intent1.putExtra(F1Setting.REPEAT_DAY_OF_THE_WEEK, mRepeatDayOfTheWeek);
			startActivityForResult(intent1, REQUEST_CODE_REPEAT);
		});

		mRepeatText = (TextView) findViewById(R.id.text_repeat);
		mRepeatText.setText(getRepeatModeText(mRepeatMode));
		// Repeat: all day
		mRepeatAllDay = (ToggleButton) findViewById(R.id.toggle_repeat_allday);
		// Re-renders the date texts in the all-day or date-time format. Outside duration mode, the
		// separate time row is hidden while all day is on; duration mode shows the time inside its
		// combined date-time rows instead.
		mRepeatAllDay.setOnCheckedChangeListener((buttonView, isChecked) -> {
			updateRepeatDateTime(isChecked);
			if (mRepeatMode != F1Setting.REPEAT_MODE_DURATION) {
				if (isChecked) {
					mRepeatStartEndTimeLayout.setVisibility(View.GONE);
				} else {
					mRepeatStartEndTimeLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		mRepeatAllDayLayout = findViewById(R.id.layout_repeat_allday);
		// Repeat: Start, end date and datetime
		mRepeatStartEndDatetimeLayout = findViewById(R.id.layout_repeat_start_end_datetime_f1);
		mRepeatStartDatetimeText = (TextView) findViewById(R.id.text_repeat_start_datetime);
		View repeatStartDatetimeLayout = findViewById(R.id.layout_repeat_start_datetime);
		// Date-time row for the start. With all day off, picking a date opens a time picker, and
		// the start fields are written only when a time is chosen, so cancelling the time dialog
		// keeps the old start. With all day on, only the date is stored.
		repeatStartDatetimeLayout.setOnClickListener(view -> {
			DatePickerDialog dialog = new DatePickerDialog(CreateSharedKeyActivity.this,
					(picker, year, month, day) -> {
						if (!mRepeatAllDay.isChecked()) {
							mTimePicker++;
							// Only the first date callback since the dialog opened shows the time
							// dialog; any further callback for the same dialog is ignored.
							if (mTimePicker < 2) {
								// 時間も指定する
								TimePickerDialog timedialog = new TimePickerDialog(CreateSharedKeyActivity.this, (timePicker, hourOfDay, minute) -> {
									mRepeatDatetimeStart.Year = year;
									mRepeatDatetimeStart.Month = month;
									mRepeatDatetimeStart.Day = day;
									mRepeatDatetimeStart.Hour = hourOfDay;
									mRepeatDatetimeStart.Min = minute;
									updateRepeatDateTime(false);
								}, mRepeatDatetimeStart.Hour, mRepeatDatetimeStart.Min, true);
								timedialog.show();
							}
						} else {
							// all day
							mRepeatDatetimeStart.Year = year;
							mRepeatDatetimeStart.Month = month;
							mRepeatDatetimeStart.Day = day;
							updateRepeatDateTime(true);
						}
					},
					mRepeatDatetimeStart.Year,
					mRepeatDatetimeStart.Month,
					mRepeatDatetimeStart.Day);

			// Picking is bounded below by one second before now, so the current day stays
			// selectable and earlier days do not, and above by the fixed day set on maxDate.
			// getDatePicker is null-checked before the limits are applied.
			GregorianCalendar maxDate = new GregorianCalendar();
			maxDate.set(2078, 0, 17);
			DatePicker datePicker = dialog.getDatePicker();
			if (datePicker != null) {
				datePicker.setMinDate(new Date().getTime() - 1000);
				datePicker.setMaxDate(maxDate.getTimeInMillis());
			}

			// Reset before showing, so the guard in the callback counts from zero for this dialog.
			mTimePicker = 0;
			dialog.show();
		});
		mRepeatEndDatetimeText = (TextView) findViewById(R.id.text_repeat_end_datetime);
		View repeatEndDatetimeLayout = findViewById(R.id.layout_repeat_end_datetime);
		// The end date-time row works like the start row, except that the date is stored at once.
		// Cancelling the time dialog therefore keeps the new end date with the previous end time.
		repeatEndDatetimeLayout.setOnClickListener(view -> {
			DatePickerDialog dialog = new DatePickerDialog(CreateSharedKeyActivity.this,
					(picker, year, month, day) -> {
						mRepeatDatetimeEnd.Year = year;
						mRepeatDatetimeEnd.Month = month;
						mRepeatDatetimeEnd.Day = day;
						if (!mRepeatAllDay.isChecked()) {
							mTimePicker++;
							if (mTimePicker < 2) {
								// 時間も指定する
								TimePickerDialog timedialog = new TimePickerDialog(CreateSharedKeyActivity.this, (timePicker, hourOfDay, minute) -> {
									mRepeatDatetimeEnd.Year = year;
									mRepeatDatetimeEnd.Month = month;
									mRepeatDatetimeEnd.Day = day;
									mRepeatDatetimeEnd.Hour = hourOfDay;
									mRepeatDatetimeEnd.Min = minute;
									updateRepeatDateTime(false);
								}, mRepeatDatetimeEnd.Hour, mRepeatDatetimeEnd.Min, true);
								timedialog.show();
							}
						} else {
							// all day
							mRepeatDatetimeEnd.Year = year;
							mRepeatDatetimeEnd.Month = month;
							mRepeatDatetimeEnd.Day = day;
							updateRepeatDateTime(true);
						}
					},
					mRepeatDatetimeEnd.Year,
					mRepeatDatetimeEnd.Month,
					mRepeatDatetimeEnd.Day);

			GregorianCalendar maxDate = new GregorianCalendar();
			maxDate.set(2078, 0, 17);
			DatePicker datePicker = dialog.getDatePicker();
			if (datePicker != null) {
				datePicker.setMinDate(new Date().getTime() - 1000);
				datePicker.setMaxDate(maxDate.getTimeInMillis());
			}

			mTimePicker = 0;
			dialog.show();
		});
		// Repeat: Start, end time
		mRepeatStartEndTimeLayout = findViewById(R.id.layout_repeat_start_end_time_f1);
		mRepeatStartTimeText = (TextView) findViewById(R.id.text_repeat_start_time);
		View repeatStartTimeLayout = findViewById(R.id.layout_repeat_start_time);
		// The time rows change only Hour and Min, then re-render with the current all-day state.
		repeatStartTimeLayout.setOnClickListener(view -> {
			TimePickerDialog dialog = new TimePickerDialog(CreateSharedKeyActivity.this, (timePicker, hourOfDay, minute) -> {
				mRepeatDatetimeStart.Hour = hourOfDay;
				mRepeatDatetimeStart.Min = minute;
				updateRepeatDateTime(mRepeatAllDay.isChecked());
			}, mRepeatDatetimeStart.Hour, mRepeatDatetimeStart.Min, true);
			dialog.show();
		});
		mRepeatEndTimeText = (TextView) findViewById(R.id.text_repeat_end_time);
		View repeatEndTimeLayout = findViewById(R.id.layout_repeat_end_time);
		repeatEndTimeLayout.setOnClickListener(view -> {
			TimePickerDialog dialog = new TimePickerDialog(CreateSharedKeyActivity.this, (timePicker, hourOfDay, minute) -> {
				mRepeatDatetimeEnd.Hour = hourOfDay;
				mRepeatDatetimeEnd.Min = minute;
				updateRepeatDateTime(mRepeatAllDay.isChecked());
			}, mRepeatDatetimeEnd.Hour, mRepeatDatetimeEnd.Min, true);
			dialog.show();
		});
		// Repeat: Start, end
		mRepeatStartEndToggle = (ToggleButton) findViewById(R.id.toggle_repeat_start_end);
		mRepeatStartEndLayout = findViewById(R.id.layout_repeat_start_end);
		mRepeatStartEndDateLayout = findViewById(R.id.layout_repeat_start_end_date);

		// Must run after every row view above has been found, since it sets their visibility. In
		// duration mode it hides the time row and the start/end row.
		updateRepeatUi(mRepeatMode);

		// The date range row is visible only while the start/end toggle is on.
		mRepeatStartEndToggle.setOnCheckedChangeListener((button, isChecked) -> {
			mRepeatStartEndDateLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		});
		// Repeat: Start, end date
		mRepeatStartDateText = (TextView) findViewById(R.id.text_repeat_start_date);
		View repeatStartDateLayout = findViewById(R.id.layout_repeat_start_date);
		// The separate start and end date rows, used outside duration mode, change only the date
		// fields and keep the time.
		repeatStartDateLayout.setOnClickListener(view -> {
			DatePickerDialog dialog = new DatePickerDialog(CreateSharedKeyActivity.this,
					(picker, year, month, day) -> {
						mRepeatDatetimeStart.Year = year;
						mRepeatDatetimeStart.Month = month;
						mRepeatDatetimeStart.Day = day;
						updateRepeatDateTime(mRepeatAllDay.isChecked());
					},
					mRepeatDatetimeStart.Year,
					mRepeatDatetimeStart.Month,
					mRepeatDatetimeStart.Day);

			GregorianCalendar maxDate = new GregorianCalendar();
			maxDate.set(2078, 0, 17);
			DatePicker datePicker = dialog.getDatePicker();
			if (datePicker != null) {
				datePicker.setMinDate(new Date().getTime() - 1000);
				datePicker.setMaxDate(maxDate.getTimeInMillis());
			}

			dialog.show();
		});
		mRepeatEndDateText = (TextView) findViewById(R.id.text_repeat_end_date);
		View repeatEndDateLayout = findViewById(R.id.layout_repeat_end_date);
		repeatEndDateLayout.setOnClickListener(view -> {
			DatePickerDialog dialog = new DatePickerDialog(CreateSharedKeyActivity.this,
					(picker, year, month, day) -> {
						mRepeatDatetimeEnd.Year = year;
						mRepeatDatetimeEnd.Month = month;
						mRepeatDatetimeEnd.Day = day;
						updateRepeatDateTime(mRepeatAllDay.isChecked());
					},
					mRepeatDatetimeEnd.Year,
					mRepeatDatetimeEnd.Month,
					mRepeatDatetimeEnd.Day);

			GregorianCalendar maxDate = new GregorianCalendar();
			maxDate.set(2078, 0, 17);
			DatePicker datePicker = dialog.getDatePicker();
			if (datePicker != null) {
				datePicker.setMinDate(new Date().getTime() - 1000);
				datePicker.setMaxDate(maxDate.getTimeInMillis());
			}

			dialog.show();
		});

		// Placed after all six repeat text views are found, because updateRepeatDateTime writes
		// every one of them.
		updateRepeatDateTime(mRepeatAllDay.isChecked());

		// Allow offline
		mAllowOffline = (ToggleButton) findViewById(R.id.toggle_allow_offline_f1_info);

		// Starts the lock row query; onLoadFinished fills the header and the owner secret.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results leave all state unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_CODE_NAME: {
					String value = data.getStringExtra("RESULT");
					mKeyName.setText(value);
					break;
				}
				case REQUEST_CODE_REPEAT: {
					// Each value from the repeat screen is applied only when present. A missing
					// mode extra reads as -1 and keeps the current mode.
					F1Setting.RepeatDayOfTheWeek tmpRepeatDayOfTheWeek = (F1Setting.RepeatDayOfTheWeek) data.getSerializableExtra(F1Setting.REPEAT_DAY_OF_THE_WEEK);
					if (tmpRepeatDayOfTheWeek != null) {
						mRepeatDayOfTheWeek = tmpRepeatDayOfTheWeek;
					}

					int tmpRepeatMode = data.getIntExtra(F1Setting.REPEAT_MODE, -1);
					if (tmpRepeatMode != -1) {
						mRepeatMode = tmpRepeatMode;
						// The weekdays are updated first, so the weekly label built here lists the
						// new selection.
						mRepeatText.setText(getRepeatModeText(mRepeatMode));
						// UI更新
						updateRepeatUi(mRepeatMode);
						if (mRepeatMode != F1Setting.REPEAT_MODE_DURATION) {
							if (mRepeatAllDay.isChecked()) {
								mRepeatStartEndTimeLayout.setVisibility(View.GONE);
							} else {
								mRepeatStartEndTimeLayout.setVisibility(View.VISIBLE);
							}
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Returns the localised day name for a date with a zero-based month. Calendar.set keeps the
	 * current time of day, which does not affect DAY_OF_WEEK.
	 */
	String getWeekText(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day);
		int week = cal.get(Calendar.DAY_OF_WEEK);
		String weekText = "";
		switch (week) {
			case Calendar.SUNDAY:
				weekText = getString(R.string.string_336);
				break;
			case Calendar.MONDAY:
				weekText = getString(R.string.string_337);
				break;
			case Calendar.TUESDAY:
				weekText = getString(R.string.string_338);
				break;
			case Calendar.WEDNESDAY:
				weekText = getString(R.string.string_339);
				break;
			case Calendar.THURSDAY:
				weekText = getString(R.string.string_340);
				break;
			case Calendar.FRIDAY:
				weekText = getString(R.string.string_341);
				break;
			case Calendar.SATURDAY:
				weekText = getString(R.string.string_342);
				break;
		}
		return weekText;
	}

	/**
	 * Builds the label for the repeat row. In weekly mode, the chosen day names are joined with no
	 * separator in Sunday-to-Saturday order and placed into the string_498 template. For example,
	 * Monday and Friday give the string_337 text followed by the string_341 text. Unknown modes
	 * give an empty string.
	 */
	String getRepeatModeText(int repeatMode) {
		String result = "";
		switch (repeatMode) {
			case F1Setting.REPEAT_MODE_DURATION: {
				result = getString(R.string.string_316);
				break;
			}
			case F1Setting.REPEAT_MODE_DAILY: {
				result = getString(R.string.string_497);
				break;
			}
			case F1Setting.REPEAT_MODE_WEEKLY: {
				String weekText = "";
				if (mRepeatDayOfTheWeek.sunday) {
					weekText += getString(R.string.string_336);
				}
				if (mRepeatDayOfTheWeek.monday) {
					weekText += getString(R.string.string_337);
				}
				if (mRepeatDayOfTheWeek.tuesday) {
					weekText += getString(R.string.string_338);
				}
				if (mRepeatDayOfTheWeek.wednesday) {
					weekText += getString(R.string.string_339);
				}
				if (mRepeatDayOfTheWeek.thursday) {
					weekText += getString(R.string.string_340);
				}
				if (mRepeatDayOfTheWeek.friday) {
					weekText += getString(R.string.string_341);
				}
				if (mRepeatDayOfTheWeek.saturday) {
					weekText += getString(R.string.string_342);
				}
				result = String.format(getString(R.string.string_498), weekText);
				break;
			}
		}
		return result;
	}

	/**
	 * Shows and hides rows per mode. Duration uses the all-day row and the combined date-time
	 * rows. Daily forces all day off and uses the time and start/end rows. Weekly uses the
	 * all-day, time and start/end rows. Any other mode leaves visibility unchanged.
	 */
	void updateRepeatUi(int repeatMode) {
		switch (repeatMode) {
			case F1Setting.REPEAT_MODE_DURATION: {
				// 表示
				mRepeatAllDayLayout.setVisibility(View.VISIBLE);
				mRepeatStartEndDatetimeLayout.setVisibility(View.VISIBLE);
				// 非表示
				mRepeatStartEndTimeLayout.setVisibility(View.GONE);
				mRepeatStartEndLayout.setVisibility(View.GONE);
				break;
			}
			case F1Setting.REPEAT_MODE_DAILY: {
				// OFF
				mRepeatAllDay.setChecked(false);
				// 表示
				mRepeatStartEndTimeLayout.setVisibility(View.VISIBLE);
				mRepeatStartEndLayout.setVisibility(View.VISIBLE);
				// 非表示
				mRepeatAllDayLayout.setVisibility(View.GONE);
				mRepeatStartEndDatetimeLayout.setVisibility(View.GONE);
				break;
			}
			case F1Setting.REPEAT_MODE_WEEKLY: {
				// 表示
				mRepeatAllDayLayout.setVisibility(View.VISIBLE);
				mRepeatStartEndTimeLayout.setVisibility(View.VISIBLE);
				mRepeatStartEndLayout.setVisibility(View.VISIBLE);
				// 非表示
				mRepeatStartEndDatetimeLayout.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * Renders both ends into six text views. The month is shown plus one because the fields hold
	 * Calendar's zero-based month, so Month 11 displays as 12. The combined rows use the weekday
	 * format when all day is on and the date-time format otherwise. The separate time and date
	 * rows are always refreshed.
	 */
	void updateRepeatDateTime(boolean isAllDay) {
		if (isAllDay) {
			mRepeatStartDatetimeText.setText(String.format(getString(R.string.string_335),
					mRepeatDatetimeStart.Year,
					mRepeatDatetimeStart.Month + 1,
					mRepeatDatetimeStart.Day,
					getWeekText(mRepeatDatetimeStart.Year, mRepeatDatetimeStart.Month, mRepeatDatetimeStart.Day)));
			mRepeatEndDatetimeText.setText(String.format(getString(R.string.string_335),
					mRepeatDatetimeEnd.Year,
					mRepeatDatetimeEnd.Month + 1,
					mRepeatDatetimeEnd.Day,
					getWeekText(mRepeatDatetimeEnd.Year, mRepeatDatetimeEnd.Month, mRepeatDatetimeEnd.Day)));
		} else {
			mRepeatStartDatetimeText.setText(String.format(getString(R.string.string_489),
					mRepeatDatetimeStart.Year,
					mRepeatDatetimeStart.Month + 1,
					mRepeatDatetimeStart.Day,
					mRepeatDatetimeStart.Hour,
					mRepeatDatetimeStart.Min));
			mRepeatEndDatetimeText.setText(String.format(getString(R.string.string_489),
					mRepeatDatetimeEnd.Year,
					mRepeatDatetimeEnd.Month + 1,
					mRepeatDatetimeEnd.Day,
					mRepeatDatetimeEnd.Hour,
					mRepeatDatetimeEnd.Min));
		}

		mRepeatStartTimeText.setText(String.format(getString(R.string.string_488),
				mRepeatDatetimeStart.Hour,
				mRepeatDatetimeStart.Min));

		mRepeatEndTimeText.setText(String.format(getString(R.string.string_488),
				mRepeatDatetimeEnd.Hour,
				mRepeatDatetimeEnd.Min));

		mRepeatStartDateText.setText(String.format(getString(R.string.string_335),
				mRepeatDatetimeStart.Year,
				mRepeatDatetimeStart.Month + 1,
				mRepeatDatetimeStart.Day,
				getWeekText(mRepeatDatetimeStart.Year, mRepeatDatetimeStart.Month, mRepeatDatetimeStart.Day)));

		mRepeatEndDateText.setText(String.format(getString(R.string.string_335),
				mRepeatDatetimeEnd.Year,
				mRepeatDatetimeEnd.Month + 1,
				mRepeatDatetimeEnd.Day,
				getWeekText(mRepeatDatetimeEnd.Year, mRepeatDatetimeEnd.Month, mRepeatDatetimeEnd.Day)));
	}

	/**
	 * Registers the group, reads it back, and caches the server's record in the local EKeyGroups
	 * table. Returns the new group id. Returns null if registration gives a non-zero status (a
	 * missing status reads as -1), no id, or a failed info lookup. Exceptions from DuCommunicator
	 * propagate to the caller.
	 */
	String registerEKeyGroup(String eKeyGroupName, EKeyTermOfValidity eKeyTermOfValidity, boolean guestNotify, boolean allowOffline)
			throws Exception {
		// SCL register
		String egid = null;
		{
			// Register E-key groups
			boolean autoApprove = false;
			// The group type is sent as a fixed value, with auto approval off and a null
			// description.
			int ekey_group_type = 2;
			JSONObject object = mDuComm.registerEkeyGroup(mSmartLockID, eKeyGroupName, null, eKeyTermOfValidity, guestNotify, allowOffline, autoApprove, ekey_group_type);
			int statusCode = object.optInt("status_code", -1);
			egid = object.optString("ekey_group_id", null);
			if (statusCode == 0 && egid != null) {
				// The stored row is built from the read-back record rather than from the local
				// arguments, so it holds what the server saved.
				object = mDuComm.getEkeyGroupInfo(egid);
				statusCode = object.optInt("status_code", -1);
				if (statusCode != 0) {
					egid = null;
				} else {
					String smartLockID = object.optString("lock_id");
					String ownerAccountID = object.optString("account_id");
					String egname = object.optString("ekey_group_name");
					// JSON null fields are kept as null in the row instead of being read as text.
					String description = object.isNull("description") ? null
							: object.optString("description");
					// The validity term arrives Base64 encoded without line breaks and is stored
					// as raw bytes.
					byte[] termOfValidity = object.isNull("term_of_validity") ? null : Base64
							.decode(object.optString("term_of_validity"), Base64.NO_WRAP);
					int guestLockNotification = object.optInt("guest_lock_notification");
					int offlinePermission = object.optInt("offline_permission");
					int autoApproval = object.optInt("auto_approval");
					String egurlcode = object.optString("ekey_group_url_code");
					int egstatus = object.optInt("status");
					int egtype = object.optInt("ekey_group_type");

					// Insert to database
					ContentValues values = new ContentValues();
					values.put("EKeyGroupID", egid);
					values.put("SmartLockID", smartLockID);
					values.put("OwnerAccountID", ownerAccountID);
					values.put("EKeyGroupName", egname);
					values.put("Description", description);
					values.put("TermOfValidity", termOfValidity);
					values.put("GuestLockNotification",
							guestLockNotification);
					values.put("OfflinePermission", offlinePermission);
					values.put("AutoApproval", autoApproval);
					values.put("UrlCode", egurlcode);
					values.put("EKeyGroupStatus", egstatus);
					values.put("EKeyGroupType", egtype);
					getContentResolver().insert(SmartLockContract.EKeyGroups.CONTENT_URI, values);
				}
			} else {
				egid = null;
			}
		}
		return egid;
	}

	@Override
	public CursorLoader onCreateLoader(int id, Bundle args) {
		String[] projection = {
				"LockName",
				"LockImageData",
				"OwnerSecret",
		};
		String selection = "SmartLockID = ?";
		String[] selectionArgs = {mSmartLockID.toString()};
		return new CursorLoader(this, SmartLockContract.SmartLocks.CONTENT_URI, projection,
				selection, selectionArgs, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// With no matching row, nothing is changed. Indexes 0 to 2 follow the projection, so
		// reordering one requires reordering the other.
		if (cursor.moveToFirst()) {
			String lockName = cursor.getString(0);
			byte[] lockImageData = cursor.getBlob(1);
			byte[] ownerSecret = cursor.getBlob(2);
			if (lockName != null) {
				mLockName.setText(lockName);
			}
			if (ownerSecret != null) {
				mOwnerSecret = EKeySecret.decode(ownerSecret);
				// The make button is enabled here only once the lock's owner secret has been
				// found.
				mMakeButton.setEnabled(true);
			}
			if (lockImageData != null) {
				Bitmap image = BitmapFactory.decodeByteArray(lockImageData, 0, lockImageData.length);
				mLockImage.setImageBitmap(image);
			} else {
				// Without stored image data, a bundled placeholder drawable is shown.
				mLockImage.setImageResource(R.drawable.ghost_lock);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the key name is written here, under the same key that onRestoreInstanceState reads.
		super.onSaveInstanceState(outState);
		String value = mKeyName.getText().toString();
		outState.putString("TEXT_VIEW_STR", value);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate, so the saved name replaces the date-based default.
		super.onRestoreInstanceState(savedInstanceState);
		String value = savedInstanceState.getString("TEXT_VIEW_STR");
		mKeyName.setText(value);
	}
}
