package uk.co.cyvovel.auto.tube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.session.MediaSessionService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import uk.co.cyvovel.auto.media.PharoahAutoMediaService;

/**
 * Starts the app as Android does: the launcher intent of the package opens TubeActivity, and a
 * bindService for PharoahAutoMediaService reaches the created service's binder.
 */
final class TubeLaunch {
    final ServiceController<PharoahAutoMediaService> service;
    final ActivityController<TubeActivity> activity;

    private TubeLaunch(ServiceController<PharoahAutoMediaService> service,
                       ActivityController<TubeActivity> activity) {
        this.service = service;
        this.activity = activity;
    }

    static TubeLaunch start() {
        Application app = RuntimeEnvironment.getApplication();
        // The library index is cached across the process; each start reads this test's store.
        TubeStore.invalidate();
        ServiceController<PharoahAutoMediaService> service =
                Robolectric.buildService(PharoahAutoMediaService.class).create();
        ComponentName component = new ComponentName(app, PharoahAutoMediaService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launcher == null || !TubeActivity.class.getName().equals(launcher.getComponent().getClassName()))
            throw new AssertionError("launcher is not TubeActivity: " + launcher);
        ActivityController<TubeActivity> activity =
                Robolectric.buildActivity(TubeActivity.class, launcher).setup();
        waitFor(() -> activity.get().player != null);
        return new TubeLaunch(service, activity);
    }

    /** Closes the screen, then the service, so no work of this start outlives it. */
    void stop() {
        activity.pause().stop().destroy();
        service.destroy();
    }

    /** Runs the main looper, letting background work post back, until done or 20 s pass. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The shown text views under view, in screen order. */
    static List<TextView> texts(View view) {
        List<TextView> out = new ArrayList<>();
        if (!view.isShown()) return out;
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** The first shown view under root whose text is exactly label. */
    static TextView find(View root, String label) {
        for (TextView view : texts(root))
            if (view.getText().toString().equals(label)) return view;
        return null;
    }

    /** Whether some shown text under root contains part. */
    static boolean shows(View root, String part) {
        for (TextView view : texts(root))
            if (view.getText().toString().contains(part)) return true;
        return false;
    }

    /** The search field. */
    static EditText editText(View root) {
        for (TextView view : texts(root))
            if (view instanceof EditText) return (EditText) view;
        throw new AssertionError("no search field");
    }
}
