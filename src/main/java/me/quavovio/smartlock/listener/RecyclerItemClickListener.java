package me.quavovio.smartlock.listener;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports single taps on a RecyclerView's items with the tapped view and its adapter position,
 * which is RecyclerView.NO_POSITION while the item's data is changing.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

  public interface OnItemClickListener {

    void onItemClick(View view, int position);
  }

  private OnItemClickListener mListener;
  private GestureDetector mGestureDetector;

  /**
   * With a null listener no tap is ever intercepted, so the items get all events.
   */
  public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
    mListener = listener;
    // Only a completed single tap counts; scrolls and long presses leave onSingleTapUp false.
    mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        return true;
      }
    });
  }

  @Override
  public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    // Looked up at every event; only the view under the tap's final up event is reported.
    View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
    // Every event goes to the detector so it sees the whole gesture, even outside any item.
    if (mGestureDetector.onTouchEvent(e) && childView != null && mListener != null) {
      mListener.onItemClick(childView, recyclerView.getChildAdapterPosition(childView));
      // Taking the up event sends the child a cancel instead, so it does not handle the same tap
      // as a click too.
      return true;
    }
    return false;
  }

  @Override
  public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    // Taps are handled in onInterceptTouchEvent; the tap's last event needs nothing more.
  }

  @Override
  public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    // Nothing is intercepted beyond the tap itself, so there is no state to drop.
  }
}
