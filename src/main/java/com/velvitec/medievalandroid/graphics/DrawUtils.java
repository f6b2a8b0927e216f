/*
 * Geometry helpers and immediate-mode OpenGL ES 1.x drawing. Static methods test points against
 * circles and lines, measure distances and angles, and bilinearly resample RGBA pixel data.
 * drawLine builds new buffers on each call, while drawRect refills two direct float buffers owned
 * by the instance, so each drawRect call overwrites the previous data and must run where the GL
 * context is current.
 */
package com.velvitec.medievalandroid.graphics;

import com.velvitec.medievalandroid.utils.BufferUtils;
import com.velvitec.medievalandroid.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class DrawUtils {
    /**
     * Created lazily by getInstance; the constructor is public, so other instances with their own
     * buffers can also exist.
     */
    private static DrawUtils instance = null;
    private FloatBuffer vertexBuffer;
    private FloatBuffer colorBuffer;

    public static DrawUtils getInstance() {
        if( instance == null )
            instance = new DrawUtils();
        return instance;
    }

    public DrawUtils() {
        // 4 vertices x 4 color floats x 4 bytes = 64 bytes, direct and in native order because GL
        // reads this memory itself.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * 4 * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        colorBuffer = byteBuffer.asFloatBuffer();
        // 4 vertices x 2 coordinates x 4 bytes = 32 bytes.
        ByteBuffer byteBuffer2 = ByteBuffer.allocateDirect(4 * 2 * 4);
        byteBuffer2.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer2.asFloatBuffer();
    }

    public static boolean circleContainsPoint(CGPoint testPoint, CGPoint circleCenter, float radius) {
        double distance = Math.sqrt(Math.pow(testPoint.x - circleCenter.x, 2) + Math.pow(testPoint.y - circleCenter.y, 2));
        // A point exactly on the circle counts as inside.
        return distance <= radius;
    }

    public static boolean roadIntersection(CGPoint start1, CGPoint end1, CGPoint start2, CGPoint end2) {
        // Reads only start1 and the line through start2 and end2, testing whether start1.y is
        // greater than that line's y at start1.x; e.g. line (0,0)-(10,10) and start1 (5,7) give 7
        // > 5, so true.
        return start1.y > start2.y + (start2.y-end2.y)*(start1.x-start2.x)/(start2.x-end2.x);
    }

    public void drawRect(GL10 gl, CGRect rect, int color) {
        // Corners go in triangle-strip order (x, y+h), (x+w, y+h), (x, y), (x+w, y), so two
        // triangles cover the rectangle; absolute puts keep the buffer position at zero for
        // glVertexPointer.
        vertexBuffer.put(0, rect.x);
        vertexBuffer.put(1, rect.y + rect.height);
        vertexBuffer.put(2, rect.x + rect.width);
        vertexBuffer.put(3, rect.y + rect.height);
        vertexBuffer.put(4, rect.x);
        vertexBuffer.put(5, rect.y);
        vertexBuffer.put(6, rect.x + rect.width);
        vertexBuffer.put(7, rect.y);
        byte[] arr = ByteUtils.intToByteArray(color);
        // Bytes 0 to 3 from ByteUtils.intToByteArray become red, green, blue and alpha; the 0xff
        // mask makes each byte unsigned before scaling, so 0x80 gives about 0.502 instead of a
        // negative value.
        float fr = (arr[0]&0xff)/255f;
        float fg = (arr[1]&0xff)/255f;
        float fb = (arr[2]&0xff)/255f;
        float fa = (arr[3]&0xff)/255f;
        for (int i=0; i<4; i++) {
            colorBuffer.put(i*4, fr);
            colorBuffer.put(i*4+1, fg);
            colorBuffer.put(i*4+2, fb);
            colorBuffer.put(i*4+3, fa);
        }
        // Uses straight-alpha blending for this fill; the last line sets the source factor back to
        // GL_ONE afterwards.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
        // Texturing is switched off only for this draw, so the quad takes its colour from the
        // vertex colours alone.
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Returns true only when the segments cross strictly: each segment's endpoints must lie on
     * opposite sides of the other segment's line, so both sign products must be below zero;
     * touching or collinear segments give false. Example: (0,0)-(2,2) against (0,2)-(2,0) gives
     * products -16 and -16, so true.
     */
    public static boolean intersection( CGPoint a, CGPoint b, CGPoint c, CGPoint d) {
        CGPoint ab = CGPoint.CGPointMake(b.x - a.x, b.y - a.y);
        CGPoint cd = CGPoint.CGPointMake(d.x - c.x, d.y - c.y);
        float ab_a = -ab.y;
        float ab_b = +ab.x;
        float ab_c = -(a.x * ab_a + a.y * ab_b);
        float cd_a = -cd.y;
        float cd_b = +cd.x;
        float cd_c = -(c.x * cd_a + c.y * cd_b);
        if ((ab_a * c.x + ab_b * c.y + ab_c) * (ab_a * d.x + ab_b * d.y + ab_c) >= 0
        || (cd_a * a.x + cd_b * a.y + cd_c) * (cd_a * b.x + cd_b * b.y + cd_c) >= 0)
            return false;
        return true;
    }
    public static float absf(float aScalar) {
        return (aScalar < 0 ? -aScalar : aScalar);
    }

    public static float pointToLine(CGPoint point, CGPoint line1, CGPoint line2) {
        // a is the cross product of (point - line1) with the line direction and b is the line
        // length, so a/b is the perpendicular distance to the infinite line; e.g. point (0,5)
        // against (0,0)-(10,0) gives |-50/10| = 5. Equal line points make b zero, which yields NaN
        // or infinity.
        float a = (point.x-line1.x)*(line2.y-line1.y)-(point.y-line1.y)*(line2.x-line1.x);
        float b = (float)Math.sqrt((line2.x-line1.x)*(line2.x-line1.x)+(line2.y-line1.y)*(line2.y-line1.y));
        return absf(a/b);
    }
    public static float calcAngle(float dx, float dy)
    {
        // A zero dx is nudged so that dy/dx is finite; straight up or down then comes out near 90
        // or 270.
        if (dx == 0) dx = 0.001f;
        float angle = (float)(Math.atan(dy/dx)*180/Math.PI);
        // atan gives -90 to 90, and the quadrant branches move the result into 0 to 360, e.g. dx
        // -1, dy -1 gives 45 + 180 = 225, and dx 1, dy -1 gives -45 + 360 = 315. dy 0 with
        // positive dx matches no branch and stays 0.
        if (dx < 0 && dy <= 0)
            angle += 180;
        else if (dx > 0 && dy > 0)
            angle += 0;
        else if (dx < 0 && dy > 0)
            angle += 180;
        else if (dx > 0 && dy < 0)
            angle += 360;
        return angle;
    }

    public static float pointToPoint(CGPoint testPoint, CGPoint testPoint2) {
        return (float)Math.sqrt((testPoint.x-testPoint2.x)*(testPoint.x-testPoint2.x)+(testPoint.y-testPoint2.y)*(testPoint.y-testPoint2.y));
    }

    public static void drawLine(GL10 gl, CGPoint point1, CGPoint point2, int pColor) {
        float vertices[] = new float[] {
                point1.x, point1.y,
                point2.x, point2.y
        };

        // The colour is packed 0xRRGGBBAA with red in the top byte, e.g. 0xFF0000FF is opaque red;
        // GL reads these bytes as unsigned.
        final byte r = (byte)((pColor >> 24) & 0xff);
        final byte g = (byte)((pColor >> 16) & 0xff);
        final byte b = (byte)((pColor >> 8) & 0xff);
        final byte a = (byte)(pColor & 0xff);
        final byte colors[] = new byte[] {
                r, g, b, a,
                r, g, b, a
        };

        gl.glDisable(GL10.GL_TEXTURE_2D);
        // BufferUtils builds the vertex and colour buffers again on each call.
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, BufferUtils.makeFloatBuffer(vertices));
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, BufferUtils.makeByteBuffer(colors));
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDrawArrays(GL10.GL_LINES, 0, 2);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }

    public static byte []bilinearResampleRGBA(ByteBuffer inIm,int resX,int resY,int resW, int resH,int destW, int destH) {
        // asIntBuffer starts at inIm's current position and uses its byte order, so that order
        // decides which byte of each int counts as alpha; pixels are read as rows of resW ints.
        IntBuffer ptr = inIm.asIntBuffer();

        int[] outData = new int[destW*destH];

        // one int per RGBA pixel left in the buffer
        int[] data = new int[ptr.remaining()];
        ptr.get(data);

        for(int y=0; y<destH; ++y)
        {
            for(int x=0; x<destW; ++x)
            {
                // Source row for this output row, clamped to resH-2 so fy+1 stays a valid row;
                // e.g. resH 4, destH 7 and y 6 give fy 3, clamped to 2, with yRatio 1, so all
                // weight falls on row 3. A destH or destW of 1 divides an int by zero and throws
                // ArithmeticException.
                int fy = ((resH-1)*y)/(destH-1);
                if(fy==resH-1)fy=resH-2;
                double yRatio = y/(double)(destH-1)*(resH-1)-fy;
                int fx = ((resW-1)*x)/(destW-1);
                if(fx==resW-1)fx=resW-2;
                double xRatio = ((resW-1)*x)/(double)(destW-1)-fx;
                // Each channel is a weighted sum of the four neighbouring pixels, and the four
                // weights add up to 1; blue is taken from the low byte.
                int blue = (int) ((1-yRatio)*(1-xRatio)*((data[fx  +fy   *resW]&0x000000ff) >>  0) +
                        (1-yRatio)*( xRatio)*((data[fx+1+fy   *resW]&0x000000ff) >>  0) +
                        (yRatio  )*( xRatio)*((data[fx+1+(fy+1)*resW]&0x000000ff) >>  0) +
                        (yRatio  )*(1-xRatio)*((data[fx  +(fy+1)*resW]&0x000000ff) >>  0));
                int green=(int) ((1-yRatio)*(1-xRatio)*((data[fx  +fy   *resW]&0x0000ff00) >>  8) +
                        (1-yRatio)*( xRatio)*((data[fx+1+fy   *resW]&0x0000ff00) >>  8) +
                        (yRatio  )*( xRatio)*((data[fx+1+(fy+1)*resW]&0x0000ff00) >>  8) +
                        (yRatio  )*(1-xRatio)*((data[fx  +(fy+1)*resW]&0x0000ff00) >>  8));
                int red = (int) ((1-yRatio)*(1-xRatio)*((data[fx  +fy   *resW]&0x00ff0000) >> 16) +
                        (1-yRatio)*( xRatio)*((data[fx+1+fy   *resW]&0x00ff0000) >> 16) +
                        (yRatio  )*( xRatio)*((data[fx+1+(fy+1)*resW]&0x00ff0000) >> 16) +
                        (yRatio  )*(1-xRatio)*((data[fx  +(fy+1)*resW]&0x00ff0000) >> 16));
                // The alpha byte is shifted down unsigned, so alpha at or above 0x80 stays positive.
                int alpha=(int) ((1-yRatio)*(1-xRatio)*((data[fx  +fy   *resW]&0xff000000) >>> 24) +
                        (1-yRatio)*( xRatio)*((data[fx+1+fy   *resW]&0xff000000) >>> 24) +
                        (yRatio  )*( xRatio)*((data[fx+1+(fy+1)*resW]&0xff000000) >>> 24) +
                        (yRatio  )*(1-xRatio)*((data[fx  +(fy+1)*resW]&0xff000000) >>> 24));
                // Repacks the channels as alpha, red, green, blue from the high byte to the low
                // byte.
                outData[x+y*destW] = (alpha<<24) + (red<<16) + (green<<8) + blue;

            }//x
        }//y
        // ByteBuffer.allocate is big-endian, so each output pixel's bytes come out as alpha, red,
        // green, blue.
        ByteBuffer buffer = ByteBuffer.allocate(outData.length*4);
        IntBuffer intBuf = buffer.asIntBuffer();
        intBuf.put(outData);
        return buffer.array();
    }
}
