// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

/** The app's HTTP client, handed to NewPipe.init. */
public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException;
}
