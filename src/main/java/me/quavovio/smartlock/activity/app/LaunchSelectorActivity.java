/*
 * Picks the first screen at launch. If the application is not initialised, a private-key-missing
 * exception goes to PrivateKeyExceptionHandle. Otherwise a background thread fetches a version
 * JSON, and mHandler brings the result back to the main thread. There the code either shows an
 * update dialog or updates the account language and routes by the stored first-launch progress. A
 * VIEW intent with a "code" query parameter makes registerEKeyGroup fetch the e-key group, its
 * lock and owner account, insert missing provider rows, register the device and open HomeActivity.
 * The exists* and isNeedGet*ImageData helpers query the provider so stored rows and images are not
 * written or downloaded again.
 */
package me.quavovio.smartlock.activity.app;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.Window;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.activity.NormalActivity;
import me.quavovio.smartlock.activity.auth.AuthActivity;
import me.quavovio.smartlock.activity.home.HomeActivity;
import me.quavovio.smartlock.activity.setup.owner.RegisterOwnerActivity;
import me.quavovio.smartlock.activity.welcome.WelcomePageActivity;
import me.quavovio.smartlock.constants.Constants;
import me.quavovio.smartlock.constants.QueenPageConst;
import me.quavovio.smartlock.lib.Util.LogUtil;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.lib.ru.SmartLockPrivateKeyNullException;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.AppUtil;
import me.quavovio.smartlock.utils.PrivateKeyExceptionHandle;

import org.json.JSONObject;

public class LaunchSelectorActivity extends AbstractBaseActivity {

  /**
   * Delay in milliseconds before the welcome page opens; used only on the null or unrecognised
   * progress paths, while every other route switches at once.
   */
  private static final long DELAYED_TIME = 1000;

  /**
   * Server communicator assigned in onCreate only when the app reports itself initialised; every
   * server call, including those on background threads, reads it.
   */
  DuCommunicator mDuComm;
  /**
   * Created while the activity is constructed on the main thread, so posted work runs on the UI
   * thread; background code uses it before touching dialogs or starting activities.
   */
  Handler mHandler = new Handler();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Has to come before setContentView, since requesting a window feature after content is set
    // throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_launch_selector);

    SmartLockApp app = (SmartLockApp) getApplication();
    // Only the initialised branch goes on to the version check and routing; the other branch
    // leaves the next step to the private-key handler.
    if (!app.isInitialized()) {
      PrivateKeyExceptionHandle check = new PrivateKeyExceptionHandle(mDuComm, this, getSupportFragmentManager(), mHandler);
      check.handleWithException(new SmartLockPrivateKeyNullException());
    } else {
      mDuComm = app.getDuCommunicator();
      checkLatestAppVersion();
    }
  }

  /**
   * Runs the request on a plain thread because the main thread may not do network I/O. Any
   * failure, whether network, JSON, missing key or unparsable version, falls through to the same
   * routing as an up-to-date app, so the check never stops launch.
   */
  private void checkLatestAppVersion() {
    new Thread(() -> {
      try {
        URL url = new URL(Constants.getCuVersionEndpoint() + "/cu_android_version.json");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        String responseData = readInputStream(connection.getInputStream());
        JSONObject jsonData = new JSONObject(responseData);
        String latestAppVersion = jsonData.getString("appVersion");
        int isForceUpdate = jsonData.getInt("isForceUpdate");
        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        // Digits are joined after dropping 'd' and dots: versionName "1.2.3d" becomes 123, and a
        // server appVersion "1.3.0" becomes 130, so 123 < 130 shows the dialog. A name with any
        // other letter throws NumberFormatException and lands in the catch branch.
        int currentAppVersionCode = Integer.parseInt(packageInfo.versionName.replace("d", "").replace(".", ""));
        int latestAppVersionCode = Integer.parseInt(latestAppVersion.replace(".", ""));
        // Posted back because dialogs and startActivity must run on the UI thread.
        mHandler.post(() -> {
          // Strictly less, so equal versions route normally.
          if (currentAppVersionCode < latestAppVersionCode) {
            showUpdateDialog(isForceUpdate);
          } else {
            updateAccountLanguage();
            checkProgress();
          }
        });
      } catch (Exception e) {
        mHandler.post(() -> {
          updateAccountLanguage();
          checkProgress();
        });
      }
    }).start();
  }

  /**
   * Reads the whole body as UTF-8, joining lines without their terminators; the stream is closed
   * after the loop ends normally.
   */
  private String readInputStream(InputStream in) throws Exception {
    StringBuilder sb = new StringBuilder();
    BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    for (String st; (st = br.readLine()) != null; ) {
      sb.append(st);
    }
    in.close();

    return sb.toString();
  }

  /**
   * Value 0 offers the store or continuing; 1 has only the store button, so the user cannot go on.
   * Any other value shows no dialog and neither routing method runs.
   */
  private void showUpdateDialog(int isForceUpdate) {
    switch (isForceUpdate) {
      case 0:
        new AlertDialog.Builder(this)
          .setMessage(R.string.string_656)
          .setCancelable(false)
          .setPositiveButton(R.string.string_226, (dialog, which) -> {
            // Opens the store page through a market: URI, then finishes so Back does not return to
            // this screen.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=me.qrio.smartlock")));
            finish();
          })
          .setNegativeButton(R.string.string_2, (dialog, which) -> {
            // Continuing takes the same steps as an up-to-date app.
            updateAccountLanguage();
            checkProgress();
          })
          .show();
        break;
      case 1:
        new AlertDialog.Builder(this)
          .setMessage(R.string.string_657)
          .setCancelable(false)
          .setPositiveButton(R.string.string_226, (dialog, which) -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=me.qrio.smartlock")));
            finish();
          })
          .show();
        break;
    }
  }

  /**
   * Only a default locale whose string equals Locale.JAPAN's, "ja_JP", gives 1; "ja" alone or
   * "en_US" gives 2.
   */
  private void updateAccountLanguage() {
    String localeStr = Locale.getDefault().toString();
    final int languageCode;
    if (localeStr.equals(Locale.JAPAN.toString())) {
      languageCode = 1; // ja
    } else {
      languageCode = 2; // en
    }
    // Runs off the UI thread so routing is not delayed; only the language argument is meaningful
    // here, and errors are swallowed, so a failed update has no visible effect.
    AsyncTask.execute(() -> {
      try {
        mDuComm.editAccountInfo(mDuComm.getAccountID(), null, null, null, -1, -1, -1, languageCode);
      } catch (Exception e) { /* Do nothing. */ }
    });
  }

  /**
   * Routes by the progress string saved through AppUtil: null opens the welcome page after
   * DELAYED_TIME, and B2 opens AuthActivity at page B2 even for a link launch. Any other value
   * first checks for a VIEW intent, which takes precedence over E4 and A1.
   */
  private void checkProgress() {
    String progress = AppUtil.getFirstLaunchProgress(this);

    if (progress == null) {
      mHandler.postDelayed(() -> {
        startActivity(WelcomePageActivity.newIntent(this));
        finish();
      }, DELAYED_TIME);
    } else if (progress.equals("B2")) {
      Intent intent = new Intent(this, AuthActivity.class);
      intent.putExtra(NormalActivity.EXTRA_FRAGMENT_ID, QueenPageConst.B2);
      startActivity(intent);
      finish();
    } else {
      Intent parameter = getIntent();
      // A VIEW intent is treated as an e-key group link; its "code" query parameter identifies the
      // group on the server.
      if (parameter != null && Intent.ACTION_VIEW.equals(parameter.getAction())) {
        String code = parameter.getData().getQueryParameter("code");

        // registerEKeyGroup makes network and provider calls, so it runs on AsyncTask's executor,
        // and its result is posted back before any activity starts.
        AsyncTask.execute(() -> {
          UUID smartLockID = registerEKeyGroup(code);
          mHandler.post(() -> {
            if (smartLockID != null) {
              // Progress becomes A1 on both outcomes, so the next plain launch goes straight to
              // HomeActivity.
              AppUtil.saveFirstLaunchProgress(this, "A1");

              Intent intent = new Intent(getApplication(), HomeActivity.class);
              // The lock ID travels as a Serializable UUID under this key; the failure branch
              // starts HomeActivity without it.
              intent.putExtra("me.quavovio.smartlock.intent.extra.smartlock_id", smartLockID);
              startActivity(intent);

              finish();
            } else {
              LogUtil.d("smartLockID is null.");
              AppUtil.saveFirstLaunchProgress(this, "A1");
              Intent intent = new Intent(getApplication(), HomeActivity.class);
              startActivity(intent);
              finish();
            }
          });
        });

      } else {
        // E4 resumes owner registration at the select-owner-or-share fragment, A1 opens home, and
        // any other code behaves like a null progress.
        switch(progress) {
          case "E4":
            Intent intent = new Intent(this, RegisterOwnerActivity.class);
            intent.putExtra(NormalActivity.EXTRA_FRAGMENT_ID, RegisterOwnerActivity.FRAGMENT_SELECTREGISTERLOCKOWNERORSHARE);
            startActivity(intent);
            finish();
            break;
          case "A1":
            Intent intent2 = new Intent(getApplication(), HomeActivity.class);
            startActivity(intent2);
            finish();
            break;
          default:
            mHandler.postDelayed(() -> {
              startActivity(WelcomePageActivity.newIntent(this));
              finish();
            }, DELAYED_TIME);
            break;
        }
      }
    }
  }

  /**
   * True when at least one EKeyGroups row has this ID; a null cursor counts as absent. The next
   * three helpers follow the same pattern on other tables.
   */
  boolean existsEKeyGroup(String eKeyGroupID) {
    String[] projection = { "EKeyGroupName" };
    String selection = "EKeyGroupID = ?";
    String[] selectionArgs = { eKeyGroupID };

    Cursor cursor = getContentResolver().query(SmartLockContract.EKeyGroups.CONTENT_URI, projection, selection, selectionArgs, null);

    boolean retVal = false;
    if (cursor != null) {
      try {
        // moveToFirst succeeds only if a row exists, so no column needs reading.
        retVal = cursor.moveToFirst();
      } finally {
        cursor.close();
      }
    }

    return retVal;
  }

  boolean existsSmartLock(String smartLockID) {
    String[] projection = { "LockName" };
    String selection = "SmartLockID = ?";
    String[] selectionArgs = { smartLockID };

    Cursor cursor = getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI, projection, selection, selectionArgs, null);

    boolean retVal = false;
    if (cursor != null) {
      try {
        retVal = cursor.moveToFirst();
      } finally {
        cursor.close();
      }
    }

    return retVal;
  }

  boolean existsSmartLockOwner(String smartLockID, String accountID) {
    String[] projection = { "OwnerAccountName" };
    // Matches lock and owner account together, so one account owning several locks has one row per
    // pair.
    String selection = "SmartLockID = ? AND OwnerAccountID = ?";
    String[] selectionArgs = { smartLockID, accountID };

    Cursor cursor = getContentResolver().query(SmartLockContract.SmartLockOwners.CONTENT_URI, projection, selection, selectionArgs, null);

    boolean retVal = false;
    if (cursor != null) {
      try {
        retVal = cursor.moveToFirst();
      } finally {
        cursor.close();
      }
    }

    return retVal;
  }

  boolean existsAccount(String accountID) {
    String[] projection = { "AccountName" };
    String selection = "AccountID = ?";
    String[] selectionArgs = { accountID };

    Cursor cursor = getContentResolver().query(SmartLockContract.Accounts.CONTENT_URI, projection, selection, selectionArgs, null);

    boolean retVal = false;
    if (cursor != null) {
      try {
        retVal = cursor.moveToFirst();
      } finally {
        cursor.close();
      }
    }

    return retVal;
  }

  /**
   * Registers e-key group to ContentProvider by information from Lock Server,
   * then also registers e-key group ID to Lock Server.
   *
   * @param code URL code of the e-key group.
   *
   * @return ID of the smart lock if succeeded, null if failed.
   */
  UUID registerEKeyGroup(String code) {
    // Stays null on every early exit, so the caller sees null for a non-zero status_code, a
    // missing, null or -1 status, or any exception.
    UUID retVal = null;

    try {
      JSONObject getEKeyGroupInfoResult = mDuComm.getEkeyGroupInfoWithURLCode(code);

      // The -1 default makes a missing status_code count as failure.
      int getEKeyGroupInfoStatusCode = getEKeyGroupInfoResult.optInt("status_code", -1);
      if (getEKeyGroupInfoStatusCode == 0) {
        // isNull is true for both a missing key and JSON null, and both map to -1, so they abort
        // before any row is written.
        int status = getEKeyGroupInfoResult.isNull("status") ? -1 : getEKeyGroupInfoResult.optInt("status");
        if (status == -1) return retVal;

        // check smartLock{
        String lockID = getEKeyGroupInfoResult.optString("lock_id");
        // The lock row is built only when absent. Full lock info is used when its status_code is
        // 0; otherwise only the name and image URL from the group response are stored.
        if (!existsSmartLock(lockID)) {
          ContentValues smartLockValues = new ContentValues();
          // A malformed lock_id makes UUID.fromString throw, which the outer catch turns into a
          // null result.
          JSONObject getLockInfoResponse = mDuComm.getLockInfo(UUID.fromString(lockID));

          String lockImageUrl;
          int getLockInfoStatus = getLockInfoResponse.optInt("status_code", -1);
          if (getLockInfoStatus == 0) {
            String lockName = getLockInfoResponse.optString("lock_name");
            String lockModelNumber = getLockInfoResponse.isNull("lock_model_number") ? null
              : getLockInfoResponse.optString("lock_model_number");
            lockImageUrl = getLockInfoResponse.isNull("lock_image_url") ? null
              : getLockInfoResponse.optString("lock_image_url");
            String lockLocation = getLockInfoResponse.isNull("location") ? null
              : getLockInfoResponse.optString("location");
            // optInt gives 0 for missing or non-numeric fields, so absent battery and auto-lock
            // values are stored as 0.
            int battery = getLockInfoResponse.optInt("battery");
            int autoLockTime = getLockInfoResponse.optInt("autolock_second");
            int autoLockBuzzer = getLockInfoResponse.optInt("autolock_sound");
            int battery_b = getLockInfoResponse.optInt("battery_b");

            smartLockValues.put("LockName", lockName);
            smartLockValues.put("ModelNumber", lockModelNumber);
            smartLockValues.put("LockImageURL", lockImageUrl);
            smartLockValues.put("Location", lockLocation);
            smartLockValues.put("Battery", battery);
            smartLockValues.put("AutoLockTime", autoLockTime);
            smartLockValues.put("AutoLockBuzzer", autoLockBuzzer);
            smartLockValues.put("BatterySideB", battery_b);

          } else {
            String lockName = getEKeyGroupInfoResult.optString("lock_name");
            lockImageUrl = getEKeyGroupInfoResult.isNull("lock_image_url") ? null
              : getEKeyGroupInfoResult.optString("lock_image_url");

            smartLockValues.put("LockName", lockName);
            smartLockValues.put("LockImageURL", lockImageUrl);
          }

          // Downloads only when a URL exists and no stored row already holds data for that URL;
          // since the lock row was just found absent, a non-null URL always leads to a download
          // attempt.
          if (lockImageUrl != null && isNeedGetLockImageData(lockID, lockImageUrl)) {
            Bitmap lockImageData = mDuComm.getImage(lockImageUrl);
            if (lockImageData != null) {
              ByteArrayOutputStream lockImageBaos = new ByteArrayOutputStream();
              // PNG is lossless, so the quality argument has no effect; the encoded bytes are
              // stored as a blob.
              lockImageData.compress(Bitmap.CompressFormat.PNG, 100, lockImageBaos);
              byte[] lockImageBytes = lockImageBaos.toByteArray();
              smartLockValues.put("LockImageData", lockImageBytes);
            }
          }

          smartLockValues.put("SmartLockID", lockID);
          // Stores the insertion time in epoch milliseconds as the last battery check.
          smartLockValues.put("BatteryCheckDate", Calendar.getInstance().getTimeInMillis());
          getContentResolver().insert(SmartLockContract.SmartLocks.CONTENT_URI, smartLockValues);
        }
        // smartLock }

        // check account{
        String ownerAccountID = getEKeyGroupInfoResult.optString("account_id");
        // Same pattern for the owner account: full account info when its status_code is 0,
        // otherwise name and image URL from the group response.
        if (!existsAccount(ownerAccountID)) {
          ContentValues accountValues = new ContentValues();
          JSONObject getAccountInfoResponse = mDuComm.getAccountInfo(ownerAccountID);

          String ownerAccountImageUrl;
          int getAccountInfoStatus = getAccountInfoResponse.optInt("status_code", -1);
          if (getAccountInfoStatus == 0) {
            String ownerAccountName = getAccountInfoResponse.optString("account_name");
            String ownerEmailAddress = getAccountInfoResponse.isNull("mail_address") ? null
              : getAccountInfoResponse.optString("mail_address");
            ownerAccountImageUrl = getAccountInfoResponse.isNull("account_image_url") ? null
              : getAccountInfoResponse.optString("account_image_url");
            String ownerFacebookName = getAccountInfoResponse.isNull("facebook_name") ? null
              : getAccountInfoResponse.optString("facebook_name");
            String ownerFacebookLink = getAccountInfoResponse.isNull("facebook_link") ? null
              : getAccountInfoResponse.optString("facebook_link");
            int ownerMailPublishing = getAccountInfoResponse.optInt("mail_is_publishing");
            int ownerFacebookPublishing = getAccountInfoResponse.optInt("facebook_is_publishing");

            accountValues.put("AccountName", ownerAccountName);
            accountValues.put("EmailAddress", ownerEmailAddress);
            accountValues.put("AccountImageURL", ownerAccountImageUrl);
            accountValues.put("FacebookName", ownerFacebookName);
            accountValues.put("FacebookLink", ownerFacebookLink);
            accountValues.put("MailPublishing", ownerMailPublishing);
            accountValues.put("FacebookPublishing", ownerFacebookPublishing);

          } else {
            String ownerAccountName = getEKeyGroupInfoResult.optString("account_name");
            ownerAccountImageUrl = getEKeyGroupInfoResult.isNull("account_image_url") ? null
              : getEKeyGroupInfoResult.optString("account_image_url");

            accountValues.put("AccountName", ownerAccountName);
            accountValues.put("AccountImageURL", ownerAccountImageUrl);
          }
          accountValues.put("AccountID", ownerAccountID);

          if (ownerAccountImageUrl != null && isNeedGetAccountImageData(ownerAccountID, ownerAccountImageUrl)) {
            Bitmap ownerAccountImageData = mDuComm.getImage(ownerAccountImageUrl);
            if (ownerAccountImageData != null) {
              ByteArrayOutputStream ownerAccountImageBaos = new ByteArrayOutputStream();
              ownerAccountImageData.compress(Bitmap.CompressFormat.PNG, 100, ownerAccountImageBaos);
              byte[] ownerAccountImageBytes = ownerAccountImageBaos.toByteArray();
              accountValues.put("AccountImageData", ownerAccountImageBytes);
            }
          }

          getContentResolver().insert(SmartLockContract.Accounts.CONTENT_URI, accountValues);
        }
        // account }

        // check smartLockOwner{
        if (!existsSmartLockOwner(lockID, ownerAccountID)) {
          ContentValues ownerValues = new ContentValues();
          ownerValues.put("SmartLockID", lockID);
          ownerValues.put("OwnerAccountID", ownerAccountID);
          getContentResolver().insert(SmartLockContract.SmartLockOwners.CONTENT_URI, ownerValues);
        }
        // smartLockOwner }

        // check eKeyGroup{
        String eKeyGroupID = getEKeyGroupInfoResult.optString("ekey_group_id");
        // The group row carries the lock and owner IDs, tying it to the rows written above.
        if (!existsEKeyGroup(eKeyGroupID)) {
          ContentValues eKeyGroupValues = new ContentValues();

          String eKeyGroupName = getEKeyGroupInfoResult.optString("ekey_group_name");
          String description = getEKeyGroupInfoResult.isNull("description") ? null
            : getEKeyGroupInfoResult.optString("description");
          // term_of_validity arrives as Base64 text and is stored as raw bytes; a JSON null stores
          // null.
          byte[] termOfValidity = getEKeyGroupInfoResult.isNull("term_of_validity") ? null
            : Base64.decode(getEKeyGroupInfoResult.optString("term_of_validity"), Base64.NO_WRAP);
          int guestLockNotification = getEKeyGroupInfoResult.optInt("guest_lock_notification");
          int offlinePermission = getEKeyGroupInfoResult.optInt("offline_permission");
          int autoApproval = getEKeyGroupInfoResult.optInt("auto_approval");
          String eKeyGroupUrlCode = getEKeyGroupInfoResult.optString("ekey_group_url_code");
          int type = getEKeyGroupInfoResult.optInt("ekey_group_type");

          eKeyGroupValues.put("EKeyGroupName", eKeyGroupName);
          eKeyGroupValues.put("Description", description);
          eKeyGroupValues.put("TermOfValidity", termOfValidity);
          eKeyGroupValues.put("GuestLockNotification", guestLockNotification);
          eKeyGroupValues.put("OfflinePermission", offlinePermission);
          eKeyGroupValues.put("AutoApproval", autoApproval);
          eKeyGroupValues.put("UrlCode", eKeyGroupUrlCode);
          // This is the status checked at the start, so it is never -1 here.
          eKeyGroupValues.put("EKeyGroupStatus", status);
          eKeyGroupValues.put("EKeyGroupType", type);
          eKeyGroupValues.put("EKeyGroupID", eKeyGroupID);
          eKeyGroupValues.put("SmartLockID", lockID);
          eKeyGroupValues.put("OwnerAccountID", ownerAccountID);

          getContentResolver().insert(SmartLockContract.EKeyGroups.CONTENT_URI, eKeyGroupValues);
        }
        // eKeyGroup }

        // register e-key group and device ID to Lock Server.
        JSONObject registerEkeyInfoResponse = mDuComm.registerEkeyInfo(eKeyGroupID, mDuComm.getDeviceID());
        // Both 0 and 220 mark the local group with RequestStatus 1; other codes leave the row
        // unchanged.
        int registerEkeyInfoStatus = registerEkeyInfoResponse.optInt("status_code", -1);
        if (registerEkeyInfoStatus == 0 || registerEkeyInfoStatus == 220) {
          ContentValues registerEkeyInfoValues = new ContentValues();
          registerEkeyInfoValues.put("RequestStatus", 1);

          String selection = "EKeyGroupID = ?";
          String[] selectionArgs = { eKeyGroupID };
          getContentResolver().update(SmartLockContract.EKeyGroups.CONTENT_URI, registerEkeyInfoValues, selection, selectionArgs);
        }

        // Returned even when device registration failed, so the caller still opens HomeActivity
        // with this lock.
        retVal = UUID.fromString(lockID);
      }
    } catch (Exception e) {
      // Rows inserted before the exception stay in the provider; a later call skips them through
      // the exists checks.
      return retVal;
    }

    return retVal;
  }

  /**
   * Returns true, meaning download needed, unless a row exists with image data and a stored URL
   * equal to the given one. A stored null URL with data present counts as a different URL.
   */
  boolean isNeedGetAccountImageData(String accountId, String accountImageUrl) {
    // Example: stored URL "a" with data, requested "a", gives false; requested "b", or no stored
    // data, gives true.
    String[] projection = { "AccountImageURL", "AccountImageData" };
    String selection = "AccountID = ?";
    String[] selectionArgs = { accountId };

    Cursor cursor = getContentResolver().query(SmartLockContract.Accounts.CONTENT_URI, projection, selection, selectionArgs, null);
    boolean retVal = true;
    // if data is not stored in Accounts table. => Need get data.
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {

          String storedImageUrl = cursor.getString(0);
          byte[] imageData = cursor.getBlob(1);

          // If there is imageData and those are same. => No need get data.
          if (imageData != null) {
            if (storedImageUrl != null && storedImageUrl.equals(accountImageUrl)) {
              retVal = false;
            }
          }
        }
      } finally {
        cursor.close();
      }
    }

    return retVal;
  }

  /**
   * Lock counterpart of isNeedGetAccountImageData: true unless the SmartLocks row has image data
   * and a stored URL equal to lockImageUrl; a missing row or null cursor also gives true.
   */
  boolean isNeedGetLockImageData(String lockId, String lockImageUrl) {
    String[] projection = { "LockImageURL", "LockImageData" };
    String selection = "SmartLockID = ?";
    String[] selectionArgs = { lockId };

    Cursor cursor = getContentResolver().query(SmartLockContract.SmartLocks.CONTENT_URI, projection, selection, selectionArgs, null);
    boolean retVal = true;
    // if data is not stored in SmartLocks table. => Need get data.
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {

          // Column indexes follow the projection order: 0 is the URL, 1 the image blob.
          String storedImageUrl = cursor.getString(0);
          byte[] imageData = cursor.getBlob(1);

          // If there is imageData and those are same. => No need get data.
          if (imageData != null) {
            if (storedImageUrl != null && storedImageUrl.equals(lockImageUrl)) {
              retVal = false;
            }
          }
        }
      } finally {
        cursor.close();
      }
    }

    return retVal;
  }
}
