/*
 * Calls the app's library content provider through the content resolver, using the authority made
 * from the package name plus ".library". The tests save a track and then list it, open each owned
 * track's local URI and read from it, and check that a caller whose uid belongs to another package
 * is refused. Robolectric's shadow binder decides which uid the provider sees as the caller, so
 * that setting must be put back between tests.
 */
package uk.co.cyvovel.auto.tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import uk.co.cyvovel.auto.media.CarLibraryTest;

@RunWith(RobolectricTestRunner.class)
public class TubeLibraryProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Uri library = Uri.parse("content://" + app.getPackageName() + ".library");

    @After
    public void ownCaller() {
        // Clears the calling uid that refusesAStranger sets, so the foreign uid is not left in
        // place for later tests in the same process.
        ShadowBinder.reset();
    }

    @Test
    public void savesAndListsTheLibraryForTheAppItself() throws Exception {
        TubeTrack track = new TubeTrack("Night Drive", "https://www.youtube.com/watch?v=nd1", false);
        Bundle extras = new Bundle();
        // The track is passed as its JSON text under the "track" key.
        extras.putString("track", track.json().toString());
        app.getContentResolver().call(library, "save", null, extras);

        // The "library" call answers with a Bundle whose "tracks" string holds a JSON array of
        // saved tracks, each with an "id".
        JSONArray tracks = new JSONArray(
                app.getContentResolver().call(library, "library", null, null).getString("tracks"));
        assertEquals(1, tracks.length());
        assertEquals(track.id, tracks.getJSONObject(0).getString("id"));
    }

    @Test
    public void servesAPickedFileAndAFinishedDownload() throws Exception {
        // One test provider class serves both authorities, so the picked media URI and the
        // finished download's URI can both be opened below.
        Robolectric.setupContentProvider(CarLibraryTest.PhoneMusic.class, "media");
        Robolectric.setupContentProvider(CarLibraryTest.PhoneMusic.class, "downloads");
        TubeStore store = new TubeStore(app);
        TubeTrack picked = DeviceMedia.track(app.getPackageName(),
                "content://media/external/audio/media/7", "Low Tide", false);
        store.save(picked);
        TubeTrack saved = new TubeTrack("Night Drive", "https://www.youtube.com/watch?v=nd1", false);
        store.save(saved);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Robolectric numbers downloads from 0, Android from 1.
        manager.enqueue(new DownloadManager.Request(Uri.parse("https://example.org/0")));
        long id = store.download(saved, "https://rr1.googlevideo.com/videoplayback?id=nd1");
        // Marks this download as successful in the shadow DownloadManager, so own() is expected to
        // give exactly two tracks: the picked file and the downloaded one.
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        List<TubeTrack> own = store.own();
        assertEquals(2, own.size());
        for (TubeTrack track : own)
            try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(track.localUri))) {
                // Each owned track's localUri must open through the resolver, and its first byte
                // must be 'R'.
                assertEquals('R', in.read());
            }
    }

    @Test
    public void refusesAStranger() {
        // The own uid plus 7 is any uid other than the app's own; it is mapped to an unrelated
        // package before the binder reports it as the caller.
        int stranger = android.os.Process.myUid() + 7;
        shadowOf(app.getPackageManager()).setPackagesForUid(stranger, "com.example.stranger");
        ShadowBinder.setCallingUid(stranger);
        assertThrows(SecurityException.class,
                () -> app.getContentResolver().call(library, "library", null, null));
    }
}
