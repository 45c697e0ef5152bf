/*
 * Tests Subscriptions, which stores followed channels, and ChannelFeed, which reads their uploads.
 * toggle subscribes on the first call and unsubscribes on the second; latest gives one channel's
 * uploads newest first; merged combines several channels with a count per channel; byChannel keeps
 * only the channels whose uploads could be read.
 */
package uk.co.cyvovel.auto.tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Following channels and reading their uploads, served by the NewPipe stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {
    /**
     * Fields in order: the channel id, the shown name, the channel url and a fourth value left
     * empty.
     */
    private static final Subscriptions.Channel HARBOUR = new Subscriptions.Channel("UCh4rb0urL1ghtsM8q2vXk7w",
            "Harbour Lights", "https://www.youtube.com/channel/UCh4rb0urL1ghtsM8q2vXk7w", "");
    private static final Subscriptions.Channel KETTLE = new Subscriptions.Channel("UCk3ttl3Crumb7Hs1Qe9Zp4N",
            "Kettle & Crumb", "https://www.youtube.com/channel/UCk3ttl3Crumb7Hs1Qe9Zp4N", "");

    @Test
    public void subscribeListAndUnsubscribe() {
        Application app = RuntimeEnvironment.getApplication();
        TubeFolder folder = new TubeFolder("channel", "Harbour Lights", HARBOUR.url, "", "", -1);
        // The folder constructor does not take the channel id, so it is set before Channel.of
        // reads the folder.
        folder.channelId = HARBOUR.id;
        // toggle returns true when the call leaves the channel followed and false when it removes
        // it, as the second call shows.
        assertTrue(Subscriptions.toggle(app, Subscriptions.Channel.of(folder)));
        assertEquals("Harbour Lights", Subscriptions.all(app).get(0).name);
        assertTrue(Subscriptions.isSubscribed(app, HARBOUR.id));
        assertFalse(Subscriptions.toggle(app, Subscriptions.Channel.of(folder)));
        assertTrue(Subscriptions.all(app).isEmpty());
    }

    @Test
    public void latestUploadsComeNewestFirstAndAFailedChannelIsLeftOut() throws Exception {
        List<TubeTrack> latest = ChannelFeed.latest(HARBOUR.id);
        assertEquals("Paper Moon in 30 seconds #shorts", latest.get(0).title);
        assertTrue(latest.get(0).uploadedAt > latest.get(1).uploadedAt);
        // For a feed track the time it counts as added is its upload time.
        assertEquals(latest.get(0).uploadedAt, latest.get(0).added);
        // The count of 2 applies per channel here: two channels give four titles, ordered by
        // upload time across both, so the two channels' items interleave.
        assertEquals(List.of("Viral flatbread flip #shorts", "Paper Moon in 30 seconds #shorts",
                "Harbour Lights - Paper Moon (Official Video)", "Five Minute Flatbread"),
                titles(ChannelFeed.merged(List.of(HARBOUR, KETTLE), 2)));
        // An id whose uploads cannot be read; its failure must drop it from the map instead of
        // failing the whole call.
        Subscriptions.Channel gone = new Subscriptions.Channel("UCg0neG0neG0neG0neG0ne00", "Gone", "", "");
        Map<String, List<TubeTrack>> byChannel = ChannelFeed.byChannel(List.of(gone, HARBOUR), 3);
        // Only the channel that loaded is keyed, and with a count of 3 it holds three uploads.
        assertEquals(List.of(HARBOUR.id), new ArrayList<>(byChannel.keySet()));
        assertEquals(3, byChannel.get(HARBOUR.id).size());
    }

    private static List<String> titles(List<TubeTrack> tracks) {
        List<String> titles = new ArrayList<>();
        for (TubeTrack track : tracks) titles.add(track.title);
        return titles;
    }
}
