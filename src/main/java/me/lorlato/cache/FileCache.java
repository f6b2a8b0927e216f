/*
 * Stores strings, bitmaps and copied files as separate files in a subdirectory of the app's files
 * directory, one file per key. The constructor creates that directory if needed and keeps its
 * path; each public method builds basePath + "/" + key and passes the File to a private
 * synchronized helper. Readers return null and writers return false on failure instead of
 * throwing. One shared instance can be kept through setInstance and getInstance.
 */
package me.lorlato.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamCorruptedException;
import java.nio.channels.FileChannel;

public final class FileCache {
  /**
   * Null until setInstance runs; getInstance never creates an instance itself.
   */
  private static FileCache instance;

  public synchronized static FileCache getInstance() {
    return instance;
  }
  
  public synchronized static void setInstance(FileCache instance) {
    FileCache.instance = instance;
  }
  
  private String basePath;

  public FileCache(Context context, String cacheKey) {
    // The cache key is appended as a plain path segment, so cacheKey "img" gives <filesDir>/img,
    // and each later key is appended to that path the same way.
    File file = new File(context.getFilesDir() + "/" + cacheKey);
    if (!file.exists()) {
      file.mkdirs();
    }
    basePath = file.getPath();
  }
  
  public boolean saveString(String key, String contents) {
    File file = new File(basePath + "/" + key);
    return writeString(file, contents);
  }
  
  public String readString(String key) {
    File file = new File(basePath + "/" + key);
    return readText(file);
  }
  
  public Bitmap loadBitmap(String key) {
    File file = new File(basePath + "/" + key);
    return decodeBitmap(file);
  }
  
  /**
   * source is a filesystem path, not a key; the destination under basePath is created or
   * overwritten, and any IOException returns false.
   */
  public boolean copyFile(String source, String key) {
    File sourceFile = new File(source);
    File file = new File(basePath + "/" + key);
    try {
      copyChannel(sourceFile, file);
      return true;
    } catch (IOException ex) {
      return false;
    }
  }
  
  public boolean deleteFile(String key) {
    File file = new File(basePath + "/" + key);
    return file.delete();
  }

  /**
   * transferFrom can move fewer bytes than asked, so the loop resumes at pos: with a 10000-byte
   * source and 8192 bytes moved first, the next call asks for 1808. An empty source still makes
   * one call with count 0 and then exits.
   */
  private synchronized void copyChannel(File src, File dst) throws IOException {
    FileChannel inChannel = null;
    if (!dst.exists()) {
      dst.createNewFile();
    }
    FileChannel outChannel = null;
    try {
      inChannel = new FileInputStream(src).getChannel();
      outChannel = new FileOutputStream(dst).getChannel();
      long size = inChannel.size();
      long pos = 0;
      do {
        long written = outChannel.transferFrom(inChannel, pos, size-pos);
        pos += written;
      } while (pos < size);
    } finally {
      if (inChannel != null) {
        inChannel.close();
      }
      if (outChannel != null) {
        outChannel.close();
      }
    }
  }
  
  /**
   * Returns null when the file is missing; BitmapFactory.decodeStream also returns null for data
   * it can't decode. The stream is closed on every path that opened it.
   */
  private synchronized Bitmap decodeBitmap(File file) {
    InputStream stream = null;
    try {
      stream = new FileInputStream(file);
      return BitmapFactory.decodeStream(stream);
    } catch (FileNotFoundException ex) {
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException ex) {
        }
      }
    } 
    return null;
  }

  /**
   * Replaces any existing file; the string is encoded with the platform default charset. A failure
   * in either write or close returns false.
   */
  private synchronized boolean writeString(File file, String string) {
    FileOutputStream stream = null;
    try {
      stream = new FileOutputStream(file);
      stream.write(string.getBytes());
    } catch (IOException e) {
      return false;
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException ex) {
          return false;
        }
      }
    } 
    return true;
  }

  /**
   * Reads the whole file in 4096-char chunks: an empty file gives "", while a missing or
   * unreadable one gives null.
   */
  private synchronized String readText(File file) {
    InputStream in = null;
    BufferedReader reader = null;
    try {
      in = new FileInputStream(file);
      reader = new BufferedReader(new InputStreamReader(in));
      StringBuilder sb = new StringBuilder();
      char[] buffer = new char[4096];
      for (int count; (count = reader.read(buffer)) != -1; ) {
        sb.append(buffer, 0, count);
      }
      return sb.toString();
    } catch (FileNotFoundException e) {
    } catch (StreamCorruptedException e) {
    } catch (IOException e) {
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
        if (in != null) {
          in.close();
        }
      } catch (IOException e) {}
    }
    return null;
  }
}
