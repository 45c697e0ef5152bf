/*
 * Checks that the liked and watch-later flags set through LibraryIndex on a TubeTrack are written
 * by TubeStore.save and come back after the store's shared state is dropped and a new store reads
 * the track.
 */
package uk.co.cyvovel.auto.tube;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryFlagsTest {
    @Test
    public void likeAndWatchLaterSurviveASaveAndReload() {
        Application app = RuntimeEnvironment.getApplication();
        TubeStore store = new TubeStore(app);
        TubeTrack track = new TubeTrack("Paper Moon", "https://www.youtube.com/watch?v=hLpM00nV1d0", true);
        store.save(track);
        // The second save updates the stored entry, as the Shorts screen does.
        TubeTrack shown = new TubeTrack(track.json());
        // Each toggle returns the flag's new value, so true on this fresh copy means the flag has
        // just been turned on.
        assertTrue(LibraryIndex.toggleLiked(shown));
        assertTrue(LibraryIndex.toggleWatchLater(shown));
        store.save(shown);
        // Dropping the shared state before building a new store is what makes this a reload check:
        // the flags must come back from what save wrote.
        TubeStore.invalidate();
        TubeTrack reloaded = new TubeStore(app).find(track.id);
        assertTrue(LibraryIndex.isLiked(reloaded));
        assertTrue(LibraryIndex.isWatchLater(reloaded));
    }
}
