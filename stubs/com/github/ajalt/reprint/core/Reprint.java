// Stand-in for com.github.ajalt.reprint (not served by any registry here). No sensor:
// authenticate() only keeps the listener. Test hook: Reprint.fingerprintRecognized(moduleTag)
// plays the sensor and calls the kept listener's onSuccess(moduleTag), if one is kept.
package com.github.ajalt.reprint.core;

import android.content.Context;

public final class Reprint {
    private static AuthenticationListener listener;

    private Reprint() {}

    public static void initialize(Context context) {}

    public static void authenticate(AuthenticationListener l) { listener = l; }

    public static void cancelAuthentication() { listener = null; }

    /** Test hook: a recognised finger; calls onSuccess on the kept listener, if any. */
    public static void fingerprintRecognized(int moduleTag) {
        AuthenticationListener l = listener;
        if (l != null) l.onSuccess(moduleTag);
    }
}
