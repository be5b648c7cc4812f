/*
 * Turns raw touches on a RecyclerView into per-item click and long-click callbacks.
 * onInterceptTouchEvent passes each event to a GestureDetector; when the detector reports a
 * completed single tap, it calls onItemClick for the row under the touch. Long presses reach
 * onItemLongClick through the detector's callback. Neither path consumes the event, so scrolling
 * and the rows' own handling go on.
 */
package co.fennofen.pit.norrolia.helper;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    private GestureDetector gestureDetector;
    private ItemClickListener listener;

    public interface ItemClickListener {
        void onItemClick(View v, int position);

        void onItemLongClick(View v, int position);
    }

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float horizontal = e2.getX() - e1.getX();
                int swipeDirection;
                if (horizontal < 0){
                    swipeDirection = -1;
                } else
                    if (horizontal == 0) swipeDirection = 0;
                else{
                    swipeDirection = 1;
                }

                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

                if (child != null && listener != null) {
                    // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1) for a row
                    // being removed or laid out, so listeners should check the position.
                    listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, rv.getChildAdapterPosition(child));
        }
        // Always false: the RecyclerView never takes over the gesture, so onTouchEvent below is
        // never called.
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

}
