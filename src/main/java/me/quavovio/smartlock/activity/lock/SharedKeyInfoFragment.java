/*
 * Shows the details of one shared electronic key group read from the local content provider, and
 * lets the current account delete the group. onCreateView starts a cursor loader that queries a
 * single EKeyGroups row by the group ID taken from the fragment arguments. onLoadFinished decodes
 * the stored term-of-validity blob into a repeat mode, start and end date and time fields, and a
 * weekday set, all held in fields. updateRepeatUi and updateRepeatDateTime then turn that shared
 * state into view visibility and text. Deleting asks for confirmation, then editEKeyGroupInfo(-1)
 * calls the server off the main thread, updates the local row on success and finishes the activity
 * on the main thread.
 */
package me.quavovio.smartlock.activity.lock;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.constants.F1Setting;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.lib.ru.EKeyTermOfValidity;
import me.quavovio.smartlock.provider.SmartLockContract;

import org.json.JSONObject;

/**
 * Acts as its own LoaderManager callback, so the query, the decoding and the UI refresh all run
 * through the three loader methods below.
 */
public class SharedKeyInfoFragment extends AbstractBaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = SharedKeyInfoFragment.class.getSimpleName();

	/**
	 * Argument keys written by newInstance and read back in onCreate; the lock ID is stored as a
	 * Serializable UUID and the group ID as a plain string.
	 */
	public static final String EXTRA_SMARTLOCK_ID = "me.quavovio.smartlock.intent.extra.smartlock_id";
	public static final String EXTRA_EKEY_GROUP_ID = "me.quavovio.smartlock.intent.extra.ekey_group_id";

	static final int REQUEST_CODE_NAME = 1;
	static final int REQUEST_CODE_REPEAT = 2;

	DuCommunicator mDuComm;

	View mTermOfValidityLayout;
	TextView mLimited;
	TextView mRepeatText;
	TextView mRepeatAllDay;

	View mRepeatStartEndDatetimeLayout;
	TextView mRepeatStartDatetimeText;
	TextView mRepeatEndDatetimeText;

	View mRepeatStartEndTimeLayout;
	TextView mRepeatStartTimeText;
	TextView mRepeatEndTimeText;

	TextView mRepeatStartEnd;
	View mRepeatStartEndLayout;
	View mRepeatStartEndDateLayout;
	TextView mRepeatStartDateText;
	TextView mRepeatEndDateText;

	TextView mAllowOffline;
	Button mDeleteKeyButton;
	CustomProgressDialog mProgress;
	/**
	 * Created when the fragment is constructed and used by editEKeyGroupInfo to post its final
	 * step back from the background thread.
	 */
	Handler mHandler = new Handler();

	/**
	 * Filled from EKeyGroupStatus on load and replaced by the requested status after a successful
	 * edit; -1 is the value that closes the activity.
	 */
	int mStatus;
	UUID mSmartLockID;
	String mEKeyGroupID;
	/**
	 * Raw type byte of the decoded term; updateRepeatUi treats the value 4 as all-day whatever the
	 * stored times are.
	 */
	byte mValidityType;
	int mRepeatMode; // 1 : no repeat , 2 : daily , 3 : weekly

	/**
	 * Weekday flags, replaced by the weekly term variants and read by getRepeatModeText to build
	 * the weekly label.
	 */
	F1Setting.RepeatDayOfTheWeek mRepeatDayOfTheWeek = new F1Setting.RepeatDayOfTheWeek();
	/**
	 * Start and end fields shared by setRepeatDate, setRepeatTime and both update methods. Month
	 * is zero-based as in Calendar.MONTH and gets +1 only when formatted, and Year 0 means no date
	 * was ever set.
	 */
	F1Setting.RepeatDatetime mRepeatDatetimeStart = new F1Setting.RepeatDatetime();
	F1Setting.RepeatDatetime mRepeatDatetimeEnd = new F1Setting.RepeatDatetime();
	/**
	 * Recomputed by updateRepeatUi on every load; the starting values only matter before the first
	 * load completes.
	 */
	boolean mIsRepeatAllDay = true;
	boolean mIsRepeatStartEnd = false;
	Context mContext;

	public SharedKeyInfoFragment() {
		super();
	}

	/**
	 * Factory that packs both IDs into the argument bundle, so they are restored with the fragment
	 * instead of being passed to the constructor.
	 */
	public static SharedKeyInfoFragment newInstance(UUID smartLockID, String eKeyGroupID) {
		Bundle args = new Bundle();
		args.putSerializable(EXTRA_SMARTLOCK_ID, smartLockID);
		args.putString(EXTRA_EKEY_GROUP_ID, eKeyGroupID);
		SharedKeyInfoFragment fragment = new SharedKeyInfoFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The communicator comes from the application object, so every fragment instance shares
		// the same server connection state.
		mDuComm = ((SmartLockApp) getActivity().getApplication()).getDuCommunicator();
		// The application context stays valid after the activity finishes, which the loader and
		// the background update in editEKeyGroupInfo rely on.
		mContext = getActivity().getApplicationContext();

		Bundle argBundle = getArguments();
		// Without arguments both IDs stay null, and the query below then has no group to match.
		if (argBundle != null) {
			mSmartLockID = (UUID) argBundle.getSerializable(EXTRA_SMARTLOCK_ID);
			mEKeyGroupID = argBundle.getString(EXTRA_EKEY_GROUP_ID);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_a3_info, container, false);

		mTermOfValidityLayout = view.findViewById(R.id.layout_term_of_validity_a3);
		mLimited = (TextView) view.findViewById(R.id.text_limited_a3_info);
		mRepeatText = (TextView) view.findViewById(R.id.text_repeat);

		mRepeatAllDay = (TextView) view.findViewById(R.id.text_repeat_allday);
		mRepeatStartEndDatetimeLayout = view.findViewById(R.id.layout_repeat_start_end_datetime_a3);
		mRepeatStartDatetimeText = (TextView) view.findViewById(R.id.text_repeat_start_datetime);
		mRepeatEndDatetimeText = (TextView) view.findViewById(R.id.text_repeat_end_datetime);

		mRepeatStartEndTimeLayout = view.findViewById(R.id.layout_repeat_start_end_time_a3);
		mRepeatStartTimeText = (TextView) view.findViewById(R.id.text_repeat_start_time);
		mRepeatEndTimeText = (TextView) view.findViewById(R.id.text_repeat_end_time);

		mRepeatStartEnd = (TextView) view.findViewById(R.id.text_repeat_start_end);
		mRepeatStartEndLayout = view.findViewById(R.id.layout_repeat_start_end);
		mRepeatStartEndDateLayout = view.findViewById(R.id.layout_repeat_start_end_date);
		mRepeatStartDateText = (TextView) view.findViewById(R.id.text_repeat_start_date);
		mRepeatEndDateText = (TextView) view.findViewById(R.id.text_repeat_end_date);

		mAllowOffline = (TextView) view.findViewById(R.id.text_allow_offline_a3_info);
		// On a first creation mRepeatMode is still 0, which matches no case in getRepeatModeText
		// and gives an empty label until the loader delivers data.
		mRepeatText.setText(getRepeatModeText(mRepeatMode));

		mDeleteKeyButton = (Button) view.findViewById(R.id.button_delete_key);
		mDeleteKeyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirmation dialog; only the positive button acts, sending status -1, and the
				// negative button just dismisses.
				new AlertDialog.Builder(getActivity())
						.setTitle(null)
						.setMessage(R.string.string_418)
						.setPositiveButton(R.string.string_1, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								editEKeyGroupInfo(-1);
							}
						})
						.setNegativeButton(R.string.string_2, null)
						.show();
			}
		});

		// Prepare the loader.  Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(0, null, this);

		return view;
	}

	@Override
	public CursorLoader onCreateLoader(int id, Bundle args) {
		// onLoadFinished reads these columns by position (1 through 6), so reordering this array
		// shifts every value it reads; column 0, the name, is not read.
		String[] projection = {"EKeyGroupName",
							   "TermOfValidity",
							   "GuestLockNotification",
							   "OfflinePermission",
							   "EKeyGroupStatus",
							   "OwnerAccountID",
							   "EKeyGroupType"};
		String selection =
			"EKeyGroupID = ?";
		// The selection argument binds the group ID from the fragment arguments to the single
		// placeholder.
		String[] selectionArgs = {mEKeyGroupID};
		return new CursorLoader(
			mContext,
			SmartLockContract.EKeyGroups.CONTENT_URI,
			projection,
			selection,
			selectionArgs,
			null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// Used only to detect a Duration whose start and end both fall exactly on midnight.
		SimpleDateFormat format_HHmm = new SimpleDateFormat("HH:mm", Locale.getDefault());
		// An empty cursor leaves every view and field as it was.
		if (cursor.moveToFirst()) {
			byte[] term_of_validity = cursor.getBlob(1);
			int notification = cursor.getInt(2);
			int offlinePermission = cursor.getInt(3);
			mStatus = cursor.getInt(4);
			String ownerID = cursor.getString(5);
			int ekeyType = cursor.getInt(6);

			// The delete button appears only when the signed-in account owns the group and the
			// group type is 2; everyone else sees it hidden.
			if (ownerID.equals(mDuComm.getAccountID()) && 2 == ekeyType) {
				mDeleteKeyButton.setVisibility(View.VISIBLE);
			} else {
				mDeleteKeyButton.setVisibility(View.GONE);
			}

			// A null blob skips decoding, so the repeat fields keep earlier values, but the label
			// and layout updates below still run.
			if (term_of_validity != null) {
				EKeyTermOfValidity termOfValidity = EKeyTermOfValidity.decode(term_of_validity);
				// Compared by identity with the ALWAYS constant; any other decoded term shows
				// string_292 and ALWAYS shows string_293.
				if (termOfValidity != EKeyTermOfValidity.ALWAYS) {
					mLimited.setText(getString(R.string.string_292));
				} else {
					mLimited.setText(getString(R.string.string_293));
				}

				mValidityType = termOfValidity.getType();
				// Always hides the validity section and fills start and end with the current
				// moment, so the later formatting has real dates to show.
				if (termOfValidity instanceof EKeyTermOfValidity.Always) {
					mTermOfValidityLayout.setVisibility(View.GONE);
					mRepeatMode = F1Setting.REPEAT_MODE_DURATION;
					Date nowDate = new Date();
					setRepeatDate(nowDate, nowDate);
					setRepeatTime(nowDate, nowDate);
				} else if (termOfValidity instanceof EKeyTermOfValidity.Duration) {
					mTermOfValidityLayout.setVisibility(View.VISIBLE);
					mRepeatMode = F1Setting.REPEAT_MODE_DURATION;
					EKeyTermOfValidity.Duration term = (EKeyTermOfValidity.Duration) termOfValidity;
					String startHHmm = format_HHmm.format(term.getBeginDate());
					String endHHmm = format_HHmm.format(term.getEndDate());
					// A midnight-to-midnight span has its end moved back one day so the end field
					// shows the last day covered. Example: begin 10 Mar 00:00 and end 13 Mar 00:00
					// display as 10 Mar to 12 Mar, both at 00:00, which updateRepeatUi then treats
					// as all-day.
					if (startHHmm.equals("00:00") && endHHmm.equals("00:00")) {
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(term.getEndDate());
						calendar.add(Calendar.DAY_OF_MONTH, -1);
						setRepeatDate(term.getBeginDate(), calendar.getTime());
						setRepeatTime(term.getBeginDate(), calendar.getTime());

					} else {
						setRepeatDate(term.getBeginDate(), term.getEndDate());
						setRepeatTime(term.getBeginDate(), term.getEndDate());
					}
				} else if (termOfValidity instanceof EKeyTermOfValidity.DailyInDuration) {
					mTermOfValidityLayout.setVisibility(View.VISIBLE);
					mRepeatMode = F1Setting.REPEAT_MODE_DAILY;
					EKeyTermOfValidity.DailyInDuration term = (EKeyTermOfValidity.DailyInDuration) termOfValidity;
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(term.getEndDate());
					calendar.add(Calendar.DAY_OF_MONTH, -1);
					setRepeatDate(term.getBeginDate(), calendar.getTime());

					setRepeatTime(term.getBeginTime(), term.getEndTime());
				} else if (termOfValidity instanceof EKeyTermOfValidity.Daily) {
					mTermOfValidityLayout.setVisibility(View.VISIBLE);
					mRepeatMode = F1Setting.REPEAT_MODE_DAILY;
					EKeyTermOfValidity.Daily term = (EKeyTermOfValidity.Daily) termOfValidity;
					setRepeatTime(term.getBeginTime(), term.getEndTime());
				} else if (termOfValidity instanceof EKeyTermOfValidity.WeeklyInDuration) {
					mTermOfValidityLayout.setVisibility(View.VISIBLE);
					mRepeatMode = F1Setting.REPEAT_MODE_WEEKLY;
					EKeyTermOfValidity.WeeklyInDuration term = (EKeyTermOfValidity.WeeklyInDuration) termOfValidity;

					Calendar calendar = Calendar.getInstance();
					calendar.setTime(term.getEndDate());
					calendar.add(Calendar.DAY_OF_MONTH, -1);
					setRepeatDate(term.getBeginDate(), calendar.getTime());
					setRepeatTime(term.getBeginDate(), calendar.getTime());
					mRepeatDayOfTheWeek = new F1Setting.RepeatDayOfTheWeek(term.getValidDaysOfWeek());
				} else if (termOfValidity instanceof EKeyTermOfValidity.Weekly) {
					mTermOfValidityLayout.setVisibility(View.VISIBLE);
					mRepeatMode = F1Setting.REPEAT_MODE_WEEKLY;
					EKeyTermOfValidity.Weekly term = (EKeyTermOfValidity.Weekly) termOfValidity;
					mRepeatDayOfTheWeek = new F1Setting.RepeatDayOfTheWeek(term.getValidDaysOfWeek());
				} else if (termOfValidity instanceof EKeyTermOfValidity.WeeklyAndDailyInDuration) {
					mTermOfValidityLayout.setVisibility(View.VISIBLE);
					mRepeatMode = F1Setting.REPEAT_MODE_WEEKLY;
					EKeyTermOfValidity.WeeklyAndDailyInDuration term = (EKeyTermOfValidity.WeeklyAndDailyInDuration) termOfValidity;
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(term.getEndDate());
					calendar.add(Calendar.DAY_OF_MONTH, -1);
					setRepeatDate(term.getBeginDate(), calendar.getTime());
					setRepeatTime(term.getBeginTime(), term.getEndTime());
					mRepeatDayOfTheWeek = new F1Setting.RepeatDayOfTheWeek(term.getValidDaysOfWeek());
				} else if (termOfValidity instanceof EKeyTermOfValidity.WeeklyAndDaily) {
					mTermOfValidityLayout.setVisibility(View.VISIBLE);
					mRepeatMode = F1Setting.REPEAT_MODE_WEEKLY;
					EKeyTermOfValidity.WeeklyAndDaily term = (EKeyTermOfValidity.WeeklyAndDaily) termOfValidity;
					setRepeatTime(term.getBeginTime(), term.getEndTime());
					mRepeatDayOfTheWeek = new F1Setting.RepeatDayOfTheWeek(term.getValidDaysOfWeek());
				}
			}

			// This must run after the weekday set is assigned above, because the weekly label is
			// built from it.
			mRepeatText.setText(getRepeatModeText(mRepeatMode));
			// Order matters: updateRepeatUi recomputes mIsRepeatAllDay, which updateRepeatDateTime
			// is then given.
			updateRepeatUi(mRepeatMode);
			updateRepeatDateTime(mIsRepeatAllDay);

			// Any nonzero offline permission shows string_292, and zero shows string_293.
			if (offlinePermission != 0) {
				mAllowOffline.setText(getString(R.string.string_292));
			} else {
				mAllowOffline.setText(getString(R.string.string_293));
			}
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {


	}

	/**
	 * Copies only year, month and zero-based day of month; a null argument leaves that side's date
	 * fields untouched.
	 */
	void setRepeatDate(Date begin, Date end) {
		Calendar cal = Calendar.getInstance();

		if (begin != null) {
			cal.setTime(begin);
			mRepeatDatetimeStart.Year = cal.get(Calendar.YEAR);
			mRepeatDatetimeStart.Month = cal.get(Calendar.MONTH);
			mRepeatDatetimeStart.Day = cal.get(Calendar.DAY_OF_MONTH);
		}

		if (end != null) {
			cal.setTime(end);
			mRepeatDatetimeEnd.Year = cal.get(Calendar.YEAR);
			mRepeatDatetimeEnd.Month = cal.get(Calendar.MONTH);
			mRepeatDatetimeEnd.Day = cal.get(Calendar.DAY_OF_MONTH);
		}
	}

	/**
	 * Copies only the hour (0 to 23) and minute; a null argument leaves that side's time
	 * untouched.
	 */
	void setRepeatTime(Date begin, Date end) {
		Calendar cal = Calendar.getInstance();

		if (begin != null) {
			cal.setTime(begin);
			mRepeatDatetimeStart.Hour = cal.get(Calendar.HOUR_OF_DAY);
			mRepeatDatetimeStart.Min = cal.get(Calendar.MINUTE);
		}

		if (end != null) {
			cal.setTime(end);
			mRepeatDatetimeEnd.Hour = cal.get(Calendar.HOUR_OF_DAY);
			mRepeatDatetimeEnd.Min = cal.get(Calendar.MINUTE);
		}
	}

	/**
	 * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, mapped in order to string_336
	 * through string_342. Only the date is set, so the current time of day left in the calendar
	 * does not affect the result.
	 */
	String getWeekText(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day);
		int iday = cal.get(Calendar.DAY_OF_WEEK);
		String sday = "";
		switch (iday) {
		case 1:
			sday = getString(R.string.string_336);
			break;
		case 2:
			sday = getString(R.string.string_337);
			break;
		case 3:
			sday = getString(R.string.string_338);
			break;
		case 4:
			sday = getString(R.string.string_339);
			break;
		case 5:
			sday = getString(R.string.string_340);
			break;
		case 6:
			sday = getString(R.string.string_341);
			break;
		case 7:
			sday = getString(R.string.string_342);
			break;
		}

		return sday;
	}

	/**
	 * An unmatched mode returns an empty string. Weekly appends each selected day label in
	 * Sunday-first order and inserts the result into the string_498 format; no selected days gives
	 * an empty list inside that format.
	 */
	String getRepeatModeText(int mode) {
		String result = "";
		switch (mode) {
		case F1Setting.REPEAT_MODE_DURATION:
			result = getString(R.string.string_316);
			break;
		case F1Setting.REPEAT_MODE_DAILY:
			result = getString(R.string.string_497);
			break;
		case F1Setting.REPEAT_MODE_WEEKLY:
			String text = "";
			if (mRepeatDayOfTheWeek.sunday) {
				text += getString(R.string.string_336);
			}
			if (mRepeatDayOfTheWeek.monday) {
				text += getString(R.string.string_337);
			}
			if (mRepeatDayOfTheWeek.tuesday) {
				text += getString(R.string.string_338);
			}
			if (mRepeatDayOfTheWeek.wednesday) {
				text += getString(R.string.string_339);
			}
			if (mRepeatDayOfTheWeek.thursday) {
				text += getString(R.string.string_340);
			}
			if (mRepeatDayOfTheWeek.friday) {
				text += getString(R.string.string_341);
			}
			if (mRepeatDayOfTheWeek.saturday) {
				text += getString(R.string.string_342);
			}

			result = String.format(getString(R.string.string_498), text);
			break;
		}

		return result;
	}

	/**
	 * Derives the all-day and date-range flags from the current fields and shows or hides the
	 * three layout groups to match the mode.
	 */
	void updateRepeatUi(int mode) {

	    // Logs both ends with the month shifted to one-based for reading.
	    LogUtil.w(TAG, " start  = " + String.format("%d/%d/%d %d:%02d", mRepeatDatetimeStart.Year, (mRepeatDatetimeStart.Month + 1),
				mRepeatDatetimeStart.Day, mRepeatDatetimeStart.Hour, mRepeatDatetimeStart.Min));
        LogUtil.w(TAG, " end    = " + String.format("%d/%d/%d %d:%02d", mRepeatDatetimeEnd.Year, (mRepeatDatetimeEnd.Month + 1), mRepeatDatetimeEnd.Day,
                mRepeatDatetimeEnd.Hour, mRepeatDatetimeEnd.Min));

		if (mValidityType == 4) {
			mIsRepeatAllDay = true;
			mRepeatAllDay.setText(getString(R.string.string_292));
		} else if (mRepeatDatetimeStart.Hour == 0 && mRepeatDatetimeStart.Min == 0 && mRepeatDatetimeEnd.Hour == 0 && mRepeatDatetimeEnd.Min == 0) {
			mIsRepeatAllDay = true;
			mRepeatAllDay.setText(getString(R.string.string_292));
			// Rebuilding the end date through a lenient GregorianCalendar and reading it back
			// normalizes out-of-range fields; for example Month 0, Day 32 comes back as Month 1,
			// Day 1.
			GregorianCalendar cal = new GregorianCalendar(mRepeatDatetimeEnd.Year, mRepeatDatetimeEnd.Month, mRepeatDatetimeEnd.Day);
			mRepeatDatetimeEnd.Year = cal.get(Calendar.YEAR);
			mRepeatDatetimeEnd.Month = cal.get(Calendar.MONTH);
			mRepeatDatetimeEnd.Day = cal.get(Calendar.DAY_OF_MONTH);
		} else {
			mIsRepeatAllDay = false;
			mRepeatAllDay.setText(getString(R.string.string_293));
		}

		// Year 0 means setRepeatDate never ran for this term (Daily, Weekly, WeeklyAndDaily or a
		// null blob), so there is no date range to show.
		if (mRepeatDatetimeStart.Year == 0) {
			mIsRepeatStartEnd = false;
			mRepeatStartEnd.setText(getString(R.string.string_293));
		} else {
			mIsRepeatStartEnd = true;
			mRepeatStartEnd.setText(getString(R.string.string_292));
		}

		// Duration shows only the combined date-time rows. Daily and weekly share identical logic:
		// the repeat section is shown, and the time row and date row are shown only when the term
		// is not all-day and has a date range, respectively.
		switch (mode) {
		case F1Setting.REPEAT_MODE_DURATION: // no repeat
			mRepeatStartEndDatetimeLayout.setVisibility(View.VISIBLE);
			mRepeatStartEndTimeLayout.setVisibility(View.GONE);
			mRepeatStartEndLayout.setVisibility(View.GONE);
			break;
		case F1Setting.REPEAT_MODE_DAILY: // daily
			mRepeatStartEndDatetimeLayout.setVisibility(View.GONE);
			mRepeatStartEndLayout.setVisibility(View.VISIBLE);
			if (mIsRepeatAllDay) {
				mRepeatStartEndTimeLayout.setVisibility(View.GONE);
			} else {
				mRepeatStartEndTimeLayout.setVisibility(View.VISIBLE);
			}
			if (mIsRepeatStartEnd) {
				mRepeatStartEndDateLayout.setVisibility(View.VISIBLE);
			} else {
				mRepeatStartEndDateLayout.setVisibility(View.GONE);
			}
			break;
		case F1Setting.REPEAT_MODE_WEEKLY: // weekly
			mRepeatStartEndDatetimeLayout.setVisibility(View.GONE);
			mRepeatStartEndLayout.setVisibility(View.VISIBLE);
			if (mIsRepeatAllDay) {
				mRepeatStartEndTimeLayout.setVisibility(View.GONE);

			} else {
				mRepeatStartEndTimeLayout.setVisibility(View.VISIBLE);
			}
			if (mIsRepeatStartEnd) {
				mRepeatStartEndDateLayout.setVisibility(View.VISIBLE);
			} else {
				mRepeatStartEndDateLayout.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * Fills every text view whether or not its layout is visible, so a later visibility change
	 * never reveals stale text. All-day uses the date-plus-weekday format string_335, and
	 * otherwise the date-plus-time format string_489.
	 */
	void updateRepeatDateTime(boolean isAllDay) {
		if (isAllDay) {
			mRepeatStartDatetimeText.setText(String.format(getString(R.string.string_335), mRepeatDatetimeStart.Year, (mRepeatDatetimeStart.Month + 1),
					mRepeatDatetimeStart.Day, getWeekText(mRepeatDatetimeStart.Year, mRepeatDatetimeStart.Month, mRepeatDatetimeStart.Day)));
			mRepeatEndDatetimeText.setText(String.format(getString(R.string.string_335), mRepeatDatetimeEnd.Year, (mRepeatDatetimeEnd.Month + 1),
					mRepeatDatetimeEnd.Day, getWeekText(mRepeatDatetimeEnd.Year, mRepeatDatetimeEnd.Month, mRepeatDatetimeEnd.Day)));
		} else {
			mRepeatStartDatetimeText.setText(String.format(getString(R.string.string_489), mRepeatDatetimeStart.Year, (mRepeatDatetimeStart.Month + 1),
					mRepeatDatetimeStart.Day, mRepeatDatetimeStart.Hour, mRepeatDatetimeStart.Min));
			mRepeatEndDatetimeText.setText(String.format(getString(R.string.string_489), mRepeatDatetimeEnd.Year, (mRepeatDatetimeEnd.Month + 1),
					mRepeatDatetimeEnd.Day, mRepeatDatetimeEnd.Hour, mRepeatDatetimeEnd.Min));
		}

		// Hours and minutes go straight from the fields into string_488 for the time-only row.
		mRepeatStartTimeText.setText(String.format(getString(R.string.string_488), mRepeatDatetimeStart.Hour, mRepeatDatetimeStart.Min));
		mRepeatEndTimeText.setText(String.format(getString(R.string.string_488), mRepeatDatetimeEnd.Hour, mRepeatDatetimeEnd.Min));

		mRepeatStartDateText.setText(String.format(getString(R.string.string_335), mRepeatDatetimeStart.Year, (mRepeatDatetimeStart.Month + 1),
				mRepeatDatetimeStart.Day, getWeekText(mRepeatDatetimeStart.Year, mRepeatDatetimeStart.Month, mRepeatDatetimeStart.Day)));
		mRepeatEndDateText.setText(String.format(getString(R.string.string_335), mRepeatDatetimeEnd.Year, (mRepeatDatetimeEnd.Month + 1),
				mRepeatDatetimeEnd.Day, getWeekText(mRepeatDatetimeEnd.Year, mRepeatDatetimeEnd.Month, mRepeatDatetimeEnd.Day)));
	}

	/**
	 * Runs the server call on the AsyncTask executor, so the UI thread never blocks. Any
	 * exception, or a missing or nonzero status_code (missing reads as -1), ends the task without
	 * changing local data or the UI.
	 */
	void editEKeyGroupInfo(final int status) {
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject responseJson = null;
				try {
					responseJson = mDuComm.editEkeyGroupInfo(mEKeyGroupID, status);
				} catch (Exception e) {
					//TODO : HANDLING ERROR
					return;
				}
				int statusCode = responseJson.optInt("status_code", -1);
				// Only a zero status code writes the new status into the matching local EKeyGroups
				// row.
				if (statusCode == 0) {
					String selection =
							"EKeyGroupID = ?";
					String[] selectionArgs = {mEKeyGroupID};
					ContentValues values = new ContentValues();
					values.put("EKeyGroupStatus", status);
					mContext.getContentResolver().update(SmartLockContract.EKeyGroups.CONTENT_URI,
						values,
						selection,
						selectionArgs);
				} else {
					return;
				}

				// The final step is posted to the main thread because it touches the activity.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The fragment may be detached before the server replies; then getActivity
						// is null and the status is not applied.
						if (getActivity() != null) {
							mStatus = status;
							// Status -1, sent by the delete confirmation, closes the host activity
							// once the local row is updated.
							if (mStatus == -1) {
								getActivity().finish();
							}
						}
					}
				});
			}
		});
	}
}
