/*
 * Builds the car media-browse tree as Media3 MediaItems, drawing on the saved Tube index, the
 * phone's local library, radio stations and packaged soundscapes. children() goes forward: it
 * switches on a parent id and assembles folders, command items and playable leaves through the
 * folder, action, tubeItem, localBrowseItem, radioItem and scape builders. resolve() goes the
 * other way, turning an id back into the item the browser showed, either by re-listing the parents
 * that could have produced it or by parsing its prefix. Leaf ids carry the folder they were listed
 * in, so the same track in two folders stays distinct and can be resolved again. Nothing is cached
 * here: each call rebuilds its items from the store and LocalLibrary.
 */
package uk.co.cyvovel.auto.media;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import uk.co.cyvovel.auto.R;
import uk.co.cyvovel.auto.radio.RadioDirectory;
import uk.co.cyvovel.auto.radio.RadioFavourites;
import uk.co.cyvovel.auto.radio.Station;
import uk.co.cyvovel.auto.tube.LibraryIndex;
import uk.co.cyvovel.auto.tube.TubeStore;
import uk.co.cyvovel.auto.tube.TubeTrack;
import uk.co.cyvovel.auto.tube.UpNext;

/**
 * Every browsable folder and playable leaf, and the metadata each one carries.
 */
final class CarTree {
    /**
     * Ids of the fixed folders and command items. children() switches on these and resolve()
     * compares against them, so changing a value changes the ids the media surface sends back. The
     * "tube" prefix on TUBE_PLAY_ALL and TUBE_SHUFFLE is what resolve uses to choose the TUBE
     * listing over MUSIC.
     */
    static final String ROOT = "root";
    static final String TUBE = "tube";
    static final String MUSIC = "music";
    static final String PLAY_ALL = "local.playall";
    static final String SHUFFLE = "local.shuffle";
    static final String TUBE_PLAY_ALL = "tube.playall";
    static final String TUBE_SHUFFLE = "tube.shuffle";
    static final String ALL_PLAY = "collections.playall";
    static final String ALL_SHUFFLE = "collections.shuffle";
    static final String UP_NEXT = "tube.upnext";
    static final String COLLECTIONS = "tube.collections";
    static final String EVERYTHING = "collections.everything";
    static final String FAVOURITES = "tube.favourites";
    static final String OFFLINE = "tube.offline";
    static final String PLAYLISTS = "tube.playlists";
    static final String RADIO = "radio";
    static final String MORE = "more";
    static final String RESONANCE = "resonance";
    static final String ALBUMS = "music.albums";
    static final String ASSISTANTS = "assistants";
    static final String ARTISTS = "music.artists";
    static final String SONGS = "music.songs";
    static final String MUSIC_PERMISSION = "music.permission";
    /**
     * Extras keys for the platform's media content-style hints; only hints(), grouped() and
     * tubeItem() write them.
     */
    private static final String KEY_BROWSABLE =
            "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";
    private static final String KEY_PLAYABLE =
            "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";
    private static final String KEY_GROUP =
            "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT";
    private static final String KEY_DOWNLOAD =
            "android.media.extra.DOWNLOAD_STATUS";
    /**
     * Values of the platform's content-style constants for list, grid, category list and category
     * grid. DOWNLOADED shares the value 2 with GRID but is written under the download-status key,
     * not a style key.
     */
    static final int LIST = 1;
    static final int GRID = 2;
    static final int DOWNLOADED = 2;
    static final int CATEGORY_LIST = 3;
    static final int CATEGORY_GRID = 4;
    /**
     * Group titles written under the group-title hint; items in one list that carry the same
     * string are shown under one header.
     */
    static final String GROUP_BROWSE = "Browse";
    static final String GROUP_TRACKS = "Saved tracks";
    static final String GROUP_PHONE = "On this phone";
    static final String GROUP_QUICK = "Quick play";
    static final String GROUP_SAVED = "Saved in Tube";

    private final boolean tubeEdition = true;

    private final Context c;
    private final TubeStore store;

    /**
     * Keeps the application context rather than the caller's, so the tree does not hold on to a
     * shorter-lived context.
     */
    CarTree(Context c, TubeStore store) {
        this.c = c.getApplicationContext();
        this.store = store;
    }

    /** Makes a packaged drawable addressable as a content URI. */
    Uri res(String name) {
        return Uri.parse("android.resource://" + c.getPackageName()
                + "/drawable/" + name);
    }

    /** Makes a packaged raw sound addressable as a local playable content URI. */
    private Uri raw(int id) {
        // Uses the numeric-id form of the resource URI, so the player can open the sound directly
        // without a name lookup.
        return Uri.parse("android.resource://" + c.getPackageName()
                + "/" + id);
    }

    /**
     * Content-style hints telling the media surface how to render a category
     * and its children.
     */
    static Bundle hints(int browsable, int playable, String group) {
        // Zero or negative style values and a null group leave their key out, letting the surface
        // use its default. For example, hints(0, LIST, null) sets only the playable hint.
        Bundle b = new Bundle();
        if (browsable > 0) b.putInt(KEY_BROWSABLE, browsable);
        if (playable > 0) b.putInt(KEY_PLAYABLE, playable);
        if (group != null) b.putString(KEY_GROUP, group);
        return b;
    }

    /** A browsable category. Never playable: tapping descends. */
    MediaItem folder(String id, String title, String subtitle, Uri art,
                     Bundle extras) {
        // Art and extras are optional; a null for either leaves that field unset on the metadata.
        MediaMetadata.Builder m = new MediaMetadata.Builder()
                .setTitle(title)
                .setDisplayTitle(title)
                .setSubtitle(subtitle)
                .setIsBrowsable(true)
                .setIsPlayable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED);
        if (art != null) m.setArtworkUri(art);
        if (extras != null) m.setExtras(extras);
        return new MediaItem.Builder().setMediaId(id).setMediaMetadata(m.build()).build();
    }

    /** A playable command item, such as Play all or Shuffle. */
    MediaItem action(String id, String title, String sub, String icon,
                     String group) {
        // Artwork always comes from a packaged drawable, and the extras carry only the group
        // title, which places these commands under their header.
        MediaMetadata m = new MediaMetadata.Builder()
                .setTitle(title)
                .setDisplayTitle(title)
                .setSubtitle(sub)
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_PLAYLIST)
                .setArtworkUri(res(icon))
                .setExtras(hints(0, 0, group))
                .build();
        return new MediaItem.Builder().setMediaId(id).setMediaMetadata(m).build();
    }

    /** Root of the whole tree. */
    MediaItem root() {
        // The root has no artwork and no style hints; its title is the app name.
        return folder(ROOT, c.getString(R.string.app_name), "Your music", null, null);
    }

    /** The contents of a folder. Unknown ids yield an empty list. */
    List<MediaItem> children(String parentId) {
        // A string switch throws NullPointerException on a null id, so callers must pass a
        // non-null parentId; resolve() checks for null before it calls this.
        switch (parentId) {
            case ROOT:
                // The four top-level folders. Collections asks for its children as a category grid
                // and More as a category list; every other folder leaves the browsable style
                // unset.
                return List.of(
                        folder(TUBE, "Tube", "Your saved music", res("ic_music_note"),
                                hints(0, LIST, null)),
                        folder(COLLECTIONS, "Collections",
                                "Everything, favourites, playlists, phone",
                                res("ic_layers"), hints(CATEGORY_GRID, LIST, null)),
                        folder(RADIO, "Radio", "UK DAB stations, online", res("ic_radio"),
                                hints(0, LIST, null)),
                        folder(MORE, "More", "Offline sounds", res("ic_apps"),
                                hints(CATEGORY_LIST, LIST, null)));
            case COLLECTIONS: {
                // Counts are read again on every listing so the subtitles match current contents.
                // The phone count comes from LocalLibrary.tracks, which is also used when access
                // has not been granted.
                LibraryIndex idx = store.index();
                int saved = idx.audio(TUBE).size();
                int phone = LocalLibrary.tracks(c).size();
                int favourites = idx.audio(FAVOURITES).size();
                int offline = idx.audio(OFFLINE).size();
                int playlists = idx.playlists().size();
                // With 3 saved and 1 phone track, the Everything subtitle reads "4 tracks · saved
                // and phone". Phone music shows a song count only when LocalLibrary.allowed is
                // true, and "Tap to allow" otherwise.
                return List.of(
                        folder(EVERYTHING, "Everything",
                                count(saved + phone, "track") + " \u00b7 saved and phone",
                                res("ic_library_music"), hints(0, LIST, null)),
                        folder(FAVOURITES, "Favourites", count(favourites, "track"),
                                res("ic_favorite"), hints(0, LIST, null)),
                        folder(OFFLINE, "Downloads", count(offline, "track") + " offline",
                                res("ic_download"), hints(0, LIST, null)),
                        folder(PLAYLISTS, "Playlists", count(playlists, "playlist"),
                                res("ic_queue_music"), hints(LIST, LIST, null)),
                        folder(MUSIC, "Phone music",
                                LocalLibrary.allowed(c)
                                        ? count(phone, "song") + " \u00b7 albums and artists"
                                        : "Tap to allow",
                                res("ic_smartphone"), hints(CATEGORY_LIST, LIST, null)));
            }
            // Saved tracks come first, then phone tracks, in the same order that everything() uses
            // for playback.
            case EVERYTHING: {
                List<TubeTrack> saved = store.index().audio(TUBE);
                List<MediaItem> phone = LocalLibrary.tracks(c);
                List<MediaItem> out = new ArrayList<>();
                int total = saved.size() + phone.size();
                // The Play all and Shuffle commands appear only when there is at least one track.
                // resolve() depends on this: with nothing saved, it returns null for ALL_PLAY and
                // ALL_SHUFFLE.
                if (total > 0) {
                    out.add(action(ALL_PLAY, "Play all", count(total, "track"),
                            "ic_play", GROUP_QUICK));
                    out.add(action(ALL_SHUFFLE, "Shuffle", "Mix saved and phone music",
                            "ic_shuffle", GROUP_QUICK));
                }
                // EVERYTHING is passed as the parent so each track's id names this folder rather
                // than TUBE.
                for (TubeTrack t : saved) out.add(tubeItem(t, EVERYTHING, GROUP_SAVED));
                for (MediaItem local : phone)
                    out.add(grouped(localBrowseItem(local, EVERYTHING), GROUP_PHONE));
                // When access is missing, the permission prompt is added at the end, after any
                // tracks that were listed.
                if (!LocalLibrary.allowed(c)) out.add(permissionPrompt().get(0));
                return out;
            }
            // An empty index yields an empty list with no Play all or Shuffle entries. The
            // subtitle handles the plural inline, so 1 gives "1 saved track".
            case TUBE: {
                List<TubeTrack> tracks = store.index().audio(TUBE);
                if (tracks.isEmpty()) return Collections.emptyList();
                List<MediaItem> out = new ArrayList<>();
                out.add(action(TUBE_PLAY_ALL, "Play all",
                        tracks.size() + (tracks.size() == 1 ? " saved track" : " saved tracks"),
                        "ic_play", GROUP_QUICK));
                out.add(action(TUBE_SHUFFLE, "Shuffle", "Mix every saved track",
                        "ic_shuffle", GROUP_QUICK));
                for (TubeTrack t : tracks) out.add(tubeItem(t, TUBE, GROUP_TRACKS));
                return out;
            }
            // Favourites and Downloads list bare tracks with no command items and no group header.
            case FAVOURITES:
            case OFFLINE:
                return tubeItems(parentId);
            // With no phone tracks, this returns an empty list, so the Albums, Artists and All
            // songs folders are hidden as well.
            case MUSIC: {
                List<MediaItem> tracks = LocalLibrary.tracks(c);
                if (tracks.isEmpty()) return Collections.emptyList();
                List<MediaItem> out = new ArrayList<>();
                out.add(action(PLAY_ALL, "Play all", count(tracks.size(), "song"),
                        "ic_play", GROUP_QUICK));
                out.add(action(SHUFFLE, "Shuffle", "Mix everything on the phone",
                        "ic_shuffle", GROUP_QUICK));
                out.add(folder(ALBUMS, "Albums", count(LocalLibrary.albums(c).size(), "album"),
                        res("ic_album"), hints(GRID, LIST, GROUP_BROWSE)));
                out.add(folder(ARTISTS, "Artists", count(LocalLibrary.artists(c).size(), "artist"),
                        res("ic_person"), hints(LIST, LIST, GROUP_BROWSE)));
                out.add(folder(SONGS, "All songs", "A to Z", res("ic_library_music"),
                        hints(0, LIST, GROUP_BROWSE)));
                return out;
            }
            // The playlist name is placed into the folder id unencoded. The default branch below
            // recognises the "tube.playlist." prefix and passes the whole id to the index as the
            // folder key.
            case PLAYLISTS: {
                List<MediaItem> out = new ArrayList<>();
                for (String name : store.index().playlists())
                    out.add(folder("tube.playlist." + name, name,
                            count(store.index().audio("tube.playlist." + name).size(),
                                    "track"),
                            res("ic_queue_music"), hints(0, LIST, null)));
                return out;
            }
            // Album ids are numeric. localFolderTracks parses them back with Long.parseLong, so
            // anything after "music.album." that is not a number gives an empty folder.
            case ALBUMS: {
                List<MediaItem> out = new ArrayList<>();
                for (LocalLibrary.Album a : LocalLibrary.albums(c))
                    out.add(folder("music.album." + a.id, a.title,
                            a.artist + " • " + count(a.count, "song"),
                            ArtProvider.albumArt(c, a.id), hints(0, LIST, null)));
                return out;
            }
            // Artist names are Base64-encoded so any characters they contain survive inside the
            // id. localFolderTracks decodes them to fetch the tracks again.
            case ARTISTS: {
                List<MediaItem> out = new ArrayList<>();
                for (String artist : LocalLibrary.artists(c))
                    out.add(folder("music.artist." + encode(artist), artist,
                            count(LocalLibrary.artistTracks(c, artist).size(), "song"),
                            res("ic_person"), hints(0, LIST, null)));
                return out;
            }
            // All songs returns the library items unchanged, with their "local." ids and URIs.
            // resolve() finds these through its "local." branch, not the "localq." one.
            case SONGS:
                return LocalLibrary.tracks(c);
            // A single playable entry. resolve() finds its id only by re-listing this folder,
            // because no prefix branch matches it.
            case ASSISTANTS:
                return List.of(new MediaItem.Builder()
                        .setMediaId("assistant.pharoah")
                        .setMediaMetadata(new MediaMetadata.Builder()
                                .setTitle("Ask Beacon AI")
                                .setDisplayTitle("Ask Beacon AI")
                                .setSubtitle("Tap, then speak after the tone")
                                .setIsBrowsable(false).setIsPlayable(true)
                                .setMediaType(MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE)
                                .setArtworkUri(res("ic_spark")).build()).build());
            // One folder, whose soundscapes are shown as a grid.
            case MORE: {
                List<MediaItem> out = new ArrayList<>();
                out.add(folder(RESONANCE, "Offline sounds", "Rain, ocean and river",
                        res("ic_waves"), hints(0, GRID, null)));
                return out;
            }
            case RESONANCE:
                return resonance();
            // Saved favourites come first, under a Favourites header. They use Station.favouriteId
            // so they stay distinct from the same station's id in its own group, and a saved id
            // with no matching station is skipped. The groups then follow in RadioDirectory.GROUPS
            // order.
            case RADIO: {
                List<MediaItem> out = new ArrayList<>();
                for (String id : RadioFavourites.all(c)) {
                    Station station = RadioDirectory.find(c, id);
                    if (station != null)
                        out.add(radioItem(station, Station.favouriteId(station.id), "Favourites"));
                }
                for (String group : RadioDirectory.GROUPS)
                    for (Station station : RadioDirectory.inGroup(c, group))
                        out.add(radioItem(station, station.id, group));
                return out;
            }
            // Ids built at run time are recognised by prefix. Album and artist tracks are wrapped
            // with this parent id so each entry can be resolved back to its folder. Any other id
            // gives an empty list.
            default:
                if (parentId.startsWith("tube.playlist."))
                    return tubeItems(parentId);
                if (parentId.startsWith("music.album.")
                        || parentId.startsWith("music.artist.")) {
                    List<MediaItem> tracks = localFolderTracks(parentId);
                    List<MediaItem> out = new ArrayList<>();
                    for (MediaItem track : tracks)
                        out.add(localBrowseItem(track, parentId));
                    return out;
                }
                return Collections.emptyList();
        }
    }

    /**
     * Returned as a one-item list so it can stand as a folder's children; the Everything listing
     * and resolve() take its only element.
     */
    List<MediaItem> permissionPrompt() {
        return List.of(new MediaItem.Builder()
                .setMediaId(MUSIC_PERMISSION)
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle("Allow phone music")
                        .setDisplayTitle("Allow phone music")
                        .setSubtitle("Open " + c.getString(R.string.app_name)
                                + " on the phone and tap Allow saved music")
                        .setIsBrowsable(false)
                        .setIsPlayable(true)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_MIXED)
                        .setArtworkUri(res("ic_lock"))
                        .build())
                .build());
    }

    /**
     * parentId serves both as the index folder key and as the folder recorded in each track's
     * browse id.
     */
    private List<MediaItem> tubeItems(String parentId) {
        List<TubeTrack> tracks = store.index().audio(parentId);
        List<MediaItem> out = new ArrayList<>();
        for (TubeTrack t : tracks) out.add(tubeItem(t, parentId, null));
        return out;
    }

    /**
     * A playable saved track; its media id carries the folder it was listed in.
     */
    MediaItem tubeItem(TubeTrack t, String parentId, String group) {
        // A track counts as offline when its localUri is non-empty, and it then carries the
        // downloaded status. Its artist, page and localUri must be non-null, since isEmpty is
        // called on them.
        boolean offline = !t.localUri.isEmpty();
        Bundle extras = hints(0, 0, group);
        if (offline) extras.putInt(KEY_DOWNLOAD, DOWNLOADED);
        // Subtitle cases: an offline track shows "Saved offline"; otherwise a track with no page
        // shows "On this phone", and one with a page shows "Streams from <source>". Only https
        // artwork goes through ArtProvider.remote; all other values use the packaged art.
        MediaMetadata.Builder m = new MediaMetadata.Builder()
                .setTitle(t.title)
                .setDisplayTitle(t.title)
                // Falls back to the source when the track has no artist.
                .setArtist(t.artist.isEmpty()
                        ? (t.page.isEmpty() ? "On this phone" : t.source)
                        : t.artist)
                .setSubtitle(offline ? "Saved offline"
                        : t.page.isEmpty() ? "On this phone" : "Streams from " + t.source)
                .setAlbumTitle("Beacon Tube")
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                .setArtworkUri(t.art != null && t.art.startsWith("https://")
                        ? ArtProvider.remote(c, t.art) : res("art_tube"))
                .setExtras(extras);
        // Duration is kept in seconds, so 215 becomes 215000 ms. The long literal keeps the
        // product from overflowing int, and zero or negative values leave the duration unset.
        if (t.duration > 0) m.setDurationMs(t.duration * 1000L);
        return new MediaItem.Builder()
                .setMediaId(LibraryIndex.browseId(parentId, t.id))
                .setMediaMetadata(m.build())
                .build();
    }

    /** The same track with a playback URI the player can resolve. */
    MediaItem playableTube(TubeTrack t, String parentId) {
        // Items from tubeItem have no URI. This adds one that names only the track id, so the
        // folder is known only from the media id.
        return tubeItem(t, parentId, null).buildUpon()
                .setUri("pharoahtube://track/" + t.id)
                .build();
    }

    /**
     * The local media id must begin with "local.", because that prefix is cut off. With parent
     * "music.album.42" and id "local.7", the result is "localq." + encode("music.album.42") +
     * ".7". The URL-safe Base64 alphabet has no dots, so the first dot after the prefix always
     * ends the folder part.
     */
    MediaItem localBrowseItem(MediaItem local, String parentId) {
        // The browse id encodes the folder so the entry can be resolved again;
        // the local URI is kept off the browse entry.
        return local.buildUpon()
                .setMediaId("localq." + encode(parentId) + "."
                        + local.mediaId.substring("local.".length()))
                .setUri((android.net.Uri) null)
                .build();
    }

    /**
     * Existing extras are copied first so other hints on the item survive, and a null extras
     * bundle is allowed. The group title then replaces any earlier one.
     */
    static MediaItem grouped(MediaItem item, String group) {
        Bundle extras = new Bundle();
        if (item.mediaMetadata.extras != null) extras.putAll(item.mediaMetadata.extras);
        extras.putString(KEY_GROUP, group);
        return item.buildUpon().setMediaMetadata(item.mediaMetadata.buildUpon()
                .setExtras(extras).build()).build();
    }

    /**
     * The queue behind the Everything commands. Tube tracks get playable URIs from playableTube,
     * while library tracks already carry theirs.
     */
    List<MediaItem> everything() {
        List<MediaItem> out = new ArrayList<>();
        for (TubeTrack tr : store.index().audio(TUBE))
            out.add(playableTube(tr, EVERYTHING));
        out.addAll(LocalLibrary.tracks(c));
        return out;
    }

    /**
     * URL-safe Base64 without padding, so the result holds only letters, digits, '-' and '_',
     * which are safe inside dot-separated ids.
     */
    static String encode(String v) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(v.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Malformed input gives an empty string instead of an exception, because the decoder's
     * IllegalArgumentException is a RuntimeException. An undecodable artist id therefore looks up
     * the artist "".
     */
    static String decode(String v) {
        try {
            return new String(Base64.getUrlDecoder().decode(v), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Reads the folder part of a "localq." id, between the prefix and the next dot, and decodes
     * it. An id with no later dot is treated as belonging to All songs.
     */
    static String localFolder(String id) {
        int first = id.indexOf('.', "localq.".length());
        return first < 0 ? SONGS : decode(id.substring("localq.".length(), first));
    }

    /**
     * Rebuilds the library's own "local." id from whatever follows the folder part, so
     * "localq.<folder>.7" gives "local.7". With no folder dot, it returns an empty string, which
     * matches no track.
     */
    static String localTrackId(String id) {
        int first = id.indexOf('.', "localq.".length());
        return first < 0 ? "" : "local." + id.substring(first + 1);
    }

    /**
     * Any id that is neither an album nor an artist folder, including SONGS, gets every phone
     * track.
     */
    List<MediaItem> localFolderTracks(String parentId) {
        if (parentId.startsWith("music.album."))
            try {
                return LocalLibrary.albumTracks(c,
                        Long.parseLong(parentId.substring("music.album.".length())));
            } catch (NumberFormatException e) {
                return Collections.emptyList();
            }
        if (parentId.startsWith("music.artist."))
            return LocalLibrary.artistTracks(c,
                    decode(parentId.substring("music.artist.".length())));
        return LocalLibrary.tracks(c);
    }

    /**
     * The three soundscapes listed under Offline sounds; search() filters these same items.
     */
    List<MediaItem> resonance() {
        return List.of(
                scape("rain", "Rain", R.raw.resonance_rain),
                scape("ocean", "Ocean", R.raw.resonance_ocean),
                scape("river", "River", R.raw.resonance_river));
    }

    /**
     * Each soundscape carries a raw-resource URI, so it plays with no lookup. Its artwork name is
     * built from the same short id, such as art_resonance_rain.
     */
    private MediaItem scape(String id, String title, int raw) {
        return new MediaItem.Builder()
                .setMediaId("resonance." + id)
                .setUri(raw(raw))
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(title)
                        .setArtist("Resonance")
                        .setSubtitle("Offline soundscape • loops")
                        .setAlbumTitle("Resonance")
                        .setIsBrowsable(false)
                        .setIsPlayable(true)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                        .setArtworkUri(res("art_resonance_" + id))
                        .build())
                .build();
    }

    MediaItem radioItem(Station s, String id, String group) {
        // With codec "MP3" and bitrate 128, detail is " · MP3 128k"; a bitrate of 0 gives " ·
        // MP3". An empty codec hides the bitrate as well, because the whole concatenation sits
        // inside the ternary.
        String detail = s.codec.isEmpty() ? "" : " · " + s.codec
                + (s.bitrate > 0 ? " " + s.bitrate + "k" : "");
        // The stream URL is placed on the item itself, so a station plays without any further
        // resolving. A station with no favicon gets the packaged radio art.
        return new MediaItem.Builder()
                .setMediaId(id)
                .setUri(s.url)
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(s.name)
                        .setDisplayTitle(s.name)
                        .setStation(s.name)
                        .setArtist("Live radio")
                        .setSubtitle(s.group + detail)
                        .setAlbumTitle("Radio")
                        .setIsBrowsable(false)
                        .setIsPlayable(true)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                        .setArtworkUri(s.favicon.isEmpty() ? res("art_radio")
                                : ArtProvider.remote(c, s.favicon))
                        .setExtras(hints(0, 0, group))
                        .build())
                .build();
    }

    /**
     * Reverse lookup: an id becomes the same item the browser showed.
     */
    MediaItem resolve(String id) {
        // Returns null for a null or empty id, which also keeps children() from being called with
        // null.
        if (id == null || id.isEmpty()) return null;
        if (ROOT.equals(id)) return root();
        // Fixed ids are found by rebuilding each candidate parent's listing, so each call here
        // reads the index and library again. This loop must come before the prefix branches,
        // because ids such as "tube.favourites" would otherwise be looked up as tracks.
        for (String parent : List.of(ROOT, COLLECTIONS, MUSIC, RADIO, MORE,
                RESONANCE, ASSISTANTS)) {
            for (MediaItem item : children(parent))
                if (item.mediaId.equals(id)) return item;
        }
        // These commands exist only in the Everything listing, and only when it has tracks, so an
        // empty collection gives null.
        if (id.equals(ALL_PLAY) || id.equals(ALL_SHUFFLE)) {
            for (MediaItem item : children(EVERYTHING))
                if (item.mediaId.equals(id)) return item;
            return null;
        }
        // These are tested before the "tube." and "local." branches, which would otherwise treat
        // "tube.playall" or "local.playall" as track ids. The "tube" prefix picks the TUBE
        // listing; the others are looked up in MUSIC.
        if (id.equals(TUBE_PLAY_ALL) || id.equals(TUBE_SHUFFLE)
                || id.equals(PLAY_ALL) || id.equals(SHUFFLE)) {
            for (MediaItem item : children(id.startsWith(TUBE) ? TUBE : MUSIC))
                if (item.mediaId.equals(id)) return item;
            return null;
        }
        if (id.equals(MUSIC_PERMISSION)) return permissionPrompt().get(0);
        // The playlist folder is rebuilt from the id alone. Its title is the part after the
        // prefix, and its subtitle is fixed, unlike the track-count subtitle in the PLAYLISTS
        // listing.
        if (id.startsWith("tube.playlist."))
            return folder(id, id.substring("tube.playlist.".length()),
                    "Beacon Tube", res("ic_queue_music"), hints(0, LIST, null));
        // Any id beginning with "radio" that was not matched above is passed to the directory.
        // Resolved stations carry no group header.
        if (id.startsWith("radio")) {
            Station station = RadioDirectory.find(c, id);
            return station == null ? null : radioItem(station, id, null);
        }
        // The saved index is checked first, then the up-next queue. Video tracks give null, and
        // the folder for the rebuilt item comes from the id through LibraryIndex.folderId.
        if (id.startsWith("tube.") || id.startsWith("tubeq.")) {
            TubeTrack t = store.index().find(id);
            if (t == null) t = UpNext.find(id);
            return t == null || t.video ? null
                    : tubeItem(t, LibraryIndex.folderId(id), null);
        }
        // Album and artist folders are found by re-listing ALBUMS or ARTISTS, so their subtitles
        // and art match what was shown.
        if (id.startsWith("music.album.") || id.startsWith("music.artist.")) {
            for (MediaItem item : children(id.startsWith("music.album.")
                    ? ALBUMS : ARTISTS))
                if (item.mediaId.equals(id)) return item;
            return null;
        }
        // The track is looked up in the folder encoded in its id and then wrapped again, so the
        // result has the same id and no URI, just as it was browsed.
        if (id.startsWith("localq.")) {
            String trackId = localTrackId(id);
            for (MediaItem item : localFolderTracks(localFolder(id)))
                if (item.mediaId.equals(trackId))
                    return localBrowseItem(item, localFolder(id));
            return null;
        }
        // Plain library ids, such as those listed under All songs, resolve to the library item
        // with its URI.
        if (id.startsWith("local.")) {
            for (MediaItem item : LocalLibrary.tracks(c))
                if (item.mediaId.equals(id)) return item;
            return null;
        }
        // The last fallback: MediaRequest.query extracts a prompt from the id, and an id it cannot
        // parse gives null. The title names the provider through label().
        String prompt = MediaRequest.query(id);
        return prompt == null ? null : new MediaItem.Builder()
                .setMediaId(id)
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle("Ask " + label(MediaRequest.provider(id)))
                        .setDisplayTitle("Ask " + label(MediaRequest.provider(id)))
                        .setSubtitle(prompt)
                        .setIsBrowsable(false)
                        .setIsPlayable(true)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE)
                        .setArtworkUri(res("ic_spark"))
                        .build())
                .build();
    }

    /** Matches saved Tube titles, phone music and offline soundscapes. */
    List<MediaItem> search(String query) {
        // A null or blank query gives no results. Saved tracks and soundscapes are matched by a
        // case-insensitive substring of the title, compared in the root locale so the result does
        // not depend on device language.
        if (query == null || query.isBlank()) return Collections.emptyList();
        String needle = query.toLowerCase(Locale.ROOT);
        List<MediaItem> out = new ArrayList<>();
        for (TubeTrack track : store.index().audio(TUBE))
            if (track.title.toLowerCase(Locale.ROOT).contains(needle))
                out.add(tubeItem(track, TUBE, null));
        // The library receives the original query, not the lower-cased one, and does its own
        // matching. Results come in this order: saved tracks, then phone music, then soundscapes.
        out.addAll(LocalLibrary.matching(c, query));
        for (MediaItem soundscape : resonance())
            if (String.valueOf(soundscape.mediaMetadata.title).toLowerCase(Locale.ROOT)
                    .contains(needle)) out.add(soundscape);
        return out;
    }

    static String label(String provider) {
        // Maps a provider key to the name used in "Ask …" titles. Any other key, including null,
        // falls through to the final label.
        return "pharoah".equals(provider) ? "Beacon AI"
                : "claude".equals(provider) ? "Claude" : "ChatGPT";
    }

    private static String count(int n, String noun) {
        // Adds an "s" unless n is exactly 1, so count(1, "track") gives "1 track" and count(0,
        // "song") gives "0 songs".
        return n + " " + noun + (n == 1 ? "" : "s");
    }
}
