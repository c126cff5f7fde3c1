/*
 * Shows the first setup choice screen inside RegisterOwnerActivity and fills in the signed-in
 * account's name, email and picture. onAttach stores the host activity in parent before
 * onCreateView runs, and both the view setup and the loader callbacks rely on it. onCreateView
 * wires three buttons: two move the host to another setup fragment, and the third skips setup and
 * goes to HomeActivity. It then starts a cursor loader, which queries the Accounts table for the
 * current account ID. onLoadFinished copies the first matching row into the views.
 */
package me.quavovio.smartlock.activity.setup.owner;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.activity.home.HomeActivity;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.AppUtil;

public class SelectRegisterOwnerOrShareFragment extends AbstractBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set by onAttach, which casts the activity; attaching this fragment to any other activity
     * type throws ClassCastException there.
     */
    RegisterOwnerActivity parent;

    TextView mTextViewName;
    TextView mTextViewAddress;
    ImageView mImageViewAccount;

    /**
     * Assigned in onCreateView before initLoader, because onCreateLoader reads the account ID from
     * it.
     */
    DuCommunicator mDuComm;

    public SelectRegisterOwnerOrShareFragment() {
    }

    public static SelectRegisterOwnerOrShareFragment newInstance() {
        SelectRegisterOwnerOrShareFragment fragment = new SelectRegisterOwnerOrShareFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        SmartLockApp app = (SmartLockApp) parent.getApplication();
        mDuComm = app.getDuCommunicator();

        // A null subtitle removes any subtitle left by an earlier setup screen.
        parent.setTitle(getString(R.string.string_29));
        parent.setSubTitle(null);
        parent.hideBackButton();

        View rootView = inflater.inflate(R.layout.fragment_e4_1, container, false);

        View keyBtn = rootView.findViewById(R.id.button_e4_1_key);
        keyBtn.setOnClickListener(v -> {
            parent.move(RegisterOwnerActivity.class, RegisterOwnerActivity.FRAGMENT_SHAREINTRODUCTION);
        });

        LinearLayout lockBtn = (LinearLayout) rootView.findViewById(R.id.button_e4_1_lock);
        lockBtn.setOnClickListener(v -> {
            parent.move(RegisterOwnerActivity.class, RegisterOwnerActivity.FRAGMENT_REGISTEROWNERINTRODUCTION);
        });

        Button btn = (Button) rootView.findViewById(R.id.button_e4_1_a1);
        btn.setOnClickListener(v -> {
            // Stores progress "A1" before leaving, and finishAffinity then closes the setup
            // activities so Back cannot return into setup.
            AppUtil.saveFirstLaunchProgress(parent, "A1");
            startActivity(new Intent(parent, HomeActivity.class));
            parent.finishAffinity();
        });

        mTextViewName = (TextView) rootView.findViewById(R.id.textview_e4_name);
        mTextViewAddress = (TextView) rootView.findViewById(R.id.textview_e4_address);
        mImageViewAccount = (ImageView) rootView.findViewById(R.id.imageview_e4_account_image);

        // Loader id 0 with this fragment as callbacks; it runs after the views are looked up
        // because onLoadFinished writes into them.
        getLoaderManager().initLoader(0, null, this);

        return rootView;
    }

    @Override
    public CursorLoader onCreateLoader(int id, Bundle args) {

        String[] projection = new String[] {
                "AccountName",
                "EmailAddress",
                "AccountImageData",
                "FacebookName"
        };

        String selection = "AccountID = ?";
        // The account ID is matched exactly, so only that account's row is read and only the first
        // row is used.
        String[] selectionArgs = {mDuComm.getAccountID()};

        return new CursorLoader(parent, SmartLockContract.Accounts.CONTENT_URI,
                projection, selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // With no matching row nothing is changed, and the views keep whatever the layout defines.
        if (cursor.moveToFirst()) {
            String accountName = cursor.getString(0);
            String emailAddress = cursor.getString(1);
            byte[] accountImageData = cursor.getBlob(2);
            cursor.getString(3);

            mTextViewName.setText(accountName);
            mTextViewAddress.setText(emailAddress);

            // A stored image blob is decoded into a bitmap; a null blob falls back to the
            // placeholder drawable.
            if (accountImageData != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(accountImageData, 0, accountImageData.length);
                mImageViewAccount.setImageBitmap(bitmap);
            } else {
                mImageViewAccount.setImageResource(R.drawable.ghost_account_user);
            }

            // Once data is shown, all four compound drawables around the name text are removed.
            mTextViewName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parent = (RegisterOwnerActivity) activity;
    }
}
