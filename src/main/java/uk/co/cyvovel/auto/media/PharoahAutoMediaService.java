/*
 * Runs one ExoPlayer inside a MediaLibrarySession that answers the car's browse, item, search and
 * playback requests. Blocking work (folder contents, lookups, searches, queue building,
 * favourites, History) runs on the io pool, and anything that touches the player or session is
 * posted back through the main handler. Requested ids are turned into queues by expand, single and
 * playable. Saved tracks enter the player under the pharoahtube scheme, and stream() gives them a
 * real address only as they load. Player listeners keep the heart button, History positions and
 * the up-next queue in step with playback, and store listeners send children-changed notices.
 */
package uk.co.cyvovel.auto.media;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.CommandButton;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import uk.co.cyvovel.auto.R;
import uk.co.cyvovel.auto.ai.PharoahAutoAiClient;
import uk.co.cyvovel.auto.radio.RadioFavourites;
import uk.co.cyvovel.auto.tube.History;
import uk.co.cyvovel.auto.tube.LibraryIndex;
import uk.co.cyvovel.auto.tube.TubePlayback;
import uk.co.cyvovel.auto.tube.TubePrefs;
import uk.co.cyvovel.auto.tube.TubeStore;
import uk.co.cyvovel.auto.tube.TubeTrack;
import uk.co.cyvovel.auto.tube.UpNext;
import uk.co.cyvovel.auto.voice.CarVoiceService;
import uk.co.cyvovel.auto.voice.PendingAsk;
import uk.co.cyvovel.auto.voice.VoiceCommandRouter;

/**
 * The one player behind the phone screens and the car: a library session that serves the car's
 * browse tree and search, and turns requested ids into playable items.
 */
public final class PharoahAutoMediaService extends MediaLibraryService {
    /** Session extras key holding the last playback message for the driver. */
    public static final String EXTRA_MESSAGE = "uk.co.cyvovel.auto.MESSAGE";
    /**
     * Marks items whose address is only known at load time; stream() resolves them and tubeId()
     * reads the track id back from them.
     */
    private static final String TUBE_SCHEME = "pharoahtube";
    /**
     * The time limit in milliseconds handed to BoundedSearch.run together with the deadlines
     * scheduler.
     */
    private static final long SEARCH_TIMEOUT_MS = 8_000;
    /**
     * The heart button's command; onConnect must grant it, or controllers cannot send it.
     */
    private static final SessionCommand FAVOURITE =
            new SessionCommand(Favourites.ACTION_FAVOURITE, Bundle.EMPTY);

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A cached pool of daemon threads, so several slow lookups can wait at once without holding up
     * the main thread or each other.
     */
    private final ListeningExecutorService io = MoreExecutors.listeningDecorator(
            Executors.newCachedThreadPool(new ThreadFactoryBuilder()
                    .setNameFormat("car-library-%d").setDaemon(true).build()));
    /**
     * A single thread that BoundedSearch uses only to time search deadlines.
     */
    private final ScheduledExecutorService deadlines = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("car-search-deadline").setDaemon(true).build());
    /**
     * Search results by query, written by onSearch and read by onGetSearchResult; it is emptied
     * whenever a new search starts.
     */
    private final Map<String, List<MediaItem>> searches = new ConcurrentHashMap<>();
    /**
     * Shared with ask(): await stores the provider before listening, take hands it to a reply, and
     * cancel drops it.
     */
    private final PendingAsk pendingAsk = new PendingAsk();
    private TubeStore store;
    private CarTree tree;
    private CarFeeds feeds;
    private ExoPlayer player;
    private CarPlaybackRecovery recovery;
    private VoiceReplyAudioEngine voice;
    private MediaLibrarySession session;
    /** Whether the repeat-one mode now set came from a soundscape. */
    private boolean looping;

    @Override public void onCreate() {
        super.onCreate();
        // The store is created first because both the tree and the feeds are built on it.
        store = new TubeStore(this);
        tree = new CarTree(this, store);
        feeds = new CarFeeds(CarFeeds.androidSource(this, store));
        // Saved tracks travel as pharoahtube://track/<id> and become streams when loaded, so a
        // retry after TubePlayback.invalidate resolves a fresh address.
        CacheDataSource.Factory cached = new CacheDataSource.Factory()
                .setCache(MediaCache.get(this))
                .setUpstreamDataSourceFactory(PlayerTuning.upstream(this, null));
        // Every load goes through ResolvingDataSource, so stream() sees each URI before the cache
        // does; audio focus is handled and playback pauses when audio becomes noisy.
        player = new ExoPlayer.Builder(this)
                .setLoadControl(PlayerTuning.loadControl())
                .setMediaSourceFactory(new DefaultMediaSourceFactory(
                        new ResolvingDataSource.Factory(cached, this::stream)))
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
                .setHandleAudioBecomingNoisy(true)
                .build();
        // Recovery is given report so its messages reach the driver through the session extras.
        recovery = new CarPlaybackRecovery(this, player, main, this::report);
        player.addListener(recovery);
        // Listener callbacks arrive on the main thread, so they read the player directly.
        player.addListener(new Player.Listener() {
            @Override public void onMediaItemTransition(@Nullable MediaItem item, int reason) {
                showFavourite();
                upNext(item);
            }

            @Override public void onPositionDiscontinuity(Player.PositionInfo old,
                    Player.PositionInfo now, int reason) {
                // A seek within the same item is not saved; any other jump saves where the old
                // item stopped, for example skipping ahead at 90 s records the old item at 90000
                // ms.
                if (reason != Player.DISCONTINUITY_REASON_SEEK
                        || old.mediaItemIndex != now.mediaItemIndex)
                    remember(old.mediaItem, old.positionMs);
            }

            @Override public void onPlaybackStateChanged(int state) {
                // The last item has no transition after it, so its final position is saved when
                // playback ends.
                if (state == Player.STATE_ENDED)
                    remember(player.getCurrentMediaItem(), player.getCurrentPosition());
            }
        });
        voice = new VoiceReplyAudioEngine(this, new PharoahAutoAiClient());
        // Starts with an empty heart; showFavourite corrects it at the first item transition.
        session = new MediaLibrarySession.Builder(this, player, new Callback())
                .setCustomLayout(ImmutableList.of(heart(false)))
                .build();
        // Any saved-library change refreshes all the Tube folders; radio favourite changes refresh
        // only the radio folder.
        TubeStore.setChangeListener(() -> changed(CarTree.TUBE, CarTree.COLLECTIONS,
                CarTree.EVERYTHING, CarTree.FAVOURITES, CarTree.OFFLINE, CarTree.PLAYLISTS));
        RadioFavourites.setChangeListener(() -> changed(CarTree.RADIO));
    }

    @Override public MediaLibrarySession onGetSession(MediaSession.ControllerInfo controller) {
        return session;
    }

    @Override public void onDestroy() {
        // The static listeners are cleared first so a late store change cannot reach a released
        // session.
        TubeStore.setChangeListener(null);
        RadioFavourites.setChangeListener(null);
        // Drops queued main-thread posts before the player and session they use are released.
        main.removeCallbacksAndMessages(null);
        recovery.close();
        session.release();
        player.release();
        voice.shutdown();
        io.shutdownNow();
        deadlines.shutdownNow();
        super.onDestroy();
    }

    private final class Callback implements MediaLibrarySession.Callback {
        @Override public MediaSession.ConnectionResult onConnect(MediaSession s,
                MediaSession.ControllerInfo controller) {
            // Default session and library commands plus FAVOURITE; default player commands are
            // left as they are.
            return MediaSession.ConnectionResult.accept(
                    MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon()
                            .add(FAVOURITE).build(),
                    MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS);
        }

        @Override public ListenableFuture<SessionResult> onCustomCommand(MediaSession s,
                MediaSession.ControllerInfo controller, SessionCommand command, Bundle args) {
            // Every custom action other than the favourite toggle is refused as not supported.
            if (!Favourites.ACTION_FAVOURITE.equals(command.customAction))
                return Futures.immediateFuture(
                        new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
            // The current item is read before the hop to io, because the player is only touched on
            // the main thread.
            MediaItem item = player.getCurrentMediaItem();
            return io.submit(() -> {
                boolean on = Favourites.toggle(PharoahAutoMediaService.this, item, store);
                // The new heart state is posted to main, where the session layout is changed.
                main.post(() -> session.setCustomLayout(ImmutableList.of(heart(on))));
                return new SessionResult(SessionResult.RESULT_SUCCESS);
            });
        }

        @Override public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(
                MediaLibrarySession s, MediaSession.ControllerInfo browser,
                @Nullable LibraryParams params) {
            // The root is built at once, with no io hop.
            return Futures.immediateFuture(LibraryResult.ofItem(tree.root(), params));
        }

        @Override public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
                MediaLibrarySession s, MediaSession.ControllerInfo browser, String parentId,
                int page, int pageSize, @Nullable LibraryParams params) {
            // Feed folders may fetch over the network, so contents are built on io and then cut to
            // the requested page.
            return io.submit(() -> LibraryResult.ofItemList(
                    page(children(parentId), page, pageSize), params));
        }

        @Override public ListenableFuture<LibraryResult<MediaItem>> onGetItem(
                MediaLibrarySession s, MediaSession.ControllerInfo browser, String mediaId) {
            return io.submit(() -> {
                MediaItem item = tree.resolve(mediaId);
                // An id the tree does not know is tried as a feed track, and its folder part picks
                // the parent folder.
                TubeTrack track = item == null ? feeds.resolveTrack(mediaId) : null;
                if (track != null) item = tree.tubeItem(track, LibraryIndex.folderId(mediaId), null);
                return item == null ? LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE)
                        : LibraryResult.ofItem(item, null);
            });
        }

        @Override public ListenableFuture<LibraryResult<Void>> onSearch(MediaLibrarySession s,
                MediaSession.ControllerInfo browser, String query,
                @Nullable LibraryParams params) {
            // Clears old results so that stale lists never answer a new query.
            searches.clear();
            // The search runs on io under the deadline; the callback then posts the count and any
            // notice to main.
            BoundedSearch.run(io, deadlines, SEARCH_TIMEOUT_MS, () -> {
                List<MediaItem> found = tree.search(query);
                searches.put(query, found);
                return found.size();
            }, (count, notice) -> main.post(() -> {
                if (notice != null) report(notice);
                // This notice tells the browser how many results exist, and it then asks
                // onGetSearchResult for pages.
                session.notifySearchResultChanged(browser, query, count, params);
            }));
            return Futures.immediateFuture(LibraryResult.ofVoid());
        }

        @Override public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetSearchResult(
                MediaLibrarySession s, MediaSession.ControllerInfo browser, String query,
                int page, int pageSize, @Nullable LibraryParams params) {
            return io.submit(() -> {
                // When no stored list exists (for example a newer search cleared it), the search
                // is run again here.
                List<MediaItem> found = searches.get(query);
                return LibraryResult.ofItemList(
                        page(found != null ? found : tree.search(query), page, pageSize), params);
            });
        }

        @Override public ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession s,
                MediaSession.ControllerInfo controller, List<MediaItem> items) {
            // Appending never changes the start position or the repeat mode, so replace is false.
            return io.submit(() -> expand(items, C.INDEX_UNSET, C.TIME_UNSET, false).mediaItems);
        }

        @Override public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onSetMediaItems(
                MediaSession s, MediaSession.ControllerInfo controller, List<MediaItem> items,
                int startIndex, long startPositionMs) {
            // Replacing the queue may enter or leave a soundscape, so repeat mode is reconsidered.
            return io.submit(() -> expand(items, startIndex, startPositionMs, true));
        }
    }

    /** A folder's contents: the feed folders are fetched here, off the main thread. */
    private List<MediaItem> children(String parentId) {
        // Feed rows are fetched on this io thread and each row becomes a browse item.
        if (CarFeeds.isFeedFolder(parentId)) {
            List<MediaItem> out = new ArrayList<>();
            for (CarFeeds.Row row : feeds.rows(parentId)) out.add(rowItem(row));
            return out;
        }
        // Without the music permission the phone music folder holds only the prompt item.
        if (CarTree.MUSIC.equals(parentId) && !LocalLibrary.allowed(this))
            return tree.permissionPrompt();
        return tree.children(parentId);
    }

    private MediaItem rowItem(CarFeeds.Row row) {
        if (row.track != null) {
            MediaItem item = tree.tubeItem(row.track, LibraryIndex.folderId(row.mediaId), null);
            return row.artUrl.startsWith("https://") ? item : item.buildUpon()
                    .setMediaMetadata(item.mediaMetadata.buildUpon()
                            .setArtworkUri(tree.res(row.iconRes)).build()).build();
        }
        // Rows without a track become leaf items that show the feed's status explanation as their
        // subtitle.
        return new MediaItem.Builder().setMediaId(row.mediaId)
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(row.title)
                        .setDisplayTitle(row.title)
                        .setSubtitle(feeds.statusExplanation(row.mediaId))
                        .setIsBrowsable(false)
                        .setIsPlayable(row.playable)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_MIXED)
                        .setArtworkUri(tree.res(row.iconRes))
                        .build())
                .build();
    }

    private static ImmutableList<MediaItem> page(List<MediaItem> all, int page, int pageSize) {
        // The end is summed in long so a huge pageSize cannot overflow, and a negative pageSize
        // gives an empty page; if offset returns 20 for 25 items of size 10, then to = min(30, 25)
        // = 25 and five items come back.
        int from = MediaRequest.offset(page, pageSize, all.size());
        int to = (int) Math.min((long) from + Math.max(0, pageSize), all.size());
        return ImmutableList.copyOf(all.subList(from, to));
    }

    /**
     * Turns what a controller asked for into playable items. One requested id may stand for a
     * whole queue (play all, shuffle, a phone track in its folder) or for a spoken item.
     */
    private MediaSession.MediaItemsWithStartPosition expand(List<MediaItem> requested,
            int startIndex, long startPositionMs, boolean replace) throws Exception {
        // Only a lone request can stand for a queue; single returns null for a plain id, and the
        // list path handles it.
        MediaSession.MediaItemsWithStartPosition queue =
                requested.size() == 1 ? single(requested.get(0)) : null;
        if (queue == null) {
            List<MediaItem> out = new ArrayList<>();
            int start = startIndex;
            // Items that cannot be played are dropped, and each one dropped before the start moves
            // the start back by one: [a, b, c] starting at 2 with b dropped gives [a, c] starting
            // at 1. An unset start index of -1 is never lowered.
            for (int i = 0; i < requested.size(); i++) {
                MediaItem item = playable(requested.get(i));
                if (item != null) out.add(item);
                else if (i < startIndex) start--;
            }
            queue = new MediaSession.MediaItemsWithStartPosition(out, start, startPositionMs);
        }
        if (replace) {
            // The queue counts as a soundscape only if it is non-empty and every id starts with
            // "resonance.".
            boolean loop = !queue.mediaItems.isEmpty();
            for (MediaItem item : queue.mediaItems)
                loop &= item.mediaId.startsWith("resonance.");
            boolean soundscape = loop;
            // Posted to main because expand runs on io, and looping is only read and written on
            // main. Repeat is turned off only when the earlier repeat-one came from a soundscape,
            // so other queues leave the repeat mode alone.
            main.post(() -> {
                // Soundscapes loop; leaving one puts the repeat mode back.
                if (soundscape || looping)
                    player.setRepeatMode(soundscape ? Player.REPEAT_MODE_ONE
                            : Player.REPEAT_MODE_OFF);
                looping = soundscape;
            });
        }
        return queue;
    }

    /** The ids that stand for a queue, a spoken item or a reply; null for a plain item. */
    private MediaSession.MediaItemsWithStartPosition single(MediaItem item) throws Exception {
        String id = item.mediaId;
        switch (id) {
            case CarTree.TUBE_PLAY_ALL:
            case CarTree.TUBE_SHUFFLE: {
                List<MediaItem> tracks = new ArrayList<>();
                // Play all and shuffle over saved Tube audio both build the full list; only the
                // shuffle flag differs.
                for (TubeTrack t : store.index().audio(CarTree.TUBE))
                    tracks.add(tree.playableTube(t, CarTree.TUBE));
                return queue(tracks, id.equals(CarTree.TUBE_SHUFFLE));
            }
            case CarTree.ALL_PLAY:
            case CarTree.ALL_SHUFFLE:
                return queue(tree.everything(), id.equals(CarTree.ALL_SHUFFLE));
            case CarTree.PLAY_ALL:
            case CarTree.SHUFFLE:
                return queue(LocalLibrary.tracks(this), id.equals(CarTree.SHUFFLE));
            case CarTree.MUSIC_PERMISSION: {
                // The permission prompt is spoken using the title and subtitle of the prompt item.
                MediaMetadata prompt = tree.permissionPrompt().get(0).mediaMetadata;
                return one(voice.buildStaticSpokenItem(id, String.valueOf(prompt.title),
                        String.valueOf(prompt.subtitle)));
            }
            default:
                break;
        }
        // A "localq." id names a phone folder and a track; the queue is that folder, starting at
        // the track.
        if (id.startsWith("localq."))
            return inFolder(tree.localFolderTracks(CarTree.localFolder(id)),
                    CarTree.localTrackId(id));
        // Other expandable ids queue every phone track, starting at the one asked for.
        if (MediaRequest.expandable(id)) return inFolder(LocalLibrary.tracks(this), id);
        // A status item speaks its feed explanation, with a fixed title when the request had none.
        if (CarFeeds.isStatusItem(id))
            return one(voice.buildStaticSpokenItem(id, item.mediaMetadata.title == null
                    ? "Folder unavailable" : item.mediaMetadata.title.toString(),
                    feeds.statusExplanation(id)));
        // Ids that carry a query become a spoken AI reply from their provider.
        if (MediaRequest.query(id) != null)
            return one(voice.buildAiReplyItem(MediaRequest.provider(id), MediaRequest.query(id)));
        // Assistant ids other than replies start listening; anything left returns null and is
        // treated as a plain item.
        if (id.startsWith("assistant.") && !id.startsWith("assistant.reply.")) return ask(id);
        return null;
    }

    /** Listens for one spoken request and answers it with music, a soundscape or a reply. */
    private MediaSession.MediaItemsWithStartPosition ask(String id) throws Exception {
        // Every path below ends the pending ask, either with cancel or with take.
        pendingAsk.await(MediaRequest.provider(id));
        VoiceCommandRouter.Command command;
        try {
            // Blocks this io thread until the voice service's listen future completes.
            command = VoiceCommandRouter.parse(CarVoiceService.listen().get());
        } catch (Exception e) {
            pendingAsk.cancel();
            return one(voice.buildStaticSpokenItem(id, "Car voice",
                    BrowseFailure.rootMessage(e)));
        }
        switch (command.action) {
            case SOUNDSCAPE:
                pendingAsk.cancel();
                return one(tree.resolve("resonance." + command.argument));
            case PLAY_MUSIC:
            case SHUFFLE_MUSIC:
                pendingAsk.cancel();
                return queue(tree.everything(),
                        command.action == VoiceCommandRouter.Action.SHUFFLE_MUSIC);
            default:
                // A question that is not empty is answered by the provider stored at await.
                if (!command.argument.isEmpty())
                    return one(voice.buildAiReplyItem(pendingAsk.take(), command.argument));
                pendingAsk.cancel();
                return one(voice.buildStaticSpokenItem(id, "Car voice",
                        "I did not hear a question. Please try again."));
        }
    }

    private MediaSession.MediaItemsWithStartPosition queue(List<MediaItem> items,
            boolean shuffle) {
        // Every queue sets shuffle, so play all turns off a shuffle left from before; posted
        // because this runs on io.
        main.post(() -> player.setShuffleModeEnabled(shuffle));
        // A shuffled queue starts at a random item, for example 0 to 11 for 12 items; an empty
        // list starts at 0.
        int start = shuffle && !items.isEmpty() ? new Random().nextInt(items.size()) : 0;
        return new MediaSession.MediaItemsWithStartPosition(items, start, C.TIME_UNSET);
    }

    /** A folder's phone tracks starting at the one asked for; nothing when it is not there. */
    private static MediaSession.MediaItemsWithStartPosition inFolder(List<MediaItem> tracks,
            String trackId) {
        List<String> ids = new ArrayList<>();
        for (MediaItem track : tracks) ids.add(track.mediaId);
        // A track that is not in the folder gives an empty queue at index 0.
        int start = MediaRequest.startIndex(ids, trackId);
        return new MediaSession.MediaItemsWithStartPosition(
                start < 0 ? ImmutableList.of() : tracks, Math.max(start, 0), C.TIME_UNSET);
    }

    /** One item to play; a reply without speech carries the ready tone, so its text still shows. */
    private MediaSession.MediaItemsWithStartPosition one(MediaItem item) {
        // An item without a URI gets the bundled ready tone as its URI, so the player can play it
        // and the reply text still shows.
        MediaItem playable = item.localConfiguration != null ? item : item.buildUpon()
                .setUri(Uri.parse("android.resource://" + getPackageName() + "/"
                        + R.raw.pharoah_auto_ready)).build();
        return new MediaSession.MediaItemsWithStartPosition(ImmutableList.of(playable), 0,
                C.TIME_UNSET);
    }

    /** One item made playable: saved and feed tracks by id, stations and sounds from the tree. */
    @Nullable private MediaItem playable(MediaItem item) {
        // An item that already has a URI is taken as it is.
        if (item.localConfiguration != null) return item;
        String id = item.mediaId;
        // Tube ids are looked up in the feeds; a track that is gone gives null, and expand drops
        // it.
        if (id.startsWith("tube")) {
            TubeTrack track = feeds.resolveTrack(id);
            return track == null ? null : tree.playableTube(track, LibraryIndex.folderId(id));
        }
        MediaItem known = tree.resolve(id);
        // A tree item counts only if it carries a URI.
        return known != null && known.localConfiguration != null ? known : null;
    }

    /** Resolves a pharoahtube://track/<id> address to its stream when the player opens it. */
    private DataSpec stream(DataSpec spec) throws IOException {
        // Every scheme except pharoahtube passes through unchanged.
        if (!TUBE_SCHEME.equals(spec.uri.getScheme())) return spec;
        TubeTrack track = feeds.resolveTrack(spec.uri.getLastPathSegment());
        if (track == null) throw new IOException("That track is no longer in the library.");
        try {
            // Resolved again on each open, so a retry gets a fresh address; errors that are not
            // IOExceptions are wrapped, because this data source may only throw IOException.
            return spec.withUri(Uri.parse(TubePlayback.resolve(this, track)));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Notes the Tube track that starts and, at the queue's last item with autoplay on, appends
     * similar music: related tracks not just played, else saved audio not in the queue.
     */
    private void upNext(@Nullable MediaItem item) {
        String id = tubeId(item);
        // Every Tube start is noted, even when no tracks are appended.
        if (id != null) UpNext.played(id);
        if (!UpNext.due(id != null, new TubePrefs(this).autoplay(),
                player.getCurrentMediaItemIndex(), player.getMediaItemCount())) return;
        // The queued ids are copied on main before the hop to io, because the player is not read
        // from io.
        List<String> queued = new ArrayList<>();
        for (int i = 0; i < player.getMediaItemCount(); i++)
            queued.add(player.getMediaItemAt(i).mediaId);
        io.execute(() -> {
            TubeTrack seed = feeds.resolveTrack(id);
            List<TubeTrack> found = new ArrayList<>();
            // If the related lookup fails, it is only logged, and the saved library fills in
            // below.
            try {
                if (seed != null) found = TubePlayback.sources(this).related(seed, UpNext.FETCH);
            } catch (Exception e) {
                Log.i("PharoahAuto", "related failed: " + e.getMessage());
            }
            List<TubeTrack> next = UpNext.accept(found, queued, UpNext.FETCH);
            if (next.isEmpty())
                next = UpNext.fromLibrary(store.index().audio(CarTree.TUBE), queued, UpNext.FETCH);
            if (next.isEmpty()) return;
            List<MediaItem> items = new ArrayList<>();
            for (TubeTrack track : next) items.add(tree.playableTube(track, CarTree.TUBE));
            // Items are appended on main; the first new track is then warmed so it is ready when
            // reached.
            main.post(() -> player.addMediaItems(items));
            TubePlayback.warm(this, next.get(0));
        });
    }

    /** Keeps a Tube track in History with where playback left it, as the video screen does. */
    private void remember(@Nullable MediaItem item, long positionMs) {
        String id = tubeId(item);
        if (id == null) return;
        // The duration is read from the metadata now; when it is missing, the track length in
        // seconds is used, for example 215 s becomes 215000 ms.
        Long duration = item.mediaMetadata.durationMs;
        io.execute(() -> {
            TubeTrack track = feeds.resolveTrack(id);
            if (track != null) History.record(this, track, Math.max(0L, positionMs),
                    duration != null && duration > 0L ? duration : track.duration * 1000L);
        });
    }

    /** The track id of a Tube item; null for radio, soundscapes, phone tracks and replies. */
    @Nullable private static String tubeId(@Nullable MediaItem item) {
        // Only items whose URI uses the pharoahtube scheme give an id: the last path segment of
        // that URI.
        return item == null || item.localConfiguration == null
                || !TUBE_SCHEME.equals(item.localConfiguration.uri.getScheme())
                ? null : item.localConfiguration.uri.getLastPathSegment();
    }

    private CommandButton heart(boolean on) {
        // Each heart state has its own label and icon, and both send the same FAVOURITE command.
        return new CommandButton.Builder()
                .setDisplayName(on ? "Remove from favourites" : "Add to favourites")
                .setIconResId(on ? R.drawable.ic_favorite : R.drawable.ic_favorite_border)
                .setSessionCommand(FAVOURITE)
                .build();
    }

    private void showFavourite() {
        // The item is read on main, and the favourite lookup runs on io before the result is
        // posted back.
        MediaItem item = player.getCurrentMediaItem();
        io.execute(() -> {
            boolean on = Favourites.is(this, item, store);
            main.post(() -> session.setCustomLayout(ImmutableList.of(heart(on))));
        });
    }

    /** Tells the driver what playback recovery or search ran into. */
    private void report(String message) {
        // A new Bundle replaces all the session extras, so only the latest message is kept.
        Bundle extras = new Bundle();
        extras.putString(EXTRA_MESSAGE, message);
        session.setSessionExtras(extras);
    }

    private void changed(String... folders) {
        io.execute(() -> {
            for (String folder : folders) {
                // Counts are taken on io; each folder's notice is posted to main with its own
                // count and no params.
                int count = tree.children(folder).size();
                main.post(() -> session.notifyChildrenChanged(folder, count, null));
            }
        });
    }
}
