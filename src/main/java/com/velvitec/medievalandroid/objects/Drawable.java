/*
 * Base on-screen object that holds a center position, a size, a texture id, visibility, a score
 * and a numeric id; subclasses override draw and step. Ids come from one static counter that all
 * instances share: the constructor takes the next value, and setObjectId moves the counter past
 * any id given explicitly, so a restored id is not issued again. saveToRMS and readFromRMS
 * exchange one eight-float array under the key "Drawable" plus the save id, so setSaveId must be
 * called before either.
 */
package com.velvitec.medievalandroid.objects;

import com.velvitec.medievalandroid.AndroidMedievalActivity;
import com.velvitec.medievalandroid.GameView;
import com.velvitec.medievalandroid.graphics.CGPoint;
import com.velvitec.medievalandroid.graphics.CGRect;
import com.velvitec.medievalandroid.graphics.CGSize;
import com.velvitec.medievalandroid.graphics.RMSDepot;
import com.velvitec.medievalandroid.graphics.TextureDepot;

import javax.microedition.khronos.opengles.GL10;

public class Drawable {
	/**
	 * Shared by every instance; kept above each id issued by the constructor or passed to
	 * setObjectId.
	 */
	private static int nextId = 0;
	
	public void draw(GL10 gl) {
		TextureDepot.getInstance().getTexture(gl, _textureId).drawAtPoint(gl, new CGPoint(_x, _y));
	}
	public void setPosition(float x, float y) {
		_x = x;
		_y = y;
	}
	
	public CGRect makeRect(float x, float y, float w, float h){
		return new CGRect(x, y, w, h);
	}
	
	public void setPosition(CGPoint aPoint) {
		setPosition(aPoint.getX(), aPoint.getY());
	}
	
	public float posX() {
		return _x;
	}
	public float posY() {
		return _y;
	}
	public CGPoint position() {
		return new CGPoint(_x, _y);
	}
	public void setSize(float w, float h) {
		_w = w;
		_h = h;
	}
	public void setSize(CGSize aSize) {
		_w = aSize.width;
		_h = aSize.height;
	}
	public float width() {
		return _w;
	}
	public float height() {
		return _h;
	}
	public CGSize size() {
		return new CGSize(_w, _h);
	}
	public void step(int stepIndex) {}
	public void setTextureId(int textureId) {
		_textureId = textureId;
	}
	/**
	 * Treats (_x, _y) as the center: position (100, 50) with size 20x10 gives a rect at (90, 45),
	 * 20 wide and 10 high.
	 */
	public CGRect rect() {
		return new CGRect(_x-_w/2, _y-_h/2, _w, _h);
	}
	public void setVisible(boolean aVisible) {
		_visible = aVisible;
	}
	public boolean visible() {
		return _visible;
	}
	public int scores() {
		return _score;
	}
	public void setParam(boolean aVal) {}
	public int objectId() {
		return _id;
	}
	/**
	 * Raises the counter only when aId reaches it: with nextId 5, an aId of 9 makes it 10, while
	 * an aId of 3 leaves it at 5.
	 */
	public void setObjectId(int aId) {
		_id = aId;
		if (nextId <= aId) {
			nextId = aId + 1;
		}
	}
	public void setSaveId(String aStr) {
		_saveID = aStr;
	}
	/**
	 * Reads the slots in the order saveToRMS writes them; the two flags let a subclass keep its
	 * constructed position or size instead of the saved one, and a nonzero slot 5 means visible.
	 */
	public void readFromRMS(GL10 gl) {
		float[] savedFloats = (float[]) RMSDepot.instance().loadArray(String.format("Drawable%s", _saveID));
		if (_needToLoadPosition) {
			_x = savedFloats[0];
			_y = savedFloats[1];
		}
		if (_needToLoadSize) {
			_w = savedFloats[2];
			_h = savedFloats[3];
		}
		_textureId = (int) savedFloats[4];
		_visible = (savedFloats[5] != 0);
		_score = (int) savedFloats[6];
		// Restored through setObjectId, so nextId moves past it.
		setObjectId((int) savedFloats[7]);
	}
	public void saveToRMS(GL10 gl) {
		// Layout: 0-1 position, 2-3 size, 4 texture id, 5 visibility as 1 or 0, 6 score, 7 object
		// id; the ints are stored as floats.
		float [] floatsToSave = new float[8];
		floatsToSave[0] = _x;
		floatsToSave[1] = _y;
		floatsToSave[2] = _w;
		floatsToSave[3] = _h;
		floatsToSave[4] = _textureId;
		floatsToSave[5] = _visible ? 1 : 0;
		floatsToSave[6] = _score;
		floatsToSave[7] = _id;
		RMSDepot.instance().saveArray(floatsToSave, String.format("Drawable%s", _saveID));
	}
	protected float _x;
	protected float _y;
	protected float _w;
	protected float _h;
	protected int _score;
	protected int _textureId;
	protected int _id;
	protected String _saveID;
	protected boolean _visible;
	boolean iPadBuild = false;
	boolean iPhone4Build = AndroidMedievalActivity.iPhone4Build;
	int SCR_W = GameView.SCR_W;
	int SCR_H = GameView.SCR_H;
	
	/**
	 * Cleared by subclasses whose size or position is fixed in code, so readFromRMS skips those
	 * slots.
	 */
	protected boolean _needToLoadSize = true;
	protected boolean _needToLoadPosition = true;
	
	/**
	 * Takes the shared counter's value and advances it, so each new object gets the next id.
	 */
	public Drawable() {
		_id = nextId++;
	}
}
