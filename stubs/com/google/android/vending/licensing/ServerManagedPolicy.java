/*
 * Stand-in for the Play licensing library's server-managed policy: it holds no licence and so
 * never allows access.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
