package uk.co.cyvovel.auto.tube;

/** Which artwork addresses can be shown, and how large a decode they need. */
public final class ArtSource {
    private ArtSource() {}

    /** Only https images and content URIs are loaded. */
    public static boolean usable(String url) {
        return url != null && (url.startsWith("https://") || url.startsWith("content://"));
    }

    /** "content" for a content URI, "remote" for an https image, else "". */
    public static String kind(String url) {
        if (!usable(url)) return "";
        return url.startsWith("content://") ? "content" : "remote";
    }

    /** The smallest power of two that brings the longest side down to max or below. */
    public static int sampleSize(int longest, int max) {
        int size = 1;
        while (max > 0 && longest / size > max) size *= 2;
        return size;
    }
}
