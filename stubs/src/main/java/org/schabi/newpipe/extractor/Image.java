// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor;

/** A thumbnail or avatar URL with its size in pixels (0 when unknown). */
public final class Image {
    private final String url;
    private final int height;
    private final int width;

    public Image(String url, int height, int width) {
        this.url = url;
        this.height = height;
        this.width = width;
    }

    public String getUrl() { return url; }

    public int getHeight() { return height; }

    public int getWidth() { return width; }
}
