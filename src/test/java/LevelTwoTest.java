/*
 * Plays level 2 from a saved game: stairs, conveyors, a guard, a camera, a mover that rises and
 * falls, and a lock that needs three key parts. Another test checks that continuing reloads the
 * game saved when level 2 began. Helpers walk to fixed x positions and wait on Level's per-object
 * arrays, indexed by the constants, before moving on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Level 2 and continue: stairs, conveyors, the guard, the camera, the mover, lock value 2 (J10, J11, J14, J16). */
public class LevelTwoTest {

    /**
     * Floor 3 lies one 56 px floor step above level 1's floor 2 (80 - 56 = 24).
     */
    static final int FLOOR_3 = 24;
    static final int GUARD = 2;
    static final int CAMERA = 5;
    static final int MOVER = 8;
    static final int LOCK = 10;

    /** Holds a key on stairs until the thief has walked them, then lets go. */
    static void stairs(int key) throws Exception {
        // The key is held from when he steps onto the stairs until he has left them, since letting
        // go earlier would stop him partway.
        Handset.canvas.keyPressed(key);
        Handset.waitFor("the stairs", () -> Handset.level().onStairs);
        Handset.waitFor("the next floor", () -> !Handset.level().onStairs);
        Handset.canvas.keyReleased(key);
        Handset.waitFor("the thief to stand", () -> !Handset.level().ducking
                && !Handset.level().jumping);
    }

    /** Rides the lift from floor 3 once the guard of floor 2 walks away from it. */
    static void liftFrom3(int floor) throws Exception {
        Level level = Handset.level();
        Handset.walkTo(262);
        // Direction 1 means the guard is walking away from the lift.
        Handset.waitFor("the guard to face away", () -> level.directions[GUARD] == 1);
        Handset.ride(floor);
    }

    /** Waits beside the mover until it rises high, then walks under it. */
    static void passTheMover(int x) throws Exception {
        Level level = Handset.level();
        Handset.walkTo(370);
        // The mover must be moving up (direction -1) and at y 180 or above before he walks under
        // it.
        Handset.waitFor("the mover to rise", () -> level.directions[MOVER] == -1
                && level.yPos[MOVER] <= 180);
        Handset.walkTo(x);
    }

    @Test
    public void continueResumesTheLevelLivesAndScoreSavedWhenLevelTwoBegan() throws Exception {
        // Entering level 2 saves the game. The test then spoils level and lives in memory, so it
        // is the saved record that continue must restore: level 2, five lives and the same score.
        SnatchCanvas canvas = Handset.play();
        LevelOneTest.takeTheGoldToTheExit();
        Handset.press(Handset.SELECT);
        Handset.enterLevel();
        int score = canvas.score;
        assertTrue(score > 0);
        assertEquals("Game saved", Handset.level().message);

        canvas = Handset.mainMenu();
        SnatchCanvas.level = 1;
        SnatchCanvas.lives = 1;
        Handset.pick(1);
        Handset.waitFor("the briefing", () -> SnatchCanvas.state == 6 && Handset.canvas.textLoaded);
        assertTrue(canvas.lines[0].startsWith("Night two"));
        assertEquals(2, SnatchCanvas.level);
        assertEquals(5, SnatchCanvas.lives);
        assertEquals(score, canvas.score);
    }

    @Test
    public void stairsLeadDownAndUpAndConveyorsCarryTheThiefEachWay() throws Exception {
        Handset.continueAt(2);
        Level level = Handset.level();
        // The stairs from x 512 end on floor 2 at x 456, and climbing back up ends on floor 3 at x
        // 513.
        Handset.walkTo(512);
        stairs(Handset.DOWN);
        assertEquals(LevelOneTest.FLOOR_2, level.yPos[0]);
        assertEquals(456, level.xPos[0]);
        stairs(Handset.UP);
        assertEquals(FLOOR_3, level.yPos[0]);
        assertEquals(513, level.xPos[0]);

        liftFrom3(1);
        Handset.walkTo(330);
        // Standing still for a second, the conveyor near x 330 carries him right past x 340, and
        // the one near x 450 carries him left below x 440.
        Thread.sleep(1000);
        assertTrue(level.xPos[0] > 340);
        Handset.walkTo(450);
        Thread.sleep(1000);
        assertTrue(level.xPos[0] < 440);
    }

    @Test
    public void guardWhoSeesTheThiefCatchesHimThenGivesChase() throws Exception {
        SnatchCanvas canvas = Handset.continueAt(2);
        Level level = Handset.level();
        Handset.walkTo(512);
        stairs(Handset.DOWN);
        canvas.keyPressed(Handset.LEFT);
        Handset.waitFor("the guard to see him", () -> SnatchCanvas.state == 7);
        canvas.keyReleased(Handset.LEFT);
        // On seeing him, the guard's state becomes 20 and it walks to him. After he moves 40 px
        // left, the guard has followed more than 30 px within 400 ms.
        assertEquals(20, level.states[GUARD]);
        Handset.waitFor("the guard at the thief", () -> SnatchCanvas.state == 1
                && Math.abs(level.xPos[GUARD] - level.xPos[0]) < 4);
        int guard = level.xPos[GUARD];
        Handset.walkTo(level.xPos[0] - 40);
        Thread.sleep(400);
        assertTrue(level.xPos[GUARD] < guard - 30);
    }

    @Test
    public void cameraCatchesTheThiefUnlessHeDucks() throws Exception {
        SnatchCanvas canvas = Handset.continueAt(2);
        Level level = Handset.level();
        liftFrom3(1);
        Handset.walkTo(160);
        // A flag of 0 means the camera looks left and 8192 means right, as in Handset.passCamera.
        // Ducking keeps him uncaught after its counter passes 40, and standing up gets him caught.
        Handset.waitFor("the camera to look left", () -> level.flags[CAMERA] == 0);
        Handset.walkTo(150);
        canvas.keyPressed(Handset.DOWN);
        Handset.waitFor("the camera to look his way", () -> level.flags[CAMERA] == 8192
                && level.counters[CAMERA] > 40);
        assertEquals(1, SnatchCanvas.state);
        assertTrue(level.ducking);
        canvas.keyReleased(Handset.DOWN);
        Handset.waitFor("the camera to see him", () -> SnatchCanvas.state == 7);
    }

    @Test
    public void moverCatchesTheThiefUnderIt() throws Exception {
        SnatchCanvas canvas = Handset.continueAt(2);
        liftFrom3(0);
        Handset.walkTo(370);
        canvas.keyPressed(Handset.RIGHT);
        Handset.waitFor("the thief under the mover", () -> Handset.level().xPos[0] >= 388);
        canvas.keyReleased(Handset.RIGHT);
        Handset.waitFor("the mover to catch him", () -> SnatchCanvas.state == 7);
    }

    @Test
    public void lockOfValueTwoOpensAfterThreeKeyParts() throws Exception {
        Handset.continueAt(2);
        Level level = Handset.level();
        liftFrom3(2);
        Handset.actAt(56);
        Handset.walkTo(178);
        Handset.climb(Handset.DOWN);
        Handset.passCamera(CAMERA, 161, 121, 30);
        Handset.press(Handset.ACTION);
        assertEquals(2, level.enemiesStomped);
        Handset.walkTo(66);
        stairs(Handset.DOWN);
        passTheMover(610);
        Handset.press(Handset.ACTION);
        assertEquals("Find 3 key parts", level.message);
        assertEquals(0, level.frames[LOCK]);
        Handset.actAt(470);
        assertEquals(3, level.enemiesStomped);
        Handset.actAt(610);
        assertEquals(1, level.frames[LOCK]);
        Handset.actAt(700);
        assertEquals(20000, SnatchCanvas.timeBonus);
        assertTrue(level.exitOpen);
    }
}
