package uk.co.cyvovel.auto.tube;

import java.net.URI;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * A googlevideo stream URL names the player client it was issued to in its c= parameter, and the
 * host expects requests for it to carry that client's User-Agent.
 */
public final class StreamHeaders {
    private static final String BROWSER = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";
    private static final Map<String, String> AGENTS = Map.of(
            "ANDROID", "com.google.android.youtube/19.28.35 (Linux; U; Android 14) gzip",
            "IOS", "com.google.ios.youtube/19.45.4 (iPhone16,2; U; CPU iOS 18_1_0 like Mac OS X;)",
            "VISIONOS", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/18.0 Safari/605.1.15",
            "WEB", BROWSER,
            "MWEB", BROWSER);

    private StreamHeaders() {}

    /** The c= client of a googlevideo URL, upper-cased; "unknown" for anything else. */
    public static String client(String url) {
        try {
            URI uri = URI.create(url);
            String host = uri.getHost();
            if (host != null && (host.equals("googlevideo.com") || host.endsWith(".googlevideo.com"))
                    && uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    if (pair.startsWith("c=") && pair.length() > 2) return pair.substring(2).toUpperCase(Locale.ROOT);
                }
            }
        } catch (RuntimeException ignored) {
            // A null or malformed URL names no client.
        }
        return "unknown";
    }

    /** The User-Agent of the stream's client; empty for other hosts and unknown clients. */
    public static Map<String, String> forStreamUrl(String url) {
        String agent = AGENTS.get(client(url));
        return agent == null ? Collections.<String, String>emptyMap() : Collections.singletonMap("User-Agent", agent);
    }
}
