package uk.co.cyvovel.auto.tube;

/** The SÉLO channel built into the app, keyed by the fixed id "selo". */
public final class SeloChannel {
    public static final String ID = "selo";

    private SeloChannel() {}

    public static boolean isBuiltIn(TubeFolder folder) {
        return folder != null && folder.isChannel() && ID.equals(folder.channelId);
    }
}
