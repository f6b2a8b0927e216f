/*
 * Gives a per-install identifier: the first call writes a random UUID to an "installation-id" file
 * in the directory from setDirectory if none exists, then reads the file back and keeps its text
 * in memory for later calls.
 */
package me.lorlato.installation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

public final class DeviceIds {
  private static File directory;
  private static String installationId;

  public static void setDirectory(File directory) {
    DeviceIds.directory = directory;
  }

  public static String getInstallationId() {
    if (installationId == null) {
      File file = new File(DeviceIds.directory, "installation-id");
      try {
        if (!file.exists()) {
          try (FileOutputStream stream = new FileOutputStream(file)) {
            String uuid = UUID.randomUUID().toString();
            stream.write(uuid.getBytes());
          }
        }
        try (RandomAccessFile accessFile = new RandomAccessFile(file, "r")) {
          byte[] uuidBytes = new byte[(int) accessFile.length()];
          accessFile.readFully(uuidBytes);
          installationId = new String(uuidBytes);
        }
      } catch (Exception e) {
        // Any I/O failure leaves installationId null, so the next call tries again.
        throw new RuntimeException(e);
      }
    }
    return installationId;
  }
}
