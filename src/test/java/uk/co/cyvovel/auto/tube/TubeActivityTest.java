/*
 * Drives the tube screen and its playback service under Robolectric through TubeLaunch, tapping
 * visible labels as a user would and then waiting on the service's player for the outcome. Tests
 * cover the home shelves, search paging, playing a result, saved playlists and albums, the queue
 * sheet, favourites, the sleep timer and picked device files whose access is lost. Saved tracks
 * are written through TubeStore before the screen starts so it finds them on launch, and any
 * launched screen is stopped after its test.
 */
package uk.co.cyvovel.auto.tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.common.Player;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.cyvovel.auto.media.CarLibraryTest;

@RunWith(RobolectricTestRunner.class)
public class TubeActivityTest {
    /**
     * Null until a test launches the screen; close stops it only when set.
     */
    private TubeLaunch app;

    @After
    public void close() {
        if (app != null) app.stop();
    }

    private View screen() {
        return app.activity.get().getWindow().getDecorView();
    }

    private Player servicePlayer() {
        // onGetSession is called with no controller info; the tests only need the player behind
        // the returned session.
        return app.service.get().onGetSession(null).getPlayer();
    }

    /** Clicks the nearest clickable view holding label, as a finger on it would. */
    private void tap(String label) {
        View view = TubeLaunch.find(screen(), label);
        assertNotNull(label, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // Idling the main looper runs what the click posted, so the next lookup sees the updated
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TubeTrack saved(String title, String page, String playlist) {
        // Written to the store before the screen starts, so the library and playlist views find it
        // on their first load.
        TubeTrack track = new TubeTrack(title, page, false);
        track.playlist = playlist;
        new TubeStore(RuntimeEnvironment.getApplication()).save(track);
        return track;
    }

    private int count(String label) {
        int n = 0;
        // Counts exact matches only, so a label inside a longer text is not counted.
        for (TextView view : TubeLaunch.texts(screen())) if (view.getText().toString().equals(label)) n++;
        return n;
    }

    @Test
    public void homeShowsEachShelfOnce() {
        app = TubeLaunch.start();
        // Each heading must appear exactly once, and waiting for the loading line to go means the
        // count is taken after the trending shelf has finished filling.
        TubeLaunch.waitFor(() -> count("⚡ Shorts") == 1 && count("SÉLO") == 1
                && TubeLaunch.find(screen(), "Loading trending videos from YouTube…") == null);
        assertEquals(1, count("Trending on YouTube"));
    }

    @Test
    public void searchShowsResultsAndMoreResultsAddsAPage() {
        app = TubeLaunch.start();
        tap("Search");
        assertTrue(TubeLaunch.shows(screen(), "Enter an artist or song title."));
        TubeLaunch.editText(screen()).setText("harbour lights");
        tap("Search");
        TubeLaunch.waitFor(() -> TubeLaunch.find(screen(), "More results") != null);
        // Channel and playlist rows end in ›, track rows offer Listen or Watch.
        int first = count("›") + count("Listen") + count("Watch");
        assertTrue(first > 0);
        tap("More results");
        TubeLaunch.waitFor(() -> count("›") + count("Listen") + count("Watch") > first);
    }

    @Test
    public void playingAResultReachesTheServiceAndTheDock() {
        app = TubeLaunch.start();
        TubeLaunch.editText(screen()).setText("tidewater");
        tap("Search");
        TubeLaunch.waitFor(() -> TubeLaunch.find(screen(), "Tidewater") != null);
        tap("Tidewater");
        TubeLaunch.waitFor(() -> servicePlayer().isPlaying());
        assertEquals("Tidewater", String.valueOf(servicePlayer().getCurrentMediaItem().mediaMetadata.title));
        TubeLaunch.waitFor(() -> TubeLaunch.shows(screen(), "Playing  ·  "));
        // One copy in the results and one in the dock's now-playing area make two.
        assertEquals(2, count("Tidewater"));
    }

    /** Saves a playlist "Mix" of the first size songs, opens it and plays it all. */
    private void playAMix(int size) {
        // Pairs of title and video id; size chooses how many of the three are saved into "Mix".
        String[][] songs = {{"Paper Moon", "hTpap3rM00n"}, {"Tidewater", "hTt1d3wat3r"}, {"Lanterns", "hTl4nt3rns0"}};
        for (int i = 0; i < size; i++) saved(songs[i][0], "https://www.youtube.com/watch?v=" + songs[i][1], "Mix");
        app = TubeLaunch.start();
        tap("Playlists");
        tap("Mix");
        tap("▶︎  Play all");
        // Waits until the whole playlist is queued and playing, so each test starts from a known
        // queue.
        TubeLaunch.waitFor(() -> servicePlayer().getMediaItemCount() == size && servicePlayer().isPlaying());
    }

    @Test
    public void previousRestartsATrackMoreThanThreeSecondsIn() {
        playAMix(2);
        app.activity.get().next();
        TubeLaunch.waitFor(() -> servicePlayer().getCurrentMediaItemIndex() == 1);
        // Five seconds of main-looper time on the second track put its position past the
        // three-second point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        app.activity.get().previous();
        // A restart shows as the position dropping below 3000 ms while the index stays at 1;
        // stepping back would have made it 0.
        TubeLaunch.waitFor(() -> servicePlayer().getCurrentPosition() < 3_000);
        assertEquals(1, servicePlayer().getCurrentMediaItemIndex());
    }

    @Test
    public void aHomePlaylistCardOpensThePlaylistToPlayAllAndRename() {
        TubeTrack first = saved("Paper Moon", "https://www.youtube.com/watch?v=hTpap3rM00n", "Road trip");
        saved("Tidewater", "https://www.youtube.com/watch?v=hTt1d3wat3r", "Road trip");
        app = TubeLaunch.start();
        // The playlist's name on the home screen is tapped directly, with no trip through the
        // Playlists tab.
        tap("Road trip");
        tap("▶︎  Play all");
        TubeLaunch.waitFor(() -> servicePlayer().getMediaItemCount() == 2 && servicePlayer().isPlaying());
        tap("Rename");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Night drive");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Checked through a fresh store read of the first track, not only through the message on
        // screen.
        assertEquals("Night drive", new TubeStore(app.activity.get()).find(first.id).playlist);
        assertTrue(TubeLaunch.shows(screen(), "Renamed to “Night drive”"));
    }

    @Test
    public void anAlbumResultOpensAndPlaysAll() {
        app = TubeLaunch.start();
        TubeLaunch.editText(screen()).setText("paper moon");
        tap("Search");
        // The Albums filter narrows the same query; album rows are recognised by their "Album  ·
        // " text.
        tap("Albums");
        TubeLaunch.waitFor(() -> TubeLaunch.shows(screen(), "Album  ·  "));
        tap("Paper Moon");
        // The opened album lists three tracks, each with its own Listen button.
        TubeLaunch.waitFor(() -> count("Listen") == 3);
        tap("▶︎  Play all");
        TubeLaunch.waitFor(() -> servicePlayer().getMediaItemCount() == 3 && servicePlayer().isPlaying());
    }

    @Test
    public void theQueueSheetMovesAndRemovesThroughTheController() {
        playAMix(3);
        List<String> before = ids();
        tap("Queue");
        // The queue sheet is its own window, so its views are searched from its own decor view.
        View sheet = app.activity.get().queueSheet.getWindow().getDecorView();
        TextView handle = TubeLaunch.find(sheet, "≡");
        // The handle's grandparent is taken as the list of rows, and middle gives each row's
        // vertical centre within it.
        ViewGroup list = (ViewGroup) handle.getParent().getParent();
        // Drag the first row by its handle onto the second, then swipe the third away.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        // Dragging row 0 by its handle down to the centre of row 1 swaps the two.
        touch(list, x, middle(list, 0), middle(list, 1));
        // Starting at x=1, away from the handle, and moving to 80% of the width along the third
        // row's centre makes a sideways swipe that removes that row.
        touch(list, 1, middle(list, 2), middle(list, 2), list.getWidth() * .8f);
        // After the swap and the removal the queue holds the old second id then the old first; a,
        // b, c becomes b, a.
        TubeLaunch.waitFor(() -> ids().equals(List.of(before.get(1), before.get(0))));
    }

    private static float middle(ViewGroup list, int row) {
        // Top plus half the height: a row with top 100 and height 48 gives 124.
        return list.getChildAt(row).getTop() + list.getChildAt(row).getHeight() / 2f;
    }

    /** A touch from (x, fromY) to (toX or x, toY). */
    private static void touch(ViewGroup list, float x, float fromY, float toY, float... toX) {
        // The varargs act as an optional end x; with none given the touch is a straight vertical
        // drag.
        float endX = toX.length > 0 ? toX[0] : x;
        // Down, one move and up at 0, 10 and 20 ms, the single move jumping straight to the end
        // point.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, endX, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, endX, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < servicePlayer().getMediaItemCount(); i++)
            ids.add(TubeStore.trackId(servicePlayer().getMediaItemAt(i).mediaId));
        return ids;
    }

    @Test
    public void favouriteTogglesOnAndShowsInFavourites() {
        TubeTrack track = saved("Lanterns", "https://www.youtube.com/watch?v=hTl4nt3rns0", "");
        app = TubeLaunch.start();
        tap("Library");
        // The empty heart marks a track that is not a favourite and the filled heart one that is,
        // so each tap finds the label of the state before it.
        tap("♡︎");
        assertTrue(new TubeStore(app.activity.get()).find(track.id).favourite);
        tap("Favourites");
        assertEquals(1, count("Lanterns"));
        tap("♥︎");
        assertFalse(new TubeStore(app.activity.get()).find(track.id).favourite);
    }

    private void listenToASavedTrack() {
        saved("Lanterns", "https://www.youtube.com/watch?v=hTl4nt3rns0", "");
        app = TubeLaunch.start();
        tap("Library");
        tap("Listen");
        TubeLaunch.waitFor(() -> servicePlayer().isPlaying());
    }

    @Test
    public void theSleepTimerPausesThePlayer() {
        listenToASavedTrack();
        app.activity.get().sleepDialog();
        // Item 1 of the sleep dialog is the 15-minute choice, as the message checked next
        // confirms.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        assertTrue(TubeLaunch.shows(screen(), "Music pauses in 15 minutes"));
        // The app goes to the background; the music plays on until the timer pauses it.
        app.activity.pause().stop();
        // One second past the deadline, so the timer has certainly come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15).plusSeconds(1));
        TubeLaunch.waitFor(() -> !servicePlayer().getPlayWhenReady());
    }

    @Test
    public void aDeadlinePassedWhileClosedDoesNotPauseOnReturn() {
        listenToASavedTrack();
        app.activity.stop();
        // The deadline is set while the screen is stopped and is already a minute past when the
        // screen comes back.
        new TubePrefs(app.activity.get()).sleepUntil(System.currentTimeMillis() - 60_000);
        app.activity.restart();
        // Two seconds of looper time let any work on return run; the player must still want to
        // play afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(servicePlayer().getPlayWhenReady());
    }

    @Test
    public void aPickedFileWhoseAccessCannotBeKeptIsReportedInLibrary() {
        // Registers Documents under the "documents" authority so both picked uris below reach it.
        Robolectric.setupContentProvider(Documents.class, "documents");
        app = TubeLaunch.start();
        // One file the provider answers for and one it refuses; the empty string is only the
        // clip's label.
        ClipData picked = ClipData.newRawUri("", Uri.parse("content://documents/Harbour.mp3"));
        picked.addItem(new ClipData.Item(Uri.parse("content://documents/revoked")));
        Intent result = new Intent();
        result.setClipData(picked);
        // The picker's result is handed straight to onActivityResult, with both uris in its clip
        // data.
        app.activity.get().onActivityResult(201, Activity.RESULT_OK, result);
        // The answered file is listed under the name the provider returns, while the refused one
        // only produces the message.
        assertEquals(1, count("Harbour.mp3"));
        assertTrue(TubeLaunch.shows(screen(), "Could not retain access to one file."));
    }

    /** A document provider that has revoked access to "revoked". */
    public static final class Documents extends CarLibraryTest.PhoneMusic {
        /**
         * The row holds a single value, the uri's last path segment, so this answers queries for
         * one column such as a shown name.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args,
                String order) {
            // Throwing here is what makes keeping access fail for this uri.
            if (uri.getLastPathSegment().equals("revoked")) throw new SecurityException("Revoked");
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override public String getType(Uri uri) {
            // Every uri reports the same audio type.
            return "audio/mpeg";
        }
    }
}
