/*
 * A scrolling container whose content is text rendered to textures plus atlas images placed
 * relative to the container. setTexts or setText fill _contImages and _height and switch scrolling
 * on or off, and addImage appends atlas entries. draw clips to the container, scaling the clip to
 * the real screen size, then draws the entries and the texts, both offset by the inherited scroll
 * position. clearAll drops the texts and entries.
 */
package com.velvitec.medievalandroid.objects;

import android.util.Log;

import com.velvitec.medievalandroid.GameView;
import com.velvitec.medievalandroid.NSMutableArray;
import com.velvitec.medievalandroid.graphics.CGPoint;
import com.velvitec.medievalandroid.graphics.CGRect;
import com.velvitec.medievalandroid.graphics.Font;
import com.velvitec.medievalandroid.graphics.FontDepot;
import com.velvitec.medievalandroid.graphics.Texture2D;
import com.velvitec.medievalandroid.graphics.TextureDepot;
import com.velvitec.medievalandroid.utils.Profiler;

import javax.microedition.khronos.opengles.GL10;

public class ScrollTextContainer extends ScrollContainer {
	
	private Texture2D _containerImage;
	
	public ScrollTextContainer() {
		// The flat entry list is created here, so addImage and clearAll can use it from
		// construction on.
		_images = new NSMutableArray<Float>();
	}
	
	@Override
	public void draw(GL10 gl) {
		if (!_visible || _contImages == null) {
			return;
		}
		
		gl.glEnable(GL10.GL_SCISSOR_TEST);

		Log.e("ScrollTextContainer", "Scissor coordinates " + 
				(int)(SCR_W - _x - _w + _scrollIndicatorWidth) + "," + 
				(int) (SCR_H - _y - _h) + "," + 
				(int) (_w - _scrollIndicatorWidth) + "," + 
				(int) _h);
		
		// The clip rectangle is converted from SCR_W by SCR_H layout units to real screen pixels;
		// with SCR_W 480 and a real width of 960, _x 100 becomes 200.
		float tmpHeight = _h * GameView.getRealScreenSize().height / SCR_H;
		float tmpWidth = _w * GameView.getRealScreenSize().width / SCR_W;
		float tmpX = _x * GameView.getRealScreenSize().width / SCR_W;
		float tmpY = _y * GameView.getRealScreenSize().height/ SCR_H;
		
		gl.glScissor((int)(GameView.getRealScreenSize().width - tmpX 
				- tmpWidth + _scrollIndicatorWidth), 
				(int) (GameView.getRealScreenSize().height - tmpY 
				- tmpHeight), (int) (tmpWidth - _scrollIndicatorWidth), 
				(int) tmpHeight);
		
		float starty;
		
		if (_height < _h) {
			starty = _y + _h / 2;
		} else {
			starty = _y + _contImages[0].getContentSize().height / 2;
		}
		
		// Each entry takes five slots (atlas index, x, y, w, h), as written by addImage, so the
		// list size stays a multiple of 5.
		for (int i = 0; i < _images.size(); i += 5) {
			Float it = (Float) _images.get(i);
			Float x = (Float) _images.get(i + 1);
			Float y = (Float) _images.get(i + 2);
			Float w = (Float) _images.get(i + 3);
			Float h = (Float) _images.get(i + 4);
			
			// Entries are drawn before the texts, so the texts appear over them.
			TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, it.intValue(), new CGRect(_x + x.floatValue(), 
					_y - _scrollPosition + y.floatValue(), 
					w.floatValue(), h.floatValue()), 1.f);			
		}
		
		for (int i = 0; i < _imagesCount; i++) {
			_contImages[i].drawAtPoint(gl, new CGPoint(_x + (_w - _scrollIndicatorWidth) / 2, 
					starty - _scrollPosition));
			// The guard keeps the last text from reading a height past the end of the array.
			if (i < _imagesCount - 1) {
				starty += (_contImages[i].getContentSize().height / 2) + 
						(_contImages[i + 1].getContentSize().height/ 2);
			}
		}
		
		gl.glDisable(GL10.GL_SCISSOR_TEST);
		drawScrollIndicator(gl);
	}
	
	@Override
	public void setTexts(GL10 gl, String[] keys, int imageNum, int[] fontIds) {
		Profiler p = new Profiler();
		p.start();
		// Drops references to the old textures before they are replaced; _contImages is set
		// whenever _imagesCount is above 0.
		for (int i = 0; i < _imagesCount; i++) {
			if (_contImages[i] != null) {
				_contImages[i] = null;
			}
		}
		p.stop();
		p.report("setTexts A");
		p.start();
		
		_imagesCount = imageNum;
		_height = 0;
		_contImages = new Texture2D[imageNum];
		
		for (int i = 0; i < imageNum; i++) {
			// Text wraps at the container width less the indicator strip and a 40 margin. A single
			// text on a non-iPad build uses size 18 even when iPhone4Build is set; other iPhone4
			// or iPad texts use 36.
			if (!iPadBuild && imageNum <= 1) {
				Font font = FontDepot.getInstance().getFont(gl, fontIds[i]);
				_contImages[i] = font.textureWithText(gl, keys[i], (int)_w - _scrollIndicatorWidth - 40, 
						Font.FontAnchor.HCENTER.value(), 18);
			} else {
				if (!iPhone4Build && !iPadBuild) {
					Font font = FontDepot.getInstance().getFont(gl, fontIds[i]);
					_contImages[i] = font.textureWithText(gl, keys[i], (int)_w - _scrollIndicatorWidth - 40, 
							Font.FontAnchor.HCENTER.value(), 18);
					Log.e("ScrollTextContainer", "Creating text - " + keys[i] + 
							" of height " + _contImages[i].getContentSize().height);	
				} else {
					_contImages[i] = FontDepot.getInstance().getFont(gl, fontIds[i]).textureWithText(gl, keys[i], 
							(int)_w - _scrollIndicatorWidth - 40, Font.FontAnchor.HCENTER.value(), 36);					
				}
			}
				
			_height += _contImages[i].getContentSize().height;
			
			// Since this is re-evaluated per text, the last pass decides, on the height of all the
			// texts.
			if (_height < _h) {
				_canScroll = false;
				_scrollIndicatorWidth = 0;
			} else {
				_canScroll = true;
				_scrollIndicatorWidth = SCROLL_INDICATOR_WIDTH;
			}
			
			p.stop();
			p.report("setTexts B" + i);
			p.start();
		}	
		p.stop();
		p.report("setTexts C");
	}
	
	/**
	 * Renders into _containerImage, which becomes the one image that draw shows.
	 */
	public void setText(GL10 gl, String key, int fid) {
		// An overload with a GL10 argument, not an override of the inherited setText(String, int);
		// it wraps at a fixed width of 420 and replaces any earlier texts with one.
		_imagesCount = 1;
		
		_containerImage = FontDepot.getInstance().getFont(gl, fid)
					.textureWithText(gl, key, 420, Font.FontAnchor.HCENTER.value());
		_contImages = new Texture2D[] { _containerImage };
		_height = _containerImage.getContentSize().height;

		if (_height < _h) {
			_canScroll = false;
			_scrollIndicatorWidth = 0;
		} else {
			_canScroll = true;
			_scrollIndicatorWidth = SCROLL_INDICATOR_WIDTH;
		}		
	}
	
	@Override
	public void addImage(int image, float imX, float imY, float imW, float imH) {
		// The atlas index is stored as a Float alongside the geometry and turned back with
		// intValue in draw.
		_images.add(new Float(image));
		_images.add(new Float(imX));
		_images.add(new Float(imY));
		_images.add(new Float(imW));
		_images.add(new Float(imH));
	}
	
	@Override
	public void clearAll() {
		// Cleanup images
		for (int i = 0; i < _imagesCount; i++) {
			// Only the texts and entries are dropped; _contImages stays allocated and _height
			// keeps its value, so after clearAll draw still runs but shows nothing.
			if (_contImages[i] != null) {
				_contImages[i] = null;
			}
		}	
		
		// Mark images count with zero value
		_imagesCount = 0;
		
		// Clear image metadata
		if (_images != null) 
			_images.clear();
	}
}
