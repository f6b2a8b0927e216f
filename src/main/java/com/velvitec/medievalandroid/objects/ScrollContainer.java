/*
 * Shows a vertical stack of textures inside a clipped rectangle that the user scrolls by dragging.
 * The touch handlers move _scrollPosition directly and record the drag distance. step then turns a
 * quick release into inertia, springs the position back inside [0, _height - _h] and fades the
 * scroll indicator. handleTouchBegin must come first, since the move and end handlers act only for
 * the touch id it stored. setFirstImage sets the content height that decides whether scrolling is
 * enabled at all.
 */
package com.velvitec.medievalandroid.objects;

import com.velvitec.medievalandroid.NSMutableArray;
import com.velvitec.medievalandroid.graphics.CGPoint;
import com.velvitec.medievalandroid.graphics.CGRect;
import com.velvitec.medievalandroid.graphics.Texture2D;
import com.velvitec.medievalandroid.graphics.TextureDepot;

import javax.microedition.khronos.opengles.GL10;

public class ScrollContainer extends Drawable {
	
	protected Texture2D[] _contImages;
	protected NSMutableArray _images;
	protected float _scrollPosition = 0;
	protected float _inertion = 0;
	protected float _touchStartY;
	protected double _touchTime;
	protected float _height;
	protected boolean _up;
	protected float _delta = 0;
	protected float _maxDelta = 0;
	protected int _imagesCount;
	protected int _firstImageId;
	protected int _touchHash;
	protected boolean _finishMove = true;
	protected float _alphaIndex = 0.f;
	protected boolean _canScroll = true;
	protected static int SCROLL_INDICATOR_WIDTH = 10;

	protected int _scrollIndicatorWidth = SCROLL_INDICATOR_WIDTH;
	
	public void setTexts(GL10 gl, String[] keys, int imageNum, int[] fontIds) {}
	public void setText(String key, int fid) {}
	public void addImage(int textureId, float imX, float imY, float imW, float imH) {}
	public void clearAll() {}
	
	public ScrollContainer() {
	}
	
	/**
	 * Sums the heights of imageNum consecutive textures starting at firstImId; content shorter
	 * than the container disables scrolling and removes the indicator strip.
	 */
	public void setFirstImage(GL10 gl, int firstImId, int imageNum) {			
		_imagesCount = imageNum;
		_firstImageId = firstImId;
		_height = 0;
		
		for (int i = 0; i < _imagesCount; i++){
			_height += TextureDepot.getInstance().getTexture(gl, firstImId + i).getContentSize().height;
		}

		if (_height < _h) {
			_canScroll = false;
			_scrollIndicatorWidth = 0;
		} else {
			_canScroll = true;
			_scrollIndicatorWidth = SCROLL_INDICATOR_WIDTH;
		}
	}
	
	public boolean inContainer(CGPoint touchPoint) {
		CGRect rect = new CGRect(_x, _y , _w, _h);
		return rect.contains(touchPoint); 
	}
	
	@Override
	public void draw(GL10 gl){
		if (!_visible){
			return;
		}
		// The scissor rectangle clips drawing to the container minus the indicator strip; x and y
		// are measured from the opposite screen edges, for example y as SCR_H - _y - _h.
		gl.glEnable(GL10.GL_SCISSOR_TEST);
		if (iPadBuild) {
			gl.glScissor((int)(SCR_W - _x - _w + _scrollIndicatorWidth), (int) (SCR_H - _y - _h), 
					(int) (_w - _scrollIndicatorWidth), (int) _h);
		}
		else {
			gl.glScissor((int)(SCR_W - _x - _w + _scrollIndicatorWidth), (int) (SCR_H - _y - _h), 
					(int) (_w - _scrollIndicatorWidth), (int) _h);
		}
		
		float starty;
		
		// Short content is centred vertically; otherwise the first texture's centre sits half its
		// height below the top.
		if (_height < _h) {
			starty = _y + _h / 2;
		} else {
			starty = _y + TextureDepot.getInstance().getTexture(gl, _firstImageId).getContentSize().height / 2;
		}
		
		for (int i = 0; i < _imagesCount; i++){
			TextureDepot.getInstance().getTexture(gl, _firstImageId + i)
					.drawAtPoint(gl, new CGPoint(_x + (_w - _scrollIndicatorWidth) / 2,  
					starty - _scrollPosition));
			// Advances to the next centre by half of each neighbouring height, so heights 100 and
			// 60 put the next centre 80 lower.
			starty += (TextureDepot.getInstance().getTexture(gl, _firstImageId + i).getContentSize().height / 2) + 
					(TextureDepot.getInstance().getTexture(gl, _firstImageId + i + 1).getContentSize().height/ 2);
		}
		
		gl.glDisable(GL10.GL_SCISSOR_TEST);
		drawScrollIndicator(gl);
	}

	public void drawScrollIndicator(GL10 gl) {
		if (_canScroll) {
			if (!_finishMove || _inertion > 0 || _alphaIndex > 0){
				// Thumb size and offset are proportional: with _h 200 and _height 800 the thumb is
				// 50 tall, and at scroll 300 it starts 75 below the top. Overscroll shortens the
				// thumb so it stays inside the container.
				float yOffset = _y + 1 + _scrollPosition * _h / _height;
				float height = _h * _h / _height;
				if (yOffset < _y){
					height -= _y - yOffset;
					yOffset = _y;
				}
				if (yOffset + height > _y + _h){
					height -= (yOffset + height - (_y + _h));
				}
				
				TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 736, 
						new CGRect(_x + _w - _scrollIndicatorWidth + 2, yOffset, _scrollIndicatorWidth - 3, height), 
						_alphaIndex);
			}			
		}
	}

	public void handleTouchMoved(float x, float y, int touchHash){
		if (!_canScroll) {
			return;
		}
		
		if (_touchHash != touchHash){
			return;
		}
		
		// Dragging out of the container ends the touch as if the finger were released.
		if (!inContainer(new CGPoint(x, y))){
			handleTouchEnd(x, y, touchHash);
			return;
		}
		
		// Moving the finger up by 10 (y decreasing) scrolls 10 further down the content; _maxDelta
		// keeps the largest single move of this drag.
		_scrollPosition += _touchStartY - y;
		_delta = Math.abs(_touchStartY - y);
		if (_delta > _maxDelta) {
			_maxDelta = _delta;
		}
		if (_touchStartY - y > 0){
			_up = true;
		} else {
			_up = false;
		}
		_touchStartY = y;
		_touchTime = System.currentTimeMillis() / 1000.0;
	}

	public void handleTouchEnd(float x, float y, int touchHash){
		if (!_canScroll) {
			return;
		}
		
		if (_touchHash != touchHash){
			return;
		}
		// A release counts as a fling only within 0.04 s of the last move and after a move of at
		// least 2.
		if (System.currentTimeMillis() / 1000.0 - _touchTime > 0.04 || _delta < 2){
			_maxDelta = 0;
		} else {
			// The last move distance is kept as _maxDelta, which step turns into inertia.
			_maxDelta = _delta;
		}
		_delta = 0;
		_finishMove = true;
	}
	
	public void handleTouchBegin(float x, float y, int touchHash){
		if (!_canScroll) {
			return;
		}
		
		if (!inContainer(new CGPoint(x, y))){
			return;
		}
		
		_touchHash = touchHash;
		_delta = 0;
		_touchStartY = y;
		_finishMove =  false;

	}

	@Override
	public void step(int ms){
		if (!_canScroll) {
			return;
		}
		
		// After release the recorded distance becomes inertia, capped at 20, applied in the last
		// drag direction and reduced by 1 per step.
		if (_finishMove && _maxDelta > 0){
			_inertion = _maxDelta;
			if (_inertion > 20){
				_inertion = 20;
			}
			_maxDelta = 0;
		}
		
		if (_up){
			_scrollPosition = _scrollPosition + _inertion;
		} else {
			_scrollPosition =_scrollPosition - _inertion;
		}
		
		if (_finishMove){
			// Overscroll is pulled back by a fifth of its excess each step and snaps to the edge
			// once it passes it, so an excess of 50 becomes 40.
			if (_scrollPosition > (_height - _h)){
				_scrollPosition -= (_scrollPosition - (_height - _h)) / 5;
				if (_scrollPosition < (_height - _h)){
					_scrollPosition = _height - _h;
				}
			}

			if (_scrollPosition < 0){
				_scrollPosition += Math.abs(_scrollPosition / 5);
				if (_scrollPosition > 0){
					_scrollPosition = 0;
				}
			}
		}
		
		if (_inertion > 0){
			_inertion-= 1;
		} else {
			_inertion = 0;
		}
		// The indicator fades in or out by 0.15 per step, about 7 steps from 0 to 1, and stays
		// visible while dragging or coasting.
		if (!_finishMove || _inertion > 0){
			if (_alphaIndex < 1){
				_alphaIndex += 0.15f;
				if (_alphaIndex > 1.f){
					_alphaIndex = 1;
				}
			}
		} else {
			if (_alphaIndex > 0){
				_alphaIndex -= 0.15f;
				if (_alphaIndex < 0){
					_alphaIndex = 0;
				}
			}
		}
	}
}
