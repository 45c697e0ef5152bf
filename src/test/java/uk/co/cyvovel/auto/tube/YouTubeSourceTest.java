/*
 * Exercises YouTubeSource's static and instance lookups, so every expected title, page size and
 * itag comes from the data the source is served. It covers paged search with a hasMore flag and
 * listings whose next token feeds the following call and becomes null at the end. It also covers
 * the video and shorts tabs of a channel, trending, and resolving streams for audio and for video
 * with audio. A geo-blocked entry checks that PlaybackMessages.friendly turns the failure from
 * resolve into the user's message.
 */
package uk.co.cyvovel.auto.tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** YouTube through YouTubeSource, served by the NewPipe stand-in's catalogue. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeSourceTest {
    /**
     * Used by both resolve tests: once as an audio track (false) and once as a video track (true).
     */
    private static final String PAPER_MOON = "https://www.youtube.com/watch?v=hLpM00nV1d0";
    private static final String KETTLE = "https://www.youtube.com/channel/UCk3ttl3Crumb7Hs1Qe9Zp4N";

    /**
     * Reduces tracks to their titles in order, so listing checks compare whole ordered lists.
     */
    private static List<String> titles(List<TubeTrack> tracks) {
        List<String> titles = new ArrayList<>();
        for (TubeTrack track : tracks) titles.add(track.title);
        return titles;
    }

    @Test
    public void searchGivesASecondPageAndThenStops() throws Exception {
        // Built with a null first argument and the "videos" filter, unlike the resolve tests,
        // which pass the application.
        YouTubeSource source = new YouTubeSource(null, "videos");
        SearchPage first = source.searchPage("harbour lights", 1);
        SearchPage second = source.searchPage("harbour lights", 2);
        // Page 1 holds four results and sets hasMore, and page 2 holds the last two without it, so
        // this query spans six results over two pages.
        assertEquals(4, first.items.size());
        assertTrue(first.hasMore);
        assertEquals("Harbour Lights", first.items.get(0).artist);
        assertEquals(List.of("Harbour Lights - Paper Moon (Uncensored Cut)", "Harbour Lights - Tidewater (Acoustic)"),
                titles(second.items));
        assertFalse(second.hasMore);
    }

    @Test
    public void trendingListsTheMostWatchedVideos() throws Exception {
        // Called before trending() so that the result is not one kept from an earlier test in the
        // same process.
        YouTubeSource.invalidateTrending();
        List<TubeTrack> trending = YouTubeSource.trending();
        assertEquals("Northern Static - Glasshouse (Official Video)", trending.get(0).title);
        assertTrue(trending.get(0).video);
    }

    @Test
    public void channelVideosAndShortsComeFromTheirTabs() throws Exception {
        // A null token asks each tab for its first page, as playlistTracks does below.
        YouTubeSource.Listing videos = YouTubeSource.channelTracks(KETTLE, null);
        YouTubeSource.Listing shorts = YouTubeSource.channelShorts(KETTLE, null);
        assertEquals(List.of("Five Minute Flatbread", "Sourdough in a Small Kitchen",
                "Grandma's Recipe Box (family only)"), titles(videos.items));
        assertEquals(List.of("Viral flatbread flip #shorts"), titles(shorts.items));
    }

    @Test
    public void playlistContinuesOnItsNextPage() throws Exception {
        String url = "https://www.youtube.com/playlist?list=PLhLb3st0fHarbourL1ghts00";
        YouTubeSource.Listing first = YouTubeSource.playlistTracks(url, null);
        // first.next is the token for the following page, and the call that uses it returns the
        // last two items and a null next, which marks the end.
        YouTubeSource.Listing rest = YouTubeSource.playlistTracks(url, first.next);
        assertEquals(4, first.items.size());
        assertEquals(List.of("Northern Static - Afterglow (Lyric Video)", "Harbour Lights - Tidewater (Acoustic)"),
                titles(rest.items));
        assertNull(rest.next);
    }

    @Test
    public void audioResolvePicksItag140() throws Exception {
        String url = new YouTubeSource(RuntimeEnvironment.getApplication())
                .resolve(new TubeTrack("Paper Moon", PAPER_MOON, false));
        // Passing url as the assertion message shows the resolved address on failure, and matching
        // "&itag=140&" with both separators keeps a longer itag such as 1400 from passing.
        assertTrue(url, url.startsWith("https://") && url.contains(".googlevideo.com/") && url.contains("&itag=140&"));
    }

    @Test
    public void videoResolveTakes1080p60WithAudio() throws Exception {
        // With "auto", the expected choice is the 1080p60 video stream (itag 299) paired with the
        // separate audio stream (itag 140).
        VideoResolution.Choice choice = new YouTubeSource(RuntimeEnvironment.getApplication())
                .resolveVideo(new TubeTrack("Paper Moon", PAPER_MOON, true), "auto", false);
        assertEquals("1080p60", choice.label);
        assertTrue(choice.videoUrl.contains("&itag=299&"));
        assertTrue(choice.audioUrl.contains("&itag=140&"));
    }

    @Test
    public void geoBlockedVideoGivesTheCountryMessage() throws Exception {
        // resolve must throw here: fail() sits inside the try, but its AssertionError is an Error
        // and not an Exception, so the catch below does not swallow it.
        try {
            new YouTubeSource(RuntimeEnvironment.getApplication()).resolve(new TubeTrack(
                    "Glasshouse", "https://www.youtube.com/watch?v=nSg30bl0ck1", false));
            fail("resolved a geo-blocked video");
        } catch (Exception e) {
            assertEquals("This video is not available in your country.", PlaybackMessages.friendly(e));
        }
    }
}
