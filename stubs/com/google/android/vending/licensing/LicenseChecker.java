/*
 * Stand-in for the Play licensing library's checker, which asks the Play licence server. That
 * server can't be had here, so this stand-in always refuses: checkAccess answers "not licensed".
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        // Refuses at once, on the caller's thread.
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    public synchronized void onDestroy() {
    }
}
