/*
 * Asset naming constants: a font folder, a game background folder with a file-name template, name
 * templates and data files for two texture atlas sets, a log tag and a fade step of 35.
 */
package com.velvitec.medievalandroid.data;

public class GameData {
    public final static String FONT_FOLDER = "fonts/";

    public final static int FADE_STEP = 35;
    public final static String GAME_BACKGROUND_FOLDER = "GameBG/";
    /**
     * Filled with String.format and an int, e.g. 2 gives GameBG/GameBG2-iPhone4.jpg.
     */
    public final static String GAME_BACKGROUND_TEMPLATE = GAME_BACKGROUND_FOLDER + "GameBG%d-iPhone4.jpg";
    /**
     * The %d appends an index directly to the name, e.g. 0 gives game_images_iphone40.png.
     */
    public static final String GAME_ATLAS_TEMPLATE = "game_images_iphone4%d.png";
    public static final String GAME_ATLAS_DATA =  "game_images_iphone4.dat";
    public static final String GAME_ATLAS8_TEMPLATE = "game_images_8_iphone4%d.png";
    public static final String GAME_ATLAS8_DATA =  "game_images_8_iphone4.dat";



    public final static String MEDIEVAL_TAG = "MedievalGame";
}
