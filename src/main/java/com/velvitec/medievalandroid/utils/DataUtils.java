/*
 * Builds asset paths by filling GameData templates and folder names through the shared StringUtils
 * formatter.
 */
package com.velvitec.medievalandroid.utils;

import com.velvitec.medievalandroid.data.GameData;

public class DataUtils {
	
	public static String getAtlasPath(int number, boolean is8bits) {
		// is8bits picks the 8-bit atlas template, and number fills its format specifier.
		return StringUtils.format(is8bits ? GameData.GAME_ATLAS8_TEMPLATE : GameData.GAME_ATLAS_TEMPLATE, number);
	}
	
	public static String getBackgroundPath(int background) {
		return StringUtils.format(GameData.GAME_BACKGROUND_TEMPLATE, background);		
	}
	
	public static String getFontImagePath(String type) {
		return StringUtils.format(GameData.FONT_FOLDER + type + ".png");		
	}
	
	public static String getFontDataPath(String type) {
		return StringUtils.format(GameData.FONT_FOLDER + type + ".dat");		
	}
}
