/*
 * Loads a sprite atlas: an index file of 16-bit big-endian records that map each sprite number to
 * a sheet, a source rectangle and trim margins, plus one Texture2D for each sheet. drawAtlas maps
 * a sprite's untrimmed box onto its trimmed rectangle and draws that region of its sheet through
 * Texture2D.drawInRegion. loadAtlas must run before any draw, because both arrays are created
 * there.
 */
package com.velvitec.medievalandroid.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import com.velvitec.medievalandroid.utils.DataUtils;
import com.velvitec.medievalandroid.utils.FileUtils;
import com.velvitec.medievalandroid.utils.LogUtils;

import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class TextureAtlas {
	private AtlasItem[] atlases;
	private Texture2D[] textures;
	private Context ctx;
	private byte[] tuple = new byte[2];
	private GL10 gl;
	
	public TextureAtlas(Context ctx, GL10 gl) {
		this.ctx = ctx;
		this.gl = gl;
	}
	
	/**
	 * Record layout after the count: sheet, sprite number, cutLeft, cutTop, cutRight, cutBottom,
	 * x, y, width, height. Any error is logged and rethrown as GraphicsRuntimeException, and the
	 * stream is closed either way.
	 */
	public void loadAtlas(String atlasName, boolean isRGBA8) {
		InputStream dataStream = null;
		
		try {
			dataStream = FileUtils.openFile(ctx, atlasName);
			dataStream.read(tuple, 0, 2);
			final int atlasesCount = toInt(tuple);
			atlases = new AtlasItem[atlasesCount];
			int texturesCount = 0;
			int i;
			
			for (i = 0; i < atlasesCount; ++i) {
				dataStream.read(tuple, 0, 2);
				int numBlock = toInt(tuple);
				
				// Sheets are numbered from 0, so the highest sheet index plus one gives how many
				// textures to load.
				if (numBlock + 1 > texturesCount) {
					texturesCount = numBlock + 1;
				}
				
				AtlasItem item = new AtlasItem();			 
				
				dataStream.read(tuple, 0, 2);
				int numItem = toInt(tuple);
				// Records may come in any order; a sprite number outside 0..count-1 aborts the
				// load, and numbers that are never listed stay null.
				atlases[numItem] = item;
				atlases[numItem].numBlock = numBlock;
				
				dataStream.read(tuple, 0, 2);
				int value = toInt(tuple);
				atlases[numItem].cutLeft = value;
				
				dataStream.read(tuple, 0, 2);
				value = toInt(tuple);
				atlases[numItem].cutTop = value;
				
				dataStream.read(tuple, 0, 2);
				value = toInt(tuple);
				atlases[numItem].cutRight = value;
				
				dataStream.read(tuple, 0, 2);
				value = toInt(tuple);
				atlases[numItem].cutBottom = value;
				
				dataStream.read(tuple, 0, 2);
				value = toInt(tuple);
				atlases[numItem].rect.x = value;
				
				dataStream.read(tuple, 0, 2);
				value = toInt(tuple);
				atlases[numItem].rect.y = value;
				
				dataStream.read(tuple, 0, 2);
				value = toInt(tuple);
				atlases[numItem].rect.width = value;
				
				dataStream.read(tuple, 0, 2);
				value = toInt(tuple);
				atlases[numItem].rect.height = value;
			}				
			
			textures = new Texture2D[texturesCount];
			for (i = 0; i < texturesCount; ++i) {
				// Sheet i is read from the file numbered i + 1; when isRGBA8 is false the sheets
				// load as 16-bit 4444 textures.
				Bitmap image = FileUtils.openBitmap(ctx, 
						DataUtils.getAtlasPath(i + 1, isRGBA8));
				Texture2D texture = Texture2D.initWithImage(gl, image, !isRGBA8);
				textures[i] = texture;
			}
		} catch (Exception ex) {
			LogUtils.d("create texture atlas", ex);
			throw new GraphicsRuntimeException(ex);
		} finally {
			FileUtils.close(dataStream);
		}
	}

	/**
	 * Reads a big-endian 16-bit value; the high byte keeps its sign, so results range from -32768
	 * to 32767. Example: 0x01 0x2C gives 300.
	 */
	private int toInt(byte[] tuple) {
		return (tuple[0] << 8) | (tuple[1] & 0xFF);
	}
	
	public void drawAtlas(GL10 gl, int number, CGRect rect, float alpha) {
		if (number < 0 || number >= atlases.length) {
			return;
		}
		
		// rect covers the untrimmed size (width + cutRight by height + cutBottom); the trimmed
		// part is offset by the scaled cutLeft and cutTop and scaled to its share. Example: width
		// 40, cutLeft 5 and cutRight 10 in a 100-wide rect draw at x + 10, 80 wide.
		CGRect drawRect = new CGRect(
				rect.x + rect.width * atlases[number].cutLeft / 
						(atlases[number].rect.width + atlases[number].cutRight),
				rect.y + rect.height * atlases[number].cutTop / 
						(atlases[number].rect.height + atlases[number].cutBottom),
				rect.width  * atlases[number].rect.width / 
						(atlases[number].rect.width + atlases[number].cutRight),
				rect.height * atlases[number].rect.height / 
						(atlases[number].rect.height + atlases[number].cutBottom));
		textures[atlases[number].numBlock].drawInRegion(gl, atlases[number].rect, drawRect, alpha);
	}
	
	public void drawAtlasAtPoint(GL10 gl, int number, CGPoint point, float alpha) {
		// Centres the untrimmed size on point at a scale of 1:1.
		drawAtlas(gl, number, new CGRect(
				point.x - imageSize(number).width / 2,
				point.y - imageSize(number).height / 2,
				imageSize(number).width,
				imageSize(number).height), alpha);
	}
	
	private CGSize imageSize(int number) {
		return new CGSize(atlases[number].rect.width + atlases[number].cutRight,
				atlases[number].rect.height + atlases[number].cutBottom);
	}
	
	private class AtlasItem {
		public int numBlock;
		/**
		 * The source rectangle on sheet numBlock, in texture pixels.
		 */
		public CGRect rect;
		public int cutLeft;
		public int cutRight;
		public int cutTop;
		public int cutBottom;
		
		public AtlasItem() {
			rect = new CGRect();
		}
	}
}
