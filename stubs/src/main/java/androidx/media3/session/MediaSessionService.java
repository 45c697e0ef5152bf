// Stand-in for androidx.media3.session.MediaSessionService: a Service whose onBind returns an in-process
// binder through which MediaController reaches the session onGetSession gives.
package androidx.media3.session;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public abstract class MediaSessionService extends Service {
    public static final String SERVICE_INTERFACE = "androidx.media3.session.MediaSessionService";

    public abstract MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo);

    @Override public IBinder onBind(Intent intent) {
        return new SessionBinder(this);
    }

    /** The binder a bound controller receives; it only works inside this process. */
    static final class SessionBinder extends Binder {
        final MediaSessionService service;

        SessionBinder(MediaSessionService service) { this.service = service; }
    }
}
