// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.exceptions;

/** Content only its owner can watch. */
public class PrivateContentException extends ContentNotAvailableException {
    public PrivateContentException(String message) {
        super(message);
    }
}
