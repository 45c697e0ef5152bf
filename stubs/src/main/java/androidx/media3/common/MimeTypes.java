// Stand-in for androidx.media3.common.MimeTypes, only the members this project uses.
package androidx.media3.common;

public final class MimeTypes {
    public static final String TEXT_VTT = "text/vtt";

    private MimeTypes() {}
}
