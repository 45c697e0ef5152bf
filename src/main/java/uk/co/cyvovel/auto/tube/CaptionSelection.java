package uk.co.cyvovel.auto.tube;

import java.util.List;
import java.util.Locale;

/** Picks the caption track to show. */
public final class CaptionSelection {
    private CaptionSelection() {}

    /**
     * The index of the track in the chosen language (a choice made for this video wins over the
     * saved preference): an exact tag first, then the same base language. -1 for "off", no
     * language or no match.
     */
    public static int resolve(List<CaptionTrack> tracks, String chosen, String preferred) {
        String wanted = chosen != null ? chosen : preferred;
        if (tracks == null || wanted == null || wanted.isEmpty() || "off".equalsIgnoreCase(wanted)) return -1;
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i) != null && tracks.get(i).language.equalsIgnoreCase(wanted)) return i;
        }
        String base = base(wanted);
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i) != null && base(tracks.get(i).language).equals(base)) return i;
        }
        return -1;
    }

    private static String base(String tag) {
        return tag.split("[-_]")[0].toLowerCase(Locale.ROOT);
    }
}
