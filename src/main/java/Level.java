/*
 * Runs one level of a side-on platform game: a packed map of 4-bit tiles, and up to 90 entity
 * slots held in parallel arrays, with slot 0 as the player. loadLevel reads the map and a spawn
 * list from resources and fills the slots through spawnEntity, which also keeps drawOrder sorted.
 * Each frame, update walks drawOrder and runs a per-state behaviour for every entity that render
 * drew on the previous frame. It uses tileAt for collisions and hitsPlayer for contact, and writes
 * outcomes into static SnatchCanvas fields. render then paints the same order, culls what is off
 * screen and advances the exit fade and riding sequences. The constructor reads
 * SnatchCanvas.strings, so that array must already be filled.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Level {
    /**
     * Number of entity slots. Every per-slot array below is allocated with this many entries,
     * although the loops use the literal 90.
     */
    final int slotCount = 90;
    static Random rng = new Random();
    /**
     * Indexed by entity kind, 19 entries, loaded in the constructor. The finishing fade switches
     * sprites[0].visible off, and loadLevel and the riding end switch it back on.
     */
    IndexedImage[] sprites;
    IndexedImage iconSprite;
    IndexedImage markerSprite;
    /**
     * 1392 bytes are 29 rows of 48 bytes, with two 4-bit tile codes per byte, giving 96 tile
     * columns. tileAt reads it, and breakBlock and the door state clear tiles in place.
     */
    byte[] tileMap;
    /**
     * Slot ids of the activeCount live entities, sorted by kind priority and then by bottom edge.
     * Both update and render iterate it, so it fixes processing order as well as painting order.
     */
    byte[] drawOrder;
    /**
     * Sprite index per slot. The value 100 marks a free slot: loadLevel and removeAt write it, and
     * spawnEntity looks for it.
     */
    byte[] kinds;
    short[] xPos;
    short[] yPos;
    /**
     * Behaviour selector for the switch in update. Most spawned entities start with state equal to
     * their kind, pickups use 8, and patrollers move between 5 and 20.
     */
    byte[] states;
    /**
     * Sprite frame per slot. spawnEntity seeds it with the variant, and several states treat frame
     * 0 as closed or unpressed and any other frame as opened.
     */
    byte[] frames;
    /**
     * Meaning depends on the state: a ±1 step for movers, a linked slot id for pickups and
     * switches, 100 for the border switch, or a lock type 1 to 3 for state 10. spawnEntity fills
     * it from the last byte of the spawn record.
     */
    byte[] directions;
    /**
     * Read as horizontal input for the player, where non-zero means walking. States 2 and 3 reuse
     * it as a small counter that skips movement on one frame of each cycle.
     */
    byte[] phases;
    /**
     * Passed to the sprite as its manipulation value. 8192 goes with facing left, and the
     * long-jump code ORs small values into the low bits, which a mask with 61440 clears while
     * keeping 8192.
     */
    int[] flags;
    short[] widths;
    short[] heights;
    /**
     * Per-state step counter. For pickups it instead holds the pickup type 0 to 13, which indexes
     * scoreValues and labels.
     */
    byte[] counters;
    byte[] subTimers;
    /**
     * Meaning is per state. For states 2, 3 and 7, false means a switch has turned the entity off.
     * States 5 and 20 flip it on each animation step to alternate frames 1 and 2.
     */
    boolean[] active;
    /**
     * Written only by render. update skips entities that were not drawn on the last render, so
     * anything off screen stands still.
     */
    boolean[] visible;
    /**
     * Draw priority by kind, with lower values painted first. Only indexes 0 to 18 can be reached,
     * because every spawn first reads sprites[kind]. Index 0 has the highest value, 3, so kind 0
     * is painted over everything.
     */
    byte[] priorities;
    /**
     * Points per pickup type (spawn type minus 8). It runs parallel to labels, kindIds and
     * kindVariants, which all have 14 entries.
     */
    int[] scoreValues;
    String[] labels;
    int[] thresholds;
    /**
     * Counts pickups spawned by loadLevel and goes down by one on each collection.
     */
    int coinCount;
    /**
     * Pickup types taken this level, in order. Types 10 and above are taken back out right after
     * being added, so only types 0 to 9 remain listed.
     */
    int[] collected;
    int collectedCount;
    byte activeCount;
    /**
     * Spawn records of 4 bytes each. They exist only while loadLevel runs and are nulled at its
     * end.
     */
    byte[] scriptData;
    /**
     * Slot filled by the latest spawnEntity call, so loadLevel can adjust that entity straight
     * after spawning it.
     */
    int lastSlot;
    int pendingCount;
    String popupText;
    String message;
    /**
     * Frames left for the bottom message bar. The stage 1 hints use 6 and are raised again
     * whenever the timer reaches 0 while the player is still in place.
     */
    int messageTimer;
    int stage;
    final int baseSpeed = 2;
    final int chargeLimit = 30;
    final int chargeMax = 40;
    int animState = 0;
    boolean onStairs = false;
    boolean climbing;
    boolean ducking;
    boolean longJump;
    boolean jumping;
    boolean pressingUp;
    boolean pressingDown;
    boolean flipped;
    boolean pressingAction = false;
    byte facing;
    /**
     * Player y in sixteenths of a pixel during a jump or fall, so the pixel y is yFixed >> 4.
     */
    int yFixed;
    int cycleStep;
    int boostTime;
    /**
     * Frames the jump input has been held. It is read and cleared when the input is released.
     */
    int chargeCount = 0;
    short nextY;
    /**
     * Change in yFixed per frame, in sixteenths of a pixel. Gravity changes it by 2 each frame.
     */
    int jumpSpeed;
    /**
     * -1 while rising and 1 while falling. Climbing and stair sequences reuse it for their
     * direction.
     */
    int jumpDir;
    /**
     * Frames after a landing during which a charged jump cannot start.
     */
    int cooldown;
    byte lastPhase;
    boolean warning;
    boolean reachedGoal;
    byte enemiesStomped;
    /**
     * Runs 0 to 9 and back, one step per frame, for an 18-frame cycle. It drives pulsing colours,
     * the blinking markers and the popup's start height.
     */
    byte bobPhase = 0;
    byte bobDir = 1;
    boolean showingPopup;
    int popupX;
    int popupY;
    int switchesLeft;
    /**
     * Frames the action input has been held at each of the two doors.
     */
    int[] doorTimers = new int[2];
    boolean showingDoorBar;
    int doorIndex;
    boolean showingStartHint = true;
    boolean levelIntro = true;
    boolean exiting;
    boolean finishing;
    /**
     * Indexed by stage: the x the player must straddle to start the exit sequence, and where the
     * fade pieces are drawn.
     */
    int[] goalX = { 0, 288, 272, 88, 424 };
    int targetFloor;
    int startFloor;
    /**
     * Width of the fade pieces, stepping between 5 and 0 in render.
     */
    int fadeStep = 5;
    boolean restarting;
    boolean fadeIn = true;
    boolean riding;
    IndexedImage endSprite;
    boolean exitOpen;
    boolean immune;
    int randomRoll;
    int lastScore;
    /**
     * Exit rectangle per stage at index stage - 1, stored as x1, y1, x2, y2 in world pixels.
     * loadLevel copies one into exitRect.
     */
    int[][] stageRects = { { 728, 80, 744, 96 }, { 728, 24, 745, 40 }, { 8, 8, 24, 24 }, { 8, 208, 24, 228 } };
    /**
     * Same layout. State 11 indexes it by slot id minus 6, so door entities have to occupy slots 6
     * and 7.
     */
    int[][] doorRects = { { 664, 92, 679, 101 }, { 664, 148, 679, 157 } };
    int[] exitRect = new int[4];
    /**
     * Two values per stage, passed to hud.initView when a level loads.
     */
    short[] spawnPoints = { 78, 3, 78, 3, 5, 5, 5, 14 };
    /**
     * Indexed by spawn type minus 8: the sprite kind and starting frame for each pickup type.
     */
    int[] kindIds = { 8, 9, 10, 11, 12, 12, 12, 12, 13, 13, 14, 15, 15, 15 };
    int[] kindVariants = { 0, 0, 0, 0, 0, 1, 2, 3, 0, 1, 0, 0, 1, 2 };
    int stairStep;
    /**
     * Frames left in which most enemy contact checks are off and the player blinks.
     */
    int invulnTimer = 0;
    final int spawnLimit = 100;
    int switchSlot = 0;
    int animTick = 0;
    boolean bounced;
    int cameraX;
    int cameraY;
    int screenX;
    int screenY;
    /**
     * Scratch values shared by tileAt, breakBlock and the door state. Every call overwrites them,
     * so they hold nothing that lasts between calls.
     */
    int tileIndex;
    int tileCol;
    int tileBit;
    int tileNibble;

    public void loadLevel(String name) {
        // stage counts from 1. stageRects and spawnPoints are read at stage - 1, while goalX and
        // thresholds are read at stage itself.
        stage = SnatchCanvas.level;
        exitRect[0] = this.stageRects[stage - 1][0];
        exitRect[1] = this.stageRects[stage - 1][1];
        exitRect[2] = this.stageRects[stage - 1][2];
        exitRect[3] = this.stageRects[stage - 1][3];

        exitOpen = false;

        coinCount = 0;
        collectedCount = 0;
        try {
            InputStream in = this.getClass().getResourceAsStream(name + ".mmp");
            // The read fills the 1392-byte map. A missing resource throws inside the try, and the
            // map keeps its previous contents.
            new DataInputStream(in).readFully(this.tileMap);
            in.close();
            in = null;
            System.gc();
        } catch (Exception e) {
        }

        // Freeing every slot first makes spawnEntity fill slots in record order. The first record
        // therefore lands in slot 0, which update and hitsPlayer treat as the player, and doors
        // must come seventh and eighth.
        int idx = 0;
        while (idx < 90) {
            this.kinds[idx] = 100;
            ++idx;
        }
        // Resetting the count empties drawOrder. Its stale bytes are overwritten as entities are
        // added.
        activeCount = 0;
        switchesLeft = 0;

        SnatchCanvas.hud.initView(this.spawnPoints[(stage - 1) * 2], this.spawnPoints[1 + (stage - 1) * 2], 0);
        try {
            // this loads the .omp level files in. These files are the initial objects to be spawned into the level.
            InputStream in = this.getClass().getResourceAsStream(name + ".omp");
            // The first byte is the record count, 0 to 255. At end of stream read returns -1, the
            // array size becomes negative, and the exception is swallowed below.
            int val = in.read();
            this.scriptData = new byte[val * 4];
            new DataInputStream(in).readFully(this.scriptData);
            in.close();

            idx = 0;
            while (idx < val) {
                // Each record is type, column, row and a parameter. x is (column - 1) * 8, and y
                // puts the sprite's bottom on the bottom of the tile row: row 5 with a 32-row
                // sprite gives 5 * 8 + 8 - 32 = 16. Types 8 to 21 are pickups. For example, type
                // 13 gives pickupType 5, which is kind 12, frame 1 and 2000 points.
                if (scriptData[idx * 4] > 7 && scriptData[idx * 4] < 22) {
                    int pickupType = scriptData[idx * 4] - 8;
                    int kind = kindIds[pickupType];
                    int variant = kindVariants[pickupType];
                    this.coinCount++;
                    // The record's last byte goes into directions, which for a pickup names the
                    // slot of a linked entity that makes taking it dangerous.
                    this.spawnEntity((byte) kind, (byte) 8,
                            (short) ((scriptData[1 + idx * 4] - 1) * 8),
                            (short) (scriptData[2 + idx * 4] * 8 + 8 - sprites[kind].rows), scriptData[3 + idx * 4],
                            (byte) variant);
                    this.states[lastSlot] = 8;
                    // spawnEntity zeroes counters, so the pickup type is stored after the call.
                    this.counters[lastSlot] = (byte) pickupType;
                } else {
                    // Other types use their own number as both kind and state, apart from the
                    // remapping below.
                    int kind = scriptData[idx * 4];
                    int state = scriptData[idx * 4];
                    // Types above 21 reuse lower kinds and states. Type 22 becomes kind 16 in
                    // state 9, type 23 kind 17 in state 10, and type 24 kind 18 in state 11. Only
                    // type 22 counts toward switchesLeft, which state 10 needs to reach zero. The
                    // kind must stay below 19 because sprites has 19 entries.
                    if (kind > 21) {
                        if (kind == 22) {
                            switchesLeft++;
                        }
                        kind -= 6;
                        state -= 13;
                    }
                    spawnEntity((byte) kind, (byte) state, (short) ((scriptData[1 + idx * 4] - 1) * 8),
                            (short) (scriptData[2 + idx * 4] * 8 + 8 - sprites[kind].rows),
                            scriptData[3 + idx * 4], (byte) 0);
                    // Kind 5 always starts moving right, whatever the record says. Kinds 3, 6, 17
                    // and 18 get fixed pixel nudges from the standard placement.
                    if (kind == 5) {
                        this.directions[lastSlot] = 1;
                    }
                    if (kind == 6 || kind == 17 || kind == 3) {
                        this.yPos[lastSlot] -= 3;
                    }
                    if (kind == 18) {
                        this.yPos[lastSlot] -= 4;
                        this.xPos[lastSlot] += 5;
                    }
                }
                ++idx;
            }
        } catch (Exception e) {
        }

        // Clears the jump and exit-sequence flags, so a reloaded level does not start mid-jump or
        // mid-fade.
        this.jumping = false;
        chargeCount = 0;
        reachedGoal = false;
        enemiesStomped = 0;
        exiting = false;
        finishing = false;
        fadeStep = 5;
        restarting = false;
        fadeIn = true;
        riding = false;
        randomRoll = randomInt(1000);
        messageTimer = 0;
        // From stage 3 on, showingStartHint is set. While it is set, entering the hud clip
        // rectangle hurts the player, until the border switch (parameter 100) clears it.
        if (stage > 2) {
            showingStartHint = true;
        } else {
            showingStartHint = false;
        }
        scriptData = null;

        sprites[0].visible = 1;
        System.gc();
        SnatchCanvas.timerRunning = true;
    }

    public Level() {
        this.sprites = new IndexedImage[19];
        this.iconSprite = null;
        this.markerSprite = null;

        this.tileMap = new byte[1392];

        this.drawOrder = new byte[90];

        this.kinds = new byte[90];
        this.xPos = new short[90];
        this.yPos = new short[90];
        this.states = new byte[90];
        this.frames = new byte[90];
        this.directions = new byte[90];
        this.phases = new byte[90];
        this.flags = new int[90];
        this.widths = new short[90];
        this.heights = new short[90];
        this.counters = new byte[90];
        this.subTimers = new byte[90];
        this.active = new boolean[90];
        this.visible = new boolean[90];
        // Indexed by kind. Entries past index 18 cannot be reached, because every spawn reads
        // sprites[kind] first.
        this.priorities = new byte[] { 3, 1, 1, 1, 2, 2, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1 };

        // Points per pickup type, added to timeBonus on collection. Types 10 to 13 give 0.
        this.scoreValues = new int[] { 1000, 1000, 1000, 15000, 1500, 2000, 2500, 11000, 3000,
                20000, 0, 0, 0, 0 };
        this.labels = new String[] { SnatchCanvas.strings[39], SnatchCanvas.strings[39], SnatchCanvas.strings[39],
                SnatchCanvas.strings[40], SnatchCanvas.strings[41], SnatchCanvas.strings[41], SnatchCanvas.strings[41], SnatchCanvas.strings[42],
                SnatchCanvas.strings[43], SnatchCanvas.strings[44], SnatchCanvas.strings[45], SnatchCanvas.strings[46], SnatchCanvas.strings[46],
                SnatchCanvas.strings[46] };

        // timeBonus each stage needs for collecting to open the exit. The check is skipped on
        // stage 4.
        this.thresholds = new int[] { 0, 11000, 20000, 20000, 0 };
        this.collected = new int[20];
        this.scriptData = null;
        this.lastSlot = 0;
        pendingCount = 0;
        lastScore = 0;
        try {
            // The images sit back to back in a fixed order: icon, marker, the 19 kind sprites,
            // then the end sprite. Each IndexedImage consumes its part of the stream, so this read
            // order has to match the file.
            InputStream in = this.getClass().getResourceAsStream("Spr1.dat");
            this.iconSprite = new IndexedImage(in);
            this.markerSprite = new IndexedImage(in);
            for (int idx = 0; idx < 19; ++idx) {
                this.sprites[idx] = new IndexedImage(in);
            }
            this.endSprite = new IndexedImage(in);
            // Sprites 7 to 11 and the end sprite are marked non-transparent.
            this.sprites[7].transparent = false;
            this.sprites[8].transparent = false;
            this.sprites[9].transparent = false;
            this.sprites[10].transparent = false;
            this.sprites[11].transparent = false;
            this.endSprite.transparent = false;
            in.close();
            in = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Takes the lowest free slot, stores phase in directions and variant in frames, copies the
     * size from the kind's sprite and inserts the slot into drawOrder. visible starts false, so
     * update ignores the new entity until render has drawn it once.
     */
    public void spawnEntity(byte kind, byte state, short x, short y, byte phase, byte variant) {
        int idx = 0;
        while (idx < 90) {
            if (this.kinds[idx] == 100) {
                this.kinds[idx] = kind;
                this.directions[idx] = phase;
                this.active[idx] = true;
                this.visible[idx] = false;
                this.widths[idx] = sprites[this.kinds[idx]].width;
                this.heights[idx] = sprites[this.kinds[idx]].rows;
                this.states[idx] = state;
                this.xPos[idx] = x;
                this.yPos[idx] = y;
                this.counters[idx] = 0;
                this.flags[idx] = 0;
                this.frames[idx] = variant;
                this.subTimers[idx] = 0;
                this.lastSlot = idx;
                break;
            }
            ++idx;
        }
        // keep the draw order sorted by priority, then by bottom edge
        int insertAt = 0;
        // The scan stops before the first entry with a higher priority value, or with equal
        // priority and a bottom edge at or below the new one. Example: priorities 1, 1, 3 with
        // bottoms 40 and 60, and a new priority-1 entity with bottom 50, inserts at position 1.
        while (insertAt < activeCount) {
            if (priorities[kinds[idx]] < priorities[this.kinds[drawOrder[insertAt]]]) {
                break;
            }
            if (priorities[kinds[idx]] == priorities[this.kinds[drawOrder[insertAt]]]) {
                if (this.yPos[idx] + heights[idx] <= this.yPos[drawOrder[insertAt]] + this.heights[this.drawOrder[insertAt]]) {
                    break;
                }
            }
            ++insertAt;
        }
        int pos = activeCount;
        // Shifts the tail right by one to open the gap. This needs activeCount below 90.
        while (pos > insertAt) {
            drawOrder[pos] = drawOrder[pos - 1];
            --pos;
        }
        this.drawOrder[insertAt] = (byte) idx;
        ++this.activeCount;
    }

    /**
     * Takes a position in drawOrder, not a slot id. It closes the gap and frees the slot, while
     * the per-slot arrays keep their old values until spawnEntity reuses the slot. Callers inside
     * update then decrement their loop index so the entry that moved into this position is still
     * processed.
     */
    public void removeAt(int slot) {
        byte id = this.drawOrder[slot];
        int idx = slot;
        while (idx < activeCount - 1) {
            this.drawOrder[idx] = this.drawOrder[idx + 1];
            ++idx;
        }
        --activeCount;
        this.kinds[id] = 100;
    }

    public void update() {
        // The camera comes from the hud every frame. The popup stores cameraY-relative coordinates
        // taken from here.
        cameraX = SnatchCanvas.hud.pixelX;
        cameraY = SnatchCanvas.hud.pixelY;
        bobPhase += bobDir;
        showingDoorBar = false;
        warning = false;
        // Flipping at 9 and at 0 makes bobPhase run 0 to 9 and back over 18 frames.
        if (bobPhase > 8 || bobPhase == 0) {
            bobDir *= -1;
        }
        if (invulnTimer > 0) {
            invulnTimer--;
        }
        // animTick alternates 0 and 1. Conveyor tiles 6 and 7 move things only on tick 0, which is
        // 1 px every two frames.
        ++animTick;
        if (animTick > 1) {
            animTick = 0;
        }
        // Entities run in drawOrder. Some states return instead of break, which ends this frame's
        // update for every entity after them.
        for (int idx = 0; idx < activeCount; ++idx) {
            byte id = drawOrder[idx];
            if (!visible[id]) {
                continue;
            }
            switch (states[id]) {
                // State 0 is the player in slot 0. Its motion is split across jumping, climbing,
                // onStairs and ducking. At most one branch below runs per frame, and each ends
                // with break.
                case 0: {
                    // Parses as finishing || riding || (exiting && !restarting).
                    if (finishing || riding || exiting && !restarting) {
                        break;
                    }
                    // Touching the open exit ends play. It sets state 15 unless the goal pickup
                    // was taken, or, before stage 4, timeBonus reached the stage threshold; in
                    // those cases it sets state 12.
                    if (exitOpen && hitsPlayer(exitRect[0], exitRect[2], exitRect[1], exitRect[3])) {
                        if (!reachedGoal && (stage >= 4 || SnatchCanvas.timeBonus < thresholds[stage])) {
                            SnatchCanvas.state = 15;
                        } else {
                            SnatchCanvas.state = 12;
                        }
                        SnatchCanvas.subState = 0;
                        SnatchCanvas.timerRunning = false;
                        return;
                    }
                    // The hud clip rectangle is in 8-pixel tiles, so shifting by 3 turns it into
                    // pixels for hitsPlayer.
                    if (showingStartHint && hitsPlayer(SnatchCanvas.hud.clipLeft << 3, SnatchCanvas.hud.clipRight << 3,
                            SnatchCanvas.hud.clipTop << 3, SnatchCanvas.hud.clipBottom << 3)) {
                        showingStartHint = false;
                        hurtPlayer();
                    }
                    // The player must straddle goalX[stage] while not jumping. Action starts the
                    // exit sequence with startFloor taken from y: y 116 gives 3 - 116 / 58 = 1.
                    // Without action, only stage 1 reacts, keeping a hint up.
                    if (levelIntro && !jumping && (pressingAction
                            || stage == 1 && messageTimer == 0) && goalX[stage] < xPos[0] + widths[0]
                            && goalX[stage] > xPos[0]) {
                        if (pressingAction) {
                            exiting = true;
                            frames[0] = 0;
                            startFloor = 3 - yPos[id] / 58;
                            break;
                        }
                        message = SnatchCanvas.strings[47];
                        messageTimer = 6;
                    }
                    if (cooldown > 0) {
                        --cooldown;
                    }
                    // Probes the tile under the feet, 10 px in from the left. Empty starts a fall
                    // at speed 8, tile 5 shows a message, and tiles 6 and 7 carry the player left
                    // and right.
                    int below = tileAt(xPos[id] + 10, yPos[id] + 32);
                    if (below == 0 && !jumping) {
                        jumping = true;
                        longJump = false;
                        cycleStep = 0;
                        yFixed = yPos[id] << 4;
                        jumpDir = 1;
                        jumpSpeed = 8;
                    } else {
                        if (below == 5) {
                            message = SnatchCanvas.strings[48];
                            messageTimer = 6;
                        }
                        if ((below == 6 || below == 7) && animTick == 0) {
                            if (below == 6) {
                                --xPos[id];
                            } else {
                                ++xPos[id];
                            }
                        }
                    }

                    bounced = false;

                    // Pressing down looks for tile 1, then tile 3, under the feet: at the centre,
                    // then 6 px right, then 6 px left, shifting the player to the one found. Tile
                    // 1 starts the downward climbing sequence and tile 3 the downward stairs
                    // sequence. If neither is found, the player ducks.
                    if (pressingDown && !onStairs && !ducking && !jumping && !climbing) {
                        if (tileAt(xPos[id] + 10, yPos[id] + 32) == 1) {
                            bounced = true;
                        } else if (tileAt(xPos[id] + 16, yPos[id] + 32) == 1) {
                            xPos[id] += 6;
                            bounced = true;
                        } else if (tileAt(xPos[id] + 4, yPos[id] + 32) == 1) {
                            xPos[id] -= 6;
                            bounced = true;
                        }
                        if (bounced) {
                            flags[id] = 0;
                            facing = 0;
                            animState = 9;
                            jumpDir = 1;
                            climbing = true;
                            // Masking with 65528 snaps x down to a multiple of 8, and the extra 8
                            // moves onto the ladder column if needed. Example: x 53 becomes 48,
                            // then 56 if tile 1 is not under x + 10, then 58 after the +2.
                            xPos[id] &= 65528;
                            if (tileAt(xPos[id] + 10, yPos[id] + 32) != 1) {
                                xPos[id] += 8;
                            }
                            xPos[id] += 2;
                            yPos[id] += 8;
                            frames[id] = 9;
                            subTimers[id] = 0;
                            break;
                        } else if (tileAt(xPos[id] + 11, yPos[id] + 32) == 3) {
                            bounced = true;
                        } else if (tileAt(xPos[id] + 17, yPos[id] + 32) == 3) {
                            xPos[id] += 6;
                            bounced = true;
                        } else if (tileAt(xPos[id] + 5, yPos[id] + 32) == 3) {
                            xPos[id] -= 6;
                            bounced = true;
                        }
                        if (bounced) {
                            animState = 5;
                            jumpDir = 1;
                            onStairs = true;
                            // Same snap for stairs. Tile 3 one row further down on the right means
                            // the stairs descend to the right (facing 0). On the left it means
                            // they descend to the left (facing 1, flags 8192).
                            xPos[id] &= 65528;
                            if (tileAt(xPos[id] + 11, yPos[id] + 32) != 3) {
                                xPos[id] += 8;
                            }
                            if (tileAt(xPos[id] + 19, yPos[id] + 41) == 3) {
                                flags[id] = 0;
                                facing = 0;
                                xPos[id] += 2;
                            }
                            if (tileAt(xPos[id] + 3, yPos[id] + 41) == 3) {
                                flags[id] = 8192;
                                facing = 1;
                            }
                            frames[id] = 5;
                            subTimers[id] = 0;
                            break;
                        } else {
                            ducking = true;
                            frames[id] = 11;
                            // This +3 is undone by the -3 when down is released in the ducking
                            // branch; the two must stay paired.
                            yPos[id] += 3;
                            break;
                        }
                    } else if (!pressingUp && SnatchCanvas.idleKey || jumping || onStairs || climbing) {
                        // Release after charging launches the jump. Under 10 frames gives speed
                        // 30, which rises 28 + 26 + ... + 2 = 210 sixteenths, about 13 px. Ten or
                        // more frames gives the long jump at 40, which rises about 23 px.
                        // lastPhase 0 means no sideways input while charging, so facing 3 goes
                        // straight up.
                        if (chargeCount > 0 && SnatchCanvas.idleKey && cooldown == 0) {
                            jumping = true;
                            cycleStep = 0;
                            yFixed = yPos[id] << 4;
                            jumpDir = -1;
                            if (chargeCount < 10) {
                                jumpSpeed = 30;

                                longJump = false;
                            } else {
                                longJump = true;
                                subTimers[id] = 0;
                                jumpSpeed = 40;
                            }
                            if (lastPhase == 0) {
                                facing = 3;
                            } else {
                                facing = directions[id];
                            }
                            boostTime = 10;
                            chargeCount = 0;
                        }
                        // A climb moves 4 px every 5 frames and mirrors the sprite at each step.
                        // Going up ends when tile 1 is gone at y + 24, with 4 px more; going down
                        // ends when tile 1 is gone under the feet.
                        if (climbing) {
                            subTimers[id]++;
                            if (subTimers[id] > 4) {
                                subTimers[id] = 0;
                                if (flags[id] == 0) {
                                    flags[id] = 8192;
                                } else {
                                    flags[id] = 0;
                                }
                                if (jumpDir == -1) {
                                    yPos[id] -= 4;
                                    if (tileAt(xPos[id] + 11, yPos[id] + 24) != 1) {
                                        yPos[id] -= 4;
                                        climbing = false;
                                    }
                                    break;
                                } else {
                                    yPos[id] += 4;
                                    if (tileAt(xPos[id] + 11, yPos[id] + 32) != 1) {
                                        climbing = false;
                                    }
                                }
                            }
                            break;
                        }
                        // Every 5 frames animState moves from 5 into an alternation of 8, 7 and 6,
                        // 7. Each step moves x by stairStep toward facing and sometimes moves y
                        // by 8. Going up, the sequence ends at the first frame 7 unless pressingUp
                        // is set and tile 3 continues ahead. Going down, it ends at frame 7 once
                        // down is released or tile 3 is gone under the feet.
                        if (onStairs) {
                            subTimers[id]++;
                            if (subTimers[id] > 4) {
                                if (jumpDir == -1) {
                                    subTimers[id] = 0;
                                    if (animState == 5) {
                                        flipped = true;
                                        stairStep = 2;
                                        animState = 8;
                                    } else if (animState == 8 || animState == 6) {
                                        animState = 7;
                                        stairStep = 6;
                                        yPos[id] -= 8;
                                    } else if (animState == 7) {
                                        if (flipped) {
                                            flipped = false;
                                            stairStep = 2;
                                            animState = 6;
                                        } else {
                                            flipped = true;
                                            animState = 8;
                                            stairStep = 2;
                                        }
                                    }
                                    // One full cycle moves 8 px sideways per 8 px of height in
                                    // either direction. Going up, the steps are +2, then +6 with 8
                                    // up. Going down, they are +5 with 8 down, then +3.
                                    if (facing == 0) {
                                        xPos[id] += stairStep;
                                    } else {
                                        xPos[id] -= stairStep;
                                    }
                                    frames[id] = (byte) animState;
                                    if (animState == 7) {
                                        if (!pressingUp) {
                                            onStairs = false;
                                        } else {
                                            boolean ok = true;
                                            if (facing == 0) {
                                                if (tileAt(xPos[id] + 19, yPos[id] + 31) != 3) {
                                                    ok = false;
                                                }
                                            } else if (tileAt(xPos[id], yPos[id] + 31) != 3) {
                                                ok = false;
                                            }
                                            if (ok == false) {
                                                onStairs = false;
                                            }
                                        }
                                    }
                                } else {
                                    subTimers[id] = 0;
                                    if (animState == 5) {
                                        flipped = true;
                                        stairStep = 5;
                                        animState = 6;
                                        yPos[id] += 8;
                                    } else if (animState == 8 || animState == 6) {
                                        animState = 7;
                                        stairStep = 3;
                                    } else if (animState == 7) {
                                        yPos[id] += 8;
                                        stairStep = 5;
                                        if (flipped) {
                                            flipped = false;
                                            animState = 8;
                                        } else {
                                            flipped = true;
                                            animState = 6;
                                        }
                                    }
                                    if (facing == 0) {
                                        xPos[id] += stairStep;
                                    } else {
                                        xPos[id] -= stairStep;
                                    }
                                    frames[id] = (byte) animState;
                                    if (animState == 7 && (!pressingDown
                                            || tileAt(xPos[id] + 11, yPos[id] + 32) != 3)) {
                                        onStairs = false;
                                    }
                                }
                            }
                            break;
                        }
                        if (ducking) {
                            if (!pressingDown) {
                                ducking = false;
                                frames[id] = 0;
                                yPos[id] -= 3;
                            }
                            break;
                        }
                        // Walking moves 1 px a frame unless a tile 2 wall is at mid height just
                        // ahead, at x + 21 to the right or x to the left. Every 3 frames animState
                        // steps 1 to 6, showing frames 1, 2, 3, 4, 3, 2.
                        if (!jumping) {
                            if (phases[id] > 0) {
                                if (directions[id] == 0) {
                                    if (tileAt(xPos[id] + 21, yPos[id] + 16) != 2) {
                                        ++xPos[id];
                                        flags[id] = 0;
                                    } else {
                                        animState = 0;
                                        frames[id] = 0;
                                    }
                                } else if (tileAt(xPos[id], yPos[id] + 16) != 2) {
                                    --xPos[id];
                                    flags[id] = 8192;
                                } else {
                                    frames[id] = 0;
                                    animState = 0;
                                }
                                ++subTimers[id];
                                if (subTimers[id] > 2) {
                                    subTimers[id] = 0;
                                    ++animState;
                                    if (animState > 6) {
                                        animState = 1;
                                    }
                                    if (animState > 4) {
                                        frames[id] = (byte) (8 - animState);
                                        break;
                                    }
                                    frames[id] = (byte) animState;
                                }
                                break;
                            }
                            frames[id] = 0;
                            animState = 0;
                            break;
                        } else {
                            int tileL;
                            boolean done = false;
                            // Falling adds 2 to the speed before moving. yFixed is in sixteenths,
                            // so speed 32 moves 2 px in that frame.
                            if (jumpDir > 0) {
                                frames[id] = 10;
                                jumpSpeed += 2;
                                yFixed += jumpSpeed;
                                nextY = (short) (yFixed >> 4);
                                if (nextY - yPos[id] > 4) {
                                    // fall in 4-pixel steps so fast drops still hit the ground
                                    int step = yPos[id] + 4;
                                    while (step < nextY + 5) {
                                        if (step >= nextY) {
                                            yPos[id] = nextY;
                                        } else {
                                            yPos[id] = (short) step;
                                        }
                                        if (tileAt(xPos[id] + 11, yPos[id] + 32) > 0) {
                                            done = true;
                                            break;
                                        }
                                        step += 4;
                                    }
                                } else {
                                    yPos[id] = nextY;
                                }
                            } else {
                                // Rising shows frame 11. A tile 2, 6 or 7 at head height (y + 10),
                                // or going above y = -6, turns the jump into a fall at half the
                                // speed.
                                frames[id] = 11;
                                jumpSpeed -= 2;
                                yFixed -= jumpSpeed;
                                nextY = (short) (yFixed >> 4);
                                yPos[id] = nextY;
                                tileL = tileAt(xPos[id] + 11, yPos[id] + 10);
                                if (tileL == 2 || tileL == 6 || tileL == 7 || yPos[id] < -6) {
                                    jumpDir = 1;
                                    jumpSpeed >>= 1;
                                }
                                // Speed going below zero is the top of the arc. It is made
                                // positive and falling begins.
                                if (jumpSpeed < 0) {
                                    jumpSpeed *= -1;
                                    jumpDir = 1;
                                }
                            }
                            animState = 0;
                            // Sideways input during the jump steers. Facing 2 or 3 means no
                            // sideways drift.
                            if (phases[id] != 0) {
                                facing = directions[id];
                            }
                            if (facing == 0) {
                                flags[id] = 0;
                                // Drift of 1 px a frame checks walls at mid and foot height.
                                // Hitting one sets facing 2 for the rest of the jump.
                                if (tileAt(xPos[id] + 21, yPos[id] + 16) != 2 && tileAt(xPos[id] + 21, yPos[id] + 31) != 2) {
                                    ++xPos[id];
                                } else {
                                    facing = 2;
                                }
                            } else if (facing == 1) {
                                flags[id] = 8192;
                                if (tileAt(xPos[id], yPos[id] + 16) != 2 && tileAt(xPos[id], yPos[id] + 31) != 2) {
                                    --xPos[id];
                                } else {
                                    facing = 2;
                                }
                            } else {
                                // 61440 keeps bits 12 to 15, so the small spin values ORed in
                                // below are cleared while 8192 survives.
                                flags[id] &= 61440;
                            }
                            // In a long jump, once the speed drops under 30, frame 12 shows and
                            // cycleStep advances every 3 frames through 1, 2, 3, ORing 270, 180
                            // and 90 into flags; reaching 4 resets it to 0. Frame 12 also makes
                            // hitsPlayer use its other player box.
                            if (longJump && jumpSpeed < 30) {
                                frames[id] = 12;
                                ++subTimers[id];
                                if (subTimers[id] > 2) {
                                    subTimers[id] = 0;
                                    ++cycleStep;
                                }
                                if (cycleStep == 1) {
                                    flags[id] |= 270;
                                } else if (cycleStep == 2) {
                                    flags[id] |= 180;
                                } else if (cycleStep == 3) {
                                    flags[id] |= 90;
                                } else {
                                    cycleStep = 0;
                                }
                            }
                            // Landing needs a non-empty tile at the feet, with the probe at most 4
                            // px into it or ground already found by the stepped fall. Tile 1 under
                            // the centre, with tile 0 or 1 at x + 3, is fallen through.
                            if (jumpDir > 0) {
                                int probeY = yPos[id] + 32;
                                tileL = tileAt(xPos[id] + 11, probeY);
                                if (tileL > 0) {
                                    boolean extra = tileL == 1 && tileAt(xPos[id] + 3, probeY) < 2;
                                    if (!extra && ((probeY & 7) <= 4 || done)) {
                                        // Snaps to the top of the tile. A probe at 77 becomes 72,
                                        // so y becomes 40.
                                        probeY &= 65528;
                                        flags[id] &= 61440;
                                        yPos[id] = (short) (probeY - 32);
                                        // Tile 5 rebounds. Landing at speed 20 goes back up at 12,
                                        // or at 42 with pressingUp. With too little speed and up
                                        // not held, the jump ends normally.
                                        if (tileL == 5) {
                                            jumpSpeed -= 8;
                                            cycleStep = 0;
                                            longJump = false;
                                            boolean keepJump = false;
                                            if (jumpSpeed > 0) {
                                                keepJump = true;
                                                yFixed = yPos[id] << 4;
                                                jumpDir = -1;
                                                boostTime = 10;
                                            }
                                            if (pressingUp) {
                                                keepJump = true;
                                                jumpSpeed += 30;
                                            }
                                            if (keepJump) {
                                                break;
                                            }
                                        }
                                        // Landing ends the jump and blocks a new charged jump for
                                        // 6 frames.
                                        cooldown = 6;
                                        jumping = false;
                                    }
                                }
                            }
                            break;
                        } 
                    } else {
                        // With no direction input, standing over tile 1 starts an upward climbing
                        // sequence, and tile 3 to the right or left starts an upward stairs
                        // sequence. These use the same centre, +6 and -6 probes as pressing down.
                        if (phases[id] == 0) {
                            bounced = false;
                            if (tileAt(xPos[id] + 10, yPos[id] + 31) == 1) {
                                bounced = true;
                            } else if (tileAt(xPos[id] + 16, yPos[id] + 31) == 1) {
                                xPos[id] += 6;
                                bounced = true;
                            } else if (tileAt(xPos[id] + 4, yPos[id] + 31) == 1) {
                                xPos[id] -= 6;
                                bounced = true;
                            }
                            if (bounced) {
                                flags[id] = 0;
                                facing = 0;
                                animState = 9;
                                jumpDir = -1;
                                climbing = true;
                                xPos[id] &= 65528;
                                if (tileAt(xPos[id] + 10, yPos[id] + 31) != 1) {
                                    xPos[id] += 8;
                                }
                                xPos[id] += 2;
                                frames[id] = 9;
                                subTimers[id] = 0;
                                break;
                            } else if (tileAt(xPos[id] + 19, yPos[id] + 31) == 3) {
                                bounced = true;
                            } else if (tileAt(xPos[id] + 25, yPos[id] + 31) == 3) {
                                xPos[id] += 6;
                                bounced = true;
                            } else if (tileAt(xPos[id] + 13, yPos[id] + 31) == 3) {
                                xPos[id] -= 6;
                                bounced = true;
                            }
                            if (bounced) {

                                flags[id] = 0;
                                facing = 0;
                                animState = 5;
                                jumpDir = -1;
                                onStairs = true;

                                xPos[id] &= 65528;
                                if (tileAt(xPos[id] + 19, yPos[id] + 31) != 3) {
                                    xPos[id] += 8;
                                }
                                xPos[id]++;

                                frames[id] = 5;
                                subTimers[id] = 0;
                                break;
                            } else if (tileAt(xPos[id], yPos[id] + 31) == 3) {
                                bounced = true;
                            } else if (tileAt(xPos[id] + 6, yPos[id] + 31) == 3) {
                                xPos[id] += 6;
                                bounced = true;
                            } else if (tileAt(xPos[id] - 6, yPos[id] + 31) == 3) {
                                xPos[id] -= 6;
                                bounced = true;
                            }
                            if (bounced) {
                                flags[id] = 8192;
                                facing = 1;
                                animState = 5;

                                jumpDir = -1;
                                onStairs = true;
                                xPos[id] &= 65528;
                                if (tileAt(xPos[id], yPos[id] + 31) != 3) {
                                    xPos[id] += 8;
                                }
                                xPos[id]++;
                                frames[id] = 5;
                                subTimers[id] = 0;

                                break;
                            }
                        }
                        // The input is being held: each frame adds to chargeCount, and the current
                        // sideways input is kept in lastPhase for the launch.
                        ++chargeCount;
                        lastPhase = phases[id];
                        if (directions[id] == 0) {
                            flags[id] = 0;
                        } else {
                            flags[id] = 8192;
                        }
                        frames[id] = 10;
                    }
                    break;
                }
                // Bonus pickup. Touching it adds one to SnatchCanvas.bonus, which state 6 spends
                // to open a block, and removes it.
                case 1: {
                    if (hitsPlayer(xPos[id], xPos[id] + widths[id], yPos[id], yPos[id] + heights[id])) {
                        SnatchCanvas.sound.play(6);
                        SnatchCanvas.bonus++;
                        removeAt(idx);
                        --idx;
                    }
                    break;
                }
                // Horizontal mover. phases cycles 0, 1, 2, so it moves on two of every three
                // frames. After 49 moves counters wraps and the direction flips. It hurts on
                // contact only while active; once a switch clears active, its frames alternate 1
                // and 2 instead of 0 and 1.
                case 2: {
                    if (phases[id] != 2) {
                        ++phases[id];
                        ++counters[id];
                        if (counters[id] > 48) {
                            counters[id] = 0;
                            directions[id] *= -1;
                        }
                        xPos[id] += directions[id];
                    } else {
                        phases[id] = 0;
                    }
                    ++subTimers[id];
                    if (subTimers[id] > 4) {
                        subTimers[id] = 0;
                        ++frames[id];
                        if (active[id]) {
                            if (frames[id] > 1) {
                                frames[id] = 0;
                            }
                        } else if (frames[id] > 2) {
                            frames[id] = 1;
                        }
                    }
                    if (invulnTimer == 0 && active[id]) {
                        if (hitsPlayer(xPos[id], xPos[id] + widths[id], yPos[id], yPos[id] + heights[id])) {
                            hurtPlayer();
                        }
                    }
                    break;
                }
                // Vertical mover. It moves on six of every seven frames and turns after 40 moves
                // of step 1. Its contact box is a 2 by 2 square 6 px in from its corner. It is
                // removed once a switch clears active.
                case 3: {
                    if (phases[id] != 6) {
                        ++phases[id];
                        counters[id] += Math.abs(directions[id]);
                        if (counters[id] > 39) {
                            counters[id] = 0;
                            directions[id] *= -1;
                        }
                        yPos[id] += directions[id];
                    } else {
                        phases[id] = 0;
                    }
                    if (invulnTimer == 0) {
                        if (hitsPlayer(xPos[id] + 6, xPos[id] + 8, yPos[id] + 6, yPos[id] + 8)) {
                            hurtPlayer();
                        }
                    }
                    if (!active[id]) {
                        removeAt(idx);
                        --idx;
                    }
                    break;
                }
                // Every 61 frames it flips sides and shifts 8 px. From counter 21 to 60 it hurts a
                // player who is not ducking inside a 20 by 30 zone beside it: left when flags is
                // 0, right otherwise. render draws this zone with two lines.
                case 4: {
                    ++counters[id];
                    if (counters[id] > 60) {
                        counters[id] = 0;
                        if (flags[id] == 0) {
                            flags[id] = 8192;
                            xPos[id] += 8;
                        } else {
                            flags[id] = 0;
                            xPos[id] -= 8;
                        }
                    }
                    if (!ducking && !finishing && !riding && invulnTimer == 0) {
                        if (counters[id] > 20) {
                            if (flags[id] == 0) {
                                if (hitsPlayer(xPos[id] - 22, xPos[id] - 2, yPos[id] + 15, yPos[id] + 45)) {
                                    hurtPlayer();
                                }
                            } else if (hitsPlayer(xPos[id] + 18, xPos[id] + 38, yPos[id] + 15, yPos[id] + 45)) {
                                hurtPlayer();
                            }
                        }
                    }
                    break;
                }
                // Patroller. Conveyors carry it, and it steps 1 px on subTimers 0 and 3 of a
                // 6-frame cycle. It turns after 96 steps, at a floor gap, or before a tile 2 wall
                // 4 px ahead.
                case 5: {
                    int below = tileAt(xPos[id] + 9, yPos[id] + 32);
                    if ((below == 6 || below == 7) && animTick == 0) {
                        if (below == 6) {
                            --xPos[id];
                        } else {
                            ++xPos[id];
                        }
                    }
                    if (subTimers[id] == 0 || subTimers[id] == 3) {
                        ++counters[id];
                        if (tileAt(xPos[id] + 9 + 4 * directions[id], yPos[id] + 16) == 2) {
                            below = 0;
                        }
                        if (counters[id] > 95 || below == 0) {
                            counters[id] = 0;
                            directions[id] *= -1;
                            if (flags[id] == 0) {
                                flags[id] = 8192;
                            } else {
                                flags[id] = 0;
                            }
                        }
                        xPos[id] += directions[id];
                    }
                    ++subTimers[id];
                    // Every 6 frames the frame goes to 0, then alternately to 1 or 2. active only
                    // remembers which of the two comes next.
                    if (subTimers[id] > 5) {
                        subTimers[id] = 0;
                        if (frames[id] == 0) {
                            if (active[id]) {
                                frames[id] = 1;
                                active[id] = false;
                            } else {
                                frames[id] = 2;
                                active[id] = true;
                            }
                        } else {
                            frames[id] = 0;
                        }
                    }
                    // The sight check runs when the step count's two low bits are both set. A
                    // player inside the zone ahead (x to x + 48 facing right, x - 32 to x + 16
                    // facing left) is hurt, and the patroller switches to chase state 20.
                    if (invulnTimer == 0 && (counters[id] & 3) == 3 && !finishing && !riding && !onStairs
                            && !climbing) {
                        if (directions[id] == 1) {
                            if (hitsPlayer(xPos[id], xPos[id] + 48, yPos[id] + 4, yPos[id] + 22)) {
                                hurtPlayer();
                                states[id] = 20;
                            }
                        } else if (hitsPlayer(xPos[id] - 32, xPos[id] + 16, yPos[id] + 4, yPos[id] + 22)) {
                            hurtPlayer();
                            states[id] = 20;
                        }
                    }
                    break;
                }
                // Frame 0 means not yet opened. Without pressingAction only stage 1 reacts, with a
                // short hint repeated each time messageTimer reaches 0. With pressingAction, touching it
                // with a bonus available spends one and opens it.
                case 6: {
                    if (frames[id] != 0) {
                        break;
                    }
                    if ((pressingAction || stage == 1 && messageTimer == 0) && hitsPlayer(xPos[id] - 8, xPos[id] + 24, yPos[id], yPos[id] + 30)) {
                        if (!pressingAction) {
                            message = SnatchCanvas.strings[49];
                            messageTimer = 6;
                        } else if (SnatchCanvas.bonus > 0) {
                            breakBlock(id);
                            SnatchCanvas.bonus--;
                        }
                    }
                    break;
                }
                // Animation only. Every 6 frames it cycles frames 0 and 1 while active, and 1 and
                // 2 once a switch has cleared active.
                case 7: {
                    ++subTimers[id];
                    if (subTimers[id] <= 5) {
                        break;
                    }
                    subTimers[id] = 0;
                    ++frames[id];
                    if (active[id]) {
                        if (frames[id] > 1) {
                            frames[id] = 0;
                        }
                        break;
                    }
                    if (frames[id] <= 2) {
                        break;
                    }
                    frames[id] = 1;
                    break;
                }
                // directions holds the slot of a linked entity, with 0 meaning none since slot 0
                // is the player. While that entity is active, taking the pickup also hurts the
                // player. Without pressingAction, being near the pickup raises the warning mark, and
                // from stage 3 on the pickup does nothing.
                case 8: {
                    if (!pressingAction && stage >= 3) {
                        break;
                    }
                    if (pressingAction) {
                        if (hitsPlayer(xPos[id], xPos[id] + widths[id], yPos[id], yPos[id] + heights[id])) {
                            if (directions[id] != 0 && active[directions[id]]) {
                                hurtPlayer();
                            }
                            // Points go into timeBonus and the popup. Before stage 4, reaching
                            // thresholds[stage] opens the exit and pans the camera to it, but only
                            // when flashTimer is positive and no flash runs. On stage 1, type 3's
                            // 15000 alone passes 11000.
                            lastScore = scoreValues[counters[id]];
                            --coinCount;
                            this.collected[this.collectedCount] = counters[id];
                            ++collectedCount;
                            SnatchCanvas.sound.play(6);
                            if (coinCount <= 0) {
                            }
                            popupText = lastScore + "$";
                            SnatchCanvas.timeBonus += lastScore;
                            if (stage != 4 && SnatchCanvas.timeBonus >= thresholds[stage] && SnatchCanvas.flashTimer > 0 && !SnatchCanvas.flashing) {
                                SnatchCanvas.flashing = true;
                                exitOpen = true;
                                SnatchCanvas.transitioning = true;
                                SnatchCanvas.transitionStep = 0;
                                SnatchCanvas.targetX = exitRect[0];
                                SnatchCanvas.targetY = exitRect[1];
                                SnatchCanvas.timerRunning = false;
                            }
                            showingPopup = true;
                            // popupX stays in world coordinates and render subtracts cameraX.
                            // popupY is already a screen value that render raises by 2 px a frame.
                            popupX = xPos[id] + (widths[id] >> 1);
                            popupY = yPos[id] - cameraY + bobPhase;
                            message = labels[counters[id]];
                            messageTimer = 60;
                            // Type 10 sets reachedGoal and opens the exit whatever the score.
                            // Types 10 and above are taken back out of collected, and types above
                            // 10 count toward the three that lock type 2 needs.
                            if (counters[id] == 10) {
                                if (SnatchCanvas.flashTimer > 0 && !SnatchCanvas.flashing) {
                                    SnatchCanvas.flashing = true;
                                    exitOpen = true;
                                    SnatchCanvas.transitioning = true;
                                    SnatchCanvas.transitionStep = 0;
                                    SnatchCanvas.targetX = exitRect[0];
                                    SnatchCanvas.targetY = exitRect[1];
                                    SnatchCanvas.timerRunning = false;
                                }
                                reachedGoal = true;
                                showingPopup = false;
                                collectedCount--;
                            } else if (counters[id] > 10) {
                                this.collectedCount--;
                                ++enemiesStomped;
                                showingPopup = false;
                            }
                            removeAt(idx);
                            --idx;
                        }
                        break;
                    }
                    if (directions[id] != 0 && active[directions[id]]) {
                        if (hitsPlayer(xPos[id] - 15, xPos[id] + widths[id] + 15, yPos[id] - 10, yPos[id] + heights[id] + 10)) {
                            warning = true;
                        }
                    }
                    break;
                }
                // Switch. Frame 0 means not yet pressed. directions names the slot it turns off,
                // or is 100 for the border switch. Stage 1 alone shows a hint without action.
                case 9: {
                    if (frames[id] != 0) {
                        break;
                    }
                    if ((pressingAction || stage == 1 && messageTimer == 0) && hitsPlayer(xPos[id], xPos[id] + widths[id], yPos[id], yPos[id] + 12)) {
                        if (!pressingAction) {
                            message = SnatchCanvas.strings[50];
                            messageTimer = 6;
                        } else {
                            frames[id] = 1;
                            switchesLeft--;
                            SnatchCanvas.sound.play(4);
                            // The target slot loses active. Kind 2 also stops and shows frame 2,
                            // and kind 7 shows frame 2. The message appends the target's floor, 3
                            // - y / 58. The camera then pans to the target with the timer stopped,
                            // and this frame's update ends.
                            if (directions[id] < 100) {
                                active[directions[id]] = false;
                                message = SnatchCanvas.strings[51] + (3 - yPos[directions[id]] / 58);
                                messageTimer = 60;
                                if (kinds[directions[id]] == 2) {
                                    directions[directions[id]] = 0;
                                    frames[directions[id]] = 2;
                                    subTimers[directions[id]] = 0;
                                }
                                if (kinds[directions[id]] == 7) {
                                    frames[directions[id]] = 2;
                                    subTimers[directions[id]] = 0;
                                }
                                SnatchCanvas.transitioning = true;
                                SnatchCanvas.scrollEnabled = false;
                                SnatchCanvas.transitionStep = 0;
                                SnatchCanvas.targetX = this.xPos[directions[id]];
                                SnatchCanvas.targetY = this.yPos[directions[id]];
                                SnatchCanvas.timerRunning = false;
                                return;
                            }
                            if (directions[id] == 100) {
                                message = SnatchCanvas.strings[52];
                                messageTimer = 60;
                                SnatchCanvas.hud.dimBorder();
                                showingStartHint = false;
                                SnatchCanvas.transitioning = true;
                                SnatchCanvas.transitionStep = 0;
                                // + binds tighter than >>, so this is the midpoint of the clip
                                // rectangle in pixels: clipLeft 10 and clipRight 20 give (80 +
                                // 160) >> 1 = 120.
                                SnatchCanvas.targetX = (SnatchCanvas.hud.clipLeft << 3) + (SnatchCanvas.hud.clipRight << 3) >> 1;
                                SnatchCanvas.targetY = (SnatchCanvas.hud.clipTop << 3) + (SnatchCanvas.hud.clipBottom << 3) >> 1;
                                SnatchCanvas.timerRunning = false;
                                return;
                            }
                        }
                    }
                    break;
                }
                // Lock. Frame 0 means closed. Type 1 opens once every type 22 switch has been
                // pressed. Type 2 needs enemiesStomped of at least 3. Type 3 hands over to
                // code-entry state 10 with three zeroed digits and remembers this slot in
                // switchSlot.
                case 10: {
                    if (frames[id] != 0) {
                        break;
                    }
                    if ((pressingAction || stage == 1 && messageTimer == 0) && hitsPlayer(xPos[id] - 8, xPos[id] + 24, yPos[id] + 6, yPos[id] + 36)) {
                        if (!pressingAction) {
                            message = SnatchCanvas.strings[53];
                            messageTimer = 6;
                        } else {
                            if (directions[id] == 1) {
                                if (switchesLeft <= 0) {
                                    breakBlock(id);
                                } else {
                                    message = SnatchCanvas.strings[54];
                                    messageTimer = 30;
                                }
                            }
                            if (directions[id] == 2) {
                                if (enemiesStomped >= 3) {
                                    breakBlock(id);
                                } else {
                                    message = SnatchCanvas.strings[55];
                                    messageTimer = 30;
                                }
                            }
                            if (directions[id] == 3) {
                                switchSlot = id;
                                SnatchCanvas.state = 10;
                                SnatchCanvas.digits[0] = 0;
                                SnatchCanvas.digits[1] = 0;
                                SnatchCanvas.digits[2] = 0;
                                SnatchCanvas.digitCursor = 0;
                                SnatchCanvas.codeWrong = false;
                            }
                        }
                    }
                    break;
                }
                // Door. Holding action inside its rectangle for more than 120 frames removes it
                // and opens the map. The bar render draws grows to 120 >> 3 = 15 px. Leaving the
                // rectangle, or letting go inside it, resets the count; letting go also shows a
                // warning.
                case 11: {
                    if (hitsPlayer(doorRects[id - 6][0], doorRects[id - 6][2], doorRects[id - 6][1], doorRects[id - 6][3])) {
                        if (pressingAction) {
                            doorIndex = id - 6;
                            doorTimers[doorIndex]++;
                            if (doorTimers[doorIndex] > 120) {
                                SnatchCanvas.sound.play(4);
                                showingDoorBar = false;
                                // Clears two adjacent tiles on map row (y >> 3) + 1, at packed
                                // columns (x >> 3) + 2 and + 3. An even column loses its high
                                // nibble and an odd one its low nibble, matching how tileAt reads
                                // them.
                                int col = xPos[id] >> 3;
                                int row = yPos[id] >> 3;
                                col += 2;
                                row += 1;
                                int c = col;
                                while (c < col + 2) {
                                    tileCol = c >> 1;
                                    tileBit = c & 1;
                                    tileIndex = row * 48 + tileCol;
                                    tileNibble = tileMap[tileIndex];
                                    if (tileBit == 0) {
                                        tileNibble &= 15;
                                    } else {
                                        tileNibble &= 240;
                                    }
                                    tileMap[tileIndex] = (byte) tileNibble;
                                    ++c;
                                }
                                removeAt(idx);
                                --idx;
                            } else {
                                showingDoorBar = true;
                            }
                        } else {
                            doorTimers[id - 6] = 0;
                            message = SnatchCanvas.strings[56];
                            messageTimer = 6;
                            warning = true;
                        }
                    } else {
                        doorTimers[id - 6] = 0;
                    }
                    break;
                }
                // Chase: faces the player and moves on 45 of every 48 frames, skipping counters 0,
                // 16 and 32. It falls back to state 5 on a floor gap or a tile 2 wall ahead. It
                // also falls back when the player leaves a sight zone 64 px wide, or is on stairs,
                // climbing, finishing or riding. Touching its lower body sets playerGrabbed.
                case 20: {
                    int below = tileAt(xPos[id] + 9, yPos[id] + 32);
                    if (tileAt(xPos[id] + 9 + 4 * directions[id], yPos[id] + 16) == 2) {
                        below = 0;
                    }
                    if ((below == 6 || below == 7) && animTick == 0) {
                        if (below == 6) {
                            --xPos[id];
                        } else {
                            ++xPos[id];
                        }
                    }
                    if (below == 0) {
                        states[id] = 5;
                        break;
                    }
                    if (xPos[id] > xPos[0]) {
                        directions[id] = -1;
                        flags[id] = 8192;
                    } else {
                        directions[id] = 1;
                        flags[id] = 0;
                    }
                    ++counters[id];
                    if (counters[id] > 47) {
                        counters[id] = 0;
                    }
                    if ((counters[id] & 15) != 0) {
                        xPos[id] += directions[id];
                    }
                    ++subTimers[id];
                    if (subTimers[id] > 2) {
                        subTimers[id] = 0;
                        if (frames[id] == 0) {
                            if (active[id]) {
                                frames[id] = 1;
                                active[id] = false;
                            } else {
                                frames[id] = 2;
                                active[id] = true;
                            }
                        } else {
                            frames[id] = 0;
                        }
                    }
                    if (finishing || riding || onStairs || climbing) {
                        states[id] = 5;
                        break;
                    }
                    if (directions[id] == 1) {
                        if (!hitsPlayer(xPos[id], xPos[id] + 64, yPos[id] + 4, yPos[id] + 22)) {
                            states[id] = 5;
                            break;
                        }
                    } else if (!hitsPlayer(xPos[id] - 48, xPos[id] + 16, yPos[id] + 4, yPos[id] + 22)) {
                        states[id] = 5;
                        break;
                    }
                    if (hitsPlayer(xPos[id], xPos[id] + widths[id], yPos[id] + 10, yPos[id] + heights[id])) {
                        SnatchCanvas.playerGrabbed = true;
                    }
                }
            }
        }
    }

    /**
     * Tests the rectangle x1 to x2, y1 to y2 against the player's box shrunk by 6 px at each side,
     * 3 at the top and 2 at the bottom. During frame 12 the shrink is 5 at each side and 6 at top
     * and bottom. Example: a player at x 100 with width 20 overlaps when x1 < 114 and x2 > 106.
     */
    boolean hitsPlayer(int thisX1, int thisX2, int thisY1, int thisY2) {
        if (frames[0] != 12) {
            if (thisX1 < xPos[0] + widths[0] - 6 && thisX2 > xPos[0] + 6 && thisY1 < yPos[0] + heights[0] - 2
                    && thisY2 > yPos[0] + 3) {
                return true;
            }
        } else if (thisX1 < xPos[0] + widths[0] - 5 && thisX2 > xPos[0] + 5 && thisY1 < yPos[0] + heights[0] - 6 && thisY2 > yPos[0] + 6) {
            return true;
        }
        return false;
    }

    /**
     * Opens a block by clearing five tiles in one column, rows (y >> 3) + 1 to + 5, at the packed
     * column tileAt uses for x. It then shows frame 1 and shifts the sprite right, 8 px for kind 6
     * and 11 otherwise. An index outside the map stops the clearing and skips the frame change and
     * shift.
     */
    public void breakBlock(int id) {
        SnatchCanvas.sound.play(7);
        int tx = xPos[id] >> 3;
        int ty = yPos[id] >> 3;
        tx++;
        tileCol = tx >> 1;
        tileBit = tx & 1;

        for (int idx = ty + 1; idx < ty + 6; idx++) {
            tileIndex = idx * 48 + tileCol;

            if (tileIndex < 0 || tileIndex > 1391) {
                return;
            }
            tileNibble = tileMap[tileIndex];

            if (tileBit == 0) {
                tileNibble &= 15;
            } else {
                tileNibble &= 240;
            }
            tileMap[tileIndex] = (byte) tileNibble;
        }

        frames[id] = 1;
        if (kinds[id] == 6) {
            xPos[id] += 8;
        } else {
            xPos[id] += 11;
        }
    }

    /**
     * range must be non-zero, because % by zero throws ArithmeticException.
     */
    public static int randomInt(int range) {
        return Math.abs(rng.nextInt()) % range;
    }

    public void render(Graphics g) {
        // shade pulses from 100 to 244 with bobPhase and is the varying channel in several
        // colours.
        int shade = 100 + (bobPhase << 4);
        if (riding) {
            // While riding, the player slides up to 2 px a frame toward y = (3 - targetFloor) * 56 +
            // 21; targetFloor 1 gives 133. Reaching it starts the finishing fade in restart mode.
            screenY = yPos[0] - 5 - ((3 - targetFloor) * 56 + 16);
            // Moving at most 2 px per frame lets screenY reach exactly 0, which is the only value
            // that ends riding.
            if (screenY > 0) {
                yPos[0]--;
                screenY--;
                if (screenY > 0) {
                    yPos[0]--;
                    screenY--;
                }
            }
            if (screenY < 0) {
                yPos[0]++;
                screenY++;
                if (screenY < 0) {
                    yPos[0]++;
                    screenY++;
                }
            }
            if (screenY == 0) {
                riding = false;
                fadeIn = true;
                finishing = true;
                restarting = true;
                sprites[0].visible = 1;
            }
        }
        // Exit sequence: exiting shrinks fadeStep from 5 to 0, places the player by goalX and sets
        // finishing. The block after the entity loop grows it back, hides the player at 5, then
        // starts riding and state 9. When riding ends with restarting set, the fade shrinks again
        // and this block grows it to 5 and clears exiting.
        if (exiting || finishing) {
            if (!riding) {
                screenX = goalX[stage] - cameraX - 8;
                if (!restarting) {
                    // Both branches turn a floor into the screen y of its opening: (3 - floor) *
                    // 56 + 22 in world terms, plus the 24 px offset every sprite is drawn with.
                    screenY = (3 - startFloor) * 56 + 22 - cameraY + 24;
                } else {
                    screenY = (3 - targetFloor) * 56 + 22 - cameraY + 24;
                }
                endSprite.setFrame(1);
                endSprite.setPosition((short) (screenX + 3), (short) screenY);
                endSprite.draw();
                endSprite.setPosition((short) (screenX + 8), (short) screenY);
                endSprite.draw();

                if (!finishing) {
                    endSprite.setFrame(0);
                    endSprite.setPosition((short) (screenX + 3), (short) screenY);

                    // The frame-0 pieces are drawn with width fadeStep and offset 5 - fadeStep,
                    // so they follow fadeStep as it runs from 5 to 0 and back. width is set back
                    // to 5 afterwards.
                    endSprite.width = (short) fadeStep;
                    endSprite.offset = 5 - fadeStep;
                    endSprite.draw();
                    endSprite.setPosition((short) (screenX + 8 + 5 - fadeStep), (short) screenY);

                    endSprite.offset = 0;
                    endSprite.draw();

                    endSprite.width = 5;
                    if (fadeIn) {
                        --fadeStep;
                        if (fadeStep < 0) {
                            fadeStep = 0;
                            xPos[0] = (short) (goalX[stage] - 10);
                            fadeIn = false;
                            finishing = true;
                        }
                    } else {
                        ++fadeStep;
                        if (fadeStep > 5) {
                            exiting = false;
                            fadeStep = 5;
                            fadeIn = true;
                            restarting = false;
                        }
                    }
                }
            }
        }

        // Door progress: a 17 px white box with a red bar doorTimers >> 3 px wide, which is 15 px
        // at the 120-frame limit.
        if (showingDoorBar) {
            int bx = doorRects[doorIndex][0] - cameraX;
            int by = doorRects[doorIndex][1] - cameraY;
            g.setColor(255, 255, 255);
            g.fillRect(bx - 1, by, 17, 8);
            g.setColor(255, 0, 0);
            g.fillRect(bx, by + 2, doorTimers[doorIndex] >> 3, 4);
        }
        // The exit outline is drawn only when its corner lies inside the 128 px view. The marker
        // above it shows only while bobDir is 1, which is half of each bob cycle.
        int eX = exitRect[0] - cameraX;
        int eY = exitRect[1] - cameraY + 24;
        if (eX < 128 && eX > -24 && eY > 0 && eY < 128) {
            g.setColor(shade, 255, shade);
            g.drawRect(eX, eY, exitRect[2] - exitRect[0], exitRect[3] - exitRect[1]);
            if (exitOpen) {
                if (bobDir == 1) {
                    markerSprite.setPosition((short) (eX + (exitRect[2] - exitRect[0] >> 1) - 4), (short) (eY - 8));
                    markerSprite.draw();
                }
            }
        }

        // Stage 4 also outlines both door rectangles.
        if (stage == 4) {
            for (int door = 0; door < 2; door++) {
                int ax = this.doorRects[door][0] - cameraX;
                int ay = this.doorRects[door][1] - cameraY + 24;
                if (ax >= 128 || ax <= -16 || ay <= 0 || ay >= 128) {
                    continue;
                }
                g.setColor(shade, 255, shade);
                g.drawRect(ax, ay, this.doorRects[door][2] - this.doorRects[door][0], this.doorRects[door][3] - this.doorRects[door][1]);
            }
        }
        int idx = 0;
        int n;
        byte id;
        // Paints entities in drawOrder and sets visible for the next update. Anything outside the
        // view is marked invisible, so update leaves it alone.
        while (idx < this.activeCount) {
            id = this.drawOrder[idx];
            n = this.xPos[id] - cameraX;
            int yy = this.yPos[id] - cameraY;
            if (id == 0) {
                // While invulnerable, the player is skipped on 8 of every 16 frames, which makes
                // it blink.
                if (invulnTimer > 0 && (invulnTimer & 15) > 7) {
                    ++idx;
                    continue;
                }
                if (warning) {
                    g.setColor(255, shade, shade);
                    g.setFont(SnatchCanvas.titleFont);
                    g.drawChar('!', n + 10, yy + 20, Graphics.HCENTER | Graphics.BASELINE);
                }
            }
            // The vertical cull uses 104 because sprites are drawn 24 px lower. Kinds 2 to 5 get a
            // 30 px wider horizontal margin, so an enemy just off screen keeps moving and its
            // sight lines still show.
            if (yy > 104 || yy < -this.heights[id]) {
                this.visible[id] = false;
            } else {
                int kind = this.kinds[id];
                if (kind > 1 && kind < 6) {
                    if (n < -this.widths[id] - 30 || n > 158) {
                        this.visible[id] = false;
                        ++idx;
                        continue;
                    }
                } else if (n < -this.widths[id] || n > 128) {
                    this.visible[id] = false;
                    ++idx;
                    continue;
                }
                this.visible[id] = true;
                this.sprites[kind].setPosition((short) n, (short) (yy + 24));
                this.sprites[kind].setFrame(this.frames[id]);
                this.sprites[kind].manipulation = this.flags[id];
                this.sprites[kind].draw();
                // Kind 4's lines trace the zone state 4 checks. Kind 5's yellow lines match the
                // patrol sight zone, and its red lines the wider chase zone of state 20.
                if (kind == 4) {
                    g.setColor(255, shade, shade);
                    if (this.flags[id] == 0) {
                        g.drawLine(n + 5, yy + 5 + 24, n - 22, yy + 24 + 25);
                        g.drawLine(n + 5, yy + 5 + 24, n - 2, yy + 24 + 45);
                    } else {
                        g.drawLine(n + 10, yy + 5 + 24, n + 38, yy + 24 + 25);
                        g.drawLine(n + 10, yy + 5 + 24, n + 18, yy + 24 + 45);
                    }
                } else if (kind == 5) {
                    if (this.states[id] == 5) {
                        g.setColor(255, 255, shade);
                        if (this.flags[id] == 0) {
                            g.drawLine(n + 12, yy + 6 + 24, n + 48, yy + 4 + 24);
                            g.drawLine(n + 12, yy + 6 + 24, n + 48, yy + 24 + 22);
                        } else {
                            g.drawLine(n + 6, yy + 6 + 24, n - 32, yy + 4 + 24);
                            g.drawLine(n + 6, yy + 6 + 24, n - 32, yy + 24 + 22);
                        }
                    } else {
                        g.setColor(255, shade, shade);
                        if (this.flags[id] == 0) {
                            g.drawLine(n + 12, yy + 6 + 24, n + 64, yy + 4 + 24);
                            g.drawLine(n + 12, yy + 6 + 24, n + 64, yy + 24 + 22);
                        } else {
                            g.drawLine(n + 6, yy + 6 + 24, n - 48, yy + 4 + 24);
                            g.drawLine(n + 6, yy + 6 + 24, n - 48, yy + 24 + 22);
                        }
                    }
                } else if (kind > 7 && kind < 16) {
                    // Pickup kinds 8 to 15. Kind 15 gets a yellow square that grows with bobPhase
                    // up to 18 px, and the others get the icon on alternate half-cycles.
                    if (kind == 15) {
                        g.setColor(255, 255, 0);
                        g.drawRect(n + (8 - bobPhase), yy + 24 + (8 - bobPhase), bobPhase << 1, bobPhase << 1);
                    } else if (bobDir == 1) {
                        this.iconSprite.setPosition((short) (n + (this.widths[id] - 32 >> 1)), (short) (yy + 6));
                        this.iconSprite.draw();
                    }
                }
            }
            ++idx;
        }
        // In this fade, fading in ends by moving the player 3 px down and switching to exiting.
        // Fading out hides sprite 0 at step 5, and past 5 starts riding and sets state 9.
        if (finishing && !riding) {
            endSprite.setFrame(0);
            endSprite.setPosition((short) (screenX + 3), (short) screenY);

            endSprite.width = (short) fadeStep;
            endSprite.offset = 5 - fadeStep;
            endSprite.draw();
            endSprite.setPosition((short) (screenX + 8 + 5 - fadeStep), (short) screenY);

            endSprite.offset = 0;
            endSprite.draw();

            endSprite.width = 5;
            if (fadeIn) {
                --fadeStep;
                if (fadeStep < 0) {
                    fadeStep = 0;
                    finishing = false;
                    exiting = true;
                    fadeIn = false;
                    yPos[0] += 3;
                }
            } else {
                ++fadeStep;
                if (fadeStep == 5) {
                    sprites[0].visible = 0;
                }
                if (fadeStep > 5) {
                    riding = true;
                    finishing = false;
                    fadeStep = 5;
                    SnatchCanvas.state = 9;
                }
            }
        }
        // The popup rises 2 px a frame and disappears above screen y 16.
        if (showingPopup) {
            g.setColor(255, 255, shade);
            g.setFont(SnatchCanvas.titleFont);
            g.drawString(popupText, popupX - cameraX, popupY, Graphics.HCENTER | Graphics.BASELINE);
            popupY -= 2;
            if (popupY < 16) {
                showingPopup = false;
            }
        }
        // The message sits in a 10 px black bar along the bottom of the 128 px view for
        // messageTimer frames.
        if (messageTimer > 0) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 118, 128, 10);
            g.setColor(255, 255, 100);
            g.setFont(SnatchCanvas.titleFont);
            g.drawString(message, 64, 124, Graphics.HCENTER | Graphics.BASELINE);
            --messageTimer;
        }
    }

    // the map packs two 4-bit tiles per byte, 48 bytes per row
    public int tileAt(int x, int y) {
        // The column is (x >> 3) + 1. An even column reads the high nibble and an odd one the low
        // nibble. Example: tileAt(20, 40) gives column 3, byte 5 * 48 + 1 = 241, low nibble.
        // Indexes outside the array read as 0, the empty tile, so probes just above the map find
        // nothing.
        int tx = x >> 3;
        tx++;
        tileCol = tx >> 1;
        tileBit = tx & 1;
        tileIndex = (y >> 3) * 48 + tileCol;
        if (0 <= tileIndex && tileIndex <= 1391) {
            tileNibble = tileMap[tileIndex];
            if (tileBit == 0) {
                tileNibble >>= 4;
            }
            tileNibble &= 15;
            return tileNibble;
        }
        return 0;
    }

    /**
     * Ignored while immune, on stairs or climbing. invulnTimer 100 stops most enemy hit checks
     * for 100 frames, and render blinks the player for the same time.
     */
    public void hurtPlayer() {
        if (immune || onStairs || climbing) {
            return;
        }
        SnatchCanvas.caughtCount = 0;
        SnatchCanvas.captured = false;
        invulnTimer = 100;
        SnatchCanvas.state = 7;
    }
}
