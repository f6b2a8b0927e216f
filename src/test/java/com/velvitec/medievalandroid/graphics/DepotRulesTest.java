package com.velvitec.medievalandroid.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velvitec.medievalandroid.GameDriver;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The records saves rest on, and the string table every screen reads.
 */
@RunWith(RobolectricTestRunner.class)
public class DepotRulesTest {
    private Context context;
    private RMSDepot rms;

    @Before
    public void newProcess() {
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
        assertEquals("not committed yet", 0, context.getSharedPreferences("RMSDepot", 0).getInt("level", 0));
        rms.synchronize();
        assertEquals(7, context.getSharedPreferences("RMSDepot", 0).getInt("level", 0));
        assertTrue(context.getSharedPreferences("RMSDepot", 0).getString("ints", "").matches("[A-Za-z0-9+/=\\n]+"));
        assertArrayEquals(new float[] { 1.5f, -2f }, (float[]) rms.loadArray("floats"), 0);
        assertArrayEquals(new int[] { 3, 4 }, (int[]) rms.loadArray("ints"));
        assertTrue(((boolean[]) rms.loadArray("flags"))[0]);
        assertNull(rms.loadArray("never saved"));
    }

    @Test
    public void everyTextIsThereInEveryLanguageAndFormats() throws IOException {
        TextDepot texts = TextDepot.createSingleton(context);
        int start = texts.language();
        try {
            String english = null;
            for (int language = 0; language < TextDepot.TEXT_LANGUAGES; language++) {
                texts.setLanguage(language);
                for (int i = 0; i < TextDepot.TEXT_COUNT; i++) {
                    assertNotNull(language + "/" + i, texts.string(i));
                }
                String gold = String.format(texts.string(TextDepot.TEXT_LEVEL_GOLD), 3, 1500);
                assertTrue(gold, gold.contains("3") && gold.contains("1500"));
                String.format(texts.string(TextDepot.TEXT_ABOUT_TEXT), 1, 0, 9, 2010);
                assertTrue(String.format(texts.string(TextDepot.TEXT_STATISTIC_KILLED), 12).contains("12"));
                if (language == 0) {
                    english = texts.string(TextDepot.TEXT_PLAY);
                } else {
                    assertNotEquals(english, texts.string(TextDepot.TEXT_PLAY));
                }
            }
            texts.nextLanguage();
            assertEquals("the last language wraps to the first", 0, texts.language());
            assertEquals(0, rms.loadInt("language", -1));
        } finally {
            texts.setLanguage(start);
        }
    }
}
