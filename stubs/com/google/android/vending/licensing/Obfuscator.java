/*
 * Stand-in for the Play licensing library's obfuscator type: only what the game's activity calls.
 */
package com.google.android.vending.licensing;

public interface Obfuscator {
}
