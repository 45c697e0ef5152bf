/*
 * Pins how PlaybackRetry sorts player error codes: which are worth retrying, and the exact advice
 * text given for failures that are not retried.
 */
package uk.co.cyvovel.auto.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The codes are media3's numbers, as a player reports them. */
public class PlaybackRetryTest {

    @Test
    public void onlyNetworkFailuresAreRetried() {
        // Both sides of the boundary are fixed here: 2001 and 2004 retry while 2005, in the same
        // thousand, does not, so the decision cannot be a plain range check.
        assertTrue(PlaybackRetry.worthRetrying(2001));
        assertTrue(PlaybackRetry.worthRetrying(2004));
        assertFalse(PlaybackRetry.worthRetrying(2005));
        assertFalse(PlaybackRetry.worthRetrying(4001));
    }

    @Test
    public void eachFailureGetsItsOwnAdvice() {
        // The messages are compared word for word, so any change to their wording has to be made
        // here as well.
        assertEquals("That video is no longer there. Save it again in Pharoah Tube.",
                PlaybackRetry.message(2005));
        assertEquals("This app no longer has permission to open that file. Choose it again.",
                PlaybackRetry.message(2006));
        assertEquals("That address is not secure, so it cannot be played.", PlaybackRetry.message(2007));
        assertEquals("That video did not arrive as video. Try the audio version instead.",
                PlaybackRetry.message(2008));
    }
}
