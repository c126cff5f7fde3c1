/*
 * Two callbacks, onAction and onCancel, both taking no arguments and returning nothing.
 */
package me.quavovio.smartlock.listener;

public interface DialogListener {

  void onAction();

  void onCancel();
}
