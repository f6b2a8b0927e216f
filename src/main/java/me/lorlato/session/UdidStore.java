package me.lorlato.session;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps a generated device id in the app's preferences, for devices without a usable Android ID.
 */
final class UdidStore {
  private static final String KEY = "udid";
  private final SharedPreferences preferences;

  UdidStore(Context context) {
    // MODE_PRIVATE: the file is readable by this app only.
    preferences = context.getSharedPreferences("me.lorlato.udid", Context.MODE_PRIVATE);
  }

  final UdidReader getReader() {
    return new UdidReader();
  }

  final UdidWriter getWriter() {
    return new UdidWriter();
  }

  final class UdidReader {
    /**
     * Null when no id has been stored.
     */
    final String getUdid() {
      return preferences.getString(KEY, null);
    }

    final void close() {
    }
  }

  final class UdidWriter {
    /**
     * One editor per writer. setUdid changes nothing stored until close commits, and a writer that
     * is never closed writes nothing.
     */
    private final SharedPreferences.Editor editor = preferences.edit();

    final void setUdid(String udid) {
      editor.putString(KEY, udid);
    }

    /**
     * Writes what was set.
     */
    final void close() {
      // commit writes synchronously on the calling thread.
      editor.commit();
    }
  }
}
