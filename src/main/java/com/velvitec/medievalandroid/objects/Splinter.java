/*
 * A timed effect object in the world. step counts down a start delay and then advances an
 * animation frame counter. Once the delay is over, draw renders a type-dependent atlas animation
 * or rectangle, and isAlive ends the object after a type-dependent number of frames. damage
 * reports a per-type amount scaled by level, and didDamage can zero that amount for some types.
 * The timing, type, level and flags are written to and read from a float array in RMS storage
 * keyed by _saveID.
 */
package com.velvitec.medievalandroid.objects;

import com.velvitec.medievalandroid.graphics.CGRect;
import com.velvitec.medievalandroid.graphics.DrawUtils;
import com.velvitec.medievalandroid.graphics.RMSDepot;
import com.velvitec.medievalandroid.graphics.TextureDepot;

import javax.microedition.khronos.opengles.GL10;

public class Splinter extends Drawable {
	/**
	 * Default lifetime in animation frames, used by isAlive for any type it does not list.
	 */
	public static int SPLINTER_TIME = 50;

	public int _type;
	/**
	 * Frames to wait before drawing and animating; step counts it down to zero.
	 */
	public int _timeout;
    public boolean _isFriend;
	public boolean _dontDamage = false; 
	public int _level;
	public int _textureIndex;
	/**
	 * Animation frame counter; step advances it only after _timeout has reached zero.
	 */
	public int _time;
    
	public Splinter()
	{
		_time = 0;
		_dontDamage = false;
	}
	
	@Override
	public void draw(GL10 gl)
	{
		// Base scale, doubled on iPad builds, then multiplied by each type's pixel size.
		int size = 1;
		if (iPadBuild)
			size = 2;
		
		// Nothing is drawn while the start delay is still running.
		if (_timeout <= 0)
		{
			switch (_type) {
			case 3:
			case 16:
				size *= 48;
				if (_time < 35)
				{
		            // Frame index is 784 + _time. The rect is centered on _x and sits mostly above
		            // _y. Alpha stays 1 until _time passes 30, then drops by 1/15 per frame, e.g.
		            // _time 33 gives (15 - 3) / 15 = 0.8.
		            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 784 + _time, new CGRect(_x - size / 2, _y - size + size / 5, size, size), _time > 30 ? (15.0f - (_time - 30.0f)) / 15.0f : 1.0f);
				}
	            else
	            {
	            	// From frame 35 on, the index wraps back by multiples of 18. _time 35 gives
	            	// 784 + 35 - 18 = 801, and _time 53 gives 784 + 53 - 36 = 801.
	            	TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 784 + _time - ((_time - 35) / 18 + 1)*18, new CGRect(_x - size / 2, _y - size + size / 5, size, size), _time > 30 ? (15.0f - (_time - 30.0f)) / 15.0f : 1.0f);
	            }
				
				break;
				
			case 4:
			case 12:
				// Size comes from _w and _h as set by setType.
				DrawUtils.getInstance().drawRect(gl, new CGRect(_x - _w / 2, _y - _h, _w, _h), 0xffffee);
				break;
				
			case 5:
				size *= 64;
				if (_time < 35)
				{
		            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 784 + _time, new CGRect(_x - size / 2, _y - size + size / 5, size, size), _time > 30 ? (15.0f - (_time - 30.0f)) / 15.0f : 1.0f);
				}
	            else
	            {
	            	TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 784 + _time - ((_time - 35) / 18 + 1)*18, new CGRect(_x - size / 2, _y - size + size / 5, size, size), _time > 30 ? (15.0f - (_time - 30.0f)) / 15.0f : 1.0f);
	            }
				
				break;
				
	        case 6:
	        	if (_time < 27)
	        	{
					size *= 128;
					// Frames start at 737 and are centered on the point. After frame 15, alpha
					// falls as (28 - _time) / 12, e.g. _time 22 gives 0.5.
					TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 737 + _time, new CGRect(_x - size / 2, _y - size / 2, size, size), _time > 15 ? (13.0f - (float)_time + 15.0f) / 12.0f : 1.0f);
	        	}
	            break;
	        case 7:
	        	if (_time < 27)
	        	{
	        		
					size *= 128;
					if (iPadBuild)
					{
						// On iPad builds the size is fixed at 180 instead of the doubled 128.
						size = 180;
						if (_time < 20)
						{
							TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 764 + _time, new CGRect(_x - size / 2, _y - size / 2 - 8.0f, size, size), 1.0f );
						}
						else
						{
							// From frame 20 on, the single frame 783 is held with alpha (30 -
							// _time) / 50, e.g. 0.2 at _time 20.
							TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 783, new CGRect(_x - size / 2, _y - size / 2 - 8.0f, size, size), (float)(30 - _time) / 50.0f );
						}
					}
					else
					{
						if (_time < 20)
						{
							TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 764 + _time, new CGRect(_x - size / 2, _y - size / 2 - 4.0f, size, size), 1.0f );
						}
						else
						{
							TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 783, new CGRect(_x - size / 2, _y - size / 2 - 4.0f, size, size), (float)(30 - _time) / 50.0f );
						}
						
					}

	        	}
	            break;
	        case 8:
	        	size*=16;
				// Cycles through ten frames, 814 to 823, for as long as the splinter lives.
				TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 814 + (_time % 10), new CGRect(_x - size / 2, _y - size - 2.0f, size, size), 1.0f );
				break;
	        case 11:
				DrawUtils.getInstance().drawRect(gl, new CGRect(_x - _w / 2, _y - _h, _w, _h), 0xff00ffee);
	            break;
	        case 15:
	        	size *= 48;
				if (_time < 35)
				{
		            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 784 + _time, new CGRect(_x - size / 2, _y - size + size / 5, size, size), _time > 30 ? (15.0f - (_time - 30.0f)) / 15.0f : 1.0f);
				}
	            else
	            {
	            	TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 784 + _time - ((_time - 35) / 18 + 1)*18, new CGRect(_x - size / 2, _y - size + size / 5, size, size), _time > 30 ? (15.0f - (_time - 30.0f)) / 15.0f : 1.0f);
	            }
				break;
			default:
				break;
			}
		}
	}
	
	public void setTimeout(int timeout)
	{
		_timeout = timeout;
	}
	
	
	@Override
	public void step(int step)
	{
		// Only even step values advance the counters, so they move at half the step rate.
		if (step % 2 == 0)
		{
			// wait out the delay before advancing the animation
			if (_timeout > 0)
				_timeout--;
			else
				_time++;
		}
	}
	
	public void setType(int type)
	{
		_type = type;
		
		switch (_type) {
		case 3:
		case 5:
		case 16:
			// These sizes are in base units and are doubled below for iPad builds.
			_w = _h = 32;
			break;
		case 6:
			_w = _h = 20;
			break;
		case 7:
			_w = _h = 64;
			break;
		default:
			_w = _h = 64;
			break;
		}
		
		if (iPadBuild)
		{
			_w*=2;
			_h*=2;
		}
	}
	
	public int type()
	{
		return _type;
	}
	
	public boolean isAlive() {
		// The types listed below end after 30 frames; all others use SPLINTER_TIME.
		int lifetime = SPLINTER_TIME;
		
		switch (_type) {
		case 3:
		case 5:
		case 7:
		case 15:
		case 16:
			lifetime = 30;
			break;

		default:
			break;
		}
		
		// _time grows only once _timeout reaches zero, so a delayed splinter stays alive through
		// its delay.
		return _time < lifetime;
	}
	
	public float damage() {
		float damage = 0;
		
		switch (_type) {
		case 3:
		case 16:
			damage = 4;
			break;
			
		case 4:
		case 12:
			damage = 0;
			break;
			
		case 5:
			damage = 2;
			break;
			
		case 6:
		case 11:
			if (_dontDamage)
				damage = 0;
			else
				damage = 250;
			break;
			
		case 7:
			if (_dontDamage)
				damage = 0;
			else
				damage = 500;
			break;
			
		case 8:
			damage = -5;
			break;
			
		case 15:
			if (_dontDamage)
				damage = 0;
			else
				damage = 10;
			break;
		default:
			break;
		}
		
		// The level multiplier is 1.0 up to level 2, 1.3 at level 3, and 1.8 at level 4 and above.
		// For example, type 5 at level 4 gives 2 * 1.8 = 3.6.
		float d_mult = 1.0f;
		if (_level > 2) d_mult += 0.3f;
		if (_level > 3) d_mult += 0.5f;
		
		return damage * d_mult;
	}
	 @Override
	public void readFromRMS(GL10 gl) {
		super.readFromRMS(gl);
        
		// Indexes must match the order used by saveToRMS; booleans are stored as 0 or 1.
		float[] saveArr = (float[])RMSDepot.instance().loadArray(_saveID);
        // restore some props
		_timeout = (int)saveArr[0];
		_type = (int)saveArr[1];
		_time = (int)saveArr[2];
		_dontDamage = saveArr[3] != 0 ? true : false;
		_level = (int)saveArr[4];
		_textureIndex = (int)saveArr[5];
		_isFriend = saveArr[6] != 0 ?  true : false;
	}
	 @Override
	public void saveToRMS(GL10 gl) {
		super.saveToRMS(gl);
		
		// save our props
		float[] saveArr = new float[15];
		saveArr[0] = (float)_timeout;
		saveArr[1] = (float)_type;
		saveArr[2] = (float)_time;
		saveArr[3] = _dontDamage ? 1 : 0;
		saveArr[4] = (float)_level;
		saveArr[5] = (float)_textureIndex;
		saveArr[6] = ! _isFriend ? 0 : 1;
		
		RMSDepot.instance().saveArray(saveArr, _saveID);
	}
	
	public void setLevel(int level)
	{
		_level = level;
	}
	
	public int level()
	{
		return _level;
	}
	
	public void didDamage()
	{
		// After this call, types 6, 11, 7 and 15 return 0 from damage().
		switch (_type) {
		case 6:
		case 11:
			_dontDamage = true;
			break;
			
		case 7:
			_dontDamage = true;
			break;
			
		case 15:
			_dontDamage = true;
			break;
		default:
			break;
		}
	}

    public void setFriend(boolean isFriend){
		_isFriend = isFriend;
    }
    
    public boolean friend(){
		return _isFriend;
    }

}
