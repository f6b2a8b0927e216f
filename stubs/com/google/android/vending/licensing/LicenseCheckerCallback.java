/*
 * Stand-in for the Play licensing library's callback (the library is served by no registry here):
 * only what the game's activity calls.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    int ERROR_NOT_MARKET_MANAGED = 3;

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
