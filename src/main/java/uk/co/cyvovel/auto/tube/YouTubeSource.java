package uk.co.cyvovel.auto.tube;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.channel.ChannelInfo;
import org.schabi.newpipe.extractor.channel.ChannelInfoItem;
import org.schabi.newpipe.extractor.channel.tabs.ChannelTabInfo;
import org.schabi.newpipe.extractor.comments.CommentsInfo;
import org.schabi.newpipe.extractor.comments.CommentsInfoItem;
import org.schabi.newpipe.extractor.exceptions.SignInConfirmNotBotException;
import org.schabi.newpipe.extractor.kiosk.KioskExtractor;
import org.schabi.newpipe.extractor.kiosk.KioskList;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;
import org.schabi.newpipe.extractor.playlist.PlaylistInfo;
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.services.youtube.extractors.YoutubeStreamExtractor;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.DeliveryMethod;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.schabi.newpipe.extractor.stream.StreamType;
import org.schabi.newpipe.extractor.stream.SubtitlesStream;
import org.schabi.newpipe.extractor.stream.VideoStream;

public class YouTubeSource implements MediaSource {
    private static volatile boolean initialized;
    private static volatile List<TubeTrack> cachedTrending;
    private static volatile long cachedTrendingTime;
    private static volatile List<TubeTrack> cachedShorts;
    private static volatile long cachedShortsTime;
    private static final String SHORTS_QUERY = "viral shorts";
    /** The one kept "viral shorts" search that shorts() starts and shortsPage() walks. */
    private static YouTubeSource shortsSearch;
    static final String TRENDING_KIOSK = "Trending";
    static final Pattern NON_MUSIC = Pattern.compile("(?i)(\\b(vs\\.?|v\\.|match|matches|highlights?|full match|extended highlights|press conference|post[- ]match|pre[- ]match|premier league|champions league|la liga|serie a|bundesliga|uefa|fifa|fa cup|carabao|world cup|super bowl|f1|formula 1|motogp|ufc|boxing|mma|nba|nfl|mlb|nhl|fight|full fight|football|soccer|cricket|rugby|tennis|basketball|baseball|golf|podcast|podcasts|episode\\s*\\d+|ep\\.?\\s*\\d+|interview|interviews|documentary|news|breaking news|livestream|reaction|reacts|gameplay|walkthrough|playthrough|unboxing|tutorial|all goals|best goals|penalty shootout|penalty|penalties)\\b|#\\s*\\d+)");
    static final Pattern NON_MUSIC_CHANNELS = Pattern.compile("(?i)\\b(sky sports|tnt sports|espn|bbc sport|bein sports|dazn|nbc sports|premier league|uefa|fifa|formula 1|ufc|match of the day|talksport|cbs sports|fox sports|bbc news|cnn|msnbc|fox news|al jazeera|sky news|ign|gamespot|powerfuljre|joe rogan)\\b");

    private final Context context;
    private final YouTubeSearch continuation;

    /**
     * A page of tracks plus the page to request next. A null next means there are no more pages.
     */
    public static final class Listing {
        public final List<TubeTrack> items;
        public final Page next;

        Listing(List<TubeTrack> items, Page next) {
            this.items = items;
            this.next = next;
        }
    }

    /** Default search (all content types). */
    public YouTubeSource() { this(null, ""); }

    /** Default search (context may be null). */
    public YouTubeSource(Context context) { this(context, ""); }

    /** Search filtered to one YouTube content filter. */
    public YouTubeSource(Context context, String filter) {
        this.context = context;
        // One SearchExtractor is built per query and reused for every page of that query. A null
        // page means the first page, which must be fetched before getInitialPage().
        this.continuation = new YouTubeSearch(query -> {
            initNewPipe();
            SearchExtractor extractor = ServiceList.YouTube.getSearchExtractor(query,
                    filter == null || filter.isEmpty() ? Collections.<String>emptyList() : List.of(filter), "");
            return page -> {
                ListExtractor.InfoItemsPage<InfoItem> found;
                if (page == null) {
                    extractor.fetchPage();
                    found = extractor.getInitialPage();
                } else {
                    found = extractor.getPage(page);
                }
                List<TubeTrack> tracks = new ArrayList<>();
                List<TubeFolder> folders = new ArrayList<>();
                for (InfoItem item : found.getItems()) {
                    if (item instanceof StreamInfoItem) {
                        StreamInfoItem stream = (StreamInfoItem) item;
                        if (stream.getName() != null && !stream.getName().isEmpty()
                                && stream.getUrl() != null && !stream.getUrl().isEmpty())
                            tracks.add(track(stream, "videos".equals(filter) || "music_videos".equals(filter)));
                    } else if (item instanceof PlaylistInfoItem) {
                        PlaylistInfoItem playlist = (PlaylistInfoItem) item;
                        if (playlist.getUrl() != null && !playlist.getUrl().isEmpty())
                            folders.add(folder(playlist, filter));
                    } else if (item instanceof ChannelInfoItem) {
                        ChannelInfoItem channel = (ChannelInfoItem) item;
                        if (channel.getUrl() != null && !channel.getUrl().isEmpty())
                            folders.add(folder(channel));
                    }
                }
                /* Nothing listed but the extractor reported errors: surface the first one. */
                if (tracks.isEmpty() && folders.isEmpty() && !found.getErrors().isEmpty())
                    throw new IOException("YouTube could not read this page",
                            found.getErrors().get(0));
                return new YouTubeSearch.Result(tracks, folders, found.getNextPage());
            };
        });
    }

    @Override
    public MediaSource forSearch() { return new YouTubeSource(null, ""); }

    @Override
    public MediaSource forSearch(String filter) { return new YouTubeSource(null, filter); }

    /**
     * Empties the in-memory trending cache so the next trending() call re-fetches.
     */
    public static void invalidateTrending() {
        cachedTrending = null;
        cachedTrendingTime = 0;
    }

    /** Whether the process cache currently holds no Trending list. */
    static boolean trendingCacheIsEmpty() {
        return cachedTrending == null;
    }

    /**
     * Empties the in-memory shorts cache so the next shorts() call re-fetches.
     */
    public static void invalidateShorts() {
        cachedShorts = null;
        cachedShortsTime = 0;
    }

    public static List<TubeTrack> trending() throws Exception {
        long now = System.currentTimeMillis();
        // The cache is served only when it is non-empty and younger than 30 × 60 × 1000 =
        // 1,800,000 ms. Empty results are never stored, so a failed fetch is retried on the next
        // call.
        if (cachedTrending != null && !cachedTrending.isEmpty() && now - cachedTrendingTime < 30 * 60 * 1000L)
            return cachedTrending;
        initNewPipe();
        List<TubeTrack> tracks = new ArrayList<>();
        /* Read the Trending kiosk; any failure falls back to a plain search below. */
        try {
            KioskList kiosks = ServiceList.YouTube.getKioskList();
            // Check explicitly so a missing kiosk goes through the same fallback as a network
            // failure.
            if (!kiosks.getAvailableKiosks().contains(TRENDING_KIOSK))
                throw new IOException("YouTube has no '" + TRENDING_KIOSK + "' kiosk in this extractor build");
            KioskExtractor trending = kiosks.getExtractorById(TRENDING_KIOSK, null);
            if (trending == null)
                throw new IOException("YouTube '" + TRENDING_KIOSK + "' kiosk returned no extractor");
            trending.fetchPage();
            for (Object item : trending.getInitialPage().getItems()) {
                if (item instanceof StreamInfoItem) {
                    StreamInfoItem stream = (StreamInfoItem) item;
                    if (stream.getName() != null && !stream.getName().isEmpty()
                            && stream.getUrl() != null && !stream.getUrl().isEmpty())
                        tracks.add(track(stream, true));
                }
            }
        } catch (Exception e) {
            /* Fall back to a video search so the list isn't a dead end. */
            try {
                // Fallback results are forced to video form to match the kiosk entries.
                SearchPage fallback = new YouTubeSource(null, "videos").searchPage("trending music", 1);
                for (TubeTrack t : fallback.items) tracks.add(t.asVideo(true));
            } catch (Exception ignored) {
                /* Both paths failed: an empty list is returned. */
            }
        }
        if (!tracks.isEmpty()) {
            cachedTrending = tracks;
            cachedTrendingTime = now;
        }
        return tracks;
    }

    /** Short-form videos. Best-effort: a failed search yields an empty list. */
    public static List<TubeTrack> shorts() throws Exception {
        long now = System.currentTimeMillis();
        if (cachedShorts != null && !cachedShorts.isEmpty() && now - cachedShortsTime < 30 * 60 * 1000L)
            return cachedShorts;
        initNewPipe();
        List<TubeTrack> tracks = new ArrayList<>();
        try {
            SearchPage page = shortsSearch(null, true).searchPage(SHORTS_QUERY, 1);
            for (TubeTrack t : page.items) tracks.add(t.asVideo(true));
        } catch (Exception ignored) { /* list just stays empty */ }
        if (!tracks.isEmpty()) {
            cachedShorts = tracks;
            cachedShortsTime = now;
        }
        return tracks;
    }

    /** A fresh search when shorts() refetches; otherwise the kept one, made on first use. */
    private static synchronized YouTubeSource shortsSearch(Context context, boolean fresh) {
        if (fresh || shortsSearch == null)
            shortsSearch = new YouTubeSource(context == null ? null : context.getApplicationContext(), "videos");
        return shortsSearch;
    }

    /** Page n of the shorts search. Pages load in order, so earlier ones are walked (from memory). */
    public static SearchPage shortsPage(Context context, int page) throws Exception {
        YouTubeSource search = shortsSearch(context, false);
        SearchPage found = search.searchPage(SHORTS_QUERY, 1);
        for (int i = 2; i <= page; i++) {
            if (!found.hasMore) return new SearchPage(Collections.<TubeTrack>emptyList(), false);
            found = search.searchPage(SHORTS_QUERY, i);
        }
        List<TubeTrack> tracks = new ArrayList<>();
        for (TubeTrack t : found.items) tracks.add(t.asVideo(true));
        return new SearchPage(tracks, found.hasMore);
    }

    /**
     * The whole method is synchronized, so NewPipe.init runs at most once per process even when
     * several threads race here first.
     */
    static synchronized void initNewPipe() {
        if (initialized) return;
        NewPipe.init(new DeviceDownloader());
        initialized = true;
    }

    @Override
    public String label() { return "YouTube"; }

    @Override
    public boolean owns(String identity) {
        if (identity == null || identity.isEmpty()) return false;
        /* Match the URI host including subdomains, then fall back to a plain text match. */
        try {
            URI uri = URI.create(identity);
            String host = uri.getHost();
            if (host != null && (host.equals("youtube.com") || host.endsWith(".youtube.com")
                    || host.equals("youtu.be") || host.endsWith(".youtu.be"))) return true;
        } catch (RuntimeException ignored) {
            /* Free-form strings (including the bare yt: marker) are not required to be
               absolute URIs. */
        }
        return identity.contains("youtube.com")
                || identity.contains("youtu.be")
                || identity.startsWith("yt:");
    }

    @Override
    public boolean playable(String uri) {
        if (uri == null || uri.isEmpty()) return false;
        try {
            URI parsed = URI.create(uri);
            String host = parsed.getHost();
            if (!"https".equalsIgnoreCase(parsed.getScheme())
                    || parsed.getUserInfo() != null
                    || host == null) return false;
            return (host.equals("googlevideo.com") || host.endsWith(".googlevideo.com")
                    || host.equals("youtube.com") || host.endsWith(".youtube.com"))
                    && (parsed.getPort() == -1 || parsed.getPort() == 443);
        } catch (RuntimeException e) {
            // A malformed URI counts as not playable instead of propagating.
            return false;
        }
    }

    @Override
    public List<TubeTrack> search(String query, int page) throws Exception {
        return searchPage(query, page).items;
    }

    @Override
    public SearchPage searchPage(String query, int page) throws Exception {
        return continuation.page(query, page);
    }

    private String firstResultFor(String query) throws Exception {
        if (query == null || query.trim().isEmpty())
            throw new IOException("Cannot search without a title");
        SearchExtractor search = ServiceList.YouTube.getSearchExtractor(query.trim());
        search.fetchPage();
        for (InfoItem item : search.getInitialPage().getItems()) {
            if (item instanceof StreamInfoItem)
                return ((StreamInfoItem) item).getUrl();
        }
        return null;
    }

    static TubeTrack track(StreamInfoItem item, boolean video) {
        TubeTrack track = new TubeTrack(item.getName(), item.getUrl(), video);
        track.source = "YouTube";
        String uploader = item.getUploaderName() == null ? "" : item.getUploaderName();
        // Strips a trailing " - Topic" from uploader names, so "Artist - Topic" becomes "Artist".
        track.artist = uploader.replaceAll(" - Topic$", "");
        // Negative durations become 0.
        track.duration = Math.max(0, item.getDuration());
        /* Keep the smallest https thumbnail at least 320 px wide (unknown widths count
           as 320), else the last one offered. */
        String best = "";
        int bestWidth = Integer.MAX_VALUE;
        for (Image image : item.getThumbnails()) {
            if (image.getUrl() == null || !image.getUrl().startsWith("https://"))
                continue;
            // An unknown width (0 or less) counts as 320, so it qualifies. With https widths 168,
            // 336 and 480, the 336 one is kept.
            int width = image.getWidth() <= 0 ? 320 : image.getWidth();
            if (width >= 320 && width < bestWidth) {
                best = image.getUrl();
                bestWidth = width;
            }
        }
        // This fallback is taken as is, so track art may be non-https or "" if its URL is null.
        if (best.isEmpty() && !item.getThumbnails().isEmpty())
            best = item.getThumbnails().get(item.getThumbnails().size() - 1).getUrl();
        track.art = best == null ? "" : best;
        return track;
    }

    /**
     * The smallest https thumbnail still at least 160 px wide, falling back
     * to the last one offered (or "" when none is usable).
     */
    static String bestThumb(List<Image> thumbnails) {
        if (thumbnails == null || thumbnails.isEmpty())
            return "";
        String best = "";
        int bestWidth = Integer.MAX_VALUE;
        for (Image image : thumbnails) {
            if (image.getUrl() == null || !image.getUrl().startsWith("https://"))
                continue;
            int width = image.getWidth() <= 0 ? 320 : image.getWidth();
            // The floor here is 160, not 320. With widths 120, 180 and 640, the 180 one is kept.
            if (width >= 160 && width < bestWidth) {
                best = image.getUrl();
                bestWidth = width;
            }
        }
        if (best.isEmpty()) {
            best = thumbnails.get(thumbnails.size() - 1).getUrl();
            if (best == null)
                best = "";
        }
        // Whatever was chosen, a non-https result becomes "".
        return best.startsWith("https://") ? best : "";
    }

    /**
     * A playlist search card: an album under the music_albums filter, otherwise
     * a playlist, detailed with its uploader and track count.
     */
    static TubeFolder folder(PlaylistInfoItem item, String filter) {
        String uploader = item.getUploaderName() == null
                ? "" : item.getUploaderName().replaceAll(" - Topic$", "");
        String detail = uploader.isEmpty() ? "" : uploader + " · ";
        // For example, uploader "Artist" with 12 streams gives "Artist · 12 tracks". A count of 0
        // or less leaves the count out.
        detail += item.getStreamCount() > 0 ? item.getStreamCount() + " tracks" : "";
        String kind = "music_albums".equals(filter) ? "album" : "playlist";
        return new TubeFolder(kind, item.getName(), item.getUrl(),
                bestThumb(item.getThumbnails()), detail.trim(), item.getStreamCount());
    }

    /** A channel search card, with the channel id captured when the url is the
        /channel/ form. */
    static TubeFolder folder(ChannelInfoItem item) {
        TubeFolder channel = new TubeFolder("channel", item.getName(), item.getUrl(),
                bestThumb(item.getThumbnails()),
                item.getSubscriberCount() >= 0 ? subscribers(item.getSubscriberCount()) : "",
                item.getStreamCount());
        if (item.getUrl() != null) {
            int i = item.getUrl().indexOf("/channel/");
            // 9 is the length of "/channel/". Anything after the id from '/', '?' or '#' is cut
            // off, so "…/channel/UCabc/videos?x" gives "UCabc".
            if (i >= 0) channel.channelId = item.getUrl().substring(i + 9).replaceAll("[/?#].*", "");
        }
        return channel;
    }

    static String subscribers(long subscribers) {
        // Locale.ROOT keeps '.' as the decimal mark on every device locale. For example, 2,500,000
        // becomes "2.5M subscribers" and 1,500 becomes "1.5K subscribers".
        if (subscribers >= 1000000) return String.format(Locale.ROOT, "%.1fM subscribers", subscribers / 1000000.0);
        if (subscribers >= 1000) return String.format(Locale.ROOT, "%.1fK subscribers", subscribers / 1000.0);
        return subscribers + " subscribers";
    }

    public static Listing playlistTracks(String url, Page page) throws Exception {
        initNewPipe();
        List<StreamInfoItem> streams;
        Page next;
        if (page == null) {
            PlaylistInfo playlist = PlaylistInfo.getInfo(ServiceList.YouTube, url);
            streams = playlist.getRelatedItems();
            next = playlist.getNextPage();
        } else {
            ListExtractor.InfoItemsPage<StreamInfoItem> found =
                    PlaylistInfo.getMoreItems(ServiceList.YouTube, url, page);
            streams = found.getItems();
            next = found.getNextPage();
        }
        List<TubeTrack> tracks = new ArrayList<>();
        for (StreamInfoItem stream : streams) {
            if (stream.getName() == null || stream.getName().isEmpty()
                    || stream.getUrl() == null || stream.getUrl().isEmpty()) continue;
            tracks.add(track(stream, false));
        }
        // An invalid next page becomes null, which callers read as the end of the list.
        return new Listing(tracks, Page.isValid(next) ? next : null);
    }

    /**
     * Turn a stored YouTube channel link into one the extractor can open.
     * An @handle link is resolved to the first channel found by a channel
     * search for the handle; every other input passes through untouched, and
     * a failed resolve passes through too.
     */
    public static String resolveChannelUrl(String url) {
        // Null or empty input yields "", not null.
        if (url == null || url.isEmpty()) return "";
        // Links already in /channel/UC form skip the lookup. The handle keeps its '@' and drops
        // any path after it, so "…/@name/videos" searches for "@name".
        if (!url.contains("/channel/UC") && url.contains("/@")) {
            String handle = url.substring(url.indexOf("/@") + 1).replaceAll("[/?#].*", "");
            try {
                SearchExtractor search = ServiceList.YouTube.getSearchExtractor(
                        handle, List.of("channels"), "");
                search.fetchPage();
                for (InfoItem item : search.getInitialPage().getItems())
                    if (item instanceof ChannelInfoItem && item.getUrl() != null
                            && !item.getUrl().isEmpty()) return item.getUrl();
            } catch (Exception ignored) {
                /* resolution is best-effort; the caller reports the real
                   problem if this fails */
            }
        }
        return url;
    }

    public static TubeFolder channel(String url) throws Exception {
        initNewPipe();
        String resolved = resolveChannelUrl(url);
        ChannelInfo channel = ChannelInfo.getInfo(ServiceList.YouTube, resolved);
        TubeFolder folder = new TubeFolder("channel", channel.getName(), channel.getUrl(),
                bestThumb(channel.getAvatars()), channel.getSubscriberCount() >= 0
                ? subscribers(channel.getSubscriberCount()) : "", -1);
        // A null id from the extractor is stored as "".
        folder.channelId = channel.getId() == null ? "" : channel.getId();
        /* Without an id from the extractor, take it from a /channel/ url. */
        if (folder.channelId.isEmpty() && resolved.contains("/channel/"))
            folder.channelId = resolved.substring(resolved.indexOf("/channel/") + 9)
                    .replaceAll("[/?#].*", "");
        return folder;
    }

    /** The channel's Videos-tab feed, paged. A channel with no tabs yields an
        empty page; if reading the channel fails on the first page, the latest
        uploads from the channel feed are used instead. */
    public static Listing channelTracks(String channelUrl, Page page) throws Exception {
        initNewPipe();
        String resolved = resolveChannelUrl(channelUrl);
        List<TubeTrack> tracks = new ArrayList<>();
        Page next = null;
        try {
            /* Prefer the Videos tab by its advertised content filter. */
            ChannelInfo info = ChannelInfo.getInfo(ServiceList.YouTube, resolved);
            ListLinkHandler videos = null;
            // A tab is chosen by its "videos" content filter. Failing that, the first tab is used,
            // and a channel with no tabs yields an empty page.
            if (info.getTabs() != null)
                for (ListLinkHandler tab : info.getTabs())
                    if (tab.getContentFilters() != null
                            && tab.getContentFilters().contains("videos"))
                        { videos = tab; break; }
            /* No videos tab: fall back to the first tab. */
            if (videos == null && info.getTabs() != null && !info.getTabs().isEmpty())
                videos = info.getTabs().get(0);
            if (videos != null) {
                List<InfoItem> found;
                if (page == null) {
                    ChannelTabInfo tab = ChannelTabInfo.getInfo(ServiceList.YouTube, videos);
                    found = tab.getRelatedItems();
                    next = tab.getNextPage();
                } else {
                    ListExtractor.InfoItemsPage<InfoItem> more =
                            ChannelTabInfo.getMoreItems(ServiceList.YouTube, videos, page);
                    found = more.getItems();
                    next = more.getNextPage();
                }
                for (InfoItem item : found) {
                    if (item instanceof StreamInfoItem) {
                        StreamInfoItem stream = (StreamInfoItem) item;
                        if (stream.getName() == null || stream.getName().isEmpty()
                                || stream.getUrl() == null || stream.getUrl().isEmpty()) continue;
                        tracks.add(track(stream, true));
                    }
                }
            }
        } catch (Exception ignored) {
            /* On the first page, fall back to the channel feed when the id is known. */
            if (page == null) {
                // The feed fallback runs only for the first page and only when the resolved URL
                // carries a /channel/ id. An @handle that failed to resolve yields an empty page.
                int i = resolved.indexOf("/channel/");
                String channelId = i >= 0 ? resolved.substring(i + 9).replaceAll("[/?#].*", "") : "";
                if (!channelId.isEmpty()) {
                    try {
                        List<TubeTrack> latest = ChannelFeed.latest(channelId);
                        // A null feed result adds nothing.
                        if (latest != null) tracks.addAll(latest);
                    } catch (Exception ignoredFeed) {}
                }
            }
        }
        return new Listing(tracks, Page.isValid(next) ? next : null);
    }

    /** The channel's Shorts tab, paged: tab found by its advertised content
        filter, empty page on any absence or failure. */
    public static Listing channelShorts(String channelUrl, Page page) throws Exception {
        initNewPipe();
        String resolved = resolveChannelUrl(channelUrl);
        List<TubeTrack> tracks = new ArrayList<>();
        Page next = null;
        try {
            ChannelInfo info = ChannelInfo.getInfo(ServiceList.YouTube, resolved);
            ListLinkHandler shorts = null;
            if (info.getTabs() != null)
                for (ListLinkHandler tab : info.getTabs())
                    if (tab.getContentFilters() != null
                            && tab.getContentFilters().contains("shorts"))
                        { shorts = tab; break; }
            if (shorts != null) {
                List<InfoItem> found;
                if (page == null) {
                    ChannelTabInfo tab = ChannelTabInfo.getInfo(ServiceList.YouTube, shorts);
                    found = tab.getRelatedItems();
                    next = tab.getNextPage();
                } else {
                    ListExtractor.InfoItemsPage<InfoItem> more =
                            ChannelTabInfo.getMoreItems(ServiceList.YouTube, shorts, page);
                    found = more.getItems();
                    next = more.getNextPage();
                }
                for (InfoItem item : found) {
                    if (item instanceof StreamInfoItem) {
                        StreamInfoItem stream = (StreamInfoItem) item;
                        if (stream.getName() == null || stream.getName().isEmpty()
                                || stream.getUrl() == null || stream.getUrl().isEmpty()) continue;
                        tracks.add(track(stream, true));
                    }
                }
            }
        } catch (Exception ignored) {
            /* best-effort: empty page, never a crash */
        }
        return new Listing(tracks, Page.isValid(next) ? next : null);
    }

    /** The channel url of the uploader of the video at `videoUrl`. */
    public static String uploaderUrl(String videoUrl) throws Exception {
        initNewPipe();
        return StreamInfo.getInfo(ServiceList.YouTube, videoUrl).getUploaderUrl();
    }

    /** Top-level comments, at most `limit`: a video with comments disabled yields
        an empty list. */
    public static List<Comment> comments(String videoUrl, int limit) throws Exception {
        initNewPipe();
        CommentsInfo info = CommentsInfo.getInfo(ServiceList.YouTube, videoUrl);
        List<Comment> out = new ArrayList<>();
        // A null info or disabled comments gives an empty list.
        if (info == null || info.isCommentsDisabled()) return out;
        for (CommentsInfoItem item : info.getRelatedItems()) {
            String text = item.getCommentText() == null ? "" : item.getCommentText().getContent();
            if (text == null || text.isEmpty()) continue;
            out.add(new Comment(item.getUploaderName(), text, item.getLikeCount(), item.isPinned()));
            // The size check follows the add, so a limit of zero or less still returns the first
            // non-empty comment.
            if (out.size() >= limit) break;
        }
        return out;
    }

    public static boolean isLikelyMusic(String title, String channel) {
        if (title == null || title.isEmpty()) return false;
        // The title is checked first. The channel pattern applies only when a channel name is
        // given. For example, "Team A vs Team B highlights" and "Top 10 #3" are both rejected.
        if (NON_MUSIC.matcher(title).find()) return false;
        if (channel != null && !channel.isEmpty() && NON_MUSIC_CHANNELS.matcher(channel).find()) return false;
        return true;
    }

    @Override
    public List<TubeTrack> related(TubeTrack track, int limit) throws Exception {
        // Unavailable imports get no recommendations and trigger no network calls.
        if (track.isUnavailableImport())
            return new ArrayList<>();
        initNewPipe();
        // A stored page this source does not own is replaced by a title search. A null result
        // skips straight to the search top-up.
        String page = owns(track.page)
                ? track.page : firstResultFor(track.title);
        List<TubeTrack> tracks = new ArrayList<>();
        if (page != null) {
            try {
                StreamInfo info = StreamInfo.getInfo(ServiceList.YouTube, page);
                for (InfoItem item : info.getRelatedItems()) {
                    if (!(item instanceof StreamInfoItem)) continue;
                    StreamInfoItem stream = (StreamInfoItem) item;
                    // Only regular videos pass: no live streams, no shorts, and only music-length
                    // durations.
                    if (stream.getStreamType() != StreamType.VIDEO_STREAM || stream.isShortFormContent()) continue;
                    if (!UpNext.musicLength(stream.getDuration())) continue;
                    if (stream.getName() == null || stream.getName().isEmpty()
                            || stream.getUrl() == null || stream.getUrl().isEmpty()) continue;
                    if (!isLikelyMusic(stream.getName(), stream.getUploaderName())) continue;
                    TubeTrack related = track(stream, track.video);
                    // The seed track itself is never returned, matched by id.
                    if (!related.id.equals(track.id)) tracks.add(related);
                    if (tracks.size() >= limit) break;
                }
            } catch (Exception ignored) {}
        }
        // When the related list comes up short, top up from a search by artist.
        if (tracks.size() < limit) {
            try {
                // Query order is the artist, then the title text before " - ", then the title with
                // common tags and brackets removed. For example, "Song (Official Video) [HD]"
                // becomes "Song".
                String query = track.artist == null ? "" : track.artist.trim();
                if (query.isEmpty() && track.title != null && track.title.contains(" - ")) query = track.title.split(" - ")[0].trim();
                if (query.isEmpty() && track.title != null) query = track.title.replaceAll("(?i)\\b(official\\s*video|music\\s*video|lyrics?|hd|4k|audio)\\b", "").replaceAll("[\\[\\]\\(\\)]", "").trim();
                if (!query.isEmpty()) {
                    // The search filter follows the seed's kind, "videos" or "music_songs", and
                    // candidates are converted to match it.
                    String musicFilter = track.video ? "videos" : "music_songs";
                    SearchPage results = new YouTubeSource(null, musicFilter).searchPage(query + " music", 1);
                    for (TubeTrack candidate : results.items) {
                        if (candidate == null || candidate.id.equals(track.id)) continue;
                        if (!isLikelyMusic(candidate.title, candidate.artist)) continue;
                        boolean present = false;
                        // Candidates already taken from the related list are skipped by id.
                        for (TubeTrack existing : tracks) present |= existing.id.equals(candidate.id);
                        if (present) continue;
                        tracks.add(candidate.asVideo(track.video));
                        if (tracks.size() >= limit) break;
                    }
                }
            } catch (Exception ignored) {}
        }
        return tracks;
    }

    @Override
    public String resolve(TubeTrack track) throws Exception {
        if (track == null) throw new IOException("No track specified");
        // A local copy always wins and skips every network step, including the identity check.
        if (!track.localUri.isEmpty()) return track.localUri;
        Sources.requireOnlineIdentity(track);
        initNewPipe();
        String page = track.page;
        // An identity this source does not own is replaced by the first search hit for the title.
        // A miss is an error, not a null result.
        if (!owns(page)) {
            page = firstResultFor(track.title);
            if (page == null || !owns(page))
                throw new IOException("Track not found on YouTube: " + track.title);
        }
        // getId() is available before fetchPage(), so the fallback can use it even when the fetch
        // itself is rejected.
        YoutubeStreamExtractor extractor = (YoutubeStreamExtractor) ServiceList.YouTube.getStreamExtractor(page);
        String key = NetworkKey.of(context);
        /* While YouTube blocks this network, streams come from the fallback clients. */
        if (YouTubeAccess.blocked(key, System.currentTimeMillis())) {
            Log.i("YouTubeSource", "YouTube blocked on " + key + ": using fallback clients for " + extractor.getId());
            return fromFallback(extractor.getId(), track);
        }
        try {
            extractor.fetchPage();
            YouTubeAccess.recordSuccess();
        } catch (SignInConfirmNotBotException e) {
            // Record the block with its time so later resolves on this network skip straight to
            // the fallback.
            YouTubeAccess.recordBlock(key, System.currentTimeMillis());
            Log.w("YouTubeSource", "ANDROID client blocked (" + key + "); trying visionOS/iOS for " + extractor.getId());
            return fromFallback(extractor.getId(), track);
        }
        if (track.video) return selectVideo(extractor.getVideoStreams());
        List<AudioStream> streams = extractor.getAudioStreams();
        if (streams == null || streams.isEmpty())
            throw new IOException("No audio streams available for: " + track.title);
        AudioStream chosen = null;
        // Preference order: itag 140 first, then any m4a stream, then whatever stream is listed
        // first.
        for (AudioStream candidate : streams) if (candidate.getItag() == 140) { chosen = candidate; break; }
        if (chosen == null) for (AudioStream candidate : streams)
            if (candidate.getFormat() != null && "m4a".equalsIgnoreCase(candidate.getFormat().getName())) { chosen = candidate; break; }
        if (chosen == null) chosen = streams.get(0);
        // Every returned URL must pass playable(); otherwise an IOException is thrown instead of a
        // URL.
        String content = playableOrThrow(chosen.getContent());
        route("resolved " + extractor.getId() + " via extractor, client=" + StreamHeaders.client(content));
        return content;
    }

    /** Logs the route a stream was resolved by; logging failures are ignored. */
    private static void route(String message) {
        // A throwing logger must never fail a resolve that already succeeded.
        try { Log.i("YouTubeSource", message); } catch (RuntimeException ignored) {}
    }

    private String fromFallback(String videoId, TubeTrack track) throws Exception {
        InnertubeFallback.Streams fallback = InnertubeFallback.fetch(videoId,
                track.video ? InnertubeFallback.Need.MUXED_VIDEO : InnertubeFallback.Need.AUDIO);
        String content = playableOrThrow(track.video
                ? FallbackSelection.muxedVideo(fallback)
                : FallbackSelection.audio(fallback));
        route("resolved " + videoId + " via fallback, client=" + StreamHeaders.client(content));
        return content;
    }

    private String playableOrThrow(String content) throws IOException {
        if (!playable(content)) throw new IOException("Unsupported media host for stream: " + content);
        return content;
    }

    public VideoResolution.Choice resolveVideo(TubeTrack track, String quality,
            boolean metered) throws Exception {
        if (track == null) throw new IOException("No track specified");
        Sources.requireOnlineIdentity(track);
        initNewPipe();
        String page = track.page;
        if (!owns(page)) {
            page = firstResultFor(track.title);
            if (page == null || !owns(page))
                throw new IOException("Track not found on YouTube: " + track.title);
        }
        YoutubeStreamExtractor extractor = (YoutubeStreamExtractor) ServiceList.YouTube.getStreamExtractor(page);
        String key = NetworkKey.of(context);
        if (YouTubeAccess.blocked(key, System.currentTimeMillis())) {
            return FallbackSelection.video(InnertubeFallback.fetch(extractor.getId(), InnertubeFallback.Need.VIDEO), quality, metered);
        }
        try {
            extractor.fetchPage();
            YouTubeAccess.recordSuccess();
        } catch (SignInConfirmNotBotException e) {
            YouTubeAccess.recordBlock(key, System.currentTimeMillis());
            return FallbackSelection.video(InnertubeFallback.fetch(extractor.getId(), InnertubeFallback.Need.VIDEO), quality, metered);
        }
        VideoResolution.Choice choice = VideoResolution.choose(extractor.getVideoStreams(), extractor.getVideoOnlyStreams(), extractor.getAudioStreams(), quality, metered);
        for (SubtitlesStream caption : extractor.getSubtitles(MediaFormat.VTT))
            if (caption.isUrl()) choice.captions.add(new CaptionTrack(caption.getContent(), caption.getLanguageTag()));
        return choice;
    }

    String selectVideo(List<VideoStream> streams) throws VideoUnavailableException {
        if (streams != null) for (VideoStream stream : streams) {
            // Only a muxed (audio plus video), progressive-HTTP MPEG-4 stream with a direct,
            // playable URL is accepted. The first such stream in list order wins.
            if (stream != null && !stream.isVideoOnly() && stream.isUrl()
                    && stream.getDeliveryMethod() == DeliveryMethod.PROGRESSIVE_HTTP
                    && stream.getFormat() == MediaFormat.MPEG_4 && playable(stream.getContent()))
                return stream.getContent();
        }
        // Reached when the list is null, empty or has no qualifying stream.
        throw new VideoUnavailableException();
    }

    /** HttpURLConnection downloader for NewPipe that keeps cookies set by responses. */
    private static final class DeviceDownloader extends org.schabi.newpipe.extractor.downloader.Downloader {
        private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";
        /**
         * Shared by every request in the process and mutated from response handling, so it is a
         * concurrent map.
         */
        private static final Map<String, String> COOKIES = new ConcurrentHashMap<>();

        static {
            // Seeded once per process before any request. Responses may overwrite these by name.
            COOKIES.put("SOCS", "CAISNQgDEitib3FfaWRlbnRpdHlmcm9udGVuZHVpc2VydmVyXzIwMjMwNjE4LjA2X3AwGgJlbhiAxJaYBg");
            COOKIES.put("PREF", "hl=en&gl=US");
            COOKIES.put("CONSENT", "YES+cb.20210328-17-p0.en+FX+478");
        }

        @Override
        public org.schabi.newpipe.extractor.downloader.Response execute(org.schabi.newpipe.extractor.downloader.Request request) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url()).openConnection();
            connection.setRequestMethod(request.httpMethod());
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            connection.setInstanceFollowRedirects(true);
            for (Map.Entry<String, List<String>> header : DownloaderHeaders.build(
                    request.url(), request.headers(), USER_AGENT, COOKIES).entrySet()) {
                // The first value replaces any existing header and later values are appended, so
                // every value of a multi-valued header is sent.
                boolean first = true;
                for (String value : header.getValue()) {
                    if (first) connection.setRequestProperty(header.getKey(), value);
                    else connection.addRequestProperty(header.getKey(), value);
                    first = false;
                }
            }
            if (request.dataToSend() != null) {
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(request.dataToSend());
                }
            }
            int status = connection.getResponseCode();
            String message = connection.getResponseMessage();
            Map<String, List<String>> responseHeaders = connection.getHeaderFields();
            List<String> setCookies = responseHeaders == null
                    ? null : responseHeaders.get("Set-Cookie");
            if (setCookies != null) for (String setCookie : setCookies) {
                int equals = setCookie.indexOf('=');
                // The name ends at the first '=' and the value ends at the first ';', so a value
                // may itself contain '='. For example, "PREF=hl=en; Path=/" stores PREF as
                // "hl=en". Attributes are dropped, and entries without a name before '=' are
                // skipped.
                int semicolon = setCookie.indexOf(';');
                if (equals > 0) {
                    String name = setCookie.substring(0, equals).trim();
                    String value = semicolon > equals
                            ? setCookie.substring(equals + 1, semicolon)
                            : setCookie.substring(equals + 1);
                    // Cookies are keyed by name only, with no domain or path, so a later
                    // Set-Cookie from any host replaces an earlier one of the same name, including
                    // the seeded ones.
                    COOKIES.put(name, value.trim());
                }
            }
            InputStream stream = status >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream();
            String body = "";
            if (stream != null) {
                try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    // Error statuses are read from the error stream so their body still reaches
                    // the extractor. That stream can be null, and then the body is left as "".
                    int count;
                    while ((count = stream.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                    // The body is always decoded as UTF-8, whatever charset the response declares.
                    body = bytes.toString("UTF-8");
                }
            }
            return new org.schabi.newpipe.extractor.downloader.Response(
                    status, message, responseHeaders, body, connection.getURL().toString());
        }
    }
}
