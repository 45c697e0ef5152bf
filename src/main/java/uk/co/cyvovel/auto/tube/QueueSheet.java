/*
 * Full-screen dialog that shows the media controller's queue and lets the user reorder it by
 * dragging, remove items by swiping, play one by tapping, clear it, or save it as a playlist.
 * refresh copies the controller's items into a local QueueModel that backs the list adapter.
 * Gestures change that model first and then apply the same move or removal to the controller, so
 * the two orders stay equal. tick, called from outside, rebuilds the list when the controller's
 * ids differ from the model, but not during a drag or swipe; otherwise it redraws only the rows
 * whose now-playing state changed.
 */
package uk.co.cyvovel.auto.tube;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaController;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

final class QueueSheet extends Dialog {
    private final TubeActivity host;
    private final TubeUi ui;
    private final TextView count;
    private final QueueModel queue = new QueueModel();
    private final Adapter adapter = new Adapter();
    private ItemTouchHelper touchHelper;
    /**
     * Index of the item last drawn as now playing, or -1 for none; tick compares it with the
     * controller to redraw just the old and new rows.
     */
    private int shownIndex = -1;
    /**
     * True while a drag or swipe is active; tick then skips rebuilding so the positions the
     * gesture relies on stay valid.
     */
    private boolean gesturing;

    QueueSheet(TubeActivity activity) {
        super(activity, android.R.style.Theme_Material_NoActionBar);
        host = activity;
        ui = new TubeUi(activity);
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFF101213));
        LinearLayout root = ui.column();
        root.setBackgroundColor(0xFF101213);
        root.setPadding(ui.dp(18), ui.dp(12), ui.dp(18), ui.dp(12));
        // On API 30 and later the padding becomes the base padding plus the system bar insets,
        // which keeps content clear of the bars; earlier versions keep the fixed padding.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(ui.dp(18) + bars.left, ui.dp(12) + bars.top,
                        ui.dp(18) + bars.right, ui.dp(12) + bars.bottom);
            }
            return insets;
        });

        LinearLayout header = ui.row();
        ui.round(header, "⌄", 44, this::dismiss, false, "Close queue");
        TextView title = ui.text("PLAY QUEUE", 12, 0xFFF2C66D);
        title.setLetterSpacing(0.18f);
        title.setTypeface(TubeUi.MEDIUM);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Stops the controller before removing its items, tells the activity to forget the queue,
        // then rebuilds the list from the now empty controller.
        ui.pill(header, "Clear", () -> {
            MediaController controller = activity.player;
            if (controller != null) {
                controller.stop();
                controller.clearMediaItems();
            }
            activity.forgetQueue();
            refresh();
        }, false);
        root.addView(header);

        count = ui.text("Drag ≡ to reorder · swipe to remove · tap to play", 12, 0xFFB1B8BA);
        root.addView(count);

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        list.setVerticalScrollBarEnabled(false);
        // Zero height with weight 1 makes the list take all the space between header and footer.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));

        // Up and down drags reorder; a swipe left or right removes.
        touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override public boolean onMove(RecyclerView recycler, RecyclerView.ViewHolder from,
                                            RecyclerView.ViewHolder to) {
                MediaController controller = activity.player;
                int source = from.getBindingAdapterPosition();
                int target = to.getBindingAdapterPosition();
                // Returns false when there is no controller or the model rejects the move (out of
                // range or equal positions), so nothing is animated. The model changes before the
                // adapter is notified because onBindViewHolder reads from it.
                if (controller == null || !queue.move(source, target)) return false;
                adapter.notifyItemMoved(source, target);
                // onMove can run several times during one drag, and each call is sent to the
                // controller at once, so the player's order follows the list step by step.
                controller.moveMediaItem(source, target);
                return true;
            }
            @Override public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                MediaController controller = activity.player;
                int position = holder.getBindingAdapterPosition();
                // If the item cannot be removed, the row is rebound so it returns instead of
                // staying swiped away; a position of -1 means the holder is unbound and is
                // skipped.
                if (controller == null || !queue.remove(position)) {
                    if (position >= 0) adapter.notifyItemChanged(position);
                    return;
                }
                adapter.notifyItemRemoved(position);
                controller.removeMediaItem(position);
                // Only the count text is updated here; notifyItemRemoved shifts the other rows
                // without rebinding them.
                count();
            }
            @Override public void onSelectedChanged(RecyclerView.ViewHolder holder, int state) {
                super.onSelectedChanged(holder, state);
                gesturing = state != ItemTouchHelper.ACTION_STATE_IDLE;
            }
            @Override public void onChildDraw(Canvas c, RecyclerView recycler, RecyclerView.ViewHolder holder,
                                              float dX, float dY, int state, boolean active) {
                // A swiped row fades with distance down to 0.15 alpha: in a 540 px wide row, a 270
                // px swipe gives 0.5, and a 500 px swipe gives 0.07, raised to 0.15.
                holder.itemView.setAlpha(state == ItemTouchHelper.ACTION_STATE_SWIPE
                        ? Math.max(0.15f, 1f - Math.abs(dX) / holder.itemView.getWidth()) : 1f);
                super.onChildDraw(c, recycler, holder, dX, dY, state, active);
            }
            @Override public void clearView(RecyclerView recycler, RecyclerView.ViewHolder holder) {
                super.clearView(recycler, holder);
                gesturing = false;
                // Resets the alpha because recycled row views would otherwise keep the faded
                // value.
                holder.itemView.setAlpha(1f);
            }
        });
        touchHelper.attachToRecyclerView(list);

        LinearLayout footer = ui.row();
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, ui.dp(6), 0, 0);
        ui.pill(footer, "Save queue as playlist", this::saveAsPlaylist, true);
        root.addView(footer);
        setContentView(root);
        // Clearing both light-bar flags gives light bar icons over the dark background.
        if (Build.VERSION.SDK_INT >= 30 && getWindow().getInsetsController() != null)
            getWindow().getInsetsController().setSystemBarsAppearance(
                    0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    @Override
    public void show() {
        super.show();
        // The list is rebuilt every time the sheet opens, not only once at construction.
        refresh();
    }

    void refresh() {
        queue.replaceAll(snapshot());
        // The whole list is rebound because the new snapshot may differ at any position.
        adapter.notifyDataSetChanged();
        MediaController controller = host.player;
        // Setting shownIndex here keeps tick from redrawing rows that were just bound with the
        // current highlight.
        shownIndex = controller == null ? -1 : controller.getCurrentMediaItemIndex();
        count();
    }

    private List<QueueModel.Entry> snapshot() {
        List<QueueModel.Entry> result = new ArrayList<>();
        MediaController controller = host.player;
        if (controller == null) return result;
        for (int i = 0; i < controller.getMediaItemCount(); i++) {
            MediaItem item = controller.getMediaItemAt(i);
            // A missing title or artist becomes an empty string.
            result.add(new QueueModel.Entry(item.mediaId,
                    item.mediaMetadata.title == null ? "" : String.valueOf(item.mediaMetadata.title),
                    item.mediaMetadata.artist == null ? "" : String.valueOf(item.mediaMetadata.artist)));
        }
        return result;
    }

    /**
     * Collects only media ids, in controller order, for the comparison in tick; the list is empty
     * when there is no controller.
     */
    private List<String> playerIds() {
        List<String> ids = new ArrayList<>();
        MediaController controller = host.player;
        if (controller != null)
            for (int i = 0; i < controller.getMediaItemCount(); i++)
                ids.add(controller.getMediaItemAt(i).mediaId);
        return ids;
    }

    void tick() {
        MediaController controller = host.player;
        if (controller == null || !isShowing()) return;
        // Any change in the items or their order rebuilds the whole list and returns, because
        // refresh also sets the highlight.
        if (!gesturing && !queue.matches(playerIds())) {
            refresh();
            return;
        }
        int current = controller.getCurrentMediaItemIndex();
        if (current != shownIndex) {
            int previous = shownIndex;
            shownIndex = current;
            // Each index is checked against the adapter size, because either one may be -1 or lie
            // past the end of the model.
            if (previous >= 0 && previous < adapter.getItemCount()) adapter.notifyItemChanged(previous);
            if (current >= 0 && current < adapter.getItemCount()) adapter.notifyItemChanged(current);
        }
    }

    private void count() {
        int size = queue.size();
        // One track gives "1 track" and three give "3 tracks"; an empty queue shows a hint
        // instead.
        count.setText(size == 0
                ? "Queue is empty. Tap a track, or use ⋯ › Add audio to queue."
                : size + (size == 1 ? " track" : " tracks") + "  ·  drag ≡ to reorder · swipe to remove · tap to play");
    }

    /**
     * Keeps the three text views that binding changes for each row.
     */
    private static final class Holder extends RecyclerView.ViewHolder {
        final TextView handle, title, subtitle;
        Holder(View view, TextView handle, TextView title, TextView subtitle) {
            super(view);
            this.handle = handle;
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    private final class Adapter extends RecyclerView.Adapter<Holder> {
        @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
            LinearLayout row = ui.row();
            row.setPadding(ui.dp(10), ui.dp(8), ui.dp(10), ui.dp(8));
            row.setBackground(ui.ripple(ui.shape(0xFF1C2022, 14, 0x1FFFFFFF),
                    ui.shape(0xFF1C2022, 14, 0), false));
            row.setClickable(true);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, -2);
            params.setMargins(0, ui.dp(3), 0, ui.dp(3));
            row.setLayoutParams(params);
            TextView handle = ui.text("≡", 22, 0xFF7E868A);
            handle.setContentDescription("Drag to reorder");
            handle.setGravity(Gravity.CENTER);
            handle.setPadding(0, 0, ui.dp(6), 0);
            row.addView(handle, new LinearLayout.LayoutParams(ui.dp(ui.hit), ui.dp(ui.hit)));
            LinearLayout copy = ui.column();
            TextView title = ui.text("", 15, 0xFFF5F2E9);
            title.setTypeface(TubeUi.MEDIUM);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setPadding(0, 0, 0, 0);
            copy.addView(title);
            TextView subtitle = ui.text("", 12, 0xFFB1B8BA);
            subtitle.setSingleLine(true);
            subtitle.setPadding(0, 0, 0, 0);
            copy.addView(subtitle);
            row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1f));
            return new Holder(row, handle, title, subtitle);
        }

        @Override public void onBindViewHolder(Holder holder, int position) {
            QueueModel.Entry entry = queue.get(position);
            if (entry == null) return;
            MediaController controller = host.player;
            // The highlight depends on the controller's current index at bind time, not on
            // shownIndex.
            boolean current = controller != null && position == controller.getCurrentMediaItemIndex();
            holder.title.setText(entry.title);
            holder.title.setTextColor(current ? 0xFFF2C66D : 0xFFF5F2E9);
            holder.subtitle.setText((current ? "Now playing  ·  " : "") + entry.artist);
            holder.subtitle.setTextColor(current ? 0xFFF2C66D : 0xFFB1B8BA);
            holder.handle.setTextColor(current ? 0xFFF2C66D : 0xFF7E868A);
            // The position is read when the row is tapped, because drags and removals move rows
            // without rebinding them. It is checked against the controller's count because the
            // model may lag behind the controller.
            holder.itemView.setOnClickListener(view -> {
                ui.tap(view);
                MediaController selected = host.player;
                int index = holder.getBindingAdapterPosition();
                if (selected != null && index >= 0 && index < selected.getMediaItemCount()) {
                    selected.seekTo(index, 0);
                    selected.play();
                }
            });
            // Touching the handle starts a drag at once, without a long press; returning false
            // lets the touch event continue to the row.
            holder.handle.setOnTouchListener((view, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                    touchHelper.startDrag(holder);
                return false;
            });
        }

        @Override public int getItemCount() { return queue.size(); }
    }

    private void saveAsPlaylist() {
        MediaController controller = host.player;
        // With no controller or an empty queue, the count line shows a message and no dialog
        // opens.
        if (controller == null || controller.getMediaItemCount() == 0) {
            count.setText("Nothing to save yet.");
            return;
        }
        EditText field = new EditText(host);
        field.setSingleLine(true);
        field.setHint("Playlist name");
        new AlertDialog.Builder(host)
                .setTitle("Save queue as playlist")
                .setView(field)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (dialog, which) -> {
                    String name = field.getText().toString().trim();
                    // A blank name does nothing and the dialog just closes; names longer than 80
                    // characters are cut to 80.
                    if (name.isEmpty()) return;
                    if (name.length() > 80) name = name.substring(0, 80);
                    TubeStore store = new TubeStore(host);
                    int saved = 0;
                    // Reads the controller when Save is pressed, not when the dialog opened. Each
                    // item found in the store gets the playlist name and is saved; items the store
                    // does not find are skipped and not counted, so saved can be lower than the
                    // queue size.
                    for (int i = 0; i < controller.getMediaItemCount(); i++) {
                        TubeTrack track = store.find(controller.getMediaItemAt(i).mediaId);
                        if (track != null) {
                            track.playlist = name;
                            store.save(track);
                            saved++;
                        }
                    }
                    // The text always says "tracks", even when only one was saved.
                    count.setText(saved + " tracks saved to “" + name + "”");
                    host.render();
                })
                .show();
    }
}
