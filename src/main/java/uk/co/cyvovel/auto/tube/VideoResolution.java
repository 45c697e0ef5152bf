package uk.co.cyvovel.auto.tube;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.DeliveryMethod;
import org.schabi.newpipe.extractor.stream.VideoStream;

/**
 * Picks a progressive MP4 video stream and, for a video-only stream, an audio URL to pair with it.
 */
public final class VideoResolution {
    private VideoResolution() {}

    public static final class Choice {
        public final String videoUrl;
        /** Empty for a muxed stream which already carries its audio. */
        public final String audioUrl;
        public final String label;
        /** WebVTT caption tracks of the video; empty when it has none. Never null. */
        public final List<CaptionTrack> captions = new ArrayList<>();
        public Choice(String videoUrl, String audioUrl, String label) {
            this.videoUrl = videoUrl;
            // Null becomes "", so a video-only Choice always carries its audio and a muxed one
            // carries "".
            this.audioUrl = audioUrl == null ? "" : audioUrl;
            this.label = label == null ? "" : label;
        }
        public boolean isMuxed() { return audioUrl == null || audioUrl.isEmpty(); }
    }

    /** The digits the label starts with: "1080p" and "1080p60" -> 1080; null or no digits -> 0. */
    public static int parseHeight(String resolution) {
        if (resolution == null) return 0;
        // The frame rate after the 'p' is not part of the height.
        String digits = resolution.replaceAll("(?s)^([0-9]*).*", "$1");
        if (digits.isEmpty()) return 0;
        // Digit runs beyond the int range give 0.
        try { return Integer.parseInt(digits); } catch (NumberFormatException e) { return 0; }
    }

    /** Heights available for this video, highest first, strictly de-duplicated (first label wins). */
    public static List<String> ladder(List<VideoStream> muxed, List<VideoStream> videoOnly) {
        // This passes no audio and requirePlayable false, so it may list rungs that choose would reject
        // for lack of audio or a host outside googlevideo.com.
        List<Candidate> all = collectCandidates(muxed, videoOnly, null, false);
        Set<String> labels = new LinkedHashSet<>();
        // The sort is stable, so equal heights keep the muxed-first order from collectCandidates;
        // that is how muxed streams win ties.
        all.sort((a, b) -> Integer.compare(b.height, a.height));
        // De-duplicated by label, so "1080p" and "1080p60" are separate rungs.
        for (Candidate candidate : all) labels.add(candidate.video.getResolution());
        return new ArrayList<>(labels);
    }

    /**
     * With a preferred height: the exact match, else the next lower rung, else the lowest.
     * Without one: the highest at or below 720p (data saver) or 1080p, else the lowest.
     * Muxed streams win an exact tie.
     */
    public static Choice choose(List<VideoStream> muxed, List<VideoStream> videoOnly,
                                List<AudioStream> audios, String preferred, boolean saveData) throws Exception {
        String audio = pickBestAudio(audios);
        List<Candidate> all = collectCandidates(muxed, videoOnly, audio, true);
        if (all.isEmpty()) throw new VideoUnavailableException();
        all.sort((a, b) -> Integer.compare(b.height, a.height));

        int ceiling = saveData ? 720 : 1080;
        int target;
        // Null, empty or "auto" all mean no preference.
        boolean hasPreference = preferred != null && !preferred.isEmpty() && !"auto".equalsIgnoreCase(preferred);
        // A label without digits gives target 0. Then only digitless streams match exactly, and
        // otherwise the lowest stream is chosen.
        if (hasPreference) target = parseHeight(preferred);
        else if (saveData) target = 720;
        else target = ceiling;

        if (hasPreference) {
            for (Candidate candidate : all) {
                if (candidate.height == target) return new Choice(candidate.video.getContent(), candidate.audioUrl, candidate.video.getResolution());
            }
            // With [1080, 720, 480] and a preference of 900p, this picks 720.
            for (Candidate candidate : all) {
                if (candidate.height < target) return new Choice(candidate.video.getContent(), candidate.audioUrl, candidate.video.getResolution());
            }
            // Every stream is above the target, so the lowest is used.
            Candidate last = all.get(all.size() - 1);
            return new Choice(last.video.getContent(), last.audioUrl, last.video.getResolution());
        }

        // [1440, 1080, 720] gives 1080 normally and 720 with data saver.
        for (Candidate candidate : all) {
            if (candidate.height <= target) return new Choice(candidate.video.getContent(), candidate.audioUrl, candidate.video.getResolution());
        }
        Candidate last = all.get(all.size() - 1);
        return new Choice(last.video.getContent(), last.audioUrl, last.video.getResolution());
    }

    private static List<Candidate> collectCandidates(List<VideoStream> muxed, List<VideoStream> videoOnly,
                                                     String audioUrl, boolean requirePlayable) {
        List<Candidate> out = new ArrayList<>();
        if (muxed != null) {
            for (VideoStream stream : muxed) {
                if (isValid(stream, requirePlayable)) out.add(new Candidate(stream, parseHeight(stream.getResolution()), ""));
            }
        }
        // Video-only streams enter only when an audio URL exists, or when requirePlayable is false as
        // in ladder.
        if (videoOnly != null && (audioUrl != null || !requirePlayable)) {
            for (VideoStream stream : videoOnly) {
                if (isValid(stream, requirePlayable)) out.add(new Candidate(stream, parseHeight(stream.getResolution()), audioUrl == null ? "" : audioUrl));
            }
        }
        return out;
    }

    private static boolean isValid(VideoStream stream, boolean requirePlayable) {
        if (stream == null || !stream.isUrl() || stream.getContent() == null) return false;
        // Only progressive HTTP MP4 is accepted; other delivery methods are excluded.
        if (stream.getDeliveryMethod() != DeliveryMethod.PROGRESSIVE_HTTP) return false;
        if (stream.getFormat() != MediaFormat.MPEG_4) return false;
        return !requirePlayable || isPlayable(stream.getContent());
    }

    private static boolean isPlayable(String url) {
        // Accept either the trusted public host or one of its subdomains.
        if (url == null || !url.startsWith("https://")) return false;
        try {
            String host = new URI(url).getHost();
            return host != null && (host.equals("googlevideo.com") || host.endsWith(".googlevideo.com"));
        } catch (Exception e) {
            return false;
        }
    }

    private static String pickBestAudio(List<AudioStream> audios) {
        if (audios == null || audios.isEmpty()) return null;
        AudioStream best = null;
        for (AudioStream audio : audios) {
            // itag 140 comes first, then the first format named m4a, then the first in the list.
            if (audio.getItag() == 140) {
                best = audio;
                break;
            }
        }
        if (best == null) {
            for (AudioStream audio : audios) {
                if (audio.getFormat() != null && "m4a".equalsIgnoreCase(audio.getFormat().getName())) {
                    best = audio;
                    break;
                }
            }
        }
        if (best == null) best = audios.get(0);
        // If the chosen stream fails isPlayable, no other is tried. The null return drops all
        // video-only candidates, leaving only muxed streams.
        return isPlayable(best.getContent()) ? best.getContent() : null;
    }

    private static final class Candidate {
        final VideoStream video;
        final int height;
        final String audioUrl;

        Candidate(VideoStream video, int height, String audioUrl) {
            this.video = video;
            this.height = height;
            this.audioUrl = audioUrl;
        }
    }
}
