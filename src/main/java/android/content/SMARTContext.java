package android.content;

import android.os.UserHandle;

/**
 * The framework's per-user Context calls, for code that is built outside the platform.
 */
public final class SMARTContext {

    private SMARTContext() {
    }

    public static void startActivityAsUser(Context context, Intent intent, UserHandle user) {
        context.startActivityAsUser(intent, user);
    }
}
