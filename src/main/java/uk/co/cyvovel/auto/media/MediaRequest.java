package uk.co.cyvovel.auto.media;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/** Small pure helpers for building and reading car-screen media ids. */
public final class MediaRequest {

  /** Builds an "ask." id: the engine name, then the query in unpadded base64url. */
  public static String id(String engineId, String query) {
    // Any other engine name becomes "chatgpt". The id therefore always carries one of the three
    // prefixes query() accepts.
    String safeEngine = "claude".equals(engineId) ? "claude" : "pharoah".equals(engineId) ? "pharoah" : "chatgpt";
    // The unpadded url-safe alphabet has no '.', so the payload never contains the separator. For
    // example, "hi" encodes to "aGk".
    String encoded =
        Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(query.getBytes(StandardCharsets.UTF_8));
    return "ask." + safeEngine + "." + encoded;
  }

  /** The decoded query of an "ask." id, or null if it is malformed, blank or over 1000 characters. */
  public static String query(String mediaId) {
    if (mediaId == null
        || (!mediaId.startsWith("ask.chatgpt.")
            && !mediaId.startsWith("ask.claude.")
            && !mediaId.startsWith("ask.pharoah."))) {
      return null;
    }
    try {
      // "ask." fills positions 0 to 3, so the first '.' from index 4 is the one after the engine
      // name.
      byte[] decoded = Base64.getUrlDecoder().decode(mediaId.substring(mediaId.indexOf('.', 4) + 1));
      String value = new String(decoded, StandardCharsets.UTF_8);
      // The 1000 limit counts UTF-16 chars, not bytes or code points.
      return value.isBlank() || value.length() > 1000 ? null : value;
    } catch (IllegalArgumentException malformed) {
      return null;
    }
  }

  public static String provider(String id) {
    // A null or unrecognised id falls back to "chatgpt", the same default as id().
    if (id != null && (id.startsWith("ask.pharoah.") || id.equals("assistant.pharoah"))) return "pharoah";
    if (id != null && (id.startsWith("ask.claude.") || id.equals("assistant.claude"))) return "claude";
    return "chatgpt";
  }

  /** Start index of a page, clamped to the list size; invalid paging gives the size. */
  public static int offset(int page, int pageSize, int size) {
    if (page < 0 || pageSize < 1) return size;
    // Multiplied in long so large pages cannot overflow int. For example, 1,000,000 × 5,000 =
    // 5,000,000,000.
    long value = (long) page * pageSize;
    return (int) Math.min(value, size);
  }

  /** Whether the id names a track on this phone. */
  public static boolean expandable(String id) {
    return id != null && id.startsWith("local.");
  }

  /** Exact item match only: no fuzzy guess can start a different song. */
  public static int startIndex(List<String> ids, String requestedId) {
    // Returns -1 when either argument is null or nothing matches exactly.
    if (ids == null || requestedId == null) return -1;
    for (int i = 0; i < ids.size(); i++) {
      if (requestedId.equals(ids.get(i))) return i;
    }
    return -1;
  }
}
