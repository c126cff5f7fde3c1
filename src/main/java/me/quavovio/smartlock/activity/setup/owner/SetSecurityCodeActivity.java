/*
 * Entry screen of the owner security code step, started with a SmartLockRegistrationContext extra
 * that is passed on to every later screen. The user can type the code, which opens
 * RegisterOwnerActivity on the input fragment. Or they can scan a QR code, which may first ask for
 * camera permission and then opens the verify fragment with the scanned key code. onCreate first
 * checks the local provider to see whether this device already owns the lock, by following EKeys
 * to group members to groups. Only when no such ownership is found does it ask the server about
 * the lock's reservation. Each error path shows a dialog whose OK button finishes the activity.
 */
package me.quavovio.smartlock.activity.setup.owner;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseActivity;
import me.quavovio.smartlock.activity.NormalActivity;
import me.quavovio.smartlock.activity.util.ScanQRCodeActiviy;
import me.quavovio.smartlock.constants.SmartLockRegistrationContext;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.provider.SmartLockContract;

import org.json.JSONObject;

public class SetSecurityCodeActivity extends AbstractBaseActivity {

    /**
     * Request code that lets onActivityResult tell the QR scanner's result apart from other
     * results; REQUEST_PERMISSION below plays the same part for the camera permission request.
     */
    private final static int REQUEST_CODE_D4_1 = 0x01;
    public static final String EXTRA_SMARTLOCK = "me.quavovio.smartlock.intent.extra.smartlock";

    /**
     * Read from the intent extra in onCreate, then used by the ownership queries, the server check
     * and both forward navigations.
     */
    SmartLockRegistrationContext mSmartLock;

    private final static int REQUEST_PERMISSION = 0x02;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_d3);

        Intent intent = getIntent();
        if(intent != null) {
            mSmartLock = intent.getParcelableExtra(SetSecurityCodeActivity.EXTRA_SMARTLOCK);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.account_toolbar);
        toolbar.setNavigationIcon(R.drawable.first_8);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setSubtitle("");

        ((TextView) findViewById(R.id.toolbar_title_d3)).setText(R.string.string_77);
        ((TextView) findViewById(R.id.toolbar_sub_title_d3)).setText(R.string.string_313);

        Button btn = (Button) findViewById(R.id.button_d3_d4_2);
        // Manual entry path: RegisterOwnerActivity opens the input fragment, and the same
        // registration context is forwarded to it.
        btn.setOnClickListener(v -> {
            Intent setSecurity = new Intent(this, RegisterOwnerActivity.class);
            setSecurity.putExtra(NormalActivity.EXTRA_FRAGMENT_ID, RegisterOwnerActivity.FRAGMENT_INPUTSECURITYCODE);
            setSecurity.putExtra(EXTRA_SMARTLOCK, mSmartLock);
            startActivity(setSecurity);
        });

        findViewById(R.id.button_d3_qr).setOnClickListener(v ->
        {

            // Runtime permission checks apply only from Android M; on older versions the scanner
            // is started directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final ArrayList<String> reqList = new ArrayList<>();
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    reqList.add(Manifest.permission.CAMERA);
                }
                // An explanation dialog comes before the system prompt; if the request is granted,
                // onRequestPermissionsResult starts the scanner, and the negative button does
                // nothing.
                if (reqList.size() > 0) {
                    new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.string_44)
                            .setMessage(R.string.string_604)
                            .setCancelable(false)
                            .setPositiveButton(R.string.string_1, (d, i) -> {
                                try {
                                    requestPermissions(reqList.toArray(new String[0]), REQUEST_PERMISSION);
                                } catch (ActivityNotFoundException ignore) {
                                }
                            })
                            .setNegativeButton(R.string.string_2, (d, i) -> {
                            })
                            .create()
                            .show();
                    // Returns so the scanner is not started while camera permission is still
                    // missing.
                    return;
                }
            }
            startActivityForResult(new Intent(this, ScanQRCodeActiviy.class), REQUEST_CODE_D4_1);
        });

        // The local ownership check runs first; the server reservation check runs only when the
        // device is not already found as an owner.
        if(checkOwner()) {
            registerOwnerErrorDialog(R.string.string_525);
        } else {
            isKagicanRegistered();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION:
                // Every requested permission must be granted; a single denial returns without
                // opening the scanner.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                startActivityForResult(new Intent(this, ScanQRCodeActiviy.class), REQUEST_CODE_D4_1);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_D4_1:
                if(resultCode == RESULT_OK) {
                    // The scanner returns its decoded text under the "RESULT" extra.
                    String qrcode = data.getStringExtra("RESULT");

                    String[] params;
                    // The text is split on runs of whitespace, and the second token becomes the
                    // key code; for example "AAA   BBB CCC" gives ["AAA","BBB","CCC"], so the key
                    // code is "BBB".
                    params = qrcode.split("\\s+");
                    if(params.length >= 2) {

                        mSmartLock.setKeyCode(params[1]);

                        Intent setSecurity = new Intent(this, RegisterOwnerActivity.class);
                        setSecurity.putExtra(NormalActivity.EXTRA_FRAGMENT_ID, RegisterOwnerActivity.FRAGMENT_VERIFYOWNER);
                        setSecurity.putExtra(EXTRA_SMARTLOCK, mSmartLock);

                        startActivity(setSecurity);
                    } else {
                        // Text with fewer than two tokens closes this screen instead of
                        // continuing.
                        finish();
                    }
                }
                break;
        }
    }

    /**
     * Three queries are chained, and any empty stage returns false: this device's eKeys for the
     * lock, then the groups those eKeys belong to, then whether any of those groups has type 1 and
     * a status other than -1.
     */
    private boolean checkOwner() {

        ArrayList<String> eKeyIdList = existsEkeys();

        if(eKeyIdList.size() > 0) {
            ArrayList<String> ekeyGroupIdList = existsEkeyGroupMembers(eKeyIdList);

            if(ekeyGroupIdList.size() > 0) {
                return existsEkeyGroups(ekeyGroupIdList);
            }
        }

        return false;
    }

    private void isKagicanRegistered() {


        // The progress dialog stays up until the server callback dismisses it, whatever the
        // response.
        CustomProgressDialog progress = CustomProgressDialog.newInstance(R.string.string_161);
        progress.show(getSupportFragmentManager(), null);

        // The reserved-lock request is started off the UI thread and looked up by the lock's
        // serial ID.
        AsyncTask.execute(() -> {
            getDuCommunicator().getReservedLock(mSmartLock.getSmartLock().getSerialID(), (jsonResponse, isValid) -> {

                //ロード画面の解除
                progress.dismissAllowingStateLoss();

                // A null response or one marked invalid shows the string_419 error dialog.
                if ((jsonResponse != null) && isValid) {

                    // A response with no status_code field reads as -1 and so falls into the
                    // default error case.
                    int statusCode = jsonResponse.optInt("status_code", -1);

                    switch (statusCode) {
                        // 404 is the only status that leaves the screen open with no dialog.
                        case 404:
                            break;

                        case 0: {
                            registerOwnerErrorDialog(R.string.string_669);
                        } break;

                        default: {
                            registerOwnerErrorDialog(R.string.string_420);
                        } break;
                    }
                } else {
                    registerOwnerErrorDialog(R.string.string_419);
                }
            });
        });

    }

    /**
     * Queries one group ID at a time and returns true on the first match; the finally block closes
     * that cursor even on the early return.
     */
    private boolean existsEkeyGroups(ArrayList<String> ekeyGroupIdList) {
        Cursor cursor = null;

        for(int i= 0 ; i < ekeyGroupIdList.size() ; i++) {
            try {

                String[] projection = new String[] {
                        "EKeyGroupName"
                };

                String selection = "EKeyGroupID = ? AND "
                        + "EKeyGroupType = ? AND "
                        + "EKeyGroupStatus <> ?";

                String[] selectionArgs = new String[] {
                        ekeyGroupIdList.get(i),
                        Integer.toString(1),
                        Integer.toString(-1)
                };

                cursor = getContentResolver().query(
                        SmartLockContract.EKeyGroups.CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        null);

                if (cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                if(cursor != null) cursor.close();
            }
        }

        return false;
    }

    /**
     * Group IDs are gathered across all given eKeys with no de-duplication, so a group shared by
     * two eKeys appears twice; existsEkeyGroups then just queries it twice.
     */
    private ArrayList<String> existsEkeyGroupMembers(ArrayList<String> ekeyIdList) {
        Cursor cursor = null;

        ArrayList<String> ekeyGroupIdList = new ArrayList<>();

        for(int i= 0 ; i < ekeyIdList.size() ; i++) {
            try {

                String[] projection = new String[] {
                        "EKeyGroupID"
                };

                // Memberships with status -1 are skipped.
                String selection = "EKeyID = ? AND "
                        + "EKeyStatus <> ?";

                String[] selectionArgs = new String[] {
                        ekeyIdList.get(i),
                        Integer.toString(-1)
                };

                cursor = getContentResolver().query(
                        SmartLockContract.EKeyGroupMembers.CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        null);

                if (cursor.moveToFirst()) {
                    do {
                        ekeyGroupIdList.add(cursor.getString(0));
                    } while(cursor.moveToNext());
                }
            } finally {
                if(cursor != null) cursor.close();
            }
        }

        return ekeyGroupIdList;
    }

    /**
     * Returns the IDs of eKeys for this smart lock whose owner device is this device; an empty
     * list means checkOwner returns false.
     */
    private  ArrayList<String> existsEkeys() {
        Cursor cursor = null;

        try {
            String[] projection = new String[] {
                    "EKeyID"
            };

            String selection = "SmartLockID = ? AND "
                    + "OwnerDeviceID = ?";

            String[] selectionArgs = new String[] {
                    mSmartLock.getSmartLockID().toString(),
                    ((SmartLockApp) getApplication()).getDuCommunicator().getDeviceID().toString()
            };

            cursor = getContentResolver().query(
                    SmartLockContract.EKeys.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null);

            ArrayList<String> ekeyIdList = new ArrayList<>();

            if (cursor.moveToFirst()) {
                do {
                    ekeyIdList.add(cursor.getString(0));
                } while(cursor.moveToNext());
            }

            return ekeyIdList;

        } finally {
            if(cursor != null) cursor.close();
        }
    }

    /**
     * The dialog cannot be dismissed by Back or an outside tap, so OK, which finishes the
     * activity, is the only way out.
     */
    private void registerOwnerErrorDialog(int messageId) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.string_3)
                .setMessage(messageId)
                .setPositiveButton(R.string.string_1, (dialog, which) -> finish())
                .setCancelable(false)
                .show();
    }
}
