// Stand-in for androidx.media3.session.SessionCommands: the set of custom commands a controller may send.
package androidx.media3.session;

import java.util.HashSet;
import java.util.Set;

public final class SessionCommands {
    public static final SessionCommands EMPTY = new Builder().build();

    private final Set<SessionCommand> commands;

    private SessionCommands(Set<SessionCommand> commands) { this.commands = Set.copyOf(commands); }

    public boolean contains(SessionCommand command) { return commands.contains(command); }

    public Builder buildUpon() {
        Builder builder = new Builder();
        builder.commands.addAll(commands);
        return builder;
    }

    public static final class Builder {
        private final Set<SessionCommand> commands = new HashSet<>();

        public Builder add(SessionCommand command) {
            commands.add(command);
            return this;
        }

        public SessionCommands build() { return new SessionCommands(commands); }
    }
}
