package uk.co.cyvovel.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaBrowser;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import uk.co.cyvovel.auto.media.CarHost;
import uk.co.cyvovel.auto.tube.TubeStore;
import uk.co.cyvovel.auto.tube.TubeTrack;
import uk.co.cyvovel.auto.voice.CarVoiceService;

/** Car voice: enabled on the phone's MainActivity, used by the car's assistant item. */
@RunWith(RobolectricTestRunner.class)
public class CarVoiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() {
        CarVoiceService.active = null;
        TubeStore.invalidate();
    }

    @After
    public void stop() {
        CarHost.stop();
    }

    @Test
    public void enableCarVoiceWithTheMicrophoneArmsTheService() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, MainStart.launcher(app))
                .setup().get();
        tap(screen, "Enable Car voice");
        Robolectric.buildService(CarVoiceService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        assertTrue(CarVoiceService.armed());
        assertTrue(texts(screen).contains("Car voice is ready. In the car, tap Ask, then speak."));
    }

    @Test
    public void withoutTheMicrophoneTheScreenSaysWhy() {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(screen, "Enable Car voice");
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(texts(screen).contains(
                "Car voice is off. Microphone access is needed for Car voice."));
        assertFalse(CarVoiceService.armed());
    }

    @Test
    public void askingForRainPlaysTheRainSoundscape() {
        CarHost car = armedCar();
        assertEquals("resonance.rain", ask(car, "play rain sounds").mediaId);
        assertEquals(Player.REPEAT_MODE_ONE, car.browser.getRepeatMode());
    }

    @Test
    public void anArtistNameHoldingASceneWordPlaysSavedMusic() {
        new TubeStore(app).save(new TubeTrack("Crazy", "https://www.youtube.com/watch?v=c3", false));
        assertEquals("Crazy", ask(armedCar(), "play songs by Seal").mediaMetadata.title.toString());
    }

    @Test
    public void shuffleMyMusicShufflesTheSavedTracks() {
        TubeStore store = new TubeStore(app);
        store.save(new TubeTrack("Paper Moon", "https://www.youtube.com/watch?v=a1", false));
        store.save(new TubeTrack("Low Tide", "https://www.youtube.com/watch?v=b2", false));
        CarHost car = armedCar();
        ask(car, "shuffle my music");
        assertEquals(2, car.browser.getMediaItemCount());
        assertTrue(car.browser.getShuffleModeEnabled());
    }

    @Test
    public void aQuestionIsAnsweredWithAReplyItem() {
        MediaItem reply = ask(armedCar(), "How tall is Ben Nevis");
        assertTrue(reply.mediaId.startsWith("assistant.reply.pharoah."));
        assertTrue(reply.mediaMetadata.description.toString().startsWith("I could not reach"));
    }

    @Test
    public void blankSpeechIsAnsweredWithASpokenItem() {
        MediaItem spoken = ask(armedCar(), "");
        assertTrue(spoken.mediaMetadata.description.toString().contains("I did not hear a question"));
    }

    @Test
    public void listeningWithoutCarVoiceSaysToEnableIt() {
        CarHost car = CarHost.start(new MediaBrowser.Listener() {});
        MediaItem spoken = car.play("assistant.pharoah");
        assertTrue(spoken.mediaMetadata.description.toString().contains("enable Car voice"));
    }

    /** Car voice running with the microphone allowed, on a phone with a speech recogniser. */
    private CarHost armedCar() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.serviceInfo = new ServiceInfo();
        recogniser.serviceInfo.packageName = "com.example.speech";
        recogniser.serviceInfo.name = "com.example.speech.Recogniser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognitionService.SERVICE_INTERFACE), recogniser);
        Robolectric.buildService(CarVoiceService.class).create().startCommand(0, 1);
        return CarHost.start(new MediaBrowser.Listener() {});
    }

    /** Taps the assistant item, says heard, and returns what the player then holds. */
    private static MediaItem ask(CarHost car, String heard) {
        car.browser.setMediaItem(new MediaItem.Builder().setMediaId("assistant.pharoah").build());
        CarHost.waitFor(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(List.of(heard)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        CarHost.waitFor(() -> car.browser.getMediaItemCount() > 0);
        return car.browser.getCurrentMediaItem();
    }

    private static void tap(MainActivity screen, String label) {
        for (TextView view : all(screen.getWindow().getDecorView()))
            if (label.contentEquals(view.getText())) view.performClick();
    }

    private static List<String> texts(MainActivity screen) {
        List<String> out = new ArrayList<>();
        for (TextView view : all(screen.getWindow().getDecorView())) out.add(view.getText().toString());
        return out;
    }

    private static List<TextView> all(View view) {
        List<TextView> out = new ArrayList<>();
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(all(((ViewGroup) view).getChildAt(i)));
        return out;
    }
}
