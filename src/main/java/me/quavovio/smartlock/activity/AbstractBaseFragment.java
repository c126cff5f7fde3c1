/*
 * Base fragment that reports itself to AnalyticsUtil on creation and gives subclasses helpers to
 * swap themselves out of their container, show dialog fragments that call back to them, and set
 * the host's action bar titles. The navigation helpers all replace within the container id this
 * fragment occupies, so the new fragment takes its place. The toolbar and DuCommunicator helpers
 * act only when the host is an AbstractBaseActivity. The empty onRefresh, onCancel and onAction
 * methods are hooks for subclasses to override; onCancel and onAction come from DialogListener.
 */
package me.quavovio.smartlock.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;

import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.listener.DialogListener;
import me.quavovio.smartlock.utils.AnalyticsUtil;

public class AbstractBaseFragment extends Fragment implements DialogListener {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsUtil.selectContent(this);
    }

    /**
     * Hook with no default behaviour; the account pager adapter calls it when its data changes,
     * and subclasses override it to redraw.
     */
    public void onRefresh(){
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onAction() {

    }

    /**
     * Used as this fragment's tag when replaceMe adds it, so findFragmentByTag can locate it by
     * class name; every instance of a class shares one tag.
     */
    public String getFragmentTag() {
        return getClass().getName();
    }

    /**
     * Back-stack entry name used by the one-argument replaceMe; it defaults to the class name.
     */
    public String getStackTag() {
        return getClass().getName();
    }

    /**
     * Replaces this fragment in its own container (getId()) and records the transaction on the
     * back stack, so pressing back restores this fragment. Does nothing when there is no fragment
     * manager.
     */
    public void replaceMe(AbstractBaseFragment fragment) {
        FragmentManager fragmentManager;
        if ((fragmentManager = getFragmentManager()) != null) {
            fragmentManager.beginTransaction()
                    .addToBackStack(getStackTag())
                    .replace(getId(), fragment, fragment.getFragmentTag()).commit();
        }
    }

    /**
     * Same as replaceMe, but the caller chooses the back-stack entry name.
     */
    public void replaceMe(AbstractBaseFragment fragment, String stackTag) {
        FragmentManager fragmentManager;
        if ((fragmentManager = getFragmentManager()) != null) {
            fragmentManager.beginTransaction()
                    .addToBackStack(stackTag)
                    .replace(getId(), fragment, fragment.getFragmentTag()).commit();
        }
    }

    /**
     * No back-stack entry is recorded, so back will not return to this fragment.
     */
    public void replaceMeWithoutBackStack(AbstractBaseFragment fragment) {
        FragmentManager fragmentManager;
        if ((fragmentManager = getFragmentManager()) != null) {
            fragmentManager.beginTransaction()
                    .replace(getId(), fragment, fragment.getFragmentTag())
                    .commit();
        }
    }

    /**
     * Removes whatever fragment currently sits in this fragment's container, then pops the latest
     * back-stack entry so the previous state comes back.
     */
    public void popMe() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.findFragmentById(getId()) != null) {
            fragmentManager.beginTransaction()
                    .remove(fragmentManager.findFragmentById(getId())).commit();
            fragmentManager.popBackStack();
        }
    }

    public void showDialogAsMultipleLaunch(DialogFragment dialogFragment, int requestCode) {
        showDialog(dialogFragment, true, requestCode, null);
    }

    public void showDialogAsSingleLaunch(DialogFragment dialogFragment, int requestCode, String tag) {
        showDialog(dialogFragment, false, requestCode, tag);
    }

    /**
     * Shows a dialog whose target is this fragment with the given requestCode, so the dialog can
     * deliver its result here. Pending transactions run first so that a dialog added just before
     * can be found by tag. isAdded is checked again afterwards because running them may detach
     * this fragment. With single launch and a non-null tag, a dialog already showing under that
     * tag blocks the new one. Multiple launch passes a null tag, so no check is made.
     */
    public void showDialog(DialogFragment dialogFragment, boolean isPermitMultipleLaunch, int requestCode, String tag) {
        if (!isAdded()) return;

        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.executePendingTransactions();

        if (!isAdded()) return;

        if(tag != null  && !isPermitMultipleLaunch){
            DialogFragment prevDialogFragment = (DialogFragment)fragmentManager.findFragmentByTag(tag);
            if (prevDialogFragment != null && prevDialogFragment.getDialog() != null && prevDialogFragment.getDialog().isShowing()) {
                return;
            }
        }

        dialogFragment.setTargetFragment(this, requestCode);
        // commitAllowingStateLoss lets this run after the host has saved its state, at the cost
        // that the dialog may not be restored.
        fragmentManager.beginTransaction()
                .add(dialogFragment, tag)
                .commitAllowingStateLoss();
    }

    /**
     * Each toolbar setter does nothing if the host is not an AbstractBaseActivity or has no
     * support action bar.
     */
    public void setToolbarTitle(String title) {
        if (getActivity() instanceof AbstractBaseActivity) {
            ActionBar actionBar = ((AbstractBaseActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    public void setToolbarTitle(int resourcesId) {
        if (getActivity() instanceof AbstractBaseActivity) {
            ActionBar actionBar = ((AbstractBaseActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(resourcesId);
            }
        }
    }

    /**
     * Formats the string resource with formatArgs through getString before setting it.
     */
    public void setToolbarTitle(int resourcesId, Object... formatArgs) {
        if (getActivity() instanceof AbstractBaseActivity) {
            ActionBar actionBar = ((AbstractBaseActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getString(resourcesId, formatArgs));
            }
        }
    }

    public void setToolbarSubTitle(String title) {
        if (getActivity() instanceof AbstractBaseActivity) {
            ActionBar actionBar = ((AbstractBaseActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setSubtitle(title);
            }
        }
    }

    public void setToolbarSubTitle(int resourcesId) {
        if (getActivity() instanceof AbstractBaseActivity) {
            ActionBar actionBar = ((AbstractBaseActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setSubtitle(resourcesId);
            }
        }
    }

    public void setToolbarSubTitle(int resourcesId, Object... formatArgs) {
        if (getActivity() instanceof AbstractBaseActivity) {
            ActionBar actionBar = ((AbstractBaseActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setSubtitle(getString(resourcesId, formatArgs));
            }
        }
    }

    /**
     * Skips the call when the fragment has no activity.
     */
    public void invalidateOptionsMenu() {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns null when the host is not an AbstractBaseActivity, so callers must check the result.
     */
    public DuCommunicator getDuCommunicator() {
        if (getActivity() instanceof AbstractBaseActivity) {
            return ((AbstractBaseActivity) getActivity()).getDuCommunicator();
        }
        return null;
    }
}
