/*
 * Drives PharoahAutoMediaService end to end through CarHost's MediaBrowser, as the car would:
 * browsing the root and its folders in pages, resolving and playing phone music, saved tracks,
 * shuffle, radio and soundscapes, searching, autoplay at the end of a queue, recently played, the
 * favourite command and skipping items that will not open. Phone music comes from PhoneMusic, a
 * content provider registered under MediaStore's authority that answers every query with one song.
 * Each test invalidates the TubeStore and LocalLibrary caches before it starts and destroys the
 * service afterwards, so a test never browses data cached or a player left by an earlier one.
 */
package uk.co.cyvovel.auto.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.SessionCommand;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.cyvovel.auto.radio.RadioDirectory;
import uk.co.cyvovel.auto.radio.Station;
import uk.co.cyvovel.auto.tube.History;
import uk.co.cyvovel.auto.tube.LibraryIndex;
import uk.co.cyvovel.auto.tube.Subscriptions;
import uk.co.cyvovel.auto.tube.TubePrefs;
import uk.co.cyvovel.auto.tube.TubeStore;
import uk.co.cyvovel.auto.tube.TubeTrack;

/** The car's side of PharoahAutoMediaService, through a MediaBrowser bound to it. */
@RunWith(RobolectricTestRunner.class)
public class CarLibraryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() {
        // Both caches are static, so without this a test could be served tracks or songs cached by
        // a previous test.
        TubeStore.invalidate();
        LocalLibrary.invalidate();
    }

    @After
    public void stop() {
        // CarHost.stop does nothing when no service was started.
        CarHost.stop();
    }

    @Test
    public void browsesTheRootAndCollectionsInPages() {
        CarHost car = CarHost.start(new MediaBrowser.Listener() {});
        assertEquals("root", CarHost.await(car.browser.getLibraryRoot(null)).value.mediaId);
        // Pages count from zero, so page 1 of size 2 holds the root's third and fourth children:
        // "radio" and "more".
        assertEquals(List.of("radio", "more"),
                ids(CarHost.await(car.browser.getChildren("root", 1, 2, null)).value));
        assertEquals(List.of("collections.everything", "tube.favourites", "tube.offline",
                "tube.playlists", "music"), ids(car.children("tube.collections")));
        // Without the audio permission granted, the music folder holds only a permission row.
        assertEquals(List.of("music.permission"), ids(car.children("music")));
    }

    @Test
    public void phoneMusicFoldersResolveById() {
        // Granting the permission lets the music folders list the songs PhoneMusic returns.
        shadowOf(app).grantPermissions(LocalLibrary.permission());
        Robolectric.setupContentProvider(PhoneMusic.class, "media");
        CarHost car = CarHost.start(new MediaBrowser.Listener() {});
        // getItem must resolve each folder by id alone, not only as a child of its parent.
        for (String id : List.of("music.albums", "music.artists", "music.songs"))
            assertEquals(id, CarHost.await(car.browser.getItem(id)).value.mediaId);
    }

    @Test
    public void playsAPhoneTrackFromItsFolder() {
        shadowOf(app).grantPermissions(LocalLibrary.permission());
        Robolectric.setupContentProvider(PhoneMusic.class, "media");
        CarHost car = CarHost.start(new MediaBrowser.Listener() {});
        // The id joins "localq.", the encoded folder id and MediaStore id 7, the row PhoneMusic
        // returns as "Low Tide".
        MediaItem playing = car.play("localq." + CarTree.encode("music.songs") + ".7");
        assertEquals("Low Tide", playing.mediaMetadata.title.toString());
        // Waits for either readiness or an error, so a failure shows up in the assertion below
        // rather than as a timeout.
        CarHost.waitFor(() -> car.browser.getPlaybackState() == Player.STATE_READY
                || car.browser.getPlayerError() != null);
        assertNull(car.browser.getPlayerError());
    }

    @Test
    public void feedFoldersLoadWithAStatusRowWhenEveryFeedFails() {
        CarHost car = CarHost.start(new MediaBrowser.Listener() {});
        // With no subscriptions the folder lists five items, the first titled "Morning Tide".
        List<MediaItem> selo = car.children("car.selo");
        assertEquals(5, selo.size());
        assertEquals("Morning Tide", selo.get(0).mediaMetadata.title.toString());
        // After subscribing to this channel, the first child of "car.channels" is a status row
        // whose id is "car.status." plus the folder id.
        Subscriptions.toggle(app, new Subscriptions.Channel("UCnone", "Gone", "", ""));
        MediaItem status = car.children("car.channels").get(0);
        assertEquals("car.status.car.channels", status.mediaId);
        // After the second channel is added, the folder's first item is an upload whose browse id
        // belongs to "car.channels" and which carries artwork.
        Subscriptions.toggle(app, new Subscriptions.Channel("UCh4rb0urL1ghtsM8q2vXk7w",
                "Harbour Lights", "", ""));
        MediaItem upload = car.children("car.channels").get(0);
        assertEquals("car.channels", LibraryIndex.folderId(upload.mediaId));
        assertTrue(upload.mediaMetadata.artworkUri != null);
    }

    @Test
    public void searchFindsSavedTracksAndSoundscapes() {
        TubeTrack track = saved("Rain on the Roof");
        // Starts at -1 so the wait can tell a callback that reports zero results from no callback
        // yet.
        int[] count = {-1};
        CarHost car = CarHost.start(new MediaBrowser.Listener() {
            @Override public void onSearchResultChanged(MediaBrowser b, String query, int n,
                    MediaLibraryService.LibraryParams params) {
                count[0] = n;
            }
        });
        // search() only acknowledges the query; the result count arrives later through
        // onSearchResultChanged.
        CarHost.await(car.browser.search("rain", null));
        CarHost.waitFor(() -> count[0] >= 0);
        assertEquals(2, count[0]);
        // The saved track comes first under its "tube" browse id, then the built-in rain
        // soundscape.
        assertEquals(List.of(LibraryIndex.browseId("tube", track.id), "resonance.rain"),
                ids(CarHost.await(car.browser.getSearchResult("rain", 0, 10, null)).value));
    }

    @Test
    public void playsASavedTrackByItsBrowseId() {
        TubeTrack track = saved("Paper Moon");
        CarHost car = CarHost.start(new MediaBrowser.Listener() {});
        MediaItem playing = car.play(LibraryIndex.browseId("tube.favourites", track.id));
        assertEquals("Paper Moon", playing.mediaMetadata.title.toString());
        assertEquals("pharoahtube://track/" + track.id, playing.localConfiguration.uri.toString());
    }

    @Test
    public void shuffleQueuesEverySavedTrack() {
        saved("One");
        saved("Two");
        saved("Three");
        CarHost car = CarHost.start(new MediaBrowser.Listener() {});
        car.play("tube.shuffle");
        // The queue holds all three saved tracks, not just the first one.
        assertEquals(3, car.browser.getMediaItemCount());
        assertTrue(car.browser.getShuffleModeEnabled());
    }

    @Test
    public void aSongAtTheQueuesEndGoesOnToSimilarMusic() {
        TubeTrack lanterns = lanterns();
        CarHost car = CarHost.start(new MediaBrowser.Listener() {});
        car.play(LibraryIndex.browseId("tube", lanterns.id));
        // Autoplay appends similar music after the song; seeking to 200 s of its 201 s leaves one
        // second before the player moves to the appended item.
        CarHost.waitFor(() -> car.browser.getMediaItemCount() > 1);
        car.browser.seekTo(200_000);
        CarHost.waitFor(() -> car.browser.getCurrentMediaItemIndex() == 1);
        // The next item's track id must differ from the song just played.
        assertNotEquals(lanterns.id, LibraryIndex.trackId(car.browser.getCurrentMediaItem().mediaId));
    }

    @Test
    public void withAutoplayOffTheQueueEnds() {
        // With autoplay off, the same seek near the end lets playback end with the queue still at
        // one item.
        new TubePrefs(app).autoplay(false);
        TubeTrack lanterns = lanterns();
        CarHost car = CarHost.start(new MediaBrowser.Listener() {});
        car.play(LibraryIndex.browseId("tube", lanterns.id));
        car.browser.seekTo(200_000);
        CarHost.waitFor(() -> car.browser.getPlaybackState() == Player.STATE_ENDED);
        assertEquals(1, car.browser.getMediaItemCount());
    }

    @Test
    public void playedSongsAreListedInRecentlyPlayedNewestFirst() {
        new TubePrefs(app).autoplay(false);
        TubeTrack first = lanterns();
        TubeTrack second = new TubeTrack("Paper Moon", "https://www.youtube.com/watch?v=hTpap3rM00n",
                false);
        // 243 s, so seeking to 242,000 ms later leaves one second of this song.
        second.duration = 243;
        new TubeStore(app).save(second);
        CarHost car = CarHost.start(new MediaBrowser.Listener() {});
        car.browser.setMediaItems(List.of(
                new MediaItem.Builder().setMediaId(LibraryIndex.browseId("tube", first.id)).build(),
                new MediaItem.Builder().setMediaId(LibraryIndex.browseId("tube", second.id)).build()));
        car.browser.prepare();
        car.browser.play();
        car.browser.seekTo(200_000);
        CarHost.waitFor(() -> car.browser.getCurrentMediaItemIndex() == 1);
        car.browser.seekTo(242_000);
        CarHost.waitFor(() -> car.browser.getPlaybackState() == Player.STATE_ENDED);
        // History is written apart from playback, so the test waits for both entries before
        // browsing.
        CarHost.waitFor(() -> History.recent(app, 10).size() == 2);
        List<MediaItem> recent = car.children("car.recent");
        // "Paper Moon" played second, so newest-first lists it before "Lanterns".
        assertEquals(List.of("Paper Moon", "Lanterns"), List.of(
                recent.get(0).mediaMetadata.title.toString(), recent.get(1).mediaMetadata.title.toString()));
    }

    @Test
    public void playsARadioStation() {
        Station station = RadioDirectory.all(app).get(0);
        CarHost car = CarHost.start(new MediaBrowser.Listener() {});
        // A station is played by its own id, and the player gets the station's URL and name.
        MediaItem playing = car.play(station.id);
        assertEquals(station.url, playing.localConfiguration.uri.toString());
        assertEquals(station.name, playing.mediaMetadata.title.toString());
    }

    @Test
    public void theFavouriteCommandHeartsTheTrackAndTellsTheCar() {
        TubeTrack track = saved("Paper Moon");
        Set<String> changed = ConcurrentHashMap.newKeySet();
        CarHost car = CarHost.start(new MediaBrowser.Listener() {
            @Override public void onChildrenChanged(MediaBrowser b, String parentId, int n,
                    MediaLibraryService.LibraryParams params) {
                changed.add(parentId);
            }
        });
        // The favourite command acts on the current item, so the track is played first.
        car.play(LibraryIndex.browseId("tube", track.id));
        CarHost.await(car.browser.sendCustomCommand(
                new SessionCommand(Favourites.ACTION_FAVOURITE, Bundle.EMPTY), Bundle.EMPTY));
        assertTrue(new TubeStore(app).find(track.id).favourite);
        // The service must tell the car that "tube.favourites" changed, or the car would keep
        // showing the old list.
        CarHost.waitFor(() -> changed.contains("tube.favourites"));
    }

    @Test
    public void aTrackThatWillNotOpenIsSkippedWithAMessage() {
        CarHost car = CarHost.start(new MediaBrowser.Listener() {});
        // No provider is registered for "media" in this test, so the first item cannot be opened,
        // while the raw soundscape resource can.
        car.browser.setMediaItems(List.of(
                new MediaItem.Builder().setMediaId("local.404")
                        .setUri("content://media/external/audio/media/404").build(),
                new MediaItem.Builder().setMediaId("resonance.rain").setUri("android.resource://"
                        + app.getPackageName() + "/" + uk.co.cyvovel.auto.R.raw.resonance_rain)
                        .build()));
        car.browser.prepare();
        car.browser.play();
        CarHost.waitFor(() -> car.browser.getCurrentMediaItemIndex() == 1);
        // The message reaches the car in the session extras under EXTRA_MESSAGE.
        assertEquals("That song is unavailable. Trying the next song.", car.browser
                .getSessionExtras().getString(PharoahAutoMediaService.EXTRA_MESSAGE));
    }

    /**
     * Duration 201 s is what lets a seek to 200 s finish the song within about a second.
     */
    private TubeTrack lanterns() {
        TubeTrack track = new TubeTrack("Lanterns", "https://www.youtube.com/watch?v=hTl4nt3rns0", false);
        track.duration = 201;
        new TubeStore(app).save(track);
        return track;
    }

    private TubeTrack saved(String title) {
        // The page URL comes from the title's hash code, so each title used here gets its own URL
        // and id.
        TubeTrack track = new TubeTrack(title, "https://www.youtube.com/watch?v=" + title.hashCode(),
                false);
        new TubeStore(app).save(track);
        return track;
    }

    private static List<String> ids(List<MediaItem> items) {
        List<String> out = new ArrayList<>();
        for (MediaItem item : items) out.add(item.mediaId);
        return out;
    }

    /** MediaStore's audio table with one song, its file and its album's cover. */
    public static class PhoneMusic extends ContentProvider {
        @Override public boolean onCreate() {
            return true;
        }

        /**
         * The URI, selection and order are ignored; the one row is filled by position, so the
         * caller's projection must list exactly seven columns in this order, or addRow throws
         * IllegalArgumentException.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args,
                String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] {7L, "Low Tide", "Harbour Lights", 200_000L, "Shore", 3L, 1});
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Each open rewrites a cache file named after the URI's last path segment, so album
            // 3's cover becomes "3.bin".
            File file = new File(getContext().getCacheDir(), uri.getLastPathSegment() + ".bin");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Album-art URIs get a 1200 by 1200 PNG filled with 0xFF3366CC; any other URI gets
                // the four bytes "RIFF".
                if (uri.getPath().contains("albumart")) {
                    Bitmap cover = Bitmap.createBitmap(1200, 1200, Bitmap.Config.ARGB_8888);
                    cover.eraseColor(0xFF3366CC);
                    cover.compress(Bitmap.CompressFormat.PNG, 100, out);
                } else {
                    out.write(new byte[] {'R', 'I', 'F', 'F'});
                }
            } catch (IOException e) {
                // openFile can declare only FileNotFoundException, so write failures are rethrown
                // as one.
                throw new FileNotFoundException(e.getMessage());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * No MIME types and no writes: every write method returns null or zero.
         */
        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }
}
