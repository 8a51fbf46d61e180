/*
 * Steps RacerState (the rival) and RacerDriver (traffic) by hand, without a canvas. It checks
 * their positions, speeds and states against worked numbers: a waiting start, acceleration in
 * steps of 10, cruising at pace, recovering, the end state, and lane movement in either direction.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RacersTest {

    @Test
    public void theRivalWaitsThenAcceleratesOrCruisesAndSlowsToAStopWhenDone() {
        // Segment 0 with a pace of 105. Before startRace, neither updateState nor advance moves
        // it.
        RacerState standing = new RacerState((short) 0, 105);
        assertTrue(standing.isWaiting());
        standing.updateState();
        standing.advance();
        assertEquals("waiting, it stays", 0, standing.getPosition());
        standing.startRace();
        // Each update adds 10. After ten updates it is at 100, still below 105, so it is still
        // accelerating; the eleventh passes the pace and it cruises.
        for (int i = 0; i < 10; i++) {
            standing.updateState();
        }
        assertEquals("ten steps of 10", RacerState.STATE_ACCEL, standing.state);
        standing.updateState();
        assertEquals("past its pace", RacerState.STATE_CRUISE, standing.state);
        standing.updateState();
        assertEquals("then held at it", 105, standing.accel);

        // Placed at segment 30 with a pace of 160, it cruises from the first update.
        RacerState ahead = new RacerState((short) 30, 160);
        ahead.startRace();
        ahead.updateState();
        assertEquals("a rival placed ahead cruises at once", 160, ahead.accel);
        // Each advance moves 160 / 16 = 10 units, so two advances make 20, one segment: 30 becomes
        // 31.
        ahead.advance();
        ahead.advance();
        assertEquals("160 / 16 a frame on its 10: one segment of 20", 31, ahead.getPosition());

        // After the knock to -60 and three updates it is below its pace again, and the next update
        // lands on 50 in steps of 10.
        ahead.startRecovering(-60);
        for (int i = 0; i < 3; i++) {
            ahead.updateState();
        }
        assertEquals("recovered below its pace: it speeds up again", RacerState.STATE_ACCEL, ahead.state);
        ahead.updateState();
        assertEquals("step by step", 50, ahead.accel);

        // Once activated, five updates bring it to STATE_END with accel 0, and it is no longer
        // active.
        ahead.activate();
        assertTrue(ahead.isActive());
        for (int i = 0; i < 5; i++) {
            ahead.updateState();
        }
        assertEquals(RacerState.STATE_END, ahead.state);
        assertEquals(0, ahead.accel);
        assertFalse(ahead.isActive());
    }

    @Test
    public void trafficMovesByItsLaneSpeedEitherWay() {
        // Four updates at 6 a frame make 24 units, which crosses one 20-unit segment: 10 becomes
        // 11.
        RacerDriver forward = new RacerDriver((short) 10, (byte) 0, (byte) 0);
        for (int i = 0; i < 4; i++) {
            forward.updateSpeed();
        }
        assertEquals("6 a frame, 20 a segment", 11, forward.getPosition());
        assertEquals(4, forward.getSpeed());
        // The queued shift of 20 plus that frame's move carries it one more segment.
        forward.queueShift(0, 20);
        forward.updateSpeed();
        assertEquals("pushed on", 12, forward.getPosition());

        // Traffic built with the other bytes moves back a segment on its first update.
        RacerDriver back = new RacerDriver((short) 10, (byte) 1, (byte) 1);
        back.updateSpeed();
        assertEquals(9, back.getPosition());
        assertEquals(17, back.getSpeed());

        // With the first set of arguments it leaves its lane. With the player's value at 4 it
        // clears offTrack and starts recovering.
        forward.updateOffTrack(13, 30, 100);
        assertTrue("a slow player on its side behind it: it pulls out", forward.offTrack);
        forward.updateOffTrack(4, 30, 100);
        assertFalse(forward.offTrack);
        assertTrue("passed: it comes back", forward.recovering);
    }
}
