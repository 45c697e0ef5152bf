package uk.co.cyvovel.auto.tube;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.feed.FeedExtractor;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/** The newest uploads of followed channels, read from each channel's upload feed. */
public final class ChannelFeed {
    private ChannelFeed() {}

    /** The channel's newest uploads as YouTube videos, newest first, dated by upload time. */
    public static List<TubeTrack> latest(String channelId) throws Exception {
        YouTubeSource.initNewPipe();
        FeedExtractor feed = ServiceList.YouTube.getFeedExtractor("https://www.youtube.com/channel/" + channelId);
        feed.fetchPage();
        List<TubeTrack> tracks = new ArrayList<>();
        for (StreamInfoItem item : feed.getInitialPage().getItems()) {
            if (item.getName() == null || item.getName().isEmpty()
                    || item.getUrl() == null || item.getUrl().isEmpty()) continue;
            TubeTrack track = YouTubeSource.track(item, true);
            if (item.getUploadDate() != null) {
                track.uploadedAt = item.getUploadDate().offsetDateTime().toInstant().toEpochMilli();
                track.added = track.uploadedAt;
            }
            tracks.add(track);
        }
        tracks.sort((a, b) -> Long.compare(b.uploadedAt, a.uploadedAt));
        return tracks;
    }

    /** Up to perChannel uploads of every channel in one list, newest first. Never throws. */
    public static List<TubeTrack> merged(List<Subscriptions.Channel> channels, int perChannel) {
        List<TubeTrack> all = new ArrayList<>();
        for (List<TubeTrack> tracks : byChannel(channels, perChannel).values()) all.addAll(tracks);
        all.sort((a, b) -> Long.compare(b.uploadedAt, a.uploadedAt));
        return all;
    }

    /** Channel id to its newest uploads (at most perChannel); a channel that fails is left out. */
    public static Map<String, List<TubeTrack>> byChannel(List<Subscriptions.Channel> channels, int perChannel) {
        Map<String, List<TubeTrack>> out = new LinkedHashMap<>();
        if (channels == null) return out;
        for (Subscriptions.Channel channel : channels) {
            if (channel == null || channel.id.isEmpty()) continue;
            try {
                List<TubeTrack> tracks = latest(channel.id);
                out.put(channel.id, new ArrayList<>(tracks.subList(0, Math.min(Math.max(0, perChannel), tracks.size()))));
            } catch (Exception failed) {
                // This channel is left out; the others still count.
            }
        }
        return out;
    }
}
