/*
 * Lazily loads and caches one Font per FontIds slot, and takes the asset name from one of two name
 * tables depending on AndroidMedievalActivity.iPhone4Build. Call initialize first, because getFont
 * passes the stored Context, together with the GL10 it receives, to Font.loadFont. removeFont
 * clears a slot so that the next getFont for that id loads the font again.
 */
package com.velvitec.medievalandroid.graphics;

import android.content.Context;

import com.velvitec.medievalandroid.AndroidMedievalActivity;

import javax.microedition.khronos.opengles.GL10;

public class FontDepot {
	private static FontDepot instance;
    
	private Context context;
    
    public static void initialize(Context context) {
        getInstance().context = context;
    }
    
	public enum FontIds{
		FONT_DEFAULT(0),
		FONT_SMALL(1),
		FONT_SMALL_OLD_WHITE(2),
		FONT_BIGGEST(3),
		FONT_TIPS(4),
		FONT_SMALLEST(5),
		FONT_DEFAULT_DISABLED(6);
		
		private final int id;

		private FontIds(int id) {
			this.id = id;
		}

		public int id(){
			return id;
		}
	}

	public FontDepot() {

	}

	public static FontDepot getInstance() {
		if (instance == null)
			instance = new FontDepot();
		return instance;
	}

	/**
	 * Static, so every FontDepot object shares one cache, and sized from the enum so that each
	 * FontIds id has its own slot.
	 */
	private static final Font[] fonts = new Font[FontIds.values().length];
	/**
	 * Indexed by FontIds.id(). Both name tables must keep the enum's order and length, because
	 * getFont uses the same id for the cache and for the name.
	 */
	static private final String[] fontNames = {
									"font",
									"font_smallest_iphone", 
									"font_smallest_iphone",
									"font_biggest_iphone",
									"font_tips_iphone", 
									"font_smallest_iphone",
									"font"
							};
    static private final String[] fontNamesIphone4 = {
            "font_i4",
            "font_small_ipad", 
            "font_smallest_i4",
            "font_biggest_ipad",
            "font_tips_i4", 
            "last",
            "font_i4"
    };
	public Font getFont(GL10 context, int id){
		if (id < fonts.length && fonts[id]==null) {
			fonts[id] = new Font();
			if(AndroidMedievalActivity.iPhone4Build)
			    fonts[id].loadFont(this.context, context, fontNamesIphone4[id]);
			else
			    fonts[id].loadFont(this.context, context, fontNames[id]);
		}
		return fonts[id];
	}

	public void removeFont(int id){
		if (fonts[id]!=null){
			fonts[id] = null;
		}
	}

}
