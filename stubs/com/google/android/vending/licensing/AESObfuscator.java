/*
 * Stand-in for the Play licensing library's AES obfuscator: it keeps the salt, package and device
 * id it is built from and obfuscates nothing, since the stand-in checker stores no licence reply.
 */
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    /**
     * The arguments are ignored here and no key is made from them, unlike the library.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
