/*
 * Animated flag that cycles through nine atlas frames, from 457 when _isMy is set and from 448
 * otherwise, advancing one frame every fourth step. It remembers a base point and counts as on
 * base when its x is within 3 units of it; setting taken-by-friend or taken-by-enemy to true
 * clears the other. Saving appends a five-float record under the bare save id after Drawable's own
 * record, and on loading, a flag held by neither side is placed at the road height for its x.
 */
package com.velvitec.medievalandroid.objects;

import com.velvitec.medievalandroid.graphics.CGPoint;
import com.velvitec.medievalandroid.graphics.CGSize;
import com.velvitec.medievalandroid.graphics.RMSDepot;
import com.velvitec.medievalandroid.graphics.SoundDepot;
import com.velvitec.medievalandroid.graphics.TextureDepot;

import javax.microedition.khronos.opengles.GL10;

public class Flag extends Drawable {
	public void setBase(CGPoint aPos) {
		_base = aPos;
		setPosition(aPos);
	}
	/**
	 * Draws at two-thirds size at fixed offsets from aPos, with the frame shifted 3 ahead:
	 * _animationIndex 7 gives (7 + 3) % 9 = 1, so frame 458 for the own flag.
	 */
	public void drawAtCastle(GL10 gl, CGPoint aPos){
		if (iPadBuild) {
			if (_isMy)
				TextureDepot.getInstance()
						.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,
								(_animationIndex + 3) % 9 + 457, makeRect(
										aPos.x + 37,
										aPos.y - 225,
										_w / 1.5f,
										_h / 1.5f), 1);
			else
				TextureDepot.getInstance()
						.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,
								(_animationIndex + 3) % 9 + 448, makeRect((float)(aPos.x - 60),
										(float)(aPos.y - 240.5 + 8),
										(float)(_w / 1.5),
										(float)(_h / 1.5)), 1);
		}else {
		if (_isMy)
			TextureDepot.getInstance()
					.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,
							(_animationIndex + 3) % 9 + 457, makeRect(
									aPos.x + 27,
									aPos.y - 111,
									_w / 1.5f,
									_h / 1.5f), 1);
		else
			TextureDepot.getInstance()
					.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,
							(_animationIndex + 3) % 9 + 448, makeRect(
									aPos.x - 44,
									aPos.y - 109,
									_w / 1.5f,
									_h / 1.5f), 1);
		}
	}
	/**
	 * Anchors the image at its bottom center: with _h 32 and _y 100 the rect starts at y 73 and
	 * ends at 105 (5 lower than _y, or 8 for the enemy flag); in the iPad branch the added 5
	 * cancels, so the own flag ends exactly at _y.
	 */
	public void draw(GL10 gl) {
		if (_isMy) {
			if (iPadBuild) {
			TextureDepot.getInstance()
					.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,
							_animationIndex + 457, makeRect(_x - _w/2,
									_y - _h + 5 - 5,
									_w,
									_h), 1);
			}else {
			TextureDepot.getInstance()
			.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,
					_animationIndex + 457, makeRect(_x - _w/2,
							_y - _h + 5,
							_w,
							_h), 1);
			}
		} else {
			if (iPadBuild) {
			TextureDepot.getInstance()
					.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,
							_animationIndex + 448, makeRect(_x - _w/2,
									_y - _h + 8 - 5,
									_w,
									_h), 1);
			}else {
			TextureDepot.getInstance()
			.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,
					_animationIndex + 448, makeRect(_x - _w/2,
							_y - _h + 8,
							_w,
							_h), 1);
			}
		}
	}
	public void setTakenByEnemy(boolean aVal) {

		// The non-short-circuit & calls isOnTheBase even when aVal is false, and that call reads
		// _base, so setBase must run before this. The sound plays only when a flag is taken while
		// on its base.
		if (isOnTheBase() & aVal)
			SoundDepot.instance().playSound(SoundDepot.SOUND_FLAG,
					position());
		_takenByEnemy = aVal;
		if (_takenByEnemy) {
			_takenByFriend = false;
		}
	}
	public void setTakenByFriend(boolean aVal)  {
		_takenByFriend = aVal;
		if (_takenByFriend) {
			_takenByEnemy = false;
			
		}
	}
	public void setParam(boolean aParam) {
		_isMy = aParam;
	}
	public boolean isOnTheBase() {
		// With base x 100, a flag at x 102.5 counts as on base and one at 103 does not; y is
		// ignored.
		return Math.abs(_x - _base.x) < 3;
	}
	public boolean isTaken() {
		return (_takenByEnemy || _takenByFriend);
	}
	public boolean isTakenByFriend() {
		return _takenByFriend;
	}
	public boolean isTakenByEnemy() {
		return _takenByEnemy;
	}
	public void step(int stepIndex) {
		// Advances every fourth step and wraps 8 to 0, so one full cycle takes 36 steps.
		if ((stepIndex % 4) == 0) {
			_animationIndex++;
			if (_animationIndex >= 9)
				_animationIndex = 0;
		}
	}
	/**
	 * Writes into _base, so setBase must have run first; Drawable's record is read first, then
	 * this one under _saveID, in the order saveToRMS writes them.
	 */
	@Override
	public void readFromRMS(GL10 gl) {
		super.readFromRMS(gl);
		float[] savedFloats = (float[])RMSDepot.instance().loadArray(_saveID);
		_takenByFriend = savedFloats[0] != 0;
		_takenByEnemy = savedFloats[1] != 0;
		_isMy = savedFloats[2] != 0;
		_base.x = savedFloats[3];
		_base.y = savedFloats[4];
		if (!_takenByEnemy && !_takenByFriend){
			_y = GameField.instance.roadY(_x);
		}
	}
	
	@Override
	public void saveToRMS(GL10 gl) {
		super.saveToRMS(gl);
		// Layout: 0 taken by friend, 1 taken by enemy, 2 own flag, each as 1 or 0, then 3-4 the
		// base point.
		float [] floatsToSave = new float[5];
		floatsToSave[0] = _takenByFriend ? 1 : 0;
		floatsToSave[1] = _takenByEnemy ? 1 : 0;
		floatsToSave[2] = _isMy ? 1 : 0;
		floatsToSave[3] = _base.x;
		floatsToSave[4] = _base.y;
		RMSDepot.instance().saveArray(floatsToSave, _saveID);
	}
	
	boolean             _isMy;
	boolean             _takenByEnemy;
	boolean             _takenByFriend;
	CGPoint             _base;
	int _animationIndex;
	int _direction;
	
	public Flag() {
		// Fixed 12x32 size; clearing _needToLoadSize keeps this size when Drawable.readFromRMS
		// loads the saved record.
		setSize(CGSize.CGSizeMake(12, 32));
		_takenByEnemy = false;
		_takenByFriend = false;
		_animationIndex = 0;
		_direction = 1;
		_needToLoadSize = false;
	}
}
