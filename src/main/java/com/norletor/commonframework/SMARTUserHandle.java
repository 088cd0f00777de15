package com.norletor.commonframework;

import android.os.UserHandle;

/**
 * The framework's user handles, for code that is built outside the platform.
 */
public final class SMARTUserHandle {

    /**
     * The user in the foreground.
     */
    public static final UserHandle CURRENT = UserHandle.CURRENT;

    private SMARTUserHandle() {
    }
}
