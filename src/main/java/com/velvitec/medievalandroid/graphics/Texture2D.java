/*
 * Turns an Android bitmap into an OpenGL ES 1.0 texture and draws it as a textured quad.
 * initWithImage pads the bitmap to power-of-two sides, copies its pixels into a direct buffer,
 * optionally packs them to 16 bits, and hands them to initWithData, which uploads them and builds
 * the coordinate buffers. drawAtPoint, drawInRect and drawInRegion only fill the instance's vertex
 * buffer (and, for regions, its texture buffer) and then call drawTexture. The static lastBindName
 * is shared by every instance, so drawTexture skips a bind when the same texture was bound last
 * through this class.
 */
package com.velvitec.medievalandroid.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.velvitec.medievalandroid.utils.MathUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Texture2D {	
	private int name;
	
	private int width;
	private int height;
	
	private float maxS;
	private float maxT;
	
	private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    /**
     * The texture coordinates of the whole image, put back after each drawInRegion.
     */
    private float[] fullTexCoords;
    
    private CGSize contentSize;
    
    /**
     * Only binds made through initWithData and drawTexture update this value.
     */
    private static int lastBindName;
	
	private Texture2D() { }
	
	/**
	 * The given bitmap is recycled on both paths, so callers must not use it afterwards; is4444
	 * selects a 16-bit upload, otherwise 32-bit.
	 */
	public static Texture2D initWithImage(GL10 gl, Bitmap image,
			boolean is4444) {
	
		final Bitmap.Config pixelFormat = is4444 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888;
		final CGSize imageSize = new CGSize(image.getWidth(), image.getHeight());		
		
        int height = (int) imageSize.height;
        int width = (int) imageSize.width;
        
        boolean changePixels = false;
        // Example: a 300x200 image becomes a 512x256 texture, and the extra area is left
        // transparent by the new bitmap.
        if (!MathUtils.isPowerOfTwo(height)) {
            height = MathUtils.nextPowerOfTwo(height);
            changePixels = true;
        }
        if (!MathUtils.isPowerOfTwo(width)) {
            width = MathUtils.nextPowerOfTwo(width);
            changePixels = true;
        }
			
        // Four bytes per pixel of the padded size, in native order, for the ARGB_8888 copy below.
        ByteBuffer data = ByteBuffer.allocateDirect(width * height * 4);
        data.order(ByteOrder.nativeOrder());
        if (changePixels) {
        	Bitmap tmpImage = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(tmpImage);
            // The identity matrix draws the image at the top-left corner, so the image occupies
            // texture coordinates from (0,0) up to maxS and maxT.
            canvas.drawBitmap(image, new Matrix(), null);
            image.recycle();
            tmpImage.copyPixelsToBuffer(data);		
            tmpImage.recycle();
        } else {
	        image.copyPixelsToBuffer(data);
	        image.recycle();
        }
        // Rewind so that the packing loop or glTexImage2D reads from the first pixel.
        data.position(0);
        
        if (pixelFormat == Bitmap.Config.ARGB_4444) {
        	// pack RGBA8888 into RGBA4444, 1024 pixels per chunk, or the whole image when smaller
        	final ByteBuffer tmpData = ByteBuffer.allocateDirect(width * height * 2);
            tmpData.order(ByteOrder.nativeOrder());
            final int chunk = Math.min(1024, width * height);
            final byte[] inPixel32 = new byte[chunk * 4];
            final byte[] outPixel16 = new byte[chunk * 2];
            // With power-of-two sides the padded area is a multiple of the chunk.
            for (int i = 0, l = width * height / chunk; i < l; ++i) {
                data.get(inPixel32);
                for (int j = 0; j < chunk; ++j) {
                    int t = j * 4;
                    // Each 4-byte pixel (bytes t..t+3 in R, G, B, A order, as copyPixelsToBuffer
                    // writes ARGB_8888) becomes two bytes of top nibbles; the & 0xf drops the sign
                    // bits that a negative byte brings into the shift. Example: bytes F0 80 40 FF
                    // give 4F then F8, which a little-endian device reads as the short F84F, that
                    // is R G B A in 4_4_4_4 order.
                    outPixel16[j * 2] =
                            (byte) (((inPixel32[t + 3] >> 4) & 0xf)
                                    | (inPixel32[t + 2] & 0xf0));
                    outPixel16[j * 2 + 1] =
                            (byte) ((inPixel32[t + 1] >> 4 & 0xf)
                                    | (inPixel32[t] & 0xf0));
                }
                tmpData.put(outPixel16);
            }
            // The 32-bit buffer is no longer needed; clear only resets its position, and a
            // collection is requested so the native memory can be freed.
            data.clear();
            System.gc();
            data = tmpData;
            data.position(0);
        }
        
        // contentSize is the original image size, not the padded size, so maxS and maxT can
        // exclude the padding.
        final Texture2D texture = initWithData(gl, data, pixelFormat, width, height, imageSize);
        data.clear();
        System.gc();
        return texture;
	}
	
	public static Texture2D initWithData(GL10 gl, Buffer data, 
			Bitmap.Config pixelFormat, int width, int height, CGSize contentSize) {
		final Texture2D texture2d = new Texture2D();
		
		texture2d.setContentSize(contentSize);
		
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		texture2d.name = textures[0];
		
        // Recorded as last bound so that the first drawTexture of this texture skips a redundant
        // bind.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture2d.name);
        setLastBindName(texture2d.name);

        // Clamping keeps samples near maxS and maxT from wrapping in texels from the opposite
        // edge.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
                GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
                GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
                GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
                GL10.GL_CLAMP_TO_EDGE);
        
        // A config other than these two leaves the texture with no image uploaded.
        switch (pixelFormat) {
	        case ARGB_4444:
	            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width,
	                    height, 0, GL10.GL_RGBA,
	                    GL10.GL_UNSIGNED_SHORT_4_4_4_4, data);
	            break;
	
	        case ARGB_8888:
	            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width,
	                    height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, data);
	            break;
	        default:
	            break;
        }
        
        texture2d.width = width;
        texture2d.height = height;
        
        // Example: a 300x200 image in a 512x256 texture gives maxS 0.5859 and maxT 0.78125, so the
        // quad samples the image and not the padding.
        texture2d.maxS = contentSize.width / width;
        texture2d.maxT = contentSize.height / height;
		
		// Pair i goes with vertex i of vertexBuffer; the draw methods write the y + height
		// vertices first, so t = maxT lands on the larger y and the strip order matches.
		final float[] texCoords = {
            0.0f, texture2d.maxT,
            texture2d.maxS, texture2d.maxT,
            0.0f, 0.0f,
            texture2d.maxS, 0.0f
        };
		
		ByteBuffer byteBuffer = ByteBuffer
                .allocateDirect(texCoords.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        texture2d.textureBuffer = byteBuffer.asFloatBuffer();
        texture2d.textureBuffer.put(texCoords);
        // Kept so that drawInRegion can restore the full-image coordinates after drawing a
        // sub-region.
        texture2d.fullTexCoords = texCoords;
        texture2d.textureBuffer.position(0);
        
        // A zero-filled placeholder; each draw overwrites all eight values with absolute puts, so
        // the position stays at 0 for glVertexPointer.
        float[] vertices = new float[8];
        byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        texture2d.vertexBuffer = byteBuffer.asFloatBuffer();
        texture2d.vertexBuffer.put(vertices);
        texture2d.vertexBuffer.position(0);
        
		return texture2d;
	}	
	
	public void drawAtPoint(GL10 gl, CGPoint point) {		
		// The quad is centred on point and sized by the content size, not the padded size.
		float halfWidth = contentSize.width / 2;
		float halfHeight = contentSize.height / 2;
		
		vertexBuffer.put(0, point.getX() - halfWidth);
        vertexBuffer.put(1, point.getY() + halfHeight);
        vertexBuffer.put(2, point.getX() + halfWidth);
        vertexBuffer.put(3, point.getY() + halfHeight);
        vertexBuffer.put(4, point.getX() - halfWidth);
        vertexBuffer.put(5, point.getY() - halfHeight);
        vertexBuffer.put(6, point.getX() + halfWidth);
        vertexBuffer.put(7, point.getY() - halfHeight);		
		
		drawTexture(gl);
	}
	
	public void drawInRect(GL10 gl, CGRect rect) {
		vertexBuffer.put(0, rect.x);
        vertexBuffer.put(1, rect.y + rect.height);
        vertexBuffer.put(2, rect.x + rect.width);
        vertexBuffer.put(3, rect.y + rect.height);
        vertexBuffer.put(4, rect.x);
        vertexBuffer.put(5, rect.y);
        vertexBuffer.put(6, rect.x + rect.width);
        vertexBuffer.put(7, rect.y);
        
        drawTexture(gl);
	} 
	
	public void drawInRegion(GL10 gl, CGRect clipRect, CGRect drawRect, float alpha) {
		// clipRect is in texture pixels and is divided by the padded size. Example: x 64 and width
		// 32 on a 512-wide texture give s from 0.125 to 0.1875.
		final float xMinTexCoord = clipRect.x / width;
        final float xMaxTexCoord = (clipRect.x + clipRect.width) / width;
        final float yMinTexCoord = clipRect.y / height;
        final float yMaxTexCoord = (clipRect.y + clipRect.height) / height;
        
        // This overwrites the shared texture coordinates; they are set back to the full image after
        // the draw, for later drawAtPoint or drawInRect calls.
        textureBuffer.put(0, xMinTexCoord);
        textureBuffer.put(1, yMaxTexCoord);
        textureBuffer.put(2, xMaxTexCoord);
        textureBuffer.put(3, yMaxTexCoord);
        textureBuffer.put(4, xMinTexCoord);
        textureBuffer.put(5, yMinTexCoord);
        textureBuffer.put(6, xMaxTexCoord);
        textureBuffer.put(7, yMinTexCoord);
        
        vertexBuffer.put(0, drawRect.x);
        vertexBuffer.put(1, drawRect.y + drawRect.height);
        vertexBuffer.put(2, drawRect.x + drawRect.width);
        vertexBuffer.put(3, drawRect.y + drawRect.height);
        vertexBuffer.put(4, drawRect.x);
        vertexBuffer.put(5, drawRect.y);
        vertexBuffer.put(6, drawRect.x + drawRect.width);
        vertexBuffer.put(7, drawRect.y);
        
        drawTexture(gl);
        // This relative put writes from index 0 and leaves the position at 8, so the buffer is
        // rewound for the next glTexCoordPointer.
        textureBuffer.put(fullTexCoords);
        textureBuffer.position(0);
	}

    public void release(GL10 gl) {
        // Frees the GL texture name; the instance must not be drawn afterwards.
        gl.glDeleteTextures(1, new int[] { name }, 0);
    }

	private void drawTexture(GL10 gl) {
		if (getLastBindName() != name) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, name);
            setLastBindName(name);
        }
        // Client states are enabled only for this call; the arrays are read during glDrawArrays,
        // so the buffers must hold their values until it returns.
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);

        // Four vertices as a strip form two triangles that cover the rectangle.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	/**
	 * Padded power-of-two width, which may exceed the image width; getContentSize gives the image
	 * size.
	 */
	public int getPixelsWide() {
		return width;
	}

	public int getPixelsHigh() {
		return height;
	}

	public int getName() {
		return name;
	}

	public static int getLastBindName() {
		return lastBindName;
	}

	public static void setLastBindName(int lastBindName) {
		Texture2D.lastBindName = lastBindName;
	}

	public CGSize getContentSize() {
		return contentSize;
	}

	public void setContentSize(CGSize contentSize) {
		this.contentSize = contentSize;
	}	
}
