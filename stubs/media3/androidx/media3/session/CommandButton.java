// Stand-in for androidx.media3.session.CommandButton: a media button with its icon, name, custom
// command and the slots it takes.
package androidx.media3.session;

public final class CommandButton {
    public static final int ICON_THUMB_UP_FILLED = 0xe000;
    public static final int ICON_THUMB_UP_UNFILLED = 0xe001;
    public static final int ICON_THUMB_DOWN_FILLED = 0xe002;
    public static final int ICON_THUMB_DOWN_UNFILLED = 0xe003;
    public static final int SLOT_BACK = 2;
    public static final int SLOT_FORWARD = 3;

    public final int icon;
    public final CharSequence displayName;
    public final SessionCommand sessionCommand;
    public final int[] slots;

    private CommandButton(Builder b) {
        icon = b.icon;
        displayName = b.displayName;
        sessionCommand = b.sessionCommand;
        slots = b.slots;
    }

    public static final class Builder {
        private final int icon;
        private CharSequence displayName = "";
        private SessionCommand sessionCommand;
        private int[] slots = new int[0];

        public Builder(int icon) {
            this.icon = icon;
        }

        public Builder setDisplayName(CharSequence displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder setSessionCommand(SessionCommand sessionCommand) {
            this.sessionCommand = sessionCommand;
            return this;
        }

        public Builder setSlots(int... slots) {
            this.slots = slots.clone();
            return this;
        }

        /**
         * Builds even with no session command set, whereas Media3 throws here unless exactly one
         * of a session command and a player command is set.
         */
        public CommandButton build() {
            return new CommandButton(this);
        }
    }
}
