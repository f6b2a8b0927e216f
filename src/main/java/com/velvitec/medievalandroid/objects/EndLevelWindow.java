/*
 * Sliding end-of-level panel that shows a win or lose title, rows for difficulty, money, killed
 * and bonus, and two buttons. While open, step moves _y up by 40 per call to SCR_H/2 and then
 * counts steps; only after BUTTON_PRESS_DELAY of them are the buttons stepped. A click sets _state
 * to a follow-up game state and starts the slide down to -SCR_H/2, after which closed() returns
 * true. Callers set setState and setMessage first and forward touch begin and end to the buttons.
 * draw derives the backdrop dimming and the offsets of buttons, title and rows from _y.
 */
package com.velvitec.medievalandroid.objects;

import com.velvitec.medievalandroid.consts.Consts;
import com.velvitec.medievalandroid.graphics.CGPoint;
import com.velvitec.medievalandroid.graphics.CGRect;
import com.velvitec.medievalandroid.graphics.CGSize;
import com.velvitec.medievalandroid.graphics.DrawUtils;
import com.velvitec.medievalandroid.graphics.Font;
import com.velvitec.medievalandroid.graphics.FontDepot;
import com.velvitec.medievalandroid.graphics.TextDepot;
import com.velvitec.medievalandroid.graphics.TextureDepot;

import javax.microedition.khronos.opengles.GL10;

public class EndLevelWindow extends Drawable {
	@Override
	public void draw(GL10 gl) {
		// Dimming grows linearly with _y: -160 gives 0, 0 gives 75 and 160 gives 150, and the
		// result is clamped to 0..150.
		int blacknessAlpha = (int) ((_y + 160f) * 150 / 320);
		if (blacknessAlpha > 150)
			blacknessAlpha = 150;
		if (blacknessAlpha < 0)
			blacknessAlpha = 0;
		DrawUtils.getInstance().drawRect(gl, new CGRect(0,0, SCR_W, SCR_H), blacknessAlpha);
		gl.glPushMatrix();
			// Buttons move at half the panel's speed; at _y = SCR_H/2 the offset is 0, so they sit
			// at the positions set in the constructor.
			gl.glTranslatef(0, -_y / 2 + SCR_H / 4, 0);
			_mainMenuButton.draw(gl);
			_nextLevelButton.draw(gl);
		gl.glPopMatrix();
		gl.glPushMatrix();
			// The offset is zero when fully open, so the title image and text then land on their
			// screen-center coordinates.
			gl.glTranslatef(0, _y - SCR_H / 2, 0);
			// Atlas frame 825 is drawn as a square whose x runs from SCR_W/2 - 128 to SCR_W/2 +
			// 128 and whose center sits 10 units above SCR_H/2 (256 side; 512 in the iPad branch,
			// offset by 256).
			int okmessageSize = 256;
			if (iPadBuild) {
				okmessageSize = 512;
				TextureDepot.getInstance()
				.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,
						825, new CGRect(SCR_W / 2 - 256, SCR_H / 2 - 10 - 256, okmessageSize,
								okmessageSize), 1);
			}else {
			TextureDepot.getInstance()
			.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl,
					825, new CGRect(SCR_W / 2 - 128, SCR_H / 2 - 10 - 128, okmessageSize,
							okmessageSize), 1);
			}
			
			// In the iPad branch any state other than win shows the lose text; the other branch
			// draws a title only for win or lose.
			if (iPadBuild) {
				if (_state == GameField.GAME_STATE_WIN) {
					FontDepot
					.getInstance()
					.getFont(gl,
							FontDepot.FontIds.FONT_BIGGEST.id())
					.drawText(
							gl,
							TextDepot.instance().string(TextDepot.TEXT_YOU_WIN),
							new CGPoint(
									SCR_W / 2,
									SCR_H / 2 - 67),
									480,
									Font.FontAnchor.VCENTER
									.value()
									| Font.FontAnchor.HCENTER
									.value(),
									Font.FontAnchor.HCENTER
									.value());
				}else {
				
							FontDepot
							.getInstance()
							.getFont(gl,
									FontDepot.FontIds.FONT_BIGGEST.id())
							.drawText(
									gl,
									TextDepot.instance().string(TextDepot.TEXT_YOU_LOSE),
									new CGPoint(
											SCR_W / 2,
											SCR_H / 2 - 67),
											480,
											Font.FontAnchor.VCENTER
											.value()
											| Font.FontAnchor.HCENTER
											.value(),
											Font.FontAnchor.HCENTER
											.value());
				}
			}else {
				if (_state == GameField.GAME_STATE_WIN) {
					FontDepot
					.getInstance()
					.getFont(gl,
							FontDepot.FontIds.FONT_BIGGEST.id())
					.drawText(
							gl,
							TextDepot.instance().string(TextDepot.TEXT_YOU_WIN),
							new CGPoint(
									SCR_W / 2,
									SCR_H / 2 - 40),
									480,
									Font.FontAnchor.VCENTER
									.value()
									| Font.FontAnchor.HCENTER
									.value(),
									Font.FontAnchor.HCENTER
									.value());
				}else if (_state == GameField.GAME_STATE_LOSE) {
					FontDepot
					.getInstance()
					.getFont(gl,
							FontDepot.FontIds.FONT_BIGGEST.id())
					.drawText(
							gl,
							TextDepot.instance().string(TextDepot.TEXT_YOU_LOSE),
							new CGPoint(
									SCR_W / 2,
									SCR_H / 2 - 40),
									480,
									Font.FontAnchor.VCENTER
									.value()
									| Font.FontAnchor.HCENTER
									.value(),
									Font.FontAnchor.HCENTER
									.value());
				}
			}
			
		gl.glPopMatrix();
		gl.glPushMatrix();
		// Stays empty when _messageDifficulty matches none of the four levels; DIFF_CHEAT shows
		// the TEXT_FAST string.
		String difStr = "";
		if (_messageDifficulty == Consts.DIFFICULTY.DIFF_HARD.value) {
			difStr = TextDepot.instance().string(TextDepot.TEXT_HARD); 
		}
		else
			if (_messageDifficulty == Consts.DIFFICULTY.DIFF_NORMAL.value) {
				difStr = TextDepot.instance().string(TextDepot.TEXT_NORMAL);
			}
			else
				if(_messageDifficulty == Consts.DIFFICULTY.DIFF_EASY.value) {
					difStr = TextDepot.instance().string(TextDepot.TEXT_EASY);
				}
				else
					if (_messageDifficulty == Consts.DIFFICULTY.DIFF_CHEAT.value) {
						difStr = TextDepot.instance().string(TextDepot.TEXT_FAST);
					}

		// The rows move one-to-one with _y and are anchored TOP|HCENTER at x 0 after translating
		// to x 512 or 240; each row fills one value into a format string from TextDepot, and the
		// rows are spaced 30 units apart on iPad and 13 otherwise.
		if (iPadBuild) {
			gl.glTranslatef(512, _y + 20, 0);
			FontDepot
					.getInstance()
					.getFont(gl,
							FontDepot.FontIds.FONT_SMALL.id())
					.drawText(
							gl,
							String.format(TextDepot
									.instance().string(TextDepot.TEXT_STATISTIC_DIFFICULTY), difStr),
							new CGPoint(0, 0),
							480,
							Font.FontAnchor.TOP.value()
									| Font.FontAnchor.HCENTER
											.value(),
							Font.FontAnchor.HCENTER.value());
			FontDepot
					.getInstance()
					.getFont(gl,
							FontDepot.FontIds.FONT_SMALL.id())
					.drawText(
							gl,
							String.format(TextDepot
									.instance().string(TextDepot.TEXT_STATISTIC_MONEY), _messageMoney),
							new CGPoint(0, 30),
							480,
							Font.FontAnchor.TOP.value()
									| Font.FontAnchor.HCENTER
											.value(),
							Font.FontAnchor.HCENTER.value());
			FontDepot
					.getInstance()
					.getFont(gl,
							FontDepot.FontIds.FONT_SMALL.id())
					.drawText(
							gl,
							String.format(TextDepot
									.instance().string(TextDepot.TEXT_STATISTIC_KILLED), _messageKilled),
							new CGPoint(0, 60),
							480,
							Font.FontAnchor.TOP.value()
									| Font.FontAnchor.HCENTER
											.value(),
							Font.FontAnchor.HCENTER.value());
			FontDepot
					.getInstance()
					.getFont(gl,
							FontDepot.FontIds.FONT_SMALL.id())
					.drawText(
							gl,
							String.format(TextDepot
									.instance().string(TextDepot.TEXT_STATISTIC_BONUS), _messageBonus),
							new CGPoint(0, 90),
							480,
							Font.FontAnchor.TOP.value()
									| Font.FontAnchor.HCENTER
											.value(),
							Font.FontAnchor.HCENTER.value());
		}else {
		gl.glTranslatef(240, _y + 10, 0);
		FontDepot
				.getInstance()
				.getFont(gl,
						FontDepot.FontIds.FONT_SMALL_OLD_WHITE.id())
				.drawText(
						gl,
						String.format(TextDepot
								.instance().string(TextDepot.TEXT_STATISTIC_DIFFICULTY), difStr),
						new CGPoint(0, 0),
						480,
						Font.FontAnchor.TOP.value()
								| Font.FontAnchor.HCENTER
										.value(),
						Font.FontAnchor.HCENTER.value());
		FontDepot
				.getInstance()
				.getFont(gl,
						FontDepot.FontIds.FONT_SMALL_OLD_WHITE.id())
				.drawText(
						gl,
						String.format(TextDepot
								.instance().string(TextDepot.TEXT_STATISTIC_MONEY), _messageMoney),
						new CGPoint(0, 13),
						480,
						Font.FontAnchor.TOP.value()
								| Font.FontAnchor.HCENTER
										.value(),
						Font.FontAnchor.HCENTER.value());
		FontDepot
				.getInstance()
				.getFont(gl,
						FontDepot.FontIds.FONT_SMALL_OLD_WHITE.id())
				.drawText(
						gl,
						String.format(TextDepot
								.instance().string(TextDepot.TEXT_STATISTIC_KILLED), _messageKilled),
						new CGPoint(0, 26),
						480,
						Font.FontAnchor.TOP.value()
								| Font.FontAnchor.HCENTER
										.value(),
						Font.FontAnchor.HCENTER.value());
		FontDepot
				.getInstance()
				.getFont(gl,
						FontDepot.FontIds.FONT_SMALL_OLD_WHITE.id())
				.drawText(
						gl,
						String.format(TextDepot
								.instance().string(TextDepot.TEXT_STATISTIC_BONUS), _messageBonus),
						new CGPoint(0, 39),
						480,
						Font.FontAnchor.TOP.value()
								| Font.FontAnchor.HCENTER
										.value(),
						Font.FontAnchor.HCENTER.value());
		}
			
			
		gl.glPopMatrix();
	}

	/**
	 * Opening snaps to the target once within 40: with SCR_H 320 the target is 160, so _y 130 goes
	 * to 160, while _y 100 goes to 140. Closing drops 40 per step; once _y is no longer above
	 * -SCR_H/2 it is clamped there and _closed is set.
	 */
	@Override
	public void step(int stepIndex) {
		if (_remove) {
			if (_y > -SCR_H / 2) {
				_y -= 40;
			} else {
				_y = -SCR_H / 2;
				_closed = true;
			}
		} else {
			if (_y < SCR_H / 2)
				if (_y > SCR_H / 2 - 40) {
					_y = SCR_H / 2;
				} else {
					_y += 40;
				}
			else {
				_y = SCR_H / 2;
			}

			// Counts only the steps spent fully open, so the buttons stay idle until the panel has
			// rested for BUTTON_PRESS_DELAY steps.
			if (_y == SCR_H / 2)
				_delay++;

			if (_delay >= BUTTON_PRESS_DELAY) {
				_mainMenuButton.step(stepIndex);
				_nextLevelButton.step(stepIndex);
			}
			// The next-level button goes on to the next level after a win and restarts the level
			// after a loss.
			if (_mainMenuButton.wasClicked()) {
				_remove = true;
				_state = GameField.GAME_STATE_GOTO_MENU;
			}
			// If both buttons report a click in the same step, this check runs second and its
			// state replaces GOTO_MENU.
			if (_nextLevelButton.wasClicked()) {
				_remove = true;
				if (_state == GameField.GAME_STATE_WIN){
					_state = GameField.GAME_STATE_NEXT_LEVEL;
				}else {
				_state = GameField.GAME_STATE_RESTART_LEVEL;}
			}
		}
	}

	/**
	 * Touches go to both buttons, and each button decides from x, y and hash whether the touch is
	 * its own.
	 */
	public void handleTouchEnd(float x, float y, int hash) {
		_mainMenuButton.handleTouchEnd(x, y, hash);
		_nextLevelButton.handleTouchEnd(x, y, hash);
	}

	public void handleTouchBegin(float x, float y, int hash) {
		_mainMenuButton.handleTouchBegin(x, y, hash);
		_nextLevelButton.handleTouchBegin(x, y, hash);
	}

	public void handleTouchMoved(float x, float y, int hash) {

	}

	public boolean closed() {
		return _closed;
	}

	/**
	 * Labels the second button to match what a click on it does in step: next level after a win,
	 * restart otherwise.
	 */
	public void setState(int state) {
		_state = state;
		if (_state == GameField.GAME_STATE_WIN)
			_nextLevelButton.setText(TextDepot.instance().string(TextDepot.TEXT_NEXT_LEVEL));
		else 
			_nextLevelButton.setText(TextDepot.instance().string(TextDepot.TEXT_RESTART));
	}

	public int state() {
		return _state;
	}

	/**
	 * Stores the values that draw formats into the statistics rows on every frame.
	 */
	public void setMessage(int money, int bonus, int killed, int difficulty,
			boolean crack) {
		_messageDifficulty = difficulty;
		_messageBonus = bonus;
		_messageKilled = killed;
		_messageMoney = money;
	}
	
	private Button _mainMenuButton;
	private Button _nextLevelButton;

	private boolean _remove = false;
	private boolean _closed = false;
	private int _delay;
	private int _state;
	private int _messageMoney;
	private int _messageBonus;
	private int _messageKilled;
	private int _messageDifficulty;
	
	/**
	 * Number of fully open steps before the buttons are stepped.
	 */
	private final static int BUTTON_PRESS_DELAY = 40;

	/**
	 * Both buttons use texture 29, or 39 when pressed, and are mirrored about the middle: 115 and
	 * 365 around 240, or 225 and 799 around 512 on iPad. The second button's label is left for
	 * setState.
	 */
	public EndLevelWindow() {
		_mainMenuButton = new Button();
		_mainMenuButton.setTextureId(29);
		_mainMenuButton.setText(TextDepot.instance().string(TextDepot.TEXT_MAIN_MENU));
		_mainMenuButton
				.setTexturePressedId(39);
		if (iPadBuild) {
			_mainMenuButton.setPosition(new CGPoint(225, 630));
			_mainMenuButton.setSize(new CGSize(444, 102));
		}else {
			_mainMenuButton.setPosition(new CGPoint(115, 290));
			_mainMenuButton.setSize(new CGSize(214, 52));
		}
		_nextLevelButton = new Button();
		_nextLevelButton.setTextureId(29);
		_nextLevelButton
				.setTexturePressedId(39);
		if (iPadBuild) {
			_nextLevelButton.setPosition(new CGPoint(799, 630));
			_nextLevelButton.setSize(new CGSize(444, 102));
		}else {
			_nextLevelButton.setPosition(new CGPoint(365, 290));
			_nextLevelButton.setSize(new CGSize(214, 52));
		}
		_delay = 0;
	}

}
