/*
 * Maps a transcript to one of four actions by keyword tests in a fixed priority order: soundscape,
 * shuffle, play music, and otherwise the assistant. Tests run on lower-cased, trimmed text, but
 * the ASK_AI fallback keeps the caller's casing in its argument. Matched commands carry a spoken
 * confirmation; ASK_AI commands carry null.
 */
package uk.co.cyvovel.auto.voice;

import java.util.List;
import java.util.Locale;

/** One phrase, one predictable action. Anything unrecognised goes to the assistant. */
public final class VoiceCommandRouter {
    public enum Action { PLAY_MUSIC, SHUFFLE_MUSIC, SOUNDSCAPE, ASK_AI }

    public static final class Command {
        public final Action action;
        public final String argument;
        public final String confirmation;
        Command(Action action, String argument, String confirmation) {
            this.action = action; this.argument = argument; this.confirmation = confirmation;
        }
    }

    private VoiceCommandRouter() {}

    public static List<String> supportedIntents() {
        // Snake-case names of the four Action values, in the same order.
        return List.of("play_music", "shuffle_music", "soundscape", "ask_ai");
    }

    public static String preview() { return "Try: play my music, shuffle my music, play rain, or ask a question."; }

    /**
     * "Play rain please" gives SOUNDSCAPE "rain"; "Shuffle all my songs" gives SHUFFLE_MUSIC with
     * the lower-cased text; "What is the rain forecast" finds rain but no play or sound word, so
     * it goes to ASK_AI.
     */
    public static Command parse(String spoken) {
        String text = spoken == null ? "" : spoken.toLowerCase(Locale.ROOT).trim();
        if (text.isEmpty()) return new Command(Action.ASK_AI, "", null);
        String scene = soundscapeIn(text);
        boolean wantsPlay = text.contains("play") || text.contains("start") || text.contains("put on");
        // A scene word alone is not enough; it also needs a play word or sound, noise or
        // resonance.
        if (scene != null && (wantsPlay || text.contains("sound") || text.contains("noise") || text.contains("resonance")))
            return new Command(Action.SOUNDSCAPE, scene, "Playing " + scene + " sounds.");
        // Checked before play, so "play shuffled music" shuffles rather than plays in order.
        if (text.contains("shuffle") && mentionsMusic(text))
            return new Command(Action.SHUFFLE_MUSIC, text, "Shuffling your saved music.");
        if (wantsPlay && mentionsMusic(text))
            return new Command(Action.PLAY_MUSIC, text, "Playing your saved music.");
        return new Command(Action.ASK_AI, spoken == null ? "" : spoken.trim(), null);
    }

    private static boolean mentionsMusic(String text) {
        return text.contains("music") || text.contains("song") || text.contains("track")
                || text.contains("tune") || text.contains("all my");
    }

    /**
     * Checked in the order rain, ocean, river, so "rain on the sea" returns rain; (?s) lets the
     * dots span line breaks.
     */
    private static String soundscapeIn(String text) {
        // Whole words only, so "play songs by seal" is not the sea.
        if (text.matches("(?s).*\\brains?\\b.*")) return "rain";
        if (text.matches("(?s).*\\b(oceans?|seas?|waves?)\\b.*")) return "ocean";
        if (text.matches("(?s).*\\b(rivers?|streams?|brooks?)\\b.*")) return "river";
        return null;
    }
}
