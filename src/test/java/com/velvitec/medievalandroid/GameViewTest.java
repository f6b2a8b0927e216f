package com.velvitec.medievalandroid;

import static org.junit.Assert.assertEquals;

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
}
