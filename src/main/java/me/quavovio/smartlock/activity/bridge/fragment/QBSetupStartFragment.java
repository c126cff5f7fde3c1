/*
 * Shows the first screen of a setup flow for one smart lock, identified by a UUID that newInstance
 * stores in the argument bundle. onCreate reads the UUID back and finishes the host activity if
 * the argument is absent or not a UUID. onCreateView sets the toolbar and wires two buttons. One
 * replaces this fragment with QBSetupInstallationFragment for the same UUID, and the other opens
 * an external purchase page.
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
import me.quavovio.smartlock.view.ExternalApplicationUtil;

public class QBSetupStartFragment extends AbstractBaseFragment {

    private final static String KEY_BUNDLE_SMART_LOCK_UUID = "smart_lock_uuid";

    private UUID mSmartLockUUID;

    private Button mBeginSetupButton;
    private Button mPurchaseButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        // The instanceof test is false for null as well as for a wrong type, so a missing key and
        // a bad value both end the activity.
        if (getArguments() != null && getArguments().getSerializable(KEY_BUNDLE_SMART_LOCK_UUID) instanceof UUID) {
            mSmartLockUUID = (UUID) getArguments().getSerializable(KEY_BUNDLE_SMART_LOCK_UUID);
        } else {
            getActivity().finish(); // The required parameter was not specified
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qb_setup_start, container, false);

        mBeginSetupButton = (Button) view.findViewById(R.id.qb_setup_start_begin_setup_button);
        mPurchaseButton = (Button) view.findViewById(R.id.qb_setup_start_purchase_button);

        setToolbarTitle(R.string.string_qb_2);
        // Passing null clears any subtitle left by the previous screen in this activity.
        setToolbarSubTitle(null);
        
        // The UUID is read when the button is clicked and handed on, so the next step works on the
        // same lock.
        mBeginSetupButton.setOnClickListener(v -> replaceMe(QBSetupInstallationFragment.newInstance(mSmartLockUUID)));
        mPurchaseButton.setOnClickListener(v -> ExternalApplicationUtil.actionView(getContext(), R.string.url_purchase_bridge));

        return view;
    }

    /**
     * @param smartLockUUID: required
     */
    public static QBSetupStartFragment newInstance(UUID smartLockUUID) {
        QBSetupStartFragment fragment = new QBSetupStartFragment();

        Bundle arguments = new Bundle();
        // The UUID is stored as a Serializable so onCreate can restore it when the framework
        // recreates the fragment from its arguments.
        arguments.putSerializable(KEY_BUNDLE_SMART_LOCK_UUID, smartLockUUID);

        fragment.setArguments(arguments);
        return fragment;
    }
}
