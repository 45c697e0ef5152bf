/*
 * Exercises Sources, which searches and resolves tracks across several back ends, and the error
 * reporting of SeloSource. A first search page must hold tracks from exactly two sources while its
 * warning names a third that could not be reached. resolve must prefer a track's saved copy and
 * give a stream address for an online track. catalogueError must be null next to a full catalogue
 * and set next to an empty one.
 */
package uk.co.cyvovel.auto.tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Search and resolve through Sources: YouTube from the stand-in, SÉLO from the bundle, Tubidy unreachable. */
@RunWith(RobolectricTestRunner.class)
public class SourcesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void searchMergesYouTubeAndSeloAndWarnsAboutTubidy() throws Exception {
        // beginSearch returns a paging object and next fetches its first page, which carries the
        // items, any warning and whether more pages follow.
        SearchPage page = new Sources(app).beginSearch("harbour", "music_songs").next();
        Set<String> sources = new HashSet<>();
        for (TubeTrack track : page.items) sources.add(track.source);
        // Source names are gathered into a set, so only which sources answered matters, not how
        // many tracks each gave.
        assertEquals(Set.of("S\u00c9LO", "YouTube"), sources);
        assertTrue(page.warning, page.warning.startsWith("Tubidy: "));
        assertTrue(page.hasMore);
    }

    @Test
    public void aSavedCopyWinsAndAYouTubeTrackResolvesToItsStream() throws Exception {
        Sources sources = new Sources(app);
        TubeTrack saved = DeviceMedia.track(app.getPackageName(), "content://media/external/audio/media/7", "Song", false);
        // The expected address is built from saved.id under a fixed library authority, not from
        // the media uri passed to DeviceMedia.track.
        assertEquals("content://uk.co.cyvovel.tube.library/track/" + saved.id, sources.resolve(saved));
        String stream = sources.resolve(new TubeTrack("Paper Moon", "https://www.youtube.com/watch?v=hLpM00nV1d0", false));
        // Only the stream host and the itag=140 parameter are checked in the resolved address.
        assertTrue(stream, stream.contains(".googlevideo.com/") && stream.contains("&itag=140&"));
    }

    @Test
    public void catalogueErrorTellsWhyTheCatalogueIsEmpty() {
        SeloSource loaded = new SeloSource(app);
        assertEquals(5, loaded.catalogue().size());
        assertNull(loaded.catalogueError());
        // A wrapper that reports another package name, which leaves the catalogue empty;
        // getApplicationContext returns the wrapper itself so a call to it does not hand back the
        // real application.
        Context elsewhere = new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return this; }
            @Override public String getPackageName() { return "uk.co.cyvovel.elsewhere"; }
        };
        SeloSource missing = new SeloSource(elsewhere);
        assertTrue(missing.catalogue().isEmpty());
        assertNotNull(missing.catalogueError());
    }
}
