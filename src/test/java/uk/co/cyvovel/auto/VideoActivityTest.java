/*
 * Checks VideoActivity's player. A stream URI given as the intent data is played as it is, under
 * the id of the track passed as JSON in the "track" extra, and it ends up in History once the
 * activity stops. A later intent replaces what is playing, and a watch-page URI is resolved to a
 * googlevideo.com stream before playback starts.
 */
package uk.co.cyvovel.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.co.cyvovel.auto.tube.History;
import uk.co.cyvovel.auto.tube.TubeTrack;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    private static final String PAGE = "https://www.youtube.com/watch?v=hLpM00nV1d0";
    private final TubeTrack track = new TubeTrack("Harbour Lights - Paper Moon (Official Video)", PAGE, true);

    /**
     * Takes the player from the first child of the content view, which must be a PlayerView or the
     * cast fails.
     */
    private static Player player(VideoActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((PlayerView) content.getChildAt(0)).getPlayer();
    }

    /**
     * Every intent carries the same track, so the played item's mediaId can be checked against
     * track.id.
     */
    private Intent intent(String data) {
        return new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .setData(Uri.parse(data)).putExtra("track", track.json().toString());
    }

    @Test
    public void playsTheGivenStreamAndRecordsIt() {
        String stream = "https://rr1---sn-a5m7zu7e.googlevideo.com/videoplayback?itag=22&c=WEB";
        ActivityController<VideoActivity> video =
                Robolectric.buildActivity(VideoActivity.class, intent(stream)).setup();
        MediaItem item = player(video.get()).getCurrentMediaItem();
        assertEquals(Uri.parse(stream), item.localConfiguration.uri);
        assertEquals(track.id, item.mediaId);
        assertTrue(player(video.get()).getPlayWhenReady());

        // An upload alert tapped over the open video replaces what it plays.
        video.newIntent(intent(stream + "&next=1"));
        assertEquals(Uri.parse(stream + "&next=1"), player(video.get()).getCurrentMediaItem().localConfiguration.uri);
        video.pause().stop();
        // History is read only after pause and stop, so the visit must have been recorded by the
        // time the activity stops.
        assertEquals(track.id, History.recent(RuntimeEnvironment.getApplication(), 1).get(0).id);
    }

    @Test
    public void resolvesAPageUrlBeforePlaying() throws Exception {
        Player player = player(Robolectric.buildActivity(VideoActivity.class, intent(PAGE)).setup().get());
        // The page is resolved off the main thread, so the loop waits up to 20 s of real time,
        // running posted main-looper tasks every 20 ms until the player holds an item.
        long end = System.currentTimeMillis() + 20_000;
        while (player.getCurrentMediaItem() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Uri played = player.getCurrentMediaItem().localConfiguration.uri;
        // The played URI is the failure message, so a wrong host shows what was played.
        assertTrue(played.toString(), played.getHost().endsWith(".googlevideo.com"));
        assertTrue(player.getPlayWhenReady());
    }
}
