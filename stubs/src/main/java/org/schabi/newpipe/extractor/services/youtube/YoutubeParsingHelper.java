// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.services.youtube;

import java.security.SecureRandom;

public final class YoutubeParsingHelper {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static final SecureRandom RANDOM = new SecureRandom();

    private YoutubeParsingHelper() {}

    /** A fresh content playback nonce: 16 characters of the URL-safe base64 alphabet. */
    public static String generateContentPlaybackNonce() {
        StringBuilder nonce = new StringBuilder(16);
        for (int i = 0; i < 16; i++) nonce.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        return nonce.toString();
    }
}
