// Stand-in for androidx.media3.session.SessionToken: names the session service a controller binds.
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;

public final class SessionToken {
    final ComponentName component;

    public SessionToken(Context context, ComponentName serviceComponent) {
        this.component = serviceComponent;
    }
}
