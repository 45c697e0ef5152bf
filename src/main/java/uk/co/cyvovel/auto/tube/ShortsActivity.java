/*
 * Plays a vertical, full-screen feed of short videos one at a time. The user moves between them by
 * vertical swipe, D-pad or media keys, and more items are added page by page from a trending or
 * channel source. createIntent stores the caller's full list in a static handoff and also
 * serializes a window of it as JSON; onCreate reads either one into a ShortsFeedModel, which owns
 * the current index and paging state. Each move calls playActiveShort, which plays a local or
 * direct URI, reuses a prefetched stream choice, or resolves one on a background thread. A
 * generation counter drops results that arrive after the user has moved on. On exit, the feed
 * state returns to the caller through a listener and the result intent.
 */
package uk.co.cyvovel.auto.tube;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.schabi.newpipe.extractor.Page;

import uk.co.cyvovel.auto.R;
import uk.co.cyvovel.auto.media.PlaybackRetry;
import uk.co.cyvovel.auto.media.PlayerTuning;

public final class ShortsActivity extends Activity {
    public static final String EXTRA_TRACKS_JSON = "shorts_tracks_json";
    public static final String EXTRA_START_INDEX = "shorts_start_index";
    public static final String EXTRA_FINAL_INDEX = "shorts_final_index";
    public static final String EXTRA_SOURCE_KIND = "shorts_source_kind";
    public static final String EXTRA_CHANNEL_URL = "shorts_channel_url";
    public static final String EXTRA_TRENDING_PAGE = "shorts_trending_page";
    public static final String EXTRA_HAS_MORE = "shorts_has_more";
    public static final String SOURCE_TRENDING = "trending";
    public static final String SOURCE_CHANNEL = "channel";

    private static final int BG = 0xff000000;
    private static final int INK = 0xfff2f2f0;
    private static final int MUTED = 0xffd2d5dc;
    private static final int SCRIM_PILL = 0x99000000;
    private static final int GOLD = 0xfff2c66d;
    private static final int GOLD_INK = 0xff1a1500;

    /**
     * Caps how many tracks createIntent writes into the intent as JSON, which keeps the extra
     * small. The full list only travels through the static handoff.
     */
    private static final int MAX_SERIALIZED_TRACKS = 60;

    /**
     * Called once when the user leaves, with the feed as it grew here, the channel continuation,
     * the trending page and the current index. The caller can then continue from where this screen
     * stopped.
     */
    public interface BackSyncListener {
        void onShortsFeedUpdated(List<TubeTrack> items, Page channelNextPage, int trendingPage, boolean hasMorePages, int currentIndex);
    }

    /**
     * Carries what an Intent cannot hold (the full track list, Page objects and a live listener)
     * from createIntent to onCreate in the same process. It is read and cleared by
     * initFeedFromIntent.
     */
    private static final class Handoff {
        final List<TubeTrack> items;
        final int startIndex;
        final String sourceKind;
        final String channelUrl;
        final Page channelNextPage;
        final int trendingPage;
        final boolean hasMorePages;
        final BackSyncListener listener;

        Handoff(List<TubeTrack> items, int startIndex, String sourceKind, String channelUrl,
                Page channelNextPage, int trendingPage, boolean hasMorePages, BackSyncListener listener) {
            // Copies the list, so edits the caller makes to its own list after launching do not
            // change the feed shown here.
            this.items = new ArrayList<>(items);
            this.startIndex = startIndex;
            this.sourceKind = sourceKind == null ? SOURCE_TRENDING : sourceKind;
            this.channelUrl = channelUrl == null ? "" : channelUrl;
            this.channelNextPage = channelNextPage;
            this.trendingPage = Math.max(1, trendingPage);
            this.hasMorePages = hasMorePages;
            this.listener = listener;
        }
    }

    /**
     * Written by createIntent on the caller's thread and read in onCreate on the main thread,
     * hence volatile. After a process restart this static is null again, so the JSON extras are
     * the only source.
     */
    private static volatile Handoff lastHandoff;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Resolves the stream for the Short on screen. It is single-threaded, so resolutions run in
     * the order the user swiped, and it is a daemon, so it never holds the process open.
     */
    private final ExecutorService playExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "shorts-play-loader");
        t.setDaemon(true);
        return t;
    });
    /**
     * Shared by next-item prefetching and page loading. A page load therefore waits behind any
     * prefetch already queued, and the two never run at the same time.
     */
    private final ExecutorService prefetchExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "shorts-ahead-prefetch");
        t.setDaemon(true);
        return t;
    });

    private ShortsFeedModel<TubeTrack> feed;
    private String sourceKind = SOURCE_TRENDING;
    private String channelUrl = "";
    private Page channelNextPage;
    /** Where the feed shown here starts in the caller's whole feed; saved indexes are whole-feed. */
    private int feedOffset;
    private TubePrefs prefs;
    private TubeStore store;
    private Sources sources;
    private ExoPlayer player;
    /**
     * Incremented each time playActiveShort starts a new item. Background results carry the value
     * they started with and are ignored once it no longer matches, so a slow resolve cannot
     * replace a newer Short.
     */
    private int loadGeneration;
    /**
     * Allows exactly one automatic retry per Short after a retryable player error. It is cleared
     * whenever the user moves to another item.
     */
    private boolean retriedCurrent;
    private boolean activityStarted;
    /**
     * True after the user paused by tap or media key. It keeps a newly prepared item from starting
     * on its own, and a swipe to another Short clears it.
     */
    private boolean userPaused;
    private float touchStartX;
    private float touchStartY;
    /**
     * Set when onFling already acted on this gesture, so the ACTION_UP fallback in the touch
     * listener does not move a second time.
     */
    private boolean flingHandledInGesture;
    /**
     * Set when the user swiped past the last loaded item while another page was being fetched. The
     * page callback then advances automatically once items arrive.
     */
    private boolean advanceWhenPageArrives;
    private BackSyncListener backListener;

    /**
     * Maps trackKey to a resolved stream choice. It is filled from both executor threads and read
     * on the main thread, hence concurrent. Entries stay after use, so swiping back to a Short
     * reuses its choice.
     */
    private final Map<String, VideoResolution.Choice> prefetchedChoices = new ConcurrentHashMap<>();

    private PlayerView playerView;
    private TextView channelLabel;
    private TextView titleLabel;
    private TextView positionBadge;
    private TextView tapStateBadge;
    private TextView likeIcon;
    private TextView likeLabel;
    private TextView saveIcon;
    private TextView saveLabel;
    private View shareSlot;

    public static Intent createIntent(Context context,
                                      List<TubeTrack> items,
                                      int startIndex,
                                      String sourceKind,
                                      String channelUrl,
                                      Page channelNextPage,
                                      int trendingPage,
                                      boolean hasMorePages,
                                      BackSyncListener listener) {
        List<TubeTrack> safeItems = items == null ? Collections.emptyList() : items;
        int safeTrendingPage = Math.max(1, trendingPage);
        // The handoff always holds the whole list. The JSON below is only a fallback for when the
        // handoff is gone.
        lastHandoff = new Handoff(safeItems, startIndex, sourceKind, channelUrl,
                channelNextPage, safeTrendingPage, hasMorePages, listener);

        Intent intent = new Intent(context, ShortsActivity.class);
        intent.putExtra(EXTRA_START_INDEX, startIndex);
        intent.putExtra(EXTRA_SOURCE_KIND, sourceKind == null ? SOURCE_TRENDING : sourceKind);
        intent.putExtra(EXTRA_CHANNEL_URL, channelUrl == null ? "" : channelUrl);
        intent.putExtra(EXTRA_TRENDING_PAGE, safeTrendingPage);
        intent.putExtra(EXTRA_HAS_MORE, hasMorePages);

        JSONArray json = new JSONArray();
        int maxTracks = Math.min(safeItems.size(), MAX_SERIALIZED_TRACKS);
        // Picks which slice of the feed goes into the intent. The slice starts at 0 while
        // startIndex is inside the first maxTracks items; otherwise it starts half a window before
        // startIndex. For example, with 100 items and startIndex 75, maxTracks is 60, windowStart
        // is 45, serializedStart is 30, and items 45 to 99 are serialized.
        int windowStart = startIndex >= maxTracks ? Math.max(0, startIndex - maxTracks / 2) : 0;
        // Position of startIndex inside the serialized slice, which is what initFeedFromIntent
        // uses as the start when the slice does not begin at 0.
        int serializedStart = Math.max(0, startIndex - windowStart);
        int windowEnd = Math.min(safeItems.size(), windowStart + maxTracks);
        for (int i = windowStart; i < windowEnd; i++) {
            TubeTrack track = safeItems.get(i);
            if (track == null) {
                continue;
            }
            // Non-video tracks are stored in their video form, matching the conversion
            // initFeedFromIntent applies, so both launch routes build the same feed.
            json.put((track.video ? track : track.asVideo(true)).json());
        }
        intent.putExtra(EXTRA_TRACKS_JSON, json.toString());
        // The extra is written only when the slice is shifted. Its presence tells the reader to
        // compute feedOffset; when it is absent, the offset stays 0.
        if (windowStart > 0) {
            intent.putExtra("shorts_serialized_start", serializedStart);
        }
        return intent;
    }

    /**
     * The identity used both as the feed's key function and as the prefetchedChoices key. It
     * prefers the page URL, then the id, and returns an empty string for a null track or when both
     * are missing.
     */
    private static String trackKey(TubeTrack track) {
        if (track == null) {
            return "";
        }
        if (track.page != null && !track.page.isEmpty()) {
            return track.page;
        }
        return track.id == null ? "" : track.id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setBackgroundDrawable(new ColorDrawable(BG));

        prefs = new TubePrefs(this);
        store = new TubeStore(this);
        sources = new Sources(this);

        // Nothing to play means the activity closes before a player or views are created, so later
        // code can assume feed is non-empty.
        if (!initFeedFromIntent(savedInstanceState)) {
            finish();
            return;
        }

        // The boolean on setAudioAttributes has ExoPlayer manage audio focus.
        // setHandleAudioBecomingNoisy pauses playback when headphones are unplugged.
        player = new ExoPlayer.Builder(this)
                .setLoadControl(PlayerTuning.loadControl())
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(), true)
                .setHandleAudioBecomingNoisy(true)
                .build();
        // Each Short loops until the user swipes. Moving on is driven only by gestures and keys,
        // never by the end of playback.
        player.setRepeatMode(Player.REPEAT_MODE_ONE);

        // Children are stacked in add order, so the full-screen touch surface covers the video
        // while the badge, top bar, text and action column added after it stay above it and
        // receive their own clicks.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BG);

        playerView = new PlayerView(this);
        playerView.setPlayer(player);
        playerView.setUseController(false);
        playerView.setKeepScreenOn(true);
        playerView.setBackgroundColor(BG);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        root.addView(playerView, new FrameLayout.LayoutParams(-1, -1));

        // The dark gradient over the bottom 240dp keeps the white channel and title text readable
        // over bright video.
        View scrim = new View(this);
        scrim.setBackground(new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000, 0x66000000, 0xcc000000}));
        root.addView(scrim, new FrameLayout.LayoutParams(-1, dp(240), Gravity.BOTTOM));

        // A plain view over the player catches taps and swipes, because the PlayerView's own
        // controller is disabled.
        View touchSurface = new View(this);
        touchSurface.setClickable(true);
        setupGestureSurface(touchSurface);
        root.addView(touchSurface, new FrameLayout.LayoutParams(-1, -1));

        // Brief, centred play/pause indicator so the tap is acknowledged.
        tapStateBadge = new TextView(this);
        tapStateBadge.setTextColor(INK);
        tapStateBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f);
        tapStateBadge.setTypeface(Typeface.DEFAULT_BOLD);
        tapStateBadge.setGravity(Gravity.CENTER);
        tapStateBadge.setBackground(rounded(0xaa000000, 36));
        tapStateBadge.setVisibility(View.GONE);
        root.addView(tapStateBadge, new FrameLayout.LayoutParams(dp(72), dp(72), Gravity.CENTER));

        FrameLayout top = new FrameLayout(this);
        TextView back = new TextView(this);
        back.setText("\u2039");
        back.setTextColor(INK);
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f);
        back.setTypeface(Typeface.DEFAULT_BOLD);
        back.setGravity(Gravity.CENTER);
        back.setBackground(rounded(SCRIM_PILL, 22));
        back.setClickable(true);
        back.setFocusable(true);
        back.setContentDescription("Back");
        back.setOnClickListener(v -> finishToCaller());
        top.addView(back, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.START | Gravity.CENTER_VERTICAL));

        positionBadge = new TextView(this);
        positionBadge.setTextColor(MUTED);
        positionBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        positionBadge.setTypeface(Typeface.DEFAULT_BOLD);
        positionBadge.setBackground(rounded(SCRIM_PILL, 14));
        positionBadge.setPadding(dp(10), dp(5), dp(10), dp(5));
        top.addView(positionBadge, new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.CENTER_VERTICAL));

        FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        topParams.setMargins(dp(14), dp(36), dp(14), 0);
        root.addView(top, topParams);

        LinearLayout meta = new LinearLayout(this);
        meta.setOrientation(LinearLayout.VERTICAL);

        channelLabel = new TextView(this);
        channelLabel.setTextColor(GOLD);
        channelLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        channelLabel.setTypeface(Typeface.DEFAULT_BOLD);
        channelLabel.setSingleLine(true);
        channelLabel.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(channelLabel);

        titleLabel = new TextView(this);
        titleLabel.setTextColor(INK);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        titleLabel.setTypeface(Typeface.DEFAULT_BOLD);
        titleLabel.setMaxLines(3);
        titleLabel.setEllipsize(TextUtils.TruncateAt.END);
        titleLabel.setPadding(0, dp(4), 0, 0);
        meta.addView(titleLabel);

        FrameLayout.LayoutParams metaParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM | Gravity.START);
        metaParams.setMargins(dp(16), 0, dp(84), dp(32));
        root.addView(meta, metaParams);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.VERTICAL);
        actions.setGravity(Gravity.CENTER_HORIZONTAL);

        // The three primary Shorts actions — Like, Save and Share. Each
        // is a circular icon with a caption underneath, stacked in one
        // right-hand column.
        likeIcon = actionCircle("\u2661");     // ♡
        likeLabel = actionCaption("Like");
        actions.addView(wrapActionSlot(likeIcon, likeLabel, "Like Short",
                this::toggleLikeCurrent));

        // "+" until saved, then "✓".
        saveIcon = actionCircle("\uff0b");     // ＋
        saveLabel = actionCaption("Save");
        LinearLayout.LayoutParams saveParams =
                new LinearLayout.LayoutParams(-2, -2);
        saveParams.topMargin = dp(16);
        actions.addView(wrapActionSlot(saveIcon, saveLabel, "Save to Watch later",
                this::toggleWatchLaterCurrent), saveParams);

        LinearLayout.LayoutParams shareParams =
                new LinearLayout.LayoutParams(-2, -2);
        shareParams.topMargin = dp(16);
        shareSlot = wrapActionSlot(actionCircle("\u2197"), actionCaption("Share"),
                        "Share Short", this::shareCurrent);
        actions.addView(shareSlot, shareParams);

        FrameLayout.LayoutParams actionParams =
                new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM);
        actionParams.setMargins(0, 0, dp(12), dp(32));
        root.addView(actions, actionParams);

        setContentView(root);
        applyImmersivePortrait();

        // Error handling happens in two stages. The first retryable error reloads the same Short
        // with forceResolve, which discards any cached stream choice so fresh URLs are fetched.
        // Any later error, or a non-retryable one, only shows a message.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                if (PlaybackRetry.worthRetrying(error.errorCode) && !retriedCurrent) {
                    retriedCurrent = true;
                    toast("Reconnecting Short…");
                    playActiveShort(true);
                } else {
                    toast(PlaybackMessages.isYouTubeBlock(error)
                            ? "YouTube is blocking this connection right now. "
                                + getString(R.string.app_name) + " tried its other routes. Switch "
                                + "between Wi‑Fi and mobile data, or exclude "
                                + getString(R.string.app_name) + " in VPN Split tunnel, then tap "
                                + "to retry."
                            : PlaybackRetry.message(error.errorCode));
                }
            }
        });
        // onStart has not run yet during onCreate, so the flag is set here to let the first Short
        // start playing right away.
        activityStarted = true;
        userPaused = false;

        playActiveShort(false);
    }

    private boolean initFeedFromIntent(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Read once into a local, because the static can be replaced at any time by another
        // createIntent call.
        Handoff handoff = lastHandoff;

        List<TubeTrack> tracks = new ArrayList<>();
        int start = intent != null ? intent.getIntExtra(EXTRA_START_INDEX, 0) : 0;
        int initialTrendingPage = intent != null ? Math.max(1, intent.getIntExtra(EXTRA_TRENDING_PAGE, 1)) : 1;
        boolean initialHasMore = intent == null || intent.getBooleanExtra(EXTRA_HAS_MORE, true);

        sourceKind = intent != null && intent.getStringExtra(EXTRA_SOURCE_KIND) != null
                ? intent.getStringExtra(EXTRA_SOURCE_KIND) : SOURCE_TRENDING;
        channelUrl = intent != null && intent.getStringExtra(EXTRA_CHANNEL_URL) != null
                ? intent.getStringExtra(EXTRA_CHANNEL_URL) : "";

        // The handoff wins over the intent extras whenever it holds items, because it has the full
        // list, the listener and the channel continuation.
        if (handoff != null && !handoff.items.isEmpty()) {
            for (TubeTrack track : handoff.items) {
                if (track == null) {
                    continue;
                }
                tracks.add(track.video ? track : track.asVideo(true));
            }
            start = handoff.startIndex;
            sourceKind = handoff.sourceKind;
            channelUrl = handoff.channelUrl;
            channelNextPage = handoff.channelNextPage;
            initialTrendingPage = handoff.trendingPage;
            initialHasMore = handoff.hasMorePages;
            backListener = handoff.listener;
            // Cleared after use, so a later launch without a new handoff falls back to its own
            // JSON rather than this old list.
            lastHandoff = null;
        } else if (intent != null) {
            String raw = intent.getStringExtra(EXTRA_TRACKS_JSON);
            if (raw != null && !raw.isEmpty()) {
                try {
                    JSONArray stored = new JSONArray(raw);
                    for (int i = 0; i < stored.length(); i++) {
                        TubeTrack track = TubeTrack.fromJson(stored.optJSONObject(i));
                        if (track == null) {
                            continue;
                        }
                        tracks.add(track.video ? track : track.asVideo(true));
                    }
                } catch (Exception ignored) {
                }
            }
            if (intent.hasExtra("shorts_serialized_start")) {
                start = intent.getIntExtra("shorts_serialized_start", 0);
                // Converts between slice and whole-feed indexes. With startIndex 75 and a
                // serialized start of 30, feedOffset is 45, the index of the first serialized item
                // in the caller's feed.
                feedOffset = intent.getIntExtra(EXTRA_START_INDEX, 0) - start;
            }
        }

        if (savedInstanceState != null) {
            // Saved indexes are whole-feed, so the offset is removed again. With feedOffset 45 and
            // a saved value of 80, the feed reopens at local index 35.
            start = savedInstanceState.getInt(EXTRA_FINAL_INDEX, start + feedOffset) - feedOffset;
            initialTrendingPage = Math.max(1, savedInstanceState.getInt(EXTRA_TRENDING_PAGE, initialTrendingPage));
            initialHasMore = savedInstanceState.getBoolean(EXTRA_HAS_MORE, initialHasMore);
        }

        if (tracks.isEmpty()) {
            return false;
        }

        boolean canLoadMore;
        // A channel feed can grow only with a continuation page or a channel URL. Any source kind
        // other than channel or trending never loads more.
        if (SOURCE_CHANNEL.equals(sourceKind)) {
            canLoadMore = initialHasMore && (channelNextPage != null || !channelUrl.isEmpty());
        } else if (SOURCE_TRENDING.equals(sourceKind)) {
            canLoadMore = initialHasMore;
        } else {
            canLoadMore = false;
        }

        feed = new ShortsFeedModel<>(tracks, start, initialTrendingPage, canLoadMore, ShortsActivity::trackKey);
        return !feed.isEmpty();
    }

    private void setupGestureSurface(View touchView) {
        // Converted to pixels, so swipe thresholds feel the same on every screen density.
        int swipeDistance = dp(68);
        int swipeVelocity = dp(320);
        final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                touchStartX = event.getX();
                touchStartY = event.getY();
                flingHandledInGesture = false;
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                togglePauseOnTap();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e2 == null) {
                    return false;
                }
                // e1 can be null, as the signature allows, so the position recorded in onDown
                // serves as the gesture start.
                float startX = e1 != null ? e1.getX() : touchStartX;
                float startY = e1 != null ? e1.getY() : touchStartY;
                ShortsFeedModel.SwipeDirection direction = ShortsFeedModel.classifyVerticalSwipe(
                        startY, e2.getY(), startX, e2.getX(), velocityY, swipeDistance, swipeVelocity);
                if (direction == ShortsFeedModel.SwipeDirection.NONE) {
                    return false;
                }
                flingHandledInGesture = true;
                handleSwipeDirection(direction);
                return true;
            }
        });

        touchView.setOnTouchListener((v, event) -> {
            boolean handled = detector.onTouchEvent(event);
            // Catches slow drags that GestureDetector does not report as a fling. The distance is
            // larger: on a 2000 px tall view at density 3, 110dp is 330 px and 2000/5 is 400, so
            // the drag must cover 400 px.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && !flingHandledInGesture) {
                int fallbackDistance = Math.max(dp(110), v.getHeight() / 5);
                ShortsFeedModel.SwipeDirection direction = ShortsFeedModel.classifyVerticalSwipe(touchStartY, event.getY(),
                        touchStartX, event.getX(), 0f, fallbackDistance, Integer.MAX_VALUE);
                if (direction != ShortsFeedModel.SwipeDirection.NONE) {
                    handleSwipeDirection(direction);
                    return true;
                }
            }
            return handled;
        });
    }

    /**
     * History is recorded before the index changes, so the position logged belongs to the Short
     * being left. Each branch resets the retry and pause state only when the index actually
     * changes.
     */
    private void handleSwipeDirection(ShortsFeedModel.SwipeDirection direction) {
        if (direction == ShortsFeedModel.SwipeDirection.NEXT) {
            recordCurrentHistory();
            if (feed.swipeUp()) {
                advanceWhenPageArrives = false;
                retriedCurrent = false;
                userPaused = false;
                playActiveShort(false);
                return;
            }
            // With no next item but pages still available, the move is deferred: the flag makes
            // the page callback advance as soon as new items are appended.
            if (feed.hasMorePages()) {
                advanceWhenPageArrives = true;
                toast("Loading more Shorts…");
                maybeLoadNextPage();
                return;
            }
            toast("End of Shorts");
        } else if (direction == ShortsFeedModel.SwipeDirection.PREVIOUS) {
            recordCurrentHistory();
            advanceWhenPageArrives = false;
            if (feed.swipeDown()) {
                retriedCurrent = false;
                userPaused = false;
                playActiveShort(false);
            } else if (player != null) {
                player.seekTo(0L);
            }
        }
    }

    private void togglePauseOnTap() {
        if (player == null) {
            return;
        }
        main.removeCallbacks(hideTapBadge);
        // A Short that is still buffering with playWhenReady set counts as playing, so a tap
        // during loading pauses it instead of calling play again.
        if (player.isPlaying() || (!userPaused && player.getPlayWhenReady())) {
            userPaused = true;
            player.pause();
            if (tapStateBadge != null) {
                tapStateBadge.setText("⏸");
                tapStateBadge.setVisibility(View.VISIBLE);
            }
        } else {
            userPaused = false;
            if (activityStarted) {
                player.play();
            }
            if (tapStateBadge != null) {
                tapStateBadge.setText("▶");
                tapStateBadge.setVisibility(View.VISIBLE);
                // Only the play badge is hidden after 600 ms. The pause badge stays up until
                // playback resumes.
                main.postDelayed(hideTapBadge, 600L);
            }
        }
    }

    /**
     * Called on the main thread after a media item or source has been set. setPlayWhenReady goes
     * before prepare, so a Short that should stay paused never starts, even briefly.
     */
    private void applyPreparedPlaybackState(int generation) {
        if (player == null) {
            return;
        }
        boolean shouldPlay = ShortsFeedModel.shouldStartPlaybackWhenResolved(
                activityStarted, userPaused, isFinishing() || isDestroyed(), generation, loadGeneration);
        player.setPlayWhenReady(shouldPlay);
        player.prepare();
        if (shouldPlay) {
            player.play();
        } else {
            player.pause();
        }
    }

    /**
     * Synchronizes library flags and the overlay first, then bumps the generation and stops the
     * player, so the old Short halts at once. Three routes follow: a local file, a non-http page
     * played directly as a URI, or an http page that needs a resolved stream choice. Every route
     * that plays also prefetches the next item and may load another page.
     */
    private void playActiveShort(boolean forceResolve) {
        TubeTrack track = feed.current();
        if (track == null || player == null) {
            return;
        }
        syncWithStore(track);
        updateOverlay(track);
        main.removeCallbacks(hideTapBadge);
        if (tapStateBadge != null) {
            tapStateBadge.setVisibility(userPaused ? View.VISIBLE : View.GONE);
            if (userPaused) {
                tapStateBadge.setText("⏸");
            }
        }

        final int generation = ++loadGeneration;
        player.stop();

        if (track.localUri != null && !track.localUri.isEmpty()) {
            player.setMediaItem(MediaItem.fromUri(Uri.parse(track.localUri)));
            applyPreparedPlaybackState(generation);
            prefetchAhead();
            maybeLoadNextPage();
            return;
        }

        // A page that is not an http URL is treated as a playable URI as it stands. An empty page
        // leaves the player stopped, but the prefetch and page-load steps still run.
        if (track.page == null || !track.page.startsWith("http")) {
            if (track.page != null && !track.page.isEmpty()) {
                player.setMediaItem(MediaItem.fromUri(Uri.parse(track.page)));
                applyPreparedPlaybackState(generation);
            }
            prefetchAhead();
            maybeLoadNextPage();
            return;
        }

        final String key = trackKey(track);
        final VideoResolution.Choice cached;
        // On a forced retry the cached choice is removed and not used, so the next resolve
        // replaces URLs that just failed.
        if (forceResolve) {
            cached = prefetchedChoices.remove(key);
        } else {
            cached = prefetchedChoices.get(key);
        }
        if (!forceResolve && cached != null) {
            player.setMediaSource(buildMediaSource(cached));
            applyPreparedPlaybackState(generation);
            prefetchAhead();
            maybeLoadNextPage();
            return;
        }

        // Metered state and quality are read on the main thread before the hand-off, so the
        // background task does not touch prefs or the connectivity service.
        final boolean metered = isMetered();
        final String quality = prefs.videoQualityFor(metered);
        playExecutor.execute(() -> {
            try {
                final VideoResolution.Choice choice = sources.resolveVideo(track, quality, metered);
                // Cached even if the user has already moved on, so swiping back to this Short
                // skips a second resolve.
                prefetchedChoices.put(key, choice);
                main.post(() -> {
                    // Drops the result when the activity is closing, the player has been released,
                    // or another Short was started since, as shown by the generation no longer
                    // matching.
                    if (isFinishing() || isDestroyed() || player == null || generation != loadGeneration) {
                        return;
                    }
                    player.setMediaSource(buildMediaSource(choice));
                    applyPreparedPlaybackState(generation);
                    prefetchAhead();
                    maybeLoadNextPage();
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (isFinishing() || isDestroyed() || generation != loadGeneration) {
                        return;
                    }
                    toast(PlaybackMessages.friendly(e));
                    // A failed resolve still lets paging continue, so the user can swipe past the
                    // broken Short.
                    maybeLoadNextPage();
                });
            }
        });
    }

    /**
     * Resolves only the single next item in the feed, on the prefetch thread. It skips items
     * already cached and items without an http page, which need no resolution.
     */
    private void prefetchAhead() {
        String key = feed.nextKeyToPrefetch();
        TubeTrack candidate = feed.next();
        if (key == null || candidate == null || prefetchedChoices.containsKey(key)) {
            return;
        }
        if (candidate.page == null || !candidate.page.startsWith("http")) {
            return;
        }
        // Tells the feed a prefetch for this key is underway before the task is queued. On
        // failure, clearPrefetchFailed is posted back to the main thread so the feed can offer the
        // key again later.
        feed.markPrefetchStarted(key);
        final boolean metered = isMetered();
        final String quality = prefs.videoQualityFor(metered);
        prefetchExecutor.execute(() -> {
            try {
                VideoResolution.Choice choice = sources.resolveVideo(candidate, quality, metered);
                prefetchedChoices.put(key, choice);
            } catch (Exception ignored) {
                main.post(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        feed.clearPrefetchFailed(key);
                    }
                });
            }
        });
    }

    private void maybeLoadNextPage() {
        // Both checks must pass: the feed has to want another page, and beginPageLoad has to
        // accept the start, which guards against overlapping loads.
        if (!feed.shouldLoadNextPage() || !feed.beginPageLoad()) {
            return;
        }
        // Fields are copied into finals before the background task, because the main thread may
        // change them while the request runs.
        final String loadSourceKind = sourceKind;
        final String loadChannelUrl = channelUrl;
        final Page loadChannelNextPage = channelNextPage;
        final int pageToLoad = feed.nextPageToLoad();
        prefetchExecutor.execute(() -> {
            try {
                List<TubeTrack> incoming;
                Page newPage = null;
                boolean newHasMore = false;
                if (SOURCE_CHANNEL.equals(loadSourceKind) && !loadChannelUrl.isEmpty()) {
                    // With no continuation for a channel, nothing is fetched and hasMore stays
                    // false, which ends paging for this feed.
                    if (loadChannelNextPage == null) {
                        incoming = Collections.emptyList();
                    } else {
                        YouTubeSource.Listing listing = YouTubeSource.channelShorts(loadChannelUrl, loadChannelNextPage);
                        incoming = listing.items;
                        newPage = listing.next;
                        newHasMore = listing.next != null;
                    }
                } else {
                    SearchPage page = YouTubeSource.shortsPage(this, pageToLoad);
                    incoming = page.items;
                    newHasMore = page.hasMore;
                }
                final List<TubeTrack> incomingFinal = incoming;
                final Page newPageFinal = newPage;
                final boolean newHasMoreFinal = newHasMore;
                main.post(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    if (SOURCE_CHANNEL.equals(loadSourceKind)) {
                        channelNextPage = newPageFinal;
                    }
                    // appendPage returns how many items were added. Zero clears the pending
                    // advance, so a swipe at the end does not wait forever.
                    int appended = feed.appendPage(incomingFinal, newHasMoreFinal, pageToLoad);
                    updatePositionBadge();
                    if (appended > 0) {
                        // A swipe that arrived during the load is carried out now. Otherwise the
                        // new items are only used to start a prefetch.
                        if (advanceWhenPageArrives && feed.swipeUp()) {
                            advanceWhenPageArrives = false;
                            retriedCurrent = false;
                            userPaused = false;
                            playActiveShort(false);
                        } else {
                            prefetchAhead();
                        }
                    } else {
                        advanceWhenPageArrives = false;
                    }
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        // A failed load is reported back to the feed and cancels any pending
                        // advance. Later swipes can then retry through maybeLoadNextPage.
                        feed.failPageLoad();
                        advanceWhenPageArrives = false;
                    }
                });
            }
        });
    }

    /**
     * Each URL gets its own data source factory with headers chosen for that URL. Captions, if the
     * preference selects one, are attached as a default WebVTT subtitle. Separate audio is merged
     * with the video; a single HLS URL goes through the HLS factory; anything else uses the
     * default factory.
     */
    private MediaSource buildMediaSource(VideoResolution.Choice choice) {
        DataSource.Factory upstream = PlayerTuning.upstream(this,
                StreamHeaders.forStreamUrl(choice.videoUrl));

        MediaItem.Builder itemBuilder = new MediaItem.Builder().setUri(Uri.parse(choice.videoUrl));
        // The returned index is range-checked against the caption list before use, since a
        // negative or out-of-range value means no caption.
        int captionIndex = CaptionSelection.resolve(choice.captions, null, prefs.captions());
        if (captionIndex >= 0 && captionIndex < choice.captions.size()) {
            CaptionTrack caption = choice.captions.get(captionIndex);
            if (caption != null && !caption.url.isEmpty()) {
                itemBuilder.setSubtitleConfigurations(Collections.singletonList(
                        new MediaItem.SubtitleConfiguration.Builder(Uri.parse(caption.url))
                                .setMimeType(MimeTypes.TEXT_VTT)
                                .setLanguage(caption.language)
                                .setLabel(caption.display())
                                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                                .build()));
            }
        }

        boolean split = choice.audioUrl != null && !choice.audioUrl.isEmpty();
        if (split || !HlsOfflineStore.isHlsUrl(choice.videoUrl)) {
            MediaSource videoSource = new DefaultMediaSourceFactory(upstream).createMediaSource(itemBuilder.build());
            if (!split) {
                return videoSource;
            }
            MediaSource audioSource = new DefaultMediaSourceFactory(PlayerTuning.upstream(this,
                            StreamHeaders.forStreamUrl(choice.audioUrl)))
                    .createMediaSource(MediaItem.fromUri(Uri.parse(choice.audioUrl)));
            // The true flag adjusts period time offsets so the separate video and audio streams
            // start together.
            return new MergingMediaSource(true, videoSource, audioSource);
        }

        // Chunkless preparation lets playback start from the playlist alone, without first
        // downloading media chunks to learn the formats.
        return new HlsMediaSource.Factory(upstream)
                .setAllowChunklessPreparation(true)
                .createMediaSource(itemBuilder.build());
    }

    /**
     * Copies library state from the stored record into the feed's track, so the overlay shows
     * Liked and Saved correctly. It looks the track up by its own id first, then by the id of its
     * video form.
     */
    private void syncWithStore(TubeTrack track) {
        if (track == null || store == null) {
            return;
        }
        TubeTrack persisted = store.find(track.id);
        if (persisted == null && track.page != null && !track.page.isEmpty()) {
            persisted = store.find(track.asVideo(false).id);
        }
        if (persisted != null) {
            track.favourite = persisted.favourite;
            track.playlist = persisted.playlist;
            LibraryIndex.setLiked(track, LibraryIndex.isLiked(persisted));
            LibraryIndex.setWatchLater(track, LibraryIndex.isWatchLater(persisted));
        }
    }

    /**
     * Writes the flags to the track's own record and to the record of its video form, so both ids
     * agree. A video-form record is created only when a flag is set, so unliking never adds an
     * empty entry.
     */
    private void persistFlags(TubeTrack track) {
        if (track == null || store == null) {
            return;
        }
        boolean liked = LibraryIndex.isLiked(track);
        boolean wl = LibraryIndex.isWatchLater(track);
        TubeTrack persisted = store.find(track.id);
        if (persisted != null) {
            LibraryIndex.setLiked(persisted, liked);
            LibraryIndex.setWatchLater(persisted, wl);
            store.save(persisted);
        } else {
            store.save(track);
        }
        if (track.page == null || track.page.isEmpty()) {
            return;
        }
        TubeTrack canonical = track.asVideo(false);
        TubeTrack canonicalPersisted = store.find(canonical.id);
        if (canonicalPersisted != null) {
            LibraryIndex.setLiked(canonicalPersisted, liked);
            LibraryIndex.setWatchLater(canonicalPersisted, wl);
            store.save(canonicalPersisted);
        } else if (liked || wl) {
            LibraryIndex.setLiked(canonical, liked);
            LibraryIndex.setWatchLater(canonical, wl);
            store.save(canonical);
        }
    }

    private void toggleLikeCurrent() {
        TubeTrack track = feed.current();
        if (track == null) {
            return;
        }
        // Toggles the flag on the feed's track and returns the new state, which picks the toast
        // text.
        boolean liked = LibraryIndex.toggleLiked(track);
        persistFlags(track);
        updateOverlay(track);
        toast(liked ? "Added to Liked" : "Removed from Liked");
    }

    private void toggleWatchLaterCurrent() {
        TubeTrack track = feed.current();
        if (track == null) {
            return;
        }
        boolean wl = LibraryIndex.toggleWatchLater(track);
        persistFlags(track);
        updateOverlay(track);
        toast(wl ? "Saved to Watch later" : "Removed from Watch later");
    }

    private void shareCurrent() {
        TubeTrack track = feed.current();
        // A null track or a false return from ShareLinks.share gives the same message.
        if (track == null || !ShareLinks.share(this, track)) {
            toast("Only online Shorts have a link to share.");
        }
    }

    private void updateOverlay(TubeTrack track) {
        if (track == null) {
            return;
        }
        // Missing channel names fall back to a default, and a leading @ is added when absent:
        // "Foo" becomes "@Foo".
        String artist = track.artist == null || track.artist.isEmpty() ? "YouTube Shorts" : track.artist;
        if (!artist.startsWith("@")) {
            artist = "@" + artist;
        }
        channelLabel.setText(artist);
        titleLabel.setText(track.title == null || track.title.isEmpty() ? "Short" : track.title);
        updatePositionBadge();

        boolean liked = LibraryIndex.isLiked(track);
        likeIcon.setText(liked ? "♥" : "♡");
        likeIcon.setBackground(rounded(liked ? GOLD : SCRIM_PILL, 24));
        likeIcon.setTextColor(liked ? GOLD_INK : INK);
        likeLabel.setText(liked ? "Liked" : "Like");

        boolean saved = LibraryIndex.isWatchLater(track);
        saveIcon.setText(saved ? "✓" : "＋");
        saveIcon.setBackground(rounded(saved ? GOLD : SCRIM_PILL, 24));
        saveIcon.setTextColor(saved ? GOLD_INK : INK);
        saveLabel.setText(saved ? "Saved" : "Save");

        if (shareSlot != null) {
            // The share slot is hidden when there is no link to share, matching the message
            // shareCurrent shows.
            shareSlot.setVisibility(ShareLinks.link(track).isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    private void updatePositionBadge() {
        if (positionBadge != null && feed != null) {
            // Uses the local feed index, so it is not shifted by feedOffset. With index 2, 20
            // items and more pages, it reads "3 / 20+".
            positionBadge.setText((feed.currentIndex() + 1) + " / " + feed.size() + (feed.hasMorePages() ? "+" : ""));
        }
    }

    /**
     * Only online Shorts, those with an http page, go into history. The player's duration is used
     * when known; otherwise the track's duration is multiplied by 1000 to match the player's
     * milliseconds.
     */
    private void recordCurrentHistory() {
        TubeTrack track = feed != null ? feed.current() : null;
        if (player == null || track == null || track.page == null || !track.page.startsWith("http")) {
            return;
        }
        long duration = player.getDuration();
        History.record(this, track, Math.max(0L, player.getCurrentPosition()),
                duration > 0L ? duration : track.duration * 1000L);
    }

    /**
     * Hides the badge only once playback has really started, so the play badge stays visible while
     * a Short is still buffering.
     */
    private final Runnable hideTapBadge = () -> {
        if (tapStateBadge != null && player != null && player.isPlaying()) {
            tapStateBadge.setVisibility(View.GONE);
        }
    };

    /**
     * Records history, hands the grown feed and paging state to the caller's listener, and returns
     * the current index as the result, in that order, before finishing.
     */
    private void finishToCaller() {
        recordCurrentHistory();
        if (backListener != null && feed != null) {
            backListener.onShortsFeedUpdated(feed.items(), channelNextPage, feed.currentPage(), feed.hasMorePages(), feed.currentIndex());
        }
        Intent result = new Intent();
        if (feed != null) {
            result.putExtra(EXTRA_FINAL_INDEX, feed.currentIndex());
        }
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishToCaller();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // D-pad down and up map to the same moves as swiping up and down.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            handleSwipeDirection(ShortsFeedModel.SwipeDirection.NEXT);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            handleSwipeDirection(ShortsFeedModel.SwipeDirection.PREVIOUS);
            return true;
        }
        MediaKeys.Action mediaKeyAction =
                MediaKeys.actionFor(keyCode, player != null && player.isPlaying());
        if (mediaKeyAction != MediaKeys.Action.NONE) {
            // Media keys are consumed even without a player, so they do not reach other handlers
            // during teardown.
            if (player == null) {
                return true;
            }
            switch (mediaKeyAction) {
                case PLAY: // a headset's play key resumes on this Short
                    userPaused = false;
                    if (activityStarted) player.play();
                    return true;
                case PAUSE:
                    userPaused = true;
                    player.pause();
                    return true;
                case TOGGLE:
                    togglePauseOnTap();
                    return true;
                case NEXT:
                    handleSwipeDirection(ShortsFeedModel.SwipeDirection.NEXT);
                    return true;
                case PREVIOUS:
                    handleSwipeDirection(ShortsFeedModel.SwipeDirection.PREVIOUS);
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (feed != null) {
            // Stored as a whole-feed index by adding feedOffset, which initFeedFromIntent
            // subtracts again after recreation.
            outState.putInt(EXTRA_FINAL_INDEX, feed.currentIndex() + feedOffset);
            outState.putInt(EXTRA_TRENDING_PAGE, feed.currentPage());
            outState.putBoolean(EXTRA_HAS_MORE, feed.hasMorePages());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied whenever focus returns, because dialogs and transient bars can bring the
        // system bars back.
        if (hasFocus) {
            applyImmersivePortrait();
        }
    }

    private void applyImmersivePortrait() {
        // API 30 and later use WindowInsetsController; older versions fall back to the system UI
        // visibility flags.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars()
                        | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
            return;
        }
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    private boolean isMetered() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        Network active = cm.getActiveNetwork();
        NetworkCapabilities caps = cm.getNetworkCapabilities(active);
        // No manager or no capabilities for the active network counts as unmetered. Otherwise the
        // network is metered unless it reports NOT_METERED.
        return caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityStarted = true;
    }

    @Override
    protected void onStop() {
        // Cleared first, so background results arriving after this point prepare the Short without
        // starting it.
        activityStarted = false;
        main.removeCallbacks(hideTapBadge);
        recordCurrentHistory();
        if (player != null) {
            // playWhenReady is cleared as well as pausing, so a prepare already in progress will
            // not resume sound while the activity is hidden.
            player.setPlayWhenReady(false);
            player.pause();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        activityStarted = false;
        main.removeCallbacks(hideTapBadge);
        // shutdownNow interrupts running resolves and discards queued tasks. Results that were
        // already posted are still filtered by their isDestroyed and player checks.
        playExecutor.shutdownNow();
        prefetchExecutor.shutdownNow();
        if (player != null) {
            player.release();
            // Set to null so any callback that checks for a player skips work after release.
            player = null;
        }
        // Dropped so this activity no longer holds the caller's listener after it is destroyed.
        backListener = null;
        super.onDestroy();
    }

    /**
     * A 48dp square with a 24dp corner radius, which draws as a circle.
     */
    private TextView actionCircle(String label) {
        TextView icon = new TextView(this);
        icon.setText(label);
        icon.setTextColor(INK);
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        icon.setTypeface(Typeface.DEFAULT_BOLD);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(rounded(SCRIM_PILL, 24));
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        return icon;
    }

    private TextView actionCaption(String text) {
        TextView caption = new TextView(this);
        caption.setText(text);
        caption.setTextColor(INK);
        caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        caption.setTypeface(Typeface.DEFAULT_BOLD);
        caption.setGravity(Gravity.CENTER);
        caption.setPadding(0, dp(3), 0, 0);
        return caption;
    }

    /**
     * Icon and caption share one clickable, focusable slot, so the whole slot is the touch target
     * and carries the accessibility description.
     */
    private LinearLayout wrapActionSlot(TextView icon,
                                        TextView caption,
                                        String description,
                                        Runnable action) {
        LinearLayout slot = new LinearLayout(this);
        slot.setOrientation(LinearLayout.VERTICAL);
        slot.setGravity(Gravity.CENTER_HORIZONTAL);
        slot.setClickable(true);
        slot.setFocusable(true);
        slot.setContentDescription(description);
        slot.setOnClickListener(v -> action.run());
        slot.addView(icon);
        slot.addView(caption);
        return slot;
    }

    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dp(radiusDp));
        return background;
    }

    private int dp(int value) {
        // Rounds to whole pixels: at density 2.75, dp(68) is 187.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
