package com.velvitec.medievalandroid.utils;

public class DataUtils {
	
	public static String getAtlasPath(int number, boolean is8bits) {
		// With number 2 and is8bits true this gives "game_images_8_iphone42.png".
		return StringUtils.format(is8bits ? "game_images_8_iphone4%d.png" : "game_images_iphone4%d.png", number);
	}
	
	public static String getBackgroundPath(int background) {
		return StringUtils.format("GameBG/GameBG%d-iPhone4.jpg", background);		
	}
	
	public static String getFontImagePath(String type) {
		// The name is concatenated into the format string, so a '%' in it would be read as a
		// format specifier.
		return StringUtils.format("fonts/" + type + ".png");		
	}
	
	public static String getFontDataPath(String type) {
		return StringUtils.format("fonts/" + type + ".dat");		
	}
}
