// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.services.youtube;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonParser;
import com.grack.nanojson.JsonParserException;

import java.io.IOException;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.channel.ChannelInfoItem;
import org.schabi.newpipe.extractor.comments.CommentsInfoItem;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;
import org.schabi.newpipe.extractor.localization.DateWrapper;
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem;
import org.schabi.newpipe.extractor.stream.Description;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.schabi.newpipe.extractor.stream.StreamType;

/**
 * The YouTube this stand-in serves: channels, videos, shorts, songs, playlists and albums read from
 * newpipe/youtube_catalogue.json, and every list computed from it on request.
 */
public final class YoutubeCatalogue {
    public static final String WWW = "https://www.youtube.com";
    private static final String MUSIC = "https://music.youtube.com";
    private static final Pattern VIDEO_ID =
            Pattern.compile("(?:[?&]v=|youtu\\.be/|/shorts/|/embed/|/live/)([A-Za-z0-9_-]{11})");
    private static final Pattern CHANNEL_ID = Pattern.compile("(?:/channel/|[?&]channel_id=)(UC[A-Za-z0-9_-]+)");
    private static final Pattern PLAYLIST_ID = Pattern.compile("[?&]list=([A-Za-z0-9_-]+)");
    private static YoutubeCatalogue loaded;

    private final Map<String, JsonObject> channels = new LinkedHashMap<>();
    private final Map<String, JsonObject> videos = new LinkedHashMap<>();
    private final Map<String, JsonObject> playlists = new LinkedHashMap<>();

    private YoutubeCatalogue(JsonObject root) {
        index(root.getArray("channels"), channels);
        index(root.getArray("videos"), videos);
        index(root.getArray("playlists"), playlists);
    }

    private static void index(JsonArray entries, Map<String, JsonObject> into) {
        for (Object entry : entries) into.put(((JsonObject) entry).getString("id"), (JsonObject) entry);
    }

    /**
     * The catalogue is read once from a bundled resource, so nothing goes through the Downloader
     * given to NewPipe.init, which the library's YouTube service uses to fetch pages.
     */
    public static synchronized YoutubeCatalogue get() throws IOException {
        if (loaded != null) return loaded;
        try (InputStream in = YoutubeCatalogue.class.getResourceAsStream("/newpipe/youtube_catalogue.json")) {
            if (in == null) throw new IOException("The YouTube catalogue is missing from the class path");
            loaded = new YoutubeCatalogue(JsonParser.object().from(in));
            return loaded;
        } catch (JsonParserException e) {
            throw new IOException("The YouTube catalogue cannot be read", e);
        }
    }

    /** The 11-character video id of a watch, youtu.be, shorts, embed or live link; null for anything else. */
    public static String videoId(String url) {
        Matcher m = url == null ? null : VIDEO_ID.matcher(url);
        return m != null && m.find() ? m.group(1) : null;
    }

    public static String channelId(String url) {
        Matcher m = url == null ? null : CHANNEL_ID.matcher(url);
        return m != null && m.find() ? m.group(1) : null;
    }

    public static String playlistId(String url) {
        Matcher m = url == null ? null : PLAYLIST_ID.matcher(url);
        return m != null && m.find() ? m.group(1) : null;
    }

    public JsonObject video(String id) throws ContentNotAvailableException {
        return find(videos, id, "This video is not available");
    }

    public JsonObject channel(String id) throws ContentNotAvailableException {
        return find(channels, id, "This channel does not exist");
    }

    public JsonObject playlist(String id) throws ContentNotAvailableException {
        return find(playlists, id, "This playlist does not exist");
    }

    private static JsonObject find(Map<String, JsonObject> entries, String id, String missing)
            throws ContentNotAvailableException {
        JsonObject entry = id == null ? null : entries.get(id);
        if (entry == null) throw new ContentNotAvailableException(missing + ": " + id);
        return entry;
    }

    public static String channelUrl(JsonObject channel) {
        return WWW + "/channel/" + channel.getString("id");
    }

    private String owner(JsonObject entry) {
        return channels.get(entry.getString("channel")).getString("name");
    }

    public static List<Image> thumbnails(String videoId) {
        String base = "https://i.ytimg.com/vi/" + videoId + "/";
        return List.of(new Image(base + "default.jpg", 90, 120), new Image(base + "mqdefault.jpg", 180, 320),
                new Image(base + "hqdefault.jpg", 360, 480));
    }

    public static List<Image> avatars(String channelId) {
        String base = "https://yt3.ggpht.com/" + channelId + "=s";
        return List.of(new Image(base + "88-c-k", 88, 88), new Image(base + "176-c-k", 176, 176),
                new Image(base + "800-c-k", 800, 800));
    }

    public StreamInfoItem stream(JsonObject video, boolean music) {
        JsonObject channel = channels.get(video.getString("channel"));
        return new StreamInfoItem((music ? MUSIC : WWW) + "/watch?v=" + video.getString("id"),
                video.getString("title"), thumbnails(video.getString("id")), channel.getString("name"),
                channelUrl(channel), video.getLong("seconds"), StreamType.VIDEO_STREAM,
                "short".equals(video.getString("kind")),
                new DateWrapper(OffsetDateTime.parse(video.getString("uploaded"))));
    }

    private ChannelInfoItem channelItem(JsonObject channel) {
        return new ChannelInfoItem(channelUrl(channel), channel.getString("name"), avatars(channel.getString("id")),
                channel.getLong("subscribers"), uploads(channel, null).size());
    }

    private PlaylistInfoItem playlistItem(JsonObject playlist) {
        JsonArray ids = playlist.getArray("videos");
        return new PlaylistInfoItem(WWW + "/playlist?list=" + playlist.getString("id"), playlist.getString("name"),
                thumbnails(ids.getString(0)), owner(playlist), ids.size());
    }

    /**
     * Results of a query under a content filter ("" for all kinds): every entry sharing a word with
     * the query, by title or name and uploader, most shared words first, catalogue order otherwise.
     */
    public List<InfoItem> search(String query, String filter) {
        Set<String> wanted = words(query);
        Map<InfoItem, Integer> scores = new LinkedHashMap<>();
        if (filter.isEmpty() || filter.equals("channels"))
            for (JsonObject c : channels.values())
                score(scores, wanted, channelItem(c), c.getString("name") + " " + c.getString("handle"));
        // Playlists are searched only for the empty, "playlists" and "music_albums" filters;
        // "music_albums" keeps albums, and "playlists" keeps the rest.
        if (filter.isEmpty() || filter.equals("playlists") || filter.equals("music_albums"))
            for (JsonObject p : playlists.values())
                if (filter.isEmpty() || p.getBoolean("album") == filter.equals("music_albums"))
                    score(scores, wanted, playlistItem(p), p.getString("name") + " " + owner(p));
        for (JsonObject v : videos.values())
            if (ofFilter(v, filter))
                score(scores, wanted, stream(v, filter.startsWith("music_")), v.getString("title") + " " + owner(v));
        List<InfoItem> found = new ArrayList<>(scores.keySet());
        found.sort((a, b) -> scores.get(b) - scores.get(a));
        return found;
    }

    private boolean ofFilter(JsonObject video, String filter) {
        String kind = video.getString("kind");
        switch (filter) {
            case "": return true;
            case "videos": return !kind.equals("song");
            case "music_songs": return kind.equals("song");
            case "music_videos": return kind.equals("video") && channels.get(video.getString("channel")).getBoolean("music");
            // Any other filter, including "music_playlists", which the library's YouTube search
            // accepts, matches no video here.
            default: return false;
        }
    }

    private static void score(Map<InfoItem, Integer> scores, Set<String> wanted, InfoItem item, String text) {
        Set<String> shared = new HashSet<>(words(text));
        shared.retainAll(wanted);
        if (!shared.isEmpty()) scores.put(item, shared.size());
    }

    private static Set<String> words(String text) {
        Set<String> words = new LinkedHashSet<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
            if (!word.isEmpty()) words.add(word);
        return words;
    }

    /** Videos (not shorts or songs), most watched first. */
    public List<StreamInfoItem> trending() {
        List<JsonObject> picked = new ArrayList<>();
        for (JsonObject v : videos.values()) if (v.getString("kind").equals("video")) picked.add(v);
        picked.sort((a, b) -> Long.compare(b.getLong("views"), a.getLong("views")));
        List<StreamInfoItem> items = new ArrayList<>();
        for (JsonObject v : picked) items.add(stream(v, false));
        return items;
    }

    /** A channel's uploads, newest first: "shorts", "videos" (all but shorts) or, for null, all. */
    public List<StreamInfoItem> uploads(JsonObject channel, String tab) {
        List<JsonObject> picked = new ArrayList<>();
        for (JsonObject v : videos.values())
            if (v.getString("channel").equals(channel.getString("id"))
                    && (tab == null || tab.equals("shorts") == v.getString("kind").equals("short")))
                picked.add(v);
        picked.sort((a, b) -> OffsetDateTime.parse(b.getString("uploaded"))
                .compareTo(OffsetDateTime.parse(a.getString("uploaded"))));
        List<StreamInfoItem> items = new ArrayList<>();
        for (JsonObject v : picked) items.add(stream(v, false));
        return items;
    }

    /** The tabs a channel has content for. */
    public List<ListLinkHandler> tabs(JsonObject channel) {
        List<ListLinkHandler> tabs = new ArrayList<>();
        for (String tab : List.of("videos", "shorts"))
            if (!uploads(channel, tab).isEmpty())
                tabs.add(new ListLinkHandler(channelUrl(channel) + "/" + tab, channel.getString("id"), List.of(tab)));
        return tabs;
    }

    public List<StreamInfoItem> playlistItems(String id) throws ContentNotAvailableException {
        List<StreamInfoItem> items = new ArrayList<>();
        for (Object videoId : playlist(id).getArray("videos")) items.add(stream(video((String) videoId), false));
        return items;
    }

    /** The entries the video names as related, then the rest of its channel's uploads. */
    public List<InfoItem> related(JsonObject video) {
        Set<String> ids = new LinkedHashSet<>();
        JsonArray named = video.getArray("related");
        if (named != null) for (Object id : named) ids.add((String) id);
        for (StreamInfoItem upload : uploads(channels.get(video.getString("channel")), null))
            ids.add(videoId(upload.getUrl()));
        ids.remove(video.getString("id"));
        List<InfoItem> items = new ArrayList<>();
        for (String id : ids) items.add(stream(videos.get(id), false));
        return items;
    }

    public List<CommentsInfoItem> comments(JsonObject video) {
        JsonArray given = video.getArray("comments");
        if (given == null) return Collections.emptyList();
        List<CommentsInfoItem> items = new ArrayList<>();
        for (int i = 0; i < given.size(); i++) {
            JsonArray c = given.getArray(i);
            items.add(new CommentsInfoItem(WWW + "/watch?v=" + video.getString("id") + "&lc=c" + i, c.getString(0),
                    new Description(c.getString(1)), c.getInt(2), c.getBoolean(3)));
        }
        return items;
    }

    static ExtractionException notA(String what, String url) {
        return new ExtractionException("Not a YouTube " + what + " URL: " + url);
    }
}
