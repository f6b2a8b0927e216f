/*
 * Process-wide cache of GL textures for full-screen images and for the two sprite atlases; each is
 * created on first request and kept until it is removed. initialize must supply the Context before
 * the first getTexture or getAtlas call, because loading reads files through it. Texture ids index
 * texturesData, whose config chooses between 16-bit 4444 and 32-bit uploads, and the textureIds
 * enum gives names to those indices.
 */
package com.velvitec.medievalandroid.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import com.velvitec.medievalandroid.data.GameData;
import com.velvitec.medievalandroid.utils.FileUtils;

import javax.microedition.khronos.opengles.GL10;

public class TextureDepot {
	public static final int ATLAS_NAME_IMAGES = 0;
	public static final int ATLAS_NAME_IMAGES8 = 1;
	
	private Texture2D[] textures;
	private TextureAtlas textureAtlasImages;
	private TextureAtlas textureAtlasImages8;
	private Context ctx;
	/**
	 * Position in this array is the texture id used by getTexture and removeTexture; reordering it
	 * changes which file each id loads.
	 */
	private TextureData[] texturesData = {
			new TextureData("Splash.jpg", Bitmap.Config.ARGB_8888), // splash
			new TextureData("MenuBackground_i4.png", Bitmap.Config.ARGB_4444), // background
			new TextureData("MainMenuBackground_i4.png", Bitmap.Config.ARGB_4444), // mainmenubackground
			new TextureData("Tips_iPhone4.jpg", Bitmap.Config.ARGB_8888), // tips
			new TextureData("GameBG1-iPhone4.jpg", Bitmap.Config.ARGB_8888), // game bg 1
			new TextureData("GameBG2-iPhone4.jpg", Bitmap.Config.ARGB_8888), // game bg 2
			new TextureData("GameBG4-iPhone4.jpg", Bitmap.Config.ARGB_8888), // game bg 3
			new TextureData("GameBG3-iPhone4.jpg", Bitmap.Config.ARGB_8888), // game bg 4
			new TextureData("GameBG5-iPhone4.jpg", Bitmap.Config.ARGB_8888), // game bg 5
			new TextureData("GameBG6-iPhone4.jpg", Bitmap.Config.ARGB_8888), // game bg 6
			new TextureData("GameBG7-iPhone4.jpg", Bitmap.Config.ARGB_8888), // game bg 7
			new TextureData("GameBG8-iPhone4.jpg", Bitmap.Config.ARGB_8888), // game bg 8
			new TextureData("GameBG9-iPhone4.jpg", Bitmap.Config.ARGB_8888), // game bg 9
			new TextureData("GameBG10-iPhone4.jpg", Bitmap.Config.ARGB_8888), // game bg 10
			new TextureData("GameBG11-iPhone4.jpg", Bitmap.Config.ARGB_8888), // game bg 11
			new TextureData("Default.png", Bitmap.Config.ARGB_8888), // brisk
			new TextureData("corner_left.png", Bitmap.Config.ARGB_8888), // corner left
			new TextureData("corner_right.png", Bitmap.Config.ARGB_8888) // corner right
	};
	
	private static class TextureData {
		public String name;
		public Bitmap.Config config;
		
		public TextureData(String name, Bitmap.Config config) {
			this.name = name;
			this.config = config;
		}
	}
	
	public static TextureDepot instance;
	
	/**
	 * Created on the first call and reused afterwards; instance is public, so assigning it
	 * replaces the shared depot.
	 */
	public static TextureDepot getInstance() {
		if (instance == null) {
			instance = new TextureDepot();
		}
		
		return instance;
	}
	
	public TextureDepot() {
		// One slot for each entry of texturesData, all null until loaded.
		textures = new Texture2D[texturesData.length];
	}
	
	public static void initialize(Context ctx) {
		getInstance().ctx = ctx;
	}
	
	/**
	 * An id outside texturesData throws ArrayIndexOutOfBoundsException. The first call for an id
	 * decodes the file and uploads it on gl; later calls return the cached texture even when
	 * passed another gl.
	 */
	public Texture2D getTexture(GL10 gl, int textureId) {
		if (textures[textureId] == null) {
			TextureData textureData = texturesData[textureId];
		    Bitmap image = FileUtils.openBitmap(ctx, textureData.name);
		    Texture2D texture = Texture2D.initWithImage(gl, image, 
		    		textureData.config == Bitmap.Config.ARGB_4444);
		    textures[textureId] = texture;
		}   		
		
		return textures[textureId];
	}
	
	/**
	 * The images atlas loads 4444 textures and images8 loads 8888; each atlas keeps the gl given
	 * on its first request. Any other id throws GraphicsRuntimeException.
	 */
	public TextureAtlas getAtlas(GL10 gl, int atlasId) {
		switch (atlasId) {
		case ATLAS_NAME_IMAGES:
			if (textureAtlasImages == null) {
				textureAtlasImages = new TextureAtlas(ctx, gl);
				textureAtlasImages.loadAtlas(GameData.GAME_ATLAS_DATA, false);
			}
			
			return textureAtlasImages;
		case ATLAS_NAME_IMAGES8:
			if (textureAtlasImages8 == null) {
				textureAtlasImages8 = new TextureAtlas(ctx, gl);
				textureAtlasImages8.loadAtlas(GameData.GAME_ATLAS8_DATA, true);
			}
			
			return textureAtlasImages8;
		default: 
			throw new GraphicsRuntimeException("invalid atlas id");
		}
	}
	
	/**
	 * Frees the GL texture and empties the slot, so the next getTexture reloads it from file; an
	 * id that was never loaded is ignored.
	 */
	public void removeTexture(GL10 gl, int textureId) {
		if (textures[textureId] != null) 
		{
			textures[textureId].release(gl);
			textures[textureId] = null;
		}
	}	
	
	/**
	 * Each value indexes texturesData; entries 16 and 17 (the corners) can be reached only by raw
	 * id.
	 */
	public static enum textureIds {
		TEXTURE_SPLASH (0),
    	TEXTURE_BACKGROUND (1),
    	TEXTURE_MAIN_MENU_BACKGROUND (2),
    	TEXTURE_TIPS1 (3),
    	TEXTURE_GAME_BACKGROUND (4),
    	TEXTURE_GAME_BACKGROUND1 (5),
    	TEXTURE_GAME_BACKGROUND2 (6),
    	TEXTURE_GAME_BACKGROUND3 (7),
    	TEXTURE_GAME_BACKGROUND4 (8),
    	TEXTURE_GAME_BACKGROUND5 (9),
    	TEXTURE_GAME_BACKGROUND6 (10),
    	TEXTURE_GAME_BACKGROUND7 (11),
    	TEXTURE_GAME_BACKGROUND8 (12),
    	TEXTURE_GAME_BACKGROUND9 (13),
    	TEXTURE_GAME_BACKGROUND10 (14),
    	TEXTURE_BRISK (15),
    	texturesCount (16);

    	public final int value;
    	textureIds(int value){
    		this.value = value;
    	}
    	
    	public int id(){
    		return this.value;
    	}
	};
}
