package me.lorlato.encoding;

/**
 * Base64 with CRLF line breaks every 76 characters.
 */
public final class Base64Encoder {
  public static byte[] encode(byte[] data) {
    // No line break follows the last line, and an empty array gives an empty array.
    return java.util.Base64.getMimeEncoder().encode(data);
  }
}
