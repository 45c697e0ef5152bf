// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.services.youtube;

/** A proof-of-origin token sent with a player request. */
public final class PoTokenResult {
    public final String playerRequestPoToken;

    public PoTokenResult(String playerRequestPoToken) {
        this.playerRequestPoToken = playerRequestPoToken;
    }
}
