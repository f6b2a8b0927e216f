/*
 * Drives the game's front-end menu screens: one array of 38 buttons is built once, and
 * setMenuState decides for each state which buttons are visible, where they sit and which header
 * text shows. The frame loop calls step, which advances the flame animation counter, reads button
 * clicks when no transition is running and turns each click into a settings change, a saved-slot
 * edit or a call to changeStaged. changeStaged fades an overlay out, switches the state through
 * setMenuState and fades back in, holding the static menuLock meanwhile, so clicks are ignored
 * mid-transition. draw paints background, header, scroll containers, buttons and the fade overlay,
 * and the handleTouch methods pass touches to the buttons and to the active scroll container. The
 * chosen difficulty, slot and level are read out through getters.
 */
package com.velvitec.medievalandroid.objects;

import android.util.Log;

import com.velvitec.medievalandroid.GameView;
import com.velvitec.medievalandroid.consts.Consts;
import com.velvitec.medievalandroid.graphics.CGPoint;
import com.velvitec.medievalandroid.graphics.CGRect;
import com.velvitec.medievalandroid.graphics.CGSize;
import com.velvitec.medievalandroid.graphics.DrawUtils;
import com.velvitec.medievalandroid.graphics.Font;
import com.velvitec.medievalandroid.graphics.FontDepot;
import com.velvitec.medievalandroid.graphics.RMSDepot;
import com.velvitec.medievalandroid.graphics.SoundDepot;
import com.velvitec.medievalandroid.graphics.TextDepot;
import com.velvitec.medievalandroid.graphics.TextureDepot;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class Menu {
	/**
	 * Whether the next game start should load the slot's save: Play, Load and Load Saved set it,
	 * and startGame clears it when the chosen slot has no resumable save, which sends the player
	 * to difficulty selection instead of straight to START_GAME.
	 */
	private boolean _load;

	/**
	 * Static and public, so it is shared by every Menu and visible outside; it is true from the
	 * first changeStaged call of a transition until the fade-in reaches 255, and while it is true
	 * step only advances the transition and skips button stepping and click handling.
	 */
	public static boolean menuLock = false;
	/**
	 * Current menuStates value; setMenuState is the only method here that assigns it. START_GAME
	 * and RESUME_GAME have no layout branch, so entering them only hides every button and leaves
	 * the value for the owner to read.
	 */
	public int _menuState;
	/**
	 * Target of the running transition; step keeps passing it to changeStaged while menuLock is
	 * set.
	 */
	private int _nextStage;

	/**
	 * Animation counter advanced every second step and wrapped from 46 back to 0, so it runs 0 to
	 * 45; draw shows flame frames only while it is below 30. Static, so every Menu shares one
	 * counter.
	 */
	public static int flameIndex = 0;
	private int _hardLevel;
	private int _gameSlot;
	private GameView gameView;
	/**
	 * Vertical gap in pixels used by most layouts, fixed at 5 by the constructor.
	 */
	int _buttonsDelta;

	/**
	 * Button captions indexed by buttonsIds.value; setMenuState overwrites most entries with
	 * TextDepot strings in the current language, while entries it does not touch, such as the five
	 * language names, keep these literals.
	 */
	String[] buttonsTexts = {
			"Play",
			"Load Game",
			"Resume",
			"Options",
			"Help",
			"About",
			"More games", // 6
			"Music ON",
			"Music OFF",
			"SFX ON",
			"SFX OFF",
			"Hard", // 11
			"Normal",
			"Easy",
			"Fast fire", // 14
			"Left-side",
			"Right-side", // 16
			"Auto Fire",
			"Show Arc",
			"Drag Fire", // 19
			"Language",
			"English",
			"Spanish",
			"Français",
			"Deutsch",
			"Russian", // 25
			"Back",
			"Empty",
			"Empty",
			"Empty",
			"Empty", // 30
			"Load Saved",
			"Yes",
			"No",
			"",
			"",
			"",
			""

	};

	/**
	 * Each value equals the button's index in buttons and buttonsTexts, and buttonsCount is the
	 * array length rather than a button. Reordering would misalign the captions, the ThumbButton
	 * range in the constructor and the click dispatch in step.
	 */
	private enum buttonsIds {
		BUTTON_PLAY(0),
		BUTTON_LOAD(1),
		BUTTON_RESUME(2),
		BUTTON_OPTIONS(3),
		BUTTON_HELP(4),
		BUTTON_ABOUT(5),
		BUTTON_MORE_GAMES(6),
		BUTTON_MUSIC_ON(7),
		BUTTON_MUSIC_OFF(8),
		BUTTON_SOUND_ON(9),
		BUTTON_SOUND_OFF(10),
		BUTTON_DIFFICULTY_HARD(11),
		BUTTON_DIFFICULTY_NORMAL(12),
		BUTTON_DIFFICULTY_EASY(13),
		BUTTON_DIFFICULTY_CHEAT(14),
		BUTTON_MODE_LEFT(15),
		BUTTON_MODE_RIGHT(16),
		BUTTON_SHOOT_TYPE1(17),
		BUTTON_SHOOT_TYPE2(18),
		BUTTON_SHOOT_TYPE3(19),
		BUTTON_LANGUAGE(20),
		BUTTON_LANGUAGE_ENGLISH(21),
		BUTTON_LANGUAGE_SPANISH(22),
		BUTTON_LANGUAGE_FRENCH(23),
		BUTTON_LANGUAGE_GERMAN(24),
		BUTTON_LANGUAGE_RUSSIAN(25),
		BUTTON_BACK(26),
		BUTTON_SLOT1(27),
		BUTTON_SLOT2(28),
		BUTTON_SLOT3(29),
		BUTTON_SLOT4(30),
		BUTTON_LOAD_SAVED(31), 
		BUTTON_YES(32), 
		BUTTON_NO(33),
		BUTTON_OPEN_FEINT(34),
		BUTTON_RATE_ME(35),
		BUTTON_FULL_VERSION(36),
		BUTTON_COMING_SOON(37),
		buttonsCount(38);
		public final int value;

		private buttonsIds(int value) {
			this.value = value;
		}
	};

	/**
	 * Indexes 27 to 30 hold ThumbButton objects, which the slot layout casts to; every other index
	 * holds a plain Button.
	 */
	private Button[] buttons = new Button[buttonsIds.buttonsCount.value];
	/**
	 * Fade level from 0 to 255: draw covers the screen with a rectangle of alpha 255 - _alpha, so
	 * 0 is fully covered and 255 draws no overlay. The constructor leaves it at 0, so the overlay
	 * covers the screen until setAlpha or a transition raises it.
	 */
	private int _alpha;
	/**
	 * Title drawn at the top of the screen; an empty string makes drawMenuHeader draw nothing.
	 */
	private String _headerText = "";
	/**
	 * Persisted under LeftyMode: 0 makes Options show the Right-side button, and any other value
	 * shows the Left-side button.
	 */
	private int _leftyMode;

	/**
	 * Menu states.
	 */

	public enum menuStates {
		MENU_STATE_MAIN(0),
		MENU_STATE_OPTIONS(1),
		MENU_STATE_OPTIONS_SOUND_ON(2),
		MENU_STATE_OPTIONS_SOUND_OFF(3),
		MENU_STATE_OPTIONS_MUSIC_ON(4),
		MENU_STATE_OPTIONS_MUSIC_OFF(5),
		MENU_STATE_OPTIONS_LANGUAGE_A(6),
		MENU_STATE_OPTIONS_LANGUAGE_B(7),
		MENU_STATE_SELECT_HARD_LEVEL(8),
		MENU_STATE_MODE_LEFT(9), 
		MENU_STATE_MODE_RIGHT(10),
		MENU_STATE_MODE_SHOOT1(11),
		MENU_STATE_MODE_SHOOT2(12),
		MENU_STATE_MODE_SHOOT3(13),
		MENU_STATE_HELP(14), 
		MENU_STATE_ABOUT(15),
		MENU_STATE_SELECT_SLOT(16),
		MENU_STATE_START_GAME(17),
		MENU_STATE_RESUME_GAME(18),
		MENU_STATE_CONFIRM_CLEAR_SLOT(19),
		MENU_STATE_COMING_SOON(20),
		MENU_STATE_LANGUAGE(21),
		MENU_STATE_EXIT_CONFIRMATION(22),
		MENU_STATE_MORE_GAMES(23);

		public final int value;

		private menuStates(int value) {
			this.value = value;
		}
	}

	/**
	 * Passed among the format arguments of the About text.
	 */
	static private final int REVISION = 9;

	/**
	 * Starts the menu sound, loads the two persisted option values and builds all 38 buttons with
	 * the same texture, a 214x52 size and a placeholder column position of 60 + i * 60;
	 * setMenuState later moves the buttons a state shows. The scroll containers are created here
	 * but filled later: help by initHelpContainer, about on each entry into the About state.
	 */
	public Menu(GameView gameView) {
		this.gameView = gameView;
		_buttonsDelta = 5;
		_alpha = 0;
		SoundDepot.instance().playSound(SoundDepot.SOUND_MENU);
		_leftyMode = RMSDepot.instance().loadInt("LeftyMode", 0);
		_shootType = RMSDepot.instance().loadInt("shootType", 0);
		for (int i = 0; i < buttonsIds.buttonsCount.value; i++) {
			// Slots 27 to 30 must be ThumbButton because setMenuState casts them to set the slot
			// number and the empty flag.
			if (i >= buttonsIds.BUTTON_SLOT1.value && i <= buttonsIds.BUTTON_SLOT4.value) {
				buttons[i] = new ThumbButton();
			} else {
				buttons[i] = new Button();
			}
			buttons[i].setTextureId(29);
			buttons[i].setSize(new CGSize(214, 52));
			buttons[i].setPosition(GameView.SCR_W / 2, 60 + i * 60);
			buttons[i].setText(buttonsTexts[i]);
			buttons[i].setTexturePressedId(39);
		}
		_helpContainer = new ScrollTextContainer();
		_aboutContainer = new ScrollTextContainer();
	}

	/**
	 * Always false here: nothing in this class assigns it, so every layout applies its phone
	 * offsets and the slot grid uses the smaller gaps.
	 */
	private boolean iPadBuild = false;

	// Setting up texts and positions according to checked state
	public void setMenuState(GL10 gl, int state) {
		buttonsTexts[buttonsIds.BUTTON_PLAY.value] = TextDepot.instance().string(TextDepot.TEXT_PLAY);
		buttonsTexts[buttonsIds.BUTTON_LOAD.value] = TextDepot.instance().string(TextDepot.TEXT_LOAD_GAME);
		buttonsTexts[buttonsIds.BUTTON_RESUME.value] = TextDepot.instance().string(TextDepot.TEXT_RESUME);
		buttonsTexts[buttonsIds.BUTTON_OPTIONS.value] = TextDepot.instance().string(TextDepot.TEXT_OPTIONS);
		buttonsTexts[buttonsIds.BUTTON_HELP.value] = TextDepot.instance().string(TextDepot.TEXT_HELP);
		buttonsTexts[buttonsIds.BUTTON_ABOUT.value] = TextDepot.instance().string(TextDepot.TEXT_ABOUT);
		buttonsTexts[buttonsIds.BUTTON_MORE_GAMES.value] = TextDepot.instance().string(TextDepot.TEXT_MORE_GAMES);
		buttonsTexts[buttonsIds.BUTTON_MUSIC_ON.value] = TextDepot.instance().string(TextDepot.TEXT_MUSIC_ON);
		buttonsTexts[buttonsIds.BUTTON_MUSIC_OFF.value] = TextDepot.instance().string(TextDepot.TEXT_MUSIC_OFF);
		buttonsTexts[buttonsIds.BUTTON_SOUND_ON.value] = TextDepot.instance().string(TextDepot.TEXT_SFX_ON);
		buttonsTexts[buttonsIds.BUTTON_SOUND_OFF.value] = TextDepot.instance().string(TextDepot.TEXT_SFX_OFF);

		buttonsTexts[buttonsIds.BUTTON_DIFFICULTY_HARD.value] = TextDepot.instance().string(TextDepot.TEXT_HARD);
		buttonsTexts[buttonsIds.BUTTON_DIFFICULTY_NORMAL.value] = TextDepot.instance().string(TextDepot.TEXT_NORMAL);
		buttonsTexts[buttonsIds.BUTTON_DIFFICULTY_EASY.value] = TextDepot.instance().string(TextDepot.TEXT_EASY);
		buttonsTexts[buttonsIds.BUTTON_DIFFICULTY_CHEAT.value] = TextDepot.instance().string(TextDepot.TEXT_FAST_FIRE);

		buttonsTexts[buttonsIds.BUTTON_MODE_LEFT.value] = TextDepot.instance().string(TextDepot.TEXT_LEFT_SIDE);
		// Numeric TextDepot ids supply the right-side caption and the three shoot-type captions.
		buttonsTexts[buttonsIds.BUTTON_MODE_RIGHT.value] = TextDepot.instance().string(
				28);

		buttonsTexts[buttonsIds.BUTTON_SHOOT_TYPE1.value] = TextDepot.instance().string(
				29);
		buttonsTexts[buttonsIds.BUTTON_SHOOT_TYPE2.value] = TextDepot.instance().string(
				30);
		buttonsTexts[buttonsIds.BUTTON_SHOOT_TYPE3.value] = TextDepot.instance().string(
				31);

		buttonsTexts[buttonsIds.BUTTON_BACK.value] = TextDepot.instance().string(TextDepot.TEXT_BACK);
		
		buttonsTexts[buttonsIds.BUTTON_SLOT1.value] = TextDepot.instance().string(TextDepot.TEXT_EMPTY);
		buttonsTexts[buttonsIds.BUTTON_SLOT2.value] = TextDepot.instance().string(TextDepot.TEXT_EMPTY);
		buttonsTexts[buttonsIds.BUTTON_SLOT3.value] = TextDepot.instance().string(TextDepot.TEXT_EMPTY);
		buttonsTexts[buttonsIds.BUTTON_SLOT4.value] = TextDepot.instance().string(TextDepot.TEXT_EMPTY);

		buttonsTexts[buttonsIds.BUTTON_LOAD_SAVED.value] = TextDepot.instance().string(TextDepot.TEXT_LOAD_SAVED);
		buttonsTexts[buttonsIds.BUTTON_YES.value] = TextDepot.instance().string(TextDepot.TEXT_YES);
		buttonsTexts[buttonsIds.BUTTON_NO.value] = TextDepot.instance().string(TextDepot.TEXT_NO);
		buttonsTexts[buttonsIds.BUTTON_LANGUAGE.value] = TextDepot.instance().string(TextDepot.TEXT_LANGUAGE);
		int i;
		// Captions are pushed to the buttons on every call so they follow any language change made
		// since the last state.
		for (i = 0; i < buttonsIds.buttonsCount.value; i++) {
			buttons[i].setText(buttonsTexts[i]);
		}
		// Every button starts hidden and enabled; the branch below shows again only the buttons of
		// the new state.
		for (i = 0; i < buttonsIds.buttonsCount.value; i++) {
			buttons[i].setVisible(false);
			buttons[i].setEnabled(true);
		}
		// About rebuilds its text and image on each entry, so the container is emptied whenever
		// any other state is set.
		if (state != menuStates.MENU_STATE_ABOUT.value) {
			_aboutContainer.clearAll();
		}
		_menuState = state;
		if (_menuState == menuStates.MENU_STATE_CONFIRM_CLEAR_SLOT.value) {
			_headerText = TextDepot.instance().string(TextDepot.TEXT_CLEAR_SLOT_CONFIRMATION);

			// Two buttons centered vertically: with SCR_H 320 and the constructor's button height
			// of 52, firstY = (320 - 104 - 5) / 2 + 26 = 131 after the int cast, and No sits 57
			// below at 188.
			int colButtons = 2;
			int firstY = (int) ((GameView.SCR_H - colButtons
					* buttons[buttonsIds.BUTTON_PLAY.value].height() - _buttonsDelta * 1) / 2 + buttons[buttonsIds.BUTTON_PLAY.value]
					.height() / 2);
			int deltaY = (int) (buttons[buttonsIds.BUTTON_PLAY.value].height() + _buttonsDelta);

			buttons[buttonsIds.BUTTON_YES.value].setVisible(true);
			buttons[buttonsIds.BUTTON_YES.value].setPosition(GameView.SCR_W / 2, firstY);

			buttons[buttonsIds.BUTTON_NO.value].setVisible(true);
			buttons[buttonsIds.BUTTON_NO.value].setPosition(GameView.SCR_W / 2, firstY + deltaY);

		} else if (_menuState == menuStates.MENU_STATE_MAIN.value) {

			// showLoadButton is fixed false here, so the Load button stays hidden in both main
			// layouts.
			boolean showLoadButton = false;
			// dopButton is 0, so it adds nothing to the row counts.
			int dopButton = 0;
			_headerText = "";
			// A CanResume of 0 means there is no resumable game, which selects the layout without
			// Resume.
			if (RMSDepot.instance().loadInt("CanResume", 0) == 0) {       //no saved games

				// Example with SCR_H 320: firstY = (320 - 5 * 52 - 20) / 2 + 26 = 46, plus 20
				// gives 66; deltaY = 52 - 7 + 5 = 50, so Play, Options, Help and About land at 66,
				// 116, 166 and 216.
				int colButtons = 5 + dopButton;
				int firstY = (int) ((GameView.SCR_H - colButtons
						* buttons[buttonsIds.BUTTON_PLAY.value].height() - _buttonsDelta * 4) / 2 + buttons[buttonsIds.BUTTON_PLAY.value]
						.height() / 2);
				int deltaY = (int) (buttons[buttonsIds.BUTTON_PLAY.value].height() - 7 + _buttonsDelta);
				if(!iPadBuild)firstY+=20;
				buttons[buttonsIds.BUTTON_PLAY.value].setVisible(true);
				buttons[buttonsIds.BUTTON_PLAY.value].setPosition(GameView.SCR_W / 2, firstY);

				if (showLoadButton) {
					buttons[buttonsIds.BUTTON_LOAD.value].setVisible(true);
					buttons[buttonsIds.BUTTON_LOAD.value].setPosition(GameView.SCR_W / 2, firstY + deltaY);
				}
				buttons[buttonsIds.BUTTON_OPTIONS.value].setVisible(true);
				buttons[buttonsIds.BUTTON_OPTIONS.value].setPosition(GameView.SCR_W / 2, firstY + deltaY * 1);

				buttons[buttonsIds.BUTTON_HELP.value].setVisible(true);
				buttons[buttonsIds.BUTTON_HELP.value].setPosition(GameView.SCR_W / 2, firstY + deltaY * 2);

				buttons[buttonsIds.BUTTON_ABOUT.value].setVisible(true);
				buttons[buttonsIds.BUTTON_ABOUT.value].setPosition(GameView.SCR_W / 2, firstY + deltaY * 3);
			} else {            //has saved games
				// Six rows of height - 7, with the same 320 example: firstY = (320 - 270 - 25) / 2
				// + 22.5 = 35, plus 20 is 55; deltaY = 47 - 3 = 44, so Resume, Play, Options, Help
				// and About sit at 55, 99, 143, 187 and 231.
				int colButtons = 6 + dopButton;
				int firstY = (int) ((GameView.SCR_H - colButtons
						* (buttons[buttonsIds.BUTTON_PLAY.value].height() - 7) - _buttonsDelta * 5) / 2 + (buttons[buttonsIds.BUTTON_PLAY.value]
						.height() - 7) / 2);
				int deltaY = (int) (buttons[buttonsIds.BUTTON_PLAY.value].height() - 10 + _buttonsDelta);
				if(!iPadBuild){
					firstY +=20;
					deltaY-=3;
				}
				buttons[buttonsIds.BUTTON_RESUME.value].setVisible(true);
				buttons[buttonsIds.BUTTON_RESUME.value].setPosition(GameView.SCR_W / 2, firstY);

				buttons[buttonsIds.BUTTON_PLAY.value].setVisible(true);
				buttons[buttonsIds.BUTTON_PLAY.value].setPosition(GameView.SCR_W / 2, firstY + deltaY);

				if (showLoadButton) {
					buttons[buttonsIds.BUTTON_LOAD.value].setVisible(true);
					buttons[buttonsIds.BUTTON_LOAD.value].setPosition(GameView.SCR_W / 2, firstY + deltaY * 1);
				}
				buttons[buttonsIds.BUTTON_OPTIONS.value].setVisible(true);
				buttons[buttonsIds.BUTTON_OPTIONS.value].setPosition(GameView.SCR_W / 2, firstY + deltaY * 2);

				buttons[buttonsIds.BUTTON_HELP.value].setVisible(true);
				buttons[buttonsIds.BUTTON_HELP.value].setPosition(GameView.SCR_W / 2, firstY + deltaY * 3);

				buttons[buttonsIds.BUTTON_ABOUT.value].setVisible(true);
				buttons[buttonsIds.BUTTON_ABOUT.value].setPosition(GameView.SCR_W / 2, firstY + deltaY * 4);

			}
		} else if (_menuState == menuStates.MENU_STATE_HELP.value) {

			_headerText = TextDepot.instance().string(TextDepot.TEXT_HELP);
			// Help drops the main-menu background texture; draw only asks for that texture in the
			// main and options states, so Help draws TEXTURE_BACKGROUND instead.
			TextureDepot.getInstance().removeTexture(gl, TextureDepot.textureIds.TEXTURE_MAIN_MENU_BACKGROUND.value);

			buttons[buttonsIds.BUTTON_BACK.value].setVisible(true);
			// Back sits against the bottom edge, 5 pixels up: y = SCR_H - height / 2 - 5.
			buttons[buttonsIds.BUTTON_BACK.value].setPosition(GameView.SCR_W / 2, (int) (GameView.SCR_H - buttons[buttonsIds.BUTTON_BACK.value]
					.height() / 2 - 5));
			// Only position and visibility are set here; the help texts come from
			// initHelpContainer, which has to have run before the container has anything to show.
			_helpContainer.setPosition(new CGPoint(15, 40));
			_helpContainer.setVisible(true);
		} else if (_menuState == menuStates.MENU_STATE_MORE_GAMES.value) {
			_headerText = "";
			buttons[buttonsIds.BUTTON_BACK.value].setVisible(true);
			buttons[buttonsIds.BUTTON_BACK.value].setPosition(GameView.SCR_W / 2, (int) (GameView.SCR_H - buttons[buttonsIds.BUTTON_BACK.value]
					.height() / 2));
		} else if (state == menuStates.MENU_STATE_SELECT_HARD_LEVEL.value) {
			// Buttons run Easy, Normal, Hard from the top down. With SCR_H 320: firstY = (320 -
			// 260 - 20) / 2 + 26 + 5 = 51, plus 10 is 61; deltaY = 57 - 3 = 54, giving Easy 61,
			// Normal 115, Hard 169 and Back at 61 + 216 + 10 = 287.
			_headerText = TextDepot.instance().string(TextDepot.TEXT_SELECT_GAME_MODE);
			int colButtons = 5;
			int firstY = (int) ((GameView.SCR_H - colButtons
					* buttons[buttonsIds.BUTTON_PLAY.value].height() - _buttonsDelta * 4) / 2 + buttons[buttonsIds.BUTTON_PLAY.value]
					.height() / 2 + 5);
			int deltaY = (int) (buttons[buttonsIds.BUTTON_PLAY.value].height() + _buttonsDelta);
			if(!iPadBuild){
				firstY +=10;
				deltaY-=3;
			}
			buttons[buttonsIds.BUTTON_DIFFICULTY_HARD.value].setVisible(true);
			buttons[buttonsIds.BUTTON_DIFFICULTY_HARD.value].setPosition(GameView.SCR_W / 2, firstY + deltaY * 2);
			
			buttons[buttonsIds.BUTTON_DIFFICULTY_NORMAL.value].setVisible(true);
			buttons[buttonsIds.BUTTON_DIFFICULTY_NORMAL.value].setPosition(GameView.SCR_W / 2, firstY + deltaY);

			buttons[buttonsIds.BUTTON_DIFFICULTY_EASY.value].setVisible(true);
			buttons[buttonsIds.BUTTON_DIFFICULTY_EASY.value].setPosition(GameView.SCR_W / 2, firstY);

			buttons[buttonsIds.BUTTON_BACK.value].setVisible(true);
			buttons[buttonsIds.BUTTON_BACK.value].setPosition(GameView.SCR_W / 2,
					firstY + deltaY * 4 + 10);
		} else if (state == menuStates.MENU_STATE_OPTIONS.value
				|| state == menuStates.MENU_STATE_OPTIONS_SOUND_ON.value
				|| state == menuStates.MENU_STATE_OPTIONS_SOUND_OFF.value
				|| state == menuStates.MENU_STATE_OPTIONS_MUSIC_ON.value
				|| state == menuStates.MENU_STATE_OPTIONS_MUSIC_OFF.value
				|| state == menuStates.MENU_STATE_MODE_LEFT.value
				|| state == menuStates.MENU_STATE_MODE_RIGHT.value
				|| state == menuStates.MENU_STATE_MODE_SHOOT1.value
				|| state == menuStates.MENU_STATE_MODE_SHOOT2.value
				|| state == menuStates.MENU_STATE_MODE_SHOOT3.value
				|| state == menuStates.MENU_STATE_OPTIONS_LANGUAGE_A.value
				|| state == menuStates.MENU_STATE_OPTIONS_LANGUAGE_B.value) {

			// All twelve options states share this layout; each toggle row shows only the button
			// matching the current setting, so a click flips the setting and the next rebuild
			// shows the opposite button. With SCR_H 320: firstY = (320 - 312 - 25) / 2 + 46 = 37
			// after the cast, plus 17 is 54, and deltaY = 51 - 5 = 46, so Language, Music, SFX,
			// hand side and shoot type fall at 54, 100, 146, 192 and 238.
			_headerText = TextDepot.instance().string(TextDepot.TEXT_OPTIONS);

			int colButtons = 6;
			int firstY = (int) ((GameView.SCR_H - colButtons
					* buttons[buttonsIds.BUTTON_PLAY.value].height() - _buttonsDelta * 5) / 2 + buttons[buttonsIds.BUTTON_PLAY.value]
					.height() / 2 + 20);
			int deltaY = (int) (buttons[buttonsIds.BUTTON_PLAY.value].height() - 6 + _buttonsDelta);
			if(!iPadBuild){
				firstY +=17;
				deltaY-=5;
			}
			buttons[buttonsIds.BUTTON_LANGUAGE.value].setVisible(true);
			buttons[buttonsIds.BUTTON_LANGUAGE.value].setPosition(GameView.SCR_W / 2, firstY);

			if (SoundDepot.instance().isSoundEnabled()) {
				buttons[buttonsIds.BUTTON_SOUND_ON.value].setVisible(true);
				buttons[buttonsIds.BUTTON_SOUND_ON.value].setPosition(GameView.SCR_W / 2, firstY + deltaY * 2);
			} else {
				buttons[buttonsIds.BUTTON_SOUND_OFF.value].setVisible(true);
				buttons[buttonsIds.BUTTON_SOUND_OFF.value].setPosition(GameView.SCR_W / 2, firstY + deltaY * 2);
			}

			if (SoundDepot.instance().isMusicEnabled()) {
				buttons[buttonsIds.BUTTON_MUSIC_ON.value].setVisible(true);
				buttons[buttonsIds.BUTTON_MUSIC_ON.value].setPosition(GameView.SCR_W / 2, firstY + deltaY);
			} else {
				buttons[buttonsIds.BUTTON_MUSIC_OFF.value].setVisible(true);
				buttons[buttonsIds.BUTTON_MUSIC_OFF.value].setPosition(GameView.SCR_W / 2, firstY + deltaY);
			}

			if (_leftyMode == 0) {
				buttons[buttonsIds.BUTTON_MODE_RIGHT.value].setVisible(true);
				buttons[buttonsIds.BUTTON_MODE_RIGHT.value].setPosition(GameView.SCR_W / 2, firstY + deltaY * 3);
			} else {
				buttons[buttonsIds.BUTTON_MODE_LEFT.value].setVisible(true);
				buttons[buttonsIds.BUTTON_MODE_LEFT.value].setPosition(GameView.SCR_W / 2, firstY + deltaY * 3);
			}

			// A _shootType of 0, 1 or 2 shows the matching button; any other stored value leaves
			// that row empty.
			switch (_shootType) {
				case 0:
					buttons[buttonsIds.BUTTON_SHOOT_TYPE1.value].setVisible(true);
					buttons[buttonsIds.BUTTON_SHOOT_TYPE1.value].setPosition(GameView.SCR_W / 2, firstY + deltaY * 4);
					break;
				case 1:
					buttons[buttonsIds.BUTTON_SHOOT_TYPE2.value].setVisible(true);
					buttons[buttonsIds.BUTTON_SHOOT_TYPE2.value].setPosition(GameView.SCR_W / 2, firstY + deltaY * 4);
					break;
				case 2:
					buttons[buttonsIds.BUTTON_SHOOT_TYPE3.value].setVisible(true);
					buttons[buttonsIds.BUTTON_SHOOT_TYPE3.value].setPosition(GameView.SCR_W / 2, firstY + deltaY * 4);
				default:
					break;
			}

			buttons[buttonsIds.BUTTON_BACK.value].setVisible(true);
			// Back uses a fixed y of 295 rather than the computed rows.
			buttons[buttonsIds.BUTTON_BACK.value].setPosition(GameView.SCR_W / 2, 47 + 248);
		} else if (_menuState == menuStates.MENU_STATE_ABOUT.value) {
			_headerText = "";
			buttons[buttonsIds.BUTTON_BACK.value].setVisible(true);
			buttons[buttonsIds.BUTTON_BACK.value].setPosition(GameView.SCR_W / 2,
					(int) (GameView.SCR_H - buttons[buttonsIds.BUTTON_BACK.value].height() / 2 - 5));
			_aboutContainer.setPosition(new CGPoint(0, 15));
			_aboutContainer.setSize(new CGSize(480, 280));
			// The formatted text has its double line breaks collapsed to single ones before it
			// becomes the container's only text block; the image added below is atlas image 721,
			// the same one draw puts at the top of the main menu.
			String[] _AboutcontainerText = { String.format(
					TextDepot.instance().string(
							60), 1, 0, REVISION, 2010).replace("\n\n",
					"\n")};
			int[] _containerFonts = new int[] { FontDepot.FontIds.FONT_DEFAULT.id()};
			_aboutContainer.setTexts(gl, _AboutcontainerText, 1, _containerFonts);
			_aboutContainer.addImage(721, 160, 10, 160, 48);
			_aboutContainer.setVisible(true);
		} else if (_menuState == menuStates.MENU_STATE_SELECT_SLOT.value) {
			/**
			 * Stuff for select saved level slot
			 */
			_headerText = TextDepot.instance().string(TextDepot.TEXT_SELECT_GAME_SLOT);
			// Slot buttons get their thumbnail texture and 176x128 size before the grid math
			// below, which reads their height and width.
			for (i = 0; i < 4; i++) {
				buttons[buttonsIds.BUTTON_SLOT1.value + i].setTextureId(40);
				buttons[buttonsIds.BUTTON_SLOT1.value + i].setSize(new CGSize(176, 128));
				ThumbButton thumbButton = (ThumbButton) buttons[buttonsIds.BUTTON_SLOT1.value + i];
				thumbButton.setGameSlot(i + 1);
			}

			// Gaps between slot cells; the phone values are 0 vertically and 10 horizontally.
			int delta_Y = 0;    //space between elements 
			int delta_X = 10;    //space between elements 
			if(iPadBuild){
				delta_Y = 30;    //space between elements 
				delta_X = 80;    //space between elements 
			}
			
			int colButtonsX = 2;
			int colButtonsY = 2;
			// A 2x2 grid of slots plus Back, centered. With a 480x320 screen and a Back height of
			// 52: firstY = (320 - 256 - 52) / 2 + 64 + 22 = 92, minus 5 is 87; firstX = (480 - 352
			// - 10) / 2 + 88 = 147 and deltaX = 186, so the slots sit at (147, 87), (333, 87),
			// (147, 215) and (333, 215).
			int firstY = (int) ((GameView.SCR_H - colButtonsY
					* buttons[buttonsIds.BUTTON_SLOT1.value].height() - delta_Y * 1 - buttons[buttonsIds.BUTTON_BACK.value]
					.height() - delta_Y) / 2 + buttons[buttonsIds.BUTTON_SLOT1.value]
					.height() / 2) + 22;
			int deltaY = (int) (buttons[buttonsIds.BUTTON_SLOT1.value].height() + delta_Y);
			int firstX = (int) ((GameView.SCR_W - colButtonsX
					* buttons[buttonsIds.BUTTON_SLOT1.value].width() - delta_X * 1) / 2 + buttons[buttonsIds.BUTTON_SLOT1.value]
					.width() / 2);
			int deltaX = (int) (buttons[buttonsIds.BUTTON_SLOT1.value].width() + delta_X);
			firstY-=5;
			for (int j = 0; j < colButtonsY; j++) {
				for (i = 0; i < colButtonsX; i++) {
					// j * colButtonsX + i + 1 is the slot number 1 to 4, matching the
					// slotNCanResume and slotNName keys.
					buttons[buttonsIds.BUTTON_SLOT1.value + j * colButtonsX + i].setVisible(true);
					buttons[buttonsIds.BUTTON_SLOT1.value + j * colButtonsX + i].setPosition(firstX + i
							* deltaX, firstY + j * deltaY);
					// A slot with a nonzero slotNCanResume shows its saved name, or ----- when no
					// name is stored, and is marked not empty; otherwise it is marked empty and
					// gets the localized empty caption.
					if (RMSDepot.instance().loadInt(
							String.format("slot%dCanResume", (j * colButtonsX + i + 1)), 0) != 0) {
						buttons[buttonsIds.BUTTON_SLOT1.value + j * colButtonsX + i].setText(RMSDepot.instance()
								.loadString(String.format("slot%dName", (j * colButtonsX + i + 1)),
										"-----"));

						ThumbButton thumbButton = (ThumbButton) buttons[buttonsIds.BUTTON_SLOT1.value + j
								* colButtonsX + i];
						thumbButton.setEmpty(false);
					} else {
						ThumbButton thumbButton = (ThumbButton) buttons[buttonsIds.BUTTON_SLOT1.value + j
								* colButtonsX + i];
						thumbButton.setEmpty(true);
						buttons[buttonsIds.BUTTON_SLOT1.value + j * colButtonsX + i].setText(TextDepot
								.instance().string(TextDepot.TEXT_EMPTY));
					}

					buttons[buttonsIds.BUTTON_SLOT1.value + j * colButtonsX + i].setTexturePressedId(41);
					buttons[buttonsIds.BUTTON_SLOT1.value + j * colButtonsX + i].setSize(new CGSize(176, 128));
				}
			}

			// Back goes below the grid: 2 * 128 + 87 - 45 = 298 in the example above.
			buttons[buttonsIds.BUTTON_BACK.value].setVisible(true);
			buttons[buttonsIds.BUTTON_BACK.value].setPosition(GameView.SCR_W / 2, colButtonsY * deltaY
					+ firstY - 45);
		} else if (_menuState == menuStates.MENU_STATE_LANGUAGE.value) {
					// The header is a fixed English string, and this layout shows no Back button;
					// each language button returns to the main menu by itself.
					_headerText = "SELECT LANGUAGE:";
					int colButtons = 5;
					int firstY = (int) ((GameView.SCR_H - colButtons
							* buttons[buttonsIds.BUTTON_PLAY.value].height() - _buttonsDelta * 4) / 2 + buttons[buttonsIds.BUTTON_PLAY.value]
							.height() / 2 + 20);
					// Example with SCR_H 320: firstY = (320 - 260 - 20) / 2 + 26 + 20 = 66 and
					// deltaY = 51, so the five languages sit 51 apart from 66 to 270.
					int deltaY = (int) (buttons[buttonsIds.BUTTON_PLAY.value].height() - 6 + _buttonsDelta);
					
					// ****************************************
					// ***** English ******
					// ****************************************
					buttons[buttonsIds.BUTTON_LANGUAGE_ENGLISH.value].setVisible(true);
					buttons[buttonsIds.BUTTON_LANGUAGE_ENGLISH.value].setPosition(GameView.SCR_W / 2, firstY);

					// ****************************************
					// ***** Spanish ******
					// ****************************************
					buttons[buttonsIds.BUTTON_LANGUAGE_SPANISH.value].setVisible(true);
					buttons[buttonsIds.BUTTON_LANGUAGE_SPANISH.value].setPosition(GameView.SCR_W / 2, firstY + deltaY * 1);

					// ****************************************
					// ***** French *******
					// ****************************************
					buttons[buttonsIds.BUTTON_LANGUAGE_FRENCH.value].setVisible(true);
					buttons[buttonsIds.BUTTON_LANGUAGE_FRENCH.value].setPosition(GameView.SCR_W / 2, firstY + deltaY * 2);

					// ****************************************
					// ***** German *******
					// ****************************************
					buttons[buttonsIds.BUTTON_LANGUAGE_GERMAN.value].setVisible(true);
					buttons[buttonsIds.BUTTON_LANGUAGE_GERMAN.value].setPosition(GameView.SCR_W / 2, firstY + deltaY * 3);

					// ****************************************
					// ***** Russian ******
					// ****************************************
					buttons[buttonsIds.BUTTON_LANGUAGE_RUSSIAN.value].setVisible(true);
					buttons[buttonsIds.BUTTON_LANGUAGE_RUSSIAN.value].setPosition(GameView.SCR_W / 2, firstY + deltaY * 4);
		}
	}
	/**
	 * Fills the help scroll container with the twenty help strings in the current language; it has
	 * to run before the Help state is shown and again after a language change, as the language
	 * button in step does. Font ids alternate, the biggest font for even entries and the default
	 * for odd ones, and the two arrays pair up by index.
	 */
	public void initHelpContainer(GL10 gl){
		_helpContainer.setSize(new CGSize(450, 210));

		String[] _containerText = { TextDepot.instance().string(TextDepot.TEXT_HELP_1),
				TextDepot.instance().string(TextDepot.TEXT_HELP_2),
				TextDepot.instance().string(TextDepot.TEXT_HELP_3),
				TextDepot.instance().string(TextDepot.TEXT_HELP_4),
				TextDepot.instance().string(TextDepot.TEXT_HELP_5),
				TextDepot.instance().string(TextDepot.TEXT_HELP_6),
				TextDepot.instance().string(TextDepot.TEXT_HELP_7),
				TextDepot.instance().string(TextDepot.TEXT_HELP_8),
				TextDepot.instance().string(TextDepot.TEXT_HELP_9),
				TextDepot.instance().string(TextDepot.TEXT_HELP_10),
				TextDepot.instance().string(TextDepot.TEXT_HELP_11),
				TextDepot.instance().string(TextDepot.TEXT_HELP_12),
				TextDepot.instance().string(TextDepot.TEXT_HELP_13),
				TextDepot.instance().string(TextDepot.TEXT_HELP_14),
				TextDepot.instance().string(TextDepot.TEXT_HELP_15),
				TextDepot.instance().string(TextDepot.TEXT_HELP_16),
				TextDepot.instance().string(TextDepot.TEXT_HELP_17),
				TextDepot.instance().string(TextDepot.TEXT_HELP_18),
				TextDepot.instance().string(TextDepot.TEXT_HELP_19),
				TextDepot.instance().string(TextDepot.TEXT_HELP_20)
		};
		int[] _containerFontsiPhone = new int[] { FontDepot.FontIds.FONT_BIGGEST.id(),
				FontDepot.FontIds.FONT_DEFAULT.id(), FontDepot.FontIds.FONT_BIGGEST.id(), FontDepot.FontIds.FONT_DEFAULT.id(),
				FontDepot.FontIds.FONT_BIGGEST.id(), FontDepot.FontIds.FONT_DEFAULT.id(), FontDepot.FontIds.FONT_BIGGEST.id(),
				FontDepot.FontIds.FONT_DEFAULT.id(), FontDepot.FontIds.FONT_BIGGEST.id(), FontDepot.FontIds.FONT_DEFAULT.id(),
				FontDepot.FontIds.FONT_BIGGEST.id(), FontDepot.FontIds.FONT_DEFAULT.id(), FontDepot.FontIds.FONT_BIGGEST.id(),
				FontDepot.FontIds.FONT_DEFAULT.id(), FontDepot.FontIds.FONT_BIGGEST.id(), FontDepot.FontIds.FONT_DEFAULT.id(),
				FontDepot.FontIds.FONT_BIGGEST.id(), FontDepot.FontIds.FONT_DEFAULT.id(), FontDepot.FontIds.FONT_BIGGEST.id(),
				FontDepot.FontIds.FONT_DEFAULT.id() };
		
		// Writes every help string to the debug log; nothing else depends on it.
		for(int i =0;i<_containerText.length;i++){
			Log.d("Menu", "HELP TEXT="+_containerText[i]);
		}
		_helpContainer.setTexts(gl, _containerText, _containerText.length, _containerFontsiPhone);
	}
	/**
	 * Draws in order: background, flames, main-menu image, header, the Help or About container,
	 * all buttons, and the fade overlay last so it covers everything beneath it. The main-menu
	 * background and flames belong to the main and options states; every other state, including
	 * help, about, slot, difficulty and language screens, draws TEXTURE_BACKGROUND.
	 */
	public void draw(GL10 gl) {
		if (_menuState == menuStates.MENU_STATE_OPTIONS_LANGUAGE_B.value || _menuState == menuStates.MENU_STATE_OPTIONS_LANGUAGE_A.value ||
				_menuState == menuStates.MENU_STATE_MAIN.value ||
				_menuState == menuStates.MENU_STATE_OPTIONS.value
				|| _menuState == menuStates.MENU_STATE_OPTIONS_SOUND_ON.value
				|| _menuState == menuStates.MENU_STATE_OPTIONS_SOUND_OFF.value
				|| _menuState == menuStates.MENU_STATE_OPTIONS_MUSIC_ON.value
				|| _menuState == menuStates.MENU_STATE_OPTIONS_MUSIC_OFF.value

				|| _menuState == menuStates.MENU_STATE_MODE_LEFT.value
				|| _menuState == menuStates.MENU_STATE_MODE_RIGHT.value

				|| _menuState == menuStates.MENU_STATE_MODE_SHOOT1.value
				|| _menuState == menuStates.MENU_STATE_MODE_SHOOT2.value
				|| _menuState == menuStates.MENU_STATE_MODE_SHOOT3.value) {
			TextureDepot.getInstance().getTexture(gl, TextureDepot.textureIds.TEXTURE_MAIN_MENU_BACKGROUND.value).drawInRect(gl,
					gameView.SCREEN_RECT);
		// Flames show only for flameIndex 0 to 29. Images 719 and 720 fade by a triangle, (15 -
		// |flameIndex - 15|) / 15, rising from 0 at 0 to 1 at 15 and falling to 1/15 at 29, plus a
		// random jitter of -3 to +3 over 25, at most 0.12. The sprite frames step through 784 +
		// flameIndex, so 784 to 813, at y 213.
		if (flameIndex < 30) {
				TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 719, new CGRect(21, 218, 48, 48),
						(float) ((15 - Math.abs(flameIndex - 15)) / 15.0 + (new Random().nextInt(7) - 3) / 25.0));
				TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 720, new CGRect(411, 218, 48, 48),
					(float) ((15 - Math.abs(flameIndex - 15)) / 15.0 + (new Random().nextInt(7) - 3) / 25.0));

			TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 784 + flameIndex, new CGRect(21, 213, 48, 48),
					1f);
			TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 784 + flameIndex, new CGRect(411, 213, 48, 48),
					1f);

			}
		} else {
			TextureDepot.getInstance().getTexture(gl, TextureDepot.textureIds.TEXTURE_BACKGROUND.value).drawInRect(gl,
					gameView.SCREEN_RECT);
		}

		// Atlas image 721 is drawn at the top center only on the main menu.
		if (_menuState == menuStates.MENU_STATE_MAIN.value) {
			TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 721,
					new CGRect(160, 5, 160, 48), 1f);
		}
		drawMenuHeader(gl);

		if (_menuState == menuStates.MENU_STATE_HELP.value) {
			_helpContainer.draw(gl);

			// Two 440x8 strips frame the help area, which spans y 40 to 250: one at y 33 above it
			// and one at y 249 below it.
			TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8).drawAtlas(gl,
					7, new CGRect(20, 33, 440, 8), 1f);
			TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8).drawAtlas(gl,
					6, new CGRect(20, 249, 440, 8), 1f);
		}
		if (_menuState == menuStates.MENU_STATE_ABOUT.value) {
			_aboutContainer.draw(gl);
		}

		for (int i = 0; i < buttonsIds.buttonsCount.value; i++) {
			buttons[i].draw(gl);
		}
		// Overlay alpha is 255 - _alpha: at _alpha 220, early in a fade-out, it is 35, nearly
		// clear, and at 0 it is fully opaque. It is skipped once a fade-in completes.
		if(_alpha < 255){
			DrawUtils.getInstance().drawRect(gl, new CGRect(0, 0, GameView.SCR_W, GameView.SCR_H), 255 - _alpha);
		}
	}

	/**
	 * Centers the header at the top of the screen; the slot screen uses y 3 and width 480,
	 * difficulty uses y 14, and every other state uses y 8 and width 400.
	 */
	private void drawMenuHeader(GL10 gl) {
		if (!"".equals(_headerText)) {
			Font font = FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_DEFAULT.id());
			if (_menuState == menuStates.MENU_STATE_SELECT_SLOT.value) {
				font.drawText(gl, _headerText, new CGPoint(GameView.SCR_W / 2, 3), 480, Font.FontAnchor.TOP
						.value() | Font.FontAnchor.HCENTER.value(), Font.FontAnchor.HCENTER.value());
			} else  if (_menuState == menuStates.MENU_STATE_SELECT_HARD_LEVEL.value) {
				font.drawText(gl, _headerText, new CGPoint(GameView.SCR_W / 2, 14), 400, Font.FontAnchor.TOP
						.value() | Font.FontAnchor.HCENTER.value(), Font.FontAnchor.HCENTER.value());
			}else {
				font.drawText(gl, _headerText, new CGPoint(GameView.SCR_W / 2, 8), 400, Font.FontAnchor.TOP
						.value() | Font.FontAnchor.HCENTER.value(), Font.FontAnchor.HCENTER.value());
			}
		}
	}

	/**
	 * Touch-down goes to every button, hidden ones included, and only to the scroll container of
	 * the current state.
	 */
	public void handleTouchBegin(float x, float y, int touchHash) {
		Log.d("Menu", "TOUCH BEGIN " + x + " " + y);
		for (int i = 0; i < buttonsIds.buttonsCount.value; i++) {
			buttons[i].handleTouchBegin(x, y, touchHash);
		}
		if (_menuState == menuStates.MENU_STATE_HELP.value) {
			_helpContainer.handleTouchBegin(x, y, touchHash);
		}
		if (_menuState == menuStates.MENU_STATE_ABOUT.value) {
			_aboutContainer.handleTouchBegin(x, y, touchHash);
		}

	}

	/**
	 * Moves reach only the Help or About container; buttons never receive them.
	 */
	public void handleTouchMoved(float x, float y, int touchHash) {
		Log.d("Menu", "TOUCH MOVED " + x + " " + y);
		if (_menuState == menuStates.MENU_STATE_HELP.value) {
			_helpContainer.handleTouchMoved(x, y, touchHash);
		}
		if (_menuState == menuStates.MENU_STATE_ABOUT.value) {
			_aboutContainer.handleTouchMoved(x, y, touchHash);
		}
	}

	/**
	 * Touch-up mirrors handleTouchBegin; step later picks up any resulting click through
	 * wasClicked.
	 */
	public void handleTouchEnd(float x, float y, int touchHash) {
		Log.d("Menu", "TOUCH ENDED " + x + " " + y);
		for (int i = 0; i < buttonsIds.buttonsCount.value; i++) {
			buttons[i].handleTouchEnd(x, y, touchHash);
		}
		if (_menuState == menuStates.MENU_STATE_HELP.value) {
			_helpContainer.handleTouchEnd(x, y, touchHash);
		}
		if (_menuState == menuStates.MENU_STATE_ABOUT.value) {
			_aboutContainer.handleTouchEnd(x, y, touchHash);
		}

	}

	/**
	 * One tick of the fade transition, called once per step while menuLock is set. While the
	 * target differs from the current state, _alpha drops 35 per call (255, 220, ..., 10, then
	 * clamped to 0, eight calls), and the next call runs setMenuState, which makes the target
	 * current. _alpha then climbs 35 per call to 255 (eight calls), and the call after that clears
	 * menuLock and returns true; every other call returns false.
	 */
	private boolean changeStaged(GL10 gl, int newStage) {
		_nextStage = newStage;
		menuLock = true;
		if (_nextStage != _menuState) {
			if (_alpha > 0) {
				_alpha -= 35;
				if (_alpha < 0) {
					_alpha = 0;
				}
			} else {
				setMenuState(gl, newStage);
			}
		} else {
			if (_alpha < 255) {
				_alpha += 35;
				if (_alpha > 255) {
					_alpha = 255;
				}
			} else {
				menuLock = false;
				return true;
			}
		}
		return false;
	}

	/**
	 * Per-frame update. With no transition running, the buttons and the current container step,
	 * and then clicks are dispatched; the first changeStaged call sets menuLock, so later steps
	 * only continue that transition until it finishes.
	 */
	public void step(GL10 gl, int currentStep) {
		if (currentStep % 2 == 0) {
			flameIndex++;
		}
		// flameIndex grows on even step numbers and wraps after 45.
		if (flameIndex > 45) {
			flameIndex = 0;
		}
		if (!menuLock) {
			int i;
			for (i = 0; i < buttonsIds.buttonsCount.value; i++) {
				buttons[i].step(currentStep);
			}
			if (_menuState == menuStates.MENU_STATE_HELP.value) {
				_helpContainer.step(currentStep);
			}
			if (_menuState == menuStates.MENU_STATE_ABOUT.value) {
				_aboutContainer.step(currentStep);
			}
			for (i = 0; i < buttonsIds.buttonsCount.value; i++) {
				if (buttons[i].wasClicked()) {
					// Play and Load both mark the start as a load and open slot selection;
					// startGame drops the flag if the picked slot has nothing saved.
					if (i == buttonsIds.BUTTON_PLAY.value) {
						_load = true;
						changeStaged(gl, menuStates.MENU_STATE_SELECT_SLOT.value);

					} else if (i == buttonsIds.BUTTON_LOAD.value) {
						_load = true;
						changeStaged(gl, menuStates.MENU_STATE_SELECT_SLOT.value);

					} else if (i == buttonsIds.BUTTON_RESUME.value) {
						// RESUME_GAME has no layout, so the transition ends with all buttons
						// hidden and only _menuState changed.
						changeStaged(gl, menuStates.MENU_STATE_RESUME_GAME.value);

					} else if (i == buttonsIds.BUTTON_HELP.value) {
						changeStaged(gl, menuStates.MENU_STATE_HELP.value);

					} else if (i == buttonsIds.BUTTON_ABOUT.value) {
						changeStaged(gl, menuStates.MENU_STATE_ABOUT.value);
					}
                    else if (i == buttonsIds.BUTTON_OPTIONS.value) {
						changeStaged(gl, menuStates.MENU_STATE_OPTIONS.value);
					} else if (i == buttonsIds.BUTTON_SOUND_ON.value) {
						// Each toggle button shows the current setting; clicking it flips the
						// setting and moves to another options state, so changeStaged has a new
						// target and rebuilds the layout with the opposite button.
						SoundDepot.instance().setSoundEnabled(false);
						changeStaged(gl, menuStates.MENU_STATE_OPTIONS_SOUND_OFF.value);
					} else if (i == buttonsIds.BUTTON_SOUND_OFF.value) {
						SoundDepot.instance().setSoundEnabled(true);
						changeStaged(gl, menuStates.MENU_STATE_OPTIONS_SOUND_ON.value);
					} else if (i == buttonsIds.BUTTON_MUSIC_ON.value) {
						SoundDepot.instance().setMusicEnabled(false);
						changeStaged(gl, menuStates.MENU_STATE_OPTIONS_MUSIC_OFF.value);
					} else if (i == buttonsIds.BUTTON_MUSIC_OFF.value) {
						SoundDepot.instance().setMusicEnabled(true);
						changeStaged(gl, menuStates.MENU_STATE_OPTIONS_MUSIC_ON.value);
					} else if (i == buttonsIds.BUTTON_MODE_LEFT.value) {
						// The visible hand-side button names the current side, so Left-side
						// switches to 0 and Right-side switches to 1; the value is saved and
						// synchronized right away.
						_leftyMode = 0;
						changeStaged(gl, menuStates.MENU_STATE_MODE_RIGHT.value);
						RMSDepot.instance().saveInt(_leftyMode, "LeftyMode");
						RMSDepot.instance().synchronize();
					} else if (i == buttonsIds.BUTTON_MODE_RIGHT.value) {
						_leftyMode = 1;
						changeStaged(gl, menuStates.MENU_STATE_MODE_LEFT.value);
						RMSDepot.instance().saveInt(_leftyMode, "LeftyMode");
						RMSDepot.instance().synchronize();
					}  

                    else if (i == buttonsIds.BUTTON_SHOOT_TYPE1.value) {
                        // Shoot type cycles 0 to 1 to 2 and back to 0, and each click stores the
                        // new value under shootType.
                        _shootType = 1;
                        changeStaged(gl, menuStates.MENU_STATE_MODE_SHOOT2.value);
                        RMSDepot.instance().saveInt(_shootType, "shootType");
                        RMSDepot.instance().synchronize();
                    } else if (i == buttonsIds.BUTTON_SHOOT_TYPE2.value) {
                        _shootType = 2;
                        changeStaged(gl, menuStates.MENU_STATE_MODE_SHOOT3.value);
                        RMSDepot.instance().saveInt(_shootType, "shootType");
                        RMSDepot.instance().synchronize();
                    } else if (i == buttonsIds.BUTTON_SHOOT_TYPE3.value) {
                        _shootType = 0;
                        changeStaged(gl, menuStates.MENU_STATE_MODE_SHOOT1.value);
                        RMSDepot.instance().saveInt(_shootType, "shootType");
                        RMSDepot.instance().synchronize();
                    } 
                    
                    else if (i == buttonsIds.BUTTON_BACK.value) {
						// Back always returns to the main menu, including from the help, about,
						// slot, difficulty and more-games screens.
						changeStaged(gl, menuStates.MENU_STATE_MAIN.value);
					} else if (i == buttonsIds.BUTTON_DIFFICULTY_HARD.value) {
						// Difficulty buttons store the level for getHardLevel and go to
						// START_GAME, which has no layout.
						_hardLevel = Consts.DIFFICULTY.DIFF_HARD.value;
						changeStaged(gl, menuStates.MENU_STATE_START_GAME.value);
					} else if (i == buttonsIds.BUTTON_DIFFICULTY_NORMAL.value) {
						_hardLevel = Consts.DIFFICULTY.DIFF_NORMAL.value;
						changeStaged(gl, menuStates.MENU_STATE_START_GAME.value);
					} else if (i == buttonsIds.BUTTON_DIFFICULTY_EASY.value) {
						_hardLevel = Consts.DIFFICULTY.DIFF_EASY.value;
						changeStaged(gl, menuStates.MENU_STATE_START_GAME.value);
					} else if (i == buttonsIds.BUTTON_DIFFICULTY_CHEAT.value) {
						_hardLevel = Consts.DIFFICULTY.DIFF_CHEAT.value;
						changeStaged(gl, menuStates.MENU_STATE_START_GAME.value);
					} else if (i == buttonsIds.BUTTON_LANGUAGE.value) {
						TextDepot.instance().nextLanguage();
						// The help pages are rendered text, so they are made again in the new language.
						initHelpContainer(gl);
						// Language A and B alternate so that the target differs from the current
						// state and the options screen is rebuilt with the new captions.
						if(_menuState == menuStates.MENU_STATE_OPTIONS_LANGUAGE_A.value){
							changeStaged(gl, menuStates.MENU_STATE_OPTIONS_LANGUAGE_B.value);
						}else{
							changeStaged(gl, menuStates.MENU_STATE_OPTIONS_LANGUAGE_A.value);
						}
						
						
					} else if (i == buttonsIds.BUTTON_SLOT1.value || i == buttonsIds.BUTTON_SLOT2.value
							|| i == buttonsIds.BUTTON_SLOT3.value || i == buttonsIds.BUTTON_SLOT4.value) {
						// When isClearLevel is true, an empty slot starts directly and a slot with
						// a save goes to the clear confirmation, with _gameSlot kept for the Yes
						// branch; otherwise startGame runs at once.
						if (buttons[i].isClearLevel()) {
								_gameSlot = i - buttonsIds.BUTTON_SLOT1.value + 1;
							if (RMSDepot.instance().loadInt("slot" + _gameSlot + "CanResume", 0) == 0) {
								startGame(gl, i - buttonsIds.BUTTON_SLOT1.value + 1);
							} else {
								changeStaged(gl, menuStates.MENU_STATE_CONFIRM_CLEAR_SLOT.value);
							}
						} else {
							startGame(gl, i - buttonsIds.BUTTON_SLOT1.value + 1);
						}
					} else if (i == buttonsIds.BUTTON_YES.value) {
						// Yes wipes the slot's resume flag and counters along with the global
						// CanResume, then returns to slot selection, which reads the keys again
						// and shows the slot empty.
						RMSDepot.instance().saveInt(0, String.format("slot%dCanResume", _gameSlot));
						RMSDepot.instance().saveInt(0, "CanResume");
						RMSDepot.instance().saveInt(0, String.format("slot%dLoseFlagCounter", _gameSlot));
						RMSDepot.instance().saveInt(0, String.format("slot%dKillCastle", _gameSlot));
                        RMSDepot.instance().saveInt(0, String.format("slot%dFlagCaptureCounter", _gameSlot));
						RMSDepot.instance().synchronize();
						changeStaged(gl, menuStates.MENU_STATE_SELECT_SLOT.value);
					} else if (i == buttonsIds.BUTTON_NO.value) {
						// No returns to the main menu from the exit confirmation and to slot
						// selection from any other state, such as the clear confirmation.
						if (_menuState == menuStates.MENU_STATE_EXIT_CONFIRMATION.value) {
							changeStaged(gl, menuStates.MENU_STATE_MAIN.value);
						} else {
							changeStaged(gl, menuStates.MENU_STATE_SELECT_SLOT.value);
						}
					} else if (i == buttonsIds.BUTTON_LOAD_SAVED.value) {
						// Load Saved starts _gameSlot as a load, unless that slot has no save.
						_load = true;
						startGame(gl, _gameSlot);
					} else if(i == buttonsIds.BUTTON_MORE_GAMES.value){
						changeStaged(gl, menuStates.MENU_STATE_MORE_GAMES.value);
					}else if (i == buttonsIds.BUTTON_LANGUAGE_ENGLISH.value) {
						// Language ids 0 to 4 go to the five language buttons in their enum order,
						// and each of them returns to the main menu.
						TextDepot.instance().setLanguage(0);
						changeStaged(gl, menuStates.MENU_STATE_MAIN.value);
					}else if (i == buttonsIds.BUTTON_LANGUAGE_SPANISH.value) {
						TextDepot.instance().setLanguage(1);
						changeStaged(gl, menuStates.MENU_STATE_MAIN.value);
					}else if (i == buttonsIds.BUTTON_LANGUAGE_FRENCH.value) {
						TextDepot.instance().setLanguage(2);
						changeStaged(gl, menuStates.MENU_STATE_MAIN.value);
					}else if (i == buttonsIds.BUTTON_LANGUAGE_GERMAN.value) {
						TextDepot.instance().setLanguage(3);
						changeStaged(gl, menuStates.MENU_STATE_MAIN.value);
					}else if (i == buttonsIds.BUTTON_LANGUAGE_RUSSIAN.value) {
						TextDepot.instance().setLanguage(4);
						changeStaged(gl, menuStates.MENU_STATE_MAIN.value);
					}else if (i == buttonsIds.BUTTON_RATE_ME.value){
						
					}

				}
			}

		} else {
			// A transition is running: continue it toward _nextStage instead of handling input.
			changeStaged(gl, _nextStage);
		}
	}

	/**
	 * Records the slot, then sends a load straight to START_GAME and everything else to difficulty
	 * selection. A slot whose slotNCanResume is 0 clears _load first, so Play on empty slot 2 goes
	 * to SELECT_HARD_LEVEL, while Play on saved slot 3 goes to START_GAME. _selectedLevel is reset
	 * to 1 for getSelectedLevel.
	 */
	private void startGame(GL10 gl, int slot) {
				_gameSlot = slot;
				if (RMSDepot.instance().loadInt("slot" + _gameSlot + "CanResume", 0) == 0) {
					_load = false;
				}

		if (_load) {
			changeStaged(gl, menuStates.MENU_STATE_START_GAME.value);

		} else {
			changeStaged(gl, menuStates.MENU_STATE_SELECT_HARD_LEVEL.value);
		}
		_selectedLevel = 1;

	}

	/**
	 * Difficulty value from Consts.DIFFICULTY set by the last difficulty button; the load path
	 * leaves it unchanged.
	 */
	public int getHardLevel() {
		return _hardLevel;
	}

	/**
	 * Slot number, 1 to 4, of the last slot picked.
	 */
	public int getGameSlot() {
		return _gameSlot;
	}

	/**
	 * Set to 1 by startGame; nothing else here assigns it.
	 */
	public int getSelectedLevel() {
		return _selectedLevel;
	}

	/**
	 * Lets the owner set the fade level directly, for example 0 to cover the screen; the value is
	 * not clamped here.
	 */
	public void setAlpha(int alpha) {
		_alpha = alpha;
	}

	/**
	 * Built in the constructor; help is filled by initHelpContainer, and about by the About branch
	 * of setMenuState.
	 */
	private ScrollContainer _helpContainer;
	private ScrollContainer _aboutContainer;
	private int _selectedLevel;
    /**
     * Persisted under shootType; the values 0 to 2 select which shoot button Options shows.
     */
    private int _shootType;
}
