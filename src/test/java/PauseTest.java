/*
 * Starts a free race on track 1 with car 0 and pauses it in two ways: with the left soft key, and
 * with hideNotify. It checks that distance is frozen while paused and grows again after resuming.
 * It then opens help from the pause menu, returns to the race, and leaves to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void leftSoftKeyOrHidingPausesAndThePauseMenuResumesShowsHelpOrLeaves() {
        RaceCanvas game = Game.mainMenu();
        Game.trackMenu(0, 0);
        Game.race(1);
        // Getting past distance 100 first means the pause happens in the middle of the race.
        Game.drive(3, 0, () -> game.distance > 100);

        Game.pressUntil(Game.SOFT_LEFT, "the pause menu", () -> game.nextState == 29);
        int distance = game.distance;
        // Three frames with no change in distance show that the race is frozen.
        Game.frames(3);
        assertEquals("paused", distance, game.distance);
        assertEquals(0, game.byteBuffer[0]);
        Game.pressUntil(Game.FIRE, "the race", () -> game.nextState == 20);
        Game.drive(2, 0, () -> game.distance > distance + 20);
        assertTrue("resumed where it stopped", game.distance > distance);

        // hideNotify, as when the canvas is hidden, opens the pause menu too.
        game.hideNotify();
        Game.waitState(29);
        Game.pressUntil(Game.DOWN, "help", () -> game.byteBuffer[0] == 2);
        Game.pressUntil(Game.FIRE, "the help pages", () -> game.animPhase == 1 && game.menuItems2 != null);
        assertEquals(3, game.menuItems2.length);
        Game.pressUntil(Game.SOFT_RIGHT, "the pause menu", () -> game.animPhase == 0);
        assertEquals(29, game.nextState);

        // SOFT_RIGHT in the pause menu goes back to the race.
        Game.pressUntil(Game.SOFT_RIGHT, "the race", () -> game.nextState == 20);
        Game.pressUntil(Game.SOFT_LEFT, "the pause menu", () -> game.nextState == 29);
        Game.pressUntil(Game.UP, "back to the main menu", () -> game.byteBuffer[0] == 5);
        Game.pressUntil(Game.FIRE, "the main menu", () -> game.nextState == 7);
        assertEquals(0, game.animPhase);
    }
}
