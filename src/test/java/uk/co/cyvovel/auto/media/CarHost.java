package uk.co.cyvovel.auto.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.SessionToken;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Plays Android's and the car host's part: creates the service, hands its binder out on bind and
 * connects a MediaBrowser to it.
 */
public final class CarHost {
    public final ServiceController<PharoahAutoMediaService> service;
    public final MediaBrowser browser;
    private static ServiceController<PharoahAutoMediaService> running;

    private CarHost(ServiceController<PharoahAutoMediaService> service, MediaBrowser browser) {
        this.service = service;
        this.browser = browser;
    }

    public static CarHost start(MediaBrowser.Listener listener) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<PharoahAutoMediaService> service =
                Robolectric.buildService(PharoahAutoMediaService.class).create();
        running = service;
        // The phone's speech engine starts and writes speech to files, as it does on a device.
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        speech.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        ComponentName component = new ComponentName(app, PharoahAutoMediaService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.get().onBind(
                new Intent(MediaLibraryService.SERVICE_INTERFACE).setComponent(component)));
        return new CarHost(service, await(new MediaBrowser.Builder(app,
                new SessionToken(app, component)).setListener(listener).buildAsync()));
    }

    /** Destroys the last service started, as Android does when nothing is bound any more. */
    public static void stop() {
        if (running != null) running.destroy();
        running = null;
    }

    public List<MediaItem> children(String parentId) {
        return await(browser.getChildren(parentId, 0, 100, null)).value;
    }

    /** Plays one id as the car does and returns what the player then holds. */
    public MediaItem play(String mediaId) {
        browser.setMediaItem(new MediaItem.Builder().setMediaId(mediaId).build());
        browser.prepare();
        browser.play();
        waitFor(() -> browser.getMediaItemCount() > 0);
        return browser.getCurrentMediaItem();
    }

    public static <T> T await(Future<T> future) {
        waitFor(future::isDone);
        try {
            return future.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, 50 ms of its clock at a time, until done or 20 s pass. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
