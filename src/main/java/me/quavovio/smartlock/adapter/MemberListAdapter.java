/*
 * Shows member rows from a cursor in two layouts chosen by the status in column 3: value 2 gives
 * the candidate layout, and any other value gives the regular member layout. Columns are read by
 * position, so the feeding query must put the name at 1, the image blob at 2, the status at 3, the
 * request time at 4 and the guest account ID at 6. Candidate rows show the image, the name and the
 * request time. Member rows show the image and the name, plus a last-access time computed on a
 * background thread from EKeyGroupMembers. Each row is the later of its lock and unlock dates, and
 * the latest of these across all active memberships is shown.
 */
package me.quavovio.smartlock.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.provider.SmartLockContract;

public class MemberListAdapter extends CursorAdapter {

  View mView;

  // mModify
  // true : 有効化ボタンを表示
  // false : 矢印を表示
  boolean mModify = false;

  DuCommunicator mDuComm;
  LayoutInflater mInflater;

  public MemberListAdapter(Context context) {
    super(context, null, 0);
    // The cast requires the application object to be a SmartLockApp. Any other application class
    // throws ClassCastException here.
    mDuComm = ((SmartLockApp)context.getApplicationContext()).getDuCommunicator();
    mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Returns 0 for a null cursor. Otherwise it maps the status in column 3: for example, status 2
   * gives 1 (candidate), while 0, 1 or 3 give 0 (member).
   */
  static int getItemViewType(Cursor cursor) {
    if (cursor == null) return 0;
    int status = cursor.getInt(3);
    switch (status) {
      case 2:
        return 1;
    }
    return 0;
  }

  @Override
  public int getItemViewType(int position) {
    // getItem moves the cursor to the position before its status is read.
    Cursor cursor = (Cursor) getItem(position);
    return getItemViewType(cursor);
  }

  @Override
  public int getViewTypeCount() {
    // Must match the two values getItemViewType returns. The list then keeps separate recycle
    // pools, so a candidate layout is never handed to bindView as a member row.
    return 2;
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
    View view = null;
    // The same helper is used in newView and bindView, so the inflated layout always matches the
    // branch that binds it.
    switch (getItemViewType(cursor)) {
      case 1:
        view = mInflater.inflate(R.layout.member_candidate_listitem, viewGroup, false);
        break;

      default:
        view = mInflater.inflate(R.layout.member_listitem, viewGroup, false);
        break;
    }
    return view;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    byte[] imageDataBlob;
    final String guestAccountId;
    Date requestDate;
    final String name = cursor.getString(1);
    imageDataBlob = cursor.getBlob(2);
    cursor.getInt(3);
    requestDate = new Date(cursor.getLong(4));
    guestAccountId = cursor.getString(6);
    // Created on every bind and captured by the background task for the last-access text.
    final SimpleDateFormat format = new SimpleDateFormat("M/d HH:mm");

    mView = view;

    switch (getItemViewType(cursor)) {
      case 1:
        ImageView image = (ImageView) view.findViewById(R.id.image_member_candidate_picture);
        if (imageDataBlob != null) {
          Bitmap accountImage = BitmapFactory.decodeByteArray(imageDataBlob, 0, imageDataBlob.length);
          image.setImageBitmap(accountImage);
        } else {
          image.setImageResource(R.drawable.ghost_account_user);
        }

        //  名前
        TextView nameTxt = (TextView) view.findViewById(R.id.text_member_candidate_name);
        nameTxt.setText(name);

        // リクエスト日付
        TextView dateTxt = (TextView) view.findViewById(R.id.text_member_candidate_request_date);
        // The request time is appended after string_500, separated by one space.
        dateTxt.setText(context.getString(R.string.string_500) + " " + format.format(requestDate));

        // 矢印
        ImageView arrow = (ImageView) view.findViewById(R.id.image_arrow_right);

        arrow.setVisibility(View.INVISIBLE);

        break;
      default:
        // Accountイメージ
        ImageView imageView = (ImageView) view.findViewById(R.id.account_account_imageview);
        if (imageDataBlob != null) {
          Bitmap accountImage = BitmapFactory.decodeByteArray(imageDataBlob, 0, imageDataBlob.length);
          imageView.setImageBitmap(accountImage);
        } else {
          imageView.setImageResource(R.drawable.ghost_account_user);
        }

        //  名前
        TextView name1Txt = (TextView) view.findViewById(R.id.text_member_name);
        name1Txt.setText(name);

        //  最新アクセス日付
        final Object bindToken = new Object();
        view.findViewById(R.id.text_member_last_date).setTag(bindToken);
        new AsyncTask<String, Void, Date>() {
          @Override
          protected Date doInBackground(String... params) {
            // Epoch zero is the "never" marker and stays if no rows match. For example, rows with
            // lock and unlock times (500, 800) and (900, 0) give 800 and then 900, so the result
            // is 900.
            Date lastDate = new Date(0);
            String[] projectionData = {"LockDate", "UnlockDate"};
            String selectionClause = "GuestAccountID = ? AND EKeyStatus = ?";
            // Selection arguments are strings, so the status value 1 is passed as text.
            String[] selectionArgs = { guestAccountId, Integer.toString(1) };
            Cursor cursor = context.getContentResolver().query(SmartLockContract.EKeyGroupMembers.CONTENT_URI,
                projectionData, selectionClause, selectionArgs, null);
            // With no cursor, the epoch marker is returned, and the row shows string_459.
            if (cursor == null) return lastDate;
            try {
              while (cursor.moveToNext()) {
                Date lockDate = new Date(cursor.getLong(0));
                Date unlockDate = new Date(cursor.getLong(1));
                if (lockDate.compareTo(unlockDate) < 0) {
                  lockDate = unlockDate;
                }
                if (lockDate.compareTo(lastDate) >= 0) {
                  lastDate = lockDate;
                }
              }
            } finally {
              cursor.close();
            }
            return lastDate;
          }

          @Override
          protected void onPostExecute(Date date) {
            TextView lastDateTxt = (TextView) view.findViewById(R.id.text_member_last_date);
            if (lastDateTxt.getTag() != bindToken) return;
            // An exact epoch date shows string_459. Any other date is formatted and appended after
            // string_224.
            lastDateTxt.setText(context.getString(R.string.string_224) + " " + (new Date(0).compareTo(date) == 0 ? context.getString(R.string.string_459) : format.format(date)));
          }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //  矢印
        ImageView arrow1 = (ImageView) view.findViewById(R.id.image_arrow_right);
        ImageView saveBtn = (ImageView) view.findViewById(R.id.image_request_btn);

        // mModify picks between showing the button or the arrow.
        if (mModify) {
          // 有効化BTN
          arrow1.setVisibility(View.GONE);
          saveBtn.setVisibility(View.VISIBLE);
        } else {
          // >
          arrow1.setVisibility(View.VISIBLE);
          saveBtn.setVisibility(View.GONE);
        }

        arrow1.setVisibility(View.INVISIBLE);

        break;
    }

    // Runs for both layouts, so every row ends up disabled, not clickable and on a transparent
    // background.
    view.setEnabled(false);
    view.setClickable(false);
    view.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
  }

  /**
   * Affects only rows bound after this call. Rows already on screen keep their buttons until they
   * are rebound.
   */
  public void setModifyRequest(boolean modify) {
    mModify = modify;
  }
}
