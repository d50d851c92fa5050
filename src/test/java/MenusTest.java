/*
 * Drives the game's screens before play through Handset key presses and waits, then checks
 * SnatchCanvas's static fields (state, level, optionFlags, sound) and instance fields (lines,
 * menuCursor, itemCount) against what each screen should hold. Most tests start at
 * Handset.mainMenu and pick items by index, so the order of main menu entries is fixed here. The
 * numbers compared for state and menuId are the ones the game sets for each screen. optionFlags is
 * static and outlives a restart, which the options test uses to show that values come back from
 * storage.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The screens before play: jobs J1 to J9 and J25. */
public class MenusTest {

    /** Leaves a page with select, back to the main menu. */
    static void backToMainMenu() throws Exception {
        Handset.press(Handset.SELECT);
        Handset.waitForMenu(0);
    }

    @Test
    public void logoFadesThenTitleShowsItsHint() throws Exception {
        SnatchCanvas canvas = Handset.start();
        // Catching state -1 with animStep past 20 shows the logo animating part way before the
        // title (state 0) takes over.
        Handset.waitFor("the logo half way", () -> SnatchCanvas.state == -1 && canvas.animStep > 20);
        Handset.waitFor("the title", () -> SnatchCanvas.state == 0 && canvas.showHint);
        assertEquals("Press 5 to start", canvas.hintText);
    }

    @Test
    public void spritesLoadAlikeFromAStreamThatGivesFewBytesAtATime() throws Exception {
        InputStream whole = MenusTest.class.getResourceAsStream("/Spr1.dat");
        // The wrapper caps each read at 64 bytes, so a reader that expects one read to fill its
        // buffer would get sizes that differ from the whole stream's.
        InputStream trickle = new FilterInputStream(
                MenusTest.class.getResourceAsStream("/Spr1.dat")) {
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return super.read(buffer, offset, Math.min(length, 64));
            }
        };
        // The 22 images are read one after another from the same two streams, so each read must
        // take exactly its own bytes, or every later pair falls out of step.
        for (int i = 0; i < 22; i++) {
            IndexedImage expected = new IndexedImage(whole);
            IndexedImage image = new IndexedImage(trickle);
            assertEquals("image " + i, expected.columns + "x" + expected.rows,
                    image.columns + "x" + image.rows);
        }
    }

    @Test
    public void titleCodeMakesThePlayerImmune() throws Exception {
        SnatchCanvas canvas = Handset.start();
        Handset.waitFor("the title", () -> SnatchCanvas.state == 0 && canvas.showHint);
        Handset.press('#');
        Handset.press('3');
        Handset.press('9');
        // After '#', '3', '9' the code is incomplete and immunity must still be off; '2' and '0'
        // finish it.
        assertFalse(canvas.player.immune);
        Handset.press('2');
        Handset.press('0');
        assertTrue(canvas.player.immune);
    }

    @Test
    public void mainMenuMarkerMovesAndWraps() throws Exception {
        SnatchCanvas canvas = Handset.mainMenu();
        assertEquals(8, canvas.itemCount);
        assertEquals("New game", canvas.lines[canvas.menuCursor]);
        Handset.press(Handset.DOWN);
        assertEquals("Continue", canvas.lines[canvas.menuCursor]);
        Handset.press(Handset.UP);
        // From Continue (index 1), one UP reaches New game (0) and the next wraps to the last
        // item, Exit; DOWN from Exit wraps back to 0.
        Handset.press(Handset.UP);
        assertEquals("Exit", canvas.lines[canvas.menuCursor]);
        Handset.press(Handset.DOWN);
        assertEquals("New game", canvas.lines[canvas.menuCursor]);
    }

    @Test
    public void optionsAreStoredAndReadBackAtTheNextStart() throws Exception {
        SnatchCanvas canvas = Handset.mainMenu();
        Handset.pick(2);
        Handset.waitForMenu(2);
        // Turns vibration on first if needed, so the toggle that follows always ends at off,
        // whatever an earlier run stored.
        if (!SnatchCanvas.optionFlags[1]) {
            Handset.pick(1);
            Handset.waitForMenu(2);
        }
        Handset.pick(1);
        Handset.waitForMenu(2);
        assertEquals("Vibration: off", canvas.lines[2]);
        Handset.pick(2);
        Handset.waitForMenu(0);

        // Setting the flag in memory before restarting means a false reading afterwards can only
        // come from the stored option.
        SnatchCanvas.optionFlags[1] = true;
        canvas = Handset.mainMenu();
        assertFalse(SnatchCanvas.optionFlags[1]);
        Handset.pick(2);
        Handset.waitForMenu(2);
        assertEquals("Vibration: off", canvas.lines[2]);
        Handset.pick(1);
        Handset.waitForMenu(2);
        Handset.pick(2);
        Handset.waitForMenu(0);
        // Item 1 toggled vibration back on, so the stored value read at the next start will be
        // true again.
        assertTrue(SnatchCanvas.optionFlags[1]);
    }

    @Test
    public void helpTurnsThreePagesThenGoesBack() throws Exception {
        SnatchCanvas canvas = Handset.mainMenu();
        Handset.pick(3);
        Handset.waitFor("help page 1", () -> canvas.menuId == 3 && "HOW TO PLAY".equals(canvas.lines[0]));
        Handset.press(Handset.SELECT);
        Handset.waitFor("help page 2", () -> "KEYS".equals(canvas.lines[0]));
        Handset.press(Handset.SELECT);
        Handset.waitFor("help page 3", () -> "TIPS".equals(canvas.lines[0]));
        backToMainMenu();
    }

    @Test
    public void highScoresShowFiveEntries() throws Exception {
        SnatchCanvas canvas = Handset.mainMenu();
        Handset.pick(4);
        Handset.waitForPage(5);
        assertEquals("HIGH SCORES", canvas.lines[0]);
        for (int i = 0; i < 5; i++) {
            // Each row is the name, five dots, then the score, and every name is exactly five
            // characters.
            assertEquals(canvas.names[i] + "....." + canvas.scores[i], canvas.lines[i + 1]);
            assertEquals(5, canvas.names[i].length());
        }
        backToMainMenu();
    }

    @Test
    public void aboutShowsItsPage() throws Exception {
        SnatchCanvas canvas = Handset.mainMenu();
        Handset.pick(5);
        Handset.waitForPage(4);
        assertEquals("ABOUT", canvas.lines[0]);
        assertEquals(9, canvas.itemCount);
        backToMainMenu();
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        SnatchCanvas canvas = Handset.mainMenu();
        Handset.pick(6);
        // Exit is seen as done once the current MIDlet is no longer a Snatch, and the canvas loop
        // must have stopped too.
        Handset.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Snatch));
        assertFalse(canvas.running);
    }

    @Test
    public void newGamePagesTheBriefingThenShowsTheLevelCard() throws Exception {
        SnatchCanvas canvas = Handset.mainMenu();
        Handset.pick(0);
        Handset.waitFor("the briefing", () -> SnatchCanvas.state == 6 && canvas.textLoaded);
        assertEquals(1, SnatchCanvas.level);
        assertTrue(canvas.lines[0].startsWith("Night one"));
        String firstPage = canvas.lines[0];
        Handset.press(Handset.SELECT);
        Handset.waitFor("page 2", () -> canvas.textLoaded && !firstPage.equals(canvas.lines[0]));
        // Up to 20 more presses while the briefing (state 6) lasts, so a briefing of any length
        // within that bound reaches the level card (state 16).
        for (int page = 0; page < 20 && SnatchCanvas.state == 6; page++) {
            Handset.press(Handset.SELECT);
        }
        Handset.waitFor("the level card", () -> SnatchCanvas.state == 16);
    }

    @Test
    public void soundAndVibrationObeyTheOptionsAndPriorities() throws Exception {
        Handset.mainMenu();
        Thread.sleep(2500);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Sound and DeviceControl print what the handset would do, so capturing System.out shows
        // which calls got through; the finally restores it.
        System.setOut(new PrintStream(printed, true));
        try {
            SnatchCanvas.optionFlags[0] = false;
            SnatchCanvas.optionFlags[1] = false;
            SnatchCanvas.sound.play(3);
            SnatchCanvas.sound.vibrate(100, 900L);
            // With both options off, neither the tune nor the vibration may print anything.
            assertEquals("", printed.toString());
            SnatchCanvas.optionFlags[0] = true;
            SnatchCanvas.optionFlags[1] = true;
            SnatchCanvas.sound.play(3);
            SnatchCanvas.sound.vibrate(100, 900L);
            SnatchCanvas.sound.play(6);
            SnatchCanvas.sound.play(5);
        } finally {
            System.setOut(out);
        }
        String[] lines = printed.toString().split("\\n");
        // Three lines: tune 3 (17 bytes), the vibration, then tune 6 (50 bytes); play(5), coming
        // while tune 6 runs, must print nothing.
        assertEquals(3, lines.length);
        assertTrue(lines[0].contains("tune of 17 bytes"));
        assertTrue(lines[1].contains("vibrate at strength 100 for 900 ms"));
        assertTrue(lines[2].contains("tune of 50 bytes"));
    }
}
