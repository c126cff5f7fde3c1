/*
 * Hosts the lock registration steps by mapping a fragment id to a new fragment built from an
 * argument bundle, and reads the registration context from its launching intent. The extra key
 * declared here is shared with the fragments and with RegisterLockCheckActivity.
 */
package me.quavovio.smartlock.activity.setup.lock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.activity.NormalActivity;
import me.quavovio.smartlock.constants.SmartLockRegistrationContext;

public class RegisterLockActivity extends NormalActivity {
    /**
     * Key used for the SmartLockRegistrationContext both in intent extras and in fragment argument
     * bundles.
     */
    public static final String EXTRA_SMARTLOCK = "me.quavovio.smartlock.intent.extra.smartlock";
    public static final String EXTRA_SMARTLOCK_STATUS = "me.quavovio.smartlock.intent.extra.smartlock_status";

    SmartLockRegistrationContext mSmartLock;

    @Override
    protected Fragment newFragment(int idFragment, Bundle args) {
        AbstractBaseFragment f;
        // Each known id builds its fragment from the same args bundle; an unknown id returns null.
        switch (idFragment) {
        case 302:
            f = RegisterUnlockStateFragment.newInstance(args);
            break;
        case 303:
            f = RegisterLockStateFragment.newInstance(args);
            break;
        case 305:
            f = AfterRegisterLockCheckFragment.newInstance(args);
            break;
        case 306:
            f = RegisterLockCompletionFragment.newInstance(args);
            break;
        default:
            f = null;
        }
        return f;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        if (i != null) {
            // mSmartLock stays null when the intent carries no context extra.
            mSmartLock = i.getParcelableExtra(EXTRA_SMARTLOCK);
        }
    }

    /**
     * These two overrides only delegate to NormalActivity; AfterRegisterLockCheckFragment calls
     * them on its parent to set the page headings.
     */
    @Override
    public void setTitle(String str) {
        super.setTitle(str);
    }

    @Override
    public void setSubTitle(String str) {
        super.setSubTitle(str);
    }
}
