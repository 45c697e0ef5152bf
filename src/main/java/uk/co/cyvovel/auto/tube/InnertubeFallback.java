/*
 * Requests raw player responses from a list of clients and turns each one into audio, muxed and
 * video-only format lists, keeping only HTTPS googlevideo.com URLs. It returns the first result
 * that has the stream family the caller asked for. fetch builds the visionOS and then the iOS
 * client and passes them to fetchFrom, which runs parse on each response and uses satisfies to
 * judge it. A cancellation or a terminal content error stops the walk at once, while other
 * failures move on to the next client, and the last failure is rethrown if none succeeds.
 */
package uk.co.cyvovel.auto.tube;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper;
import org.schabi.newpipe.extractor.services.youtube.YoutubeStreamHelper;

/**
 * Client-model fallback: asks the visionOS and then the iOS player clients for
 * stream lists and keeps the first that carries what the caller needs.
 */
public final class InnertubeFallback {
    private InnertubeFallback() {
    }

    public static final class Format {
        public final String url;
        public final int itag;
        public final String mimeType;
        public final int height;
        public final int bitrate;

        public Format(String url, int itag, String mimeType, int height, int bitrate) {
            this.url = url;
            this.itag = itag;
            // A null mime type becomes empty, so isMp4 and the prefix checks in parse need no null
            // test.
            this.mimeType = mimeType == null ? "" : mimeType;
            this.height = height;
            this.bitrate = bitrate;
        }

        public boolean isMp4() {
            // A prefix match also covers mime types that carry codec parameters after the base
            // type.
            return mimeType.startsWith("audio/mp4") || mimeType.startsWith("video/mp4");
        }
    }

    public static final class Streams {
        public final List<Format> audio;
        public final List<Format> muxed;
        public final List<Format> videoOnly;
        public final String hlsUrl;

        public Streams(List<Format> audio, List<Format> muxed, List<Format> videoOnly, String hlsUrl) {
            this.audio = audio;
            this.muxed = muxed;
            this.videoOnly = videoOnly;
            this.hlsUrl = hlsUrl;
        }

        public boolean isEmpty() {
            return audio.isEmpty() && muxed.isEmpty() && videoOnly.isEmpty() && hlsUrl == null;
        }

        /** Does this client carry the stream family the caller needs? */
        public boolean satisfies(Need need) {
            // Both video lists are scanned for any MP4 entry, while AUDIO accepts any audio
            // format, including non-MP4 ones that rank last.
            boolean muxedMp4 = false;
            for (Format f : muxed) muxedMp4 |= f.isMp4();
            boolean videoMp4 = false;
            for (Format f : videoOnly) videoMp4 |= f.isMp4();
            switch (need) {
                case AUDIO:
                    return bestAudio(this) != null;
                case MUXED_VIDEO:
                    return muxedMp4;
                case VIDEO:
                default:
                    // This reads as muxedMp4 || (videoMp4 && audio present), so a video-only MP4
                    // counts only when there is audio to pair with it.
                    return muxedMp4 || videoMp4 && bestAudio(this) != null;
            }
        }
    }

    /** What a caller needs the client's stream list to contain to be worth using. */
    public enum Need { AUDIO, MUXED_VIDEO, VIDEO }

    /** One source of raw player responses. */
    public interface Client {
        String name();

        /**
         * This call may throw, and fetchFrom decides from the exception whether to try the next
         * client.
         */
        JsonObject player(String videoId) throws Exception;
    }

    public static Streams parse(JsonObject player) throws IOException {
        JsonObject status = player.getObject("playabilityStatus");
        String state = status.getString("status", "");
        // The status defaults to empty, so a missing status also fails, and any value other than
        // OK (compared case-insensitively) aborts with the status and reason in the message.
        if (!"OK".equalsIgnoreCase(state)) {
            throw new IOException("YouTube " + state + ": \"" + status.getString("reason", "") + "\"");
        }
        JsonObject data = player.getObject("streamingData");
        List<Format> audio = new ArrayList<>();
        List<Format> muxed = new ArrayList<>();
        List<Format> videoOnly = new ArrayList<>();
        for (Format format : formats(data.getArray("formats"))) {
            // Progressive formats keep only video mime types, and they stay in response order
            // without being sorted.
            if (format.mimeType.startsWith("video/")) muxed.add(format);
        }
        for (Format format : formats(data.getArray("adaptiveFormats"))) {
            // Adaptive formats are split by mime prefix, and anything that is neither audio nor
            // video is dropped.
            if (format.mimeType.startsWith("audio/")) audio.add(format);
            else if (format.mimeType.startsWith("video/")) videoOnly.add(format);
        }
        // Prefer itag 140 (AAC), then other MP4 audio.
        audio.sort((a, b) -> Integer.compare(rank(a), rank(b)));
        // Tallest video-only format first. The audio sort above is stable, so audio formats of
        // equal rank keep their response order.
        videoOnly.sort((a, b) -> Integer.compare(b.height, a.height));
        String hls = data.getString("hlsManifestUrl", null);
        // An HLS manifest is kept only if it passes the same host check as the formats.
        return new Streams(audio, muxed, videoOnly, hls != null && allowed(hls) ? hls : null);
    }

    /**
     * Lower sorts first, so bestAudio returns itag 140 when present, otherwise the first MP4
     * audio, otherwise whatever remains.
     */
    private static int rank(Format format) {
        if (format.itag == 140) return 0; // AAC
        if (format.isMp4()) return 1;
        return 2; // non-MP4 - the last resort
    }

    private static List<Format> formats(JsonArray array) {
        if (array == null) return Collections.emptyList();
        List<Format> out = new ArrayList<>();
        for (Object item : array) {
            if (!(item instanceof JsonObject)) continue;
            JsonObject obj = (JsonObject) item;
            String url = obj.getString("url", null);
            // Entries without a url, or whose url fails allowed, are skipped, and a missing itag,
            // height or bitrate defaults to 0.
            if (url == null || !allowed(url)) continue;
            out.add(new Format(url, obj.getInt("itag", 0), obj.getString("mimeType", ""),
                    obj.getInt("height", 0), obj.getInt("bitrate", 0)));
        }
        return out;
    }

    public static Format bestAudio(Streams streams) {
        // Relies on parse having already sorted the audio list by rank, and an empty list yields
        // null.
        return streams.audio.isEmpty() ? null : streams.audio.get(0);
    }

    /** Only HTTPS URLs on googlevideo.com or its subdomains. */
    static boolean allowed(String url) {
        try {
            URI uri = URI.create(url);
            String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme()) && host != null
                    && (host.equals("googlevideo.com") || host.endsWith(".googlevideo.com"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Walks clients in order and returns the first response whose streams
     * satisfy the requirement; otherwise throws the last failure.
     */
    public static Streams fetchFrom(List<Client> clients, String videoId, Need requirement) throws Exception {
        Exception last = null;
        for (Client client : clients) {
            // Checked before each call, so a cancelled thread makes no further requests.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("cancelled before the " + client.name() + " client");
            try {
                Streams streams = parse(client.player(videoId));
                // This exception is raised inside the try, so the catch below sees it, and because
                // isInterrupted leaves the flag set, the catch still rethrows a cancellation.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("cancelled after the " + client.name() + " client");
                if (streams.satisfies(requirement)) return streams;
                // Records why this client was skipped, so MUXED_VIDEO gives "returned no usable
                // muxed video streams", and a later client's success discards it.
                last = new IOException("YouTube " + client.name() + " client returned no usable "
                        + requirement.name().toLowerCase().replace('_', ' ') + " streams");
            } catch (Exception clientFailure) {
                if (PlaybackMessages.isCancellation(clientFailure)) throw clientFailure;
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("cancelled during the " + client.name() + " client");
                // Terminal content failures are rethrown at once, without trying the remaining
                // clients.
                if (PlaybackMessages.isTerminalContent(clientFailure)) throw clientFailure;
                last = clientFailure;
            }
        }
        // Reached only when every client failed or fell short, and an empty client list gives the
        // generic message.
        throw last != null ? last : new IOException("No YouTube client available");
    }

    /** @throws Exception anything the client's player() and parse() throw, or when no client has the needed streams. */
    public static Streams fetch(String videoId, Need requirement) throws Exception {
        // Localization and country are read once here and shared by both clients.
        Localization localization = NewPipe.getPreferredLocalization();
        ContentCountry country = NewPipe.getPreferredContentCountry();
        List<Client> clients = new ArrayList<>();
        clients.add(new Client() {
            @Override
            public String name() {
                return "visionOS";
            }

            @Override
            public JsonObject player(String videoId) throws Exception {
                // Each call generates a fresh playback nonce.
                return YoutubeStreamHelper.getVisionOsPlayerResponse(country, localization, videoId,
                        YoutubeParsingHelper.generateContentPlaybackNonce());
            }
        });
        clients.add(new Client() {
            @Override
            public String name() {
                return "iOS";
            }

            @Override
            public JsonObject player(String videoId) throws Exception {
                // The iOS client is asked only if visionOS threw a non-terminal error or lacked
                // the needed streams.
                return YoutubeStreamHelper.getIosPlayerResponse(country, localization, videoId,
                        YoutubeParsingHelper.generateContentPlaybackNonce(), null);
            }
        });
        return fetchFrom(clients, videoId, requirement);
    }
}
