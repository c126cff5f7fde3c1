/*
 * A single callback that hands its implementer a support Fragment and an int request code.
 */
package me.quavovio.smartlock.listener;

import android.support.v4.app.Fragment;

public interface FragmentListener {

  void onAction(Fragment fragment, int requestCode);
}
