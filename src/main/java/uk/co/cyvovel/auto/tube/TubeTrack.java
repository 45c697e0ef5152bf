/*
 * Holds one library entry as public mutable fields, built either from a title, page and mode or
 * from its JSON form, and written back by json() with the same keys the JSON constructor reads.
 * The id is a name-based UUID of the page and the mode, so the same page in the same mode always
 * gives the same id. item() turns these fields into a Media3 MediaItem for browsing or playback.
 */
package uk.co.cyvovel.auto.tube;

import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** One browsable Tube item: searchable remotely, playable when its URL is playable. */
public final class TubeTrack {
    /**
     * Compared against source, not against downloadState, by isUnavailableImport().
     */
    public static final String UNAVAILABLE_IMPORT = "Import unavailable";

    public String owner = "";
    public String id, title, page, source, art = "", artist = "";
    /**
     * duration is in seconds (item() multiplies it by 1000); added is epoch milliseconds at
     * creation.
     */
    public long duration, added;
    // Upload time in epoch ms, for channel feed entries; 0 when unknown.
    public long uploadedAt;
    public boolean video, favourite, liked, watchLater;
    public String localUri = "";
    // Address of an imported file; when set, the track plays through this
    // app's library provider.
    public String importUri = "";
    public long downloadId;
    public String downloadOwner = "";
    public String downloadState = "";
    public String playlist = "";

    /** True for a track whose source is marked as an unavailable import. */
    public boolean isUnavailableImport() {
        return UNAVAILABLE_IMPORT.equals(source);
    }

    public TubeTrack(String title, String page, boolean video) {
        this.title = title;
        this.page = page;
        this.video = video;
        this.source = sourceFor(page);
        // Audio and video are independent library entries even when they
        // come from the same page or local file.
        this.id = "tube." + UUID.nameUUIDFromBytes((page + "|" + video).getBytes(StandardCharsets.UTF_8));
        this.added = System.currentTimeMillis();
    }
    public TubeTrack(JSONObject object) {
        owner = object.optString("owner");
        id = object.optString("id"); title = object.optString("title"); page = object.optString("page");
        // When the stored object has no source key, the label is derived again from the page.
        source = object.optString("source", sourceFor(object.optString("page")));
        art = object.optString("art"); artist = object.optString("artist"); duration = object.optLong("duration");
        // Missing keys read as "" for strings, 0 for numbers and false for booleans, so older
        // stored objects load without errors.
        video = object.optBoolean("video"); favourite = object.optBoolean("favourite"); localUri = object.optString("localUri");
        importUri = object.optString("importUri");
        downloadId = object.optLong("downloadId"); downloadOwner = object.optString("downloadOwner"); downloadState = object.optString("downloadState");
        playlist = object.optString("playlist");
        added = object.optLong("added");
        uploadedAt = object.optLong("uploadedAt");
        liked = object.optBoolean("liked"); watchLater = object.optBoolean("watchLater");
    }
    public static String sourceFor(String url) {
        // Substring checks run in order and the first match wins; any other non-empty URL falls
        // through to the final label.
        if (url == null || url.isEmpty()) return "On this device";
        if (url.contains("selomusic.co.uk")) return "SÉLO";
        if (url.contains("archive.org")) return "Internet Archive";
        if (url.contains("youtube.com") || url.contains("youtu.be")) return "YouTube";
        return "Tubidy";
    }

    public JSONObject json() {
        JSONObject object = new JSONObject();
        try {
            object.put("owner", owner).put("id", id).put("title", title).put("page", page).put("source", source)
                .put("art", art).put("artist", artist).put("duration", duration).put("video", video)
                .put("favourite", favourite).put("localUri", localUri).put("downloadId", downloadId)
                .put("importUri", importUri)
                .put("downloadOwner", downloadOwner).put("downloadState", downloadState).put("playlist", playlist)
                .put("added", added).put("uploadedAt", uploadedAt)
                .put("liked", liked).put("watchLater", watchLater);
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        return object;
    }

    public JSONObject toJson() { return json(); }

    public static TubeTrack fromJson(JSONObject object) { return new TubeTrack(object); }

    public static TubeTrack fromJson(String json) {
        // Malformed text gives null instead of an exception, so callers must check for it.
        try { return new TubeTrack(new JSONObject(json)); }
        catch (JSONException ignored) { return null; }
    }

    /** Same search result in the requested mode. The app assigns a different id. */
    public TubeTrack asVideo(boolean wanted) {
        // The new track gets its own id and added time; the favourite, liked, watch-later,
        // playlist and download fields are not carried over.
        TubeTrack track = new TubeTrack(title, page, wanted);
        track.art = art;
        track.artist = artist;
        track.duration = duration;
        return track;
    }

    public MediaItem item(String playableUri) {
        // The artist falls back to the source label, and the subtitle shows "Saved offline" only
        // when localUri is set. A duration of 215 becomes 215000 ms, and 0 becomes null, meaning
        // unknown.
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .setTitle(title).setArtist(artist.isEmpty() ? source : artist)
                .setSubtitle(localUri.isEmpty() ? source : "Saved offline")
                .setDurationMs(duration > 0 ? Long.valueOf(duration * 1_000) : null)
                .setIsBrowsable(false).setIsPlayable(true)
                .setMediaType(video ? MediaMetadata.MEDIA_TYPE_VIDEO : MediaMetadata.MEDIA_TYPE_MUSIC);
        // Only https artwork addresses are passed on; any other value leaves the item without
        // artwork.
        if (art != null && art.startsWith("https://")) {
            try { metadata.setArtworkUri(Uri.parse(art)); } catch (Throwable ignored) { }
        }
        MediaItem.Builder builder = new MediaItem.Builder().setMediaId(id).setMediaMetadata(metadata.build());
        // With a null or empty argument the item carries only its id and metadata and needs a URI
        // set elsewhere before it can play.
        if (playableUri != null && !playableUri.isEmpty()) {
            try { builder.setUri(Uri.parse(playableUri)); } catch (Throwable ignored) { }
        }
        return builder.build();
    }
}
