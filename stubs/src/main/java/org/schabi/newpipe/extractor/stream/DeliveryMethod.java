// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.stream;

/** How a stream is delivered. */
public enum DeliveryMethod { PROGRESSIVE_HTTP }
