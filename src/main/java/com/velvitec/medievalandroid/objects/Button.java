/*
 * A textured push button that turns a touch begin/end pair into one click, reported by wasClicked.
 * handleTouchBegin stores the touch id in _hashPressed when the touch lands inside the hit area;
 * handleTouchEnd sets _wasReleased only when the same id ends inside it. step raises _deltaPressed
 * while held and lowers it after release, and sets _wasClicked only once it reaches 0, so the
 * pressed image plays out before the click is reported. A static lock shared by all buttons blocks
 * touch handling while set, and step clears it when a click completes.
 */
package com.velvitec.medievalandroid.objects;

import com.velvitec.medievalandroid.GameView;
import com.velvitec.medievalandroid.graphics.CGPoint;
import com.velvitec.medievalandroid.graphics.CGRect;
import com.velvitec.medievalandroid.graphics.CGSize;
import com.velvitec.medievalandroid.graphics.Font;
import com.velvitec.medievalandroid.graphics.FontDepot;
import com.velvitec.medievalandroid.graphics.TextureDepot;

import javax.microedition.khronos.opengles.GL10;

public class Button extends Drawable{
	/**
	 * Texture for the disabled state; 0 means none, in which case draw shows the normal texture
	 * with alpha reduced by 0.2.
	 */
	private int 			_textureDisId;
	protected int 			_texturePressedId;
	private boolean 		_wasClicked;
	private static boolean	lock = false;
    //цикл работы нажатия
	protected int 			_hashPressed;
	protected boolean     	_wasReleased = false;
	/**
	 * Press-animation counter from 0 to 10; any nonzero value shows the pressed texture.
	 */
	protected int			_deltaPressed = 0;
	protected String		_text;
	protected boolean       _enabled;
	
	/**
	 * Fade-in alpha, raised by 0.02 per step up to 1; for example, a start of 0.5 reaches 1 after
	 * 25 steps.
	 */
	private float _alpha;
	
	public Button()
	{
		_visible = true;
		_enabled = true;
		_alpha = 1;
	}
	
	@Override
	public void draw(GL10 gl) 
	{						
	    float alpha = 1.0f;
		if (_visible)
		{
			// The pressed image is chosen whenever the counter is nonzero, whatever the enabled
			// state.
			if (_deltaPressed == 0) 
			{
				if (_enabled == true) {
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 
					        			_textureId, 
					        			new CGRect(_x - _w/2, _y - _h/2, _w, _h), 
					        			_alpha);
					
				} else 
				    if (_textureDisId != 0) {
                        TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 
                                                                                    _textureDisId, 
                                                                                    new CGRect(_x - _w/2, _y - _h/2, _w, _h), 
                                                                                    _alpha);
				    } else {
                        TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 
                                                                                    _textureId, 
                                                                                    new CGRect(_x - _w/2, _y - _h/2, _w, _h), 
                                                                                    _alpha - 0.2f);
				
				    }
				
			} else {
					if (_texturePressedId != 0) {
                        TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 
                                _texturePressedId, 
                                new CGRect(_x - _w/2, _y - _h/2, _w, _h), 
                                _alpha);
					} else {
                        TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 
                                _textureId, 
                                new CGRect(_x - _w/2, _y - _h/2, _w, _h), 
                                _alpha);
                    
					}
			}
			
		    // 66x66 buttons get a small label 30 units below their centre; others get a centred
		    // label.
		    if ((_w == 66) && (_h == 66))
		            FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_SMALLEST.id()).drawText(
		           gl,
		           _text,
		           new CGPoint(_x, _y+30),
		           100,
		           Font.FontAnchor.TOP.value() | Font.FontAnchor.HCENTER.value(),
		           Font.FontAnchor.HCENTER.value(),
		           _enabled == false ? 0 : alpha);
		    else if (_text != null)
		    { 
                // A disabled button with its own texture uses the disabled font at full alpha.
                // Otherwise the default font is used, with alpha 0 when disabled, which hides the
                // text.
                if ((_enabled == false) && (_textureDisId != 0))
                    FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_DEFAULT_DISABLED.id()).drawText(
                        gl,
                        _text,
                        new CGPoint(_x, _y+1),
                        (int)(3+ _w * 3 / 3),
                        Font.FontAnchor.VCENTER.value() | Font.FontAnchor.HCENTER.value(),
                        Font.FontAnchor.HCENTER.value(),
                        1);
                else   
                    FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_DEFAULT.id()).drawText(
                       gl,
                       _text,
                       new CGPoint(_x, _y+1),
                       (int)(3+ _w * 3 / 3),
                       Font.FontAnchor.VCENTER.value() | Font.FontAnchor.HCENTER.value(),
                       Font.FontAnchor.HCENTER.value(),
                       _enabled == false ? 0 : alpha);
		    }
		}
	}
	
	/**
	 * Mirror image of draw: the rect starts at _x + _w/2 with width -_w. The label is skipped
	 * entirely when the button is disabled and has its own disabled texture.
	 */
	public void drawLeft(GL10 gl) 
    {                       
        float alpha = 1.0f;
        if (_visible)
        {
            if (_deltaPressed == 0) 
            {
                if (_enabled == true) {
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 
                                _textureId, 
                                new CGRect(_x + _w/2, _y - _h/2, -_w, _h), 
                                _alpha);
                    
                } else {
                    if (_textureDisId != 0) 
                        TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 
                                _textureDisId, 
                                new CGRect(_x + _w/2, _y - _h/2, -_w, _h), 
                                _alpha);
                    else 
                        TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 
                                _textureId, 
                                new CGRect(_x + _w/2, _y - _h/2, -_w, _h), 
                                _alpha - 0.2f);
                }
                
            } else {
                if (_texturePressedId != 0)
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 
                                _texturePressedId, 
                                new CGRect(_x + _w/2, _y - _h/2, -_w, _h), 
                                _alpha);
                else 
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 
                            _textureId, 
                            new CGRect(_x + _w/2, _y - _h/2, -_w, _h), 
                            _alpha);
                            
            }
            if ((!_enabled) && (_textureDisId != 0)) {
            } else { 
                if ((_w == 66) && (_h == 66)) {
                    gl.glPushMatrix();
                    gl.glTranslatef(_x, _y+30, 0);
                    // Flips the text about the translated point so that it mirrors along with the
                    // image.
                    gl.glScalef(-1, 1, 1);
                    FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_SMALLEST.id()).drawText(
                           gl,
                           _text,
                           new CGPoint(0, 0),
                           100,
                           Font.FontAnchor.TOP.value() | Font.FontAnchor.HCENTER.value(),
                           Font.FontAnchor.HCENTER.value(),
                           _enabled == false ? 0 : alpha);
                    gl.glPopMatrix();
                } else 
                    FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_DEFAULT.id()).drawText(
                       gl,
                       _text,
                       new CGPoint(_x, _y+1),
                       (int)(3+ _w * 2 / 3),
                       Font.FontAnchor.VCENTER.value() | Font.FontAnchor.HCENTER.value(),
                       Font.FontAnchor.HCENTER.value(),
                       _enabled == false ? 0 : alpha);
            }
        }
    }

	/**
	 * For an enabled button, every touch end clears _hashPressed, even one from another touch or
	 * outside the area, so the held state ends on any release.
	 */
	public void handleTouchEnd(float pointX, float pointY, int hash) 
	{
		if (_visible)
		{
			if (!lock)
			{
				if (_enabled)
				{
					// The hit area must match handleTouchBegin. At 162x57 it is a 142x43 box inset
					// 10 from the left and 2 from the top; at 162x68 it is the rect shifted 10
					// down and 16 shorter.
					if ( (_w == 162) && (_h == 57))
					{
						CGRect recTemp = new CGRect(_x - _w/2 + 10, _y - _h/2 + 2, 142, 43);
						if ((recTemp.contains(new CGPoint(pointX, pointY))) && (_hashPressed == hash))
							_wasReleased = true;
					}	
					else 
					if ( (_w == 162) && (_h == 68))
					{
						CGRect recTemp = new CGRect(rect().x, rect().y+10, rect().width, rect().height - 16);
						if ((recTemp.contains(new CGPoint(pointX, pointY))) && (_hashPressed == hash))
							_wasReleased = true;
					}
					else
					if ((rect().contains(new CGPoint(pointX, pointY))) && (_hashPressed == hash))
					 {
						_wasReleased = true;
					 }
					_hashPressed = 0;
				}
			}
		}
	}

	/**
	 * Only records which touch began inside; the click itself needs the matching handleTouchEnd
	 * plus the step countdown.
	 */
	public void handleTouchBegin(float pointX, float pointY, int hash) 
	{
		if (_visible)
		{
			if (!lock) 
			{
				if (_enabled)
				{
					if ( (_w == 162) && (_h == 57))
					{
						CGRect recTemp = new CGRect(_x - _w/2 + 10, _y - _h/2 + 2, 142, 43);
						if (recTemp.contains(new CGPoint(pointX, pointY)))
							_hashPressed = hash;
					}	
					else
					if ( (_w == 162) && (_h == 68))
					{
						CGRect recTemp = new CGRect(rect().x, rect().y+10, rect().width, rect().height - 16);
						if (recTemp.contains(new CGPoint(pointX, pointY)))
							_hashPressed = hash;
					}
					else
					if (rect().contains(new CGPoint(pointX, pointY)))
					{
						_hashPressed = hash;
					}
				}
			}
		}
	}

	public boolean wasClicked() 
	{
		// Read-and-clear, so each completed click is reported once.
		boolean wasClicked = false;		
		if (_wasClicked)
		{
			_wasClicked = false;
			wasClicked = true;
		}
		return wasClicked;
	}
	
	public void setEnabled(boolean enabled)
	{
		_enabled = enabled;
	}
	
	public boolean enabled() {
	    return _enabled;
	}

	@Override
	public void setTextureId(int textureId)
	{
		super.setTextureId(textureId);
	}

	@Override
	public void step(int currentStep)
	{	
		if (_alpha < 1) _alpha+=0.02; 
		if (_alpha > 1) _alpha = 1;	
		
    	// Rises by 1 per step while held, capped at 10, and falls by 1 per step otherwise.
    	if (_hashPressed != 0) 
    	{
    		if (_deltaPressed < 10) _deltaPressed++;
    	} else {
    			if (_deltaPressed > 0) _deltaPressed--;
    	}
    	//завершение цикла нажатия(нажатие обязательно что бы последнего шага этого цикла начался )
    	if (_wasReleased)
    	{
    		//этот цикл продолжается до тех пор пока _delataPressed > 0
        	if (_deltaPressed > 0) {
        		_deltaPressed--;
        	} else {
        			// Reached only once the counter is 0. After release it falls twice per step
        			// (once above, once here), so from 10 it hits 0 on the fifth step and the
        			// click is set on the sixth.
        			_deltaPressed = 0;
        			_wasClicked = true;

        			_wasReleased = false;
        			// Releases the shared lock for every button.
        			lock = false;
        	}
    	}			
	}

	public void setText(String text) 
	{
		_text = text;
	}

	public void setTexturePressedId(int textureId) {
        _texturePressedId = textureId;   
    }
	
	public void setTextureDisabledId(int textureId) {
        _textureDisId = textureId;
        
    }
	
    public boolean isClearLevel() {
        return false;
    }

	public static boolean isLock() 
	{
		return lock;
	}
	
	/**
	 * Instance method, but it sets the static flag and so affects all buttons.
	 */
	public void setLock(boolean lck)
	{
		lock = lck;
	}

	public void setStartAlpha(float alpha) {
		_alpha  = alpha;
	}	
	

	/**
	 * Sets the click flag directly, bypassing touch handling and the press animation.
	 */
	public void click() { 
		_wasClicked = true;
	}	
	
	/**
	 * Width is scaled by the screen ratio and height is not, so the 66 and 162 size checks
	 * elsewhere compare against the scaled width.
	 */
	@Override
    public void setSize(CGSize size) {
        _w = size.width * GameView.getIPhoneScreenRatio();
        _h = size.height;
    }
}
