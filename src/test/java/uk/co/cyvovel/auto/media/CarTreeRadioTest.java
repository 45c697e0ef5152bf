/*
 * Checks the radio node of the CarTree browse tree, built on a Robolectric application. After one
 * station is toggled into RadioFavourites, the children of "radio" must open with that station's
 * favourite entry. Each item names its heading in its metadata extras, and the headings run from
 * the favourites group, through the first directory group, to the last.
 */
package uk.co.cyvovel.auto.media;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.media3.common.MediaItem;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.cyvovel.auto.radio.RadioFavourites;
import uk.co.cyvovel.auto.radio.Station;
import uk.co.cyvovel.auto.tube.TubeStore;

@RunWith(RobolectricTestRunner.class)
public class CarTreeRadioTest {
    /**
     * The extras key under which each radio item names the heading it is listed beneath.
     */
    private static final String GROUP = "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT";

    @Test
    public void radioListsFavouritesFirstThenTheGroups() {
        Context context = RuntimeEnvironment.getApplication();
        String talk = Station.idFor("LBC");
        // The per-test application starts with no favourites, so this single toggle makes the
        // station the only favourite.
        RadioFavourites.toggle(context, talk);
        List<MediaItem> radio = new CarTree(context, new TubeStore(context)).children("radio");
        // The favourite row is identified by Station.favouriteId of the station id, not by the
        // plain station id.
        assertEquals(Station.favouriteId(talk), radio.get(0).mediaId);
        assertEquals("Favourites", radio.get(0).mediaMetadata.extras.getString(GROUP));
        assertEquals("BBC", radio.get(1).mediaMetadata.extras.getString(GROUP));
        assertEquals("Independent", radio.get(radio.size() - 1).mediaMetadata.extras.getString(GROUP));
    }
}
