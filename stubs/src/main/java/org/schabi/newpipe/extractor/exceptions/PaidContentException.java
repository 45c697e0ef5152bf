// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.exceptions;

/** Content behind a paid membership. */
public class PaidContentException extends ContentNotAvailableException {
    public PaidContentException(String message) {
        super(message);
    }
}
