import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless host, on a 128 x 128 screen with the system class
 * loader and a record store on disk, and presses keys on its canvas as a player does.
 */
class Handset {

    static final int SELECT = 53;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int ACTION = -7;

    static SnatchCanvas canvas;

    /** Ends the game of an earlier test, then starts the MIDlet as the handset does. */
    static SnatchCanvas start() throws Exception {
        if (canvas != null) {
            canvas.running = false;
            Thread.sleep(200);
        }
        SnatchCanvas.state = -2;
        Headless.main(new String[] {"--resizableDevice", "128", "128", "--appclassloader", "system",
                "--rms", "file", "Snatch"});
        waitFor("the game's canvas", () -> current() instanceof SnatchCanvas);
        canvas = (SnatchCanvas) current();
        return canvas;
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Starts the MIDlet and goes from the title to the main menu. */
    static SnatchCanvas mainMenu() throws Exception {
        start();
        waitFor("the title", () -> SnatchCanvas.state == 0 && canvas.showHint);
        press(SELECT);
        waitForMenu(0);
        return canvas;
    }

    static void waitForMenu(int menuId) throws Exception {
        waitFor("menu " + menuId, () -> SnatchCanvas.state == 5 && canvas.menuId == menuId
                && SnatchCanvas.subState == 1);
    }

    /** Waits for a page that takes no input but select: about (4) or the high scores (5). */
    static void waitForPage(int menuId) throws Exception {
        waitFor("page " + menuId, () -> SnatchCanvas.state == 5 && canvas.menuId == menuId
                && canvas.textLoaded);
    }

    /** Picks item n (0 first) of the menu on screen. */
    static void pick(int item) throws Exception {
        while (canvas.menuCursor != item + 1) {
            press(DOWN);
        }
        press(SELECT);
    }

    /**
     * Outside play a key counts once the delays of the last one have run out, and is held until
     * the game has taken it (it sets a delay) or for 400 ms.
     */
    static void press(int key) throws Exception {
        if (SnatchCanvas.state == 1) {
            hold(key, 120);
            return;
        }
        waitFor("the keys", () -> canvas.keyCooldown == 0 && canvas.inputDelay == 0);
        canvas.keyPressed(key);
        for (int i = 0; i < 40 && canvas.keyCooldown == 0 && canvas.inputDelay == 0; i++) {
            Thread.sleep(10);
        }
        canvas.keyReleased(key);
        Thread.sleep(60);
    }

    static void hold(int key, int ms) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(ms);
        canvas.keyReleased(key);
        Thread.sleep(60);
    }

    /** Starts the MIDlet and plays from the main menu through the briefing into level 1. */
    static SnatchCanvas play() throws Exception {
        mainMenu();
        pick(0);
        return enterLevel();
    }

    /**
     * Starts the MIDlet with a saved game at the start of a level, as starting that level leaves
     * it in the record store, and continues it from the main menu into play.
     */
    static SnatchCanvas continueAt(int level) throws Exception {
        mainMenu();
        RecordStore store = RecordStore.openRecordStore("Snatch", true);
        byte[] data = new byte[53];
        if (store.getNumRecords() > 0) {
            store.getRecord(1, data, 0);
        }
        data[0] = 5;
        data[1] = (byte) level;
        data[2] = data[3] = data[4] = data[5] = 0;
        data[51] = data[52] = 1;
        if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, 53);
        } else {
            store.addRecord(data, 0, 53);
        }
        store.closeRecordStore();
        pick(1);
        return enterLevel();
    }

    /** Pages through the briefing and the level card into play. */
    static SnatchCanvas enterLevel() throws Exception {
        waitFor("the briefing", () -> SnatchCanvas.state == 6);
        while (SnatchCanvas.state == 6) {
            press(SELECT);
        }
        waitFor("the level card", () -> SnatchCanvas.state == 16);
        press(SELECT);
        waitFor("play", () -> SnatchCanvas.state == 1 && !SnatchCanvas.transitioning);
        return canvas;
    }

    static Level level() {
        return canvas.player;
    }

    /** Walks the thief until his x is within a pixel of x, or a wall stops him. */
    static void walkTo(int x) throws Exception {
        for (int n = 0; n < 50 && Math.abs(level().xPos[0] - x) > 1; n++) {
            assertEquals("play", 1, SnatchCanvas.state);
            int from = level().xPos[0];
            int key = from < x ? RIGHT : LEFT;
            canvas.keyPressed(key);
            for (int i = 0; i < 100 && Math.abs(level().xPos[0] - x) > 6 && SnatchCanvas.state == 1
                    && (key == RIGHT) == (level().xPos[0] < x); i++) {
                Thread.sleep(10);
                if (i % 10 == 9 && level().xPos[0] == from) {
                    break;
                }
            }
            Thread.sleep(10);
            canvas.keyReleased(key);
            Thread.sleep(60);
        }
    }

    /** Walks to x and presses the action key there. */
    static void actAt(int x) throws Exception {
        walkTo(x);
        press(ACTION);
    }

    /**
     * Walks past a camera: from x from, crosses its first zone while it looks the way he walks,
     * waits at middle, between its zones, until it looks back, then walks on to x to.
     */
    static void passCamera(int camera, int from, int middle, int to) throws Exception {
        int ahead = to < from ? 0 : 8192;
        walkTo(from);
        waitFor("the camera to look ahead", () -> level().flags[camera] == ahead
                && level().counters[camera] < 5);
        walkTo(middle);
        waitFor("the camera to look back", () -> level().flags[camera] != ahead);
        walkTo(to);
    }

    /** Holds a key on a ladder until the thief reaches the next floor, then lets go. */
    static void climb(int key) throws Exception {
        int y = level().yPos[0];
        canvas.keyPressed(key);
        waitFor("the climb", () -> Math.abs(level().yPos[0] - y) >= 56 && !level().climbing);
        canvas.keyReleased(key);
        waitFor("the thief to stand", () -> !level().ducking && !level().jumping
                && level().yPos[0] % 56 == 24);
    }

    /** Calls the lift where the thief stands and rides it to a floor. */
    static void ride(int floor) throws Exception {
        press(ACTION);
        waitFor("the floor choice", () -> SnatchCanvas.state == 9);
        press('0' + floor);
        waitFor("the ride", () -> SnatchCanvas.state == 1 && !level().riding && !level().finishing
                && !level().exiting);
    }

    static void waitFor(String what, Condition condition) throws Exception {
        for (int i = 0; i < 800; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    interface Condition {
        boolean holds();
    }
}
