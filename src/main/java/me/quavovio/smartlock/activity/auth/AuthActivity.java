/*
 * Builds the auth screen's fragments for the shared NormalActivity host, which passes a fragment
 * id and its extras to newFragment. Only the passcode-input fragment receives the extras; the
 * other two are created without arguments.
 */
package me.quavovio.smartlock.activity.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.activity.NormalActivity;

public class AuthActivity extends NormalActivity {
    public static final String EXTRA_EMAIL_ADDRESS = "me.quavovio.smartlock.intent.extra.email_address";
    public static final String EXTRA_ACCOUNT_NAME = "me.quavovio.smartlock.intent.extra.account_name";
    public static final String EXTRA_ACCOUNT_IMAGE_URL = "me.quavovio.smartlock.intent.extra.account_image_url";

    @Override
    protected Fragment newFragment(int idFragment, Bundle extras) {
        AbstractBaseFragment fragment = null;

        // Any id other than the three listed matches no case, so null is returned.
        switch (idFragment) {
            case 201:
                fragment = AuthFragment.newInstance();
                break;
            case 501:
                fragment = SendVerifyEmailFragment.newInstance();
                break;
            case 506:
                fragment = InputPassCodeFragment.newInstance(extras);
                break;
        }
        return fragment;
    }
}
