/*
 * Checks CarPlaybackRecovery on an ExoPlayer. The first queued item names a file that does not
 * exist, so opening it fails; the recovery retries it twice, then skips to the next item and
 * passes one message to the callback it was given. Recovery gets the context, the player, a
 * main-looper Handler for its delayed retries and a consumer for text to say. A second listener
 * records each player error code, so the test can count the attempts.
 */
package uk.co.cyvovel.auto.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarPlaybackRecoveryTest {

    private static MediaItem file(String id, File file) {
        return new MediaItem.Builder().setMediaId(id).setUri(Uri.fromFile(file)).build();
    }

    @Test
    public void aTrackThatCannotBeOpenedIsRetriedTwiceThenSkipped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File here = new File(context.getCacheDir(), "here.mp3");
        // Three bytes are written so that here.mp3 exists on disk, unlike gone.mp3, which is never
        // created.
        Files.write(here.toPath(), new byte[] {1, 2, 3});
        ExoPlayer player = new ExoPlayer.Builder(context).build();
        List<String> said = new ArrayList<>();
        List<Integer> errors = new ArrayList<>();
        player.addListener(new CarPlaybackRecovery(context, player,
                new Handler(Looper.getMainLooper()), said::add));
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) {
                errors.add(error.errorCode);
            }
        });
        player.setMediaItems(List.of(file("gone", new File(context.getCacheDir(), "gone.mp3")),
                file("here", here)));
        player.prepare();
        player.play();

        // The player opens items on its loading thread; retries wait 400 ms, then 1200 ms.
        CarHost.waitFor(() -> player.isPlaying());

        // Three not-found errors: the first attempt and two retries, all on the missing file.
        assertEquals(List.of(PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
                PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
                PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND), errors);
        // One message for the skip, not one for each failed attempt.
        assertEquals(List.of("That song is unavailable. Trying the next song."), said);
        // Index 1 is here.mp3, so playback moved past the missing file.
        assertEquals(1, player.getCurrentMediaItemIndex());
        assertTrue(player.isPlaying());
    }
}
