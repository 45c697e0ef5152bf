package uk.co.cyvovel.auto.tube;

/** Library entries for media files already on this device. */
public final class DeviceMedia {
    private DeviceMedia() {}

    /** The media's TITLE, else its DISPLAY_NAME without the extension, else "". */
    public static String label(String title, String displayName) {
        if (title != null && !title.trim().isEmpty()) return title.trim();
        String name = displayName == null ? "" : displayName.trim();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * An import played through this app's library provider. The id comes from the uri and the
     * kind, so adding the same file again finds the same entry.
     */
    public static TubeTrack track(String packageName, String uri, String title, boolean video) {
        TubeTrack track = new TubeTrack(title, uri, video);
        track.page = "";
        track.source = TubeTrack.sourceFor("");
        track.importUri = uri;
        track.owner = packageName;
        track.localUri = "content://" + packageName + ".library/track/" + track.id;
        return track;
    }
}
