// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.exceptions;

/** Age-restricted content that needs a signed-in adult account. */
public class AgeRestrictedContentException extends ContentNotAvailableException {
    public AgeRestrictedContentException(String message) {
        super(message);
    }
}
