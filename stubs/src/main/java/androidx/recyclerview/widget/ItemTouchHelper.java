// Stand-in for androidx.recyclerview.widget.ItemTouchHelper: after startDrag, moving the touch over another
// row asks the callback's onMove; a horizontal swipe past half the row's width calls onSwiped. The selected
// row is drawn through onChildDraw and released through onSelectedChanged(null, IDLE) and clearView.
package androidx.recyclerview.widget;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class ItemTouchHelper {
    public static final int UP = 1;
    public static final int DOWN = 1 << 1;
    public static final int LEFT = 1 << 2;
    public static final int RIGHT = 1 << 3;
    public static final int ACTION_STATE_IDLE = 0;
    public static final int ACTION_STATE_SWIPE = 1;
    public static final int ACTION_STATE_DRAG = 2;

    private final Callback callback;
    private RecyclerView recycler;
    private RecyclerView.ViewHolder touched;
    private RecyclerView.ViewHolder selected;
    private int state = ACTION_STATE_IDLE;
    private float downX, downY, grab, dX, dY;

    public ItemTouchHelper(Callback callback) { this.callback = callback; }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (recycler != null) recycler.touchHelper = null;
        recycler = recyclerView;
        if (recyclerView != null) recyclerView.touchHelper = this;
    }

    /**
     * Dragging starts only through this call; the library's default callback also starts a drag on
     * a long press of the row.
     */
    public void startDrag(RecyclerView.ViewHolder holder) {
        if (recycler == null || holder.owner != recycler || callback.dragDirs == 0) return;
        select(holder, ACTION_STATE_DRAG);
        grab = downY - slotTop(holder.getBindingAdapterPosition());
    }

    private void select(RecyclerView.ViewHolder holder, int newState) {
        selected = holder;
        state = newState;
        dX = 0;
        dY = 0;
        callback.onSelectedChanged(holder, newState);
    }

    /** The top of a row, from the heights of the rows above it in their current order. */
    private float slotTop(int position) {
        float top = recycler.getPaddingTop();
        for (int i = 0; i < position; i++) top += height(recycler.holders.get(i));
        return top;
    }

    private static float height(RecyclerView.ViewHolder holder) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
        return holder.itemView.getHeight() + (params == null ? 0 : params.topMargin + params.bottomMargin);
    }

    private int rowAt(float y) {
        float top = recycler.getPaddingTop();
        for (int i = 0; i < recycler.holders.size(); i++) {
            top += height(recycler.holders.get(i));
            if (y < top) return i;
        }
        return recycler.holders.size() - 1;
    }

    boolean onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                touched = recycler.holders.isEmpty() ? null : recycler.holders.get(rowAt(downY));
                return false;
            case MotionEvent.ACTION_MOVE:
                return move(event.getX(), event.getY());
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return release();
            default:
                return state != ACTION_STATE_IDLE;
        }
    }

    private boolean move(float x, float y) {
        if (state == ACTION_STATE_IDLE) {
            float slop = ViewConfiguration.get(recycler.getContext()).getScaledTouchSlop();
            // Any direction starts a swipe here once swipeDirs is nonzero, and the direction is
            // checked only on release; the library starts no swipe towards a direction the
            // callback does not allow.
            if (touched == null || callback.swipeDirs == 0 || Math.abs(x - downX) <= slop
                    || Math.abs(x - downX) <= Math.abs(y - downY)) {
                return false;
            }
            select(touched, ACTION_STATE_SWIPE);
        }
        if (state == ACTION_STATE_SWIPE) {
            dX = x - downX;
        } else {
            int from = selected.getBindingAdapterPosition();
            int to = rowAt(y);
            if (from != RecyclerView.NO_POSITION && to != from) {
                // The swap happens as soon as the touch point is over another row, whereas the
                // library waits until the dragged row covers half of the target.
                callback.onMove(recycler, selected, recycler.holders.get(to));
            }
            dY = y - grab - slotTop(selected.getBindingAdapterPosition());
        }
        recycler.invalidate();
        return true;
    }

    private boolean release() {
        touched = null;
        if (state == ACTION_STATE_IDLE) return false;
        RecyclerView.ViewHolder holder = selected;
        int direction = dX > 0 ? RIGHT : LEFT;
        boolean swiped = state == ACTION_STATE_SWIPE && (callback.swipeDirs & direction) != 0
                && Math.abs(dX) >= holder.itemView.getWidth() * 0.5f;
        select(null, ACTION_STATE_IDLE);
        if (swiped) callback.onSwiped(holder, direction);
        callback.clearView(recycler, holder);
        return true;
    }

    void draw(Canvas canvas) {
        if (selected != null) callback.onChildDraw(canvas, recycler, selected, dX, dY, state, true);
    }

    public abstract static class Callback {
        int dragDirs;
        int swipeDirs;

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {}

        /**
         * Only translates the row; the library's default also raises the elevation of the active
         * row.
         */
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            viewHolder.itemView.setTranslationX(dX);
            viewHolder.itemView.setTranslationY(dY);
        }

        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            viewHolder.itemView.setTranslationX(0);
            viewHolder.itemView.setTranslationY(0);
        }
    }

    public abstract static class SimpleCallback extends Callback {
        public SimpleCallback(int dragDirs, int swipeDirs) {
            this.dragDirs = dragDirs;
            this.swipeDirs = swipeDirs;
        }
    }
}
