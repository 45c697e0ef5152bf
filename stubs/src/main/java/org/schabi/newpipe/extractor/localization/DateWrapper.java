// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.localization;

import java.time.Instant;
import java.time.OffsetDateTime;

/** An upload date. */
public final class DateWrapper {
    private final OffsetDateTime date;

    public DateWrapper(OffsetDateTime date) {
        this.date = date;
    }

    public OffsetDateTime offsetDateTime() { return date; }

    public Instant getInstant() { return date.toInstant(); }
}
