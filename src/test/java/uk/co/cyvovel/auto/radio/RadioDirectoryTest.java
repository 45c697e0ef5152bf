/*
 * Tests RadioDirectory against the station list bundled with the app, and Station.list against
 * inline JSON. Every name in GROUPS must have stations, the first station must stream over https,
 * and a favourite id built from a station id must lead back to a station through find.
 */
package uk.co.cyvovel.auto.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadioDirectoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsEveryGroupFromTheBundledList() {
        for (String group : RadioDirectory.GROUPS) {
            assertFalse(group, RadioDirectory.inGroup(context, group).isEmpty());
        }
        Station first = RadioDirectory.all(context).get(0);
        assertTrue(first.url.startsWith("https://"));
        // find accepts the favourite form of an id, not only the plain id.
        assertNotNull(RadioDirectory.find(context, Station.favouriteId(first.id)));
    }

    @Test
    public void aStationWithoutHttpsFailsTheWholeList() {
        String list = "[{\"name\":\"A\",\"url\":\"https://a.example/s\",\"group\":\"BBC\"},"
                + "{\"name\":\"B\",\"url\":\"http://b.example/s\",\"group\":\"BBC\"}]";
        // One http station is enough for list to throw; no shortened list comes back without it.
        assertThrows(IllegalArgumentException.class, () -> Station.list(list));
        // With both urls on https the list parses, and size() - 1 equals 1 only when both rows are
        // kept, that is a size of 2.
        assertEquals(1, Station.list(list.replace("http://b", "https://b")).size() - 1);
    }
}
