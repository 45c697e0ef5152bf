/*
 * Full-screen dialog that shows the host activity's current track, progress and controls. The
 * constructor builds the whole view tree once, choosing a side-by-side layout in landscape and a
 * stacked one in portrait from the configuration at that moment. Buttons call straight back into
 * the host. update reads state from a MediaController, does nothing while the sheet is hidden,
 * rebuilds artwork and title only when the media id changes and refreshes everything else on each
 * call. Flings on the background, content or artwork change track or close the sheet.
 */
package uk.co.cyvovel.auto.tube;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;

final class NowPlayingSheet extends Dialog {
    private final TubeActivity host;
    private final TubeUi ui;
    private final TextView art, title, sub, elapsed, remaining, shuffle, play, repeat,
            speed, sleep, heart;
    private final ImageView thumb;
    private final SeekBar seek;
    private final TextView[] transport;
    /**
     * Track from the last update call; the heart button does nothing until update has supplied a
     * non-null track.
     */
    private TubeTrack track;
    /**
     * Media id whose title and artwork are on screen. Starting empty means a first update with no
     * media item matches it and leaves the constructor's placeholder text in place.
     */
    private String shownId = "";

    NowPlayingSheet(TubeActivity host) {
        super(host, android.R.style.Theme_Material_NoActionBar);
        this.host = host;
        ui = new TubeUi(host);
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFF101213));
        LinearLayout root = ui.column();
        root.setBackgroundColor(0xFF101213);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(ui.dp(22), ui.dp(12), ui.dp(22), ui.dp(16));
        // Padding is rebuilt from the base values plus the bar sizes, not added to the current
        // padding, so repeated inset dispatches do not accumulate. Before API 30 the base padding
        // set above stays.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // Pad the controls clear of the system bars.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(
                        ui.dp(22) + bars.left,
                        ui.dp(12) + bars.top,
                        ui.dp(22) + bars.right,
                        ui.dp(16) + bars.bottom);
            }
            return insets;
        });

        LinearLayout head = ui.row();
        ui.round(head, "\u2304", 44, this::dismiss, false, "Close now playing");
        TextView kicker = ui.text("NOW PLAYING", 12, 0xFFF2C66D);
        kicker.setLetterSpacing(.18f);
        kicker.setTypeface(TubeUi.MEDIUM);
        kicker.setGravity(Gravity.CENTER);
        head.addView(kicker, new LinearLayout.LayoutParams(0, -2, 1));
        ui.pill(head, "Queue", host::openQueue, false);
        root.addView(head, new LinearLayout.LayoutParams(-1, -2));

        DisplayMetrics metrics = host.getResources().getDisplayMetrics();
        boolean wide = host.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Landscape takes the smaller of half the width minus 52dp and the height minus 132dp,
        // clamped to 112–260dp; portrait takes the smaller of width minus 88dp and height minus
        // 340dp, clamped to 112–300dp. For example, if portrait leaves 272dp across and 440dp
        // down, the art is 272dp square.
        int artSize = wide
                ? clamp(Math.min(metrics.widthPixels / 2 - ui.dp(52), metrics.heightPixels - ui.dp(132)), ui.dp(112), ui.dp(260))
                : clamp(Math.min(metrics.widthPixels - ui.dp(88), metrics.heightPixels - ui.dp(340)), ui.dp(112), ui.dp(300));

        // Landscape puts the artwork beside the details; portrait stacks them.
        ScrollView body = new ScrollView(host);
        body.setVerticalScrollBarEnabled(false);
        body.setFillViewport(true);
        // In landscape content is a row holding the art and a separate details column; in portrait
        // details is content itself, so text and controls stack under the art.
        LinearLayout content = wide ? ui.row() : ui.column();
        content.setGravity(wide ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL);
        body.addView(content);
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout details = wide ? ui.column() : content;

        // The text tile and the thumbnail fill the same frame at the same size; the thumbnail
        // stays hidden over the tile until update finds usable artwork.
        art = ui.tile("\u266A", 300, TubeUi.TILES[0]);
        FrameLayout artFrame = new FrameLayout(host);
        artFrame.addView(art, new FrameLayout.LayoutParams(artSize, artSize));
        thumb = ui.thumb(28);
        thumb.setVisibility(View.GONE);
        artFrame.addView(thumb, new FrameLayout.LayoutParams(artSize, artSize));
        LinearLayout.LayoutParams artParams = new LinearLayout.LayoutParams(artSize, artSize);
        if (wide) artParams.setMargins(0, ui.dp(6), ui.dp(18), ui.dp(6));
        else artParams.setMargins(0, ui.dp(22), 0, ui.dp(22));
        content.addView(artFrame, artParams);

        title = ui.text("Nothing playing", 22, 0xFFF5F2E9);
        title.setTypeface(TubeUi.MEDIUM);
        title.setSingleLine(true);
        // A marquee only scrolls while its view is selected, hence setSelected(true); a repeat
        // limit of -1 scrolls indefinitely.
        title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        title.setMarqueeRepeatLimit(-1);
        title.setSelected(true);
        title.setGravity(Gravity.CENTER);
        details.addView(title, new LinearLayout.LayoutParams(-1, -2));
        sub = ui.text("Pick a track to start", 14, 0xFFB1B8BA);
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        sub.setGravity(Gravity.CENTER);
        details.addView(sub, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout time = ui.row();
        time.setPadding(0, ui.dp(wide ? 6 : 8), 0, 0);
        elapsed = ui.text("0:00", 12, 0xFFB1B8BA);
        elapsed.setMinWidth(ui.dp(40));
        time.addView(elapsed);
        seek = new SeekBar(host);
        // Progress runs 0–1000 as thousandths of the duration, the same scale used by the listener
        // below and by update.
        seek.setMax(1000);
        seek.setContentDescription("Playback position");
        seek.setSplitTrack(false);
        time.addView(seek, new LinearLayout.LayoutParams(0, ui.dp(ui.tv ? 22 : 48), 1));
        remaining = ui.text("-0:00", 12, 0xFFB1B8BA);
        remaining.setMinWidth(ui.dp(44));
        remaining.setGravity(Gravity.END);
        time.addView(remaining);
        details.addView(time, new LinearLayout.LayoutParams(-1, -2));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                // Updates replace progress; only a touch command seeks the player.
                MediaController player = host.player;
                // Progress set by update arrives with user false, so refreshes never feed back
                // into a seek. Multiplying before dividing keeps precision: progress 250 on a
                // 240_000 ms track seeks to 60_000 ms.
                if (user && player != null && player.getDuration() > 0)
                    player.seekTo(player.getDuration() * progress / 1000);
            }
            @Override
            public void onStartTrackingTouch(SeekBar bar) {}
            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        });

        LinearLayout controls = ui.row();
        controls.setGravity(Gravity.CENTER);
        controls.setPadding(0, ui.dp(wide ? 2 : 10), 0, 0);
        shuffle = ui.pill(controls, "Shuffle", host::toggleShuffle, false);
        shuffle.setTextSize(12);
        TextView previous = ui.round(controls, "\u23EE\uFE0E", 52, host::previous, false, "Previous track");
        play = ui.round(controls, "\u25B6\uFE0E", 76, host::playTapped, true, "Play");
        TextView next = ui.round(controls, "\u23ED\uFE0E", 52, host::next, false, "Next track");
        repeat = ui.pill(controls, "Repeat", host::cycleRepeat, false);
        repeat.setTextSize(12);
        // Only previous and next are dimmed and disabled when nothing is loaded; play stays
        // active.
        transport = new TextView[]{previous, next};
        details.addView(controls, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout tuning = ui.row();
        tuning.setGravity(Gravity.CENTER);
        tuning.setPadding(0, ui.dp(wide ? 2 : 12), 0, 0);
        speed = ui.pill(tuning, "1.0\u00D7", host::speedDialog, false);
        speed.setContentDescription("Playback speed");
        sleep = ui.pill(tuning, "Sleep", host::sleepDialog, false);
        sleep.setContentDescription("Sleep timer");
        ui.pill(tuning, "Equaliser", host::equaliser, false);
        heart = ui.round(tuning, "\u2661\uFE0E", 44, () -> {
            if (track != null) host.toggleFavourite(track);
        }, false, "Favourite");
        details.addView(tuning, new LinearLayout.LayoutParams(-1, -2));
        // Added after the art, the details column sits to its right and takes the remaining width.
        if (wide) content.addView(details, new LinearLayout.LayoutParams(0, -2, 1));

        GestureDetector gesture = new GestureDetector(host,
                new GestureDetector.SimpleOnGestureListener() {
            // Claiming the down event keeps the detector receiving the rest of the gesture;
            // without it onFling would not fire.
            @Override public boolean onDown(MotionEvent event) { return true; }

            @Override
            public boolean onFling(MotionEvent first, MotionEvent last, float vx, float vy) {
                // Horizontal flings change track; a downward fling closes the sheet.
                if (first == null || last == null) return false;
                float deltaX = last.getX() - first.getX();
                float deltaY = last.getY() - first.getY();
                int cutoff = ui.dp(80);
                // A track change needs mostly horizontal travel over 80dp and speed above 500
                // px/s. Leftward (negative deltaX) goes to the next track, rightward to the
                // previous. Example: deltaX -300, deltaY 40 gives next.
                if (Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) > cutoff
                        && Math.abs(vx) > 500) {
                    ui.tap(root);
                    if (deltaX < 0) host.next();
                    else host.previous();
                    return true;
                }
                // Only downward travel closes the sheet; upward flings fall through to false.
                if (deltaY > cutoff && Math.abs(vy) > 500) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        // One detector serves the background, content, art and thumbnail, so a swipe starting on
        // any of them is recognised.
        root.setOnTouchListener((view, event) -> gesture.onTouchEvent(event));
        content.setOnTouchListener((view, event) -> gesture.onTouchEvent(event));
        art.setOnTouchListener((view, event) -> gesture.onTouchEvent(event));
        thumb.setOnTouchListener((view, event) -> gesture.onTouchEvent(event));
        setContentView(root);
        // Clearing both light-bar flags gives light bar icons over the dark background.
        if (Build.VERSION.SDK_INT >= 30 && getWindow().getInsetsController() != null)
            getWindow().getInsetsController().setSystemBarsAppearance(
                    0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    private static int clamp(int value, int lower, int upper) {
        return Math.max(lower, Math.min(upper, value));
    }

    /**
     * player must be non-null: it is dereferenced on every visible call.
     */
    void update(MediaController player, TubeTrack current, String speedLabel, String sleepLabel) {
        if (!isShowing()) return;
        track = current;
        MediaItem item = player.getCurrentMediaItem();
        String id = item != null ? String.valueOf(item.mediaId) : "";
        // Per-item work, including the artwork load, runs only when the id changes, not on every
        // progress refresh.
        if (!id.equals(shownId)) {
            shownId = id;
            String name = item != null ? String.valueOf(item.mediaMetadata.title) : "Nothing playing";
            art.setBackground(ui.gradient(item != null ? TubeUi.tileFor(name) : TubeUi.TILES[0], 28));
            art.setText(item != null ? "\u25B6\uFE0E" : "\u266A");
            art.setTextColor(item != null ? 0xFFF2C66D : 0xFFF5F2E9);
            title.setText(item != null ? item.mediaMetadata.title : "Nothing playing");
            String artUri = item != null && item.mediaMetadata.artworkUri != null
                    ? String.valueOf(item.mediaMetadata.artworkUri) : "";
            boolean hasArtwork = ArtSource.usable(artUri);
            if (hasArtwork) Thumbs.into(thumb, artUri, 0);
            thumb.setVisibility(hasArtwork ? View.VISIBLE : View.GONE);
        }
        // No item gives the start prompt. While playing, a track with a local uri shows "Saved
        // offline", otherwise the artist or "Streaming" when there is none. When not playing,
        // buffering shows "Loading…" and anything else "Paused".
        sub.setText(item == null ? "Pick a track to start"
                : player.isPlaying() ? current != null && !current.localUri.isEmpty() ? "Saved offline"
                        : item.mediaMetadata.artist == null ? "Streaming"
                                : String.valueOf(item.mediaMetadata.artist)
                : player.getPlaybackState() == Player.STATE_BUFFERING ? "Loading\u2026" : "Paused");
        boolean playing = player.isPlaying();
        play.setText(playing ? "\u275A\u275A" : "\u25B6\uFE0E");
        play.setContentDescription(playing ? "Pause" : "Play");
        for (TextView button : transport) {
            button.setAlpha(item != null ? 1f : .4f);
            button.setEnabled(item != null);
        }

        long total = player.getDuration();
        long position = player.getCurrentPosition();
        seek.setEnabled(total > 0);
        if (total > 0) {
            // Capped at 1000 in case position passes duration. Buffered percentage is scaled by 10
            // to the same range, so 35% becomes 350.
            seek.setProgress((int) Math.min(1000, position * 1000 / total));
            seek.setSecondaryProgress(player.getBufferedPercentage() * 10);
        } else seek.setProgress(0);
        elapsed.setText(TubeUi.clock(position));
        // Remaining time is floored at zero; an unknown duration shows a placeholder instead.
        remaining.setText(total > 0 ? "-" + TubeUi.clock(Math.max(0, total - position)) : "--:--");

        boolean shuffled = player.getShuffleModeEnabled();
        shuffle.setText("Shuffle");
        ui.style(shuffle, shuffled);
        int repeatMode = player.getRepeatMode();
        repeat.setText(repeatMode == Player.REPEAT_MODE_ONE ? "Repeat 1" : "Repeat");
        ui.style(repeat, repeatMode != Player.REPEAT_MODE_OFF);

        speed.setText(speedLabel);
        // A pill is highlighted whenever its label differs from the default text, so the off
        // states must be passed exactly as "1.0×" and "Sleep".
        ui.style(speed, !speedLabel.equals("1.0\u00D7"));
        sleep.setText(sleepLabel);
        ui.style(sleep, !sleepLabel.equals("Sleep"));
        boolean favourite = current != null && current.favourite;
        heart.setText(favourite ? "\u2665\uFE0E" : "\u2661\uFE0E");
        heart.setTextColor(favourite ? 0xFFF2C66D : 0xFFF5F2E9);
        heart.setContentDescription(favourite ? "Remove favourite" : "Add favourite");
    }

}
