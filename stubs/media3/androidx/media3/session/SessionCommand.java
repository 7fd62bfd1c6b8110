// Stand-in for androidx.media3.session.SessionCommand: a custom command, named by its action.
package androidx.media3.session;

import android.os.Bundle;

/**
 * Custom commands only, whereas Media3's also carry predefined command codes.
 */
public final class SessionCommand {
    public final String customAction;
    public final Bundle customExtras;

    public SessionCommand(String customAction, Bundle customExtras) {
        this.customAction = customAction;
        this.customExtras = customExtras;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SessionCommand
                && customAction.equals(((SessionCommand) other).customAction);
    }

    @Override
    public int hashCode() {
        return customAction.hashCode();
    }
}
