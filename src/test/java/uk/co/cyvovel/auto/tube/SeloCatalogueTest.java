/*
 * Tests SeloSource: with no reply from its site the catalogue bundled with the app yields five
 * tracks, and parse rejects a document in which no row can be used.
 */
package uk.co.cyvovel.auto.tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeloCatalogueTest {
    @Test
    public void theBundledCatalogueStandsWhenTheSiteIsUnreachable() {
        List<TubeTrack> tracks = new SeloSource(RuntimeEnvironment.getApplication()).catalogue();
        assertEquals(5, tracks.size());
        assertTrue(tracks.get(0).page.startsWith("https://selomusic.co.uk/audio/"));
    }

    @Test
    public void aCatalogueWithNoUsableRowsIsBroken() {
        // A row with only a title cannot be used; with every row unusable, parse throws rather
        // than returning an empty catalogue.
        assertThrows(IllegalArgumentException.class,
                () -> SeloSource.parse("{\"tracks\":[{\"title\":\"No slug\"}]}"));
    }
}
