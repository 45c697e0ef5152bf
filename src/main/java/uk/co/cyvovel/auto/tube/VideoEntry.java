package uk.co.cyvovel.auto.tube;

/** Resolves a track URI, falling back to its https page when the video is unavailable and no local copy exists. */
public final class VideoEntry {
    private VideoEntry() {}

    public interface Resolver {
        String resolve(TubeTrack track) throws Exception;
    }

    public static String uri(TubeTrack track, Resolver resolver) throws Exception {
        try {
            return resolver.resolve(track);
        } catch (VideoUnavailableException e) {
            String page = track.page;
            // Only an https URL with something after the scheme is a fallback. A track with a
            // local copy keeps the original error.
            if (page == null || !page.startsWith("https://") || page.length() <= 8)
                throw e;
            if (track.localUri != null && !track.localUri.isEmpty())
                throw e;
            return page;
        }
    }
}
