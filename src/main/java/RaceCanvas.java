/*
 * A full-screen canvas that runs the whole game as one state machine, from the logo, intro and
 * menus through loading, racing and the result screens. The run loop repaints about every 100 ms.
 * Each paint stores the Graphics and calls dispatchState, which picks a handler from nextState,
 * and each handler sets nextState to move on. keyPressed and keyReleased record key bits in
 * pressedKeys and heldKeys, plus per-key hold counters in flagBytes, and handlers read them and
 * clear pressedKeys. Packed resource files are cached in cacheBytes and cacheRows until their
 * images or tables are built, and progress is kept in the record stores RaceInf, myInf and
 * TimeInf. In a race, each frame runs readInput, then updatePhysics to build shared per-row road
 * geometry in playerStats and related arrays, then updateStates to draw from that geometry.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game logic runs on the thread started by startThread, inside paint; key callbacks only set
 * bits and counters that the next frame reads.
 */
public class RaceCanvas extends FullCanvas implements Runnable {
	/**
	 * Two complete race sprite sets, one per car group [activeSide][row][col], built once by
	 * prepareTiles; trackImages is pointed at one of them for the race.
	 */
	Image frameImages[][][];
	/**
	 * Zero-length placeholder that trackImages is set to between screens, so the last race sprite
	 * set stops being referenced.
	 */
	Image[] sprites[]=new Image[0][];
	/**
	 * Current page of the main or pause menu in handleInput(int) and drawMenu: 0 is the entry
	 * list, 1 to 3 are sub-pages.
	 */
	byte animPhase;
        /**
         * One cursor per menu page, indexed by animPhase; it is recreated each time a menu opens,
         * so cursors start at 0.
         */
        byte[] byteBuffer;
        /**
         * Index 0 gates every sound in playSound and is toggled on menu page 3; both entries start
         * true in the constructor.
         */
        boolean[] enabledFlags;
        /**
         * Text lines for each mission stage or tutorial step, read from the track data and indexed
         * by hudState.
         */
        String[][] labels;
        Sound[] sounds;
        // Bit set of the keys pressed since the last input check.
        int pressedKeys,heldKeys;
	/**
	 * Hold counter per key bit: keyPressed sets it to 1, each run-loop pass increments it while it
	 * is above 0, and keyReleased resets it to 0; anyExceeds compares it with a frame threshold.
	 * The 23 entries cover bit positions 0 to 22.
	 */
	byte flagBytes[] = new byte[23];
        /**
         * Fixed layout size; drawing never asks the canvas for its real size.
         */
        short screenWidth = 176, screenHeight = 208;
	/**
	 * Screen centre, kept equal to half of the fixed size above.
	 */
	short centerX = 88, centerY = 104;
	/**
	 * Owning application, used only to exit when state 27 is reached.
	 */
	Race18 game;
	Thread gameThread;
	Display display;
	/**
	 * Set in state 27 to end the run loop.
	 */
	boolean finished;
        /**
         * Set on every paint; every draw helper uses it, so drawing is only valid during paint.
         */
        Graphics graphics;
	DirectGraphics directGraphics;
        /**
         * Logo image, loaded in state 0 and dropped in state 2.
         */
        Image[] logoImages;
        /**
         * Six intro images taken in order from packed file 5.
         */
        Image[] introImages;
        /**
         * Current state number read by dispatchState each frame; -1 means the first paint has not
         * yet supplied graphics.
         */
        byte nextState=-1;
	/**
	 * General counter reused by each state for its own purpose: animation frame, menu row, loading
	 * step, countdown and race clock in frames.
	 */
	int frameCount = 0;
        /**
         * Becomes 1 once the intro animation has finished, which enables the fire key and the
         * softkey hint.
         */
        int introReady=0;

        // state numbers handled by dispatchState
        final byte STATE_LOGO_LOAD, STATE_LOGO, STATE_LOGO_END, STATE_LOADING, STATE_INTRO_LOAD, STATE_INTRO,
                STATE_LOAD_IMAGES2, STATE_RESET_VIEWS, STATE_RESET_MENU, STATE_CAR_MENU, STATE_LOAD_RECORDS,
                STATE_TRACK_MENU, STATE_ENTER_RACE, STATE_TUNE_MENU, STATE_LOAD_TIMES, STATE_MODE_MENU,
                STATE_RESET_TUNE_MENU, STATE_PREPARE_TILES, STATE_RESET_ROUND, STATE_ADVANCE_LOADING,
                RACE_RACE, RACE_START_MENU, RACE_HANDLE_INPUT, RACE_START_SESSION, RACE_TIME,
                RACE_START_SAVE_SCREEN, RACE_UPDATE_SAVE_SCREEN, RACE_RELEASE_RESOURCES,
                STATE_HIGH_SCORES, STATE_TICK_ANIMATION, STATE_RESET_SESSION, STATE_END_SCREEN;

        // key masks over the bits set in keyPressed
	final int MASK_UP, MASK_LEFT, MASK_RIGHT, MASK_DOWN, MASK_FIRE,
                KEY_NUM1, KEY_SOFT_RIGHT, KEY_NUM3, KEY_SOFT_LEFT, KEY_NUM5;
        final byte MAX_ENTRIES;

        short[][] segmentData;
        byte[][] mapData;
        long startTime;
        int elapsedTime;
        long[] lapTimes;
        byte byteRoadOffset,byteRoadOffsetX,byteRoadOffsetY;
	short laneOffset,roadCurve,y,x;
	byte direction,gear,lap,rank,lane,turn,damage,nitro,menuIndex,menuOffset,counter,phase;
        short[] counters;
        byte[][][] levelData;
        final byte SLOT_COUNT;
        byte selection;
        final byte ITEM_FIRST, ITEM_SECOND, ITEM_THIRD, ITEM_FOURTH, ITEM_FIFTH;
        final byte SLOT_FIRST, SLOT_SECOND, SLOT_THIRD, SLOT_FOURTH, SLOT_FIFTH,
                SLOT_SIXTH, SLOT_SEVENTH, SLOT_EIGHTH, SLOT_NINTH, SLOT_TENTH;

    /**
     * Money of the loaded car group, read from and saved to myInf.
     */
    int cash;
    /**
     * Award for a finished track, set and drained into cash by saveRecords.
     */
    int roundScore;
    
    /**
     * Four counters of traffic cars destroyed, indexed by the driver's lane index; saveRecords
     * folds their weighted sum into element 0.
     */
    int[] bonusValues;

    /**
     * tunePrices[stat][level] is the cost of raising that stat from that level; awardTable is
     * indexed by whether the track's competition bit was already set, then by track number minus
     * one.
     */
    short[][] tunePrices,awardTable;

    /**
     * indices holds the current upgrade level of each of the four stats, and rawBytes the levels
     * as loaded, which is the floor for refunds in the tune menu.
     */
    byte[] indices, rawBytes;

    /**
     * boundsA and the tables below come from data3; fillTableValues copies the needed values into
     * limits and then drops them.
     */
    short[][] boundsA;
    byte[][][] curveTable;
    byte[][] offsetTable;
    int[][][] distanceTable;
    final byte LAYER_COUNT;

    int[][][] heightTable;
    byte[][] laneTable;

    /**
     * Span table mapping a segment to the row of indexTable used to colour the road.
     */
    short[][] boundsB;
    /**
     * Pairs of road colours; drawRowTiles picks the column from the segment number's parity to
     * stripe the road.
     */
    int[][] indexTable;

    /**
     * Span table mapping a segment to a palette row.
     */
    short[][] colorMap;

    /**
     * Six colour rows: columns 0 to 4 colour the roadside bands by row/3, and column 5 colours the
     * road border strips.
     */
    int[][] palette;

    /**
     * Span table of bit flags telling drawFruits which roadside images to place beside a segment.
     */
    short[][] barriers;
    /**
     * Span table of curve values; the start of its last span is where the finish line is drawn.
     */
    short[][] checkpoints;
    /**
     * Span tables that widen the left (bridges) and right (effectData) road edges where their
     * value is non-zero.
     */
    short[][] bridges;
    short[][] effectData;
    /**
     * Centre line quads: [0] holds x and [1] holds y of four corners for each of the 15 rows.
     */
    int[][][] lineQuads;
    final byte SIDE_LEFT, SIDE_RIGHT;
    int scrollX, scrollY;
    int[][][] laneSpeeds;
    
    /**
     * Marks the rows, within this frame, whose segment lies on a non-zero cornerSegments span.
     */
    boolean[] activeFlags;
    /**
     * Three quads per marked row, [quad][x or y][row][corner], built by buildRoadSegments.
     */
    int[][][][] laneTimes;
    
    /**
     * Span table of segments that get the raised bands drawn by drawStateQuads.
     */
    short[][] cornerSegments;
    short cornerCount;
    
    int[][] bandColors;

    /**
     * Marks the rows whose segment lies on a non-zero obstacles span.
     */
    boolean[] carOnScreen;
    
    /**
     * Four quads per marked row, [quad][x or y][row][corner], built by computeRoadEdges.
     */
    int[][][][] edgeCoords;
    
    /**
     * Span table of segments that get the edge blocks drawn by drawMoveQuads.
     */
    short[][] obstacles;
    short obstacleCount;
    int[][][] trafficPaths;

    /**
     * carSlots[0][0] picks the horizon and sky set, and carSlots[1][0] is the segment interval
     * between traffic waves.
     */
    short[][] carSlots;

    /**
     * Random 0 or 1 chosen when a race loads; selects one of two horizon and sky variants.
     */
    int frameParity;
    int tickCount;
    Vector objects;

        /**
         * Per-frame grid [1][18] of the traffic to draw, at most one driver per cell; cells 0 to
         * 14 hold drivers 0 to 14 segments ahead and cells 15 to 17 those 1 to 3 behind.
         */
        RacerDriver[][] cellObjects;

        /**
         * Sprite set in use: during a race it is one car group of frameImages, and in menus it is
         * the placeholder.
         */
        Image[][] trackImages;

    /**
     * Five images drawn in the second view mode by drawPlayerRight.
     */
    Image[] bonusIcons;

    /**
     * Per car group and type, then per frame, a vertical offset in element 1 for the image drawn
     * before the car body.
     */
    short[][][] imageSizes;
    /**
     * Traffic images [lane index][steer level][phase]; carImageSets holds the images drawn before
     * them, [lane group][level][phase].
     */
    Image[][][] bigImages;
    Image[][][] carImageSets;

    /**
     * x and y offsets for the carImageSets images, indexed by lane group*3+level, then phase.
     */
    short[][][] entryTable;
    /**
     * Frames of the popup shown where a car is destroyed.
     */
    Image[] effectFrames;
    /**
     * The 33 menu and label images from packed file 1, loaded once by loadTrackImages.
     */
    Image[] digitFrames;

    /**
     * Roadside images [kind][row/3], so farther rows use later, smaller entries.
     */
    Image[][] arrowImages;
    Image[] digitFrames2;
        /**
         * Three particle slots of [x, y, frame, active, kind].
         */
        short[][] dust;
        /**
         * Three popup slots of [x, y, frame, active].
         */
        short[][] pitData;
    /**
     * Two burst animation frames, [0] for the player and [1] for the rival; a value equal to
     * carImages2.length means idle.
     */
    short[] animTimers;
        /**
         * Pickup images [pickup type][row/3].
         */
        Image[][] digitImages;
        /**
         * Bars of the speed gauge, drawn at gaugePoints.
         */
        Image[] explosionImages;
	/**
	 * flagImages holds dust frames and the sky sprites at 5 to 7; carImages2 holds the burst
	 * frames drawn around a car.
	 */
	Image[] flagImages,carImages2;
        /**
         * Screen positions of the gauge bars, one per explosionImages entry.
         */
        short[][] gaugePoints;
    /**
     * Loading screen images from packed file 7.
     */
    Image[] carImages;
    final byte GAUGE_SIZE;
    /**
     * The 27 menu images from packed file 6.
     */
    Image[] backgroundImages;
    /**
     * Horizon images indexed by carSlots[0][0]*4+frameParity*2, plus 1 for the second layer,
     * followed by the countdown lights in countdownFrames.
     */
    Image[] iconImages;
    /**
     * Traffic shape bytes [lane index][phase], in the same layout as carSprites and fed to
     * buildSpanTable.
     */
    byte[][][] bonusData;
        short[][] dialogData;
    /**
     * Two colour rows chosen by activeSide; element 1 fills the "not available" box on the track
     * menu.
     */
    int[][] colorTable;
        /**
         * Colour triples: row 0 for the cornerSegments bands, row 1 for the obstacle blocks.
         */
        int[][] bandColors2;
    /**
     * Colour of the far pickup dots [0] and of hazard bars [1].
     */
    int[][] colorPairs;

    /**
     * The opponent car, or null; it is created lazily by updateOpponent.
     */
    RacerState rival;
    /**
     * Set when a mission stage fails; once the car has stopped, updateGame opens the retry menu.
     */
    boolean paused;
    /**
     * Set when every mission stage is done; once the car has stopped, updateGame opens the totals
     * screen.
     */
    boolean crashed;
    boolean settingsLoaded;
    int keyTimer;
    /**
     * Index of the current mission stage, or of the current tutorial step.
     */
    byte hudState;
    short counterB;

    final short limitA=80,limitB=30,limitC=60;
    /**
     * Three rows per mission stage: 3s is the timer (segment in [0], ticks left in [2]), 3s+1 the
     * rival (start in [0], target in [1]), and 3s+2 the counts (missed in [0], allowed misses in
     * [1], hits in [2], hits needed in [3], total in [4]); an empty row means the stage has no
     * such rule.
     */
    short[][] obstacleData;
    byte roundState;
    String[][] texts;
    short[][] menuPositions;
        
    /**
     * Raw bytes of each packed image file, read whole on first use; loaders set a slot to null
     * once every image from that file is built.
     */
    byte[][] cacheBytes=new byte[8][];
    /**
     * Raw bytes of data1, data2 and data3, kept for reuse.
     */
    byte[][] cacheRows=new byte[3][];
    // first image number stored in each packed resource file
    final short[] baseIndices={0, 153+64, 233+17, 249+33, 255+32,287+10,297+6,303+27};
    /**
     * Twelve values for the chosen car and upgrades, filled by fillTableValues: [0] speed cap, [1]
     * and [2] steering frames, [3], [4] and [10] key-hold thresholds, [5] to [7] acceleration, [8]
     * and [9] deceleration, [11] passed to the rival.
     */
    int[] limits=new int[12];
    /**
     * Target length of one run-loop pass in milliseconds.
     */
    static final int STEP_DELAY=100;

    Image[] arrowImages1;

    /**
     * Cursor on the car menu; from loadRecords on, the car group (0 or 1) used for records and
     * sprites.
     */
    byte activeSide;

    // Two bits per track: bit 2*i marks the track as available, bit 2*i+1 unlocks its competition mode.
    long unlockBits;
    /**
     * Selected track, 0 to 17; 0 is the tutorial.
     */
    byte trackIndex;
    /**
     * Set from main-menu entry 0 or 1; when 1, cash, upgrades, unlocks and best times are loaded
     * and saved, and missions and the tune menu are offered.
     */
    byte eventEnabled;

    /**
     * 0 for mission mode and 1 for competition mode, following the labels in drawModeMenu.
     */
    byte autoMode;
    /**
     * Horizontal shift of the second view, set by steering and eased back to 0 by one each frame.
     */
    byte gearLevel;

    /**
     * Text blocks from data2 shown on menu sub-pages and as mission briefings.
     */
    String[][] menuItems2;

    /**
     * Car cursor saved when the car menu confirms.
     */
    byte chosenCar;
    /**
     * With pauseTimer, shifts the first rows of the road down or up by a pixel in
     * updateScrollState, consuming one count per row drawn.
     */
    byte boostTimer;
    /**
     * Secondary counter whose meaning depends on the state: popup growth, confirm flag, stage text
     * time or tally flag.
     */
    int countdown = 0;
    /**
     * Best time for the selected track in milliseconds, read from TimeInf.
     */
    int bestTime;
    /**
     * The two longs stored in RaceInf, one per car group.
     */
    long[] recordTimes;

    /**
     * Traffic drivers currently alive on the track.
     */
    Vector traffic;

    /**
     * Four x positions of the player's body edges, computed by checkCrash.
     */
    short[] bodyY;
    /**
     * Player steering frame: 0 straight, 1 and 2 one way, 3 and 4 the other; frames above 2 are
     * drawn as mirrored frames 1 and 2.
     */
    byte frameIndex;

	/**
	 * Road half-width for each row boundary, [offset within segment][boundary]; laneEdges[0][0] is
	 * the nearest half-width.
	 */
	short[][] laneEdges;
	/**
	 * Row heights in pixels, [offset within segment][row]; segmentSize[0][0] is the number of
	 * distance units in one segment.
	 */
	byte[][] segmentSize;
	/**
	 * Forward speed; distance grows by speed/16 per frame.
	 */
	short speed;
	/**
	 * Distance travelled in track units; divided by segmentSize[0][0], it gives the current
	 * segment.
	 */
	short distance;
	/**
	 * Lateral offset of the car from the road centre; the road is drawn shifted the opposite way.
	 */
	short carX;
	/**
	 * Screen y of the player's car bottom in the first view mode.
	 */
	short baseY;
	/**
	 * Motion state: 0 countdown, 1 stopped, 2 accelerating, 4 and 5 braking, 8 slowing after a
	 * brake, 9 coasting.
	 */
	byte gameState;
	/**
	 * View mode 0 or 1, toggled with the digit 1 key during a race.
	 */
	byte gameMode;
	/**
	 * Frames left of the slow-down that follows a brake.
	 */
	byte penaltyTimer;
	/**
	 * Frames left of the current steering move before frameIndex returns to 0.
	 */
	byte boostTimer2;
	byte skidFrames;
	byte pauseTimer;
	/**
	 * Off-road state from checkCrash; while non-zero, applyForces applies no lateral force.
	 */
	byte crashState;
	/**
	 * Car shape bytes [car group*2+variant][frame]: [0] width, [1] height, [2] to [5] body x
	 * positions, [6] and [7] a y range, and the last byte the number of collision strips.
	 */
	byte[][][] carSprites;
	/**
	 * Frames left of the blink after a hard off-road hit; driving input is ignored until it
	 * reaches 0.
	 */
	byte crashTimer;
	/**
	 * Road quad of each row, [0 for x, 1 for y][row][corner]: corner 0 near left, 1 near right, 2
	 * far right, 3 far left.
	 */
	int[][][] playerStats;
	/**
	 * Running centre and bottom used while walking up the rows in drawRoad.
	 */
	int cursorX;
	int cursorY;
	/**
	 * First row holding a cornerSegments band this frame, or -1; gearRatios holds its 8-point
	 * outline.
	 */
	short firstSegment;
	int[][] gearRatios;
	/**
	 * First row holding obstacle blocks this frame, or -1.
	 */
	short highlightIndex;
	/**
	 * Last segment at which a traffic wave was spawned.
	 */
	int lastSegment;
	short[][][] anchorOffsets;
	Image[] countdownFrames;
	/**
	 * Set once the player has crossed the finish in competition mode.
	 */
	boolean finished2;
	/**
	 * Final race time in milliseconds, from the frame clock times 100.
	 */
	int counterA;
	/**
	 * Active pickup effect: 0 none, 1 raised speed cap, 2 speed held at the cap; effectTimer
	 * counts its frames.
	 */
	byte effectPhase;
	short effectTimer;

    /**
     * End-cap quads for the first obstacle row, [cap][x or y][corner].
     */
    int[][][] collisionBox;
    /**
     * Softkey hint images drawn by drawArrows.
     */
    Image[] arrowImages2;
    boolean first;

    int ticks;
    long gameTime;
    short[] countdownPos;
    byte[][][] frameTable;
    short[][] cellBounds;

   Image[][][] imageBanks;
   byte rivalBoost;
   int gameTimer;
   /**
    * Pickups as [segment, side (-1 is left), active, type].
    */
   short[][] lapEvents;
   /**
    * Hazards as [segment, side (-1 is left), active].
    */
   short[][] bonusEvents;
   
   short[][] obstacleGfx;

    Image images[];
    short lines[][];
    int posX;
    short levelTable[][][];
    Image fontImages[];

	short[][] startPositions;
	byte[] extraData;
	byte drawState;

	/**
	 * Fills the constants and colour tables; images and data are loaded later by the states.
	 */
	RaceCanvas(Race18 game, Display display) {
		STATE_LOGO_LOAD = 0;
		STATE_LOGO = 1;
		STATE_LOGO_END = 2;
		STATE_LOADING = 3;
		STATE_INTRO_LOAD = 4;
		STATE_INTRO = 5;
		STATE_LOAD_IMAGES2 = 6;
		STATE_RESET_VIEWS = 7;
		STATE_RESET_MENU = 8;
		STATE_CAR_MENU = 9;
		STATE_LOAD_RECORDS = 10;
		STATE_TRACK_MENU = 11;
		STATE_ENTER_RACE = 12;
		STATE_TUNE_MENU = 13;
		STATE_LOAD_TIMES = 14;
		STATE_MODE_MENU = 15;
		STATE_RESET_TUNE_MENU = 16;
		STATE_PREPARE_TILES = 17;
		STATE_RESET_ROUND = 18;
		STATE_ADVANCE_LOADING = 19;
		RACE_RACE = 20;
		RACE_START_MENU = 21;
		RACE_HANDLE_INPUT = 22;
		RACE_START_SESSION = 23;
		RACE_TIME = 24;
		RACE_START_SAVE_SCREEN = 25;
		RACE_UPDATE_SAVE_SCREEN = 26;
		RACE_RELEASE_RESOURCES = 27;
		STATE_HIGH_SCORES = 28;
		STATE_TICK_ANIMATION = 29;
		STATE_RESET_SESSION = 30;
		STATE_END_SCREEN = 31;
		// Each mask combines a negative key-code bit with a digit-key bit: 0x8002 is code -1 and
		// digit 2, 0x40460 is codes -5, -6 and -10 with digit 5; the handlers below test the same
		// values as literals.
		MASK_UP = 0x8002;
		MASK_LEFT = 0x20008;
		MASK_RIGHT = 0x80010;
		MASK_DOWN = 0x200004;
		MASK_FIRE = 0x40460;
		KEY_NUM1 = 0x4000;
		KEY_SOFT_RIGHT = 0x80;
		KEY_NUM3 = 0x10000;
		KEY_SOFT_LEFT = 0x40;
		KEY_NUM5 = 0x40000;
		// Tuning and layout constants; the drawing and collision code uses its own literal values.
		MAX_ENTRIES = 15;
		SLOT_COUNT = 10;
		ITEM_FIRST = 0;
		ITEM_SECOND = 1;
		ITEM_THIRD = 2;
		ITEM_FOURTH = 3;
		ITEM_FIFTH = 4;
		SLOT_FIRST = 0;
		SLOT_SECOND = 1;
		SLOT_THIRD = 2;
		SLOT_FOURTH = 3;
		SLOT_FIFTH = 4;
		SLOT_SIXTH = 5;
		SLOT_SEVENTH = 6;
		SLOT_EIGHTH = 7;
		SLOT_NINTH = 8;
		SLOT_TENTH = 9;
		LAYER_COUNT = 15;
		// Road colour pairs, one row per boundsB value, and two columns alternating by segment
		// parity.
		indexTable = new int[][]{{6316128, 9079434}, {3618615, 5197647}, {8947848, 10132122}, {4802889, 6974058},
				{10260354, 11247765}, {8615012, 9734267}};
		// Roadside palette: six rows picked by colorMap; the first five columns shade by row/3 and
		// the last colours the border strip.
		palette = new int[][]{{9293115, 8701486, 8110369, 7780641, 7515175, 6249549},
				{13613651, 13284166, 12824134, 12429382, 12035142, 6249549},
				{11834989, 11373922, 11045473, 10716767, 10388318, 6249549},
				{11251635, 10856621, 10725035, 10527656, 10396070, 6249549},
				{3909581, 3055558, 2201793, 2200249, 2591404, 6249549},
				{4350067, 3822950, 3229783, 2570823, 1977912, 6249549}};
		SIDE_LEFT = 0;
		SIDE_RIGHT = 1;
		// Vertical offsets per car group and type (row) and frame, used in element 1.
		imageSizes = new short[][][]{{{0, 47}, {0, 15}, {0, 17}}, {{0, 33}, {0, 12}, {0, 11}}, {{0, 23}, {0, 23}, {0, 23}},
				{{0, 41}, {0, 13}, {0, 15}}, {{0, 29}, {0, 9}, {0, 11}}, {{0, 20}, {0, 20}, {0, 20}}};
		// Offsets for the images drawn before traffic cars, indexed by lane group*3+level.
		entryTable = new short[][][]{{{3, 21}, {2, 7}}, {{0, 17}, {0, 6}}, {{1, 12}, {1, 12}}, {{0, 30}, {1, 16}},
				{{0, 26}, {1, 14}}, {{0, 22}, {0, 22}}};
		// One screen point per gauge bar.
		gaugePoints = new short[][]{{127, 191}, {127, 185}, {132, 180}, {138, 177}, {146, 176}, {153, 176}, {161, 176}};
		GAUGE_SIZE = 8;
		// Two rows of box colours chosen by activeSide.
		colorTable = new int[][]{{3615941, 9274623, 12960255, 721779, 12648232},
				{15597568, 16748004, 16770553, 8388629, 12648232}};
		// Colour triples for the cornerSegments bands and the obstacle blocks.
		bandColors2 = new int[][]{{4670764, 592137, 8420978}, {592137, 4670764, 8420978}};
		// Colour of the far pickup dots and of hazard bars.
		colorPairs = new int[][]{{16765440}, {2817792}};
		this.game = game;
		this.display = display;
                // Both entries start on; entry 0 is the sound switch.
                enabledFlags=new boolean[2];
                for(int i=0;i<enabledFlags.length;i++)
                    enabledFlags[i]=true;
        }
	
	/**
	 * Makes this canvas current and starts the game thread; it must be called once, since each
	 * call starts another loop.
	 */
	void startThread() {
		display.setCurrent( this );
		gameThread = new Thread( this );
		gameThread.start();
	}
	
	/**
	 * Each pass ages the held-key counters, repaints synchronously so paint runs the state logic
	 * exactly once, then sleeps for the rest of the 100 ms step; any exception ends the loop after
	 * printing.
	 */
	public void run() {
            long timestamp=0;
            long sleep=0;
            try{
		while( finished == false ) {
                    timestamp= System.currentTimeMillis();
                    for(int i=0;i<flagBytes.length;i++)
                    {
                        // Only counters already set by a press grow, so each one measures how many
                        // passes its key has been held.
                        if(flagBytes[i]>0)
                            flagBytes[i]++;
                    }
                    repaint();
                    // Blocks until paint has finished, so state logic never overlaps the timing
                    // and sleep.
                    serviceRepaints();
                    timestamp= System.currentTimeMillis()-timestamp;
                    // A pass that took 130 ms gives a negative value, so no sleep happens and the
                    // next frame starts at once.
                    sleep= STEP_DELAY-timestamp;
                    if(sleep>0)
                        Thread.sleep(sleep);
                        
		}
            } catch(Exception e) {
                e.printStackTrace();
                System.out.println(e.toString());
            }           
	}

        /**
         * Routes the frame to the handler for nextState; handlers change nextState, and the new
         * handler runs on the next frame.
         */
        void dispatchState()
        {
                // The race state is tested first because it runs every frame of play.
                if(nextState==RACE_RACE)
                {
                    runFrame();
                    return;
                }
                switch(nextState)
                {
                    // Waits until paint has supplied both graphics objects before the logo starts.
                    case -1:
                        if(graphics!=null && directGraphics!=null)
                            nextState=0;
			break;
                    case 0:
                        initLogo();
                        break;
                    case 1:
                        animateLogo();
                        break;
                    case 2:
                        finishLogo();
                        break;
                    case 3:
                        stepIntro();
                        break;
                    case 4:
                        loadIntroImages();
                        break;
                    case 5:
                        updateIntro();
                        break;
                    case 6:
                        loadImages2();
                        break;
                    case 7:
                        resetViews();
                        break;
                    case 8:
                        resetMenu();
                        break;
                    case 9:
                        updateCarMenu();
                        break;
                    case 10:
                        loadRecords();
                        break;
                    case 11:
                        updateTrackMenu();
                        break;
                    case 12:
                        enterRace();
                        break;
                    case 13:
                        updateTuneMenu();
                        break;
                    case 14:
                        loadTimes();
                        break;
                    case 15:
                        updateModeMenu();
                        break;
                    case 16:
                        resetTuneMenu();
                        break;
                    case 17:
                        prepareTiles();
                        break;
                    case 18:
                        resetRound();
                        break;
                    case 19:
                        advanceLoading();
                        break;
                    case 21:
                        startRaceMenu();
			break;
                    case 22:
                        handleInput();
			break;
                    case 23:
                        startRaceSession();
			break;
                    case 24:
			updateTimeScreen();
			break;
                    case 25:
			startSaveScreen();
			break;
                    case 26:
			updateSaveScreen();
			break;
                    // Stops the run loop and asks the owner to exit.
                    case 27:
                        finished = true;
                        game.exitGame();
			break;
                    case 28:
                        initHighScores();
                        break;
                    case 29:
                        tickAnimation();
                        break;
                    case 30:
                        resetSession();
                        break;
                    case 31:
                        updateEndScreen();
                        break;
                    default:
                        break;
                }
        }

	/**
	 * Called by the system after repaint; it stores the graphics, wraps them for triangle and
	 * mirrored drawing, and advances one frame of game logic.
	 */
	public void paint( Graphics g ) {
                graphics=g;
                directGraphics=DirectUtils.getDirectGraphics(graphics);
                g.setFont(Font.getFont(0,0,8));                
                dispatchState();
        }

        /**
         * Loads an image from the resource root, or returns null on any failure.
         */
        Image loadImage(String name)
        {
                try {
                    return Image.createImage("/"+name);
                } catch(Exception e) {
                    return null;
                }
        }

        // images are packed in resource files "image<n>"; the table holds each image's end offset per file
        Image loadPackedImage(int number)
        {
                // Which packed file holds the image, from the table of first image numbers.
                int pack=findIndexInRange(baseIndices,number);
                // Position of the image inside that file.
                int index=number-baseIndices[pack];
                // Per file, the byte position where each image begins; the next entry is where it
                // ends.
                int[][] offsets={{0, 446, 903, 1266, 1656, 1944, 2195, 2355, 2628, 2908, 3148, 3394, 3599, 3804, 3924, 4210, 4601,
                        4871, 5210, 5444, 5648, 5813, 6131, 6846, 7788, 8660, 8923, 9148, 9318, 9437, 9544, 9665, 9788, 9926,
                        10277, 10567, 10791, 10988, 11129, 11618, 12007, 12301, 12505, 12645, 13270, 13654, 13909, 14063, 14190,
                        14867, 15274, 15578, 15785, 15950, 16295, 16578, 16818, 17037, 17260, 17460, 17655, 17781, 17963, 18119,
                        18266, 18392, 18599, 18779, 18938, 19064, 19266, 19450, 19620, 19765, 19887, 20011, 20132, 20255, 20351,
                        20471, 20573, 20698, 20826, 20955, 21080, 21201, 21327, 21452, 21572, 21695, 21795, 21898, 21999, 22121,
                        22243, 22373, 22490, 22617, 22749, 22870, 22993, 23123, 23223, 23320, 23451, 23552, 23651, 23779, 23877,
                        23978, 24098, 24215, 24334, 24452, 24570, 24688, 24816, 24940, 25060, 25183, 25311, 25434, 25563, 25661,
                        25783, 25887, 26013, 26143, 26275, 26403, 26526, 26652, 26777, 26900, 27024, 27128, 27233, 27335, 27460,
                        27584, 27715, 27830, 27957, 28088, 28216, 28345, 28475, 28578, 28679, 28811, 28913, 29014, 29143, 29243,
                        29346, 29466, 29583, 29702, 29822, 29940, 30060, 30191, 30320, 30441, 30570, 30705, 30830, 30968, 31070,
                        31196, 31307, 31443, 31580, 31729, 31881, 32005, 32154, 32303, 32431, 32562, 32693, 32828, 32934, 33063,
                        33192, 33340, 33472, 33631, 33788, 33935, 34069, 34217, 34385, 34524, 34691, 34827, 34985, 35117, 35246,
                        35410, 35539, 35699, 35826, 36010, 36208, 36427, 36639, 36866, 37104, 37338, 37560, 37715, 37892, 38081,
                        38268, 38439, 38610, 38701},
                        {0, 584, 1170, 6719, 11548, 11740, 11968, 12236, 12484, 12724, 13009, 13301, 13554, 13827, 14071, 14314,
                        14556, 14736, 14915, 15831, 15968, 16088, 16184, 16280, 16453, 16626, 16744, 16948, 17160, 17328, 17506,
                        17663, 17871, 18048},
                        {0, 518, 1203, 1880, 2352, 2928, 3522, 3900, 4364, 4855, 5155, 5365, 5526, 5899, 6327, 6763, 7015, 7209,
                        7371, 7514, 7730, 7981, 8118, 8338, 8580, 8722, 8904, 9120, 9242, 9382, 9547, 9744, 9842},
                        {0, 2857, 3758, 5584, 7395, 9182}, {0, 1571, 2249, 3468, 3468, 5139, 6041, 7388, 8183, 8344, 8505},
                        {0, 8042, 14786, 18564, 21957, 22257, 22611},
                        {0, 4891, 10088, 15111, 15836, 16002, 16169, 16325, 16478, 16733, 16988, 17242, 17496, 17685, 17874,
                        18056, 18238, 18437, 18636, 18806, 18976, 19143, 19354, 19565, 19797, 20029, 20220, 20411},
                        {0, 1006, 1366, 1760}};
                try {
                    // The whole file is read once and kept until the caller clears its slot.
                    if(cacheBytes[pack]==null)
                    {
                        InputStream in=getClass().getResourceAsStream("image"+pack);
                        DataInputStream stream=new DataInputStream(in);
                        // One byte more than the last offset, because image data in the file
                        // starts one byte later than the table says.
                        cacheBytes[pack]=new byte[offsets[pack][offsets[pack].length-1]+1];
                        for(int i=0;i<cacheBytes[pack].length;i++)
                            cacheBytes[pack][i]=stream.readByte();
                        stream.close();
                    }
                    // Decodes one slice: image 0 of file 0 uses bytes 1 to 446, a length of 446 -
                    // 0; any failure returns null.
                    return Image.createImage(cacheBytes[pack],offsets[pack][index]+1,offsets[pack][index+1]-offsets[pack][index]);
                } catch(Exception e) {
                    return null;
                }
        }

        /**
         * Fills the whole layout area and leaves the colour set for later calls.
         */
        void fillScreen(int color)
        {
                graphics.setColor(color);
                graphics.fillRect(0,0,screenWidth,screenHeight);
        }

        // digit keys set bits 13..22, negative key codes -1..-10 set bits 1..10
        public final void keyPressed(int key)
        {
                // ASCII digits '0' to '9' (48 to 57) map to bits 13 to 22, so '5' gives bit 18;
                // the bit stays in pressedKeys until a handler reads and clears it.
                if(key>=48 && key<=57)
                {
                    pressedKeys|=1<<(key-35);
                    heldKeys|=1<<(key-35);
                    flagBytes[key-35]=1;
                }
                else if(key<0 && key>=-10)
                {
                    // Key codes -1 to -10 map to bits 1 to 10; other codes are ignored.
                    pressedKeys|=1<<-key;
                    heldKeys|=1<<-key;
                    flagBytes[-key]=1;
                }
        }

        /**
         * Clears only the held bit and counter, so a press released before the next frame still
         * shows in pressedKeys.
         */
        public final void keyReleased(int key)
        {
                if(key>=48 && key<=57)
                {
                    heldKeys&=~(1<<(key-35));
                    flagBytes[key-35]=0;
                }
                else if(key<0 && key>=-10)
                {
                    heldKeys&=~(1<<-key);
                    flagBytes[-key]=0;
                }
        }

        /**
         * State 0: loads the logo once, then starts the logo animation.
         */
        void initLogo()
        {
                if(logoImages==null)
                {
                    logoImages=new Image[1];
                    logoImages[0]=loadImage("logo.png");
                }
                nextState=1;
        }

        /**
         * State 1: plays a 70-frame logo animation; the parts table is rebuilt each frame, so
         * every offset is recomputed from frameCount alone.
         */
        void animateLogo()
        {
                if(frameCount<70)
                {
                    // each part: source x, source y, width, height, offset x, offset y
                    int[][] parts={{0, 15, 85, 13, 16, 0}, {92, 0, 16, 14, 16, 0}, {0, 0, 89, 15, 14, 0},
                            {0, 28, 118, 10, 0, 70}};
                    // Left of a 118-pixel-wide box centred on the 176-pixel screen: (176-118)/2 =
                    // 29.
                    int left=(screenWidth-118)/2;
                    int top=(screenHeight-35)/2-6;
                    fillScreen(0);
                    for(int p=0;p<parts.length;p++)
                    {
                        if(p==1)
                        {
                            // Part 1 slides right 5 pixels per frame during frames 19 to 32 and is
                            // moved off screen at -500 at other times.
                            if(frameCount>18 && frameCount<33)
                                parts[p][4]+=(frameCount-18)*5;
                            else
                                parts[p][4]=-500;
                        }
                        else if(p==3)
                        {
                            // Part 3 drops in with a quadratic offset: frame 41 gives 25+6*6*3 =
                            // 133, frame 46 gives 28, and from frame 47 it rests at 25.
                            if(frameCount>=47)
                                parts[p][5]=25;
                            else if(frameCount>40 && frameCount<47)
                                parts[p][5]=25+(7-(frameCount-40))*(7-(frameCount-40))*3;
                            else
                                parts[p][5]=-500;
                        }
                        // Clipping to the part's screen rectangle and shifting the image by the
                        // source offset draws only that region of the logo.
                        graphics.setClip(left+parts[p][4],top+parts[p][5],parts[p][2],parts[p][3]);
                        graphics.drawImage(logoImages[0],left-parts[p][0]+parts[p][4],top-parts[p][1]+parts[p][5],Graphics.LEFT|Graphics.TOP);
                        if(p==0)
                        {
                            // Black boxes from fillScreen cover part 0 fully for frames 0 to 4,
                            // then open by one pixel at the top and bottom per frame until frame
                            // 12.
                            if(frameCount<5)
                                graphics.fillRect(left+parts[p][4],top+parts[p][5],parts[p][2],parts[p][3]);
                            else if(frameCount>=5 && frameCount<13)
                                graphics.fillRect(left+parts[p][4],top+parts[p][5]+(frameCount-5),parts[p][2],parts[p][3]-(frameCount-5)*2);
                        }
                        else if(p==3)
                        {
                            // Resets the clip so the closing bars can cover the whole screen.
                            graphics.setClip(0,0,screenWidth,screenHeight);
                            if(frameCount>60 && frameCount<69)
                            {
                                // Two black bars close in from both sides: at frame 63 each is 88
                                // pixels wide, which covers the screen.
                                graphics.fillRect(0,0,screenWidth*(frameCount-60)/6,screenHeight);
                                graphics.fillRect(screenWidth-screenWidth*(frameCount-60)/6,0,screenWidth*(frameCount-60)/6,screenHeight);
                            }
                        }
                    }
                }
                frameCount++;
                // After the last frame, the logo is released by state 2.
                if(frameCount==70)
                    nextState=2;
        }

        /**
         * State 2: drops the logo and clears keys pressed during it, then starts loading in state
         * 3.
         */
        void finishLogo()
        {
                pressedKeys=0;
                frameCount=0;
                introReady=0;
                logoImages=null;
                nextState=3;
        }

        /**
         * State 3: one loading step per frame (frames 0 to 3 load images, frame 4 sounds, frame 5
         * the global data tables) while the bar is drawn; at counter 5 the bar moves to state 4.
         */
        void stepIntro()
        {
                if(frameCount<=3)
                    loadImages();
                else if(frameCount==4)
                    loadSounds();
                else if(frameCount==5)
                    loadLevelData2();
                frameCount=drawLoadingBar(5,frameCount,2,(byte)4);
        }

        /**
         * State 4: loads the six intro images in order, then starts the intro.
         */
        void loadIntroImages()
        {
                introImages=null;
                introImages=new Image[6];
                int number=baseIndices[5];
                for(int i=0;i<introImages.length;i++)
                {
                    introImages[i]=loadPackedImage(number);
                    number++;
                }
                frameCount=0;
                introReady=0;
                nextState=5;
        }

        /**
         * State 5: shows the intro and, once it is ready, the softkey hint.
         */
        void updateIntro()
        {
                handleIntroKeys();
                drawIntro();
                if(introReady==1)
                    drawArrows(1);
        }

        /**
         * Fire is ignored until the intro has played through.
         */
        void handleIntroKeys()
        {
                int keys=pressedKeys;
                pressedKeys=0;
                if((keys&0x40460)!=0 && introReady==1)
                    nextState=6;
        }

        /**
         * Draws one intro frame; the step is the last start frame not above frameCount, and tick
         * counts frames into that step.
         */
        void drawIntro()
        {
                // frame numbers at which each intro step begins
                short[] steps={0, 5, 9, 19, 29, 31, 33};
                // frameCount 12 gives step 2 with tick 3; from 33 on it stays at step 6 while tick
                // keeps growing, which drives the blinking.
                int step=findIndexInRange(steps,frameCount);
                int tick=frameCount-steps[step];
                if(step>=0)
                {
                    graphics.setColor(664921);
                    graphics.fillRect(0,0,screenWidth,screenHeight);
                }
                if(step==1 && tick%2==0 || step>1)
                    graphics.drawImage(introImages[0],0,0,Graphics.TOP|Graphics.LEFT);
                if(step>=2)
                    graphics.drawImage(introImages[1],0,17,Graphics.TOP|Graphics.LEFT);
                if(step==3 && tick<=5 || step==6 && tick%2==0 || step==4 || step==5)
                    graphics.drawImage(introImages[2],4,118,Graphics.TOP|Graphics.LEFT);
                if(step==4)
                    graphics.drawImage(introImages[4],-introImages[4].getWidth()+tick*64,104,Graphics.TOP|Graphics.LEFT);
                else if(step>4)
                    graphics.drawImage(introImages[4],8,104,Graphics.TOP|Graphics.LEFT);
                if(step==5)
                    graphics.drawImage(introImages[5],screenWidth-tick*64,184,Graphics.TOP|Graphics.LEFT);
                else if(step>5)
                    graphics.drawImage(introImages[5],33,184,Graphics.TOP|Graphics.LEFT);
                if(step==6 && tick%2==1)
                    graphics.drawImage(introImages[3],4,118,Graphics.TOP|Graphics.LEFT);
                frameCount++;
                // Marks the intro as ready only once, when the last step begins.
                if(frameCount==steps[6] && introReady==0)
                    introReady=1;
        }

    /**
     * State 6: enters the main menu, dropping race data and loading the 27 menu images from file
     * 6; five page cursors start at 0.
     */
    void loadImages2() {
        releaseArrays();
        trackImages = sprites;
        frameCount = 0;
        countdown = 0;
        backgroundImages = null;
        backgroundImages = new Image[27];
        int imageIndex = baseIndices[6];
        for (int i = 0; i < backgroundImages.length; i++) {
            backgroundImages[i] = loadPackedImage(imageIndex);
            imageIndex++;
        }
        animPhase = 0;
        byteBuffer = new byte[5];
        nextState = 7;
    }


    /**
     * State 7: main menu page 0 input and drawing, repeated each frame.
     */
    void resetViews() {
        handleInput(0);
        drawMenu(0);
    }

    /**
     * State 8: opens the car menu, loading the label images on first use.
     */
    void resetMenu() {
        frameCount = 0;
        countdown = 0;
        activeSide = 0;
        pressedKeys = 0;
        trackImages = sprites;
        loadTrackImages();
        nextState = 9;
    }

    void updateCarMenu() {
        handleMenuInput();
        tickCarMenu();
        drawCarStats();
        drawArrows(3);
    }

    /**
     * Left and up (0x2800a) step back and right and down (0x280014) step forward, through six cars
     * in one mode and two in the other; fire confirms and soft right returns to the main menu.
     */
    void handleMenuInput() {
        int k = pressedKeys;
        pressedKeys = 0;

        if ((k & 0x2800a) != 0) {
            if (eventEnabled == 0) {
                // Wraps from 0 to 5.
                activeSide = --activeSide < 0 ? (byte) 5 : activeSide;
            } else {
                // Adding 1 and masking with 1 toggles between 0 and 1 in either direction.
                activeSide = (byte) (activeSide + 1 & 1);
            }
        } else if ((k & 0x280014) != 0) {
            if (eventEnabled == 0) {
                activeSide = ++activeSide > 5 ? (byte) 0 : activeSide;
            } else {
                activeSide = (byte) (activeSide + 1 & 1);
            }
        } else if ((k & 0x40460) != 0) {
            nextState = 10;
            chosenCar = activeSide;
        } else if ((k & 0x80) != 0) {
            nextState = 6;
        }
    }

    void tickCarMenu() {
        frameCount++;
        countdown++;
    }

    /**
     * Draws the car menu; one mode shows two cars with a description, the other shows six cars
     * with three level labels and four stat meters.
     */
    void drawCarStats() {
        String[] statNames = {
                "top speed",
                "handling",
                "speedup",
                "acceleration"
        };

        String[] speedLabels = {
                "1", "2", "3", "1", "2", "3"
        };

        graphics.setColor(0xFFFFFF);

        graphics.drawImage(backgroundImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);

        graphics.drawImage(digitFrames[26 + eventEnabled], 30, 16, Graphics.TOP | Graphics.HCENTER);

        if (eventEnabled == 1) {
            if (activeSide == 0) {
                graphics.drawImage(digitFrames[2], 30, 71, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(digitFrames[3], 55, 86, Graphics.TOP | Graphics.LEFT);
            }

            graphics.drawImage(backgroundImages[3], 0, 63, Graphics.TOP | Graphics.LEFT);

            graphics.drawImage(digitFrames[6 + activeSide], 53, 66, Graphics.TOP | Graphics.LEFT);

            graphics.drawImage(digitFrames[1 - activeSide], 11, 44, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(digitFrames[activeSide], 6, 51, Graphics.TOP | Graphics.LEFT);

            String[][] descriptions = {
                    {"with nice handling,you could",
                            "easily wheel it around."},
                    {"having greet horsepower,but",
                            "not easy to handle."},
            };

            for (int i = 0; i < descriptions[activeSide].length; i++) {
                drawText(descriptions[activeSide][i], 1, 148 + 13 * i, Graphics.TOP | Graphics.LEFT, 0, i == 0);
            }
        } else {
            // activeSide/3 turns the six choices into the car group 0 or 1.
            if (activeSide / 3 == 0) {
                graphics.drawImage(backgroundImages[1], 30, 71, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(backgroundImages[2], 55, 86, Graphics.TOP | Graphics.LEFT);
            }

            graphics.drawImage(backgroundImages[3], 0, 63, Graphics.TOP | Graphics.LEFT);

            graphics.drawImage(digitFrames[4 + activeSide / 3], 53, 66, Graphics.TOP | Graphics.LEFT);

            graphics.drawImage(digitFrames[1 - activeSide / 3], 11, 44, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(digitFrames[activeSide / 3], 6, 51, Graphics.TOP | Graphics.LEFT);

            graphics.drawImage(backgroundImages[3], 0, 119, Graphics.TOP | Graphics.LEFT);

            graphics.drawImage(digitFrames[11], 63, 122, Graphics.TOP | Graphics.LEFT);

            graphics.drawImage(digitFrames[25], 72, 96, Graphics.TOP | Graphics.LEFT);

            // Labels before and after the cursor wrap around: cursor 0 shows labels 5, 0 and 1,
            // that is level 3, level 1 and level 2.
            drawText("level " + speedLabels[activeSide - 1 < 0 ? speedLabels.length + activeSide - 1 : activeSide - 1], 70, 86, Graphics.TOP | Graphics.LEFT, 1, false);
            drawText("level " + speedLabels[activeSide], 78, 96, Graphics.TOP | Graphics.LEFT, 0, false);
            drawText("level " + speedLabels[activeSide + 1 >= speedLabels.length ? activeSide + 1 - speedLabels.length : activeSide + 1], 86, 106, Graphics.TOP | Graphics.LEFT, 1, false);

            byte[][] statLevels = {
                    {3, 5, 3, 2},
                    {4, 8, 5, 3},
                    {5, 10, 6, 4},
                    {5, 3, 2, 3},
                    {8, 4, 3, 4},
                    {10, 5, 4, 5}
            };

            // Meters are drawn in two columns, 92 pixels apart, with 10 steps of 3 pixels each.
            for (int i = 0; i < statNames.length; i++) {
                graphics.setColor(0xFFFFFF);
                drawText(statNames[i], 7 + i % 2 * 92, 142 + i / 2 * 25, Graphics.TOP | Graphics.LEFT, 0, false);
                drawMeter(statLevels[activeSide][i], 10, 19 + i % 2 * 92, 150 + i / 2 * 25, 3);
            }
        }
    }

    /**
     * State 10: loads records for the chosen car group and picks a starting track, then opens the
     * track list.
     */
    void loadRecords() {
        activeSide = chosenCar;
        // In the six-car mode, the choice is reduced to its group, 0 to 2 giving 0 and 3 to 5
        // giving 1.
        activeSide = eventEnabled == 1 ? activeSide : (byte) (activeSide / 3);

        trackImages = sprites;

        this.indices = new byte[4];
        rawBytes = new byte[4];

        menuItems2 = null;
        trackIndex = 0;
        frameCount = 0;
        countdown = 0;
        pressedKeys = 0;

        recordTimes = new long[2];

        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("RaceInf", true);

            // A new store gets two records holding 1, which sets bit 0 so only the tutorial is
            // available.
            if (store.getNumRecords() == 0) {
                ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
                DataOutputStream dos1 = new DataOutputStream(baos1);
                dos1.writeLong(1L);
                store.addRecord(baos1.toByteArray(), 0, baos1.toByteArray().length);
                dos1.close();

                ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                DataOutputStream dos2 = new DataOutputStream(baos2);
                dos2.writeLong(1L);
                store.addRecord(baos2.toByteArray(), 0, baos2.toByteArray().length);
                dos2.close();
            }

            // Unlock bits are read only in the mode that saves progress; both records are also
            // read into recordTimes.
            if (eventEnabled == 1) {
                ByteArrayInputStream bais1 = new ByteArrayInputStream(store.getRecord(activeSide + 1));
                DataInputStream dis = new DataInputStream(bais1);
                unlockBits = dis.readLong();
                dis.close();
            }

            for (int i = 0; i < 2; i++) {
                ByteArrayInputStream bais2 = new ByteArrayInputStream(store.getRecord(i + 1));
                DataInputStream dis = new DataInputStream(bais2);
                recordTimes[i] = dis.readLong();
                dis.close();
            }

            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (eventEnabled == 1) {
            try {
                store = RecordStore.openRecordStore("myInf", true);

                // A new store gets two records of zero cash and four zero upgrade levels.
                if (store.getNumRecords() == 0) {
                    ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
                    DataOutputStream dos1 = new DataOutputStream(baos1);
                    dos1.writeInt(0);
                    dos1.writeByte(0);
                    dos1.writeByte(0);
                    dos1.writeByte(0);
                    dos1.writeByte(0);
                    store.addRecord(baos1.toByteArray(), 0, baos1.toByteArray().length);
                    dos1.close();

                    ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                    DataOutputStream dos2 = new DataOutputStream(baos2);
                    dos2.writeInt(0);
                    dos2.writeByte(0);
                    dos2.writeByte(0);
                    dos2.writeByte(0);
                    dos2.writeByte(0);
                    store.addRecord(baos2.toByteArray(), 0, baos2.toByteArray().length);
                    dos2.close();
                }

                ByteArrayInputStream bais1 = new ByteArrayInputStream(store.getRecord(activeSide + 1));
                DataInputStream dis = new DataInputStream(bais1);
                cash = dis.readInt();

                // Levels are copied to rawBytes too, so the tune menu cannot refund below what was
                // saved.
                rawBytes[0] = indices[0] = dis.readByte();
                rawBytes[1] = indices[1] = dis.readByte();
                rawBytes[2] = indices[2] = dis.readByte();
                rawBytes[3] = indices[3] = dis.readByte();

                dis.close();
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        long unlocks = unlockBits;
        for (int i = 0; i < 18; i++) {
            // Holds when bit 2i is the highest bit set, which picks the last available track: bits
            // 0b0111 fail at i=0 (7) and match at i=1; if nothing matches, trackIndex stays 0.
            if ((unlocks >> (i << 1)) == 0b01) {
                trackIndex = (byte) i;
                break;
            }
        }

        if (eventEnabled == 0) {
            // Either record equal to the same constant tested in handleSaveKeys selects the wider
            // fixed unlock mask.
            boolean completedAny = (recordTimes[0] == 0x0000001FFFFFFFFFL) | (recordTimes[1] == 0x0000001FFFFFFFFFL);
            unlockBits = completedAny ? 0x0000001FFFFFFFFCL : 0x000000001FFFFFFCL;
            trackIndex = 1;
            cash = 0;
            // All four stats get a level from the car's place in its group: car 4 gives (1<<2)+1 =
            // 5, and cars 0, 1 and 2 give 1, 5 and 9.
            byte mask = (byte) (((chosenCar >= 3 ? chosenCar - 3 : chosenCar) << 2) + 1);
            indices[3] = (indices[2] = (indices[1] = (indices[0] = mask)));
        }

        nextState = 11;
    }

    void updateTrackMenu() {
        handleTrackInput();
        tickTrackMenu();
        drawTrackMenu();
        drawArrows(3);
    }

    /**
     * Fire on a track whose bit 2i is set goes to the mode menu (state 14) for saved-progress
     * tracks after the tutorial, and otherwise starts a competition load (state 16); a locked
     * track starts the warning popup.
     */
    void handleTrackInput() {
        int k = pressedKeys;
        pressedKeys = 0;

        if ((k & 0x40460) != 0) {
            if ((unlockBits & (1L << (trackIndex * 2))) != 0) {
                if (eventEnabled == 1 && trackIndex != 0) {
                    nextState = 14;
                } else {
                    autoMode = 1;
                    nextState = 16;
                }
            } else {
                countdown = 1;
            }
        } else if ((k & 0x80) != 0) {
            nextState = 8;
        } else if ((k & 0x10000) != 0 && eventEnabled == 1) {
            nextState = 12;
        } else if ((k & 0x20008) != 0) {
            // Left and right step by one and up and down by two over 18 tracks laid out in two
            // columns, wrapping: 0 minus 1 gives 17, and 1 minus 2 gives 17.
            trackIndex = --trackIndex < 0 ? (byte) (trackIndex + 18) : trackIndex;
        } else if ((k & 0x80010) != 0) {
            trackIndex = ++trackIndex > 17 ? (byte) (trackIndex - 18) : trackIndex;
        } else if ((k & 0x8002) != 0) {
            trackIndex = (trackIndex -= 2) < 0 ? (byte) (trackIndex + 18) : trackIndex;
        } else if ((k & 0x200004) != 0) {
            trackIndex = (trackIndex += 2) > 17 ? (byte) (trackIndex - 18) : trackIndex;
        }
    }

    /**
     * The warning popup counts up from 1 and closes after frame 15.
     */
    void tickTrackMenu() {
        if (countdown > 0) {
            countdown++;
            if (countdown > 15) {
                countdown = 0;
            }
        }

        frameCount++;
    }

    /**
     * Lists the 18 tracks in two columns; the selected one blinks on odd frames, and locked ones
     * use the second glyph set.
     */
    void drawTrackMenu() {
        String[] levelLabels = {
                "tutorial",
                "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17"
        };

        graphics.drawImage(backgroundImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);

        graphics.drawImage(digitFrames[28], 30, 16, Graphics.TOP | Graphics.HCENTER);

        if (activeSide == 0) {
            graphics.drawImage(backgroundImages[1], 30, 71, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(backgroundImages[2], 55, 86, Graphics.TOP | Graphics.LEFT);
        }

        graphics.drawImage(digitFrames[9], 7, 46, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < levelLabels.length; i++) {
            if (trackIndex == i && frameCount % 2 == 0 || trackIndex != i) {
                drawText(
                        (i != 0 ? (eventEnabled == 0 ? "track" : "mission") : "") + levelLabels[i],
                        23 + 75 * (i % 2),
                        70 + i / 2 * 10,
                        Graphics.TOP | Graphics.LEFT,
                        ((unlockBits & (1L << (i * 2))) != 0 ? 0 : 1),
                        false);
            }
        }

        graphics.drawImage(digitFrames[25], 15 + 75 * (trackIndex % 2), 70 + trackIndex / 2 * 10, Graphics.TOP | Graphics.LEFT);

        if (eventEnabled == 1) {
            drawText("key 3 to improve your turck.", 1, 176, Graphics.TOP | Graphics.LEFT, 0, true);
        }

        if (countdown > 0) {
            // The popup grows for counts 1 to 4 (at 2, a 32x16 box) and shows its text from 5 on.
            if (countdown >= 5) {
                graphics.setColor(colorTable[0][1]);
                graphics.fillRect(centerX - 50, centerY - 20, 100, 40);

                String[] messageLines = {"this track ", "isn't available"};
                for (int i = 0; i < messageLines.length; i++) {
                    drawText(messageLines[i], centerX - 42, centerY - 6 + i * 9, Graphics.TOP | Graphics.LEFT, 0, i == 0);
                }
            } else {
                graphics.setColor(colorTable[0][1]);
                graphics.fillRect(centerX - 8 * countdown, centerY - 4 * countdown, 16 * countdown, 8 * countdown);
            }
        }
    }

    /**
     * State 14: reads the best time for the track, creating 17 records of 300000 ms on first use,
     * and loads the mission briefings, then opens the mode menu.
     */
    void loadTimes() {
        frameCount = 0;
        countdown = 0;
        autoMode = 0;
        pressedKeys = 0;

        try {
            RecordStore store = null;

            store = RecordStore.openRecordStore("TimeInf", true);

            if (store.getNumRecords() == 0) {
                for (int i = 0; i < 17; i++) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeInt(300000);
                    store.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
                    dos.close();
                }
            }

            // Record ids start at 1, so track 1 uses record 1; only tracks 1 to 17 reach this
            // state.
            ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(trackIndex));
            DataInputStream dis = new DataInputStream(bais);
            bestTime = dis.readInt();
            dis.close();

            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        menuItems2 = loadStringSegment(2, menuItems2);

        nextState = 15;
    }

    void updateModeMenu() {
        handleModeInput();
        tickModeMenu();
        drawModeMenu();
        drawArrows(3);
    }

    /**
     * Fire continues in mission mode, or in competition mode only when the track's bit 2i+1 is
     * set; otherwise a blinking notice runs for 10 frames.
     */
    void handleModeInput() {
        int k = pressedKeys;
        pressedKeys = 0;

        if ((k & 0x40460) != 0) {
            if (autoMode == 0 | (autoMode == 1 && (unlockBits & 1L << (trackIndex * 2 + 1)) != 0)) {
                nextState = 16;
            } else {
                countdown = 10;
            }
        } else if ((k & 0x80) != 0) {
            nextState = 10;
        } else if ((k & 0x2a801e) != 0) {
            autoMode = (byte) (autoMode + 1 & 1);

            if (autoMode == 0) {
                frameCount = 0;
            } else {
                countdown = 0;
            }
        }
    }

    /**
     * frameCount only wraps here; for a briefing of 3 lines it resets once it passes 57+14*3 = 99.
     */
    void tickModeMenu() {
        frameCount++;
        if (87 + menuItems2[trackIndex - 1].length * 14 - frameCount < 30) {
            frameCount = 0;
        }

        if (countdown > 0) {
            countdown--;
        }
    }

    /**
     * Draws the mode menu with the briefing for mission mode, or the best time and the notice for
     * competition mode.
     */
    void drawModeMenu() {
        graphics.drawImage(backgroundImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);

        graphics.drawImage(digitFrames[28], 30, 16, Graphics.TOP | Graphics.HCENTER);

        if (activeSide == 0) {
            graphics.drawImage(backgroundImages[1], 30, 71, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(backgroundImages[2], 55, 86, Graphics.TOP | Graphics.LEFT);
        }

        graphics.drawImage(digitFrames[8], 15, 46, Graphics.TOP | Graphics.LEFT);

        graphics.drawImage(digitFrames[25], 37, 71 + 10 * autoMode, Graphics.TOP | Graphics.LEFT);

        String[] modeLabels = {"mission mode", "competition mode"};
        drawText(modeLabels[0], 43, 71, Graphics.TOP | Graphics.LEFT, autoMode == 0 ? 0 : 1, false);
        drawText(modeLabels[1], 43, 81, Graphics.TOP | Graphics.LEFT, autoMode == 1 ? 0 : 1, false);

        if (autoMode == 0) {
            // Briefings are indexed by track minus one because the tutorial has none.
            for (int i = 0; i < menuItems2[trackIndex - 1].length; i++) {
                drawText(menuItems2[trackIndex - 1][i], 25, 103 + i * 9, Graphics.TOP | Graphics.LEFT, 0, i == 0);
            }
        } else {
            drawText("best time：" + formatTime(bestTime), 33, 140, Graphics.TOP | Graphics.LEFT, 0, true);

            if (countdown > 0 && (countdown & 1) == 0) {
                drawText("not available!", 33, 154, Graphics.TOP | Graphics.LEFT, 0, true);
            }
        }
    }

    /**
     * State 12: frameCount becomes the selected stat row and countdown the confirm flag of the
     * tune menu.
     */
    void enterRace() {
        countdown = frameCount = 0;
        pressedKeys = 0;
        nextState = 13;
    }


    void updateTuneMenu() {
        handleTuneInput();
        onIdle2();
        drawTuneMenu();
        drawArrows(3);
    }

    /**
     * With countdown 0, up and down move over the four stats, right buys a level and left refunds
     * one down to the saved level; fire leaves at once if nothing changed, or asks for
     * confirmation.
     */
    void handleTuneInput() {
        int k = pressedKeys;
        pressedKeys = 0;

        if (countdown == 0) {
            if ((k & 0x80) != 0) {
                nextState = 10;
            } else if ((k & 0x8002) != 0 && frameCount > 0) {
                frameCount--;
            } else if ((k & 0x200004) != 0 && frameCount < 3) {
                frameCount++;
            } else if ((k & 0x80010) != 0) {
                // Buying at level L costs tunePrices[row][L] and refunding back to L returns the
                // same amount, so with a price of 300, cash of 500 becomes 200 and the level goes
                // from 2 to 3.
                if (cash >= tunePrices[frameCount][indices[frameCount]] && indices[frameCount] < 9) {
                    cash -= tunePrices[frameCount][indices[frameCount]];
                    indices[frameCount]++;
                }
            } else if ((k & 0x20008) != 0) {
                if (indices[frameCount] > rawBytes[frameCount]) {
                    indices[frameCount]--;

                    cash += tunePrices[frameCount][indices[frameCount]];
                }
            } else if ((k & 0x40460) != 0) {
                int i = 0;

                // Finds the first stat whose level differs from the saved one; reaching the end
                // means no change.
                while (i < indices.length && indices[i] == rawBytes[i]) {
                    i++;
                }

                if (i == indices.length) {
                    nextState = 10;
                } else {
                    countdown = 1;
                }
            }
        } else if ((k & 0x40460) != 0) {
            RecordStore store;

            try {
                store = RecordStore.openRecordStore("myInf", false);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                dos.writeInt(cash);
                dos.writeByte(indices[0]);
                dos.writeByte(indices[1]);
                dos.writeByte(indices[2]);
                dos.writeByte(indices[3]);

                store.setRecord(activeSide + 1, baos.toByteArray(), 0, baos.toByteArray().length);
                dos.close();
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }

            nextState = 10;
        } else if ((k & 0x80) != 0) {
            countdown = 0;
        }
    }

    void onIdle2() {
    }

    /**
     * Draws the tune menu: four meters of levels 1 to 10 at 5 pixels a level, a cursor, the cash,
     * and the price or the confirm prompt.
     */
    void drawTuneMenu() {
        String[] statLabels = {
                "top speed",
                "handling",
                "speedup",
                "acceleration"
        };

        graphics.drawImage(backgroundImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);

        graphics.drawImage(digitFrames[29], 30, 16, Graphics.TOP | Graphics.HCENTER);

        if (activeSide == 0) {
            graphics.drawImage(backgroundImages[1], 30, 71, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(backgroundImages[2], 55, 86, Graphics.TOP | Graphics.LEFT);
        }

        graphics.drawImage(backgroundImages[3], 0, 63, Graphics.TOP | Graphics.LEFT);

        graphics.drawImage(digitFrames[10], 53, 66, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(digitFrames[activeSide], 6, 51, Graphics.TOP | Graphics.LEFT);

        graphics.drawImage(digitFrames[16], 15, 94, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < statLabels.length; i++) {
            drawText(statLabels[i], 14, 97 + i * 18, Graphics.TOP | Graphics.LEFT, 0, false);
            drawMeter(indices[i] + 1, 10, 94, 97 + i * 18, 5);
        }

        graphics.drawImage(digitFrames[25], 7, 97 + frameCount * 18, Graphics.TOP | Graphics.LEFT);

        graphics.drawImage(digitFrames[19], 72, 84, Graphics.TOP | Graphics.LEFT);

        drawText(cash + "", 85, 84, Graphics.TOP | Graphics.LEFT, 0, false);

        graphics.setColor(0xFFFFFF);

        if (countdown == 0) {
            drawText("improve " + statLabels[frameCount] + ": " + tunePrices[frameCount][indices[frameCount]], 4, 177, Graphics.TOP | Graphics.LEFT, 0, true);
        } else {
            drawText("are you sure?", 41, 177, Graphics.TOP | Graphics.LEFT, 0, true);
        }
    }

    /**
     * State 16: drops menu and race data, then makes trackImages a fresh 10x3 array whose shape
     * guides prepareTiles.
     */
    void resetTuneMenu() {
        menuItems2 = null;
        releaseArrays();
        frameCount = 0;
        countdown = 0;
        pressedKeys = 0;
        trackImages = sprites;
        trackImages = new Image[10][3];
        nextState = 17;
    }

	/**
	 * State 17: on frame 0, builds both race sprite sets from packed file 2 if they are missing;
	 * on frame 1, selects the set for the car group and moves on.
	 */
	void prepareTiles(){
		switch(frameCount){
			case 0:
				if(frameImages==null){
					frameImages = new Image[2][10][3];
					for(int bufferIdx=0; bufferIdx<frameImages.length; bufferIdx++){//frameImages.length==2
						// Rows 0 and 1 take the first six images of the file in both sets.
						int imageIndex = baseIndices[2]; 
						for(int row=0; row<trackImages.length-8; row++){
							for(int col=0; col<trackImages[row].length; col++){
								frameImages[bufferIdx][row][col] = loadPackedImage(imageIndex++); 
							}
						}
						// Row 2 starts at image 12 for set 0 and at image 6 for set 1.
						imageIndex = baseIndices[2]+6*(2-bufferIdx);
						for(int col=0; col<trackImages[2].length; col++){
							frameImages[bufferIdx][2][col] = loadPackedImage(imageIndex++);
						}
						// Rows 3 to 5 each use one image for all three columns, continuing after
						// row 2.
						for(int row=trackImages.length-7; row<trackImages.length-4; row++){
							frameImages[bufferIdx][row][2] = frameImages[bufferIdx][row][1] = frameImages[bufferIdx][row][0] = loadPackedImage(imageIndex++);
						}
						// Rows 6 and 7 take images 18 to 23 in both sets.
						imageIndex = baseIndices[2]+18;
						for(int row=trackImages.length-4; row<trackImages.length-2; row++){
							for(int col=0; col<trackImages[row].length; col++){
								frameImages[bufferIdx][row][col] = loadPackedImage(imageIndex++); 
							}
						}
						// Row 8 starts at image 28 for set 0 and at image 24 for set 1, and row 9
						// takes the next single image.
						imageIndex = baseIndices[2]+20+4*(2-bufferIdx);
						for(int col=0; col<trackImages[8].length; col++){
							frameImages[bufferIdx][8][col] = loadPackedImage(imageIndex++);
						}
						for(int row=trackImages.length-1; row<trackImages.length; row++){
							frameImages[bufferIdx][row][2] = frameImages[bufferIdx][row][1] = frameImages[bufferIdx][row][0] = loadPackedImage(imageIndex++);
						}
					}
					// Both sets are built, so the file's bytes are no longer needed.
					cacheBytes[2] = null;
				}
			break;
			case 1:
				trackImages = frameImages[activeSide];
				nextState = 18;
			break;
		}
		// Draws the bar with no automatic transition; it returns frameCount+1, so after frame 1
		// the count is 2 when state 19 starts.
		frameCount = drawLoadingBar(7,frameCount,1,(byte)(-1));
	}

	void resetRound(){
		pressedKeys = 0;
		countdown = 0;
		nextState = 19;
	}

	/**
	 * State 19: one race setup step per frame; the count arrives at 2 from prepareTiles, which is
	 * why the steps start there.
	 */
	void advanceLoading(){
		switch(frameCount){
			// Frame 2 loads the track tables, which first drops every race array.
			case 2: loadLevelData(); break;
        	// Frame 3 allocates the race arrays again, needing carImages2 from loadImages.
        	case 3: initArrays(); break; 
       		// Frame 4 resets the player and reads the car values, needing activeSide, indices and
       		// trackIndex.
       		case 4:  resetPlayer(); break;
		    case 5:
		    	if(iconImages==null){
				    iconImages = new Image[8];
				    int imageIndex = baseIndices[4];
				    for(int i=0; i<iconImages.length; i++){
				    	iconImages[i] = loadPackedImage(imageIndex++);
				    }
				    countdownFrames = new Image[2];
				    for(int i=0; i<countdownFrames.length; i++){
				    	countdownFrames[i] = loadPackedImage(imageIndex++);
				    }
				    cacheBytes[4]=null;
				}
			break;
			case 6:
				// Random horizon variant from the clock's parity.
				frameParity = (int)(System.currentTimeMillis()%2);
				pressedKeys = 0;
			break;
			// Frame 7 starts the race: 30 countdown frames, 20 frames of stage text, and state 20.
			case 7:
				frameCount = 30;
				countdown = 20;
				nextState = 20;
			break;
    	}
		frameCount = drawLoadingBar(7,frameCount,1,(byte)(-1));
	}

	/**
	 * Clears all player race state and reloads the twelve car values into limits.
	 */
	void resetPlayer(){
		highlightIndex = -1;
		cursorX = 0;
		cursorY = 0;
		firstSegment = -1;
		lastSegment = -1;
		rival = null;
		finished2 = false;
		counterA = 0;
		crashed = false;
		paused = false;
		effectPhase = 0;
		effectTimer = 0;
		hudState = 0;
		speed = 0;
		distance = 0;
		carX = 0;
		baseY = (short)(screenHeight-10);
		frameIndex = 0;
		gameState = 0;
		gameMode = 0;
		penaltyTimer = 0;
		boostTimer2 = 0;
		skidFrames = 0;
		boostTimer = 0;
		pauseTimer = 0;
		crashState = 0;
		gearLevel = 0;
		crashTimer = 0;
		roundScore = 0;
		bonusValues = new int[4];
		limits=null;
		limits = new int[12];
		fillTableValues(limits);
	}

	/**
	 * State 28: opens the pause menu at its first page, then runs it in state 29.
	 */
	void initHighScores(){
		animPhase = 0;
		byteBuffer = new byte[4];
		pressedKeys = 0;
		nextState = 29;
	}

	/**
	 * State 29: pause menu input and drawing; its entries resume the race (20), reload it (16) or
	 * return to the main menu (6).
	 */
	void tickAnimation(){
		handleInput(1);
		drawMenu(1);
	}

	/**
	 * State 20: one race frame of input, simulation and drawing; it is skipped when input has just
	 * opened the pause menu.
	 */
	void runFrame(){
		if(!readInput())
			return;
		updatePhysics();
		updateStates();
		drawArrows(4);
	}

	/**
	 * Soft left (bit 6) pauses; driving keys count only when the car is not blinking, no stage
	 * result is pending, play is not paused and the countdown has ended.
	 */
	boolean readInput(){
		int pressed = pressedKeys;
		// A key tapped and released within one frame still counts as held for this frame.
		int held = pressedKeys | heldKeys;
		pressedKeys = 0;
		if((pressed & 0x40)!=0){
			nextState = 28; 
			return false;
		}
		if(crashTimer == 0){
	    	if((!((finished2) || (crashed)))){
	            if(!paused){
	                if((gameState != 0)){
	                    toggleSide(pressed,held);
	                    updateStateMachine(pressed,held);
	                    // In the tutorial, steering is allowed only until step 5.
	                    if(((trackIndex != 0) || (hudState <= 5)))
	                        updateDrift(pressed,held);
	                }
	            }
	        }
	    }
	    checkBrakeKeys(pressed,held);
	    return true;
	}

	/**
	 * Digit 1 (bit 14) switches the view and moves distance by the car's sprite height, backwards
	 * when returning to view 0.
	 */
	void toggleSide(int pressed,int held){
		if((pressed & 0x4000)!=0){
			gameMode = (byte)((gameMode+1)&1);
	        if(gameMode == 0){
	            advanceTutorial(5);
	            distance -= carSprites[(activeSide<<1)][0][1];
	        }else{
	            advanceTutorial(4);
	            distance += carSprites[(activeSide<<1)][0][1];
	        }
	        boostTimer = 0;
	        pauseTimer = 0;
	    }
	}

	/**
	 * Only the first matching rule fires per frame; hold rules use anyExceeds, so up must be held
	 * for more than limits[4] passes to start accelerating from a stop.
	 */
	void updateStateMachine(int pressed,int held){
        if(((pressed & 0x200004)!=0) && ((gameState == 9) && (effectPhase != 2))){
            // Pressing down while coasting starts braking, unless the speed is held by a pickup.
            advanceTutorial(3);
            resetAnimTimer(0);
            gameState = 4;
        }else if(((held & 0x200004)!=0) && ((anyExceeds(0x200004,limits[10])) && (gameState == 8))){
            gameState = 5;
            resetAnimTimer(0);
            if((pauseTimer == 0) && (gameMode == 1)){
                pauseTimer = (byte) 100;
                boostTimer = 0;
            }
        }else if(((held & 0x200004)==0) && (gameState == 5)){
            gameState = 8;
        }else if(((held & 0x8002)!=0) && ((anyExceeds(0x8002,limits[4])) && (gameState == 1))){
            advanceTutorial(0);
            resetAnimTimer(0);
            playSound(1);
            gameState = 2;
            if((boostTimer == 0) && (gameMode == 1)){
                boostTimer = (byte) 100;
                pauseTimer = 0;
            }
        }else if(((held & 0x8002)==0) && (gameState == 2)){
            gameState = 9;
        }else if(((pressed & 0x8002)!=0) && (gameState == 8)){
            gameState = 9;
        }else if(((held & 0x8002)!=0) && (gameState == 9)){
            gameState = 2;
        }
	}


	/**
	 * Steering state machine, active only while moving: a first left or right press starts a short
	 * move (frame 1 or 3) lasting limits[1] frames; holding past limits[3] turns it into a hard
	 * move (2 or 4); releasing returns to the short move for limits[2] frames.
	 */
	void updateDrift(int pressed,final int held){
        if((distance != 0)&&(speed > 0)){
            if((frameIndex == 0)){
                if(((pressed & 0x20008)!=0) || ((held & 0x20008)!=0)) {
                    advanceTutorial(1);
                    frameIndex = 1;
                    skidFrames = (byte)limits[1];
                    gearLevel = 2;
                }else if(((pressed & 0x80010)!=0) || ((held & 0x80010)!=0)) {
                    advanceTutorial(2);
                    frameIndex = 3;
                    skidFrames = (byte)limits[1];
                    gearLevel = -2;
                }
            }else if((frameIndex == 1)){
                if(((held & 0x20008)!=0)&&(anyExceeds(0x20008,limits[3]))||((pressed & 0x20008)!=0)){
                    frameIndex = 2;
                    gearLevel = 5;
                }
	        }else if((frameIndex == 2)){
                if(((held & 0x20008)==0)){
                    gearLevel = -5;
                    frameIndex = 1;
                    skidFrames = (byte)limits[2];
                }
            }else if((frameIndex == 3)){
                if(((held & 0x80010)!=0)&&(anyExceeds(0x80010,limits[3]))||((pressed & 0x80010)!=0)){
                    frameIndex = 4;
                    gearLevel = -5;
                }
	        }else if((frameIndex == 4)){
                if(((held & 0x80010)==0)){
                    gearLevel = 5;
                    frameIndex = 3;
                    skidFrames = (byte)limits[2];
                }
            }
	    }
	}

	/**
	 * Tutorial only: digit 5 (bit 18) completes the current step when it is one of the listed
	 * steps.
	 */
	void checkBrakeKeys(int pressed,int held){
        if(trackIndex == 0){
            final byte[] FRAME_INDICES = {7,9,11,13,15,17,18,19,20};
            if((pressed & 0x40000)!=0){
                for(int index=0; index < FRAME_INDICES.length; index++ ){
                    if(hudState == FRAME_INDICES[index]){
                        advanceTutorial(hudState);
                        break;
                    }
                }
            }
	    }
	}

	/**
	 * Simulation order: timers and rival first, then speed and movement, then drawRoad and the
	 * other builders compute this frame's row geometry, and only after that do traffic, pickups
	 * and collisions read it.
	 */
	void updatePhysics(){
        advanceAnimTimers(); 
	    updateCrashTimer();
	    updateOpponent();
	    tickStartDelay();
	    advanceTimers();
	    updateSpeed();
	    applyForces();
	    drawRoad();
	    updateBackground();
	    buildRoadSegments();
	    computeRoadEdges();
	    updateTraffic();
	    updateRival();
	    updateHazards();
	    collectPickups();
	    checkCrash();
	    collideWithTraffic();
	    collideWithRival();
	    updatePlayerSteer();
	    updateGame();
	}

	/**
	 * Draws back to front: background, roadside bands, borders, road, finish line, centre line,
	 * hazards, roadside images, pickups, bands and blocks, traffic, rival, effects, player, then
	 * the HUD, help text, countdown and effect icon.
	 */
	void updateStates(){
		fillScreen(0xffffff);
	    drawRaceScene();
	    drawSkyGradient();
	    drawRoadEdges();
	    drawRowTiles();
	    drawMarkers();
	    drawYellowQuads();
	    drawHazards();
	    drawFruits();
	    drawPickups();
	    drawStateQuads();
	    drawMoveQuads();
	    drawCells();
	    drawFocusedActor();
	    drawDust();
	    drawPopups();
	    drawPlayerAnimation();
	    drawPopups();
	    drawHud();
	    drawHelpText();
	    drawCountdown();
	    drawPlayerIcon();
	}

	/**
	 * Counts the 30 countdown frames down; at 0 racing starts and every hold counter is cleared,
	 * so keys held through the countdown must be pressed again to reach a hold threshold.
	 */
	void tickStartDelay(){
		if(gameState==0){
			 frameCount--;
			 if(frameCount==0){
			 	gameState = 1;
			 	for(int index=0; index<flagBytes.length; index++){
					flagBytes[index] = 0;
				}
			 }else{
			 	return;
			 }
		}
	}

	/**
	 * During the countdown, frames 30 to 21 show no lit light, 20 to 11 one, and 10 to 1 two; then
	 * all three show lit for the first 9 frames of the race clock.
	 */
	void drawCountdown(){
		if (gameState == 0) {
		    final byte[][] FRAME_PATTERN = {{0,0,0},{0,0,1},{0,1,1}};
		    for(int index=0; index < 3; index++){
		        graphics.drawImage(countdownFrames[FRAME_PATTERN[(30-frameCount)/10][index]],
		            centerX-22+index*(15),centerY - 10,0x10|0x4);
		    }
		}else if(frameCount < 10){
			for(int index=0; index < 3; index++){
		        graphics.drawImage(countdownFrames[1],
		            centerX-22+index*(15),centerY - 10,0x10|0x4);
		    }
		}
	}

	/**
	 * Shows the animated icon of the speed-cap pickup while its effect runs, placed by view mode.
	 */
	void drawPlayerIcon(){
		int iconY = screenHeight-14;
		if(gameMode==1) iconY = screenHeight-4;
		if(effectPhase==1)
			graphics.drawImage(digitImages[0][frameCount%digitImages[0].length], 20, iconY, 0x20|0x4);
	}

	/**
	 * Once racing, frameCount becomes the race clock in frames, and countdown times the stage
	 * text.
	 */
	void advanceTimers(){
        if(gameState != 0){
            frameCount++;
            if (countdown > 0){
                countdown --;
            }
        }
	}

	/**
	 * Applies the motion state to speed: acceleration is capped at limits[0], or 1.5 times it
	 * during effect 1; brakes use the car's deceleration; state 8 loses 1 per frame for 15 frames,
	 * then coasts.
	 */
	void updateSpeed(){
	    if(gameState == 2){
	        if(effectPhase != 2){
	            speed += computeSpeedValue(speed);
	        }else{
	            speed = (short)(limits[0]); 
	        }
	        final short SPEED_LIMIT = (effectPhase == 1)?(short)(limits[0]*3/2):(short)(limits[0]);
	        if(speed > SPEED_LIMIT){
	            speed = SPEED_LIMIT;
	        }
	    }else if(gameState == 4){
	        // A single frame of state 4 lowers speed, then hands over to state 8 unless the car
	        // has stopped.
	        speed += computeSkidOffset(speed);
	        if(!clampSpeed()){
	            gameState = 8;
	            penaltyTimer = 15;
	        }
	    }else if(gameState == 5){
	        // offset scaled by 3/2
	        speed += computeSkidOffset(speed)*196608>>17;
	        if(clampSpeed()) return;
	    }else if(gameState == 8){
	        penaltyTimer --;
	        speed--;
	        if((!clampSpeed()) && (penaltyTimer == 0)){
	            gameState = 9;
	        }
	    }
	}

	/**
	 * Stops the car at 0 and resets the motion state and view bob; returns true only if it
	 * stopped.
	 */
	boolean clampSpeed(){
	    if(speed <= 0){
	        speed = 0;
	        gameState = 1;
	        boostTimer = 0;
	        pauseTimer = 0;
	        return true;
	    }
	    return false;
	}

	/**
	 * Turns the steering frame into lateral force and forward progress: short moves give a force
	 * of speed*(4*cap-s)/(8*cap) and keep 4/5 of progress, and hard moves a stronger force with
	 * half progress, where s is 0 up to speed 120. With a cap of 200 and speed 100, a short move
	 * gives force -50, so carX changes by -4 and distance grows by 80/16 = 5.
	 */
	void applyForces(){
		int force = 0;
		int newSpeed = this.speed;
	    final int maxSpeed = (effectPhase == 1)?(limits[0]*3/2):(limits[0]);
	    if(gameState>=0){
		    if(frameIndex == 1){
		        skidFrames--;
		        force = -this.speed*(4*maxSpeed-(this.speed<=120?(short)(0):this.speed))/(8*maxSpeed);
		        newSpeed = this.speed*4/5;
		        if(skidFrames == 0){
		            frameIndex = 0;
		        }
		    }else if(frameIndex == 3){
		        skidFrames--;
		        force = this.speed*(4*maxSpeed-(this.speed<=120?(short)(0):this.speed))/(8*maxSpeed);
		        newSpeed = this.speed*4/5;
		        if(skidFrames == 0){
		            frameIndex = 0;
		        }
		    }else if(frameIndex == 4){
		        force = this.speed*(32*maxSpeed-5*(this.speed<=120?(short)(0):this.speed))/(40*maxSpeed);
		        newSpeed = this.speed>>1;
		    }else if(frameIndex == 2){
		        force = -this.speed*(32*maxSpeed-5*(this.speed<=120?(short)(0):this.speed))/(40*maxSpeed);
		        newSpeed = this.speed>>1;
		    }
		}
		// No lateral force while off the road.
		if(crashState != 0){
		    force = 0;
		}
		final short oldDistance = this.distance;
		this.distance += newSpeed>>4;
	    carX += force>>4;
	    // Popups drift opposite to the car so they stay with the road.
	    movePopups(-force,newSpeed);
	    updateDust();
	    if(this.distance < 0){
	        this.distance = 0;
	    }
	    // On entering a new segment while moving, the running curve sum pulls the car sideways by
	    // four times its value.
	    if((this.distance/segmentSize[0][0]-oldDistance/segmentSize[0][0]!=0)&&this.speed!=0){
	            carX -= sumSpanBefore(this.distance/segmentSize[0][0],checkpoints,0)*4;
	    }
	}

	/**
	 * Computes rather than draws the road: it walks 15 rows up from the screen bottom, shifting
	 * the centre by curve, steering and carX, and fills both edges of every row in playerStats.
	 */
	void drawRoad(){
		cursorX = centerX-carX;
		cursorY = screenHeight;
		final int segment = distance/segmentSize[0][0];
		final int offset = distance%segmentSize[0][0];
		for(int row=0; row<15; row++){
	        // Row 0 sets the near edge from the centre; later rows reuse the far edge of the row
	        // below.
	        buildRoadRow(row,segment,offset);
	        updateScrollState(row,segment,offset,gameMode);
	        // The far edge uses the span value one segment further on.
	        computeSpriteBounds(row,segment+1,offset); 
		}
	}

	/**
	 * Centre line dashes: a quad around each row's centre with half-width laneEdges/32, running
	 * from the near edge to a quarter of the row below the far edge.
	 */
	void updateBackground(){
		final int offset = distance%segmentSize[0][0];
		for(int index=0; index<15; index++){
			lineQuads[0][index][0] = ((playerStats[0][index][0]+playerStats[0][index][1])>>1)-(laneEdges[offset][index]>>5);
			lineQuads[0][index][1] = ((playerStats[0][index][0]+playerStats[0][index][1])>>1)+(laneEdges[offset][index]>>5);
			lineQuads[0][index][2] = ((playerStats[0][index][2]+playerStats[0][index][3])>>1)+(laneEdges[offset][index+1]>>5);
			lineQuads[0][index][3] = ((playerStats[0][index][2]+playerStats[0][index][3])>>1)-(laneEdges[offset][index+1]>>5);
			lineQuads[1][index][0] = lineQuads[1][index][1] = playerStats[1][index][0];
			lineQuads[1][index][2] = lineQuads[1][index][3] = playerStats[1][index][2]+((playerStats[1][index][0]-playerStats[1][index][2])>>2);
		}
	}

	/**
	 * For rows on a cornerSegments span, builds three quads raised by 1.5 times the row's
	 * half-width (left side, right side and top); the first such row also gets an 8-point outline
	 * that is clamped to the screen.
	 */
	void buildRoadSegments(){
		final int segment = distance/segmentSize[0][0];
		final int offset = distance%segmentSize[0][0];
		firstSegment = -1;
		for(int row=0; row < 15; row++){
		    activeFlags[row] = false;
		    if (sumSpanBefore(segment+row,cornerSegments,0) != 0){
		        activeFlags[row] = true;
		        final int edgeA = (laneEdges[offset][row] * 3/2);
		        final int edgeB = (laneEdges[offset][row + 1] * 3/2);
		        laneTimes[0][0][row][0] = playerStats[0][row][0]; 
		        laneTimes[0][0][row][1] = playerStats[0][row][3];
		        laneTimes[0][0][row][2] = playerStats[0][row][3];
		        laneTimes[0][0][row][3] = playerStats[0][row][0];
		        laneTimes[0][1][row][0] = playerStats[1][row][0];
		        laneTimes[0][1][row][1] = playerStats[1][row][3];
		        laneTimes[0][1][row][2] = playerStats[1][row][3]-edgeB;
		        laneTimes[0][1][row][3] = playerStats[1][row][0]-edgeA;
		        laneTimes[1][0][row][0] = playerStats[0][row][1];
		        laneTimes[1][0][row][1] = playerStats[0][row][2];
		        laneTimes[1][0][row][2] = playerStats[0][row][2];
		        laneTimes[1][0][row][3] = playerStats[0][row][1];
		        laneTimes[1][1][row][0] = playerStats[1][row][1];
		        laneTimes[1][1][row][1] = playerStats[1][row][2];
		        laneTimes[1][1][row][2] = playerStats[1][row][2]-edgeB;
		        laneTimes[1][1][row][3] = playerStats[1][row][1]-edgeA;
		        laneTimes[2][0][row][0] = laneTimes[0][0][row][3];
		        laneTimes[2][0][row][1] = laneTimes[1][0][row][3];
		        laneTimes[2][0][row][2] = laneTimes[1][0][row][2];
		        laneTimes[2][0][row][3] = laneTimes[0][0][row][2];
		        laneTimes[2][1][row][0] = laneTimes[0][1][row][3];
		        laneTimes[2][1][row][1] = laneTimes[1][1][row][3];
		        laneTimes[2][1][row][2] = laneTimes[1][1][row][2];
		        laneTimes[2][1][row][3] = laneTimes[0][1][row][2];
		        if(firstSegment == -1){
		            firstSegment = (short)row;
		            final int edgeHalf = laneEdges[offset][row]>>1;
		            gearRatios[0][0] = laneTimes[0][0][row][0];
		            gearRatios[0][1] = laneTimes[0][0][row][0]-edgeHalf;
		            gearRatios[0][2] = laneTimes[0][0][row][0]-edgeHalf;
		            gearRatios[0][3] = laneTimes[1][0][row][0]+edgeHalf;
		            gearRatios[0][4] = laneTimes[1][0][row][0]+edgeHalf;
		            gearRatios[0][5] = laneTimes[1][0][row][0];
		            gearRatios[0][6] = laneTimes[1][0][row][3];
		            gearRatios[0][7] = laneTimes[0][0][row][3];
		            gearRatios[1][0] = laneTimes[0][1][row][0];
		            gearRatios[1][1] = laneTimes[0][1][row][0];
		            gearRatios[1][2] = laneTimes[0][1][row][3]-edgeHalf;
		            gearRatios[1][3] = laneTimes[1][1][row][3]-edgeHalf;
		            gearRatios[1][4] = laneTimes[1][1][row][0];
		            gearRatios[1][5] = laneTimes[1][1][row][0];
		            gearRatios[1][6] = laneTimes[1][1][row][3];
		            gearRatios[1][7] = laneTimes[0][1][row][3];
		            final byte[] indexA = {0,1,2,7};
		            final byte[] indexB = {3,4,5,6};
		            final byte[] indexC = {2,3,6,7};
		            final byte[] indexD = {0,1,5,4};
		            // clamp the outline to the screen
		            for(int k=0; k<4; k ++){
		                if (gearRatios[0][indexA[k]] <= 0){
		                    gearRatios[0][indexA[k]] = 0;
		                }
		                if (gearRatios[0][indexB[k]] >= screenWidth){
		                    gearRatios[0][indexB[k]] = screenWidth;
		                }
		                if (gearRatios[1][indexC[k]] <= 0){
		                    gearRatios[1][indexC[k]] = 0;
		                }
		                if (gearRatios[1][indexD[k]] >= screenHeight){
		                    gearRatios[1][indexD[k]] = screenHeight;
		                }
		            }
		        }
		    }
		}
	}

    void computeRoadEdges() {
        //determine where road edges are perspective scaled relative to the drivers centerofroad position
        int seg = distance / segmentSize[0][0];
        int offset = distance % segmentSize[0][0];
        highlightIndex = -1;

        // Each such row gets two edge blocks per side, an eighth of the half-width thick; the
        // first row's end caps are kept in collisionBox.
        for (int i = 0; i < 15; i++) {
            carOnScreen[i] = false;
            if (lookupSpan(seg + i, obstacles, 0) != 0) {
                carOnScreen[i] = true;
                int extL = laneEdges[offset][i] >> 3;
                int extR = laneEdges[offset][i + 1] >> 3;
                int leftRoadExt = extL;
                int rightRoadExt = extR;
                edgeCoords[0][0][i][0] = playerStats[0][i][0];       //x0
                edgeCoords[0][0][i][1] = playerStats[0][i][0] + leftRoadExt; //x1
                edgeCoords[0][0][i][2] = playerStats[0][i][3] + rightRoadExt;
                edgeCoords[0][0][i][3] = playerStats[0][i][3];
                edgeCoords[0][1][i][0] = playerStats[1][i][0] - extL;
                edgeCoords[0][1][i][1] = playerStats[1][i][0] - extL;
                edgeCoords[0][1][i][2] = playerStats[1][i][3] - extR;
                edgeCoords[0][1][i][3] = playerStats[1][i][3] - extR;
                edgeCoords[1][0][i][0] = edgeCoords[0][0][i][1];

                edgeCoords[1][0][i][1] = edgeCoords[0][0][i][2];
                edgeCoords[1][0][i][2] = edgeCoords[0][0][i][2];
                edgeCoords[1][0][i][3] = edgeCoords[0][0][i][1];

                edgeCoords[1][1][i][0] = playerStats[1][i][0];
                edgeCoords[1][1][i][1] = playerStats[1][i][3];
                edgeCoords[1][1][i][2] = playerStats[1][i][3] - extR;
                edgeCoords[1][1][i][3] = playerStats[1][i][0] - extL;
                edgeCoords[2][0][i][0] = playerStats[0][i][1];
                edgeCoords[2][0][i][1] = playerStats[0][i][1] - extL;
                edgeCoords[2][0][i][2] = playerStats[0][i][2] - extR;
                edgeCoords[2][0][i][3] = playerStats[0][i][2];
                edgeCoords[2][1][i][0] = playerStats[1][i][1] - extL;
                edgeCoords[2][1][i][1] = playerStats[1][i][1] - extL;
                edgeCoords[2][1][i][2] = playerStats[1][i][2] - extR;
                edgeCoords[2][1][i][3] = playerStats[1][i][2] - extR;
                edgeCoords[3][0][i][0] = edgeCoords[2][0][i][1];
                edgeCoords[3][0][i][1] = edgeCoords[2][0][i][2];
                edgeCoords[3][0][i][2] = edgeCoords[2][0][i][2];
                edgeCoords[3][0][i][3] = edgeCoords[2][0][i][1];
                edgeCoords[3][1][i][0] = playerStats[1][i][1];
                edgeCoords[3][1][i][1] = playerStats[1][i][2];
                edgeCoords[3][1][i][2] = playerStats[1][i][2] - extR;
                edgeCoords[3][1][i][3] = playerStats[1][i][1] - extL;

                if (highlightIndex == -1) {
                    highlightIndex = (short) i;
                    collisionBox[0][0][0] = playerStats[0][i][0];
                    collisionBox[0][0][1] = edgeCoords[1][0][i][0];
                    collisionBox[0][0][2] = edgeCoords[0][0][i][1];
                    collisionBox[0][0][3] = edgeCoords[0][0][i][0];
                    collisionBox[0][1][0] = playerStats[1][i][0];
                    collisionBox[0][1][1] = edgeCoords[1][1][i][0];
                    collisionBox[0][1][2] = edgeCoords[0][1][i][1];
                    collisionBox[0][1][3] = edgeCoords[0][1][i][0];
                    collisionBox[1][0][0] = playerStats[0][i][1];
                    collisionBox[1][0][1] = edgeCoords[3][0][i][0];
                    collisionBox[1][0][2] = edgeCoords[2][0][i][1];
                    collisionBox[1][0][3] = edgeCoords[2][0][i][0];
                    collisionBox[1][1][0] = playerStats[1][i][1];
                    collisionBox[1][1][1] = edgeCoords[3][1][i][0];
                    collisionBox[1][1][2] = edgeCoords[2][1][i][1];
                    collisionBox[1][1][3] = edgeCoords[2][1][i][0];

                }

            }
        }

    }

    /**
     * Rebuilds the traffic grid, spawns waves, drops cars left 15 segments behind, and updates and
     * places the cars close enough to draw.
     */
    void updateTraffic() {
        int seg = (distance / segmentSize[0][0]);
        for (int s1 = 0; s1 < cellObjects.length; s1++) {
            for (int s2 = 0; s2 < cellObjects[s1].length; s2++) {
                cellObjects[s1][s2] = null;
            }
        }

        if (speed != 0) {
            // While moving, a wave spawns 16 segments ahead at each multiple of the interval not
            // yet used.
            if (seg % carSlots[1][0] == 0 && seg > lastSegment) {
                spawnTraffic((short) (seg + 15 + 1));
                lastSegment = seg;
            }

        } else {
            // While stopped past distance 100, a wave spawns 9 segments ahead so the road does not
            // stay empty.
            if (distance > 100 && seg > lastSegment) {
                spawnTraffic((short) (seg + 15 - 6));
                lastSegment = seg;
            }
        }
        Enumeration en = traffic.elements();
        while (en.hasMoreElements()) {
            RacerDriver driver = (RacerDriver) en.nextElement();
            if (driver.getPosition() < seg - 15) {

                traffic.removeElement(driver);
                en = traffic.elements(); // removing shifts the rest: start again
            }
        }
        en = traffic.elements();
        while (en.hasMoreElements()) {
            RacerDriver driver = (RacerDriver) en.nextElement();
            // Only cars less than 15 segments ahead are updated; those at least 3 behind steer and
            // are placed in the grid.
            if (driver.getPosition() < seg + 15) {
                driver.updateSpeed();
                driver.updateOffTrack(seg, carX, speed);
                if (driver.getPosition() >= seg - 3) {
                    driver.steerToTrack(seg, playerStats, carX, gameMode);
                    if (driver.getPosition() - seg < cellObjects[0].length - 3 && driver.getPosition() - seg >= -3) {
                        // A car d segments ahead uses cell d, and one 1 to 3 behind uses cells 15
                        // to 17; a car arriving at an occupied cell is not drawn this frame.
                        if (cellObjects[driver.getDirection()][driver.getPosition() - seg >= 0 ? driver.getPosition() - seg : 14 - (driver.getPosition() - seg)] == null) {
                            cellObjects[driver.getDirection()][driver.getPosition() - seg >= 0 ? driver.getPosition() - seg : 14 - (driver.getPosition() - seg)] = driver;
                        }
                    }
                }
            }
        }

    }

    void spawnTraffic(short c) {
        // the clock picks which lanes get a new car
        long time = System.currentTimeMillis();
        // A clock value of 0 to 6 picks lanes: 0, 1 or 2 spawn that lane alone, 3 spawns lanes 0
        // and 1, 4 spawns 0 and 2, 5 spawns 1 and 2, and 6 spawns all three.
        byte val = (byte) (time % 7);
        byte[][] cval = {{0, 3, 4, 6}, {1, 3, 5, 6}, {2, 4, 5, 6}};
        for (int i = 0; i < cval.length; i++) {
            for (int j = 0; j < cval[i].length; j++) {
                if (val == cval[i][j]) {

                    // Passes the lane number 0 to 2 as the second argument; collision code later
                    // reads lane index values 0 to 2.
                    traffic.addElement(new RacerDriver(c, (byte) i, (byte) 0));
                    break;
                }
            }
        }
    }

    /**
     * Rival update order: its state, its blocking and steering decisions, clearing traffic it
     * overlaps, then moving and fitting it to the road.
     */
    void updateRival() {
        if (rival != null) {
            int seg = (distance / segmentSize[0][0]);
            rival.updateState();
            rival.updateBlocked(seg, carX);
            rival.decideSteer(seg, carX, playerStats);
            rival.updateSteerState(seg, gameMode, carX, playerStats);
            resolveRivalTraffic();
            rival.advance();
            rival.steerToTrack(seg, playerStats, carX);
        }
    }

    /**
     * Off-road test: finds the row at the car's front height, interpolates that row's road edges
     * there, and compares the car's body edges, with 5 pixels of tolerance inside on obstacle
     * rows, none on band rows and 10 pixels outside elsewhere.
     */
    void checkCrash() {
        if (crashTimer == 0) {
            crashState = 0;
            int seg = (distance / segmentSize[0][0]);
            int fseg = distance % segmentSize[0][0];
            int segComplete = (distance + screenHeight - baseY) / segmentSize[0][0] - seg;
            int segFinal = (distance + screenHeight - baseY) % segmentSize[0][0];
            // Height above the screen bottom of the car's test line, turned into a row and an
            // offset within that row.
            int seg2 = findSegment(segmentSize[fseg], screenHeight - baseY + carSprites[activeSide][frameIndex][1] - carSprites[activeSide][frameIndex][7], 0);
            int segOffset = findSegmentOffset(segmentSize[fseg], screenHeight - baseY + carSprites[activeSide][frameIndex][1] - carSprites[activeSide][frameIndex][7], 0);
            int fx = playerStats[0][segComplete][0] - (playerStats[0][segComplete][0] - playerStats[0][segComplete][3]) * segFinal / segmentSize[fseg][segComplete];
            int fx2 = playerStats[0][segComplete][1] - (playerStats[0][segComplete][1] - playerStats[0][segComplete][2]) * segFinal / segmentSize[fseg][segComplete];
            int fx3 = playerStats[0][seg2][0] - (playerStats[0][seg2][0] - playerStats[0][seg2][3]) * segOffset / segmentSize[fseg][seg2];
            int fx4 = playerStats[0][seg2][1] - (playerStats[0][seg2][1] - playerStats[0][seg2][2]) * segOffset / segmentSize[fseg][seg2];
            // Body edge positions: the car's left side plus each x position from its shape bytes.
            bodyY[0] = (short) (centerX - (carSprites[activeSide][frameIndex][0] >> 1) + carSprites[activeSide][frameIndex][2]);
            bodyY[1] = (short) (centerX - (carSprites[activeSide][frameIndex][0] >> 1) + carSprites[activeSide][frameIndex][3]);
            bodyY[2] = (short) (centerX - (carSprites[activeSide][frameIndex][0] >> 1) + carSprites[activeSide][frameIndex][4]);
            bodyY[3] = (short) (centerX - (carSprites[activeSide][frameIndex][0] >> 1) + carSprites[activeSide][frameIndex][5]);
            int oY1 = 0;
            int oY2 = 0;
            if (carOnScreen[seg2]) {
                oY1 = 5;
                oY2 = -5;
            } else if (activeFlags[seg2]) {
                oY1 = 0;
                oY2 = 0;
            } else {
                oY1 = -10;
                oY2 = 10;
            }
            // Non-short-circuit OR; a hit on a block or band row costs 40 speed, and leaving the
            // plain road costs 80.
            if (bodyY[3] < fx3 + oY1 | bodyY[2] > fx4 + oY2) {
                if (carOnScreen[seg2]) {
                    crashState = 1;
                    speed -= 40;
                    adjustSteeringRight(0);
                } else if (activeFlags[seg2]) {
                    crashState = 2;
                    speed -= 40;
                    adjustSteeringRight(0);
                } else {

                    crashState = 0;
                    speed -= 80;
                    adjustSteeringRight(0);

                }
                // When the stage condition in isBelowLimit holds, the car blinks for 10 frames and
                // is then put back on the road by updateCrashTimer.
                if (isBelowLimit()) {
                    crashTimer = 10;
                }
            }
        }
    }

    /**
     * Tests the player against each traffic car on the road surface, first with whole sprite
     * boxes, then strip by strip from the last strips; the first overlapping pair is resolved and
     * both loops end.
     */
    void collideWithTraffic() {
        Enumeration en = traffic.elements();
        while (en.hasMoreElements()) {
            RacerDriver tm = (RacerDriver) en.nextElement();
            int bY = baseY;
            // In view 1 the car's bottom is the screen bottom.
            if (gameMode == 1) {
                bY += screenHeight - baseY;
            }

            if (tm.getSteerLevel() == 0 && overlapsRect(centerX - (carSprites[activeSide][frameIndex][0] >> 1), bY, carSprites[activeSide][frameIndex][0], carSprites[activeSide][frameIndex][1], tm.getLateralPos() - (bonusData[tm.getLaneIndex()][tm.getSteerPhase()][0] >> 1), tm.getScreenY(), bonusData[tm.getLaneIndex()][tm.getSteerPhase()][0], bonusData[tm.getLaneIndex()][tm.getSteerPhase()][1])) {
               short[] carSKey = buildSpanTable(carSprites[activeSide][frameIndex]);
               short[] carCKey = buildSpanTable(bonusData[tm.getLaneIndex()][tm.getSteerPhase()]);
                for (int i = carSKey.length / 4 - 1; i >= 0; i--) {
                    for (int j = carCKey.length / 4 - 1; j >= 0; j--) {
                        if (overlapsRect(centerX - (carSprites[activeSide][frameIndex][0] >> 1) + carSKey[0 + 4 * i], bY - carSprites[activeSide][frameIndex][1] + carSKey[1 + 4 * i], carSKey[2 + 4 * i], carSKey[3 + 4 * i], tm.getLateralPos() - (bonusData[tm.getLaneIndex()][tm.getSteerPhase()][0] >> 1) + carCKey[0 + 4 * j], tm.getScreenY() - bonusData[tm.getLaneIndex()][tm.getSteerPhase()][1] + carCKey[1 + 4 * j], carCKey[2 + 4 * j], carCKey[3 + 4 * j])) {
                            resolveTrafficHit(i, tm, j, bY - carSprites[activeSide][frameIndex][1], tm.getScreenY() - bonusData[tm.getLaneIndex()][tm.getSteerPhase()][1]);
                            i = -1;
                            j = -1;
                        }
                    }
                }

            } else if (tm.isActive()) {
                tm.setActive(false);

            }
        }
    }

    /**
     * Resolves a hit between player strip cline and the other car's strip cline2; oY1 and oY2 are
     * the two sprite tops, and p2 is the other car's centre compared with the player's body span
     * p1a to p1b.
     */
    void resolveTrafficHit(int cline, RacerDriver cc2, int cline2, int oY1, int oY2) {
        playSound(2);
        int p1a = centerX - (carSprites[activeSide][frameIndex][0] >> 1) + carSprites[activeSide][frameIndex][5];
        int p1b = centerX - (carSprites[activeSide][frameIndex][0] >> 1) + carSprites[activeSide][frameIndex][4];
        int p2 = cc2.getLateralPos() - (bonusData[cc2.getLaneIndex()][cc2.getSteerPhase()][0] >> 1) + (bonusData[cc2.getLaneIndex()][cc2.getSteerPhase()][2] + bonusData[cc2.getLaneIndex()][cc2.getSteerPhase()][3] >> 1);
        int[][] carMult = {
            {2, 1},
            {0, 0},
            {2, 2}
        };
        switch (cc2.getLaneIndex()) {
            case 0:
            case 2:

                // Player's last strip: at up to half the cap the car is pushed (at speed 96, lane
                // 0 gets ±24 sideways and 48 forward), otherwise it is destroyed and counted;
                // either way speed loses an eighth.
                if (cline == carSprites[activeSide][frameIndex][8] - 1) {
                    if (cline2 == 0 | (cline2 != 0 & oY1 >= oY2)) {
                        if (speed <= limits[0] >> 1) {
                            if (p2 >= p1a && p2 <= p1b) {
                                cc2.queueShift(0, speed >> carMult[cc2.getLaneIndex()][1]);
                            } else if (p2 < p1a) {
                                cc2.queueShift(-(speed >> carMult[cc2.getLaneIndex()][0]), (speed >> carMult[cc2.getLaneIndex()][1]));
                            } else if (p2 > p1b) {
                                cc2.queueShift(speed >> carMult[cc2.getLaneIndex()][0], speed >> carMult[cc2.getLaneIndex()][1]);
                            }
                            adjustSteeringRight(1);
                        } else {
                            traffic.removeElement(cc2);
                            spawnPopup(cc2.getLateralPos(), cc2.getScreenY());
                            bonusValues[cc2.getLaneIndex()]++;
                        }
                        speed -= speed >> 3;

                    } else {
                        traffic.removeElement(cc2);
                        spawnPopup(cc2.getLateralPos(), cc2.getScreenY());
                        bonusValues[cc2.getLaneIndex()]++;

                    }
                } else if (cline == 0) {
                    traffic.removeElement(cc2);
                    spawnPopup(cc2.getLateralPos(), cc2.getScreenY());
                    adjustSteeringLeft();
                } else if (cline2 == bonusData[cc2.getLaneIndex()][cc2.getSteerPhase()][8] - 1) {
                    cc2.setActive(true);
                } else {

                    traffic.removeElement(cc2);
                    spawnPopup(cc2.getLateralPos(), cc2.getScreenY());
                    bonusValues[cc2.getLaneIndex()]++;
                }
                break;
            case 1:
                // Lane 1 cars are always destroyed; a hit with the last strip also throws dust to
                // the side of the hit and counts for lanes 1 and 2.
                if (cline == carSprites[activeSide][frameIndex][8] - 1) {
                    if (p2 >= p1a && p2 <= p1b) {
                        spawnDust(cc2.getLateralPos(), cc2.getScreenY(), 0);
                    } else if (p2 < p1a) {
                        spawnDust(cc2.getLateralPos(), cc2.getScreenY(), 1);
                    } else if (p2 > p1b) {
                        spawnDust(cc2.getLateralPos(), cc2.getScreenY(), 2);
                    }
                    traffic.removeElement(cc2);
                    spawnPopup(cc2.getLateralPos(), cc2.getScreenY());
                    bonusValues[cc2.getLaneIndex()]++;
                    bonusValues[cc2.getLaneIndex() + 1]++;


                } else if (cline == 0) {
                    traffic.removeElement(cc2);
                    spawnPopup(cc2.getLateralPos(), cc2.getScreenY());
                } else {

                    traffic.removeElement(cc2);
                    spawnPopup(cc2.getLateralPos(), cc2.getScreenY());
                    bonusValues[cc2.getLaneIndex()]++;
                }
                break;

        }
    }

    /**
     * Same two-stage test against the rival, using the other car group's shape for lane index 0
     * and the next variants for higher lanes; only lane index 0 and 1 rivals collide.
     */
    void collideWithRival() {
        if (rival != null) {
            int bY = baseY;
            if (gameMode == 1) {
                bY += screenHeight - baseY;
            }
            if (rival.getLaneIndex() < 2 && overlapsRect(centerX - (carSprites[activeSide][frameIndex][0] >> 1), bY, carSprites[activeSide][frameIndex][0], carSprites[activeSide][frameIndex][1], rival.getLateralPos() - (carSprites[1 - activeSide + rival.getLaneIndex() * 2][rival.getSteerState()][0] >> 1), rival.getScreenY(), carSprites[1 - activeSide + (rival.getLaneIndex()) * 2][rival.getSteerState()][0], carSprites[1 - activeSide + (rival.getLaneIndex()) * 2][rival.getSteerState()][1])) {
               short[] carSKey = buildSpanTable(carSprites[activeSide][frameIndex]);
               short[] carCKey = buildSpanTable(carSprites[1 - activeSide + (rival.getLaneIndex()) * 2][rival.getSteerState()]);
                for (int i = carSKey.length / 4 - 1; i >= 0; i--) {
                    for (int j = carCKey.length / 4 - 1; j >= 0; j--) {
                        if (overlapsRect(centerX - (carSprites[activeSide][frameIndex][0] >> 1) + carSKey[0 + 4 * i], bY - carSprites[activeSide][frameIndex][1] + carSKey[1 + 4 * i], carSKey[2 + 4 * i], carSKey[3 + 4 * i], rival.getLateralPos() - (carSprites[1 - activeSide + rival.getLaneIndex() * 2][rival.getSteerState()][0] >> 1) + carCKey[0 + 4 * j], rival.getScreenY() - carSprites[1 - activeSide + (rival.getLaneIndex()) * 2][rival.getSteerState()][1] + carCKey[1 + 4 * j], carCKey[2 + 4 * j], carCKey[3 + 4 * j])) {
                            resolveRivalHit(i, j, bY, rival.getScreenY());
                            i = -1;
                            j = -1;
                        }
                    }
                }


            }
        }
    }

    /**
     * The rival destroys any traffic car it overlaps, with a popup but no bonus for the player.
     */
    void resolveRivalTraffic() {
        Enumeration en = traffic.elements();
        while (en.hasMoreElements()) {
            RacerDriver tm = (RacerDriver) en.nextElement();
            int bY = rival.getScreenY();
            if (tm.getSteerLevel() < 2 && rival.getLaneIndex() < 2 && overlapsRect(rival.getLateralPos() - (carSprites[1 - activeSide + rival.getLaneIndex() * 2][rival.getSteerState()][0] >> 1), bY, carSprites[1 - activeSide + (rival.getLaneIndex()) * 2][rival.getSteerState()][0], carSprites[1 - activeSide + (rival.getLaneIndex()) * 2][rival.getSteerState()][1], tm.getLateralPos() - (bonusData[tm.getLaneIndex()][tm.getSteerPhase()][0] >> 1), tm.getScreenY(), bonusData[tm.getLaneIndex()][tm.getSteerPhase()][0], bonusData[tm.getLaneIndex()][tm.getSteerPhase()][1])) {
                switch (tm.getLaneIndex()) {
                    case 2:
                    case 0:
                        traffic.removeElement(tm);
                        spawnPopup(tm.getLateralPos(), tm.getScreenY());
                        break;
                    case 1:
                        spawnDust(tm.getLateralPos(), tm.getScreenY(), 0);
                        traffic.removeElement(tm);
                        spawnPopup(tm.getLateralPos(), tm.getScreenY());
                        break;
                }
            }
        }
    }

    /**
     * Player strip i decides the response: the last strip shoves the rival by speed/32 sideways
     * and speed/16 forward and cuts the player's speed to an eighth (160 becomes 20); the first
     * strip shoves it back; other strips push the cars 20 apart sideways.
     */
    void resolveRivalHit(int i, int j, int bY, int s1) {
        if (rival != null) {
            playSound(2);
            int p1a = centerX - (carSprites[activeSide][frameIndex][0] >> 1) + carSprites[activeSide][frameIndex][5];
            int p1b = centerX - (carSprites[activeSide][frameIndex][0] >> 1) + carSprites[activeSide][frameIndex][4];
            int p2 = rival.getLateralPos() - (carSprites[1 - activeSide + rival.getLaneIndex() * 2][rival.getSteerState()][0] >> 1) + (carSprites[1 - activeSide + (rival.getLaneIndex()) * 2][rival.getSteerState()][2] + carSprites[1 - activeSide + (rival.getLaneIndex()) * 2][rival.getSteerState()][3] >> 1);
            if (i == carSprites[activeSide][frameIndex][8] - 1) {
                if (p2 >= p1a && p2 <= p1b) {
                    rival.queueShift(0, speed >> 4);
                } else if (p2 < p1a) {
                    rival.queueShift(-(speed >> 5), speed >> 4);
                } else if (p2 > p1b) {
                    rival.queueShift(speed >> 5, (speed >> 4));
                }
                adjustSteeringRight(1);
                speed >>= 3;
            } else if (i == 0) {
                if (p2 >= p1a && p2 <= p1b) {
                    rival.queueShift(0, -(speed >> 2));
                } else if (p2 < p1a) {
                    rival.queueShift(-(speed >> 3), -(speed >> 2));
                } else if (p2 > p1b) {
                    rival.queueShift(speed >> 3, -(speed >> 2));
                }
                adjustSteeringLeft();

            } else if (bY <= s1) {
                adjustSteeringLeft();
                if (p2 >= p1a && p2 <= p1b) {
                    carX += 20;
                    rival.queueShift(-20, -30);
                } else if (p2 < p1a) {
                    rival.queueShift(-10, -30);
                    carX += 20;
                } else if (p2 > p1b) {
                    rival.queueShift(10, -30);
                    carX -= 20;
                }
            } else {
                adjustSteeringRight(1);
                if (p2 >= p1a && p2 <= p1b) {
                    rival.queueShift(-20, 30);
                    carX += 20;
                } else if (p2 < p1a) {
                    rival.queueShift(-10, 30);
                    carX += 20;
                } else if (p2 > p1b) {
                    rival.queueShift(10, 30);
                    carX -= 20;
                }
            }
        }

    }

    /**
     * When the blink ends, the car is placed at twice the curve sum of the next three segments, or
     * at the centre, and straightened.
     */
    void updateCrashTimer() {
        if (crashTimer > 0) {
            crashTimer--;
            if (crashTimer == 0) {
                int seg = (distance / segmentSize[0][0]);
                int val3 = 0;
                for (int j = 1; j <= 3; j++) {
                    val3 += lookupSpan(seg + j, checkpoints, 0);
                }
                if (val3 != 0) {
                    carX = (short) (val3 << 1);
                } else {
                    carX = 0;
                }

                frameIndex = 0;
            }
        }
    }

    /**
     * View 0 eases a bumped car back by one pixel per frame; view 1 runs down the bob timers and
     * the steering shift.
     */
    void updatePlayerSteer() {

        if (gameMode == 0) {
            if (baseY < screenHeight - 10) {
                baseY++;
            } else if (baseY > screenHeight - 10) {
                baseY--;
            }
        } else {
            if (boostTimer > 0) {
                boostTimer--;
            }
            if (pauseTimer > 0) {
                pauseTimer--;
            }
            if (gearLevel > 0) {
                gearLevel--;
            } else if (gearLevel < 0) {
                gearLevel++;
            }
        }

    }

    /**
     * Row 0's near edges come from the centre and the nearest half-width, widened where an edge
     * span is non-zero: a half-width of 80 with span 4 reaches 80+20 = 100 from the centre.
     */
    void buildRoadRow(int offset, int b4, int type) {
        if (offset == 0) {
            int width1 = lookupSpan(b4, bridges, 0);
            int width2 = lookupSpan(b4, effectData, 0);
            if (width1 != 0) {
                playerStats[0][offset][0] = cursorX - laneEdges[type][0] - laneEdges[type][0] / width1;
            } else {
                playerStats[0][offset][0] = cursorX - laneEdges[type][0];
            }
            if (width2 != 0) {
                playerStats[0][offset][1] = cursorX + laneEdges[type][0] + laneEdges[type][0] / width2;
            } else {
                playerStats[0][offset][1] = cursorX + laneEdges[type][0];
            }
            playerStats[1][offset][0] = playerStats[1][offset][1] = cursorY;
        } else {
            // Higher rows start where the row below ends, so the road has no gaps.
            playerStats[0][offset][0] = playerStats[0][offset - 1][3];
            playerStats[0][offset][1] = playerStats[0][offset - 1][2];
            playerStats[1][offset][0] = playerStats[1][offset][1] = playerStats[1][offset - 1][3];
        }
    }

    /**
     * Moves the walking centre for one row: twice the curve sum, a tilt by steering frame in view
     * 1, and carX scaled by row height over the nearest half-width (height 10, carX 40, half-width
     * 80 gives 5); the bottom then rises by the row height.
     */
    void updateScrollState(int index, int offset, int segment, int mode) {
        int segSum = sumSpanBefore(offset + index, checkpoints, 0);
        cursorX += segSum * 2;
        if (mode == 1) {
            if (frameIndex <= 2) cursorX += frameIndex;
            else cursorX -= (frameIndex - 2);
        }
        cursorX += segmentSize[segment][index] * carX / laneEdges[0][0];
        cursorY -= segmentSize[segment][index];
        // The bob timers shift the first rows by a pixel and lose one count per row, so each count
        // lasts a fraction of a frame.
        if (boostTimer > 0) {
            if (index < boostTimer) cursorY += 1;
            boostTimer--;
        }
        if (pauseTimer > 0) {
            if (index < pauseTimer) cursorY -= 1;
            pauseTimer--;
        }
    }

    /**
     * Sets the far edges and far y of a row at the moved centre, with the same widening as the
     * near edge.
     */
    void computeSpriteBounds(int index, int offset, int lane) {
        int lowSpan = lookupSpan(offset + index, bridges, 0);
        int highSpan = lookupSpan(offset + index, effectData, 0);
        if (lowSpan != 0)
            playerStats[0][index][3] = cursorX - laneEdges[lane][index + 1] - laneEdges[lane][index + 1] / lowSpan;
        else
            playerStats[0][index][3] = cursorX - laneEdges[lane][index + 1];
        if (highSpan != 0)
            playerStats[0][index][2] = cursorX + laneEdges[lane][index + 1] + laneEdges[lane][index + 1] / highSpan;
        else
            playerStats[0][index][2] = cursorX + laneEdges[lane][index + 1];
        playerStats[1][index][2] = playerStats[1][index][3] = cursorY;
    }

    // Sums the values of every span up to and including the one that holds the given position.
    int sumSpanBefore(int value, short[][] spans, int fallback) {
        // Spans must be sorted by start in [k][0]; with {{0,2},{10,-1},{20,3}}, position 15 gives
        // 2-1 = 1, position 25 gives 4, and -1 gives the fallback.
        if (spans == null) return fallback;
        int total = 0;
        if (value < spans[0][0]) return fallback;
        if (value >= spans[spans.length - 1][0]) {
            for (int k = 0; k < spans.length; k++) total += spans[k][1];
            return total;
        }
        int start;
        for (start = 0; start < spans.length; start++)
            if (value >= spans[start][0] && value < spans[start + 1][0]) break;
        for (int idx = 0; idx <= start; idx++) total += spans[idx][1];
        return total;
    }

    // Returns the value of the span that holds the given position.
    int lookupSpan(int value, short[][] spans, int fallback) {
        // With {{0,2},{10,-1},{20,3}}, position 15 gives -1, position 25 gives 3, and -1 gives the
        // fallback.
        if (spans == null) return fallback;
        if (value < spans[0][0]) return fallback;
        if (value >= spans[spans.length - 1][0]) return spans[spans.length - 1][1];
        int idx;
        for (idx = 0; idx < spans.length; idx++)
            if (value >= spans[idx][0] && value < spans[idx + 1][0]) break;
        return spans[idx][1];
    }

    /**
     * Finds which entry of consecutive lengths holds pos: lengths {10,10,10} and pos 25 give 2,
     * and a pos beyond the total gives the fallback.
     */
    int findSegment(byte[] sizes, int pos, int fallback) {
        int start = 0;
        for (int seg = 0; seg < sizes.length; seg++) {
            if (pos >= start && pos < start + sizes[seg]) return seg;
            start += sizes[seg];
        }
        return fallback;
    }

    /**
     * Same walk, returning the distance into the found entry: pos 25 with lengths {10,10,10} gives
     * 5.
     */
    int findSegmentOffset(byte[] sizes, int pos, int fallback) {
        int start = 0;
        for (int seg = 0; seg < sizes.length; seg++) {
            if (pos >= start && pos < start + sizes[seg]) return pos - start;
            start += sizes[seg];
        }
        return fallback;
    }

    /**
     * Index of the range [bounds[k], bounds[k+1]) holding value in ascending bounds: with
     * {0,5,9,19}, 7 gives 1; values at or past the last bound give the last index, and values
     * below the first give 0.
     */
    int findIndexInRange(short[] bounds, int value) {
        int result = 0;
        if (value < bounds[bounds.length - 1]) {
            for (int k = 0; k < bounds.length - 1; k++) {
                if (value >= bounds[k] && value < bounds[k + 1]) {
                    result = k;
                    k = bounds.length;
                }
            }
        } else result = bounds.length - 1;
        return result;
    }

    /**
     * Road quads from far to near so nearer rows overdraw; the colour alternates with segment
     * parity for stripes.
     */
    void drawRowTiles() {
        int tile = distance / segmentSize[0][0];
        for (int lane = 14; lane >= 0; lane--) {
            fillTrianglePair(playerStats[0][lane], playerStats[1][lane], indexTable[lookupSpan(tile + lane, boundsB, 0)][(tile + lane) & 1]);
        }
    }

    /**
     * A finish line over the three segments from the last curve span's start, black, white and
     * black.
     */
    void drawMarkers() {
        int tile = distance / segmentSize[0][0];
        for (int lane = 14; lane >= 0; lane--) {
            if (tile + lane >= checkpoints[checkpoints.length - 1][0]
                    && tile + lane <= checkpoints[checkpoints.length - 1][0] + 2) {
                fillTrianglePair(playerStats[0][lane], playerStats[1][lane],
                        (((tile + lane - checkpoints[checkpoints.length - 1][0]) % 2) == 1) ? 16777215 : 0);
            }
        }
    }

    /**
     * The six nearest dashes are filled quads, and farther ones shrink to a single line between
     * midpoints.
     */
    void drawYellowQuads() {
        for (int lane = 14; lane >= 0; lane--) {
            if (lane <= 5)
                fillTrianglePair(lineQuads[0][lane], lineQuads[1][lane], 16776960);
            else {
                graphics.setColor(16776960);
                graphics.drawLine(
                        (lineQuads[0][lane][0] + lineQuads[0][lane][1]) >> 1,
                        (lineQuads[1][lane][0] + lineQuads[1][lane][1]) >> 1,
                        (lineQuads[0][lane][2] + lineQuads[0][lane][3]) >> 1,
                        (lineQuads[1][lane][2] + lineQuads[1][lane][3]) >> 1
                );
            }
        }
    }

    void drawStateQuads() {
        for (int lane = 14; lane >= 0; lane--) {
            if (activeFlags[lane] == true) {
                fillTrianglePair(laneTimes[0][0][lane], laneTimes[0][1][lane], bandColors2[0][0]);
                fillTrianglePair(laneTimes[1][0][lane], laneTimes[1][1][lane], bandColors2[0][0]);
                fillTrianglePair(laneTimes[2][0][lane], laneTimes[2][1][lane], bandColors2[0][1]);
                if (lane == firstSegment) {
                    fillBars(gearRatios[0], gearRatios[1], 0xff000000 | bandColors2[0][2]);
                }
            }
        }
    }

    void drawMoveQuads() {
        for (int lane = 14; lane >= 0; lane--) {
            if (carOnScreen[lane]) {
                fillTrianglePair(edgeCoords[0][0][lane], edgeCoords[0][1][lane], bandColors2[1][0]);
                fillTrianglePair(edgeCoords[1][0][lane], edgeCoords[1][1][lane], bandColors2[1][1]);

                fillTrianglePair(edgeCoords[2][0][lane], edgeCoords[2][1][lane], bandColors2[1][0]);
                fillTrianglePair(edgeCoords[3][0][lane], edgeCoords[3][1][lane], bandColors2[1][1]);
                if (lane == highlightIndex) {
                    fillTrianglePair(collisionBox[0][0], collisionBox[0][1], bandColors2[1][2]);
                    fillTrianglePair(collisionBox[1][0], collisionBox[1][1], bandColors2[1][2]);
                }
            }
        }
    }

    /**
     * Draws each grid car from the highest cell down; phases 0 and 1 use their own images, and
     * higher phases mirror the phase below, with offsets mirrored to match.
     */
    void drawCells() {
        for (int col = 0; col < cellObjects.length; col++) {
            for (int row = cellObjects[col].length - 1; row >= 0; row--) {
                if (cellObjects[col][row] == null) continue;
                if (cellObjects[col][row].getSteerPhase() <= 1) {
                    if (cellObjects[col][row].getSteerLevel() <= 2 && cellObjects[col][row].getLaneIndex() != 1) {
                        int level = cellObjects[col][row].getSteerLevel();
                        // Lane indices 0 and 2 share an image group with 2 mapped to 1; lane 1
                        // gets no image before it.
                        int dir = cellObjects[col][row].getLaneIndex() == 2 ? cellObjects[col][row].getLaneIndex() - 1 : cellObjects[col][row].getLaneIndex();
                        int frame = cellObjects[col][row].getSteerPhase();
                        graphics.drawImage(carImageSets[dir][level][frame],
                                cellObjects[col][row].getLateralPos() - (bigImages[cellObjects[col][row].getLaneIndex()][level][frame].getWidth() >> 1) + entryTable[dir * 3 + level][frame][0],
                                cellObjects[col][row].getScreenY() - bigImages[cellObjects[col][row].getLaneIndex()][level][frame].getHeight() + entryTable[dir * 3 + level][frame][1],
                                Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.drawImage(bigImages[cellObjects[col][row].getLaneIndex()][cellObjects[col][row].getSteerLevel()][cellObjects[col][row].getSteerPhase()],
                            cellObjects[col][row].getLateralPos(), cellObjects[col][row].getScreenY(),
                            Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    // Frames above 1 are drawn mirrored from the previous frame's images
                    if (cellObjects[col][row].getSteerLevel() <= 2 && cellObjects[col][row].getLaneIndex() != 1) {
                        int level = cellObjects[col][row].getSteerLevel();
                        int dir = cellObjects[col][row].getLaneIndex() == 2 ? cellObjects[col][row].getLaneIndex() - 1 : cellObjects[col][row].getLaneIndex();
                        int prevFrame = cellObjects[col][row].getSteerPhase() - 1;
                        drawImageClipped(carImageSets[dir][level][prevFrame],
                                cellObjects[col][row].getLateralPos() + (bigImages[cellObjects[col][row].getLaneIndex()][level][prevFrame].getWidth() >> 1) - entryTable[dir * 3 + level][prevFrame][0],
                                cellObjects[col][row].getScreenY() - bigImages[cellObjects[col][row].getLaneIndex()][level][prevFrame].getHeight() + entryTable[dir * 3 + level][prevFrame][1],
                                Graphics.TOP | Graphics.RIGHT);
                    }
                    drawImageClipped(bigImages[cellObjects[col][row].getLaneIndex()][cellObjects[col][row].getSteerLevel()][cellObjects[col][row].getSteerPhase() - 1], cellObjects[col][row].getLateralPos(), cellObjects[col][row].getScreenY(),
                            Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Draws the rival when it is between 3 segments behind and 14 ahead, mirroring steer states
     * above 2 from state minus 2, with burst frames while its timer runs.
     */
    void drawFocusedActor() {
        if (rival == null) return;
        int tile = distance / segmentSize[0][0];
        if (rival.getPosition() - tile >= -3 && rival.getPosition() - tile < 15) {
            int type = rival.getLaneIndex();
            // The other car group's body for lane index 0, and rows 2 and up for other lane
            // indices.
            int dir = type == 0 ? 1 - activeSide : 1 + type;
            if (rival.getSteerState() <= 2) {
                if (rival.getLaneIndex() <= 2) {
                    graphics.drawImage(trackImages[6 + dir][rival.getSteerState()], rival.getLateralPos() - (trackImages[dir][rival.getSteerState()].getWidth() >> 1),
                            rival.getScreenY() - trackImages[dir][rival.getSteerState()].getHeight() + imageSizes[3 * (1 - activeSide) + rival.getLaneIndex()][rival.getSteerState()][1],
                            Graphics.TOP | Graphics.LEFT);
                }
                graphics.drawImage(trackImages[dir][rival.getSteerState()],
                        rival.getLateralPos(), rival.getScreenY(),
                        Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                if (rival.getLaneIndex() <= 2) {
                    drawImageClipped(trackImages[6 + dir][rival.getSteerState() - 2], rival.getLateralPos() + (trackImages[dir][rival.getSteerState() - 2].getWidth() >> 1),
                            rival.getScreenY() - trackImages[dir][rival.getSteerState() - 2].getHeight() + imageSizes[3 * (1 - activeSide) + rival.getLaneIndex()][rival.getSteerState() - 2][1],
                            Graphics.TOP | Graphics.RIGHT);
                }
                drawImageClipped(trackImages[dir][rival.getSteerState() - 2], rival.getLateralPos(), rival.getScreenY(),
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (animTimers[1] < carImages2.length) {
                graphics.drawImage(carImages2[animTimers[1]], rival.getLateralPos(), rival.getScreenY() + 5, Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawImage(carImages2[animTimers[1]], rival.getLateralPos() - 10, rival.getScreenY(), Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawImage(carImages2[animTimers[1]], rival.getLateralPos() + 10, rival.getScreenY(), Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    /**
     * Skips drawing on odd blink frames so the car flashes after a hit.
     */
    void drawPlayerAnimation() {
        if (crashTimer % 2 == 0) {
            if (gameMode == 0)
                drawPlayerLeft();
            else
                drawPlayerRight();
        }
    }

    /**
     * View 1 draws images at the top and bottom shifted by the steering offset, and a steering
     * frame only during the race state.
     */
    void drawPlayerRight() {
        graphics.drawImage(bonusIcons[1], centerX + gearLevel, 0, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(bonusIcons[0], centerX + gearLevel, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
        if (nextState == 20) {
            if (frameIndex <= 2)
                graphics.drawImage(bonusIcons[frameIndex + 2], gearLevel + 11, 141, Graphics.TOP | Graphics.LEFT);
            else
                drawImageClipped(bonusIcons[frameIndex - 2 + 2], gearLevel + 11, 141, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * View 0 draws the car with its companion image, mirroring frames 3 and 4 from 1 and 2, then
     * burst frames while the player's timer runs.
     */
    void drawPlayerLeft() {
        if (frameIndex <= 2) {
            graphics.drawImage(trackImages[6 + activeSide][frameIndex], centerX - (trackImages[activeSide][frameIndex].getWidth() >> 1),
                    baseY - trackImages[activeSide][frameIndex].getHeight() + imageSizes[3 * activeSide][frameIndex][1],
                    Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(trackImages[activeSide][frameIndex], centerX,
                    baseY,
                    Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            drawImageClipped(trackImages[6 + activeSide][frameIndex - 2], centerX + (trackImages[activeSide][frameIndex - 2].getWidth() >> 1),
                    baseY - trackImages[activeSide][frameIndex - 2].getHeight() + imageSizes[3 * activeSide][frameIndex - 2][1],
                    Graphics.TOP | Graphics.RIGHT);
            drawImageClipped(trackImages[activeSide][frameIndex - 2], centerX,
                    baseY,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (animTimers[0] < carImages2.length) {
            graphics.drawImage(carImages2[animTimers[0]], centerX - 10, baseY, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(carImages2[animTimers[0]], centerX, baseY + 5, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(carImages2[animTimers[0]], centerX + 10, baseY, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Rectangles are given by left x and bottom y, spanning y-h to y; touching edges count, so x
     * 10 width 20 and x 30 overlap.
     */
    boolean overlapsRect(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        if (((x + w >= x2 && x <= x2) || (x <= x2 + w2 && x >= x2))
                && (((y >= y2 - h2 && y - h <= y2 - h2) || (y - h <= y2 && y - h >= y2 - h2))))
            return true;
        return false;
    }

    /**
     * Splits a shape into count collision strips of [x, y, width, height] relative to the sprite,
     * with the left and right edges interpolated from [2]/[5] and [3]/[4] over the y range [6] to
     * [7]; three edge slopes are handled and other shapes give all-zero strips.
     */
    short[] buildSpanTable(byte[] bs) {
        byte count = bs[bs.length - 1];
        short[] spans = new short[count * 4];
        if (bs[5] < bs[2] && bs[4] < bs[3]) {
            for (int i = 0; i < count; i++) {
                // Strip height: a y range 30 to 10 with 4 strips gives 20/4 = 5, so strips start
                // at 30, 25, 20 and 15.
                int span = bs[6] - bs[7];
                if (i == 0)
                    spans[i * 4] = (short) bs[2];
                else
                    spans[i * 4] = interpolate(bs[2], bs[5], bs[6], bs[7], i * (span / count));
                spans[i * 4 + 1] = (short) (bs[6] - i * (span / count));
                if (i == count - 1)
                    spans[i * 4 + 2] = (short) (bs[4] - spans[i * 4]);
                else
                    spans[i * 4 + 2] = (short) (interpolate(bs[3], bs[4], bs[6], bs[7], (i + 1) * (span / count)) - spans[i * 4]);
                if (i == count - 1) spans[i * 4 + 3] = (short) (span % count);
                else
                    spans[i * 4 + 3] = (short) (span / count);
            }
        } else if (bs[5] > bs[2] && bs[4] < bs[3]) {
            for (int i = 0; i < count; i++) {
                int span = bs[6] - bs[7];
                if (i == count - 1)
                    spans[i * 4] = (short) bs[5];
                else
                    spans[i * 4] = interpolate(bs[2], bs[5], bs[6], bs[7], (i + 1) * (span / count));
                spans[i * 4 + 1] = (short) (bs[6] - (i * (span / count)));
                if (i == count - 1)
                    spans[i * 4 + 2] = (short) (bs[4] - spans[i * 4]);
                else
                    spans[i * 4 + 2] = (short) (interpolate(bs[3], bs[4], bs[6], bs[7], (i + 1) * (span / count)) - spans[i * 4]);
                if (i == count - 1) spans[i * 4 + 3] = (short) (span % count);
                else
                    spans[i * 4 + 3] = (short) (span / count);
            }
        } else if (bs[5] > bs[2] && bs[4] > bs[3]) {
            for (int i = 0; i < count; i++) {
                int span = bs[6] - bs[7];
                if (i == count - 1)
                    spans[i * 4] = (short) bs[5];
                else
                    spans[i * 4] = interpolate(bs[2], bs[5], bs[6], bs[7], (i + 1) * (span / count));
                spans[i * 4 + 1] = (short) (bs[6] - i * (span / count));
                if (i == 0)
                    spans[i * 4 + 2] = (short) (bs[4] - spans[i * 4]);
                else
                    spans[i * 4 + 2] = (short) (interpolate(bs[3], bs[4], bs[6], bs[7], i * (span / count)) - spans[i * 4]);
                if (i == count - 1) spans[i * 4 + 3] = (short) (span % count);
                else
                    spans[i * 4 + 3] = (short) (span / count);
            }
        }
        return spans;
    }

    // Fixed-point (4 fractional bits) linear interpolation
    short interpolate(byte startA, byte endA, byte startB, byte endB, int step) {
        // With startA 10, endA 20, startB 30, endB 10 and step 5: (160-(160*80)/(-320))>>4 =
        // 200>>4 = 12; a falling B range turns the minus into progress toward endA.
        return (short) (((startA << 4) - ((((endA << 4) - (startA << 4)) * (step << 4)) / ((endB << 4) - (startB << 4)))) >> 4);
    }

    /**
     * Starts a popup in the first free slot of three; if none is free, only the sound plays.
     */
    void spawnPopup(int x, int y) {
        playSound(3);
        for (int k = 0; k < pitData.length; k++) {
            if (pitData[k][3] == 0) {
                pitData[k][3] = 1;
                pitData[k][0] = (short) x;
                pitData[k][1] = (short) y;
                pitData[k][2] = 0;
                k = pitData.length;
            }
        }
    }

    /**
     * Moves each popup by force and speed over 16 and frees it after the last effect frame.
     */
    void movePopups(int dx, int dy) {
        for (int k = 0; k < pitData.length; k++) {
            if (pitData[k][3] == 1) {
                pitData[k][0] += (dx >> 4);
                pitData[k][1] += (dy >> 4);
                pitData[k][2]++;
                if (pitData[k][2] > effectFrames.length - 1)
                    pitData[k][3] = 0;
            }
        }
    }

    void drawPopups() {
        for (int k = 0; k < pitData.length; k++) {
            if (pitData[k][3] == 1) {
                graphics.drawImage(effectFrames[pitData[k][2]], pitData[k][0], pitData[k][1],
                        Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
    }

    /**
     * Starts dust in the first free slot; the kind sets its drift: 0 straight up, 1 up-left, 2
     * up-right.
     */
    void spawnDust(int x, int y, int kind) {
        playSound(4);
        for (int k = 0; k < dust.length; k++) {
            if (dust[k][3] == 0) {
                dust[k][3] = 1;
                dust[k][0] = (short) x;
                dust[k][1] = (short) y;
                dust[k][2] = 0;
                dust[k][4] = (short) kind;
                k = dust.length;
            }
        }
    }

    void updateDust() {
        for (int k = 0; k < dust.length; k++) {
            if (dust[k][3] == 1) {
                switch (dust[k][4]) {
                    case 0:
                        dust[k][1] -= 5;
                        break;
                    case 1:
                        dust[k][0] -= 4;
                        dust[k][1] -= 5;
                        break;
                    case 2:
                        dust[k][0] += 4;
                        dust[k][1] -= 5;
                        break;
                }
                dust[k][2]++;
                // Each dust image shows for 4 frames.
                if (dust[k][2] > 4 * (flagImages.length - 1))
                    dust[k][3] = 0;
            }
        }
    }

    void drawDust() {
        for (int k = 0; k < dust.length; k++) {
            if (dust[k][3] == 1) {
                graphics.drawImage(flagImages[dust[k][2] / 4], dust[k][0], dust[k][1],
                        Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
    }

    void resetAnimTimer(int index) {
        animTimers[index] = 0;
    }

    /**
     * Counts each burst timer up to the frame count and stops there, which is the idle value.
     */
    void advanceAnimTimers() {
        for (int k = 0; k < animTimers.length; k++)
            if (animTimers[k] < carImages2.length) animTimers[k]++;
    }

    /**
     * On every third segment, each barrier bit places an image beside the road: bits 4/8 at 40
     * pixels out, 1/2 at 20, and 16/32 and 64/128 at 10, with odd bits on the left and the others
     * on the right; farther rows use smaller images.
     */
    void drawFruits() {
        int tile = distance / segmentSize[0][0];
        int offset = distance % segmentSize[0][0];
        for (int lane = 14; lane >= 0; lane--) {
            if ((tile + lane) % 3 == 0) {
                if ((lookupSpan(tile + lane, barriers, 0) & 4) != 0)
                    drawImageClipped(arrowImages[2][lane / 3], playerStats[0][lane][0] - 40, playerStats[1][lane][0],
                            Graphics.BOTTOM | Graphics.RIGHT);
                if ((lookupSpan(tile + lane, barriers, 0) & 8) != 0)
                    graphics.drawImage(arrowImages[2][lane / 3], playerStats[0][lane][1] + 40, playerStats[1][lane][1],
                            Graphics.BOTTOM | Graphics.LEFT);
                if ((lookupSpan(tile + lane, barriers, 0) & 1) != 0)
                    drawImageClipped(arrowImages[1][lane / 3], playerStats[0][lane][0] - 20, playerStats[1][lane][0],
                            Graphics.BOTTOM | Graphics.RIGHT);
                if ((lookupSpan(tile + lane, barriers, 0) & 2) != 0)
                    graphics.drawImage(arrowImages[1][lane / 3], playerStats[0][lane][1] + 20, playerStats[1][lane][1],
                            Graphics.BOTTOM | Graphics.LEFT);
                if ((lookupSpan(tile + lane, barriers, 0) & 16) != 0)
                    graphics.drawImage(arrowImages[0][lane / 3], playerStats[0][lane][0] - 10, playerStats[1][lane][0],
                            Graphics.BOTTOM | Graphics.RIGHT);
                if ((lookupSpan(tile + lane, barriers, 0) & 32) != 0)
                    graphics.drawImage(arrowImages[0][lane / 3], playerStats[0][lane][1] + 10, playerStats[1][lane][1],
                            Graphics.BOTTOM | Graphics.LEFT);
                if ((lookupSpan(tile + lane, barriers, 0) & 64) != 0)
                    graphics.drawImage(arrowImages[3][lane / 3], playerStats[0][lane][0] - 10, playerStats[1][lane][0],
                            Graphics.BOTTOM | Graphics.RIGHT);
                if ((lookupSpan(tile + lane, barriers, 0) & 128) != 0)
                    drawImageClipped(arrowImages[3][lane / 3], playerStats[0][lane][1] + 10, playerStats[1][lane][1],
                            Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

   /**
    * Full-width bands behind each road row, shaded by row/3 from the palette row of the segment;
    * background set 0 with variant 1 always uses palette row 5.
    */
   void drawSkyGradient() {
      int segmentIndex = this.distance / this.segmentSize[0][0];

      for (int row = 14; row >= 0; --row) {
         if (this.carSlots[0][0] == 0 && this.frameParity == 1) {
            this.graphics.setColor(this.palette[5][row / 3]);
         } else {
            this.graphics.setColor(this.palette[lookupSpan(segmentIndex + row, this.colorMap, 0)][row / 3]);
         }

         this.graphics.fillRect(0, this.playerStats[1][row][3], this.screenWidth, this.playerStats[1][row][0] - this.playerStats[1][row][3]);
      }

   }
   /**
    * Border strips on both road edges, 5 pixels wide at the near rows and down to 1 at the far
    * ones.
    */
   void drawRoadEdges() {
       int segmentIndex = this.distance / this.segmentSize[0][0];
       for (int x = 14; x >= 0; --x) {
           int[] lx = { playerStats[0][x][0] - (5 - x/3), playerStats[0][x][0], playerStats[0][x][3], playerStats[0][x][3] - (5 - x/3) };
           int[] rx = { playerStats[0][x][1], playerStats[0][x][1] + (5 - x/3), playerStats[0][x][2] + (5 - x/3), playerStats[0][x][2] };
           int[] ey = { playerStats[1][x][0], playerStats[1][x][1], playerStats[1][x][2], playerStats[1][x][3] };
           fillTrianglePair(lx, ey, palette[lookupSpan(segmentIndex + x, colorMap, 0)][5]);
           fillTrianglePair(rx, ey, palette[lookupSpan(segmentIndex + x, colorMap, 0)][5]);
       }
   }
   /**
    * Pickups in rows 0 to 11 draw as images a quarter of the road width in from the chosen edge;
    * rows 12 to 14 draw as 4-pixel dots, whether active or not.
    */
   void drawPickups() {
      if (this.lapEvents.length != 0) {
         int segmentIndex = this.distance / this.segmentSize[0][0];

         for (int i = 0; i < this.lapEvents.length; ++i) {
            int row = this.lapEvents[i][0] - segmentIndex;
            if (row >= 0 && row < 12) {
               if (this.lapEvents[i][2] != 0) {
                  if (this.lapEvents[i][1] == -1) {
                    graphics.drawImage(this.digitImages[this.lapEvents[i][3]][row / 3], this.playerStats[0][row][3] + (this.playerStats[0][row][2] - this.playerStats[0][row][3] >> 2), this.playerStats[1][row][3], 17);
                  } else {
                    graphics.drawImage(this.digitImages[this.lapEvents[i][3]][row / 3], this.playerStats[0][row][2] - (this.playerStats[0][row][2] - this.playerStats[0][row][3] >> 2), this.playerStats[1][row][3], 17);
                  }
               }
            } else if (row >= 12 && row < 15) {
               // far away pickups are drawn as small dots
               this.graphics.setColor(this.colorPairs[0][0]);
               if (this.lapEvents[i][1] == -1) {
                  this.graphics.fillRect(this.playerStats[0][row][3] + ((this.playerStats[0][row][2] - this.playerStats[0][row][3] >> 2) - 2), this.playerStats[1][row][3], 4, 4);
               } else {
                  this.graphics.fillRect(this.playerStats[0][row][2] - ((this.playerStats[0][row][2] - this.playerStats[0][row][3] >> 2) + 2), this.playerStats[1][row][3], 4, 4);
               }
            }
         }

      }
   }

   /**
    * Applies any active pickup within 3 segments ahead that touches the car; type 2 stays active
    * and can hit again. Effect timers run every frame regardless.
    */
   void collectPickups() {
      if (this.lapEvents.length != 0 && !this.finished2 && !this.crashed && !this.paused && this.crashTimer == 0) {
         int segmentIndex = this.distance / this.segmentSize[0][0];

         for (int i = 0; i < this.lapEvents.length; ++i) {
            if (this.lapEvents[i][0] >= segmentIndex && this.lapEvents[i][0] < segmentIndex + 3 && this.lapEvents[i][2] != 0 && this.hitTestSpriteRight(this.lapEvents[i])) {
               if (this.lapEvents[i][3] != 2) {
                  this.lapEvents[i][2] = 0;
               }

               this.applyPickup(this.lapEvents[i]);
            }
         }
      }

      this.tickEffects();
   }

   // the effect depends on the pickup type stored in pickup[3]
   void applyPickup(short[] pickup) {
      switch(pickup[3]) {
      case 0:
         this.effectPhase = 1;
         this.effectTimer = 80;
         break;
      case 1:
         this.effectPhase = 2;
         this.effectTimer = 30;
         if (this.speed <= this.limits[0] >> 1 && this.boostTimer == 0 && this.gameMode == 1) {
            this.boostTimer = 100;
            this.pauseTimer = 0;
         }

         this.speed = (short)this.limits[0];
         this.gameState = 9;
         break;
      case 2:
         if (this.effectPhase != 2 && this.speed > 50) {
            this.speed -= 10;
            if (this.clampSpeed()) {
               this.crashTimer = 10;
            }
         }
         break;
      case 3:
         if (this.effectPhase != 2) {
            this.speed = (short)(this.speed >> 1);
         }

         this.adjustSteeringRight(0);
         break;
      case 4:
         if (this.autoMode == 0 && this.obstacleData[this.hudState * 3].length != 0 && !this.crashed) {
            this.obstacleData[this.hudState * 3][2] += 60;
         }
         break;
      default:
         break;
      }

      // Completes tutorial steps 6, 8, 10, 12 and 14 for types 0 to 4.
      this.advanceTutorial(6 + 2 * pickup[3]);
   }

   /**
    * Bump response: view 1 starts a 50-frame bob unless one is running; view 0 with mode 1 drops a
    * car that is resting at its base by 5 pixels.
    */
   void adjustSteeringRight(int mode) {
      if (this.pauseTimer == 0 && this.gameMode == 1) {
         this.boostTimer = 0;
         this.pauseTimer = 50;
      } else if (this.gameMode == 0 && this.baseY == this.screenHeight - 10 && mode == 1) {
         this.baseY = (short)(this.baseY + 5);
      }

   }

   /**
    * Opposite bump: view 1 starts the other bob, and view 0 lifts a resting car by 5 pixels.
    */
   void adjustSteeringLeft() {
      if (this.boostTimer == 0 && this.gameMode == 1) {
         this.boostTimer = 50;
         this.pauseTimer = 0;
      } else if (this.gameMode == 0 && this.baseY == this.screenHeight - 10) {
         this.baseY = (short)(this.baseY - 5);
      }

   }

   /**
    * Hazards draw as bars a quarter in from the chosen edge, 30 pixels wide in row 0 and narrowing
    * by 2 pixels per row.
    */
   void drawHazards() {
      if (this.bonusEvents.length != 0) {
         int segmentIndex = this.distance / this.segmentSize[0][0];

         for (int i = 0; i < this.bonusEvents.length; ++i) {
            if (this.bonusEvents[i][0] >= segmentIndex && this.bonusEvents[i][0] < segmentIndex + 15) {
               int halfWidth = 15 - (this.bonusEvents[i][0] - segmentIndex);
               int row = this.bonusEvents[i][0] - segmentIndex;
               this.graphics.setColor(this.colorPairs[1][0]);
               if (this.bonusEvents[i][2] != 0) {
                  if (this.bonusEvents[i][1] == -1) {
                     this.graphics.fillRect(this.playerStats[0][row][3] + ((this.playerStats[0][row][2] - this.playerStats[0][row][3] >> 2) - halfWidth), this.playerStats[1][row][3], halfWidth << 1, this.playerStats[1][row][0] - this.playerStats[1][row][3]);
                  } else {
                     this.graphics.fillRect(this.playerStats[0][row][2] - ((this.playerStats[0][row][2] - this.playerStats[0][row][3] >> 2) + halfWidth), this.playerStats[1][row][3], halfWidth << 1, this.playerStats[1][row][0] - this.playerStats[1][row][3]);
                  }
               }
            }
         }

      }
   }

   /**
    * Hitting an active hazard clears it and completes tutorial step 16; on missions with a count
    * rule, it also recounts this stage's passed hazards.
    */
   void updateHazards() {
      if (this.bonusEvents.length != 0 && !this.crashed) {
         int segmentIndex = this.distance / this.segmentSize[0][0];

         for (int i = 0; i < this.bonusEvents.length; ++i) {
            if (this.bonusEvents[i][0] >= segmentIndex && this.bonusEvents[i][0] < segmentIndex + 3 && this.bonusEvents[i][2] != 0 && this.hitTestSpriteLeft(this.bonusEvents[i])) {
               this.bonusEvents[i][2] = 0;
               this.advanceTutorial(16);
            }
         }

         if (this.trackIndex != 0 && this.obstacleData[this.hudState * 3 + 2].length != 0) {
            int passed = 0;
            int cleared = 0;
            short start = 0;
            if (this.hudState != 0) {
               // Counting starts at the total of the nearest earlier stage with a count rule, or
               // at 0.
               for (int stage = this.hudState - 1; stage >= 0; --stage) {
                  if (this.obstacleData[stage * 3 + 2].length != 0) {
                     start = this.obstacleData[stage * 3 + 2][4];
                     break;
                  }
               }
            } else {
               start = 0;
            }

            // count the events already passed and how many of them were hit
            for (int j = start; j < this.bonusEvents.length && this.bonusEvents[j][0] < segmentIndex; ++j) {
               ++passed;
               if (this.bonusEvents[j][2] == 0) {
                  ++cleared;
               }
            }

            // Misses are passed hazards still active; isCountReached fails the stage when they
            // reach [1], and isSecondCountReached passes it when hits reach [3].
            this.obstacleData[this.hudState * 3 + 2][0] = (short)(passed - cleared);
            this.obstacleData[this.hudState * 3 + 2][2] = (short)cleared;
         }

      }
   }

   /**
    * A meter of max*scale pixels with value*scale filled: value 3, max 10, scale 5 fills 15 of 50.
    */
   void drawMeter(int value, int max, int x, int y, int scale) {
      this.graphics.drawImage(this.digitFrames[23], x, y, 16 | 4);

      int step;
      for (step = 0; step < max * scale / 2; ++step) {
         this.graphics.drawImage(this.digitFrames[20], x + 8 + step * 2, y, 16 | 4);
      }

      for (step = 0; step < max * scale; ++step) {
         if (step < value * scale) {
            this.graphics.drawImage(this.digitFrames[22], x + 8 + step, y + 3, 16 | 4);
         } else {
            this.graphics.drawImage(this.digitFrames[21], x + 8 + step, y + 3, 16 | 4);
         }
      }

      this.graphics.drawImage(this.digitFrames[24], x + scale * max + 8, y, 16 | 4);
   }

   // formats milliseconds as "00:mm:ss"
   String formatTime(int millis) {
      if (millis >= 3600000) {
         millis = 3599999;
      }

      int minutes = millis / '\uea60';
      int seconds = millis % '\uea60' / 1000;
      String prefix = minutes < 10 ? "00:0" + minutes + ":" : "00:" + minutes + ":";
      String text = seconds < 10 ? prefix + "0" + seconds : prefix + "" + seconds;

      return text;
   }

   /**
    * Competition checks the finish; missions run the stage timer, failure and progress checks;
    * after a result, the game waits for the car to stop, then opens the retry menu (21) or the
    * totals (25).
    */
   void updateGame() {
      if (this.gameState != 0) {
         if (this.autoMode == 1) {
            this.checkFinish();
         } else if (!this.paused && !this.crashed) {
            this.decrementCount();
            this.checkGameOver();
            this.advanceStage();
         } else if (this.gameState == 1) {
            if (this.paused) {
               this.nextState = 21;
            }

            if (this.crashed) {
               this.nextState = 25;
            }
         }

      }
   }

   /**
    * State 21: drops race data and opens the retry menu in state 22.
    */
   void startRaceMenu() {
      this.pressedKeys = 0;
      this.frameCount = 0;
      this.countdown = 0;
      this.paused = false;
      this.releaseArrays();
      this.trackImages = this.sprites;
      this.nextState = 22;
   }

   void handleInput() {
      int keys = this.pressedKeys;
      int curkeys = this.pressedKeys | this.heldKeys;
      this.pressedKeys = 0;
      this.handleMenuKeys(keys, curkeys);
      this.onIdle();
      this.drawRetryMenu();
      this.drawArrows(1);
   }

   /**
    * Fire on entry 0 reloads the race (16), and on entry 1 returns to the track list (10); up or
    * down toggles the entry.
    */
   void handleMenuKeys(int pressed, int held) {
      if ((pressed & 0x40460) != 0) {
         if (this.frameCount == 0) {
            this.nextState = 16;
         } else {
            this.nextState = 10;
         }
      } else if ((pressed & 0x208006) != 0) {
         // toggle between the two menu entries
         this.frameCount = (short)(this.frameCount + 1 & 1);
      }

   }

   void onIdle() {
   }

   void drawRetryMenu() {
      this.graphics.drawImage(this.backgroundImages[0], 0, 0, 16 | 4);
      this.graphics.drawImage(this.digitFrames[31], 30, 16, 16 | 1);
      if (this.activeSide == 0) {
         this.graphics.drawImage(this.backgroundImages[1], 30, 71, 16 | 4);
      } else {
         this.graphics.drawImage(this.backgroundImages[2], 55, 86, 16 | 4);
      }

      this.graphics.drawImage(this.backgroundImages[3], 0, 63, 16 | 4);
      this.graphics.drawImage(this.digitFrames[13], 53, 66, 16 | 4);
      this.graphics.drawImage(this.digitFrames[this.activeSide], 6, 51, 16 | 4);
      this.graphics.drawImage(this.digitFrames[25], 18, 110 + 10 * this.frameCount, 16 | 4);
      String[] entries = new String[]{"try again?", "back to tracks selection!"};
      this.drawText(entries[0], 24, 110, 16 | 4, this.frameCount == 0 ? 0 : 1, false);
      this.drawText(entries[1], 24, 120, 16 | 4, this.frameCount == 1 ? 0 : 1, false);
   }

   /**
    * State 25: drops race data and arms the totals tally with countdown 1.
    */
   void startSaveScreen() {
      this.pressedKeys = 0;
      this.frameCount = 0;
      this.countdown = 1;
      this.crashed = false;
      this.releaseArrays();
      this.trackImages = this.sprites;
      this.nextState = 26;
   }

   void updateSaveScreen() {
      int keys = this.pressedKeys;
      int curkeys = this.pressedKeys | this.heldKeys;
      this.pressedKeys = 0;
      this.handleSaveKeys(keys, curkeys);
      this.saveRecords();
      this.drawTotalsScreen();
   }

   /**
    * Fire works only after the tally ends; after track 17, the end screen follows unless the car
    * group's record equals the tested constant.
    */
   void handleSaveKeys(int pressed, int held) {
      if (this.countdown == 0 && (pressed & 0x40460) != 0) {
         if (this.trackIndex == 17) {
            if (this.recordTimes[this.activeSide] == 137438953471L) {
               this.nextState = 10;
            } else {
               this.nextState = 30;
            }
         } else {
            this.nextState = 10;
         }
      }

   }

   // one step per frame: compute the awards, save the profile, save the progress, then move the points into the cash
   void saveRecords() {
      if (this.countdown == 1) {
         if (this.frameCount == 0) {
            // The award row is 1 if the track's competition bit was already set; bonus counts
            // {2,1,3,0} give 200+100+150+0 = 450.
            this.roundScore = this.awardTable[(int)(this.unlockBits >> this.trackIndex * 2 + 1 & 1L)][this.trackIndex - 1];
            short[] weights = new short[]{100, 100, 50, 100};
            int total = 0;

            for (int i = 0; i < weights.length; ++i) {
               total += weights[i] * this.bonusValues[i];
            }

            this.bonusValues[0] = total;
            // Sets this track's bit 2i+1 and the next track's bit 2i+2, which for track 3 are bits
            // 7 and 8.
            this.unlockBits |= (1L << this.trackIndex * 2 + 1) + (1L << this.trackIndex * 2 + 2);
         } else if (this.frameCount == 1) {
            try {
               RecordStore store = RecordStore.openRecordStore("myInf", false);
               ByteArrayOutputStream stream = new ByteArrayOutputStream();
               DataOutputStream out = new DataOutputStream(stream);
               // Saves the full total at once, so the later transfer into cash only changes the
               // display.
               out.writeInt(this.cash + this.roundScore + this.bonusValues[0]);
               out.writeByte(this.indices[0]);
               out.writeByte(this.indices[1]);
               out.writeByte(this.indices[2]);
               out.writeByte(this.indices[3]);
               store.setRecord(this.activeSide + 1, stream.toByteArray(), 0, stream.toByteArray().length);
               out.close();
               store.closeRecordStore();
            } catch (Exception e) {
               e.printStackTrace();
            }
         } else if (this.frameCount == 2) {
            DataOutputStream out = null;

            try {
               RecordStore store = RecordStore.openRecordStore("RaceInf", false);
               ByteArrayOutputStream stream = new ByteArrayOutputStream();
               out = new DataOutputStream(stream);
               out.writeLong(this.unlockBits);
               store.setRecord(this.activeSide + 1, stream.toByteArray(), 0, stream.toByteArray().length);
               out.close();
               store.closeRecordStore();
            } catch (Exception e) {
               e.printStackTrace();
            }
         } else if (this.frameCount >= 20) {
            if (this.roundScore >= 50) {
               this.roundScore -= 50;
               this.cash += 50;
            } else if (this.bonusValues[0] >= 50) {
               this.bonusValues[0] -= 50;
               this.cash += 50;
            } else {
               this.countdown = 0;
            }
         }

         ++this.frameCount;
      }

   }

   /**
    * Draws the totals screen with cash, award and bonus, and a hint once the tally ends.
    */
   void drawTotalsScreen() {
      this.graphics.drawImage(this.backgroundImages[0], 0, 0, 16 | 4);
      this.graphics.drawImage(this.digitFrames[30], 30, 16, 16 | 1);
      if (this.activeSide == 0) {
         this.graphics.drawImage(this.backgroundImages[1], 30, 71, 16 | 4);
      } else {
         this.graphics.drawImage(this.backgroundImages[2], 55, 86, 16 | 4);
      }

      this.graphics.drawImage(this.backgroundImages[3], 0, 63, 16 | 4);
      this.graphics.drawImage(this.digitFrames[14], 53, 66, 16 | 4);
      this.graphics.drawImage(this.digitFrames[this.activeSide], 6, 51, 16 | 4);
      this.graphics.drawImage(this.digitFrames[17], 18, 94, 16 | 4);
      String[] labels = new String[]{"total", "awards", "bonus"};
      this.graphics.setColor(16777215);

      int i;
      for (i = 0; i < labels.length; ++i) {
         this.drawText(labels[i], 17, 97 + i * 19, 16 | 4, 0, false);
         this.graphics.drawImage(this.digitFrames[19], 72, 98 + i * 18, 16 | 4);
      }

      this.drawText("" + this.cash, 85, 98, 16 | 4, 0, false);
      this.drawText("" + this.roundScore, 85, 116, 16 | 4, 0, false);
      this.drawText("" + this.bonusValues[0], 85, 134, 16 | 4, 0, false);
      if (this.countdown == 0) {
         this.drawArrows(1);
      }

   }

   /**
    * State 30: clears keys and opens the end screen.
    */
   void resetSession() {
      this.pressedKeys = 0;
      this.heldKeys = 0;
      this.frameCount = 0;
      this.countdown = 0;
      this.nextState = 31;
   }

   void updateEndScreen() {
      int keys = this.pressedKeys;
      int curkeys = this.pressedKeys | this.heldKeys;
      this.pressedKeys = 0;
      this.handleEndKeys(keys, curkeys);
      this.onEndScreen();
      this.drawEndScreen();
   }

   /**
    * Fire returns to the main menu.
    */
   void handleEndKeys(int pressed, int held) {
      if ((pressed & 0x40460) != 0) {
         this.nextState = 6;
      }

   }

   void onEndScreen() {
   }

   void drawEndScreen() {
      this.graphics.drawImage(this.backgroundImages[0], 0, 0, 16 | 4);
      if (this.activeSide == 0) {
         this.graphics.drawImage(this.backgroundImages[1], 30, 71, 16 | 4);
      } else {
         this.graphics.drawImage(this.backgroundImages[2], 55, 86, 16 | 4);
      }

      String[] lines = new String[]{"congratulations!", "", "thanks for your playing", "", "presented by:orbit"};

      for (int i = 0; i < lines.length; ++i) {
         this.drawText(lines[i], 20, 56 + 16 * i, 16 | 4, 0, true);
      }

      this.drawArrows(1);
   }

   /**
    * Activates the rival when it reaches the finish segment; the player finishes past 20 units per
    * finish segment, plus 30 in view 1, stores the time as frames times 100 ms, and coasts; once
    * stopped, state 23 follows.
    */
   void checkFinish() {
      if (this.rival != null && !this.rival.isActive() && this.rival.getPosition() >= this.checkpoints[this.checkpoints.length - 1][0]) {
         this.rival.activate();
         this.resetAnimTimer(1);
      }

      if (!this.finished2 && this.distance > this.checkpoints[this.checkpoints.length - 1][0] * 20 + 30 * this.gameMode && this.trackIndex != 0) {
         this.finished2 = true;
         this.playSound(6);
         this.counterA = this.frameCount * 100;
         this.gameState = 5;
         this.resetAnimTimer(0);
         this.effectPhase = 0;
      } else if (this.finished2 && this.gameState == 1) {
         this.nextState = 23;
      }

   }

   /**
    * State 23: tracks go to the time screen; the tutorial sets its own bit 1 and track 1's bit 2,
    * saves them, and returns to the track list.
    */
   void startRaceSession() {
      this.pressedKeys = 0;
      this.frameCount = 0;
      this.countdown = 0;
      this.finished2 = false;
      this.releaseArrays();
      this.trackImages = this.sprites;
      if (this.trackIndex != 0) {
         this.nextState = 24;
      } else {
         this.unlockBits |= (1L << this.trackIndex * 2 + 1) + (1L << this.trackIndex * 2 + 2);
         DataOutputStream out = null;

         try {
            RecordStore store = RecordStore.openRecordStore("RaceInf", false);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            out = new DataOutputStream(stream);
            out.writeLong(this.unlockBits);
            store.setRecord(this.activeSide + 1, stream.toByteArray(), 0, stream.toByteArray().length);
            out.close();
            store.closeRecordStore();
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.nextState = 10;
      }

   }

   void updateTimeScreen() {
      int keys = this.pressedKeys;
      int curkeys = this.pressedKeys | this.heldKeys;
      this.pressedKeys = 0;
      this.handleTimeKeys(keys, curkeys);
      this.saveLapTime();
      this.drawTimeScreen();
      this.drawArrows(1);
   }

   void handleTimeKeys(int pressed, int held) {
      if ((pressed & 0x40460) != 0) {
         this.nextState = 10;
      }

   }

   /**
    * Runs once: a time under the best is saved to the track's TimeInf record in the saving mode
    * only.
    */
   void saveLapTime() {
      if (this.frameCount == 0) {
         if (this.counterA < this.bestTime && this.eventEnabled == 1 && this.trackIndex != 0) {
            DataOutputStream out = null;

            try {
               RecordStore store = RecordStore.openRecordStore("TimeInf", false);
               ByteArrayOutputStream stream = new ByteArrayOutputStream();
               out = new DataOutputStream(stream);
               out.writeInt(this.counterA);
               store.setRecord(this.trackIndex, stream.toByteArray(), 0, stream.toByteArray().length);
               out.close();
               store.closeRecordStore();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         ++this.frameCount;
      }

   }

   /**
    * Shows the race time, and in the saving mode also the best time and a marker when it was
    * beaten.
    */
   void drawTimeScreen() {
      this.graphics.drawImage(this.backgroundImages[0], 0, 0, 16 | 4);
      this.graphics.drawImage(this.digitFrames[32], 30, 16, 16 | 1);
      if (this.activeSide == 0) {
         this.graphics.drawImage(this.backgroundImages[1], 30, 71, 16 | 4);
      } else {
         this.graphics.drawImage(this.backgroundImages[2], 55, 86, 16 | 4);
      }

      this.graphics.drawImage(this.backgroundImages[3], 0, 63, 16 | 4);
      this.graphics.drawImage(this.digitFrames[15], 53, 66, 16 | 4);
      if (this.eventEnabled == 1) {
         this.graphics.drawImage(this.backgroundImages[3], 0, 121, 16 | 4);
         this.graphics.drawImage(this.digitFrames[12], 32, 124, 16 | 4);
         if (this.counterA < this.bestTime) {
            this.graphics.drawImage(this.digitFrames[18], 11, 46, 16 | 4);
         } else {
            this.graphics.drawImage(this.digitFrames[this.activeSide], 6, 51, 16 | 4);
         }

         this.graphics.drawImage(this.digitFrames[18], 11, 144, 16 | 4);
         this.drawText("time: " + this.formatTime(this.bestTime), 61, 156, 16 | 4, 0, false);
         this.drawText("time: " + this.formatTime(this.counterA), 61, 95, 16 | 4, 0, false);
      } else {
         this.graphics.drawImage(this.digitFrames[this.activeSide], 6, 51, 16 | 4);
         this.drawText("time: " + this.formatTime(this.counterA), 61, 95, 16 | 4, 0, false);
      }

   }

   /**
    * When the raised cap expires, speed is brought back to the normal cap; the held speed simply
    * ends.
    */
   void tickEffects() {
      if (this.effectPhase == 1) {
         --this.effectTimer;
         if (this.effectTimer == 0) {
            if (this.speed > this.limits[0]) {
               this.speed = (short)this.limits[0];
            }

            this.effectPhase = 0;
         }
      }

      if (this.effectPhase == 2) {
         --this.effectTimer;
         if (this.effectTimer == 0) {
            this.effectPhase = 0;
         }
      }

   }

    /**
     * True only when the stage has a timer and its ticks have run out.
     */
    boolean isTimerExpired() {
        if(obstacleData[hudState * 3].length != 0)
            if(obstacleData[hudState * 3][2] <= 0)
                return true;
            else
                return false;
        else
            return false;
    }

    /**
     * True when the stage has no timer or ticks remain.
     */
    boolean hasTimeLeft() {
        if(obstacleData[hudState * 3].length == 0)
            return true;
        if(obstacleData[hudState * 3][2] > 0)
            return true;
        else
            return false;
    }

    /**
     * True when the stage has both timer and count rules, has no timer, or the player has reached
     * the timer's segment.
     */
    boolean isBelowLimit() {
        int units = distance / segmentSize[0][0];
        if(obstacleData[hudState * 3].length != 0 && obstacleData[hudState * 3 + 2].length != 0)
            return true;
        if(obstacleData[hudState * 3].length == 0)
            return true;
        if(units >= obstacleData[hudState * 3][0])
            return true;
        else
            return false;
    }

    /**
     * True when the stage has both rules, or the player is still short of the timer's segment;
     * false when there is no timer.
     */
    boolean isAboveLimit() {
        int units = distance / segmentSize[0][0];
        if(obstacleData[hudState * 3].length != 0 && obstacleData[hudState * 3 + 2].length != 0)
            return true;
        if(obstacleData[hudState * 3].length == 0)
            return false;
        if(units < obstacleData[hudState * 3][0])
            return true;
        else
            return false;
    }

    /**
     * Activates the rival once it reaches the stage's target; checkGameOver treats that as a
     * failure.
     */
    boolean tryStartEvent() {
        if(rival != null) {
            if(obstacleData[hudState * 3 + 1].length == 0)
                return false;
            if(rival.getPosition() >= obstacleData[hudState * 3 + 1][1]) {
                rival.activate();
                resetAnimTimer(1);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Removes the rival and returns true when the stage has no rival rule or the player has
     * reached the target.
     */
    boolean clearOpponentIfPassed() {
        int units = distance / segmentSize[0][0];
        if(obstacleData[hudState * 3 + 1].length == 0) {
            rival = null;
            return true;
        }
        if(units >= obstacleData[hudState * 3 + 1][1]) {
            rival = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Misses reaching the allowed number; false without a count rule.
     */
    boolean isCountReached() {
        if(obstacleData[hudState * 3 + 2].length == 0)
            return false;
        if(obstacleData[hudState * 3 + 2][0] >= obstacleData[hudState * 3 + 2][1])
            return true;
        else
            return false;
    }

    /**
     * Hits reaching the needed number; true without a count rule.
     */
    boolean isSecondCountReached() {
        if(obstacleData[hudState * 3 + 2].length == 0)
            return true;
        if(obstacleData[hudState * 3 + 2][2] >= obstacleData[hudState * 3 + 2][3])
            return true;
        else
            return false;
    }

    /**
     * None in the mode without saved progress; missions use the stage's rival start, and
     * competition starts at 0 except in the tutorial.
     */
    RacerState createOpponent() {
        if(eventEnabled == 0)
            return null;
        if(autoMode == 0) {
            if(obstacleData[hudState * 3 + 1].length != 0 && rival == null)
                return new RacerState(obstacleData[hudState * 3 + 1][0], limits[11]);
            else
                return null;
        }
        return trackIndex == 0 ? null : new RacerState((short)0, limits[11]);
    }

    /**
     * One tick per frame, shown as 100 ms each by drawHud.
     */
    void decrementCount() {
        if(obstacleData[hudState * 3].length != 0)
            obstacleData[hudState * 3][2]--;
    }

    void checkGameOver() {
        // non-short-circuit on purpose: tryStartEvent() must always run
        if((isTimerExpired() && isAboveLimit()) | tryStartEvent() | isCountReached()) {
            paused = true;
            playSound(7);
            gameState = 5;
            resetAnimTimer(0);
            effectPhase = 0;
        }
    }

    /**
     * When every check holds, the next stage starts with 20 frames of text; after the last stage,
     * completion is flagged and the car coasts. clearOpponentIfPassed runs only if the first two
     * hold, and may remove the rival.
     */
    void advanceStage() {
        if(hasTimeLeft() && isBelowLimit() && clearOpponentIfPassed() && isSecondCountReached()) {
            hudState++;
            countdown = 20;
            if(hudState == obstacleData.length / 3) {
                crashed = true;
                playSound(6);
                gameState = 5;
                resetAnimTimer(0);
                effectPhase = 0;
            }
        }
    }

    /**
     * Creates the rival lazily; in missions, stage 0 starts it after the countdown and later
     * stages when the player is within 5 segments; in competition it starts after the countdown.
     */
    void updateOpponent() {
        if(!crashed)
            if(rival == null)
                rival = createOpponent();
            else if(autoMode == 0) {
                int units = distance / segmentSize[0][0];
                if(rival.isWaiting() && ((hudState == 0 && gameState != 0) | (hudState > 0 && rival.getPosition() - units <= 5))) {
                    rival.startRace();
                    resetAnimTimer(1);
                }
            } else if(rival.isWaiting() && gameState != 0) {
                rival.startRace();
                resetAnimTimer(1);
            }
    }

    /**
     * Pickup box: image-sized, centred a quarter in from the chosen edge at the row's far y; true
     * if any strip of the player's car overlaps it.
     */
    boolean hitTestSpriteRight(short sprite[]) {
        int units = distance / segmentSize[0][0];
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;
        short spr[] = buildSpanTable(carSprites[activeSide][frameIndex]);
        int row = sprite[0] - units;
        if(sprite[1] == -1) {
            w = digitImages[sprite[3]][0].getWidth();
            h = digitImages[sprite[3]][0].getHeight();
            x = playerStats[0][row][2] - playerStats[0][row][3] >> 2;
            x = (playerStats[0][row][3] + x) - (w >> 1);
            y = playerStats[1][row][3];
        } else {
            w = digitImages[sprite[3]][0].getWidth();
            h = digitImages[sprite[3]][0].getHeight();
            x = playerStats[0][row][2] - playerStats[0][row][3] >> 2;
            x = (playerStats[0][row][2] - x) - (w >> 1);
            y = playerStats[1][row][3];
        }
        boolean flag = false;
        int i = spr.length / 4 - 1;
        do {
            if(i <= -1)
                break;
            if(overlapsRect(centerX - (carSprites[activeSide][frameIndex][0] >> 1) + spr[i * 4], (y - carSprites[activeSide][frameIndex][1]) + spr[i * 4 + 1], spr[i * 4 + 2], spr[i * 4 + 3], x, y, w, h)) {
                i = -1;
                flag = true;
            }
            i--;
        } while(true);
        return flag;
    }

    /**
     * Hazard box: the same bar drawn by drawHazards (2*(15-row) wide, full row height), tested
     * against each strip of the player's car.
     */
    boolean hitTestSpriteLeft(short sprite[]) {
        int units = distance / segmentSize[0][0];
        int x = 0;
        int y = 0;
        int h = 0;
        int w = 0;
        short spr[] = buildSpanTable(carSprites[activeSide][frameIndex]);
        int span = 15 - (sprite[0] - units);
        int row = sprite[0] - units;
        if(sprite[1] == -1) {
            x = (playerStats[0][row][2] - playerStats[0][row][3] >> 2) - span;
            x = playerStats[0][row][3] + x;
            y = playerStats[1][row][3];
            span <<= 1;
            h = playerStats[1][row][0] - playerStats[1][row][3];
        } else {
            x = (playerStats[0][row][2] - playerStats[0][row][3] >> 2) + span;
            x = playerStats[0][row][2] - x;
            y = playerStats[1][row][3];
            span <<= 1;
            h = playerStats[1][row][0] - playerStats[1][row][3];
        }
        boolean flag = false;
        int idx = spr.length / 4 - 1;
        do {
            if(idx <= -1)
                break;
            if(overlapsRect(centerX - (carSprites[activeSide][frameIndex][0] >> 1) + spr[idx * 4], (y - carSprites[activeSide][frameIndex][1]) + spr[idx * 4 + 1], spr[idx * 4 + 2], spr[idx * 4 + 3], x, y, span, h)) {
                idx = -1;
                flag = true;
            }
            idx--;
        } while(true);
        return flag;
    }

    /**
     * Speed shows as speed/2 "kph"; bars are speed*7/cap, limited to 7, so half the cap shows 3;
     * missions add hits and total, stage time and stage text, and competition adds the race clock.
     */
    void drawHud() {
        if(gameState != 0) {
            int textY = 5;
            int speedY = screenHeight - 10;
            if(gameMode == 1) {
                textY = 20;
                speedY = screenHeight - 10;
            }
            drawText((new StringBuffer()).append(speed >> 1).append("kph").toString(), screenWidth - 48, speedY - 7, 16 | 4, 0, false);
            int bars = (speed * explosionImages.length) / limits[0] >= explosionImages.length ? explosionImages.length : (speed * explosionImages.length) / limits[0];
            for(int bar = 0; bar < bars; bar++)
                graphics.drawImage(explosionImages[bar], gaugePoints[bar][0] - 8, gaugePoints[bar][1], 16 | 4);

            if(autoMode == 0) {
                if(!crashed) {
                    if(obstacleData[hudState * 3 + 2].length != 0)
                        drawText((new StringBuffer()).append(obstacleData[hudState * 3 + 2][2]).append("/").append(obstacleData[hudState * 3 + 2][4]).toString(), centerX - 55, textY, 16 | 4, 0, false);
                    if(obstacleData[hudState * 3].length != 0)
                        drawText(formatTime(obstacleData[hudState * 3][2] * 100), screenWidth - 56, textY, 16 | 4, 0, false);
                    if(countdown > 0) {
                        graphics.setColor(0xffffff);
                        for(int line = 0; line < labels[hudState].length; line++)
                            drawText(labels[hudState][line], 25, 60 + line * 10, 16 | 4, 0, line == 0);

                    }
                }
            } else {
                drawText(formatTime(frameCount * 100), screenWidth - 56, textY, 16 | 4, 0, false);
            }
        }
    }

    void drawFramedBox(int x, int y, int w, int h, int lines, int edge) {
        int colors[] = colorTable[activeSide];
        graphics.setColor(colors[1]);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(colors[0]);
        for(int k = 0; k <= lines; k++) {
            graphics.drawLine(x, (y + k * h) - k, (x + edge) - 1, (y + k * h) - k);
            graphics.drawLine((x + w) - edge, (y + k * h) - k, (x + w) - 1, (y + k * h) - k);
            if(lines == 0) {
                graphics.drawLine(x, ((y + k * h) - k) + 1, x, ((y + k * h) - k) + 1);
                graphics.drawLine((x + w) - 1, ((y + k * h) - k) + 1, (x + w) - 1, ((y + k * h) - k) + 1);
                graphics.setColor(colors[2]);
                graphics.drawLine(x + 1, ((y + k * h) - k) + 1, (x + w) - 2, ((y + k * h) - k) + 1);
                graphics.drawLine(x + 1, ((y + k * h) - k) + 2, (x + w) - 2, ((y + k * h) - k) + 2);
            }
        }

    }

    /**
     * Gain per frame: limits[7] from a stop, otherwise (limits[5]/(limits[6]*speed))>>6 capped at
     * 20, so it falls as speed rises.
     */
    int computeSpeedValue(int level) {
        if(level == 0)
            return limits[7];
        int value = ((limits[5] / (limits[6] * level)) >> 6);
        return (value <= 20 ? value : 20);
    }

    /**
     * Constant loss per frame for the car that ignores the argument.
     */
    int computeSkidOffset(int level) {
        return -(limits[8] / limits[9] >> 15);
    }

    /**
     * Loading steps 0 to 3: allocate arrays, then read packed file 0 in one fixed order that must
     * match the file, then the bonus icons from file 3.
     */
    void loadImages() {
        switch(frameCount) {
        case 0:
            bigImages = new Image[3][5][2];
            carImageSets = new Image[2][3][2];
            effectFrames = new Image[4];
            flagImages = new Image[8];
            arrowImages = new Image[5][5];
            break;

        case 1:
            digitImages = new Image[5][4];
            fontImages = new Image[116];
            arrowImages2 = new Image[3];
            carImages2 = new Image[8];
            explosionImages = new Image[7];
            break;

        case 2:
            int index = baseIndices[0];
            for(int i = 0; i < bigImages.length; i++) {
                for(int j = 0; j < bigImages[i].length - 3; j++) {
                    for(int k = 0; k < bigImages[i][j].length; k++) {
                        bigImages[i][j][k] = loadPackedImage(index);
                        index++;
                    }

                }

                // The last three steer levels use one image for both phases.
                for(int j = bigImages[i].length - 3; j < bigImages[i].length; j++) {
                    bigImages[i][j][0] = loadPackedImage(index);
                    bigImages[i][j][1] = bigImages[i][j][0];
                    index++;
                }

            }

            for(int i = 0; i < effectFrames.length; i++) {
                effectFrames[i] = loadPackedImage(index);
                index++;
            }

            for(int i = 0; i < flagImages.length; i++) {
                flagImages[i] = loadPackedImage(index);
                index++;
            }

            for(int i = 0; i < arrowImages.length - 1; i++) {
                for(int j = 0; j < arrowImages[i].length; j++) {
                    arrowImages[i][j] = loadPackedImage(index);
                    index++;
                }

            }

            for(int i = 0; i < digitImages.length; i++) {
                for(int j = 0; j < digitImages[i].length; j++) {
                    digitImages[i][j] = loadPackedImage(index);
                    index++;
                }

            }

            for(int i = 0; i < fontImages.length; i++) {
                fontImages[i] = loadPackedImage(index);
                index++;
            }

            for(int i = 0; i < arrowImages2.length; i++) {
                arrowImages2[i] = loadPackedImage(index);
                index++;
            }

            for(int i = 0; i < carImageSets.length; i++) {
                for(int j = 0; j < carImageSets[i].length - 1; j++) {
                    for(int k = 0; k < carImageSets[i][j].length; k++) {
                        carImageSets[i][j][k] = loadPackedImage(index);
                        index++;
                    }

                }

                for(int j = carImageSets[i].length - 1; j < carImageSets[i].length; j++) {
                    carImageSets[i][j][0] = loadPackedImage(index);
                    carImageSets[i][j][1] = carImageSets[i][j][0];
                    index++;
                }

            }

            for(int i = 0; i < carImages2.length; i++) {
                carImages2[i] = loadPackedImage(index);
                index++;
            }

            for(int i = 0; i < explosionImages.length; i++) {
                explosionImages[i] = loadPackedImage(index);
                index++;
            }

            cacheBytes[0] = null;
            break;

        case 3:
            bonusIcons = new Image[5];
            int iconIndex = baseIndices[3];
            for(int i = 0; i < bonusIcons.length; i++) {
                bonusIcons[i] = loadPackedImage(iconIndex);
                iconIndex++;
            }

            cacheBytes[3] = null;
            break;
        }
    }

    /**
     * Reads each sound's slice from data5 after skipping to its start plus one, opening the file
     * again per sound; a failure leaves that slot null and playSound ignores it.
     */
    void loadSounds() {
        sounds = new Sound[8];
        for(int i = 0; i < sounds.length; i++)
            try {
                InputStream in = getClass().getResourceAsStream("data5");
                DataInputStream stream = new DataInputStream(in);
                int offsets[] = {
                    0, 714, 8796, 15286, 19138, 21956, 29408, 34076, 43736
                };
                byte data[] = new byte[offsets[i + 1] - offsets[i]];
                stream.skip(offsets[i] + 1);
                for(int j = 0; j < data.length; j++)
                    data[j] = stream.readByte();
                stream.close();

                sounds[i] = new Sound(data, 5);
            }
            catch(Exception exception) {
                exception.printStackTrace();
            }

    }

    /**
     * Reads the current track's slice from data1 (track 1 is bytes 1296 to 1615, 320 bytes), drops
     * all race arrays, then parses twelve span tables and the stage text in fixed order.
     */
    void loadLevelData() {
        try {
            int offsets[] = {
                0, 1295, 1615, 1948, 2358, 2615, 3059, 3464, 3850, 4148, 
                4782, 5193, 5520, 6010, 6332, 7043, 7524, 7920, 8558
            };
            if(cacheRows[0] == null) {
                InputStream in = getClass().getResourceAsStream("data1");
                DataInputStream stream = new DataInputStream(in);
                cacheRows[0] = new byte[offsets[offsets.length - 1] + 1];
                for(int i = 0; i < cacheRows[0].length; i++)
                    cacheRows[0][i] = stream.readByte();

                stream.close();
            }
            int offset = offsets[trackIndex];
            byte data[] = new byte[offsets[trackIndex + 1] - offsets[trackIndex]];
            System.arraycopy(cacheRows[0], offset + 1, data, 0, data.length);
            int start = 0;
            int cursor[] = {
                start
            };
            releaseArrays();
            boundsB = readShortTable(data, boundsB, cursor);
            colorMap = readShortTable(data, colorMap, cursor);
            barriers = readShortTable(data, barriers, cursor);
            checkpoints = readShortTable(data, checkpoints, cursor);
            bridges = readShortTable(data, bridges, cursor);
            effectData = readShortTable(data, effectData, cursor);
            cornerSegments = readShortTable(data, cornerSegments, cursor);
            obstacles = readShortTable(data, obstacles, cursor);
            carSlots = readShortTable(data, carSlots, cursor);
            lapEvents = readShortTable(data, lapEvents, cursor);
            bonusEvents = readShortTable(data, bonusEvents, cursor);
            obstacleData = readShortTable(data, obstacleData, cursor);
            labels = parseStrings(data, labels, cursor);
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Layout: a count byte, then per row a length byte and 16-bit values low byte first, so 0x34
     * 0x12 gives 0x1234; counts above 127 are read as negative. The table argument is replaced.
     */
    short[][] readShortTable(byte indexBuffer[], short table[][], int cursor[]) {
        byte size = indexBuffer[cursor[0]];
        cursor[0]++;
        table = new short[size][];
        for(int i = 0; i < size; i++) {
            byte len = indexBuffer[cursor[0]];
            cursor[0]++;
            short sub[] = new short[len];
            for(int j = 0; j < len; j++) {
                int low = indexBuffer[cursor[0]];
                cursor[0]++;
                int high = indexBuffer[cursor[0]];
                cursor[0]++;
                high <<= 8;
                short value = (short)(low & 255 | high);
                sub[j] = value;
            }

            table[i] = sub;
        }

        return table;
    }

    /**
     * Same layout with 32-bit values, low byte first.
     */
    int[][] readIntTable(byte indexBuffer[], int table[][], int cursor[]) {
        byte size = indexBuffer[cursor[0]];
        cursor[0]++;
        table = new int[size][];
        for(int i = 0; i < size; i++) {
            byte len = indexBuffer[cursor[0]];
            cursor[0]++;
            int sub[] = new int[len];
            for(int j = 0; j < len; j++) {
                byte first = indexBuffer[cursor[0]];
                cursor[0]++;
                byte second = indexBuffer[cursor[0]];
                cursor[0]++;
                byte third = indexBuffer[cursor[0]];
                cursor[0]++;
                byte fourth = indexBuffer[cursor[0]];
                cursor[0]++;
                // little-endian
                sub[j] = (fourth & 0xff) << 24 | (third & 0xff) << 16 | (second & 0xff) << 8 | first & 0xff;
            }

            table[i] = sub;
        }

        return table;
    }

    /**
     * Same layout with single-byte values.
     */
    byte[][] readByteTable(byte indexBuffer[], byte table[][], int cursor[]) {
        byte size = indexBuffer[cursor[0]];
        cursor[0]++;
        table = new byte[size][];
        for(int i = 0; i < size; i++) {
            byte len = indexBuffer[cursor[0]];
            cursor[0]++;
            byte sub[] = new byte[len];
            for(int j = 0; j < len; j++) {
                byte value = indexBuffer[cursor[0]];
                cursor[0]++;
                sub[j] = value;
            }

            table[i] = sub;
        }

        return table;
    }

    /**
     * Three levels: a count byte, then per entry a sub-count and rows of length-prefixed bytes.
     */
    byte[][][] readByte3Table(byte indexBuffer[], byte table[][][], int cursor[]) {
        byte size = indexBuffer[cursor[0]];
        cursor[0]++;
        table = new byte[size][][];
        for(int i = 0; i < size; i++) {
            byte count = indexBuffer[cursor[0]];
            cursor[0]++;
            byte sub[][] = new byte[count][];
            for(int j = 0; j < count; j++) {
                byte len = indexBuffer[cursor[0]];
                cursor[0]++;
                byte sub2[] = new byte[len];
                for(int l = 0; l < len; l++) {
                    byte value = indexBuffer[cursor[0]];
                    cursor[0]++;
                    sub2[l] = value;
                }

                sub[j] = sub2;
            }

            table[i] = sub;
        }

        return table;
    }

    /**
     * Three levels of 32-bit values, low byte first.
     */
    int[][][] readInt3Table(byte indexBuffer[], int table[][][], int cursor[]) {
        byte size = indexBuffer[cursor[0]];
        cursor[0]++;
        table = new int[size][][];
        for(int i = 0; i < size; i++) {
            byte count = indexBuffer[cursor[0]];
            cursor[0]++;
            int sub[][] = new int[count][];
            for(int j = 0; j < count; j++) {
                byte len = indexBuffer[cursor[0]];
                cursor[0]++;
                int sub2[] = new int[len];
                for(int l = 0; l < len; l++) {
                    byte first = indexBuffer[cursor[0]];
                    cursor[0]++;
                    byte second = indexBuffer[cursor[0]];
                    cursor[0]++;
                    byte third = indexBuffer[cursor[0]];
                    cursor[0]++;
                    byte fourth = indexBuffer[cursor[0]];
                    cursor[0]++;
                    // little-endian
                    sub2[l] = (fourth & 0xff) << 24 | (third & 0xff) << 16 | (second & 0xff) << 8 | first & 0xff;
                }

                sub[j] = sub2;
            }

            table[i] = sub;
        }

        return table;
    }

	/**
	 * Reads a table of strings from raw byte data. Each char is stored as two bytes, high byte first.
	 * pos[0] is the read position and is advanced past the data read.
	 */
	String[][] parseStrings(byte[] data, String[][] table, int[] pos)
	{
		// Layout: group count, then per group a string count, then per string a length and its
		// chars; the table argument is replaced.
		String[][] result = new String[data[pos[0]++]][];
		for(int g = 0;g < result.length;g++)
		{
			result[g] = new String[data[pos[0]++]];
			for(int r = 0;r < result[g].length;r++)
			{
				StringBuffer buffer = new StringBuffer();
				int len = data[pos[0]++];
				for(int c = 0;c < len;c++)
				{
					int hi = data[pos[0]++];
					int lo = data[pos[0]++];
					buffer.append((char)((hi << 8) | (lo & 0xFF)));
				}
				result[g][r] = new String(buffer);
			}
		}
		return result;
	}

	/**
	 * Loads the 33 label images once and frees file 1's bytes.
	 */
	void loadTrackImages()
	{
		if(digitFrames == null)
		{
			digitFrames = new Image[33];
			for(int k = 0,index = baseIndices[1];k < digitFrames.length;k++)
				digitFrames[k] = loadPackedImage(index++);
			cacheBytes[1] = null;
		}
	}

	/**
	 * Drops every track table and race array; race code must not run again until loadLevelData and
	 * initArrays have run.
	 */
	void releaseArrays()
	{
		boundsB = null;
		colorMap = null;
		barriers = null;
		checkpoints = null;
		bridges = null;
		effectData = null;
		cornerSegments = null;
		obstacles = null;
		carSlots = null;
		lapEvents = null;
		bonusEvents = null;
		obstacleData = null;
		labels = null;
		bodyY = null;
		playerStats = null;
		lineQuads = null;
		activeFlags = null;
		laneTimes = null;
		gearRatios = null;
		carOnScreen = null;
		edgeCoords = null;
		collisionBox = null;
		traffic = null;
		cellObjects = null;
		pitData = null;
		dust = null;
		animTimers = null;
		rival = null;
	}

	/**
	 * Allocates race arrays for 15 rows; burst timers start at their idle value.
	 */
	void initArrays()
	{
		bodyY = new short[4];
		playerStats = new int[2][15][4];
		lineQuads = new int[2][15][4];
		activeFlags = new boolean[15];
		laneTimes = new int[3][2][15][4];
		gearRatios = new int[2][8];
		carOnScreen = new boolean[15];
		edgeCoords = new int[4][2][15][4];
		collisionBox = new int[2][2][4];
		traffic = new Vector(10);
		cellObjects = new RacerDriver[1][18];
		pitData = new short[3][4];
		dust = new short[3][5];
		animTimers = new short[2];
		for(int t_ = 0;t_ < animTimers.length;t_++)
			animTimers[t_] = (short)carImages2.length;
	}

	/**
	 * Draws the horizon at the far row's y, shifted against the road centre (the second layer at
	 * half the rate), with a copy beside each so no edge shows; fills the sky above with a colour
	 * per set and variant; with no second layer, a random sky sprite appears every fourth frame.
	 */
	void drawRaceScene()
	{
		int leftX = (screenWidth - (playerStats[0][14][3] + playerStats[0][14][2] >> 1));
		int rightX = ((screenWidth*3>>2) - (playerStats[0][14][3] + playerStats[0][14][2] >> 2));
		if(iconImages[(carSlots[0][0] << 2) + (frameParity<<1) + 1] != null)
		{
			graphics.drawImage(iconImages[(carSlots[0][0] << 2) + (frameParity<<1) + 1], rightX, playerStats[1][14][3], 32 | 1);
			if(rightX > centerX)
				graphics.drawImage(iconImages[(carSlots[0][0] << 2) + (frameParity<<1) + 1], rightX - centerX, playerStats[1][14][3], 32 | 8);
			else
				graphics.drawImage(iconImages[(carSlots[0][0] << 2) + (frameParity<<1) + 1], rightX + centerX, playerStats[1][14][3], 32 | 4);
		}
		graphics.drawImage(iconImages[(carSlots[0][0] << 2) + (frameParity<<1)], leftX, playerStats[1][14][3], 32 | 1);
		if(leftX > centerX)
			graphics.drawImage(iconImages[(carSlots[0][0] << 2) + (frameParity<<1)], leftX - centerX, playerStats[1][14][3], 32 | 8);
		else
			graphics.drawImage(iconImages[(carSlots[0][0] << 2) + (frameParity<<1)], leftX + centerX, playerStats[1][14][3], 32 | 4);
		if(playerStats[1][14][3] - iconImages[(carSlots[0][0] << 2) + (frameParity<<1)].getHeight() > 0)
		{
			// fill the sky above the background image
			int[][] scale = {{0x56B5FF,0x04067F},{0x54B5FD,0x35BCFF}};
			graphics.setColor(scale[carSlots[0][0]][frameParity]);
			graphics.fillRect(0, 0, screenWidth, playerStats[1][14][3] - iconImages[(carSlots[0][0] << 2) + (frameParity<<1)].getHeight() + 1);
		}
		if(iconImages[(carSlots[0][0] << 2) + (frameParity<<1) + 1] == null)
		{
			if(frameCount%4 == 0)
			{
				int col = (int)(System.currentTimeMillis()%screenWidth);
				int row = (int)(System.currentTimeMillis()%(playerStats[1][14][3] - iconImages[(carSlots[0][0] << 2) + (frameParity<<1)].getHeight()));
				int flag = (int)(System.currentTimeMillis()%3);
				graphics.drawImage(flagImages[5+flag], col, row, 2 | 1);
			}
		}
	}

	/**
	 * Converts a character into its digit sprite index; unknown characters give 0.
	 */
	int charToDigit(char ch)
	{
		int value = 0;
		if(ch >= '0' && ch <= '9')
			value = ch - '0';
		else if(ch == 'k')
			value = 10;
		else if(ch == 'p')
			value = 11;
		else if(ch == 'h')
			value = 12;
		else if(ch == '\uff1a')
			value = 13;
		else if(ch == '/')
			value = 14;
		return value;
	}

	/**
	 * Runs a menu page for page 0 (main) or page 1 (pause): up and down cycle the page cursor,
	 * fire acts, and soft right goes back.
	 */
	void handleInput(int page)
	{
		final int keys = pressedKeys;
		pressedKeys = 0;
		// state to switch to for each menu entry
		byte[][][] lNA = {{{8,8,7,7,7,27},{7},{7},{7}},
				{{20,16,29,29,29,6},{29},{29},{29}}};
		// menu page to open for each menu entry
		byte[][][] nextMenus = {{{0,0,1,2,3,0},{0},{0},{0}},
				{{0,0,1,2,3,0},{0},{0},{0}}};
		// Cursor limits per page: six entries on page 0, three text blocks on page 1, one on the
		// rest.
		byte[][] maxValues = {{5,2,0,0},{5,2,0,0}};
		if((keys&0x8002) != 0)
		{
			byteBuffer[animPhase]--;
			if(byteBuffer[animPhase] < 0)
				byteBuffer[animPhase] = maxValues[page][animPhase];
			playSound(0);
		}
		else if((keys&0x200004) != 0)
		{
			byteBuffer[animPhase]++;
			if(byteBuffer[animPhase] > maxValues[page][animPhase])
				byteBuffer[animPhase] = 0;
			playSound(0);
		}
		// On the settings page, fire toggles the switch under the cursor; turning sound on plays a
		// click.
		if((animPhase == 3)&(keys&0x40460) != 0)
		{
			enabledFlags[byteBuffer[animPhase]] = !enabledFlags[byteBuffer[animPhase]];
			if(byteBuffer[animPhase] != 1)
				playSound(0);
		}
		switch(animPhase)
		{
			case 0:
				if((keys&0x40460) != 0)
				{
					// Main entries 0 and 1 open the car menu and set the mode; 2 to 4 open
					// sub-pages; 5 exits (27); the pause page maps 0 to resume (20), 1 to reload
					// (16) and 5 to the main menu (6).
					nextState = lNA[page][animPhase][byteBuffer[animPhase]];
					if(page == 0 && byteBuffer[animPhase] <= 1)
						eventEnabled = byteBuffer[animPhase];
					animPhase = nextMenus[page][animPhase][byteBuffer[animPhase]];
					if(animPhase == 1 | animPhase == 2)
						menuItems2 = loadStringSegment(animPhase - 1, menuItems2);
					playSound(0);
					pressedKeys = 0;
					heldKeys = 0;
				}
				else if((keys&(0x80)) != 0)
				{
					// Soft right resumes the race from pause, and goes back to the intro from the
					// main menu.
					if(page == 1)
					{
						nextState = lNA[page][animPhase][0];
					}
					else
						nextState = 4;
					playSound(0);
				}
				break;
			case 1:
			case 2:
			case 3:
				if((keys&(0x80)) != 0)
				{
					nextState = lNA[page][animPhase][0];
					animPhase = nextMenus[page][animPhase][0];
					menuItems2 = null;
					playSound(0);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Draws the menu page; on the list page the selected entry uses its highlight image and a bar,
	 * and the others use the next image.
	 */
	void drawMenu(int page)
	{
		graphics.drawImage(backgroundImages[0], 0, 0, 16 | 4);
		graphics.drawImage(backgroundImages[1], 30, 71, 16 | 4);
		switch(animPhase)
		{
			case 0:
			{
				int[][] iconPlusTabSelectID = {{8,10,12,14,16,18},{21,23,12,14,16,25}};
				graphics.drawImage(backgroundImages[4+page*16], 31, 16, 16 | 1);
				for(int row = 0;row < iconPlusTabSelectID[page].length;row++)
				{
					if(row == byteBuffer[animPhase])
					{
						graphics.drawImage(backgroundImages[iconPlusTabSelectID[page][row]], 20, 66 + row * 20, 16 | 4);
						graphics.drawImage(backgroundImages[3], 0, 63 + row * 20, 16 | 4);
					}
					else
						graphics.drawImage(backgroundImages[iconPlusTabSelectID[page][row] + 1], 20, 66 + row * 20, 16 | 4);
				}
				drawArrows(3);
			}
			break;
			case 1:
				graphics.drawImage(backgroundImages[5], 31, 16, 16 | 1);
				graphics.drawImage(backgroundImages[12], 16, 46, 16 | 4);
				for(int row2 = 0;row2 < menuItems2[byteBuffer[animPhase]].length;row2++)
					drawText(menuItems2[byteBuffer[animPhase]][row2], 30, 71+row2*9, 16 | 4, 0, row2 == 0);
				drawArrows(2);
				break;
			case 2:
				graphics.drawImage(backgroundImages[6], 31, 16, 16 | 1);
				graphics.drawImage(backgroundImages[14], 16, 46, 16 | 4);
				for(int row2 = 0;row2 < menuItems2[byteBuffer[animPhase]].length;row2++)
					drawText(menuItems2[byteBuffer[animPhase]][row2], 30, 71 + row2*9, 16 | 4, 0, row2 == 0);
				drawArrows(2);
				break;
			case 3:
			{
				graphics.drawImage(backgroundImages[7], 31, 16, 16 | 1);
				graphics.drawImage(backgroundImages[16], 16, 46, 16 | 4);
				String[] texts = {"sound         "};
				for(int row2 = 0;row2 < texts.length;row2++)
					drawText(texts[row2] + (enabledFlags[row2] ? "on" : "off"), 40, 80 + row2 * 30, 16 | 4, byteBuffer[animPhase] == row2 ? 0 : 1, true);
				drawArrows(3);
			}
			break;
		}
	}

	/**
	 * Parses text block index from the data2 resource; the raw bytes are cached in cacheRows[1].
	 */
	String[][] loadStringSegment(int index, String[][] table)
	{
		try
		{
			// Text block index ends; block 0 starts at byte 1, since the file's first byte is
			// skipped.
			final int[] SEGMENT_BOUNDS = {0,896,1043,2411};
			if(cacheRows[1] == null)
			{
				InputStream is = getClass().getResourceAsStream("data2");
				DataInputStream dis = new DataInputStream(is);
				cacheRows[1] = new byte[SEGMENT_BOUNDS[SEGMENT_BOUNDS.length-1]+1];
				for(int k = 0;k < cacheRows[1].length;k++)
					cacheRows[1][k] = dis.readByte();
				dis.close();
			}
			int base = SEGMENT_BOUNDS[index];
			byte[] slice = new byte[SEGMENT_BOUNDS[index+1]-SEGMENT_BOUNDS[index]];
			System.arraycopy(cacheRows[1], base+1, slice, 0, slice.length);
			table = parseStrings(slice, table, new int[]{0});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return table;
	}

	/**
	 * Fills out with 12 values from the data3 tables for the current side and indices,
	 * then releases the tables.
	 */
	void fillTableValues(int[] out)
	{
		loadTableData();
		// Each stat's level selects a row for the car group: speed cap from stat 0, steering
		// values from stat 1, acceleration from stat 2, braking from stat 3.
		out[0] = boundsA[activeSide][indices[0]];
		out[1] = curveTable[activeSide][indices[1]][0];
		out[2] = curveTable[activeSide][indices[1]][1];
		out[3] = curveTable[activeSide][indices[1]][2];
		out[4] = offsetTable[activeSide][indices[2]];
		out[5] = distanceTable[activeSide][indices[2]][0];
		out[6] = distanceTable[activeSide][indices[2]][1];
		out[7] = distanceTable[activeSide][indices[2]][2];
		out[8] = heightTable[activeSide][indices[3]][0];
		out[9] = heightTable[activeSide][indices[3]][1];
		out[10] = laneTable[activeSide][indices[3]];
		// Rival value from the other group: tracks 1 to 6 use column 0, 7 to 12 column 4
		// ((8-1)/6<<2 = 4), then 8, minus 100.
		out[11] = boundsA[1-activeSide][(trackIndex == 0 ? trackIndex : trackIndex-1)/6<<2]-100;
		boundsA = null;
		curveTable = null;
		offsetTable = null;
		distanceTable = null;
		heightTable = null;
		laneTable = null;
	}

	/**
	 * Reads data3 once into cache and parses six car tables in fixed order.
	 */
	void loadTableData()
	{
		try
		{
			if(cacheRows[2] == null)
			{
				InputStream is = getClass().getResourceAsStream("data3");
				DataInputStream dis2 = new DataInputStream(is);
				cacheRows[2] = new byte[613+2+3];
				for(int k = 0;k < cacheRows[2].length;k++)
					cacheRows[2][k] = dis2.readByte();
				dis2.close();
			}
			int[] parseInt = {0};
			boundsA = (readShortTable(cacheRows[2], boundsA, parseInt));
			curveTable = (readByte3Table(cacheRows[2], curveTable, parseInt));
			offsetTable = (readByteTable(cacheRows[2], offsetTable, parseInt));
			distanceTable = (readInt3Table(cacheRows[2], distanceTable, parseInt));
			heightTable = (readInt3Table(cacheRows[2], heightTable, parseInt));
			laneTable = (readByteTable(cacheRows[2], laneTable, parseInt));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads data4 and parses seven global tables: road shape, car shapes, prices, awards, traffic
	 * shapes and starts; the order must match the file.
	 */
	void loadLevelData2()
	{
		try
		{
			InputStream is2 = getClass().getResourceAsStream("data4");
			DataInputStream dis3 = new DataInputStream(is2);
			byte[] data = new byte[1525];
			for(int i = 0;i < data.length;i++)
				data[i] = dis3.readByte();
		
			int[] parseInt = {0};
			laneEdges = (readShortTable(data, laneEdges, parseInt));
			segmentSize = (readByteTable(data, segmentSize, parseInt));
			carSprites = (readByte3Table(data, carSprites, parseInt));
			tunePrices = (readShortTable(data, tunePrices, parseInt));
			awardTable = (readShortTable(data, awardTable, parseInt));
			bonusData = (readByte3Table(data, bonusData, parseInt));
			startPositions = (readShortTable(data, startPositions, parseInt));
			dis3.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Bit 1 draws the left hint and bit 2 the right hint; bit 4 draws a third image at the left
	 * position.
	 */
	void drawArrows(int mask)
	{
		if((mask&1) != 0)
			graphics.drawImage(arrowImages2[0], 5, screenHeight-4, 4|32);
		if((mask&2) != 0)
			graphics.drawImage(arrowImages2[1], screenWidth-5, screenHeight-4, 8|32);
		if((mask&4) != 0)
			graphics.drawImage(arrowImages2[2], 5, screenHeight-4, 4|32);
	}

	/**
	 * Stops every sound so only one plays, then plays once if sound is on; errors are ignored.
	 */
	void playSound(int sound)
	{
		try
		{
			stopSounds();
			if(enabledFlags[0])
				sounds[sound].play(1);
		}
		catch(Exception e)
		{
		}
	}

	void stopSounds()
	{
		try
		{
			for(int i = 0;i < sounds.length;i++)
				if(sounds[i] != null)
					sounds[i].stop();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Advances the tutorial only in its competition run and only when idx is the current step;
	 * step 6 moves the car to x 40 and spawns pickup 0, and steps 8 to 16 spawn item (step-6)/2,
	 * so 16 spawns a hazard.
	 */
	void advanceTutorial(int idx)
	{
		if(eventEnabled == 1 && trackIndex == 0 && hudState==idx && autoMode !=0)
		{
			hudState++;
			countdown = 20;
			switch(hudState)
			{
				case 6:
					carX = 40;
					addEvent(0);
					break;
				case 8:
				case 10:
				case 12:
				case 14:
				case 16:
					addEvent(hudState-6>>1);
					break;
			}
		}
	}

	/**
	 * Shows the current tutorial text; once past the last step, state 23 ends the tutorial.
	 */
	void drawHelpText()
	{
		if(eventEnabled == 1 && trackIndex == 0 && autoMode !=0)
			if(hudState < labels.length)
			{
				graphics.setColor(0xFFFFFF);
				for(int line = 0;line < labels[hudState].length;line++)
					drawText(labels[hudState][line], 8, 40+line*10, 16 | 4, 0, line == 0);
			}
			else
				nextState = 23;
	}

	/**
	 * Replaces all pickups or hazards with one entry 16 segments ahead on the right: kinds 0 to 4
	 * are pickup types, and larger kinds are a hazard.
	 */
	void addEvent(int kind)
	{
		int segment = distance / segmentSize[0][0];
		if(kind <= 4)
		{
			lapEvents = new short[1][4];
			lapEvents[0][0] = (short)(16+segment);
			lapEvents[0][1] = (short)1;
			lapEvents[0][2] = 1;
			lapEvents[0][3] = (short)kind;
		}
		else
		{
			bonusEvents = new short[1][3];
			bonusEvents[0][0] = (short)(16+segment);
			bonusEvents[0][1] = (short)1;
			bonusEvents[0][2] = 1;
		}
	}

	/**
	 * Leaving the screen mid-race opens the pause menu.
	 */
	public void hideNotify()
	{
		if(nextState == 20)
			nextState = 28;
	}

	public void showNotify()
	{
	}

	void fillTrianglePair(int[] xs, int[] ys, int color)
	{
		// Splits quad 0-1-2-3 into triangles 0-1-2 and 0-2-3; the colour gets full alpha because
		// DirectGraphics takes ARGB.
		directGraphics.fillTriangle(xs[0], ys[0], xs[1], ys[1], xs[2], ys[2], 0xFF000000 | color);
		directGraphics.fillTriangle(xs[0], ys[0], xs[2], ys[2], xs[3], ys[3], 0xFF000000 | color);
	}

	void fillBars(int[] xs, int[] ys, int color)
	{
		// Three rectangles from the band outline points.
		graphics.setColor(color);
		graphics.fillRect(xs[2], ys[2], xs[0] - xs[1], ys[1] - ys[2]);
		graphics.fillRect(xs[5], ys[2], xs[4] - xs[5], ys[4] - ys[3]);
		graphics.fillRect(xs[7], ys[2], xs[6] - xs[7], ys[7] - ys[2]);
	}

	void drawImageClipped(Image img, int x, int y, int anchor)
	{
		// Draws mirrored left to right, then resets the clip to the whole screen.
		directGraphics.drawImage(img, x, y, anchor, DirectGraphics.FLIP_HORIZONTAL);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws text with the bitmap font; characters without a glyph leave a gap.
	 * With capital set, a leading letter is drawn with the large glyph set.
	 */
	void drawText(String text, int x, int y, int align, int fontSet, boolean capital)
	{
		// Glyph numbers: letters 0 to 25, digits 26 to 35, these symbols 36 to 44; fontSet selects
		// a bank of 45, so "a1" in bank 0 uses glyph 0 at x and 27 at x+6.
		String symbols = "\'-,!.:?/\"";
		int _r = 0;
		for(int stx = 0;stx < text.length();stx++)
		{
			int glPosition = -1;
			if(text.charAt(stx) >= 'a' && text.charAt(stx) <= 'z')
				glPosition = (int)text.charAt(stx) - (int)'a';
			else if(text.charAt(stx) >= '0' && text.charAt(stx) <= '9')
				glPosition = 26 + (int)text.charAt(stx) - (int)'0';
			else if(symbols.indexOf(text.charAt(stx)) != -1)
				glPosition = 36 + symbols.indexOf(text.charAt(stx));
			if(glPosition == -1)
				_r++;
			else if(capital && glPosition < 26 && stx == 0)
			{
				// The large leading letter sits 6 pixels higher and takes two cells.
				graphics.drawImage(fontImages[glPosition + 90], x + (_r * 6), y-6, 16 | 4);
				_r += 2;
			}
			else
			{
				graphics.drawImage(fontImages[glPosition + fontSet * 45], x + _r * 6, y, 16 | 4);
				_r++;
			}
		}
	}

	/**
	 * Returns true if any flag byte selected by the bits of keys is greater than frames.
	 */
	boolean anyExceeds(int keys, int frames)
	{
		// MASK_UP 0x8002 tests flagBytes[1] and [15]; bits from 23 up would index past the 23
		// counters.
		for(int i = 0;i < 32;i++)
			if((keys & (1 << i)) != 0)
				if(flagBytes[i] > frames)
					return true;
		return false;
	}

	/**
	 * Draws the loading screen while counter is at most arG; when counter reaches arG
	 * and pendingState is not -1, switches to that state. Returns counter + 1.
	 */
	int drawLoadingBar(int arG, int counter, int mRd, byte pendingState)
	{
		// arG must not be 0; style 0 slides a black cover down, style 1 grows a red bar with a
		// percentage, and style 2 adds an image on the bar; counter 3 of 7 shows 42%.
		if(counter <= arG)
		{
			if(null == carImages)
			{
				carImages = new Image[3];
				for(int k = 0,index = baseIndices[7];k < carImages.length;k++)
					carImages[k] = loadPackedImage(index++);
				cacheBytes[7] = null;
			}
			int fS_ = carImages[0].getWidth();
			int h_ = carImages[0].getHeight();
			int boxX = (screenWidth - fS_) >> 1;
			int boxY = (screenHeight - h_) >> 1;
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			
			graphics.setClip(boxX, boxY, fS_, h_);
			graphics.setColor(mRd == 0 ? 0xFC0C11 : 0x990000);
			graphics.fillRect(boxX, boxY, fS_, h_);
			
			if(mRd == 0)
			{
				graphics.setColor(0x000000);
				graphics.fillRect(boxX, boxY + ((counter * h_) / arG), fS_, 32 + h_ - ((boxY + ((counter * h_) / arG))));
				graphics.drawImage(carImages[1], boxX, boxY + ((counter * h_) / arG), 4 | 16);
			}
			else if(mRd == 1)
			{
				graphics.setColor(0xFF0000);
				graphics.fillRect(boxX, boxY + h_-1 - (counter * (h_ / arG))-1-16, fS_, (counter * (h_ / arG)));
			}
			else if(mRd == 2)
			{
				graphics.setColor(0xFF0000);
				graphics.fillRect(boxX, boxY + h_-1 - (counter * (h_ / arG))-1-16, fS_, (counter * (h_ / arG)));
				graphics.drawImage(carImages[2], boxX, boxY + h_-1 - (counter * (h_ / arG))-1-16, (4 | 32));
			}
			graphics.drawImage(carImages[0], boxX, boxY, 4 | 16);
			if(mRd != 0)
			{
				int lx = boxY + h_ - 17;
				graphics.setColor(0x000000);
				graphics.fillRect(boxX, lx, fS_, 16 + 1);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0xFF0000);
				graphics.drawString("LOADING: " + (counter * 100 / arG) + "%", screenWidth >> 1, lx + 1, 1 | 16);
			}
		}
		// Hands over at exactly arG, so later frames do not change the state again.
		if(counter == arG && pendingState != -1)
		{
			nextState = pendingState;
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		counter++;
		return counter;
	}

}
