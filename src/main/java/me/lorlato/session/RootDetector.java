package me.lorlato.session;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks rooted: a build signed with test keys, or an su binary on the
 * usual paths.
 */
final class RootDetector {
  private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
      "/system/app/Superuser.apk" };

  static boolean isRooted(Context context) {
    // Build.TAGS may be null.
    if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
      return true;
    }
    // Any one path is enough. The list holds su binaries and the Superuser.apk package.
    for (String path : SU_PATHS) {
      if (new File(path).exists()) {
        return true;
      }
    }
    return false;
  }
}
