package uk.co.cyvovel.auto;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uk.co.cyvovel.auto.tube.History;
import uk.co.cyvovel.auto.tube.PlaybackMessages;
import uk.co.cyvovel.auto.tube.TubePlayback;
import uk.co.cyvovel.auto.tube.TubeTrack;

/**
 * Plays one video. The intent data is either a playable stream or content URI, or the track's own
 * page URL (an upload alert), which is resolved here first. Extra "track" is TubeTrack.json().
 */
public final class VideoActivity extends Activity {
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private ExoPlayer player;
    private TubeTrack track;
    /** Bumped by every open, so a late resolve cannot replace a newer video. */
    private int generation;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        player = new ExoPlayer.Builder(this)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(), true)
                .build();
        PlayerView view = new PlayerView(this);
        view.setPlayer(player);
        view.setKeepScreenOn(true);
        setContentView(view);
        open(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An alert tapped while a video is showing replaces it.
        record();
        setIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        Uri data = intent.getData();
        String json = intent.getStringExtra("track");
        track = json == null ? null : TubeTrack.fromJson(json);
        int gen = ++generation;
        player.stop();
        if (data == null) {
            finish();
            return;
        }
        // Data equal to the track's page is a page to resolve; anything else plays as given.
        if (track == null || !data.toString().equals(track.page)) {
            play(data.toString());
            return;
        }
        TubeTrack page = track;
        io.execute(() -> {
            try {
                String uri = TubePlayback.resolve(getApplicationContext(), page);
                main.post(() -> {
                    if (gen == generation && player != null) play(uri);
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (gen == generation && !isDestroyed())
                        Toast.makeText(this, PlaybackMessages.friendly(e), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void play(String uri) {
        if (track == null) {
            player.setMediaItem(MediaItem.fromUri(Uri.parse(uri)));
        } else {
            player.setMediaItem(track.item(uri));
            player.seekTo(History.resumePosition(this, track.id));
        }
        player.prepare();
        player.play();
    }

    private void record() {
        // As in Shorts, only online videos go into history.
        if (player == null || track == null || track.page == null || !track.page.startsWith("http")) {
            return;
        }
        long duration = player.getDuration();
        History.record(this, track, Math.max(0L, player.getCurrentPosition()),
                duration > 0L ? duration : track.duration * 1000L);
    }

    @Override
    protected void onStop() {
        record();
        if (player != null) player.pause();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        io.shutdownNow();
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
