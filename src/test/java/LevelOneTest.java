/*
 * Plays level 1 from a fresh game, covering walking, jumping, ducking, ladders, the bounce pad,
 * the lift, loot and lasers, switches, locks, the bonus item, and a patrol's catch. Positions are
 * absolute pixels on the level, and the thief's y is one of the three floor constants whenever he
 * stands. The helpers clock, ladderDownToFloor1, takeTheGoldToTheExit and waitForPlay are shared
 * by the other level tests. They rely on Handset's single running canvas.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Level 1: jobs J11-J16 and J19. */
public class LevelOneTest {

    /**
     * The thief's y when standing on each floor. Floors are 56 px apart, which fits
     * Handset.climb's test yPos % 56 == 24 (80 % 56 = 24).
     */
    static final int FLOOR_2 = 80;
    static final int FLOOR_1 = 136;
    static final int FLOOR_0 = 192;

    /**
     * Time left in seconds: 12:00 gives 720.
     */
    static int clock(SnatchCanvas canvas) {
        return canvas.minutes * 60 + canvas.seconds;
    }

    static void ladderDownToFloor1() throws Exception {
        Handset.walkTo(482);
        Handset.climb(Handset.DOWN);
    }

    /** Takes the gold bar past its laser, which opens the exit, and goes out to the results. */
    static void takeTheGoldToTheExit() throws Exception {
        // The gold at x 420 on floor 1 opens the exit. The thief climbs back up at x 482 and holds
        // RIGHT into the exit. The helper returns only once the bonus line is shown, so callers
        // can read the score and the clock.
        ladderDownToFloor1();
        Handset.actAt(420);
        waitForPlay();
        Handset.walkTo(482);
        Handset.climb(Handset.UP);
        Handset.canvas.keyPressed(Handset.RIGHT);
        Handset.waitFor("the results", () -> SnatchCanvas.state == 12);
        Handset.canvas.keyReleased(Handset.RIGHT);
        Handset.waitFor("the bonus", () -> SnatchCanvas.subState == 1
                && Handset.canvas.lines[2].startsWith("Bonus: "));
    }

    /**
     * Also waits for the view's pan, such as the one to the exit or a laser, to end, so walking
     * resumes only after it.
     */
    static void waitForPlay() throws Exception {
        Handset.waitFor("play", () -> SnatchCanvas.state == 1 && !SnatchCanvas.transitioning);
    }

    @Test
    public void thiefWalksJumpsDucksAndStopsAtWallsWhileTheViewScrollsAndTheClockRuns()
            throws Exception {
        SnatchCanvas canvas = Handset.play();
        Level level = Handset.level();
        int startClock = clock(canvas);
        // The view's position, which should fall by more than 80 px as he walks 112 px left, from
        // the start at x 672 to x 560.
        int viewX = SnatchCanvas.hud.pixelX;
        long walkStart = System.currentTimeMillis();
        Handset.walkTo(560);
        // One step of a pixel a frame of 40 ms: the 112 px take 4.5 s.
        assertTrue(System.currentTimeMillis() - walkStart > 4000);
        assertEquals(FLOOR_2, level.yPos[0]);
        assertTrue(SnatchCanvas.hud.pixelX < viewX - 80);

        // Holding UP for 500 ms makes a jump that rises more than 20 px above the floor and lands
        // back on it.
        Handset.hold(Handset.UP, 500);
        Handset.waitFor("the jump's top", () -> level.yPos[0] < FLOOR_2 - 20);
        Handset.waitFor("the landing", () -> !level.jumping);
        assertEquals(FLOOR_2, level.yPos[0]);

        canvas.keyPressed(Handset.DOWN);
        Handset.waitFor("ducking", () -> level.ducking);
        // Ducking lowers him by 3 px, and standing up brings him back.
        assertEquals(FLOOR_2 + 3, level.yPos[0]);
        canvas.keyReleased(Handset.DOWN);
        Handset.waitFor("standing", () -> !level.ducking);

        // Eight seconds of RIGHT take him well past the wall, so he must stop at x 723. The clock
        // must have run down meanwhile.
        canvas.keyPressed(Handset.RIGHT);
        Thread.sleep(8000);
        canvas.keyReleased(Handset.RIGHT);
        assertEquals(723, level.xPos[0]);
        assertTrue(clock(canvas) < startClock);
    }

    @Test
    public void laddersLeadDownAndUpAndTheBouncePadLaunchesAFloorUp() throws Exception {
        Handset.play();
        Level level = Handset.level();
        ladderDownToFloor1();
        assertEquals(FLOOR_1, level.yPos[0]);
        Handset.climb(Handset.UP);
        assertEquals(FLOOR_2, level.yPos[0]);
        Handset.climb(Handset.DOWN);
        Handset.walkTo(546);
        Handset.climb(Handset.DOWN);
        assertEquals(FLOOR_0, level.yPos[0]);

        // At x 345 on floor 0 is the bounce pad. The first jump lands on it, and UP held on that
        // landing launches him up to floor 1.
        Handset.walkTo(345);
        assertEquals("Land here to bounce", level.message);
        Handset.hold(Handset.UP, 600);
        Thread.sleep(150);
        Handset.canvas.keyPressed(Handset.UP);
        Handset.waitFor("the bounce to floor 1", () -> level.yPos[0] == FLOOR_1 && !level.jumping);
        Handset.canvas.keyReleased(Handset.UP);
    }

    @Test
    public void takenLootShowsItsLabelAndCrossingTheThresholdOpensTheExit() throws Exception {
        SnatchCanvas canvas = Handset.play();
        Level level = Handset.level();
        // Cash at x 590 adds 1000 but leaves the exit shut. The gold at x 420 adds 11000, making
        // 12000, and that opens the exit, with a flashing pan to x 728.
        Handset.actAt(590);
        assertEquals(1000, SnatchCanvas.timeBonus);
        assertEquals("Cash", level.message);
        assertEquals("1000$", level.popupText);
        assertFalse(level.exitOpen);

        ladderDownToFloor1();
        Handset.actAt(420);
        assertEquals(12000, SnatchCanvas.timeBonus);
        assertTrue(level.exitOpen);
        Handset.waitFor("the pan to the exit", () -> SnatchCanvas.transitioning
                && SnatchCanvas.targetX == 728);
        assertTrue(SnatchCanvas.flashing);
        assertEquals("EXIT OPEN!", SnatchCanvas.strings[31]);
        waitForPlay();
    }

    @Test
    public void bonusItemIsSpentToOpenTheBlock() throws Exception {
        Handset.play();
        Level level = Handset.level();
        // The lift at x 278 takes him to floor 0. The block at x 180 stays shut (frame 0) while no
        // bonus item is held. The item at x 436 sets bonus to 1, and opening the block at x 176
        // spends it. The loot behind it at x 52 is worth 2500.
        Handset.walkTo(278);
        Handset.ride(0);
        Handset.walkTo(180);
        assertEquals("5 + bonus opens it", level.message);
        Handset.press(Handset.ACTION);
        assertEquals(0, level.frames[5]);
        Handset.actAt(436);
        assertEquals(1, SnatchCanvas.bonus);
        Handset.actAt(176);
        assertEquals(1, level.frames[5]);
        assertEquals(0, SnatchCanvas.bonus);
        Handset.actAt(52);
        assertEquals(2500, SnatchCanvas.timeBonus);
    }

    @Test
    public void patrolCatchesTheThiefAtTheCostOfHalfAMinute() throws Exception {
        SnatchCanvas canvas = Handset.play();
        ladderDownToFloor1();
        Handset.walkTo(546);
        Handset.climb(Handset.DOWN);
        // System.out is swapped for a buffer to catch the emulator's vibration message. It is
        // restored in finally, even when an assertion fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        int before;
        try {
            canvas.keyPressed(Handset.RIGHT);
            Handset.waitFor("the catch", () -> SnatchCanvas.state == 7 && SnatchCanvas.caughtCount > 0);
            canvas.keyReleased(Handset.RIGHT);
            before = clock(canvas);
            assertEquals("CAUGHT!", canvas.hintText);
            // Samples every 37th pixel of the 128 x 152 buffer, only where i % 152 < 128. It
            // checks that the three 4-bit fields (bits 0-3, 4-7 and 8-11) are equal, so the catch
            // screen is drawn in grey.
            for (int i = 0; i < 128 * 152; i += 37) {
                int pixel = SnatchCanvas.hud.pixels[i];
                if (i % 152 < 128) {
                    assertEquals(pixel >> 8 & 15, pixel & 15);
                    assertEquals(pixel >> 4 & 15, pixel & 15);
                }
            }
            Handset.waitFor("play again", () -> SnatchCanvas.state == 1);
        } finally {
            System.setOut(out);
        }
        // A catch by a patrol costs 30 seconds, and he stays invulnerable for a while afterwards.
        assertEquals(before - 30, clock(canvas));
        assertTrue(printed.toString().contains("vibrate at strength 100 for 900 ms"));
        assertTrue(Handset.level().invulnTimer > 0);
    }

    @Test
    public void switchTurnsTheLaserOffSoItsGoldIsTakenUncaught() throws Exception {
        Handset.play();
        Level level = Handset.level();
        // The switch at x 84 turns laser 1 off and pans the view to it. That lets the gold at x
        // 420 add 11000 while the state stays 1, with no catch.
        Handset.actAt(84);
        assertFalse(level.active[1]);
        assertEquals("Off on floor 1", level.message);
        Handset.waitFor("the pan to the laser", () -> SnatchCanvas.transitioning
                && SnatchCanvas.targetX == level.xPos[1]);
        waitForPlay();
        Handset.walkTo(278);
        Handset.ride(1);
        Handset.actAt(420);
        assertEquals(11000, SnatchCanvas.timeBonus);
        assertEquals(1, SnatchCanvas.state);
    }

    @Test
    public void lockOfValueOneOpensOnlyOnceTheSwitchIsPressed() throws Exception {
        Handset.play();
        Level level = Handset.level();
        ladderDownToFloor1();
        // The lock stops him at x 651, short of x 660, and stays shut (frame 0) until the switch
        // at x 84 is pressed. After that it opens, and the loot at x 706 adds 2000.
        Handset.walkTo(660);
        assertEquals(651, level.xPos[0]);
        Handset.press(Handset.ACTION);
        assertEquals("Press every switch", level.message);
        assertEquals(0, level.frames[4]);

        Handset.walkTo(482);
        Handset.climb(Handset.UP);
        Handset.actAt(84);
        waitForPlay();
        Handset.walkTo(278);
        Handset.ride(1);
        Handset.actAt(651);
        assertEquals(1, level.frames[4]);
        Handset.actAt(706);
        assertEquals(2000, SnatchCanvas.timeBonus);
    }

    @Test
    public void liftRidesToTheChosenFloor() throws Exception {
        SnatchCanvas canvas = Handset.play();
        Level level = Handset.level();
        Handset.walkTo(278);
        assertEquals("5 calls the lift", level.message);
        Handset.press(Handset.ACTION);
        Handset.waitFor("the floor choice", () -> SnatchCanvas.state == 9);
        // '3' is no floor here, so the choice screen (state 9) stays. '0' rides to floor 0 at the
        // same x, 278.
        Handset.press('3');
        assertEquals(9, SnatchCanvas.state);
        Handset.press('0');
        Handset.waitFor("the ride", () -> SnatchCanvas.state == 1 && !level.riding
                && !level.finishing && !level.exiting);
        assertEquals(FLOOR_0, level.yPos[0]);
        assertEquals(278, level.xPos[0]);
        Handset.walkTo(300);
        assertEquals(FLOOR_0, level.yPos[0]);
    }
}
