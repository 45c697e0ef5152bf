// Stand-in for androidx.recyclerview.widget.RecyclerView: a vertical list that creates and binds one holder
// per adapter item, reusing holders, and applies the adapter's notify* calls to its rows. It does not
// scroll or recycle off-screen rows. An attached ItemTouchHelper sees its touches first.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends LinearLayout, unlike the library's RecyclerView, which extends ViewGroup, so instanceof
 * checks and inherited methods differ.
 */
public class RecyclerView extends LinearLayout {
    public static final int NO_POSITION = -1;

    private Adapter<?> adapter;
    private LayoutManager layoutManager;
    final List<ViewHolder> holders = new ArrayList<>();
    ItemTouchHelper touchHelper;

    public RecyclerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /**
     * The layout manager is stored but never used; rows are stacked by LinearLayout.
     */
    public void setLayoutManager(LayoutManager layoutManager) { this.layoutManager = layoutManager; }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) this.adapter.recycler = null;
        this.adapter = adapter;
        removeAllViews();
        for (ViewHolder holder : holders) holder.owner = null;
        holders.clear();
        if (adapter != null) {
            adapter.recycler = this;
            dataSetChanged();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void bind(ViewHolder holder, int position) {
        ((Adapter) adapter).onBindViewHolder(holder, position);
    }

    private ViewHolder create(int position) {
        ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(position));
        holder.owner = this;
        holder.viewType = adapter.getItemViewType(position);
        return holder;
    }

    void dataSetChanged() {
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            if (i < holders.size() && holders.get(i).viewType != type) {
                removeView(holders.get(i).itemView);
                holders.remove(i).owner = null;
            }
            if (i >= holders.size() || holders.get(i).viewType != type) {
                ViewHolder holder = create(i);
                holders.add(i, holder);
                addView(holder.itemView, i);
            }
            bind(holders.get(i), i);
        }
        while (holders.size() > count) {
            ViewHolder gone = holders.remove(holders.size() - 1);
            gone.owner = null;
            removeView(gone.itemView);
        }
    }

    void itemChanged(int position) { bind(holders.get(position), position); }

    void itemMoved(int from, int to) {
        ViewHolder holder = holders.remove(from);
        holders.add(to, holder);
        removeView(holder.itemView);
        addView(holder.itemView, to);
    }

    void itemRemoved(int position) {
        ViewHolder holder = holders.remove(position);
        holder.owner = null;
        removeView(holder.itemView);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchHelper != null && touchHelper.onTouch(event)) return true;
        return super.dispatchTouchEvent(event);
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (touchHelper != null) touchHelper.draw(canvas);
    }

    public static class LayoutParams extends LinearLayout.LayoutParams {
        public LayoutParams(int width, int height) { super(width, height); }
    }

    public abstract static class LayoutManager {}

    public abstract static class ViewHolder {
        public final View itemView;
        RecyclerView owner;
        int viewType;

        public ViewHolder(View itemView) { this.itemView = itemView; }

        /** Where this holder's item now sits in the adapter, or NO_POSITION once it has been removed. */
        public final int getBindingAdapterPosition() {
            // Notify calls are applied at once, so the index is current immediately, whereas the
            // library returns NO_POSITION after notifyDataSetChanged until the next layout.
            return owner == null ? NO_POSITION : owner.holders.indexOf(this);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recycler;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) { return 0; }

        public final void notifyDataSetChanged() {
            if (recycler != null) recycler.dataSetChanged();
        }

        public final void notifyItemChanged(int position) {
            if (recycler != null) recycler.itemChanged(position);
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            if (recycler != null) recycler.itemMoved(fromPosition, toPosition);
        }

        public final void notifyItemRemoved(int position) {
            if (recycler != null) recycler.itemRemoved(position);
        }
    }
}
