package uk.co.cyvovel.auto.tube;

import java.util.Set;

/** Ownership and import rules, kept free of Android types. */
public final class LibraryPeers {
    private LibraryPeers() {}

    /**
     * The two packages are each other's peer. Any other name, including null, has no peer and
     * gives null.
     */
    public static String peerOf(String packageName) {
        if ("uk.co.cyvovel.tube".equals(packageName))
            return "uk.co.cyvovel.auto";
        if ("uk.co.cyvovel.auto".equals(packageName))
            return "uk.co.cyvovel.tube";
        return null;
    }

    /**
     * True only when the owner is exactly the caller's peer. Records owned by the caller itself do
     * not count.
     */
    public static boolean isPeerOwned(String owner, String caller) {
        String peer = peerOf(caller);
        return peer != null && peer.equals(owner);
    }

    /** Writes are possible only when the owner is the caller's peer and is in the given set. */
    public static boolean remoteWritePossible(String owner, String caller, Set<String> queuedOwners) {
        String peer = peerOf(caller);
        return peer != null && peer.equals(owner) && queuedOwners.contains(owner);
    }

    /**
     * Returns null unless previous was an unavailable import and rebuilt has an import URI.
     * Otherwise rebuilt is changed in place and returned, keeping favourite, playlist and a
     * positive added time from previous.
     */
    public static TubeTrack restoreImport(TubeTrack previous, TubeTrack rebuilt) {
        if (previous == null || rebuilt == null || !previous.isUnavailableImport()
                || rebuilt.importUri.isEmpty()) return null;
        rebuilt.favourite = previous.favourite;
        rebuilt.playlist = previous.playlist;
        if (previous.added > 0) rebuilt.added = previous.added;
        return rebuilt;
    }

    /** A full imported record; only ids and private caches are scoped to the copy. */
    public static TubeTrack adopt(TubeTrack source, String owner) {
        TubeTrack copy;
        try {
            copy = new TubeTrack(source.json());
        } catch (Exception ignored) {
            // If the JSON copy fails, only title, page and video are carried over.
            copy = new TubeTrack(source.title, source.page, source.video);
        }
        // A copy without a page is given the unavailable-import source.
        if (copy.page == null || copy.page.isBlank()) copy.source = "Import unavailable";
        copy.owner = owner;
        copy.localUri = "";
        copy.importUri = "";
        copy.downloadId = 0;
        copy.downloadOwner = "";
        copy.downloadState = "";
        return copy;
    }
}
