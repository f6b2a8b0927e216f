/*
 * Loads a bitmap font from an image and a binary metrics file, then renders strings with OpenGL ES
 * 1.x, either as textured triangles drawn at once or baked into a new texture. loadFont must run
 * first: it fills the per-glyph rectangles and baseline offsets, the character-to-glyph _table,
 * the font texture and the per-glyph pixel copies in _fontData that the other methods read.
 * drawTextInternal and textureWithText share a word-wrapping layout that gives each character a
 * glyph index and a pen position. drawTextInternal then emits six vertices per character, while
 * textureWithText copies glyph pixels into a fresh power-of-two texture. When
 * AndroidMedievalActivity.iPhone4Build is set, layout runs at double width and the output is
 * halved.
 */
package com.velvitec.medievalandroid.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import com.velvitec.medievalandroid.AndroidMedievalActivity;
import com.velvitec.medievalandroid.utils.BufferUtils;
import com.velvitec.medievalandroid.utils.ByteUtils;
import com.velvitec.medievalandroid.utils.DataUtils;
import com.velvitec.medievalandroid.utils.FileUtils;
import com.velvitec.medievalandroid.utils.MathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Font {

	/**
	 * Widens a byte to its unsigned value, so 0xF0 stored as -16 becomes 240; loadFont needs this
	 * before joining two bytes into a 16-bit field.
	 */
	public static int unsignedByteToInt(byte b) {
		  return b & 0xFF;
	}
	
	/**
	 * Texture coordinate for one vertex, normalized to 0..1 across the font texture.
	 */
	class TexCoord {
	     float x,y;
	 } 
	 /**
	  * Vertex position; z is never assigned and stays 0, so every quad lies in the z = 0 plane.
	  */
	 class Vertex {
	     float x,y,z;
	 }

	/**
	 * Vertical anchors use the units digit and horizontal ones the tens digit, so one int can
	 * carry both: HCENTER + BOTTOM gives 12, and drawTextInternal splits it with /10 and %10.
	 * LEFT, HCENTER, RIGHT and FILL are also compared directly as line-alignment values.
	 */
	static public enum FontAnchor {
		TOP(0), VCENTER(1), BOTTOM(2),
		LEFT(0), HCENTER(10), RIGHT(20), FILL(30);
		
		private final int value;
		
		private FontAnchor(int value) {
			this.value = value;
		}
		
		public int value() {
			return this.value;
		}
	}
	
	/**
	 * Maps a character code below 256 to its glyph index; codes absent from the font keep the
	 * default 0 and so draw glyph 0.
	 */
	private short[] _table = new short[256];
	/**
	 * Glyph characters decoded from the data file plus the appended NUL; searched linearly for
	 * characters at or above 256.
	 */
	private String _string;
	private int _length;
	/**
	 * Signed pen advance added after every glyph, in pixels.
	 */
	private int _distance;
	/**
	 * Line step used by the overloads that take no explicit height.
	 */
	private int _height;
	/**
	 * Vertical offset added to every glyph together with that glyph's own _b.
	 */
	private int _base;
	/**
	 * Per-glyph pixel copies, row-major with index w*row+column, uploaded by textureWithText.
	 */
	private int[][] _fontData;
	private Texture2D _texture;
	/**
	 * Per-glyph rectangle in the font image (_x, _y, _w, _h) and signed baseline offset (_b), all
	 * indexed by glyph number.
	 */
	private int[] _x;
	private int[] _y;
	private int[] _w;
	private int[] _h;
	private int[] _b;
	
	/**
	 * Opens the image twice: one copy becomes the drawing texture, the other is padded and read
	 * back to cut out each glyph's pixels, then recycled. IOExceptions are printed and swallowed.
	 * An empty data file leaves the glyph tables unset.
	 */
	public void loadFont(Context ctx, GL10 gl, String fileName) {
		Bitmap image = FileUtils.openBitmap(ctx, DataUtils.getFontImagePath(fileName));
		Log.d("Font debug", "Loading font image with dimensions " + image.getWidth() + " by " + image.getHeight());
		_texture = Texture2D.initWithImage(gl, FileUtils.openBitmap(ctx, DataUtils.getFontImagePath(fileName)), false);

		try (InputStream is = FileUtils.openFile(ctx, DataUtils.getFontDataPath(fileName))) {
			// available() is used as the whole file size; reads go on until the buffer is full or
			// the stream ends, and c is the number of bytes actually read.
			byte[] fileData = new byte[is.available()];
			int c = 0;
			for (int n; c < fileData.length && (n = is.read(fileData, c, fileData.length - c)) > 0; c += n);

			if (c>0)
			{
				// Widening to 0..255 lets the shifts below build unsigned 16-bit values.
				int[] bffr = new int[c];
				for (int i=0; i<c; i++) {
					bffr[i] = unsignedByteToInt(fileData[i]);
				}
				// Header: distance, height, base and string length as big-endian shorts
				int pos = 0;
				_distance = (bffr[pos] << 8) + bffr[pos+1];
				// Reinterprets the field as signed: bytes FF FE give 65534, which becomes -2.
				if (_distance > 32768) {
					_distance -= 65536;
				}
				if (_distance < -32768) {
					_distance += 65536;
				}
				pos += 2;

				_height = (bffr[pos] << 8) + bffr[pos+1];
				pos += 2;

				_base = (bffr[pos] << 8) + bffr[pos+1];
				pos += 2;

				int stringLength = (bffr[pos] << 8) + bffr[pos+1];
				pos += 2;
				byte[] bffrStr = new byte[stringLength+1];
				// The glyph string follows the 8-byte header. A trailing 0 is appended and is
				// decoded as one more character, which is why glyphCount is length - 1.
				System.arraycopy(fileData, pos, bffrStr, 0, stringLength);
				bffrStr[stringLength] = 0;
				_string = new String(bffrStr, "UTF8");
				int glyphCount = _string.length() - 1;
				// Skips the 8 header bytes and the string; each glyph record after it is five
				// 16-bit fields, 10 bytes in all.
				pos = stringLength + 8;
				_x = new int[glyphCount]; 
				_y = new int[glyphCount];
				_w = new int[glyphCount];
				_h = new int[glyphCount];
				_b = new int[glyphCount];

				int index; 
				for (int i=0; i<glyphCount; i++)
				{
					_x[i] = (bffr[pos] << 8) + bffr[pos+1];
					pos += 2;
					_y[i] = (bffr[pos] << 8) + bffr[pos+1];
					pos += 2;
					_w[i] = (bffr[pos] << 8) + bffr[pos+1];
					pos += 2;
					_h[i] = (bffr[pos] << 8) + bffr[pos+1];
					pos += 2;
					_b[i] = (bffr[pos] << 8) + bffr[pos+1];
					// Baseline offsets above 60000 are read as negative, so 65531 becomes -5.
					if (_b[i] > 60000) {
						_b[i] -= 65536;
					}
					pos += 2;
					index = _string.charAt(i);
					if (index < 256) // only the first 256 code points go into the lookup table
					{
						_table[index] = (short) i;
					}
				}

				CGSize imageSize = new CGSize(image.getWidth(), image.getHeight());
				int width = (int) imageSize.width;
				int height = (int) imageSize.height;

				// A 200 by 100 image becomes 256 by 128, and the pixel reads below then use 256 as
				// the row stride.
				boolean convert = false;
				if (!MathUtils.isPowerOfTwo(height)) {
					height = MathUtils.nextPowerOfTwo(height);
					convert = true;
				}
				if (!MathUtils.isPowerOfTwo(width)) {
					width = MathUtils.nextPowerOfTwo(width);
					convert = true;
				}

				// The buffer is sized from the padded dimensions, which the copies below fill.
				ByteBuffer imgPoint = ByteBuffer.allocateDirect(width * height * 4);
				imgPoint.order(ByteOrder.nativeOrder());
				
				// The original is drawn at the top-left of a new, transparent ARGB_8888 bitmap, so
				// glyph coordinates stay valid and only the row stride changes.
				if (convert) {// Resize
					Bitmap tmpImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			        Canvas canvas = new Canvas(tmpImage);
			        canvas.drawBitmap(image, new Matrix(), null);
			        image.recycle();
			        tmpImage.copyPixelsToBuffer(imgPoint);
			        tmpImage.recycle();
				} else {
					image.copyPixelsToBuffer(imgPoint);
					image.recycle();
				}
				((Buffer) imgPoint).position(0);
				// Copy to raw image format
				_length = glyphCount;
				_fontData = new int[_length][];
				for (int i=0; i<_length; i++)
				{
					_fontData[i] = new int[_w[i] * _h[i]];

					for (int j=0; j<_h[i]; j++) {
						for (int e=0; e<_w[i]; e++) {
							// Reads the four bytes of pixel (e, j) inside the glyph, starting one
							// column right of _x. For x 10, y 20 and width 256, the first pixel
							// starts at byte (11 + 20*256)*4 = 20524.
							byte tmp[] = { imgPoint.get( ((_x[i] + 1 + _y[i] * width + e + j * width) * 4 + 0) ), 
									imgPoint.get(((_x[i] + 1 + _y[i] * width + e + j * width) * 4 + 1)) , 
									imgPoint.get(((_x[i] + 1 + _y[i] * width + e + j * width) * 4 + 2)),
									imgPoint.get(((_x[i] + 1 + _y[i] * width + e + j * width) * 4 + 3)) };
							_fontData[i][_w[i]*j+e] = (int) ByteUtils.unsignedIntToLong(tmp);
						}
					}
				}
				((Buffer) imgPoint).clear();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets premultiplied-alpha blending and makes the texture replace the fragment color, then
	 * lays out with the font's own line height; both settings stay in effect after the call.
	 */
	public void drawText(GL10 gl, String string, CGPoint point, int width, int anchor, int textAnchor) {
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		drawTextInternal(gl, string, point, width, anchor, textAnchor, _height);
	}

	/**
	 * Uses the font's line height and leaves blend and texture-environment state as the caller set
	 * them.
	 */
	public void drawText(GL10 gl, String string, CGPoint point, int width, int anchor, int textAnchor, float alpha) {
		drawText(gl, string, point, width, anchor, textAnchor, _height, alpha);
	}

	private void drawText( GL10 gl, String str, CGPoint point, int lineWidth, int textAnchor, int lineAlign, int height, float alpha ) {
		drawTextInternal(gl, str, point, lineWidth, textAnchor, lineAlign, height);
	}

	/**
	 * Wraps str into lines no wider than lineWidth and draws them as GL_TRIANGLES with the font
	 * texture. textAnchor places the block around point, lineAlign aligns each line within
	 * lineWidth, and height is the line step. Pushing and popping the matrix keeps the
	 * iPhone4Build scale from leaking out.
	 */
	private void drawTextInternal( GL10 gl, String str, CGPoint point, int lineWidth, int textAnchor, int lineAlign, int height) {
	  gl.glPushMatrix();
	    
	  // Moves the origin to point and halves the scale so layout runs at double resolution;
	  // lineWidth is doubled to cover the same on-screen width.
	  if (AndroidMedievalActivity.iPhone4Build) {
		  gl.glTranslatef(point.x, point.y, 0f);
		  gl.glScalef(0.5f, 0.5f, 1f);
		  point = new CGPoint(0, 0);
		  lineWidth *= 2;
	  }
	  
	  int innerAlign = lineAlign;	    
	  // xOff and yOff are the pen, maxY the block height used for vertical anchoring,
	  // lastSpaceIndex the last break candidate on the line, and firstIndexAtLine where the
	  // current line starts.
	  int delta = _distance;
	  int xOff = 0; 
	  int yOff = 0; 
	  int maxX = 0; 
	  int maxY = 0; 
	  
	  // indexes holds each character's glyph, or -1 for a character that is not drawn; xs and ys
	  // hold pen positions.
	  int[] indexes = new int[str.length()]; 
	  int[] xs = new int[str.length()]; 
	  int[] ys = new int[str.length()]; 
	  
	  int lastSpaceIndex = -1; 
	  int spacesAtLine = 0; 
	  int firstIndexAtLine = 0; 
	  boolean isLongWord = false; 
	  int index; 
	  int i = 0; 
	  // The loop can jump i back to the last space on a line, so the characters after it are
	  // visited again and re-placed on the next line.
	  for ( i = 0; i < str.length(); i++) {
		  // An entry still equal to NEWSTR is undecided, so its glyph is looked up.
		  if ( indexes[i] == NEWSTR ) {
			  char ch = str.charAt(i);
	          if ( ch < 256 ) {              
	        	  index = _table[ch];
	          } else {
	        	  char[] c = { ch };
	        	  String s = new String(c);
	        	  // Characters at or above 256 fall back to a linear search of the font string;
	        	  // a character that is missing reads slot 0, as below 256.
	        	  index = Math.max(0, _string.indexOf(s));
	          }
			  
			  // Spaces, newlines and NUL are break candidates; one at the start of a line, or one
			  // ending an over-long word, is dropped and clears the long-word state.
			  if ( ( ch == ' ' ) || ( ch == '\n' ) || ( ch == 0 ) ) {
				  lastSpaceIndex = i;
				  spacesAtLine++;
			    
				  if ( isLongWord || ( i == firstIndexAtLine ) ) {
					  isLongWord = false; 
					  lastSpaceIndex = -1; 
					  indexes[i] = -1;
					  continue;
				  }
			  } else if ( isLongWord ) {
				  indexes[i] = -1;
				  continue;
			  }
			  indexes[i] = index;
		  }
		  else {
			  index = indexes[i];
		  }
	    
		  // The last character is placed before the break test so that alignment of the final line
		  // includes it.
		  if ( i == str.length()-1 ) {
			  xs[i] = xOff;
			  ys[i] = yOff;
			  xOff += _w[index] + delta;
		  }
	    
		  // A line ends when the next glyph plus the absolute spacing would pass lineWidth, at the
		  // last character, or at a newline or NUL.
		  if ( ( _w[index] + xOff + Math.abs(delta) > lineWidth ) || ( i == str.length()-1 ) || ( str.charAt(i) == '\n' ) || ( str.charAt(i) == 0 ) ) {
		  int lastCharShift = 0;
		    if ( i == str.length()-1 ) {
		    	lastCharShift = 1; 
		        lastSpaceIndex = i;
		    } else {
		    	xOff = 0;
		        yOff += height;
		    }
		    // Rewinds to the last space so the partial word after it is laid out again on the new
		    // line, and the space is not drawn. With no space on the line, the current character
		    // is dropped and the long-word state starts.
		    if ( lastSpaceIndex != -1 ) {
		    	i = lastSpaceIndex; 
		        if ( i != str.length()-1 ) {
		        	indexes[lastSpaceIndex] = -1; 
		        }
		    }
		    else {
		    	isLongWord = true;
		    }
		    if ( innerAlign == FontAnchor.RIGHT.value() ) {
		    	maxX = lineWidth; 
		        // lastCharShift is 1 only on the last character, so the line's right edge is taken
		        // from the final glyph itself and not from the one before the space. For example,
		        // lineWidth 100, last glyph at x 60 and width 10 gives a shift of d = 30.
		        int d = ( lineWidth - xs[i-1 + lastCharShift] - _w[indexes[i-1 + lastCharShift]] ); 
		        for ( int k = firstIndexAtLine; k <= i; k++) {
		        	xs[k] += d;
		        }
		    } else if ( innerAlign == FontAnchor.HCENTER.value() ) {
		        // Shifts the line by half the slack: lineWidth 100 with the last glyph at x 60 and
		        // width 10 gives d = 15.
		        int d = ( lineWidth - xs[i-1 + lastCharShift] - _w[indexes[i-1 + lastCharShift]] ) / 2; 
		        for ( int k = firstIndexAtLine; k <= i; k++) {
		        	xs[k] += d;
		        }
		    } else if ( innerAlign == FontAnchor.FILL.value() ) {
		        maxX = lineWidth;
		        float d = 0, cd = 0; 
		        float alld = lineWidth - xs[Math.max(i-1, 0)]; 
		        if ( spacesAtLine != 1 ) 
		        	d = alld/(spacesAtLine-1);
		    
		      for ( int k = firstIndexAtLine+1; k <= i; k++)
		      {
		      	if ( _table[' '] == indexes[k] ) {
		      		cd += d;
		      	}
		      	xs[k] = (int) (xs[k] + cd);
		      }
		    }
		    if ( isLongWord ) {
		    	indexes[i] = -1;
		    }
		    // The next line starts at the rewound space; continue skips placing it, and the loop
		    // increment moves on to the character after it.
		    firstIndexAtLine = i; 
		    lastSpaceIndex = -1; 
		    spacesAtLine = 0; 

		    if ( i != str.length()-1 ) {
		    	continue;
		    }
	  	}
	    
	    // Normal placement for every character except the last, which was placed above.
	    if ( i != str.length()-1 ) {
		    xs[i] = xOff; 
		    ys[i] = yOff; 
		    
		    xOff += _w[index] + delta; 
	    }
	    
	    if ( maxX < xOff ) {
	    	maxX = xOff;
	    }
	    // maxY grows to the bottom of the current line and drives vertical anchoring.
	    if ( maxY < ( yOff + height ) ) {
	    	maxY = ( yOff + height );
	    }
	} 
	  
  int n = str.length();
  // Six vertices per character form two triangles; dropped characters keep zeroed vertices, which
  // collapse to a single point.
  Vertex[] vertexCoordinates = new Vertex[n*6];
  TexCoord[] texCoordinates = new TexCoord[n*6];
  for (i=0; i<n*6; i++) {
	  vertexCoordinates[i] = new Vertex();
	  texCoordinates[i] = new TexCoord();
  }
	  
  // Offsets are multiples of half the box: textAnchor 11 gives xo = x - lineWidth/2 and yo = y -
  // maxY/2. Under iPhone4Build, point is already 0,0.
  int xo = ((int) point.getX() - (textAnchor/10) * lineWidth/2); 
  int yo = ((int) point.getY() - (textAnchor%10) * maxY/2); 
  
  int texWidth = _texture.getPixelsWide();
  int texHeight = _texture.getPixelsHigh();
  for ( i = 0; i < n; i++)
  {
      if (indexes[i] >= 0) {
          // Triangles are (x, y0), (x, y0 - h), (x + w, y0 - h) and (x + w, y0), (x, y0), (x + w,
          // y0 - h), where y0 = ys + _base + _b for the glyph.
          vertexCoordinates[i*6 + 0].x = xs[i]+xo;                             
          vertexCoordinates[i*6 + 0].y = ys[i]+_base+_b[indexes[i]]+yo;        
          vertexCoordinates[i*6 + 1].x = xs[i]+xo;                             
          vertexCoordinates[i*6 + 1].y = ys[i]+_base+_b[indexes[i]]-_h[indexes[i]]+yo;    
          vertexCoordinates[i*6 + 2].x = xs[i]+_w[indexes[i]]+xo;                   
          vertexCoordinates[i*6 + 2].y = ys[i]+_base+_b[indexes[i]]-_h[indexes[i]]+yo;    
          vertexCoordinates[i*6 + 3].x = xs[i]+_w[indexes[i]]+xo;                   
          vertexCoordinates[i*6 + 3].y = ys[i]+_base+_b[indexes[i]]+yo;        
          vertexCoordinates[i*6 + 4].x = xs[i]+xo;                             
          vertexCoordinates[i*6 + 4].y = ys[i]+_base+_b[indexes[i]]+yo;        
          vertexCoordinates[i*6 + 5].x = xs[i]+_w[indexes[i]]+xo;                   
          vertexCoordinates[i*6 + 5].y = ys[i]+_base+_b[indexes[i]]-_h[indexes[i]]+yo;    

          // Texture coordinates follow the vertex order: y0 - h maps to the glyph's row _y and y0
          // maps to _y + h, divided by the texture's pixel size.
          texCoordinates[i*6 + 0].x = (float)_x[indexes[i]]/(float)texWidth;               
          texCoordinates[i*6 + 0].y = (float)(_y[indexes[i]]+_h[indexes[i]])/(float)texHeight;
          texCoordinates[i*6 + 1].x = (float)_x[indexes[i]]/(float)texWidth;               
          texCoordinates[i*6 + 1].y = (float)_y[indexes[i]]/(float)texHeight;              
          texCoordinates[i*6 + 2].x = (float)(_x[indexes[i]]+_w[indexes[i]])/(float)texWidth;     
          texCoordinates[i*6 + 2].y = (float)_y[indexes[i]]/(float)texHeight;              
          texCoordinates[i*6 + 3].x = (float)(_x[indexes[i]]+_w[indexes[i]])/(float)texWidth;     
          texCoordinates[i*6 + 3].y = (float)(_y[indexes[i]]+_h[indexes[i]])/(float)texHeight; 
          texCoordinates[i*6 + 4].x = (float)_x[indexes[i]]/(float)texWidth;               
          texCoordinates[i*6 + 4].y = (float)(_y[indexes[i]]+_h[indexes[i]])/(float)texHeight; 
          texCoordinates[i*6 + 5].x = (float)(_x[indexes[i]]+_w[indexes[i]])/(float)texWidth;     
          texCoordinates[i*6 + 5].y = (float)_y[indexes[i]]/(float)texHeight;
      }
  }
 
   indexes = null; 
   xs = null; 
   ys = null;
  
   // Texture2D keeps the last bound name, so repeated draws with one font skip a redundant
   // glBindTexture.
   int textBindName = _texture.getName();
   int lastBindName = Texture2D.getLastBindName();
   if (lastBindName != textBindName) {
	   gl.glBindTexture(GL10.GL_TEXTURE_2D, textBindName);
	   Texture2D.setLastBindName(textBindName);
   }

   // The vertex buffer carries 3 floats per vertex and the texcoord buffer 2, matching the sizes
   // given to the pointer calls.
   gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
   gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
   gl.glVertexPointer(3, GL10.GL_FLOAT, 0, makeFloatBuffer(vertexCoordinates));
   gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, makeFloatBuffer(texCoordinates));							
   gl.glDrawArrays(GL10.GL_TRIANGLES, 0, n*6);
   gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
   gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
   
   vertexCoordinates = null;
   texCoordinates = null;
  
   gl.glPopMatrix();
	}
	
	/**
	 * Flattens vertices into x, y, z triples in a direct native-order buffer, which GL pointer
	 * calls read; position is reset to 0 so reading starts at the first float.
	 */
	protected static FloatBuffer makeFloatBuffer(Vertex[] quadArray) {
		float[] arr = new float[quadArray.length*3];
		int floatCount = 0;
		for (int i=0; i<quadArray.length; i++) {
			arr[floatCount++] = quadArray[i].x;
			arr[floatCount++] = quadArray[i].y;
			arr[floatCount++] = quadArray[i].z;
		}
		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length*4);
	    bb.order(java.nio.ByteOrder.nativeOrder());
	    FloatBuffer fb = bb.asFloatBuffer();
	    fb.put(arr);
	    ((Buffer) fb).position(0);
	    return fb;
	}
	
	/**
	 * Packs x, y pairs from the start, as glTexCoordPointer with size 2 and stride 0 reads them;
	 * the array has three floats per entry, so the remaining floats stay zero.
	 */
	protected static FloatBuffer makeFloatBuffer(TexCoord[] quadArray) {
		float[] arr = new float[quadArray.length*3];
		int floatCount = 0;
		for (int i=0; i<quadArray.length; i++) {
			arr[floatCount++] = quadArray[i].x;
			arr[floatCount++] = quadArray[i].y;
		}
		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length*4);
	    bb.order(java.nio.ByteOrder.nativeOrder());
	    FloatBuffer fb = bb.asFloatBuffer();
	    fb.put(arr);
	    ((Buffer) fb).position(0);
	    return fb;
	}
	
	 /**
	  * Marks an undecided indexes entry; Java zero-fills new int arrays, so every entry starts
	  * with this value.
	  */
	 private static final int NEWSTR = 0; 
	 
	 /**
	  * Uses the font's line height as the line step.
	  */
	 public Texture2D textureWithText( GL10 gl, String text, int width, int innerAlign ) {
		 return textureWithText(gl, text, width, innerAlign, _height);
	 }

	 /**
	  * Runs the drawTextInternal layout but treats newlines as hard breaks, then copies each
	  * glyph's pixels from _fontData into a new transparent power-of-two texture whose content
	  * size is the laid-out block. interval is the line step. A -2 entry marks a newline or NUL
	  * that moved the pen and is never drawn.
	  */
	 public Texture2D textureWithText( GL10 gl, String string, int width, int innerAlign, int interval )
	 {	      
	     // Layout runs at double width; the content size is halved at the end to match.
	     if (AndroidMedievalActivity.iPhone4Build) {
	    	 width *= 2;
	     }
	     
	     int delta = _distance;
	      
	     int xOff = 0; 
	     int yOff = 0; 
	     int maxX = 0; 
	     int maxY = 0; 

	     int[] indexes = new int[string.length()]; 
	     int[] xs = new int[string.length()]; 
	     int[] ys = new int[string.length()]; 

	     int lastSpaceIndex = -1; 
	     int spacesAtLine = 0; 
	     int firstIndexAtLine = 0; 
	     boolean isLongWord = false; 
	     int index; 
	     int i = 0; 
	     
	     for (i = 0; i < string.length(); i++) 
	     {
	            if ( indexes[i] == NEWSTR )
	            {
	                char ch = string.charAt(i);
	                if ( ch < 256 )
	                {              
	                     index = _table[ch];
	                }
	                else
	                {
	                     char[] c = new char[1];
	                     c[0] = ch;
	                     String s = new String(c);
	                     index = Math.max(0, _string.indexOf(s));
	                }
	                
	                if ( ( ch == ' ' ) || ( ch == '\n' ) || ( ch == '\0' ) )
	                {
						lastSpaceIndex = i;
						spacesAtLine++;
	                    // A hard break moves the pen at once, so the break step below must not
	                    // move it again.
	                    if ( ( ch == '\n' ) || ( ch == '\0' ) ) 
	                    {
	                         indexes[i] = -2; // line break marker, not drawn
	                         xOff = 0; 
	                         yOff += interval; 
	                    }
	                    if ( isLongWord || ( i == firstIndexAtLine ) )
	                    {
							isLongWord = false; 
							lastSpaceIndex = -1; 
							indexes[i] = -1;
							continue;
	                    }
	                }
	                else if ( isLongWord )
	                {
	                   indexes[i] = -1;
	                   continue;
	                }
	                // Keeps the -2 marker instead of a glyph index.
	                if ( indexes[i] != -2 )
	                {
	                    indexes[i] = index;
	                }
	            }
	            else
	            {
	                index = indexes[i];
	            }

	            if ( i == string.length()-1 )
	            {
						 xs[i] = xOff; 
						 ys[i] = yOff; 
	                     xOff += _w[index] + delta;
	            }

				if ( ( _w[index] + xOff + Math.abs(delta) > width ) || ( i == string.length()-1 ) || ( string.charAt(i) == '\n' ) || ( string.charAt(i) == 0 ) )
				{
					int lastCharShift = 0;
	                if ( i == string.length()-1 )
	                {
						 lastCharShift = 1; 
						 lastSpaceIndex = i;
	                }
					else if ( indexes[i] != -2 ) // a newline has already moved the pen down
					{
						xOff = 0; 
						yOff += interval; 
					}
				
					if ( lastSpaceIndex != -1 )
					{
						 i = lastSpaceIndex; 
						 if ( i != string.length()-1 )
							 indexes[lastSpaceIndex] = -1; 
					}
					else
					{
						 isLongWord = true; 
					}

					if ( innerAlign == FontAnchor.RIGHT.value() )
					{
						 maxX = width; 
						// Here the measured character can be a -1 or -2 entry, which counts as
						// zero width.
						int wIndex = indexes[i-1 +lastCharShift];
						int d = ( width - xs[i-1 + lastCharShift] - ( (wIndex < 0) ? 0 : _w[wIndex] ) ); 
					  for ( int k = firstIndexAtLine; k <= i; k++) {
						  xs[k] += d;
					  }
					}
					else if ( innerAlign == FontAnchor.HCENTER.value() )
					{
						 maxX = width; 
						
						int wIndex = indexes[i-1 +lastCharShift];
			              int i1 =  ( (wIndex < 0) ? 0 : _w[wIndex] );
			              
			              int d = ( width - xs[i-1 + lastCharShift] - i1 ) / 2; 
						
					  for (int k = firstIndexAtLine; k <= i; k++) {
						  xs[k] += d;
					  }
					}
					else if ( innerAlign == FontAnchor.FILL.value() )
					{
						 maxX = width; 
						float d = 0, cd = 0; 
						float alld = width - xs[Math.max(i-1, 0)]; 
						if ( spacesAtLine != 1 ) 
							 d = alld/(spacesAtLine-1);						
					  for (int k = firstIndexAtLine+1; k <= i; k++) {							
							if ( _table[' '] == indexes[k] ) {
                              cd += d;
							}							
					        xs[k] = (int) (xs[k] + cd);
					  }
					}
					if ( isLongWord ) 
					 indexes[i] = -1;
					
					 firstIndexAtLine = i; 
					
					 lastSpaceIndex = -1; 
					 spacesAtLine = 0; 
	                
	                if ( i != string.length()-1 )
	                {
	                     continue;
	                }
	            }
	            
	            if ( i != string.length()-1 )
	            {                
	                 xs[i] = xOff; 
	                 ys[i] = yOff;
	                xOff += _w[index] + delta; 
	            }
	            
	            if ( maxX < xOff ) 
	            	maxX = xOff;
	            if ( maxY < ( yOff + interval ) ) 
	            	maxY = ( yOff + interval );                
	        }
	        

	        // Rounds the block up to powers of two: maxX 300 gives log2 about 8.2, rounded up to
	        // 9, so 512; maxY 40 gives 64.
	        int xSize = (int) Math.pow( 2, Math.ceil( Math.log(maxX) / Math.log(2) ) );
	        int ySize = (int) Math.pow( 2, Math.ceil( Math.log(maxY) / Math.log(2) ) );

	        // Zero-filled RGBA bytes make a fully transparent texture; the content size records
	        // the used maxX by maxY area.
	        byte[] emptyTex = new byte[xSize*ySize*4];
	        Texture2D tex = Texture2D.initWithData(gl, BufferUtils.makeByteBuffer(emptyTex), Bitmap.Config.ARGB_8888, xSize, ySize, new CGSize(maxX, maxY));
	        int lastBindName = Texture2D.getLastBindName();
	        if (lastBindName != tex.getName()) {
	        	gl.glBindTexture(GL10.GL_TEXTURE_2D, tex.getName());
	        	Texture2D.setLastBindName(tex.getName());
	        }
	        
	        // Writes each drawn glyph's w by h pixels at its pen position, with the top row at ys
	        // + _base + _b - h as in drawTextInternal's quads; this needs the texture bound, which
	        // the step above ensures.
	        for ( i = 0; i < string.length(); i++) {
				if ( indexes[i] >= 0)
	        	{
	            	gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, xs[i], ys[i]+_base+_b[indexes[i]]-_h[indexes[i]], 
	            			_w[indexes[i]], _h[indexes[i]], GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, BufferUtils.makeIntBuffer(_fontData[indexes[i]]));
	        	}
	        }

	        // Halves the reported content size so the double-resolution texture shows at normal
	        // size.
	        if (AndroidMedievalActivity.iPhone4Build) {
	        	tex.setContentSize(new CGSize(tex.getContentSize().width / 2, tex.getContentSize().height / 2));
	        }

	        return tex;
	 }
}
