/*
 * Opens app assets, either decoding one straight into a Bitmap or returning the open stream, and
 * wraps any failure in GraphicsRuntimeException.
 */
package com.velvitec.medievalandroid.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velvitec.medievalandroid.graphics.GraphicsRuntimeException;

import java.io.Closeable;
import java.io.InputStream;

public class FileUtils {
	
	public static void close(Closeable closeable) {
		try {
			closeable.close();
		} catch (Exception e) {
			// Failures while closing (including a null stream) are ignored
		}
	}
	
	public static Bitmap openBitmap(Context context, String file) {
		InputStream stream = null;
		try {
			stream = context.getAssets().open(file);
			// The finally block closes the stream whether or not decoding succeeds, and close also
			// absorbs a null stream.
			return BitmapFactory.decodeStream(stream);
			
		} catch (Exception e) {
			throw new GraphicsRuntimeException(e);
		} finally {
			close(stream);
		}
	}
	
	public static InputStream openFile(Context context, String file) {
		try {
			// The caller owns the returned stream and must close it, for example with close above.
			return context.getAssets().open(file);
		} catch (Exception e) {
			throw new GraphicsRuntimeException(e);
		}
	}
}
