/*
 * Runs a full-screen game on a Nokia canvas: start launches a thread whose run loop advances a
 * state machine, held in the static field state, once per frame and then asks for a repaint, and
 * paint draws whatever that state shows. Key events only record keyDown and lastKey, which run
 * polls each frame. run and paint share flags such as captured and needsDraw, and some states wait
 * for paint to set one before moving on. Texts come from resource files into strings and lines,
 * while progress, high scores and two options persist through syncRecords.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Acts both as the full-screen canvas that receives keys and paints and as the Runnable that start
 * hands to a new thread, so run and paint read and write the same fields from the game thread and
 * the paint callback.
 */
public class SnatchCanvas extends FullCanvas implements Runnable {
   Snatch midlet;
   /**
    * Two on/off options, toggled on menu 2 and stored as bytes 51 and 52 of the saved record; both
    * start on.
    */
   static boolean[] optionFlags = new boolean[]{true, true};
   int delayTicks;
   /**
    * Replaced on every paint call by wrapping the Graphics passed in; paint uses it to read back
    * the screen pixels for the caught and pause screens.
    */
   static DirectGraphics directGraphics;
   public boolean running;
   boolean busy;
   boolean ready;
   /**
    * Set by keyPressed and cleared by any keyReleased. Together with lastKey it is all the input
    * run sees, polled once per frame, so a press and release that both fall between two frames are
    * never seen.
    */
   boolean keyDown;
   boolean byteFlag;
   /**
    * The most recent key code; it keeps its value after release, so every reader checks keyDown
    * first.
    */
   int lastKey;
   int livesLeft;
   /**
    * Tile map shared by the title, the menu backgrounds, the transitions and the level view; its
    * pixel buffer also receives the captured screen in states 7 and 8.
    */
   static TileMap hud;
   Level player;
   static SoundManager sound;
   int flashFlag;
   int tickCount;
   /**
    * Holds the time the current frame started, then is reused at the end of the frame for how long
    * the frame took.
    */
   long now;
   /**
    * Target milliseconds per frame: 90 during the logo fade, 40 afterwards.
    */
   int frameTime;
   IndexedImage logoSprite;
   IndexedImage bgSprite;
   IndexedImage gaugeSprite;
   NumberImage numberFont;
   /**
    * When set, the next play-screen paint draws logoSprite once more before bgSprite and the
    * numbers, then clears the flag.
    */
   boolean needRedraw;
   int screenSize;
   /**
    * Passed to hud.drawPattern in each frame of the first transition half; set to 0 or 45 before
    * some transitions.
    */
   short patternPixel;
   /**
    * Frame counter for the logo fade, 0 to 47, and for each 8-frame half of a screen transition;
    * reset to 0 whenever one of these starts.
    */
   int animStep;
   /**
    * Result of Level.randomInt(2) picked when a transition starts; the same value is passed to
    * both halves so they match.
    */
   int pattern;
   /**
    * Time of the previous countdown update; 0 until the first frame, which only records the time.
    */
   long lastTime;
   /**
    * Milliseconds gathered toward the next one-second step of the countdown; the excess over 1000
    * carries into the next second.
    */
   int elapsedMs;
   /**
    * Only while set does run advance the countdown; frames while it is clear still record
    * lastTime, so paused time is never counted later.
    */
   static boolean timerRunning;
   /**
    * Countdown of the current level; startLevel replaces the 15:15 start with the level's minutes
    * and 0 seconds.
    */
   byte seconds;
   byte minutes;
   /**
    * Set when the countdown or a capture penalty goes below zero; the next play frame turns it
    * into a lost life and the lose screen.
    */
   static boolean timeUp;
   /**
    * Set by paint once it has read the screen into hud.pixels in states 7 or 8; run waits on it,
    * and clears it when play is paused.
    */
   static boolean captured;
   static boolean playerGrabbed;
   /**
    * False only while one of the keys that set pressingUp is held during play.
    */
   static boolean idleKey = true;
   static Font titleFont;
   static Font textFont;
   final int minusOne;
   final int zero;
   final int one;
   final int two;
   final int three;
   final int four;
   final int five;
   final int six;
   static final int seven = 7;
   final int eight;
   static final int nine = 9;
   static final int ten = 10;
   static final int eleven = 11;
   static final int twelve = 12;
   final int thirteen;
   final int fourteen;
   static final int fifteen = 15;
   static final int sixteen = 16;
   /**
    * -1 logo, 0 title, 1 play, 2 and 3 transitions, 5 menus, 6 briefing, 7 caught, 8 pause
    * capture, 9 floor choice, 10 code entry, 11 lose, 12 results, 13 victory, 14 name entry,
    * 15 and 16 title cards.
    */
   static int state;
   /**
    * Screen that state 3 switches to when the transition ends; nextSub is the menuId used when
    * that screen is the menu state 5.
    */
   int nextState;
   int nextSub;
   final int zeroIndex;
   final int oneIndex;
   final int twoIndex;
   final int threeIndex;
   final int fourIndex;
   final int fiveIndex;
   /**
    * Which page state 5 shows: 0 main menu, 1 pause menu, 2 options, 3 a run of three text pages,
    * 4 a single text page, 5 the score table.
    */
   int menuId;
   int menuCursor;
   /**
    * Menu to return to when options or text pages close, so the same pages serve both the main
    * menu (0) and the pause menu (1).
    */
   int menuReturn;
   /**
    * Number of lines paint draws from lines and the upper wrap limit of the menu cursor; loadText
    * also reads this many strings, and wrapping sets it to 3.
    */
   int itemCount;
   /**
    * Step within the current state. In state 5, 0 builds the page and 1 accepts cursor and select,
    * while menu 3 uses 0, 2 and 3 for its three pages; states 6 and 12 use it as a page or phase
    * counter.
    */
   static int subState;
   int lineY;
   int lineHeight;
   int textColor;
   boolean centerText;
   boolean highlightFirst;
   /**
    * Shared text buffer of 13 entries used by the menus, the score table, the briefing pages and
    * the results; it only holds the screen that last filled it.
    */
   String[] lines;
   /**
    * Frames left before the cursor may move again; lowered once per frame in every state but play,
    * and set to 2 or 3 after each move so a held key repeats at that rate.
    */
   int inputDelay;
   final int slotCount;
   /**
    * Frames left before isSelectPressed can return true again; counted down like inputDelay.
    */
   int keyCooldown;
   final int maxItems;
   /**
    * Set when the briefing is opened from the pause menu; after its last page the game returns to
    * the pause menu instead of the level title card.
    */
   boolean skipBrief;
   /**
    * run clears it when a menu page changes; paint then skips one frame of menu drawing and sets
    * it again, so the new page is drawn from the following frame.
    */
   boolean needsDraw;
   int[] menuWidths;
   int[] menuHeights;
   int[] menuOffsets;
   /**
    * Guards loadText so each page is read from the file only once; every change of page clears it.
    */
   boolean textLoaded;
   boolean showHint;
   boolean hintCentered;
   String hintText;
   int hintColor;
   int hintY;
   /**
    * Advanced by paint each time the hint is drawn. The hint shows while it is below 7 in a cycle
    * of 15 frames, and in code entry below 10 in a cycle of 21.
    */
   int blinkFrame;
   int levelCount;
   /**
    * Frames counted since paint captured the screen for the caught state; run plays the alert at 3
    * and resumes play once it passes 19.
    */
   static int caughtCount;
   String[] levelNames;
   int enteredCode;
   /**
    * The three digits of the code being entered, hundreds first, with digitCursor pointing at the
    * one edited next.
    */
   static int[] digits = new int[]{0, 0, 0};
   static int digitCursor;
   /**
    * Set after a wrong three-digit code; guessLower then tells paint which of two hints to show.
    */
   static boolean codeWrong;
   boolean guessLower;
   int retryCount;
   /**
    * Index into rankNames from the final score: below 10000 is 0, below 20000 is 1, below 40000 is
    * 2, anything else 3.
    */
   int rank;
   String[] rankNames;
   /**
    * High score names, best first. The sixth slot receives the entry pushed out when a new score
    * is inserted; only the first five are saved or shown.
    */
   String[] names;
   int[] scores;
   /**
    * Name being entered: five characters, each '.' or a lowercase letter until the first is
    * capitalized on confirm.
    */
   char[] nameChars;
   int nameCursor;
   static int bonus;
   static int timeBonus;
   /**
    * Lives and level carry across levels; level runs from 1 to 4 and indexes levelTimes,
    * levelTextIds and the level resources.
    */
   static int lives = 5;
   static int level = 1;
   int score;
   /**
    * Starting minutes for levels 1 to 4, indexed by level - 1.
    */
   byte[] levelTimes;
   static boolean flashing;
   /**
    * Number of paints the one-minute warning text lasts. startLevel sets 128, each warning paint
    * lowers it, and once it reaches 0 the warning cannot start again in that level.
    */
   static int flashTimer;
   /**
    * Texts.bin section of each level's briefing, indexed by level - 1.
    */
   int[] levelTextIds;
   /**
    * Character index in the briefing text where the next wrapped page starts.
    */
   int textOffset;
   /**
    * Cleared by loadText when the page it just built reaches the end of the briefing text.
    */
   boolean morePages;
   /**
    * Key sequence checked on the title screen; codeIndex counts how many of its keys have been
    * matched so far.
    */
   int[] keyCodes;
   int codeIndex;
   /**
    * Camera pan to the exit when the one-minute warning starts. transitionStep counts its frames:
    * up to 19 the view follows targetX and targetY, from 20 it returns to the player, and after 26
    * the pan ends.
    */
   static boolean transitioning;
   static int targetX;
   static int targetY;
   static int transitionStep;
   /**
    * Cleared before each frame's scroll calls; the pan only advances on frames where it is still
    * clear after them.
    */
   static boolean scrolled;
   static boolean scrollEnabled;
   /**
    * Progress written to the record at the start of each level after the first and read back by
    * syncRecords(true); hasSave says a record was read and is consumed by resetProgress.
    */
   int savedLevel;
   int savedLives;
   int savedScore;
   boolean hasSave;
   /**
    * View position in tiles for the pan's jumps: the pixel coordinate divided by 8, minus 8.
    */
   int viewX;
   int viewY;
   int textFlags;
   int textX;
   /**
    * Gauge mark that matches the player's floor, and the loop index over the four marks.
    */
   int cursorSlot;
   int slotIndex;
   /**
    * All display strings, loaded from /hlp by loadHelp in the constructor; paint and run index it
    * directly.
    */
   public static String[] strings;

   /**
    * Sets every field's start value, loads the strings, turns the light on, prepares the title map
    * and reads the logo image. Nothing here starts the game thread; start does that.
    */
   public SnatchCanvas(Snatch midlet) {
      this.midlet = null;
      this.delayTicks = 0;
      this.busy = false;
      this.ready = false;
      this.now = 0L;
      this.frameTime = 40;
      this.logoSprite = null;
      this.bgSprite = null;
      this.gaugeSprite = null;
      this.numberFont = null;
      this.screenSize = 128;
      this.patternPixel = 8;
      this.animStep = 0;
      this.pattern = 0;
      this.lastTime = 0L;
      this.elapsedMs = 0;
      this.seconds = 15;
      this.minutes = 15;
      this.minusOne = -1;
      this.zero = 0;
      this.one = 1;
      this.two = 2;
      this.three = 3;
      this.four = 4;
      this.five = 5;
      this.six = 6;
      this.eight = 8;
      this.thirteen = 13;
      this.fourteen = 14;
      this.zeroIndex = 0;
      this.oneIndex = 1;
      this.twoIndex = 2;
      this.threeIndex = 3;
      this.fourIndex = 4;
      this.fiveIndex = 5;
      this.lines = new String[13];
      this.slotCount = 3;
      this.maxItems = 5;
      this.menuWidths = new int[]{0, 5, 0, 34, 31, 34, 34, 38};
      this.menuHeights = new int[]{0, 27, 29, 27, 27, 38};
      this.menuOffsets = new int[]{0, 25, 13, 31};
      this.textLoaded = false;
      this.showHint = false;
      this.hintCentered = true;
      this.hintColor = 16736352;
      this.blinkFrame = 0;
      this.levelCount = 5;
      this.guessLower = false;
      // Default high score table used until a saved record is loaded; each name has five
      // characters, which syncRecords relies on when saving.
      this.names = new String[]{"Pixel", "Nova.", "Orbit", "Comet", "Ember", "a"};
      this.scores = new int[]{60000, 50000, 40000, 30000, 15000, 0};
      this.nameChars = new char[5];
      this.levelTimes = new byte[]{12, 17, 20, 17};
      this.levelTextIds = new int[]{6, 7, 8, 9};
      // The four keys of the title screen sequence, matched in this order.
      this.keyCodes = new int[]{KEY_POUND, KEY_NUM3, KEY_NUM2, KEY_NUM0};
      this.codeIndex = 0;
      this.savedLevel = 1;
      this.savedLives = 5;
      this.savedScore = 0;
      this.hasSave = false;
      this.midlet = midlet;
      // loadHelp has to fill strings before the next lines, which read strings[0] to strings[5].
      this.loadHelp();
      this.levelNames = new String[2];
      this.levelNames[0] = strings[0];
      this.levelNames[1] = strings[1];
      this.rankNames = new String[4];
      this.rankNames[0] = strings[2];
      this.rankNames[1] = strings[3];
      this.rankNames[2] = strings[4];
      this.rankNames[3] = strings[5];
      // Nokia DeviceControl call setting light 0 to level 100.
      DeviceControl.setLights(0, 100);
      hud = new TileMap();
      // The title map is ready before the thread starts, so the title can be drawn as soon as the
      // logo fade ends.
      hud.loadMap("Title", 1);
      hud.initView(0, 0, 1);
      InputStream stream = null;

      try {
         // Logo.spr feeds the fade of state -1; an exception is ignored and leaves logoSprite
         // null.
         stream = this.getClass().getResourceAsStream("Logo.spr");
         this.logoSprite = new IndexedImage(stream);
         stream.close();
         stream = null;
         System.gc();
      } catch (Exception e) {
      }

   }

   /**
    * Sets running and state -1 before starting the thread, so the first frame shows the logo; run
    * ends as soon as running is false.
    */
   public void start() {
      Thread thread = new Thread(this);
      this.running = true;
      this.keyDown = false;
      state = -1;
      thread.start();
   }

   /**
    * Called once, from the second title frame. It swaps the logo for the HUD images, reads the
    * saved record, starts the sound manager and creates the Level used by play and by paint.
    */
   public void loadAssets() {
      // Drops the logo image first so its memory can be reclaimed before the next images are read.
      this.logoSprite = null;
      System.gc();
      // Reading the record here fills the score table, the options and the saved progress before
      // any menu shows them.
      this.syncRecords(true);
      sound = new SoundManager();
      sound.play(0);
      System.gc();
      this.player = new Level();
      InputStream stream = null;

      try {
         // Spr2.dat holds four images back to back in one stream, so the reads must stay in this
         // order.
         stream = this.getClass().getResourceAsStream("Spr2.dat");
         this.logoSprite = new IndexedImage(stream);
         this.logoSprite.transparent = false;
         this.numberFont = new NumberImage(stream, 6, 0, 4, 0, 18, 2);
         this.bgSprite = new IndexedImage(stream);
         this.bgSprite.transparent = false;
         // bgSprite is placed 17 pixels down and redrawn on every play frame.
         this.bgSprite.setPosition((short)0, (short)17);
         this.gaugeSprite = new IndexedImage(stream);
         this.gaugeSprite.transparent = false;
         stream.close();
         stream = null;
         System.gc();
      } catch (Exception e) {
      }

      // Wall set 4 is loaded again before every transition back to the menus.
      hud.loadWalls(4);
      System.gc();
      this.showHint = false;
      // Holds off cursor moves for 3 frames and selection for 5, so a key still held does not act
      // on the first frames of the title.
      this.inputDelay = 3;
      this.keyCooldown = 5;
      // textFont sets the hint when it is not centred, the warning and the name letters; titleFont
      // sets most other text.
      textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   }

   /**
    * Starts from the saved level, lives and score when hasSave is set, otherwise from level
    * 1, 5 and 0. hasSave is always cleared, so a second call starts fresh.
    */
   public void resetProgress() {
      if (this.hasSave) {
         lives = this.savedLives;
         level = this.savedLevel;
         this.score = this.savedScore;
      } else {
         lives = 5;
         level = 1;
         this.score = 0;
      }

      timerRunning = false;
      this.hasSave = false;
   }

   /**
    * Prepares the current level: writes a checkpoint from level 2 on, resets per-level flags and
    * counters, loads the level's walls, map and data, and sets the clock. level must be between 1
    * and 4.
    */
   public void startLevel() {
      scrollEnabled = true;
      // The checkpoint holds the lives, level and score at the start of this level, so the main
      // menu's second item can resume from here; level 1 never writes one.
      if (level > 1) {
         this.savedLives = lives;
         this.savedLevel = level;
         this.savedScore = this.score;
         this.syncRecords(false);
      }

      transitioning = false;
      flashing = false;
      // flashTimer above 0 is what allows the one-minute warning to start, so resetting it here
      // allows one warning per level.
      flashTimer = 128;
      hud.loadWalls(level);
      hud.loadMap("/Lev", level);
      this.player.loadLevel("/Lev" + level);
      this.livesLeft = 8;
      timeUp = false;
      bonus = 0;
      timeBonus = 0;
      // Example: level 3 starts at 20:00, since levelTimes[2] is 20.
      this.minutes = this.levelTimes[level - 1];
      this.seconds = 0;
      this.needRedraw = true;
      System.gc();
      // From level 2 on, the level opens with a message kept for 60 messageTimer steps.
      if (level > 1) {
         this.player.message = strings[6];
         this.player.messageTimer = 60;
      }

   }

   /**
    * Reports a select press once: true only while '5' or -6 is down and keyCooldown is 0, and each
    * true answer restarts a 5-frame cooldown. Calling it uses up the press, so when several checks
    * in one frame call it, only the first can succeed.
    */
   public boolean isSelectPressed() {
      if (this.keyDown && (this.lastKey == KEY_NUM5 || this.lastKey == -6) && this.keyCooldown == 0) {
         this.keyCooldown = 5;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Fills lines from one section of /Texts.bin. Without wrap, it reads itemCount strings into
    * lines[0] onward. With wrap, it cuts one string, from textOffset, into three lines of at most
    * 140 pixels and saves the next page's start in textOffset. Once textLoaded is set, later calls
    * do nothing until it is cleared.
    */
   public void loadText(int section, boolean wrap) {
      if (!this.textLoaded) {
         // Index of the first string of each text section in /Texts.bin
         byte[] sectionStarts = new byte[]{0, 8, 14, 23, 32, 43, 51, 52, 53, 54, 55};

         try {
            DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/Texts.bin"));
            // The first byte is skipped before the strings.
            input.readByte();

            int i;
            // Strings are read one after another, so reaching a section means reading past every
            // string before it.
            for(i = 0; i < sectionStarts[section]; ++i) {
               DataInputStream.readUTF(input);
            }

            // itemCount must not exceed the 13 entries of lines.
            for(i = 0; i < this.itemCount; ++i) {
               String text = DataInputStream.readUTF(input);
               char[] chars = text.toCharArray();
               int length = text.length();
               boolean scanning;
               int start;
               int count;
               if (wrap) {
                  scanning = true;
                  count = 1;
                  // count is the length of the candidate line from start up to the next space, fit
                  // the longest length already known to fit, and line the output line.
                  start = this.textOffset;
                  int fit = 0;
                  int line = 0;

                  // Break the text into lines of at most 140 pixels, three lines per page
                  while(scanning) {
                     // The scan stops only at a space, so each wrapped text needs a space after
                     // its last word; the end test below runs only after this scan.
                     while(chars[start + count] != ' ') {
                        ++count;
                     }

                     if (textFont.charsWidth(chars, start, count) <= 140) {
                        fit = count;
                        ++count;
                     } else {
                        this.lines[line] = new String(chars, start, fit);
                        count = 1;
                        start += fit;
                        fit = 0;
                        ++line;
                     }

                     // Reaching the end writes the rest as the last line, blanks the next two,
                     // ends the page and marks it as the last; count - 1 leaves out the step past
                     // the final space.
                     if (start + count >= length) {
                        this.lines[line] = new String(chars, start, count - 1);
                        // line is at most 3 here, so these writes stay within the 13 entries.
                        this.lines[line + 1] = "";
                        this.lines[line + 2] = "";
                        line = 3;
                        this.morePages = false;
                     }

                     if (line >= 3) {
                        // textOffset keeps where the next page begins once three lines are filled.
                        this.textOffset = start;
                        scanning = false;
                     }
                  }
               } else {
                  // Plain mode keeps each string whole in lines[i].
                  this.lines[i] = new String(chars, 0, length);
                  System.gc();
               }
            }

            input.close();
            input = null;
            System.gc();
            if (wrap) {
               // After wrapping, paint must draw exactly the three page lines, whatever itemCount
               // was.
               this.itemCount = 3;
            }

            // On an exception textLoaded stays false, so the load is tried again on the next call.
            this.textLoaded = true;
         } catch (Exception e) {
         }

      }
   }

   /**
    * Game thread body. Each frame it advances the countdown, steps the current state (play in its
    * own branch, every other state in a chain of tests), repaints and sleeps out the rest of
    * frameTime. A state change that ends in continue skips that frame's repaint and sleep, so the
    * new state starts at once.
    */
   public void run() {
      // Sub-step shared by the logo and title: the logo uses 0 while fading and 1 once done; the
      // title uses 0, then 1 to load assets, then 2 while waiting for input.
      int phase = 0;
      this.animStep = 0;

      while(true) {
         while(this.running) {
            this.now = System.currentTimeMillis();
            // The clock runs only with timerRunning set and a previous time recorded; otherwise
            // lastTime just follows now.
            if (timerRunning && this.lastTime != 0L) {
               this.elapsedMs = (int)(this.elapsedMs + (this.now - this.lastTime));
               this.lastTime = this.now;
               // Strictly more than 1000 ms is needed for a second to pass. Example: 980 ms
               // gathered plus a 40 ms frame gives 1020, so one second is taken and 20 ms carry
               // over.
               if (this.elapsedMs > 1000) {
                  this.elapsedMs -= 1000;
                  --this.seconds;
                  if (this.seconds < 0) {
                     this.seconds = 59;
                     --this.minutes;
                     if (this.minutes < 0) {
                        this.minutes = 0;
                        this.seconds = 0;
                        timeUp = true;
                     } else if (this.minutes < 1 && flashTimer > 0 && !flashing) {
                        flashing = true;
                        this.player.exitOpen = true;
                        transitioning = true;
                        transitionStep = 0;
                        targetX = this.player.exitRect[0];
                        targetY = this.player.exitRect[1];
                        timerRunning = false;
                     }
                  }
               }
            } else {
               this.lastTime = this.now;
            }

            int i;
            // The delays count down only outside play, so time spent in play does not use them up.
            if (state != 1) {
               if (this.inputDelay > 0) {
                  --this.inputDelay;
               }

               if (this.keyCooldown > 0) {
                  --this.keyCooldown;
               }

               // Logo: 47 frames of 90 ms take animStep from 0 to 47, one more marks it done, and
               // the next frame switches to the title with 40 ms frames.
               if (state == -1) {
                  if (phase != 0) {
                     phase = 0;
                     state = 0;
                     this.animStep = 0;
                     this.frameTime = 40;
                     continue;
                  }

                  this.frameTime = 90;
                  if (this.animStep < 47) {
                     ++this.animStep;
                  } else {
                     phase = 1;
                  }
               }

               if (state == 0) {
                  // Phase 0 only moves on, so the title is painted once before loadAssets holds up
                  // the thread in phase 1.
                  if (phase == 1) {
                     this.loadAssets();
                     this.showHint = true;
                     this.hintText = strings[7];
                     this.hintY = 120;
                     this.hintCentered = true;
                     phase = 2;
                  } else if (phase == 0) {
                     phase = 1;
                  } else {
                     // A held key repeats every frame, so keeping the previous key of the sequence
                     // down is not treated as a mismatch. A wrong key neither advances nor resets
                     // codeIndex. After all four keys of keyCodes come in order, immune is set,
                     // and the !immune check keeps keyCodes from being read past index 3.
                     if (this.keyDown && !this.player.immune) {
                        int repeated = 0;
                        if (this.codeIndex > 0 && this.keyCodes[this.codeIndex - 1] == this.lastKey) {
                           repeated = 1;
                        }

                        if (this.keyCodes[this.codeIndex] == this.lastKey || repeated != 0) {
                           if (repeated == 0) {
                              ++this.codeIndex;
                           }

                           if (this.codeIndex > 3) {
                              this.player.immune = true;
                           }
                        }
                     }

                     // Select leaves the title through a transition to the main menu.
                     if (this.isSelectPressed()) {
                        state = 2;
                        this.pattern = Level.randomInt(2);
                        this.nextState = 5;
                        this.nextSub = 0;
                        this.animStep = 0;
                        this.showHint = false;
                        continue;
                     }
                  }
               }

               // First half of a transition: 8 frames drawing the pattern into hud, then 8 frames
               // of state 3, then the target screen.
               if (state == 2) {
                  if (this.animStep >= 8) {
                     this.animStep = 0;
                     state = 3;
                     continue;
                  }

                  hud.drawPattern(this.patternPixel, this.animStep, this.pattern);
                  ++this.animStep;
               }

               if (state == 3) {
                  if (this.animStep >= 8) {
                     this.animStep = 0;
                     // The new screen starts clean: subState 0, cursor 0 and a fresh text load;
                     // nextSub only applies to the menu state 5.
                     state = this.nextState;
                     if (state == 5) {
                        this.menuId = this.nextSub;
                     }

                     subState = 0;
                     this.menuCursor = 0;
                     this.textLoaded = false;
                     continue;
                  }

                  hud.blitTile(this.animStep, this.pattern);
                  ++this.animStep;
               }

               if (state == 5) {
                  // Setup branch: each menu page sets its layout and loads its text. Pages 0, 1
                  // and 2 then switch to subState 1 to take input; pages 3, 4 and 5 stay here and
                  // only wait for select.
                  if (subState != 1) {
                     if (this.menuId == 0) {
                        subState = 1;
                        this.showHint = true;
                        this.hintText = strings[8];
                        this.hintY = 120;
                        this.hintCentered = true;
                        this.centerText = true;
                        this.highlightFirst = true;
                        // Main menu: heading plus seven items, loaded from text section 0.
                        this.itemCount = 8;
                        this.lineY = 10;
                        this.lineHeight = 13;
                        this.menuCursor = 1;
                        this.textColor = 16777040;
                        this.loadText(0, false);
                     }

                     if (this.menuId == 2) {
                        subState = 1;
                        this.showHint = true;
                        this.hintText = strings[8];
                        this.hintY = 120;
                        this.hintCentered = true;
                        this.centerText = true;
                        this.highlightFirst = true;
                        this.itemCount = 4;
                        this.lineY = 18;
                        this.lineHeight = 16;
                        this.textColor = 16777040;
                        if (!this.textLoaded) {
                           this.loadText(10, false);
                           this.lines[1] += optionFlags[0] ? strings[9] : strings[10];
                           this.lines[2] += optionFlags[1] ? strings[9] : strings[10];
                        }
                     }

                     if (this.menuId == 1) {
                        subState = 1;
                        this.showHint = true;
                        this.hintText = strings[8];
                        this.hintY = 120;
                        this.hintCentered = true;
                        this.centerText = true;
                        this.highlightFirst = true;
                        // Pause menu: heading plus five items from section 1.
                        this.itemCount = 6;
                        this.lineY = 18;
                        this.lineHeight = 16;
                        this.menuCursor = 1;
                        this.textColor = 16777040;
                        this.loadText(1, false);
                     }

                     // Three pages from sections 3, 4 and 5 in turn. Each select clears textLoaded
                     // so the next page loads, and the last page returns to menuReturn; loadText
                     // does nothing on the frames after its page has loaded.
                     if (this.menuId == 3) {
                        if (subState == 0) {
                           this.showHint = true;
                           this.hintText = strings[11];
                           this.hintY = 120;
                           this.hintCentered = true;
                           this.centerText = true;
                           this.highlightFirst = true;
                           this.itemCount = 9;
                           this.menuCursor = 0;
                           this.lineY = 8;
                           this.lineHeight = 12;
                           this.loadText(3, false);
                           if (this.isSelectPressed()) {
                              subState = 2;
                              this.textLoaded = false;
                              continue;
                           }
                        } else if (subState == 2) {
                           this.showHint = true;
                           this.hintText = strings[11];
                           this.hintY = 120;
                           this.hintCentered = true;
                           this.centerText = true;
                           this.highlightFirst = true;
                           this.itemCount = 9;
                           this.menuCursor = 0;
                           this.lineY = 8;
                           this.lineHeight = 12;
                           this.loadText(4, false);
                           if (this.isSelectPressed()) {
                              subState = 3;
                              this.textLoaded = false;
                              continue;
                           }
                        } else if (subState == 3) {
                           this.hintText = strings[12];
                           this.centerText = false;
                           this.itemCount = 8;
                           this.lineY = 12;
                           this.lineHeight = 13;
                           this.loadText(5, false);
                           if (this.isSelectPressed()) {
                              this.needsDraw = false;
                              subState = 0;
                              this.menuId = this.menuReturn;
                              this.textLoaded = false;
                           }
                        }
                     }

                     if (this.menuId == 5) {
                        this.showHint = true;
                        this.hintText = strings[12];
                        this.hintY = 120;
                        this.hintCentered = true;
                        this.centerText = true;
                        this.highlightFirst = true;
                        if (!this.textLoaded) {
                           // The record is read again first, so the table shows the saved scores.
                           this.syncRecords(true);
                           this.lines[0] = strings[13];

                           for(i = 0; i < 5; ++i) {
                              // Example: the first default entry reads Pixel.....60000.
                              this.lines[i + 1] = this.names[i] + "....." + this.scores[i];
                           }

                           this.textLoaded = true;
                        }

                        this.itemCount = 6;
                        this.menuCursor = 0;
                        this.lineY = 16;
                        this.lineHeight = 16;
                        if (this.isSelectPressed()) {
                           this.needsDraw = false;
                           subState = 0;
                           // The score table always goes back to the main menu, not to menuReturn.
                           this.menuId = 0;
                           this.textLoaded = false;
                        }
                     }

                     if (this.menuId == 4) {
                        this.showHint = true;
                        this.hintText = strings[12];
                        this.hintY = 120;
                        this.hintCentered = true;
                        this.centerText = true;
                        this.highlightFirst = true;
                        this.itemCount = 9;
                        this.menuCursor = 0;
                        this.lineY = 8;
                        this.lineHeight = 12;
                        // A single page from section 2, closed by select back to menuReturn.
                        this.loadText(2, false);
                        if (this.isSelectPressed()) {
                           this.needsDraw = false;
                           subState = 0;
                           this.menuId = this.menuReturn;
                           this.textLoaded = false;
                        }
                     }
                  } else {
                     // Input branch. Select lowers menuCursor so the first item after the heading
                     // is 0, then acts on it; a page change clears textLoaded and sets subState 0
                     // so the next frame builds the new page.
                     if (this.isSelectPressed()) {
                        --this.menuCursor;
                        this.needsDraw = false;
                        if (this.menuId == 2) {
                           subState = 0;
                           this.textLoaded = false;
                           if (this.menuCursor < 2) {
                              // Items 0 and 1 flip their option, then the cursor is raised again
                              // so it stays on the same line after the page rebuilds with the new
                              // setting; item 2 goes back and saves the options.
                              if (optionFlags[this.menuCursor]) {
                                 optionFlags[this.menuCursor] = false;
                              } else {
                                 optionFlags[this.menuCursor] = true;
                              }

                              ++this.menuCursor;
                              continue;
                           }

                           this.menuId = this.menuReturn;
                           this.syncRecords(false);
                           continue;
                        }

                        // Pause menu items: 0 resumes play, 1 opens options, 2 the three text
                        // pages, 3 replays the briefing, and 4 leaves through a transition to the
                        // main menu.
                        if (this.menuId == 1) {
                           if (this.menuCursor == 1) {
                              this.menuId = 2;
                              subState = 0;
                              this.menuReturn = 1;
                              this.textLoaded = false;
                              this.menuCursor = 1;
                              // Reading the record also overwrites savedLives, savedLevel and
                              // savedScore and sets hasSave when a record exists.
                              this.syncRecords(true);
                           }

                           if (this.menuCursor == 2) {
                              this.menuId = 3;
                              subState = 0;
                              this.menuReturn = 1;
                              this.textLoaded = false;
                           }

                           if (this.menuCursor == 3) {
                              subState = 0;
                              state = 6;
                              this.skipBrief = true;
                              this.textLoaded = false;
                              continue;
                           }

                           if (this.menuCursor == 4) {
                              state = 2;
                              this.pattern = Level.randomInt(2);
                              this.nextState = 5;
                              this.nextSub = 0;
                              hud.loadWalls(4);
                              this.animStep = 0;
                              this.patternPixel = 0;
                              this.showHint = false;
                              this.textLoaded = false;
                              continue;
                           }

                           if (this.menuCursor == 0) {
                              state = 1;
                              // Resuming rebuilds the view at the map's current tile, forces a
                              // full HUD redraw and restarts the clock.
                              hud.initView(hud.tileX, hud.tileY, 0);
                              subState = 0;
                              this.needRedraw = true;
                              timerRunning = true;
                              continue;
                           }
                        }

                        if (this.menuId == 0) {
                           // Item 0 starts fresh. Item 1 first reloads the record, so
                           // resetProgress can resume the saved level, lives and score when a
                           // record exists.
                           if (this.menuCursor == 0 || this.menuCursor == 1) {
                              this.hasSave = false;
                              if (this.menuCursor == 1) {
                                 this.syncRecords(true);
                              }

                              this.resetProgress();
                              hud.loadMap("/Brief", 1);
                              hud.initView(0, 0, 1);
                              subState = 0;
                              state = 6;
                              sound.play(5);
                              this.skipBrief = false;
                              this.textLoaded = false;
                           }

                           // Items 2 to 6 open options, the three text pages, the score table, the
                           // single text page, and exit.
                           if (this.menuCursor == 2) {
                              this.menuId = 2;
                              subState = 0;
                              this.menuReturn = 0;
                              this.textLoaded = false;
                              this.menuCursor = 1;
                              this.syncRecords(true);
                           }

                           if (this.menuCursor == 3) {
                              this.menuId = 3;
                              subState = 0;
                              this.menuReturn = 0;
                              this.textLoaded = false;
                           }

                           if (this.menuCursor == 4) {
                              this.menuId = 5;
                              subState = 0;
                              this.menuReturn = 0;
                              this.textLoaded = false;
                           }

                           if (this.menuCursor == 5) {
                              this.menuId = 4;
                              subState = 0;
                              this.menuReturn = 0;
                              this.textLoaded = false;
                           }

                           if (this.menuCursor == 6) {
                              // With running cleared, the continue leaves the frame loop and run
                              // returns, ending the thread.
                              this.running = false;
                              Snatch.exitApp();
                              continue;
                           }
                        }
                     }

                     // Held up or down keys repeat every 3 frames, and the cursor wraps between 1
                     // and itemCount - 1. Example: with itemCount 6, moving down from 5 gives 6,
                     // which wraps to 1.
                     if (this.keyDown) {
                        if ((this.lastKey == KEY_NUM8 || this.lastKey == -2) && this.inputDelay == 0) {
                           ++this.menuCursor;
                           this.inputDelay = 3;
                           if (this.menuCursor >= this.itemCount) {
                              this.menuCursor = 1;
                           }
                        }

                        if ((this.lastKey == KEY_NUM2 || this.lastKey == -1) && this.inputDelay == 0) {
                           --this.menuCursor;
                           this.inputDelay = 3;
                           if (this.menuCursor < 1) {
                              this.menuCursor = this.itemCount - 1;
                           }
                        }
                     }
                  }
               }

               // Level title card: select starts the level and enters play.
               if (state == 16) {
                  if (subState == 0) {
                     this.showHint = true;
                     this.hintText = strings[11];
                     this.hintY = 124;
                     this.hintCentered = false;
                  }

                  if (this.isSelectPressed()) {
                     this.startLevel();
                     state = 1;
                     continue;
                  }
               }

               // Briefing: subState 0 sets up the layout and starts at the text's beginning, then
               // each select shows the next three-line page until the last one.
               if (state == 6) {
                  if (subState == 0) {
                     this.showHint = true;
                     this.hintText = strings[11];
                     this.hintY = 125;
                     this.hintCentered = true;
                     this.centerText = true;
                     this.highlightFirst = false;
                     this.textColor = 16777040;
                     this.itemCount = 1;
                     this.menuCursor = 0;
                     this.lineY = 94;
                     this.lineHeight = 10;
                     ++subState;
                     this.morePages = true;
                     this.textOffset = 0;
                  }

                  // Example: level 2 reads section levelTextIds[1], which is 7.
                  this.loadText(this.levelTextIds[level - 1], true);
                  if (this.isSelectPressed()) {
                     ++subState;
                     this.textLoaded = false;
                     // loadText left itemCount at 3 after wrapping; putting it back to 1 makes the
                     // next page read one string again.
                     this.itemCount = 1;
                     if (!this.morePages) {
                        this.needRedraw = true;
                        // After the last page a new level goes to its title card, while a briefing
                        // opened from pause returns to the pause menu.
                        if (!this.skipBrief) {
                           state = 16;
                           continue;
                        }

                        state = 5;
                        this.menuId = 1;
                        this.needsDraw = false;
                        subState = 0;
                     }
                  }
               }

               if (state == 7) {
                  timerRunning = false;
                  this.hintText = strings[14];
                  this.hintY = 54;
                  this.hintCentered = true;
                  if (captured) {
                     ++caughtCount;
                  }

                  // caughtCount counts frames after paint has captured the screen, since paint is
                  // what sets captured. Frame 3 plays the sound and vibration; from frame 20 the
                  // penalty applies and play resumes.
                  if (caughtCount == 3) {
                     sound.play(3);
                     sound.vibrate(100, 900L);
                  }

                  // Penalty: from level 3 a full minute, otherwise 30 seconds with a borrow.
                  // Example: 1:10 at level 1 gives seconds -20, so 0:40, which is under a minute
                  // and may start the warning below.
                  if (caughtCount > 19) {
                     if (level > 2) {
                        --this.minutes;
                     } else {
                        this.seconds -= 30;
                        if (this.seconds < 0) {
                           --this.minutes;
                           this.seconds += 60;
                        }
                     }

                     this.needRedraw = true;
                     timerRunning = true;
                     // Below zero the time is over: minutes shows 0 and the next play frame
                     // handles timeUp.
                     if (this.minutes < 0) {
                        this.minutes = 0;
                        timeUp = true;
                        timerRunning = true;
                     } else if (this.minutes < 1 && flashTimer > 0 && !flashing) {
                        flashing = true;
                        this.player.exitOpen = true;
                        transitioning = true;
                        transitionStep = 0;
                        targetX = this.player.exitRect[0];
                        targetY = this.player.exitRect[1];
                        timerRunning = false;
                     }

                     hud.initView(hud.tileX, hud.tileY, 0);
                     state = 1;
                     continue;
                  }
               }

               // Pause waits until paint has captured and dimmed the screen, which sets captured,
               // before opening the pause menu.
               if (state == 8 && captured) {
                  this.textLoaded = false;
                  this.showHint = false;
                  state = 5;
                  this.menuId = 1;
                  subState = 0;
                  continue;
               }

               // Floor choice: keys 0 to 2 set the target floor, and 3 only after level 1; any
               // other key is ignored and the prompt stays.
               if (state == 9 && this.keyDown) {
                  if (this.lastKey == KEY_NUM0) {
                     this.player.targetFloor = 0;
                     state = 1;
                  }

                  if (this.lastKey == KEY_NUM1) {
                     this.player.targetFloor = 1;
                     state = 1;
                  }

                  if (this.lastKey == KEY_NUM2) {
                     this.player.targetFloor = 2;
                     state = 1;
                  }

                  if (this.lastKey == KEY_NUM3 && level != 1) {
                     this.player.targetFloor = 3;
                     state = 1;
                  }
               }

               if (state == 11) {
                  this.showHint = true;
                  this.hintText = strings[11];
                  this.hintY = 120;
                  this.hintCentered = true;
                  sound.play(2);
                  if (this.isSelectPressed()) {
                     // lives was reduced when time ran out. While it is above 0, the same
                     // level restarts.
                     if (lives > 0) {
                        this.startLevel();
                        state = 1;
                        continue;
                     }

                     // A score above the fifth table entry leads to name entry, otherwise to the
                     // score table; both go through a transition with wall set 4.
                     if (this.score > this.scores[4]) {
                        for(i = 0; i < 5; ++i) {
                           this.nameChars[i] = '.';
                        }

                        this.nameCursor = 0;
                        this.nextState = 14;
                     } else {
                        this.nextState = 5;
                        this.nextSub = 5;
                     }

                     this.patternPixel = 0;
                     this.animStep = 0;
                     this.showHint = false;
                     state = 2;
                     this.pattern = Level.randomInt(2);
                     hud.loadWalls(4);
                     continue;
                  }
               }

               // Title card before a briefing; select loads the briefing map and starts its first
               // page.
               if (state == 15) {
                  this.showHint = false;
                  this.hintText = strings[11];
                  this.hintY = 122;
                  this.hintCentered = true;
                  this.showHint = true;
                  if (this.isSelectPressed()) {
                     subState = 0;
                     hud.loadMap("/Brief", 1);
                     hud.initView(0, 0, 1);
                     state = 6;
                     this.skipBrief = false;
                     this.textLoaded = false;
                     sound.play(5);
                     continue;
                  }
               }

               if (state == 12) {
                  this.showHint = false;
                  this.hintText = strings[11];
                  this.hintY = 122;
                  this.hintCentered = true;
                  if (subState == 0) {
                     // Computed once on entering results. It starts from the value reached during
                     // the level, loses thresholds[level], and gains 1000 per remaining life
                     // and 10 per second left. thresholds is indexed from 1, so it needs an entry
                     // past the last level. Example: lives 3 with 1:30 left adds 3000 + 900.
                     timeBonus -= this.player.thresholds[level];
                     timeBonus += lives * 1000;
                     timeBonus += (this.minutes * 60 + this.seconds) * 10;
                     this.score += timeBonus;
                     ++subState;
                     sound.play(0);
                  } else if (subState == 1) {
                     this.showHint = true;
                     if (this.isSelectPressed()) {
                        subState = 0;
                        // Levels run from 1 to 4, so after level 4 the victory screen follows
                        // instead of another briefing.
                        ++level;
                        if (level <= 4) {
                           hud.loadMap("/Brief", 1);
                           hud.initView(0, 0, 1);
                           state = 6;
                           this.skipBrief = false;
                           this.textLoaded = false;
                           sound.play(5);
                           continue;
                        }

                        hud.loadMap("/Victory", 1);
                        hud.initView(0, 0, 1);
                        state = 13;
                        sound.play(1);
                     }
                  }

                  // The results lines are rebuilt every frame from the current values. Example:
                  // 1:30 left shows 90 between strings[15] and strings[16].
                  this.lines[0] = strings[15] + (this.minutes * 60 + this.seconds) + strings[16];
                  this.lines[1] = strings[17] + lives + strings[18];
                  this.lines[2] = strings[19] + timeBonus + "$";
                  this.lines[3] = " ";
                  this.lines[4] = strings[20] + this.score;
                  // Example: a score of 25000 gives rank 2.
                  if (this.score < 10000) {
                     this.rank = 0;
                  } else if (this.score < 20000) {
                     this.rank = 1;
                  } else if (this.score < 40000) {
                     this.rank = 2;
                  } else {
                     this.rank = 3;
                  }
               }

               // Victory: select leads to name entry or the score table as on the lose screen,
               // with patternPixel 45 for the transition.
               if (state == 13) {
                  this.showHint = true;
                  this.hintText = strings[11];
                  this.hintY = 120;
                  this.hintCentered = true;
                  if (this.isSelectPressed()) {
                     if (this.score > this.scores[4]) {
                        for(i = 0; i < 5; ++i) {
                           this.nameChars[i] = '.';
                        }

                        this.nameCursor = 0;
                        this.nextState = 14;
                     } else {
                        this.nextState = 5;
                        this.nextSub = 5;
                     }

                     this.patternPixel = 45;
                     this.animStep = 0;
                     this.showHint = false;
                     state = 2;
                     this.pattern = Level.randomInt(2);
                     hud.loadWalls(4);
                     continue;
                  }
               }

               if (state == 14) {
                  this.showHint = true;
                  this.hintText = strings[11];
                  this.hintY = 110;
                  this.hintCentered = true;
                  // Left and right move the cursor over the five characters with wraparound every
                  // 3 frames; up and down cycle the character through '.', 'a' to 'z' and back to
                  // '.', every 2 frames. Example: up on 'z' gives '.'.
                  if (this.keyDown && this.inputDelay == 0) {
                     if (this.lastKey == KEY_NUM6 || this.lastKey == -4) {
                        this.inputDelay = 3;
                        ++this.nameCursor;
                        if (this.nameCursor > 4) {
                           this.nameCursor = 0;
                        }
                     }

                     if (this.lastKey == KEY_NUM4 || this.lastKey == -3) {
                        this.inputDelay = 3;
                        --this.nameCursor;
                        if (this.nameCursor < 0) {
                           this.nameCursor = 4;
                        }
                     }

                     if (this.lastKey == KEY_NUM2 || this.lastKey == -1) {
                        this.inputDelay = 2;
                        if (this.nameChars[this.nameCursor] == '.') {
                           this.nameChars[this.nameCursor] = 'a';
                        } else {
                           ++this.nameChars[this.nameCursor];
                           if (this.nameChars[this.nameCursor] > 'z') {
                              this.nameChars[this.nameCursor] = '.';
                           }
                        }
                     }

                     if (this.lastKey == KEY_NUM8 || this.lastKey == -2) {
                        this.inputDelay = 2;
                        if (this.nameChars[this.nameCursor] == '.') {
                           this.nameChars[this.nameCursor] = 'z';
                        } else {
                           --this.nameChars[this.nameCursor];
                           if (this.nameChars[this.nameCursor] < 'a') {
                              this.nameChars[this.nameCursor] = '.';
                           }
                        }
                     }

                     if (this.isSelectPressed()) {
                        // Capitalize the first letter of the entered name
                        if (this.nameChars[0] != '.') {
                           this.nameChars[0] -= 32;
                        }

                        String entry = new String(this.nameChars);
                        // The loop runs from slot 4 up to 0, so i ends at the best slot the score
                        // beats, and every entry from there down moves one slot lower, the old
                        // fifth into the spare sixth. Example: with the default scores, 45000
                        // moves slots 4, 3 and 2 and lands at 2. A tie places the new entry below
                        // the old one.
                        i = 4;

                        // Shift lower entries down to make room for the new score
                        for(int slot = 4; slot >= 0; --slot) {
                           if (this.score > this.scores[slot]) {
                              i = slot;
                              this.scores[slot + 1] = this.scores[slot];
                              this.names[slot + 1] = this.names[slot];
                           }
                        }

                        this.scores[i] = this.score;
                        this.names[i] = entry;
                        // Saving writes the table together with the saved progress and options.
                        this.syncRecords(false);
                        entry = null;
                        System.gc();
                        this.nextState = 5;
                        this.nextSub = 5;
                        this.patternPixel = 0;
                        this.animStep = 0;
                        this.showHint = false;
                        state = 2;
                        this.pattern = Level.randomInt(2);
                        hud.loadWalls(4);
                        continue;
                     }
                  }
               }

               // Code entry: '*' returns to play. Left and right move the digit cursor, and each
               // digit key sets the digit and advances; after the third digit the code is checked
               // against player.randomRoll.
               if (state == 10) {
                  this.showHint = true;
                  this.hintText = strings[21];
                  this.hintY = 124;
                  this.hintCentered = true;
                  if (this.keyDown) {
                     if (this.lastKey == KEY_STAR) {
                        state = 1;
                        continue;
                     }

                     if (this.lastKey == -3 && this.inputDelay == 0) {
                        this.inputDelay = 3;
                        --digitCursor;
                        if (digitCursor < 0) {
                           digitCursor = 2;
                        }
                     }

                     if (this.lastKey == -4 && this.inputDelay == 0) {
                        this.inputDelay = 3;
                        ++digitCursor;
                        if (digitCursor > 2) {
                           digitCursor = 0;
                        }
                     }

                     if (this.lastKey >= KEY_NUM0 && this.lastKey <= KEY_NUM9 && this.inputDelay == 0) {
                        this.inputDelay = 3;
                        digits[digitCursor] = this.lastKey - KEY_NUM0;
                        ++digitCursor;
                        if (digitCursor > 2) {
                           digitCursor = 0;
                           // Example: digits 4, 2, 7 give 427. If randomRoll is 500 the difference
                           // is -73, so guessLower is set and paint shows strings[37].
                           this.enteredCode = digits[2] + digits[1] * 10 + digits[0] * 100;
                           // A match breaks the block at player.switchSlot and returns to play.
                           if (this.enteredCode == this.player.randomRoll) {
                              this.player.breakBlock(this.player.switchSlot);
                              state = 1;
                              continue;
                           }

                           this.enteredCode -= this.player.randomRoll;
                           codeWrong = false;
                           if (this.enteredCode > 0) {
                              codeWrong = true;
                              this.guessLower = false;
                           }

                           if (this.enteredCode < 0) {
                              codeWrong = true;
                              this.guessLower = true;
                           }
                        }
                     }
                  }
               }
            } else {
               // Running out of time costs one life and leads to the lose screen.
               if (timeUp) {
                  hud.loadMap("/Lose", 1);
                  hud.initView(0, 0, 1);
                  --lives;
                  state = 11;
                  timerRunning = false;
                  continue;
               }

               // Inputs are cleared every frame and set again only from the single held key, so
               // releasing the key stops the move on the next frame.
               this.player.phases[0] = 0;
               this.player.pressingUp = false;
               this.player.pressingDown = false;
               this.player.pressingAction = false;
               int dx;
               int dy;
               if (!transitioning) {
                  if (this.keyDown) {
                     // Pause: the clock stops and captured is cleared so paint captures and dims
                     // the current screen before the pause menu opens; the rest of this play frame
                     // still runs.
                     if (this.lastKey == -6 || this.lastKey == KEY_POUND) {
                        state = 8;
                        this.needsDraw = false;
                        timerRunning = false;
                        captured = false;
                     }

                     // Right-hand keys set direction 0 and start the move; left-hand keys below
                     // set direction 1.
                     if (this.lastKey == KEY_NUM6 || this.lastKey == KEY_NUM3 || this.lastKey == -4) {
                        this.player.directions[0] = 0;
                        this.player.phases[0] = 1;
                     }

                     // '1' and '3' also set pressingUp below, so they combine a sideways move with
                     // the '1', '2', '3' and up group.
                     if (this.lastKey == KEY_NUM4 || this.lastKey == KEY_NUM1 || this.lastKey == -3) {
                        this.player.directions[0] = 1;
                        this.player.phases[0] = 1;
                     }

                     if (this.lastKey != KEY_NUM1 && this.lastKey != KEY_NUM2 && this.lastKey != KEY_NUM3 && this.lastKey != -1) {
                        idleKey = true;
                     } else {
                        this.player.pressingUp = true;
                        idleKey = false;
                     }

                     // Down on '8' or -2, action on '5' or -7.
                     if (this.lastKey == KEY_NUM8 || this.lastKey == -2) {
                        this.player.pressingDown = true;
                     }

                     if (this.lastKey == KEY_NUM5 || this.lastKey == -7) {
                        this.player.pressingAction = true;
                     }
                  } else {
                     idleKey = true;
                  }

                  // Player position relative to the view. A ducking player counts as 24 pixels
                  // lower.
                  dx = this.player.xPos[0] - hud.pixelX;
                  dy = this.player.yPos[0] - hud.pixelY;
                  if (this.player.ducking) {
                     dy += 24;
                  }
               } else {
                  // Pan: for steps 0 to 19 the camera aims at the exit, from step 20 at the
                  // player.
                  if (transitionStep < 20) {
                     dx = targetX - hud.pixelX;
                     dy = targetY - hud.pixelY;
                     if (transitionStep == 0) {
                        // Example: targetX 400 gives tile 50, minus 8 is 42.
                        this.viewX = targetX / 8 - 8;
                        this.viewY = targetY / 8 - 8;
                     }
                  } else {
                     dx = this.player.xPos[0] - hud.pixelX;
                     dy = this.player.yPos[0] - hud.pixelY;
                     if (transitionStep == 20) {
                        this.viewX = this.player.xPos[0] / 8 - 8;
                        this.viewY = this.player.yPos[0] / 8 - 8;
                     }
                  }

                  // With scrolling disabled the view jumps straight to the clamped tile at steps 0
                  // and 20, and transitionStep moves on from there. viewX ends between 0 and 79
                  // and viewY between 1 and 12.
                  if ((transitionStep == 0 || transitionStep == 20) && !scrollEnabled) {
                     if (this.viewX < 0) {
                        this.viewX = 0;
                     }

                     if (this.viewX > 79) {
                        this.viewX = 79;
                     }

                     if (this.viewY < 1) {
                        this.viewY = 1;
                     }

                     if (this.viewY > 79) {
                        this.viewY = 79;
                     }

                     if (this.viewY > 12) {
                        this.viewY = 12;
                     }

                     hud.initView(this.viewX, this.viewY, 0);
                     ++transitionStep;
                  }
               }

               scrolled = false;
               int scroll;
               // The player is kept between 28 and 44 vertically and at 54 horizontally. With
               // scrolling enabled, the speed is a quarter of the distance plus 1, or an eighth
               // while on stairs or climbing, at most 8 calls per frame. Example: dy 76 is 32 too
               // far, giving 9, capped to 8. With scrolling disabled, the whole distance is
               // covered in one frame.
               if (dy > 44) {
                  scroll = dy - 44;
                  if (scrollEnabled) {
                     if (!this.player.onStairs && !this.player.climbing) {
                        scroll = (scroll >> 2) + 1;
                     } else {
                        scroll = (scroll >> 3) + 1;
                     }

                     if (scroll > 8) {
                        scroll = 8;
                     }
                  }

                  for(int step = 0; step < scroll; ++step) {
                     hud.scrollDown();
                  }
               } else if (dy < 28) {
                  scroll = 28 - dy;
                  if (scrollEnabled) {
                     if (!this.player.onStairs && !this.player.climbing) {
                        scroll = (scroll >> 2) + 1;
                     } else {
                        scroll = (scroll >> 3) + 1;
                     }

                     if (scroll > 8) {
                        scroll = 8;
                     }
                  }

                  for(int step = 0; step < scroll; ++step) {
                     hud.scrollUp();
                  }
               }

               if (dx > 54) {
                  scroll = dx - 54;
                  if (scrollEnabled) {
                     if (!this.player.onStairs && !this.player.climbing) {
                        scroll = (scroll >> 2) + 1;
                     } else {
                        scroll = (scroll >> 3) + 1;
                     }

                     if (scroll > 8) {
                        scroll = 8;
                     }
                  }

                  for(int step = 0; step < scroll; ++step) {
                     hud.scrollRight();
                  }
               } else if (dx < 54) {
                  scroll = 54 - dx;
                  if (scrollEnabled) {
                     if (!this.player.onStairs && !this.player.climbing) {
                        scroll = (scroll >> 2) + 1;
                     } else {
                        scroll = (scroll >> 3) + 1;
                     }

                     if (scroll > 8) {
                        scroll = 8;
                     }
                  }

                  for(int step = 0; step < scroll; ++step) {
                     hud.scrollLeft();
                  }
               }

               // The pan moves to its next step only on a frame where scrolled is still false
               // after the scroll calls; after step 26 it ends, and the clock and scrolling
               // resume.
               if (transitioning && !scrolled) {
                  if (transitionStep < 26) {
                     ++transitionStep;
                  } else {
                     transitioning = false;
                     timerRunning = true;
                     scrollEnabled = true;
                  }
               }

               // While panning the player is frozen and only told the camera position, except at
               // step 10 where update runs.
               if (transitioning && transitionStep != 10) {
                  this.player.cameraX = hud.pixelX;
                  this.player.cameraY = hud.pixelY;
               } else {
                  this.player.update();
               }
            }

            // Repaint is held back only during a pan with scrolling disabled, at steps 0 to 3 and
            // 20 to 22, the frames around the view jumps.
            if (transitionStep > 3 && (transitionStep < 20 || transitionStep > 22) || !transitioning || scrollEnabled) {
               this.repaint();
            }

            // now becomes the frame's duration and the thread sleeps the rest of frameTime.
            // Example: a 15 ms frame at 40 ms sleeps 25 ms; a frame longer than frameTime does not
            // sleep.
            this.now = System.currentTimeMillis() - this.now;
            if (this.now < this.frameTime) {
               try {
                  Thread.sleep(this.frameTime - this.now);
               } catch (Exception e) {
               }
            }
         }

         // Reached once running is false; returning ends the game thread.
         return;
      }
   }

   /**
    * Draws the current state. Play (1), floor choice (9) and code entry (10) draw the level view
    * and HUD with their overlays; every other state draws its own screen, and some set flags that
    * run waits for.
    */
   protected void paint(Graphics graphics) {
      directGraphics = DirectUtils.getDirectGraphics(graphics);
      if (state != 1 && state != 10 && state != 9) {
         if (state == -1) {
            // Centres the logo in the 128-pixel square. Example: a 60-pixel width gives x = (128 -
            // 60 + 2) / 2 = 35.
            this.logoSprite.setPosition((short)((128 - this.logoSprite.width + 2) / 2), (short)((128 - this.logoSprite.rows + 2) / 2));
            // Fade: step 0 is plain white, 1 to 15 the logo's alpha rises with the step, 16 to 31
            // the full logo, 32 to 47 background and alpha fall. Example: step 32 gives grey (47 -
            // 32) << 4 = 240, step 47 black.
            if (this.animStep == 0) {
               graphics.setColor(255, 255, 255);
               graphics.fillRect(0, 0, 128, 128);
            } else if (this.animStep < 16) {
               graphics.setColor(255, 255, 255);
               graphics.fillRect(0, 0, 128, 128);
               this.logoSprite.setAlpha((byte)this.animStep);
               this.logoSprite.draw();
            } else if (this.animStep < 32) {
               graphics.setColor(255, 255, 255);
               graphics.fillRect(0, 0, 128, 128);
               this.logoSprite.draw();
            } else {
               graphics.setColor(47 - this.animStep << 4, 47 - this.animStep << 4, 47 - this.animStep << 4);
               graphics.fillRect(0, 0, 128, 128);
               this.logoSprite.setAlpha((byte)(47 - this.animStep));
               this.logoSprite.draw();
            }
         }

         // Title card before a briefing: three lines on a plain background.
         if (state == 15) {
            graphics.setColor(4210890);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(255, 255, 255);
            graphics.setFont(titleFont);
            graphics.drawString(strings[22], 64, 10, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString(strings[23], 64, 50, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString(strings[24], 64, 66, Graphics.HCENTER | Graphics.BASELINE);
         }

         if (state == 16) {
            // The level title card clears a 176 x 208 area and shows a level-dependent number of
            // lines, 2 for level 1 up to 6 for level 4.
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(4210890);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(255, 255, 255);
            graphics.setFont(titleFont);
            graphics.drawString(strings[57], 64, 10, Graphics.HCENTER | Graphics.BASELINE);
            if (level == 1) {
               graphics.drawString(strings[58], 64, 34, Graphics.HCENTER | Graphics.BASELINE);
               graphics.drawString(strings[59], 64, 45, Graphics.HCENTER | Graphics.BASELINE);
            } else if (level == 2) {
               graphics.drawString(strings[60], 64, 34, Graphics.HCENTER | Graphics.BASELINE);
               graphics.drawString(strings[61], 64, 45, Graphics.HCENTER | Graphics.BASELINE);
               graphics.drawString(strings[62], 64, 56, Graphics.HCENTER | Graphics.BASELINE);
            } else if (level == 3) {
               graphics.drawString(strings[63], 64, 34, Graphics.HCENTER | Graphics.BASELINE);
               graphics.drawString(strings[64], 64, 45, Graphics.HCENTER | Graphics.BASELINE);
               graphics.drawString(strings[65], 64, 56, Graphics.HCENTER | Graphics.BASELINE);
               graphics.drawString(strings[66], 64, 67, Graphics.HCENTER | Graphics.BASELINE);
            } else if (level == 4) {
               graphics.drawString(strings[67], 64, 34, Graphics.HCENTER | Graphics.BASELINE);
               graphics.drawString(strings[68], 64, 45, Graphics.HCENTER | Graphics.BASELINE);
               graphics.drawString(strings[69], 64, 56, Graphics.HCENTER | Graphics.BASELINE);
               graphics.drawString(strings[70], 64, 67, Graphics.HCENTER | Graphics.BASELINE);
               graphics.drawString(strings[71], 64, 78, Graphics.HCENTER | Graphics.BASELINE);
               graphics.drawString(strings[72], 64, 89, Graphics.HCENTER | Graphics.BASELINE);
            }
         }

         // Results: heading, the five lines built by run, and the rank name.
         if (state == 12) {
            graphics.setColor(4210890);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(255, 255, 255);
            graphics.setFont(titleFont);
            graphics.drawString(strings[25], 64, 10, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString(strings[26], 64, 22, Graphics.HCENTER | Graphics.BASELINE);

            for(int i = 0; i < 5; ++i) {
               graphics.drawString(this.lines[i], 2, 32 + i * 11, 0);
            }

            graphics.drawString(strings[27] + this.rankNames[this.rank], 64, 94, Graphics.HCENTER | Graphics.BASELINE);

            // Row of collected items, centred under the results
            for(int i = player.collectedCount - 1; i >= 0; --i) {
               int kind = player.kindIds[player.collected[i]];
               player.sprites[kind].setFrame(player.kindVariants[player.collected[i]]);
               // Items are 7 pixels apart, centred around x 64 and vertically on y 110. Example:
               // with 3 items the first x is 64 - 4 * 7 / 2 + 5 = 55, then 62 and 69.
               player.sprites[kind].setPosition((short)(64 - (player.collectedCount + 1) * 7 / 2 + i * 7 + 5), (short)(110 - (player.sprites[kind].rows >> 1)));
               player.sprites[kind].draw();
            }
         }

         // These screens draw row 0 of the tile map as their background.
         if (state == 0 || state == 4 || state == 2 || state == 3 || state == 5 || state == 6 || state == 11 || state == 13 || state == 14) {
            hud.drawRow(0);
         }

         if (state == 7 || state == 8) {
            if (caughtCount == 0 || state == 8) {
               // Captures the 128x128 screen into hud.pixels as 4444 ARGB, with rows 152 entries
               // apart. Pause dims it with 4, the caught screen with 0. When caught, this happens
               // only on the first frame (caughtCount 0). Setting captured tells run that the
               // capture is done.
               directGraphics.getPixels(hud.pixels, 0, 152, 0, 0, 128, 128, 4444);
               if (state == 8) {
                  hud.dimPixels((byte)4);
               } else {
                  hud.dimPixels((byte)0);
               }

               captured = true;
            }

            hud.drawRow(0);
         }

         // Name entry: the five characters sit 12 pixels apart from x 38, and a blinking underline
         // marks the cursor.
         if (state == 14) {
            graphics.setFont(titleFont);
            graphics.setColor(255, 170, 70);
            graphics.drawString(strings[28], 64, 10, Graphics.HCENTER | Graphics.BASELINE);
            graphics.setColor(this.textColor);
            graphics.drawString(strings[29], 64, 40, Graphics.HCENTER | Graphics.BASELINE);
            graphics.setFont(textFont);

            for(int i = 0; i < 5; ++i) {
               graphics.drawChar(this.nameChars[i], 38 + i * 12, 54, Graphics.HCENTER | Graphics.BASELINE);
            }

            if (this.blinkFrame < 7) {
               graphics.drawString("__", 38 + this.nameCursor * 12, 54, Graphics.HCENTER | Graphics.BASELINE);
            }
         }

         if (state == 5 || state == 6) {
            // When run has cleared needsDraw, this frame draws nothing more for the menu and only
            // sets the flag again.
            if (!this.needsDraw) {
               this.needsDraw = true;
               return;
            }

            // Menu 3 is drawn with a bold small monospace font, all other pages with titleFont.
            if (this.menuId != 3) {
               graphics.setFont(titleFont);
            } else {
               graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            }

            if (this.menuCursor > 0) {
               // The marker sprite sits 12 pixels left of the centred selected line and 4 pixels
               // above its baseline, its width measured with titleFont. Example: a 40-pixel line
               // gives x = 64 - 20 - 12 = 32.
               int markerX = 64 - (titleFont.stringWidth(this.lines[this.menuCursor]) >> 1) - 12;
               this.player.sprites[1].setPosition((short)markerX, (short)(this.menuCursor * this.lineHeight + this.lineY - 4));
               this.player.sprites[1].manipulation = 90;
               this.player.sprites[1].draw();
            }

            for(int i = 0; i < this.itemCount; ++i) {
               // Centred lines use x 64 with HCENTER | BASELINE; others start at x 2 with anchor
               // 0.
               if (this.centerText) {
                  this.textX = 64;
                  this.textFlags = Graphics.HCENTER | Graphics.BASELINE;
               } else {
                  this.textX = 2;
                  this.textFlags = 0;
               }

               if (i == 0 && this.highlightFirst) {
                  graphics.setColor(255, 170, 70);
                  graphics.drawString(this.lines[i], this.textX, i * this.lineHeight + this.lineY, this.textFlags);
               } else {
                  graphics.setColor(this.textColor);
                  graphics.drawString(this.lines[i], this.textX, i * this.lineHeight + this.lineY, this.textFlags);
               }
            }
         }

         if (this.showHint) {
            // Caught screen: the level name and strings[30] are drawn in black one pixel up-left
            // and one down-right, then in yellow between them. (level - 1) >> 1 maps levels 1 and
            // 2 to the first name, 3 and 4 to the second.
            if (state == 7) {
               graphics.setFont(titleFont);
               graphics.setColor(0, 0, 0);
               graphics.drawString(this.levelNames[level - 1 >> 1], 63, 73, Graphics.HCENTER | Graphics.BASELINE);
               graphics.drawString(this.levelNames[level - 1 >> 1], 65, 75, Graphics.HCENTER | Graphics.BASELINE);
               graphics.drawString(strings[30], 63, 85, Graphics.HCENTER | Graphics.BASELINE);
               graphics.drawString(strings[30], 65, 87, Graphics.HCENTER | Graphics.BASELINE);
               graphics.setColor(255, 255, 140);
               graphics.drawString(this.levelNames[level - 1 >> 1], 64, 74, Graphics.HCENTER | Graphics.BASELINE);
               graphics.drawString(strings[30], 64, 86, Graphics.HCENTER | Graphics.BASELINE);
            }

            // The hint shows for frames 0 to 6 of each 15-frame cycle; its font depends on
            // hintCentered.
            if (this.blinkFrame < 7) {
               if (!this.hintCentered) {
                  graphics.setFont(textFont);
               } else {
                  graphics.setFont(titleFont);
               }

               graphics.setColor(this.hintColor);
               graphics.drawString(this.hintText, 64, this.hintY, Graphics.HCENTER | Graphics.BASELINE);
            }

            ++this.blinkFrame;
            if (this.blinkFrame > 14) {
               this.blinkFrame = 0;
            }
         }

      } else {
         if (state != 9) {
            // The level view is clipped to y 24 and below, leaving the top for the HUD; state 9
            // skips the view and redraws only the HUD and its prompt.
            graphics.setClip(0, 24, 128, 104);
            hud.drawStrips();
            this.player.render(graphics);
         }

         graphics.setClip(0, 0, 128, 128);
         // logoSprite is drawn only when needRedraw asks for it; bgSprite, the numbers and the
         // gauge are drawn on every play frame.
         if (this.needRedraw) {
            this.logoSprite.draw();
            this.needRedraw = false;
         }

         this.bgSprite.draw();
         // One NumberImage draws six values by moving posX and setting decimals before each
         // setValue and draw, so each group must set all three: minutes, seconds, bonus,
         // timeBonus, lives, then score.
         this.numberFont.posX = 78;
         this.numberFont.decimals = 2;
         this.numberFont.setValue(this.minutes);
         this.numberFont.draw();
         this.numberFont.posX = 89;
         this.numberFont.decimals = 2;
         this.numberFont.setValue(this.seconds);
         this.numberFont.draw();
         this.numberFont.posX = 110;
         this.numberFont.decimals = 0;
         this.numberFont.setValue(bonus);
         this.numberFont.draw();
         this.numberFont.posX = 53;
         this.numberFont.decimals = 5;
         this.numberFont.setValue(timeBonus);
         this.numberFont.draw();
         this.numberFont.posX = 37;
         this.numberFont.decimals = 0;
         this.numberFont.setValue(lives);
         this.numberFont.draw();
         this.numberFont.posX = 2;
         this.numberFont.decimals = 5;
         this.numberFont.setValue(this.score);
         this.numberFont.draw();
         // Floor gauge: the player's height in steps of 58 pixels picks the mark. Example: yPos
         // 130 gives 130 / 58 = 2, so slot 3 + 6 = 9; marks sit at y 3, 6, 9 and 12, and the
         // matching one uses frame 0.
         this.cursorSlot = 3 + this.player.yPos[0] / 58 * 3;
         this.gaugeSprite.posX = 7;

         for(this.slotIndex = 3; this.slotIndex < 13; this.slotIndex += 3) {
            this.gaugeSprite.posY = (short)this.slotIndex;
            if (this.slotIndex == this.cursorSlot) {
               this.gaugeSprite.setFrame(0);
            } else {
               this.gaugeSprite.setFrame(1);
            }

            this.gaugeSprite.draw();
         }

         this.gaugeSprite.draw();

         if (flashing) {
            // flashTimer falls once per paint while flashing; green and blue follow its low four
            // bits, so the text pulses every 16 paints. Example: 100 & 15 = 4, which gives 64.
            --flashTimer;
            if (flashTimer <= 0) {
               flashing = false;
            } else {
               graphics.setFont(textFont);
               graphics.setColor(255, (flashTimer & 15) << 4, (flashTimer & 15) << 4);
               graphics.drawString(strings[31], 64, 64, Graphics.HCENTER | Graphics.BASELINE);
            }
         }

         // Floor prompt with black shadows one pixel either side; the range shown, 0-2 on level 1
         // and 0-3 otherwise, matches the keys run accepts.
         if (state == 9) {
            graphics.setFont(titleFont);
            graphics.setColor(0, 0, 0);
            graphics.drawString(strings[35], 63, 63, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString("(0-" + (level == 1 ? "2" : "3") + ")", 73, 73, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString(strings[35], 65, 65, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString("(0-" + (level == 1 ? "2" : "3") + ")", 75, 75, Graphics.HCENTER | Graphics.BASELINE);
            graphics.setColor(255, 170, 70);
            graphics.drawString(strings[35], 64, 64, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString("(0-" + (level == 1 ? "2" : "3") + ")", 74, 74, Graphics.HCENTER | Graphics.BASELINE);
         }

         if (state == 10) {
            graphics.setFont(titleFont);
            graphics.setColor(0, 0, 0);
            // Code entry box over the view, with the three digits 12 pixels apart and the one
            // under the cursor in white.
            graphics.fillRect(5, 32, 118, 64);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(5, 32, 118, 64);
            graphics.setColor(255, 170, 70);
            graphics.drawString(strings[36], 64, 44, Graphics.HCENTER | Graphics.BASELINE);

            for(int i = 0; i < 3; ++i) {
               if (i == digitCursor) {
                  graphics.setColor(255, 255, 255);
               } else {
                  graphics.setColor(255, 170, 70);
               }

               graphics.drawString(String.valueOf(digits[i]), 52 + i * 12, 64, Graphics.HCENTER | Graphics.BASELINE);
            }

            // After a wrong code, guessLower chooses between strings[37] and strings[38].
            if (codeWrong) {
               if (this.guessLower) {
                  graphics.setColor(255, 170, 70);
                  graphics.drawString(strings[37], 64, 84, Graphics.HCENTER | Graphics.BASELINE);
               } else {
                  graphics.setColor(255, 170, 70);
                  graphics.drawString(strings[38], 64, 84, Graphics.HCENTER | Graphics.BASELINE);
               }
            }

            // Here the hint blinks in its own box for frames 0 to 9 of a 21-frame cycle.
            if (this.blinkFrame < 10) {
               graphics.setColor(0, 0, 0);
               graphics.fillRect(20, 116, 88, 12);
               graphics.setColor(255, 255, 255);
               graphics.drawRect(20, 116, 88, 12);
               graphics.setColor(this.hintColor);
               graphics.drawString(this.hintText, 64, this.hintY, Graphics.HCENTER | Graphics.BASELINE);
            }

            ++this.blinkFrame;
            if (this.blinkFrame > 20) {
               this.blinkFrame = 0;
            }
         }

      }
   }

   /**
    * Only the last key is kept; a second key pressed while one is held replaces it.
    */
   protected void keyPressed(int keyCode) {
      this.keyDown = true;
      this.lastKey = keyCode;
   }

   /**
    * Any release clears keyDown, even if another key is still held, so that key reads as released
    * until pressed again.
    */
   protected void keyReleased(int keyCode) {
      this.keyDown = false;
   }

   /**
    * Reads or writes the one 53-byte record of store Snatch, creating the store if it is missing.
    * Loading from an empty store changes nothing, hasSave included, and any exception ends the
    * call silently.
    */
   private void syncRecords(boolean load) {
      try {
         RecordStore store = RecordStore.openRecordStore("Snatch", true);
         if (load) {
            int numRecords = store.getNumRecords();
            if (numRecords != 0) {
               // Record layout, 53 bytes: byte 0 lives, byte 1 level, bytes 2 to 5 score,
               // then five table entries of 9 bytes each from byte 6 (4 score bytes, then 5 name
               // bytes), and the two option flags at 51 and 52 (6 + 5 * 9 = 51). The & 255 masks
               // stop each signed byte from spilling into the higher bits. The newest record is
               // the one read.
               byte[] data = new byte[53];
               store.getRecord(numRecords, data, 0);
               this.savedLives = data[0];
               this.savedLevel = data[1];
               this.savedScore = data[2] & 255 | (data[3] & 255) << 8 | (data[4] & 255) << 16 | (data[5] & 255) << 32;

               for(int i = 0; i < 5; ++i) {
                  this.scores[i] = data[6 + i * 9] & 255 | (data[6 + i * 9 + 1] & 255) << 8 | (data[6 + i * 9 + 2] & 255) << 16 | (data[6 + i * 9 + 3] & 255) << 32;
                  String name = new String(data, 6 + i * 9 + 4, 5);
                  this.names[i] = name;
                  name = null;
                  System.gc();
               }

               optionFlags[0] = data[51] == 1;
               optionFlags[1] = data[52] == 1;
               this.hasSave = true;
            }
         } else {
            // Saving uses the layout read above. Each name must give at least five bytes from
            // getBytes; the default names and entered names have five characters.
            byte[] data = new byte[53];
            data[0] = (byte)this.savedLives;
            data[1] = (byte)this.savedLevel;
            data[2] = (byte)(this.savedScore & 255);
            data[3] = (byte)((this.savedScore & 0xFF00) >> 8);
            data[4] = (byte)((this.savedScore & 0xFF0000) >> 16);
            data[5] = (byte)((this.savedScore & 0xFF000000) >> 32);

            for(int i = 0; i < 5; ++i) {
               data[6 + i * 9] = (byte)(this.scores[i] & 255);
               data[6 + i * 9 + 1] = (byte)((this.scores[i] & 0xFF00) >> 8);
               data[6 + i * 9 + 2] = (byte)((this.scores[i] & 0xFF0000) >> 16);
               data[6 + i * 9 + 3] = (byte)((this.scores[i] & 0xFF000000) >> 32);
               byte[] nameBytes = this.names[i].getBytes();

               for(int j = 0; j < 5; ++j) {
                  data[6 + i * 9 + 4 + j] = nameBytes[j];
               }

               nameBytes = null;
               System.gc();
            }

            data[51] = (byte)(optionFlags[0] ? 1 : 0);
            data[52] = (byte)(optionFlags[1] ? 1 : 0);
            // Save writes record 1, or adds it to an empty store; load reads record number
            // getNumRecords(), which is that same record while the store holds one.
            if (store.getNumRecords() > 0) {
               store.setRecord(1, data, 0, 53);
            } else {
               store.addRecord(data, 0, 53);
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Reads /hlp: a signed count byte, so at most 127 entries, then that many UTF strings into
    * strings. paint reads indices up to 72.
    */
   private void loadHelp() {
      try {
         DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/hlp"));
         byte count = input.readByte();
         strings = new String[count];
         int i = 0;

         do {
            strings[i] = DataInputStream.readUTF(input);
         } while(++i < count);

         input.close();
      } catch (Exception e) {
      }

   }
}
