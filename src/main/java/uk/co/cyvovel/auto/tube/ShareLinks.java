/*
 * Turns tracks, folders and raw URLs into canonical https links for YouTube, archive.org and the
 * built-in catalogue site, and returns "" for anything else. The helpers stack: share calls
 * chooser, chooser calls send, and send calls link, so a rejected link becomes "", null or false
 * at every level. link(String) parses the input once with java.net.URI and rebuilds the result
 * only from validated parts. Query extras, fragments and an explicit 443 port are therefore
 * dropped.
 */
package uk.co.cyvovel.auto.tube;

import android.content.Context;
import android.content.Intent;

import java.net.URI;
import java.util.Locale;

/**
 * Small, offline-safe share/copy link helpers for YouTube, archive.org and built-in Selo items.
 */
public final class ShareLinks {
    /**
     * The Send fields and toIntent both use this type, so the plain-data view and the real Intent
     * agree.
     */
    public static final String MIME_TEXT_PLAIN = "text/plain";

    private ShareLinks() {}

    /**
     * Unavailable imports, and tracks with a non-empty importUri, yield ""; all other tracks go
     * through the URL rules applied to track.page.
     */
    public static String link(TubeTrack track) {
        if (track == null || track.isUnavailableImport()) return "";
        if (track.importUri != null && !track.importUri.isEmpty()) return "";
        return link(track.page);
    }

    public static String link(TubeFolder folder) {
        if (folder == null) return "";
        // Built-in folders get the fixed site root without parsing folder.url.
        if (SeloChannel.isBuiltIn(folder)) return "https://selomusic.co.uk";
        String urlLink = link(folder.url);
        if (!urlLink.isEmpty()) return urlLink;
        if (folder.isChannel()
                && folder.channelId != null
                && folder.channelId.matches("UC[A-Za-z0-9_-]+"))
            return "https://www.youtube.com/channel/" + folder.channelId;
        return "";
    }

    public static String link(String url) {
        if (url == null) return "";
        String raw = url.trim();
        if (raw.isEmpty()) return "";
        URI uri;
        try {
            // URI.create throws IllegalArgumentException on bad syntax, such as an unescaped
            // space; that exception is caught and the input becomes "".
            uri = URI.create(raw);
        } catch (RuntimeException ignored) {
            return "";
        }
        // Only https is accepted, and any user-info part ("name@host") rejects the link.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null) return "";
        // Only the default port (-1) or an explicit 443 is allowed; the rebuilt link never carries
        // a port.
        if (uri.getPort() != -1 && uri.getPort() != 443) return "";
        String host = uri.getHost();
        if (host == null || host.isEmpty()) return "";
        // Lowercasing with Locale.ROOT keeps host matching independent of the device locale.
        String hostLower = host.toLowerCase(Locale.ROOT);
        String path = uri.getPath() == null ? "" : uri.getPath();
        // getPath() returns the decoded path, so an encoded ".." is rejected here too.
        if (path.contains("..") || path.contains("//")) return "";
        if ("youtu.be".equals(hostLower)) {
            // Leading and trailing slashes are stripped: "/abc/" gives "abc", but "/a/b" leaves
            // "a/b", which fails validId.
            String id = path.replaceAll("^/+|/+$", "");
            if (validId(id)) return "https://youtu.be/" + id;
            return "";
        }
        if (isYouTubeHost(hostLower)) {
            if ("/watch".equals(path)) {
                String id = queryParam(uri.getRawQuery(), "v");
                if (validId(id)) return "https://youtu.be/" + id;
                return "";
            }
            String[] prefixes = {"/shorts/", "/embed/", "/live/"};
            for (String prefix : prefixes) {
                if (path.startsWith(prefix)) {
                    // "/shorts/abc/" gives "abc"; "/embed/abc/x" gives "abc/x", which is rejected.
                    String id = path.substring(prefix.length());
                    id = id.replaceAll("/+$", "");
                    if (validId(id)) return "https://youtu.be/" + id;
                    return "";
                }
            }
            if ("/playlist".equals(path)) {
                String listId = queryParam(uri.getRawQuery(), "list");
                // Playlist links keep the lowercased YouTube host they came from rather than
                // switching to youtu.be.
                if (validId(listId)) return "https://" + hostLower + "/playlist?list=" + listId;
                return "";
            }
            // Every other YouTube path must reduce to a channel, handle, /c/ or /user/ form,
            // otherwise the result is "".
            String channelPath = normalizeChannelPath(path);
            if (!channelPath.isEmpty()) return "https://" + hostLower + channelPath;
            return "";
        }
        if ("selomusic.co.uk".equals(hostLower) || "www.selomusic.co.uk".equals(hostLower)) {
            String seloPath = path.replaceAll("/+$", "");
            // After trailing slashes are stripped, a bare root becomes "" and is rejected, as is
            // the catalogue JSON file itself.
            if (seloPath.length() <= 1 || "/selo-catalogue.json".equals(seloPath)) return "";
            if (!seloPath.matches("/[A-Za-z0-9._/-]+")) return "";
            return "https://" + hostLower + seloPath;
        }
        if ("archive.org".equals(hostLower) || "www.archive.org".equals(hostLower)) {
            if (!path.startsWith("/details/")) return "";
            String identifier = path.substring("/details/".length());
            int slash = identifier.indexOf('/');
            if (slash >= 0) identifier = identifier.substring(0, slash);
            if (identifier.isEmpty() || !identifier.matches("[A-Za-z0-9][A-Za-z0-9._@-]*")) return "";
            return "https://archive.org/details/" + identifier;
        }
        return "";
    }

    /**
     * Returns "" when the link is rejected, otherwise the trimmed title and the link on separate
     * lines.
     */
    public static String text(TubeTrack track) {
        String link = link(track);
        if (link.isEmpty()) return "";
        return formatText(track.title, link);
    }

    public static String text(TubeFolder folder) {
        String link = link(folder);
        if (link.isEmpty()) return "";
        return formatText(folder.name, link);
    }

    public static String text(String subject, String url) {
        String link = link(url);
        if (link.isEmpty()) return "";
        return formatText(subject, link);
    }

    /** Plain-data build of the ACTION_SEND intent. */
    public static Send send(TubeTrack track) {
        // Unlike text(), a rejected link gives null here rather than "".
        String link = link(track);
        if (link.isEmpty()) return null;
        return new Send(track.title, link);
    }

    public static Send send(TubeFolder folder) {
        String link = link(folder);
        if (link.isEmpty()) return null;
        return new Send(folder.name, link);
    }

    public static Send send(String subject, String url) {
        String link = link(url);
        if (link.isEmpty()) return null;
        return new Send(subject, link);
    }

    /**
     * Returns null when there is no usable link; otherwise a fresh ACTION_SEND Intent built from
     * the Send snapshot.
     */
    public static Intent intent(TubeTrack track) {
        Send s = send(track);
        return s == null ? null : s.toIntent();
    }

    public static Intent intent(TubeFolder folder) {
        Send s = send(folder);
        return s == null ? null : s.toIntent();
    }

    public static Intent intent(String subject, String url) {
        Send s = send(subject, url);
        return s == null ? null : s.toIntent();
    }

    /**
     * Wraps the send Intent in a system chooser titled by the subject, or null when there is no
     * link.
     */
    public static Intent chooser(TubeTrack track) {
        Send s = send(track);
        return s == null ? null : s.chooser();
    }

    public static Intent chooser(TubeFolder folder) {
        Send s = send(folder);
        return s == null ? null : s.chooser();
    }

    /** Launch the Android share sheet. Returns false if there is no valid https link to share. */
    public static boolean share(Context context, TubeTrack track) {
        if (context == null) return false;
        Intent chooser = chooser(track);
        if (chooser == null) return false;
        // startActivity is called directly, so any exception it throws reaches the caller.
        context.startActivity(chooser);
        return true;
    }

    public static boolean share(Context context, TubeFolder folder) {
        if (context == null) return false;
        Intent chooser = chooser(folder);
        if (chooser == null) return false;
        context.startActivity(chooser);
        return true;
    }

    /**
     * For example, ("  Song ", link) gives "Song\n" + link; a null or blank subject gives the link
     * alone.
     */
    static String formatText(String subject, String link) {
        String title = subject == null ? "" : subject.trim();
        if (title.isEmpty()) return link;
        return title + "\n" + link;
    }

    private static boolean isYouTubeHost(String host) {
        // Only these four exact hosts match; any other subdomain falls through and ends as "".
        return "youtube.com".equals(host)
                || "www.youtube.com".equals(host)
                || "m.youtube.com".equals(host)
                || "music.youtube.com".equals(host);
    }

    private static boolean validId(String id) {
        // IDs allow letters, digits, '_' and '-', so '/', '.' and '%' all fail.
        return id != null && !id.isEmpty() && id.matches("[A-Za-z0-9_-]+");
    }

    private static boolean validHandle(String handle) {
        // Handles also allow '.', which IDs do not.
        return handle != null && !handle.isEmpty() && handle.matches("[A-Za-z0-9._-]+");
    }

    /**
     * Returns the first part that starts with name plus "="; "vv=x" does not match "v". Values
     * stay percent-encoded, and because validId rejects '%', encoded values fail later.
     */
    private static String queryParam(String query, String name) {
        if (query == null || query.isEmpty()) return "";
        String prefix = name + "=";
        for (String part : query.split("&")) {
            if (part.startsWith(prefix)) return part.substring(prefix.length());
        }
        return "";
    }

    private static String normalizeChannelPath(String path) {
        if (path == null || path.isEmpty()) return "";
        // Trailing slashes go first, then at most one tab suffix is removed: "/@name/videos/"
        // becomes "/@name".
        String p = path.replaceAll("/+$", "");
        String[] tabSuffixes = {"/videos", "/shorts", "/featured", "/streams", "/playlists", "/releases"};
        for (String suffix : tabSuffixes) {
            // The length check keeps a bare "/videos" from being reduced to "".
            if (p.endsWith(suffix) && p.length() > suffix.length()) {
                p = p.substring(0, p.length() - suffix.length());
                break;
            }
        }
        if (p.startsWith("/channel/")) {
            // Anything after the id stays attached, so "/channel/UC1/about" gives "UC1/about",
            // which fails validId.
            String id = p.substring("/channel/".length());
            if (validId(id)) return "/channel/" + id;
            return "";
        }
        if (p.startsWith("/@")) {
            String handle = p.substring(2);
            if (validHandle(handle)) return "/@" + handle;
            return "";
        }
        if (p.startsWith("/c/")) {
            String handle = p.substring(3);
            if (validHandle(handle)) return "/c/" + handle;
            return "";
        }
        if (p.startsWith("/user/")) {
            String handle = p.substring(6);
            if (validHandle(handle)) return "/user/" + handle;
            return "";
        }
        return "";
    }

    /** Snapshot of the SEND intent fields. */
    public static final class Send {
        /**
         * action and type are fixed constants that mirror what toIntent sets.
         */
        public final String action = Intent.ACTION_SEND;
        public final String type = MIME_TEXT_PLAIN;
        public final String link;
        public final String subject;
        public final String text;

        Send(String subject, String link) {
            this.link = link;
            // A null subject becomes "", so the subject checks in getStringExtra, toIntent and
            // chooser never meet null.
            this.subject = subject == null ? "" : subject.trim();
            this.text = formatText(this.subject, link);
        }

        public String getAction() {
            return action;
        }

        public String getType() {
            return type;
        }

        /**
         * Answers the same keys toIntent fills; subject and title both return the subject, or null
         * when it is empty, matching how toIntent leaves those extras out.
         */
        public String getStringExtra(String key) {
            if (Intent.EXTRA_TEXT.equals(key)) return text;
            if (Intent.EXTRA_SUBJECT.equals(key) || Intent.EXTRA_TITLE.equals(key)) {
                return subject.isEmpty() ? null : subject;
            }
            return null;
        }

        public Intent toIntent() {
            Intent in = new Intent(Intent.ACTION_SEND);
            in.setType(MIME_TEXT_PLAIN);
            in.putExtra(Intent.EXTRA_TEXT, text);
            if (!subject.isEmpty()) {
                in.putExtra(Intent.EXTRA_SUBJECT, subject);
                in.putExtra(Intent.EXTRA_TITLE, subject);
            }
            return in;
        }

        public Intent chooser() {
            // When there is no subject, the chooser falls back to the fixed title "Share link".
            return Intent.createChooser(toIntent(), subject.isEmpty() ? "Share link" : subject);
        }
    }
}
