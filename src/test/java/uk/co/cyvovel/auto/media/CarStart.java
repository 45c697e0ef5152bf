/*
 * Prints a walk-through of the service as the car sees it: the library root's title, each item of
 * the "root" and "radio" folders with id, title and subtitle, then the number and ids of results
 * for the search "rain". Finally it plays the rain soundscape, waits until it is actually playing
 * and prints its URI and repeat mode.
 */
package uk.co.cyvovel.auto.media;

import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaLibraryService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The car start, not a test (README: mvn test -Dtest=CarStart): plays the Android Auto host
 * against the service and prints what came back. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class CarStart {
    @Test
    public void start() {
        // Starts at -1 so the wait below can tell a reported count of zero from no report yet.
        int[] found = {-1};
        CarHost car = CarHost.start(new MediaBrowser.Listener() {
            @Override public void onSearchResultChanged(MediaBrowser b, String query, int count,
                    MediaLibraryService.LibraryParams params) {
                found[0] = count;
            }
        });
        System.out.println("Root: " + CarHost.await(car.browser.getLibraryRoot(null)).value
                .mediaMetadata.title);
        for (String folder : new String[] {"root", "radio"}) {
            System.out.println("Folder " + folder + ":");
            for (MediaItem item : car.children(folder))
                System.out.println("  " + item.mediaId + "  " + item.mediaMetadata.title
                        + "  \u00b7  " + item.mediaMetadata.subtitle);
        }
        CarHost.await(car.browser.search("rain", null));
        // The count arrives through the listener, not from the search() call's own result.
        CarHost.waitFor(() -> found[0] >= 0);
        System.out.println("Search \"rain\": " + found[0] + " found");
        for (MediaItem item : CarHost.await(car.browser.getSearchResult("rain", 0, 10, null)).value)
            System.out.println("  " + item.mediaId + "  " + item.mediaMetadata.title);
        MediaItem playing = car.play("resonance.rain");
        // isPlaying is true only once playback has really started, which can take longer than the
        // item being queued.
        CarHost.waitFor(car.browser::isPlaying);
        System.out.println("Playing: " + playing.mediaMetadata.title + " from "
                + playing.localConfiguration.uri + ", repeat mode " + car.browser.getRepeatMode());
    }
}
