// Stand-in for androidx.media3.session.SessionToken: names the service whose session a
// controller connects to.
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;

public final class SessionToken {
    final String serviceClassName;

    public SessionToken(Context context, ComponentName serviceComponent) {
        serviceClassName = serviceComponent.getClassName();
    }
}
