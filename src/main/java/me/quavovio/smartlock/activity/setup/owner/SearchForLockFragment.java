/*
 * Searches for nearby locks with SmartLockScanner, lists them, and opens SetSecurityCodeActivity
 * with a new registration context for the tapped lock. Scanning runs from onResume to onPause, and
 * pausing also empties the list. Scanner callbacks are posted to a handler before they touch the
 * adapter. On Android M and above, the fine location permission is checked first, with a rationale
 * dialog that either requests it or goes back. The GPS provider is then checked, offering the
 * location settings screen and checking again on return. The permission result reaches the
 * activity, which calls checkPermission on the visible instance.
 */
package me.quavovio.smartlock.activity.setup.owner;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.adapter.SmartLockListAdapter;
import me.quavovio.smartlock.adapter.item.SmartLockListItem;
import me.quavovio.smartlock.constants.SmartLockRegistrationContext;
import me.quavovio.smartlock.lib.ru.SmartLock;
import me.quavovio.smartlock.lib.ru.SmartLockScanner;

public class SearchForLockFragment extends AbstractBaseFragment {
    /**
     * Passed to Activity.requestPermissions, so the result arrives in
     * RegisterOwnerActivity.onRequestPermissionsResult, which switches on this value.
     */
    public static final int REQUEST_PERMISSION = 100;
    /**
     * Used with this fragment's startActivityForResult, so the result comes back to this
     * fragment's onActivityResult.
     */
    public static final int REQUEST_LOCATION_SETTINGS = 101;

    RegisterOwnerActivity parentActivity;
    SmartLockListAdapter mAdapter;
    SmartLockScanner mScanner;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment.
     */
    Handler mHandler = new Handler();
    ListView mListView;

    public static SearchForLockFragment newInstance() {
        SearchForLockFragment f = new SearchForLockFragment();
        return f;
    }

    public SearchForLockFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentActivity.setTitle(getString(R.string.string_157));
        parentActivity.setSubTitle(getString(R.string.string_312));

        View rootView = inflater.inflate(R.layout.fragment_d2_2, container, false);

        mScanner = new SmartLockScanner(new SmartLockScanner.Callback() {
            @Override
            public void onFound(SmartLock smartLock) {
                // Posting runs the add on the handler's thread, so the adapter is only changed
                // there whichever thread reports the lock.
                mHandler.post(() -> {
                    mAdapter.add(new SmartLockListItem(smartLock, R.drawable.first_20));
                });
            }

            @Override
            public void onChangeStatus(SmartLock smartLock) {
            }
        });

        mAdapter = new SmartLockListAdapter(parentActivity, R.layout.smartlock_listitem);
        // Seeds the list with locks the scanner already reports before any scan is started.
        SmartLock[] smartLocks = mScanner.getFoundSmartLocks();
        for(SmartLock smartLock : smartLocks) {
            mAdapter.add(new SmartLockListItem(smartLock, R.drawable.first_20));
        }

        mListView = (ListView) rootView.findViewById(R.id.listview_d2_2);
        mListView.setAdapter(mAdapter);
        // Here parent is the lambda's list view parameter, which shadows the name, not the
        // activity field.
        mListView.setOnItemClickListener((parent, view, pos, id) -> {
            ListView lv = (ListView)parent;
            SmartLockListItem item = (SmartLockListItem)lv.getItemAtPosition(pos);
            // TODO とりあえず、セットアップ画面へ
            Intent intent = new Intent(parentActivity, SetSecurityCodeActivity.class);
            // The context wraps only the tapped lock; no key code is set at this point.
            SmartLockRegistrationContext smartLock = new SmartLockRegistrationContext(item.getSmartLock());
            intent.putExtra(RegisterOwnerActivity.EXTRA_SMARTLOCK, smartLock);
            startActivity(intent);
        });

        // Below M, permissions are granted at install and checkSelfPermission is absent, so
        // neither the permission check nor the GPS check runs there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        }

        return rootView;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void checkPermission() {
        // 必要なパーミッションを持っているか確認し、ない場合はパーミッションリクエストを行う
        ArrayList<String> list = new ArrayList<String>();
        if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // Only fine location is checked, so the list holds zero or one entry; an empty list means
        // it is granted, and the flow goes straight to the GPS check.
        if (list.size() > 0) {
            // The dialog is not cancelable, so the user must either request the permission or
            // leave the step through back.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.string_157)
                    .setMessage(R.string.string_602)
                    .setCancelable(false)
                    .setPositiveButton(R.string.string_1, (dialog, which) -> {
                            // パーミッション要求を行う
                            String[] array = list.toArray(new String[0]);
                            // Requested through the activity rather than the fragment, so the
                            // result lands in the activity's onRequestPermissionsResult, not here.
                            getActivity().requestPermissions(array, REQUEST_PERMISSION);
                    })
                    .setNegativeButton(R.string.string_2, (dialog, which) -> {
                        // やめる
                        parentActivity.back();
                    })
                    .create()
                    .show();
        } else {
            checkLocationSettings();
        }
    }

    protected void checkLocationSettings() {
        final LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts; network location alone being on still shows the dialog.
        boolean gpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Nothing is shown when GPS is already on.
        if (!gpsEnable) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.string_635)
                    .setCancelable(false)
                    .setPositiveButton(R.string.string_1, (dialog, which) -> {
                        try {
                            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Started from the fragment with REQUEST_LOCATION_SETTINGS so
                            // onActivityResult repeats this check when the user comes back.
                            this.startActivityForResult(i, REQUEST_LOCATION_SETTINGS);
                        } catch (ActivityNotFoundException e) {
                            // TODO : とりあえずやめる
                            parentActivity.back();
                        }
                    })
                    .setNegativeButton(R.string.string_2, (dialog, which) -> {
                        // TODO : とりあえずやめる
                        parentActivity.back();
                    })
                    .create()
                    .show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Scanning restarts on each resume; since onPause emptied the adapter, the list refills
        // only from new onFound calls.
        mScanner.startLeScan();
    }

    @Override
    public void onPause() {
        // Stopping and clearing here means a later resume shows only locks reported again after
        // it.
        mScanner.stopLeScan();
        mAdapter.clear();

        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Hosting this fragment anywhere other than RegisterOwnerActivity throws
        // ClassCastException here.
        parentActivity = (RegisterOwnerActivity) activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_LOCATION_SETTINGS:
                // 一応チェック
                checkLocationSettings();
                break;
        }
    }

}
