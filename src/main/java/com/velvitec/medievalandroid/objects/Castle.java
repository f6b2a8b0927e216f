/*
 * Turns the player's touches into aimed friendly Arrow objects, and runs the castle's four
 * palings, its pitch weapon and an optional auto-firing tower. handleTouchBegin, handleTouchMoved
 * and handleTouchEnd share _touchHash, _wasPressed and the aim point _catapultX/_catapultY, and
 * keep _arrowToDrawFire updated for the sight preview. On release they either create _arrow
 * directly or set _needToGenerateArrows, which step() then spends one arrow per frame. step() also
 * counts down the pitch recharge, spawns tower arrows and tracks the damage stage. arrow() hands
 * pending arrows to the caller one per call, and saveToRMS/readFromRMS store the same state as two
 * float arrays keyed by _saveID.
 */
package com.velvitec.medievalandroid.objects;

import com.velvitec.medievalandroid.consts.Consts;
import com.velvitec.medievalandroid.graphics.CGPoint;
import com.velvitec.medievalandroid.graphics.CGRect;
import com.velvitec.medievalandroid.graphics.CGSize;
import com.velvitec.medievalandroid.graphics.DrawUtils;
import com.velvitec.medievalandroid.graphics.RMSDepot;
import com.velvitec.medievalandroid.graphics.SoundDepot;
import com.velvitec.medievalandroid.graphics.TextureDepot;

import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;

public class Castle extends Warrior {
	/**
	 * Assigned to _life in the constructor; draw() and step() compare _life against _maxLife to
	 * get the castle's health fraction.
	 */
	static final public int CASTLE_LIFE = 15000;
	/**
	 * Toggled by the paling button and copied into every paling's opened flag; while true,
	 * palingDistance reports no obstacle.
	 */
	boolean _palingOpen;
	/**
	 * Number of active palings among the four slots. step, draw and drawPalingLife only visit
	 * indices below this value.
	 */
	int _palingCount;
	/**
	 * Built in setPosition, so setPosition has to run before touches or keyDown hit-test against
	 * them.
	 */
	CGRect _buttonPaling, _buttonPitch;
	/**
	 * Set by handleTouchBegin and read by handleTouchEnd, so a button only reacts when the press
	 * both started and ended on it.
	 */
	boolean _palingButtonPressed;
	boolean _pitchButtonPressed;
	/**
	 * True while an aiming drag is in progress; it gates sight drawing and the catapult's drawn
	 * frame.
	 */
	boolean _wasPressed;
	
	/**
	 * Aim point in screen coordinates: the finger position in the bow modes, a point along the
	 * launch direction in the auto modes.
	 */
	float _catapultX, _catapultY;
	int _weaponType;
	/**
	 * Identifies the touch that owns the current drag; 0 means no touch owns it.
	 */
	int _touchHash;
	int _needToGenerateTowerArrows;
	/**
	 * Arrows still to be emitted by step(); setting it to 5 produces a five-arrow fan.
	 */
	int _needToGenerateArrows;
	Arrow _arrow;
    Arrow _arrowPitch;
    Arrow _arrowTower;
    /**
     * The launch point is (_x + _catapultCenterX, _y - _catapultCenterY); Y is subtracted because
     * the offset points upward on screen.
     */
    float _catapultCenterX;
    float _catapultCenterY;
    float _catapultCenterTowerX;
    float _catapultCenterTowerY;
    /**
     * Grab radius around the launch point. A bow-mode drag can only start inside it, or inside
     * twice its size in BOW_SIGHT.
     */
    float _catapultCenterR;
    /**
     * Frames left before the pitch can fire again; step() decrements it and draw() turns it into a
     * recharge overlay.
     */
    int _pitchRechargeCount;
    int _pitchCount;
    /**
     * Road height below the pitch, used as the lower end of the pour sprite's height.
     */
    float _pitchH;
    int _gameBgnd;
    /**
     * Together with the cy<=60 test, this excludes a strip at the top of the screen ending at x =
     * _sliderPosition+268 from auto aiming.
     */
    int _sliderPosition;
    int _castleIndex;
    /**
     * In the auto modes, touches at or below this Y are ignored.
     */
    int _toolBarHeight;
    int _autoFireTowerLevel;
    /**
     * Frame counter for the pitch animation. Firing sets it to -1, step() increments it, values
     * 0..21 are drawn, and 100000 means idle.
     */
    int _pitchAnimation;
    /**
     * Holds a SHOUTING_TYPE_TAG value loaded from the "shootType" setting.
     */
    int _shootingType;
    /**
     * Never handed out by arrow(); it only carries launch parameters so drawSight can preview the
     * trajectory.
     */
    Arrow _arrowToDrawFire;
    /**
     * Set by step() once health drops below a quarter. Nothing shown clears it except readFromRMS,
     * and while set it blocks firing the pitch.
     */
    boolean _pitchDead;
    
	/**
	 * The AUTO modes compute a ballistic shot through the touched point; the BOW modes aim by
	 * dragging back from the launch point.
	 */
	public enum SHOUTING_TYPE_TAG {
	    SHOUTING_TYPE_AUTO(0),
	    SHOUTING_TYPE_BOW_SIGHT(1),
	    SHOUTING_TYPE_BOW(2),
	    SHOUTING_TYPE_AUTO_SIGHT(3);

	    public final int value;

	    private SHOUTING_TYPE_TAG(int value) {
	        this.value = value;
	    }

	    public int value() {
	        return value;
	    }
	    
	    /**
	     * Linear search over the constants; returns null when no constant has the given value.
	     */
	    public static SHOUTING_TYPE_TAG get( int value ) {
	    	SHOUTING_TYPE_TAG[] vv = values();
	        for ( int i = 0; i < vv.length; i++ ) {
	            if ( vv[i].value() == value )
	            {
	                return( vv[i] );
	            }
	        }
	        return( null );
	    }
	}
	
    /**
     * Recharge lengths in frames, indexed by _pitchCount-1, so _pitchCount must stay within 1..4
     * where these are indexed. The fast table is used on the cheat difficulty.
     */
    int pitchRechargeFast[] = {800, 600, 300, 300};
    int pitchRecharge[] = {3000, 1800, 1200, 1200};

    /**
     * Always four slots, created in the constructor. Index 0 is placed nearest the castle and
     * index 3 farthest.
     */
    Paling[] _palings;
	
	public void setFriend(boolean friend) {
		_isFriend = friend;
	}

	public void setCurrentBG(int i) {
		_gameBgnd = i;
	}
	
	/**
	 * Only slots from the previous count up to the new one receive fresh life, so lowering the
	 * count leaves existing values untouched, and lifes must not exceed 4. Each new paling gets
	 * 100*kl. At level 1 kl = ln 2.5 + (0.1-5)/25 + 0.4 ≈ 0.916 - 0.196 + 0.4 ≈ 1.12, so life ≈
	 * 112, or 560 on cheat.
	 */
	public void setPalingCount(int lifes) {
		int delta = _palingCount;
        float kl = (float) (Math.log((float)GameField.level()+1.5d)+(GameField.level()*0.1d-5)/25d-0.3d+0.7d);
        if (_difficulty == Consts.DIFFICULTY.DIFF_CHEAT.value) kl*=5;
        
		for (int i=delta; i<lifes; i++) {
			_palings[i].life = (float) (i<lifes ? 1000 : 0) * kl / 10;
			_palings[i].maxLife = (float) (i<lifes ? 1000 : 0) * kl / 10;
		}
		_palingCount = lifes;
	}

	/**
	 * Restarts the recharge at the full length for the new level, so upgrading begins a fresh
	 * wait. For example, count 2 on normal gives 1800 frames. A count of 0 falls back to the first
	 * table entry.
	 */
	public void setPitchCount(int counts) {
		_pitchCount = counts;
		if (_pitchCount>0) {
	    	if (_difficulty == Consts.DIFFICULTY.DIFF_CHEAT.value) _pitchRechargeCount = pitchRechargeFast[_pitchCount-1]; else _pitchRechargeCount = pitchRecharge[_pitchCount-1];
		} else {
	    	if (_difficulty == Consts.DIFFICULTY.DIFF_CHEAT.value) _pitchRechargeCount = pitchRechargeFast[0]; else _pitchRechargeCount = pitchRecharge[0];
		}
	}

	public void setAutoFireTowerLevel(int tower) {
		_autoFireTowerLevel = tower;
	}

	/**
	 * In the bow modes only the touch that began the drag moves the aim, and the preview speed
	 * equals the drag distance. In the auto modes any touch outside the excluded areas takes over
	 * and re-solves the shot.
	 */
	public void handleTouchMoved(final float cx, final float cy, int touchHash) {
		if (_shootingType != SHOUTING_TYPE_TAG.SHOUTING_TYPE_AUTO.value && _shootingType != SHOUTING_TYPE_TAG.SHOUTING_TYPE_AUTO_SIGHT.value) {
			if (_touchHash!=touchHash || !_wasPressed) return;
			
			_catapultX = cx;
			_catapultY = cy;

			// The vector runs from the finger back toward the launch point, so the shot leaves
			// opposite to the drag, like a slingshot.
			float vx = _x+_catapultCenterX-_catapultX;
			float vy = _catapultY-(_y-_catapultCenterY);
			_arrowToDrawFire.setParams(_x+_catapultCenterX, _y-_catapultCenterY, calculateRadius(_catapultX, _catapultY), DrawUtils.getInstance().calcAngle(vx,vy));

		
		} else {

			if (cy >= _toolBarHeight) return;
			if (cy<=60 && cx<=_sliderPosition+268) return;
			_touchHash = touchHash;
			_wasPressed = true;
			
			float x0 = _x + _catapultCenterX;
			float y0 = _y - _catapultCenterY;
			float angle = DrawUtils.getInstance().calcAngle( x0 - cx, y0 - cy );
			// The angle is folded so that values above 270 become negative and values between 90
			// and 270 are mirrored, keeping the elevation on one side.
			if (angle>270) angle = angle - 360;
			else if (angle>90 && angle<270) angle = 180 - angle;
			// Adds a degree for every 40 units of distance to the target, so distant targets get a
			// higher arc; a target 200 units away adds 5 degrees.
			angle = (float) (angle + DrawUtils.pointToPoint(CGPoint.CGPointMake(x0, y0), CGPoint.CGPointMake(cx, cy))/40.0);
			float a = angle;
			if (_archerArrow==null) _archerArrow = new Arrow();
			_archerArrow.setType(1);
			// launch speed needed for a ballistic shot through the touched point
			float alpha, z, v0;
			alpha = DEGREES_TO_RADIANS(x0 - cx < 0 ? 180 - a : a);
			// Projectile formula with g = 9.8: v0² = g·dx² / (2·cos²α·(dy + dx·tanα)). For α =
			// 45°, dx = 200 and dy = 0, z = 200 and v0 = sqrt(9.8·40000/200) ≈ 44.3. The abs keeps
			// the square-root argument non-negative.
			z = (float) (2*(y0 - cy + (cx - x0)*Math.tan(alpha))*Math.cos(alpha)*Math.cos(alpha));
			v0 = (float) (Math.sqrt(Math.abs(9.8 * (cx - x0) * (cx - x0) / z)));
			_arrowToDrawFire.setParams(x0, y0, v0, x0 - cx > 0 ? 180 - a : a);
			// Places the sight end v0 units from the launch point, so the line's length shows the
			// launch speed.
			_catapultX = (float) (x0 + v0*Math.cos(alpha));
			_catapultY = (float) (y0 + v0*Math.sin(alpha));
		}
	}

	/**
	 * Checked in priority order: paling button, then pitch button, then shooting. Buttons only
	 * react when no aiming drag is active and the press began on the same button.
	 */
	public void handleTouchEnd(final float cx, final float cy, int touchHash) {
        if (CGRect.CGRectContainsPoint(_buttonPaling, new CGPoint(cx, cy)) && _palingCount>0 && !_wasPressed && _palingButtonPressed) {
        	_palingOpen = !_palingOpen;

    		for (int i=0; i<4; i++) {
        		_palings[i].opened = _palingOpen;
        	}
    		_palingButtonPressed = NO;
    		_pitchButtonPressed = NO;

        	
        	return;
        } else
		if (CGRect.CGRectContainsPoint(_buttonPitch, new CGPoint(cx, cy)) && _pitchCount>0 && !_wasPressed) {
			// Fires only when the recharge has finished and the pitch is not disabled. A new pitch
			// arrow is created only if none is waiting, but the recharge restarts either way.
			if (_pitchButtonPressed && _pitchRechargeCount <= 0 && !_pitchDead) {
				if (_arrowPitch == null) {
					_arrowPitch = new Arrow();
					_arrowPitch.setDifficulty(_difficulty);
					_arrowPitch.setType(15);
		        	// The pitch always launches with a fixed speed of 180 and a fixed direction
		        	// taken from the vector (-60, -180), independent of where the finger is.
		        	float vx = -60;
					float vy = -180;
					_arrowPitch.setFriend(true);
					_arrowPitch.setParams(_x+_catapultCenterX, _y-_catapultCenterY, 180, DrawUtils.getInstance().calcAngle(vx,vy));

					// Cancels any queued volley, and -1 makes the next step() start the animation
					// at frame 0.
					_needToGenerateArrows = 0;
					_pitchAnimation = -1;
				}
		    	if (_difficulty == Consts.DIFFICULTY.DIFF_CHEAT.value) _pitchRechargeCount = pitchRechargeFast[_pitchCount-1]; else _pitchRechargeCount = pitchRecharge[_pitchCount-1];
	    		_palingButtonPressed = NO;
	    		_pitchButtonPressed = NO;
			}
		} else {
			if (_shootingType != SHOUTING_TYPE_TAG.SHOUTING_TYPE_AUTO.value && _shootingType != SHOUTING_TYPE_TAG.SHOUTING_TYPE_AUTO_SIGHT.value) {
				// Another finger was lifted; the drag stays with its owner and only the button
				// flags are cleared.
				if (_touchHash!=touchHash) {
		    		_palingButtonPressed = NO;
		    		_pitchButtonPressed = NO;
					
					return;
				}
				_touchHash=0;
				if (_wasPressed) {
					_wasPressed = false;

					// If an earlier arrow has not yet been collected by arrow(), this release
					// fires nothing.
					if (_arrow==null) {
				        float vx = _x+_catapultCenterX-cx;
						float vy = cy-(_y-_catapultCenterY);
						// Weapon types 4 and 5 do not fire here; they queue five arrows that
						// step() releases along the current aim.
						if (_weaponType!=5 && _weaponType!=4) {
							_arrow = new Arrow();
							_arrow.setDifficulty(_difficulty);
							_arrow.setFriend(true);
							_arrow.setParams(_x+_catapultCenterX, _y-_catapultCenterY, calculateRadius(cx, cy), DrawUtils.getInstance().calcAngle(vx,vy));
							_needToGenerateArrows = 0;
						} else {
							_needToGenerateArrows = 5;
						}
					}
				}
			} else {
				float x0, y0;
				float angle;
				
				// The auto modes skip the touch-ownership check, so any release outside the
				// excluded areas can fire.
				_wasPressed = false;
	        	
		        if (_arrow==null && cy < _toolBarHeight && (cy>60 || cx>_sliderPosition+268)) {
					x0 = _x + _catapultCenterX;
					y0 = _y - _catapultCenterY;
					angle = DrawUtils.getInstance().calcAngle( x0 - cx, y0 - cy );
					if (angle>270) angle = angle - 360;
					else if (angle>90 && angle<270) angle = 180 - angle;
					angle = (float) (angle + DrawUtils.pointToPoint(CGPoint.CGPointMake(x0, y0), CGPoint.CGPointMake(cx, cy))/40.0);
					float alpha, z, a, v0;
					a = angle;
					alpha = DEGREES_TO_RADIANS(x0 - cx < 0 ? 180 - a : a);
					z = (float) (2*(y0 - cy + (cx - x0)*Math.tan(alpha))*Math.cos(alpha)*Math.cos(alpha));
					v0 = (float) (Math.sqrt(Math.abs(9.8 * (cx - x0) * (cx - x0) / z)));
					_catapultX = (float) (x0 + v0*Math.cos(alpha));
					_catapultY = (float) (y0 + v0*Math.sin(alpha));

					if (_weaponType!=5 && _weaponType!=4) {
						_arrow = new Arrow();
						_arrow.setDifficulty(_difficulty);
						_arrow.setFriend(true);
						_arrowToDrawFire.setParams(x0, y0, v0, x0 - cx > 0 ? 180 - a : a);
						_arrow.setParams(x0, y0, v0, x0 - cx > 0 ? 180 - a : a);
						_needToGenerateArrows = 0;
						// Pulls the resting sight to a tenth of its length after the shot. For
						// example, an aim point 300 units out ends up 30 units from the launch
						// point.
						_catapultX = (_catapultX - x0)/10 + x0;
						_catapultY = (_catapultY - y0)/10 + y0;
					} else {
						_needToGenerateArrows = 5;
					}
		        }
			}
    		_palingButtonPressed = NO;
    		_pitchButtonPressed = NO;
		}
	}

	/**
	 * Button flags are cleared first, so a press that starts elsewhere cancels a half-made button
	 * press.
	 */
	public void handleTouchBegin(final float cx, final float cy, int touchHash) {
		_palingButtonPressed = NO;
		_pitchButtonPressed = NO;
        if (CGRect.CGRectContainsPoint(_buttonPaling, new CGPoint(cx, cy)) && _palingCount>0) {
        	_palingButtonPressed = YES;
        } else
        if (CGRect.CGRectContainsPoint(_buttonPitch, new CGPoint(cx, cy)) && _pitchCount>0) {
        	_pitchButtonPressed = YES;
        } else {
        	if (_shootingType != SHOUTING_TYPE_TAG.SHOUTING_TYPE_AUTO.value && _shootingType != SHOUTING_TYPE_TAG.SHOUTING_TYPE_AUTO_SIGHT.value) {
        		float rr = calculateRadius(cx, cy);
        		// The bow drag starts only within the grab radius and only if no other touch owns
        		// it. With the phone radius 50, a touch 80 units away is rejected in BOW but
        		// accepted in BOW_SIGHT, where the limit is 100.
        		if (rr>(_shootingType==SHOUTING_TYPE_TAG.SHOUTING_TYPE_BOW_SIGHT.value ? 2*_catapultCenterR : _catapultCenterR) || (!(touchHash==_touchHash || _touchHash==0))) return;
        		_touchHash = touchHash;
        		_wasPressed = true;
        		_catapultX = cx;
        		_catapultY = cy;
        		float vx = _x+_catapultCenterX-_catapultX;
        		float vy = _catapultY-(_y-_catapultCenterY);
				_arrowToDrawFire.setParams(_x+_catapultCenterX, _y-_catapultCenterY, calculateRadius(_catapultX, _catapultY), DrawUtils.getInstance().calcAngle(vx,vy));
        	} else {
    			if (cy >= _toolBarHeight) return;
    			if (cy<=60 && cx<=_sliderPosition+268) return;
    			_touchHash = touchHash;
    			_wasPressed = true;
    			float x0 = _x + _catapultCenterX;
    			float y0 = _y - _catapultCenterY;
    			float angle = DrawUtils.getInstance().calcAngle( x0 - cx, y0 - cy );
    			if (angle>270) angle = angle - 360;
    			else if (angle>90 && angle<270) angle = 180 - angle;
    			angle = (float) (angle + DrawUtils.pointToPoint(CGPoint.CGPointMake(x0, y0), CGPoint.CGPointMake(cx, cy))/40.0);
    			float a = angle;
    			if (_archerArrow==null) _archerArrow = new Arrow();
    			_archerArrow.setType(1);
    			float alpha, z, v0;
    			alpha = DEGREES_TO_RADIANS(x0 - cx < 0 ? 180 - a : a);
    			z = (float) (2*(y0 - cy + (cx - x0)*Math.tan(alpha))*Math.cos(alpha)*Math.cos(alpha));
    			v0 = (float) (Math.sqrt(Math.abs(9.8 * (cx - x0) * (cx - x0) / z)));
    			_arrowToDrawFire.setParams(x0, y0, v0, x0 - cx > 0 ? 180 - a : a);
    			_catapultX = (float) (x0 + v0*Math.cos(alpha));
    			_catapultY = (float) (y0 + v0*Math.sin(alpha));
        	}
        }
	}
	
	public boolean keyDown(int keyCode) {
		// 'A' presses the paling button, 'S' the pitch button
        switch (keyCode){
        case 'A':
        case 'a':
        	// Simulates a press and release five units inside the button, using the current
        	// _touchHash. Because handleTouchEnd requires no active drag, the keys do nothing
        	// while aiming.
        	handleTouchBegin(_buttonPaling.x+5, _buttonPaling.y+5, _touchHash);
        	handleTouchEnd(_buttonPaling.x+5, _buttonPaling.y+5, _touchHash);
        	break;
        case 'S':
        case 's':
        	handleTouchBegin(_buttonPitch.x+5, _buttonPitch.y+5, _touchHash);
        	handleTouchEnd(_buttonPitch.x+5, _buttonPitch.y+5, _touchHash);
        	break;
        default:
        	return NO;
        }
        return YES;
	}

	public void setSliderPosition(int position) {
		_sliderPosition = position;
	}

	public void setWeaponType(int wt) {
	    _weaponType = wt;
	}

	/**
	 * Drops ownership of any drag in progress, so the next handleTouchBegin can start a new one
	 * with any touch.
	 */
	public void resetTouch() {
		_touchHash = 0;
		_wasPressed = NO;
	}

	public void drawSight(GL10 gl) {
		if (_wasPressed) {
			int color = 0x3a;
			int _currentGameBG=iPadBuild ? ((GameField.level()-1) % 11) : ((GameField.level()-1) % 11);
			// The background index comes from (level-1)%11; backgrounds 7, 3, 6 and 9 get a
			// different line colour.
			if (_currentGameBG==7 || _currentGameBG==3 || _currentGameBG==6 || _currentGameBG==9) color = 0xDDDDDD3A;
			// BOW_SIGHT draws both the trajectory preview and the line, AUTO draws the line only,
			// AUTO_SIGHT draws the preview only, and BOW falls through to the default line.
			switch (SHOUTING_TYPE_TAG.get(_shootingType)) {
			case SHOUTING_TYPE_BOW_SIGHT:
				_arrowToDrawFire.drawSight(gl);
				DrawUtils.drawLine(gl, new CGPoint(_x+_catapultCenterX, _y-_catapultCenterY), new CGPoint(_catapultX,_catapultY) ,color);
				break;
			case SHOUTING_TYPE_AUTO:
				DrawUtils.drawLine(gl,new CGPoint(_x+_catapultCenterX, _y-_catapultCenterY), new CGPoint(_catapultX,_catapultY) ,color);
				break;
			case SHOUTING_TYPE_AUTO_SIGHT:
				_arrowToDrawFire.drawSight(gl);
				break;
			default:
				DrawUtils.drawLine(gl,new CGPoint(_x+_catapultCenterX, _y-_catapultCenterY), new CGPoint(_catapultX,_catapultY) ,color);
				break;
			}
		}
	}

	public void drawPalingLife(GL10 gl) {
		if (_isFriend) {
			for (int i=0; i<_palingCount; i++) {
				_palings[i].drawLife(gl);
			}
		} else return;
	}

	public Paling[] palings() {
		return _palings;
	}
	
	@Override
	public Arrow arrow() {
        Arrow arrow;
        if (_arrow!=null) {
        	arrow = _arrow;
        	_arrow = null;
        	arrow.setType(_weaponType);
        } else if (_arrowTower!=null) {
        	arrow = _arrowTower;
        	_arrowTower = null;
        } else if (_arrowPitch!=null) {
        	arrow = _arrowPitch;
        	_arrowPitch = null;
        } else arrow = null;
        return arrow;
	}
	
	/**
	 * Euclidean distance from the launch point. In the bow modes it also serves as the shot speed,
	 * so a longer drag gives a faster arrow.
	 */
	public float calculateRadius(float x, float y) {
        return (float) Math.sqrt((x-(_x+_catapultCenterX))*(x-(_x+_catapultCenterX))+(y-_y+_catapultCenterY)*(y-_y+_catapultCenterY));
	}

	/**
	 * Returns the X of the first standing paling less than 50 units ahead of the unit, or 100000
	 * when there is none or the gate is open. Enemies moving forward and friends moving back scan
	 * from the far end and must be left of the paling. For example, a paling at 400 blocks an
	 * enemy at 370.
	 */
	public float palingDistance(boolean isFriend, boolean forward, CGPoint position) {
		if (_palingOpen) return 100000;
		if (!isFriend && forward || isFriend && !forward) {
			for (int i=3; i>=0; i--) {
				if (_palings[i].life>0 && position.x < _palings[i].posX() && Math.abs(position.x-_palings[i].posX())<50) return _palings[i].posX();
			}
		} else {
			for (int i=0; i<4; i++) {
				if (_palings[i].life>0 && position.x > _palings[i].posX() && Math.abs(position.x-_palings[i].posX())<50) return _palings[i].posX();
			}
		}
		return 100000;
	}
	
	/**
	 * Uses the same selection rule as palingDistance and damages only the first matching paling.
	 */
	public void decPalingLife(float l, boolean isFriend, boolean forward, CGPoint position) {
		if (!isFriend && forward || isFriend && !forward) {
			for (int i=3; i>=0; i--) {
				if (_palings[i].life>0 && position.x < _palings[i].posX() && Math.abs(position.x-_palings[i].posX())<50) {
					if (_palings[i].life>0) _palings[i].decLife(l, isFriend, 0);
					break;
				}
			}
		} else {
			for (int i=0; i<4; i++) {
				if (_palings[i].life>0 && position.x > _palings[i].posX() && Math.abs(position.x-_palings[i].posX())<50) {
					if (_palings[i].life>0) _palings[i].decLife(l, isFriend, 0);
					break;
				}
			}
		}
	}

	/**
	 * Every paling starts with zero life because _palingCount is 0; setPalingCount grants life
	 * later. Road lookups that fall outside the array are caught and default to height 0.
	 */
	public Castle() {
		_needToLoadPosition = NO;
		_wasPressed = NO;
        _life = CASTLE_LIFE;
        _needToGenerateArrows = 0;
        _palings = new Paling[4];
        _castleIndex = -1;
        _shootingType = RMSDepot.instance().loadInt("shootType", 0);
		_arrowToDrawFire = new Arrow();
		_arrowToDrawFire.setDifficulty(_difficulty);
		if (iPadBuild) {
	        _catapultCenterX = -75;
	        _catapultCenterY = 164;
	        _catapultCenterTowerX = -25;
	        _catapultCenterTowerY = 177;
	        _catapultCenterR = 120;
		} else {
	        _catapultCenterX = -40;
	        _catapultCenterY = 83;
	        _catapultCenterR = 50;
	        _catapultCenterTowerX = -12;
	        _catapultCenterTowerY = 88;
		}
		_pitchAnimation = 100000;
        _toolBarHeight = 260;
        if (iPadBuild) _toolBarHeight = 768-100;
        _palingCount = 0;
        _palingOpen = NO;
        
        // A road index is 27 - x/ROAD_STEP, truncated. For example, x = 5·ROAD_STEP maps to sample
        // 22.
        CGPoint[] road = GameField.road(YES); 
		try {
			_pitchH = road[(int) (29-((_x-162) /GameField.ROAD_STEP+1)-1)].y;
		} catch (Throwable e) {
	        _pitchH = 0;
		}
        float kl = (float) (Math.log((float)GameField.level()+1.5d)+(GameField.level()*0.1d-5)/25d-0.3d+0.7d);
        if (_difficulty == Consts.DIFFICULTY.DIFF_CHEAT.value) kl*=5;
		for (int i=0; i<4; i++) {
			_palings[i] = new Paling();
			_palings[i].opened = NO;
			_palings[i].life = (float) (i<_palingCount ? 1000 : 0) * kl / 10;
			_palings[i].maxLife = (float) (i<_palingCount ? 1000 : 0) * kl / 10;
			_palings[i].setPosition(new CGPoint(_x - (i*25+25), 0));
					int rdidx = (int) (29 - (_palings[i].posX()/GameField.ROAD_STEP+1) -1);
					float yy = 0;
					try {
						yy = road[rdidx].y;
					} catch (Exception e) {
					}
					_palings[i].setPosition(new CGPoint(_x - (i*25+25), yy));
			_palings[i].setSize(new CGSize(10,25));
		}
		
    	if (_difficulty == Consts.DIFFICULTY.DIFF_CHEAT.value) _pitchRechargeCount = pitchRechargeFast[0]; else _pitchRechargeCount = pitchRecharge[0];
    	_autoFireTowerLevel = 0;
    	_pitchDead = NO;
	}

	/**
	 * Moves the resting aim point 100 units right of the launch point and 2 below. It then
	 * re-places the palings on the road (50 apart with size 20×50 on iPad, 25 apart with 10×25
	 * otherwise) and rebuilds both buttons.
	 */
	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		_catapultX = _x + _catapultCenterX + 100;
		_catapultY = _y - _catapultCenterY + 2;
		
		if (iPadBuild) {
			CGPoint[] road = GameField.road(YES); 
	        _pitchH = road[(int) (29-((_x-162) /GameField.ROAD_STEP+1)-1)].y;
			for (int i=0; i<4; i++) {
				_palings[i].setPosition(new CGPoint(_x - (i*50+50), 0));
						int rdidx = (int) (29 - (_palings[i].posX()/GameField.ROAD_STEP+1) -1);
						_palings[i].setPosition(new CGPoint(_x - (i*50+50), road[rdidx].y));
				_palings[i].setSize(new CGSize(20,50));
			}
	        _buttonPaling = new CGRect(_x + size().width/2 - 4, _y - size().height/2 + 20, 56, 56);
	        _buttonPitch = new CGRect(_x + size().width/2 - 4, _y - size().height/2 - 40, 56, 56);
		} else {
			CGPoint[] road = GameField.road(YES); 
	        _pitchH = road[(int) (29-((_x-81) /GameField.ROAD_STEP+1)-1)].y;
			for (int i=0; i<4; i++) {
				_palings[i].setPosition(new CGPoint(_x - (i*25+25), 0));
						int rdidx = (int) (29 - (_palings[i].posX()/GameField.ROAD_STEP+1) -1);
						_palings[i].setPosition(new CGPoint(_x - (i*25+25), road[rdidx].y));
				_palings[i].setSize(new CGSize(10,25));
			}
	        _buttonPaling = new CGRect(_x - 35, _y - size().height - 76, 40, 40);
	        _buttonPitch = new CGRect(_x + 15, _y - size().height - 76, 40, 40);
		}
	}
	

	@Override
	public void step(int time) {
		_canShoot = YES;
		if (iPadBuild) _battleDistance = 350;
		else _battleDistance = 175;
    	if (time!=-1) {
			super.step(time);
	        _pitchAnimation++;
		}
        if (_pitchRechargeCount>0) {
        	_pitchRechargeCount--;
        }
        // The tower fires every 40 frames at level 1, every 30 at levels 2 and 3, and every 15 at
        // level 4. It only fires when no tower arrow is waiting, a nearest warrior exists and the
        // castle is friendly.
        if (_autoFireTowerLevel>0) {
        	int step = 40;
        	if (_autoFireTowerLevel>1 ) {
        		step = 30;
        	}
        	if (_autoFireTowerLevel==4 ) {
        		step = 15;
        	}
        	if (time%step==0 && _arrowTower==null && _nearestWarrior!=null && _isFriend) {
                _arrowTower = new Arrow();
                _arrowTower.setDifficulty(_difficulty);
                _arrowTower.setLevel(_autoFireTowerLevel);
                
                // aim ahead of the nearest warrior along its direction of movement
        		float cx = _nearestWarrior.posX()+(_nearestWarrior.isForward( ) ? 10*_nearestWarrior.speed() : -10*_nearestWarrior.speed());
    			float cy = _nearestWarrior.posY();
    			float x0 = _x + _catapultCenterTowerX;
    			float y0 = _y - _catapultCenterTowerY;
    			float angle = DrawUtils.getInstance().calcAngle( x0 - cx, y0 - cy );
    			if (angle>270) angle = angle - 360;
    			else if (angle>90 && angle<270) angle = 180 - angle;
    			// Divides by 300 rather than 40, so the tower adds a much smaller arc bonus for
    			// distance than the player's shots.
    			angle = (float) (angle + DrawUtils.pointToPoint(CGPoint.CGPointMake(x0, y0), CGPoint.CGPointMake(cx, cy))/300.0);
    			float a = angle;
    			
    			_arrowTower.setType(1);
    			float alpha, z, v0;
    			alpha = DEGREES_TO_RADIANS(x0 - cx < 0 ? 180 - a : a);
    			z = (float) (2*(y0 - cy + (cx - x0)*Math.tan(alpha))*Math.cos(alpha)*Math.cos(alpha));
    			v0 = (float) (Math.sqrt(Math.abs(9.8 * (cx - x0) * (cx - x0) / z)));
    			_arrowTower.setParams(x0, y0, v0, x0 - cx > 0 ? 180 - a : a);

    			_arrowTower.setType(16);
    			_arrowTower.setFriend(true);
        	}
        	
        }
        
		if (_arrow==null && _needToGenerateArrows>0) {
			_arrow = new Arrow();
			_arrow.setDifficulty(_difficulty);
			float vx = _x+_catapultCenterX-_catapultX;
			float vy = _catapultY-(_y-_catapultCenterY);
			_arrow.setFriend(true);
			// Spreads the volley by 2 degrees per arrow: counts 5, 4, 3, 2 and 1 give +6, +4, +2,
			// 0 and -2 degrees. One arrow is released per frame, and only once the previous one
			// has been collected.
			int angleCorrection = (_needToGenerateArrows-2)*2;
			_arrow.setParams(_x+_catapultCenterX, _y-_catapultCenterY, calculateRadius(_catapultX, _catapultY), DrawUtils.getInstance().calcAngle(vx,vy) + angleCorrection);
			_needToGenerateArrows--;
			if (_needToGenerateArrows<=0) {
				float x0 = _x + _catapultCenterX;
				float y0 = _y - _catapultCenterY;
				_catapultX = (_catapultX - x0)/10 + x0;
				_catapultY = (_catapultY - y0)/10 + y0;
			}
		}

        int castleIndex;
        float castleLife;
        castleIndex = 0;
        // Damage stage from the health fraction, in quarter steps from 0 to 4. For example,
        // 7000/15000 ≈ 0.47 gives stage 2. Stage 3 or worse disables the pitch permanently.
        castleLife = _life / _maxLife ;
        if (castleLife<0.75) castleIndex = 1;
        if (castleLife<0.50) castleIndex = 2;
        if (castleLife<0.25) castleIndex = 3;
        if (castleLife<=0) castleIndex = 4;
        if (castleIndex>=3) _pitchDead = YES;
        if (castleIndex!=_castleIndex) {
        	// The sound plays only when the stage worsens, and not on the first step, because
        	// _castleIndex starts at -1.
        	if (_castleIndex!=-1 && castleIndex>_castleIndex) {
        		SoundDepot.instance().playSound(SoundDepot.SOUND_CASTLE_DEATH, position());
        	}
        	_castleIndex = castleIndex;
        }
        
        for (int i=0; i<_palingCount; i++) _palings[i].step(time);

	}

	@Override
	public void readFromRMS(GL10 gl) {
		super.readFromRMS(gl);
		// Both array layouts must match saveToRMS field for field. The "Castle" key holds 3 floats
		// and "CastleN" holds 20, the last of which is written but never read.
		float[] ard = (float[]) RMSDepot.instance().loadArray(String.format("Castle%s", _saveID));
		_wasPressed = (0 != ard[0]);
		_catapultX = ard[1];
		_catapultY = ard[2];
		
		ard = (float[]) RMSDepot.instance().loadArray(String.format("CastleN%s", _saveID));
		_palingCount = (int) ard[0];
		_palingOpen = (0 != ard[1]);
		for (int i=0; i<4; i++) _palings[i].opened = _palingOpen;
		_palings[0].life = ard[2];
		_palings[1].life = ard[3];
		_palings[2].life = ard[4];
		_palings[3].life = ard[5];
		_pitchCount = (int) ard[6];
		_pitchRechargeCount = (int) ard[7];
		_pitchAnimation = (int) ard[8];
		// A finished recharge restores the idle animation value instead of whatever frame was
		// saved.
		if (_pitchRechargeCount==0) _pitchAnimation = 100000;
		_autoFireTowerLevel = (int) ard[9];
		_palings[0].animation_index = (int)ard[10];
		_palings[1].animation_index = (int)ard[11];
		_palings[2].animation_index = (int)ard[12];
		_palings[3].animation_index = (int)ard[13];
		_palings[0].maxLife = ard[14];
		_palings[1].maxLife = ard[15];
		_palings[2].maxLife = ard[16];
		_palings[3].maxLife = ard[17];
		_pitchDead = (0 != ard[18]);
	}

	@Override
	public void saveToRMS(GL10 gl) {
		super.saveToRMS(gl);
		RMSDepot rms = RMSDepot.instance();
		Object objectRMS;
		objectRMS = new float[]{_wasPressed?1:0, _catapultX, _catapultY};
		rms.saveArray ((float[]) objectRMS, String.format("Castle%s", _saveID));
		objectRMS = new float[]{
				_palingCount, 
				_palingOpen?1:0,
				_palings[0].life, 
				_palings[1].life,
				_palings[2].life, 
				_palings[3].life,
				_pitchCount,
				_pitchRechargeCount,
				_pitchAnimation,
				_autoFireTowerLevel,
				_palings[0].animation_index,
				_palings[1].animation_index,
				_palings[2].animation_index,
				_palings[3].animation_index,
				_palings[0].maxLife,
				_palings[1].maxLife,
				_palings[2].maxLife,
				_palings[3].maxLife,
				_pitchDead?1:0,
				0
		};
		rms.saveArray ((float[]) objectRMS, String.format("CastleN%s", _saveID));
	}

	@Override
	public CGRect rect() {
		// The rectangle is anchored at the bottom centre: centred on _x and extending _h upward
		// from _y.
		return new CGRect(_x-_w/2, _y-_h, _w, _h);
	}

	@Override
	public void draw(GL10 gl) {
		// Drawn before super.draw, so the tower sprite sits behind the castle.
		if (isFriend() && _autoFireTowerLevel>0) {
			if (iPadBuild) TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,735,new CGRect(_x-41, _y-200, 128/2, 128), 1.0f);
			else TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,735,new CGRect(_x-20, _y-100, 64/2, 64), 1.0f);
		}

		super.draw(gl);
		
		if (isFriend()) {
			// Catapult frame: the drag distance divided by 15, capped at 6, and 0 when not aiming.
			// For example, a 60-unit drag shows frame 4.
			int dist = (int) calculateRadius(_catapultX, _catapultY)/15;
			if (dist>6) dist = 6;
			if (!_wasPressed) dist = 0;
			gl.glPushMatrix();
			gl.glTranslatef(_x+_catapultCenterX, _y-_catapultCenterY, 0 );
			float dx = -(_x+_catapultCenterX)+_catapultX;
			float dy = _catapultY-(_y-_catapultCenterY);
			if (iPadBuild) {
				TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,7,new CGRect(-_catapultCenterX - _w / 2, _catapultCenterY - _h + 3, _w, _h), 1.0f);
				gl.glRotatef(DrawUtils.getInstance().calcAngle(dx, dy), 0, 0, 1 );
				TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,0+dist,new CGRect(-32,-24, 64, 48), 1.0f);
			} else {
				TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,7,new CGRect(-_catapultCenterX - _w / 2, _catapultCenterY - _h + 3, _w, _h), 1.0f);
				gl.glRotatef(DrawUtils.getInstance().calcAngle(dx, dy), 0, 0, 1 );
				TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,0+dist,new CGRect(-21.333334f,-16, 42.666668f, 32), 1.0f);
			}
			gl.glPopMatrix();
		}
		if (_isFriend) {
			if (iPadBuild) {
				// Frames 0-5 play forward, frames 6-11 play backward while the pour strip is
				// shown, and frames 12-21 show the pour strip alone. The strip stretches down to
				// _pitchH.
				if (_pitchAnimation<22 && _pitchAnimation>=0) {
					if (_pitchAnimation<6) {
						TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,723 + _pitchAnimation,new CGRect(_x-162, _y-125, 80, 80), 1.0f);
					} else if (_pitchAnimation<12) {
						TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,723 + 11 - _pitchAnimation,new CGRect(_x-162, _y-125, 80, 80), 1.0f);
						TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,466 - 5 + _pitchAnimation,new CGRect(_x-175, _y-95, 64, _pitchH - _y + 95 +20), 1.0f);
					} else {
						TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,723,new CGRect(_x-162, _y-125, 80, 80), 1.0f);
						TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,466 - 5 + _pitchAnimation,new CGRect(_x-175, _y-95, 64, _pitchH - _y + 95 +20), 1.0f);
					}
				} else {
					if (_pitchCount>0) {
						if (_pitchDead)
							TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,723+6,new CGRect(_x-162, _y-125, 80, 80), 1.0f);
						else 
							TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,723,new CGRect(_x-162, _y-125, 80, 80), 1.0f);
					}
				}
			} else {
				if (_pitchAnimation<22 && _pitchAnimation>=0) {
					if (_pitchAnimation<6) {
						TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,723 + _pitchAnimation,new CGRect(_x-81, _y-63, 40, 40), 1.0f);
					} else if (_pitchAnimation<12) {
						TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,723 + 11 - _pitchAnimation,new CGRect(_x-81, _y-63, 40, 40), 1.0f);
						TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,466 - 5 + _pitchAnimation,new CGRect(_x-87, _y-48, 32, _pitchH - _y + 57), 1.0f);
					} else {
						TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,723,new CGRect(_x-81, _y-63, 40, 40), 1.0f);
						TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,466 - 5 + _pitchAnimation,new CGRect(_x-87, _y-48, 32, _pitchH - _y + 57), 1.0f);
					}
				} else {
					if (_pitchCount>0) {
						if (_pitchDead)
							TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,723+6,new CGRect(_x-81, _y-63, 40, 40), 1.0f);
						else 
							TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,723,new CGRect(_x-81, _y-63, 40, 40), 1.0f);
					}
				}
			}
			

			int btnidx = 48 + 6;
			if (_gameBgnd == 0 || _gameBgnd == 5 || _gameBgnd == 10) btnidx += 12;
			if (_palingCount>0 && (_palings[0].life>0 || _palings[1].life>0 || _palings[2].life>0 || _palings[3].life>0)) {
				TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,btnidx,_buttonPaling, 1.0f);
				if (_palingOpen) TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,79+6,_buttonPaling, 1.0f);
				else TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,98+6,_buttonPaling, 1.0f);
			}
			int delta = 0;
			
			if (_pitchCount > 0) {
				// Recharge overlay step, from 12 down to 0. For example, 900 frames left out of
				// 1800 gives ceil(6) = 6, which draws image btnidx-6; a full recharge gives 12,
				// which uses a fixed image.
				if (_difficulty==Consts.DIFFICULTY.DIFF_CHEAT.value) delta = (int) Math.ceil((float)_pitchRechargeCount*12f/pitchRechargeFast[_pitchCount-1]);
				else delta = (int) Math.ceil((float)_pitchRechargeCount*12f/pitchRecharge[_pitchCount-1]);
			}
			if (_pitchCount>0 && !_pitchDead) {
				TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,delta>=12 ? 48-6 : btnidx - delta,_buttonPitch, 1.0f);
				TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,96+6,_buttonPitch, 1.0f);
			}
		}
		if (_isFriend) {
			for (int i=0; i<_palingCount; i++) _palings[i].draw(gl);
		}
		gl.glPushMatrix();
		gl.glTranslatef(_x, _y, 0);
		gl.glRotatef(_angle, 0, 0, 1);
		// Arrows are drawn in reverse order inside the castle's translate and rotate. Types 3 and
		// 5 are drawn after popping the matrix so they use world coordinates, and the transform is
		// then pushed again for the rest.
		Iterator<Arrow> enumerator = _arrows.reverse().iterator();
		while (enumerator.hasNext()) {
			Arrow arrowObject = (Arrow)enumerator.next();
			// these arrow types are drawn in world coordinates
	    	if (arrowObject.type()==3 || arrowObject.type()==5) {
	    		gl.glPopMatrix();
    			arrowObject.draw(gl);
	    		gl.glPushMatrix();
	    		gl.glTranslatef(_x, _y, 0);
	    		gl.glRotatef(_angle, 0, 0, 1);
	    	} else arrowObject.draw(gl);
		}
		gl.glPopMatrix();
		if (_life>0) {
			int ypos = -51;
			if (iPadBuild) ypos -= 20;
			else ypos += 10;
			float width = 40;
			if (isFriend()) {
				// Health bar 40 units wide. At 7500 of 15000 life the filled part is 20 units, and
				// the remainder starts 20 units right of the bar's left edge.
				DrawUtils.getInstance().drawRect(gl, new CGRect(_x - width / 2 + _life * width / _maxLife , _y + ypos, width - _life*width/_maxLife, 3), 0xff32);
				DrawUtils.getInstance().drawRect(gl, new CGRect(_x - width / 2, _y + ypos, _life*width/_maxLife, 3), 0xffcf);
			}
			else {
				DrawUtils.getInstance().drawRect(gl, new CGRect(_x - width / 2 + _life * width / _maxLife , _y + ypos, width - _life*width/_maxLife, 3), 0xff0f0f32);
				DrawUtils.getInstance().drawRect(gl, new CGRect(_x - width / 2, _y + ypos, _life*width/_maxLife, 3), 0xff0000cf);
			}
		}
	}
	
}
