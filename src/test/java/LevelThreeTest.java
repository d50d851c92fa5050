/*
 * Plays level 3 from a saved game. The lift at x 78 leads to floor 1, where an armed trap catches
 * the thief once he walks past about x 416. On floor 0, a switch at x 228 stops patrol 6, and one
 * at x 628 disarms the trap. The lock at x 600 opens only for the right three-digit code, and the
 * code entry screen (state 10) tells after each wrong code whether to guess higher or lower.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Level 3: the trap zone, its switch, a switch that turns a patrol off, and code entry (J15-J17). */
public class LevelThreeTest {

    /**
     * Indices of the lock and the patrol in Level's per-object arrays.
     */
    static final int LOCK = 4;
    static final int PATROL = 6;

    /** Rides from the start to floor 1 and walks into the armed trap. */
    static void intoTheTrap() throws Exception {
        SnatchCanvas canvas = Handset.continueAt(3);
        Handset.walkTo(78);
        Handset.ride(1);
        canvas.keyPressed(Handset.RIGHT);
        Handset.waitFor("the trap", () -> SnatchCanvas.state == 7);
        canvas.keyReleased(Handset.RIGHT);
    }

    @Test
    public void armedTrapCatchesTheThiefOnce() throws Exception {
        intoTheTrap();
        SnatchCanvas canvas = Handset.canvas;
        Level level = Handset.level();
        // The trap caught him past x 416 and cost 60 seconds. Once his invulnerability runs out,
        // walking through the zone again leaves the state at 1, so the trap catches only once.
        assertTrue(level.xPos[0] > 416);
        int before = LevelOneTest.clock(canvas);
        Handset.waitFor("play", () -> SnatchCanvas.state == 1);
        assertEquals(before - 60, LevelOneTest.clock(canvas));
        assertFalse(level.showingStartHint);
        Handset.waitFor("the blinking to end", () -> level.invulnTimer == 0);
        Handset.walkTo(410);
        Handset.walkTo(500);
        assertEquals(1, SnatchCanvas.state);
    }

    @Test
    public void switchesTurnThePatrolOffAndDisarmTheTrap() throws Exception {
        Handset.continueAt(3);
        Level level = Handset.level();
        Handset.walkTo(78);
        Handset.ride(0);
        Handset.actAt(228);
        // The switch at x 228 stops the patrol, and its direction is set to 0.
        assertFalse(level.active[PATROL]);
        assertEquals(0, level.directions[PATROL]);
        LevelOneTest.waitForPlay();
        Handset.actAt(628);
        assertEquals("Trap disarmed", level.message);
        assertFalse(level.showingStartHint);
        // The trap switch pans the view to the trap at (464, 144).
        Handset.waitFor("the pan to the trap", () -> SnatchCanvas.transitioning
                && SnatchCanvas.targetX == 464 && SnatchCanvas.targetY == 144);
        LevelOneTest.waitForPlay();
        Handset.walkTo(78);
        Handset.ride(1);
        Handset.walkTo(500);
        assertEquals(1, SnatchCanvas.state);
    }

    @Test
    public void codeEntryHintsHigherOrLowerAndTheRightCodeOpensTheLock() throws Exception {
        intoTheTrap();
        SnatchCanvas canvas = Handset.canvas;
        Level level = Handset.level();
        LevelOneTest.waitForPlay();
        Handset.walkTo(600);
        // Action at x 600 opens code entry, '*' backs out to play, and a second action opens it
        // again.
        Handset.press(Handset.ACTION);
        assertEquals(10, SnatchCanvas.state);
        Handset.press('*');
        assertEquals(1, SnatchCanvas.state);
        Handset.press(Handset.ACTION);
        assertEquals(10, SnatchCanvas.state);
        Handset.press(Handset.RIGHT);
        Handset.press(Handset.LEFT);
        Handset.press(Handset.LEFT);
        assertEquals(2, SnatchCanvas.digitCursor);
        Handset.press(Handset.RIGHT);

        // Binary search over 0 to 999: guessLower is true when the guess is below randomRoll. For
        // a code of 700, 499 is too low, so low becomes 500, and the next guess is 749. Ten
        // guesses always suffice, as 2^10 = 1024 > 1000. Each guess is typed as three digits, so
        // 49 goes in as 0, 4, 9.
        int low = 0;
        int high = 999;
        for (int guesses = 0; SnatchCanvas.state == 10; guesses++) {
            assertTrue(guesses < 10);
            int guess = (low + high) / 2;
            Handset.press('0' + guess / 100);
            Handset.press('0' + guess / 10 % 10);
            Handset.press('0' + guess % 10);
            if (SnatchCanvas.state == 10) {
                assertTrue(SnatchCanvas.codeWrong);
                assertEquals(guess < level.randomRoll, canvas.guessLower);
                if (canvas.guessLower) {
                    low = guess + 1;
                } else {
                    high = guess - 1;
                }
            }
        }
        // The right code opens the lock, and the loot at x 676 adds 15000.
        assertEquals(1, level.frames[LOCK]);
        Handset.actAt(676);
        assertEquals(15000, SnatchCanvas.timeBonus);
    }
}
