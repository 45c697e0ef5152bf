package uk.co.cyvovel.auto.tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class TubeLibraryProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Uri library = Uri.parse("content://" + app.getPackageName() + ".library");

    @After
    public void ownCaller() {
        ShadowBinder.reset();
    }

    @Test
    public void savesAndListsTheLibraryForTheAppItself() throws Exception {
        TubeTrack track = new TubeTrack("Night Drive", "https://www.youtube.com/watch?v=nd1", false);
        Bundle extras = new Bundle();
        extras.putString("track", track.json().toString());
        app.getContentResolver().call(library, "save", null, extras);

        JSONArray tracks = new JSONArray(
                app.getContentResolver().call(library, "library", null, null).getString("tracks"));
        assertEquals(1, tracks.length());
        assertEquals(track.id, tracks.getJSONObject(0).getString("id"));
    }

    @Test
    public void refusesAStranger() {
        int stranger = android.os.Process.myUid() + 7;
        shadowOf(app.getPackageManager()).setPackagesForUid(stranger, "com.example.stranger");
        ShadowBinder.setCallingUid(stranger);
        assertThrows(SecurityException.class,
                () -> app.getContentResolver().call(library, "library", null, null));
    }
}
