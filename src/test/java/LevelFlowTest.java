/*
 * Runs the game for real through Handset to check what happens around a level rather than inside
 * it: the pause menu, leaving by the exit with or without loot, running out of time, and entering
 * a name for the high scores. Each test starts the MIDlet afresh with Handset.play or
 * Handset.mainMenu. It then reads and writes the canvas's instance and static fields directly, for
 * example setting lives to 1 or the clock to one second, to reach a case in seconds rather than by
 * playing it out.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The flow around level 1: pause, the exit, time up and name entry (jobs J20-J22, J24). */
public class LevelFlowTest {

    /** Sets the clock to its last second and waits for the lose screen. */
    static void runOutOfTime(SnatchCanvas canvas) throws Exception {
        // One second left means the lose screen (state 11) comes well inside waitFor's limit of
        // 800 polls of 25 ms, which is 20 s.
        canvas.minutes = 0;
        canvas.seconds = 1;
        Handset.waitFor("the lose screen", () -> SnatchCanvas.state == 11);
    }

    /**
     * Waits for textLoaded as well as state 6, so lines[0] already holds the briefing's text when
     * its opening words are checked against start.
     */
    static void selectThenBriefing(SnatchCanvas canvas, int level, String start) throws Exception {
        Handset.press(Handset.SELECT);
        Handset.waitFor("the briefing", () -> SnatchCanvas.state == 6 && canvas.textLoaded);
        assertEquals(level, SnatchCanvas.level);
        assertTrue(canvas.lines[0].startsWith(start));
    }

    @Test
    public void pauseMenuStopsTheClockShowsTheBriefingAgainAndQuits() throws Exception {
        SnatchCanvas canvas = Handset.play();
        // The '#' key opens the pause menu, which is menu 1, and the timer stops while it is
        // shown.
        Handset.press('#');
        Handset.waitForMenu(1);
        assertFalse(SnatchCanvas.timerRunning);
        assertEquals("PAUSED", canvas.lines[0]);
        // The clock is saved in seconds, so the equal value after paging through the briefing
        // (item 3) shows that time did not run while it was shown from the pause menu.
        int paused = LevelOneTest.clock(canvas);
        Handset.pick(3);
        Handset.waitFor("the briefing", () -> SnatchCanvas.state == 6);
        while (SnatchCanvas.state == 6) {
            Handset.press(Handset.SELECT);
        }
        Handset.waitForMenu(1);
        assertEquals(paused, LevelOneTest.clock(canvas));
        Handset.pick(0);
        Handset.waitFor("play", () -> SnatchCanvas.state == 1 && SnatchCanvas.timerRunning);

        Handset.press('#');
        Handset.waitForMenu(1);
        // Item 4 of the pause menu quits to the main menu, which is menu 0.
        Handset.pick(4);
        Handset.waitForMenu(0);
    }

    @Test
    public void openExitLeadsToTheResultsThenTheNextBriefing() throws Exception {
        SnatchCanvas canvas = Handset.play();
        LevelOneTest.takeTheGoldToTheExit();
        int left = LevelOneTest.clock(canvas);
        // The bonus is 5000 plus 10 for each second left, read on the results screen: with 600 s
        // left it is 5000 + 6000 = 11000. It is also the whole score, because nothing else has
        // scored in a fresh game.
        assertEquals(5000 + left * 10, SnatchCanvas.timeBonus);
        assertEquals(SnatchCanvas.timeBonus, canvas.score);
        assertEquals("Bonus: " + SnatchCanvas.timeBonus + "$", canvas.lines[2]);
        assertEquals(1, canvas.rank);
        assertEquals(1, Handset.level().collectedCount);
        selectThenBriefing(canvas, 2, "Night two");
    }

    @Test
    public void exitOpenedOnTimeAloneLeadsToTheRetryScreenThenTheSameBriefing() throws Exception {
        SnatchCanvas canvas = Handset.play();
        // With 1:01 on the clock the exit opens on time alone, with no loot taken, so walking
        // right into it gives the retry screen (state 15) and then level 1's briefing again.
        canvas.minutes = 1;
        canvas.seconds = 1;
        Handset.waitFor("the exit to open", () -> Handset.level().exitOpen);
        LevelOneTest.waitForPlay();
        canvas.keyPressed(Handset.RIGHT);
        Handset.waitFor("the retry screen", () -> SnatchCanvas.state == 15);
        canvas.keyReleased(Handset.RIGHT);
        selectThenBriefing(canvas, 1, "Night one");
    }

    @Test
    public void timeUpCostsALifeAndRestartsTheLevelUntilNoneAreLeft() throws Exception {
        SnatchCanvas canvas = Handset.play();
        // Moving away from the start first makes the restart visible: after a lost life the thief
        // is back at x 672 and the clock at 12 minutes.
        Handset.walkTo(600);
        runOutOfTime(canvas);
        assertEquals(4, SnatchCanvas.lives);
        Handset.press(Handset.SELECT);
        Handset.waitFor("the level again", () -> SnatchCanvas.state == 1);
        assertEquals(672, Handset.level().xPos[0]);
        assertEquals(12, canvas.minutes);

        // With one life left, the next time-out leaves none, and select then leads to the
        // high-score page (5) instead of the level.
        SnatchCanvas.lives = 1;
        runOutOfTime(canvas);
        assertEquals(0, SnatchCanvas.lives);
        Handset.press(Handset.SELECT);
        Handset.waitForPage(5);
        assertEquals("HIGH SCORES", canvas.lines[0]);
    }

    @Test
    public void nameEntryStoresTheNameWithTheScore() throws Exception {
        SnatchCanvas canvas = Handset.play();
        SnatchCanvas.lives = 1;
        // A score 10 above the first entry of the table makes sure it earns a place, so select
        // leads to name entry (state 14).
        int score = canvas.scores[0] + 10;
        canvas.score = score;
        runOutOfTime(canvas);
        Handset.press(Handset.SELECT);
        Handset.waitFor("name entry", () -> SnatchCanvas.state == 14);
        // The presses leave 'b' in place 0 (two UPs), 'z' in place 1 (DOWN), and 'a' in place 4
        // (three RIGHTs, then UP). Untouched places stay '.'.
        Handset.press(Handset.UP);
        Handset.press(Handset.UP);
        Handset.press(Handset.RIGHT);
        Handset.press(Handset.DOWN);
        Handset.press(Handset.RIGHT);
        Handset.press(Handset.RIGHT);
        Handset.press(Handset.RIGHT);
        Handset.press(Handset.UP);
        assertEquals("bz..a", new String(canvas.nameChars));
        Handset.press(Handset.SELECT);
        Handset.waitForPage(5);
        // The table row shows the name with its first letter in capitals, padded with dots to ten
        // characters, followed by the score.
        assertEquals("Bz..a....." + score, canvas.lines[1]);

        // Restarting the MIDlet reads the table back from the record store on disk, so the name
        // and score outlast the restart.
        canvas = Handset.mainMenu();
        assertEquals("Bz..a", canvas.names[0]);
        assertEquals(score, canvas.scores[0]);
    }
}
