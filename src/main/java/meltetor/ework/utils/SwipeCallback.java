/*
 * Turns horizontal swipes on list rows into calls on a SwipeListener and paints a colored band in
 * the space the sliding row uncovers. The constructor enables swipes in both directions and no
 * drag directions, and it reads both band colors once. onSwiped maps the finished swipe's
 * direction to one listener method, and onChildDraw paints the band on every frame of the swipe
 * before handing over to the superclass, which moves the row. One Paint object is reused across
 * frames, and its color is set again before each rectangle.
 */
package meltetor.ework.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import meltetor.ework.R;

/**
 * Swipe handling for the assignment list: right reports onSwipeRight (toggle complete), left
 * reports onSwipeLeft (move to trash). While swiping, the uncovered area is painted green (right)
 * or red (left). Rows cannot be dragged.
 */
public class SwipeCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * Each call gets the row's adapter position as it was when the swipe finished; what the swipe
     * does to the data is up to the implementation.
     */
    public interface SwipeListener {
        void onSwipeRight(int position);
        void onSwipeLeft(int position);
    }

    private final SwipeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int rightColor;
    private final int leftColor;

    public SwipeCallback(Context context, SwipeListener listener) {
        // A drag mask of 0 turns dragging off, which is why onMove never has to do anything.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.listener = listener;
        // The colors are read from resources here, once per callback, and not looked up again on
        // each frame.
        this.rightColor = ContextCompat.getColor(context, R.color.success);
        this.leftColor = ContextCompat.getColor(context, R.color.danger);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Returning false means no reorder is ever carried out.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The position can be NO_POSITION while the row is being removed or the adapter has an
        // update pending; returning then keeps -1 away from the listener.
        int position = viewHolder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION || listener == null) return;
        if (direction == ItemTouchHelper.RIGHT) {
            listener.onSwipeRight(position);
        } else if (direction == ItemTouchHelper.LEFT) {
            listener.onSwipeLeft(position);
        }
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                            @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Only swipe frames are painted; at dX == 0 the row sits in place and there is no gap to
        // fill.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX != 0) {
            View item = viewHolder.itemView;
            if (dX > 0) {
                paint.setColor(rightColor);
                // A right swipe opens a gap on the left: with item.getLeft() 0 and dX 300, the
                // rectangle spans x 0 to 300.
                c.drawRect(item.getLeft(), item.getTop(), item.getLeft() + dX, item.getBottom(), paint);
            } else {
                paint.setColor(leftColor);
                // dX is negative here, so with item.getRight() 1080 and dX -200 the rectangle
                // spans x 880 to 1080.
                c.drawRect(item.getRight() + dX, item.getTop(), item.getRight(), item.getBottom(), paint);
            }
        }
        // The superclass applies dX to the row; without this call the band would be painted but
        // the row would not follow the finger.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
