package uk.co.cyvovel.auto.tube;

import java.util.Locale;

/** One WebVTT caption track of a video. */
public final class CaptionTrack {
    public final String url;
    /** BCP 47 language tag, e.g. "en" or "pt-BR". */
    public final String language;

    public CaptionTrack(String url, String language) {
        this.url = url == null ? "" : url;
        this.language = language == null ? "" : language;
    }

    /** The language's name in the device language, or the tag when it has none. */
    public String display() {
        String name = Locale.forLanguageTag(language).getDisplayName();
        return name.isEmpty() ? language : name;
    }
}
