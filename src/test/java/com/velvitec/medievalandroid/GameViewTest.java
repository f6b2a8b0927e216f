package com.velvitec.medievalandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velvitec.medievalandroid.graphics.RMSDepot;
import com.velvitec.medievalandroid.graphics.SoundDepot;
import com.velvitec.medievalandroid.graphics.TextDepot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
    @Test
    public void bootReachesTheMainMenu() {
        GameDriver game = new GameDriver();
        game.framesUntil(GameView.STATE_MENU, 100);
        assertEquals(GameView.STATE_MENU, game.view.get_state());
    }

    @Test
    public void optionsChangeAndAreKeptAcrossARestart() {
        GameDriver game = new GameDriver().toMenu();
        int language = TextDepot.instance().language();
        game.press(240, 116); // Options
        game.press(240, 101); // Music on -> off
        game.press(240, 147); // Sound on -> off
        game.press(240, 55); // Language
        game.press(240, 193); // Right hand -> left
        game.press(240, 239); // Drag fire -> auto fire
        assertFalse(SoundDepot.instance().isMusicEnabled());
        assertFalse(SoundDepot.instance().isSoundEnabled());
        assertEquals((language + 1) % TextDepot.TEXT_LANGUAGES, TextDepot.instance().language());

        GameDriver restarted = new GameDriver().toMenu();
        assertFalse(SoundDepot.instance().isMusicEnabled());
        assertFalse(SoundDepot.instance().isSoundEnabled());
        assertEquals(1, RMSDepot.instance().loadInt("LeftyMode", 0));
        assertEquals(1, RMSDepot.instance().loadInt("shootType", 0));
        assertEquals((language + 1) % TextDepot.TEXT_LANGUAGES, RMSDepot.instance().loadInt("language", 0));
    }

    @Test
    public void playChoosesASlotAndADifficultyAndStartsTheLevel() {
        GameDriver game = new GameDriver().toMenu();
        game.press(240, 66); // Play
        game.press(147, 87); // slot 1
        game.press(240, 61); // Easy
        game.frames(5);
        assertEquals(GameView.STATE_GAME, game.view.get_state());
    }
}
