/*
 * Plays career mode from start to finish on one game canvas that is reached once from the main
 * menu. The test methods run in name order, and each one starts on the screen and with the saved
 * progress that the previous one left. The tests check unlock bits, cash, tuning and best times in
 * the canvas fields, and again in the record stores that record reads back. segment and nextGate
 * turn distance into a segment number and a steering target. mission walks the track menu to a
 * mission, picks mission or competition mode, and waits for the race to start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order matters here: a_ to h_ make up one playthrough. Reordering the methods breaks the
 * assumptions about the current screen, the unlock bits and the cash.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    /**
     * Set once by toTheMenu and shared by every test; the tests only drive it and read its fields.
     */
    static RaceCanvas game;

    @BeforeClass
    public static void toTheMenu() {
        game = Game.mainMenu();
    }

    /**
     * Opens the store without creating it, so a missing store throws RecordStoreException. It
     * copies record id and closes the store before building a stream over the copied bytes, so the
     * caller reads after the store is closed.
     */
    static DataInputStream record(String store, int id) throws RecordStoreException {
        RecordStore records = RecordStore.openRecordStore(store, false);
        byte[] data = records.getRecord(id);
        records.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Segments are 20 distance units long, so a distance of 390 gives segment 19.
     */
    static int segment() {
        return game.distance / 20;
    }

    /** Steers to the side of the next gate ahead, or to the middle when none is left. */
    static int nextGate() {
        // Rows are read as {segment, side}, and the first row at or past the current segment
        // counts as the next gate, so the rows must be in segment order. Side 1 gives a carX
        // target of 40, a quarter of the road to the side.
        for (short[] gate : game.bonusEvents) {
            if (gate[0] >= segment()) {
                return gate[1] * 40;
            }
        }
        return 0;
    }

    /** From the track menu: mission mode (0) or competition mode (1) of the chosen mission. */
    static void mission(int number, int mode) {
        // One press per loop moves the track index toward number. The bound of 18 stops the loop
        // even if the index never lands on number.
        for (int i = 0; i < 18 && game.trackIndex != number; i++) {
            Game.press(game.trackIndex > number ? Game.LEFT : Game.RIGHT);
        }
        // State 15 is the mode menu; its cursor starts on mission mode, so only competition needs
        // DOWN.
        Game.pressUntil(Game.FIRE, "the mode menu", () -> game.nextState == 15);
        if (mode == 1) {
            Game.pressUntil(Game.DOWN, "competition mode", () -> game.autoMode == 1);
        }
        // The game leaves state 15 once loading begins.
        Game.pressUntil(Game.FIRE, "loading", () -> game.nextState != 15);
        // The race counts as started in state 20 once gameState is no longer 0.
        Game.waitFor("the race", 20, () -> game.nextState == 20 && game.gameState != 0);
        // Checks that the mode picked in the menu is the one the race runs in.
        assertEquals(mode, game.autoMode);
    }

    @Test
    public void a_careerHasTwoCarsAndAtFirstOnlyTheTutorial() throws Exception {
        // byteBuffer[0] is the main-menu cursor, and entry 1 is career.
        Game.pressUntil(Game.DOWN, "career", () -> game.byteBuffer[0] == 1);
        Game.pressUntil(Game.FIRE, "the car menu", () -> game.nextState == 9);
        // eventEnabled is 1 in career, while free race shows 0.
        assertEquals(1, game.eventEnabled);
        // Two presses of RIGHT go 0, then 1, then back to 0, which proves career has exactly two
        // cars.
        Game.press(Game.RIGHT);
        assertEquals(1, game.activeSide);
        Game.press(Game.RIGHT);
        assertEquals("two cars", 0, game.activeSide);
        Game.pressUntil(Game.FIRE, "the track menu", () -> game.nextState == 11);

        // Only bit 0, the tutorial, is open, and RaceInf record 1 holds the same long.
        assertEquals("only the tutorial", 1L, game.unlockBits);
        assertEquals(0, game.trackIndex);
        assertEquals(1L, record("RaceInf", 1).readLong());
        // The first int of myInf record 1 is the cash.
        assertEquals("no cash yet", 0, record("myInf", 1).readInt());
        Game.press(Game.RIGHT);
        // Firing on a locked track raises countdown to show a message, and nextState stays 11
        // instead of loading.
        Game.pressUntil(Game.FIRE, "the message", () -> game.countdown > 0);
        assertEquals("mission 01 is locked", 11, game.nextState);
        // Goes back to track 0 so that b_ starts on the tutorial.
        Game.pressUntil(Game.LEFT, "the tutorial", () -> game.trackIndex == 0);
    }

    @Test
    public void b_theTutorialStepsOnWithThePlayerAndOpensMissionOne() throws Exception {
        // Starts from the tutorial, which a_ left selected in the track menu.
        Game.pressUntil(Game.FIRE, "loading", () -> game.nextState != 11);
        Game.waitFor("the race", 20, () -> game.nextState == 20 && game.gameState != 0);
        // The tutorial loads 21 labels.
        assertEquals(21, game.labels.length);
        // hudState counts tutorial steps, and each step waits for the action it asks for:
        // accelerate, drift left, drift right, coast, brake, cockpit view, then the view from
        // behind.
        game.keyPressed(Game.UP);
        Game.waitFor("accelerating", 5, () -> game.hudState == 1);
        Game.frames(3);
        Game.pressUntil(Game.LEFT, "drifting left", () -> game.hudState == 2);
        // frameIndex 0 means no drift is running, and the right drift waits for that.
        Game.waitFor("the drift's end", 5, () -> game.frameIndex == 0);
        Game.pressUntil(Game.RIGHT, "drifting right", () -> game.hudState == 3);
        game.keyReleased(Game.UP);
        Game.waitFor("coasting", 5, () -> game.gameState == 9);
        Game.pressUntil(Game.DOWN, "braking", () -> game.hudState == 4);
        Game.pressUntil('1', "the cockpit", () -> game.hudState == 5);
        Game.pressUntil('1', "the view from behind", () -> game.hudState == 6);
        // Six rounds for steps 6, 8, up to 16. Driving through the pickup or gate at the car's
        // current x moves hudState to the odd step (7 to 17), then key '5' moves it to the next
        // even step.
        for (int step = 6; step <= 16; step += 2) {
            int taken = step + 1;
            // carX is read once when drive is called, so the car holds the line it is already on.
            Game.drive(20, game.carX, () -> game.hudState == taken);
            assertEquals("through pickup or gate of step " + step, taken, game.hudState);
            Game.pressUntil('5', "the next step", () -> game.hudState == taken + 1);
        }
        // Steps 18 to 20 need only '5' to move on, ending at hudState 21.
        for (int step = 18; step <= 20; step++) {
            int next = step + 1;
            Game.pressUntil('5', "the next step", () -> game.hudState == next);
        }
        Game.waitFor("the track menu", 10, () -> game.nextState == 11);
        // Finishing the tutorial adds bits 1 and 2 to bit 0, which gives 7. The menu then moves to
        // track 1.
        assertEquals("mission 01 open", 7L, game.unlockBits);
        assertEquals(1, game.trackIndex);
        assertEquals("saved", 7L, record("RaceInf", 1).readLong());
    }

    @Test
    public void c_meetingTheGoalsAwardsCashAndOpensTheNextMissionAndCompetition() throws Exception {
        // Mission mode of mission 1 is a race against a rival to 64.
        mission(1, 0);
        assertEquals("reach 64 before the rival!", game.labels[0][0]);
        assertNotNull("the rival", game.rival);
        // Holds the middle of the road until the race ends.
        Game.drive(40, 0, () -> game.nextState != 20);
        Game.waitFor("the award screen", 10, () -> game.nextState == 26 && game.countdown == 0);
        // On top of the award, cash only grows by 50 per traffic bonus. Cash was 0 after a_, so an
        // award plus three bonuses leaves a remainder of 0.
        assertEquals("the award and 50 for each traffic bonus", 0, (game.cash - game.awardTable[0][0]) % 50);
        assertTrue(game.cash >= game.awardTable[0][0]);
        // The win adds bits 3 and 4 to the earlier 7, which gives 0x1f.
        assertEquals("competition 01 and mission 02 open", 0x1fL, game.unlockBits);
        assertEquals(0x1fL, record("RaceInf", 1).readLong());
        assertEquals(game.cash, record("myInf", 1).readInt());
        Game.pressUntil(Game.FIRE, "the track menu", () -> game.nextState == 11);
        // The menu moves on to the newly opened mission 2.
        assertEquals(2, game.trackIndex);
    }

    @Test
    public void d_theRivalArrivingFirstOpensTheRetryMenu() {
        mission(1, 0);
        // Steers to the right quarter of the road and then brakes, so the rival reaches 64 first
        // and state 22, the retry menu, appears.
        Game.drive(5, 40, () -> game.carX > 30);
        game.keyPressed(Game.DOWN);
        Game.waitFor("the rival at 64", 30, () -> game.nextState == 22);
        game.keyReleased(Game.DOWN);
        // frameCount is the retry cursor, and it starts on try again (0).
        assertEquals("try again", 0, game.frameCount);
        Game.pressUntil(Game.FIRE, "loading", () -> game.nextState != 22);
        Game.waitFor("the race again", 20, () -> game.nextState == 20 && game.gameState != 0);
        // The retried race starts from distance 0, still in mission mode.
        assertEquals(0, game.distance);
        assertEquals(0, game.autoMode);
        // State 29 is the pause menu, and pressing UP until the cursor reads 5 selects the return
        // to the main menu.
        Game.pressUntil(Game.SOFT_LEFT, "the pause menu", () -> game.nextState == 29);
        Game.pressUntil(Game.UP, "back to the main menu", () -> game.byteBuffer[0] == 5);
        Game.pressUntil(Game.FIRE, "the main menu", () -> game.nextState == 7);
        // Goes back through career with car 0 so that e_ starts in the track menu.
        Game.trackMenu(1, 0);
    }

    @Test
    public void e_competitionRacesTheRivalAndSavesTheBestTime() throws Exception {
        mission(1, 1);
        // 300000 is the best time shown while none has been stored yet.
        assertEquals("no time yet", 300000, game.bestTime);
        // In competition the rival waits before it starts, so driving only begins after it moves.
        Game.waitFor("the rival to start", 2, () -> game.rival != null && !game.rival.isWaiting());
        // State 24 is the time screen.
        Game.drive(40, 0, () -> game.nextState == 24);
        Game.waitFor("the time screen", 10, () -> game.nextState == 24 && game.frameCount > 0);
        // counterA holds the race time. It must beat the 300000 placeholder, and TimeInf record 1
        // stores it.
        assertTrue(game.counterA < game.bestTime);
        assertEquals(game.counterA, record("TimeInf", 1).readInt());
        Game.pressUntil(Game.FIRE, "the track menu", () -> game.nextState == 11);
    }

    @Test
    public void f_tuningBuysLevelsWithCashAndTheNextRaceUsesThem() throws Exception {
        // The cash won in c_ pays for the tuning below.
        int cash = game.cash;
        // Key '3' opens the tune menu (state 13) from the track menu, and frameCount is its row
        // cursor.
        Game.pressUntil('3', "the tune menu", () -> game.nextState == 13);
        Game.press(Game.DOWN);
        assertEquals("handling", 1, game.frameCount);
        // The price of the first level on the handling row is tunePrices[row][level].
        int price = game.tunePrices[1][0];
        Game.press(Game.RIGHT);
        assertEquals(1, game.indices[1]);
        assertEquals(cash - price, game.cash);
        // LEFT gives back a level bought during this visit, and the price is refunded.
        Game.press(Game.LEFT);
        assertEquals("undone", cash, game.cash);
        Game.press(Game.UP);
        Game.press(Game.RIGHT);
        assertEquals(1, game.indices[0]);
        // The first FIRE asks for confirmation (countdown 1), and the second saves and goes back
        // to the track menu.
        Game.pressUntil(Game.FIRE, "are you sure?", () -> game.countdown == 1);
        Game.pressUntil(Game.FIRE, "the track menu", () -> game.nextState == 11);
        // After the cash int, myInf stores the tuning levels as bytes, top speed first.
        DataInputStream saved = record("myInf", 1);
        assertEquals(cash - game.tunePrices[0][0], saved.readInt());
        assertEquals("top speed level", 1, saved.readByte());

        mission(1, 1);
        // With top speed at level 1, limits[0] is 270.
        assertEquals("top speed of level 1", 270, game.limits[0]);
        // Leaves to the main menu so that g_ starts there.
        Game.pressUntil(Game.SOFT_LEFT, "the pause menu", () -> game.nextState == 29);
        Game.pressUntil(Game.UP, "back to the main menu", () -> game.byteBuffer[0] == 5);
        Game.pressUntil(Game.FIRE, "the main menu", () -> game.nextState == 7);
    }

    @Test
    public void g_tooManyMissedGatesOrTheClockEndTheMission() {
        Game.trackMenu(1, 0);
        // Mission 2 asks for 3 of its 4 gates.
        mission(2, 0);
        assertEquals("hit 3 of 4 gates!", game.labels[0][0]);
        // Driving down the middle misses gates, and obstacleData[2][0] counts the misses. Two
        // misses out of 4 means 3 can no longer be hit, so the game moves to the retry menu.
        Game.drive(30, 0, () -> game.nextState != 20);
        assertEquals("two gates missed", 2, game.obstacleData[2][0]);
        Game.waitFor("the retry menu", 10, () -> game.nextState == 22);

        Game.pressUntil(Game.FIRE, "loading", () -> game.nextState != 22);
        Game.waitFor("the race again", 20, () -> game.nextState == 20 && game.gameState != 0);
        // Following nextGate hits the gates, and then hudState 1 starts the clock phase.
        Game.drive(30, CareerTest::nextGate, () -> game.hudState == 1);
        assertEquals("the gates done, the clock runs", 1, game.hudState);
        // obstacleData[3][2] is the time left, and it must drop over five frames.
        int left = game.obstacleData[3][2];
        Game.frames(5);
        assertTrue(game.obstacleData[3][2] < left);
        // This is a one-element array so the lambda can update it. While obstacleData is null
        // during teardown, the last value read is kept.
        int[] clock = {left};
        // Braking stops progress, so the clock runs out.
        game.keyPressed(Game.DOWN);
        Game.waitFor("the retry menu", 40, () -> {
            clock[0] = game.obstacleData == null ? clock[0] : game.obstacleData[3][2];
            return game.nextState == 22;
        });
        game.keyReleased(Game.DOWN);
        assertTrue("out of time", clock[0] <= 0);
        // On the retry menu, cursor 1 goes back to the tracks.
        Game.pressUntil(Game.DOWN, "back to the tracks", () -> game.frameCount == 1);
        Game.pressUntil(Game.FIRE, "the track menu", () -> game.nextState == 11);
    }

    @Test
    public void h_theLastMissionDoneFirstTimeShowsTheEnd() throws Exception {
        // Writes the unlock long straight into RaceInf record 1: 8 bytes with bits 0 to 34 set, so
        // the career skips to the last mission.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeLong((1L << 35) - 1);    // everything up to mission 17 done
        RecordStore records = RecordStore.openRecordStore("RaceInf", false);
        records.setRecord(1, bytes.toByteArray(), 0, 8);
        records.closeRecordStore();
        // SOFT_RIGHT goes back to the car menu, and FIRE then reopens the track menu, which reads
        // the edited record.
        Game.pressUntil(Game.SOFT_RIGHT, "the car menu", () -> game.nextState == 9);
        Game.pressUntil(Game.FIRE, "the track menu", () -> game.nextState == 11);
        // The menu opens on the highest open track, 17.
        assertEquals(17, game.trackIndex);

        mission(17, 0);
        // Follows the gates for up to 60 seconds until the race ends.
        Game.drive(60, CareerTest::nextGate, () -> game.nextState != 20);
        Game.waitFor("the award screen", 30, () -> game.nextState == 26 && game.countdown == 0);
        // 0x1fffffffff has bits 0 to 36 set, two more than were written.
        assertEquals("all done", 0x1fffffffffL, record("RaceInf", 1).readLong());
        // Finishing the last mission for the first time leads to state 31, the end screen, before
        // the main menu.
        Game.pressUntil(Game.FIRE, "the end", () -> game.nextState == 31);
        Game.pressUntil(Game.FIRE, "the main menu", () -> game.nextState == 7);
    }
}
