/*
 * Shows log-history rows from a cursor. Each row's columns are copied into an Entity, and the
 * entity's message ID then picks the row's colours, its avatar, a small status icon and a
 * formatted description. Avatars are looked up in order: the in-memory cache in AppUtil, then an
 * image blob queried through the ContentResolver, then a URL loaded by Picasso, and finally a
 * placeholder drawable. IDs whose stored-image lookup found nothing are kept in two lists so later
 * binds skip the query, and notifyDataSetChanged empties those lists. The adapter starts with no
 * cursor, so rows appear only once a cursor is supplied.
 */
package me.quavovio.smartlock.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.adapter.item.HistoryAlart;
import me.quavovio.smartlock.constants.MessageIds;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.AppUtil;
import me.quavovio.smartlock.utils.ImageUtil;
import me.quavovio.smartlock.view.CircleImageView;

public class LogHistoryCursorAdapter extends CursorAdapter {
  /**
   * Adds no members to HistoryAlart. toEntity fills the inherited fields, and getEntity hands the
   * result to callers.
   */
  public static class Entity extends HistoryAlart {
  }

  /**
   * Looks up the row's child views once per inflated row. newView stores the holder as the view's
   * tag and bindView reads it back, so recycled rows skip the findViewById calls.
   */
  public static class ViewHolder {
    private CircleImageView accountCircleImageView;
    private ImageView nfIconImageView;
    private TextView descriptionTextView;
    private TextView lockNameTextView;
    private TextView dateTextView;

    public ViewHolder(View view) {
      this.accountCircleImageView = (CircleImageView) view.findViewById(R.id.log_history_account_circleimageview);
      this.nfIconImageView = (ImageView) view.findViewById(R.id.log_history_nf_icon_imageview);
      this.descriptionTextView = (TextView) view.findViewById(R.id.log_history_description_textview);
      this.descriptionTextView = (TextView) view.findViewById(R.id.log_history_description_textview);
      this.lockNameTextView = (TextView) view.findViewById(R.id.log_history_lock_name_textview);
      this.dateTextView = (TextView) view.findViewById(R.id.log_history_date_textview);
    }
  }

  /**
   * Used only by findAccountImageData and findLockImageData to query image blobs.
   */
  private ContentResolver mContentResolver;

  /**
   * All six colours are resolved once in the constructor. bindView applies the Intercept set to
   * E_KEY_REQUESTED rows and the Default set to every other row.
   */
  private int mColorDescriptionTextIntercept;
  private int mColorLockNameTextIntercept;
  private int mColorDateTextIntercept;
  private int mColorDescriptionTextDefault;
  private int mColorLockNameTextDefault;
  private int mColorDateTextDefault;

  /**
   * Account IDs and lock IDs whose stored-image query returned null. setAccountImage skips the
   * provider query for these. A null ID can be stored too, since ArrayList accepts null.
   */
  private List<String> mNotExitsImageDataAccountIdList;
  private List<String> mNotExitsImageDataLockIdList;

  public LogHistoryCursorAdapter(Context context) {
    // Starts with a null cursor and flags 0, so no cursor is attached yet and these flags ask for
    // no automatic requery or content observer.
    super(context, null, 0);
    this.mContentResolver = context.getContentResolver();
    mColorDescriptionTextIntercept = ContextCompat.getColor(context, R.color.h1_text_color_message_intercept);
    mColorLockNameTextIntercept = ContextCompat.getColor(context, R.color.h1_text_color_lockname_intercept);
    mColorDateTextIntercept = ContextCompat.getColor(context, R.color.h1_text_color_date_intercept);
    mColorDescriptionTextDefault = ContextCompat.getColor(context, R.color.h1_text_color_message);
    mColorLockNameTextDefault = ContextCompat.getColor(context, R.color.h1_text_color_lockname);
    mColorDateTextDefault = ContextCompat.getColor(context, R.color.h1_text_color_date);

    mNotExitsImageDataAccountIdList = new ArrayList<String>();
    mNotExitsImageDataLockIdList = new ArrayList<String>();
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    View view = LayoutInflater.from(context).inflate(R.layout.list_item_log_history, parent, false);
    LogHistoryCursorAdapter.ViewHolder viewHolder = new LogHistoryCursorAdapter.ViewHolder(view);
    // The holder rides on the view, so bindView can get it back after the view is recycled.
    view.setTag(viewHolder);
    return view;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    LogHistoryCursorAdapter.ViewHolder viewHolder = (LogHistoryCursorAdapter.ViewHolder) view.getTag();
    // A new Entity is built on every bind from the row the cursor is positioned on.
    Entity entity = toEntity(cursor);

    // Both branches set all three text colours, the background and the enabled state. That way a
    // recycled view never keeps the other row type's styling. Only E_KEY_REQUESTED rows are left
    // enabled.
    if (entity.messageID == MessageIds.E_KEY_REQUESTED) {
      viewHolder.descriptionTextView.setTextColor(mColorDescriptionTextIntercept);
      viewHolder.lockNameTextView.setTextColor(mColorLockNameTextIntercept);
      viewHolder.dateTextView.setTextColor(mColorDateTextIntercept);
      view.setBackgroundResource(R.drawable.h1_log_listview_intercepter);
      view.setEnabled(true);
    } else {
      viewHolder.descriptionTextView.setTextColor(mColorDescriptionTextDefault);
      viewHolder.lockNameTextView.setTextColor(mColorLockNameTextDefault);
      viewHolder.dateTextView.setTextColor(mColorDateTextDefault);
      view.setBackgroundResource(R.color.h1_bg_color);
      view.setEnabled(false);
    }

    // These three helpers each fully overwrite their view, including the fallback cases, because
    // the view may still hold content from a previous row.
    setAccountImage(entity, viewHolder.accountCircleImageView);
    setNfIconImage(entity, viewHolder.nfIconImageView);
    setDescriptionText(entity, viewHolder.descriptionTextView);

    viewHolder.lockNameTextView.setText(entity.lockName);
    // toEntity sets logDate only when the cursor is non-null. A null date clears the text instead
    // of leaving the recycled row's old date. The pattern gives month and day without leading
    // zeros and a 24-hour time with two-digit hour and minute.
    if(entity.logDate != null){
      viewHolder.dateTextView.setText(DateFormat.format("M/d HH:mm", entity.logDate));
    }else{
      viewHolder.dateTextView.setText(null);
    }

  }

  /**
   * Forgets which IDs were found to have no stored image, so the next binds query the provider
   * again and can pick up images added since.
   */
  @Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
    mNotExitsImageDataAccountIdList.clear();
    mNotExitsImageDataLockIdList.clear();
  }

  /**
   * CursorAdapter.getItem returns the cursor moved to this position. If there is no cursor,
   * toEntity gets null and returns an Entity with no fields filled.
   */
  public Entity getEntity(int position) {
    Cursor cursor = (Cursor) getItem(position);
    return toEntity(cursor);
  }

  /**
   * Reads every column by name, so the cursor must already be positioned on the row and its
   * projection must include each of these columns.
   */
  private Entity toEntity(Cursor cursor) {
    Entity entity = new Entity();
    if (cursor != null) {
      entity.logID = cursor.getString(cursor.getColumnIndex("LogID"));
      entity.messageID = cursor.getInt(cursor.getColumnIndex("MessageID"));
      // The stored long is wrapped as a Date, which treats it as milliseconds since the epoch.
      entity.logDate = new Date(cursor.getLong(cursor.getColumnIndex("LogDate")));
      entity.sourceAccountId = cursor.getString(cursor.getColumnIndex("SourceAccountID"));
      entity.sourceAccountName = cursor.getString(cursor.getColumnIndex("SourceAccountName"));
      entity.sourceAccountImageURL = cursor.getString(cursor.getColumnIndex("SourceAccountImageURL"));
      entity.lockId = cursor.getString(cursor.getColumnIndex("LockID"));
      entity.lockName = cursor.getString(cursor.getColumnIndex("LockName"));
      entity.lockImageURL = cursor.getString(cursor.getColumnIndex("LockImageURL"));
      entity.eKeyGroupId = cursor.getString(cursor.getColumnIndex("EKeyGroupID"));
      entity.eKeyGroupName = cursor.getString(cursor.getColumnIndex("EKeyGroupName"));
      entity.deviceId = cursor.getString(cursor.getColumnIndex("DeviceID"));
      entity.deviceAccountId = cursor.getString(cursor.getColumnIndex("DeviceAccountID"));
      entity.deviceAccountName = cursor.getString(cursor.getColumnIndex("DeviceAccountName"));
      entity.messageParameter = cursor.getString(cursor.getColumnIndex("MessageParameter"));
      entity.smartLockLogId = cursor.getInt(cursor.getColumnIndex("SmartLockLogID"));
    }
    return entity;
  }

  private void setAccountImage(Entity entity, ImageView accountImageView) {
    // Cancels any pending Picasso load into this recycled view first. Otherwise a download started
    // for the view's previous row could finish later and overwrite the image chosen here.
    Picasso.with(mContext).cancelRequest(accountImageView);
    // IDs in the first case group show the source account's image with an account placeholder. The
    // second group shows the lock's image with a lock placeholder. Every other ID gets the account
    // placeholder.
    switch (entity.messageID) {
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 18:
      case 19:
      case 20:
      case 21:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 36:
      case 41:
      case 42:
        Bitmap imageBitmap = null;
        // The provider is queried only for IDs not already known to lack an image.
        // findAccountImageData checks the bitmap cache before querying.
        if (!mNotExitsImageDataAccountIdList.contains(entity.sourceAccountId)) {
          imageBitmap = findAccountImageData(entity.sourceAccountId);
        }

        // A failed lookup records the ID once, so later rows for the same account go straight to
        // the URL or placeholder.
        if (imageBitmap == null && !mNotExitsImageDataAccountIdList.contains(entity.sourceAccountId)) {
          mNotExitsImageDataAccountIdList.add(entity.sourceAccountId);
        }
        if (imageBitmap != null) {
          accountImageView.setImageBitmap(imageBitmap);
        } else if (entity.sourceAccountImageURL != null) {
          Picasso.with(mContext)
              .load(entity.sourceAccountImageURL)
              .error(R.drawable.ghost_account_user)
              .into(accountImageView);
        } else {
          accountImageView.setImageResource(R.drawable.ghost_account_user);
        }
        break;

      case 13:
      case 14:
      case 17:
      case 24:
        // The variable declared in the first case group is still in scope here because all cases
        // share one switch block, so it is reset to null before the lock lookup.
        imageBitmap = null;
        if (!mNotExitsImageDataLockIdList.contains(entity.lockId)) {
          imageBitmap = findLockImageData(entity.lockId);
        }

        // Mirrors the account branch, but uses the lock list, the lock ID and the lock
        // placeholder.
        if (imageBitmap == null && !mNotExitsImageDataLockIdList.contains(entity.lockId)) {
          mNotExitsImageDataLockIdList.add(entity.lockId);
        }
        if (imageBitmap != null) {
          accountImageView.setImageBitmap(imageBitmap);
        } else if (entity.lockImageURL != null) {
          Picasso.with(mContext)
              .load(entity.lockImageURL)
              .error(R.drawable.ghost_lock)
              .into(accountImageView);
        } else {
          accountImageView.setImageResource(R.drawable.ghost_lock);
        }
        break;
      default:
        accountImageView.setImageResource(R.drawable.ghost_account_user);
        break;
    }
  }

  private void setNfIconImage(Entity entity, ImageView nfIconImageView) {
    // Each listed ID makes the icon visible and sets its drawable. The default sets GONE so the
    // icon takes no space and does not keep a previous row's image.
    switch (entity.messageID) {
      case 3:
      case 18:
      case 28:
      case 30:
        nfIconImageView.setVisibility(View.VISIBLE);
        nfIconImageView.setImageResource(R.drawable.nf_icon_share);
        break;
      case 5:
      case 6:
      case 7:
        nfIconImageView.setVisibility(View.VISIBLE);
        nfIconImageView.setImageResource(R.drawable.nf_icon_key);
        break;
      case 10:
      case 11:
      case 8:
      case 43:
        nfIconImageView.setVisibility(View.VISIBLE);
        nfIconImageView.setImageResource(R.drawable.nf_icon_unlock);
        break;
      case 12:
      case 9:
      case 44:
        nfIconImageView.setVisibility(View.VISIBLE);
        nfIconImageView.setImageResource(R.drawable.nf_icon_lock);
        break;
      case 13:
      case 14:
      case 15:
      case 16:
      case 25:
      case 27:
      case 29:
        nfIconImageView.setVisibility(View.VISIBLE);
        nfIconImageView.setImageResource(R.drawable.nf_icon_attention);
        break;
      case 19:
      case 20:
      case 21:
        nfIconImageView.setVisibility(View.VISIBLE);
        nfIconImageView.setImageResource(R.drawable.nf_icon_request);
        break;
      default:
        nfIconImageView.setVisibility(View.GONE);
        break;
    }
  }

  /**
   * Message types with no case here, such as 8, 9, 16 and 20, clear the description, so a
   * recycled row does not keep the text from its previous row.
   */
  private void setDescriptionText(Entity entity, TextView descriptionTextView) {
    switch (entity.messageID) {
      case 1:
        // IDs 1 and 2 use fixed strings. The other cases pass entity fields to getString, which
        // fills the resource's format placeholders in argument order. A null field is formatted as
        // the text "null".
        descriptionTextView.setText(R.string.string_107);
        break;
      case 2:
        descriptionTextView.setText(R.string.string_108);
        break;
      case 3:
        descriptionTextView.setText(mContext.getString(R.string.string_110
            , entity.sourceAccountName
            , entity.eKeyGroupName
        ));
        break;
      case 4:
        descriptionTextView.setText(mContext.getString(R.string.string_115
            , entity.sourceAccountName
            , entity.lockName
        ));
        break;
      case 5:
        descriptionTextView.setText(mContext.getString(R.string.string_117
            , entity.sourceAccountName
            , entity.eKeyGroupName
        ));
        break;
      case 6:
        descriptionTextView.setText(mContext.getString(R.string.string_118
            , entity.sourceAccountName
            , entity.eKeyGroupName
        ));
        break;
      case 7:
        descriptionTextView.setText(mContext.getString(R.string.string_119
            , entity.sourceAccountName
            , entity.eKeyGroupName
        ));
        break;
      case 10:
        descriptionTextView.setText(mContext.getString(R.string.string_122
            , entity.sourceAccountName
            , entity.lockName
        ));
        break;
      case 11:
        descriptionTextView.setText(mContext.getString(R.string.string_123_h1
            , entity.deviceAccountName
            , entity.lockName
        ));
        break;
      case 12:
        descriptionTextView.setText(mContext.getString(R.string.string_124_h1
            , entity.deviceAccountName
            , entity.lockName
        ));
        break;
      case 13:
        descriptionTextView.setText(mContext.getString(R.string.string_126
            , entity.lockName
        ));
        break;
      case 14:
        descriptionTextView.setText(mContext.getString(R.string.string_125
            , entity.lockName
        ));
        break;
      case 15:
        descriptionTextView.setText(mContext.getString(R.string.string_130
        ));
        break;
      case 18:
        descriptionTextView.setText(mContext.getString(R.string.string_111
            , entity.sourceAccountName
            , entity.eKeyGroupName
        ));
        break;
      // IDs 19 and 21 format the same string with the same three arguments.
      case 19:
        descriptionTextView.setText(mContext.getString(R.string.string_112
            , entity.sourceAccountName
            , entity.deviceAccountName
            , entity.eKeyGroupName
        ));
        break;
      case 21:
        descriptionTextView.setText(mContext.getString(R.string.string_112
            , entity.sourceAccountName
            , entity.deviceAccountName
            , entity.eKeyGroupName
        ));
        break;
      case 25:
        descriptionTextView.setText(mContext.getString(R.string.string_134
            , entity.eKeyGroupName
        ));
        break;
      case 26:
        descriptionTextView.setText(mContext.getString(R.string.string_116
            , entity.sourceAccountName
            , entity.deviceAccountName
            , entity.lockName
        ));
        break;
      case 27:
        descriptionTextView.setText(mContext.getString(R.string.string_511
            , entity.sourceAccountName
            , entity.eKeyGroupName
        ));
        break;
      case 28:
        descriptionTextView.setText(mContext.getString(R.string.string_512
            , entity.sourceAccountName
            , entity.eKeyGroupName
        ));
        break;
      case 31:
        descriptionTextView.setText(mContext.getString(R.string.string_504_h1
            , entity.lockName
        ));
        break;
      case 32:
        descriptionTextView.setText(mContext.getString(R.string.string_505_h1
            , entity.lockName
        ));
        break;
      case 34:
        descriptionTextView.setText(mContext.getString(R.string.string_506
            , entity.deviceAccountName
            , entity.lockName
        ));
        break;
      case 35:
        descriptionTextView.setText(mContext.getString(R.string.string_507
            , entity.deviceAccountName
            , entity.lockName
        ));
        break;
      case 36:
        descriptionTextView.setText(mContext.getString(R.string.string_508_h1
            , entity.lockName
        ));
        break;
      case 37:
        descriptionTextView.setText(mContext.getString(R.string.string_509_h1
            , entity.lockName
        ));
        break;
      case 38:
        descriptionTextView.setText(mContext.getString(R.string.string_510
            , entity.sourceAccountName
            , entity.lockName
        ));
        break;
      case 40:
        descriptionTextView.setText(mContext.getString(R.string.string_513
            , entity.sourceAccountName
            , entity.eKeyGroupName
        ));
        break;
      case 41:
        descriptionTextView.setText(mContext.getString(R.string.string_611
            , entity.sourceAccountName
            , entity.eKeyGroupName
        ));
        break;
      case 42:
        descriptionTextView.setText(mContext.getString(R.string.string_612
            , entity.sourceAccountName
            , entity.lockName
        ));
        break;
      case 43:
        descriptionTextView.setText(mContext.getString(R.string.string_623
            , entity.lockName
        ));
        break;
      case 44:
        descriptionTextView.setText(mContext.getString(R.string.string_624
            , entity.lockName
        ));
        break;
      case 45:
        descriptionTextView.setText(mContext.getString(R.string.string_625
            , entity.lockName
        ));
        break;
      case 46:
        descriptionTextView.setText(mContext.getString(R.string.string_626
            , entity.lockName
        ));
        break;
      default:
        descriptionTextView.setText(null);
        break;
    }
  }

  /**
   * Returns the cached bitmap if there is one. Otherwise it reads AccountImageData for the
   * matching AccountID, decodes the first row and caches the result. It returns null when the ID
   * is null, no row matches or the blob is null.
   */
  private Bitmap findAccountImageData(String accountId) {
    Bitmap imageBitmap = null;
    if (accountId != null) {
      imageBitmap = AppUtil.getAccountImageCache(accountId);
      if (imageBitmap != null) return imageBitmap;
      String[] projection = new String[]{"AccountImageData"};
      String selection = "AccountID = ?";
      String[] selectionArgs = new String[]{accountId};
      Cursor cursor = mContentResolver.query(
          SmartLockContract.Accounts.CONTENT_URI,
          projection,
          selection,
          selectionArgs,
          null
      );
      if (cursor != null) {
        try {
          if (cursor.moveToFirst()) {
            // Only the first matching row is used. Any further rows for the same ID are ignored.
            byte[] imageData = cursor.getBlob(cursor.getColumnIndex(
                "AccountImageData"
            ));
            // imageBitmap is still null here because the cache lookup missed, so the caller
            // records this ID as having no image.
            if (imageData == null) return imageBitmap;
            imageBitmap = ImageUtil.decodeBitmap(imageData);
            AppUtil.putAccountImageCache(accountId, imageBitmap);
            return imageBitmap;
          }
        } finally {
          // Runs on every path out of the try, including the early returns, so the query cursor is
          // always closed.
          cursor.close();
        }
      }
    }
    return imageBitmap;
  }

  /**
   * Same steps as findAccountImageData, but it uses the lock cache and matches lockId against the
   * SmartLockID column of the SmartLocks table.
   */
  private Bitmap findLockImageData(String lockId) {
    Bitmap imageBitmap = null;
    if (lockId != null) {
      imageBitmap = AppUtil.getLockImageCache(lockId);
      if (imageBitmap != null) return imageBitmap;

      String[] projection = new String[]{"LockImageData"};
      String selection = "SmartLockID = ?";
      String[] selectionArgs = new String[]{lockId};
      Cursor cursor = mContentResolver.query(
          SmartLockContract.SmartLocks.CONTENT_URI,
          projection,
          selection,
          selectionArgs,
          null
      );
      if (cursor != null) {
        try {
          if (cursor.moveToFirst()) {
            byte[] imageData = cursor.getBlob(cursor.getColumnIndex(
                "LockImageData"
            ));
            // A null blob returns null without caching, and setAccountImage then adds the lock ID
            // to the missing list.
            if (imageData == null) return imageBitmap;
            imageBitmap = ImageUtil.decodeBitmap(imageData);
            AppUtil.putLockImageCache(lockId, imageBitmap);
            return imageBitmap;
          }
        } finally {
          cursor.close();
        }
      }
    }
    return imageBitmap;
  }
}
