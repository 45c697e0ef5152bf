/*
 * Decides whether a search result is the same recording as a wanted title. normalise strips case,
 * punctuation, featuring credits and promotional words, and best compares the remaining word sets.
 * Version words such as live or remix must match separately. Because sets ignore order and
 * repeats, word order never affects a match.
 */
package uk.co.cyvovel.auto.tube;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TitleMatch {

    private static final Set<String> NOISE = new HashSet<>(Arrays.asList(
            "official", "video", "audio", "lyrics", "lyric", "hd", "4k", "remaster",
            "remastered", "visualizer", "visualiser", "music"));
    private static final Pattern BRACKET = Pattern.compile("\\(([^)]*)\\)|\\[([^\\]]*)\\]");
    private static final Set<String> VERSION = new HashSet<>(Arrays.asList(
            "live", "acoustic", "remix", "instrumental", "karaoke", "cover", "explicit",
            "clean", "slowed", "reverb", "sped", "nightcore", "demo", "edit", "mix",
            "version", "radio", "extended", "unplugged", "reprise", "dub", "bootleg",
            "mashup", "medley"));

    private TitleMatch() {}

    /**
     * Every bracket pair is removed, but its text is kept unless every word in it is in NOISE. For
     * example, "(official video)" becomes a space while "(live)" stays as " live ".
     * quoteReplacement stops a $ or \ in the kept text from acting as a group reference.
     */
    private static String dropNoiseBrackets(String value) {
        Matcher m = BRACKET.matcher(value);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String inside = m.group(1) != null ? m.group(1) : m.group(2);
            Set<String> words = tokens(inside.replaceAll("[^\\p{L}\\p{N}]+", " ").trim());
            String keep = !words.isEmpty() && NOISE.containsAll(words) ? " " : " " + inside + " ";
            m.appendReplacement(out, Matcher.quoteReplacement(keep));
        }
        m.appendTail(out);
        return out.toString();
    }

    public static String normalise(String title) {
        if (title == null) return "";
        String s = title.toLowerCase(Locale.ROOT).replace('|', ' ');
        s = dropNoiseBrackets(s);
        // Drops the credit and everything after it: "song name (official video) ft. x" reaches
        // this line as "song name   ft. x" and leaves it as "song name".
        s = s.replaceAll("\\b(?:ft|feat|featuring)\\b.*$", " ");
        s = s.replaceAll(
                "\\b(?:official|video|audio|lyrics?|hd|4k|remaster(?:ed)?|visuali[sz]er)\\b", " ");
        s = s.replaceAll("[^\\p{L}\\p{N} ]", " ").replaceAll("\\s+", " ").trim();
        return s;
    }

    /**
     * Returns the first candidate, in list order, whose version words equal the wanted title's and
     * whose other words equal the wanted core. For example, "song (live)" skips "song" but matches
     * "song - live". Returns null when the wanted title has no words or only version words.
     */
    public static TubeTrack best(String wanted, List<TubeTrack> candidates) {
        Set<String> want = tokens(normalise(wanted));
        if (want.isEmpty() || candidates == null) return null;
        Set<String> wantVersion = versionWords(wanted);
        Set<String> core = new HashSet<>(want);
        core.removeAll(VERSION);
        if (core.isEmpty()) return null;
        for (TubeTrack candidate : candidates) {
            if (candidate == null) continue;
            if (!versionWords(candidate.title).equals(wantVersion)) continue;
            Set<String> words = tokens(normalise(candidate.title));
            words.removeAll(VERSION);
            if (words.equals(core)) return candidate;
        }
        return null;
    }

    /**
     * Works on the raw title, so version words after a featuring credit count here even though
     * normalise drops them.
     */
    private static Set<String> versionWords(String title) {
        String normal = title == null ? ""
                : title.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N} ]", " ")
                .replaceAll("\\s+", " ").trim();
        Set<String> words = tokens(normal);
        words.retainAll(VERSION);
        return words;
    }

    private static Set<String> tokens(String value) {
        Set<String> out = new HashSet<>();
        for (String word : value.split(" ")) if (!word.isEmpty()) out.add(word);
        return out;
    }
}
