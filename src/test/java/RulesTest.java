/*
 * Tests the game's rules and loaders on a second RaceCanvas that runs beside the played one. phone
 * starts the emulated game, then builds this canvas with null arguments and loads its tables with
 * loadLevelData2. Each test then sets fields directly and calls the method under check. The checks
 * cover span lookups over segment tables, packed image numbers, the data of every track, car
 * physics at every tuning level, collision slices and rectangles, and buying and refunding tuning.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules and loaders the game rests on, on a canvas of its own beside the running game. */
public class RulesTest {
    /**
     * This canvas is separate from Game.canvas, so setting its fields does not touch the game
     * being played.
     */
    static RaceCanvas canvas;

    @BeforeClass
    public static void phone() {
        Game.start();
        canvas = new RaceCanvas(null, null);
        canvas.loadLevelData2();
    }

    @Test
    public void spansAreFoundByTheirStartSegment() {
        // Rows are {start segment, value}. lookupSpan gives the value of the last row starting at
        // or before the segment, or the default when it lies before the first row: 15 falls in the
        // row starting at 10, which gives 1.
        short[][] spans = {{5, 0}, {10, 1}, {20, -1}, {30, 2}};
        assertEquals("before the first span", 7, canvas.lookupSpan(2, spans, 7));
        assertEquals(1, canvas.lookupSpan(15, spans, 0));
        assertEquals(-1, canvas.lookupSpan(20, spans, 0));
        assertEquals("past the last start", 2, canvas.lookupSpan(99, spans, 0));
        assertEquals("no table", 3, canvas.lookupSpan(15, null, 3));
        // sumSpanBefore adds the values of the rows started so far: at 15 that is 0+1=1, at 25 it
        // is 0+1-1=0, at 99 it is 0+1-1+2=2, and before the first row it gives the default.
        assertEquals("values add up to the span", 1, canvas.sumSpanBefore(15, spans, 0));
        assertEquals(0, canvas.sumSpanBefore(25, spans, 0));
        assertEquals(2, canvas.sumSpanBefore(99, spans, 0));
        assertEquals(4, canvas.sumSpanBefore(4, spans, 4));
    }

    @Test
    public void everyPackedImageLoadsButTheEmptySkyLayer() {
        // baseIndices marks where each image pack starts: 216 falls in pack 0, 217 in pack 1 and
        // 332 in pack 7.
        assertEquals(0, canvas.findIndexInRange(canvas.baseIndices, 216));
        assertEquals(1, canvas.findIndexInRange(canvas.baseIndices, 217));
        assertEquals(7, canvas.findIndexInRange(canvas.baseIndices, 332));
        for (int number = 0; number < 333; number++) {
            // Of the 333 image numbers, only slot baseIndices[4] + 3 loads as null.
            if (number == canvas.baseIndices[4] + 3) {
                assertNull("the empty slot", canvas.loadPackedImage(number));
            } else {
                assertNotNull("image " + number, canvas.loadPackedImage(number));
            }
        }
    }

    @Test
    public void everyTrackLoadsWithAGoalTextForEachStage() {
        // For every one of the 18 tracks: three obstacleData rows per label, and the last
        // checkpoint times 20 stays below Short.MAX_VALUE.
        for (byte track = 0; track < 18; track++) {
            canvas.trackIndex = track;
            canvas.loadLevelData();
            assertEquals("track " + track, canvas.labels.length * 3, canvas.obstacleData.length);
            assertTrue(canvas.checkpoints[canvas.checkpoints.length - 1][0] * 20 < Short.MAX_VALUE);
            assertTrue("traffic spacing", canvas.carSlots[1][0] > 0);
            // Each of these tables has its first entry at 0.
            assertTrue(canvas.boundsB[0][0] == 0 && canvas.colorMap[0][0] == 0 && canvas.barriers[0][0] == 0);
        }
    }

    @Test
    public void everyCarAndTuningLevelAcceleratesBrakesToAStopAndHasARival() {
        // Covers both car types and levels 0 to 9 on track 13; fillTableValues refills limits for
        // the current side, levels and track.
        canvas.indices = new byte[4];
        for (byte side = 0; side < 2; side++) {
            for (byte level = 0; level < 10; level++) {
                canvas.activeSide = side;
                canvas.trackIndex = 13;
                java.util.Arrays.fill(canvas.indices, level);
                canvas.fillTableValues(canvas.limits);
                // The speed value must be positive from standstill and at top speed, and a
                // negative skid offset at top speed means braking.
                assertTrue(canvas.computeSpeedValue(0) > 0 && canvas.computeSpeedValue(canvas.limits[0]) > 0);
                assertTrue("brakes", canvas.computeSkidOffset(canvas.limits[0]) < 0);
                assertTrue("the rival moves", canvas.limits[11] > 0);
            }
        }
        assertEquals("the segment length", 20, canvas.segmentSize[0][0]);
    }

    @Test
    public void collisionShapesSliceCarBoxesAndRectanglesMeetWhenTheyTouch() {
        // buildSpanTable makes four shorts per slice and box[8] slices per box; the first slice's
        // [2] and [3] must both be above zero.
        for (byte[][] car : canvas.carSprites) {
            for (byte[] box : car) {
                short[] slices = canvas.buildSpanTable(box);
                assertEquals(4 * box[8], slices.length);
                assertTrue("a slice of some width", slices[2] > 0 && slices[3] > 0);
            }
        }
        // The two boxes span 0 to 10 and 10 to 20, so they share an edge, which counts as meeting;
        // starting the second at 11 leaves a gap.
        assertTrue(canvas.overlapsRect(0, 20, 10, 10, 10, 20, 10, 10));
        assertFalse(canvas.overlapsRect(0, 20, 10, 10, 11, 20, 10, 10));
        assertFalse("one above the other", canvas.overlapsRect(0, 20, 10, 10, 0, 40, 10, 10));
    }

    @Test
    public void tuningCostsThePriceShownNeedsTheCashAndUndoesOnlyNewLevels() {
        // indices are the current levels and rawBytes the levels already bought; frameCount 1
        // selects the handling row.
        canvas.indices = new byte[] {0, 8, 0, 0};
        canvas.rawBytes = new byte[] {0, 8, 0, 0};
        canvas.countdown = 0;
        canvas.frameCount = 1;
        // Cash is the level-8 price plus 10, so buying that level leaves exactly 10.
        canvas.cash = canvas.tunePrices[1][8] + 10;
        // 0x80010 buys a level and 0x20008 gives one back, as the asserts after each call show.
        tune(0x80010);
        assertEquals(9, canvas.indices[1]);
        assertEquals(10, canvas.cash);
        canvas.cash = 100000;
        tune(0x80010);
        assertEquals("nine levels at most", 9, canvas.indices[1]);
        // The first refund takes level 9 back to 8 and returns tunePrices[1][8]. The second is
        // blocked, because rawBytes marks 8 as bought.
        tune(0x20008);
        tune(0x20008);
        assertEquals("not below the bought level", 8, canvas.indices[1]);
        assertEquals(100000 + canvas.tunePrices[1][8], canvas.cash);
        canvas.frameCount = 0;
        // One short of the price, so no level is bought.
        canvas.cash = canvas.tunePrices[0][0] - 1;
        tune(0x80010);
        assertEquals("too little cash", 0, canvas.indices[0]);
    }

    void tune(int keys) {
        canvas.pressedKeys = keys;
        canvas.handleTuneInput();
    }
}
