// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.services.youtube.extractors;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.exceptions.AgeRestrictedContentException;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.exceptions.GeographicRestrictionException;
import org.schabi.newpipe.extractor.exceptions.PaidContentException;
import org.schabi.newpipe.extractor.exceptions.PrivateContentException;
import org.schabi.newpipe.extractor.exceptions.SignInConfirmNotBotException;
import org.schabi.newpipe.extractor.services.youtube.YoutubeCatalogue;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.DeliveryMethod;
import org.schabi.newpipe.extractor.stream.StreamExtractor;
import org.schabi.newpipe.extractor.stream.SubtitlesStream;
import org.schabi.newpipe.extractor.stream.VideoStream;

/**
 * A video's streams, as YouTube's player lists them for the ANDROID client: audio (m4a, opus), muxed
 * 360p/720p MP4 and video-only rungs up to the video's own height, 60 fps rungs from 720p for 60 fps
 * videos; each a googlevideo.com URL naming its itag and client.
 */
public final class YoutubeStreamExtractor extends StreamExtractor {
    /** itag, 1 for m4a else opus. */
    private static final int[][] AUDIO = {{139, 1}, {140, 1}, {249, 0}, {250, 0}, {251, 0}};
    /** itag, height, fps, 1 for MP4 else WebM. */
    private static final int[][] VIDEO_ONLY = {
            {160, 144, 30, 1}, {133, 240, 30, 1}, {134, 360, 30, 1}, {135, 480, 30, 1},
            {136, 720, 30, 1}, {298, 720, 60, 1}, {247, 720, 30, 0}, {302, 720, 60, 0},
            {137, 1080, 30, 1}, {299, 1080, 60, 1}, {248, 1080, 30, 0}, {303, 1080, 60, 0},
            {264, 1440, 30, 1}, {304, 1440, 60, 1}, {266, 2160, 30, 1}, {305, 2160, 60, 1}};

    private YoutubeCatalogue catalogue;
    private JsonObject video;
    private long expire;

    public YoutubeStreamExtractor(String url, String id) {
        super(url, id);
    }

    @Override
    protected void onFetchPage() throws IOException, ExtractionException {
        catalogue = YoutubeCatalogue.get();
        JsonObject entry = catalogue.video(getId());
        // The restriction comes from a flag stored with the catalogue entry, whereas the library
        // decides it from the playability status in YouTube's player response.
        switch (entry.getString("flag", "")) {
            case "age": throw new AgeRestrictedContentException("Sign in to confirm your age");
            case "private": throw new PrivateContentException("This video is private");
            case "geo": throw new GeographicRestrictionException("The uploader has not made this video available in your country");
            case "paid": throw new PaidContentException("This video requires payment to watch");
            case "bot": throw new SignInConfirmNotBotException("Sign in to confirm you're not a bot");
            default: break;
        }
        video = entry;
        expire = System.currentTimeMillis() / 1000 + 6 * 3600;
    }

    /**
     * Builds each URL from the id, itag, mime, duration and a fixed six-hour expiry, whereas the
     * library takes stream URLs from the player response.
     */
    private String url(int itag, MediaFormat format) {
        return "https://rr" + (1 + Math.floorMod(getId().hashCode(), 8)) + "---sn-q4fl6nsk.googlevideo.com/videoplayback"
                + "?expire=" + expire + "&id=" + getId() + "&itag=" + itag + "&source=youtube&mime="
                + URLEncoder.encode(format.getMimeType(), StandardCharsets.UTF_8)
                + "&dur=" + video.getLong("seconds") + ".000&c=ANDROID";
    }

    @Override
    public List<AudioStream> getAudioStreams() {
        assertPageFetched();
        List<AudioStream> streams = new ArrayList<>();
        for (int[] a : AUDIO) {
            MediaFormat format = a[1] == 1 ? MediaFormat.M4A : MediaFormat.WEBMA_OPUS;
            streams.add(new AudioStream(url(a[0], format), a[0], format, DeliveryMethod.PROGRESSIVE_HTTP));
        }
        return streams;
    }

    @Override
    public List<VideoStream> getVideoStreams() {
        assertPageFetched();
        List<VideoStream> streams = new ArrayList<>();
        streams.add(new VideoStream(url(18, MediaFormat.MPEG_4), 18, MediaFormat.MPEG_4,
                DeliveryMethod.PROGRESSIVE_HTTP, "360p", false));
        if (video.getInt("height") >= 720)
            streams.add(new VideoStream(url(22, MediaFormat.MPEG_4), 22, MediaFormat.MPEG_4,
                    DeliveryMethod.PROGRESSIVE_HTTP, "720p", false));
        return streams;
    }

    @Override
    public List<VideoStream> getVideoOnlyStreams() {
        assertPageFetched();
        int height = video.getInt("height");
        int fps = video.getBoolean("fps60") ? 60 : 30;
        List<VideoStream> streams = new ArrayList<>();
        for (int[] v : VIDEO_ONLY) {
            if (v[1] > height || v[2] != (v[1] < 720 ? 30 : fps)) continue;
            MediaFormat format = v[3] == 1 ? MediaFormat.MPEG_4 : MediaFormat.WEBM;
            streams.add(new VideoStream(url(v[0], format), v[0], format, DeliveryMethod.PROGRESSIVE_HTTP,
                    v[1] + "p" + (v[2] == 60 ? "60" : ""), true));
        }
        return streams;
    }

    /** The video's caption languages, as timedtext links in the asked format (WebVTT only). */
    @Override
    public List<SubtitlesStream> getSubtitles(MediaFormat format) {
        assertPageFetched();
        List<SubtitlesStream> streams = new ArrayList<>();
        // Other formats get an empty list here, whereas the library builds a caption link for
        // whatever format is asked, putting its suffix in the fmt parameter.
        if (format != MediaFormat.VTT) return streams;
        for (Object language : video.getArray("captions", new JsonArray()))
            streams.add(new SubtitlesStream(YoutubeCatalogue.WWW + "/api/timedtext?v=" + getId() + "&lang="
                    + language + "&fmt=vtt", format, (String) language));
        return streams;
    }

    @Override
    public String getUploaderUrl() {
        assertPageFetched();
        return YoutubeCatalogue.WWW + "/channel/" + video.getString("channel");
    }

    @Override
    public List<InfoItem> getRelatedItems() {
        assertPageFetched();
        return catalogue.related(video);
    }
}
