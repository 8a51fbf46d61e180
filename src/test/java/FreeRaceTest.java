/*
 * Plays free race mode on one game canvas that is reached once from the main menu, with the
 * methods run in name order. a_ picks the fifth car and track 1 and starts the race. b_ to d_
 * drive on in that same race, and e_ to h_ each begin with restart, which goes through the pause
 * menu. The checks read the canvas fields for speed, drift frame, camera mode, pickups, traffic,
 * off-road crashes and the finish time. segment turns distance into 20-unit segments.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * b_, c_ and d_ do not restart the race, so each one depends on the state the previous method
 * left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FreeRaceTest {
    static RaceCanvas game;

    @BeforeClass
    public static void toTheMenu() {
        game = Game.mainMenu();
    }

    /** The pause menu's second entry starts the race again. */
    static void restart() {
        // In the pause menu (state 29), entry 1 is restart, and the game leaves 29 once loading
        // begins.
        Game.pressUntil(Game.SOFT_LEFT, "the pause menu", () -> game.nextState == 29);
        Game.pressUntil(Game.DOWN, "restart", () -> game.byteBuffer[0] == 1);
        Game.pressUntil(Game.FIRE, "loading", () -> game.nextState != 29);
        Game.waitFor("the race", 20, () -> game.nextState == 20 && game.gameState != 0);
    }

    static int segment() {
        return game.distance / 20;
    }

    @Test
    public void a_carAndTrackMenusLoadAnOpenTrack() {
        Game.pressUntil(Game.FIRE, "the car menu", () -> game.nextState == 9);
        // eventEnabled 0 marks free race.
        assertEquals("free race", 0, game.eventEnabled);
        Game.press(Game.LEFT);
        // LEFT from car 0 wraps to car 5, so there are six cars.
        assertEquals("six cars, left from the first is the last", 5, game.activeSide);
        Game.press(Game.RIGHT);
        assertEquals(0, game.activeSide);
        Game.pressUntil(Game.SOFT_RIGHT, "the main menu", () -> game.nextState == 7);

        // Main menu entry 0 with car index 4 in the car menu.
        Game.trackMenu(0, 4);
        assertEquals(1, game.trackIndex);
        assertEquals("car 5 is the second car type", 1, game.activeSide);
        // Going LEFT from track 1 passes track 0 and wraps to the top, so track 15 is four presses
        // away.
        Game.pressUntil(Game.LEFT, "track 15", () -> game.trackIndex == 15);
        Game.pressUntil(Game.FIRE, "the message", () -> game.countdown > 0);
        // The extra frames show that the message does not move the game out of the track menu.
        Game.frames(3);
        assertEquals("a locked track stays in the menu", 11, game.nextState);

        Game.race(1);
        assertEquals(1, game.autoMode);
        // indices[0] holds the tuning level used by car 5.
        assertEquals("tuning of car 5: level 2 of its type", 5, game.indices[0]);
    }

    @Test
    public void b_upAcceleratesAndDownBrakesToAStop() {
        // gameState is 1 when standing, 2 while accelerating and 9 while coasting.
        assertEquals(1, game.gameState);
        game.keyPressed(Game.UP);
        Game.waitFor("speed", 5, () -> game.speed > 150);
        assertEquals(2, game.gameState);
        game.keyReleased(Game.UP);
        // Releasing UP makes the car coast.
        Game.waitFor("coasting", 2, () -> game.gameState == 9);
        int coasting = game.speed;
        game.keyPressed(Game.DOWN);
        Game.waitFor("a stop", 5, () -> game.speed == 0);
        game.keyReleased(Game.DOWN);
        // Speed was still above 100 while coasting, so the stop comes from the brake.
        assertTrue(coasting > 100);
        assertEquals("stopped", 1, game.gameState);
    }

    @Test
    public void c_leftAndRightDriftAndAHeldKeyDriftsHard() {
        // UP stays held until the end of the method.
        game.keyPressed(Game.UP);
        Game.waitFor("speed", 5, () -> game.speed > 200);
        int x = game.carX;
        game.keyPressed(Game.LEFT);
        // frameIndex is 1 for a drift, 2 once the key is held, 3 for a short right drift, and 0
        // with no drift.
        Game.waitFor("a drift", 2, () -> game.frameIndex == 1);
        Game.waitFor("a hard drift", 2, () -> game.frameIndex == 2);
        game.keyReleased(Game.LEFT);
        assertTrue("the car went left", game.carX < x);
        Game.waitFor("the drift's end", 3, () -> game.frameIndex == 0);

        x = game.carX;
        Game.press(Game.RIGHT);
        assertEquals(3, game.frameIndex);
        Game.waitFor("the drift's end", 3, () -> game.frameIndex == 0);
        assertTrue("the car went right", game.carX > x);
        game.keyReleased(Game.UP);
    }

    @Test
    public void d_keyOneSwitchesToTheCockpitAndBack() {
        // gameMode is 1 in the cockpit view and 0 in the view from behind.
        Game.press('1');
        assertEquals(1, game.gameMode);
        Game.press('1');
        assertEquals(0, game.gameMode);
    }

    @Test
    public void e_pickupsAct() {
        restart();
        // lapEvents[0] is the first pickup: [3] is its type, and [2] drops to 0 once it is taken.
        assertEquals("the first pickup: type 0 on the right", 0, game.lapEvents[0][3]);
        // Driving past segment 18 ends the wait if the pickup is missed.
        Game.drive(10, 40, () -> game.lapEvents[0][2] == 0 || segment() > 18);
        assertEquals("taken", 0, game.lapEvents[0][2]);
        // effectPhase 1 lets the speed go above limits[0], the normal top speed.
        assertEquals("a higher top speed for a while", 1, game.effectPhase);
        Game.drive(5, 40, () -> game.speed > game.limits[0]);
        assertTrue(game.speed > game.limits[0]);
    }

    @Test
    public void f_trafficAppearsAndCanBeHit() {
        restart();
        Game.drive(10, 0, () -> game.traffic.size() > 0);
        assertTrue("traffic", game.traffic.size() > 0);
        // The three bonusValues together count the traffic cars that were knocked off.
        Game.drive(20, 40, () -> game.bonusValues[0] + game.bonusValues[1] + game.bonusValues[2] > 0);
        assertTrue("a traffic car knocked off", game.bonusValues[0] + game.bonusValues[1] + game.bonusValues[2] > 0);
    }

    @Test
    public void g_leavingTheRoadSlowsTheCarAndPutsItBack() {
        restart();
        Game.drive(5, 0, () -> game.speed > 250);
        int[] onTheRoad = {0};
        // Steers to -150, well off the road. onTheRoad keeps the last speed seen while crashTimer
        // was 0, so the check compares against the speed just before the crash.
        Game.drive(5, -150, () -> {
            onTheRoad[0] = game.crashTimer == 0 ? game.speed : onTheRoad[0];
            return game.crashTimer > 0;
        });
        assertTrue("off the road", game.crashTimer > 0);
        // The crash must cost more than 40 of speed.
        assertTrue("slowed", game.speed < onTheRoad[0] - 40);
        Game.waitFor("the car back on the road", 3, () -> game.crashTimer == 0);
        // After crashTimer runs out, the car is placed within 20 of the middle.
        assertTrue("back near the middle: " + game.carX, Math.abs(game.carX) <= 20);
    }

    @Test
    public void h_theFinishShowsTheTimeAndFireReturnsToTheTrackMenu() {
        restart();
        // finished2 is set once the car crosses the finish line.
        Game.drive(40, 0, () -> game.finished2);
        assertTrue("past the finish line", game.finished2);
        Game.waitFor("the time screen", 10, () -> game.nextState == 24);
        assertNotEquals(0, game.counterA);
        // The message shows counterA / 1000 as seconds, and the time must be a whole multiple of
        // 100.
        assertEquals("a race of " + game.counterA / 1000 + "s", 0, game.counterA % 100);
        Game.pressUntil(Game.FIRE, "the track menu", () -> game.nextState == 11);
        assertEquals(1, game.trackIndex);
    }
}
