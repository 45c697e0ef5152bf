// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.exceptions;

/** Content not offered in the requesting country. */
public class GeographicRestrictionException extends ContentNotAvailableException {
    public GeographicRestrictionException(String message) {
        super(message);
    }
}
