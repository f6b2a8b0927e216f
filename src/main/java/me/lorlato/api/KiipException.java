package me.lorlato.api;

/**
 * An error from a rewards call: the HTTP status code (0 when no reply came) and the message.
 */
public final class KiipException extends Exception {
  private final int status;

  public KiipException(int status, String message, Throwable cause) {
    super(message, cause);
    this.status = status;
  }

  /**
   * Check for 0 before reading this as an HTTP status.
   */
  public final int getStatus() {
    return status;
  }
}
