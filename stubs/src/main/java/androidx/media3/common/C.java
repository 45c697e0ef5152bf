// Stand-in for androidx.media3.common.C (media3 1.4.1 values), only the members this project uses.
package androidx.media3.common;

public final class C {
    public static final int INDEX_UNSET = -1;
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final long LENGTH_UNSET = -1;
    public static final int USAGE_MEDIA = 1;
    public static final int AUDIO_CONTENT_TYPE_MUSIC = 2;
    public static final int AUDIO_CONTENT_TYPE_MOVIE = 3;
    public static final int SELECTION_FLAG_DEFAULT = 1;

    private C() {}
}
