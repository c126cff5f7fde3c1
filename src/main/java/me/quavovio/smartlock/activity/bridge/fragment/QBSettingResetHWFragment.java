/*
 * First of the bridge reset screens: it shows a fixed layout with a step subtitle and a Next
 * button that swaps this fragment for QBSettingResetSWFragment, carrying forward the bridge UUID
 * given to newInstance.
 */
package me.quavovio.smartlock.activity.bridge.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.UUID;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseFragment;

public class QBSettingResetHWFragment extends AbstractBaseFragment {
    private static final String KEY_BUNDLE_BRIDGE_UUID = "bridge_uuid";

    private Button mNextButton;
    private UUID mBridgeUUID;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        // The UUID is taken only if the stored value is a UUID; otherwise it stays null and is
        // passed on as null.
        if((getArguments() != null) && (getArguments().getSerializable(KEY_BUNDLE_BRIDGE_UUID) instanceof  UUID)) {
            mBridgeUUID = (UUID)(getArguments().getSerializable(KEY_BUNDLE_BRIDGE_UUID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qb_setting_reset_hw, container, false);
        mNextButton = (Button)(view.findViewById(R.id.qb_setting_reset_hw_next_button));

        setToolbarTitle(R.string.string_qb_15);
        // "1" and "2" are passed as format arguments to the subtitle string.
        setToolbarSubTitle(R.string.string_qb_16, "1", "2");

        mNextButton.setOnClickListener((eventView)->{
            // replaceMe receives a new fragment built from the same UUID, so the next screen's
            // arguments match this one's.
            replaceMe(QBSettingResetSWFragment.newInstance(mBridgeUUID));
        });

        return view;
    }

    public static QBSettingResetHWFragment newInstance(UUID bridgeUuid) {
        QBSettingResetHWFragment fragment = new QBSettingResetHWFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_BUNDLE_BRIDGE_UUID, bridgeUuid);
        fragment.setArguments(args);
        return fragment;
    }
}
