// Stand-in for androidx.media3.session.SessionCommand: a custom command, matched by its action.
package androidx.media3.session;

import android.os.Bundle;

import java.util.Objects;

public final class SessionCommand {
    public static final int COMMAND_CODE_CUSTOM = 0;

    public final int commandCode;
    public final String customAction;
    public final Bundle customExtras;

    /**
     * A null action or extras bundle is kept here, unlike media3, which rejects either with a
     * NullPointerException.
     */
    public SessionCommand(String action, Bundle extras) {
        this.commandCode = COMMAND_CODE_CUSTOM;
        this.customAction = action;
        this.customExtras = extras;
    }

    @Override public boolean equals(Object o) {
        return o instanceof SessionCommand && ((SessionCommand) o).commandCode == commandCode
                && Objects.equals(((SessionCommand) o).customAction, customAction);
    }

    @Override public int hashCode() { return Objects.hash(commandCode, customAction); }
}
