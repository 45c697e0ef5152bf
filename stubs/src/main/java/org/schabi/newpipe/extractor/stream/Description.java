// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.stream;

/** A text (a comment's, a description's). */
public final class Description {
    private final String content;

    public Description(String content) {
        this.content = content;
    }

    public String getContent() { return content; }
}
