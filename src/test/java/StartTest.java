/*
 * Starts the game and steps through its opening states, recording each change of nextState and
 * pressing fire while state 5 has introReady 0. It then checks that states 1, 3 and 5 came in
 * order, and that fire reaches state 7 with animPhase 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class StartTest {

    @Test
    public void logoLoadingAndIntroLeadToTheMainMenuOnceTheIntroIsReady() {
        List<Integer> states = new ArrayList<>();
        RaceCanvas game = Game.start();
        Game.waitFor("the intro", 30, () -> {
            // Only changes are recorded, so repeated polls of one state add one entry.
            if (states.isEmpty() || states.get(states.size() - 1) != game.nextState) {
                states.add((int) game.nextState);
            }
            if (game.nextState == 5 && game.introReady == 0) {
                game.keyPressed(Game.FIRE);    // too early: the intro is still running
                game.keyReleased(Game.FIRE);
            }
            return game.nextState == 5 && game.introReady == 1;
        });
        // indexOf gives -1 when a state never appeared, so requiring index of 1 >= 0 with strict
        // ordering proves all three appeared.
        assertTrue("logo, loading bar, intro in order: " + states,
                states.indexOf(1) < states.indexOf(3) && states.indexOf(3) < states.indexOf(5) && states.indexOf(1) >= 0);
        assertEquals("fire before the intro was ready skipped nothing", 5, game.nextState);

        // Fire is pressed repeatedly until nextState becomes 7.
        Game.pressUntil(Game.FIRE, "the main menu", () -> game.nextState == 7);
        assertEquals(0, game.animPhase);
    }
}
