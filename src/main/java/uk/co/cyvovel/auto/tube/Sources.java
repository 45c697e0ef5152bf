package uk.co.cyvovel.auto.tube;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Every media source the app searches and plays from: SÉLO, YouTube and Tubidy. */
public final class Sources {

    /** One search over every source, read a page at a time. */
    public interface SearchSession {
        /** The next page of every source merged; throws only when every source failed. */
        SearchPage next() throws Exception;
    }

    private final YouTubeSource youtube;
    private final List<MediaSource> all;

    public Sources(Context context) {
        Context app = context.getApplicationContext();
        youtube = new YouTubeSource(app);
        all = List.of(new SeloSource(app), youtube, new TubidySource());
    }

    /** Starts a search; nothing is fetched until the first next(). */
    public SearchSession beginSearch(String text, String filter) {
        List<MediaSource> searched = new ArrayList<>();
        for (MediaSource source : all) searched.add(source.forSearch(filter));
        List<MediaSource> exhausted = new ArrayList<>();
        int[] page = {0};
        return () -> {
            synchronized (searched) {
                page[0]++;
                List<TubeTrack> items = new ArrayList<>();
                List<TubeFolder> folders = new ArrayList<>();
                List<String> failures = new ArrayList<>();
                Exception first = null;
                boolean more = false;
                int asked = 0;
                for (MediaSource source : searched) {
                    if (exhausted.contains(source)) continue;
                    asked++;
                    try {
                        SearchPage found = source.searchPage(text, page[0]);
                        items.addAll(found.items);
                        folders.addAll(found.folders);
                        if (found.hasMore) more = true;
                        else exhausted.add(source);
                    } catch (Exception e) {
                        if (PlaybackMessages.isCancellation(e)) throw e;
                        if (first == null) first = e;
                        failures.add(source.label() + ": " + PlaybackMessages.friendly(e));
                        // A failed source sits out the later pages of this search.
                        exhausted.add(source);
                    }
                }
                if (asked > 0 && failures.size() == asked) throw first;
                return new SearchPage(items, more, String.join("; ", failures), folders);
            }
        };
    }

    /** A saved local copy wins; otherwise the source that owns the track's page resolves it. */
    public String resolve(TubeTrack track) throws Exception {
        if (!track.localUri.isEmpty()) return track.localUri;
        requireOnlineIdentity(track);
        MediaSource owner = owner(track.page);
        if (owner == null) throw new IOException("No music source can play " + track.title + ".");
        return owner.resolve(track);
    }

    /** Similar tracks from the seed's own source, else from YouTube by title and artist. */
    public List<TubeTrack> related(TubeTrack seed, int limit) throws Exception {
        MediaSource owner = owner(seed.page);
        List<TubeTrack> found = owner == null ? Collections.<TubeTrack>emptyList() : owner.related(seed, limit);
        return found.isEmpty() && owner != youtube ? youtube.related(seed, limit) : found;
    }

    /** Whether any source accepts this stream address. */
    public boolean playable(String uri) {
        for (MediaSource source : all) if (source.playable(uri)) return true;
        return false;
    }

    /** A YouTube video at the asked quality, with its caption tracks. */
    public VideoResolution.Choice resolveVideo(TubeTrack track, String quality, boolean metered) throws Exception {
        return youtube.resolveVideo(track, quality, metered);
    }

    /** Throws for an import whose file is gone and for a track with no http(s) page. */
    public static void requireOnlineIdentity(TubeTrack track) throws IOException {
        if (track.isUnavailableImport())
            throw new IOException("This imported file is no longer available. Add it again from Add your music.");
        String page = track.page == null ? "" : track.page.toLowerCase(Locale.ROOT);
        if (!page.startsWith("https://") && !page.startsWith("http://"))
            throw new IOException("\u201c" + track.title + "\u201d has no online address to play from.");
    }

    private MediaSource owner(String page) {
        for (MediaSource source : all) if (source.owns(page)) return source;
        return null;
    }
}
