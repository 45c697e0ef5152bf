package uk.co.cyvovel.auto.tube;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Scrapes search results and resolves a track page to a media link through the site's JSON API.
 * Each retry gets a fresh Session, so cookies and the XSRF token never carry over between
 * attempts.
 */
public final class TubidySource implements MediaSource {
    static final int ATTEMPTS = 3;
    static final String BLOCKED = "The music source is running a browser check, so online search is unavailable. Library, Downloads and Favourites still work.";
    private static final long BACKOFF_MS = 1_500;
    private static final int POLLS = 8;
    private static final String ENTRY = "https://muchmax.co.za"; // redirects are followed to the live site
    /**
     * Captures the quoted argument of App.video('...') in the track page; resolveOnce posts that
     * string back as "payload" to the formats API. A single quote inside the value would end the
     * match early.
     */
    private static final Pattern PAYLOAD = Pattern.compile("App\\.video\\('([^']+)'\\)");
    /** Count of requests that succeeded only after a retry. */
    static final AtomicInteger HEALED = new AtomicInteger();

    @Override public String label() { return "Tubidy"; }
    @Override public boolean owns(String url) { return safeSite(url); }
    @Override public boolean playable(String url) { return safeMediaUrl(url); }

    /**
     * Media links must be https on d2mefast.net or one of its subdomains, on the default port or
     * 443, with no user info. The suffix includes the dot, so a host such as "xd2mefast.net"
     * fails. Null or unparseable input gives false.
     */
    public static boolean safeMediaUrl(String value) {
        try {
            URI uri = URI.create(value);
            String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getUserInfo() == null
                    && host != null && (host.equals("d2mefast.net") || host.endsWith(".d2mefast.net"))
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * Unlike safeMediaUrl, the scheme check is case-sensitive and hosts must match the set
     * exactly, with no subdomains. request runs this check on every redirect hop.
     */
    private static boolean safeSite(String value) {
        try {
            URI uri = URI.create(value);
            String host = uri.getHost();
            return "https".equals(uri.getScheme()) && uri.getUserInfo() == null
                    && Set.of("tubidy.mobi", "www.tubidy.mobi", "muchmax.co.za", "leopardtoad.co.za", "tvsite.co.za").contains(host)
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (RuntimeException ignored) { return false; }
    }

    /** A client-side proof-of-work gate, not a failed search or token. */
    static boolean challengePage(String html) {
        // Both the HTML-escaped and the plain apostrophe are checked, since the phrase may arrive
        // in either form.
        return html.contains("anubis_challenge") || html.contains("/.within.website/x/cmd/anubis/")
                || html.contains("Making sure you&#39;re not a bot") || html.contains("Making sure you're not a bot");
    }

    /** Index of the first format matching the request: a video label for video, otherwise an mp3
     *  label, falling back to the first audio label. Null labels never match. */
    static int pickFormat(List<String> labels, boolean video) {
        // In audio mode a later mp3 beats an earlier audio label: ["Audio 128k", "MP3 320k"] gives
        // 1. In video mode ["MP3", "Video 360p"] gives 1. An empty list, or no match, gives -1.
        int fallbackAudio = -1;
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i) == null ? "" : labels.get(i).toLowerCase(Locale.ROOT);
            if (video) {
                if (label.contains("video")) return i;
                continue;
            }
            if (label.contains("mp3")) return i;
            if (fallbackAudio < 0 && label.contains("audio")) fallbackAudio = i;
        }
        return fallbackAudio;
    }

    /** Hostname only, for diagnostics; paths, query values and fragments are left out. */
    static String describe(String raw) {
        try {
            String host = URI.create(raw).getHost();
            // URI.create("") has no host, so the result is "empty". Null input throws inside the
            // try and gives "unparseable".
            return host != null ? host : (raw.isEmpty() ? "empty" : "no host");
        } catch (RuntimeException ignored) { return "unparseable"; }
    }

    /** Requests a one-byte range and returns the HTTP status, or -1 when there is no answer. */
    private static int probe(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // These timeouts are shorter than in Session.request because only the status line is
            // needed.
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(8_000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) ExamplePlayer/1.0");
            // A one-byte range keeps the check cheap. A server that honours it answers 206 instead
            // of sending the whole file.
            connection.setRequestProperty("Range", "bytes=0-0");
            return connection.getResponseCode();
        } catch (IOException ignored) {
            return -1;
        } finally {
            // Runs on every exit path, including exceptions that are not IOExceptions.
            if (connection != null) connection.disconnect();
        }
    }

    /** Whether a format carries a non-empty payload. */
    static boolean ready(JSONObject reply) {
        Object link = reply.opt("payload");
        // Numbers or other JSON values under "payload" do not count. Only a non-empty String does.
        return link instanceof String && !((String) link).isEmpty();
    }

    private static final class Response {
        final String body;
        final String url;
        Response(String body, String url) { this.body = body; this.url = url; }
    }

    /** A repeatable request, run against a fresh session each time. */
    private interface Attempt<T> {
        T run(Session session) throws Exception;
    }

    /** Thrown from within an attempt to ask for another try. Any other IOException is final. */
    static final class Hiccup extends IOException {
        Hiccup(String message) { super(message); }
    }

    /** Cookie jar and resolved origin for a single attempt. */
    private static final class Session {
        /**
         * ACCEPT_ORIGINAL_SERVER rejects cookies whose domain does not match the responding host.
         * The null store gives each Session its own empty in-memory jar.
         */
        final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        String origin;

        String origin() throws Exception {
            if (origin != null) return origin;
            Response entry = request(ENTRY, null);
            URI uri = URI.create(entry.url);
            return origin = uri.getScheme() + "://" + uri.getHost();
        }

        /** GET, or POST of a JSON body, following up to four redirects within the known site hosts. */
        Response request(String start, JSONObject body) throws Exception {
            String url = start;
            // Each pass handles one hop. Five redirects in a row end in a Hiccup, so a redirect
            // loop is retried with a new session.
            for (int redirects = 0; redirects < 5; redirects++) {
                // Runs before the first connection too. Leaving the known hosts is a final
                // IOException, not a Hiccup, so it is not retried.
                if (!safeSite(url)) throw new IOException("The music source changed address. An adapter update is needed.");
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(20_000);
                // Redirects are followed by hand so that every hop passes safeSite and its cookies
                // are stored against its own host.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) ExamplePlayer/1.0");
                connection.setRequestProperty("Accept", body == null ? "text/html" : "application/json");
                URI uri = URI.create(url);
                // The map from CookieManager.get holds the "Cookie" header for this URI; its
                // values are joined into one header.
                for (Map.Entry<String, List<String>> cookie : cookies.get(uri, Collections.emptyMap()).entrySet())
                    connection.setRequestProperty(cookie.getKey(), String.join("; ", cookie.getValue()));
                try {
                    if (body != null) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                        // POSTs come only from resolveOnce, which sets origin first, so Referer
                        // holds the site origin there.
                        connection.setRequestProperty("Referer", origin + "/");
                        for (HttpCookie token : cookies.getCookieStore().get(uri))
                            if (token.getName().equals("XSRF-TOKEN"))
                                connection.setRequestProperty("X-XSRF-TOKEN", URLDecoder.decode(token.getValue(), "UTF-8"));
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    int code = connection.getResponseCode();
                    // Stored before the status is checked, so cookies set on redirects and error
                    // replies reach the next hop.
                    cookies.put(uri, connection.getHeaderFields());
                    if (code >= 300 && code < 400) {
                        String next = connection.getHeaderField("Location");
                        if (next == null) throw new Hiccup("The music source sent an incomplete redirect.");
                        // A relative Location resolves against the current URL. The safeSite check
                        // at the top of the loop then vets it.
                        url = uri.resolve(next).toString();
                        continue;
                    }
                    if (transientStatus(code))
                        throw new Hiccup("The music source refused the request (HTTP " + code + ").");
                    // Other codes, such as 404, are final and not retried.
                    if (code != 200) throw new IOException("Music source returned HTTP " + code + ". Try another version.");
                    try (InputStream in = connection.getInputStream();
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] part = new byte[8192];
                        int read;
                        while ((read = in.read(part)) != -1) {
                            // Checked per chunk, so a cancelled thread stops a long download
                            // promptly.
                            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                            output.write(part, 0, read);
                            // Checked after each write, so the buffer can pass 4,000,000 bytes by
                            // up to one 8192-byte chunk before this fails.
                            if (output.size() > 4_000_000) throw new IOException("Source response too large");
                        }
                        String text = output.toString("UTF-8");
                        // A challenge page is a final IOException carrying BLOCKED, not a Hiccup,
                        // so it is never retried.
                        if (challengePage(text))
                            throw new IOException(BLOCKED);
                        return new Response(text, url);
                    }
                } finally { connection.disconnect(); }
            }
            throw new Hiccup("The music source redirected too many times.");
        }
    }

    /** Runs the attempt up to ATTEMPTS times, retrying only on Hiccup with a growing pause. */
    private static <T> T withRetry(Attempt<T> attempt) throws Exception {
        Hiccup last = null;
        // The loop ends without returning only through a Hiccup on the final attempt, so last is
        // set when the throw below runs.
        for (int attemptNumber = 1; attemptNumber <= ATTEMPTS; attemptNumber++) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            try {
                T value = attempt.run(new Session());
                // Counts successes on the second or third attempt.
                if (attemptNumber > 1) HEALED.incrementAndGet();
                return value;
            } catch (Hiccup hiccup) {
                last = hiccup;
                if (attemptNumber == ATTEMPTS) break;
                // Waits 1,500 ms after the first failure and 3,000 ms after the second. There is
                // no pause after the last attempt.
                Thread.sleep(BACKOFF_MS * attemptNumber);
            }
        }
        throw new IOException(last.getMessage() + " Tried 3 times.");
    }

    /** 403/408/425/429/5xx: temporary refusals worth another try. */
    static boolean transientStatus(int code) {
        return code == 403 || code == 408 || code == 425 || code == 429 || code >= 500;
    }

    @Override public List<TubeTrack> search(String query, int pageNumber) throws Exception {
        String trimmed = query.trim();
        // A blank query returns an empty list without any request.
        if (trimmed.isEmpty()) return Collections.emptyList();
        return withRetry(session -> {
            Response response = session.request(session.origin() + "/search?q=" + URLEncoder.encode(trimmed, "UTF-8")
                    + "&page=" + Math.max(1, pageNumber), null);
            Document document = Jsoup.parse(response.body, response.url);
            LinkedHashMap<String, TubeTrack> results = new LinkedHashMap<>();
            // Only links inside h2 or h3 headings that point at /download/ count as results.
            for (Element link : document.select("h3 a[href*=/download/], h2 a[href*=/download/]")) {
                String href = link.absUrl("href");
                String title = link.text().trim();
                // Results are keyed by absolute href, so for a repeated link the first title wins
                // and page order is kept. Off-site links and empty titles are dropped.
                if (safeSite(href) && !title.isEmpty()) results.putIfAbsent(href, new TubeTrack(title, href, false));
            }
            return new ArrayList<>(results.values());
        });
    }

    @Override public String resolve(TubeTrack track) throws Exception {
        // A downloaded track plays from its local URI with no network call.
        if (!track.localUri.isEmpty()) return track.localUri;
        if (!safeSite(track.page)) throw new IOException("Unsupported music source");
        if (!track.video)
            return withRetry(session -> resolveOnce(session, track));
        try {
            return withRetry(session -> resolveOnce(session, track));
        } catch (IOException exhausted) {
            // For video only, the final error gains advice to switch to audio or try another
            // result.
            throw new IOException(exhausted.getMessage() + " Listen to the audio version instead, or try another result.");
        }
    }

    private static String resolveOnce(Session session, TubeTrack track) throws Exception {
        Response page = session.request(track.page, null);
        URI uri = URI.create(page.url);
        // API calls go to the host that served the page after redirects, not to the one cached
        // from ENTRY.
        session.origin = uri.getScheme() + "://" + uri.getHost();
        Matcher matcher = PAYLOAD.matcher(page.body);
        if (!matcher.find()) throw new Hiccup("The music source did not include this track.");
        JSONObject body = new JSONObject().put("payload", matcher.group(1));
        // At most 8 polls, each followed by a 2,500 ms pause, which is about 20 s of waiting before
        // the Hiccup below.
        for (int poll = 0; poll < POLLS; poll++) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            JSONObject reply = new JSONObject(session.request(session.origin + "/api/video/formats", body).body);
            JSONArray formats = reply.optJSONArray("formats");
            List<String> labels = new ArrayList<>();
            // Parallel to labels, but formats without a payload become null, so pickFormat skips
            // them.
            List<String> usable = new ArrayList<>();
            if (formats != null) for (int i = 0; i < formats.length(); i++) {
                JSONObject format = formats.getJSONObject(i);
                String label = format.optString("label");
                labels.add(label);
                usable.add(ready(format) ? label : null);
            }
            int pick = pickFormat(usable, track.video);
            if (pick >= 0) {
                // pick indexes formats directly. formats is non-null here because a non-negative
                // pick needs a non-empty list.
                JSONObject play = new JSONObject(session.request(session.origin + "/api/video/play",
                        new JSONObject().put("payload", formats.getJSONObject(pick).getString("payload"))).body);
                String link = play.optString("link");
                // optString gives "" when "link" is missing, and that fails the check.
                if (!safeMediaUrl(link))
                    throw new Hiccup("The music source answered with an unsupported media address (" + describe(link) + ").");
                if (track.video) {
                    // Check that the stream actually starts before handing it to the player.
                    int verdict = probe(link);
                    // A verdict of -1 means no answer from probe, and it is reported as such.
                    if (!playableProbe(verdict))
                        throw new Hiccup("The video stream would not start ("
                                + (verdict < 0 ? "no response from " + describe(link) : "HTTP " + verdict) + ").");
                }
                return link;
            }
            // The server reports it has finished or failed, so polling stops here either way.
            boolean exhausted = reply.optBoolean("processed")
                    || reply.optString("status").equalsIgnoreCase("error");
            // labels keeps payload-less formats, so this tests whether the wanted kind was listed
            // at all.
            if (exhausted && pickFormat(labels, track.video) >= 0)
                // Listed but without a link; a fresh session may produce one.
                throw new Hiccup("The music source listed this track without a playable link.");
            // Nothing of the wanted kind was listed. This is final and not retried.
            if (exhausted) throw new IOException("This version is unavailable in the selected format. Try another result.");
            Thread.sleep(2_500);
        }
        throw new Hiccup("The music source took too long to prepare this track.");
    }

    /** 200, or 206 for a partial answer to the range request, means the stream starts. */
    static boolean playableProbe(int status) {
        return status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_PARTIAL;
    }
}
