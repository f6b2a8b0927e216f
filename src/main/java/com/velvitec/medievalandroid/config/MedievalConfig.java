/*
 * Static build settings: a BuilType switch set to STORE_LICENSE, a public-key string and a 20-byte
 * salt array.
 */
package com.velvitec.medievalandroid.config;

public class MedievalConfig {
    public static final BuilType BUILD_TYPE = BuilType.STORE_LICENSE;
    public final static String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    public enum BuilType
    {
        STORE_LICENSE,
        DEVELOPMENT_MODE
    }

    public final static byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0
    };
}
