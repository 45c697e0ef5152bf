// Stand-in for androidx.media3.common.MediaMetadata: the descriptive fields this project sets and reads,
// with media3 1.4.1's media type values.
package androidx.media3.common;

import android.net.Uri;
import android.os.Bundle;

/**
 * Media3 compares metadata by its fields (all but extras), while this stub keeps Object's identity
 * equality, so two objects built from the same values are not equal.
 */
public final class MediaMetadata {
    public static final int MEDIA_TYPE_MIXED = 0;
    public static final int MEDIA_TYPE_MUSIC = 1;
    public static final int MEDIA_TYPE_PODCAST_EPISODE = 3;
    public static final int MEDIA_TYPE_RADIO_STATION = 4;
    public static final int MEDIA_TYPE_VIDEO = 6;
    public static final int MEDIA_TYPE_PLAYLIST = 13;
    public static final int MEDIA_TYPE_FOLDER_MIXED = 20;

    public static final MediaMetadata EMPTY = new Builder().build();

    public final CharSequence title;
    public final CharSequence displayTitle;
    public final CharSequence subtitle;
    public final CharSequence artist;
    public final CharSequence albumTitle;
    public final CharSequence station;
    public final CharSequence description;
    public final Uri artworkUri;
    public final Integer trackNumber;
    public final Integer mediaType;
    public final Boolean isBrowsable;
    public final Boolean isPlayable;
    public final Long durationMs;
    public final Bundle extras;

    private MediaMetadata(Builder b) {
        title = b.title;
        displayTitle = b.displayTitle;
        subtitle = b.subtitle;
        artist = b.artist;
        albumTitle = b.albumTitle;
        station = b.station;
        description = b.description;
        artworkUri = b.artworkUri;
        trackNumber = b.trackNumber;
        mediaType = b.mediaType;
        isBrowsable = b.isBrowsable;
        isPlayable = b.isPlayable;
        durationMs = b.durationMs;
        extras = b.extras;
    }

    public Builder buildUpon() {
        Builder b = new Builder();
        b.title = title;
        b.displayTitle = displayTitle;
        b.subtitle = subtitle;
        b.artist = artist;
        b.albumTitle = albumTitle;
        b.station = station;
        b.description = description;
        b.artworkUri = artworkUri;
        b.trackNumber = trackNumber;
        b.mediaType = mediaType;
        b.isBrowsable = isBrowsable;
        b.isPlayable = isPlayable;
        b.durationMs = durationMs;
        b.extras = extras;
        return b;
    }

    public static final class Builder {
        private CharSequence title, displayTitle, subtitle, artist, albumTitle, station, description;
        private Uri artworkUri;
        private Integer trackNumber, mediaType;
        private Boolean isBrowsable, isPlayable;
        private Long durationMs;
        private Bundle extras;

        public Builder setTitle(CharSequence v) { title = v; return this; }
        public Builder setDisplayTitle(CharSequence v) { displayTitle = v; return this; }
        public Builder setSubtitle(CharSequence v) { subtitle = v; return this; }
        public Builder setArtist(CharSequence v) { artist = v; return this; }
        public Builder setAlbumTitle(CharSequence v) { albumTitle = v; return this; }
        public Builder setStation(CharSequence v) { station = v; return this; }
        public Builder setDescription(CharSequence v) { description = v; return this; }
        public Builder setArtworkUri(Uri v) { artworkUri = v; return this; }
        public Builder setTrackNumber(Integer v) { trackNumber = v; return this; }
        public Builder setMediaType(Integer v) { mediaType = v; return this; }
        public Builder setIsBrowsable(Boolean v) { isBrowsable = v; return this; }
        public Builder setIsPlayable(Boolean v) { isPlayable = v; return this; }
        public Builder setDurationMs(Long v) { durationMs = v; return this; }
        public Builder setExtras(Bundle v) { extras = v; return this; }
        public MediaMetadata build() { return new MediaMetadata(this); }
    }
}
