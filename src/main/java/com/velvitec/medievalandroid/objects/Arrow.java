/*
 * Simulates and draws a projectile that follows a ballistic path from a launch point, speed and
 * angle in degrees, with screen y growing downward so gravity adds 9.8*t*t/2 to y. setParams
 * places the arrow, then each step advances the path parameter _t until stop is called; after
 * that, _time counts down so the sprite fades and isAlive eventually turns false. step also shifts
 * a ten-point trail, which draw renders as line segments for fire types, while other types draw a
 * rotated atlas image. drawSight replays the same formula from t = 0 to draw an aiming curve.
 * saveToRMS and readFromRMS persist the flight state in a fixed float-array layout.
 */
package com.velvitec.medievalandroid.objects;

import com.velvitec.medievalandroid.consts.Consts;
import com.velvitec.medievalandroid.graphics.CGPoint;
import com.velvitec.medievalandroid.graphics.CGRect;
import com.velvitec.medievalandroid.graphics.DrawUtils;
import com.velvitec.medievalandroid.graphics.RMSDepot;
import com.velvitec.medievalandroid.graphics.TextureDepot;

import javax.microedition.khronos.opengles.GL10;

public class Arrow extends Drawable{
	/**
	 * _time starts at this value and stays there while the arrow flies, and any drop below it
	 * marks the arrow stopped. draw divides _time by it for the fade alpha, so 200 gives full
	 * opacity and 100 gives 0.5.
	 */
	public static final float		ARROW_LIFE = 200;
	/**
	 * Increment of _t per step for ARROW_TYPE_BALL only; every other type advances by 0.12.
	 */
	public static final float		ARROW_TIME_STEP = 0.1f;
	public static final int			ARROW_LENGTH = 12;
	public static final int			ARROW_HEIGHT = 3;
	
	public static final int 		ARROW_TYPE_BASIC = 1;
	public static final int 		ARROW_TYPE_PIERCE = 2;
	public static final int 		ARROW_TYPE_FIRE = 3;
	
	public static final int 		ARROW_TYPE_5ARROWS = 4;
	public static final int 		ARROW_TYPE_FIRE_WAVE = 5;
	
	public static final int 		ARROW_TYPE_BALL = 6;
	public static final int 		ARROW_TYPE_BOMB = 7;
	public static final int 		ARROW_TYPE_HEAL_WAVE = 8;
	public static final int 		ARROW_TYPE_THUNDER = 9;
	public static final int 		ARROW_TYPE_BASIC_ARCHER = 10;
	public static final int 		ARROW_TYPE_BOMB_WAVE = 11;
	public static final int			ARROW_TYPE_ICE_WAVE = 12;
	public static final int 		ARROW_TYPE_COMET = 13;
	public static final int			ARROW_TYPE_METEOR = 14;
	public static final int 		ARROW_TYPE_PITCH = 15;
	public static final int 		ARROW_TYPE_AUTO_FIRE = 16;
	
	/**
	 * Also sets each segment's line width as (10 - i)/5, so the segment next to the head is 1.8
	 * wide and the last one is 0.2 wide.
	 */
	public static final int 		ARROW_TAIL_LENGTH = 10;
	// one colour per tail segment; the last four stay 0
	private int[] COLORS =	{ -3801088, -7471104, -14942208,    -14942208,
        -1273423360, -1273423360, 0, 0, 0, 0};

	/**
	 * Recent head positions, newest at index 0; step shifts them back by one slot each frame.
	 */
	CGPoint[]						_tail;
	float 							_x0;
	float 							_y0;
	float							_alpha;
	float							_speed;
	float							_angle;
	float							_t;
	/**
	 * Previous point on the path; step derives _angle from the movement since this point.
	 */
	float							_prevX;
	float							_prevY;
	
	/**
	 * Position before the latest flight step, kept so stop can measure how far one step moved the
	 * arrow.
	 */
	float							_oldX;
	float							_oldY;
	
	int 							_time;
	int								_damage;
	
	boolean							_isFriend;
	/**
	 * True until the first step, which fills the whole tail with the current position so that no
	 * segment starts at the origin.
	 */
	boolean							_firstInit;
	
	int								_type;
	
	int								_level;
	
	int								_numOfDeath;
	int 							_arrowDifficulty;
	
	public Arrow() 
	{
		// Ten slots to match ARROW_TAIL_LENGTH, which the draw loops index up to.
		_tail = new CGPoint[10];
		_speed = 2;
		_t = 0;
		_prevX = 0; 
		_prevY = 0; 
		_visible = true;
		_time = (int) ARROW_LIFE;
		_damage = 50;
		_isFriend = false;		
		for(int i = 0; i < 10; i++)
		{
			_tail[i] = new CGPoint(0, 0);
		}			
		_firstInit = true;
		
		_numOfDeath++;		
	}
	
	public void setDifficulty (int diff) {
	    _arrowDifficulty = diff;
	}
	
	@Override
	public void draw(GL10 gl) 
	{
		// Index within an 11-level cycle, so levels 1, 12 and 23 all give 0.
		int level = 0;
		
		if (iPadBuild)
		    level = (GameField.level() - 1) % 11;
		else
		    level = (GameField.level() - 1) % 11;
		

		
		
		// A 10-frame atlas offset selects the alternate image set on cycle indices 3, 6, 7 and 9.
		int pic = 0;
		if ((level == 7) || (level == 3) || (level == 6) || (level == 9))
			pic = 10;
		
		if(_visible )
		{
			switch (_type) {
				case ARROW_TYPE_FIRE:
				case ARROW_TYPE_AUTO_FIRE:
				    
				    // Draws nine segments between consecutive tail points, thinning toward the
				    // back. Each colour is COLORS[i] plus 180*(10-i)/10 in integer math, for
				    // example 162 for i=1 and 18 for i=9.
				    gl.glPointSize(0.1f);
					gl.glLineWidth(ARROW_TAIL_LENGTH);
					gl.glDisable(GL10.GL_LINE_SMOOTH);
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
					gl.glEnable(GL10.GL_BLEND);
					for(int i = 1; i < ARROW_TAIL_LENGTH; i++)
					{
						gl.glLineWidth((float) (((double) ARROW_TAIL_LENGTH-i)/5.0));
						DrawUtils.drawLine(gl, _tail[i], _tail[i-1], COLORS[i] + (180*(ARROW_TAIL_LENGTH-i)/ARROW_TAIL_LENGTH));
					}
					break;
					
				case ARROW_TYPE_FIRE_WAVE:
					
					gl.glPointSize(0.1f);
					gl.glLineWidth(ARROW_TAIL_LENGTH);
					gl.glDisable(GL10.GL_LINE_SMOOTH);
					gl.glEnable(GL10.GL_BLEND);
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
					for(int i = 1; i < ARROW_TAIL_LENGTH; i++)
					{
						gl.glLineWidth((float) (((double) ARROW_TAIL_LENGTH-i)/5.0));
						// Same trail as fire, but the added term is 250-based: 225 for i=1 and 25
						// for i=9.
						DrawUtils.drawLine(gl, _tail[i] , _tail[i-1], COLORS[i] + (250*(ARROW_TAIL_LENGTH-i)/ARROW_TAIL_LENGTH));
					}
					break;				
				case ARROW_TYPE_PITCH:
					break;
				case ARROW_TYPE_BALL:
					gl.glPushMatrix();
					gl.glTranslatef(_x, _y, 0);
					gl.glRotatef(_angle, 0, 0, 1);
					// The frame is _type + 8 + pic, so without the offset a ball uses frame 14 and
					// a bomb uses frame 15. The alpha fades only once _time drops after stopping.
					if (iPadBuild)
					    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, _type + 8 + pic, new CGRect(-10, -5, 10, 10), (float)_time/ARROW_LIFE);
					else
					    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, _type + 8 + pic, new CGRect(-5, -2, 5, 5), (float)_time/ARROW_LIFE);
					gl.glPopMatrix();
					break;
				case ARROW_TYPE_BOMB:
					gl.glPushMatrix();
					gl.glTranslatef(_x, _y, 0);
					gl.glRotatef(_angle, 0, 0, 1);
					if (iPadBuild)
					    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, _type + 8 + pic, new CGRect(-10, -5, 10, 10), (float)_time/ARROW_LIFE);
					else
					    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, _type + 8 + pic, new CGRect(-5, -2, 5, 5), (float)_time/ARROW_LIFE);
					gl.glPopMatrix();
					break;
				default:
				    // Frame pic+9; the rect starts at -ARROW_LENGTH, so after rotation the image
				    // trails back from the head along _angle.
				    gl.glPushMatrix();
                    gl.glTranslatef(_x, _y, 0);
                    gl.glRotatef(_angle, 0, 0, 1);
                    if (iPhone4Build) 
                        TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, pic+9, new CGRect(-ARROW_LENGTH, -ARROW_HEIGHT/2f * 1.5f, ARROW_LENGTH * 1.2f, ARROW_HEIGHT * 1.5f), (float)_time/ARROW_LIFE);
                    else 
                        TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, pic+9, new CGRect(-ARROW_LENGTH, -ARROW_HEIGHT/2, ARROW_LENGTH, ARROW_HEIGHT), (float)_time/ARROW_LIFE);
                    gl.glPopMatrix();
					break;
			}
			// Resets the blend function to (ONE, ONE_MINUS_SRC_ALPHA) for whatever draws next.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
	}	
	
	/**
	 * Evaluates x = x0 + v t cos a and y = y0 - v t sin a + 9.8 t²/2 at 100 points and joins them
	 * with lines. It overwrites _t, _prevX and _prevY, which afterwards hold the curve's end
	 * rather than flight state.
	 */
	public void drawSight(GL10 gl) 
	{	
		_t = 0; 
		_prevX = _x0; 
		_prevY = _y0;
		// With the 0.12 step, the curve covers t from 0.12 to 12; a ball covers t up to 10.
		for (int i = 0; i < 100; i++)
		{
			if (_type != ARROW_TYPE_BALL)
				_t += 0.12f;
			else
				_t += ARROW_TIME_STEP;
			
			int level = 0;
            if (iPadBuild)
                level = (GameField.level() - 1) % 11;
            else
                level = (GameField.level() - 1) % 11;
			
			if ((level == 7) || (level == 3) || (level == 6) || (level == 9))
				DrawUtils.drawLine(gl, new CGPoint(_prevX, _prevY), new CGPoint((float)(_x0 + _speed*_t*Math.cos(Math.toRadians(_alpha))), (float)(_y0 - _speed*_t*Math.sin(Math.toRadians(_alpha))  +  9.8*_t*_t/2)), -160);
			else
				DrawUtils.drawLine(gl, new CGPoint(_prevX, _prevY), new CGPoint((float)(_x0 + _speed*_t*Math.cos(Math.toRadians(_alpha))), (float)(_y0 - _speed*_t*Math.sin(Math.toRadians(_alpha))  +  9.8*_t*_t/2)), 0x60);

			_prevX = (float) (_x0 + _speed*_t*Math.cos(Math.toRadians(_alpha)));
			_prevY = (float) (_y0 - _speed*_t*Math.sin(Math.toRadians(_alpha))  +  9.8*_t*_t/2);
		}
	}
	
	@Override
	public void step(int currentStep) 
	{
		// While flying, the position is recomputed from _t. Once stopped, _time drops 1 per step,
		// or 101 on cheat difficulty. Starting from 199 after stop, that gives about 200 steps, or
		// 2, before isAlive fails.
		if(_time < ARROW_LIFE)
		{
		   if (_arrowDifficulty == Consts.DIFFICULTY.DIFF_CHEAT.value)
	           _time -= 101;
		   else 
		       _time--;
		} else {
				// Saved before moving so that stop can rewind relative to the last step's length.
				_oldX = _prevX;
				_oldY = _prevY;				
				// Position uses the current _t, and _t is advanced only afterwards, so the first
				// step places the arrow at t = 0.
				setPosition(new CGPoint((float)(_x0 + _speed*_t*Math.cos(Math.toRadians(_alpha))), (float)(_y0 - _speed*_t*Math.sin(Math.toRadians(_alpha))  +  9.8*_t*_t/2)));
				_angle = DrawUtils.calcAngle(_x - _prevX, _y - _prevY);					
				if (_type != ARROW_TYPE_BALL)
					_t += 0.12f;
				else
					_t += ARROW_TIME_STEP;
					
				_prevX = _x;
				_prevY = _y;
			}
		   if (_firstInit)
					{
						for(int i = 9; i > 0; i--) 		
							{
								_tail[i] = position();
							}
						_tail[0] = position();	
						_firstInit = false;	
				} else
						if (!isStopped()) {	
							for(int i = 9; i > 0; i--) 		_tail[i] = _tail[i-1];
							_tail[0] = position();
						} else {
							for(int i = 9; i > 0; i--) 		_tail[i] = _tail[i-1];
							_tail[0] = _tail[1];
						}		
	}

	/**
	 * alpha is in degrees; y is subtracted, so a positive alpha launches upward on screen.
	 */
	public void setParams(float x0, float y0, float speed, float alpha) 
	{
		_x0 = x0;
		_y0 = y0;
		setPosition(new CGPoint(_x0, _y0));
		_prevX = (float) (_x0 - 10*Math.cos(Math.toRadians(alpha)));//приплёс между картинкой и началом траектории
		_prevY = (float) (_y0 + 10*Math.sin(Math.toRadians(alpha)));
		_angle = _alpha;
		_speed = speed;
		_alpha = alpha;
	}				

	//специальный случай
	public void stop(float extraAngle) 
	{
		// One decrement drops _time below ARROW_LIFE, which is all isStopped checks, so later
		// steps no longer advance _t. extraAngle tilts the stuck sprite.
		_time--;
		_angle -= extraAngle;
	}
	
	public void stop(float extraAngle, CGPoint point1, CGPoint point2) 
	{		
		// Distance from the head to the segment point1-point2; beyond 6 units, the arrow is pulled
		// back along its path toward the line.
		float dist = DrawUtils.pointToLine(new CGPoint(_x, _y), point1, point2);
		
		float arrow_step = (float) Math.sqrt((_x - _oldX)*(_x - _oldX) + (_y - _oldY)*(_y - _oldY));
		// Rewind amount in t. For example, a last step 6 units long gives 1.2/12 + 0.1 = 0.2.
		float time_step = 1.2f/(2*arrow_step)+ARROW_TIME_STEP;
		
		if (dist > 6) {
			setPosition(new CGPoint((float) (_x0 + _speed*(_t - time_step)*Math.cos(Math.toRadians(_alpha))), (float)(_y0 - _speed*(_t - time_step)*Math.sin(Math.toRadians(_alpha))  +  9.8*(_t - time_step)*(_t - time_step)/2)));
			_angle = DrawUtils.calcAngle(_x - _oldX, _y - _oldY);
		} 
		
		stop(extraAngle);
	}
	
	public boolean isStopped()
	{
		return _time < ARROW_LIFE ;
	}
	
	public boolean isAlive() 
	{
		// Allows a 20-unit margin left, right and below. There is no upper bound, so an arrow
		// above the screen stays alive.
		return (_time >= 0) && (_x <= SCR_W+20) && (_x >= -20) && (_y < SCR_H + 20) ;
	}	

	public CGPoint tailPosition()
	{
		// The point 60 units behind the head along _angle for auto fire, and 30 units behind for
		// every other type.
		if (_type == ARROW_TYPE_AUTO_FIRE) 
		    return new CGPoint((float)(_x-60*Math.cos(Math.toRadians(_angle))), (float)(_y-60*Math.sin(Math.toRadians(_angle))));	
		return new CGPoint((float)(_x-30*Math.cos(Math.toRadians(_angle))), (float)(_y-30*Math.sin(Math.toRadians(_angle))));	
	}

	public int damage() 
	{
	    // On cheat difficulty a heal wave reports -150 instead of its stored damage.
	    if ((_arrowDifficulty == Consts.DIFFICULTY.DIFF_CHEAT.value) && (_type == ARROW_TYPE_HEAL_WAVE))
	        return -150;
		return _damage;
	}
	
	public void setDamage(int dam)
	{
		_damage = dam;
	}

	/**
	 * Only six types overwrite _damage; the others keep the current value (50 from the
	 * constructor, or a prior setDamage). A setDamage call made after setType wins.
	 */
	public void setType(int type) 
	{
		_type = type;
		switch(_type)
		{
			case ARROW_TYPE_BALL:
				_damage = 350;
				break;
			case ARROW_TYPE_FIRE:
				_damage = 250;
				break;
			case ARROW_TYPE_FIRE_WAVE:
				_damage = 100;
				break;
			case ARROW_TYPE_BOMB:
				_damage = 450;
				break;
			case ARROW_TYPE_AUTO_FIRE:
			    _damage = 150;
			    break;
			case ARROW_TYPE_HEAL_WAVE:
                _damage = -50;
                break;
		}
	}
	
	public int type() 
	{
		return _type;
	}

	public boolean isFriend() 
	{
		return _isFriend;
	}

	public void setFriend(boolean isFriend) 
	{
		_isFriend = isFriend;
	}
	
	public float time()
	{
		return _t;
	}
	
	public void setLevel(int level) 
	{
		_level = level;
	}
	
	public int level() 
	{
		return _level;
	}
	
	public void incNumOfDeath()
	{
		_numOfDeath++;
	}
	
	public int numOfDeath()
	{
		return _numOfDeath;
	}

	/**
	 * Indices must match saveToRMS. Tail, _firstInit, _numOfDeath and _arrowDifficulty are not
	 * stored and keep their current values.
	 */
	@Override
	public void readFromRMS(GL10 gl) 
	{
		super.readFromRMS(gl);
		
		float[] saveArr = (float[]) RMSDepot.instance().loadArray(_saveID);
		
		_speed = saveArr[0];
		_alpha = saveArr[1];
		_x0 = saveArr[2];
		_y0 = saveArr[3];
		_prevX = saveArr[4];
		_prevY = saveArr[5];
		
		_t = saveArr[6];
		_time = (int) saveArr[7];
		_angle = saveArr[8];
		
		_damage = (int) saveArr[9];
		_type = (int) saveArr[10];
		_isFriend = saveArr[11] == 0 ? false : true;
		
		_oldX = saveArr[12];
		_oldY = saveArr[13];
		
		_level = (int) saveArr[14];
	}

	@Override
	public void saveToRMS(GL10 gl) 
	{	
		super.saveToRMS(gl);
		
		// Slots 0 to 14 are used; the rest stay 0.
		float[] saveArr = new float[25];
		
		saveArr[0] = _speed;
		saveArr[1] = _alpha;
		saveArr[2] = _x0;
		saveArr[3] = _y0;
		saveArr[4] = _prevX;
		saveArr[5] = _prevY;
		
		saveArr[6] = _t;
		saveArr[7] = _time;
		saveArr[8] = _angle;
		
		saveArr[9] = _damage;
		saveArr[10] = _type;
		// Stored as 1 or 0, which readFromRMS maps back by comparing with 0.
		saveArr[11] = _isFriend == true ? 1 : 0;
		
		saveArr[12] = _oldX;
		saveArr[13] = _oldY;
		
		saveArr[14] = _level;
		
		RMSDepot.instance().saveArray(saveArr, _saveID);
	}	
}
