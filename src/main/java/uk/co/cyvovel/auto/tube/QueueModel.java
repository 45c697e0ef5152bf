/*
 * Holds an ordered list of queue entries that a caller fills with replaceAll and then edits in
 * place with move and remove. ids and matches compare it, position by position, against another
 * ordered list of media ids. Out-of-range positions give null, false or -1 instead of throwing.
 */
package uk.co.cyvovel.auto.tube;

import java.util.ArrayList;
import java.util.List;

/** Snapshot of the player's queue as shown by the queue sheet. */
public final class QueueModel {
    private final List<Entry> entries = new ArrayList<>();

    public int size() { return entries.size(); }

    public boolean isEmpty() { return entries.isEmpty(); }

    public Entry get(int position) {
        // Any position outside 0 to size-1, including -1, yields null.
        return position >= 0 && position < entries.size() ? entries.get(position) : null;
    }

    public void replaceAll(List<Entry> snapshot) {
        entries.clear();
        // A null snapshot leaves the list empty.
        if (snapshot != null) entries.addAll(snapshot);
    }

    public List<String> ids() {
        List<String> result = new ArrayList<>(entries.size());
        for (Entry entry : entries) result.add(entry.mediaId);
        return result;
    }

    public boolean matches(List<String> ids) {
        // Order matters: the same ids in another order do not match, and a null list never
        // matches.
        if (ids == null || ids.size() != entries.size()) return false;
        for (int i = 0; i < entries.size(); i++)
            if (!entries.get(i).mediaId.equals(ids.get(i))) return false;
        return true;
    }

    public boolean move(int from, int to) {
        if (from < 0 || to < 0 || from >= entries.size() || to >= entries.size() || from == to)
            return false;
        // Removing first shifts later entries down, so the entry ends up at index to of the new
        // list; moving 0 to 2 in [a,b,c] gives [b,c,a].
        entries.add(to, entries.remove(from));
        return true;
    }

    public boolean remove(int position) {
        if (position < 0 || position >= entries.size()) return false;
        entries.remove(position);
        return true;
    }

    public int indexOf(String mediaId) {
        if (mediaId == null) return -1;
        for (int i = 0; i < entries.size(); i++)
            if (entries.get(i).mediaId.equals(mediaId)) return i;
        return -1;
    }

    public static final class Entry {
        public final String mediaId;
        public final String title;
        public final String artist;

        public Entry(String mediaId, String title, String artist) {
            // Null fields become empty strings, so the equals calls in matches and indexOf never
            // run on null.
            this.mediaId = mediaId == null ? "" : mediaId;
            this.title = title == null ? "" : title;
            this.artist = artist == null ? "" : artist;
        }
    }
}
