// Stand-in for androidx.media3.common.MediaItem: id, metadata and the playable URI (local configuration)
// with its MIME type and subtitle tracks.
package androidx.media3.common;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

/**
 * Keeps Object's identity equality, so two items built from the same values are not equal, while
 * media3's MediaItem compares them by value.
 */
public final class MediaItem {
    public static final String DEFAULT_MEDIA_ID = "";

    public final String mediaId;
    public final LocalConfiguration localConfiguration;
    public final MediaMetadata mediaMetadata;

    private MediaItem(String mediaId, LocalConfiguration localConfiguration, MediaMetadata mediaMetadata) {
        this.mediaId = mediaId;
        this.localConfiguration = localConfiguration;
        this.mediaMetadata = mediaMetadata;
    }

    public static MediaItem fromUri(String uri) {
        return new Builder().setUri(uri).build();
    }

    public static MediaItem fromUri(Uri uri) {
        return new Builder().setUri(uri).build();
    }

    public Builder buildUpon() {
        Builder b = new Builder().setMediaId(mediaId).setMediaMetadata(mediaMetadata);
        if (localConfiguration != null) {
            b.uri = localConfiguration.uri;
            b.mimeType = localConfiguration.mimeType;
            b.subtitles = localConfiguration.subtitleConfigurations;
        }
        return b;
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final List<SubtitleConfiguration> subtitleConfigurations;

        LocalConfiguration(Uri uri, String mimeType, List<SubtitleConfiguration> subtitleConfigurations) {
            this.uri = uri;
            this.mimeType = mimeType;
            this.subtitleConfigurations = subtitleConfigurations;
        }
    }

    public static final class SubtitleConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final String language;
        public final String label;
        public final int selectionFlags;

        private SubtitleConfiguration(Builder b) {
            uri = b.uri;
            mimeType = b.mimeType;
            language = b.language;
            label = b.label;
            selectionFlags = b.selectionFlags;
        }

        public static final class Builder {
            private final Uri uri;
            private String mimeType, language, label;
            private int selectionFlags;

            public Builder(Uri uri) { this.uri = uri; }
            public Builder setMimeType(String v) { mimeType = v; return this; }
            public Builder setLanguage(String v) { language = v; return this; }
            public Builder setLabel(String v) { label = v; return this; }
            public Builder setSelectionFlags(int v) { selectionFlags = v; return this; }
            public SubtitleConfiguration build() { return new SubtitleConfiguration(this); }
        }
    }

    public static final class Builder {
        private String mediaId;
        private Uri uri;
        private String mimeType;
        private List<SubtitleConfiguration> subtitles = Collections.emptyList();
        private MediaMetadata mediaMetadata;

        public Builder setMediaId(String v) { mediaId = v; return this; }
        public Builder setUri(String v) { return setUri(v == null ? null : Uri.parse(v)); }
        public Builder setUri(Uri v) { uri = v; return this; }
        public Builder setMimeType(String v) { mimeType = v; return this; }
        public Builder setMediaMetadata(MediaMetadata v) { mediaMetadata = v; return this; }

        public Builder setSubtitleConfigurations(List<SubtitleConfiguration> v) {
            // Wraps the caller's list without copying it, so later changes to that list show in
            // built items, while media3 copies the list.
            subtitles = Collections.unmodifiableList(v);
            return this;
        }

        public MediaItem build() {
            LocalConfiguration local = uri == null ? null : new LocalConfiguration(uri, mimeType, subtitles);
            return new MediaItem(mediaId == null ? DEFAULT_MEDIA_ID : mediaId, local,
                    mediaMetadata == null ? MediaMetadata.EMPTY : mediaMetadata);
        }
    }
}
