/*
 * Static helpers that pick titles, URL schemes and user-agent strings from a build flag, create
 * and format TV pairing codes, and build pairing links. newTvPairCode fills eight bytes from one
 * shared SecureRandom and hands them to formatTvPairCode. The HTTPS and deep-link builders both
 * pass their code and v arguments through sanitizeToken, so the query values need no escaping. No
 * other state is shared.
 */
package uk.co.cyvovel.auto.tube;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Brand identity strings for GhostTube and Pharoah Tube.
 */
public final class TubeBrand {

    public static final String GHOSTWIRE_COMPANION_URL = "https://companion-updates.tube-brand.example";
    public static final String GHOSTWIRE_HOME_URL = "https://tube-brand.example";
    public static final String GHOSTTUBE_PACKAGE = "uk.co.ghostwire.tube";
    public static final String GHOSTWIRE_DOMAIN = "tube-brand.example";
    public static final String GHOSTWIRE_TV_PAIR_BASE = "https://" + GHOSTWIRE_DOMAIN + "/tv-pair";
    public static final String GHOSTWIRE_TV_PAIR_SCHEME_BASE = "ghostwire://tv-pair";

    /** Pair-code characters; 0, 1, I and O are left out to avoid misreading. */
    private static final char[] PAIR_ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
    private static final SecureRandom RNG = new SecureRandom();

    private TubeBrand() {}

    /**
     * ghostBuild is checked first, so it wins even when pharoahBuildVerified is also true; with
     * both false the third title is returned.
     */
    public static String appTitle(boolean ghostBuild, boolean pharoahBuildVerified) {
        if (ghostBuild) {
            return "GhostTube";
        }
        if (pharoahBuildVerified) {
            return "Pharoah Tube";
        }
        return "Pharoah Auto \u00b7 Tube";
    }

    public static String barBanner(boolean ghostBuild) {
        return ghostBuild ? "GHOSTWIRE  /  TUBE" : "PHAROAH  /  TUBE";
    }

    public static String trackScheme(boolean ghostBuild) {
        return ghostBuild ? "ghosttube" : "pharoahtube";
    }

    /**
     * Matches either value trackScheme can return, whichever build is running.
     */
    public static boolean isTrackScheme(String scheme) {
        return "ghosttube".equals(scheme) || "pharoahtube".equals(scheme);
    }

    public static String rssAndSponsorUserAgent(boolean ghostBuild) {
        return ghostBuild
                ? "GhostTube/1.0 (+https://tube-brand.example)"
                : "PharoahTube/1.3 (info@tube-maker.example)";
    }

    public static String archiveUserAgent(boolean ghostBuild) {
        return ghostBuild
                ? "GhostTube/1.0 (+https://tube-brand.example)"
                : "PharoahTube/1.1 (+https://tube-maker.example)";
    }

    public static String seloUserAgent(boolean ghostBuild) {
        return ghostBuild ? "GhostTube/1.0" : "PharoahTube/1.1";
    }

    public static String browserUserAgent(boolean ghostBuild) {
        return ghostBuild
                ? "Mozilla/5.0 (Linux; Android 14) GhostTube/1.0"
                : "Mozilla/5.0 (Linux; Android 14) PharoahTube/1.0";
    }

    /**
     * Eight random bytes give eight code characters, split four and four by formatTvPairCode.
     */
    public static String newTvPairCode() {
        byte[] bytes = new byte[8];
        RNG.nextBytes(bytes);
        return formatTvPairCode(bytes);
    }

    /** Formats eight bytes as "XXXX-XXXX"; missing or short input yields an all-zero code. */
    public static String formatTvPairCode(byte[] bytes) {
        if (bytes == null || bytes.length < 8) {
            bytes = new byte[8];
        }
        StringBuilder sb = new StringBuilder(9);
        for (int i = 0; i < 8; i++) {
            // The dash goes in before the fifth character, so the result is always nine
            // characters, matching the builder capacity.
            if (i == 4) {
                sb.append('-');
            }
            // Masking turns the signed byte into 0 to 255. Because 256 is a multiple of the
            // 32-character alphabet, each character is equally likely. For example, byte -1
            // becomes 255, and 255 % 32 = 31 selects 'Z'.
            int idx = bytes[i] & 0xFF;
            sb.append(PAIR_ALPHABET[idx % PAIR_ALPHABET.length]);
        }
        return sb.toString();
    }

    public static String tvPairHttpsUri(String code, String v) {
        String c = sanitizeToken(code);
        String vv = sanitizeToken(v);
        // After sanitizing, a code of "ab c!" becomes "abc". When v sanitizes to empty, the &v
        // parameter is left out entirely.
        String uri = GHOSTWIRE_TV_PAIR_BASE + "?code=" + c;
        if (vv.isEmpty()) {
            return uri;
        }
        return uri + "&v=" + vv;
    }

    public static String tvPairDeepLink(String code, String v) {
        String c = sanitizeToken(code);
        String vv = sanitizeToken(v);
        String uri = GHOSTWIRE_TV_PAIR_SCHEME_BASE + "?code=" + c;
        if (vv.isEmpty()) {
            return uri;
        }
        return uri + "&v=" + vv;
    }

    /** Returns the page URL if it is https and not a Pharoah address, otherwise the home URL. */
    public static String qrShareTargetUrl(String pageUrlRaw) {
        String u = pageUrlRaw == null ? "" : pageUrlRaw.trim();
        // Input is trimmed before the prefix check. Lowercasing with Locale.ROOT matches any
        // letter case without locale-specific case rules.
        if (u.startsWith("https://") && !u.toLowerCase(Locale.ROOT).contains("pharoah")) {
            return u;
        }
        return GHOSTWIRE_HOME_URL;
    }

    /** Keeps at most 32 characters from [A-Za-z0-9_-], dropping all others. */
    private static String sanitizeToken(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        // The 32-character cap counts kept characters, not input characters. Disallowed characters
        // are skipped without using up the limit, and scanning stops once 32 have been kept.
        for (int i = 0; i < s.length() && b.length() < 32; i++) {
            char ch = s.charAt(i);
            if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '-'
                    || ch == '_') {
                b.append(ch);
            }
        }
        return b.toString();
    }
}
