import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;

/** Runs Race18 in a headless MicroEmulator inside the test JVM and plays its canvas with key codes. */
class Game {
    /**
     * Digit keys are passed as chars, so '1' is key code 49, the MIDP code for key 1.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * One emulated phone and canvas serve every test class in the JVM.
     */
    static RaceCanvas canvas;

    static RaceCanvas start() {
        if (canvas == null) {
            // The daemon thread does not keep the JVM alive. Record stores are kept in memory, so
            // every run starts with no saved progress. Using the system class loader makes the
            // canvas an instance of the same RaceCanvas class the tests cast to.
            Thread phone = new Thread(() -> org.microemu.app.Headless.main(
                    new String[] {"--usesystemclassloader", "--rms", "memory", "Race18"}));
            phone.setDaemon(true);
            phone.start();
            waitFor("the canvas", 30, () -> shown() != null);
            canvas = shown();
        }
        return canvas;
    }

    static RaceCanvas shown() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // a MIDlet that is being destroyed has lost its context and has no display
        if (midlet == null || MIDletBridge.getMIDletContext(midlet) == null) {
            return null;
        }
        Object current = Display.getDisplay(midlet).getCurrent();
        return current instanceof RaceCanvas ? (RaceCanvas) current : null;
    }

    /** From the start, through logo and intro, to the main menu. */
    static RaceCanvas mainMenu() {
        start();
        waitFor("the intro", 30, () -> canvas.nextState == 5 && canvas.introReady == 1);
        pressUntil(FIRE, "the main menu", () -> canvas.nextState == 7);
        return canvas;
    }

    static void waitFor(String what, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited " + seconds + "s for " + what + " (state " + canvas.nextState + ")");
            }
            sleep(20);
        }
    }

    static void waitState(int state) {
        waitFor("state " + state, 20, () -> canvas.nextState == state);
    }

    /**
     * One frame counts as 100 ms, so each press waits about 200 ms.
     */
    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        frames(2);
    }

    /** Presses again while a frame may have swallowed the key, until the condition holds. */
    static void pressUntil(int key, String what, BooleanSupplier condition) {
        // If the condition already holds, nothing is pressed. Otherwise there are up to 5 presses
        // of 600 ms each, then one more second before failing.
        for (int i = 0; i < 5 && !condition.getAsBoolean(); i++) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            long end = System.currentTimeMillis() + 600;
            while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
                sleep(20);
            }
        }
        waitFor(what, 1, condition);
    }

    static void frames(int count) {
        sleep(count * 100L);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Main menu entry 0 (free race) or 1 (career), then the car, then the track menu. */
    static void trackMenu(int entry, int car) {
        pressUntil(DOWN, "entry " + entry, () -> canvas.byteBuffer[0] == entry);
        pressUntil(FIRE, "the car menu", () -> canvas.nextState == 9);
        pressUntil(RIGHT, "car " + car, () -> canvas.activeSide == car);
        pressUntil(FIRE, "the track menu", () -> canvas.nextState == 11);
    }

    /** From the track menu: picks the track and waits for the race's countdown to end. */
    static void race(int track) {
        pressUntil(RIGHT, "track " + track, () -> canvas.trackIndex == track);
        pressUntil(FIRE, "loading", () -> canvas.nextState != 11);
        // Career tracks stop at mode menu 15 first, while free race may load straight away.
        if (canvas.nextState == 15) {
            pressUntil(FIRE, "loading", () -> canvas.nextState != 15);
        }
        waitFor("the race", 20, () -> canvas.nextState == 20 && canvas.gameState != 0);
    }

    /**
     * Drives for up to the given seconds or until done: holds up, keeps the car at carX target
     * (0 the middle of the road, about 40 a quarter of the road to the side), brakes out of reversing.
     */
    static void drive(int seconds, int target, BooleanSupplier done) {
        drive(seconds, () -> target, done);
    }

    static void drive(int seconds, IntSupplier target, BooleanSupplier done) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Outside state 20, such as during a countdown or on a menu, the loop only waits.
            if (canvas.nextState != 20) {
                sleep(20);
                continue;
            }
            if (canvas.speed < 0) {
                canvas.keyReleased(UP);
                press(DOWN);
            }
            // UP is pressed again when the car stands or bit 2 of heldKeys is clear.
            if (canvas.gameState == 1 || (canvas.heldKeys & 2) == 0) {
                canvas.keyReleased(UP);
                canvas.keyPressed(UP);
            }
            // Steering happens only between drifts and outside a band of 12. For a target of 40,
            // the car steers right below 28 and left above 52.
            if (canvas.frameIndex == 0 && canvas.carX > target.getAsInt() + 12) {
                press(LEFT);
            } else if (canvas.frameIndex == 0 && canvas.carX < target.getAsInt() - 12) {
                press(RIGHT);
            }
            sleep(50);
        }
        // UP is released so the next step does not start on the throttle.
        canvas.keyReleased(UP);
    }
}
