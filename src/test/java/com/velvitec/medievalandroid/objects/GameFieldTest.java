/*
 * Plays the game through GameDriver's simulated presses, taps and frames: a level started from the
 * menu, the upgrade window, buying units, the castle's defences, the end of a level, saving and
 * resuming a slot, and reporting achievements to a RewardsServer. Helpers read GameField's private
 * fields by reflection and pick targets from its warrior list; the numbers passed to tap and press
 * are screen points of menu and HUD buttons. startLevel sets the static GameView.DELAY to 0 so
 * frames run without waiting, and the after-method puts it back for the next test. Many steps run
 * a set number of frames so windows can slide in or timeouts can run out before the next tap
 * counts.
 */
package com.velvitec.medievalandroid.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvitec.medievalandroid.AndroidMedievalActivity;
import com.velvitec.medievalandroid.GameDriver;
import com.velvitec.medievalandroid.GameView;
import com.velvitec.medievalandroid.graphics.CGPoint;
import com.velvitec.medievalandroid.graphics.CGRect;
import com.velvitec.medievalandroid.graphics.RMSDepot;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import rewards.RewardsServer;

@RunWith(RobolectricTestRunner.class)
public class GameFieldTest {
    @After
    public void normalSpeed() {
        // 1000 / 30 gives 33 ms per frame in int arithmetic, about 30 frames a second; it is
        // restored here because startLevel sets this shared static to 0.
        GameView.DELAY = 1000 / 30;
    }

    /** Starts level 1 on Easy in slot 1 from the main menu, with the given shooting type. */
    static GameDriver startLevel(int shootType) {
        GameDriver game = new GameDriver().toMenu();
        // The shooting type is stored before Play is pressed, ahead of the level's start.
        RMSDepot.instance().saveInt(shootType, "shootType");
        game.press(240, 66); // Play
        game.press(147, 87); // slot 1
        game.press(240, 61); // Easy
        GameView.DELAY = 0;
        // A zero delay lets these 150 frames run as fast as the test can call them.
        game.frames(150); // the level's loading tips, then the HUD slides away
        return game;
    }

    static int money(GameField field) {
        return privateInt(field, "_money");
    }

    /**
     * The cast to Integer fails with a ClassCastException if the named field does not hold an int.
     */
    static int privateInt(GameField field, String name) {
        return (Integer) GameDriver.read(field, name);
    }

    /** Aims at the nearest enemy unit every few frames. */
    static void fightFor(GameDriver game, int frames) {
        GameField field = GameField.getInstance();
        // i steps by 10 per round while 8 frames run after each tap, so the number of rounds is
        // frames / 10 rounded up: fightFor(game, 1500) aims 150 times.
        for (int i = 0; i < frames; i += 10) {
            Warrior target = null;
            for (Warrior w : field._warriors) {
                // Chooses the living non-friendly unit with the smallest x, leaving out the enemy
                // castle, which also sits in _warriors.
                if (!w.isFriend() && !w.isDead() && w.getType() != Warrior.TYPES.WARRIOR_TYPE_ENEMY_CASTLE
                        && (target == null || w.posX() < target.posX())) {
                    target = w;
                }
            }
            if (target != null) {
                // The tap is aimed 10 above the unit's posY.
                game.tap(target.posX(), target.posY() - 10);
            }
            game.frames(8);
        }
    }

    static Warrior firstEnemy(GameField field, Warrior.TYPES type) {
        return first(field, type, false);
    }

    /** getType() reads friendly units as their enemy counterparts. */
    static Warrior first(GameField field, Warrior.TYPES type, boolean friend) {
        // Returns the first living match in list order, or null when there is none.
        for (Warrior w : field._warriors) {
            if (w.getType() == type && w.isFriend() == friend && !w.isDead()) {
                return w;
            }
        }
        return null;
    }

    static int living(GameField field) {
        int count = 0;
        for (Warrior w : field._warriors) {
            // Counts by life() above 0 alone, so the castles in _warriors count as well while they
            // have life.
            count += w.life() > 0 ? 1 : 0;
        }
        return count;
    }

    /** Opens the HUD (the slider starts hidden) and taps one of its buttons. */
    static void hud(GameDriver game, float x) {
        // A negative slider position means the HUD is hidden; the slide button is tapped and 30
        // frames run so the HUD is out before x is tapped.
        if (privateInt(GameField.getInstance(), "_sliderPosition") < 0) {
            game.tap(27, 28); // slide button
            game.frames(30);
        }
        game.tap(x, 28);
        game.frames(15);
    }

    @Test
    public void playALevel() {
        GameDriver game = startLevel(1);
        GameField field = GameField.getInstance();
        assertEquals(GameField.GAME_STATE_GAME, field.getState());
        int warriors = field._warriors.size();
        game.frames(150);
        // Comparing sizes only shows that units were added during the 150 frames, not how many.
        assertTrue("enemies come", field._warriors.size() > warriors);
        assertNotNull("level 1 opens with an archer", firstEnemy(field, Warrior.TYPES.WARRIOR_TYPE_ENEMY_ARCHER));
        CGPoint[] road = GameField.road(false);
        // roadY must interpolate straight between road points: at each segment's x midpoint from
        // point 2 onward, the height must be the midpoint of the two y values, within 0.01.
        for (int i = 2; i < GameField.ROAD_SIZE - 1; i++) {
            assertEquals("the road's height half way between points " + i + " and " + (i + 1),
                    (road[i].y + road[i + 1].y) / 2, GameField.roadY((road[i].x + road[i + 1].x) / 2), 0.01);
        }
        assertEquals("the castle's head point is halved once on the phone", 50, GameField.enemyCastle()._headPoint.y, 0);

        game.tap(300, 150);
        game.frames(2);
        // Two frames after a tap in open ground at least one arrow must be in flight.
        assertTrue("a touch fires", field._arrows.size() > 0);

        int gold = money(field);
        fightFor(game, 1500);
        assertTrue("kills bring gold", money(field) > gold);
        assertTrue(field._archersKilled + field._soldiersKilled > 0);

        // the toolbar's upgrades: Multi-Arrow costs 500
        gold = money(field);
        hud(game, 134);
        assertEquals(GameField.GAME_STATE_UPGRADE, field.getState());
        UpgradeWindow window = field._upgradeWindow;
        game.tap(217, 175); // Multi-Arrow
        game.frames(5);
        game.tap(353, 278); // Buy
        game.frames(5);
        // The upgrade window keeps its own gold, which drops by 500 as soon as Buy is tapped; the
        // field's gold is checked after Close.
        assertEquals(gold - 500, window._money);
        // Buying Multi-Arrow must turn on toolbar button 4.
        assertTrue(window._toolBar.enabledButton(4));
        game.tap(127, 278); // Close
        game.frames(40);
        assertEquals(GameField.GAME_STATE_GAME, field.getState());
        // After Close the field's gold matches the window's reduced amount.
        assertEquals(gold - 500, money(field));

        // pause and go on
        hud(game, 186);
        game.frames(10);
        // The pause button's state is checked after the extra 10 frames, not at the tap.
        assertEquals(GameField.GAME_STATE_INPAUSE, field.getState());
        game.tap(186, 28); // the pause button, in place while paused
        game.frames(15);
        assertEquals(GameField.GAME_STATE_GAME, field.getState());
    }

    @Test
    public void aUnitIsRefusedWithoutGoldAndBoughtWithIt() {
        GameDriver game = startLevel(1);
        GameField field = GameField.getInstance();
        hud(game, 134);
        game.tap(330, 130); // Barracks, 1500: all the gold on Easy
        game.frames(5);
        game.tap(353, 278);
        game.frames(5);
        game.tap(127, 278);
        game.frames(40);
        // Spending 1500 out of the 1500 that Easy starts with leaves exactly 0.
        assertEquals(0, money(field));
        game.tap(461, 300); // the knight on the toolbar
        game.frames(3);
        // first with friend true finds a friendly knight through its enemy type, as getType
        // reports friendly units that way.
        assertNull("refused without gold", first(field, Warrior.TYPES.WARRIOR_TYPE_ENEMY_KNIGHT, true));

        // Fights in rounds of 200 frames, at most 20 rounds, until the gold is above 75, the
        // knight's price checked below.
        for (int i = 0; i < 20 && money(field) <= 75; i++) {
            fightFor(game, 200);
        }
        game.frames(400); // the refused slot's timeout
        int gold = money(field);
        game.tap(461, 300);
        game.frames(3);
        assertNotNull("bought with gold", first(field, Warrior.TYPES.WARRIOR_TYPE_ENEMY_KNIGHT, true));
        // The knight must take at least 75 gold from what was there just before the tap.
        assertTrue(money(field) <= gold - 75);
    }

    @Test
    public void thePalingOpensAndThePitchPoursOnceRecharged() {
        GameDriver game = startLevel(1);
        GameField field = GameField.getInstance();
        Castle castle = GameField.ourCastle();
        // One charge each of paling and pitch lets both castle buttons act.
        castle.setPalingCount(1);
        castle.setPitchCount(1);
        CGRect paling = castle._buttonPaling;
        // The paling opens on the tap itself, with no frame in between, and the first paling's
        // opened flag follows.
        game.tap(paling.x + paling.width / 2, paling.y + paling.height / 2);
        assertTrue(castle._palingOpen);
        assertTrue(castle.palings()[0].opened);

        CGRect pitch = castle._buttonPitch;
        game.tap(pitch.x + pitch.width / 2, pitch.y + pitch.height / 2);
        // Right after the level starts the pitch is still recharging, so this tap must not create
        // an arrow of type 15, the type the test expects for poured oil.
        assertTrue("still recharging", castle._pitchRechargeCount > 0);
        assertFalse(hasArrowOfType(field, 15));
        // Advances 10 frames at a time until the recharge count reaches 0, so the next tap is the
        // one that pours.
        while (castle._pitchRechargeCount > 0) {
            game.frames(10);
        }
        game.tap(pitch.x + pitch.width / 2, pitch.y + pitch.height / 2);
        assertTrue("the hot oil is poured", hasArrowOfType(field, 15));
    }

    static boolean hasArrowOfType(GameField field, int type) {
        for (Arrow arrow : field._arrows) {
            if (arrow.type() == type) {
                return true;
            }
        }
        return false;
    }

    @Test
    @Config(qualifiers = "w1024dp-h600dp")
    public void aWideScreenPlaysWithTheLargeFonts() {
        GameDriver game = startLevel(1);
        assertTrue(AndroidMedievalActivity.iPhone4Build);
        GameField.enemyCastle()._life = 0;
        game.frames(60); // the end window
        assertEquals(GameField.GAME_STATE_WIN, GameField.getInstance().getState());
        game.assertNoCrash();
    }

    @Test
    public void theEndOfALevel() {
        GameDriver game = startLevel(1);
        GameField field = GameField.getInstance();
        int gold = money(field);
        GameField.enemyCastle()._life = 0;
        // One frame after the enemy castle's life drops to 0 the state is WIN, 500 gold in bonuses
        // has been added, and slot1KillCastle has been stored as 1.
        game.frames(1);
        assertEquals(GameField.GAME_STATE_WIN, field.getState());
        assertEquals("standard and castle bonus", gold + 500, money(field));
        assertEquals(1, RMSDepot.instance().loadInt("slot1KillCastle", 0));
        game.frames(60); // the window slides in and rests before its buttons take touches
        game.tap(365, 290); // Next level
        game.frames(30);
        assertEquals(2, GameField.level());
        assertEquals(GameField.GAME_STATE_GAME, field.getState());

        // A loss on level 2 followed by Restart must keep level 2 and return to play.
        GameField.ourCastle()._life = 0;
        game.frames(1);
        assertEquals(GameField.GAME_STATE_LOSE, field.getState());
        game.frames(60);
        game.tap(365, 290); // Restart
        game.frames(30);
        assertEquals(2, GameField.level());
        assertEquals(GameField.GAME_STATE_GAME, field.getState());

        GameField.ourCastle()._life = 0;
        // 61 frames is the single frame that records the loss plus the 60 the end window needs
        // before its buttons respond, as with the two endings above.
        game.frames(61);
        game.tap(115, 290); // Main menu
        game.frames(30);
        assertEquals(GameView.STATE_MENU, game.view.getState());
        game.assertNoCrash();
    }

    @Test
    public void aGameInASlotIsSavedAndResumed() {
        GameDriver game = startLevel(1);
        GameField field = GameField.getInstance();
        GameField.enemyCastle()._life = 0;
        game.frames(60);
        game.tap(365, 290); // Next level
        game.frames(30);
        // Fighting on level 2 gives the saved game living units with their own levels.
        fightFor(game, 600);
        int gold = money(field);
        int units = living(field);
        // Levels are keyed by objectId, so each unit is matched to its saved level after the
        // resume.
        Map<Integer, Integer> unitLevels = new HashMap<Integer, Integer>();
        for (Warrior w : field._warriors) {
            unitLevels.put(w.objectId(), w._currentLevel);
        }
        hud(game, 30); // Menu
        game.frames(10);
        // Menu asks for confirmation first; Yes then saves the slot and leaves to the main menu.
        assertEquals(GameField.GAME_STATE_CONFIRM, field.getState());
        game.tap(130, 250); // Yes
        game.frames(30);
        assertEquals(GameView.STATE_MENU, game.view.getState());
        // The save marks the game as resumable and stores the slot's thumbnail as Thumb1.
        assertEquals(1, RMSDepot.instance().loadInt("CanResume", 0));
        assertNotNull("the slot's thumbnail", RMSDepot.instance().loadArray("Thumb1"));

        game.frames(20);
        // Setting Drawable's static id counter back to 0 makes new ids start from scratch, so the
        // check below shows the resume moves the counter past the restored ids.
        GameDriver.setStatic(Drawable.class, "nextId", 0); // a new process
        game.press(240, 54); // Resume
        game.frames(5);
        assertEquals(GameView.STATE_GAME, game.view.getState());
        GameField resumed = GameField.getInstance();
        // Resuming builds a new GameField rather than reusing the one that was left.
        assertNotSame(field, resumed);
        assertEquals(1, resumed._currentGameSlot);
        assertEquals(2, GameField.level());
        assertEquals(gold, money(resumed));
        assertEquals(units, living(resumed));
        // A Drawable made now takes the next id, and every restored unit's id must be below it, so
        // new objects cannot reuse a restored id.
        int newId = new Drawable().objectId();
        for (Warrior w : resumed._warriors) {
            assertEquals("a unit's level comes back", unitLevels.get(w.objectId()), (Integer) w._currentLevel);
            assertTrue("new ids pass the restored ones", newId > w.objectId());
        }

        // clearing the used slot asks first
        game.frames(60); // the resumed level's HUD slides away
        hud(game, 30); // Menu
        game.frames(10);
        game.tap(130, 250); // Yes
        game.frames(30);
        game.press(240, 98); // Play, below Resume
        game.press(210, 48); // slot 1's delete corner
        Menu menu = (Menu) GameDriver.read(game.view, "_menu");
        // The delete corner asks for confirmation, and slot 1 stays resumable until Yes is
        // pressed.
        assertEquals(Menu.menuStates.MENU_STATE_CONFIRM_CLEAR_SLOT.value, menu._menuState);
        assertEquals(1, RMSDepot.instance().loadInt("slot1CanResume", 0));
        game.press(240, 131); // Yes
        assertEquals(Menu.menuStates.MENU_STATE_SELECT_SLOT.value, menu._menuState);
        // Yes clears the slot's resume flag and returns to slot selection.
        assertEquals(0, RMSDepot.instance().loadInt("slot1CanResume", 0));
    }

    @Test
    public void killAndCastleCountsReachTheRewardsService() throws Exception {
        RewardsServer server = new RewardsServer();
        try {
            GameDriver game = startLevel(1);
            GameField field = GameField.getInstance();
            // Starting at 14 means one more archer kill reaches 15, the count named in the
            // achievement id below.
            field._archersKilled = 14;
            // Runs frames 10 at a time until the first enemy archer appears.
            while (firstEnemy(field, Warrior.TYPES.WARRIOR_TYPE_ENEMY_ARCHER) == null) {
                game.frames(10);
            }
            // Life is set to 0 instead of shooting; the kill is counted on a later frame, and the
            // loop waits up to 1000 frames for it.
            firstEnemy(field, Warrior.TYPES.WARRIOR_TYPE_ENEMY_ARCHER)._life = 0;
            for (int i = 0; i < 1000 && field._archersKilled < 15; i++) {
                game.frames(1);
            }
            assertEquals(15, field._archersKilled);
            GameField.enemyCastle()._life = 0;
            game.frames(1);
            // Both achievements are reported off the test thread, so waitForAchievement polls the
            // server's calls.
            assertEquals("killArcher-15", waitForAchievement(server, "killArcher-15"));
            assertEquals("destroyCastle1", waitForAchievement(server, "destroyCastle1"));
            // The kill count is also stored for slot 1 under archersKilled1.
            assertEquals(15, RMSDepot.instance().loadInt("archersKilled1", 0));
        } finally {
            server.stop();
        }
    }

    static String waitForAchievement(RewardsServer server, String id) throws InterruptedException {
        // Polls up to 300 times, 20 ms apart, about 6 seconds, idling the main looper on each pass
        // so work posted there runs.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            // The list is iterated while holding its own monitor, so an add made under that same
            // monitor cannot change it mid-loop.
            synchronized (server.calls) {
                for (RewardsServer.Call call : server.calls) {
                    if (call.path.equals("/1.0/achievement/unlock") && id.equals(call.params.get("achievement_id"))) {
                        return id;
                    }
                }
            }
            Thread.sleep(20);
        }
        // Returning null lets the caller's assertEquals report the id that never arrived.
        return null;
    }
}
