/*
 * Collapses a track list so each title-and-source pair appears once, keeping the best-ranked copy
 * of each. A downloaded copy then stands in for every other copy with the same title and media
 * kind. fold normalises text for both keys, rank scores the copies, and collapse runs the two
 * passes while keeping first-seen order.
 */
package uk.co.cyvovel.auto.tube;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public final class Duplicates {
    /**
     * Position in this array sets the score in rank: the first name scores 30, the second 20 and
     * the third 10.
     */
    private static final String[] SOURCE_ORDER = {"SÉLO", "Internet Archive", "Tubidy"};

    private Duplicates() {
    }

    static String fold(String value) {
        // NFD splits accented letters into a base letter plus a mark so the marks can be stripped,
        // so "Café – Live!" folds to "cafelive", and null folds to an empty string.
        String decomposed = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD);
        String withoutMarks = decomposed.replaceAll("\\p{M}+", "");
        StringBuilder folded = new StringBuilder();
        for (int i = 0; i < withoutMarks.length(); i++) {
            char character = Character.toLowerCase(withoutMarks.charAt(i));
            if (Character.isLetterOrDigit(character)) folded.append(character);
        }
        return folded.toString();
    }

    static String titleKey(TubeTrack track) {
        if (track == null) return "audio:";
        // The audio: or video: prefix keeps an audio track and a video track with the same title
        // apart.
        return new StringBuilder(track.video ? "video:" : "audio:").append(fold(track.title)).toString();
    }

    public static String key(TubeTrack track) {
        return new StringBuilder(titleKey(track)).append("|")
                .append(fold(track == null ? "" : track.source)).toString();
    }

    static boolean local(TubeTrack track) {
        return track != null && track.localUri != null && !track.localUri.isEmpty();
    }

    /**
     * Scores are 100 for a local file, 90 for a download id above zero, 30/20/10 for the listed
     * sources and 5 for anything else.
     */
    static int rank(TubeTrack track) {
        if (track == null) return 0;
        if (local(track)) return 100;
        if (track.downloadId > 0) return 90;
        for (int index = 0; index < SOURCE_ORDER.length; index++) {
            if (fold(SOURCE_ORDER[index]).equals(fold(track.source))) return 30 - index * 10;
        }
        return 5;
    }

    public static List<TubeTrack> collapse(List<TubeTrack> input) {
        List<TubeTrack> output = new ArrayList<>();
        if (input == null) return output;
        LinkedHashMap<String, TubeTrack> preferred = new LinkedHashMap<>();
        for (TubeTrack track : input) {
            if (track == null) continue;
            String identity = key(track);
            TubeTrack current = preferred.get(identity);
            // Strict greater-than keeps the earliest copy when two copies have the same rank.
            if (current == null || rank(track) > rank(current)) preferred.put(identity, track);
        }
        LinkedHashMap<String, TubeTrack> local = new LinkedHashMap<>();
        for (TubeTrack track : preferred.values()) {
            // putIfAbsent means that when several local copies share a title key, the first one in
            // order is used.
            if (local(track)) local.putIfAbsent(titleKey(track), track);
        }
        Set<String> emitted = new HashSet<>();
        for (TubeTrack track : preferred.values()) {
            TubeTrack chosen = local.containsKey(titleKey(track)) ? local.get(titleKey(track)) : track;
            // One local substitute can replace several entries, so emitted stops it from being
            // listed twice.
            if (emitted.add(key(chosen))) output.add(chosen);
        }
        return output;
    }
}
