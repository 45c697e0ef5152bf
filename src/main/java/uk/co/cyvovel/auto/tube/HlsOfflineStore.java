package uk.co.cyvovel.auto.tube;

import java.net.URI;
import java.util.Locale;

/** Tells HLS manifests apart from progressive streams. */
public final class HlsOfflineStore {
    private HlsOfflineStore() {}

    /** True for an .m3u8 path or a googlevideo /api/manifest/hls_ manifest. */
    public static boolean isHlsUrl(String url) {
        if (url == null) return false;
        try {
            URI uri = URI.create(url.trim());
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            return path.endsWith(".m3u8")
                    || (host.endsWith("googlevideo.com") && path.startsWith("/api/manifest/hls_"));
        } catch (RuntimeException notAUrl) {
            return false;
        }
    }
}
