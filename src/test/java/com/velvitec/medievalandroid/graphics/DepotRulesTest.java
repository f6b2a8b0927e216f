/*
 * Checks the storage and asset layers against Robolectric's application context. It covers
 * RMSDepot's records and their commit step, TextDepot's string tables in every language, Texture2D
 * and DrawUtils pixel handling, and Font's text layout. The before-method clears RMSDepot's static
 * instance field by reflection so each test builds its own singleton, and the text test does the
 * same for TextDepot. Texture and font checks read GL call arguments back from the list handed to
 * GameDriver.recordingGl instead of looking at rendered output.
 */
package com.velvitec.medievalandroid.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.velvitec.medievalandroid.AndroidMedievalActivity;
import com.velvitec.medievalandroid.GameDriver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The records saves rest on, the string table every screen reads, and the textures and text that
 * every screen draws.
 */
@RunWith(RobolectricTestRunner.class)
public class DepotRulesTest {
    private Context context;
    private RMSDepot rms;

    @Before
    public void newProcess() {
        // With the static field cleared, createSingleton starts from no instance instead of
        // reusing one left in the JVM by an earlier test.
        GameDriver.clearStatic(RMSDepot.class, "instance");
        context = RuntimeEnvironment.getApplication();
        rms = RMSDepot.createSingleton(context);
    }

    @Test
    public void recordsGoThroughBase64AndAreKeptOnceCommitted() {
        rms.saveInt(7, "level");
        rms.saveArray(new float[] { 1.5f, -2f }, "floats");
        rms.saveArray(new int[] { 3, 4 }, "ints");
        rms.saveArray(new boolean[] { true, false }, "flags");
        // Saved values stay pending until synchronize, so the shared preferences file named
        // RMSDepot still returns the default 0 at this point.
        assertEquals("not committed yet", 0, context.getSharedPreferences("RMSDepot", 0).getInt("level", 0));
        rms.synchronize();
        assertEquals(7, context.getSharedPreferences("RMSDepot", 0).getInt("level", 0));
        // The int array is kept as a string, and the pattern accepts only Base64 letters, digits,
        // plus, slash, padding and newlines.
        assertTrue(context.getSharedPreferences("RMSDepot", 0).getString("ints", "").matches("[A-Za-z0-9+/=\\n]+"));
        // A delta of 0 means the floats must come back exactly, with no loss from encoding.
        assertArrayEquals(new float[] { 1.5f, -2f }, (float[]) rms.loadArray("floats"), 0);
        assertArrayEquals(new int[] { 3, 4 }, (int[]) rms.loadArray("ints"));
        assertTrue(((boolean[]) rms.loadArray("flags"))[0]);
        // A key that was never saved loads as null, not as an empty array or an exception.
        assertNull(rms.loadArray("never saved"));
    }

    @Test
    public void everyTextIsThereInEveryLanguageAndFormats() throws IOException {
        GameDriver.clearStatic(TextDepot.class, "instance");
        // The singleton is cleared just above, so this timing covers a full load of the string
        // tables, which must finish within 5_000_000_000 ns, five seconds.
        long loading = System.nanoTime();
        TextDepot texts = TextDepot.createSingleton(context);
        assertTrue("loading the strings does not stall", System.nanoTime() - loading < 5_000_000_000L);
        // The starting language is put back in the finally block because the loop and nextLanguage
        // change it, and nextLanguage also saves the choice.
        int start = texts.language();
        try {
            String english = null;
            for (int language = 0; language < TextDepot.TEXT_LANGUAGES; language++) {
                texts.setLanguage(language);
                for (int i = 0; i < TextDepot.TEXT_COUNT; i++) {
                    assertNotNull(language + "/" + i, texts.string(i));
                }
                // Every language's gold template must accept two ints, here level 3 and 1500 gold,
                // and show both; String.format throws if a template's specifiers do not fit int
                // arguments.
                String gold = String.format(texts.string(TextDepot.TEXT_LEVEL_GOLD), 3, 1500);
                assertTrue(gold, gold.contains("3") && gold.contains("1500"));
                // Only that the about text formats with four ints without throwing is checked; its
                // result is not used.
                String.format(texts.string(TextDepot.TEXT_ABOUT_TEXT), 1, 0, 9, 2010);
                assertTrue(String.format(texts.string(TextDepot.TEXT_STATISTIC_KILLED), 12).contains("12"));
                if (language == 0) {
                    english = texts.string(TextDepot.TEXT_PLAY);
                } else {
                    // Each language after the first must give the Play label a different text from
                    // language 0, so a table copied from another language fails.
                    assertNotEquals(english, texts.string(TextDepot.TEXT_PLAY));
                }
            }
            // The loop leaves the language at TEXT_LANGUAGES - 1; one more step must wrap to 0 and
            // store 0 under the record key language.
            texts.nextLanguage();
            assertEquals("the last language wraps to the first", 0, texts.language());
            assertEquals(0, rms.loadInt("language", -1));
        } finally {
            texts.setLanguage(start);
        }
    }

    @Test
    public void texturesConvertSmallImagesResampleAlphaAndDrawWholeAfterARegion() {
        List<Object[]> calls = new ArrayList<>();
        GL10 gl = GameDriver.recordingGl(calls);
        Bitmap red = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        Texture2D.initWithImage(gl, red, true);
        ByteBuffer pixels = (ByteBuffer) GameDriver.last(calls, "glTexImage2D")[9];
        // Argument 9 of glTexImage2D is the pixel buffer; with conversion on, the first 16-bit
        // pixel of the red image must be nonzero, showing the 4444 packing is applied even at
        // 16x16.
        assertNotEquals("a 16x16 image is packed into 4444 too", 0, pixels.getShort(0));

        Texture2D texture = Texture2D.initWithImage(gl, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888), false);
        // Drawing an 8x8 region of the 16x16 texture sets region texture coordinates, and the
        // whole-image draw that follows must replace them.
        texture.drawInRegion(gl, new CGRect(0, 0, 8, 8), new CGRect(0, 0, 8, 8), 1);
        texture.drawAtPoint(gl, new CGPoint(8, 8));
        FloatBuffer coords = (FloatBuffer) GameDriver.last(calls, "glTexCoordPointer")[4];
        // Argument 4 of glTexCoordPointer is the coordinate buffer; its third value must be 1, the
        // texture's full extent, not a fraction left from the region draw.
        assertEquals("the whole image again after a region", 1f, coords.get(2), 0);

        ByteBuffer opaqueBesideClear = ByteBuffer.allocate(16);
        // A ByteBuffer is big-endian by default, so each 0xff000000 puts 0xff in its pixel's first
        // byte; row by row this is a 2x2 image with an opaque left column and a clear right
        // column.
        opaqueBesideClear.asIntBuffer().put(new int[] { 0xff000000, 0, 0xff000000, 0 });
        byte[] resampled = DrawUtils.bilinearResampleRGBA(opaqueBesideClear, 0, 0, 2, 2, 3, 2);
        // Byte 4 begins the second output pixel, which the test expects half way between the
        // columns: (255 + 0) / 2 truncated to 127.
        assertEquals("half way between opaque and clear", 127, resampled[4] & 0xff);
    }

    @Test
    public void textLaysOutLinesAndCharactersMissingFromTheFont() {
        GL10 gl = GameDriver.recordingGl(new ArrayList<>());
        Font font = new Font();
        font.loadFont(context, gl, "font");
        int lineHeight = 20;
        // Each line takes lineHeight, so "A\nB" at 20 gives content 2 * 20 = 40 high.
        assertEquals("one line per newline", 2 * lineHeight,
                font.textureWithText(gl, "A\nB", 400, Font.FontAnchor.LEFT.value(), lineHeight).getContentSize().height, 0);
        // A trailing newline with right anchoring, and a character not in the font, must both lay
        // out without throwing.
        font.textureWithText(gl, "A\n", 400, Font.FontAnchor.RIGHT.value(), lineHeight);
        font.textureWithText(gl, "A\u2603", 400, Font.FontAnchor.LEFT.value(), lineHeight);
        CGPoint point = new CGPoint(100, 50);
        font.drawText(gl, "A\u2603", point, 400, 0, Font.FontAnchor.LEFT.value());
        font.drawText(gl, "A", point, 400, 0, Font.FontAnchor.FILL.value());
        // The wide-screen flag is a static field, so the finally block resets it to keep later
        // tests on the default layout.
        AndroidMedievalActivity.iPhone4Build = true;
        try {
            font.drawText(gl, "A", point, 400, 0, Font.FontAnchor.LEFT.value());
        } finally {
            AndroidMedievalActivity.iPhone4Build = false;
        }
        // The point passed to drawText must come out unchanged after drawing with every anchor and
        // with the wide-screen flag.
        assertEquals("the caller's point is kept", 100, point.x, 0);
        assertEquals(50, point.y, 0);
    }
}
