/*
 * End-to-end Robolectric tests that drive GameView through GameDriver, covering boot, options,
 * starting a level, background and foreground, help and about, and the more-games page. Taps are
 * given in 480x320 game coordinates, and press also runs the frames of the menu's fade. Each new
 * GameDriver clears the game's singletons and starts a fresh activity, which stands for a restart,
 * so the values that survive it are the ones stored through RMSDepot.
 */
package com.velvitec.medievalandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;
import android.view.MotionEvent;

import com.velvitec.medievalandroid.graphics.RMSDepot;
import com.velvitec.medievalandroid.graphics.SoundDepot;
import com.velvitec.medievalandroid.graphics.TextDepot;
import com.velvitec.medievalandroid.objects.GameField;
import com.velvitec.medievalandroid.objects.Menu;
import com.velvitec.medievalandroid.objects.ScrollTextContainer;
import com.velvitec.medievalandroid.graphics.CGSize;
import com.velvitec.medievalandroid.graphics.FontDepot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
    @Test
    public void bootReachesTheMainMenu() {
        GameDriver game = new GameDriver();
        // Allows up to 100 frames for loading to reach the menu; the menu music must then be
        // playing.
        game.framesUntil(GameView.STATE_MENU, 100);
        assertEquals(GameView.STATE_MENU, game.view.getState());
        assertTrue("menu music", menuMusic().isPlaying());
        game.assertNoCrash();
    }

    @Test
    public void optionsChangeAndAreKeptAcrossARestart() {
        GameDriver game = new GameDriver().toMenu();
        int language = TextDepot.instance().language();
        game.press(240, 116); // Options
        game.press(240, 55); // Language
        // Each press moves to the next language and wraps to 0 after the last, so the expected
        // value is computed from the starting language.
        assertEquals((language + 1) % TextDepot.TEXT_LANGUAGES, TextDepot.instance().language());
        List<ShadowLog.LogItem> menuLog = ShadowLog.getLogsForTag("Menu");
        // Menu logs the help text it builds, so a line with the new language's first help page
        // shows that the pages were rebuilt.
        assertTrue("the help pages follow the language", menuLog.stream().anyMatch(
                item -> item.msg.equals("HELP TEXT=" + TextDepot.instance().string(TextDepot.TEXT_HELP_1))));

        // A restart must read back the language that was saved before it.
        game = new GameDriver().toMenu();
        assertEquals((language + 1) % TextDepot.TEXT_LANGUAGES, RMSDepot.instance().loadInt("language", 0));
        game.press(240, 116); // Options
        // The four option buttons sit 46 units apart, at y = 101, 147, 193 and 239, and each press
        // flips one setting.
        game.press(240, 101); // Music on -> off
        game.press(240, 147); // Sound on -> off
        game.press(240, 193); // Right hand -> left
        game.press(240, 239); // Drag fire -> auto fire
        assertFalse(SoundDepot.instance().isMusicEnabled());
        assertFalse(SoundDepot.instance().isSoundEnabled());

        // After a third restart, music and sound are still off, and the left-hand and auto-fire
        // choices come back as stored value 1.
        new GameDriver().toMenu();
        assertFalse(SoundDepot.instance().isMusicEnabled());
        assertFalse(SoundDepot.instance().isSoundEnabled());
        assertEquals(1, RMSDepot.instance().loadInt("LeftyMode", 0));
        assertEquals(1, RMSDepot.instance().loadInt("shootType", 0));
    }

    @Test
    public void playChoosesASlotAndADifficultyAndStartsTheLevel() {
        GameDriver game = new GameDriver().toMenu();
        // Play leads to the slot screen, then to the difficulty screen; the 5 extra frames let the
        // level start.
        game.press(240, 66); // Play
        game.press(147, 87); // slot 1
        game.press(240, 61); // Easy
        game.frames(5);
        assertEquals(GameView.STATE_GAME, game.view.getState());
    }

    static MediaPlayer menuMusic() {
        // SoundDepot keeps its menu MediaPlayer private, so it is read by reflection.
        return (MediaPlayer) GameDriver.read(SoundDepot.instance(), "mediaPlayer");
    }

    @Test
    public void backgroundStopsTheMusicAndPausesAGameThatTerminateSaves() {
        GameDriver game = new GameDriver().toMenu();
        assertTrue(menuMusic().isPlaying());
        // Pausing the activity sends the game to the background, which stops the music; resuming
        // plays it again.
        game.controller.pause();
        assertFalse("background stops the menu music", menuMusic().isPlaying());
        game.controller.resume();
        assertTrue("foreground plays it again", menuMusic().isPlaying());

        game.press(240, 66); // Play
        game.press(147, 87); // slot 1
        game.press(240, 61); // Easy
        // 100 frames let the level run before it is paused.
        game.frames(100);
        GameField field = GameField.getInstance();
        game.controller.pause();
        // Backgrounding only pauses the game; no resumable save exists yet, so CanResume stays 0.
        assertEquals(GameField.GAME_STATE_INPAUSE, field.getState());
        assertEquals(0, RMSDepot.instance().loadInt("CanResume", 0));
        // Destroy makes the activity call applicationWillTerminate, and only that sets CanResume
        // to 1.
        game.controller.stop().destroy();
        assertEquals("terminate saves the game", 1, RMSDepot.instance().loadInt("CanResume", 0));
    }

    @Test
    public void helpScrollsAndAboutOpens() throws InterruptedException {
        GameDriver game = new GameDriver().toMenu();
        game.press(240, 166); // Help
        game.frames(10);
        // A 100-unit upward drag, from y=200 to y=100, must move the help scroll position above 0.
        game.touch(MotionEvent.ACTION_DOWN, 240, 200);
        game.frames(1);
        game.touch(MotionEvent.ACTION_MOVE, 240, 150);
        game.touch(MotionEvent.ACTION_MOVE, 240, 100);
        game.touch(MotionEvent.ACTION_UP, 240, 100);
        game.frames(1);
        Menu menu = (Menu) GameDriver.read(game.view, "_menu");
        assertEquals(Menu.menuStates.MENU_STATE_HELP.value, menu._menuState);
        Object help = GameDriver.read(menu, "_helpContainer");
        assertTrue("dragging up scrolls the help pages", (Float) GameDriver.read(help, "_scrollPosition") > 0);
        // 60 frames let any fling from the first drag come to rest before the position is taken.
        game.frames(60);
        float rested = (Float) GameDriver.read(help, "_scrollPosition");
        game.touch(MotionEvent.ACTION_DOWN, 240, 200);
        game.touch(MotionEvent.ACTION_MOVE, 240, 150);
        // Holding still for 300 ms before lifting means the release adds no fling, so the position
        // must grow by exactly the 50-unit drag, within 1.
        Thread.sleep(300); // held still before lifting: no fling
        game.touch(MotionEvent.ACTION_UP, 240, 150);
        game.frames(30);
        assertEquals(rested + 50, (Float) GameDriver.read(help, "_scrollPosition"), 1);

        List<Object[]> calls = new ArrayList<>();
        // A separate container with a single text, drawn through the recording GL, must issue at
        // least one glDrawArrays.
        ScrollTextContainer single = new ScrollTextContainer();
        single.setSize(new CGSize(450, 210));
        single.setVisible(true);
        single.setText(game.gl, "About", FontDepot.FontIds.FONT_DEFAULT.id());
        single.draw(GameDriver.recordingGl(calls));
        assertNotNull("a single text is drawn", GameDriver.last(calls, "glDrawArrays"));
        // Releases what setText made before the menu is used again.
        single.clearAll();

        game.press(240, 293); // Back
        game.press(240, 216); // About
        assertEquals(Menu.menuStates.MENU_STATE_ABOUT.value, menu._menuState);
    }

    @Test
    public void theMoreGamesScreenLoadsItsPageAndShowsTheConnectionState() {
        GameDriver game = new GameDriver().toMenu();
        Menu menu = (Menu) GameDriver.read(game.view, "_menu");
        // Jumping straight to the more-games state makes the view start the page load within the
        // next frames, which sets the loading state.
        menu.setMenuState(game.gl, Menu.menuStates.MENU_STATE_MORE_GAMES.value);
        game.frames(2);
        assertEquals(GameView.WEB_VIEW_STATE_LOADING, GameView.currentWebViewState);
        WebView page = AndroidMedievalActivity.webView;
        assertEquals("http://www.games.example/MoreGames/index.php?page=android_medieval",
                Shadows.shadowOf(page).getLastLoadedUrl());
        // Stands in for the page finishing, which moves the state from loading to loaded and shows
        // the page.
        Shadows.shadowOf(page).getWebViewClient().onPageFinished(page, Shadows.shadowOf(page).getLastLoadedUrl());
        assertEquals(GameView.WEB_VIEW_STATE_LOADED, GameView.currentWebViewState);
        assertEquals(View.VISIBLE, page.getVisibility());

        // Back must return to the main menu, reset the shared state to didn't-load and hide the
        // page again.
        game.press(240, 294); // Back
        assertEquals(Menu.menuStates.MENU_STATE_MAIN.value, menu._menuState);
        assertEquals(GameView.WEB_VIEW_STATE_DIDNT_LOAD, GameView.currentWebViewState);
        assertEquals(View.INVISIBLE, page.getVisibility());
        game.assertNoCrash();
    }
}
