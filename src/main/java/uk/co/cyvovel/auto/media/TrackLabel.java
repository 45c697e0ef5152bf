package uk.co.cyvovel.auto.media;

/** Tiny text helpers, independent of Android so the fallbacks are testable. */
public final class TrackLabel {

  /**
   * Two spaces on each side of a middle dot.
   */
  private static final String DOT = "  ·  ";

  public static final String UNKNOWN_ARTIST = "Unknown artist";
  public static final String ON_THIS_PHONE = "Saved on this phone";
  public static final String UNTITLED = "Untitled track";

  private TrackLabel() {}

  /** Joins only real values and never leaves a stranded separator when one side is absent. */
  public static String of(CharSequence first, CharSequence second) {
    return of(first, second, ON_THIS_PHONE);
  }

  public static String of(CharSequence first, CharSequence second, String emptyFallback) {
    String a = clean(first);
    String b = clean(second);
    if (a.isEmpty() && b.isEmpty()) return emptyFallback;
    // For example, ("Song", null) gives "Song", and ("Song", "Band") gives "Song  ·  Band".
    return a.isEmpty() ? b : b.isEmpty() ? a : a + DOT + b;
  }

  /**
   * Returns the first non-blank value. The fallback is returned when every value is blank or the
   * array is null.
   */
  public static String first(String fallback, CharSequence... values) {
    if (values != null) {
      for (CharSequence value : values) {
        String cleaned = clean(value);
        if (!cleaned.isEmpty()) return cleaned;
      }
    }
    return fallback;
  }

  /** Treats absent, blank and the literal corruption {@code "null"} identically. */
  static String clean(CharSequence value) {
    if (value == null) return "";
    String result = value.toString().trim();
    // Only the exact lowercase "null" after trimming is cleared. "NULL" is kept.
    return result.equals("null") ? "" : result;
  }
}
