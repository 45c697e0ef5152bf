/*
 * Drives ShortsActivity under Robolectric, both as opened from the running tube screen and as
 * built straight from ShortsActivity.createIntent. Cards are found by walking the view tree for
 * clickable views tagged with a TubeTrack. A click is followed by reading the intent the activity
 * asked to start and building that activity from it, and a synthetic upward swipe must bring the
 * next card's title on screen. Tests that use TubeLaunch keep it in the tube field so the After
 * method can destroy its service.
 */
package uk.co.cyvovel.auto.tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShortsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TubeLaunch tube;

    /** Stops the service, so its store listener does not outlive this test's application. */
    @After
    public void stopService() {
        // Tests that build ShortsActivity straight from an intent leave tube null, so there is no
        // service to destroy for them.
        if (tube != null) tube.service.destroy();
    }

    /** The Shorts cards under view: the clickable views tagged with their track. */
    private static List<View> cards(View view) {
        // A depth-first walk that adds a parent before its children, so the list follows layout
        // order and indexes 0, 1 and 2 are consecutive cards.
        List<View> out = new ArrayList<>();
        if (view.getTag() instanceof TubeTrack && view.isClickable()) out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(cards(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    private static View screen(Intent intent) {
        // setup takes the activity through create, start and resume, so the returned decor view is
        // ready to receive touches.
        return Robolectric.buildActivity(ShortsActivity.class, intent).setup().get().getWindow().getDecorView();
    }

    @Test
    public void aShortsCardOpensThatShortAndASwipeUpMovesToTheNext() {
        tube = TubeLaunch.start();
        View home = tube.activity.get().getWindow().getDecorView();
        TubeLaunch.find(home, "Shorts").performClick();
        // The grid fills in the background; at least two cards are needed because the swipe check
        // reads the second one.
        TubeLaunch.waitFor(() -> cards(home).size() > 1);
        List<View> grid = cards(home);
        grid.get(0).performClick();

        // Robolectric only records the intent the home screen starts, so that intent is replayed
        // here to build the Shorts screen.
        View shorts = screen(shadowOf(tube.activity.get()).getNextStartedActivity());
        assertNotNull(TubeLaunch.find(shorts, ((TubeTrack) grid.get(0).getTag()).title));
        swipeUp(shorts);
        assertNotNull(TubeLaunch.find(shorts, ((TubeTrack) grid.get(1).getTag()).title));
    }

    @Test
    public void aHomeShortsShelfCardOpensTheShortsPlayerAtThatShort() {
        tube = TubeLaunch.start();
        View home = tube.activity.get().getWindow().getDecorView();
        // Waits until the shelf heading has been drawn before looking it up.
        TubeLaunch.waitFor(() -> TubeLaunch.find(home, "\u26a1 Shorts") != null);
        View heading = TubeLaunch.find(home, "\u26a1 Shorts");
        ViewGroup results = (ViewGroup) heading.getParent();
        // The shelf is taken to be the view right after its heading in the same parent; the second
        // card is clicked so the swipe can be checked against the third.
        List<View> shelf = cards(results.getChildAt(results.indexOfChild(heading) + 1));
        shelf.get(1).performClick();

        Intent started = shadowOf(tube.activity.get()).getNextStartedActivity();
        assertEquals(ShortsActivity.class.getName(), started.getComponent().getClassName());
        View shorts = screen(started);
        assertNotNull(TubeLaunch.find(shorts, ((TubeTrack) shelf.get(1).getTag()).title));
        swipeUp(shorts);
        assertNotNull(TubeLaunch.find(shorts, ((TubeTrack) shelf.get(2).getTag()).title));
    }

    private static void swipeUp(View shorts) {
        // The swipe runs down the horizontal middle from 70% to 30% of the height within 250 ms;
        // on a 1000-pixel screen the finger goes up from y=700 to y=300.
        int x = shorts.getWidth() / 2;
        long down = SystemClock.uptimeMillis();
        shorts.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, shorts.getHeight() * .7f, 0));
        shorts.dispatchTouchEvent(MotionEvent.obtain(down, down + 250, MotionEvent.ACTION_UP, x, shorts.getHeight() * .3f, 0));
    }

    @Test
    public void aSavedShortPlaysItsLocalCopy() {
        TubeTrack saved = new TubeTrack("Viral flatbread flip #shorts", "https://www.youtube.com/watch?v=kCsh0rtFl1p", true);
        // The local uri sits under the app's own package authority; only its string is compared,
        // so nothing has to exist behind it.
        saved.localUri = "content://" + app.getPackageName() + ".library/download/42";
        View shorts = screen(ShortsActivity.createIntent(app, List.of(saved), 0,
                ShortsActivity.SOURCE_TRENDING, "", null, 1, false, null));
        // The player view is taken as the first child of the activity's own content root, so this
        // lookup depends on that layout order.
        ViewGroup root = (ViewGroup) ((ViewGroup) shorts.findViewById(android.R.id.content)).getChildAt(0);
        Player player = ((PlayerView) root.getChildAt(0)).getPlayer();
        // The current item must point at the saved content uri rather than at the video's page.
        assertEquals(saved.localUri, player.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void likingAShortPersists() {
        TubeTrack flip = new TubeTrack("Viral flatbread flip #shorts", "https://www.youtube.com/watch?v=kCsh0rtFl1p", true);
        View shorts = screen(ShortsActivity.createIntent(app, List.of(flip), 0,
                ShortsActivity.SOURCE_TRENDING, "", null, 1, false, null));
        ArrayList<View> like = new ArrayList<>();
        // The like button is found through its content description, not through visible text.
        shorts.findViewsWithText(like, "Like Short", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        like.get(0).performClick();

        // A new object with the same title and page, so a Liked label on the reopened screen must
        // come from what the first screen stored, not from the clicked object.
        TubeTrack again = new TubeTrack(flip.title, flip.page, true);
        View reopened = screen(ShortsActivity.createIntent(app, List.of(again), 0,
                ShortsActivity.SOURCE_TRENDING, "", null, 1, false, null));
        assertNotNull(TubeLaunch.find(reopened, "Liked"));
    }
}
