/*
 * Models a destructible barrier with a health value and a collapse animation. decLife lowers life,
 * step advances animation_index once life reaches zero, and draw and drawLife render the barrier
 * and a health bar while it is alive or still within its first 21 animation frames. The opened
 * flag both blocks damage and makes draw show the open frame.
 */
package com.velvitec.medievalandroid.objects;

import com.velvitec.medievalandroid.graphics.DrawUtils;
import com.velvitec.medievalandroid.graphics.TextureDepot;

import javax.microedition.khronos.opengles.GL10;

public class Paling extends Drawable {
	
	public static final int PALING_COUNT = 4;
	public static final int PALING_DISTANCE = 25;
	
	public int animation_index = 0;
	public float life = 1000.0f;
	public float maxLife = 1000.0f;
	public boolean opened;
	
	/**
	 * Ignores hits once dead or opened, and friendly hits unless splinterType is 8. Each hit
	 * removes damage plus a random 0 to 4, so damage 10 takes 10 to 14 life, and the result is
	 * clamped to [0, maxLife].
	 */
	public void decLife(float damage, boolean isFriend, int splinterType) {
		if (life <= 0 || opened || (isFriend && splinterType != 8)) {
			return;
		}
		
		float difference = (float)(damage + (Rand.rand() % 5));
		
		life-= difference;
		
		if (life > maxLife) {
			life = maxLife;
		}
		
		if (life < 0) {
			life = 0;
		}
	}
	
	/**
	 * Draws a dark background bar with a fill over it scaled by life / maxLife; on non-iPad
	 * builds, life 500 of 1000 gives a 6-wide fill on the 12-wide bar.
	 */
	public void drawLife(GL10 gl) {
		if (iPadBuild) {
			if (life > 0.0f || (animation_index >= 0 && animation_index < 21)) {
				DrawUtils.getInstance().drawRect(gl, 
						makeRect(_x, _y + 15.0f, 20.0f, 2.0f), 
						0xFF000030);						
				DrawUtils.getInstance().drawRect(gl, 
						makeRect(_x , _y + 15.0f, 20.0f * life / maxLife, 2.0f),
						0xFF0000FF);
			}
		} else {
			if (life > 0.0f || (animation_index >= 0 && animation_index < 21)) {
				DrawUtils.getInstance().drawRect(gl, 
						makeRect(_x, _y + 8.0f, 12.0f, 2.0f), 
						0xFF000030);						
				DrawUtils.getInstance().drawRect(gl, 
						makeRect(_x , _y + 8.0f, life * 12.0f / maxLife, 2.0f),
						0xFF0000FF);
			}
		}
	}

	@Override
	public void draw(GL10 gl) {
		if (iPadBuild) {
			if (life > 0.0f || (animation_index >= 0 && animation_index < 21)) {
				// Alpha (20 - animation_index) / 15 starts above 1, reaches 1 at index 5 and 0 at
				// index 20, so the barrier fades out as it collapses.
				TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 135, 
							makeRect(_x + 45.0f, _y, -60.0f, 15.0f), 
					(float) (20 - animation_index) / 15);
				
					if (opened) {
						TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 134, 
								makeRect(_x + 30.0f, _y - 44.0f, -60.0f, 60.0f), 
								(float) (20 - animation_index) / 15);
					}
					else {
						// Barrier frames 129..134, the last closed frame is held after index 5
						TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 129 + (animation_index > 5 ? 5 : animation_index), 
								makeRect(_x + 30.0f, _y - 44.0f, -60.0f, 60.0f), 
								(float) (20 - animation_index) / 15);
					}
			}
		} else {
			if (life > 0.0f || (animation_index >= 0 && animation_index < 21)) {
				TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 135, 
						makeRect(_x + 23.0f, _y, -30.0f, 8.0f), 
								(float) (20 - animation_index) / 15);
				if (opened) {
					TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 134, 
							makeRect(_x + 15.0f, _y - 22.0f, -30.0f, 30.0f), 
							(float) (20 - animation_index) / 15);
				}
				else {
					TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 129 + (animation_index > 5 ? 5 : animation_index), 
							makeRect(_x + 15.0f, _y - 22.0f, -30.0f, 30.0f), 
							(float) (20 - animation_index) / 15);
				}
			}

		}
	}

	@Override
	public void step(int ms) {
		// After death the frame advances only on steps where ms is divisible by 3.
		if (life <= 0 && ms % 3 == 0) {
			animation_index++;
		}
	}
}
