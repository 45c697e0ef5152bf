package uk.co.cyvovel.auto.tube;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SÉLO. Free audio tracks listed from a slimmed catalogue of slug, title,
 * subtitle and catalogue number.
 *
 * Every track lives at https://selomusic.co.uk/audio/<slug>.mp3, so the
 * slug IS the url and playback points straight at the file.
 */
public final class SeloSource implements MediaSource {

    static final String HOST = "selomusic.co.uk";
    /** The slimmed catalogue ships in the APK (res/raw/selo_catalogue.json,
     *  so tracks are findable with no network) and, when reachable, is
     *  refreshed from this address. */
    private static final String REMOTE = "https://selomusic.co.uk/selo-catalogue.json";

    /** Each row: slug, title, subtitle, catalogue number. */
    private List<String[]> rows;
    private boolean remoteTried;
    /** Why the catalogue came back empty; null when it loaded. */
    private volatile String catalogueError;
    private final Resources resources;
    private final int rawId;

    public SeloSource(Context context) {
        resources = context.getApplicationContext().getResources();
        rawId = resources.getIdentifier("selo_catalogue", "raw",
            context.getApplicationContext().getPackageName());
    }

    @Override public String label() {
        return "S\u00c9LO";
    }

    @Override public boolean owns(String url) {
        String host = host(url);
        // Unlike playable(), this does not demand https, so an http link on this host is owned but
        // resolve() rejects it.
        return host != null && host.equals(HOST) && url.contains("/audio/");
    }

    @Override public boolean playable(String url) {
        String host = host(url);
        return host != null && host.equals(HOST)
            && url.startsWith("https://") && url.contains("/audio/");
    }

    private static String host(String url) {
        // No credentials
        try {
            URI u = URI.create(url);
            // A URL carrying user-info gets a null host, so neither owns() nor playable() accepts
            // it.
            return u.getUserInfo() == null ? u.getHost() : null;
        } catch (RuntimeException notAUrl) {
            return null;
        }
    }

    static String pageFor(String slug) {
        return "https://" + HOST + "/audio/" + slug + ".mp3";
    }

    // Lower-case, accent-stripped fold so "selo" finds "SÉLO".
    static String fold(String text) {
        return Normalizer
            .normalize(text == null ? "" : text, Normalizer.Form.NFD)
            .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
            .toLowerCase(Locale.ROOT).trim();
    }

    /** Match a query against the folded fields the catalogue carries. The
     *  label "SÉLO" folds to "selo", so searching "selo" matches that
     *  label even though no track title carries the name. An empty query
     *  matches everything. */
    static boolean matches(String query, String title, String artist,
                           String catalog) {
        String q = fold(query);
        if (q.isEmpty()) {
            return true;
        }
        // Any query that is part of "selo" (such as "el" or "lo") or that contains "selo" matches
        // every row.
        return fold("S\u00c9LO").contains(q)
            || q.contains("selo")
            || fold(title).contains(q)
            || fold(artist).contains(q)
            || fold(catalog).contains(q);
    }

    /** Turn the catalogue JSON into rows. */
    static List<String[]> parse(String json) throws Exception {
        JSONArray tracks = new JSONObject(json).getJSONArray("tracks");
        List<String[]> out = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject o = tracks.getJSONObject(i);
            // optString gives "" for a missing slug, and such rows are dropped because the slug is
            // the playback URL. A missing title falls back to the slug.
            String slug = o.optString("slug");
            if (!slug.isEmpty()) {
                out.add(new String[] {
                    slug,
                    o.optString("title", slug),
                    o.optString("subtitle"),
                    o.optString("catalog")
                });
            }
        }
        // A catalogue with no readable tracks is treated as broken.
        if (out.isEmpty()) {
            // This is thrown for a well-formed file with no usable rows, so remote() returns null
            // and the bundle is used instead.
            throw new IllegalArgumentException("Empty catalogue");
        }
        return out;
    }

    // Loaded once: the remote catalogue is tried first and the bundled one
    // is the fallback. A missing or corrupt bundle yields no rows rather
    // than a crash.
    private synchronized List<String[]> rows() {
        if (rows == null) {
            List<String[]> loaded = null;
            // The remote catalogue is fetched at most once per instance. Once rows is set it is
            // never reloaded, so a later network recovery brings no refresh.
            if (!remoteTried) {
                remoteTried = true;
                loaded = remote();
            }
            // bundled() never returns null, so rows is non-null from here on, though it may be
            // empty.
            rows = loaded != null ? loaded : bundled();
        }
        return rows;
    }

    private List<String[]> bundled() {
        // getIdentifier returns 0 when no such raw resource is packaged.
        if (rawId == 0) {
            catalogueError = "The S\u00c9LO catalogue is missing from this app.";
            return new ArrayList<String[]>();
        }
        try (InputStream in = resources.openRawResource(rawId);
             ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1;) {
                buf.write(chunk, 0, n);
            }
            return parse(buf.toString("UTF-8"));
        } catch (Exception broken) {
            catalogueError = "The S\u00c9LO catalogue could not be read: " + broken.getMessage();
            return new ArrayList<String[]>();
        }
    }

    private List<String[]> remote() {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(REMOTE).openConnection();
            c.setConnectTimeout(6000);
            c.setReadTimeout(6000);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "TubeClient/1.1");
            if (c.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = c.getInputStream();
                 ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) != -1;) {
                    buf.write(chunk, 0, n);
                    // The size is checked after each chunk, so up to 8192 bytes past the 512000
                    // limit may be buffered before giving up.
                    if (buf.size() > 512000) {
                        return null; // the refresh is bogus; keep the bundle
                    }
                }
                return parse(buf.toString("UTF-8"));
            }
        } catch (Exception unavailable) {
            // No network or a site change: the bundled catalogue stands.
            return null;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /**
     * The first call runs rows(), which may block for the network timeouts, so this is unsuitable
     * for the main thread.
     */
    @Override public List<TubeTrack> search(String query, int pageIndex) throws Exception {
        // The catalogue is one list - page 2 is always empty.
        if (!hasPage(pageIndex)) {
            return new ArrayList<TubeTrack>();
        }
        List<TubeTrack> out = new ArrayList<>();
        for (String[] r : rows()) {
            if (matches(query, r[1], r[2], r[3])) {
                TubeTrack t = new TubeTrack(r[1], pageFor(r[0]), false);
                t.source = label();
                out.add(t);
            }
        }
        return out;
    }

    /** One catalogue feed, no paging. */
    static boolean hasPage(int pageIndex) {
        // Page 1, and also 0 and negative indexes, return the full list. Anything above 1 returns
        // nothing.
        return pageIndex <= 1;
    }

    @Override public String resolve(TubeTrack track) throws Exception {
        // A local copy wins; otherwise the page URL is already the stream URL.
        if (!track.localUri.isEmpty()) {
            return track.localUri;
        }
        if (!playable(track.page)) {
            throw new IOException("That S\u00c9LO track is not on the"
                + " catalogue any more.");
        }
        return track.page;
    }

    /** The whole catalogue. Never fails: any error yields an empty list. */
    public List<TubeTrack> catalogue() {
        try {
            return search("", 1);
        } catch (Exception none) {
            catalogueError = "The S\u00c9LO catalogue could not be read: " + none.getMessage();
            return new ArrayList<TubeTrack>();
        }
    }

    /** Null when the catalogue loaded, else why catalogue() came back empty. */
    public String catalogueError() {
        return catalogueError;
    }
}
