/*
 * Hosts the owner registration flow as a series of fragments chosen by integer ids. Steps ask for
 * the next one through move with one of the FRAGMENT_ ids, and newFragment maps each id to a new
 * fragment instance. The bundle is passed only to the steps that read a registration context from
 * it. A context may arrive in the launching intent under EXTRA_SMARTLOCK and is kept in
 * mSmartLock. Permission results for the search step's location request are routed back to the
 * visible search fragment so it can check again.
 */
package me.quavovio.smartlock.activity.setup.owner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.List;

import me.quavovio.smartlock.activity.NormalActivity;
import me.quavovio.smartlock.constants.SmartLockRegistrationContext;

public class RegisterOwnerActivity extends NormalActivity {
    /**
     * Used both as the intent extra key and as the fragment argument key for the registration
     * context.
     */
    public static final String EXTRA_SMARTLOCK = "me.quavovio.smartlock.intent.extra.smartlock";

    /**
     * The ids are only switch keys here; any id not listed in newFragment makes it return null.
     */
    public static final int FRAGMENT_SELECTREGISTERLOCKOWNERORSHARE = 503;
    public static final int FRAGMENT_SHAREINTRODUCTION = 504;
    public static final int FRAGMENT_REGISTEROWNERINTRODUCTION = 505;
    public static final int FRAGMENT_PREPARATIONSEARCHFORLOCK = 401;
    public static final int FRAGMENT_SEARCHFORLOCK = 402;
    public static final int FRAGMENT_INPUTSECURITYCODE = 404;
    public static final int FRAGMENT_VERIFYOWNER = 405;
    public static final int FRAGMENT_REGISTERLOCKOWNERCOMPLETION = 300;

    SmartLockRegistrationContext mSmartLock;

    @Override
    protected Fragment newFragment(int id, Bundle bundle) {
        Fragment f = null;

        switch(id) {
            case FRAGMENT_SELECTREGISTERLOCKOWNERORSHARE:
                f = SelectRegisterOwnerOrShareFragment.newInstance();
                break;
            case FRAGMENT_SHAREINTRODUCTION:
                f = ShareIntroductionFragment.newInstance();
                break;
            case FRAGMENT_REGISTERLOCKOWNERCOMPLETION:
                // Only this step, the key code step and the verify step receive the bundle; the
                // others are built without arguments.
                f = RegisterOwnerCompletionFragment.newInstance(bundle);
                break;
            case FRAGMENT_PREPARATIONSEARCHFORLOCK:
                f = PreparationSearchForLockFragment.newInstance();
                break;
            case FRAGMENT_SEARCHFORLOCK:
                f = SearchForLockFragment.newInstance();
                break;
            case FRAGMENT_INPUTSECURITYCODE:
                f = InputSecurityCodeFragment.newInstance(bundle);
                break;
            case FRAGMENT_VERIFYOWNER:
                f = VerifyOwnerFragment.newInstance(bundle);
                break;
            case FRAGMENT_REGISTEROWNERINTRODUCTION:
                f = RegisterOwnerIntroductionFragment.newInstance();
                break;
        }

        return f;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // getParcelableExtra returns null when the extra is absent, so mSmartLock stays null
            // in that case.
            mSmartLock = intent.getParcelableExtra(EXTRA_SMARTLOCK);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches the code passed to requestPermissions by the search fragment; any other
            // request code is ignored.
            case SearchForLockFragment.REQUEST_PERMISSION:
                // The support manager's list can hold null slots, hence the null check; the first
                // visible search fragment re-runs checkPermission, which asks again if still
                // denied or goes on to the GPS check if granted.
                final List<Fragment> fragments = getSupportFragmentManager().getFragments();
                for (Fragment fragment : fragments) {
                    if ((fragment != null) && (fragment.isVisible()) &&
                            (fragment instanceof SearchForLockFragment)) {
                        ((SearchForLockFragment) fragment).checkPermission();
                        break;
                    }
                }
                break;
        }
    }

}
