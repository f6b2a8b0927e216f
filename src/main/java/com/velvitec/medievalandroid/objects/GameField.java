/*
 * Runs and draws one battle level: a friendly castle on the right and an enemy castle on the left,
 * units walking a shared road polyline, arrows from the player's castle, and splash splinters that
 * damage what they touch. The host calls setHardLevel and setGameSlot, then setLevel (or
 * readFromRMS to resume), and afterwards step once per tick and draw once per frame, with touches
 * and keys routed through the handle methods. step drives an integer _state machine and an _alpha
 * fade value that draw turns into a screen overlay; transient states fade toward a target value
 * and then move on to a confirm, pause, restart or menu state. The roads, ROAD_STEP, both castles
 * and the instance pointer are static and read by other classes through roadY, road, ourCastle and
 * enemyCastle, so constructing a second GameField overwrites them. Progress is kept per save slot
 * through RMSDepot: a full snapshot in saveToRMS and readFromRMS, and a level-start snapshot that
 * restarts return to.
 */
package com.velvitec.medievalandroid.objects;

import android.graphics.Bitmap;
import android.util.Log;

import com.velvitec.medievalandroid.GameView;
import com.velvitec.medievalandroid.NSMutableArray;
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
import com.velvitec.medievalandroid.utils.Profiler;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Collections;
import java.util.Comparator;

import javax.microedition.khronos.opengles.GL10;

import me.lorlato.api.Kiip;

/**
 * Extends Drawable; its own save key is set with setSaveId before each save or read, because the
 * same object writes both the full game and the level-start snapshot under different keys.
 */
public class GameField extends Drawable {
    /**
     * Entries per level row of _enemiesTypes; setLevel counts the non-negative ones in the current
     * row into _unitCounter.
     */
    public static final int LEVEL_ARRAY_LENGTH = 66;
    /**
     * Steps between two spawns in a row; GROUP_INTERVAL is the wait after a -1 entry. On cheat
     * difficulty step halves both, to 50 and 300.
     */
    public static final int ENEMY_INTERVAL = 100;
    public static final int GROUP_INTERVAL = 600;
    /**
     * Win bonuses added once per level in step: every win adds the standard 250, a captured enemy
     * flag 500 more and a destroyed enemy castle 250 more, so the most is 1000.
     */
    public static final int BONUS_STANDARD = 250;
    public static final int BONUS_CASTLE = 250;
    public static final int BONUS_FLAG = 500;
    /**
     * Points in each road polyline; every row of roadsiPad holds exactly this many heights.
     */
    public static final int ROAD_SIZE = 29;
    public static final int HUD_BUTTON_WIDTH = 90;
    public static final int HUD_BUTTON_START_X = 46;
    /**
     * Codes kept in _state. step moves 7, 9 and 11 through a fade down to 160 and then to 14, 10
     * and 12; 8 and 13 fade to 0 and then become 4 and 6; draw picks its overlays from the same
     * codes.
     */
    public static final int GAME_STATE_GAME = 0;
    public static final int GAME_STATE_WIN = 2;
    public static final int GAME_STATE_LOSE = 3;
    public static final int GAME_STATE_NEXT_LEVEL = 5;
    public static final int GAME_STATE_RESTART_LEVEL = 6;
    public static final int GAME_STATE_LEAVE_GAME = 8;
    public static final int GAME_STATE_UPGRADE = 1;
    public static final int GAME_STATE_PREPARE_TO_RESTART = 13;
    public static final int GAME_STATE_GOTO_MENU = 4;
    public static final int GAME_STATE_PAUSE = 9;
    public static final int GAME_STATE_INPAUSE = 10;
    public static final int GAME_STATE_RESTART_BUTTON_PRESSED = 11;
    public static final int GAME_STATE_RESTART_CONFIRM = 12;
    public static final int GAME_STATE_MENUBUTTON_PRESSED = 7;
    public static final int GAME_STATE_CONFIRM = 14;
    public static final int LEVEL_CHEAT = 0;
    /**
     * Horizontal spacing of road points in pixels, set by the constructor to 42 or 20. It is
     * static because roadY and the arrow road test read it, so a GameField must exist before
     * either runs.
     */
    public static int ROAD_STEP;
    /**
     * Background indices, computed as (level - 1) % 11 in setLevel; each one selects a road row, a
     * background texture, cloud heights and its own decorations.
     */
    public static final int GAME_BACKGROUND_1 = 0;
    public static final int GAME_BACKGROUND_2 = 1;
    public static final int GAME_BACKGROUND_3 = 2;
    public static final int GAME_BACKGROUND_4 = 3;
    public static final int GAME_BACKGROUND_5 = 4;
    public static final int GAME_BACKGROUND_6 = 5;
    public static final int GAME_BACKGROUND_7 = 6;
    public static final int GAME_BACKGROUND_8 = 7;
    public static final int GAME_BACKGROUND_9 = 8;
    public static final int GAME_BACKGROUND_10 = 9;
    public static final int GAME_BACKGROUND_11 = 10;
    public static final int GAME_BACKGROUNDS_IPAD = 11;
    public static final int GAME_BACKGROUNDS_IPHONE = 11;
    /**
     * Spawn table with one row per table level (see chkLevel); entries are warrior type values and
     * -1 marks a pause between groups.
     */
    public int[][] _enemiesTypes = EnemyTypes._enemiesTypes;
    /**
     * Static so other classes reach the castles through ourCastle() and enemyCastle(); setLevel
     * replaces both and readFromRMS rebuilds them from the saved units.
     */
    private static Castle _enemyCastle;
    private static Castle _ourCastle;
    /**
     * Road polylines: _enemyRoad runs left to right and _friendRoad holds the same point objects
     * in reverse order, so friendly units walk from right to left on the same ground.
     */
    static CGPoint[] _enemyRoad = new CGPoint[ROAD_SIZE];
    static CGPoint[] _friendRoad = new CGPoint[ROAD_SIZE];
    /**
     * Mirrors the scene for left-handed play; setLevel reloads it from the LeftyMode setting each
     * time.
     */
    private static boolean isLeftyMode = true;
    /**
     * Set by the constructor to the newest GameField; getInstance() and self both return it.
     */
    static GameField instance = null;
    public static GameField self;
    /**
     * Static copy of the level number for level(); the loss-streak tracking in step compares
     * against it.
     */
    private static int slevel;
    /**
     * Background index 0..10 chosen in setLevel; draw and setCastlePositions switch on it.
     */
    private int _currentGameBG;
    /**
     * Difficulty compared with Consts.DIFFICULTY values; set by setHardLevel and restored from
     * both kinds of save.
     */
    private int _diffLevel;
    /**
     * Waterfall frame counter, advanced every second step and kept in 0..14.
     */
    int _waterfallIndex;
    /**
     * Frames of lightning still to draw on GAME_BACKGROUND_7.
     */
    int _needLight;
    /**
     * Cloud strip heights, set by setCastlePositions and rotated whenever the clouds wrap around.
     */
    int _clouds1Y;
    int _clouds2Y;
    int _clouds3Y;
    Flag _ourFlag;
    Flag _enemyFlag;
    /**
     * True while the simulation is frozen; the pause, menu and restart buttons set it, and the
     * pause toggle, the No button and the restart fade clear it.
     */
    boolean _isPausedGame;
    /**
     * All units, both castles included, re-sorted by x every step so the neighbour scans in
     * getNearestEnemyFor can stop at the first unit out of range.
     */
    NSMutableArray<Warrior> _warriors;
    NSMutableArray<Arrow> _arrows;
    NSMutableArray<Splinter> _splinters;
    /**
     * Current code from the GAME_STATE_ constants; setState writes it in play, and the two read
     * methods load it from storage.
     */
    int _state;
    int _currentGameSlot;
    /**
     * Level number; step increments it on GAME_STATE_NEXT_LEVEL and it selects the spawn row and
     * the road.
     */
    private int _level;
    /**
     * Spawn entries not yet spawned this level: counted in setLevel and decremented on each spawn.
     * Zero here with at most one live non-friend unit ends the level as a win.
     */
    private int _unitCounter;
    /**
     * Holds the weapon choice, unit build buttons, firing timeouts and the upgrade levels read
     * through upgradeLevelButton.
     */
    private ToolBar _toolBar;
    public static Castle ourCastle() { return _ourCastle; }
    public static Castle enemyCastle() { return _enemyCastle; }
    /**
     * Gold: spent on units, earned from units and win bonuses, and handed to the upgrade window
     * and copied back from it.
     */
    private int _money;
    /**
     * Position in the current spawn row.
     */
    private int _enemiesIndex;
    /**
     * Steps left until the next spawn check; see the enemy spawning in step.
     */
    private int _intervalCount;
    public static int level() {
        return slevel;
    }
    public static boolean isLeftyMode () {
        return isLeftyMode;
    }
    public int currentGameSlot() { return _currentGameSlot; }
    /**
     * Selects the larger layout in every size, position and table choice; it starts false and
     * nothing in this class sets it, so the smaller values apply.
     */
    private boolean iPadBuild = false;
    public static GameField getInstance() {
        return instance;
    }
    /**
     * Last thumbnail made by createScreenShot; saveToRMS reuses it when called without a GL
     * context.
     */
    private Bitmap lastScreenshot = null;
    /**
     * Set once the first fully faded-in frame has been captured; until then draw removes the tips
     * texture on every frame.
     */
    private boolean _loadingIsDoneDoOnceFlag = false;
    /**
     * Scene visibility 0..255, moved in steps of 35; draw covers the screen with a rect of opacity
     * 255 - _alpha, so 255 shows the scene clearly and 0 covers it fully.
     */
    int _alpha;
    int _scores;
    /**
     * Win/lose window, created at the end of a level; step drops it as soon as play resumes.
     */
    EndLevelWindow _endLevelWindow;
    UpgradeWindow _upgradeWindow;
    /**
     * Totals handed to the end-level window: bonus gold, non-friend units removed and gold earned
     * during this level.
     */
    private int _messageBonus;
    private int _messageKilled;
    private int _messageMoney;
    /**
     * Level-long shot statistics, reset at every level end and restart and kept at indices 18 to
     * 20 of the full save.
     */
    boolean _onlyFireArrow;
    int _headShotCounter;
    int _shootCount;

    private static final boolean HACK_MONEY = false;
    /**
     * The kill counters are read by setGameSlot.
     */
    public GameField() {
        // _sliderMax is the largest leftward shift of the HUD button strip in pixels.
        if (iPadBuild)
            _sliderMax = 368; else
            _sliderMax = 211;
        // A negative direction means the strip moves toward its -_sliderMax end; step starts that
        // easing only after _dontTouchSlider steps have passed.
        _sliderDirection = -10;
        _dontTouchSlider = 15;
        // Firing type the player chose before, 0 when nothing is stored; returned by
        // shootingType().
        _shootingType = RMSDepot.instance().loadInt("shootType", 0);
        _flameIndex = 0;
        _cloudsX = 0;
        _loadingIsDone = false;
        _loadingIsDoneDoOnceFlag = false;
        _alpha = 0;
        _isPausedGame = false;
        setState(GAME_STATE_GAME);
        _arrows = new NSMutableArray<Arrow>();
        _warriors = new NSMutableArray<Warrior>();
        _splinters = new NSMutableArray<Splinter>();
        _currentGameSlot = 1;
        _enemiesIndex = 0;
        _intervalCount = ENEMY_INTERVAL;
        _toolBar = new ToolBar();
        // The toolbar starts at the bottom edge, y = SCR_H.
        _toolBar.setPosition(CGPoint.CGPointMake(_toolBar.posX(), SCR_H));

        // HUD button positions are in the strip's own frame, because draw translates the strip by
        // _sliderPosition and the touch handlers subtract it.
        _slideButton = new Button();
        _slideButton.setTextureId(107);
        _slideButton.setText("");
        _slideButton.setTexturePressedId(108);

        if (iPadBuild) {
            _slideButton.setSize(CGSize.CGSizeMake(66, 66));
            _slideButton.setPosition(CGPoint.CGPointMake(406, 38));
        } else {
            _slideButton.setSize(CGSize.CGSizeMake(48, 48));
            _slideButton.setPosition(CGPoint.CGPointMake(238, 28));
        }

        _pauseButton = new Button();
        _pauseButton.setTextureId(109);
        if (iPadBuild)
            _pauseButton.setText(TextDepot.instance().string(TextDepot.TEXT_BUTTON_PAUSE)); else
            _pauseButton.setText("");
        _pauseButton.setTexturePressedId(110);

        if (iPadBuild) {
            _pauseButton.setSize(CGSize.CGSizeMake(66, 66));
            _pauseButton.setPosition(CGPoint.CGPointMake(316, 38));
        } else {
            _pauseButton.setSize(CGSize.CGSizeMake(48, 48));
            _pauseButton.setPosition(CGPoint.CGPointMake(186, 28));
        }

        _upgradeButton = new Button();
        _upgradeButton.setTextureId(117);
        if (iPadBuild)
            _upgradeButton.setText(TextDepot.instance().string(TextDepot.TEXT_BUTTON_UPGRADES)); else
            _upgradeButton.setText("");
        _upgradeButton.setTexturePressedId(118);

        if (iPadBuild) {
            _upgradeButton.setSize(CGSize.CGSizeMake(66, 66));
            _upgradeButton.setPosition(CGPoint.CGPointMake(226, 38));
        } else {
            _upgradeButton.setSize(CGSize.CGSizeMake(48, 48));
            _upgradeButton.setPosition(CGPoint.CGPointMake(134, 28));
        }

        _restartButton = new Button();
        _restartButton.setTextureId(113);
        if (iPadBuild)
            _restartButton.setText(TextDepot.instance().string(TextDepot.TEXT_BUTTON_RESTART)); else
            _restartButton.setText("");
        _restartButton.setTexturePressedId(114);

        if (iPadBuild) {
            _restartButton.setSize(CGSize.CGSizeMake(66, 66));
            _restartButton.setPosition(CGPoint.CGPointMake(136, 38));
        } else {
            _restartButton.setSize(CGSize.CGSizeMake(48, 48));
            _restartButton.setPosition(CGPoint.CGPointMake(82, 28));
        }

        _mainMenuButton = new Button();
        _mainMenuButton.setTextureId(105);
        if (iPadBuild)
            _mainMenuButton.setText(TextDepot.instance().string(TextDepot.TEXT_BUTTON_HOME)); else
            _mainMenuButton.setText("");
        _mainMenuButton.setTexturePressedId(106);

        if (iPadBuild) {
            _mainMenuButton.setSize(CGSize.CGSizeMake(66, 66));
            _mainMenuButton.setPosition(CGPoint.CGPointMake(46, 38));
        } else {
            _mainMenuButton.setSize(CGSize.CGSizeMake(48, 48));
            _mainMenuButton.setPosition(CGPoint.CGPointMake(30, 28));
        }

        // Yes and No answer both the exit and the restart confirmation; they are drawn and
        // hit-tested without the slider shift or the lefty mirror.
        _yesButton = new Button();
        _yesButton.setTextureId(29);
        _yesButton.setText(TextDepot.instance().string(TextDepot.TEXT_YES));
        _yesButton.setTexturePressedId(39);

        if (iPadBuild) {
            _yesButton.setPosition(CGPoint.CGPointMake(280, 530));
            _yesButton.setSize(CGSize.CGSizeMake(364, 102));
        } else {
            _yesButton.setPosition(CGPoint.CGPointMake(130, 250));
            _yesButton.setSize(CGSize.CGSizeMake(214, 52));
        }

        _noButton = new Button();
        _noButton.setTextureId(29);
        _noButton.setText(TextDepot.instance().string(TextDepot.TEXT_NO));
        _noButton.setTexturePressedId(39);

        if (iPadBuild) {
            _noButton.setPosition(CGPoint.CGPointMake(744, 530));
            _noButton.setSize(CGSize.CGSizeMake(364, 102));
        } else {
            _noButton.setSize(CGSize.CGSizeMake(214, 52));
            _noButton.setPosition(CGPoint.CGPointMake(340, 250));
        }

        // Achievement and streak trackers; the *Level fields remember the level number already
        // counted so a repeat on the same level does not count twice.
        _getAchievement = false;
        _passLevelCount = 0;
        _passLevelNumber = 0;
        _headShotCounter = 0;
        _onlyFireArrow = true;
        _shootCount = 0;
        _captureFlagLevel = 0;
        _loseFlagLevel = 0;
        _killCastleLevel = 0;
        // ROAD_STEP is static and set only here, so roadY gives meaningful results only after a
        // GameField has been constructed and setLevel has filled the roads.
        if (iPadBuild)
            ROAD_STEP = 42; else
            ROAD_STEP = 20;
        _tipsTime = 0;

        // Publishes this object through getInstance() and self; constructing another GameField
        // replaces both.
        instance = this;
        self = instance;
    }

    /**
     * Lifetime kill counters for the current slot, loaded in setGameSlot and written in saveToRMS;
     * each one unlocks achievements when it equals a threshold.
     */
    int _archersKilled;
    int _soldiersKilled;
    int _knightsKilled;
    int _catapultsKilled;
    /**
     * Flame frame for GAME_BACKGROUND_4, advancing every second step and wrapping from 31 back to
     * 0.
     */
    int _flameIndex;
    /**
     * Horizontal scroll of the cloud strips, plus 0.15 per step and reset to 0 once past SCR_W.
     */
    float _cloudsX;
    /**
     * False while the loading screen shows; step sets it after 90 loading steps.
     */
    boolean _loadingIsDone;
    private void setState(int state) {
        _state = state;
    }
    
    /**
     * Enters the paused state directly: unlike a pause-button click it skips the fade to 160 and
     * goes straight to GAME_STATE_INPAUSE, then swaps the pause button to its resume textures so
     * the next click resumes play.
     */
    public void pauseGame() {
        _isPausedGame = true;
        this.setState(GAME_STATE_INPAUSE);

        _pauseButton.setTextureId(111);
        if (iPadBuild)
            _pauseButton.setText(TextDepot.instance().string(TextDepot.TEXT_RESUME)); else
            _pauseButton.setText("");
        _pauseButton.setTexturePressedId(112);

        if (iPadBuild) {
            _pauseButton.setSize(CGSize.CGSizeMake(66, 66));
        } else {
            _pauseButton.setSize(CGSize.CGSizeMake(48, 48));
        }
    }

    /**
     * Builds one splash object at position; its level is the toolbar upgrade level for the same
     * type and timeout delays it. Types 3, 5 and 16 play the flame sound, 6 the stone sound, 7 and
     * 11 the explosion sound, and other types play nothing; the caller decides which list the
     * result joins.
     */
    public Splinter generateSplinter(CGPoint position, int type, int timeout, boolean isFriend) {
        Splinter splinter = new Splinter();
        splinter.setPosition(position);
        splinter._level = _toolBar.upgradeLevelButton(type);
        splinter._timeout = timeout;
        splinter.setSize(CGSize.CGSizeMake(5, 5));
        splinter.setType(type);
        splinter._isFriend = isFriend;
        switch (type) {
            case 3:
            case 5:
            case 16:
                SoundDepot.instance().playSound(SoundDepot.SOUND_FLAME, splinter.position());
                break;
            case 6: {
                SoundDepot.instance().playSound(SoundDepot.SOUND_STONE, splinter.position());
            }
                break;
            case 7:
            case 11: {
                SoundDepot.instance().playSound(SoundDepot.SOUND_EXPLOSION, splinter.position());
            }
                break;
        }
        return splinter;
    }

    /**
     * Creates ground splashes for an arrow that met the road or a unit. Types 3, 5, 6, 7 and 16
     * give one splinter on the road under point.x; types 8, 11, 12 and 15 give six spread along
     * the road with random start delays below 20; any other type creates nothing.
     */
    public void generateSplinters(CGPoint point, CGPoint tailPoint, int type, boolean isFriend) {
        switch (type) {
            case 	3:
            case 	5:
            case 	6:
            case 	7:
            case 	16: {
                Splinter splinter = generateSplinter(CGPoint.CGPointMake(point.x, roadY(point.x)),
                        type, 0, isFriend);
                _splinters.add(splinter);
            }
            break;
            case 	8:
            case 	11:
            case 	12: {
                // Offsets run (i - 3) * 15, from -45 to +30, and vector flips them when the tail
                // lies right of the head. Head at x 200 with the tail to the left gives 155, 170,
                // 185, 200, 215, 230; with the tail to the right, 245 down to 170. Each y comes
                // from roadY, so the spread follows the ground.
                for (int i = 0; i < 6; i++) {
                    int vector = 1;
                    if (tailPoint.x > point.x) vector = -1;
                    Splinter splinter = generateSplinter(
                            CGPoint.CGPointMake(point.x + (i - 3) * vector * 15,
                                    roadY(point.x + (i - 3) * vector * 15)),
                            type, Rand.rand() % 20, isFriend);
                    _splinters.add(splinter);
                }
            }
            break;
            // Type 15 uses the same six-splinter spread as types 8, 11 and 12.
            case 	15:
            {
                for (int i = 0; i < 6; i++) {
                    int vector = 1;
                    if (tailPoint.x > point.x) vector = -1;
                    Splinter splinter = generateSplinter(
                            CGPoint.CGPointMake(point.x +  (i - 3) * vector * 15,
                                    roadY(point.x + (i - 3) * vector * 15)),
                            type, Rand.rand() % 20, isFriend);
                    _splinters.add(splinter);
                }
            }
            break;
        }
    }
    
    Button _upgradeButton;
    Button _slideButton;
    Button _pauseButton;
    Button _mainMenuButton;
    Button _restartButton;
    Button _yesButton;
    Button _noButton;
    /**
     * 0 when the strip is fully in place and -_sliderMax when slid away; it is an int, so every
     * easing step in step truncates toward zero.
     */
    private int _sliderPosition = 0;
    int _sliderMax;
    private int _sliderDirection;
    /**
     * Steps to wait after a level start before the slider begins to move.
     */
    private int _dontTouchSlider;

    /**
     * Prepares a fresh level: resets the slider, chooses the background and its texture, rebuilds
     * both roads, replaces the unit, arrow and splinter lists, creates both castles and flags and
     * counts the spawn entries. Gold is set only for level 1, from the difficulty; later levels
     * keep the current gold. Callers that resume or restart restore saved fields after this call,
     * because it resets the spawn position, counters and end messages.
     */
    public void setLevel(int nLevel, GL10 gl) {
        _sliderPosition = 0;
        _sliderDirection = -10;
        _dontTouchSlider = 15;
        slevel = nLevel;
        isLeftyMode = RMSDepot.instance().loadInt("LeftyMode", 0) == 1;

        // Easy gives 1500, cheat 3000 and normal 1000; any other difficulty value leaves _money as
        // it was.
        if (nLevel == 1) {
            if (_diffLevel == Consts.DIFFICULTY.DIFF_EASY.value) _money = 1500;
            if (_diffLevel == Consts.DIFFICULTY.DIFF_CHEAT.value) _money = 3000;
            if (_diffLevel == Consts.DIFFICULTY.DIFF_NORMAL.value) _money = 1000;
        }

        // Level 1 maps to background 0, level 11 to 10, and level 12 wraps back to 0.
        if (iPadBuild)
            _currentGameBG = (nLevel - 1) % GAME_BACKGROUNDS_IPAD;
        else
            _currentGameBG = (nLevel - 1) % GAME_BACKGROUNDS_IPHONE;

        //Remove unused BG and load used from texture DB
        for(int i = TextureDepot.textureIds.TEXTURE_GAME_BACKGROUND.value; i <= TextureDepot.textureIds.TEXTURE_GAME_BACKGROUND10.value; i++) {
            // Only the texture at TEXTURE_GAME_BACKGROUND plus the background index is kept and
            // loaded; every other id in the range is released, so only one background texture
            // stays in memory.
            if(i != TextureDepot.textureIds.TEXTURE_GAME_BACKGROUND.value + _currentGameBG) {
                TextureDepot.instance.removeTexture(gl, i);
            } else {
                TextureDepot.instance.getTexture(gl, i);
            }
        }

        // The toolbar receives the background index, weapon type 1 and the difficulty.
        _toolBar.setCurrentLevel(_currentGameBG);
        _toolBar.setWeaponType(1);
        _toolBar.setCurrentMode(_diffLevel);
        _level = nLevel;
        _enemiesIndex = 0;
        _intervalCount = ENEMY_INTERVAL;
        {
            float startY;
            // Point i sits at x = ROAD_STEP * (i - 2), so with ROAD_STEP 20 the road runs from -40
            // to 520. Heights come from the iPad table in both builds; the small build halves the
            // distance from the 768-pixel bottom and measures it up from 320, so 565 becomes 320 -
            // 203 / 2 = 218.5.
            for (int i = 0; i < ROAD_SIZE; i++) {
                if(iPadBuild)
                    startY = roadsiPad[_currentGameBG][i];
                else
                    startY = 320-(768 - roadsiPad[_currentGameBG][i])/2;
                CGPoint newPoint = CGPoint.CGPointMake(ROAD_STEP * i - ROAD_STEP * 2, startY);
                // The same CGPoint object goes into both arrays at mirrored indices, so
                // _friendRoad[28] is _enemyRoad[0]; changing one point changes both roads.
                _friendRoad[ROAD_SIZE - i - 1] = newPoint;
                _enemyRoad[i] = newPoint;
            }
        }
        
        // Fresh lists drop every unit, arrow and splinter of the previous level.
        if (_warriors != null) {
            _warriors = null;
            _warriors = new NSMutableArray<Warrior>();
        }
        if (_arrows != null) {
            _arrows = null;
            _arrows = new NSMutableArray<Arrow>();
        }
        if (_splinters != null) {
            _splinters = null;
            _splinters = new NSMutableArray<Splinter>();
        }

        // Both castles join _warriors so they take part in sorting, targeting, damage and saving
        // like other units; setCastlePositions then places them and applies the paling, pitch and
        // tower upgrade levels.
        _ourCastle = new Castle();
        _ourCastle.setFriend (true);
        _ourCastle.setType(Warrior.TYPES.WARRIOR_TYPE_FRIEND_CASTLE, 1, _diffLevel);
        _warriors.add(_ourCastle);

        _enemyCastle = new Castle();
        _enemyCastle.setFriend(false);
        _enemyCastle.setType(Warrior.TYPES.WARRIOR_TYPE_ENEMY_CASTLE, 1, _diffLevel);
        _warriors.add(_enemyCastle);

        setCastlePositions();

        // Flags stand on the road: ours at x 397 (834 on iPad), the enemy's at x 95 (190). step
        // ends the level when ours drops below x 20 or the enemy's passes SCR_W - 20.
        _ourFlag = new Flag();
        float flagX = 397;
        if (iPadBuild) flagX = 834;
        float flagY = roadY(flagX);
        _ourFlag.setBase(CGPoint.CGPointMake(flagX, flagY));
        _ourFlag.setParam(true);
        if (iPadBuild)
            _ourFlag.setSize(CGSize.CGSizeMake(48, 128)); else
            _ourFlag.setSize(CGSize.CGSizeMake(24, 64));

        _enemyFlag = new Flag();
        if (iPadBuild)
            flagX = 190; else
            flagX = 95;
        flagY = roadY(flagX);
        _enemyFlag.setBase(CGPoint.CGPointMake(flagX, flagY));
        _enemyFlag.setParam(false);
        if (iPadBuild)
            _enemyFlag.setSize(CGSize.CGSizeMake(48, 128)); else
            _enemyFlag.setSize(CGSize.CGSizeMake(24, 64));

        _messageKilled = 0;
        _messageMoney = 0;
        _messageBonus = 0;

        // Counts the non-negative entries of the row, so -1 group breaks are left out; chkLevel
        // maps levels above 29 back onto table levels 20 to 29.
        _unitCounter = 0;
        for (int i = 0; i < LEVEL_ARRAY_LENGTH; i++)
            if (_enemiesTypes[chkLevel(nLevel) - 1][i] >= 0)
                _unitCounter++;

        _ourCastle.setCurrentBG(_currentGameBG);
    }

    /**
     * Maps a level number to a spawn-table level: up to 29 it is unchanged, beyond that it cycles
     * through 20..29, so 30 gives 20 and 47 gives 27. Callers subtract 1 to get the row index.
     */
    private int chkLevel(int lvl) {
        return lvl > 29 ? lvl % 10 + 20 : lvl;
    }

    /**
     * Returns the ground height at x by linear interpolation along _enemyRoad, which setLevel must
     * have filled. It is static so units, flags and splinters can ask for the ground without a
     * GameField reference.
     */
    public static float roadY(float x) {
        // Converts x to the index of the road point just to the right of x; the +3 matches the
        // road start at -2*ROAD_STEP set in setLevel. With ROAD_STEP 20 and x = 50, index = 5,
        // which holds x = 40..60 between points 4 and 5. An x below zero or past the last segment
        // indexes outside the arrays.
        int index = (int) (x / ROAD_STEP) + 3;

        // Interpolates between the two points around x. With ROAD_STEP 20 and x = 50: index 5,
        // points at x 40 and 60, deltaX 10 and xsize 20, so the result lies halfway between the
        // heights of points 4 and 5.
        float deltaX = x - _enemyRoad[index - 1 ].x;

        float xsize = _enemyRoad[index].x - _enemyRoad[index - 1].x;
        float ysize = _enemyRoad[index].y - _enemyRoad[index - 1].y;
        float deltaY = deltaX * ysize / xsize;

        return _enemyRoad[index - 1].y + deltaY;
    }
    
    /**
     * Places both castles and sets the cloud heights for the current background, then copies the
     * paling, pitch and tower upgrade levels from the toolbar onto our castle. setLevel calls it,
     * and so do the resume and restart paths after they restore a toolbar whose upgrade levels may
     * differ.
     */
    private void setCastlePositions() {
        _clouds1Y = 100;
        _clouds2Y = 100;
        _clouds3Y = 100;
        if (iPadBuild) {
            _enemyCastle.setPosition(CGPoint.CGPointMake(163, 525));
            _ourCastle.setPosition(CGPoint.CGPointMake(859, 525));
        }
        _ourCastle.setPalingCount(_toolBar.upgradeLevelButton(18));
        _ourCastle.setPitchCount(_toolBar.upgradeLevelButton(16));
        _ourCastle.setAutoFireTowerLevel(_toolBar.upgradeLevelButton(17));

        // Cloud heights are given in iPad pixels here and converted below for the small build.
        switch (_currentGameBG) {
            case GAME_BACKGROUND_1:
            case GAME_BACKGROUND_2:
            case GAME_BACKGROUND_3:
            case GAME_BACKGROUND_5:
            case GAME_BACKGROUND_6:
            case GAME_BACKGROUND_7:
            case GAME_BACKGROUND_9:
            case GAME_BACKGROUND_10:
            case GAME_BACKGROUND_11: {
                _clouds1Y = 250;
                _clouds2Y = 250;
                _clouds3Y = 250;
            };
            break;
            case GAME_BACKGROUND_4:
            case GAME_BACKGROUND_8: {
                _clouds1Y = 350;
                _clouds2Y = 350;
                _clouds3Y = 350;
            };
            break;
            // Reached only for an index outside 0..10; in the small build the block below sets the
            // castle positions again in every case.
            default: {
                _enemyCastle.setPosition(
                        CGPoint.CGPointMake(78, 215));
                _ourCastle.setPosition(
                        CGPoint.CGPointMake(419, 206));
            };
            break;
        }
        // Converts iPad cloud heights to the small screen: (250 - 128) / 2 = 61 and (350 - 128) /
        // 2 = 111. The castle positions here are the same for every background.
        if(!iPadBuild) {
            _clouds1Y = (_clouds1Y - 128)/2;
            _clouds2Y = (_clouds2Y - 128)/2;
            _clouds3Y = (_clouds3Y - 128)/2;
            _enemyCastle.setPosition(CGPoint.CGPointMake(65, 192));
            _ourCastle.setPosition(CGPoint.CGPointMake(414, 192));
        }
    }

    /**
     * Chooses the target for a unit. The catapult and ballista types aim only at the opposing
     * castle while it stands, and the airship type only at our castle, each returning it when in
     * range and null otherwise. Other units keep their current target while it is still valid and
     * within battle distance + 10; otherwise the x-sorted _warriors list is scanned outward from
     * the unit, first toward larger x and then toward smaller x. Returns null when nothing
     * qualifies.
     */
    public Warrior getNearestEnemyFor(Warrior warriorObject) {
        // indexOf gives the unit's place in the sorted list, and the scans start beside it. A unit
        // not in the list gives -1, so the forward scan starts at 0 and the backward scan does
        // nothing.
        int   objectIndex  = _warriors.indexOf(warriorObject);
        float baseX = warriorObject.posX();
        // Large value: until a ground unit has been passed, prevBaseX lies far from every tested
        // position, so the 40-pixel spacing test below passes.
        float prevBaseX = 100000;
        boolean baseIsFriend = warriorObject._isFriend;
        Warrior result = warriorObject.nearestEnemy();

        // Siege units aim at the opposing castle while it still stands
        if (warriorObject.getType() == Warrior.TYPES.WARRIOR_TYPE_ENEMY_CATAPULT ||
                warriorObject.getType() == Warrior.TYPES.WARRIOR_TYPE_ENEMY_BALLISTA) {
            if (warriorObject._isFriend) {
                if (_enemyCastle._life > 0) {
                    if (Math.abs(baseX - _enemyCastle.posX()) < warriorObject.getBattleDistance())
                        return _enemyCastle;
                    return null;
                }
            } else {
                if (_ourCastle._life > 0) {
                    if (Math.abs(baseX - _ourCastle.posX()) < warriorObject.getBattleDistance())
                        return _ourCastle;
                    return null;
                }
            }
        }

        // The extra 10 lets a unit keep a target slightly beyond the distance a fresh scan
        // accepts. Boss-type and flying seekers skip this shortcut and rescan every step.
        if (result != null &&
                result.getType() != Warrior.TYPES.WARRIOR_TYPE_ENEMY_CASTLE &&
                result._life > 0 &&
                warriorObject.getType() != Warrior.TYPES.WARRIOR_TYPE_ENEMY_BOSS1 &&
                !warriorObject._canFly &&
                Math.abs(baseX - result.posX()) < warriorObject.getBattleDistance() + 10) {
            return result;
        }

        if (warriorObject.getType() == Warrior.TYPES.WARRIOR_TYPE_ENEMY_AIRSHEEP) {
            if (Math.abs(baseX - _ourCastle.posX()) < warriorObject.getBattleDistance())
                result = _ourCastle; else
                result = null;
            return result;
        }

        // Определяем ближайшего врага перед юнитом
        for (int i = objectIndex + 1; i < _warriors.size(); i++) {
            Warrior test = _warriors.get(i);
            // The list is sorted by x, so once one unit is out of battle distance every later one
            // is too, and the scan stops there.
            if (Math.abs(baseX - test.posX()) > warriorObject.getBattleDistance()) break;
            // A target must be a live opponent that is neither a boss type nor flying; the
            // enemy-castle type counts only for shooters. A shooter that does not fly also skips
            // an opponent within 40 pixels of the last ground unit it passed, unless it stands
            // within 30 of that unit itself. Archer at 100, a unit passed at 140, opponent at 150:
            // 10 is not over 40 and 40 is not under 30, so 150 is skipped.
            if (test._isFriend != baseIsFriend &&
                    test._life > 0 &&
                    test.getType() != Warrior.TYPES.WARRIOR_TYPE_ENEMY_BOSS1 &&
                    !test._canFly &&
                    (test.getType() != Warrior.TYPES.WARRIOR_TYPE_ENEMY_CASTLE || warriorObject._canShoot) &&
                    (!warriorObject._canShoot || warriorObject._canFly || Math.abs(prevBaseX - test.posX()) > 40.0f || Math.abs(baseX - prevBaseX) < 30.0f)) {
                return test;
            }
            // prevBaseX tracks the last live ground unit passed, of either side, not just
            // opponents.
            if (test.getType() != Warrior.TYPES.WARRIOR_TYPE_ENEMY_CASTLE && test._life > 0 && test.getType() != Warrior.TYPES.WARRIOR_TYPE_ENEMY_BOSS1 && !test._canFly) {
                prevBaseX = test.posX();
            }
        }

        // Reset before scanning in the other direction.
        prevBaseX = 100000;

        // Same scan toward smaller x, except that a seeker of the enemy-castle type may also
        // target flying units here.
        for (int i = objectIndex - 1; i >= 0; i--) {
            Warrior test = _warriors.get(i);
            if (Math.abs(baseX - test.posX()) > warriorObject.getBattleDistance()) break;
            if (test._isFriend != baseIsFriend &&
                    test._life > 0 &&
                    test.getType() != Warrior.TYPES.WARRIOR_TYPE_ENEMY_BOSS1 &&
                    (!test._canFly || warriorObject.getType() == Warrior.TYPES.WARRIOR_TYPE_ENEMY_CASTLE) &&
                    (test.getType() != Warrior.TYPES.WARRIOR_TYPE_ENEMY_CASTLE || warriorObject._canShoot) &&
                    (!warriorObject._canShoot || warriorObject._canFly || Math.abs(prevBaseX - test.posX()) > 40 || Math.abs(baseX - prevBaseX) < 30)) {
                return test;
            }
            if (test.getType() != Warrior.TYPES.WARRIOR_TYPE_ENEMY_CASTLE && test._life > 0 && test.getType() != Warrior.TYPES.WARRIOR_TYPE_ENEMY_BOSS1 && (!test._canFly || warriorObject.getType() == Warrior.TYPES.WARRIOR_TYPE_ENEMY_CASTLE)) {
                prevBaseX = test.posX();
            }
        }
        return null;
    } //getNearestEnemyFor
    
    float[][] roadsiPhone = {
        {220, 220, 220, 221, 222, 223, 225, 226, 228, 230, 230, 227, 225, 223, 225, 227, 231, 236, 239, 240, 237, 234, 232, 229, 224, 219, 213, 210, 207},
        {222, 226, 230, 234, 237, 240, 242, 244, 246, 247, 248, 249, 250, 251, 251, 251, 250, 249, 249, 247, 246, 244, 242, 240, 237, 234, 230, 226, 222},
        {244, 250, 256, 261, 266, 270, 273, 273, 273, 272, 269, 265, 260, 254, 248, 242, 237, 233, 230, 227, 225, 226, 227, 229, 233, 237, 240, 246, 252},
        {222, 222, 222, 223, 224, 226, 226, 226, 226, 226, 226, 226, 226, 226, 226, 226, 226, 226, 226, 226, 226, 226, 226, 225, 224, 223, 222, 222, 222},
        {288, 280, 272, 264, 258, 252, 246, 242, 237, 233, 230, 227, 225, 224, 224, 224, 225, 226, 229, 233, 237, 242, 246, 252, 257, 264, 271, 280, 288},
        {256, 251, 246, 241, 237, 235, 233, 232, 230, 229, 229, 229, 231, 234, 236, 238, 240, 243, 246, 249, 252, 254, 256, 256, 257, 256, 255, 254, 253},
        {226, 227, 229, 231, 232, 234, 235, 236, 236, 236, 237, 237, 237, 236, 236, 236, 236, 236, 235, 235, 234, 234, 233, 232, 231, 229, 228, 227, 226},
        {226, 227, 229, 231, 232, 234, 235, 236, 236, 236, 237, 237, 237, 236, 236, 236, 236, 236, 235, 235, 234, 234, 233, 232, 231, 229, 228, 227, 226},
        {226, 227, 229, 231, 232, 234, 235, 236, 236, 236, 237, 237, 237, 236, 236, 236, 236, 236, 235, 235, 234, 234, 233, 232, 231, 229, 228, 227, 226}
};

    /**
     * Ground heights, one row of 29 per background index, in iPad pixels; setLevel reads them in
     * both builds and scales them for the small screen.
     */
    float[][] roadsiPad = {
{565, 565, 565, 565, 564, 562, 560, 559, 558, 557, 553, 547, 541, 533, 529, 528, 532, 540, 550, 557, 563, 567, 571, 572, 572, 572, 572, 572, 572},
{573, 573, 573, 573, 573, 573, 573, 573, 573, 573, 573, 573, 573, 573, 573, 573, 573, 573, 573, 573, 573, 573, 573, 573, 573, 573, 573, 573, 573},
{560, 565, 570, 578, 583, 588, 590, 592, 592, 591, 588, 586, 582, 578, 574, 569, 565, 561, 558, 556, 554, 554, 555, 558, 564, 570, 581, 590, 600},
{572, 572, 572, 572, 572, 572, 572, 572, 572, 572, 572, 572, 572, 572, 572, 572, 572, 572, 572, 572, 572, 572, 572, 572, 572, 572, 572, 572, 572},
{584, 582, 581, 575, 569, 564, 560, 556, 552, 549, 547, 545, 543, 542, 541, 541, 542, 544, 546, 548, 551, 555, 559, 562, 567, 571, 576, 579, 582},
{606, 602, 598, 594, 589, 585, 581, 577, 574, 570, 566, 562, 560, 559, 558, 557, 558, 560, 563, 566, 570, 574, 578, 582, 588, 593, 597, 603, 610},
{565, 565, 565, 565, 565, 565, 565, 565, 565, 565, 565, 565, 565, 565, 565, 565, 565, 565, 565, 565, 565, 565, 565, 565, 565, 565, 565, 565, 565},
{511, 518, 525, 532, 538, 544, 551, 555, 560, 564, 567, 571, 572, 574, 574, 574, 573, 571, 568, 565, 561, 557, 552, 546, 540, 533, 526, 519, 512},
{551, 549, 547, 545, 544, 544, 545, 548, 552, 557, 563, 568, 573, 577, 580, 583, 585, 586, 586, 585, 584, 582, 578, 574, 570, 564, 557, 550, 543},
{567, 567, 567, 567, 567, 567, 567, 567, 567, 567, 567, 567, 567, 567, 567, 567, 567, 567, 567, 567, 567, 567, 567, 567, 567, 567, 567, 567, 567},
{562, 567, 574, 579, 583, 587, 593, 598, 602, 606, 608, 610, 611, 610, 609, 608, 606, 605, 604, 603, 602, 598, 594, 589, 584, 579, 573, 566, 562}
};

    /**
     * Units removed during the current step; the arrow loop reads it for the three-kill
     * achievements and step resets it to 0 at its end.
     */
    int _enemiesKilled = 0;

    public Flag ourFlag() {
        return _ourFlag;
    }

    public Flag enemyFlag() {
        return _enemyFlag;
    }

    /**
     * Returns the static road array for a side; the array itself is returned, so writing into it
     * moves the road for every user.
     */
    public static CGPoint[] road(boolean isFriend) {
        return isFriend ? _friendRoad : _enemyRoad;
    }

    private CGPoint CGPointMake(float x, float y) {
        CGPoint result = CGPoint.CGPointMake(x, y);
        return result;
    }

    /**
     * Orders units by x, with ties broken by arrayNumber, which the previous step set to each
     * unit's list index; units at equal x keep their earlier relative order.
     */
    private void sort (NSMutableArray<Warrior> warriors) {
        Collections.sort(warriors,new Comparator<Warrior>() {
            public int compare(Warrior num1, Warrior num2) {
                int result = -1;

                float v1 = num1.posX();
                float v2 = num2.posX();
                
                if (v1 < v2) result = -1; else
                if (v1 > v2) result = 1; else
                    result = Integer.compare(num1.arrayNumber, num2.arrayNumber);

                return result;
            }
         });
    }

    /**
     * In lefty mode x becomes SCR_W - x so touches match the mirrored scene; the upgrade, win,
     * lose and confirm screens are drawn unmirrored and get the raw x. During play touches go to
     * the toolbar and our castle, otherwise to whichever window exists.
     */
    public void handleTouchMoved(float x, float y, int touchHash) {
        if(isLeftyMode && _state!= GAME_STATE_UPGRADE && _state!= GAME_STATE_WIN && _state!= GAME_STATE_LOSE && _state != GAME_STATE_CONFIRM && _state != GAME_STATE_RESTART_CONFIRM) x = (float) (SCR_W - x);
        if (_state == GAME_STATE_GAME) {
            _toolBar.handleTouchMoved(x, y, touchHash);
            _ourCastle.handleTouchMoved(x, y, touchHash);
        } else {
            if(_upgradeWindow != null) _upgradeWindow.handleTouchMoved(x, y, touchHash);
            if(_endLevelWindow != null) _endLevelWindow.handleTouchMoved(x, y, touchHash);
        }
    }

    /**
     * Routes the end of a touch. In play the HUD buttons get x minus _sliderPosition because draw
     * shifts them by it, and with the game paused only the pause button stays live. Outside play
     * the windows, the Yes/No pair in confirm states and the pause button in GAME_STATE_INPAUSE
     * receive it.
     */
    public void handleTouchEnd(float x, float y, int touchHash) {
        if(isLeftyMode && _state!= GAME_STATE_UPGRADE && _state!= GAME_STATE_WIN && _state!= GAME_STATE_LOSE && _state != GAME_STATE_CONFIRM && _state != GAME_STATE_RESTART_CONFIRM) x = (float) (SCR_W - x);
        if (_state == GAME_STATE_GAME) {
            _toolBar.handleTouchEnd(x, y, touchHash);
            _ourCastle.handleTouchEnd(x, y, touchHash);

            if(!_isPausedGame) {
                _upgradeButton.handleTouchEnd(x - _sliderPosition, y, touchHash);
                _mainMenuButton.handleTouchEnd(x - _sliderPosition, y, touchHash);
                _restartButton.handleTouchEnd(x - _sliderPosition, y, touchHash);
                _slideButton.handleTouchEnd(x - _sliderPosition, y, touchHash);
            }

            _pauseButton.handleTouchEnd(x - _sliderPosition, y, touchHash);
        } else {
            if(_upgradeWindow != null) _upgradeWindow.handleTouchEnd(x, y, touchHash);
            if(_endLevelWindow != null) _endLevelWindow.handleTouchEnd(x, y, touchHash);

            if (_state == GAME_STATE_CONFIRM || _state == GAME_STATE_RESTART_CONFIRM) {
                _yesButton.handleTouchEnd(x, y, touchHash);
                _noButton.handleTouchEnd(x, y, touchHash);
            }

            if(_state == GAME_STATE_INPAUSE) {
                // The pause screen draws the pause button without the slider shift, so no offset
                // is applied here.
                _pauseButton.handleTouchEnd(x, y, touchHash);
            }
        }
    }

    /**
     * Same routing and coordinate rules as handleTouchEnd, so each button sees the start and end
     * of a press in the same frame of reference.
     */
    public void handleTouchBegin(float x, float y, int touchHash) {
        if(isLeftyMode && _state!= GAME_STATE_UPGRADE && _state!= GAME_STATE_WIN && _state!= GAME_STATE_LOSE && _state != GAME_STATE_CONFIRM && _state != GAME_STATE_RESTART_CONFIRM) x = (float) (SCR_W - x);
        if (_state == GAME_STATE_GAME) {
            _toolBar.handleTouchBegin(x, y, touchHash);
            _ourCastle.handleTouchBegin(x, y, touchHash);

            if(!_isPausedGame) {
                _upgradeButton.handleTouchBegin(x - _sliderPosition, y, touchHash);
                _mainMenuButton.handleTouchBegin(x - _sliderPosition, y, touchHash);
                _restartButton.handleTouchBegin(x - _sliderPosition, y, touchHash);
                _slideButton.handleTouchBegin(x - _sliderPosition, y, touchHash);
            }

            _pauseButton.handleTouchBegin(x - _sliderPosition, y, touchHash);
        } else {
            if(_upgradeWindow != null) _upgradeWindow.handleTouchBegin(x, y, touchHash);
            if(_endLevelWindow != null) _endLevelWindow.handleTouchBegin(x, y, touchHash);

            if (_state == GAME_STATE_CONFIRM || _state == GAME_STATE_RESTART_CONFIRM) {
                _yesButton.handleTouchBegin(x, y, touchHash);
                _noButton.handleTouchBegin(x, y, touchHash);
            }

            if(_state == GAME_STATE_INPAUSE)
                _pauseButton.handleTouchBegin(x, y, touchHash);
        }
    }
    /**
     * Level numbers already counted for flag loss, flag capture and castle kill, so each stored
     * counter grows at most once per level number.
     */
    int _captureFlagLevel;
    int _loseFlagLevel;
    int _killCastleLevel;
    /**
     * Set when gold first reaches 30000 and not cleared by setLevel.
     */
    boolean _getAchievement;
    /**
     * Losses in a row on the level in _passLevelNumber; a win resets both fields to 0.
     */
    int _passLevelCount;
    int _passLevelNumber;
    /**
     * The kill counters are kept per slot, so they are read once the slot is known.
     */
    public void setGameSlot(int slot) {
        _currentGameSlot = slot;
        // Keys are the name followed by the slot number, for example archersKilled2; saveToRMS
        // writes the same keys through %s.
        _archersKilled = RMSDepot.instance().loadInt("archersKilled" + _currentGameSlot, 0);
        _soldiersKilled = RMSDepot.instance().loadInt("soldiersKilled" + _currentGameSlot, 0);
        _knightsKilled = RMSDepot.instance().loadInt("knightsKilled" + _currentGameSlot, 0);
        _catapultsKilled = RMSDepot.instance().loadInt("catapultsKilled" + _currentGameSlot, 0);
    }
    /**
     * Takes a Consts.DIFFICULTY value; call it before setLevel, which uses it for the starting
     * gold and the castles.
     */
    public void setHardLevel(int hLevel) { _diffLevel = hLevel; }

    public int shootingType() {
        return _shootingType;
    }

    /**
     * Handles a key code: enter confirms, escape closes the upgrade window, answers No in the exit
     * confirmation or else presses the menu button, U opens upgrades and space toggles pause.
     * Other keys go to the toolbar and then to our castle; the result is false only when the
     * castle reports it did not use the key.
     */
    boolean keyDown(int key)
    {
        boolean result = true;
        switch (key)
        {
            case 13: { // enter
                if (_state == GAME_STATE_CONFIRM)
                    _yesButton.click();
            }
            break;
            case 27: { // escape
                if (_state == GAME_STATE_UPGRADE)
                    _upgradeWindow.closeButtonClick(); else
                if (_state == GAME_STATE_CONFIRM)
                    _noButton.click(); else
                    _mainMenuButton.click();
            }
            break;
            case 85:
            case 117: { // 'U' / 'u'
                if (_state == GAME_STATE_GAME)
                    _upgradeButton.click();
            }
            break;
            case 32: { // space
                if (_state == GAME_STATE_GAME || _state == GAME_STATE_PAUSE || _state == GAME_STATE_INPAUSE)
                    _pauseButton.click();
            }
            break;
            default: {
                if (_toolBar.keyDown(key)) {
                } else
                    result = _ourCastle.keyDown(key);
            }
        }
        return result;
    }

    /**
     * Advances the game one tick. It first waits out the loading screen, then animates the slider,
     * clouds, waterfall, flames and flags, then handles the state: transitions that rebuild or
     * restore a level, upgrade and fade states that return early, or play, where it buys and
     * spawns units, fires castle arrows, updates units, resolves arrow and splinter hits and
     * checks for a level end. Win and lose only step the end-level window and the fade.
     */
    public void step(int currentStep, GL10 gl)
    {
        // Requests both image atlases on every loading step and keeps the tips screen up for 90
        // steps.
        if(!_loadingIsDone) {
            _tipsTime++;

            TextureDepot.instance.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES);
            TextureDepot.instance.getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8);

            if(_tipsTime < 90)
                return;

            _loadingIsDone = true;
        }

        // Slider easing: a positive direction moves a fifth of the way to 0, so -211 becomes -168;
        // a negative one moves a fifth of the way to -_sliderMax plus 1, so 0 becomes -43 and then
        // -77. Int truncation and the two clamps finish both moves exactly, and the slide button's
        // textures follow the direction.
        if(_dontTouchSlider > 0)
            _dontTouchSlider--; else {
            if(_sliderDirection > 0) {
                _slideButton.setTextureId(107);
                _slideButton.setTexturePressedId(108);
                if (iPadBuild) {
                    _sliderPosition += -_sliderPosition / 5.0f;
                    _slideButton.setSize(CGSize.CGSizeMake(66, 66));
                } else {
                    _sliderPosition += -_sliderPosition / 5.0f;
                    _slideButton.setSize(CGSize.CGSizeMake(48, 48));
                }
            }else {
                _slideButton.setTextureId(115);
                _slideButton.setTexturePressedId(116);
                if (iPadBuild) {
                    _sliderPosition -= (_sliderMax + _sliderPosition) / 5.0f + 1;
                    _slideButton.setSize(CGSize.CGSizeMake(66, 66));
                } else {
                    _sliderPosition -= (_sliderMax + _sliderPosition) / 5.0f + 1;
                    _slideButton.setSize(CGSize.CGSizeMake(48, 48));
                }
            }

            if(_sliderPosition >= 0) _sliderPosition = 0;

            if(_sliderPosition < -_sliderMax) _sliderPosition = -_sliderMax;
        }
        // Our castle gets the slider offset and the background index on every step.
        _ourCastle.setSliderPosition(_sliderPosition);
        _ourCastle.setCurrentBG(_currentGameBG);
        _cloudsX += 0.15f;

        // When the strips wrap, clouds1Y and clouds2Y swap and clouds3Y takes the old clouds2Y.
        if (_cloudsX > SCR_W) {
            _cloudsX = 0;
            _clouds3Y = _clouds2Y;
            _clouds2Y = _clouds1Y;
            _clouds1Y = _clouds3Y;
        }

        if(currentStep%2 == 0) {
            _waterfallIndex++;
            _waterfallIndex%=15;
        }        

        _ourFlag.step(currentStep);
        _enemyFlag.step(currentStep);

        if(_currentGameBG == GAME_BACKGROUND_4) {
            if(currentStep%2 == 0) _flameIndex++;
            if(_flameIndex > 30) _flameIndex = 0;
        }

        // Next level: advance, rebuild with setLevel, then store the level-start snapshot that a
        // later restart reads back. Play then continues below in the same step.
        if (_state == GAME_STATE_NEXT_LEVEL) {
            _level++;
            setState(GAME_STATE_GAME);
            this.setLevel(_level, gl);
            _toolBar.resetWarriorCounts();
            _toolBar.normalizeTimers();
            saveStartLevelToRMS(gl);

        } else if (_state == GAME_STATE_RESTART_LEVEL) {
            
            // Restart: rebuild the level, then restore gold, spawn position, difficulty and
            // toolbar from the level-start snapshot. LoseLevel is stored as 1.
            setState(GAME_STATE_GAME);
            RMSDepot.instance().saveInt(1, "LoseLevel");

            _headShotCounter = 0;
            _onlyFireArrow = true;
            _shootCount = 0;
            if (_passLevelCount == 5) {
                
            }
            this.setLevel(_level, gl);
            readStartLevelFromRMS(gl);
            _toolBar.resetWarriorCounts();
        }  else if (_state == GAME_STATE_UPGRADE) {
            // The upgrade window runs alone and nothing of play advances. Our castle takes the new
            // paling, pitch and tower levels once the window begins closing, and the window's gold
            // is copied back on every step.
            _upgradeWindow.step(currentStep);
            if (_upgradeWindow.beginRemoved()) {
                _ourCastle.setPalingCount
                        (_toolBar.upgradeLevelButton(18));
                _ourCastle.setPitchCount
                        (_toolBar.upgradeLevelButton(16));
                _ourCastle.setAutoFireTowerLevel
                         (_toolBar.upgradeLevelButton(17));
            }
            _money = _upgradeWindow.money();

            if (_upgradeWindow.closed()) {
                setState(GAME_STATE_GAME);
            }

            return;
        } else if (_state == GAME_STATE_PREPARE_TO_RESTART) {
            // Fades down by 35 per step to 0, then switches to GAME_STATE_RESTART_LEVEL, which the
            // next step carries out.
            if (_alpha == 0) {
                _isPausedGame = false;
                setState(GAME_STATE_RESTART_LEVEL);
            } else {
                _alpha -= 35;
                if (_alpha < 0) _alpha = 0;
            }
            return;
        } else if (_state == GAME_STATE_MENUBUTTON_PRESSED ||
                _state == GAME_STATE_PAUSE ||
                _state == GAME_STATE_RESTART_BUTTON_PRESSED) {
            // Fades to 160, a dimmed scene, then opens the matching confirm or pause state: from
            // 255 the values are 220, 185, 160, and the switch happens on the following step.
            if (_alpha == 160) {
                if (_state == GAME_STATE_MENUBUTTON_PRESSED) {
                    setState(GAME_STATE_CONFIRM);
                } else
                    if (_state == GAME_STATE_PAUSE) {
                    setState(GAME_STATE_INPAUSE);
                } else
                    if (_state == GAME_STATE_RESTART_BUTTON_PRESSED) {
                    setState(GAME_STATE_RESTART_CONFIRM);
                }
            } else {
                _alpha -= 35;

                if (_alpha < 160) _alpha = 160;
            }

            return;
        } else if (_state == GAME_STATE_LEAVE_GAME) {
            // Leaving: fades to 0, then sets GAME_STATE_GOTO_MENU and saves; nothing in this class
            // acts on that state, getState reports it.
            if (_alpha == 0) {
                setState(GAME_STATE_GOTO_MENU);
                saveToRMS(gl);
            } else {
                _alpha -= 35;
                if (_alpha < 0) _alpha = 0;
            }
            return;
        }
        
        // Every state except win and lose: fade in, run play unless paused, then step the HUD and
        // confirm buttons.
        if (_state != GAME_STATE_WIN && _state != GAME_STATE_LOSE) {
            
            // Fades in by 35 per step up to 255, but not while a confirm or pause screen keeps the
            // scene dimmed.
            if(_alpha < 255 && _state!= GAME_STATE_CONFIRM && _state!= GAME_STATE_INPAUSE &&
                    _state!= GAME_STATE_RESTART_CONFIRM && _state!= GAME_STATE_PREPARE_TO_RESTART){
                _alpha += 35;
                if (_alpha > 255) _alpha = 255;
            }
        // Windows are dropped here, so the touch handlers, which forward to any window that
        // exists, stop reaching them.
        if (_endLevelWindow != null) _endLevelWindow = null;
        if (_upgradeWindow != null) _upgradeWindow = null;

        if (!_isPausedGame) {
            _toolBar.setCurrentMode(_diffLevel);
            _toolBar.step(currentStep);
            Warrior w = _toolBar.warrior();

            // Если в тулбаре создался нужный для стройки юнит, то проверяем на наличие достаточного количества денег
            // И в случае успеха, строим юнита
            if (w != null) {
                // Cost follows the unit's upgrade level, 1 to 4: a level 2 knight type costs 90
                // and a level 4 rider type 270. The level is also copied onto the unit.
                int cost = 0;

                switch (w.getType()) {
                    case WARRIOR_TYPE_ENEMY_KNIGHT: {
                        w.set_swordsmenLevel(_toolBar.upgradeLevelButton(14));
                        if (_toolBar.upgradeLevelButton(14) == 1) cost = 75; else if (_toolBar.upgradeLevelButton(14) == 2) cost = 90; else if (_toolBar.upgradeLevelButton(14) == 3) cost = 100; else if (_toolBar.upgradeLevelButton(14) == 4) cost = 125;
                        break;
                    }
                    case WARRIOR_TYPE_ENEMY_ARCHER: {
                        w.setArcherLevel(_toolBar.upgradeLevelButton(11));
                        if (_toolBar.upgradeLevelButton(11) == 1) cost = 75; else if (_toolBar.upgradeLevelButton(11) == 2) cost = 90; else if (_toolBar.upgradeLevelButton(11) == 3) cost = 100; else if (_toolBar.upgradeLevelButton(11) == 4) cost = 125;
                        break;
                    }
                    case WARRIOR_TYPE_ENEMY_RIDER: {
                        w.set_ridersLevel(_toolBar.upgradeLevelButton(12));
                        if (_toolBar.upgradeLevelButton(12) == 1) cost = 200; else if (_toolBar.upgradeLevelButton(12) == 2) cost = 220; else if (_toolBar.upgradeLevelButton(12) == 3) cost = 245; else if (_toolBar.upgradeLevelButton(12) == 4) cost = 270;
                        break;
                    }
                    case WARRIOR_TYPE_ENEMY_CATAPULT: {
                        w.set_catapultLevel(_toolBar.upgradeLevelButton(10));
                        if (_toolBar.upgradeLevelButton(10) == 1) cost = 250; else if (_toolBar.upgradeLevelButton(10) == 2) cost = 275; else if (_toolBar.upgradeLevelButton(10) == 3) cost = 310; else if (_toolBar.upgradeLevelButton(10) == 4) cost = 350;
                        break;
                    }
                    case WARRIOR_TYPE_ENEMY_HEAVY_KNIGHT: {
                        w.set_axemenLevel(_toolBar.upgradeLevelButton(13));
                        if (_toolBar.upgradeLevelButton(13) == 1) cost = 150; else if (_toolBar.upgradeLevelButton(13) == 2) cost = 165; else if (_toolBar.upgradeLevelButton(13) == 3) cost = 185; else if (_toolBar.upgradeLevelButton(13) == 4) cost = 200;
                        break;
                    }
                }

                // The purchase needs money of at least the cost. An upgrade level outside 1..4
                // leaves cost 0.
                if (cost <= _money) {
                    SoundDepot.instance().playSound(Rand.rand() % 2 + SoundDepot.SOUND_BUILDING1, CGPoint.CGPointMake(240, 160));
                    // The toolbar hands over a unit typed as an enemy; adding the value of
                    // WARRIOR_TYPE_FRIEND_KNIGHT turns it into the matching friendly type.
                    int friendTypeIntValue = w.getType().value() + Warrior.TYPES.WARRIOR_TYPE_FRIEND_KNIGHT.value;
                    Warrior.TYPES type = Warrior.TYPES.get(friendTypeIntValue);

                    w.setType(type, _level, _diffLevel);
                    if (w.getType() == Warrior.TYPES.WARRIOR_TYPE_ENEMY_CATAPULT
                            || w.getType() == Warrior.TYPES.WARRIOR_TYPE_ENEMY_RIDER) {
                        w.setPosition(_friendRoad[0]);
                    } else {
                        w.setPosition(_friendRoad[1]);
                    }

                    this._warriors.add(w);
                    _money -= cost;
                } else {
                    // Not enough gold: one of two no-resources sounds plays and the toolbar gets a
                    // timeout of 100 for that unit type.
                    SoundDepot.instance().playSound(Rand.rand() % 2 + SoundDepot.SOUND_NO_RESOURCES1, CGPoint.CGPointMake(240, 160));
                    _toolBar.setTimeoutForWarrior(w.getType(), 100);
                }
            }

            // Sorting after new units are added keeps _warriors ordered by x for
            // getNearestEnemyFor and the draw passes.
            this.sort (_warriors);

            // Строим врагов
            int lvl = self.chkLevel(this._level) - 1;
            // Counts down once per unpaused step. At 0 a real entry spawns a unit and waits
            // ENEMY_INTERVAL, a -1 entry waits GROUP_INTERVAL, and both halve on cheat. After the
            // last entry the counter keeps falling below 0, so the equality test never fires
            // again.
            _intervalCount--;
            if (_intervalCount == 0 && _enemiesIndex < _enemiesTypes[lvl].length) {
                if (_enemiesTypes[lvl][_enemiesIndex] != -1) {
                    Warrior w2 = new Warrior();
                    // Riders, catapults and ballistas start at the first road point, x = -2 *
                    // ROAD_STEP; other types start one step further in.
                    if (_enemiesTypes[lvl][_enemiesIndex]
                                == Warrior.TYPES.WARRIOR_TYPE_ENEMY_RIDER.value
                            || _enemiesTypes[lvl][_enemiesIndex]
                                == Warrior.TYPES.WARRIOR_TYPE_ENEMY_CATAPULT.value
                            || _enemiesTypes[lvl][_enemiesIndex]
                                == Warrior.TYPES.WARRIOR_TYPE_ENEMY_BALLISTA.value)
                        w2.setPosition(_enemyRoad[0]); else
                        w2.setPosition(_enemyRoad[1]);

                    Warrior.TYPES chkTp = Warrior.TYPES.get(_enemiesTypes[lvl][_enemiesIndex]);
                    w2.setType(chkTp, _level, _diffLevel);
                    this._warriors.add(w2);
                    _unitCounter--;
                    _intervalCount = ENEMY_INTERVAL;
                } else {
                    _intervalCount = GROUP_INTERVAL;
                }
                if (_diffLevel == Consts.DIFFICULTY.DIFF_CHEAT.value)
                    _intervalCount /= 2;
                _enemiesIndex++;
            }

            // Запускаем стрелы замка
            _ourCastle.setNearestEnemy(getNearestEnemyFor (_ourCastle));
            // Collects up to 7 castle shots per step, stepping the castle with -1 before each
            // read, until it has no arrow ready. arrTp ends as the type of the last arrow read and
            // firetype as the type of the last one fired.
            int firetype = 0;
            int arrTp = -1;
            boolean fire = false;
            for (int i = 0; i < 7; i++) {
                _ourCastle.step(-1);
                Arrow tempArrow = _ourCastle.arrow();
                if (tempArrow == null) {
                    break;
                }

                arrTp = tempArrow.type();
                
                // Type 16 always fires and leaves the toolbar timeout alone.
                if (tempArrow.type() == 16) {
                    SoundDepot.instance().playSound(SoundDepot.SOUND_ARROW, tempArrow.position());
                    _shootCount++;
                    this._arrows.add(tempArrow);
                } else {
                    // Type 15 fires without the timeout check and takes its level from upgrade
                    // button 16.
                    if (tempArrow.type() == 15) {
                        fire = true;
                        firetype = tempArrow.type();
                        SoundDepot.instance().playSound(SoundDepot.SOUND_ARROW, tempArrow.position());
                        tempArrow.setLevel(_toolBar.upgradeLevelButton(16));
                        _shootCount++;
                        if (tempArrow.type() != 3) _onlyFireArrow = false;

                        this._arrows.add(tempArrow);
                    } else {
                        // Other types fire only when their toolbar timeout has reached 99 and
                        // their button is enabled; otherwise the arrow is dropped.
                        if (_toolBar.timeout(tempArrow.type()) < 99 ||
                                !_toolBar.enabledButton(tempArrow.type()))
                            tempArrow = null;
                        if (tempArrow != null) {
                            fire = true;
                            firetype = tempArrow.type();
                            SoundDepot.instance().playSound(SoundDepot.SOUND_ARROW, tempArrow.position());
                            _shootCount++;
                            if (tempArrow.type() != 3) _onlyFireArrow = false;
                            tempArrow.setLevel(_toolBar.upgradeLevelButton(tempArrow.type()));

                            this._arrows.add(tempArrow);
                        }
                    }
                }
            }    // for

            // A volley restarts the toolbar timeout of the fired type, unless the last arrow read
            // was type 15.
            if (fire && arrTp != 15)
                _toolBar.resetTimeout(firetype);

            int wt = _toolBar.weaponType();
            _ourCastle.setWeaponType(wt);

            // Обновляем ворриоров
            // Удаляем погибших воррриоров и добавляем необходимые стрелы
            _unitLive = 0;
            // arrayNumber is refreshed from the list index for the next sort's tie-break; each
            // unit then gets a target, steps and may hand over an arrow. Our castle's own arrows
            // were already collected above.
            for (Warrior warriorObject : _warriors.reverse()) {
                warriorObject.arrayNumber = _warriors.indexOf(warriorObject);
                warriorObject.setNearestEnemy(getNearestEnemyFor (warriorObject));
                warriorObject.step(currentStep);

                if (!warriorObject.equals(_ourCastle)) {
                    Arrow tempArcherArrow = warriorObject.arrow();
                    if (tempArcherArrow != null) {
                        _arrows.add(tempArcherArrow);
                    }
                }

                // The airship type is also removed once past x 500 (1200 on iPad) and counted like
                // a kill.
                float dst = 500;
                if (iPadBuild) dst = 1200;

                if (warriorObject.isDead() ||
                    (warriorObject.getType() == Warrior.TYPES.WARRIOR_TYPE_ENEMY_AIRSHEEP 
                     && warriorObject.posX() > dst)) {
                    // Each removed unit raises _enemiesKilled and, by type, a lifetime counter.
                    // Achievements unlock only when the counter equals a threshold, so reaching 50
                    // archers unlocks the 50 tier once and later kills pass it by.
                    ++_enemiesKilled;
                    if (warriorObject.getType() == Warrior.TYPES.WARRIOR_TYPE_ENEMY_ARCHER) {
                        ++_archersKilled;
                        if (_archersKilled == 15)
                            Kiip.getInstance().unlockAchievement("killArcher-15", null);    //Kill 15 archers
                        else
                        if (_archersKilled == 50)
                            Kiip.getInstance().unlockAchievement("killArcher-50", null);    //Kill 50 archers
                        else
                        if (_archersKilled == 100)
                            Kiip.getInstance().unlockAchievement("killArcher-100", null);   //Kill 100 archers
                        else
                        if (_archersKilled == 500)
                            Kiip.getInstance().unlockAchievement("killArcher-500", null); //Kill 500 archers
                        else
                        if (_archersKilled == 2500)
                            Kiip.getInstance().unlockAchievement("killArcher-2500", null); //Kill 2500 archers
                    }
                    if (warriorObject.getType() == Warrior.TYPES.WARRIOR_TYPE_ENEMY_KNIGHT) {
                        ++_soldiersKilled;
                        if (_soldiersKilled == 15)
                            Kiip.getInstance().unlockAchievement("killSoldier-15", null);    //Kill 15 soldiers
                        else
                        if (_soldiersKilled == 50)
                            Kiip.getInstance().unlockAchievement("killSoldier-50", null);    //Kill 50 soldiers
                        else
                        if (_soldiersKilled == 100)
                            Kiip.getInstance().unlockAchievement("killSoldier-100", null);   //Kill 100 soldiers
                        else
                        if (_soldiersKilled == 500)
                            Kiip.getInstance().unlockAchievement("killSoldier-500", null); //Kill 500 soldiers
                        else
                        if (_soldiersKilled == 2500)
                            Kiip.getInstance().unlockAchievement("killSoldier-2500", null); //Kill 2500 soldiers
                    }
                    if (warriorObject.getType() == Warrior.TYPES.WARRIOR_TYPE_ENEMY_RIDER) {
                        ++_knightsKilled;
                        if (_knightsKilled == 15)
                            Kiip.getInstance().unlockAchievement("killKnight-15", null);    //Kill 15 Knights
                        else
                        if (_knightsKilled == 50)
                            Kiip.getInstance().unlockAchievement("killKnight-50", null);    //Kill 50 Knights
                        else
                        if (_knightsKilled == 100)
                            Kiip.getInstance().unlockAchievement("killKnight-100", null);   //Kill 100 Knights
                        else
                        if (_knightsKilled == 500)
                            Kiip.getInstance().unlockAchievement("killKnight-500", null); //Kill 500 Knights
                        else
                        if (_knightsKilled == 2500)
                            Kiip.getInstance().unlockAchievement("killKnight-2500", null); //Kill 2500 Knights
                    }
                    if (warriorObject.getType() == Warrior.TYPES.WARRIOR_TYPE_ENEMY_CATAPULT) {
                        ++_catapultsKilled;
                        if (_catapultsKilled == 10)
                            Kiip.getInstance().unlockAchievement("killCatapult-10", null);    //Kill 10 Catapult
                        else
                        if (_catapultsKilled == 25)
                            Kiip.getInstance().unlockAchievement("killCatapult-25", null);    //Kill 25 Catapult
                        else
                        if (_catapultsKilled == 50)
                            Kiip.getInstance().unlockAchievement("killCatapult-50", null);   //Kill 50 Catapult
                        else
                        if (_catapultsKilled == 150)
                            Kiip.getInstance().unlockAchievement("killCatapult-150", null); //Kill 150 Catapult
                        else
                        if (_catapultsKilled == 250)
                            Kiip.getInstance().unlockAchievement("killCatapult-250", null); //Kill 250 Catapult
                    }

                    // Clears castle targets that point at the removed unit so they stop aiming at
                    // it.
                    if (warriorObject.equals(_ourCastle.nearestEnemy())) {
                        _ourCastle.setNearestEnemy(null);
                    }
                    if (warriorObject.equals(_enemyCastle.nearestEnemy())) {
                        _enemyCastle.setNearestEnemy(null);
                    }
                    _warriors.remove(warriorObject);
                    // Only non-friend removals add to _messageKilled; surviving non-friend units
                    // make up _unitLive, and the enemy castle is a non-friend entry too.
                    if (!warriorObject.isFriend())
                        _messageKilled++;
                } else if (!warriorObject.isFriend()) {
                    _unitLive++;
                }
            }

            // Обработать попадания для стрелы
            for (Arrow arrowObject : _arrows.reverse()) {
                // With 3 or more removals in this step, each arrow of type 3 or 5, 6, or 7 still
                // in the list unlocks the matching three-kill achievement.
                if(_enemiesKilled >= 3) {
                    if(arrowObject.type() == 3 ||
                            arrowObject.type() == 5)
                        Kiip.getInstance().unlockAchievement("kill3WithFireArrow", null);
                    else if(arrowObject.type() == 6)
                        Kiip.getInstance().unlockAchievement("kill3WithBoulder", null);
                    else if(arrowObject.type() == 7)
                        Kiip.getInstance().unlockAchievement("kill3WithBomb", null);
                }

                // Dead arrows are dropped before stepping.
                if (!arrowObject.isAlive()) {
                    _arrows.remove(arrowObject);
                    continue;
                }

                arrowObject.step(currentStep);
                arrowObject.setDifficulty(this._diffLevel);

                // Определение поджожена ли дорога
                if (!arrowObject.isStopped()) {
                    float arrow_x = arrowObject.posX();
                    // Converts the arrow x into a _friendRoad index, reversing the enemy-road
                    // numbering because the friend road is stored backwards; road_index and
                    // road_index - 1 are the points left and right of the arrow.
                    int road_index = ROAD_SIZE - ((int) (arrow_x / ROAD_STEP) + 2) - 1;
                    CGPoint arrowHead = arrowObject.position();
                    CGPoint arrowTail = arrowObject.tailPosition();

                    float time = arrowObject.time();
                    // The road test starts only after time 0.8 and needs road_index from 1 to 28;
                    // the segment is widened by 3 pixels at each end so an arrow crossing at a
                    // joint still counts. A road hit stops the arrow and makes ground splinters,
                    // and the unit checks below still run.
                    if (time > 0.8f && road_index >= 1 && road_index < _friendRoad.length
                            && DrawUtils.roadIntersection(arrowObject.position(), arrowObject.tailPosition(),
                                     CGPoint.CGPointMake(_friendRoad[road_index].x - 3.f, _friendRoad[road_index].y),
                                     CGPoint.CGPointMake(_friendRoad[road_index - 1].x + 3.f, _friendRoad[road_index - 1].y)
                            )
                    ) {
                        arrowObject.stop(0);
                        generateSplinters(arrowHead, arrowTail, arrowObject.type(), arrowObject.isFriend());
                    }

                    // Проверяем на столкновение воррриоров
                    for (Warrior enemyObject : _warriors.reverse()) {
                        boolean life = enemyObject.life() > 0;
                        // On a hit, a headshot is counted, splash is created and the arrow is
                        // removed; break ends the check, so one arrow hits at most one unit.
                        if (enemyObject.checkArrow(arrowObject)) {
                            // Определение хэдшота
                            if (enemyObject.headShot())
                                _headShotCounter++;

                            // Types 6, 7, 3, 5 and 16 make one splinter at the unit position plus
                            // the arrow position; other types spread ground splinters through
                            // generateSplinters.
                            switch (arrowObject.type()) {
                                case 6:
                                case 7:
                                case 3:
                                case 5:
                                case 16: {
                                    Splinter splinter = generateSplinter(
                                            CGPoint.CGPointMake(enemyObject.posX() + arrowObject.posX(),
                                                    enemyObject.posY() + arrowObject.posY()),
                                            arrowObject.type(), 0, arrowObject.isFriend()
                                    );

                                    // Balloon types and the airship carry the splinter themselves,
                                    // moved to the arrow head, so the splash moves with them; an
                                    // airship hit of type 7 goes to the ground list instead.
                                    if (enemyObject.getType() == Warrior.TYPES.WARRIOR_TYPE_ENEMY_BALLON1 ||
                                            enemyObject.getType() == Warrior.TYPES.WARRIOR_TYPE_ENEMY_BALLON2 ||
                                            enemyObject.getType() == Warrior.TYPES.WARRIOR_TYPE_ENEMY_BALLON3 ||
                                            (enemyObject.getType() == Warrior.TYPES.WARRIOR_TYPE_ENEMY_AIRSHEEP &&
                                                    splinter._type != 7)) {
                                        splinter.setPosition(arrowObject.position());
                                        enemyObject.setSplinter(splinter);
                                    } else {
                                        _splinters.add(splinter);
                                    }
                                }
                                break;
                                default: {
                                    generateSplinters(arrowHead, arrowTail, arrowObject.type(), arrowObject.isFriend());
                                }
                            }

                            _arrows.remove(arrowObject);
                            // Gold comes from Warrior.money() for each checked unit that is not
                            // dead, whether hit or not, and the same amount goes into the
                            // end-level total.
                            if (!enemyObject.isDead()) {
                                int k = enemyObject.money();
                                _money += k;
                                _messageMoney += k;
                            }
                            break;

                        } else {
                            if (!enemyObject.isDead()) {
                                int k = enemyObject.money();
                                _money += k;
                                _messageMoney += k;
                            }
                            // A unit that was alive before this check and is at life 0 or below
                            // now is credited to the arrow through incNumOfDeath.
                            if (life && enemyObject.life() <= 0)
                                arrowObject.incNumOfDeath();
                        }
                    } // Проверяем на столкновение с воррриорами
                }
            } // for Arrows

            // Обработать повреждения сплинтеров
            for (Splinter splinterObject : _splinters.reverse()) {
                // Splinters deal damage only every fourth step, to each unit whose circle overlaps
                // theirs (distance under the sum of the half widths), and then to our castle's
                // four palings.
                if (currentStep % 4 == 0) {
                    for (Warrior enemyObject : _warriors.reverse()) {
                        if (DrawUtils.circleContainsPoint(enemyObject.position(),
                                splinterObject.position(),
                                splinterObject.width()/2.0f + enemyObject.width()/2.0f)) {
                            // life is true when the unit was already at 0 or below, so the
                            // kamikaze rule below fires only on the hit that brings it down,
                            // adding 100000 damage.
                            boolean life = enemyObject.life() <= 0;
                            float dam = splinterObject.damage();
                            
                            // On cheat difficulty negative damage values are multiplied by 8.
                            if (_diffLevel == Consts.DIFFICULTY.DIFF_CHEAT.value && dam < 0)
                                dam *= 8;

                            // Types 15 and 16 do not damage friendly units.
                            if (!((splinterObject._type == 15 ||
                                    splinterObject._type == 16)
                                    && enemyObject.isFriend())) {
                                enemyObject.decLife(dam);
                            }

                            if (!life && enemyObject.life() <= 0) {
                                if (enemyObject.getType() == Warrior.TYPES.WARRIOR_TYPE_ENEMY_KAMIKADZE)
                                    enemyObject.decLife(100000);
                            }
                        }
                    }

                    for (int i = 0; i < 4; i++) {
                        if (DrawUtils.circleContainsPoint (_ourCastle._palings[i].position(),
                                splinterObject.position(),
                                splinterObject.width()/2.0f + _ourCastle._palings[i].width()/2.0f)) {
                            float dam = splinterObject.damage();
                            
                            if (_diffLevel == Consts.DIFFICULTY.DIFF_CHEAT.value && dam < 0)
                                dam *= 8;

                            _ourCastle._palings[i].decLife(dam, splinterObject.friend(), splinterObject.type());
                        }
                    }
                    // didDamage follows every damage pass; the splinter steps every frame and is
                    // removed once it is no longer alive.
                    splinterObject.didDamage();
                }

                splinterObject.step(currentStep);

                if (!splinterObject.isAlive()) {
                    _splinters.remove(splinterObject);
                }
            } //_splinters

            // обработка окончния уровня
            if (_ourFlag.posX() < 20 || _ourCastle.life() <= 0) {
                // Lose: our flag pushed below x 20 or our castle at life 0 or less. The window
                // starts above the screen at y -SCR_H / 2. The stored flag-loss count grows once
                // per level number, and the loss streak grows on a repeat of the same level and
                // restarts at 1 on another.
                _endLevelWindow = new EndLevelWindow();
                _toolBar.resetToolbar();

                _endLevelWindow.setPosition(CGPointMake((float) (SCR_W / 2), (float) -(SCR_H / 2)));

                RMSDepot.instance().saveInt(1, "LoseLevel");

                if (_ourFlag.posX() < 20 && _state == GAME_STATE_GAME) {  //lose flag
                    int loseFlagCounter = RMSDepot.instance().loadInt("slot"+_currentGameSlot+"LoseFlagCounter", 0);
                    if (_level != _loseFlagLevel) {
                        loseFlagCounter++;
                        _loseFlagLevel = _level;
                    }
                    RMSDepot.instance().saveInt(loseFlagCounter, "slot"+_currentGameSlot+"LoseFlagCounter");
                }

                // Losing level 4 twice gives a streak of 2; losing level 5 next sets it to 1.
                if (_passLevelNumber == 0 || _passLevelNumber == slevel) {
                    _passLevelCount++;
                    _passLevelNumber = slevel;
                } else {
                    _passLevelCount = 1;
                    _passLevelNumber = slevel;
                }

                _headShotCounter = 0;
                _onlyFireArrow = true;
                _shootCount = 0;
                setState(GAME_STATE_LOSE);

                // The game is saved with the state already at GAME_STATE_LOSE.
                saveToRMS(gl);
                SoundDepot.instance().playSound(SoundDepot.SOUND_LOSE, CGPointMake(240, 160));
                _endLevelWindow.setMessage(_messageMoney, _messageBonus, _messageKilled, this._diffLevel, false);
                _endLevelWindow.setState(_state);
            }
            // Win: enemy flag past SCR_W - 20, enemy castle at life 0 or less, or every spawn
            // entry used with at most one non-friend unit left. If the lose test also held in this
            // step, this block runs second and the state ends as GAME_STATE_WIN.
            if (_enemyFlag.posX() > SCR_W - 20 || _enemyCastle.life() <= 0 ||
                    (_unitCounter == 0 && this._unitLive <= 1)) {
                // The bonus is added once per level: _messageBonus is 0 until here and setLevel
                // clears it. Flag and castle together give 250 + 500 + 250 = 1000 gold.
                if (_messageBonus == 0) {
                    _money += BONUS_STANDARD;
                    _messageBonus = BONUS_STANDARD;
                    if (_enemyFlag.posX() > SCR_W - 20) {
                        _money += BONUS_FLAG;
                        _messageBonus += BONUS_FLAG;
                    }
                    if (_enemyCastle.life() <= 0) {
                        _messageBonus += BONUS_CASTLE;
                        _money += BONUS_CASTLE;
                    }
                }
                _endLevelWindow = new EndLevelWindow();
                _endLevelWindow.setPosition(CGPointMake(SCR_W / 2, -SCR_H / 2));
                _toolBar.resetToolbar();

                // Flag captures and castle kills are stored per slot, grow once per level number
                // and unlock achievements at exact counts.
                if (_enemyFlag.posX() > SCR_W - 20 && _state == GAME_STATE_GAME) {  //get flag
                    int flagCaptureCounter = RMSDepot.instance().loadInt("slot"+_currentGameSlot+"FlagCaptureCounter", 0);
                    if (_level != _captureFlagLevel) {
                        flagCaptureCounter++;
                        _captureFlagLevel = _level;
                    }
                    RMSDepot.instance().saveInt(flagCaptureCounter, "slot"+_currentGameSlot+"FlagCaptureCounter");
                    if (flagCaptureCounter == 1)
                        Kiip.getInstance().unlockAchievement("captureFlag1", null);          //Capture flag 1 time
                    else
                    if (flagCaptureCounter == 5)
                        Kiip.getInstance().unlockAchievement("captureFlag5", null);        //Capture flag 5 time
                    else
                    if (flagCaptureCounter == 10)
                        Kiip.getInstance().unlockAchievement("captureFlag10", null);       //Capture flag 10 time
                    else
                    if (flagCaptureCounter == 25)
                        Kiip.getInstance().unlockAchievement("captureFlag25", null);       //Capture flag 25 time
                }

                if (_enemyCastle.life() <= 0 && _state == GAME_STATE_GAME) {  //kill enemy castle
                    int killEnemyCastle = RMSDepot.instance().loadInt("slot"+_currentGameSlot+"KillCastle", 0);
                    if (_level != _killCastleLevel) {
                        killEnemyCastle++;
                        _killCastleLevel = _level;
                    }
                    RMSDepot.instance().saveInt(killEnemyCastle, "slot"+_currentGameSlot+"KillCastle");
                    if (killEnemyCastle == 1)
                        Kiip.getInstance().unlockAchievement("destroyCastle1", null);        //Destroy castle 1 time
                    else
                    if (killEnemyCastle == 5)
                        Kiip.getInstance().unlockAchievement("destroyCastle5", null);        //Destroy castle 5 times
                    else
                    if (killEnemyCastle == 10)
                        Kiip.getInstance().unlockAchievement("destroyCastle10", null);       //Destroy castle 10 times
                }

                // A win ends the loss streak.
                _passLevelCount = 0;
                _passLevelNumber = 0;

                _headShotCounter = 0;
                if (_onlyFireArrow) {
                }
                _onlyFireArrow = true;
                _shootCount = 0;
                setState(GAME_STATE_WIN);
                
                saveToRMS(gl);
                SoundDepot.instance().playSound(SoundDepot.SOUND_WIN, CGPointMake(240, 160));
                _endLevelWindow.setMessage(_messageMoney, _messageBonus, _messageKilled, this._diffLevel, false);
                _endLevelWindow.setState(_state);

                // Counts wins under one key shared by all slots.
                int rateWins = RMSDepot.instance().loadInt("GameWinsForRateMe", 0);
                rateWins++;
                RMSDepot.instance().saveInt(rateWins, "GameWinsForRateMe");
            }

            // Marks the first time gold reaches 30000.
            if(_money >= 30000 && !_getAchievement) {
                _getAchievement = true;
            }
        }

        _upgradeButton.step(currentStep);
        // Upgrade click: the window gets the current gold and the toolbar, touch state is reset,
        // and step then runs only the window until it closes.
        if(_upgradeButton.wasClicked()) {
            _upgradeWindow = new UpgradeWindow();

            _upgradeWindow._money = this._money;

            _upgradeWindow.setPosition(CGPointMake(SCR_W / 2, -SCR_H / 2));
            _toolBar.resetToolbar();
            _ourCastle.resetTouch();

            _upgradeWindow.setToolBar(_toolBar);

            setState (GAME_STATE_UPGRADE);
        }

        _slideButton.step(currentStep);
        // Each click reverses the slide direction, so the strip eases back the other way.
        if(_slideButton.wasClicked()) _sliderDirection = -_sliderDirection;

        _pauseButton.step(currentStep);
        // Pause toggles: pausing saves the game and fades to 160 through GAME_STATE_PAUSE,
        // resuming goes straight back to play; the button textures swap accordingly.
        if(_pauseButton.wasClicked()) {
            _isPausedGame = !_isPausedGame;

            _toolBar.resetToolbar();
            _ourCastle.resetTouch();

            if(_isPausedGame) {
                this.saveToRMS(gl);
                setState(GAME_STATE_PAUSE);
                _pauseButton.setTextureId(111);
                if (iPadBuild)
                    _pauseButton.setText(TextDepot.instance().string(TextDepot.TEXT_RESUME)); else
                    _pauseButton.setText("");
                _pauseButton.setTexturePressedId(112);

                if (iPadBuild) {
                    _pauseButton.setSize(CGSize.CGSizeMake(66, 66));
                } else {
                    _pauseButton.setSize(CGSize.CGSizeMake(48, 48));
                }
            } else {
                setState(GAME_STATE_GAME);
                _pauseButton.setTextureId(109);
                if (iPadBuild)
                    _pauseButton.setText(TextDepot.instance().string(TextDepot.TEXT_BUTTON_PAUSE)); else
                    _pauseButton.setText("");
                _pauseButton.setTexturePressedId(110);

                if (iPadBuild) {
                    _pauseButton.setSize(CGSize.CGSizeMake(66, 66));
                } else {
                    _pauseButton.setSize(CGSize.CGSizeMake(48, 48));
                }
            }
        }

        _mainMenuButton.step(currentStep);
        // Menu: reset touches, save, freeze play and fade toward the exit confirmation.
        if(_mainMenuButton.wasClicked()){
            _toolBar.resetToolbar();
            _ourCastle.resetTouch();

            this.saveToRMS(gl);
    
            _isPausedGame = true;
            Log.d("Gamefield", "GF DEBUG: GAME PAUSED " + _isPausedGame);
    
            setState (GAME_STATE_MENUBUTTON_PRESSED);
        }

        _restartButton.step(currentStep);
        if(_restartButton.wasClicked()){
            _ourCastle.resetTouch();
            _toolBar.resetToolbar();
            _isPausedGame = true;
            
            setState (GAME_STATE_RESTART_BUTTON_PRESSED);
        }

        _yesButton.step(currentStep);
        // Yes in the exit confirmation leaves the game; in the restart confirmation it starts the
        // restart fade.
        if(_yesButton.wasClicked()){
            if(_state == GAME_STATE_CONFIRM) setState (GAME_STATE_LEAVE_GAME);
            else setState (GAME_STATE_PREPARE_TO_RESTART);
        }

        _noButton.step(currentStep);
        // No answers either confirmation by resuming play.
        if(_noButton.wasClicked()){
            _isPausedGame = false;
            setState (GAME_STATE_GAME);
        }

        // The per-step removal count starts again at 0.
        _enemiesKilled = 0;

        } else {
            // Win or lose: the end-level window runs. Once it closes the scene fades out and the
            // state the window reports replaces the current one; while it is open the scene fades
            // in behind it.
            _endLevelWindow.step(currentStep);
            if (_endLevelWindow.closed()) {
                if (_alpha == 0) {
                    setState(_endLevelWindow.state());
                    _endLevelWindow = null;
                } else {
                    _alpha -= 35;
                    if (_alpha < 0) _alpha = 0;
                }
            } else if (_alpha < 255) {
                _alpha += 35;
                if (_alpha > 255) _alpha = 255;
            }
        }
    }

    /**
     * Firing type loaded in the constructor and returned by shootingType.
     */
    int _shootingType;
    int _sliderDidntUse;
    /**
     * Draws the loading tips until loading is done, then the scene: background, clouds, castles
     * and decorations, flags, units in layers, arrows, splinters, foreground pieces, life bars,
     * HUD text, toolbar, buttons, windows, the fade overlay and the pause or confirm overlay. In
     * lefty mode the scene uses a mirrored matrix, and text, windows and confirm overlays are
     * flipped back to read normally.
     */
    @Override
    public void draw(GL10 gl) {
        if(_loadingIsDone) {
            // Removes the tips texture on each frame until the first screenshot sets
            // _loadingIsDoneDoOnceFlag.
            if(!_loadingIsDoneDoOnceFlag) {
                Log.d("GameField","*******Removing textures");
                TextureDepot.getInstance().removeTexture(gl, TextureDepot.textureIds.TEXTURE_TIPS1.value);
            }

            // This push is popped inside the overlay branches at the end; in lefty mode scaling x
            // by -1 and shifting by SCR_W mirrors the whole scene.
            gl.glPushMatrix();
            if (isLeftyMode) {
                gl.glScalef(-1.f, 1.f, 1.f);
                gl.glTranslatef(-SCR_W, 0, 0);
            }

            TextureDepot.getInstance().getTexture(gl, TextureDepot.textureIds.TEXTURE_GAME_BACKGROUND.value + _currentGameBG)
                    .drawInRect(gl, new CGRect(0, 0, SCR_W, SCR_H));

            // When Rand.rand() % 300 is 0, five frames of lightning start on GAME_BACKGROUND_7,
            // each frame picking one of two images at random.
            boolean r;
            r = Rand.rand() % 300 == 0;
            if(r) _needLight = 5;

            // random flashes over the sky
            if(_currentGameBG == GAME_BACKGROUND_7 && (r || _needLight > 0)) {

                if(Rand.rand() % 2 == 0)
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8).drawAtlas(gl, 8, new CGRect(0, 0, 204, 101), 1f);
                else
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8).drawAtlas(gl, 9, new CGRect(203, 0, 277, 126), 1f);

                _needLight--;
            }

            //------------------------------ CLOUDS RENDER ----------------------------------------
            if(iPadBuild) {
                // Two cloud strips one screen width apart scroll with _cloudsX; GAME_BACKGROUND_4
                // draws them at 0.6 opacity and GAME_BACKGROUND_8 draws none.
                if(_currentGameBG == GAME_BACKGROUND_4) {
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8).drawAtlasAtPoint(gl, 0, CGPoint.CGPointMake(_cloudsX - 512, _clouds2Y), 0.6f);
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8).drawAtlasAtPoint(gl, 0, CGPoint.CGPointMake(1024 + _cloudsX - 512, _clouds3Y), 0.6f);
                } else
                    if(_currentGameBG != GAME_BACKGROUND_8) {
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8).drawAtlasAtPoint(gl, 0, CGPoint.CGPointMake(_cloudsX - 512, _clouds2Y), 1.f);
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8).drawAtlasAtPoint(gl, 0, CGPoint.CGPointMake(1024 + _cloudsX - 512, _clouds3Y), 1.f);
                }
            }
            else{
                if(_currentGameBG == GAME_BACKGROUND_4) {
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8).drawAtlas(gl, 0, new CGRect(_cloudsX - 480, _clouds2Y - 36, 480, 72), 0.6f);
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8).drawAtlas(gl, 0, new CGRect(_cloudsX, _clouds3Y - 36, 480, 72), 0.6f);
                }else
                    if(_currentGameBG != GAME_BACKGROUND_8) {
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8).drawAtlas(gl, 0, new CGRect(_cloudsX - 480, _clouds2Y - 36, 480, 72), 1f);
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8).drawAtlas(gl, 0, new CGRect(_cloudsX, _clouds3Y - 36, 480, 72), 1f);
                }
            }

            // castles and the per-background decorations beside them
            {
                // Castles go first so units and decorations drawn later cover them; each
                // background then adds a pair of decorations at the castle bases.
                _enemyCastle.draw(gl);
                _ourCastle.draw(gl);
                if(iPadBuild)
                    switch (_currentGameBG) {
                        case GAME_BACKGROUND_1: {
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 689, new CGRect(60, 477, 206, 54), 1f);
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 690, new CGRect(756, 477, 206, 54), 1f);
                        };
                        break;
                        case GAME_BACKGROUND_2: {
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 691, new CGRect(60, 477, 206, 54), 1f);
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 692, new CGRect(756, 477, 206, 54), 1f);
                        };
                        break;
                        case GAME_BACKGROUND_3: {
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 697, new CGRect(60, 477, 206, 54), 1f);
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 698, new CGRect(756, 477, 206, 54), 1f);
                        };
                        break;
                        case GAME_BACKGROUND_4: {
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 695, new CGRect(60, 477, 206, 54), 1f);
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 696, new CGRect(756, 477, 206, 54), 1f);
                        };
                        break;
                        case GAME_BACKGROUND_5: {
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 699, new CGRect(60, 477, 206, 54), 1f);
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 700, new CGRect(756, 477, 206, 54), 1f);
                        };
                        break;
                        case GAME_BACKGROUND_6: {
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 701, new CGRect(60, 477, 206, 54), 1f);
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 702, new CGRect(756, 477, 206, 54), 1f);
                        };
                        break;
                        case GAME_BACKGROUND_7: {
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 703, new CGRect(60, 477, 206, 54), 1f);
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 704, new CGRect(756, 477, 206, 54), 1f);
                        };
                        break;
                        case GAME_BACKGROUND_8: {
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 705, new CGRect(60, 477, 206, 54), 1f);
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 706, new CGRect(756, 477, 206, 54), 1f);
                        };
                        break;
                        case GAME_BACKGROUND_9: {
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 707, new CGRect(60, 477, 206, 54), 1f);
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 708, new CGRect(756, 477, 206, 54), 1f);
                        };
                        break;
                        case GAME_BACKGROUND_10: {
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 709, new CGRect(60, 477, 206, 54), 1f);
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 711, new CGRect(756, 477, 206, 54), 1f);
                        };
                        break;
                        case GAME_BACKGROUND_11: {
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 714, new CGRect(60, 477, 206, 54), 1f);
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 715, new CGRect(756, 477, 206, 54), 1f);
                        };
                        break;
                    }
                    else
                    switch (_currentGameBG) {
                        case GAME_BACKGROUND_1: {
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 689, new CGRect(14, 175, 103, 27), 1f);
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 690, new CGRect(362, 175, 103, 27), 1f);
                        };
                        break;
                        case GAME_BACKGROUND_2: {
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 691, new CGRect(14, 175, 103, 27), 1f);
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 692, new CGRect(362, 175, 103, 27), 1f);
                        };
                        break;
                        case GAME_BACKGROUND_3: {
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 697, new CGRect(14, 175, 103, 27), 1f);
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 698, new CGRect(362, 175, 103, 27), 1f);
                        };
                        break;
                        case GAME_BACKGROUND_4: {
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 695, new CGRect(14, 175, 103, 27), 1f);
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 696, new CGRect(362, 175, 103, 27), 1f);
                        };
                        break;
                        case GAME_BACKGROUND_5: {
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 699, new CGRect(14, 175, 103, 27), 1f);
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 700, new CGRect(362, 175, 103, 27), 1f);
                        };
                        break;
                        case GAME_BACKGROUND_6: {
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 701, new CGRect(14, 175, 103, 27), 1f);
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 702, new CGRect(362, 175, 103, 27), 1f);
                        };
                        break;
                        case GAME_BACKGROUND_7: {
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 703, new CGRect(14, 175, 103, 27), 1f);
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 704, new CGRect(362, 175, 103, 27), 1f);
                        };
                        break;
                        case GAME_BACKGROUND_8: {
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 705, new CGRect(14, 175, 103, 27), 1f);
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 706, new CGRect(362, 175, 103, 27), 1f);
                        };
                        break;
                        case GAME_BACKGROUND_9: {
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 707, new CGRect(14, 175, 103, 27), 1f);
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 708, new CGRect(362, 175, 103, 27), 1f);
                        };
                        break;
                        case GAME_BACKGROUND_10: {
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 709, new CGRect(14, 175, 103, 27), 1f);
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 711, new CGRect(362, 175, 103, 27), 1f);
                        };
                        break;
                        case GAME_BACKGROUND_11: {
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 714, new CGRect(14, 175, 103, 27), 1f);
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 715, new CGRect(362, 175, 103, 27), 1f);
                        };
                        break;
                    }
            }

            // Sight, both flags and the flag at each castle come after the castles so they stay
            // visible.
            _ourCastle.drawSight(gl);

            _ourFlag.draw(gl);
            _ourFlag.drawAtCastle(gl, _ourCastle.position());

            _enemyFlag.draw(gl);
            _enemyFlag.drawAtCastle(gl, _enemyCastle.position());

            // Units are drawn in three passes: catapult, boss and ballista types first, then
            // riders, then everything else except the castle type, so later passes appear in
            // front.
            for (Warrior w : this._warriors) {
                if (w.getType() == Warrior.TYPES.WARRIOR_TYPE_ENEMY_CATAPULT ||
                    w.getType() == Warrior.TYPES.WARRIOR_TYPE_ENEMY_BOSS1    ||
                    w.getType() == Warrior.TYPES.WARRIOR_TYPE_ENEMY_BALLISTA) w.draw(gl);
            }

            for (Warrior w : this._warriors) {
                if (w.getType() == Warrior.TYPES.WARRIOR_TYPE_ENEMY_RIDER) w.draw(gl);
            }

            for (Warrior w : this._warriors) {
                if (w.getType() != Warrior.TYPES.WARRIOR_TYPE_ENEMY_CASTLE &&
                        w.getType() != Warrior.TYPES.WARRIOR_TYPE_ENEMY_CATAPULT &&
                        w.getType() != Warrior.TYPES.WARRIOR_TYPE_ENEMY_RIDER &&
                        w.getType() != Warrior.TYPES.WARRIOR_TYPE_ENEMY_BOSS1    &&
                        w.getType() != Warrior.TYPES.WARRIOR_TYPE_ENEMY_BALLISTA) w.draw(gl);
            }

            for (Arrow arrowObject : this._arrows) {
                arrowObject.draw(gl);
            }

            for (Splinter splinterObject : this._splinters) {
                splinterObject.draw(gl);
            }
            
            // Foreground pieces for particular backgrounds, drawn over the units.
            if(_currentGameBG == GAME_BACKGROUND_5)
                if(iPadBuild)
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 28, new CGRect(287, 473, 76, 98), 1f);
                else
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 28, new CGRect(128, 173, 38, 49), 1f);

            
            if(_currentGameBG == GAME_BACKGROUND_8)
                if(iPadBuild) {
                    if(Rand.rand()%300 == 1) {
                        if(Rand.rand()%2 == 0)
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8).drawAtlas(gl, 4, new CGRect(130, 0, 304, 375), 1f);
                        else
                            TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8).drawAtlas(gl, 5, new CGRect(434, 0, 364, 334), 1f);
                    }
                }
                else
                if(Rand.rand()%300 == 1) {
                    if(Rand.rand()%2 == 0)
                        TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8).drawAtlas(gl, 4, new CGRect(59, 0, 152, 121), 1f);
                    else
                        TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8).drawAtlas(gl, 5, new CGRect(197, 0, 183, 102), 1f);
                }

            // GAME_BACKGROUND_4 draws a strip and a flame layer with opacity 0.8 + (rand % 11 - 5)
            // / 25, from 0.6 to 1.0 when Rand.rand() is non-negative; when rand % 300 is 1 a
            // full-screen image and the flame at full opacity are drawn first.
            if (_currentGameBG == GAME_BACKGROUND_4) {
                if(iPadBuild) {
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 694, new CGRect(0, 504, 1024, 126), 1f);
                    if (Rand.rand() % 300 == 1) {
                        TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8).drawAtlas				(gl, 2, new CGRect(0, 0, 1024, 768), 1f);
                        TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas			(gl, 693, new CGRect(281, 504, 464, 66), 1f);
                    }
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas			(gl, 693, new CGRect(281, 504, 464, 66), (0.8f +(float)(Rand.rand()%11 - 5)/25.f));
                }
                else {
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 694, new CGRect(0, 188, 480, 63), 1f);
                    if (Rand.rand() % 300 == 1) {
                        TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8).drawAtlas			(gl, 2, new CGRect(0, 0, 480, 320), 1f);
                        TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas			(gl, 693, new CGRect(125, 188, 232, 33), 1f);
                    }
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas			(gl, 693, new CGRect(125, 188, 232, 33), (0.8f +(float)(Rand.rand()%11 - 5)/25.f));
                }
            }
            
            // Life bars come after all bodies so none is covered; the castle type gets none here.
            for (Warrior w : this._warriors) {
                if (w.getType() != Warrior.TYPES.WARRIOR_TYPE_ENEMY_CASTLE) w.drawLife(gl);
            }

            _ourCastle.drawPalingLife (gl);

            if(_currentGameBG == GAME_BACKGROUND_3)
                if(iPadBuild) {
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 717, new CGRect(0, 439, 76, 270), 1f);
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 718, new CGRect(585, 501, 106, 78), 1f);
                }
                else {
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 717, new CGRect(0, 167, 22, 110), 1f);
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 718, new CGRect(276, 186, 54, 40), 1f);
                }

            if(_currentGameBG == GAME_BACKGROUND_11)
                if(iPadBuild)
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 716, new CGRect(340, 595, 132, 80), 1f);
                else
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 716, new CGRect(164, 233, 50, 23), 1f);

            if(_currentGameBG == GAME_BACKGROUND_10)

                if(iPadBuild) {
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 710, new CGRect(927, 434, 96, 112), 1f);
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 712, new CGRect(0, 405, 196, 364), 1f);
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 713, new CGRect(406, 536, 334, 72), 1f);
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8).drawAtlas(gl, 1, new CGRect(0, 672, 1024, 96), 1f);
                }
                else {
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 710, new CGRect(448, 152, 32, 57), 1f);
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 712, new CGRect(0, 138, 82, 182), 1f);
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES).drawAtlas(gl, 713, new CGRect(187, 204, 167, 37), 1f);
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8).drawAtlas(gl, 1, new CGRect(_cloudsX - 480, 272, 480, 48), 1f);
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8).drawAtlas(gl, 1, new CGRect(_cloudsX, 272, 480, 48), 1f);
                }

            if(_currentGameBG == GAME_BACKGROUND_6) {
                if(iPadBuild)
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8).drawAtlas(gl, 3, new CGRect(0, 554, 240, 128), 1f);
                else
                    TextureDepot.getInstance().getAtlas(gl, TextureDepot.ATLAS_NAME_IMAGES8).drawAtlas(gl, 3, new CGRect(0, 213, 104, 64), 1f);
            }

            // HUD text: in lefty mode a 180-degree turn about y and another shift undo the mirror
            // so the text reads normally. The level and gold line sits top-left in lefty mode,
            // top-right otherwise, and centred while the win or lose window is up.
            if (isLeftyMode) {
                gl.glPushMatrix();
                gl.glRotatef(180,0,1,0);
                gl.glTranslatef(-SCR_W, 0, 0);

                String text;

                if (_state != GAME_STATE_WIN && _state != GAME_STATE_LOSE) {
                    text = String.format(TextDepot.instance().string(TextDepot.TEXT_LEVEL_GOLD), _level, _money);

                    Font font = FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_DEFAULT.id());

                    CGPoint point = new CGPoint(10, 5);
                    int maxLineLength = SCR_W;
                    int anchor = Font.FontAnchor.TOP.value() | Font.FontAnchor.LEFT.value();
                    int alignment = Font.FontAnchor.LEFT.value();

                    font.drawText(gl, text, point, maxLineLength, anchor, alignment);
                } else {
                    text = String.format(TextDepot.instance().string(TextDepot.TEXT_LEVEL_GOLD), _level, _money);

                    Font font = FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_DEFAULT.id());

                    CGPoint point = new CGPoint(SCR_W / 2, 1);
                    int maxLineLength = SCR_W;
                    int anchor = Font.FontAnchor.TOP.value() | Font.FontAnchor.HCENTER.value();
                    int alignment = Font.FontAnchor.HCENTER.value();

                    font.drawText(gl, text, point, maxLineLength, anchor, alignment);
                }

                gl.glPopMatrix();
            } else {
                String text;

                if (_state != GAME_STATE_WIN && _state != GAME_STATE_LOSE) {
                    text = String.format(TextDepot.instance().string(TextDepot.TEXT_LEVEL_GOLD), _level, _money);

                    Font font = FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_DEFAULT.id());

                    CGPoint point = new CGPoint(SCR_W - 10, 5);
                    int maxLineLength = SCR_W;
                    int anchor = Font.FontAnchor.TOP.value() | Font.FontAnchor.RIGHT.value();
                    int alignment = Font.FontAnchor.RIGHT.value();

                    font.drawText(gl, text, point, maxLineLength, anchor, alignment);
                } else {
                    text = String.format(TextDepot.instance().string(TextDepot.TEXT_LEVEL_GOLD), _level, _money);

                    Font font = FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_DEFAULT.id());

                    CGPoint point = new CGPoint(SCR_W / 2, 1);
                    int maxLineLength = SCR_W;
                    int anchor = Font.FontAnchor.TOP.value() | Font.FontAnchor.HCENTER.value();
                    int alignment = Font.FontAnchor.HCENTER.value();

                    font.drawText(gl, text, point, maxLineLength, anchor, alignment);
                }
            }

            _toolBar.setCurrentLevel(_currentGameBG);
            _toolBar.draw(gl);

            // HUD buttons are drawn shifted by _sliderPosition, lefty ones through drawLeft; the
            // upgrade and end-level windows get a second flip in lefty mode, so they appear
            // unmirrored and match the raw x their touches receive.
            switch (_state) {
                case GAME_STATE_GAME: {
                    gl.glPushMatrix();
                    gl.glTranslatef(_sliderPosition, 0, 0);
                    if (isLeftyMode) {
                        _upgradeButton.drawLeft(gl); _mainMenuButton.drawLeft(gl); _pauseButton.drawLeft(gl); _restartButton.drawLeft(gl);
                        _slideButton.draw(gl);
                    } else {
                        _upgradeButton.draw(gl);
                        _mainMenuButton.draw(gl);
                        _pauseButton.draw(gl);
                        _restartButton.draw(gl);
                        _slideButton.draw(gl);
                    }
                    gl.glPopMatrix();
                }
                break;
                case GAME_STATE_UPGRADE: {
                    gl.glPushMatrix();
                    gl.glTranslatef(_sliderPosition, 0, 0);
                    if (isLeftyMode) {
                        _upgradeButton.drawLeft(gl); _mainMenuButton.drawLeft(gl); _pauseButton.drawLeft(gl); _restartButton.drawLeft(gl);
                        _slideButton.draw(gl);
                    } else {
                        _upgradeButton.draw(gl);
                        _mainMenuButton.draw(gl);
                        _pauseButton.draw(gl);
                        _restartButton.draw(gl);
                        _slideButton.draw(gl);
                    }

                    gl.glPopMatrix();

                    if (isLeftyMode) {
                        gl.glPushMatrix();
                        gl.glScalef(-1.f, 1.f, 1.f);
                        gl.glTranslatef(-SCR_W, 0, 0);
                        _upgradeWindow.draw(gl);
                        gl.glPopMatrix();
                    } else
                        _upgradeWindow.draw(gl);
                }
                break;
                case GAME_STATE_WIN:
                case GAME_STATE_LOSE: {
                    if (isLeftyMode) {
                        gl.glPushMatrix();
                        gl.glScalef(-1.f, 1.f, 1.f);
                        gl.glTranslatef(-SCR_W, 0, 0);
                        _endLevelWindow.draw(gl);
                        gl.glPopMatrix();
                    } else
                        _endLevelWindow.draw(gl);
                }
            }

            // Fade overlay of opacity 255 - _alpha, so _alpha 160 gives 95.
            if (_alpha < 255)
                DrawUtils.getInstance().drawRect(gl, new CGRect(0, 0, SCR_W, SCR_H), 255 - _alpha);

            // Confirm-related states draw the dimmed HUD, pop the scene matrix, and then draw the
            // question and Yes/No unmirrored; other paused states draw the pause screen.
            if(_isPausedGame) {
                if(_state == GAME_STATE_CONFIRM || _state == GAME_STATE_MENUBUTTON_PRESSED
                  || _state == GAME_STATE_LEAVE_GAME || _state == GAME_STATE_RESTART_BUTTON_PRESSED
                  || _state == GAME_STATE_RESTART_CONFIRM || _state == GAME_STATE_PREPARE_TO_RESTART
                  || _state == GAME_STATE_RESTART_LEVEL) {

                    gl.glPushMatrix();
                    gl.glTranslatef(_sliderPosition, 0, 0);
                    if (isLeftyMode) {
                        _upgradeButton.drawLeft(gl); _mainMenuButton.drawLeft(gl); _pauseButton.drawLeft(gl); _restartButton.drawLeft(gl);
                        _slideButton.draw(gl);
                    } else {
                        _upgradeButton.draw(gl);
                        _mainMenuButton.draw(gl);
                        _pauseButton.draw(gl);
                        _restartButton.draw(gl);
                        _slideButton.draw(gl);
                    }
                    gl.glPopMatrix();
                    // Fixed dim of 100 under the question; the pop that follows closes the scene
                    // matrix pushed at the top of draw.
                    DrawUtils.getInstance().drawRect(gl, new CGRect(0, 0, SCR_W, SCR_H), 100);
                    gl.glPopMatrix();

                    if (iPadBuild) {
                        if(_state == GAME_STATE_CONFIRM || _state == GAME_STATE_MENUBUTTON_PRESSED){
                            Font font = FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_DEFAULT.id());
                            String pauseText = TextDepot.instance().string(TextDepot.TEXT_EXIT_CONFIRMATION);
                            CGPoint point = new CGPoint(512, 346);
                            int maxLineWidthInPx = 600;
                            int anchor = Font.FontAnchor.HCENTER.value() |  Font.FontAnchor.VCENTER.value();
                            int alignment = Font.FontAnchor.HCENTER.value();
                            font.drawText(gl, pauseText, point, maxLineWidthInPx, anchor, alignment);
                        }
                        
                        if(_state == GAME_STATE_RESTART_CONFIRM ||
                           _state==GAME_STATE_RESTART_BUTTON_PRESSED ||  
                           _state == GAME_STATE_PREPARE_TO_RESTART ||
                           _state==GAME_STATE_RESTART_LEVEL) { //Restart
                            Font font = FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_DEFAULT.id());
                            String pauseText = TextDepot.instance().string(TextDepot.TEXT_RESTART_CONFIRMATION);
                            CGPoint point = new CGPoint(512, 346);
                            int maxLineWidthInPx = 600;
                            int anchor = Font.FontAnchor.HCENTER.value() |  Font.FontAnchor.VCENTER.value();
                            int alignment = Font.FontAnchor.HCENTER.value();
                            font.drawText(gl, pauseText, point, maxLineWidthInPx, anchor, alignment);
                        }
                    } else {
                        if(_state == GAME_STATE_CONFIRM || _state == GAME_STATE_MENUBUTTON_PRESSED){
                            Font font = FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_DEFAULT.id());
                            String pauseText = TextDepot.instance().string(TextDepot.TEXT_EXIT_CONFIRMATION);
                            CGPoint point = new CGPoint(240, 130);
                            int maxLineWidthInPx = 400;
                            int anchor = Font.FontAnchor.HCENTER.value() |  Font.FontAnchor.VCENTER.value();
                            int alignment = Font.FontAnchor.HCENTER.value();
                            font.drawText(gl, pauseText, point, maxLineWidthInPx, anchor, alignment);
                        }
                        
                        if(_state == GAME_STATE_RESTART_CONFIRM || _state == GAME_STATE_RESTART_BUTTON_PRESSED ||
                           _state == GAME_STATE_PREPARE_TO_RESTART || _state == GAME_STATE_RESTART_LEVEL) { //Restart
                            Font font = FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_DEFAULT.id());
                            String pauseText = TextDepot.instance().string(TextDepot.TEXT_RESTART_CONFIRMATION);
                            CGPoint point = new CGPoint(240, 130);
                            int maxLineWidthInPx = 400;
                            int anchor = Font.FontAnchor.HCENTER.value() |  Font.FontAnchor.VCENTER.value();
                            int alignment = Font.FontAnchor.HCENTER.value();
                            font.drawText(gl, pauseText, point, maxLineWidthInPx, anchor, alignment);
                        }
                    }

                    _yesButton.draw(gl);
                    _noButton.draw(gl);

                    // During the leave and restart fades the overlay darkens over the question as
                    // _alpha falls.
                    if (_alpha < 255 &&
                    (_state == GAME_STATE_LEAVE_GAME ||
                    _state == GAME_STATE_PREPARE_TO_RESTART ||
                    _state == GAME_STATE_RESTART_LEVEL))
                        DrawUtils.getInstance().drawRect(gl, new CGRect(0, 0, SCR_W, SCR_H), 255 - _alpha);

                } else {
                    // Draw pause screen
                    if (isLeftyMode) {
                        _upgradeButton.drawLeft(gl); _mainMenuButton.drawLeft(gl); _restartButton.drawLeft(gl);
                    } else {
                        _upgradeButton.draw(gl); _mainMenuButton.draw(gl); _restartButton.draw(gl);
                    }                       
                    DrawUtils.getInstance().drawRect(gl, new CGRect(0, 0, SCR_W, SCR_H), 100);
                    if (_alpha < 255)
                        DrawUtils.getInstance().drawRect(gl, new CGRect(0, 0, SCR_W, SCR_H), 255 - _alpha);

                    // The pause text and button come after popping the mirror; in lefty mode the
                    // pause button is shifted by SCR_W - 2 * posX so it lands at its mirrored
                    // place.
                    gl.glPopMatrix();
                    //Draw text to pause window
                    Font font = FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_DEFAULT.id());
                    String pauseText = TextDepot.instance().string(TextDepot.TEXT_GAME_PAUSE);
                    CGPoint point = new CGPoint(SCR_W/2, 160);
                    int maxLineWidthInPx = SCR_W;
                    int anchor = Font.FontAnchor.HCENTER.value() |  Font.FontAnchor.VCENTER.value();
                    int alignment = Font.FontAnchor.HCENTER.value();
                    
                    font.drawText(gl, pauseText, point, maxLineWidthInPx, anchor, alignment);

                    if(isLeftyMode) {
                        gl.glPushMatrix();
                        gl.glTranslatef(SCR_W - 2*_pauseButton.posX(), 0, 0);
                        _pauseButton.draw(gl);
                        gl.glPopMatrix();
                    } else {
                        _pauseButton.draw(gl);
                    }
                }
            } else
                gl.glPopMatrix();

            // Captures the thumbnail once, on the first fully faded-in frame after loading.
            if(!_loadingIsDoneDoOnceFlag && _loadingIsDone && _alpha == 255) {
                Log.d("GameField","*******Creating screenshot");
                lastScreenshot = createScreenShot(gl);
                _loadingIsDoneDoOnceFlag = true;
            }
        } else {
            //Tips shown while loading
            TextureDepot.getInstance().getTexture(gl, TextureDepot.textureIds.TEXTURE_TIPS1.value)
                    .drawInRect(gl, new CGRect(0, 0, SCR_W, SCR_H));

            //Tips title string
            {
                // Title and subtitle are centred near the bottom at SCR_H - 18 and SCR_H - 62; the
                // four tips below sit in two columns at x 128 and 357 and two rows at y 100 and
                // 225.
                Font font = FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_BIGGEST.id());
                String tipTitle = TextDepot.instance().string(TextDepot.TEXT_LOADING);
                CGPoint point = new CGPoint(SCR_W / 2, SCR_H - 18);
                int maxLineLength = 900;
                int anchor = Font.FontAnchor.HCENTER.value() | Font.FontAnchor.VCENTER.value();
                int alignment = Font.FontAnchor.HCENTER.value();
                font.drawText(gl, tipTitle, point, maxLineLength, anchor, alignment);
            }

            //Tips subtitle string
            {
                Font font = FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_TIPS.id());
                String tipTitle = TextDepot.instance().string(TextDepot.TEXT_YOU_CAN_CHANGE_FIRING_TYPE);
                CGPoint point = new CGPoint(SCR_W / 2, SCR_H - 62);
                int maxLineLength = 900;
                int anchor = Font.FontAnchor.HCENTER.value() | Font.FontAnchor.VCENTER.value();
                int alignment = Font.FontAnchor.HCENTER.value();
                font.drawText(gl, tipTitle, point, maxLineLength, anchor, alignment);
            }

            //Tips #1 string 1st row
            {
                Font font = FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_TIPS.id());
                String tipTitle = TextDepot.instance().string(TextDepot.TEXT_DRAG_FIRE_TIPS);
                CGPoint point = new CGPoint(128, 100);
                int maxLineLength = 900;
                int anchor = Font.FontAnchor.HCENTER.value() | Font.FontAnchor.TOP.value();
                int alignment = Font.FontAnchor.HCENTER.value();
                font.drawText(gl, tipTitle, point, maxLineLength, anchor, alignment);
            }
            //Tips #2 string 1st row
            {
                Font font = FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_TIPS.id());
                String tipTitle = TextDepot.instance().string(TextDepot.TEXT_AUTO_FIRE_TIPS);
                CGPoint point = new CGPoint(357, 100);
                int maxLineLength = 900;
                int anchor = Font.FontAnchor.HCENTER.value() | Font.FontAnchor.TOP.value();
                int alignment = Font.FontAnchor.HCENTER.value();
                font.drawText(gl, tipTitle, point, maxLineLength, anchor, alignment);
            }
            //Tips #3 string 2nd row
            {
                Font font = FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_TIPS.id());
                String tipTitle = TextDepot.instance().string(TextDepot.TEXT_SHOW_ARC_TIPS);
                CGPoint point = new CGPoint(128, 225);
                int maxLineLength = 900;
                int anchor = Font.FontAnchor.HCENTER.value() | Font.FontAnchor.TOP.value();
                int alignment = Font.FontAnchor.HCENTER.value();
                font.drawText(gl, tipTitle, point, maxLineLength, anchor, alignment);
            }
            //Tips #4 string 2nd row
            {
                Font font = FontDepot.getInstance().getFont(gl, FontDepot.FontIds.FONT_TIPS.id());
                String tipTitle = TextDepot.instance().string(TextDepot.TEXT_HEAL_CASTLE_TIPS);
                CGPoint point = new CGPoint(357, 225);
                int maxLineLength = 900;
                int anchor = Font.FontAnchor.HCENTER.value() | Font.FontAnchor.TOP.value();
                int alignment = Font.FontAnchor.HCENTER.value();
                font.drawText(gl, tipTitle, point, maxLineLength, anchor, alignment);
            }
        }
    }

    /**
     * Reads the framebuffer at the real screen size and returns a scaled thumbnail, 256 square
     * when iPhone4Build is set and 128 otherwise.
     */
    private Bitmap createScreenShot(GL10 gl)
    {
        int screenWidth = (int) GameView.getRealScreenSize().width;
        int screenHeight = (int) GameView.getRealScreenSize().height;
        int screenshotSize = screenWidth * screenHeight;
        // Four bytes per RGBA pixel, in native byte order.
        ByteBuffer bb = ByteBuffer.allocateDirect(screenshotSize * 4);
        bb.order(ByteOrder.nativeOrder());
        gl.glReadPixels(0, 0, screenWidth, screenHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);
        int pixelsBuffer[] = new int[screenshotSize];
        bb.asIntBuffer().get(pixelsBuffer);

        Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
        // Starting at the last row with a negative stride flips the rows, since glReadPixels
        // returns the bottom row first.
        bitmap.setPixels(pixelsBuffer, screenshotSize - screenWidth, -screenWidth, 0, 0, screenWidth, screenHeight);
        pixelsBuffer = null;

        short sBuffer[] = new short[screenshotSize];
        ShortBuffer sb = ShortBuffer.wrap(sBuffer);
        bitmap.copyPixelsToBuffer(sb);

        //Making created bitmap (from OpenGL points) compatible with Android bitmap
        for (int i = 0; i < screenshotSize; ++i) {
            short v = sBuffer[i];
            // On a little-endian device each RGBA pixel read as an int has red in its low byte,
            // where Bitmap expects blue, so the 565 result has red and blue swapped; this moves
            // bits 0-4 to 11-15 and back and keeps green, so 0x001F becomes 0xF800.
            sBuffer[i] =  (short) (((v & 0x1f) << 11) | (v & 0x07e0) | ((v & 0xf800) >> 11));
        }
        sb.rewind();
        bitmap.copyPixelsFromBuffer(sb);
        if (iPhone4Build)
            return Bitmap.createScaledBitmap(bitmap, 256, 256,true);
        else
            return Bitmap.createScaledBitmap(bitmap, 128, 128,true);
    }

    /**
     * Resumes the slot's saved game when slotNCanResume is non-zero and does nothing otherwise.
     * setLevel first rebuilds the level from the saved number, and the saved fields then overwrite
     * what it reset. Units, arrows and splinters are rebuilt from per-index keys using the counts
     * at indices 11, 4 and 12, and castles are recognised by type and read again as Castle
     * objects.
     */
    @Override
    public void readFromRMS(GL10 gl) {
        int canResume = RMSDepot.instance().loadInt(String.format("slot%dCanResume", _currentGameSlot), 0);
        if (canResume != 0) {
            setSaveId(String.format ("slot%dGameField", _currentGameSlot));
            super.readFromRMS(gl);
            float[] saveArr = (float[])RMSDepot.instance().loadArray(_saveID);
            this.setLevel((int)saveArr[6], gl);
            _scores = (int)saveArr[0];
            _money =(int)saveArr[1];
            _enemiesIndex = (int)saveArr[2];
            _intervalCount = (int)saveArr[3];
            // saveToRMS leaves index 5 at 0 in the array it writes, and 0 is GAME_STATE_GAME.
            _state = (int)saveArr[5];
            _unitCounter = (int)saveArr[9];
            _unitLive = (int)saveArr[10];
            _messageBonus = (int)saveArr[14];
            _messageMoney = (int)saveArr[15];
            _messageKilled = (int)saveArr[16];
            // Difficulty is restored after setLevel, which used the previous value for its
            // castles; those castles are replaced below.
            _diffLevel = (int)saveArr[17];
            _headShotCounter = (int) saveArr[18];
            _onlyFireArrow = (float) saveArr[19] != 0;
            _shootCount = (int) saveArr[20];
            _captureFlagLevel = (int) saveArr[21];
            _loseFlagLevel = (int)saveArr[22];
            _killCastleLevel = (int)saveArr[23];

            _warriors.clear();
            _arrows.clear();
            _splinters.clear();
            _ourCastle = null;
            _enemyCastle = null;

            int arrowsCount = (int)saveArr[4];
            for (int i = 0; i < arrowsCount; i++ ) {
                Arrow arrow = new Arrow();
                arrow.setDifficulty(this._diffLevel);
                arrow.setSaveId(String.format ("slot%dFieldArrow%d", _currentGameSlot, i));
                arrow.readFromRMS(gl);
                _arrows.add(arrow);
            }

            int warriorsCount = (int)saveArr[11];
            for (int i = 0; i < warriorsCount; i++ ) {
                Warrior warrior = new Warrior();
                warrior.setSaveId(String.format ("slot%dWarrior%d", _currentGameSlot, i));
                warrior.readFromRMS(gl);
                // A saved unit of the castle type is read again as a Castle under the same key,
                // and its friend flag decides which static castle reference it fills; with no such
                // unit saved, the reference stays null.
                if (warrior.getType() == Warrior.TYPES.WARRIOR_TYPE_ENEMY_CASTLE) {
                    Castle castle = new Castle();
                    castle.setSaveId(String.format ("slot%dWarrior%d", _currentGameSlot, i));
                    castle.readFromRMS(gl);
                    _warriors.add(castle);
                    if (castle.isFriend()) {
                        _ourCastle = castle;
                    } else {
                        _enemyCastle = castle;
                    }
                } else {
                    _warriors.add(warrior);
                }
            }

            int splintersCount = (int)saveArr[12];
            for (int i = 0; i < splintersCount; i++ ) {
                Splinter splinter = new Splinter();
                splinter.setSaveId(String.format ("slot%dFieldSplinter%d", _currentGameSlot, i));
                splinter.readFromRMS(gl);
                _splinters.add(splinter);
            }

            _toolBar.setSaveId(String.format ("slot%dToolBar", _currentGameSlot));
            _toolBar.readFromRMS(gl);

            _ourFlag.setSaveId(String.format ("slot%dOurFlag", _currentGameSlot));
            _ourFlag.readFromRMS(gl);

            _enemyFlag.setSaveId(String.format ("slot%dEnemyFlag", _currentGameSlot));
            _enemyFlag.readFromRMS(gl);

            // Reapplies positions and the restored toolbar's upgrade levels to the restored
            // castles.
            setCastlePositions();
        }
    }

    /**
     * Writes the whole game for the current slot: objects under per-index keys, a float array of
     * fields, the resume flag, the slot name, the kill counters and, when the scene is nearly
     * fully faded in, a PNG thumbnail. step calls it on pause, menu, level end and leaving.
     */
    @Override
    public void saveToRMS(GL10 gl) {
    
        Profiler saveProfiler = new Profiler();
        saveProfiler.start();
        setSaveId(String.format ("slot%dGameField", _currentGameSlot));

        super.saveToRMS(gl);
        _ourFlag.setSaveId(String.format("slot%dOurFlag", _currentGameSlot));
        _ourFlag.saveToRMS(gl);
        _enemyFlag.setSaveId(String.format ("slot%dEnemyFlag", _currentGameSlot));
        _enemyFlag.saveToRMS(gl);
        // Array layout shared with readFromRMS: 0 scores, 1 gold, 2 spawn index, 3 interval, 4
        // arrows, 6 level, 9 spawns left, 10 live enemies, 11 units, 12 splinters, 14-16 end
        // messages, 17 difficulty, 18-20 shot statistics, 21-23 counted levels.
        float[] saveArr = new float[100];

        for (int i = 0; i < _arrows.size(); i++) {
            Arrow arrow = (Arrow) _arrows.get(i);
            arrow.setSaveId(String.format("slot%dFieldArrow%d", _currentGameSlot, i));
            arrow.saveToRMS(gl);
        }

        // Keys follow the list index and readFromRMS loops only up to the stored count, so keys
        // beyond the current count are never read back.
        for (int i = 0; i < _warriors.size(); i++) {
            Warrior warrior = (Warrior) _warriors.get(i);
            warrior.setSaveId(String.format ("slot%dWarrior%d", _currentGameSlot, i));
            warrior.saveToRMS(gl);
        }
        saveArr[11] = _warriors.size();

        for (int i = 0; i < _splinters.size(); i++) {
            Splinter splinter = (Splinter)_splinters.get(i);
            splinter.setSaveId(String.format ("slot%dFieldSplinter%d", _currentGameSlot, i));
            splinter.saveToRMS(gl);
        }
        saveArr[12] = _splinters.size();

        _toolBar.setSaveId(String.format ("slot%dToolBar", _currentGameSlot));
        _toolBar.saveToRMS(gl);

        saveArr[0] = _scores;
        saveArr[1] = _money;
        saveArr[2] = _enemiesIndex;
        saveArr[3] = _intervalCount;
        saveArr[4] = _arrows.size();
        saveArr[6] = _level;
        saveArr[9] = _unitCounter;
        saveArr[10] = _unitLive;
        saveArr[14] = _messageBonus;
        saveArr[15] = _messageMoney;
        saveArr[16] = _messageKilled;
        saveArr[17] = _diffLevel;
        saveArr[18] = _headShotCounter;
        saveArr[19] = _onlyFireArrow ? 1 : 0;
        saveArr[20] = _shootCount;
        saveArr[21] = _captureFlagLevel;
        saveArr[22] = _loseFlagLevel;
        saveArr[23] = _killCastleLevel;

        RMSDepot.instance().saveArray(saveArr, _saveID);
        RMSDepot.instance().saveInt(1, String.format("slot%dCanResume", _currentGameSlot));
        RMSDepot.instance().saveString(String.format("Level %d", _level),
                String.format("slot%dName", _currentGameSlot));

        Log.e("GameField", "SAVING, alpha at " + _alpha);

        // A thumbnail is taken only when _alpha is above 200, so the overlay darkens it by at most
        // 54. Without a GL context the previous screenshot is reused; with none at all the method
        // returns here, before the kill counters, the CanResume slot and synchronize.
        if (_alpha > 200) {
            if (gl != null) {
                Log.e("GameField", "SAVING, creating new screenshot");
                lastScreenshot = createScreenShot(gl);
            } else if (lastScreenshot == null) {
                return; //no screenshots were created before, thus nothing to save
            } else {
                Log.e("GameField", "SAVING, reusing last screenshot");
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 does not lower quality.
            lastScreenshot.compress(Bitmap.CompressFormat.PNG, 0, bos);
            byte[] bitmapdata = bos.toByteArray();
            RMSDepot.instance().saveArray(bitmapdata, String.format("Thumb%d", _currentGameSlot));
            RMSDepot.instance().saveInt(1, String.format("Thumb%dCorrectOrientation", _currentGameSlot));
        }

        RMSDepot.instance().saveInt(_archersKilled, String.format("archersKilled%s", _currentGameSlot));
        RMSDepot.instance().saveInt(_soldiersKilled, String.format("soldiersKilled%s", _currentGameSlot));
        RMSDepot.instance().saveInt(_knightsKilled, String.format("knightsKilled%s", _currentGameSlot));
        RMSDepot.instance().saveInt(_catapultsKilled, String.format("catapultsKilled%s", _currentGameSlot));

        // Records this slot as the one to resume.
        RMSDepot.instance().saveInt(_currentGameSlot, "CanResume");

        // Flushes all writes made above.
        RMSDepot.instance().synchronize();

        saveProfiler.stop();
        saveProfiler.report("GAME SAVED");

    }

    /**
     * Stores the level-start snapshot a restart returns to: the toolbar under its own key and the
     * field array with end messages zeroed. step calls it right after setLevel for a new level, so
     * the arrow count is 0 and the spawn fields hold their start values.
     */
    public void saveStartLevelToRMS(GL10 gl) {
        setSaveId(String.format ("slot%dGameFieldStartLevel", _currentGameSlot));

        float[] saveArr = new float[100];

        _toolBar.setSaveId(String.format ("slot%dToolBarStartLevel", _currentGameSlot));
        _toolBar.saveToRMS(gl);

        saveArr[0] = _scores;
        saveArr[1] = _money;
        saveArr[2] = _enemiesIndex;
        saveArr[3] = _intervalCount;
        saveArr[4] = _arrows.size();
        saveArr[6] = _level;
        saveArr[9] = _unitCounter;
        saveArr[10] = _unitLive;
        saveArr[14] = 0;
        saveArr[15] = 0;
        saveArr[16] = 0;
        saveArr[17] = _diffLevel;
        saveArr[21] = _captureFlagLevel;
        saveArr[22] = _loseFlagLevel;
        saveArr[23] = _killCastleLevel;

        RMSDepot.instance().saveArray(saveArr, _saveID);
  
        RMSDepot.instance().synchronize();
    }

    /**
     * Restores the level-start snapshot after setLevel during a restart. For level 1 no snapshot
     * is read: gold is reset from the difficulty and a new toolbar replaces the old one. The other
     * branch also clears the shot statistics.
     */
    public void readStartLevelFromRMS(GL10 gl) {

        if (_level != 1) {
            _headShotCounter = 0;
            _onlyFireArrow = true;
            _shootCount = 0;
            setSaveId(String.format ("slot%dGameFieldStartLevel", _currentGameSlot));
            float[] saveArr = (float[])RMSDepot.instance().loadArray(_saveID);
            _scores = (int)saveArr[0];
            _money =(int)saveArr[1];
            _enemiesIndex = (int)saveArr[2];
            _intervalCount = (int)saveArr[3];
            // saveStartLevelToRMS never writes index 5, so this reads 0, which is GAME_STATE_GAME.
            _state = (int)saveArr[5];
            _unitCounter = (int)saveArr[9];
            _unitLive = (int)saveArr[10];
            _diffLevel = (int)saveArr[17];
            _messageBonus = 0;
            _messageMoney = 0;
            _messageKilled = 0;
            _captureFlagLevel = (int)saveArr[21];
            _loseFlagLevel = (int)saveArr[22];
            _killCastleLevel = (int) saveArr[23];

            _toolBar.setSaveId(String.format("slot%dToolBarStartLevel", _currentGameSlot));
            _toolBar.readFromRMS(gl);
        } else {
            _scores = 0;
            _money = 0;
            if (_diffLevel == Consts.DIFFICULTY.DIFF_CHEAT.value) _money = 3000;
            if (_diffLevel == Consts.DIFFICULTY.DIFF_EASY.value) _money = 1500;
            if (_diffLevel == Consts.DIFFICULTY.DIFF_NORMAL.value) _money = 1000;

            _toolBar = null;
            _toolBar = new ToolBar();
            _toolBar.setPosition(new CGPoint(_toolBar.posX(), SCR_H));
            _toolBar.setCurrentLevel(_level);
        }
        // Reapplies castle positions and the upgrade levels of the restored or new toolbar.
        setCastlePositions();
    }

    /**
     * Returns the current state code; after the leave fade step sets GAME_STATE_GOTO_MENU, which
     * only callers of this method act on.
     */
    public int getState() {
        return _state;
    }

    /**
     * Non-friend units alive after the last unit update; part of the win test and saved at index
     * 10.
     */
    int _unitLive;
    /**
     * Loading steps counted toward the 90-step tips screen.
     */
    int _tipsTime;
}
