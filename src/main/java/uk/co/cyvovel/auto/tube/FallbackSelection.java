/*
 * Turns parsed InnertubeFallback streams into the URL or URLs a player should open. It returns the
 * best audio, the tallest muxed MP4, or a video pick that honours a preferred height or a 720/1080
 * cap, and it pairs a video-only pick with the best audio.
 */
package uk.co.cyvovel.auto.tube;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks a playable stream from an {@link InnertubeFallback} response.
 */
public final class FallbackSelection {
    private FallbackSelection() {}

    public static String audio(InnertubeFallback.Streams streams) throws IOException {
        InnertubeFallback.Format audio = InnertubeFallback.bestAudio(streams);
        if (audio == null) throw new IOException("No audio streams available");
        return audio.url;
    }

    /** Highest-resolution muxed MP4. */
    public static String muxedVideo(InnertubeFallback.Streams streams) throws IOException {
        InnertubeFallback.Format best = null;
        for (InnertubeFallback.Format format : streams.muxed) {
            // Strict greater-than keeps the first format among those of equal height.
            if (format.isMp4() && (best == null || format.height > best.height)) best = format;
        }
        if (best == null) throw new VideoUnavailableException();
        return best.url;
    }

    public static VideoResolution.Choice video(InnertubeFallback.Streams streams, String preferredResolution,
                                               boolean limited) throws IOException {
        InnertubeFallback.Format audio = InnertubeFallback.bestAudio(streams);
        List<InnertubeFallback.Format> ranked = new ArrayList<>();
        // Video-only formats are candidates only when there is an audio stream to pair with them.
        if (audio != null) ranked.addAll(streams.videoOnly);
        ranked.addAll(streams.muxed);
        ranked.removeIf(format -> !format.isMp4());
        // Tallest first, and the sort is stable, so on equal heights video-only formats stay ahead
        // of muxed ones.
        ranked.sort((a, b) -> Integer.compare(b.height, a.height));
        if (ranked.isEmpty()) throw new VideoUnavailableException();
        int cap = limited ? 720 : 1080;
        InnertubeFallback.Format chosen = null;
        if (preferredResolution != null && !preferredResolution.isEmpty()
                && !"auto".equalsIgnoreCase(preferredResolution)) {
            int preferred = VideoResolution.parseHeight(preferredResolution);
            for (InnertubeFallback.Format format : ranked) {
                if (format.height == preferred) { chosen = format; break; }
            }
            // With no exact match, the tallest format below the preference is taken, so heights
            // 1440, 1080 and 720 with 900 preferred give 720.
            if (chosen == null) {
                for (InnertubeFallback.Format format : ranked) {
                    if (format.height < preferred) { chosen = format; break; }
                }
            }
        } else {
            for (InnertubeFallback.Format format : ranked) {
                // Auto mode takes the tallest format at or under the cap, so a limited choice
                // among 1080, 720 and 480 gives 720.
                if (format.height <= cap) { chosen = format; break; }
            }
        }
        // When nothing qualified, for example because every height is above the preference or the
        // cap, the shortest stream is used.
        if (chosen == null) chosen = ranked.get(ranked.size() - 1);
        // Format has no equals of its own, so contains compares by identity to decide whether the
        // pick came from the video-only list. Muxed picks get an empty audio URL, and a height of
        // 0 is labelled auto.
        boolean separateAudio = audio != null && streams.videoOnly.contains(chosen);
        return new VideoResolution.Choice(chosen.url, separateAudio ? audio.url : "",
                chosen.height > 0 ? chosen.height + "p" : "auto");
    }
}
