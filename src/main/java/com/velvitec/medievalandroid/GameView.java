/*
 * Runs a GL game screen at a fixed logical 480 by 320 size and acts as its own renderer, so each
 * frame calls timerStep to advance a state machine and then drawScene to paint the state it
 * reached. The states go from an init pause showing one image, to a splash that loads one group of
 * resources per frame behind a progress bar and then fades, to the menu. The menu can start or
 * resume a game, and the game returns to the menu when it asks to. Touches are mapped from real
 * screen pixels to logical coordinates and sent to the menu or the game field, whichever the state
 * selects. Lifecycle hooks pause the game, stop or restart menu music, and save the game on
 * termination.
 */
package com.velvitec.medievalandroid;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.opengl.GLSurfaceView.Renderer;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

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
import com.velvitec.medievalandroid.graphics.Texture2D;
import com.velvitec.medievalandroid.graphics.TextureAtlas;
import com.velvitec.medievalandroid.graphics.TextureDepot;
import com.velvitec.medievalandroid.objects.GameField;
import com.velvitec.medievalandroid.objects.Menu;

import java.io.IOException;
import java.util.GregorianCalendar;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameView extends GLSurfaceView implements Renderer {

	/**
	 * Logical screen size that drawing and touch coordinates use; the constructor sets it to 480
	 * by 320 whatever the real display, and onSurfaceChanged stretches it over the whole surface.
	 */
	public static int SCR_W;
	public static int SCR_H;
	private static CGSize realScreenSize;
	/**
	 * 1.0 unless the real width-to-height ratio is above 1.5, when it is 1.5 divided by that
	 * ratio, so a ratio of 2.0 gives 0.75.
	 */
	private static float iPhoneScreenRatio;
	
	private GameField _gameField;
	private Menu _menu;
	/**
	 * Bound to the thread that constructs the view; runnables posted to it run there rather than
	 * on the GL thread that calls timerStep, which is how the web view calls below leave the GL
	 * thread.
	 */
	Handler handler = new Handler();

	public static CGSize getRealScreenSize() {
		return realScreenSize;
	}

	public static float getIPhoneScreenRatio() {
		return iPhoneScreenRatio;
	}

	public final static int STATE_SPLASH = 0;
	public final static int STATE_AD = 1;
	public final static int STATE_MENU = 2;
	public final static int STATE_GAME = 3;
	public final static int STATE_LOADING_SCREEN = 4;
	public final static int STATE_INIT = 5;

	/**
	 * Shared web view progress: timerStep moves it from DIDNT_LOAD to LOADING when it asks for the
	 * page and resets it outside the more-games screen, and drawScene shows a message for LOADING
	 * and ERROR.
	 */
	public static int currentWebViewState = 0;
	public static final int WEB_VIEW_STATE_DIDNT_LOAD = 0;
	public static final int WEB_VIEW_STATE_LOADING = 1;
	public static final int WEB_VIEW_STATE_LOADED = 2;
	public static final int WEB_VIEW_STATE_ERROR = 3;

	long lastDraw = 0;
	/**
	 * Target frame time; onDrawFrame sleeps away whatever is left of it after each frame.
	 */
	public static long DELAY = 1000 / 30; // 33ms

	public static long counter = 0;

	private int _state = STATE_INIT;

	/**
	 * Counts down the splash loading steps: 5 to 1 each load one resource group, 0 ends
	 * preloading, and it keeps falling below zero after that; drawScene turns it into the progress
	 * bar width.
	 */
	private int _splashCounter = 5;

	private int _initCounter = 0;

	/**
	 * Splash fade level: it starts at 255 and is lowered to 0 once preloading ends.
	 */
	private int alpha = 255;

	private int _animCounter = 0;
	private boolean preload = true;

	public GameView(Activity context) {
		super(context);
		TextureDepot.initialize(context);
		FontDepot.initialize(context);
		realScreenSize = new CGSize(context.getWindowManager()
				.getDefaultDisplay().getWidth(), context.getWindowManager()
				.getDefaultDisplay().getHeight());
		// Displays at least 1024 pixels wide set the shared iPhone4Build flag.
		if(realScreenSize.width >= 1024)
			AndroidMedievalActivity.iPhone4Build = true;
		float realScreenRatio = realScreenSize.width / realScreenSize.height;
		iPhoneScreenRatio = realScreenRatio > 1.5f ? 1.5f / realScreenRatio
				: 1.0f;
		SCR_W = 480;
		SCR_H = 320;
		Log.d("GameView", "SCREEN SIZE " + SCR_W + " " + SCR_H);
		// These final fields can only be assigned in the constructor, and they must come after
		// SCR_W and SCR_H are set; the progress rect is the bottom 7 logical rows.
		SCREEN_RECT = new CGRect(0f, 0f, SCR_W, SCR_H);
		LOADING_PROGRESS_RECT = new CGRect(0, SCR_H - 7, SCR_W, 7);
		// Makes this view its own renderer, so the GL thread calls onSurfaceCreated,
		// onSurfaceChanged and onDrawFrame below.
		this.setRenderer(this);
	}

	public int getState() {
		return _state;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		System.out.println("onSurfaceCreated");
		gl.glEnable(GL10.GL_TEXTURE_2D); // Enable Texture Mapping
		gl.glShadeModel(GL10.GL_SMOOTH); // Enable Smooth Shading
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f); // Black Background
		gl.glClearDepthf(1.0f); // Depth Buffer Setup
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST); // Really
																		// Nice
																		// Perspective
																		// Calculations

		gl.glEnable(GL10.GL_BLEND);
		// Drawing is a flat 2D stack in call order, so depth testing is off.
		gl.glDisable(GL10.GL_DEPTH_TEST);

		// The source colour is added at full weight over the destination scaled by one minus
		// source alpha, which is the blend used for premultiplied-alpha textures.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		System.out.println("onSurfaceChanged: w" + width + " h" + height);

		// A zero height is raised to 1 for the viewport.
		gl.glViewport(0, 0, width, height == 0 ? 1 : height); // Reset The
																// Current
																// Viewport
		gl.glMatrixMode(GL10.GL_PROJECTION); // Select The Projection Matrix
		gl.glLoadIdentity(); // Reset The Projection Matrix

		// Bottom and top are swapped, so y grows downward from the top-left corner, and the
		// logical space fills the viewport whatever its pixel size.
		gl.glOrthof(0, SCR_W, SCR_H, 0, 1, 0);

		gl.glMatrixMode(GL10.GL_MODELVIEW); // Select The Modelview Matrix
		gl.glLoadIdentity();

		gl.glDepthMask(false);

		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glDisable(GL10.GL_LIGHTING);

	}

	@Override
	public void onDrawFrame(GL10 gl) {
		long now = System.currentTimeMillis();
		long beforeTime = System.nanoTime();
		// Stepping comes before drawing, so each frame shows the state it just reached; an
		// exception is logged and the frame still reaches the sleep, so one failing frame does not
		// stop the loop.
		try {
			timerStep(gl);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			drawScene(gl);
		} catch (Exception e) {
			Log.e("GameView", "Crash!", e);
			e.printStackTrace();
		}
		lastDraw = now;
		long afterTime = System.nanoTime();
		long timeDiff = afterTime - beforeTime;
		// keep a steady frame rate of roughly DELAY ms per frame
		long sleepTime = (DELAY - timeDiff / 1000000);
		if (sleepTime > 0)
			try {

				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Synchronized with onTouchEvent, so touch handling on the UI thread never interleaves with a
	 * state step on the GL thread.
	 */
	public synchronized void timerStep(GL10 gl) throws IOException {
		_animCounter++;
		switch (_state) {
		case STATE_SPLASH:
			// load resources one chunk per frame while the splash is shown
			if (preload)
				switch (_splashCounter) {
				case 5:
					RMSDepot.createSingleton(getContext());
					SoundDepot.initialize(getContext());
					break;
				case 4:
					TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8);
					break;
				case 3:
					TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES);
					break;
				case 2:
					FontDepot.getInstance().getFont(gl,
							FontDepot.FontIds.FONT_DEFAULT.id());
					FontDepot.getInstance().getFont(gl,
							FontDepot.FontIds.FONT_BIGGEST.id());
					break;
				case 1:
					loadStrings();
					_menu = new Menu(this);
					_menu.setMenuState(gl, Menu.menuStates.MENU_STATE_MAIN.value);
					_menu.setAlpha(255);
					_menu.initHelpContainer(gl);
					break;
				case 0:
					preload = false;
					break;
				}
			// This runs before drawScene in the same frame, so after the first group loads the bar
			// already shows one fifth.
			_splashCounter--;
			System.out.println("splash counter is " + _splashCounter);
			// The fade starts in the same frame that preload turns false and lowers alpha by
			// FADE_STEP each frame, clamped at 0; only on the next frame with alpha at 0 does the
			// menu take over and the two splash textures get freed.
			if (!preload) {
				if (alpha == 0) {
					_state = STATE_MENU;
					TextureDepot.getInstance().removeTexture(gl,
							TextureDepot.textureIds.TEXTURE_SPLASH.value);
					TextureDepot.getInstance().removeTexture(gl,
							TextureDepot.textureIds.TEXTURE_BRISK.value);
				} else {
					alpha -= Consts.FADE_STEP;
					if (alpha < 0) {
						alpha = 0;
					}
				}
			}
			break;
		case STATE_MENU:
			_menu.step(gl, _animCounter);
			// Start and resume hand over to the game, and the coming-soon screen leaves the web
			// view untouched; any other menu state either requests the more-games page or hides
			// the web view.
			if (_menu._menuState == Menu.menuStates.MENU_STATE_START_GAME.value) {
				startGame(gl);
			} else if (_menu._menuState == Menu.menuStates.MENU_STATE_RESUME_GAME.value) {
				resumeGame(gl);
			} else if (_menu._menuState != Menu.menuStates.MENU_STATE_COMING_SOON.value) {
				if (_menu._menuState == Menu.menuStates.MENU_STATE_MORE_GAMES.value) {					
					// Setting LOADING right after posting means the page is requested once per
					// visit, because later frames no longer find DIDNT_LOAD.
					if (GameView.currentWebViewState == GameView.WEB_VIEW_STATE_DIDNT_LOAD) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								AndroidMedievalActivity.webView.loadUrl("http://www.games.example/MoreGames/index.php?page=android_medieval");	
							}
						});
						GameView.currentWebViewState = GameView.WEB_VIEW_STATE_LOADING;
					}
				} else {
					// Leaving the more-games screen resets the state, so the next visit loads the
					// page again.
					GameView.currentWebViewState = GameView.WEB_VIEW_STATE_DIDNT_LOAD;
					if (AndroidMedievalActivity.webView.getVisibility() == View.VISIBLE) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								AndroidMedievalActivity.webView
						         .setVisibility(View.INVISIBLE);		
							}
						});
						
					}
				}
			}
			break;
		case STATE_GAME:
			_gameField.step(_animCounter, gl);
			if (_gameField.getState() == GameField.GAME_STATE_GOTO_MENU) {
				Log.d("GameView", "GOING TO MAIN MENU");
				gotoMenu(gl, false);
			}
			break;
		case STATE_INIT:
			_initCounter++;
			// The init image stays up for 51 frames, about 1.7 s at the 33 ms pacing, before the
			// splash starts.
			if (_initCounter > 50) {
				_state = STATE_SPLASH;
			}
			break;
		}
	}

	/**
	 * The stored value under Butcher defaults to the current time, so a first run passes. If the
	 * clock is earlier than the last saved time or past the fixed end time, it stores
	 * Long.MAX_VALUE and exits, so every later call fails the first test. Otherwise it saves the
	 * current time.
	 */
	private void betaCheck() {
		Log.d("GameView", "BETA!");
		GregorianCalendar currentTime = new GregorianCalendar();
		long currentMillis = currentTime.getTimeInMillis();
		long lastSavedMillis = RMSDepot.instance().loadLong("Butcher", currentMillis);
		GregorianCalendar endTime = new GregorianCalendar(2011, 12, 30, 0, 0,
				0);
		long endMillis = endTime.getTimeInMillis();
		if (currentMillis < lastSavedMillis || currentMillis > endMillis) {
			Log.d("GameView", "Thank you for playing our game.  Goodbye.");
			RMSDepot.instance().saveLong(Long.MAX_VALUE, "Butcher");
			System.exit(0);
		} else {
			RMSDepot.instance().saveLong(currentMillis, "Butcher");
		}
	}

	/**
	 * An existing game field is paused in any state, but menu music is stopped only in the menu
	 * state.
	 */
	public void applicationDidEnterBackground() {
		if (_gameField != null) {
			_gameField.pauseGame();
		}
		if (_state == STATE_MENU) {
			SoundDepot.instance().stopSound(SoundDepot.SOUND_MENU);
		}
	}

	public void applicationDidEnterForeground() {
		if (_state == STATE_MENU) {
			SoundDepot.instance().playSound(SoundDepot.SOUND_MENU);
		}
	}

	public void applicationWillTerminate() {
		Log.e("GameView", "**** appTerminating!");
		if (_gameField != null) {
			Log.e("GameView", "**** saving to RMS!");
			_gameField.saveToRMS(null);
		}
	}

	public void resumeGame(GL10 gl) {
		_state = STATE_GAME;
		SoundDepot.instance().stopSound(SoundDepot.SOUND_MENU);
		_menu = null;
		_gameField = new GameField();
		// The slot comes from the stored CanResume value, or 0 if none was saved.
		_gameField.setGameSlot(RMSDepot.instance().loadInt("CanResume", 0));
		_gameField.readFromRMS(gl);
	}

	public void startGame(GL10 gl) {
		_state = STATE_GAME;
		int level = 1;
		// The menu's choices must be read before _menu is cleared below.
		int hardLevel = _menu.getHardLevel();
		int gameSlot = _menu.getGameSlot();
		SoundDepot.instance().stopSound(SoundDepot.SOUND_MENU);
		_menu = null;
		_gameField = new GameField();
		_gameField.setHardLevel(hardLevel);
		_gameField.setLevel(level, gl);
		_gameField.setGameSlot(gameSlot);
		_gameField.readFromRMS(gl);
	}

	public void gotoMenu(GL10 gl, boolean resume) {
		_state = STATE_MENU;
		_gameField = null;
		// This is the same menu setup the splash performs, but without the setAlpha call.
		_menu = new Menu(this);
		_menu.setMenuState(gl, Menu.menuStates.MENU_STATE_MAIN.value);
		_menu.initHelpContainer(gl);
	}

	private void loadStrings() throws IOException {
		TextDepot.createSingleton(getContext());
	}

	public final CGRect SCREEN_RECT;
	public final CGRect LOADING_PROGRESS_RECT;

	public void drawScene(GL10 gl) {
		switch (_state) {
		case STATE_INIT:
			Texture2D brisk = TextureDepot.getInstance().getTexture(gl,
					TextureDepot.textureIds.TEXTURE_BRISK.value);
			brisk.drawInRect(gl, SCREEN_RECT);
			break;
		case STATE_SPLASH:
			System.out.println("Draw Splash");
			Texture2D splash = TextureDepot.getInstance().getTexture(gl,
					TextureDepot.textureIds.TEXTURE_SPLASH.value);
			splash.drawInRect(gl, SCREEN_RECT);
			// For example, counter 4 gives 1 * 480 / 5 = 96 pixels. The scissor box keeps the bar
			// at that width, scaled to real screen pixels as glScissor takes them.
			int progressWidth = (5 - _splashCounter) * SCR_W / 5;
			// glScissor puts the origin at the bottom left, so a box starting at y 0 covers the
			// bottom rows where LOADING_PROGRESS_RECT lies; a 480-pixel-high display gives 7 * 480
			// / 320 = 10 rows.
			gl.glScissor(0, 0, (int) (progressWidth * getRealScreenSize().width / SCR_W),
					(int) (7 * getRealScreenSize().height / SCR_H));
			gl.glEnable(GL10.GL_SCISSOR_TEST);
			TextureAtlas textureAtlas = TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8);
			textureAtlas.drawAtlas(gl, 10, LOADING_PROGRESS_RECT, 1.0f);
			gl.glDisable(GL10.GL_SCISSOR_TEST);
			// Nothing is drawn before the fade; after that the value passed, 255 - alpha, rises
			// toward 255 as alpha falls.
			if (alpha < 255) {
				DrawUtils.getInstance().drawRect(gl, SCREEN_RECT, 255 - alpha);
			}
			break;
		case STATE_MENU:
			_menu.draw(gl);
			// Over the more-games menu, a centred status line at logical y 120 is drawn while the
			// page is loading or after it has failed.
			if(_menu._menuState == Menu.menuStates.MENU_STATE_MORE_GAMES.value){
				if (GameView.currentWebViewState == GameView.WEB_VIEW_STATE_LOADING) {
					Font font = FontDepot.getInstance().getFont(gl,
							FontDepot.FontIds.FONT_DEFAULT.id());
					String text = TextDepot.instance().string(TextDepot.TEXT_CONNECTING);
				    CGPoint pos = CGPoint.CGPointMake(SCR_W / 2, 120);
				    int alignTop = Font.FontAnchor.TOP.value();
				    int alignCenter = Font.FontAnchor.HCENTER.value();
				    font.drawText(gl, text, pos, 400, alignTop | alignCenter,
				    		Font.FontAnchor.HCENTER.value());
				}
				if (GameView.currentWebViewState == GameView.WEB_VIEW_STATE_ERROR) {
					Font font = FontDepot.getInstance().getFont(gl,
							FontDepot.FontIds.FONT_DEFAULT.id());
					String text = TextDepot.instance().string(TextDepot.TEXT_CONNECTING_ERROR);
				    CGPoint pos = CGPoint.CGPointMake(SCR_W / 2, 120);
				    int alignTop = Font.FontAnchor.TOP.value();
				    int alignCenter = Font.FontAnchor.HCENTER.value();
				    font.drawText(gl, text, pos, 400, alignTop | alignCenter,
				    		Font.FontAnchor.HCENTER.value());		
			}
			}
			break;
		case STATE_GAME:
			_gameField.draw(gl);
			break;
		}
	}

	public void dispose() {
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		// Every event uses the same fixed touch id, so only one touch stream is tracked.
		int touchHash = 0x7D;
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			handleTouchBegin(x, y, touchHash);
			break;
		case MotionEvent.ACTION_UP:
			handleTouchEnd(x, y, touchHash);
			break;
		case MotionEvent.ACTION_MOVE:
			handleTouchMoved(x, y, touchHash);
			break;
		// Other actions are not consumed, while the consumed down event is what makes Android
		// deliver the later move and up events.
		default:
			return false;
		}
		return true;
	}

	private void handleTouchEnd(float x, float y, int touchHash) {
		CGPoint translatedPoint = translateCoordinates(new CGPoint(x, y));
		// Touches in the init and splash states are ignored.
		switch (_state) {
		case STATE_MENU:
			_menu.handleTouchEnd(translatedPoint.x, translatedPoint.y,
					touchHash);
			break;
		case STATE_GAME:
			if (_gameField != null)
				_gameField.handleTouchEnd(translatedPoint.x, translatedPoint.y,
						touchHash);
			break;
		}
	}

	private void handleTouchMoved(float x, float y, int touchHash) {
		CGPoint translatedPoint = translateCoordinates(new CGPoint(x, y));
		switch (_state) {
		case STATE_MENU:
			_menu.handleTouchMoved(translatedPoint.x, translatedPoint.y,
					touchHash);
			break;
		case STATE_GAME:
			if (_gameField != null)
				_gameField.handleTouchMoved(translatedPoint.x,
						translatedPoint.y, touchHash);
			break;
		}
	}

	private void handleTouchBegin(float x, float y, int touchHash) {
		CGPoint translatedPoint = translateCoordinates(new CGPoint(x, y));
		switch (_state) {
		case STATE_MENU:
			_menu.handleTouchBegin(translatedPoint.x, translatedPoint.y,
					touchHash);
			break;
		case STATE_GAME:
			if (_gameField != null)
				_gameField.handleTouchBegin(translatedPoint.x,
						translatedPoint.y, touchHash);
			break;
		}
	}

	// maps real screen pixels to the fixed SCR_W x SCR_H game coordinates
	private CGPoint translateCoordinates(CGPoint input) {
		// Example: on an 800 by 480 display, multX is 480 / 800 = 0.6 and multY is 320 / 480 ≈
		// 0.667, so a touch at (400, 240) maps to (240, 160), the logical centre.
		float multX = GameView.SCR_W / GameView.getRealScreenSize().width;
		float multY = GameView.SCR_H / GameView.getRealScreenSize().height;
		return new CGPoint(input.x * multX, input.y * multY);
	}
}
