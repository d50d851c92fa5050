/*
 * Plays level 4 from a game saved with Handset.continueAt: the lift, the camera on floor 2,
 * hatches, the crown goal, and the end of the whole game. A hatch opens only while the action key
 * is held long enough, and then it drops the thief one floor. The crown sets reachedGoal, and only
 * with it does the exit lead to the results and victory. Without it the exit leads to the retry
 * screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Level 4: hatches, the crown that stage 4's exit needs, and victory (J18, J21, J23). */
public class LevelFourTest {

    /**
     * Indices of this level's objects in Level's per-object arrays, such as flags, kinds and
     * frames.
     */
    static final int CAMERA = 4;
    static final int HATCH = 6;
    static final int BLOCK = 11;

    /** Rides from the start to floor 2 and walks past the camera onto the hatch. */
    static void ontoTheHatch() throws Exception {
        Handset.continueAt(4);
        Handset.walkTo(414);
        Handset.ride(2);
        // Ends at x 660 to the right of the start, so passCamera expects the camera's flag to be
        // 8192 while he crosses its first zone.
        Handset.passCamera(CAMERA, 470, 513, 660);
    }

    /** Holds the action key on a hatch until it opens and the thief lands a floor lower. */
    static void throughTheHatch() throws Exception {
        Level level = Handset.level();
        int y = level.yPos[0];
        Handset.canvas.keyPressed(Handset.ACTION);
        // A drop of more than 8 px shows the hatch has opened; the landing must then be exactly
        // one floor, 56 px, lower.
        Handset.waitFor("the fall", () -> level.yPos[0] > y + 8);
        Handset.canvas.keyReleased(Handset.ACTION);
        Handset.waitFor("the landing", () -> SnatchCanvas.state == 1 && !level.jumping);
        assertEquals(y + 56, level.yPos[0]);
    }

    @Test
    public void hatchFillsItsBarWhileTheActionKeyIsHeldThenOpens() throws Exception {
        ontoTheHatch();
        SnatchCanvas canvas = Handset.canvas;
        Level level = Handset.level();
        assertEquals("Hold 5 to open", level.message);
        canvas.keyPressed(Handset.ACTION);
        // Letting go before the bar fills drains doorTimers[0] back to 0 and leaves the hatch's
        // kind at 18. Only a full hold opens it, and its kind then becomes 100.
        Handset.waitFor("the bar", () -> level.showingDoorBar && level.doorTimers[0] > 20);
        canvas.keyReleased(Handset.ACTION);
        Handset.waitFor("the bar to empty", () -> level.doorTimers[0] == 0);
        assertEquals(18, level.kinds[HATCH]);
        throughTheHatch();
        assertEquals(100, level.kinds[HATCH]);
    }

    @Test
    public void crownOpensTheExitAndTheResultsLeadToVictoryNameEntryAndTheScores()
            throws Exception {
        ontoTheHatch();
        SnatchCanvas canvas = Handset.canvas;
        Level level = Handset.level();
        throughTheHatch();
        // A second hatch at x 660 drops him one more floor, where the crown at x 692 sets
        // reachedGoal and opens the exit.
        Handset.walkTo(660);
        throughTheHatch();
        Handset.actAt(692);
        assertTrue(level.reachedGoal);
        assertTrue(level.exitOpen);
        LevelOneTest.waitForPlay();
        Handset.actAt(632);
        Handset.actAt(590);
        // After the actions at x 632 and 590, the block's frame is 1, and walking left to x 40
        // leads out to the results (state 12).
        assertEquals(1, level.frames[BLOCK]);
        Handset.walkTo(40);
        canvas.keyPressed(Handset.LEFT);
        Handset.waitFor("the results", () -> SnatchCanvas.state == 12);
        canvas.keyReleased(Handset.LEFT);
        Handset.waitFor("the bonus", () -> SnatchCanvas.subState == 1);
        Handset.press(Handset.SELECT);
        Handset.waitFor("victory", () -> SnatchCanvas.state == 13);
        // A score above the first entry of the table makes victory lead to name entry. Selecting
        // at once stores the untouched name, ten dots, before the score.
        canvas.score = canvas.scores[0] + 10;
        Handset.press(Handset.SELECT);
        Handset.waitFor("name entry", () -> SnatchCanvas.state == 14);
        Handset.press(Handset.SELECT);
        Handset.waitForPage(5);
        assertEquals("....." + "....." + canvas.score, canvas.lines[1]);
    }

    @Test
    public void exitTakenWithoutTheCrownLeadsToTheRetryScreen() throws Exception {
        // Time alone opens the exit here, but without the crown reachedGoal stays false and the
        // exit gives the retry screen.
        SnatchCanvas canvas = Handset.continueAt(4);
        canvas.minutes = 1;
        canvas.seconds = 1;
        Handset.waitFor("the exit to open", () -> Handset.level().exitOpen);
        LevelOneTest.waitForPlay();
        Handset.walkTo(414);
        Handset.ride(0);
        Handset.walkTo(40);
        canvas.keyPressed(Handset.LEFT);
        Handset.waitFor("the retry screen", () -> SnatchCanvas.state == 15);
        canvas.keyReleased(Handset.LEFT);
        assertFalse(Handset.level().reachedGoal);
    }
}
