/*
 * Checks the main menu's six entries on one shared canvas, with the methods run in name order. The
 * cursor wraps around, and help and about open their pages and close them again. Options turns the
 * sound off and on, which is heard through a Sound subclass that counts play calls in place of the
 * menu click. The right soft key returns to the intro, and the sixth entry ends the MIDlet, so f_
 * has to run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    static RaceCanvas game;

    @BeforeClass
    public static void toTheMenu() {
        game = Game.mainMenu();
    }

    static void select(int entry) {
        // byteBuffer[0] is the main-menu cursor; with wrapping, at most five presses of DOWN reach
        // any entry.
        Game.pressUntil(Game.DOWN, "entry " + entry, () -> game.byteBuffer[0] == entry);
    }

    @Test
    public void a_upAndDownWrapAroundTheSixEntries() {
        select(0);
        // UP from entry 0 wraps to entry 5.
        Game.press(Game.UP);
        assertEquals(5, game.byteBuffer[0]);
        Game.press(Game.DOWN);
        assertEquals(0, game.byteBuffer[0]);
        Game.press(Game.DOWN);
        assertEquals(1, game.byteBuffer[0]);
    }

    @Test
    public void b_helpPagesThroughThreePagesAndGoesBack() {
        select(2);
        // animPhase is 1 for help, 2 for about and 3 for options. menuItems2 holds the page texts,
        // and byteBuffer[1] holds the current page.
        Game.pressUntil(Game.FIRE, "help", () -> game.animPhase == 1 && game.menuItems2 != null);
        assertEquals(3, game.menuItems2.length);
        assertEquals("driving", game.menuItems2[0][0]);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(2, game.byteBuffer[1]);
        Game.press(Game.DOWN);
        assertEquals("past the last page comes the first", 0, game.byteBuffer[1]);
        Game.pressUntil(Game.SOFT_RIGHT, "the menu", () -> game.animPhase == 0);
        assertEquals(7, game.nextState);
        // Leaving the pages sets menuItems2 back to null.
        assertEquals(null, game.menuItems2);
    }

    @Test
    public void c_aboutShowsItsPage() {
        select(3);
        Game.pressUntil(Game.FIRE, "about", () -> game.animPhase == 2 && game.menuItems2 != null);
        assertEquals(1, game.menuItems2.length);
        assertEquals("presented by:orbit", game.menuItems2[0][1]);
        Game.pressUntil(Game.SOFT_RIGHT, "the menu", () -> game.animPhase == 0);
    }

    /**
     * play only counts calls, so the test can hear the menu click; the parent constructor gets an
     * empty byte array and type 5.
     */
    static class Speaker extends Sound {
        int plays;

        Speaker() {
            super(new byte[0], 5);
        }

        public void play(int loops) {
            plays++;
        }
    }

    @Test
    public void d_optionsTurnTheSoundOffAndOn() {
        Speaker click = new Speaker();
        // sounds[0] is the menu click.
        game.sounds[0] = click;
        select(4);
        Game.pressUntil(Game.FIRE, "options", () -> game.animPhase == 3);
        // enabledFlags[0] is the sound switch, and it starts on.
        assertTrue(game.enabledFlags[0]);
        int before = click.plays;
        Game.press(Game.DOWN);
        assertEquals("sound on: the menu clicks", before + 1, click.plays);

        // FIRE on the options page flips the sound switch.
        Game.pressUntil(Game.FIRE, "sound off", () -> !game.enabledFlags[0]);
        before = click.plays;
        Game.press(Game.DOWN);
        Game.press(Game.UP);
        assertEquals("sound off: silence", before, click.plays);

        Game.pressUntil(Game.FIRE, "sound on", () -> game.enabledFlags[0]);
        Game.pressUntil(Game.SOFT_RIGHT, "the menu", () -> game.animPhase == 0);
    }

    @Test
    public void e_rightSoftKeyReturnsToTheIntro() {
        // The intro can show as state 4 or state 5.
        Game.pressUntil(Game.SOFT_RIGHT, "the intro", () -> game.nextState == 4 || game.nextState == 5);
        // Goes back to the main menu for f_.
        Game.mainMenu();
    }

    @Test
    public void f_theSixthEntryQuits() {
        select(5);
        // After finished is set, the MIDlet goes away and shown returns null.
        Game.pressUntil(Game.FIRE, "the end", () -> game.finished);
        Game.waitFor("the MIDlet to go", 5, () -> Game.shown() == null);
    }
}
