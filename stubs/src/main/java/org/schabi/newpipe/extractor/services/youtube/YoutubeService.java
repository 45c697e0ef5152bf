// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.services.youtube;

import com.grack.nanojson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.channel.ChannelExtractor;
import org.schabi.newpipe.extractor.channel.tabs.ChannelTabExtractor;
import org.schabi.newpipe.extractor.comments.CommentsExtractor;
import org.schabi.newpipe.extractor.comments.CommentsInfoItem;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.feed.FeedExtractor;
import org.schabi.newpipe.extractor.kiosk.KioskExtractor;
import org.schabi.newpipe.extractor.kiosk.KioskList;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;
import org.schabi.newpipe.extractor.playlist.PlaylistExtractor;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.services.youtube.extractors.YoutubeChannelExtractor;
import org.schabi.newpipe.extractor.services.youtube.extractors.YoutubeStreamExtractor;
import org.schabi.newpipe.extractor.stream.StreamExtractor;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/** YouTube, answered from {@link YoutubeCatalogue}. */
public final class YoutubeService extends StreamingService {
    /**
     * Narrower than the library's YouTube filter list, which also has all, music_playlists and
     * music_artists; any of those makes getSearchExtractor throw here.
     */
    private static final List<String> CONTENT_FILTERS =
            List.of("videos", "music_songs", "music_videos", "music_albums", "playlists", "channels");
    private static final String TRENDING = "Trending";

    @Override
    public SearchExtractor getSearchExtractor(String query, List<String> contentFilter, String sortFilter)
            throws ExtractionException {
        String filter = contentFilter == null || contentFilter.isEmpty() ? "" : contentFilter.get(0);
        if (!filter.isEmpty() && !CONTENT_FILTERS.contains(filter))
            throw new ExtractionException("Unknown YouTube content filter: " + filter);
        String url = (filter.startsWith("music_") ? "https://music.youtube.com/search?q="
                : YoutubeCatalogue.WWW + "/results?search_query=")
                + URLEncoder.encode(query, StandardCharsets.UTF_8) + (filter.isEmpty() ? "" : "&filter=" + filter);
        return new SearchExtractor(url, query) {
            @Override
            protected List<InfoItem> items() throws IOException {
                return YoutubeCatalogue.get().search(query, filter);
            }
        };
    }

    @Override
    public KioskList getKioskList() {
        KioskList kiosks = new KioskList();
        kiosks.addKioskEntry(TRENDING, () -> new KioskExtractor<StreamInfoItem>(
                YoutubeCatalogue.WWW + "/feed/trending", TRENDING) {
            @Override
            protected List<StreamInfoItem> items() throws IOException {
                return YoutubeCatalogue.get().trending();
            }
        });
        return kiosks;
    }

    @Override
    public StreamExtractor getStreamExtractor(String url) throws ExtractionException {
        String id = YoutubeCatalogue.videoId(url);
        if (id == null) throw new ExtractionException("Not a YouTube video URL: " + url);
        return new YoutubeStreamExtractor(YoutubeCatalogue.WWW + "/watch?v=" + id, id);
    }

    @Override
    public ChannelExtractor getChannelExtractor(String url) throws ExtractionException {
        return new YoutubeChannelExtractor(url, channelIdOf(url));
    }

    @Override
    public ChannelTabExtractor getChannelTabExtractor(ListLinkHandler tab) {
        String filter = tab.getContentFilters().get(0);
        return new ChannelTabExtractor(tab.getUrl(), tab.getId()) {
            @Override
            protected List<InfoItem> items() throws IOException, ExtractionException {
                YoutubeCatalogue catalogue = YoutubeCatalogue.get();
                return new ArrayList<>(catalogue.uploads(catalogue.channel(getId()), filter));
            }
        };
    }

    /** The channel's 15 newest uploads in one page, as its upload feed lists them. */
    @Override
    public FeedExtractor getFeedExtractor(String url) throws ExtractionException {
        return new FeedExtractor(url, channelIdOf(url)) {
            @Override
            protected List<StreamInfoItem> items() throws IOException, ExtractionException {
                YoutubeCatalogue catalogue = YoutubeCatalogue.get();
                List<StreamInfoItem> uploads = catalogue.uploads(catalogue.channel(getId()), null);
                return uploads.subList(0, Math.min(pageSize(), uploads.size()));
            }

            @Override
            protected int pageSize() { return 15; }
        };
    }

    @Override
    public PlaylistExtractor getPlaylistExtractor(String url) throws ExtractionException {
        String id = YoutubeCatalogue.playlistId(url);
        if (id == null) throw new ExtractionException("Not a YouTube playlist URL: " + url);
        return new PlaylistExtractor(YoutubeCatalogue.WWW + "/playlist?list=" + id, id) {
            @Override
            protected List<StreamInfoItem> items() throws IOException, ExtractionException {
                return YoutubeCatalogue.get().playlistItems(getId());
            }
        };
    }

    @Override
    public CommentsExtractor getCommentsExtractor(String url) throws ExtractionException {
        String id = YoutubeCatalogue.videoId(url);
        if (id == null) throw new ExtractionException("Not a YouTube video URL: " + url);
        return new CommentsExtractor(YoutubeCatalogue.WWW + "/watch?v=" + id, id) {
            private boolean disabled;

            @Override
            protected List<CommentsInfoItem> items() throws IOException, ExtractionException {
                JsonObject video = YoutubeCatalogue.get().video(getId());
                disabled = video.getBoolean("commentsOff");
                return YoutubeCatalogue.get().comments(video);
            }

            @Override
            public boolean isCommentsDisabled() {
                assertPageFetched();
                return disabled;
            }
        };
    }

    private static String channelIdOf(String url) throws ExtractionException {
        String id = YoutubeCatalogue.channelId(url);
        if (id == null) throw new ExtractionException("Not a YouTube channel URL: " + url);
        return id;
    }
}
