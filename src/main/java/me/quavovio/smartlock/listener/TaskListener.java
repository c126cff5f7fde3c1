/*
 * A generic completion callback that carries a status code (0 or -1 by constant) and a typed
 * result.
 */
package me.quavovio.smartlock.listener;

public interface TaskListener<Result> {

  static final int STATUS_CODE_OK = 0;
  static final int STATUS_CODE_ERROR = -1;

  void onPostExecute(int statusCode, Result result);
}
