/*
 * Shows a setup step whose next button replaces this fragment with QBSetupRegistrationFragment and
 * passes on the smart lock UUID. newInstance stores that UUID in the arguments bundle, and
 * onCreate reads it back. When the UUID is missing or is not a UUID, onCreate closes the host
 * activity, so the click handler expects the fragment to have been built through newInstance.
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

public class QBSetupInstallationFragment extends AbstractBaseFragment {
    /**
     * Bundle key that newInstance writes and onCreate reads; QBSetupRegistrationFragment uses the
     * same string for its own arguments.
     */
    private static final String KEY_BUNDLE_SMART_LOCK_UUID = "smart_lock_uuid";

    private Button mNextButton;

    private UUID mSmartLockUUID;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        if (getArguments() != null
                && getArguments().getSerializable(KEY_BUNDLE_SMART_LOCK_UUID) instanceof UUID) {
            mSmartLockUUID = (UUID) getArguments().getSerializable(KEY_BUNDLE_SMART_LOCK_UUID);
        } else {
            // Without a valid UUID this step cannot continue, so the whole host activity is closed
            // and mSmartLockUUID stays null.
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qb_setup_installation, container, false);

        mNextButton = (Button) view.findViewById(R.id.qb_setup_installation_next_button);

        setToolbarTitle(R.string.string_qb_27);
        setToolbarSubTitle(null);

        // Hands the UUID read in onCreate to the registration step through replaceMe.
        mNextButton.setOnClickListener(v -> replaceMe(QBSetupRegistrationFragment.newInstance(mSmartLockUUID)));

        return view;
    }

    public static QBSetupInstallationFragment newInstance(UUID smartLockUUID) {
        QBSetupInstallationFragment fragment = new QBSetupInstallationFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_BUNDLE_SMART_LOCK_UUID, smartLockUUID);
        fragment.setArguments(arguments);
        return fragment;
    }
}
