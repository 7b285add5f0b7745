/*
 * Runs the game's single canvas. A thread started in the constructor calls updateFrame and then
 * paintFrame, at most once per 63 ms, and the state code chooses which splash, menu, loading or
 * race screen both of them handle. Menus are tables: menuIndex maps a menu state to a slice of
 * menuItems, and each item names the state it leads to, so handleAction and goBack move through a
 * stack of visited states. Key callbacks are folded into bit masks that pollKeys turns into the
 * keysDown set read by consumeKey; during a race, GameCanvas key states are passed on to the
 * RaceScreen instead. Unlocks, best results, settings and career position are kept in a record
 * store that saveGame writes and loadGame reads back.
 */
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Shared car texture, created in loadAssets and disposed in shutdown; a failed load leaves it
     * null.
     */
    static Texture carsTexture = null;
    /**
     * Layout variant. 0 selects the 176x220 layout. Any other value selects the 220x176 layout,
     * which flushBuffer draws rotated (1 and 2 rotate in opposite directions) and mapKey remaps
     * keys for. It is saved as the sixth settings value.
     */
    static int display;
    /**
     * Off-screen image that each frame is drawn into when present; flushBuffer copies it to the
     * screen.
     */
    Image backBuffer = null;
    public static int baseOffset = 80;
    // the size of the 3D models, in percent
    public static int initialScale = 100;
    // counters the cars add to as they are drawn
    public static int frameTicks = 0;
    public static int unusedCounter = 0;
    /**
     * When true after loading, state 0 asks the display question (82) first and clears the flag;
     * otherwise it goes straight to the sound question (69).
     */
    public static boolean soundReady = false;
    /**
     * Vertical adjustment set per layout by applyVariant: -23 for layout 0 and 60 otherwise.
     */
    public static int yOffset = 0;
    public static int yShift = 0;
    /**
     * Counters raised by keyPressed, keyReleased and keyRepeated respectively.
     */
    public static int KEY_PRESS_COUNT = 0;
    public static int KEY_RELEASE_COUNT = 0;
    public static int KEY_HELD_COUNT = 0;
    public static int debugCounter = 0;
    public static int debugState = 0;
    /**
     * Image of statusWidth by statusHeight, created lazily while racing and passed to
     * RaceScreen.render. It is set to null on race exit so that it is created again at the current
     * size.
     */
    private Image menuBuffer = null;
    private int frameCount = 0;
    /**
     * Current screen code. It is -1 only until the first update, which moves to 0 (loading). Menu
     * screens use the same codes that menuItems store as targets, so choosing an item sets this
     * field to that item's target.
     */
    private short state = -1;
    /**
     * In state 0 it counts 20 frames down before loading begins. In states 56, 67 and 68 it counts
     * up, and bit value 4 makes text blink, switching every 4 frames.
     */
    private short timer;
    public RaceScreen raceScene;
    private CarShowcase carSelector;
    private Sprite[] carLogos;
    private Sprite flagSprite;
    private Sprite copChaseSprite;
    private Sprite[] menuSprites;
    /**
     * Slot 0 holds the logo shown while loading, slot 1 the splash for the current layout, and
     * slot 2 the bottom image of the title screen. Slots 1 and 2 are freed when the title screen
     * is left.
     */
    private Image[] splashImages;
    private Sprite[] trackIcons;
    private Sprite lockSprite;
    /**
     * Car index, track index (0-based) and mode code (25..27) handed to the RaceScreen
     * constructor.
     */
    private int selectedCar;
    private int selectedTrack;
    private short selectedMode;
    /**
     * True while the events table drives the race choice rather than the free menus.
     */
    public boolean careerMode;
    private Sprite selectSprite;
    private Sprite backSprite;
    /**
     * Static, so the career intro panel over state 21 appears once per run. Until the panel is
     * dismissed, the row highlight is off and the back key is ignored on that screen.
     */
    private static boolean careerIntroSeen = false;
    private static boolean highlightEnabled = true;
    /**
     * The highlight pulse: alpha moves by highlightStep (±16) on each painted frame between 0 and
     * 112, and it is used as the alpha byte of a black fill.
     */
    private static int highlightAlpha;
    private static int highlightStep;
    /**
     * Frame counter used while racing; it restarts whenever more than a second has passed since
     * fpsStart.
     */
    private static int fpsFrames;
    private static long fpsStart;
    private static long fpsNow;
    /**
     * 0 or 1. It selects which GameCanvas key bits updateKeyStates passes to the race. The
     * controls screen (29) offers both values, and goBack stores the chosen one.
     */
    public static byte controlMode;
    /**
     * 1 when sound is on, 0 when off. playSound does nothing at 0, and the sound menu row appends
     * string 132+soundOn to its label.
     */
    public static byte soundOn;
    /**
     * Percent 0..100 for the red loading line, drawn loadProgress*width/100 pixels long; for
     * example, 40 on a 176-wide screen gives 70 pixels.
     */
    public static int loadProgress;
    /**
     * Layout metrics with portrait defaults. applyVariant recomputes all of them whenever the
     * layout changes.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    public static int statusWidth = 176;
    public static int statusHeight = 180;
    public static int centerX = screenWidth / 2;
    public static int rightEdge = screenWidth - 6;
    public static int margin = 20;
    public static int width = screenWidth;
    public static int innerWidth = screenHeight - margin * 2;
    public static int halfWidth = width / 2;
    public static int textX = margin + innerWidth / 2;
    public static int bottomY = screenHeight - 20;
    public static boolean active = true;
    /**
     * Resource pack state filled by openResource: the pack path, the entry count, the table of
     * little-endian offsets and, when preloaded, one byte array per entry.
     */
    static String resourcePath;
    static int resourceCount;
    static int[] resourceOffsets;
    static byte[][] resourceData;
    private BitmapFont textFont;
    /**
     * Palette indexes passed to textFont.setPalette for idle, selected and locked rows.
     */
    private int textColorIdle;
    private int textColorSel;
    private int textColorLocked;
    public static BitmapFont fontLarge;
    public static BitmapFont fontMedium;
    public static BitmapFont fontSmall;
    public static BitmapFont fontTiny;
    /**
     * Set to 10 when string 0 reads "DE". It is added to three main-menu x positions and to the x
     * of the right-hand menu sprite.
     */
    public static int extraWidth = 0;
    /**
     * Right edge of each main-menu label before the layout base (28 or 70) is added; in the
     * 220-wide layout the matching menuItemXShift entry is added as well.
     */
    private static int[] menuItemX = {93, 84, 72, 69};
    private static int[] menuItemXShift = {18, 12, 10, 4};
    // per row: resting x offset and current (sliding) x offset
    private static final int[][] itemSlide = {{128, 128}, {138, 138}, {148, 148}, {158, 158}, {168, 168}, {178, 178}};
    /**
     * Parallel to menuItems: the string id of each item's label. getItemLabel uses the first item
     * whose target matches.
     */
    private int[] itemTextIds = {65, 90, 91, 88, 92, 93, 94, 95, 105, 118, 96, 97, 98, 99, 104, 104, 104, 104, 104, 104, 104,
            104, 104, 29, 30, 31, 100, 101, 102, 62, 104, 104, 104, 104, 106, 107, 108, 109, 110, 104, 1, 4, 5};
    /**
     * Per track: column 0 is the string id shown beside string 142, and column 2 is added to 145
     * to pick the string shown beside 144 on the track screen.
     */
    private static final int[][] trackInfo = {{136, 100, 0, 0}, {137, 200, 1, 1}, {138, 300, 2, 2}};
    /**
     * Career stage constants. NO_STAGE (255) means no career stage is in progress; the other
     * values index stageRewards and stageEventRange.
     */
    private static int stageCount = 5;
    private static int modeCount = 4;
    private static int trackCount = 3;
    private static int NO_STAGE = 255;
    private static int firstStage = 0;
    private static int stageTwo = 1;
    private static int stageThree = 2;
    private static int stageFour = 3;
    private static int lastStage = 4;
    /**
     * Set by markUnlocked. It is true when the finished stage opens no further stage or that stage
     * was already open. handleRaceEnd then skips the reward screen (68).
     */
    boolean rewardAlreadyOwned;
    /**
     * One row per stage. Column 1 is a track code (41..43), column 2 a car index, column 3 a mode
     * code (24..27) and column 4 the stage opened next; -1 means none. countChoices and the reward
     * screen look only at columns 1..3.
     */
    private int[][] stageRewards = {{0, 42, CarShowcase.carSkyline, -1, stageTwo}, {0, 43, CarShowcase.carFordGt, -1, stageThree},
            {0, -1, CarShowcase.carSaleen, 27, stageFour}, {0, -1, CarShowcase.carRgt, -1, lastStage}, {0, -1, -1, -1, -1}};
    /**
     * Column indexes into a stageRewards row.
     */
    private static int rewardTrack = 1;
    private static int rewardCar = 2;
    private static int rewardMode = 3;
    private static int rewardStage = 4;
    /**
     * Defaults that resetProgress copies into the live arrays. Entry i of the mode flags enables
     * the item with target 24+i, so mode 27 starts locked.
     */
    private boolean[] defaultCars = {false, true, false, false, false};
    private boolean[] defaultModes = {true, true, true, false};
    private boolean[] defaultTracks = {true, false, false};
    private boolean[] defaultStages = {true, false, false, false, false};
    /**
     * Starting best results. updateRecord keeps the smaller value for all three arrays, so any
     * result below these counts as an improvement.
     */
    private int[] defaultBestTimes = {190000, 222000, 400000};
    private int[] defaultBestRaceTimes = {201000, 222000, 400000};
    private int[] defaultBestScores = {30000, 30000, 30000};
    private boolean[] tracksUnlocked;
    private boolean[] stagesDone;
    private boolean[] modesUnlocked;
    private boolean[] carsUnlocked;
    public int[] bestTimes;
    public int[] bestRaceTimes;
    public int[] bestScores;
    /**
     * Set when the last career event is won, and saved as the first settings value.
     */
    private boolean gameCompleted;
    private int currentStage = firstStage;
    private int currentEvent = 0;
    // career events: car, track, mode
    private int[][] events = {{CarShowcase.carExige, 0, 25}, {CarShowcase.carSkyline, 1, 25}, {CarShowcase.carSkyline, 0, 26},
            {CarShowcase.carFordGt, 2, 25}, {CarShowcase.carFordGt, 1, 26}, {CarShowcase.carFordGt, 0, 25},
            {CarShowcase.carSaleen, 1, 27}, {CarShowcase.carSaleen, 0, 25}, {CarShowcase.carSaleen, 2, 26},
            {CarShowcase.carRgt, 0, 27}, {CarShowcase.carRgt, 1, 25}, {CarShowcase.carRgt, 2, 25},
            {CarShowcase.carRgt, 1, 27}};
    /**
     * First and last event index of each stage, both inclusive; stage 4 covers events 9 to 12,
     * which is four races. Each event row in events is car index, track index, mode code.
     */
    private int[][] stageEventRange = {{0, 0}, {1, 2}, {3, 5}, {6, 8}, {9, 12}};
    /**
     * Action code stored by prepareReturn and acted on by handleRaceEnd once the race reports
     * done.
     */
    int afterRaceAction;
    // menu items: target state and enabled flag
    private short[][] menuItems = {{20, 1}, {21, 1}, {22, 1}, {23, 1}, {24, 1}, {25, 1}, {26, 1}, {27, 1}, {81, 1}, {28, 1},
            {29, 1}, {30, 1}, {54, 1}, {55, 1}, {32, 1}, {33, 1}, {34, 1}, {35, 1}, {28, 1}, {31, 1}, {-1, 1}, {-1, 1},
            {-1, 1}, {41, 1}, {42, 1}, {43, 1}, {2, 1}, {3, 1}, {4, 1}, {6, 1}, {-1, 1}, {-1, 1}, {-1, 1}, {-1, 1},
            {49, 0}, {50, 0}, {51, 0}, {52, 0}, {53, 0}, {66, 1}, {90, 1}, {89, 1}, {88, 1}};
    // triples of menu state, first item and last item in menuItems
    private short[] menuIndex = {1, 0, 3, 20, 4, 7, 22, 9, 13, 5, 14, 19, 8, 20, 22, 4, 23, 25, 21, 34, 38, 81, 40, 42};
    /**
     * Selection is an offset from the current menu's first item, kept between selectionMin and
     * selectionMax by selectNext and selectPrev.
     */
    private short selection;
    private short selectionMax;
    private short selectionMin;
    /**
     * Ten slots. Slot 0 holds the -1 sentinel and stackTop is the index of the top entry; pushes
     * past slot 9 are dropped.
     */
    private short[] menuStack;
    private short stackTop;
    /**
     * 0 ends the run loop, 1 pauses it (no updates, no painting, key events ignored) and 2 runs
     * it. The constructor starts at 1; waitBriefly and showNotify move 1 to 2.
     */
    public static byte runState;
    /**
     * Checked for null in shutdown before the race scene is disposed.
     */
    public static StoreOpponent store = null;
    boolean wasHidden = false;
    /**
     * Kilobytes of free memory used up by the menu sprite loads: free memory before the loads
     * minus free memory after.
     */
    static int memUsed = 0;
    /**
     * Stage picked from the stage list while another stage is current, held until state 66
     * confirms it.
     */
    int pendingStage = 0;
    private static String recordStoreName = "AUGT3D";
    /**
     * Window for the options list (state 22) in the 220-wide layout: visibleRows rows starting at
     * item offset scrollTop, with wrap-around.
     */
    public int visibleRows = 4;
    public short[] visibleItems = new short[visibleRows];
    public int scrollTop = 0;
    /**
     * Key bit sets in keyTable masks: keysDown is what consumeKey sees, and keysPressed and
     * keysReleased collect callback events until the next pollKeys.
     */
    private static int keysDown = 0;
    private static int keysPressed = 0;
    private static int keysReleased = 0;
    /**
     * ORed into keysDown on every poll; resetKeys leaves it unchanged.
     */
    private static int keysForced = 0;
    /**
     * While above zero, key callbacks are ignored and updateKeyStates does nothing; each pollKeys
     * lowers it by one.
     */
    private static int keyBlockFrames = 0;
    /**
     * keyTable masks that must be pressed in order: 4, 8, 2 and 512 belong to codes 50, 51, 49 and
     * 57. More than 2 seconds between matches starts over.
     */
    int[] cheatSequence = {4, 8, 2, 512};
    int cheatIndex = 0;
    long cheatTime = 0L;
    // key code, mask, repeats, unused, pressed, released, handled by the race directly
    private static int[][] keyTable = {{-1, 4096, 0, 0, 0, 0, 1}, {-2, 8192, 0, 0, 0, 0, 1}, {-3, 16384, 0, 0, 0, 0, 1},
            {-4, 32768, 0, 0, 0, 0, 1}, {-5, 262144, 0, 0, 0, 0, 1}, {-6, 65536, 0, 0, 0, 0, 0},
            {-7, 131072, 0, 0, 0, 0, 0}, {48, 1, 0, 0, 0, 0, 0}, {49, 2, 0, 0, 0, 0, 0}, {50, 4, 0, 0, 0, 0, 1},
            {51, 8, 0, 0, 0, 0, 0}, {52, 16, 0, 0, 0, 0, 1}, {53, 32, 0, 0, 0, 0, 1}, {54, 64, 0, 0, 0, 0, 1},
            {55, 128, 0, 0, 0, 0, 1}, {56, 256, 0, 0, 0, 0, 1}, {57, 512, 0, 0, 0, 0, 1}, {42, 1024, 0, 0, 0, 0, 0},
            {35, 2048, 0, 0, 0, 0, 0}};
    /**
     * GameCanvas getKeyStates bits for this poll and the previous one, compared by forwardKeyState
     * to find edges.
     */
    public static int keyStates = 0;
    public static int prevKeyStates = 0;
    /**
     * One prefetched MIDI player and source stream per sound id 0..11.
     */
    private static Player[] players;
    /**
     * Id of the sound last started, or -1; a request for a different id stops every player first.
     */
    public static int currentSound = -1;
    static ByteArrayInputStream[] soundStreams;
    static StringTable stringTable = null;
    /**
     * Pixels the credits or about text has scrolled up; it grows by scrollSpeed on each painted
     * frame.
     */
    int scrollOffset = 0;
    int scrollSpeed = 2;
    private int creditsHeight;
    String creditsText = null;
    String aboutText = null;
    private int aboutHeight;
    /**
     * stageRewards column (1 track, 2 car, 3 mode) shown on the reward screen; nextChoice and
     * prevChoice cycle it.
     */
    int choiceIndex = 1;
    /**
     * Codes that mapKey returns for the two side keys while a race is running; they are assigned
     * outside this class.
     */
    public static int leftSideKey;
    public static int rightSideKey;

    final void applyVariant(int variant) {
        // Release the old back buffer and collect garbage before allocating the new one, so both
        // never have to fit in memory together.
        this.backBuffer = null;
        System.gc();
        display = variant;
        if (display == 0) {
            screenWidth = 176;
            screenHeight = 220;
            statusWidth = 176;
            statusHeight = 174;
            yOffset = -23;
            yShift = 0;
        } else {
            screenWidth = 220;
            screenHeight = 176;
            statusWidth = 220;
            statusHeight = 130;
            yOffset = 60;
            yShift = 10;
        }
        // The buffer always has the unrotated layout size; flushBuffer rotates it onto the screen
        // when display is not 0.
        this.backBuffer = Image.createImage(screenWidth, screenHeight);
        this.menuBuffer = null;
        centerX = screenWidth / 2;
        rightEdge = screenWidth - 6;
        margin = 20;
        width = screenWidth;
        // Derived from the height: 220-40=180 in the portrait layout and 176-40=136 in the
        // landscape one.
        innerWidth = screenHeight - margin * 2;
        halfWidth = width / 2;
        textX = margin + innerWidth / 2;
        bottomY = screenHeight - 23;
        // Re-centre the 3D car view on the new layout.
        if (this.carSelector != null) {
            this.carSelector.renderer.layout.setCenter(screenWidth >> 1, screenHeight >> 1);
        }
        // During the constructor these arrays are still null, so sprite and splash reloads happen
        // only on later layout switches.
        if (this.menuSprites != null) {
            this.menuSprites[0] = null;
            if (variant == 0) {
                this.menuSprites[0] = Sprite.load("/Res/Menu0.png");
            } else {
                this.menuSprites[0] = Sprite.load("/Res/Menu3.png");
            }
        }
        if (this.splashImages != null) {
            try {
                if (display == 0) {
                    this.splashImages[1] = Image.createImage("/Res/splash0.png");
                } else {
                    this.splashImages[1] = Image.createImage("/Res/splash1.png");
                }
            } catch (Exception e) {
                System.out.println("Eroare la incarcarea pozelor");
            }
        }
        System.gc();
    }

    private void setTextStyle(BitmapFont font, int idle, int selected, int locked) {
        this.textFont = font;
        this.textColorIdle = idle;
        this.textColorSel = selected;
        this.textColorLocked = locked;
    }

    /**
     * Counts the reward columns 1..3 that are not -1. Stage 0's row {0, 42, car, -1, 1} gives 2,
     * so the reward screen blinks arrows for it.
     */
    private int countChoices(int stage) {
        int count = 0;

        for (int column = 1; column < 4; ++column) {
            if (this.stageRewards[stage][column] != -1) {
                ++count;
            }
        }

        return count;
    }

    /**
     * True when the stage's next-stage column names a stage whose flag in stagesDone is already
     * set, meaning its reward was handed out before.
     */
    private boolean isChoiceDone(int stage) {
        if (stage >= 0 && stage <= stageCount) {
            int next;
            return (next = this.stageRewards[stage][rewardStage]) != -1 && this.stagesDone[next];
        } else {
            return false;
        }
    }

    /**
     * Maps mode codes 25, 26 and 27 to strings 26, 27 and 28; any other code gives string 57.
     */
    private String getModeName(int mode) {
        switch (mode) {
            case 25:
                return StringTable.getString(0, 26);
            case 26:
                return StringTable.getString(0, 27);
            case 27:
                return StringTable.getString(0, 28);
            default:
                return StringTable.getString(0, 57);
        }
    }

    /**
     * Maps track codes 41, 42 and 43 to strings 29, 30 and 31; any other code gives string 56.
     */
    private String getTrackName(int track) {
        switch (track) {
            case 41:
                return StringTable.getString(0, 29);
            case 42:
                return StringTable.getString(0, 30);
            case 43:
                return StringTable.getString(0, 31);
            default:
                return StringTable.getString(0, 56);
        }
    }

    /**
     * Maps mode codes 25..27 to their description strings 32..34, with string 56 otherwise.
     */
    private String getModeDescription(int mode) {
        switch (mode) {
            case 25:
                return StringTable.getString(0, 32);
            case 26:
                return StringTable.getString(0, 33);
            case 27:
                return StringTable.getString(0, 34);
            default:
                return StringTable.getString(0, 56);
        }
    }

    /**
     * NO_STAGE clears the career position and sets the event to -1. Other values are clamped to
     * 0..4 and the event moves to that stage's first one; for example, setStage(7) gives stage 4
     * and event 9.
     */
    final void setStage(int stage) {
        if (stage == NO_STAGE) {
            this.currentStage = NO_STAGE;
            this.currentEvent = -1;
            return;
        }
        if (stage < 0) {
            stage = 0;
        }

        if (stage >= stageCount) {
            stage = stageCount - 1;
        }

        this.currentStage = stage;
        this.currentEvent = this.stageEventRange[this.currentStage][0];
    }

    /**
     * True only on event 12 of stage 4, the final career race.
     */
    public final boolean isLastEvent() {
        return this.currentEvent == this.stageEventRange[this.currentStage][1] && this.currentStage == lastStage;
    }

    /**
     * True on the last event of the current stage; for stage 2 that is event 5.
     */
    public final boolean isStageEnd() {
        return this.currentEvent == this.stageEventRange[this.currentStage][1];
    }

    /**
     * Applies one stage's rewards. Track codes are stored 41..43, so they index tracksUnlocked
     * after subtracting 41, and mode codes index modesUnlocked after subtracting 24. Stage 0 sets
     * tracksUnlocked[1], the Skyline car and stagesDone[1].
     */
    final void markUnlocked(int stage) {
        int track;
        if ((track = this.stageRewards[stage][rewardTrack]) != -1) {
            this.tracksUnlocked[track - 41] = true;
        }

        int car;
        if ((car = this.stageRewards[stage][rewardCar]) != -1) {
            this.carsUnlocked[car] = true;
        }

        int mode;
        if ((mode = this.stageRewards[stage][rewardMode]) != -1) {
            this.modesUnlocked[mode - 24] = true;
        }

        int next = this.stageRewards[stage][rewardStage];
        // rewardAlreadyOwned takes the next stage's flag from before it is set, so a stage
        // finished a second time does not show the reward screen again.
        this.rewardAlreadyOwned = true;
        if (next != -1) {
            this.rewardAlreadyOwned = this.stagesDone[next];
            this.stagesDone[next] = true;
        }
    }

    /**
     * Copies the unlock flags into the enabled column of menuItems. menuIndex[19]=34 is the first
     * stage item, menuIndex[4]=4 the first item of state 20 (targets 24..27) and menuIndex[16]=23
     * the first track item. selectNext, selectPrev and the locked palette all read that column.
     */
    final void updateMenuLocks() {
        for (int i = 0; i < stageCount; ++i) {
            if (this.stagesDone[i]) {
                this.menuItems[this.menuIndex[19] + i][1] = 1;
            } else {
                this.menuItems[this.menuIndex[19] + i][1] = 0;
            }
        }

        for (int i = 0; i < modeCount; ++i) {
            if (this.modesUnlocked[i]) {
                this.menuItems[this.menuIndex[4] + i][1] = 1;
            } else {
                this.menuItems[this.menuIndex[4] + i][1] = 0;
            }
        }

        for (int i = 0; i < trackCount; ++i) {
            if (this.tracksUnlocked[i]) {
                this.menuItems[this.menuIndex[16] + i][1] = 1;
            } else {
                this.menuItems[this.menuIndex[16] + i][1] = 0;
            }
        }
    }

    /**
     * Keeps the lower value for every mode, including mode 27, which writes bestScores. Example:
     * mode 26 on track 0 with 185000 beats the default 190000, so the value is stored and true is
     * returned. Unknown modes return false.
     */
    public final boolean updateRecord(int track, int mode, int time) {
        boolean improved = false;
        switch (mode) {
            case 25:
                if (time < this.bestRaceTimes[track]) {
                    this.bestRaceTimes[track] = time;
                    improved = true;
                }
                break;
            case 26:
                if (time < this.bestTimes[track]) {
                    this.bestTimes[track] = time;
                    improved = true;
                }
                break;
            case 27:
                if (time < this.bestScores[track]) {
                    this.bestScores[track] = time;
                    improved = true;
                }
                break;
            default:
                break;
        }

        return improved;
    }

    /**
     * A won career race always saves. The last event marks the game completed and returns before
     * records are compared, and a stage's last event first applies its rewards. Outside a won
     * career race, the game saves only when updateRecord reports an improvement.
     */
    public final void onRaceFinished(int track, int mode, int time, boolean success) {
        boolean recorded = false;
        if (success && this.careerMode) {
            if (this.isLastEvent()) {
                this.gameCompleted = true;
                this.saveGame();
                return;
            }

            if (this.isStageEnd()) {
                this.markUnlocked(this.currentStage);
                this.updateMenuLocks();
            }

            recorded = true;
        }

        if (recorded || this.updateRecord(track, mode, time)) {
            this.saveGame();
        }
    }

    /**
     * Fills only the null slots of menuSprites. Slot 0 depends on the layout (Menu0 or Menu3) and
     * slot i otherwise loads Menu<i>. The select and back sprites are reloaded too. A failed load
     * ends the method silently and leaves later slots null.
     */
    private void loadMenuSprites() {
        try {
            System.gc();
            // Free memory in kilobytes before loading; subtracting the value after loading gives
            // the amount used.
            memUsed = (int) Runtime.getRuntime().freeMemory() / 1024;

            for (int i = 0; i < this.menuSprites.length; ++i) {
                if (this.menuSprites[i] == null) {
                    if (i == 0) {
                        if (display == 0) {
                            this.menuSprites[i] = Sprite.load("/Res/Menu0.png");
                        } else {
                            this.menuSprites[i] = Sprite.load("/Res/Menu3.png");
                        }
                    } else {
                        this.menuSprites[i] = Sprite.load(new StringBuffer().append("/Res/Menu").append(i).append(".png").toString());
                    }
                }
            }

            System.gc();
            memUsed -= (int) Runtime.getRuntime().freeMemory() / 1024;
            this.selectSprite = Sprite.load("/Res/select.png");
            this.backSprite = Sprite.load("/Res/back.png");
        } catch (Exception e) {
        }
    }

    /**
     * Called with the action that handleRaceEnd will run. Action 0 copies the race's 1-based track
     * number (as a 0-based index), car and mode back so that the same race can be set up again.
     * resetKeys(2) drops input for two polls.
     */
    public final void prepareReturn(int action) {
        resetKeys(2);
        if (action == 0) {
            this.selectedTrack = this.raceScene.trackNumber - 1;
            this.selectedCar = RaceScreen.carIndex;
            this.selectedMode = (short) this.raceScene.raceMode;
        }

        this.afterRaceAction = action;
    }

    private void handleRaceEnd(int action) {
        switch (action) {
            case 0:
                // Action 0 sets the same race up again. It pushes a sentinel and shows the event
                // card (58) in career mode or the race card (6) otherwise; painting either one
                // moves to loading (57).
                this.loadMenuSprites();
                this.pushMenu((short) -1);
                if (this.careerMode) {
                    this.state = 58;
                    return;
                }
                this.state = 6;
                return;
            case 1:
                // Action 1 moves to the next career event, saves, and returns to the main menu
                // through initMenu.
                this.currentEvent++;
                this.saveGame();
                this.initMenu();
                break;
            case 2:
                // Action 2 follows a stage's last race. After the final event it shows the end
                // screen (59). Otherwise it enters the next stage and shows the reward screen (68)
                // when the reward is new, or the stage list when it is not.
                if (this.isLastEvent()) {
                    this.loadMenuSprites();
                    this.state = 59;
                } else {
                    this.setStage(++this.currentStage);
                    this.initMenu();
                    if (!this.rewardAlreadyOwned) {
                        this.pushMenu((short) 21);
                        this.state = 68;
                        // nextChoice advances before it tests, so the first column shown is the
                        // next non-empty one after the current choiceIndex.
                        this.nextChoice();
                    } else {
                        this.pushMenu((short) 1);
                        this.state = 21;
                        this.setSelectionRange(0, -1, 0);
                    }
                }

                resetKeys(3);
                return;
            case 3:
                // Action 3 jumps straight to the next event's car, track and mode and shows its
                // card.
                ++this.currentEvent;
                this.selectedTrack = this.events[this.currentEvent][1];
                this.selectedCar = this.events[this.currentEvent][0];
                this.selectedMode = (short) this.events[this.currentEvent][2];
                this.careerMode = true;
                this.loadMenuSprites();
                this.state = 58;
                return;
            case 4:
                // Action 4 rebuilds the menus and lands on the stage list (21) in career mode or
                // on the mode list (20) otherwise.
                this.initMenu();
                if (this.careerMode) {
                    this.pushMenu((short) 1);
                    this.state = 21;
                    this.setSelectionRange(0, -1, 0);
                    return;
                }
                this.pushMenu((short) 1);
                this.state = 20;
                return;
            default:
                break;
        }
    }

    GameScreen() {
        // With false, key callbacks still arrive alongside getKeyStates, which the menu input and
        // the race input both need.
        super(false);
        this.setFullScreenMode(true);
        // The loop stays paused until showNotify or waitBriefly sets runState to 2.
        runState = 1;
        if (this.hasSave()) {
            // Defaults are filled first so loadGame overwrites them with what the store holds; the
            // saved layout is then applied.
            this.resetProgress();
            this.loadGame();
            this.applyVariant(display);
        } else {
            this.applyVariant(0);
            soundReady = false;
        }

        // 20 splash frames of at least 63 ms each, roughly 1.3 s, before loadAssets runs.
        this.timer = 20;
        this.splashImages = new Image[3];
        this.menuSprites = new Sprite[3];
        this.trackIcons = new Sprite[trackCount];
        this.carLogos = new Sprite[5];

        for (int i = 0; i < 3; ++i) {
            this.menuSprites[i] = null;
        }

        for (int i = 0; i < 5; ++i) {
            this.carLogos[i] = null;
        }

        this.flagSprite = null;

        try {
            this.splashImages[0] = Image.createImage("/Res/Logo.png");
        } catch (Exception e) {
        }

        (new Thread(this)).start();
    }

    /**
     * Sleeps 250 ms, then lets a paused loop run.
     */
    public final void waitBriefly() {
        try {
            Thread.sleep(250L);
        } catch (Exception e) {
        }

        if (runState == 1) {
            runState = 2;
        }
    }

    /**
     * Pauses the loop, blocks keys for three polls and stops every sound. A running race is paused
     * with choice 0 unless its pause menu is already open, and the "press a key" screen after
     * loading (67) becomes a paused race directly.
     */
    protected final void hideNotify() {
        runState = 1;
        resetKeys(3);
        stopSound(32767);
        this.wasHidden = true;
        if (this.state == 7) {
            this.raceScene.paused = true;
            if (!this.raceScene.pauseMenuOpen) {
                this.raceScene.pauseChoice = 0;
            }
        }

        if (this.state == 67) {
            this.raceScene.paused = true;
            this.raceScene.pauseChoice = 0;
            this.state = 7;
        }
    }

    /**
     * Waits about one second, yielding the CPU, then resumes the loop and restarts the music that
     * belongs to the visible screen. A loop count of -1 repeats without end; the title screen (56)
     * plays once.
     */
    protected final void showNotify() {
        try {
            System.gc();
            long start = System.currentTimeMillis();

            while (System.currentTimeMillis() - start <= 1000L) {
                Thread.yield();
            }
        } catch (Exception e) {
        }

        resetKeys(3);
        if (runState == 1) {
            runState = 2;
        }

        if (this.state == 1 || this.state == 21) {
            playSound(9, -1);
        }

        if (this.state == 2) {
            playSound(7, -1);
        }

        if (this.state == 4) {
            playSound(10, -1);
        }

        if (this.state == 56) {
            playSound(9, 1);
        }
    }

    /**
     * The loop ends only when runState becomes 0; shutdown then runs. Each frame waits until more
     * than 62 ms have passed since it started, which gives at most about 15.9 frames per second.
     */
    public final void run() {
        try {
            while (runState != 0) {
                if (runState == 1) {
                    Thread.sleep(1L);
                    continue;
                }
                ++this.frameCount;
                long start = System.currentTimeMillis();
                this.updateFrame();
                // updateFrame can pause the loop (for example from hideNotify); painting is
                // skipped for that frame.
                if (runState != 1) {
                    this.paintFrame(this.getDrawGraphics());
                    this.flushBuffer();
                }

                while (System.currentTimeMillis() - start <= 62L) {
                    Thread.sleep(1L);
                }
            }

            this.shutdown();
        } catch (Exception e) {
        }
    }

    /**
     * Disposes the race scene and the car showcase, releases the car texture, then asks the
     * application object to destroy itself.
     */
    private void shutdown() {
        if (store != null && this.raceScene != null) {
            this.raceScene.dispose();
        }

        if (this.carSelector != null) {
            this.carSelector.release();
        }

        carsTexture.dispose();
        carsTexture = null;
        Asphalt3D.instance.destroyApp(false);
    }

    /**
     * Runs once on the game thread from state 0 while the splash is shown. setProgress paints the
     * bar directly, because the loop is blocked inside this call. Strings must load before the
     * language check, and each pack is closed before the next one opens, because one set of static
     * fields holds the open pack.
     */
    public final void loadAssets() {
        try {
            carsTexture = new Texture("/Cars/cars.bmp", true);
        } catch (Exception e) {
        }

        loadStrings();
        // String 0 holds the language code: "DE" widens three rows by extraWidth and sets row 1 to
        // 90, "EN" sets row 1 to 84, and any other code keeps 80.
        menuItemX[1] = 80;
        String language;
        if ((language = StringTable.getString(0, 0)).compareTo("DE") == 0) {
            extraWidth = 10;
            menuItemX[0] += extraWidth;
            menuItemX[1] = 90;
            menuItemX[2] += extraWidth;
            menuItemX[3] += extraWidth;
        }

        if (language.compareTo("EN") == 0) {
            menuItemX[1] = 84;
        }

        // Fonts are preloaded, so readResource(index, false) returns the pack's own arrays without
        // copying them.
        openResource("/Res/fonts", true);
        BitmapFont.charMap = readResource(0, false);
        fontLarge = new BitmapFont();
        fontMedium = new BitmapFont();
        fontSmall = new BitmapFont();
        fontTiny = new BitmapFont();
        fontLarge.loadData(readResource(1, false), 0);
        fontLarge.computeLineGap();
        fontLarge.setPalette(0);
        fontLarge.buildImages(0, 0, -1, -1);
        fontLarge.buildImages(1, 0, -1, -1);
        this.setProgress(10);
        fontMedium.loadData(readResource(2, false), 0);
        fontMedium.computeLineGap();
        fontMedium.setPalette(0);
        this.setProgress(20);
        fontSmall.loadData(readResource(3, false), 0);
        fontSmall.computeLineGap();
        fontSmall.setPalette(0);
        this.setProgress(30);
        fontTiny.loadData(readResource(4, false), 0);
        fontTiny.computeLineGap();
        fontTiny.setPalette(0);
        this.setProgress(40);
        fontMedium.buildImages(0, 0, -1, -1);
        fontMedium.buildImages(1, 0, -1, -1);
        fontSmall.buildImages(0, 0, -1, -1);
        fontTiny.buildImages(0, 0, -1, -1);
        closeResource();
        this.setProgress(60);
        this.loadMenuAssets();
        this.setProgress(75);
        loadSounds();
        this.setProgress(90);
        // Defaults that loadGame replaces when a save exists; on a first run they are written into
        // a new save.
        controlMode = 0;
        soundOn = 1;
        this.resetProgress();
        if (this.hasSave()) {
            this.loadGame();
        } else {
            this.saveGame();
        }

        // The stack starts with the -1 sentinel before initMenu resets it.
        this.menuStack = new short[10];
        this.menuStack[0] = -1;
        this.stackTop = 0;
        this.initMenu();
        this.setProgress(100);
    }

    /**
     * Upper-case label of the first item whose target equals the argument, or null. Target 28
     * occurs twice, so its label always comes from the earlier item.
     */
    private final String getItemLabel(int target) {
        for (int i = 0; i < this.menuItems.length; ++i) {
            if (this.menuItems[i][0] == target) {
                return StringTable.getString(0, this.itemTextIds[i]).toUpperCase();
            }
        }

        return null;
    }

    /**
     * A negative max takes the range from the current state's menu: state 22 covers items 9..13,
     * so the maximum is 4. A state without a menu gets max = min-1, an empty range.
     */
    private void setSelectionRange(int min, int max, int current) {
        this.selectionMin = (short) min;
        this.selection = (short) current;
        if (max < 0) {
            int menu;
            if ((menu = this.findMenu(this.state)) >= 0) {
                this.selectionMax = (short) (this.menuIndex[menu + 2] - this.menuIndex[menu + 1]);
                return;
            }
            this.selectionMax = (short) (this.selectionMin - 1);
            return;
        }
        this.selectionMax = (short) max;
    }

    /**
     * Pushes past slot 9 are dropped silently, so very deep paths lose their newest back targets.
     */
    private void pushMenu(short menuState) {
        if (this.stackTop < 9) {
            this.menuStack[++this.stackTop] = menuState;
        }
    }

    /**
     * Returns the top entry and lowers stackTop; once stackTop is below 0 it returns -1.
     */
    private short popMenu() {
        short menuState;
        if (this.stackTop >= 0) {
            menuState = this.menuStack[this.stackTop--];
        } else {
            menuState = -1;
        }

        return menuState;
    }

    /**
     * Clears the stack to [-1, -1] with stackTop 1, so goBack from the main menu pops a sentinel
     * and stays where it is.
     */
    private void resetMenuStack() {
        this.stackTop = 0;

        for (int i = 0; i < 9; ++i) {
            this.menuStack[i] = -1;
        }

        this.pushMenu((short) -1);
    }

    /**
     * menuIndex holds triples of state, first item and last item. The result is the offset of the
     * matching triple (a multiple of 3), or -1; state 21 gives 18, whose triple names items
     * 34..38.
     */
    private int findMenu(short menuState) {
        int found = -1;

        for (int i = 0; i < this.menuIndex.length; i += 3) {
            if (this.menuIndex[i] == menuState) {
                found = i;
                break;
            }
        }

        return found;
    }

    /**
     * Number of items in the state's menu, such as 3 for the track list (state 4), or 0 when the
     * state has no menu.
     */
    private int countRange(short menuState) {
        int menu;
        int count;
        if ((menu = this.findMenu(menuState)) >= 0) {
            count = this.menuIndex[menu + 2] - this.menuIndex[menu + 1] + 1;
        } else {
            count = 0;
        }

        return count;
    }

    /**
     * Offset of the item leading to target within the menu of menuState, or 0 when either one is
     * missing; goBack uses it to land on the item that was left.
     */
    private int indexInMenu(short menuState, short target) {
        int index = 0;
        int menu;
        if ((menu = this.findMenu(menuState)) >= 0) {
            for (int i = this.menuIndex[menu + 1]; i <= this.menuIndex[menu + 2]; ++i) {
                if (this.menuItems[i][0] == target) {
                    return i - this.menuIndex[menu + 1];
                }
            }

            return index;
        }
        return index;
    }

    /**
     * Draws among the three track slots until an unlocked one comes up, so at least one track must
     * be unlocked; the defaults unlock track 0.
     */
    private int randomTrack() {
        Random random = new Random();
        int track;

        do {
            track = Math.abs(random.nextInt(this.countRange((short) 4)));
        } while (!this.tracksUnlocked[track]);

        return track;
    }

    /**
     * Same draw as randomTrack over the showcase's cars, which needs at least one car unlocked;
     * the defaults unlock car 1.
     */
    private int randomCar() {
        Random random = new Random();
        int car;

        do {
            car = Math.abs(random.nextInt(this.carSelector.getCarCount()));
        } while (!this.carsUnlocked[car]);

        return car;
    }

    /**
     * Loads the current event's car, track and mode, pushes the stage list so that back returns
     * there, and shows the event card (58).
     */
    final void startEvent() {
        this.selectedTrack = this.events[this.currentEvent][1];
        this.selectedCar = this.events[this.currentEvent][0];
        this.selectedMode = (short) this.events[this.currentEvent][2];
        this.pushMenu((short) 21);
        this.state = 58;
        this.careerMode = true;
        stopSound(32767);
    }

    private void handleAction() {
        int menu = this.findMenu(this.state);
        int maxSelection = -1;
        int newSelection = 0;

        // itemSlide holds, per row, the resting offset and the current one. Resetting the current
        // offsets replays the rows' slide-in on the next screen.
        for (int i = 0; i < itemSlide.length; ++i) {
            itemSlide[i][1] = itemSlide[i][0];
        }

        // Three blocked polls keep the confirming key from acting again on the new screen.
        resetKeys(3);
        if (menu >= 0) {
            stopSound(32767);
            this.pushMenu(this.state);
            // A menu choice pushes the current state and switches to the selected item's target;
            // the branches below then handle targets that are not plain menus.
            this.state = this.menuItems[this.menuIndex[menu + 1] + this.selection][0];
            if (this.state == 22) {
                this.scrollTop = 0;
            }

            // Target 24 picks a random unlocked track and car in mode 25 and goes to the race
            // card.
            if (this.state == 24) {
                this.selectedTrack = this.randomTrack();
                this.selectedCar = this.randomCar();
                this.selectedMode = 25;
                this.pushMenu((short) -1);
                this.state = 6;
                this.careerMode = false;
                stopSound(32767);
            } else if (this.state >= 41 && this.state <= 43) {
                this.selectedTrack = this.state - 41;
                this.selectedCar = this.carSelector.selected;
                this.pushMenu((short) -1);
                this.state = 6;
                stopSound(32767);
            } else if (this.state >= 25 && this.state <= 27) {
                this.selectedMode = this.state;
                this.state = 2;
                this.carSelector.selectFirstUnlocked();
                this.careerMode = false;
                playSound(7, -1);
            } else if (this.state != 21) {
                // Stage items 49..53 are stages 0..4. With no stage in progress the picked one is
                // adopted; a different stage in progress first needs confirmation in state 66.
                if (this.state >= 49 && this.state <= 53) {
                    if (this.currentStage == NO_STAGE) {
                        this.setStage(this.state - 49);
                    }

                    if (this.currentStage != this.state - 49) {
                        this.pushMenu((short) 21);
                        this.pendingStage = this.state - 49;
                        this.state = 66;
                        this.setSelectionRange(0, -1, 0);
                        return;
                    }

                    this.startEvent();
                } else if (this.state == 29) {
                    // The controls screen starts on the saved control mode, with choices 0..1.
                    newSelection = controlMode;
                    maxSelection = 1;
                } else if (this.state != 23 && this.state != 30 && this.state != 66) {
                    if (this.state != 54 && this.state != 55) {
                        if (this.state != 81) {
                            if (this.state != 89 && this.state != 90 && this.state != 88) {
                                if (this.state == 28) {
                                    soundOn = (byte) (1 - soundOn);
                                    if (soundOn == 0) {
                                        stopSound(32767);
                                    } else {
                                        playSound(9, 1);
                                    }

                                    this.saveGame();
                                    this.goBack();
                                }
                            } else {
                                // Display items map by their position in menu 81: target 90 gives
                                // 0, 89 gives 1 and 88 gives 2. The layout changes at once and is
                                // saved.
                                display = newSelection = this.indexInMenu((short) 81, this.state);
                                this.applyVariant(display);
                                this.saveGame();
                                this.goBack();
                            }
                        }
                    } else {
                        // Both scrolling text screens start 10 pixels up.
                        this.scrollOffset = 10;
                    }
                } else {
                    // The quit, reset and stage-change questions get choices 0..1.
                    maxSelection = 1;
                }
            }
        } else {
            // Screens that are not table menus handle the confirm key here.
            switch (this.state) {
                case 2:
                    // A locked car cannot be confirmed. In career mode the car goes straight to
                    // the race card; otherwise the track list follows.
                    if (!this.carSelector.isUnlocked(this.carSelector.selected)) {
                        break;
                    }

                    if (this.careerMode) {
                        this.selectedCar = this.carSelector.selected;
                        this.pushMenu((short) -1);
                        this.state = 6;
                        stopSound(32767);
                        break;
                    }

                    this.pushMenu(this.state);
                    this.state = 4;
                    playSound(10, -1);
                    break;
                case 3:
                    this.pushMenu(this.state);
                    this.state = 2;
                    this.carSelector.selectFirstUnlocked();
                    break;
                case 23:
                    // Choice 0 on the quit question stops the loop, which then calls shutdown.
                    if (this.selection == 0) {
                        runState = 0;
                        break;
                    }

                    this.goBack();
                    break;
                case 30:
                    // Choice 0 on the reset question restores defaults, saves, and refreshes the
                    // showcase's lock flags.
                    if (this.selection == 0) {
                        this.resetProgress();
                        this.saveGame();
                        if (this.carSelector != null) {
                            this.carSelector.setUnlocked(this.carsUnlocked);
                        }
                    }

                    this.goBack();
                    break;
                case 59:
                    this.initMenu();
                    this.state = 1;
                    break;
                case 66:
                    if (this.selection == 0) {
                        this.setStage(this.pendingStage);
                        this.startEvent();
                        return;
                    }

                    this.goBack();
                    break;
                case 68:
                    this.state = 1;
                    break;
                case 69:
                    System.out.println("GS_ASK_SOUND");
                    // Answer to the sound question; sound then starts on the title screen (56).
                    if (this.selection == 0) {
                        soundOn = 1;
                    } else {
                        soundOn = 0;
                    }

                    this.saveGame();
                    playSound(9, 1);
                    this.state = 56;
                    break;
                case 82:
                    // Answer to the display question: choice 0 gives layout 1 and anything else
                    // layout 2; the sound question follows.
                    if (this.selection == 0) {
                        display = 1;
                    } else {
                        display = 2;
                    }

                    this.applyVariant(display);
                    this.saveGame();
                    this.state = 69;
                    break;
                default:
                    break;
            }
        }

        // Every path that does not return early ends here; targets that are not menus get an empty
        // range because maxSelection stays -1.
        this.setSelectionRange(0, maxSelection, newSelection);
    }

    private void goBack() {
        // Leaving any screen restarts the rows' slide-in.
        for (int i = 0; i < itemSlide.length; ++i) {
            itemSlide[i][1] = itemSlide[i][0];
        }

        // The controls screen stores its selection on the way out, and leaving the stage list ends
        // career mode.
        if (this.state == 29) {
            controlMode = (byte) this.selection;
            this.saveGame();
        } else if (this.state == 21) {
            this.careerMode = false;
        }

        short previous = this.popMenu();
        int index = this.indexInMenu(previous, this.state);
        // A -1 sentinel leaves the state unchanged. Otherwise the previous screen comes back with
        // the item that led here selected.
        if (previous >= 0) {
            this.state = previous;
            this.setSelectionRange(0, -1, index);
        }

        // Music follows the new screen: 9 on the main and stage menus, 7 on the car showcase,
        // silence elsewhere.
        if (this.state != 1 && this.state != 21) {
            if (this.state == 2) {
                playSound(7, 1);
                return;
            }
            stopSound(32767);
            return;
        }
        playSound(9, 1);
    }

    private void selectNext() {
        if (this.state == 29) {
            return;
        }
        // The controls screen ignores this key, and the two scrolling text screens skip navigation
        // entirely.
        if (this.state != 54 && this.state != 55) {
            do {
                ++this.selection;
                if (this.selection > this.selectionMax) {
                    this.selection = this.selectionMin;
                }

                // In the 220-wide options list the window of visibleRows rows must keep the
                // selection in view. Five items with scrollTop 0: moving from 3 to 4 gives
                // 4-0+1=5>4, so scrollTop becomes 1. Wrapping to 0 gives 0-0+1+4-1+1=5>4, so
                // scrollTop becomes 2 and the rows shown are 2, 3, 4, 0.
                if (display != 0 && this.state == 22) {
                    if (this.scrollTop < this.selection) {
                        if (this.selection - this.scrollTop + 1 > this.visibleRows) {
                            ++this.scrollTop;
                            if (this.scrollTop > this.selectionMax) {
                                this.scrollTop = this.selectionMin;
                            }
                        }
                    } else if (this.selection - this.selectionMin + 1 + this.selectionMax - this.scrollTop + 1 > this.visibleRows) {
                        ++this.scrollTop;
                        if (this.scrollTop > this.selectionMax) {
                            this.scrollTop = this.selectionMin;
                        }
                    }
                }
            } while (this.menuItems[this.menuIndex[this.findMenu(this.state) + 1] + this.selection][1] == 0);
        }
    }

    /**
     * Mirror of selectNext: in the scrolled list, the window moves up first when the selection
     * sits on its top row, wrapping to selectionMax.
     */
    private void selectPrev() {
        do {
            if (display != 0 && this.state == 22 && this.scrollTop == this.selection) {
                --this.scrollTop;
                if (this.scrollTop < this.selectionMin) {
                    this.scrollTop = this.selectionMax;
                }
            }

            --this.selection;
            if (this.selection < this.selectionMin) {
                this.selection = this.selectionMax;
            }
        } while (this.menuItems[this.menuIndex[this.findMenu(this.state) + 1] + this.selection][1] == 0);
    }

    /**
     * Returns null when the record is missing or cannot be read.
     */
    public final byte[] readRecord(RecordStore recordStore, int id) {
        byte[] data = null;

        try {
            data = recordStore.getRecord(id);
        } catch (Exception e) {
        }

        return data;
    }

    /**
     * Record ids start at 1. When the store holds fewer than id records, empty ones are added
     * until the returned id reaches id, so writing id 8 to a new store creates records 1 to 8. Any
     * exception returns false.
     */
    public final boolean writeRecord(RecordStore recordStore, int id, byte[] data) {
        try {
            if (recordStore.getNumRecords() < id) {
                while (recordStore.addRecord(null, 0, 0) < id) {
                }
            }

            recordStore.setRecord(id, data, 0, data.length);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * One byte per flag: 1 for true and 0 for false.
     */
    public final boolean writeFlags(RecordStore recordStore, int id, boolean[] flags) {
        byte[] data = new byte[flags.length];

        for (int i = 0; i < flags.length; ++i) {
            data[i] = flags[i] ? (byte) 1 : (byte) 0;
        }

        return this.writeRecord(recordStore, id, data);
    }

    /**
     * Four bytes per value, lowest first; 190000 (0x0002E630) becomes 0x30, 0xE6, 0x02, 0x00.
     */
    public final boolean writeInts(RecordStore recordStore, int id, int[] values) {
        byte[] data = new byte[values.length * 4];
        int pos = 0;

        for (int i = 0; i < values.length; ++i) {
            data[pos++] = (byte) (values[i] & 255);
            data[pos++] = (byte) (values[i] >> 8 & 255);
            data[pos++] = (byte) (values[i] >> 16 & 255);
            data[pos++] = (byte) (values[i] >> 24 & 255);
        }

        return this.writeRecord(recordStore, id, data);
    }

    /**
     * Only a byte equal to 1 reads as true. The array length follows the record, not the expected
     * flag count.
     */
    public final boolean[] readFlags(RecordStore recordStore, int id) {
        byte[] data;
        if ((data = this.readRecord(recordStore, id)) == null) {
            return null;
        }
        boolean[] flags = new boolean[data.length];

        for (int i = 0; i < data.length; ++i) {
            flags[i] = data[i] == 1;
        }

        return flags;
    }

    /**
     * Reassembles the little-endian values written by writeInts; trailing bytes short of a whole
     * group of four are ignored.
     */
    public final int[] readInts(RecordStore recordStore, int id) {
        byte[] data;
        if ((data = this.readRecord(recordStore, id)) == null) {
            return null;
        }
        int[] values = new int[data.length / 4];
        int pos = 0;

        for (int i = 0; i < data.length / 4; ++i) {
            values[i] = data[pos++] & 255 | (data[pos++] & 255) << 8 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 24;
        }

        return values;
    }

    /**
     * A store with one or no record counts as no save and is deleted. A missing store makes
     * openRecordStore throw RecordStoreNotFoundException, which also returns false.
     */
    private boolean hasSave() {
        try {
            RecordStore recordStore;
            if ((recordStore = RecordStore.openRecordStore(recordStoreName, false)).getNumRecords() > 1) {
                recordStore.closeRecordStore();
                return true;
            }
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(recordStoreName);
            return false;
        } catch (RecordStoreNotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Records 1..4 are the car, track, mode and stage flags, record 5 the settings and records
     * 6..8 the three best-result arrays. An exception stops the reading, and the values assigned
     * before it stay in place.
     */
    private void loadGame() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, false);
            this.carsUnlocked = this.readFlags(recordStore, 1);
            this.tracksUnlocked = this.readFlags(recordStore, 2);
            this.modesUnlocked = this.readFlags(recordStore, 3);
            this.stagesDone = this.readFlags(recordStore, 4);
            int[] settings = this.readInts(recordStore, 5);
            // Settings order: completion flag, control mode, sound, stage, event and layout;
            // saveGame writes the same order.
            this.gameCompleted = settings[0] == 1;
            controlMode = (byte) settings[1];
            soundOn = (byte) settings[2];
            this.currentStage = settings[3];
            this.currentEvent = settings[4];
            display = settings[5];
            this.bestTimes = this.readInts(recordStore, 6);
            this.bestScores = this.readInts(recordStore, 7);
            this.bestRaceTimes = this.readInts(recordStore, 8);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }

        System.gc();
    }

    /**
     * Creates the store when it is missing and writes the same record numbers that loadGame reads;
     * a failed write is ignored.
     */
    private void saveGame() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
            this.writeFlags(recordStore, 1, this.carsUnlocked);
            this.writeFlags(recordStore, 2, this.tracksUnlocked);
            this.writeFlags(recordStore, 3, this.modesUnlocked);
            this.writeFlags(recordStore, 4, this.stagesDone);
            int[] settings = new int[6];
            settings[0] = this.gameCompleted ? 1 : 0;
            settings[1] = controlMode;
            settings[2] = soundOn;
            settings[3] = this.currentStage;
            settings[4] = this.currentEvent;
            settings[5] = display;
            this.writeInts(recordStore, 5, settings);
            this.writeInts(recordStore, 6, this.bestTimes);
            this.writeInts(recordStore, 7, this.bestScores);
            this.writeInts(recordStore, 8, this.bestRaceTimes);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }

        System.gc();
    }

    /**
     * Copies the defaults into new arrays, so later unlocks never change the defaults. The menu
     * flags are then refreshed and the career position cleared.
     */
    private void resetProgress() {
        this.carsUnlocked = new boolean[this.defaultCars.length];
        this.tracksUnlocked = new boolean[this.defaultTracks.length];
        this.modesUnlocked = new boolean[this.defaultModes.length];
        this.stagesDone = new boolean[this.defaultStages.length];
        this.gameCompleted = false;
        System.arraycopy(this.defaultCars, 0, this.carsUnlocked, 0, this.defaultCars.length);
        System.arraycopy(this.defaultTracks, 0, this.tracksUnlocked, 0, this.defaultTracks.length);
        System.arraycopy(this.defaultModes, 0, this.modesUnlocked, 0, this.defaultModes.length);
        System.arraycopy(this.defaultStages, 0, this.stagesDone, 0, this.defaultStages.length);
        this.bestTimes = new int[trackCount];
        this.bestScores = new int[trackCount];
        this.bestRaceTimes = new int[trackCount];
        System.arraycopy(this.defaultBestTimes, 0, this.bestTimes, 0, this.defaultBestTimes.length);
        System.arraycopy(this.defaultBestScores, 0, this.bestScores, 0, this.defaultBestScores.length);
        System.arraycopy(this.defaultBestRaceTimes, 0, this.bestRaceTimes, 0, this.defaultBestRaceTimes.length);
        this.updateMenuLocks();
        this.setStage(NO_STAGE);
    }

    /**
     * Sets every unlock and stage flag, marks the game completed, clears the career position and
     * saves.
     */
    private void unlockAll() {
        for (int i = 0; i < this.carsUnlocked.length; ++i) {
            this.carsUnlocked[i] = true;
        }

        for (int i = 0; i < this.tracksUnlocked.length; ++i) {
            this.tracksUnlocked[i] = true;
        }

        for (int i = 0; i < this.modesUnlocked.length; ++i) {
            this.modesUnlocked[i] = true;
        }

        for (int i = 0; i < this.stagesDone.length; ++i) {
            this.stagesDone[i] = true;
        }

        this.gameCompleted = true;
        this.updateMenuLocks();
        this.setStage(NO_STAGE);
        this.saveGame();
    }

    /**
     * Loads the splash images for the current layout and the title sprite used by the splash
     * screens.
     */
    private void loadMenuAssets() {
        try {
            this.splashImages[0] = Image.createImage("/Res/Logo.png");
            if (display == 0) {
                this.splashImages[1] = Image.createImage("/Res/splash0.png");
            } else {
                this.splashImages[1] = Image.createImage("/Res/splash1.png");
            }

            this.splashImages[2] = Image.createImage("/Res/gameloft_2004.png");
            this.menuSprites[1] = Sprite.load("/Res/Menu1.png");
        } catch (Exception e) {
        }
    }

    /**
     * Builds the menu side after loading or after a race: sprites, car logos, track icons and a
     * new showcase built from the current car flags. The state is set before the selection range,
     * so the range comes from the main menu (items 0..3), except during loading (state 0).
     */
    private void initMenu() {
        try {
            System.gc();
            memUsed = (int) Runtime.getRuntime().freeMemory() / 1024;

            for (int i = 0; i < this.menuSprites.length; ++i) {
                if (this.menuSprites[i] == null) {
                    if (i == 0) {
                        if (display == 0) {
                            this.menuSprites[i] = Sprite.load("/Res/Menu0.png");
                        } else {
                            this.menuSprites[i] = Sprite.load("/Res/Menu3.png");
                        }
                    } else {
                        this.menuSprites[i] = Sprite.load(new StringBuffer().append("/Res/Menu").append(i).append(".png").toString());
                    }
                }
            }

            System.gc();
            memUsed -= (int) Runtime.getRuntime().freeMemory() / 1024;

            for (int i = 0; i < 5; ++i) {
                // Five logo slots named by CarShowcase.carNames.
                this.carLogos[i] = Sprite.load(new StringBuffer().append("/Res/logo_").append(CarShowcase.carNames[i]).append(".png").toString());
            }

            this.flagSprite = Sprite.load("/Res/flag_car.png");

            for (int i = 0; i < trackCount; ++i) {
                this.trackIcons[i] = Sprite.load(new StringBuffer().append("/Res/it0").append(i + 1).append(".png").toString());
            }

            this.lockSprite = Sprite.load("/Res/lock.png");
            this.copChaseSprite = Sprite.load("/Res/copchase.png");
            this.selectSprite = Sprite.load("/Res/select.png");
            this.backSprite = Sprite.load("/Res/back.png");
        } catch (Exception e) {
        }

        // The highlight pulse starts at full alpha, moving down.
        highlightAlpha = 112;
        highlightStep = -16;
        this.carSelector = new CarShowcase(this.carsUnlocked);
        if (this.state != 0) {
            this.state = 1;
        }

        fpsFrames = 0;
        fpsStart = 0L;
        this.setSelectionRange(0, -1, 0);
        this.updateMenuLocks();
        this.setTextStyle(fontMedium, 0, 1, 2);
        this.resetMenuStack();
    }

    /**
     * Frees the menu graphics and the showcase before a race is built; menuSprites and the lock
     * sprite are kept.
     */
    private void releaseMenu() {
        for (int i = 0; i < 5; ++i) {
            this.carLogos[i] = null;
        }

        for (int i = 0; i < trackCount; ++i) {
            this.trackIcons[i] = null;
        }

        this.flagSprite = null;
        this.copChaseSprite = null;
        this.selectSprite = null;
        this.backSprite = null;
        if (this.carSelector != null) {
            this.carSelector.release();
        }

        this.carSelector = null;
        System.gc();
    }

    /**
     * Paints and flushes at once on the calling thread, which updates the loading bar while
     * loadAssets blocks the loop.
     */
    public final void setProgress(int progress) {
        loadProgress = progress;
        this.paintFrame(this.getDrawGraphics());
        this.flushBuffer();
    }

    public final void updateFrame() {
        try {
            // Input is polled first, so every branch below sees this frame's keys.
            this.pollKeys();
            // A finished race is disposed together with the shared track data before handleRaceEnd
            // returns to the menus.
            if (this.raceScene != null && this.raceScene.done) {
                this.raceScene.dispose();
                this.raceScene = null;
                RaceData.trackData = null;
                RaceData.sceneData = null;
                this.handleRaceEnd(this.afterRaceAction);
                System.gc();
            }

            if (this.state == 7) {
                fpsNow = System.currentTimeMillis();
                ++fpsFrames;
                if (fpsNow - fpsStart > 1000L) {
                    fpsStart = fpsNow;
                    fpsFrames = 0;
                }

                if (this.raceScene != null) {
                    this.raceScene.update();
                }

                // The race asked to leave through its pause menu. Choice 4 rebuilds the main menu
                // and choice 5 ends the loop; other choices reload the menu sprites.
                if (this.raceScene.exitRequested) {
                    int choice = this.raceScene.pauseChoice;
                    this.raceScene.dispose();
                    this.raceScene = null;
                    RaceData.trackData = null;
                    RaceData.sceneData = null;
                    this.menuBuffer = null;
                    System.gc();
                    if (choice == 4) {
                        this.initMenu();
                        return;
                    }
                    if (choice == 5) {
                        runState = 0;
                        return;
                    }
                    for (int i = 0; i < this.menuSprites.length; ++i) {
                        if (this.menuSprites[i] == null) {
                            if (i == 0) {
                                if (display == 0) {
                                    this.menuSprites[i] = Sprite.load("/Res/Menu0.png");
                                } else {
                                    this.menuSprites[i] = Sprite.load("/Res/Menu3.png");
                                }
                            } else {
                                this.menuSprites[i] = Sprite.load(new StringBuffer().append("/Res/Menu").append(i).append(".png").toString());
                            }
                        }
                    }

                    if (this.careerMode) {
                        System.out.println("44444444444444444444");
                        return;
                    }
                    System.out.println("55555555555555555");
                }
                return;
            }
            // Frees the menus and any old race, collects garbage twice, then builds the race from
            // the selected track (1-based), car and mode, and waits for a key (67).
            if (this.state == 57) {
                this.releaseMenu();
                this.wasHidden = false;
                if (this.raceScene != null) {
                    this.raceScene.dispose();
                }

                this.raceScene = null;
                RaceData.trackData = null;
                RaceData.sceneData = null;
                System.gc();
                System.gc();
                this.raceScene = new RaceScreen(this, this.selectedTrack + 1, this.selectedCar, this.selectedMode, 3);
                this.state = 67;
                return;
            }
            // The event and race cards only make sure the menu sprites exist; painting them
            // switches to 57.
            if (this.state == 6 || this.state == 58) {
                for (int i = 0; i < this.menuSprites.length; ++i) {
                    if (this.menuSprites[i] == null) {
                        if (i == 0) {
                            if (display == 0) {
                                this.menuSprites[i] = Sprite.load("/Res/Menu0.png");
                            } else {
                                this.menuSprites[i] = Sprite.load("/Res/Menu3.png");
                            }
                        } else {
                            this.menuSprites[i] = Sprite.load(new StringBuffer().append("/Res/Menu").append(i).append(".png").toString());
                        }
                    }
                }
                return;
            }
            if (this.state == -1) {
                this.state = 0;
                return;
            }
            // When the countdown runs out, everything loads, the loading logo is dropped and the
            // first question is chosen.
            if (this.state == 0) {
                if (--this.timer < 0) {
                    this.timer = 0;
                    this.loadAssets();
                    this.splashImages[0] = null;
                    System.gc();
                    if (soundReady) {
                        this.state = 82;
                        soundReady = false;
                        return;
                    }
                    this.state = 69;
                }
                return;
            }
            // Key code -6 (mask 65536) answers with choice 0. Code -7 (mask 131072), or any key
            // still down, answers with choice 1. consumeKey(-1) does not clear keys, so a second
            // answer can follow the first in the same frame.
            if (this.state == 82) {
                if (consumeKey(65536, true)) {
                    this.selection = 0;
                    this.handleAction();
                }

                if (!consumeKey(131072, true) && !consumeKey(-1, true)) {
                    return;
                }
                this.selection = 1;
                this.handleAction();
                return;
            }
            // Any key leaves the title screen for the main menu. The splash images are freed, and
            // the extra consume plus three blocked polls keep that key from selecting a menu item.
            if (this.state == 56) {
                ++this.timer;
                if (consumeKey(-1, true)) {
                    this.splashImages[1] = null;
                    this.splashImages[2] = null;
                    System.gc();
                    this.state = 1;
                    this.setSelectionRange(0, -1, 0);
                    this.updateMenuLocks();
                    this.resetMenuStack();
                    consumeKey(-1, true);
                    resetKeys(3);
                }
                return;
            }
            if (this.state == 69) {
                if (consumeKey(65536, true)) {
                    this.selection = 0;
                    this.handleAction();
                }

                if (!consumeKey(131072, true) && !consumeKey(-1, true)) {
                    return;
                }
                this.selection = 1;
                this.handleAction();
                return;
            }
            // Any key, including code 53 (mask 32), starts the loaded race.
            if (this.state == 67) {
                ++this.timer;
                if (consumeKey(-1, true)) {
                    this.state = 7;
                }

                if (consumeKey(32, true)) {
                    this.state = 7;
                }
                return;
            }
            if (this.state == 68) {
                ++this.timer;
                // Mask 16400 covers codes -3 and 52, and 32832 covers codes -4 and 54; confirm
                // mask 393248 covers -5, -7 and 53.
                if (consumeKey(16400, true)) {
                    this.prevChoice();
                } else if (consumeKey(32832, true)) {
                    this.nextChoice();
                }

                if (consumeKey(393248, true)) {
                    this.handleAction();
                }
                return;
            }
            // On the car showcase the same side keys cycle the car, backward or forward.
            if (this.state == 2) {
                if (!consumeKey(16384, true) && !consumeKey(16, true)) {
                    if (consumeKey(32768, true) || consumeKey(64, true)) {
                        this.carSelector.cycleSelection(true);
                    }
                } else {
                    this.carSelector.cycleSelection(false);
                }
            } else if (this.state == 4) {
                if (consumeKey(16400, true)) {
                    this.selectPrev();
                } else if (consumeKey(32832, true)) {
                    this.selectNext();
                }
            } else if (consumeKey(20484, true)) {
                this.selectPrev();
            } else if (consumeKey(41216, true)) {
                this.selectNext();
            }

            if (consumeKey(393248, true)) {
                // The first confirm on the stage list only dismisses the intro panel and turns the
                // highlight back on.
                if (this.state == 21 && !careerIntroSeen) {
                    careerIntroSeen = true;
                    highlightEnabled = true;
                    return;
                }
                // On the controls screen confirm goes through selectNext, which returns at once
                // for this state.
                if (this.state == 29) {
                    this.selectNext();
                    return;
                }
                this.handleAction();
                return;
            }
            if (!consumeKey(65536, true)) {
                return;
            }
            // Back (code -6) is ignored on the stage list until its intro panel has been
            // dismissed.
            if (careerIntroSeen || this.state != 21) {
                this.goBack();
            }
        } catch (Exception e) {
            // Exceptions are printed and the loop carries on with the next frame.
            e.printStackTrace();
        }
    }

    public final void paintFrame(Graphics graphics) {
        try {
            switch (this.state) {
                case 7:
                    // While racing, the race draws itself, using menuBuffer as its scratch image.
                    if (runState != 1) {
                        if (this.menuBuffer == null) {
                            this.menuBuffer = Image.createImage(statusWidth, statusHeight);
                        }

                        if (this.raceScene != null) {
                            this.raceScene.render(graphics, this.menuBuffer);
                        }
                    }
                    break;
                default:
                    // State -1 draws nothing, and a paused loop never paints.
                    if (this.state != -1 && runState != 1) {
                        this.paintScreen(graphics);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills visibleRows item indexes from start, wrapping within first..last. With first 9, last
     * 13 and start 3, the rows are 12, 13, 9, 10.
     */
    public final void fillVisibleItems(int first, int last, int start) {
        for (int i = 0; i < this.visibleRows; ++i) {
            start %= last - first + 1;
            this.visibleItems[i] = (short) (start + first);
            start++;
        }
    }

    public final void paintScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Loading screen: logo on black, then, once loading has begun, a grey line with a red part
        // whose length follows loadProgress.
        if (this.state == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (this.splashImages[0] != null) {
                graphics.drawImage(this.splashImages[0], screenWidth >> 1, screenHeight >> 1, 3);
            }
            if (this.timer == 0 && loadProgress != 0) {
                graphics.setColor(12045259);
                graphics.drawLine(0, screenHeight - 13, width, screenHeight - 13);
                graphics.setColor(16711680);
                graphics.drawLine(0, screenHeight - 13, loadProgress * width / 100, screenHeight - 13);
                fontLarge.setPalette(0);
                fontLarge.drawLocalized(graphics, 62, 2, screenHeight - 8, 6);
            }
            return;
        }
        // The title, sound and display questions share the splash backdrop drawn at the end of
        // this method.
        if (this.state != 56 && this.state != 69 && this.state != 82) {
            if (this.state == 57) {
                // After the app was hidden the whole screen is cleared; otherwise only the bottom
                // strip is, so the card painted before stays visible during loading.
                if (this.wasHidden) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, screenHeight - 16, screenWidth, 16);
                }
                graphics.setColor(12045259);
                graphics.drawLine(0, screenHeight - 13, width, screenHeight - 13);
                graphics.setColor(16711680);
                graphics.drawLine(0, screenHeight - 13, loadProgress * width / 100, screenHeight - 13);
                fontLarge.setPalette(0);
                fontLarge.drawLocalized(graphics, 62, 2, screenHeight - 8, 6);
                return;
            }
            // Painting moves the cards (6, 58) to 57, so each card is drawn once and the next
            // update starts loading behind it.
            if (this.state == 6) {
                this.paintStageIntro(graphics);
                this.state = 57;
                return;
            }
            if (this.state == 67) {
                this.paintPressKey(graphics);
                return;
            }
            Sprite.draw(graphics, this.menuSprites[0], 0, 0, 20);
            // The title sprite is left out on the showcase, the track list, the end screen, the
            // event card and the scrolling text screens.
            if (this.state != 2 && this.state != 4 && this.state != 59 && this.state != 58 && this.state != 55 && this.state != 54) {
                Sprite.draw(graphics, this.menuSprites[1], centerX, 5, 17);
            }
            if (this.state == 6 || this.state == 58 || this.state == 68) {
                Sprite.draw(graphics, this.menuSprites[2], screenWidth, 31, 24);
            }
            if (this.state == 58) {
                this.paintStageInfo(graphics);
                this.state = 57;
                return;
            }
            // End screen after the last career event.
            if (this.state == 59) {
                if (this.menuSprites[0] != null) {
                    Sprite.draw(graphics, this.menuSprites[0], 0, 0, 20);
                }
                fontLarge.setLineGap(4);
                fontLarge.drawLocalizedLines(graphics, 54, centerX, screenHeight / 2, 3);
                fontLarge.computeLineGap();
                graphics.setColor(0);
                graphics.fillRect(0, screenHeight - 17, screenWidth, 17);
                graphics.setColor(12045259);
                graphics.drawLine(0, screenHeight - 17, width, screenHeight - 17);
                if (this.selectSprite != null) {
                    Sprite.draw(graphics, this.selectSprite, screenWidth, screenHeight, 40);
                }
                return;
            }
            if (this.state == 68) {
                this.paintStatus(graphics);
                return;
            }
            // slide rows in from the right
            for (int i = 0; i < itemSlide.length; i++) {
                // Each paint moves a row 18 pixels closer; row 0 starting at 128 reaches 0 after 8
                // paints, and row 5 starting at 178 after 10.
                if (itemSlide[i][1] > 0) {
                    itemSlide[i][1] -= 18;
                }
                if (itemSlide[i][1] < 0) {
                    itemSlide[i][1] = 0;
                }
            }
            int rowY;
            switch (this.state) {
                case 1:
                    // Rows are 24 pixels high and centred between header and footer. In the main
                    // menu, 96 is four rows: portrait gives 36+(220-18-36-96)/2=71.
                    rowY = 36 + (screenHeight - 18 - 36 - 96) / 2;
                    break;
                case 20:
                    rowY = 20 + (screenHeight - 20 - 17 - 96) / 2;
                    break;
                case 21:
                case 22:
                    if (display == 0) {
                        rowY = 36 + (screenHeight - 36 - 18 - 144) / 2;
                        break;
                    }
                    if (this.state == 22) {
                        rowY = 36 + (screenHeight - 36 - 18 - 96) / 2;
                        break;
                    }
                    rowY = 36 + (screenHeight - 36 - 18 - 120) / 2;
                    break;
                case 81:
                    rowY = 36 + (screenHeight - 18 - 36 - 72) / 2;
                    break;
                default:
                    rowY = 0;
                    break;
            }
            int menu = this.findMenu(this.state);
            if (menu >= 0 && this.state != 4) {
                // In the 220-wide layout the options list shows visibleRows rows between two
                // arrows and clips the rest.
                if (display != 0 && this.state == 22) {
                    graphics.setColor(16777215);
                    graphics.fillTriangle(centerX + 6, rowY - 6, centerX - 6, rowY - 6, centerX, rowY - 12);
                    graphics.fillTriangle(centerX + 6, rowY + this.visibleItems.length * 24 + 4, centerX - 6, rowY + this.visibleItems.length * 24 + 4, centerX,
                            rowY + this.visibleItems.length * 24 + 10);
                    graphics.fillTriangle(centerX + 4, rowY - 6, centerX - 4, rowY - 6, centerX, rowY - 12);
                    graphics.fillTriangle(centerX + 4, rowY + this.visibleItems.length * 24 + 4, centerX - 4, rowY + this.visibleItems.length * 24 + 4, centerX,
                            rowY + this.visibleItems.length * 24 + 10);
                    graphics.setClip(0, rowY - 3, screenWidth, 24 * this.visibleRows);
                    this.fillVisibleItems(this.menuIndex[menu + 1], this.menuIndex[menu + 2], this.scrollTop);
                    for (int i = 0; i < this.visibleItems.length; i++) {
                        short item = this.visibleItems[i];
                        int slideX = itemSlide[item - this.menuIndex[menu + 1]][1];
                        String label = this.getItemLabel(this.menuItems[item][0]);
                        // On the stage list, the current stage's row shows string 86 once its
                        // first event is behind.
                        if (this.state == 21 && this.currentStage == item - this.menuIndex[menu + 1] && this.stageEventRange[this.currentStage][0] < this.currentEvent) {
                            label = StringTable.getString(0, 86).toUpperCase();
                        }
                        if (this.menuItems[item][0] == 28) {
                            label = new StringBuffer().append(label).append(" ").append(StringTable.getString(0, 132 + soundOn).toUpperCase())
                                    .toString();
                        }
                        int halfScreen = screenWidth / 2;
                        // The selected row gets the pulsing dark fill and reversed edge lines;
                        // other rows get a fixed translucent fill, and locked rows are drawn
                        // without edge lines.
                        if (item == this.menuIndex[menu + 1] + this.selection && highlightEnabled) {
                            highlightAlpha += highlightStep;
                            if (highlightAlpha <= 0) {
                                highlightStep = 16;
                            } else if (highlightAlpha >= 112) {
                                highlightStep = -16;
                            }
                            RaceScreen.fillArgbRect(graphics, highlightAlpha << 24, slideX, rowY + 2, screenWidth, 20);
                            graphics.setColor(0);
                            graphics.drawLine(slideX, rowY + 1, screenWidth, rowY + 1);
                            graphics.setColor(13087385);
                            graphics.drawLine(slideX, rowY + 20, screenWidth, rowY + 20);
                            this.textFont.setPalette(this.textColorSel);
                            this.textFont.drawText(graphics, label, slideX + halfScreen, rowY + 4, 17);
                        } else {
                            if (this.menuItems[item][1] == 0) {
                                this.textFont.setPalette(this.textColorLocked);
                            } else {
                                graphics.setColor(13087385);
                                graphics.drawLine(slideX, rowY + 1, screenWidth, rowY + 1);
                                graphics.setColor(0);
                                graphics.drawLine(slideX, rowY + 20, screenWidth, rowY + 20);
                                this.textFont.setPalette(this.textColorIdle);
                            }
                            RaceScreen.fillArgbRect(graphics, 1879048192, slideX, rowY + 2, screenWidth, 20);
                            this.textFont.drawText(graphics, label, slideX + halfScreen, rowY + 4, 17);
                        }
                        rowY += 24;
                    }
                } else {
                    for (int i = this.menuIndex[menu + 1]; i <= this.menuIndex[menu + 2]; i++) {
                        int slideX = itemSlide[i - this.menuIndex[menu + 1]][1];
                        String label = this.getItemLabel(this.menuItems[i][0]);
                        if (this.state == 21 && this.currentStage == i - this.menuIndex[menu + 1] && this.stageEventRange[this.currentStage][0] < this.currentEvent) {
                            label = StringTable.getString(0, 86).toUpperCase();
                        }
                        if (this.menuItems[i][0] == 28) {
                            label = new StringBuffer().append(label).append(" ").append(StringTable.getString(0, 132 + soundOn).toUpperCase())
                                    .toString();
                        }
                        int anchor;
                        int labelX;
                        // Main-menu labels are right-anchored (24 is TOP|RIGHT). Row 0 ends at
                        // 93+28=121 in portrait and at 93+18+70=181 in the 220-wide layout, plus
                        // the slide offset.
                        if (this.state == 1) {
                            int itemX = menuItemX[i - this.menuIndex[menu + 1]];
                            anchor = 24;
                            int base;
                            if (display == 0) {
                                base = 28;
                            } else {
                                base = 70;
                                itemX += menuItemXShift[i - this.menuIndex[menu + 1]];
                            }
                            labelX = itemX + base;
                        } else {
                            labelX = screenWidth / 2;
                            anchor = 17;
                        }
                        // Until the stage-list intro is dismissed, no row is highlighted.
                        if (this.state == 21 && !careerIntroSeen) {
                            highlightEnabled = false;
                        }
                        if (i == this.menuIndex[menu + 1] + this.selection && highlightEnabled) {
                            highlightAlpha += highlightStep;
                            if (highlightAlpha <= 0) {
                                highlightStep = 16;
                            } else if (highlightAlpha >= 112) {
                                highlightStep = -16;
                            }
                            RaceScreen.fillArgbRect(graphics, highlightAlpha << 24, slideX, rowY + 2, screenWidth, 20);
                            graphics.setColor(0);
                            graphics.drawLine(slideX, rowY + 1, screenWidth, rowY + 1);
                            graphics.setColor(13087385);
                            graphics.drawLine(slideX, rowY + 20, screenWidth, rowY + 20);
                            this.textFont.setPalette(this.textColorSel);
                            this.textFont.drawText(graphics, label, slideX + labelX, rowY + 4, anchor);
                        } else {
                            if (this.menuItems[i][1] == 0) {
                                this.textFont.setPalette(this.textColorLocked);
                            } else {
                                graphics.setColor(13087385);
                                graphics.drawLine(slideX, rowY + 1, screenWidth, rowY + 1);
                                graphics.setColor(0);
                                graphics.drawLine(slideX, rowY + 20, screenWidth, rowY + 20);
                                this.textFont.setPalette(this.textColorIdle);
                            }
                            RaceScreen.fillArgbRect(graphics, 1879048192, slideX, rowY + 2, screenWidth, 20);
                            this.textFont.drawText(graphics, label, slideX + labelX, rowY + 4, anchor);
                        }
                        rowY += 24;
                    }
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // The main menu redraws its header sprites over the rows and shows string 89 in
                // the footer instead of a screen title.
                if (this.state == 1) {
                    Sprite.draw(graphics, this.menuSprites[1], centerX, 5, 17);
                    Sprite.draw(graphics, this.menuSprites[2], screenWidth + extraWidth, 31, 24);
                    graphics.setColor(0);
                    graphics.fillRect(0, screenHeight - 17, screenWidth, 17);
                    graphics.setColor(12045259);
                    graphics.drawLine(0, screenHeight - 17, width, screenHeight - 17);
                    Sprite.draw(graphics, this.selectSprite, screenWidth, screenHeight, 40);
                    fontMedium.setPalette(0);
                    fontMedium.drawText(graphics, StringTable.getString(0, 89), screenWidth >> 1, screenHeight - 15, 17);
                    return;
                }
            } else if (this.state == 2) {
                int extra;
                if (display == 0) {
                    extra = 60;
                } else {
                    extra = 16;
                }
                graphics.setColor(16777215);
                this.carSelector.render(graphics);
                // A locked car is darkened and covered with the lock sprite.
                if (!this.carSelector.isUnlocked(this.carSelector.selected)) {
                    RaceScreen.fillArgbRect(graphics, -1610597830, 0, 47, screenWidth, 56 + extra);
                    Sprite.draw(graphics, this.lockSprite, centerX, 47 + (56 + extra) / 2, 3);
                }
                RaceScreen.fillArgbRect(graphics, -1610597830, 0, 0, screenWidth, 47);
                RaceScreen.fillArgbRect(graphics, -1610597830, 0, 91 + extra, screenWidth, 51);
                RaceScreen.fillArgbRect(graphics, -2130706433, 0, 24, screenWidth, 1);
                RaceScreen.fillArgbRect(graphics, -2130706433, 0, 47, screenWidth, 1);
                RaceScreen.fillArgbRect(graphics, -2130706433, 0, 90 + extra, screenWidth, 1);
                graphics.fillTriangle(3, 18, 6, 15, 6, 21);
                graphics.fillTriangle(screenWidth - 3, 18, screenWidth - 6, 15, screenWidth - 6, 21);
                fontLarge.setLineGap(1);
                fontLarge.drawTextLines(graphics, this.carSelector.getSelectedName(), screenWidth >> 1, 21, 33);
                fontLarge.computeLineGap();
                int car = this.carSelector.selected;
                fontSmall.drawLocalized(graphics, CarShowcase.countryNames[CarShowcase.carCountry[car]], screenWidth - 18, 31, 24);
                fontSmall.drawLocalized(graphics, 35, 2, 91 + extra, 20);
                fontSmall.drawLocalized(graphics, 36, 2, 103 + extra, 20);
                fontSmall.drawLocalized(graphics, 37, 2, 115 + extra, 20);
                fontSmall.drawLocalized(graphics, 38, 2, 127 + extra, 20);
                fontSmall.drawText(graphics, ":", centerX, 91 + extra, 20);
                fontSmall.drawText(graphics, ":", centerX, 103 + extra, 20);
                fontSmall.drawText(graphics, ":", centerX, 115 + extra, 20);
                fontSmall.drawText(graphics, ":", centerX, 127 + extra, 20);
                fontSmall.drawText(graphics,
                        new StringBuffer().append("V").append(CarShowcase.carStats[car][0]).append(".").append(CarShowcase.carStats[car][1])
                        .append(StringTable.getString(0, 39)).toString(), screenWidth - 2, 91 + extra, 24);
                fontSmall.drawText(graphics, new StringBuffer().append("").append(CarShowcase.carStats[car][2]).append(StringTable.getString(0, 41)).toString(), screenWidth - 2,
                        103 + extra, 24);
                // The fourth stat is split at 100 for display: 456 prints as 4"56.
                int seconds = CarShowcase.carStats[car][3] / 100;
                fontSmall.drawText(graphics,
                        new StringBuffer().append("").append(seconds).append("\"").append(CarShowcase.carStats[car][3] - seconds * 100).toString(),
                        screenWidth - 2, 115 + extra, 24);
                fontSmall.drawText(graphics, new StringBuffer().append("").append(CarShowcase.carStats[car][4]).append(StringTable.getString(0, 40)).toString(), screenWidth - 2,
                        127 + extra, 24);
                Sprite.draw(graphics, this.carLogos[car], 2, 29, 20);
                // The flag strip holds 14-pixel-wide flags, and the car's country index picks the
                // one to draw.
                this.flagSprite.drawRegion(graphics, CarShowcase.carCountry[car] * 14, 0, 14, 10, 0, screenWidth - 2, 32, 24);
            } else if (this.state == 29) {
                int offset;
                if (display == 0) {
                    offset = 30;
                } else {
                    offset = 8;
                }
                graphics.setColor(16777215);
                fontSmall.setLineGap(-1);
                fontSmall.drawTextLines(graphics, StringTable.getString(0, 129 + display), screenWidth >> 1, 35 + offset, 17);
                fontSmall.computeLineGap();
            } else if (this.state == 23) {
                RaceScreen.drawQuestion(graphics, StringTable.getString(0, 122), StringTable.getString(0, 135), StringTable.getString(0, 134));
            } else if (this.state == 30) {
                RaceScreen.drawQuestion(graphics, StringTable.getString(0, 127), StringTable.getString(0, 135), StringTable.getString(0, 134));
            } else if (this.state == 66) {
                RaceScreen.drawQuestion(graphics, StringTable.getString(0, 128), StringTable.getString(0, 135), StringTable.getString(0, 134));
            }
            // The selected track is the target difference, e.g. 42-41=1. The three icons are 43
            // pixels apart and centred: (176-129)/2=23 in portrait.
            if (this.state == 4) {
                int iconOffset;
                int panelOffset;
                if (display == 0) {
                    iconOffset = 30;
                    panelOffset = 60;
                } else {
                    iconOffset = 0;
                    panelOffset = 17;
                }
                RaceScreen.fillArgbRect(graphics, -1610597830, 0, 0, screenWidth, 20);
                RaceScreen.fillArgbRect(graphics, -2130706433, 0, 21, screenWidth, 1);
                RaceScreen.fillArgbRect(graphics, -1610597830, 0, 103 + panelOffset - 4, screenWidth, 43);
                RaceScreen.fillArgbRect(graphics, -2130706433, 0, 102 + panelOffset - 4, screenWidth, 1);
                graphics.setColor(16777215);
                graphics.fillTriangle(3, 10, 6, 7, 6, 13);
                graphics.fillTriangle(screenWidth - 3, 10, screenWidth - 6, 7, screenWidth - 6, 13);
                short trackItem = this.menuItems[this.menuIndex[menu + 1] + this.selection][0];
                fontMedium.drawText(graphics, this.getItemLabel(trackItem), centerX, 3, 17);
                int track = trackItem - this.menuItems[this.menuIndex[menu + 1]][0];
                int infoY = 111 + panelOffset - 4;
                fontSmall.drawText(graphics, StringTable.getString(0, 142), 2, infoY, 20);
                fontSmall.drawText(graphics, StringTable.getString(0, 144), 2, infoY + 14, 20);
                fontSmall.drawText(graphics, ":", centerX, infoY, 20);
                fontSmall.drawText(graphics, ":", centerX, infoY + 14, 20);
                fontSmall.drawText(graphics, StringTable.getString(0, trackInfo[track][0]), screenWidth - 2, infoY, 24);
                fontSmall.drawText(graphics, StringTable.getString(0, trackInfo[track][2] + 145), screenWidth - 2, infoY + 14, 24);
                int iconX = (screenWidth - 129) / 2;
                int iconY = 47 + iconOffset;
                for (int i = 0; i < trackCount; i++) {
                    Sprite.draw(graphics, this.trackIcons[i], iconX + 1, iconY, 20);
                    // The selected icon gets a white frame; locked tracks are dimmed more heavily
                    // than unlocked ones.
                    if (i != track) {
                        if (!this.tracksUnlocked[i]) {
                            RaceScreen.fillArgbRect(graphics, -1610597830, iconX + 1, iconY + 1, 40, 38);
                            graphics.setColor(14906);
                        } else {
                            RaceScreen.fillArgbRect(graphics, Integer.MIN_VALUE, iconX + 1, iconY + 1, 40, 38);
                            graphics.setColor(12303291);
                        }
                    } else {
                        graphics.setColor(16777215);
                    }
                    graphics.drawRect(iconX, iconY, 41, 39);
                    iconX += 43;
                }
            }
            if (this.state == 54) {
                this.paintIntro(graphics);
            }
            if (this.state == 55) {
                this.paintCredits(graphics);
            }
            // Footer strip: select is hidden for a locked car, the controls screen and both
            // scrolling screens, while back is always drawn.
            graphics.setColor(0);
            graphics.fillRect(0, screenHeight - 17, screenWidth, 17);
            graphics.setColor(12045259);
            graphics.drawLine(0, screenHeight - 17, width, screenHeight - 17);
            switch (this.state) {
                case 2:
                    if (this.carSelector.isUnlocked(this.carSelector.selected)) {
                        Sprite.draw(graphics, this.selectSprite, screenWidth, screenHeight, 40);
                    }
                    break;
                case 29:
                case 54:
                case 55:
                    break;
                default:
                    Sprite.draw(graphics, this.selectSprite, screenWidth, screenHeight, 40);
                    break;
            }
            Sprite.draw(graphics, this.backSprite, 0, screenHeight, 36);
            // Intro panel laid over the stage list until the first confirm.
            if (this.state == 21 && !careerIntroSeen) {
                int panelExtra;
                int textOffset;
                if (display == 0) {
                    panelExtra = 60;
                    textOffset = 30;
                } else {
                    panelExtra = 0;
                    textOffset = 0;
                }
                if (this.menuSprites[0] != null && this.menuSprites[1] != null) {
                    Sprite.draw(graphics, this.menuSprites[0], 0, 0, 20);
                    Sprite.draw(graphics, this.menuSprites[1], centerX, 3, 17);
                }
                RaceScreen.drawBorderedPanel(graphics, -1608507360, 2, 23, screenWidth - 4, 85 + panelExtra);
                fontSmall.setPalette(0);
                fontSmall.setLineGap(0);
                fontSmall.drawLocalizedLines(graphics, 55, centerX, 66 + textOffset, 3);
                graphics.setColor(0);
                graphics.fillRect(0, screenHeight - 17, screenWidth, 17);
                graphics.setColor(12045259);
                graphics.drawLine(0, screenHeight - 17, width, screenHeight - 17);
                Sprite.draw(graphics, this.selectSprite, screenWidth, screenHeight, 40);
            }
            // Footer title from the item that targets the current state; the options screen (22)
            // takes its label from main-menu item 2.
            if (this.state != 55) {
                fontMedium.setPalette(0);
                fontMedium.drawText(graphics, this.getItemLabel(this.state), screenWidth >> 1, screenHeight - 15, 17);
            }
            return;
        }
        // Shared backdrop: splash image under a black header with the title sprite.
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(this.splashImages[1], 0, 0, 20);
        graphics.fillRect(0, 0, screenWidth, 27);
        Sprite.draw(graphics, this.menuSprites[1], centerX, 5, 17);
        if (this.state == 56) {
            int extra;
            if (display == 0) {
                extra = 60;
            } else {
                extra = 16;
            }
            graphics.drawImage(this.splashImages[2], 0, screenHeight, 36);
            graphics.setColor(8663345);
            graphics.drawLine(0, 27, screenWidth, 27);
            graphics.drawLine(0, 28, screenWidth, 28);
            graphics.drawLine(0, 135 + extra, screenWidth, 135 + extra);
            graphics.drawLine(0, 136 + extra, screenWidth, 136 + extra);
            graphics.setColor(16743217);
            graphics.drawLine(0, 142 + extra, screenWidth, 142 + extra);
            graphics.drawLine(0, 144 + extra, screenWidth, 144 + extra);
            graphics.drawLine(0, 146 + extra, screenWidth, 146 + extra);
            // Prompt string 60 blinks with timer bit value 4.
            if ((this.timer & 4) == 0) {
                fontLarge.drawLocalized(graphics, 60, centerX, 138 + extra, 17);
            }
        } else {
            if (this.state == 69) {
                RaceScreen.drawQuestion(graphics, StringTable.getString(0, 125), StringTable.getString(0, 135), StringTable.getString(0, 134));
                return;
            }
            RaceScreen.drawChoice(graphics, StringTable.getString(0, 126), StringTable.getString(0, 4), StringTable.getString(0, 5));
        }
    }

    /**
     * Clears the down and pressed sets, the GameCanvas key states and every keyTable flag, and
     * blocks input for blockFrames polls; keysReleased and keysForced keep their bits.
     */
    public static final void resetKeys(int blockFrames) {
        keyBlockFrames = blockFrames;
        keysDown = 0;
        keysPressed = 0;
        prevKeyStates = 0;
        keyStates = 0;
        for (int i = 0; i < keyTable.length; i++) {
            keyTable[i][2] = 0;
            keyTable[i][3] = 0;
            keyTable[i][4] = 0;
            keyTable[i][5] = 0;
        }
    }

    /**
     * Only outside races. A key that does not match resets the index without being tried as the
     * first key of the sequence.
     */
    final void checkCheat(int key) {
        if (this.state == 7) {
            return;
        }
        if (System.currentTimeMillis() - this.cheatTime > 2000L && this.cheatTime != 0L) {
            this.cheatIndex = 0;
            this.cheatTime = 0L;
        }
        if ((keyMask(key) & this.cheatSequence[this.cheatIndex]) != 0) {
            this.cheatIndex++;
            this.cheatTime = System.currentTimeMillis();
            if (this.cheatIndex == this.cheatSequence.length) {
                this.unlockAll();
                this.cheatIndex = 0;
                this.cheatTime = 0L;
            }
        } else {
            this.cheatIndex = 0;
        }
    }

    protected final void keyPressed(int keyCode) {
        System.out.println(new StringBuffer().append("keyCode = ").append(keyCode).toString());
        if (keyBlockFrames > 0) {
            return;
        }
        // Presses are ignored on the cards, during loading and while paused. The mapped code must
        // be in keyTable; the press sets that row's flag and mask bit and feeds the sequence
        // check.
        if (this.state != 57 && this.state != 6 && this.state != 58 && runState != 1) {
            int mapped;
            int index;
            if ((index = findKey(mapped = this.mapKey(keyCode))) < 0) {
                return;
            }
            keyTable[index][2] = 0;
            keyTable[index][3] = 0;
            keyTable[index][4] = 1;
            keysPressed |= keyTable[index][1];
            this.checkCheat(mapped);
            KEY_PRESS_COUNT++;
        }
    }

    /**
     * Counts repeats in column 2 of the key's row.
     */
    protected final void keyRepeated(int keyCode) {
        if (runState == 1) {
            return;
        }
        if (keyBlockFrames > 0) {
            return;
        }
        int mapped = this.mapKey(keyCode);
        KEY_HELD_COUNT++;
        int index;
        if ((index = findKey(mapped)) < 0) {
            return;
        }
        keyTable[index][2]++;
        keyTable[index][3] = 0;
    }

    /**
     * Sets the row's release flag and mask bit for the next poll.
     */
    protected final void keyReleased(int keyCode) {
        if (runState == 1) {
            return;
        }
        if (keyBlockFrames > 0) {
            return;
        }
        int index;
        if ((index = findKey(this.mapKey(keyCode))) < 0) {
            return;
        }
        keyTable[index][2] = 0;
        keyTable[index][3] = 0;
        keyTable[index][5] = 1;
        keysReleased |= keyTable[index][1];
        KEY_RELEASE_COUNT++;
    }

    public final void pollKeys() {
        if (runState == 1) {
            return;
        }
        // Counting down here ends the input block after that many polls.
        if (keyBlockFrames > 0) {
            keyBlockFrames--;
        }
        // keys pressed and released within the same frame stay down for one more frame
        int tapped = keysPressed & keysReleased;
        // Example: a key with mask 4 pressed and released between two polls gives tapped=4.
        // keysDown keeps bit 4 and keysReleased keeps 4, so the next poll clears it unless the key
        // was pressed again.
        keysDown |= keysPressed | keysForced;
        keysDown &= ~keysReleased;
        keysDown |= tapped;
        keysPressed = 0;
        keysReleased = tapped;
        this.updateKeyStates();
    }

    /**
     * A mask of -1 tests whether any key is down and never clears. Otherwise the result is true
     * when any masked bit is down, and with clear all of those bits are removed, so each press is
     * acted on once.
     */
    public static final boolean consumeKey(int mask, boolean clear) {
        boolean down;
        if (mask == -1) {
            down = keysDown != 0;
        } else if ((down = (keysDown & mask) != 0) && clear) {
            keysDown &= ~mask;
        }
        return down;
    }

    /**
     * keyTable rows are code, mask, repeat count, an unused column, press flag, release flag, and
     * a flag for keys the race reads through getKeyStates; the search is linear and returns -1 for
     * codes not listed.
     */
    private static int findKey(int keyCode) {
        for (int i = 0; i < keyTable.length; i++) {
            if (keyCode == keyTable[i][0]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Mask for a key code, or 0 when the code is not in keyTable.
     */
    private static int keyMask(int keyCode) {
        int index;
        if ((index = findKey(keyCode)) >= 0) {
            return keyTable[index][1];
        }
        return 0;
    }

    /**
     * Sends keyDown on the frame a bit turns on and keyUp on the frame it turns off, after mapKey;
     * returns whether an edge occurred.
     */
    private boolean forwardKeyState(int stateMask, int keyCode) {
        if ((keyStates & stateMask) != 0) {
            if ((prevKeyStates & stateMask) == 0) {
                this.raceScene.keyDown(this.mapKey(keyCode));
                return true;
            }
        } else if ((prevKeyStates & stateMask) != 0) {
            this.raceScene.keyUp(this.mapKey(keyCode));
            return true;
        }
        return false;
    }

    private void updateKeyStates() {
        if (runState == 1) {
            return;
        }
        if (keyBlockFrames > 0) {
            return;
        }
        // The shift happens only on unblocked polls, so edges that occur during a block are seen
        // afterwards.
        prevKeyStates = keyStates;
        keyStates = this.getKeyStates();
        boolean racing = false;
        if (this.raceScene != null && this.state == 7 && !this.raceScene.paused) {
            racing = true;
            // GameCanvas bits LEFT(4), RIGHT(32), FIRE(256), UP(2), DOWN(64), GAME_A(512) and
            // GAME_B(1024) become codes 52, 54, 53, 50, 56, -13 and -14. Control mode 1 does not
            // pass on UP.
            if (controlMode == 0) {
                this.forwardKeyState(4, 52);
                this.forwardKeyState(32, 54);
                this.forwardKeyState(256, 53);
                this.forwardKeyState(2, 50);
                this.forwardKeyState(64, 56);
                this.forwardKeyState(512, -13);
                this.forwardKeyState(1024, -14);
            } else {
                this.forwardKeyState(4, 52);
                this.forwardKeyState(32, 54);
                this.forwardKeyState(256, 53);
                this.forwardKeyState(512, -13);
                this.forwardKeyState(64, 56);
                this.forwardKeyState(1024, -14);
            }
        }
        // While racing, keys flagged in column 6 lose their callback flags, because the
        // getKeyStates edges already reported them; other keys reach the race once per press and
        // release.
        for (int i = 0; i < keyTable.length; i++) {
            if (racing && keyTable[i][6] > 0) {
                keyTable[i][5] = 0;
                keyTable[i][4] = 0;
            } else {
                if (keyTable[i][4] > 0) {
                    if (this.raceScene != null && this.state == 7) {
                        this.raceScene.keyDown(keyTable[i][0]);
                    }
                    keyTable[i][4] = 0;
                }
                if (keyTable[i][5] > 0) {
                    if (this.raceScene != null && this.state == 7) {
                        this.raceScene.keyUp(keyTable[i][0]);
                    }
                    keyTable[i][5] = 0;
                    keyTable[i][4] = 0;
                }
            }
        }
    }

    /**
     * Reads twelve MIDI entries without preloading, so each read opens the pack again at its
     * offset. A failure leaves that player null and the loop continues.
     */
    public static final void loadSounds() {
        openResource("/Res/sounds", false);
        players = new Player[12];
        soundStreams = new ByteArrayInputStream[12];

        for (int i = 0; i < 12; ++i) {
            try {
                byte[] data = readResource(i, true);
                soundStreams[i] = new ByteArrayInputStream(data);
                soundStreams[i].reset();
                players[i] = Manager.createPlayer(soundStreams[i], "audio/midi");
                players[i].prefetch();
                players[i].prefetch();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        closeResource();
    }

    /**
     * 32767 stops every player and ignores errors from missing ones.
     */
    public static final void stopSound(int id) {
        if (id == 32767) {
            for (int i = 0; i < 12; ++i) {
                try {
                    players[i].stop();
                } catch (Exception e) {
                }
            }
        } else if (isInvalidSound(id) || players == null || players[id] == null) {
            return;
        }
    }

    private static boolean isInvalidSound(int id) {
        if (id >= 0 && id < 12) {
            return false;
        }
        return true;
    }

    /**
     * With sound off, nothing plays and true is returned. A different id stops all sounds first.
     * The loop count is set only outside the CLOSED (0) and STARTED (400) player states, since a
     * started player rejects it.
     */
    public static final boolean playSound(int id, int loopCount) {
        if (soundOn == 0) {
            return true;
        }
        if (!isInvalidSound(id) && players != null && soundStreams[id] != null) {
            try {
                if (currentSound != id) {
                    stopSound(32767);
                    currentSound = -1;
                }

                if (players[id].getState() != 0 && players[id].getState() != 400) {
                    players[id].setLoopCount(loopCount);
                }

                players[id].start();
                currentSound = id;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Player state of the sound, or -1 when sound is off or the id has no player.
     */
    public static final int getSoundState(int id) {
        if (soundOn == 0) {
            return -1;
        }
        if (!isInvalidSound(id) && players != null && players[id] != null) {
            return players[id].getState();
        }
        return -1;
    }

    /**
     * Entry i spans offsets[i] to offsets[i+1], so a pack of count offsets holds count-1 entries,
     * and an empty entry returns null. Without preloaded data the file is read again: with count
     * 6, entry 1 between offsets 100 and 250 is 150 bytes at file position 2+24+100=126.
     */
    private static byte[] readResource(int index, boolean copy) {
        if (index >= 0 && index < resourceCount - 1) {
            int size;
            if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
                return null;
            }
            if (resourceData != null) {
                if (copy) {
                    byte[] data = new byte[size];
                    System.arraycopy(resourceData, index, data, 0, size);
                    return data;
                }
                return resourceData[index];
            }
            byte[] data = null;
            try {
                InputStream stream = "a".getClass().getResourceAsStream(resourcePath);
                stream.skip(2 + 4 * resourceCount + resourceOffsets[index]);
                data = new byte[size];
                stream.read(data);
                stream.close();
            } catch (Exception e) {
            }
            System.gc();
            return data;
        }
        return null;
    }

    /**
     * Header: a 16-bit little-endian count, then count 32-bit little-endian offsets. Preloading
     * reads the entries in order straight after the header. Any previous pack is closed first, and
     * false means the pack could not be read.
     */
    private static boolean openResource(String path, boolean preload) {
        closeResource();
        resourcePath = path;

        try {
            System.gc();
            InputStream stream = "a".getClass().getResourceAsStream(path);
            System.gc();
            resourceCount = stream.read() & 255;
            resourceCount += (stream.read() & 255) << 8;
            resourceOffsets = new int[resourceCount];

            for (int i = 0; i < resourceCount; ++i) {
                resourceOffsets[i] = stream.read() & 255;
                resourceOffsets[i] += (stream.read() & 255) << 8;
                resourceOffsets[i] += (stream.read() & 255) << 16;
                resourceOffsets[i] += (stream.read() & 255) << 24;
            }

            if (preload) {
                resourceData = new byte[resourceCount][];
                for (int i = 0; i < resourceCount - 1; ++i) {
                    int size;
                    if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                        resourceData[i] = new byte[size];
                        stream.read(resourceData[i]);
                    }
                }
            }

            stream.close();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Drops the pack's path, offsets and data so they can be collected.
     */
    private static void closeResource() {
        resourcePath = null;
        resourceOffsets = null;
        resourceData = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Loads the string table once, from fixed-size buffers each filled by a single read.
     */
    private static void loadStrings() {
        try {
            if (stringTable != null) {
                return;
            }

            stringTable = new StringTable();
            System.gc();
            byte[] text = new byte[3935];
            byte[] offsets = new byte[302];
            InputStream textStream = "a".getClass().getResourceAsStream("/Res/STR.bin");
            textStream.read(text);
            textStream.close();
            InputStream offsetStream = "a".getClass().getResourceAsStream("/Res/STR.off");
            offsetStream.read(offsets);
            offsetStream.close();
            StringTable.loadStrings(0, text, offsets);
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Scrolls up by scrollSpeed per frame from the bottom edge and returns to the previous screen
     * once the text has passed the top. On a 176-high screen with 400 pixels of text, that happens
     * at offset 578, after 284 frames starting from 10.
     */
    private void paintCredits(Graphics graphics) {
        if (this.creditsText == null) {
            this.creditsText = StringTable.getString(0, 148);
            fontSmall.setLineGap(0);
            fontSmall.measureText(this.creditsText);
            this.creditsHeight = BitmapFont.textHeight + screenHeight;
        }

        fontSmall.setLineGap(0);
        fontSmall.drawTextLines(graphics, this.creditsText, centerX, screenHeight - this.scrollOffset, 17);
        fontSmall.computeLineGap();
        this.scrollOffset += this.scrollSpeed;
        if (this.scrollOffset > this.creditsHeight) {
            this.goBack();
        }
    }

    /**
     * The text is prepared once: "%v" is replaced by the MIDlet-Version application property, then
     * measured for the scroll length.
     */
    private void paintIntro(Graphics graphics) {
        if (this.aboutText == null) {
            System.out.println("prima data incarcarea textului");
            this.aboutText = StringTable.getString(0, 149);
            int versionPos = this.aboutText.indexOf("%v");
            this.aboutText = new StringBuffer().append(this.aboutText.substring(0, versionPos))
                    .append(Asphalt3D.instance.getAppProperty("MIDlet-Version")).append(this.aboutText.substring(versionPos + 2))
                    .toString();
            fontSmall.setLineGap(-2);
            fontSmall.measureText(this.aboutText);
            this.aboutHeight = BitmapFont.textHeight + screenHeight;
            System.out.println(new StringBuffer().append("text h").append(BitmapFont.textHeight).toString());
        }

        fontSmall.setLineGap(-2);
        fontSmall.drawTextLines(graphics, this.aboutText, centerX, screenHeight - this.scrollOffset, 17);
        fontSmall.computeLineGap();
        this.scrollOffset += this.scrollSpeed;
        if (this.scrollOffset > this.aboutHeight) {
            this.goBack();
        }
    }

    /**
     * Event card. For stage 2 (events 3..5) with current event 4, the counter reads 2/3. The car
     * reward is listed while the stage's next stage has not been opened yet.
     */
    private void paintStageInfo(Graphics graphics) {
        int titleOffset;
        int panelExtra;
        if (display == 0) {
            titleOffset = 30;
            panelExtra = 60;
        } else {
            titleOffset = 8;
            panelExtra = 16;
        }

        if (this.menuSprites[0] != null && this.menuSprites[2] != null) {
            Sprite.draw(graphics, this.menuSprites[0], 0, 0, 20);
            Sprite.draw(graphics, this.menuSprites[2], screenWidth, 31, 24);
        }

        RaceScreen.drawBorderedPanel(graphics, -1608507360, 2, 45, screenWidth - 4, 88 + panelExtra);
        int firstEvent = this.stageEventRange[this.currentStage][0];
        int lastEvent = this.stageEventRange[this.currentStage][1];
        int eventNumber = this.currentEvent - firstEvent + 1;
        int eventTotal = lastEvent - firstEvent + 1;
        Image trackImage = null;

        try {
            trackImage = Image.createImage(new StringBuffer().append("/Res/it0").append(this.events[this.currentEvent][1] + 1).append(".png")
                    .toString());
        } catch (Exception e) {
        }

        if (trackImage != null) {
            graphics.drawImage(trackImage, 2, 2, 20);
        }

        graphics.setColor(16777215);
        graphics.drawRect(2, 2, trackImage.getWidth(), trackImage.getHeight());
        fontMedium.setPalette(1);
        fontMedium.drawTextLines(graphics, StringTable.getString(0, 111 + this.currentStage), centerX + 20, 2 + trackImage.getHeight() / 2, 3);
        fontLarge.setPalette(1);
        fontLarge.drawText(graphics, new StringBuffer().append(StringTable.getString(0, 63)).append(eventNumber).append("/").append(eventTotal).toString(), centerX, 51 + titleOffset,
                17);
        String label = this.getModeDescription(this.events[this.currentEvent][2]);
        fontSmall.setPalette(0);
        fontSmall.setLineGap(-1);
        fontSmall.measureText(label);
        // The description is centred at (175+60)/2=117 in portrait; the reward text goes just
        // below it.
        int labelY = (175 + panelExtra) / 2;
        int labelHeight = BitmapFont.textHeight;
        fontSmall.drawTextLines(graphics, label, centerX, labelY, 3);
        int car;
        if ((car = this.stageRewards[this.currentStage][rewardCar]) != -1 && !this.isChoiceDone(this.currentStage)) {
            String rewardText = new StringBuffer().append(StringTable.getString(0, 64)).append(":\n").append(StringTable.getString(0, 11 + car)).toString();
            fontLarge.setPalette(1);
            fontLarge.drawTextLines(graphics, rewardText, centerX, labelY + labelHeight / 2 + 3, 17);
        }
    }

    /**
     * Race card outside career mode: track icon, mode name and mode description.
     */
    private void paintStageIntro(Graphics graphics) {
        int titleOffset;
        int panelExtra;
        if (display == 0) {
            titleOffset = 30;
            panelExtra = 60;
        } else {
            panelExtra = 16;
            titleOffset = 8;
        }

        if (this.menuSprites[0] != null && this.menuSprites[2] != null) {
            Sprite.draw(graphics, this.menuSprites[0], 0, 0, 20);
            Sprite.draw(graphics, this.menuSprites[2], screenWidth, 31, 24);
        }

        RaceScreen.drawBorderedPanel(graphics, -1608507360, 2, 45, screenWidth - 4, 70 + panelExtra);
        Image trackImage = null;

        try {
            trackImage = Image.createImage(new StringBuffer().append("/Res/it0").append(this.selectedTrack + 1).append(".png").toString());
        } catch (Exception e) {
        }

        if (trackImage != null) {
            graphics.drawImage(trackImage, 2, 2, 20);
        }

        graphics.setColor(16777215);
        graphics.drawRect(2, 2, trackImage.getWidth(), trackImage.getHeight());
        fontMedium.setPalette(1);
        fontMedium.drawTextLines(graphics, StringTable.getString(0, 65).toUpperCase(), centerX + 20, 2 + trackImage.getHeight() / 2, 3);
        fontLarge.setPalette(1);
        fontLarge.drawText(graphics, this.getModeName(this.selectedMode), centerX, 51 + titleOffset, 17);
        String label = this.getModeDescription(this.selectedMode);
        fontSmall.setPalette(0);
        fontSmall.setLineGap(0);
        int labelY = (175 + panelExtra) / 2;
        fontSmall.drawTextLines(graphics, label, centerX, labelY, 3);
    }

    /**
     * Redraws only the bottom strip, so the card underneath stays visible while the prompt blinks.
     */
    private void paintPressKey(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, screenHeight - 16, screenWidth, 16);
        if ((this.timer & 4) == 0) {
            fontLarge.setPalette(0);
            fontLarge.drawLocalized(graphics, 60, centerX, screenHeight - 8, 3);
        }
    }

    /**
     * Runs after the stage has been advanced, so currentStage-1 is the stage just finished; cycles
     * columns 1..3 and skips empty ones.
     */
    final void nextChoice() {
        do {
            ++this.choiceIndex;
            if (this.choiceIndex > 3) {
                this.choiceIndex = 1;
            }
        } while (this.stageRewards[this.currentStage - 1][this.choiceIndex] == -1);
    }

    final void prevChoice() {
        do {
            --this.choiceIndex;
            if (this.choiceIndex < 1) {
                this.choiceIndex = 3;
            }
        } while (this.stageRewards[this.currentStage - 1][this.choiceIndex] == -1);
    }

    /**
     * Column 1 names a track through its code, column 2 gives string 16+car and column 3 a mode
     * name.
     */
    final String getChoiceText() {
        switch (this.choiceIndex) {
            case 1:
                return this.getTrackName(this.stageRewards[this.currentStage - 1][this.choiceIndex]);
            case 2:
                return StringTable.getString(0, 16 + this.stageRewards[this.currentStage - 1][this.choiceIndex]);
            case 3:
                return this.getModeName(this.stageRewards[this.currentStage - 1][this.choiceIndex]);
            default:
                return StringTable.getString(0, 56);
        }
    }

    /**
     * Track codes 41..43 select icons 0..2, cars their logo, and a mode reward always uses the cop
     * chase sprite.
     */
    final Sprite getChoiceSprite() {
        switch (this.choiceIndex) {
            case 1:
                return this.trackIcons[this.stageRewards[this.currentStage - 1][this.choiceIndex] - 41];
            case 2:
                return this.carLogos[this.stageRewards[this.currentStage - 1][this.choiceIndex]];
            case 3:
                return this.copChaseSprite;
            default:
                return null;
        }
    }

    private void paintStatus(Graphics graphics) {
        // Panel positions are measured from the height of the title sprite.
        RaceScreen.fillArgbRect(graphics, -1610597830, 0, this.menuSprites[1].getHeight() + 8, screenWidth, 24);
        graphics.setColor(12045259);
        graphics.drawLine(0, this.menuSprites[1].getHeight() + 8, width, this.menuSprites[1].getHeight() + 8);
        graphics.setColor(12045259);
        graphics.drawLine(0, this.menuSprites[1].getHeight() + 8 + 24, width, this.menuSprites[1].getHeight() + 8 + 24);
        fontLarge.setPalette(0);
        fontLarge.drawLocalized(graphics, 106 + this.currentStage - 1, centerX, this.menuSprites[1].getHeight() + 8 + 12, 3);
        RaceScreen.fillArgbRect(graphics, -1610597830, 0, this.menuSprites[1].getHeight() + 8 + 24 + 16, screenWidth, 72);
        graphics.setColor(12045259);
        graphics.drawLine(0, this.menuSprites[1].getHeight() + 8 + 24 + 16, width, this.menuSprites[1].getHeight() + 8 + 24 + 16);
        graphics.setColor(12045259);
        graphics.drawLine(0, this.menuSprites[1].getHeight() + 8 + 24 + 16 + 72, width, this.menuSprites[1].getHeight() + 8 + 24 + 16 + 72);
        fontLarge.setPalette(0);
        fontLarge.drawText(graphics, new StringBuffer().append(StringTable.getString(0, 66)).append(":").toString(), centerX,
                this.menuSprites[1].getHeight() + 8 + 24 + 16 + 3, 17);
        int contentY = this.menuSprites[1].getHeight() + 8 + 24 + 16 + 3;
        // The arrows blink only when the finished stage offers more than one reward.
        if ((this.timer & 4) != 0 && this.countChoices(this.currentStage - 1) > 1) {
            graphics.setColor(16777215);
            int leftX = centerX - 40;
            int arrowY = contentY + 30;
            graphics.fillTriangle(leftX, arrowY, leftX + 5, arrowY + 5, leftX + 5, arrowY - 5);
            int rightX = centerX + 40;
            graphics.fillTriangle(rightX, arrowY, rightX - 5, arrowY + 5, rightX - 5, arrowY - 5);
        }

        Sprite choiceSprite;
        if ((choiceSprite = this.getChoiceSprite()) != null) {
            Sprite.draw(graphics, choiceSprite, centerX, contentY + 30, 3);
        }

        if (choiceSprite != null) {
            contentY += 30 + choiceSprite.getHeight() / 2 + 3;
        } else {
            contentY += 50;
        }

        fontLarge.setPalette(0);
        fontLarge.drawTextLines(graphics, this.getChoiceText(), centerX, contentY, 17);
        graphics.setColor(0);
        graphics.fillRect(0, screenHeight - 13, screenWidth, 13);
        graphics.setColor(12045259);
        graphics.drawLine(0, screenHeight - 13, width, screenHeight - 13);
        Sprite.draw(graphics, this.selectSprite, screenWidth, screenHeight, 40);
        fontLarge.setPalette(0);
        fontLarge.drawLocalized(graphics, 67, 0, screenHeight - 2, 36);
    }

    /**
     * Multiplies by 1000 and divides again, returning the value unchanged while 1000*value fits in
     * an int.
     */
    public static final int scaleFixed(int value) {
        return 1000 * value / 1000;
    }

    /**
     * Graphics for the back buffer when it exists, otherwise for the canvas itself.
     */
    final Graphics getDrawGraphics() {
        if (this.backBuffer != null) {
            return this.backBuffer.getGraphics();
        }
        return this.getGraphics();
    }

    /**
     * Transforms 5 and 6 are the Sprite rotations by 90 and 270 degrees, which turn the 220x176
     * buffer onto the screen; the flush then shows it.
     */
    final void flushBuffer() {
        if (this.backBuffer != null) {
            if (display == 0) {
                this.getGraphics().drawRegion(this.backBuffer, 0, 0, screenWidth, screenHeight, 0, 0, 0, 0);
            } else if (display == 1) {
                this.getGraphics().drawRegion(this.backBuffer, 0, 0, screenWidth, screenHeight, 5, 0, 0, 0);
            } else if (display == 2) {
                this.getGraphics().drawRegion(this.backBuffer, 0, 0, screenWidth, screenHeight, 6, 0, 0, 0);
            }
        }

        this.flushGraphics();
    }

    // remaps keys to match the rotated screen
    public final int mapKey(int keyCode) {
        // Layout 1, for example, maps -4 to -1 and 50 to 52. Codes -14 and -13 become the side
        // keys only in an unpaused race with RaceScreen.progress below progressLimit; otherwise
        // they become -6 in layout 1 and -7 in layout 2. Layout 0 passes every code through.
        if (display == 1) {
            switch (keyCode) {
                case -14:
                    if (this.state == 7 && this.raceScene != null && !this.raceScene.paused && RaceScreen.progress < RaceScreen.progressLimit) {
                        return leftSideKey;
                    }
                    return -6;
                case -13:
                    if (this.state == 7 && this.raceScene != null && !this.raceScene.paused && RaceScreen.progress < RaceScreen.progressLimit) {
                        return rightSideKey;
                    }
                    return -6;
                case -7:
                    return -7;
                case -6:
                    return -7;
                case -4:
                    return -1;
                case -3:
                    return -2;
                case -2:
                    return -4;
                case -1:
                    return -3;
                case 50:
                    return 52;
                case 52:
                    return 56;
                case 54:
                    return 50;
                case 56:
                    return 54;
                default:
                    break;
            }
        } else if (display == 2) {
            switch (keyCode) {
                case -14:
                    if (this.state == 7 && this.raceScene != null && !this.raceScene.paused && RaceScreen.progress < RaceScreen.progressLimit) {
                        return rightSideKey;
                    }
                    return -7;
                case -13:
                    if (this.state == 7 && this.raceScene != null && !this.raceScene.paused && RaceScreen.progress < RaceScreen.progressLimit) {
                        return leftSideKey;
                    }
                    return -7;
                case -7:
                    return -6;
                case -6:
                    return -6;
                case -4:
                    return -2;
                case -3:
                    return -1;
                case -2:
                    return -3;
                case -1:
                    return -4;
                case 50:
                    return 54;
                case 52:
                    return 50;
                case 54:
                    return 56;
                case 56:
                    return 52;
                default:
                    break;
            }
        }

        return keyCode;
    }
}
