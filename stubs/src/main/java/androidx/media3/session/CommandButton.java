// Stand-in for androidx.media3.session.CommandButton: a button of the session's custom layout.
package androidx.media3.session;

public final class CommandButton {
    public final CharSequence displayName;
    public final int iconResId;
    public final SessionCommand sessionCommand;

    private CommandButton(Builder b) {
        displayName = b.displayName;
        iconResId = b.iconResId;
        sessionCommand = b.sessionCommand;
    }

    public static final class Builder {
        private CharSequence displayName = "";
        private int iconResId;
        private SessionCommand sessionCommand;

        public Builder setDisplayName(CharSequence displayName) { this.displayName = displayName; return this; }
        public Builder setIconResId(int iconResId) { this.iconResId = iconResId; return this; }
        public Builder setSessionCommand(SessionCommand command) { this.sessionCommand = command; return this; }
        /**
         * Builds without any command, while media3 throws unless exactly one session or player
         * command is set.
         */
        public CommandButton build() { return new CommandButton(this); }
    }
}
