/*
 * A save-slot button that draws the stored thumbnail for a game slot, a frame and a level label.
 * It also tells a tap on its corner square apart from a tap elsewhere. setGameSlot drops the
 * cached texture, so the next draw reloads the thumbnail from RMS storage, and setEmpty chooses
 * between that thumbnail and a placeholder atlas frame. On touch begin the button records the
 * touch hash. On touch end it checks that the same touch lifted inside the button, sets _deleted
 * from the corner hit, marks the release and locks itself; isClearLevel then reports _deleted.
 */
package com.velvitec.medievalandroid.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velvitec.medievalandroid.graphics.CGPoint;
import com.velvitec.medievalandroid.graphics.CGRect;
import com.velvitec.medievalandroid.graphics.Font;
import com.velvitec.medievalandroid.graphics.FontDepot;
import com.velvitec.medievalandroid.graphics.RMSDepot;
import com.velvitec.medievalandroid.graphics.TextDepot;
import com.velvitec.medievalandroid.graphics.Texture2D;
import com.velvitec.medievalandroid.graphics.TextureDepot;

import javax.microedition.khronos.opengles.GL10;

public class ThumbButton  extends Button{

	   	int _gameSlot;
	   	/**
	   	 * Empty slots draw atlas frame 31 instead of a thumbnail.
	   	 */
	   	boolean _isEmpty = true;
	   	
    	Texture2D _texture;
    	boolean _deleted = false;
    	/**
    	 * Loaded from the slot's saved flag; when false, the thumbnail is drawn rotated.
    	 */
    	boolean _correctorientation = false;
	    
	    public void setGameSlot(int slot)
	    {
	    	_gameSlot = slot;
	    	
	    	// remove texture
	    	if (_texture != null)
	    	{
	    		// Clearing the texture makes setUpGameSlotTexture load the new slot's thumbnail on
	    		// the next draw.
	    		_texture = null;
	    	}
	    }
		
	    private void setUpGameSlotTexture(GL10 gl)
	    {
	    	// load the saved thumbnail once
	    	if (_texture == null)
	    	{
		    	// The key is "Thumb<slot>CorrectOrientation". A value of 1 means draw upright; any
		    	// other value, or the default 0 when absent, means rotate.
		    	_correctorientation = RMSDepot.instance().loadInt(String.format("Thumb%dCorrectOrientation",_gameSlot), 0) == 1;
		    	byte[] pixels = (byte[])RMSDepot.instance().loadArray("Thumb" + _gameSlot);
				
				BitmapFactory.Options opts = new BitmapFactory.Options();
			    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			    // The stored bytes are decoded as an encoded image into an ARGB_8888 bitmap.
			    Bitmap image = BitmapFactory.decodeByteArray(pixels, 0, pixels.length, opts);
			    _texture = Texture2D.initWithImage(gl, image, false);
			}
	    }
		
	    @Override
	    public void draw(GL10 gl) {
	    	boolean lite = false;
	    	if (_visible)
	    	{
	        	if (!_isEmpty)
	        	{
	    	    	setUpGameSlotTexture(gl);
	    			
	    	    	if (_correctorientation || lite)
	    	    	{
	            		// The thumbnail is inset 18 units on each side so the frame drawn
	            		// afterwards surrounds it.
	            		_texture.drawInRect(gl, new CGRect(_x - (_w - 36) / 2, _y - (_h - 36) / 2, _w - 36, _h - 36));
	    	    	}
	        		else
	        		{
	        			
	        			gl.glPushMatrix();
	        			
	        			// A -90 degree turn about z swaps the axes, so the rect below is given in
	        			// rotated coordinates: width and height are exchanged and x becomes the
	        			// negated y. Push and pop keep the rotation out of later draws.
	        			gl.glRotatef(-90, 0, 0, 1);
	        			
	        			_texture.drawInRect(gl, new CGRect( -(_y - (_h - 36) / 2) - _h + 36, _x - (_w - 36) / 2, _h - 36, _w - 36));
	        			
	        			gl.glPopMatrix();
	        		}
	    	    	
	    	    	// The frame is drawn over the thumbnail; while pressed, it is drawn only if
	    	    	// the pressed id is non-zero.
	    	    	if (_deltaPressed == 0)
	    	    	{
	    	        	TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, _textureId, new CGRect(_x - _w / 2, _y - _h / 2, _w, _h), 1.0f);
	    	    	}
	    	    	else if (_texturePressedId != 0)
	    	    	{
	    	    		TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, _texturePressedId, new CGRect(_x - _w / 2, _y - _h / 2, _w, _h), 1.0f);
	    	    	}

	        	}
	    		else
	    		{
	    			TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 31, new CGRect(_x - _w / 2, _y - _h / 2, _w, _h), 1.0f);
	    		}
	        	
	        	// Replaces the literal "Level" in the button text with the localized string.
	        	String levelString = _text.replace("Level", TextDepot.instance().string(TextDepot.TEXT_LEVEL_NO));
	        	FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_DEFAULT.id()).drawText(gl, levelString, new CGPoint(_x, _y + _h / 2 - 12), 150, Font.FontAnchor.VCENTER.value() | Font.FontAnchor.HCENTER.value(), Font.FontAnchor.HCENTER.value());
	    	}
	    }
	    
	    public void setEmpty(boolean isEmpty)
	    {
	    	_isEmpty = isEmpty;
	    }

	    @Override
	    public void handleTouchEnd(float x, float y, int hash) {
	        if (_visible && !isLock() && _enabled) {

		    	// A release counts only if it comes from the same touch that began inside the
		    	// button.
		    	if (rect().contains(new CGPoint(x, y)) && _hashPressed == hash)
		    	{
		    		// user clicked on delete button
		    		CGRect r = new CGRect(_x + _w / 2 - 50, _y - _h / 2, 50, 50);
		            if (r.contains(new CGPoint(x, y)) && _hashPressed == hash)
		            {
		    	    	_deleted = true;
		            }
		            else
		            {
		    	    	_deleted = false;
		            }
		    		// While isLock() is true, both touch handlers ignore input.
		    		_wasReleased = true;
		            
		            // set lock to button
		            setLock(true);
		    	}

		    	// Cleared on every release seen while active, even one outside the button.
		    	_hashPressed = 0;
	        }
	    }
	    
	    @Override
	    public void handleTouchBegin(float x, float y, int hash) {

	        if (_visible && !isLock() && _enabled) {
		    	if (rect().contains(new CGPoint(x, y)))
		    	{
		    		// user clicked on delete button
		    		CGRect r = new CGRect(_x + _w / 2 - 50, _y - _h / 2, 50, 50);
		            if (r.contains(new CGPoint(x, y)) && _hashPressed == hash)
		            {
		    	    	_deleted = true;
		            }
		            else
		            {
		    	    	_deleted = false;
		            }
		            
		    		// Stored so handleTouchEnd can match the release to this touch.
		    		_hashPressed = hash;
		    	}
	        }
	    }

		@Override
		public boolean isClearLevel() {
			return _deleted;
		}
}
