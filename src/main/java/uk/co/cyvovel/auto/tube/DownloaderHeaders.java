/*
 * Builds a fresh header map for each request from the caller's headers, a fallback User-Agent and
 * a cookie map, with isYouTubePage deciding whether the cookie step runs at all.
 */
package uk.co.cyvovel.auto.tube;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Request headers for NewPipe requests. The supplied headers win; a User-Agent
 * is added only when none was supplied, and cookies are appended only for
 * YouTube hosts, never other extractors.
 */
public final class DownloaderHeaders {
    private DownloaderHeaders() {
    }

    public static Map<String, List<String>> build(String url, Map<String, List<String>> supplied,
                                                  String userAgent, Map<String, String> cookies) {
        // Insertion order is kept, so supplied headers come first and any added User-Agent or
        // Cookie entry goes after them.
        Map<String, List<String>> headers = new LinkedHashMap<>();
        boolean hasUserAgent = false;
        if (supplied != null) {
            for (Map.Entry<String, List<String>> entry : supplied.entrySet()) {
                // Null keys are dropped, and each value list is copied into a new ArrayList.
                if (entry.getKey() == null) continue;
                headers.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                // Matched case-insensitively, so a supplied user-agent or USER-AGENT key stops the
                // default from being added.
                if ("user-agent".equalsIgnoreCase(entry.getKey())) hasUserAgent = true;
            }
        }
        if (!hasUserAgent && userAgent != null) {
            headers.put("User-Agent", List.of(userAgent));
        }
        if (cookies != null && !cookies.isEmpty() && isYouTubePage(url)) {
            StringBuilder cookieHeader = new StringBuilder();
            for (Map.Entry<String, String> cookie : cookies.entrySet()) {
                // Pairs are joined with "; " in the map's iteration order, so cookies {a=1, b=2}
                // give a=1; b=2.
                if (cookieHeader.length() > 0) cookieHeader.append("; ");
                cookieHeader.append(cookie.getKey()).append('=').append(cookie.getValue());
            }
            headers.put("Cookie", List.of(cookieHeader.toString()));
        }
        return headers;
    }

    static boolean isYouTubePage(String url) {
        try {
            String host = URI.create(url).getHost();
            return host != null
                    && (host.equals("www.youtube.com") || host.equals("m.youtube.com")
                    || host.equals("youtube.com") || host.equals("music.youtube.com"));
        } catch (RuntimeException malformed) {
            return false;
        }
    }
}
