/*
 * A callback that receives an int layout flag; the constants name the values 1, 2 and 3.
 */
package me.quavovio.smartlock.listener;

public interface SwitchLayoutListener {

  static final int LAYOUT_FLAG_RELOAD = 1;
  static final int LAYOUT_FLAG_PROGRESS = 2;
  static final int LAYOUT_FLAG_EMPTY_DATA = 3;

  void switchLayout(int layoutFlag);
}
