/*
 * Holds the full per-game state for a board-game screen and loads its graphics. The constructor
 * sets every counter, flag, cursor and buffer to a starting value. It caches MenuDialog.textWidth
 * results for fixed labels, records the game mode and starting value, marks the shared GameState
 * instance ready, and ends by calling setState. loadImages pulls a different image
 * set for each gameMode through ResourceReader objects built on dataReader, and updateStage derives
 * the current stage and tile reader from the static levelIndex. Static fields such as levelIndex,
 * currentStage, targetScore and rulesSeenModes outlive any one instance and are shared by all of them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly every field is public and mutable, so code outside this class can read or change any of
 * this state between calls.
 */
public final class Settings extends GameScreen {
    /**
     * Milliseconds gathered toward the next one-second countdown tick; updateAnimation sets it to
     * 0 while an effect runs, so the clock loses that time.
     */
	public int secondTimer;

    /**
     * Tells a confirmed exit where to go, read in states 11 and 13: 1 quits the application, 2 and
     * 5 pop the screen, 3 goes to screen 3, and 4 returns to state 0 with restartRequested set.
     */
	public byte exitAction;

    /**
     * Holds the state to return to when a rules, score or confirmation screen is dismissed; states
     * 0, 2, 6 and 7 record themselves here while handling a key.
     */
	public byte returnState;

    /**
     * While true, each state-9 call moves pointerOffset one step.
     */
	public boolean pointerShown;

    /**
     * Gives the direction of pointerOffset in state 9; true means counting down.
     */
	public boolean pointerReturning;

    /**
     * Counts down to the next pointerOffset step in state 9; it is reset to 2 after each step and
     * otherwise reduced by frameDelta.
     */
	public int pointerStepDelay;

    /**
     * Swings between 0 and 6 in state 9: it rises until it passes 5, which sets pointerReturning, then falls
     * until it reaches 0, which clears pointerReturning.
     */
	public int pointerOffset;

	/**
	 * Final with an initializer, so the array reference never changes, though its three entries
	 * remain writable.
	 */
    /**
     * Holds the hint overlay titles, indexed by gameMode in state 4.
     */
	public final String[] menuLabels = {"Cover Up", "Spin Control", "Meet Ups"};

	/**
	 * Static, so the ten entries are shared by every instance and keep their values when a new
	 * Settings is constructed; they start zero-filled.
	 */
    /**
     * Static, so every instance shares it; slots 0 to 2 are written per `gameMode` in state 12,
     * slots 4 to 6 hold the top three scores when the offset is 0, and slots 7 to 9 hold them for
     * mode 2 (offset 3).
     */
    /**
     * Static, so shared by every instance; in state 8 the entry for gameMode is the picker's upper
     * wrap limit, except in modes 0 and 2, which use 27.
     */
    /**
     * Ten entries; updateFrame uses highScores[9] and highScores[6] as the thresholds for the
     * end-of-game choice.
     */
	public static short[] highScores = new short[10];

	/**
	 * Holds the move directions that tryMove understands: 1 and 6 change cursor[0] by -2 and +2, while
	 * 2 and 5 change cursor[1] by -2 and +2.
	 */
	public static byte[] moveDirections = {1, 6, 2, 5};

	/**
	 * Switched on by render: 0, 8 and 13 show the menu preview, 1 and the 2/6/7/10/11/12
	 * group show the live board, 3 shows the demo, and 9 shows only dialogs.
	 */
    /**
     * Holds the state code that handleKey branches on; this code changes it only through setState.
     */
	public byte state;

	public byte highScoreRank;

    /**
     * Set to true only around the setState call in the key-99 branch of state 1 and cleared again
     * right after it.
     */
	public boolean cheated;

    /**
     * pointerX, pointerY and highScoreRank go back to -1 when the score screen is closed.
     */
	public int pointerX;

	public int pointerY;

	/**
	 * Static; in the shown code only clearRulesSeen writes it, so constructing a new instance leaves it
	 * unchanged.
	 */
	/**
	 * Static bit mask shared by every instance, with one bit per game mode; openRules sets bit
	 * gameMode.
	 */
    /**
     * Static bit set where bit n stands for gameMode n; while that bit is 0, starting a game from
     * the menu also calls openRules, unless challengeMode is set.
     */
	public static byte rulesSeenModes = 0;

    /**
     * Takes values 0, 1 and 2; mode 0 plays through takeTurn, modes 1 and 2 through updateFrame.
     */
	public int gameMode;

    /**
     * Names the sound chosen per mode in state 4; it is passed to SoundPlayer.setSound again
     * whenever sound is turned back on.
     */
    /**
     * Sound cue played by SoundPlayer.playSound each time the pop phase starts.
     */
	public String soundName;

	/**
	 * Clock reading at the previous render. A value of 0 means no frame has been painted yet.
	 */
    /**
     * Reset to 0 on every handleKey call except in states 1 and 3.
     */
	public long lastFrameTime;

    /**
     * Subtracted from pointerStepDelay in state 9 between pointerOffset steps.
     */
    /**
     * Milliseconds since the previous frame; every timer decrement and animation step below scales
     * by it.
     */
	public long frameDelta;

	public int currentScore;

	public int meetUpsLeft;

	public int meetUpsBase;

	public int meetUpsPerLevel;

	public int rulesPage;

	public boolean rulesTextDirty;

	public boolean demoHolding;

	public boolean holdPending;

	public String rulesText;

    /**
     * When rulesPage reaches this value during a held demo row, the demo switches to state 3.
     */
	public int rulesPageCount;

    /**
     * demoBoard, demoPositions, demoStates, demoTypes, demoPieceCount and demoCursor are the rules-screen
     * counterparts of the play fields; they go to takeTurn or updateFrame with the last argument
     * true.
     */
	public byte[][] demoBoard;

	public byte[][] presetTiles;

	/**
	 * Row index into presetTiles. fillEmptyCells reads this row and the next one, then moves two
	 * rows back.
	 */
    /**
     * Index into presetTiles used by fillBoard when it fills from sprites; each filled tile reads
     * rows presetIndex and presetIndex + 1, then the index drops by 2, so the table is consumed
     * from its end toward its start.
     */
	public int presetIndex;

    /**
     * Current row of demoScript in the demo script; -1 before the first row.
     */
	public int demoStep;

    /**
     * Demo script rows: element [1] is the action to inject, and element [2] == 1 means hold on
     * that row instead of moving on.
     */
   /**
    * Demo script read by takeTurn: each entry holds a piece type, a direction passed to tryMove,
    * and a flag that is 1 where replay pauses until direction 8 arrives; demoStep is the next
    * entry.
    */
	public int[][] demoScript;

    /**
     * Milliseconds left before the demo takes its next scripted action.
     */
   /**
    * Countdown between demo steps; it is reset to 600 each time it runs out and set to 0 to make
    * the next step happen at once.
    */
	public long demoDelay;

    /**
     * savedChargingC through savedEnded and savedChargeACol through savedChargeCRow are mode 0 values that leaving
     * the rules screen copies back into live fields, for example savedLifeFlashing into lifeFlashing and
     * savedChargingB into chargingB.
     */
	public boolean savedChargingC;

	public boolean savedChargingB;

	public boolean savedChargingA;

	public boolean savedLifeFlashing;

	public boolean savedBonusPlaceable;

	public boolean savedBonusPlaced;

	public boolean savedCaughtOnLastLife;

	public boolean savedEnded;

	/**
	 * The saved* fields hold the copies that openRules makes; which group is filled depends on
	 * gameMode.
	 */
	public int savedChargeACol;

	public int savedChargeARow;

	public int savedChargeBCol;

	public int savedChargeBRow;

	public int savedChargeCCol;

	public int savedChargeCRow;

	public byte[][] demoPositions;

	public byte[][] demoStates;

	public byte[] demoTypes;

   /**
    * Lives counter used in demo mode in place of attemptsLeft.
    */
	public int demoLives;

	public int demoPieceCount;

    /**
     * savedSpeedUp through savedFillColumn are mode 2 copies restored when the rules screen closes, for
     * example savedMarkerX into markerX, savedMeterPosition into meterPosition and savedFillColumn into fillColumn.
     */
	public boolean savedSpeedUp;

	public boolean savedSlowDown;

	public boolean savedBombPending;

	public int savedMarkerX;

	public byte savedMeterSteps;

	public int savedMeterPosition;

	public boolean savedIntroPhase;

	public boolean savedPulsePhase;

	public boolean savedTravelPhase;

	public byte savedMatchType;

	public boolean savedRisePhase;

	public boolean savedPopPhase;

	public boolean savedSlidePhase;

	public byte savedSlideDirection;

	public byte savedFillColumn;

	public boolean savedFloorHit;

    /**
     * savedWhipped through savedClearing are restored into whipped, refillPending, checkPending, blockRotating, shifting
     * and clearing; mode 2 uses all of them except savedBlockRotating, and mode 1 all except savedWhipped.
     */
	public boolean savedWhipped;

	public boolean savedRefillPending;

	public boolean savedCheckPending;

	public boolean savedBlockRotating;

	public boolean savedShifting;

	public boolean savedClearing;

	public byte[] demoCursor;

	/**
	 * Cached tile-board picture built by renderBoard, 4 pixels wider and taller than the cells to
	 * leave a 2-pixel border.
	 */
    /**
     * Both images are cleared and boardDirty is set when the rules screen closes.
     */
	public Image boardImage;

	public Image trayImage;

	public boolean boardDirty;

	/**
	 * Overwritten by each constructor call with startValue, together with meetUpsLeft.
	 */
	public static int targetScore = 0;

	/**
	 * Static level counter read by updateStage. The constructor sets it from startValue only when
	 * that value is 0 or more, and updateStage wraps it to 0 once it exceeds 27.
	 */
    /**
     * Static level counter shared across instances; state 8 shows it as "Level <levelIndex + 1>",
     * and mode 0 raises it by one per won round up to 27.
     */
    /**
     * Static value of the state-8 picker; keys 2 and 5 step it, and it wraps within 0 to the
     * limit; a non-zero value sets levelPicked when the picker is confirmed.
     */
	public static short levelIndex = 0;

	/**
	 * Set in updateStage to levelIndex divided by 4, using integer division.
	 */
	public static short currentStage = 0;

    /**
     * Built in state 4, titled by menuLabels[gameMode].
     */
	public MenuDialog hintOverlay;

    /**
     * Dialog tested with handleKey in states 2, 6 to 10 and 12; state 1 opens pause only while it is
     * null.
     */
	public MenuDialog dialog;

    /**
     * Option menu whose exact getSelected text picks the action in states 0, 2, 3, 6, 7, 11 and
     * 13.
     */
	public MenuDialog menu;

	public MenuDialog rulesBox;

	public byte boardCols;

	public byte boardRows;

    /**
     * Live play board that generateBoard allocates at twice boardRows by twice boardCols.
     */
    /**
     * Sized n << 1 rows by w << 1 columns, so a 6 by 6 board is a 12 by 12 grid; for any tile cell
     * at (row, col), the cell at (row + 1, col) below it is read by getConnections as the tile's
     * orientation.
     */
	public byte[][] playBoard;

    /**
     * Indexed by tile value; each image is a vertical strip of 20-pixel frames, and the attribute
     * byte in the odd row below a tile picks the frame by shifting the image up 20 pixels per
     * frame.
     */
	public Image[] tileImages;

    /**
     * Counts down from 500 ms; blinkOn flips each time it runs out.
     */
	public int blinkTimer;

    /**
     * Starting phase of the dashed frame in drawCellFrame; flipping it between calls swaps which
     * dashes are lit.
     */
	public boolean blinkOn;

	/**
	 * Parent reader passed to every ResourceReader that loadImages and updateStage create, so it
	 * must be assigned before either of them is called.
	 */
    /**
     * Reader over minigames.dat, created anew each time state 4 runs.
     */
	public ResourceReader dataReader;

	/**
	 * indexOfPieceCode maps a code to its index here. The first code marks the player piece in
	 * addPiece.
	 */
	public static final byte[] pieceCodes = {68, 76, 83, 86};

   /**
    * Compared with piece indexes in takeTurn: the piece with this index moves by the direction
    * argument, and piecePositions at this index is the path target for pieces that follow paths.
    */
	public int playerPiece;

    /**
     * Milliseconds left in the current board animation; while above 0, updateFrame only advances
     * progress counters and returns.
     */
   /**
    * Countdown that gates takeTurn: while it is above zero, only timers advance and the rest of
    * the turn is skipped; matches, captures and endings set it to 200, 600, 2000 or 2500.
    */
    /**
     * Reset to 0 by loadLevel and set to 80 by collapseColumns whenever at least one column gets
     * marked.
     */
	public int animTimer;

    /**
     * Live cursor passed to updateFrame during play in modes 1 and 2.
     */
   /**
    * Working coordinates of the piece being moved in takeTurn, row in [0] and column in [1], the
    * reverse of the positions arrays.
    */
	/**
	 * Holds {row, column} in board indices; updateCell reads cell [cursor[0]-1][cursor[1]-1], so
	 * both values must be at least 1 before it is called.
	 */
    /**
     * Two-element position; loadLevel sets it to {0, 0} in mode 1 and {0, 2} in mode 2.
     */
	public byte[] cursor;

    /**
     * Row and column of the one cell drawBoard should repaint; -1 in the row means a full repaint,
     * and drawBoard resets both to -1 after a partial one.
     */
	/**
	 * Grid row and column of the area to redraw in renderBoard; -1 in the row slot asks for a full
	 * redraw instead.
	 */
    /**
     * Row and column of the block last acted on, or {-1, -1} when none.
     */
	public byte[] selectedCell;

   /**
    * Used as the piece count when takeTurn idles the other pieces after the board is fully
    * controlled.
    */
    /**
     * Reset to 0 at the start of loadLevel; after setupStage runs, its value is used as the length
     * of pathStep.
     */
	public byte pieceCount;

    /**
     * pieceTypes and pieceCount go to takeTurn together with playBoard, piecePositions and pieceStates during
     * mode 0 play.
     */
   /**
    * Per-piece selector: 1 makes a piece follow firstPath, 2 makes it follow secondPath, and 3
    * keeps its path when the piece is put back after a capture.
    */
	/**
	 * findPath gets this as its piece argument: a value of 1 sends the path to firstPath, and any
	 * other value sends it to secondPath.
	 */
    /**
     * These four item arrays are all sized one more than the count given on the level's 'N' line.
     */
	public byte[] pieceTypes;

   /**
    * Row playerPiece supplies the column [0] and row [1] passed to findPath as the target.
    */
	public byte[][] piecePositions;

   /**
    * Per-piece move timers for the computer-driven pieces; a piece moves only on the turn its
    * timer runs out.
    */
	public int[] cooldowns;

	public byte[][] pieceStates;

	public Image[][] pieceImages;

	/**
	 * Two rows of seven entries each; final fixes only the outer reference, not the entries.
	 */
	/**
	 * Animation frames per piece step: row 1 is used for direction 9 and row 0 for all others, and
	 * pieces[p][2] picks the column.
	 */
	public final byte[][] sequenceTable = {{0, 1, 2, 1, 0, 1, 2}, {0, 2, 0, 1, 3, 0, 2}};

    /**
     * Read by buildTray in three-byte records: a leading 0 marks a record, and the next two bytes
     * are tile indices.
     */
	/**
	 * Packed triples of (piece, value to match, replacement value); moveTableLength counts the bytes written
	 * so far and marks where the next triple goes.
	 */
	public byte[] moveTable;

    /**
     * Number of moveTable bytes buildTray scans; zero or less leaves the tray black.
     */
   /**
    * Above zero, a move in play mode also calls updateCell and the control checks.
    */
	public byte moveTableLength;

	public byte[] randomTiles;

	public boolean refillPending;

	public boolean checkPending;

    /**
     * Milliseconds of play left; it drops by 1000 every second, bonuses add to it, and resolveMove
     * clamps it at 0.
     */
   /**
    * Raised by run bonuses in markRuns while challengeMode is set, and capped at 999000.
    */
	public long timeLeft;

    /**
     * Milliseconds to wait before a pending check runs; each move resets it to 400, and only
     * updateFrame counts it down.
     */
	public static int checkDelay = 400;

    /**
     * Set to 20, with animTimer at 0, before the single update run when the rules screen closes in
     * mode 1.
     */
    /**
     * Rotate progress goes up to 20, shift progress up to 20 and clear progress up to 4; each is
     * capped at its top value while its animation runs.
     */
	public int rotateProgress;

	public int shiftProgress;

	public int alertLevel;

	public boolean clearing;

	public boolean blockRotating;

    /**
     * Set by collapseColumns when it marks cells; while it is true, clearExplosions leaves cells
     * holding 4 in place.
     */
	public boolean shifting;

	public byte difficulty;

	public boolean bonusPlaced;

	public boolean bonusPlaceable;

	public boolean caughtOnLastLife;

	public byte initialMode;

	public byte targetTile;

	public int chargeACol;

	public int chargeARow;

	public int chargeBCol;

	public int chargeBRow;

   /**
    * Index of the piece that made the last capture; it is put back on the board once the alert
    * phase ends.
    */
	public byte catcherPiece;

	public int chargeCCol;

	public int chargeCRow;

    /**
     * Refilled to 3 whenever the continue entry is chosen.
     */
   /**
    * Lives in play mode; each capture takes one, and reaching zero ends the game.
    */
	public int attemptsLeft;

	public boolean restartRequested;

	public int winCount;

    /**
     * Set to 5 at a fresh start; one is spent for each continue taken.
     */
	public byte continuesLeft;

	public boolean lifeFlashing;

    /**
     * Set by key 99 in play; when the end dialog of state 10 or 12 closes, it picks state 6
     * instead of 7.
     */
   /**
    * Set when percentControlled reaches 100; the next finished turn shows the success message or
    * changes state.
    */
	public boolean roundWon;

	public byte pendingState;

    /**
     * In state 12, sends the screen straight to state 5 when no dialog hit occurred.
     */
	public boolean progressSaved;

	public int chargeA;

	public int chargeB;

	public int chargeC;

   /**
    * Each chargeTimer holds the time until its charge level next rises; levels step up at most
    * once per 100 units and stop at 4.
    */
	public int chargeTimerA;

	public int chargeTimerC;

	public int chargeTimerB;

	public int endFrameTimer;

	public boolean chargingA;

	public boolean chargingB;

	public boolean chargingC;

	public boolean ended;

   /**
    * Paths cached for pieces whose pieceTypes entry is 1 (firstPath) or 2 (secondPath); each entry
    * is a column and a row, and null means findPath must build it again.
    */
	/**
	 * Each row is a board-coordinate pair (2*cell+1) written by findPath, starting at the goal and
	 * walking back toward the start; tryMove sets both to null.
	 */
	public byte[][] firstPath;

	public byte[][] secondPath;

   /**
    * Per-piece index into the cached path of the next step; it counts down, and -1 means there is
    * no path yet.
    */
	public int[] pathStep;

    /**
     * Filled by the path search with at most six entries; classifyMove and resolveMove read
     * rightQueue[0] as the direction, where 1 means the left target.
     */
    /**
     * addToSlot appends to leftQueue when its side argument is 1 and to rightQueue otherwise;
     * each holds six entries, so a seventh append to the same array throws
     * ArrayIndexOutOfBoundsException.
     */
	public byte[] leftQueue;

	public byte[] rightQueue;

	public byte leftCount;

	public byte rightCount;

    /**
     * Start point (row, column) handed to findPath; searchSolution rewrites it for every row it
     * tries.
     */
	public byte[] probe;

	public boolean levelPicked;

	public boolean whipped;

    /**
     * drawBoard adds this to the board width as padding, half on each side, and also uses it as a
     * vertical offset for side tiles.
     */
	public int boardPadding;

	public int boardLeft;

	public int boardTop;

	public int imageX;

	public int imageY;

	public int effectTimer;

    /**
     * The meter runs from 0 to meterCenter << 1 (0 to 14 with the default 7); reaching either end
     * triggers "Whipped!".
     */
	public byte meterCenter;

    /**
     * Meter steps still to slide; updateAnimation runs one slide phase per step.
     */
	public byte meterSteps;

    /**
     * Inset in pixels by which side tiles are pulled toward the board; half of it also lifts them.
     */
	public byte tileDepth;

    /**
     * Set by drawBoard to the left end of the ruler, where the left slider is drawn.
     */
	public int leftSliderX;

    /**
     * Set by drawBoard to displayWidth minus leftSliderX, mirroring the left slider; the right slider
     * is drawn here.
     */
	public int rightSliderX;

    /**
     * markerX is the marker's current x; each meter step moves it by markerStep toward leftSliderX
     * or rightSliderX.
     */
	public int markerX;

	public int markerStep;

    /**
     * Copied from `meterCenter` once at construction (7); states 3 and 5 copy it again, so later
     * changes to `meterCenter` only take effect on those resets.
     */
    /**
     * Field initializers run in order, so this starts at meterCenter's initial 7.
     */
	public int meterPosition;

	public boolean speedUp;

    /**
     * fillBoard places at most one random bomb (link value 3) while this is false; in mode 2,
     * collapseColumns clears both flags once bombPending is set.
     */
	public boolean slowDown;

	public boolean bombPending;

	public int travelDistance;

    /**
     * Milliseconds the banner stays up after a move is resolved.
     */
	public int bannerTimer;

	public int flickerTimer;

	/**
	 * A blank final, so Java requires the constructor to assign it exactly once; it holds four
	 * two-entry rows.
	 */
    /**
     * Read by randomTile as rows of {tile value, percent weight}; rotationChances[i] holds the percent
     * weights for the second value of tile row i.
     */
	public final byte[][] spawnChances;

	/**
	 * Four rows of varying length whose entries each add up to 100: 100 alone, 15+35+15+35, 83+17,
	 * and 25 four times.
	 */
	public final byte[][] rotationChances;

	public byte visitCount;

    /**
     * Doubled-grid column that fillRows handles next; leaving the rules screen in mode 2 restores
     * it from savedFillColumn.
     */
	public byte fillColumn;

	public boolean bannerShown;

	public boolean introPhase;

	public boolean pulsePhase;

	public boolean floorHit;

	public boolean travelPhase;

	public boolean risePhase;

	public boolean popPhase;

	public boolean slidePhase;

	public byte slideDirection;

	public byte travelFrame;

	public byte introFrame;

	public byte pulseFrame;

	public byte riseFrame;

	public byte popFrame;

	public byte slideFrame;

	/**
	 * Same length as bonusDelays; only index 4 holds a negative score.
	 */
    /**
     * Indexed by matchType 0 to 4; type 4, a chain that leaves in mixed directions, costs 5
     * points, and resolveMove floors the score at 0.
     */
	public static final int[] bonusScores = {0, 20, 50, 100, -5};

    /**
     * Added to timeLeft exactly as listed, again indexed by matchType.
     */
	public static final int[] bonusDelays = {0, 0, 5, 10, 0};

	public byte matchType;

    /**
     * Board indices of the last cell drawBoard scanned that has marker 3 in the attribute column
     * beside it.
     */
	public int bombColumn;

	public int bombRow;

	public Image barImage;

	public Image boxImage;

	public Image cursorImage;

	public Image bannerImage;

	public Image markerImage;

	public Image heartIcon;

	public Image altIconImage;

	public Image dimImage;

	public Image caughtImage;

	public Image cellImage;

	public Image middleCellImage;

	public Image backgroundImage;

	public String[] menuItems;

	public String messageText;

	public String menuTitle;

	public char[] scoreLabel;

	public char[] timeLabel;

	public final char[] levelLabel;

	public char[] meetUpsText;

	public final char[] bannerFirst;

	public final char[] bannerSecond;

	public final char[] bannerThird;

	public final char[] bannerFourth;

	public int scoreLabelWidth;

	public int timeLabelWidth;

	/**
	 * Blank final assigned once in the constructor from MenuDialog.textWidth over levelLabel.
	 */
	public final int levelLabelWidth;

	public int meetUpsWidth;

	public final int bannerWidth1;

	public final int bannerWidth2;

	public final int bannerWidth3;

	public final int bannerWidth4;

	/**
	 * Three nines passed to MenuDialog.textWidth in the constructor to fill timeValueWidth.
	 */
	public char[] nineLabel;

	public int timeValueWidth;

	/**
	 * Scratch char arrays sized five, three and four, allocated once by the constructor.
	 */
	public char[] scoreChars;

	public char[] timeChars;

	public char[] levelChars;

	public char[] targetText;

	public int levelDigitsWidth;

	public int targetWidth;

	public int scoreLength;

	public int timeLength;

	public int levelDigitCount;

	public int targetLength;

	/**
	 * Replaced on every updateStage call by a new ResourceReader on dataReader for the id that
	 * method derives.
	 */
	public ResourceReader levelReader;

	/**
	 * Read cursor shared by successive nextToken calls. It must be set to the start of a buffer
	 * before parsing that buffer.
	 */
    /**
     * Reset to 0 before each level line, and nextToken is then called on that line to read its
     * tokens in order.
     */
	public int parsePos;

    /**
     * When true, back and quit choices leave the screen directly instead of asking for
     * confirmation.
     */
	public boolean challengeMode;

	public byte[][] previewGrid;

	public Image boardPreview;

    /**
     * Holds the current text of the sound menu entry; refreshSoundLabel rewrites it.
     */
	private String soundItemLabel;

	/**
	 * Field setup runs first and setState last, so anything setState reads already holds its
	 * starting value. startValue goes into meetUpsLeft and the static targetScore, and into
	 * levelIndex only when it is 0 or more. For example, 9 gives levelIndex 9, while -1 leaves
	 * levelIndex at whatever an earlier instance or updateStage left there.
	 */
	public Settings(int gameMode, short variant, boolean challengeMode, int startValue) {
		this.secondTimer = 0;
		this.exitAction = -1;
		this.returnState = -1;
		this.pointerShown = false;
		this.pointerReturning = false;
		this.pointerStepDelay = 0;
		this.pointerOffset = 0;
		this.highScoreRank = -1;
		this.cheated = false;
		this.pointerX = -1;
		this.pointerY = -1;
		this.meetUpsLeft = 0;
		this.meetUpsBase = 7;
		this.meetUpsPerLevel = 2;
		this.rulesPage = 0;
		this.rulesTextDirty = true;
		this.demoHolding = false;
		this.holdPending = true;
		this.rulesText = null;
		this.rulesPageCount = -1;
		this.demoBoard = (byte[][]) null;
		this.presetTiles = (byte[][]) null;
		this.presetIndex = -1;
		this.demoStep = -1;
		this.demoScript = (int[][]) null;
		this.demoDelay = -1L;
		this.savedChargingC = false;
		this.savedChargingB = false;
		this.savedChargingA = false;
		this.savedLifeFlashing = false;
		this.savedBonusPlaceable = false;
		this.savedBonusPlaced = false;
		this.savedCaughtOnLastLife = false;
		this.savedEnded = false;
		this.savedChargeACol = -1;
		this.savedChargeARow = -1;
		this.savedChargeBCol = -1;
		this.savedChargeBRow = -1;
		this.savedChargeCCol = -1;
		this.savedChargeCRow = -1;
		this.demoPositions = (byte[][]) null;
		this.demoStates = (byte[][]) null;
		this.demoTypes = new byte[]{0, 1, 3};
		this.demoLives = -1;
		this.demoPieceCount = -1;
		this.savedSpeedUp = false;
		this.savedSlowDown = false;
		this.savedBombPending = false;
		this.savedMarkerX = -1;
		this.savedMeterSteps = -1;
		this.savedMeterPosition = -1;
		this.savedIntroPhase = false;
		this.savedPulsePhase = false;
		this.savedTravelPhase = false;
		this.savedMatchType = 0;
		this.savedRisePhase = false;
		this.savedPopPhase = false;
		this.savedSlidePhase = false;
		this.savedSlideDirection = -1;
		this.savedFillColumn = 2;
		this.savedFloorHit = false;
		this.savedWhipped = false;
		this.savedRefillPending = false;
		this.savedCheckPending = false;
		this.savedBlockRotating = false;
		this.savedShifting = false;
		this.savedClearing = false;
		// Two-element cell pairs use -1, -1 as their starting value, as do cursor and selectedCell
		// below.
		this.demoCursor = new byte[]{-1, -1};
		this.boardImage = null;
		this.trayImage = null;
		this.boardDirty = false;
		this.blinkTimer = 500;
		this.blinkOn = true;
		this.cursor = new byte[]{-1, -1};
		this.selectedCell = new byte[]{-1, -1};
		this.randomTiles = new byte[]{1, 2, 3, 4, 5};
		this.rotateProgress = 0;
		this.shiftProgress = 0;
		this.alertLevel = 0;
		this.clearing = false;
		this.blockRotating = false;
		this.shifting = false;
		this.difficulty = 0;
		this.bonusPlaced = false;
		this.bonusPlaceable = true;
		this.caughtOnLastLife = false;
		this.initialMode = -1;
		this.targetTile = -1;
		this.chargeACol = -1;
		this.chargeARow = -1;
		this.chargeBCol = -1;
		this.chargeBRow = -1;
		this.catcherPiece = -1;
		this.chargeCCol = -1;
		this.chargeCRow = -1;
		this.attemptsLeft = 3;
		this.restartRequested = false;
		this.winCount = 0;
		this.continuesLeft = 5;
		this.lifeFlashing = false;
		this.roundWon = false;
		this.pendingState = -1;
		this.progressSaved = false;
		// A chained assignment zeroes all three charges in one statement; the timers on the next
		// line are handled the same way.
		this.chargeA = this.chargeB = this.chargeC = 0;
		this.chargeTimerA = this.chargeTimerC = this.chargeTimerB = 0;
		this.endFrameTimer = 0;
		this.chargingA = false;
		this.chargingB = false;
		this.chargingC = false;
		this.ended = false;
		this.firstPath = (byte[][]) null;
		this.secondPath = (byte[][]) null;
		this.pathStep = null;
		this.leftQueue = new byte[6];
		this.rightQueue = new byte[6];
		this.leftCount = 0;
		this.rightCount = 0;
		this.probe = new byte[2];
		this.levelPicked = false;
		this.whipped = false;
		this.boardPadding = 4;
		this.boardLeft = -1;
		this.boardTop = -1;
		this.imageX = this.imageY = -1;
		this.meterCenter = 7;
		this.meterSteps = 0;
		this.tileDepth = 7;
		this.leftSliderX = -1;
		this.rightSliderX = -1;
		this.markerX = -1;
		this.markerStep = -1;
		// Must come after the meterCenter assignment; otherwise meterPosition would copy the field
		// default of 0 instead of 7.
		this.meterPosition = this.meterCenter;
		this.speedUp = false;
		this.slowDown = false;
		this.bombPending = false;
		this.bannerTimer = 2000;
		this.flickerTimer = 200;
		this.spawnChances = (new byte[][] {{5, 8}, {13, 20}, {1, 36}, {9, 36}});
		this.rotationChances = (new byte[][] {{100}, {15, 35, 15, 35}, {83, 17},
				{25, 25, 25, 25}});
		this.visitCount = 0;
		this.fillColumn = 2;
		this.bannerShown = false;
		this.introPhase = false;
		this.pulsePhase = false;
		this.floorHit = false;
		this.travelPhase = false;
		this.risePhase = false;
		this.popPhase = false;
		this.slidePhase = false;
		this.slideDirection = -1;
		this.travelFrame = 0;
		this.introFrame = 0;
		this.pulseFrame = 0;
		this.riseFrame = 0;
		this.popFrame = 0;
		this.slideFrame = 0;
		this.bombColumn = -1;
		this.bombRow = -1;
		this.menuItems = null;
		this.messageText = null;
		this.menuTitle = null;
		// Fixed captions become char arrays once here, so the textWidth results below are computed
		// only during construction.
		this.scoreLabel = "Score: ".toCharArray();
		this.timeLabel = new String("Time: ").toCharArray();
		this.levelLabel = "Level: ".toCharArray();
		this.bannerFirst = "Meet Up!".toCharArray();
		this.bannerSecond = "3-Way Meet Up!!".toCharArray();
		this.bannerThird = "Fantasy Meet Up!!!".toCharArray();
		this.bannerFourth = "Cat Fight!!!".toCharArray();
		// Each label's MenuDialog.textWidth result over its full length, with false as the last
		// argument, is cached. levelLabelWidth and the four banner values are final, so this is the only
		// place they can be set.
		this.scoreLabelWidth = MenuDialog.textWidth(this.scoreLabel, 0, this.scoreLabel.length, false);
		this.timeLabelWidth = MenuDialog.textWidth(this.timeLabel, 0, this.timeLabel.length, false);
		this.levelLabelWidth = MenuDialog.textWidth(this.levelLabel, 0, this.levelLabel.length, false);
		this.bannerWidth1 = MenuDialog.textWidth(this.bannerFirst, 0, this.bannerFirst.length, false);
		this.bannerWidth2 = MenuDialog.textWidth(this.bannerSecond, 0, this.bannerSecond.length, false);
		this.bannerWidth3 = MenuDialog.textWidth(this.bannerThird, 0, this.bannerThird.length, false);
		this.bannerWidth4 = MenuDialog.textWidth(this.bannerFourth, 0, this.bannerFourth.length, false);
		this.nineLabel = new char[]{'9', '9', '9'};
		this.timeValueWidth = MenuDialog.textWidth(this.nineLabel, 0, this.nineLabel.length, false);
		this.scoreChars = new char[5];
		this.timeChars = new char[3];
		this.levelChars = new char[4];
		// Sized to two more than the 15-character template, which gives 17 chars.
		this.targetText = new char[2 + "Score ~ points!".length()];
		this.levelDigitsWidth = 0;
		this.targetWidth = 0;
		this.scoreLength = 0;
		this.timeLength = 0;
		this.levelDigitCount = 0;
		this.targetLength = 0;
		// A side effect on the shared GameState instance that happens before gameMode and
		// startValue are stored.
		GameState.instance.needsRedraw = true;
		this.challengeMode = challengeMode;
		this.gameMode = gameMode;
		// Chained assignment: targetScore receives startValue, then meetUpsLeft receives the same
		// value, even when it is negative.
		meetUpsLeft = targetScore = startValue;
		if (startValue >= 0) {
			// The short cast truncates values above 32767.
			levelIndex = (short) startValue;
		}
		// Runs last, once every field holds its starting value.
		setState((byte) 4);
	}

	/**
	 * Resets only rulesSeenModes; levelIndex, currentStage and targetScore keep their values.
	 */
	public static final void clearRulesSeen() {
		rulesSeenModes = 0;
	}

	/**
	 * Reads images from dataReader in a fixed order of resource ids. Each image gets a new
	 * ResourceReader, so every call replaces earlier Image references. The heart icon, a
	 * full-screen gradient and the banner are loaded in every mode.
	 */
	public final void loadImages() {
		this.heartIcon = new ResourceReader(dataReader, 26).readImage();
		// Gradient sized to the current Display width and height, between two fixed colour values.
		backgroundImage = ScreenCanvas.createGradientImage(ScreenCanvas.screenWidth, ScreenCanvas.screenHeight, 6323871, 1053721);
		bannerImage = new ResourceReader(dataReader, 11).readImage();
		// Every mode except 1 also loads the dim image and the four-row piece set.
		if (gameMode != 1) {
			dimImage = new ResourceReader(dataReader, 44).readImage();
			pieceImages = new Image[4][5];
			int tile = 27;

			// Ids are read in sequence but stored in slots 0, 1, 3, 2, and row 0 takes one extra
			// image for slot 4. So row 0 uses ids 27 to 31, row 1 uses 32 to 35, row 2 uses 36 to
			// 39 and row 3 uses 40 to 43, and slot 4 of rows 1 to 3 stays null.
			for (byte index = 0; index < 4; index++) {
				this.pieceImages[index][0] = new ResourceReader(dataReader, tile).readImage();
				++tile;
				this.pieceImages[index][1] = new ResourceReader(dataReader, tile).readImage();
				++tile;
				this.pieceImages[index][3] = new ResourceReader(dataReader, tile).readImage();
				++tile;
				this.pieceImages[index][2] = new ResourceReader(dataReader, tile).readImage();
				++tile;
				if (index == 0) {
					this.pieceImages[index][4] = new ResourceReader(dataReader, tile).readImage();
					++tile;
				}
			}
		}

		// Mode 1 fills tileImages slots 1 to 5 from ids 19 to 23; slot 0 stays null.
		if (gameMode == 1) {
			this.barImage = new ResourceReader(dataReader, 24).readImage();
			this.boxImage = new ResourceReader(dataReader, 25).readImage();
			this.tileImages = new Image[6];
			this.tileImages[1] = new ResourceReader(dataReader, 19).readImage();
			this.tileImages[2] = new ResourceReader(dataReader, 20).readImage();
			this.tileImages[3] = new ResourceReader(dataReader, 21).readImage();
			this.tileImages[4] = new ResourceReader(dataReader, 22).readImage();
			this.tileImages[5] = new ResourceReader(dataReader, 23).readImage();
		} else if (gameMode == 2) {
			// Mode 2 loads two cell images and the marker, then builds its tiles from recoloured
			// byte data rather than reading ready images.
			this.cellImage = new ResourceReader(dataReader, 46).readImage();
			this.middleCellImage = new ResourceReader(dataReader, 47).readImage();
			this.tileImages = new Image[17];
			int tile = 14;
			this.markerImage = new ResourceReader(dataReader, 22).readImage();

			// each source tile yields four recoloured variants
			for (byte index = 1; index < 17; index += 4) {
				// index runs 1, 5, 9, 13 while tile runs 14 to 17, so four source images fill
				// slots 1 to 16 of the 17-slot array and slot 0 stays null. Each variant reads the
				// source bytes afresh, applies swapChannels with that variant's three flags, and
				// builds its Image from the resulting array.
				byte[] array;
				ResourceReader.swapChannels(array = new ResourceReader(dataReader, tile).toByteArray(), true, true, true);
				this.tileImages[index] = Image.createImage(array, 0, array.length);
				ResourceReader.swapChannels(array = new ResourceReader(dataReader, tile).toByteArray(), true, false,
						false);
				this.tileImages[index + 1] = Image.createImage(array, 0, array.length);
				ResourceReader.swapChannels(array = new ResourceReader(dataReader, tile).toByteArray(), false, false,
						true);
				this.tileImages[index + 2] = Image.createImage(array, 0, array.length);
				ResourceReader.swapChannels(array = new ResourceReader(dataReader, tile).toByteArray(), false, true,
						false);
				this.tileImages[index + 3] = Image.createImage(array, 0, array.length);
				++tile;
			}
		} else {
			// Any other mode loads the cursor, caught, bar, box, marker and alternate icon images,
			// then four tiles.
			this.cursorImage = new ResourceReader(dataReader, 18).readImage();
			this.caughtImage = new ResourceReader(dataReader, 45).readImage();
			this.barImage = new ResourceReader(dataReader, 12).readImage();
			this.boxImage = new ResourceReader(dataReader, 13).readImage();
			this.markerImage = new ResourceReader(dataReader, 22).readImage();
			this.altIconImage = new ResourceReader(dataReader, 48).readImage();
			this.tileImages = new Image[5];

			for (byte index = 1; index < 5; index++) {
				// 5 + index - 1 maps index 1 to id 5 and index 4 to id 8; slot 0 stays null.
				this.tileImages[index] = new ResourceReader(dataReader, 5 + index - 1).readImage();
			}
		}

	}

	/**
	 * Derives the stage from levelIndex and opens the tile resource for it. currentStage is
	 * computed before the wrap check: levelIndex 13 gives stage 3 and id 1, while levelIndex 28
	 * exceeds 27, so both fields are reset to 0 and the id is 0.
	 */
	public final void updateStage() {
		currentStage = (short) (levelIndex / 4);
		if (levelIndex > 27) {
			currentStage = levelIndex = 0;
		}

		short resId;
		// Levels of 0 or less use id 0, which also keeps a negative levelIndex from giving a
		// negative remainder under Java's % operator.
		if (levelIndex > 0) {
			resId = (short) (levelIndex % 4);
		} else {
			resId = 0;
		}

		// Each call replaces levelReader with a new reader on dataReader.
		this.levelReader = new ResourceReader(dataReader, resId);
	}


/*
 * Drives a minigame screen through its states and keeps all per-round data for three game modes in
 * public fields. `setState` is the single entry point: it first clears the previous dialog, menu
 * and message, then runs one branch per state code. Each branch either resets and seeds the board
 * data for `gameMode`, updates scores and level counters, or fills `menuItems` or `messageText`. A
 * shared tail then turns whichever of those was set into a menu, a high-score dialog or a message
 * box, using `showMessage` for plain text.
 */

    /**
     * Each call rebuilds the UI for the new state, so dialog, menu, message and error text are
     * dropped first; a branch that sets none of them leaves nothing on screen.
     */
    public final void setState(byte state) {
        this.state = state;
        this.menu = null;
        this.dialog = null;
        this.menuItems = null;
        this.messageText = null;
        this.menuTitle = "";
        int offset = 0;
        switch (state) {
            case 0:
                // Mode 0 keeps no high-score table, so its menu lacks the "High Scores" entry that
                // the other modes get.
                if (gameMode == 0) {
                    if (this.challengeMode) {
                        this.menuItems = new String[]{"New Game", "Rules", "Quit minigame", "Main Menu"};
                    } else {
                        this.menuItems = new String[]{"Go for it!", "Rules", "Skip", "Main Menu"};
                    }
                } else {
                    // Only the top slot of each three-slot group is checked; when it is zero or
                    // negative, the whole group is seeded, e.g. slots 4 to 6 become 175, 50, 25.
                    if (this.highScores[4] <= 0) {
                        this.highScores[4] = 175;
                        this.highScores[5] = 50;
                        this.highScores[6] = 25;
                    }
                    if (this.highScores[7] <= 0) {
                        this.highScores[7] = 150;
                        this.highScores[8] = 50;
                        this.highScores[9] = 20;
                    }
                    if (this.challengeMode) {
                        this.menuItems = new String[]{"New Game", "Rules", "High Scores", "Quit minigame", "Main Menu"};
                    } else {
                        this.menuItems = new String[]{"Go for it!", "Rules", "Skip", "Main Menu"};
                    }
                }
                break;
            case 2:
                // Must run before the menu is shown, because the shared tail replaces the "Sound:
                // Off" placeholder with the `soundItemLabel` this refresh produces.
                refreshSoundLabel();
                if (this.challengeMode) {
                    if (this.gameMode == 0) {
                        this.menuItems = new String[]{"Resume", "Restart", "Rules", "Sound: Off", "Quit minigame", "Main Menu"};
                    } else {
                        this.menuItems = new String[]{"Resume", "Restart", "Rules", "High Scores", "Sound: Off", "Quit minigame", "Main Menu"};
                    }
                } else {
                    this.menuItems = new String[]{"Resume", "Rules", "Sound: Off", "Skip", "Main Menu", "Quit"};
                }
                break;
            case 3:
                // A `rulesPage` of -1 only offers the ready/replay choice and leaves the board
                // untouched; any other value resets it to 0 and rebuilds the round data below.
                if (this.rulesPage == -1) {
                    this.menuItems = new String[]{"Ready To Play", "Replay Rules"};
                } else {
                    this.dialog = null;
                    this.boardImage = null;
                    this.trayImage = null;
                    this.rulesPage = 0;
                    this.rulesTextDirty = true;
                    this.demoHolding = false;
                    this.holdPending = true;
                    switch (this.gameMode) {
                        case 0:
                            this.lifeFlashing = false;
                            this.chargingB = false;
                            this.chargingC = false;
                            this.chargingA = false;
                            this.chargeACol = -1;
                            this.chargeARow = -1;
                            this.chargeBCol = -1;
                            this.chargeBRow = -1;
                            this.chargeCCol = -1;
                            this.chargeCRow = -1;
                            // `rulesPageCount`, `demoDelay`, `demoLives` and `demoPieceCount` get fixed starting
                            // values per mode; the arrays below are new literal tables, so edits
                            // made during a previous round never carry over.
                            this.rulesPageCount = 6;
                            this.demoStep = -1;
                            this.bonusPlaceable = true;
                            this.bonusPlaced = false;
                            this.caughtOnLastLife = false;
                            this.demoDelay = 600;
                            this.ended = false;
                            this.demoLives = 3;
                            this.demoPieceCount = 3;
                            this.demoStates = new byte[][]{new byte[]{0, 5, 0, 0}, new byte[]{0, 5, 0, 0}, new byte[]{0, 5, 0, 0}};
                            this.demoPositions = new byte[][]{new byte[]{7, 5}, new byte[]{1, 1}, new byte[]{-1, -1}};
                            this.demoBoard = new byte[][]{new byte[]{1, 0, 1, 0, 1, 0, 1, 0}, new byte[]{0, 4, 0, 0, 0, 0, 0, 0}, new byte[]{1, 0, 1, 0, 1, 0, 1, 0}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}, new byte[]{1, 0, 1, 0, 1, 0, 1, 0}, new byte[]{0, 0, 0, 0, 0, 0, 0, 3}};
                            this.demoScript = new int[][]{new int[]{0, 1, 0}, new int[]{0, 1, 1}, new int[]{0, 2, 0}, new int[]{0, 2, 0}, new int[]{1, 5, 1}, new int[]{0, 2, 1}, new int[]{0, 2, 0}, new int[]{0, 6, 0}, new int[]{0, 5, 0}, new int[]{0, 5, 0}, new int[]{3, 5, 0}, new int[]{3, 5, 0}, new int[]{0, 1, 0}, new int[]{0, 2, 0}, new int[]{0, 8, 1}, new int[]{1, 1, 0}, new int[]{1, 1, 0}, new int[]{0, 2, 0}, new int[]{0, 6, 0}, new int[]{1, 2, 0}, new int[]{0, 5, 0}, new int[]{0, 1, 0}, new int[]{1, 2, 0}, new int[]{0, 6, 0}, new int[]{1, 1, 0}, new int[]{0, 6, 1}, new int[]{1, 6, 0}, new int[]{0, 5, 0}, new int[]{1, 2, 0}, new int[]{1, 2, 1}};
                            break;
                        case 1:
                            this.rulesPageCount = 5;
                            this.demoStep = -1;
                            this.demoDelay = 1000;
                            this.selectedCell[0] = -1;
                            this.selectedCell[1] = -1;
                            this.blockRotating = false;
                            this.clearing = false;
                            this.shifting = false;
                            this.refillPending = false;
                            this.checkPending = false;
                            this.demoBoard = new byte[][]{new byte[]{5, 0, 5, 0, 1, 0, 3, 0}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}, new byte[]{3, 0, 2, 0, 2, 0, 4, 0}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}, new byte[]{2, 0, 5, 0, 1, 0, 3, 0}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}, new byte[]{3, 0, 4, 0, 4, 0, 3, 0}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}};
                            this.presetTiles = new byte[][]{new byte[]{1, 0}, new byte[]{0, 0}, new byte[]{4, 0}, new byte[]{0, 0}, new byte[]{5, 0}, new byte[]{0, 0}, new byte[]{1, 0}, new byte[]{0, 0}, new byte[]{1, 1}, new byte[]{0, 0}, new byte[]{5, 1}, new byte[]{0, 0}, new byte[]{2, 0}, new byte[]{0, 0}, new byte[]{3, 0}, new byte[]{0, 0}, new byte[]{4, 0}, new byte[]{0, 0}, new byte[]{3, 0}, new byte[]{0, 0}};
                            // Points at the second-to-last pair; the table here has 20 pairs, so
                            // `presetIndex` starts at 18.
                            this.presetIndex = this.presetTiles.length - 2;
                            this.demoScript = new int[][]{new int[]{-1, 8, 1}, new int[]{-1, 6, 0}, new int[]{-1, 5, 0}, new int[]{-1, 1, 0}, new int[]{-1, 8, 0}, new int[]{-1, 5, 1}, new int[]{-1, 8, 1}, new int[]{-1, 6, 0}, new int[]{-1, 6, 1}, new int[]{-1, 8, 1}};
                            this.demoCursor[0] = 0;
                            this.demoCursor[1] = 0;
                            break;
                        case 2:
                            this.rulesPageCount = 6;
                            this.demoStep = -1;
                            this.demoDelay = 1000;
                            this.slowDown = false;
                            this.markerX = -1;
                            this.meterSteps = 0;
                            this.meterCenter = 5;
                            this.meterPosition = this.meterCenter;
                            this.introPhase = false;
                            this.pulsePhase = false;
                            this.travelPhase = false;
                            this.matchType = 0;
                            this.risePhase = false;
                            this.popPhase = false;
                            this.slidePhase = false;
                            this.slideDirection = -1;
                            this.fillColumn = 2;
                            this.clearing = false;
                            this.floorHit = false;
                            this.shifting = false;
                            this.whipped = false;
                            this.refillPending = false;
                            this.checkPending = false;
                            this.demoBoard = new byte[][]{new byte[]{0, 0, 1, 0, 1, 0, 9, 0, 1, 0, 2, 0}, new byte[]{0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0}, new byte[]{0, 0, 5, 0, 1, 0, 9, 0, 13, 0, 1, 0}, new byte[]{0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 0, 0}, new byte[]{0, 0, 9, 0, 9, 0, 13, 0, 13, 0, 2, 0}, new byte[]{0, 0, 0, 0, 0, 0, 2, 0, 2, 0, 0, 0}};
                            this.presetTiles = new byte[][]{new byte[]{1, 0}, new byte[]{0, 0}, new byte[]{1, 0}, new byte[]{0, 0}, new byte[]{9, 0}, new byte[]{3, 0}, new byte[]{1, 0}, new byte[]{0, 0}, new byte[]{1, 0}, new byte[]{0, 0}, new byte[]{9, 0}, new byte[]{3, 0}, new byte[]{9, 0}, new byte[]{1, 0}, new byte[]{1, 0}, new byte[]{0, 0}, new byte[]{9, 0}, new byte[]{3, 0}, new byte[]{13, 0}, new byte[]{2, 0}, new byte[]{1, 0}, new byte[]{1, 0}, new byte[]{13, 0}, new byte[]{1, 0}, new byte[]{1, 0}, new byte[]{1, 0}, new byte[]{9, 0}, new byte[]{2, 0}, new byte[]{9, 0}, new byte[]{3, 0}, new byte[]{9, 0}, new byte[]{0, 0}, new byte[]{13, 0}, new byte[]{2, 0}, new byte[]{13, 0}, new byte[]{2, 0}, new byte[]{1, 0}, new byte[]{0, 0}, new byte[]{9, 0}, new byte[]{2, 0}, new byte[]{9, 0}, new byte[]{3, 0}, new byte[]{13, 0}, new byte[]{2, 0}, new byte[]{9, 0}, new byte[]{0, 0}, new byte[]{9, 0}, new byte[]{3, 0}, new byte[]{1, 0}, new byte[]{1, 0}, new byte[]{1, 0}, new byte[]{0, 0}, new byte[]{1, 0}, new byte[]{1, 0}, new byte[]{9, 0}, new byte[]{0, 0}, new byte[]{1, 3}, new byte[]{0, 0}, new byte[]{9, 0}, new byte[]{1, 0}, new byte[]{9, 0}, new byte[]{0, 0}, new byte[]{1, 0}, new byte[]{0, 0}};
                            // The mode 2 table has 64 pairs, so `presetIndex` starts at 62 here.
                            this.presetIndex = this.presetTiles.length - 2;
                            this.demoScript = new int[][]{new int[]{-1, 8, 1}, new int[]{-1, 5, 0}, new int[]{-1, 1, 0}, new int[]{-1, 8, 0}, new int[]{-1, 8, 1}, new int[]{-1, 8, 1}, new int[]{-1, 2, 0}, new int[]{-1, 2, 0}, new int[]{-1, 8, 1}, new int[]{-1, 6, 0}, new int[]{-1, 5, 0}, new int[]{-1, 8, 1}, new int[]{-1, 8, 1}};
                            this.demoCursor[0] = 2;
                            this.demoCursor[1] = 4;
                            // Runs only after the board and the cursor start (2, 4) are in place,
                            // since it receives the freshly built board.
                            searchSolution(this.demoBoard, true);
                            break;
                    }
                }
                break;
            case 5:
                this.trayImage = null;
                this.boardDirty = true;
                // Modes 1 and 2 share this reset path; mode 0 uses the `else` branch, which works
                // with `attemptsLeft`, `difficulty` and `restartRequested` instead.
                if (this.gameMode != 0) {
                    // A won finish advances the shared level; in mode 2 any other finish
                    // clears the score, and it also drops the level unless `levelPicked` is set.
                    if (this.roundWon) {
                        levelIndex = (short) (levelIndex + 1);
                    } else if (this.gameMode == 2) {
                        this.currentScore = 0;
                        if (!this.levelPicked) {
                            levelIndex = 0;
                        }
                    }
                    // By Java precedence this reads as (mode 2 and not `challengeMode`) or mode 1,
                    // so mode 1 always starts from a zero score.
                    if (this.gameMode == 2 && !this.challengeMode || this.gameMode == 1) {
                        this.currentScore = 0;
                    }
                    this.checkPending = true;
                    this.refillPending = false;
                    this.whipped = false;
                    this.selectedCell[0] = -1;
                    this.selectedCell[1] = -1;
                    this.blockRotating = false;
                    this.rotateProgress = 1;
                    this.clearing = false;
                    this.alertLevel = 0;
                    this.shifting = false;
                    this.shiftProgress = 0;
                    if (this.challengeMode) {
                        this.timeLeft = 90000;
                    } else {
                        // Only the non-`challengeMode` path makes this extra refresh before the
                        // timer is set; both paths start with the same `timeLeft`.
                        refreshDisplays(false, false, false, false, true);
                        this.timeLeft = 90000;
                    }
                    this.secondTimer = 0;
                    if (this.gameMode == 2 && this.challengeMode) {
                        // The bonus grows with the level, e.g. `levelIndex` 3 gives 7 + 3 × 2 = 13
                        // with the default base and multiplier.
                        this.meetUpsLeft = this.meetUpsBase + (levelIndex * this.meetUpsPerLevel);
                    }
                    this.travelPhase = false;
                    this.popPhase = false;
                    this.risePhase = false;
                    this.slidePhase = false;
                    this.markerX = -1;
                    this.meterSteps = 0;
                    this.meterPosition = this.meterCenter;
                    this.slowDown = false;
                    this.bombColumn = -1;
                    this.bombRow = -1;
                    this.roundWon = false;
                    this.highScoreRank = -1;
                    refreshDisplays(true, false, true, true, false);
                } else {
                    // A restart returns mode 0 to three attempts, difficulty 0, level 0 and a
                    // cleared slot 0 before the roundWon check runs.
                    if (this.restartRequested) {
                        this.attemptsLeft = 3;
                        this.difficulty = 0;
                        levelIndex = 0;
                        this.highScores[0] = 0;
                    }
                    // A won round moves up one level until `levelIndex` reaches 27, the last
                    // of the 28 levels shown in state 8. After that, with `challengeMode` set, the
                    // level wraps to 0 and difficulty rises, capped at 5.
                    if (this.roundWon && !this.restartRequested) {
                        if (levelIndex < 27) {
                            levelIndex = (short) (levelIndex + 1);
                        } else if (this.challengeMode) {
                            levelIndex = 0;
                            this.difficulty = (byte) (this.difficulty + 1);
                            if (this.difficulty > 5) {
                                this.difficulty = 5;
                            }
                        }
                    }
                    this.chargingB = false;
                    this.restartRequested = false;
                    this.lifeFlashing = false;
                    this.bonusPlaceable = false;
                    this.bonusPlaced = true;
                    this.caughtOnLastLife = false;
                    this.progressSaved = false;
                    this.roundWon = false;
                    this.pendingState = -1;
                    this.ended = false;
                    updateStage();
                    refreshDisplays(false, true, false, false, false);
                }
                // After loading, `state` is set to 1 directly, not through `setState`, so no menu
                // or message is built; `menuItems` and `messageText` are still null from the reset
                // at the top.
                loadLevel();
                this.levelReader = null;
                System.gc();
                this.state = 1;
                break;
            case 6:
                if (this.gameMode == 2) {
                    SoundPlayer.playSound("hearts", false);
                } else {
                    SoundPlayer.playSound("win", false);
                }
                if (!this.challengeMode) {
                    Game.showOverlay = true;
                }
                this.menuTitle = "YOU WIN!";
                if (this.challengeMode) {
                    // Mode 1, or mode 2 with bonus points left or the bonus reached, goes straight
                    // to the high-score view. `roundWon` is cleared only after the nested
                    // `setState(9)` returns, because that call does not touch it.
                    if (this.gameMode == 1 || (this.gameMode == 2 && (this.meetUpsLeft > 0 || this.whipped))) {
                        this.returnState = 0;
                        setState((byte) 9);
                        this.roundWon = false;
                        break;
                    } else if (this.gameMode == 2) {
                        this.menuItems = new String[]{"Next Level", "Rules", "High Scores", "Menu", "Quit minigame"};
                        break;
                    } else {
                        this.menuItems = new String[]{"Next Level", "Rules", "Menu", "Quit minigame"};
                        break;
                    }
                }
                this.menuItems = new String[]{"Continue", "Main Menu"};
                break;
            case 7:
                this.menuTitle = "YOU LOSE!";
                this.roundWon = false;
                SoundPlayer.playSound("lose", false);
                // With no continues left, only the "Game Over!" message is shown and no menu,
                // since `menuItems` stays null.
                if (this.continuesLeft <= 0) {
                    this.messageText = "Game Over!";
                    break;
                } else if (this.challengeMode) {
                    if (this.gameMode == 0) {
                        this.menuItems = new String[]{getContinueLabel(), "Rules", "Quit minigame", "Main Menu"};
                        break;
                    } else {
                        this.menuItems = new String[]{getContinueLabel(), "Rules", "High Scores", "Quit minigame", "Main Menu"};
                        break;
                    }
                } else {
                    this.menuItems = new String[]{"Continue", "Main Menu"};
                    break;
                }
            case 8:
                // Shows the level one-based, e.g. `levelIndex` 0 prints "Level <1> (1 to 28)".
                this.messageText = "Level <" + (levelIndex + 1) + "> (1 to " + 28 + ")";
                break;
            case 9:
                this.messageText = null;
                offset = 0;
                // Mode 2 reads slots 7 to 9 and every other mode reads slots 4 to 6.
                if (this.gameMode == 2) {
                    offset = 3;
                }
                this.menuItems = new String[]{new StringBuffer().append("#1 ").append(this.highScores[offset + 4]).toString(), new StringBuffer().append("#2 ").append(this.highScores[offset + 5]).toString(), new StringBuffer().append("#3 ").append(this.highScores[offset + 6]).toString()};
                break;
            case 10:
                offset = 0;
                if (this.gameMode == 2) {
                    offset = 3;
                }
                boolean newHighScore = false;
                // A score counts only in mode 1, or in mode 2 with a non-negative bonus and
                // without `cheated`, and only when it beats the third place. Example: mode 1 table
                // 175, 50, 25 and score 60 shifts 50 to third, stores 60 second and sets
                // `highScoreRank` to 2.
                if ((this.gameMode == 1 || (this.gameMode == 2 && this.meetUpsLeft >= 0 && !this.cheated)) && this.currentScore > this.highScores[offset + 6]) {
                    newHighScore = true;
                    this.highScoreRank = 3;
                    if (this.currentScore > this.highScores[offset + 4]) {
                        this.highScores[offset + 6] = this.highScores[offset + 5];
                        this.highScores[offset + 5] = this.highScores[offset + 4];
                        this.highScores[offset + 4] = (short) this.currentScore;
                        this.highScoreRank = 1;
                    } else if (this.currentScore > this.highScores[offset + 5]) {
                        this.highScores[offset + 6] = this.highScores[offset + 5];
                        this.highScores[offset + 5] = (short) this.currentScore;
                        this.highScoreRank = 2;
                    } else {
                        this.highScores[offset + 6] = (short) this.currentScore;
                    }
                    // The table is saved only when it changed.
                    GameState.instance.saveState(true, false);
                }
                // Under `challengeMode`, every outcome sets `roundWon`; the "not really trying"
                // outcome also zeroes `meetUpsLeft`.
                if (this.challengeMode) {
                    if (this.gameMode == 2 && this.meetUpsLeft <= 0 && !this.whipped) {
                        this.messageText = "Great job!";
                        this.roundWon = true;
                        break;
                    } else if (newHighScore) {
                        this.messageText = "Congratulations! You got a high score!";
                        this.roundWon = true;
                        break;
                    } else {
                        this.messageText = "You're not really trying. And it shows.";
                        this.roundWon = true;
                        this.meetUpsLeft = 0;
                        break;
                    }
                } else if (this.roundWon) {
                    this.messageText = "You did it! You just earned a little extra confidence for next time!";
                    this.roundWon = true;
                    break;
                } else {
                    switch (this.gameMode) {
                        case 1:
                            this.messageText = "Sorry, but all your lies have caught up with you!";
                            break;
                        case 2:
                            this.messageText = "Sorry, but it looks like two girls are too much for you to handle!";
                            break;
                        default:
                            this.messageText = "Too Bad - better luck next round!";
                            break;
                    }
                }
                break;
            case 11:
                // `exitAction` picks the confirmation text; the early return skips the shared
                // tail, so this confirm dialog is not replaced by a menu or message.
                if (this.exitAction == 3) {
                    this.menu = MenuDialog.create("Return to Main Menu?", false, (byte) 2);
                } else if (this.exitAction == 4) {
                    this.menu = MenuDialog.create("Return to Menu?", false, (byte) 2);
                } else if (this.exitAction == 5) {
                    this.menu = MenuDialog.create("Skip minigame?", false, (byte) 2);
                } else if (this.exitAction == 2) {
                    this.menu = MenuDialog.create("Quit minigame?", false, (byte) 2);
                } else {
                    this.menu = MenuDialog.create("Quit the game?", false, (byte) 2);
                }
                this.menu.confirmMode = true;
                return;
            case 12:
                // Three won results in total show the extra-confidence message; a won
                // result before that stores `levelIndex` + 1 in slot `gameMode` and shows nothing.
                if (this.roundWon) {
                    this.winCount++;
                }
                if (this.winCount == 3) {
                    this.messageText = "You did it! You just earned a little extra confidence for next time!";
                    break;
                } else if (this.roundWon) {
                    this.highScores[this.gameMode] = (short) (levelIndex + 1);
                    this.progressSaved = true;
                    break;
                } else {
                    this.messageText = "Sorry, but you got caught in the act!!!";
                    break;
                }
            case 13:
                // Same confirm-and-return pattern as state 11, limited to the main-menu and skip
                // prompts.
                if (this.exitAction == 3) {
                    this.menu = MenuDialog.create("Return to Main Menu?", false, (byte) 2);
                } else if (this.exitAction == 5) {
                    this.menu = MenuDialog.create("Skip minigame?", false, (byte) 2);
                }
                this.menu.confirmMode = true;
                return;
        }
        if (this.menuItems != null) {
            // Tests the field, not the parameter, because a branch may have changed `state` (state
            // 6 can switch to 9 through the nested call), and the high-score view needs a titled
            // dialog instead of a menu.
            if (this.state == 9) {
                showDialog(this.menuItems, "High Scores", (byte) 2);
            } else {
                offset = 0;
                this.menu = MenuDialog.create(this.menuItems, (byte) 1, ScreenCanvas.screenHeight - 0, this.menuTitle, 0);
                // Uses the parameter, so only a direct entry into state 2 swaps the "Sound: Off"
                // placeholder for the current `soundItemLabel`.
                if (state == 2) {
                    this.menu.replaceItem("Sound: Off", this.soundItemLabel);
                }
            }
        } else if (this.messageText != null) {
            showMessage(this.messageText, (byte) 2, true);
        }
    }

    /**
     * Gives the label for the first item of the state 7 menu: mode 0 shows the remaining
     * continues, e.g. `continuesLeft` 5 gives "Continue (5)"; modes 1 and 2 offer "Restart" or
     * "New Game" instead.
     */
    public final String getContinueLabel() {
        switch (this.gameMode) {
            case 0:
                return new StringBuffer().append("Continue (").append(this.continuesLeft).append(")").toString();
            case 1:
                return "Restart";
            case 2:
                return "New Game";
            default:
                return "Continue";
        }
    }

    /**
     * Builds a message box sized to the text and centred horizontally, with its top edge at half
     * the screen height, and stores it in `dialog`; `dismissCountdown` and `tapDismiss` are handed
     * to the box.
     */
    public final void showMessage(String message, byte dismissCountdown, boolean tapDismiss) {
        char[] chars;
        int textWidth;
        // Box is the text width plus a margin, capped to the screen width
        int width = (textWidth = MenuDialog.textWidth(chars = message.toCharArray(), 0, chars.length, true)) + 8 > ScreenCanvas.screenWidth - 2 ? ScreenCanvas.screenWidth - 2 : textWidth + 8;
        // Centring uses a right shift as a halving, e.g. text 100 wide on a 176-pixel screen gives
        // width 108 and x = (176 - 108) >> 1 = 34; text 200 wide is capped at 174, giving x = 1.
        this.dialog = MenuDialog.create(false, ScreenCanvas.screenWidth - width >> 1, (ScreenCanvas.screenHeight - 0 >> 1) + 0, width, ScreenCanvas.screenHeight - 0, message, 1, (byte) 2, 11719152, 0, dismissCountdown, true);
        this.dialog.tapDismiss = tapDismiss;
    }


/*
 * Keeps the state of a tile puzzle screen and draws it for three game types (0, 1 and 2): a menu
 * backdrop with a board preview, live play, and a demo page with help text. render is the
 * per-frame entry point. It switches on state to choose between the preview and a board, draws
 * the popup dialog or else the info dialog on top, and then updates the frame timing. Boards are
 * byte grids whose even rows hold tiles and whose odd rows hold an overlay value for the tile
 * above, where -1 means none. renderBoardImage turns such a grid into an off-screen image at 20 px
 * per cell, and drawPreview caches that image. nextToken, addPiece and fillEmptyCells are helpers
 * for building a level from text, pieces and filler tiles.
 */

	// Fills every empty 2x2 cell either from the preset tiles or with a random tile
	private void fillEmptyCells(byte map[][], boolean newBoard, boolean firstRowOnly, boolean usePresets) {
		// Chance out of 350 that a marker cell gets 1. For example, a score of 500 gives 10 + 5 =
		// 15, so 15/350.
		int randBound = 10 + currentScore / 100;
		int rows = map.length;
		if (firstRowOnly)
			rows = 2;
		for (int r = 0; r < rows; r += 2)
			for (int c = 0; c < map[0].length; c += 2)
				if (usePresets) {
					// Only blocks whose top-left cell is 0 count as empty. Filled blocks are left
					// as they are.
					if (map[r][c] == 0) {
						map[r][c] = presetTiles[presetIndex][0];
						map[r][c + 1] = presetTiles[presetIndex][1];
						map[r + 1][c] = presetTiles[presetIndex + 1][0];
						map[r + 1][c + 1] = presetTiles[presetIndex + 1][1];
						// Presets are consumed from the end backwards, two rows per block, so
						// presetIndex must stay at or above 0 while empty blocks remain.
						presetIndex -= 2;
					}
				} else if (map[r][c] == 0) {
					map[r][c] = randomTiles[GameState.randomRange(0, randomTiles.length - 1)];
					map[r][c + 1] = GameState.randomRange(1, 350) <= randBound ? ((byte) (1)) : ((byte) (0));
					// In column 0 the lower-left cell is not rewritten and keeps its earlier
					// value.
					if (c != 0)
						map[r + 1][c] = GameState.randomRange(1, 350) <= randBound ? ((byte) (1)) : ((byte) (0));
					map[r + 1][c + 1] = 0;
				}

	}

	/**
	 * Linear search that returns the index of the code in pieceCodes, or -1 when the code is not
	 * listed.
	 */
	private final byte indexOfPieceCode(byte code) {
		for (byte index = 0; index < pieceCodes.length; index++)
			if (code == pieceCodes[index])
				return index;

		return -1;
	}

	/**
	 * Registers the piece with the given code, column and row in the parallel arrays at slot
	 * pieceCount. It returns the board marker 3 + slot, so the third piece added
	 * gets 5, or 0 for an unknown code or a piece kept off the board. The arrays are not bounds-checked, so they must be sized
	 * for every piece before calling.
	 */
	private byte addPiece(byte code, byte column, byte row) {
		byte typeIndex;
		if ((typeIndex = indexOfPieceCode(code)) < 0)
			return 0;
		if (code == pieceCodes[0])
			playerPiece = pieceCount;
		pieceTypes[pieceCount] = typeIndex;
		// Each new piece starts with state {0, 5, 0, 0}.
		pieceStates[pieceCount][0] = 0;
		pieceStates[pieceCount][1] = 5;
		pieceStates[pieceCount][2] = 0;
		pieceStates[pieceCount][3] = 0;
		byte marker = (byte) (3 + pieceCount);
		// Pieces of type index 3 are not placed on the board. Their position is (-1, -1), but they
		// still use a slot and a marker.
		if (typeIndex != 3) {
			piecePositions[pieceCount][0] = column;
			piecePositions[pieceCount][1] = row;
			playBoard[row][column] = marker;
		} else {
			piecePositions[pieceCount][0] = -1;
			piecePositions[pieceCount][1] = -1;
		}
		pieceCount++;
		return typeIndex != 3 ? marker : 0;
	}

	// Returns the next token up to a separator and skips the separators after it
	public final String nextToken(byte[] buffer) {
		int start = parsePos;
		while (parsePos < buffer.length && !ResourceReader.isBlank(buffer[parsePos]))
			parsePos++;
		// Returns null when parsePos is at the end or at a separator. A separator at the start
		// therefore yields null without advancing.
		if (start >= parsePos)
			return null;
		// The bytes are decoded with the platform default charset. For "ab  cd" the first call
		// returns "ab", skips both separators and leaves parsePos at 4.
		String token = new String(buffer, start, parsePos - start);
		while (parsePos < buffer.length && ResourceReader.isBlank(buffer[parsePos]))
			parsePos++;
		return token;
	}

	/**
	 * Builds a new 6x8 grid on every call: three tile rows, each followed by its overlay row. Any
	 * gameMode other than 0, 1 or 2 gets null.
	 */
	public final byte[][] createPreviewLevel() {
		switch (gameMode) {
			case 0:
				return new byte[][] {{1, 1, 1, 1, 1, 1, 1, 1}, {-1, -1, -1, -1, -1, -1, 2, -1},
						{1, 3, 3, 3, 3, 1, 1, 1}, {-1, 0, -1, -1, -1, 3, -1, -1}, {1, 1, 1, 1, 1, 1, 1, 1},
						{-1, -1, -1, -1, -1, -1, 1, -1}};
			case 1:
				return new byte[][] {{5, 2, 1, 4, 6, 7, 8, 2}, {-1, -1, -1, -1, -1, -1, -1, -1},
						{4, 3, 5, 3, 7, 4, 1, 5}, {-1, -1, -1, -1, -1, -1, -1, -1}, {3, 1, 2, 5, 8, 3, 2, 4},
						{-1, -1, -1, -1, -1, -1, -1, -1}};
			case 2:
				return new byte[][] {{0, 9, 1, 1, 10, 14, 13, 0}, {-1, 0, 0, 1, 3, 1, 3, 2},
						{0, 14, 6, 14, 10, 2, 9, 0}, {0, 0, 0, 0, 1, 1, 1, -1}, {0, 13, 9, 13, 1, 10, 14, 0},
						{-1, 0, 3, 0, 0, 2, 2, 1}};
			default:
				return (byte[][]) null;
		}
	}

	public final void drawPreview(Graphics g) {
		ScreenCanvas.tileHorizontally(g, backgroundImage, 0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
		g.setColor(0);
		g.fillRect(12, 8, ScreenCanvas.screenWidth - 24, MenuDialog.lineHeight + 8 + ScreenCanvas.offset);
		g.setColor(1325924);
		g.fillRect(16, 12, ScreenCanvas.screenWidth - 32, MenuDialog.lineHeight + ScreenCanvas.offset);
		// The preview image is rendered once and reused. previewGrid is cleared after the state-0
		// draw because only the image is needed afterwards.
		if (boardPreview == null) {
			if (previewGrid == null)
				previewGrid = createPreviewLevel();
			boardPreview = renderBoardImage(previewGrid, 6, 0);
		}
		if (state == 0) {
			int top;
			// Only draw the preview if it fits above the popup dialog
			if ((top = MenuDialog.lineHeight + 16) + boardPreview.getHeight() + (ScreenCanvas.screenHeight - menu.top) <= ScreenCanvas.screenHeight) {
				int x = ScreenCanvas.screenWidth - boardPreview.getWidth() >> 1;
				// Centres the image in the band between top and the popup's top edge. With
				// screenHeight 320, lineHeight 16, menu.top 240 and a 120 px image, y = 32 +
				// ((320-32-80)>>1) - 60 = 76.
				int y = top + (ScreenCanvas.screenHeight - top - (ScreenCanvas.screenHeight - menu.top) >> 1) - (boardPreview.getHeight() >> 1);
				g.setColor(0);
				g.fillRect(x - 4, y - 4, boardPreview.getWidth() + 8, boardPreview.getHeight() + 8 + ScreenCanvas.offset);
				// Anchor 20 is Graphics.TOP | Graphics.LEFT.
				g.drawImage(boardPreview, x, y, 20);
			}
			previewGrid = (byte[][]) null;
		}
	}

	private Image renderBoardImage(byte grid[][], int outlineColumn, int outlineRow) {
		int frameColumn = gameMode == 2 ? 0 : 2;
		int frameRow = gameMode == 2 ? 2 : 0;
		byte top = gameMode == 2 ? tileDepth : 2;
		// Two grid rows make one 20 px cell row. A 6x8 grid in type 0 gives a 60x160 board and a
		// 164x62 image.
		int boardHeight = 20 * grid.length / 2;
		int boardWidth;
		int imageWidth = (boardWidth = 20 * grid[0].length) + 4;
		// Type 2 adds room for the tile depth so raised tiles and shifted overlays fit inside the
		// image.
		int imageHeight = gameMode == 2 ? boardHeight + tileDepth + 5 : boardHeight + 2;
		Image image;
		Graphics g = (image = ScreenCanvas.createImageChecked(imageWidth, imageHeight)).getGraphics();
		g.setColor(gameMode == 2 ? 405599 : 0);
		g.fillRect(0, 0, imageWidth, imageHeight + ScreenCanvas.offset);
		if (grid != null) {
			if (gameMode == 2)
				drawPanel(g, 2, top, boardWidth, boardHeight);
			if (gameMode == 1) {
				g.setColor(5442866);
				g.fillRect(2, top - 1, boardWidth, boardHeight + ScreenCanvas.offset);
			}
			// Even rows hold the tiles, odd rows the overlays of the row above
			for (byte row = 0; row < grid.length; row += 2) {
				for (byte col = 0; col < grid[0].length; col++) {
					int x = 2 + col * 20;
					int y = top + row / 2 * 20 - 1;
					if (grid[row][col] > 0) {
						g.setClip(x, y, 20, 20);
						// Values past the tileImages array come from a horizontal strip in
						// bannerImage. The strip is shifted left by 20 px per index behind a
						// one-cell clip.
						if (grid[row][col] >= tileImages.length) {
							int extraIndex = grid[row][col] - tileImages.length;
							g.drawImage(bannerImage, x - 20 * extraIndex, y, 20);
						} else {
							// In type 2 the overlay value picks a 20 px frame from a vertical
							// strip, by moving the image up.
							g.drawImage(tileImages[grid[row][col]], x, y - (gameMode == 2 ? grid[row + 1][col] * 20 : 0), 20);
						}
						g.setClip(0, 0, imageWidth, imageHeight);
					}
					// Types 0 and 1 draw overlays in the same pass as the tiles. Type 2 draws them
					// later so they lie on top of neighbouring tiles.
					if (gameMode != 2 && grid[row + 1][col] > -1) {
						if (gameMode == 1) {
							if (grid[row + 1][col] == 1) {
								// Anchor 36 is Graphics.BOTTOM | Graphics.LEFT. Value 1 draws the
								// top edge, 2 the bottom edge, and 3 both.
								g.drawImage(barImage, x, top + row / 2 * 20 + 1, 36);
							} else if (grid[row + 1][col] == 2) {
								g.drawImage(boxImage, x - 1, top + (row / 2 + 1) * 20 + 1, 36);
							} else if (grid[row + 1][col] == 3) {
								g.drawImage(barImage, x, top + row / 2 * 20 + 1, 36);
								g.drawImage(boxImage, x - 1, top + (row / 2 + 1) * 20 + 1, 36);
							}
						} else {
							g.setClip(x, y, 20, 20);
							g.drawImage(pieceImages[grid[row + 1][col]][frameRow], x - 20 * frameColumn, y, 20);
						}
					}
				}
				g.setClip(0, 0, imageWidth, imageHeight);
			}
			if (gameMode == 1)
				drawCellFrame(g, (byte[][]) null, outlineColumn, outlineRow, 0, 0, 0);
			if (gameMode == 2) {
				for (byte row = 1; row < grid.length; row += 2) {
					for (byte col = 0; col < grid[0].length; col++) {
						int x = 2 + col * 20;
						int y = top + row / 2 * 20 - 1;
						// Type 2 overlays appear only on empty cells (tile 0). They are shifted by
						// tileDepth, and column 0 shifts the other way so it stays inside the
						// image.
						if (grid[row][col] > -1 && grid[row - 1][col] == 0) {
							int shift = tileDepth;
							if (col == 0)
								shift = -tileDepth;
							g.setClip(x - shift, y - tileDepth / 2, 20, 20);
							g.drawImage(pieceImages[grid[row][col]][frameRow], x - 20 * frameColumn - shift, y - tileDepth / 2, 20);
						}
					}
				}
				g.setClip(0, 0, imageWidth, imageHeight);
			}
		}
		return image;
	}

	public final boolean render(Graphics g) {
		boolean done = false;
		// Clears with the colour left in g from earlier drawing.
		g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight + ScreenCanvas.offset);
		switch (state) {
			case 0:
			case 8:
			case 13:
				drawPreview(g);
				hintOverlay.paint(g);
				if (state == 13)
					ScreenCanvas.setBottomIconFrame((byte) 1);
				break;
			case 1:
				switch (gameMode) {
					case 0:
						done = paintPlay(g, playBoard, pieceTypes, pieceStates, false);
						break;
					case 1:
						done = paintSpinControl(g, cursor[1], cursor[0], playBoard, false);
						break;
					case 2:
						done = drawBoard(g, playBoard, cursor, false);
						break;
					default:
						break;
				}
				ScreenCanvas.setBottomIconFrame((byte) 1);
				break;
			case 2:
			case 6:
			case 7:
			case 10:
			case 11:
			case 12:
				switch (gameMode) {
					case 0:
						paintPlay(g, playBoard, pieceTypes, pieceStates, false);
						break;
					case 1:
						paintSpinControl(g, cursor[1], cursor[0], playBoard, false);
						break;
					case 2:
						drawBoard(g, playBoard, cursor, false);
						break;
					default:
						break;
				}
				// In these states the returned flag is true only for type 0 while fewer than 3
				// moves have been made.
				if (gameMode == 0 && winCount < 3)
					done = true;
				if (state == 11)
					ScreenCanvas.setBottomIconFrame((byte) 1);
				break;
			case 3:
				switch (gameMode) {
					case 0:
						done = paintPlay(g, demoBoard, demoTypes, demoStates, true);
						break;
					case 1:
						done = paintSpinControl(g, demoCursor[1], demoCursor[0], demoBoard, true);
						break;
					case 2:
						done = drawBoard(g, demoBoard, demoCursor, true);
						break;
					default:
						break;
				}
				if (demoHolding)
					ScreenCanvas.setTopIconFrame((byte) 1);
				ScreenCanvas.setBottomIconFrame((byte) 3);
				break;
			case 9:
				done = true;
				break;
			default:
				break;
		}
		// The popup dialog takes precedence, so the info dialog and the pointer are drawn only
		// when no popup exists.
		if (menu != null) {
			menu.paint(g);
			if (!challengeMode && state == 0)
				ScreenCanvas.setBottomIconFrame((byte) 3);
			if (state == 6 || state == 7)
				ScreenCanvas.setBottomIconFrame((byte) 0);
		} else if (dialog != null) {
			dialog.paint(g);
			if (state == 9 && pointerShown)
				g.drawImage(heartIcon, pointerX + pointerOffset, pointerY, 20);
		}
		// Time elapsed since the previous frame, at least 1 ms
		long now = GameState.now();
		// The first frame has no previous time. Together with the clamp below, frameDelta is always
		// at least 1 ms.
		if (lastFrameTime != 0L) {
			frameDelta = now - lastFrameTime;
		} else {
			frameDelta = 0L;
		}
		lastFrameTime = now;
		if (frameDelta <= 0L)
			frameDelta = 1L;
		return done;
	}

	/**
	 * Draws the type 2 board. cursorCell is a {row, column} cursor in grid units, and demo selects
	 * demo layout. It always returns true.
	 */
	public final boolean drawBoard(Graphics g, byte board[][], byte cursorCell[], boolean demo) {
		// drawBoard(null, board) is called only when boardDirty is set or no image exists yet.
		if (boardDirty || boardImage == null)
			drawBoard(null, board);
		ScreenCanvas.tileHorizontally(g, backgroundImage, 0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
		imageX = ScreenCanvas.screenWidth - boardImage.getWidth() >> 1;
		// The demo leaves one text line above the board; play leaves two, for the HUD row and the
		// title.
		imageY = demo ? MenuDialog.lineHeight : MenuDialog.lineHeight << 1;
		int originX = imageX + boardLeft;
		int originY = boardTop + imageY;
		g.drawImage(boardImage, imageX, imageY, 20);
		// The hint shows only on the on phase of slowDown, while not suppressed and before the
		// level is complete.
		if (speedUp && slowDown && !bombPending && !shifting) {
			// Grid coordinates are halved because each cell spans two grid rows and columns. For
			// example, bombColumn 6 gives cell 3, which is 60 px from the origin.
			int x = originX + (bombColumn >> 1) * 20;
			int y = originY + (bombRow >> 1) * 20;
			g.setClip(x + 6, y + 4, 9, 10);
			g.drawImage(pieceImages[3][2], x, y + 4, 20);
			g.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
		}
		g.setColor(16777215);
		g.drawRect(originX + (cursorCell[1] >> 1) * 20, originY + (cursorCell[0] >> 1) * 20, 20, 20);
		// Bonus text replaces the title line. The title is shown only outside the demo.
		if (bannerShown) {
			switch (matchType) {
				case 1: {
					int x = ScreenCanvas.screenWidth - bannerWidth1 >> 1;
					MenuDialog.drawText(g, bannerFirst, 0, bannerFirst.length, x, imageY - MenuDialog.lineHeight, 16777215, false, true);
					break;
				}
				case 2: {
					int x = ScreenCanvas.screenWidth - bannerWidth2 >> 1;
					MenuDialog.drawText(g, bannerSecond, 0, bannerSecond.length, x, imageY - MenuDialog.lineHeight, 16777215, false, true);
					break;
				}
				case 3: {
					int x = ScreenCanvas.screenWidth - bannerWidth3 >> 1;
					MenuDialog.drawText(g, bannerThird, 0, bannerThird.length, x, imageY - MenuDialog.lineHeight, 16777215, false, true);
					break;
				}
				case 4: {
					int x = ScreenCanvas.screenWidth - bannerWidth4 >> 1;
					MenuDialog.drawText(g, bannerFourth, 0, bannerFourth.length, x, imageY - MenuDialog.lineHeight, 16777215, false, true);
					break;
				}
				default:
					break;
			}
		} else if (!demo) {
			int x = ScreenCanvas.screenWidth - meetUpsWidth >> 1;
			MenuDialog.drawText(g, meetUpsText, 0, meetUpsText.length, x, imageY - MenuDialog.lineHeight, 16777215, false, true);
		}
		if (demo) {
			// The help dialog is rebuilt only when the page changes, which is signalled by
			// rulesTextDirty. It fills the space from the bottom of the board to one line above the
			// bottom of the screen.
			if (rulesTextDirty) {
				switch (rulesPage) {
					case 0:
						rulesText = "Rotate paths to get Danny together with his girlfriends before time runs out.";
						break;

					case 1:
						rulesText = "Control the cursor by using the Directional Pad or 2 Up, 6 Right, 8 Down, 4 Left. Press 5 or OK to rotate the paths.";
						break;

					case 2:
						rulesText = "Devils will buy you some extra time.";
						break;

					case 3:
						rulesText = "The more of the same girl, the better the meeting!";
						break;

					case 4:
						rulesText = "Uh oh! Both girlfriends at once is a cat fight. Cat fights cost you 1 meet up.";
						break;

					case 5:
						rulesText = "Too much attention to only one girl means you're whipped! Spread the love or it's game over.";
						break;

					default:
						break;
				}
				int top = imageY + boardImage.getHeight();
				rulesBox = MenuDialog.create(top, ScreenCanvas.screenHeight - top - MenuDialog.lineHeight, (byte) 0, (byte) 2, rulesText, false, false, false);
				rulesBox.selectable = false;
				rulesTextDirty = false;
			}
			rulesBox.paintContent(g);
		} else {
			// HUD row at y 0: the left label and value sit from the left edge. The right value
			// ends 2 px from the right edge, with its label just before it.
			MenuDialog.drawText(g, scoreLabel, 0, scoreLabel.length, 2, 0, 16777215, false, true);
			MenuDialog.drawText(g, scoreChars, 0, scoreLength, scoreLabelWidth + 2, 0, 16777215, false, true);
			int valueX = ScreenCanvas.screenWidth - timeValueWidth - 2;
			MenuDialog.drawText(g, timeLabel, 0, timeLabel.length, valueX - timeLabelWidth, 0, 16777215, false, true);
			MenuDialog.drawText(g, timeChars, 0, timeLength, valueX, 0, 16777215, false, true);
		}
		return true;
	}


/*
 * Draws a tile board and its surrounding display from public fields that other code sets before
 * each call. The board model is a byte grid at double resolution: each even row and column holds a
 * tile index, and the odd neighbours hold per-cell attributes such as the animation frame, a drop
 * marker or a flag marker. drawBoard either repaints the one cell named by selectedCell or
 * repaints everything, and with a null Graphics it paints into a lazily created boardImage.
 * buildTray renders a separate strip of tiles and hearts from moveTable, and drawCellFrame
 * outlines a two-by-two cell area.
 */

//========================================================================

    private void drawCellFrame(final Graphics g, final byte[][] boardModel, final int col, final int row, final int origin, final int offsetX, final int offsetY)
//////////////////////bounding rect///////////////////////////
    {
        // Outlines the 40x40 area of two by two cells starting at even indices (row, col), with a
        // second outline one pixel outside it; INC is the dash length in pixels.
        final int INC = 4;
        boolean free = true;

        // col>>1 turns the double-resolution index into a cell index, and +1 leaves room for the
        // outer line at posx-1; e.g. origin 0, col 4, offsetX 0 gives posx 41, outerLeft 40, innerRight 81,
        // outerRight 82.
        final int posx = origin + (col >> 1) * 20 + offsetX + 1;
        final int posy = origin + (row >> 1) * 20 + offsetY + 1;

        final int outerLeft = posx - 1;
        final int outerTop = posy - 1;
        final int innerRight = posx + 40;
        final int innerBottom = posy + 40;
        final int outerRight = outerLeft + 42;
        final int outerBottom = outerTop + 42;

        // Red is kept only when a neighbour rules out the dashed style.
        g.setColor(0xff0000);

        // dashed frame only when no neighbouring cell holds a 1
        if (boardModel != null)
            free = (boardModel[row + 1][col + 2] != 1) && (boardModel[row + 2][col + 1] != 1) && (boardModel[row + 2][col + 3] != 1) && (boardModel[row + 3][col + 2] != 1);

        // The four probed entries are the orthogonal neighbours of [row+2][col+2]; a null model
        // counts as free.
        if (free)
        {

            g.setColor(0xffff00);

            // Starting from blinkOn means toggling it between frames swaps which 4-pixel segments
            // are lit.
            boolean onOff = blinkOn;

            int tempDist = posx;
            // Top edge: each lit step draws one dash on the inner line at posy and one on the
            // outer line at outerTop.
            for (int dist = posx + INC; dist < innerRight; dist += INC)
            {

                if (onOff)
                {
                    // A lit last step is stretched by INC to reach innerRight so the corner closes, and
                    // the bump also ends the loop; with posx 41 the last step at 77 becomes 81.
                    if (dist == innerRight - INC) dist += INC;
                    g.drawLine(tempDist, posy, dist, posy);
                    // The first outer dash starts a pixel further left, at outerLeft, to close the outer
                    // corner.
                    g.drawLine(dist == posx + INC ? tempDist - 1 : tempDist, outerTop, dist, outerTop);
                }
                onOff = !onOff;
                tempDist = dist;
            }

            tempDist = posy;
            // The phase flips again at each corner before the next edge is walked.
            onOff = !onOff;

            // Right edge, walked downward on innerRight and outerRight; the bottom and left edges follow
            // the same scheme.
            for (int dist = posy + INC; dist < innerBottom; dist += INC)
            {
                if (onOff)
                {
                    if (dist == innerBottom - INC) dist = dist + 4;
                    g.drawLine(innerRight, tempDist, innerRight, dist);
                    g.drawLine(outerRight, dist == posy + INC ? tempDist - 1 : tempDist, outerRight, dist);
                }
                onOff = !onOff;
                tempDist = dist;
            }

            onOff = !onOff;
            tempDist = posx;

            for (int dist = posx + INC; dist < innerRight; dist += INC)
            {
                if (onOff)
                {
                    // The bottom edge stretches its last lit dash by 5 rather than 4.
                    if (dist == innerRight - INC) dist = dist + 5;
                    g.drawLine(tempDist, innerBottom, dist, innerBottom);
                    g.drawLine(dist == posx + INC ? tempDist - 1 : tempDist, outerBottom, dist, outerBottom);
                }
                onOff = !onOff;
                tempDist = dist;
            }

            tempDist = posy;
            onOff = !onOff;

            for (int dist = posy + INC; dist < innerBottom; dist += INC)
            {
                if (onOff)
                {
                    if (dist == innerBottom - INC) dist = dist + 4;
                    g.drawLine(posx, tempDist, posx, dist);
                    g.drawLine(outerLeft, dist == posy + INC ? tempDist - 1 : tempDist, outerLeft, dist);
                }
                onOff = !onOff;
                tempDist = dist;
            }
        }
        else
        {
            // Solid double outline when any neighbour holds 1.
            g.drawRect(posx, posy, 40, 40);
            g.drawRect(outerLeft, outerTop, 42, 42);
        }
    }

////////////////////////////////////////////////////////

    private Image buildTray(boolean tutorial)
    {
        // Builds a strip 22 pixels high and as wide as the screen minus 20: tiles every 24 pixels
        // from x 0, icons in the gaps between them, and a yellow two-line box around one tile.
        final byte offsetYHeart = 5;
        int heartX = 16;
        int altIndexX = -1;
        final int width = ScreenCanvas.screenWidth - 20;

        final Image tray = ScreenCanvas.createImageChecked(width, 22);

        final Graphics g = tray.getGraphics();

        g.setColor(0);
        // The fill runs Display.offset past the image height.
        g.fillRect(0, 0, width, 22 + ScreenCanvas.offset);

        // tutorial shows a fixed pair, tiles 1 and 2, with the second one boxed and one heart
        // between them.
        if (tutorial)
        {
            g.drawImage(tileImages[1], 0, 1, 0);
            g.drawImage(tileImages[2], 24, 1, 0);
            g.setColor(0xffff00);
            g.drawRect(24, 1, 20, 20);
            g.drawRect(23, 0, 20, 20);
            g.drawImage(heartIcon, heartX, offsetYHeart, 0);
        }
        else if (moveTableLength > 0)
        {
            int tileCount = 0;
            byte lastFirst = -1;
            byte lastSecond = -1;
            int reversed = 0;

            // Walks moveTable in three-byte steps below moveTableLength; records whose first byte is not
            // 0 are skipped.
            for (int inc = 0; inc < moveTableLength; inc += 3)
                if (moveTable[inc] == 0)
                {
                    // The first matching record also draws its own first tile at x 0, so the strip
                    // shows that starting tile and then each record's second tile.
                    if (tileCount == 0)
                    {
                        g.drawImage(tileImages[moveTable[inc + 1]], 0, 1, 0);
                        tileCount++;
                    }

                    // lastFirst holds the previous drawn record's first tile and lastSecond its second, so
                    // this matches a record that reverses it (a to b, then b to a); such a record
                    // is not drawn and only sets reversed.
                    if (moveTable[inc + 1] == lastSecond && lastFirst == moveTable[inc + 2])
                        reversed = 1;
                    else
                    {
                        lastFirst = moveTable[inc + 1];
                        lastSecond = moveTable[inc + 2];

                        // E.g. tileCount 2 places the tile at x 48.
                        final int xTrans = 24 * tileCount;
                        g.drawImage(tileImages[moveTable[inc + 2]], xTrans, 1, 0);
                        // Remembers the x of the tile equal to targetTile for the box; with no
                        // match altIndexX stays -1.
                        if (moveTable[inc + 2] == targetTile)
                            altIndexX = xTrans;
                        tileCount++;
                    }
                }

            g.setColor(0xffff00);
            g.drawRect(altIndexX, 1, 20, 20);
            g.drawRect(altIndexX - 1, 0, 20, 20);

            // One icon per gap between drawn tiles: hearts at 16, 40, 64, each 24 apart. With reversed
            // set, the last gap gets altIconImage 4 pixels left of the heart spot, 12 when it is
            // the only gap and otherwise the previous x plus 20; e.g. tileCount 3 with reversed set gives a
            // heart at 16 and the alt icon at 36.
            for (int gap = 1; gap < tileCount; gap++)
                if (gap == tileCount - 1 && reversed != 0)
                {
                    if (gap == 1) heartX = 12;
                    else heartX += 20;

                    g.drawImage(altIconImage, heartX, offsetYHeart, 0);
                }
                else
                {
                    if (gap != 1) heartX += 24;
                    g.drawImage(heartIcon, heartX, offsetYHeart, 0);
                }

        }
        return tray;
    }
/////////////////////////////////////////

    private void drawBoard(Graphics g, byte[][] boardModel)
        //////////////////////////////
    {
        // Each tile takes two model columns and 20 pixels, so a model 14 columns wide gives boardPixelWidth
        // 140.
        final int boardPixelWidth = (boardModel[0].length >> 1) * 20;
        final int boardPixelHeight = (boardModel.length >> 1) * 20;
        final int boardBottom = boardPixelHeight + 20;

        // The display is the board plus boardPadding in width, and in height the board plus one
        // more 20-pixel row plus the 30-pixel header above y 30.
        final int displayWidth = boardPixelWidth + boardPadding;// full display
        final int displayHeight = boardBottom + 30;

        // With null, painting goes to boardImage, which is created only once, so the first
        // model seen fixes its size.
        if (g == null)
        {
            if (boardImage == null)
            {
                boardImage = ScreenCanvas.createImageChecked(displayWidth, displayHeight);
            }
            g = boardImage.getGraphics();
        }

        // Shift binds weaker than minus, so boardLeft is half the padding, e.g. (144-140)>>1 = 2;
        // boardTop is always 40 because boardBottom - boardPixelHeight is 20.
        boardLeft = displayWidth - boardPixelWidth >> 1;
        boardTop = 30 + (boardBottom - boardPixelHeight >> 1);
        // Vertical centre of the board area, used to place dimImage and the rotating side tiles.
        final int dimTop = (boardBottom >> 1) + 30 - (dimImage.getHeight() >> 1);
        // Places a 13-image ruler, six cellImages, middleCellImage and six more, so that the
        // middle image sits at the display centre.
        final int rulerX = (displayWidth >> 1) - 6 * cellImage.getWidth() - (middleCellImage.getWidth() >> 1);
        int j = rulerX;
        int k = 29;
        final int middleLift = middleCellImage.getHeight() - cellImage.getHeight() >> 1;
        Image image = cellImage;
        leftSliderX = rulerX;
        rightSliderX = displayWidth - rulerX;

        // Set only while -1, so a value written later by other code is kept across calls.
        if (markerX == -1) markerX = displayWidth >> 1;

        g.setColor(0x06305f);

        if (selectedCell[0] != -1)
        {
            // redraw only the selected cell
            final byte row = selectedCell[0];
            int column = selectedCell[1];
            final int offsetX = boardLeft + (column * 20 >> 1);
            final int offsetY = boardTop + (row * 20 >> 1);
            g.setColor(0);
            g.fillRect(offsetX, offsetY, 20, 20 + ScreenCanvas.offset);
            g.setClip(offsetX, offsetY, 20, 20);
            // Anchor 20 is TOP|LEFT; the clip shows just one frame of the tile strip, chosen by
            // the attribute in the odd row below.
            g.drawImage(tileImages[boardModel[row][column]], offsetX, offsetY - boardModel[row + 1][column] * 20, 20);
            g.setClip(0, 0, displayWidth, displayHeight);
            final int lastColumn = boardModel[0].length - 4;
            // Columns 2 and length-4 are the outermost playable columns, so repainting one also
            // repaints the side tile at column 0 or length-2, inset by tileDepth, with mode 6
            // on the left and 5 on the right as in the full path.
            if (column == 2 || column == lastColumn)
            {
                byte frame;
                int drawX;
                int drawY;
                if (column == 2)
                {
                    column -= 2;
                    drawX = boardLeft + (column * 20 >> 1) + tileDepth;
                    frame = 6;
                }
                else
                {
                    column += 2;
                    drawX = boardLeft + (column * 20 >> 1) - tileDepth;
                    frame = 5;
                }

                drawY = boardTop + (row * 20 >> 1) + boardPadding - (tileDepth >> 1);
                drawPieceFrame(g, boardModel[row][column], drawX, drawY, 20, frame, 1);
            }

            // Clearing the selection makes the next call a full repaint unless other code sets it
            // again.
            selectedCell[0] = -1;
            selectedCell[1] = -1;
        }
        else
        {
            g.fillRect(0, 0, displayWidth, displayHeight + ScreenCanvas.offset);

            g.setColor(0x8ed6ff);
            g.drawRect(0, 0, displayWidth - 1, displayHeight - 1);

            g.setColor(0xffffff);
            g.drawRect(1, 1, displayWidth - 3, displayHeight - 3);

            g.setColor(0x8ed6ff);
            g.drawLine(0, 30, displayWidth, 30);
            g.setColor(0xffffff);
            g.drawLine(1, 31, displayWidth, 31);

            drawPanel(g, boardLeft, boardTop + 1, boardPixelWidth, boardPixelHeight);

            // Computed once and stored; e.g. half width 72, leftSliderX 12 and meterCenter 7 give
            // (72-17)/7 = 7.
            if (markerStep == -1) markerStep = (byte) (((displayWidth >> 1) - (leftSliderX + 5)) / meterCenter);

            for (byte y = 0; y < 13; y = (byte) (y + 1))
            {
                g.drawImage(image, j, k, 20);
                j += image.getWidth();
                // After the sixth image the next is middleCellImage raised by middleLift so both share a
                // vertical centre; after the seventh it switches back to cellImage.
                k = y + 1 == 6 ? 29 - middleLift : 29;
                image = y + 1 == 6 ? middleCellImage : cellImage;
            }

            // Playable tiles only: even rows, and even columns from 2 to length-4; the two side
            // columns are drawn after.
            for (byte row = 0; row < boardModel.length; row += 2)
                for (byte column = 2; column < boardModel[0].length - 2; column += 2)
                {
                    final int cellX = boardLeft + (column * 20 >> 1);
                    final int cellY = boardTop + (row * 20 >> 1);
                    final byte tile;
                    if ((tile = boardModel[row][column]) > 0)
                        if (boardModel[row + 1][column + 1] == 4)
                        {
                            // Attribute 4 on the odd diagonal marks a dropping tile, so both the
                            // clip and the image move down by shiftProgress.
                            g.setClip(cellX, cellY + shiftProgress, 20, 20);
                            g.drawImage(tileImages[tile], cellX, cellY - boardModel[row + 1][column] * 20 + shiftProgress, 20);
                        }
                        else
                        {
                            g.setClip(cellX, cellY, 20, 20);
                            g.drawImage(tileImages[tile], cellX, cellY - boardModel[row + 1][column] * 20, 20);
                            // Row-major order means the last marked cell scanned wins.
                            if (boardModel[row][column + 1] == 3)
                            {
                                bombColumn = column;
                                bombRow = row;
                            }

                            // Tiles divisible by 4 get an overlay: frame alertLevel of the flag
                            // strip while floorHit, the flag on the marked cell, which also
                            // sets bombPending, or else markerImage.
                            if (tile % 4 == 0)
                                if (floorHit)
                                    g.drawImage(bannerImage, cellX - 20 * alertLevel, cellY, 20);
                                else if (boardModel[row][column + 1] == 3)
                                {
                                    g.drawImage(bannerImage, cellX, cellY, 20);
                                    if (!bombPending) bombPending = true;
                                }
                                else g.drawImage(markerImage, cellX, cellY, 20);
                        }
                    // Restores the clip after every cell because each draw narrowed it.
                    g.setClip(0, 0, displayWidth, displayHeight);
                }
/////////////////////////// draw side cells ///////////////////////
            for (byte heightCounter = 0; heightCounter < boardModel.length; heightCounter += 2)
                for (byte widthCounter = 0; ; widthCounter = (byte) (boardModel[0].length - 2))
                {
                    // The inner loop runs only twice, for column 0 and then column length-2, and
                    // ends by the break below.
                    int sideX = boardLeft + (widthCounter * 20 >> 1);
                    final int sideY = boardTop + (heightCounter * 20 >> 1) + boardPadding - (tileDepth >> 1);
                    boolean drawPlain = true;
                    final byte tile = boardModel[heightCounter][widthCounter];

                    // Side tiles are pulled toward the board by tileDepth.
                    if (widthCounter < 2) sideX += tileDepth;
                    else sideX -= tileDepth;

                    if ((introPhase || pulsePhase) && tile != 0)
                    {
                        drawPlain = false;
                        // Rotating tiles shift vertically by their distance from dimTop in whole
                        // cells times introFrame; exploding tiles show frame pulseFrame of the
                        // dimImage strip, at dimTop for every row.
                        if (introPhase) drawPiece(g, tile, sideX, sideY - (heightCounter * 20 - dimTop) / 20 * introFrame, 20);
                        else if (pulsePhase)
                        {
                            g.setClip(sideX, dimTop, 20, 20);
                            g.drawImage(dimImage, sideX - pulseFrame * 20, dimTop, 20);
                            // Here the clip returns to the whole screen rather than to the display
                            // size.
                            g.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
                        }
                    }

                    if (drawPlain) drawPieceFrame(g, tile, sideX, sideY, 20, widthCounter < 2 ? 6 : 5, 1);
                    if (widthCounter == boardModel[0].length - 2) break;
                }
/////////////////////////// end of drawing side cells////////////////

            final byte sliderY = 15;

            int sliderId = -1;
            int leftX = leftSliderX;
            int rightX = rightSliderX;
            boolean showBoth = true;
            // While travelPhase, popPhase or risePhase is set, one slider moves by travelFrame toward the centre:
            // slideDirection 1 moves the left one, and sliderId names the other sprite, which keeps
            // its fixed x.
            if (travelPhase || popPhase || risePhase)
            {
                final int fixedX;
                final int movedX;
                if (slideDirection == 1)
                {
                    leftX += travelFrame;
                    sliderId = 2;
                    fixedX = rightX;
                    movedX = leftX;
                }
                else
                {
                    rightX -= travelFrame;
                    sliderId = 1;
                    fixedX = leftX;
                    movedX = rightX;
                }

                // risePhase hides the normal pair; with matchType 2 or more, copies of the moving
                // sprite spread left, right and up by riseFrame, a centre copy is added at
                // matchType 3, and the fixed slider is redrawn. If risePhase is set and matchType is below
                // 2, no side slider is drawn.
                if (risePhase || popPhase)
                {
                    if (risePhase) showBoth = false;
                    if (matchType >= 2)
                    {
                        drawPiece(g, slideDirection, movedX - riseFrame, sliderY - riseFrame, 3); // left slider
                        drawPiece(g, slideDirection, movedX + riseFrame, sliderY - riseFrame, 3); // right slider
                        if (matchType == 3) drawPiece(g, slideDirection, movedX, sliderY - riseFrame, 3);   // centre top slider
                        drawPiece(g, (byte) sliderId, fixedX, sliderY, 3);
                    }
                }
            }

            if (showBoth)
            {
                drawPiece(g, (byte) 1, leftX, sliderY, 3);
                drawPiece(g, (byte) 2, rightX, sliderY, 3);
            }

            byte sliderOffset = 0;
            // slidePhase pushes the centre slider by slideFrame, to the left when slideDirection is 1
            // and to the right otherwise.
            if (slidePhase) sliderOffset = slideDirection == 1 ? slideFrame : (byte) -slideFrame;
            drawPiece(g, (byte) 0, markerX - sliderOffset, sliderY, 3); // centre slider

            if (popPhase && matchType >= 1)
            {
                // Popups sit 5 pixels either side of the centre; sliderId 1 puts the first one on
                // the right, and their count follows matchType from 1 to 3.
                final int spread = sliderId == 1 ? 5 : -5;

                Popup.draw(g, markerX + spread, sliderY, popFrame);
                if (matchType >= 2)
                {
                    Popup.draw(g, markerX - spread, sliderY, popFrame);
                    if (matchType == 3) Popup.draw(g, markerX, sliderY - 5, popFrame);
                }
            }
        }
    }

////////////////////////////////////////////////


/*
 * Draws a tile puzzle board and a walking-piece board onto MIDP Graphics, and snapshots the
 * running mode's flags before moving to state 3. Boards are byte grids twice the cell size: even
 * row and column pairs hold a tile, the odd slot to the right and the one below hold edge flags,
 * and the diagonal odd slot holds the cell's state or a piece code. renderBoard caches the tile
 * board in boardImage, which paintSpinControl blits each frame. paintPlay draws straight to the
 * screen and builds the tray image only once. Both paint methods rebuild their hint dialog only
 * when rulesTextDirty is set, then clear it.
 */

	/**
	 * With a null Graphics the board is drawn into boardImage, which is created on first use.
	 * Creating it also resets selectedCell, so a fresh image always gets a full redraw.
	 */
	private void renderBoard(Graphics graphics, byte[][] board)
	{
		// Each tile pair in the grid is 20 pixels, so a 14-wide grid gives 7 cells and 140 pixels.
		int boardPixelWidth = board[0].length / 2 * 20;
		int boardPixelHeight = board.length / 2 * 20;
		int imageWidth = boardPixelWidth + 4;
		int imageHeight = boardPixelHeight + 4;
		if (graphics == null)
		{
			if (boardImage == null)
			{
				boardImage = ScreenCanvas.createImageChecked(imageWidth, imageHeight);
				selectedCell[0] = -1;
				selectedCell[1] = -1;
			}

			graphics = boardImage.getGraphics();
		}

		// only the cells around the selected cell are redrawn
		if (selectedCell[0] != -1)
		{
			byte selectedRow = selectedCell[0];
			byte selectedColumn = selectedCell[1];
			int areaX = boardLeft + selectedColumn / 2 * 20;
			int areaY = boardTop + selectedRow / 2 * 20;
			// Walks up to three cell rows from the selected row, stepping 2 per cell. For example,
			// with selectedCell {2, 4} and 12 rows, lastRow is 6 and rows 2, 4 and 6 are drawn;
			// near the bottom only two rows are drawn.
			int lastRow = selectedCell[0] + 4 < board.length ? selectedCell[0] + 4 : selectedCell[0] + 2;
			int lastColumn = selectedCell[1] + 4 < board.length ? selectedCell[1] + 4 : selectedCell[1] + 2;
			graphics.setColor(5442866);
			// Clears the area under the selection first, so the redrawn tiles do not pile onto old
			// pixels.
			graphics.fillRect(areaX + 3, areaY + 3, 40, 40 + ScreenCanvas.offset);

			for (int row = selectedCell[0]; row <= lastRow; row += 2)
			{
				for (int column = selectedCell[1]; column <= lastColumn; column += 2)
				{
					byte tile = board[row][column];
					// States 5 to 8 shift the tile by rotateProgress: left, right, down or up. The
					// clip keeps the shifted tile inside its own 20-pixel square.
					switch (board[row + 1][column + 1])
					{
						case 5:
							graphics.setClip(2 + (column / 2) * 20 - rotateProgress, 2 + (row / 2) * 20, 20, 20);
							graphics.drawImage(tileImages[tile], 2 + (column / 2) * 20 - rotateProgress, 2 + (row / 2) * 20, 20);
							break;
						case 6:
							graphics.setClip(2 + (column / 2) * 20 + rotateProgress, 2 + (row / 2) * 20, 20, 20);
							graphics.drawImage(tileImages[tile], 2 + (column / 2) * 20 + rotateProgress, 2 + (row / 2) * 20, 20);
							break;
						case 7:
							graphics.setClip(2 + (column / 2) * 20, 2 + (row / 2) * 20 + rotateProgress, 20, 20);
							graphics.drawImage(tileImages[tile], 2 + (column / 2) * 20, 2 + (row / 2) * 20 + rotateProgress, 20);
							break;
						case 8:
							graphics.setClip(2 + (column / 2) * 20, 2 + (row / 2) * 20 - rotateProgress, 20, 20);
							graphics.drawImage(tileImages[tile], 2 + (column / 2) * 20, 2 + (row / 2) * 20 - rotateProgress, 20);
					}

					// The clip is reset before the edges are drawn, because they lie on the cell
					// border and would be cut off by the tile clip.
					graphics.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
					// The slot right of a tile flags a bar, anchored bottom-left (36) one pixel
					// below the cell's top.
					if (board[row][column + 1] == 1)
					{
						graphics.drawImage(barImage, 2 + (column / 2) * 20, 2 + (row / 2) * 20 + 1, 36);
					}

					// The slot below a tile flags a box on the cell's lower edge, one pixel left
					// of the cell.
					if (board[row + 1][column] == 1)
					{
						graphics.drawImage(boxImage, 2 + (column / 2) * 20 - 1, 2 + (row / 2 + 1) * 20, 36);
					}

					graphics.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
				}
			}

			return;
		}

		// Full redraw: black fill, a 1-pixel outline around the whole image, then the inner
		// 2-pixel-inset area filled before any tile is drawn.
		graphics.setColor(0);
		graphics.fillRect(0, 0, imageWidth, imageHeight + ScreenCanvas.offset);
		graphics.setColor(8334434);
		graphics.drawRect(0, 0, boardPixelWidth + 3, boardPixelHeight + 3);
		graphics.setColor(5442866);
		graphics.fillRect(2, 2, boardPixelWidth, boardPixelHeight + ScreenCanvas.offset);

		for (int row = 0; row < board.length; row += 2)
		{
			for (int column = 0; column < board[0].length; column += 2)
			{
				byte tile;
				// A tile value of 0 draws no tile, but the edges of that cell are still checked
				// below.
				if ((tile = board[row][column]) > 0)
				{
					switch (board[row + 1][column + 1])
					{
						// State 4 drops the tile by shiftProgress pixels within its clip.
						case 4:
							graphics.setClip(2 + (column / 2) * 20, 2 + (row / 2) * 20 + shiftProgress, 20, 20);
							graphics.drawImage(tileImages[tile], 2 + (column / 2) * 20, 2 + (row / 2) * 20 + shiftProgress, 20);
							break;
						case 10:
							graphics.setClip(2 + (column / 2) * 20, 2 + (row / 2) * 20, 20, 20);
							// State 10 shows a frame of bannerImage instead of the tile. Shifting
							// the strip left by 20 per step shows frame alertLevel through the
							// 20-pixel clip, so alertLevel 2 draws it 40 pixels left.
							graphics.drawImage(bannerImage, 2 + (column / 2) * 20 - 20 * alertLevel, 2 + (row / 2) * 20, 20);
							break;
						default:
							graphics.setClip(2 + (column / 2) * 20, 2 + (row / 2) * 20, 20, 20);
							graphics.drawImage(tileImages[tile], 2 + (column / 2) * 20, 2 + (row / 2) * 20, 20);
					}

					graphics.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
				}

				if (board[row][column + 1] == 1)
				{
					// A bar on a dropping cell moves with the tile only when the same edge slot in
					// the next cell row is empty.
					if (board[row + 1][column + 1] == 4 && row + 2 < board.length && board[row + 2][column + 1] == 0)
					{
						graphics.drawImage(barImage, 2 + (column / 2) * 20, 2 + (row / 2) * 20 + 1 + shiftProgress, 36);
					}
					else
					{
						graphics.drawImage(barImage, 2 + (column / 2) * 20, 2 + (row / 2) * 20 + 1, 36);
					}
				}

				if (board[row + 1][column] == 1)
				{
					// This check reads playBoard rather than board, at three rows down in the same
					// column.
					if (board[row + 1][column + 1] == 4 && row + 3 < board.length && playBoard[row + 3][column] == 0)
					{
						graphics.drawImage(boxImage, 2 + (column / 2) * 20 - 1, 2 + (row / 2 + 1) * 20 + shiftProgress, 36);
					}
					else
					{
						graphics.drawImage(boxImage, 2 + (column / 2) * 20 - 1, 2 + (row / 2 + 1) * 20, 36);
					}
				}

				graphics.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
			}
		}
	}

	/**
	 * Always returns true. boardDirty or a missing cache triggers a full renderBoard into
	 * boardImage before the blit.
	 */
	public final boolean paintSpinControl(Graphics graphics, int cursorX, int cursorY, byte[][] board, boolean tutorial)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight + ScreenCanvas.offset);
		if (boardDirty || boardImage == null)
		{
			renderBoard(null, board);
		}

		int width = boardImage.getWidth();
		int height = boardImage.getHeight();
		// The board is centered horizontally. In tutorial mode its top sits 20 pixels below
		// MenuDialog.panelMargin so the hint dialog fits underneath; otherwise it is centered
		// vertically.
		int left = (ScreenCanvas.screenWidth - width) / 2;
		int top = tutorial ? MenuDialog.panelMargin + 20 : (ScreenCanvas.screenHeight - height) / 2;
		graphics.drawImage(boardImage, left, top, 20);
		drawCellFrame(graphics, board, cursorX, cursorY, 1, left, top);

		if (tutorial)
		{
			// The dialog is built only on a frame where rulesTextDirty is set and is reused
			// afterwards. A rulesPage above 4 keeps the previous rulesText.
			if (rulesTextDirty)
			{
				switch (rulesPage)
				{
					case 0:
						rulesText = "All of Danny's lies have stacked up! Spin them to get rid of them!";
						break;
					case 1:
						rulesText = "Control the cursor by using the Directional Pad or 2 Up, 6 Right, 8 Down, 4 Left. Press 5 or OK to spin the lies.";
						break;
					case 2:
						rulesText = "Groups of three or more lies cancel each other out.";
						break;
					case 3:
						rulesText = "You can't spin slivers of truth.";
						break;
					case 4:
						rulesText = "... but you CAN lie around them!!!";
				}

				int dialogTop = top + height;
				// The dialog starts at the board's bottom edge and fills the space down to
				// panelMargin above the screen's bottom.
				rulesBox = MenuDialog.create(dialogTop, ScreenCanvas.screenHeight - dialogTop - MenuDialog.panelMargin, (byte) 0, (byte) 2, rulesText, false, false, false);
				rulesBox.selectable = false;
				rulesTextDirty = false;
			}

			rulesBox.paint(graphics);
		}
		else
		{
			MenuDialog.drawText(graphics, scoreLabel, 0, scoreLabel.length, 2, 0, 16777215, false, false);
			MenuDialog.drawText(graphics, scoreChars, 0, scoreLength, 2 + scoreLabelWidth, 0, 16777215, false, false);
			// The time label and timeChars sit at the right edge: the label is timeLabelWidth to the
			// left of where timeChars begins.
			int right = ScreenCanvas.screenWidth - timeValueWidth - 2;
			MenuDialog.drawText(graphics, timeLabel, 0, timeLabel.length, right - timeLabelWidth, 0, 16777215, false, true);
			MenuDialog.drawText(graphics, timeChars, 0, timeLength, right, 0, 16777215, false, true);
			if (!challengeMode)
			{
				// The target text is centered horizontally and placed halfway down the gap above
				// the board.
				MenuDialog.drawText(graphics, targetText, 0, targetLength, (ScreenCanvas.screenWidth >> 1) - (targetWidth >> 1), top >> 1, 16777215, false, false);
			}
		}

		return true;
	}

	/**
	 * Always returns true. Tiles go straight to the screen; then edges and pieces are drawn in a
	 * second pass so pieces and bars lie over every tile. Charge markers, the cached tray, life
	 * icons and either the hint dialog or the level header follow.
	 */
	public final boolean paintPlay(Graphics graphics, byte[][] board, byte[] pieceColors, byte[][] pieces, boolean tutorial)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight + ScreenCanvas.offset);
		// In tutorial mode the icon count comes from demoLives instead of attemptsLeft.
		int lives = tutorial ? demoLives : attemptsLeft;
		int boardPixelWidth = board[0].length / 2 * 20;
		int boardPixelHeight = board.length / 2 * 20;
		int areaWidth = boardPixelWidth;
		int areaHeight = boardPixelHeight;
		int left = (ScreenCanvas.screenWidth - areaWidth) / 2;
		int top = tutorial ? MenuDialog.panelMargin + 20 : (ScreenCanvas.screenHeight - areaHeight) / 2;

		for (int row = 0; row < board.length; row += 2)
		{
			for (int column = 0; column < board[0].length; column += 2)
			{
				byte tile;
				if ((tile = board[row][column]) > 0)
				{
					graphics.drawImage(tileImages[tile], left + (column / 2) * 20, top + (row / 2) * 20, 20);
				}
			}
		}

		for (int row = 0; row < board.length; row += 2)
		{
			for (int column = 0; column < board[0].length; column += 2)
			{
				if (board[row][column + 1] == 1)
				{
					graphics.drawImage(barImage, left + (column / 2) * 20, top + (row / 2) * 20 + 1, 36);
				}

				if (board[row + 1][column] == 1)
				{
					graphics.drawImage(boxImage, left + (column / 2) * 20 - 1, top + (row / 2 + 1) * 20, 36);
				}

				byte cell;
				// A state code of 3 or more is a piece index plus 3, so code 4 means piece 1. Each
				// pieces row holds a moving flag, a direction 5 to 9, a frame index and a pixel
				// offset.
				if ((cell = board[row + 1][column + 1]) >= 3)
				{
					byte piece = (byte) (cell - 3);
					byte color = pieceColors[piece];
					byte moving = pieces[piece][0];
					int frameRow = 0;
					byte frameIndex = pieces[piece][2];
					byte offset = 0;
					if (pieces[piece][1] == 9)
					{
						frameRow = 1;
					}

					byte frame = sequenceTable[frameRow][frameIndex];
					byte direction = pieces[piece][1];
					// Sprite strips are indexed by color and by direction minus 5, so direction 5
					// uses strip 0.
					Image image = pieceImages[color][direction - 5];
					// Once caughtOnLastLife is set, a piece of color 0 shows frame 0 of caughtImage
					// instead of its own strip.
					if (caughtOnLastLife && pieceColors[piece] == 0)
					{
						image = caughtImage;
						frame = 0;
					}

					// The step offset applies only while the piece's moving flag is non-zero;
					// otherwise it stays at 0.
					if (moving != 0)
					{
						offset = pieces[piece][3];
					}

					// Directions 5 and 6 slide the piece along x with opposite signs, and 7 and 8
					// along y; 9 stays in place. The clip moves with the piece, so the chosen
					// frame stays framed while it slides.
					switch (direction)
					{
						case 5:
							graphics.setClip(left + (column / 2) * 20 + offset, top + (row / 2) * 20, 20, 20);
							graphics.drawImage(image, left + (column / 2) * 20 + offset - 20 * frame, top + (row / 2) * 20, 20);
							break;
						case 6:
							graphics.setClip(left + (column / 2) * 20 - offset, top + (row / 2) * 20, 20, 20);
							graphics.drawImage(image, left + (column / 2) * 20 - offset - 20 * frame, top + (row / 2) * 20, 20);
							break;
						case 7:
							graphics.setClip(left + (column / 2) * 20, top + (row / 2) * 20 - offset, 20, 20);
							graphics.drawImage(image, left + (column / 2) * 20 - 20 * frame, top + (row / 2) * 20 - offset, 20);
							break;
						case 8:
							graphics.setClip(left + (column / 2) * 20, top + (row / 2) * 20 + offset, 20, 20);
							graphics.drawImage(image, left + (column / 2) * 20 - 20 * frame, top + (row / 2) * 20 + offset, 20);
							break;
						case 9:
							graphics.setClip(left + (column / 2) * 20, top + (row / 2) * 20, 20, 20);
							graphics.drawImage(image, left + (column / 2) * 20 - 20 * frame, top + (row / 2) * 20, 20);
					}

					graphics.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
				}
			}
		}

		// Each charge marker is drawn only while its flag is on and both grid coordinates are at
		// least 0. The coordinates are grid indexes, halved to cells like the tiles.
		if (chargingA && chargeACol >= 0 && chargeARow >= 0)
		{
			graphics.setClip(left + (chargeACol / 2) * 20, top + (chargeARow / 2) * 20, 20, 20);
			graphics.drawImage(cursorImage, left + (chargeACol / 2) * 20 - 20 * chargeA, top + (chargeARow / 2) * 20, 20);
		}

		if (chargingB && chargeBCol >= 0 && chargeBRow >= 0)
		{
			graphics.setClip(left + (chargeBCol / 2) * 20, top + (chargeBRow / 2) * 20, 20, 20);
			graphics.drawImage(dimImage, left + (chargeBCol / 2) * 20 - 20 * chargeB, top + (chargeBRow / 2) * 20, 20);
		}

		if (chargingC && chargeCCol >= 0 && chargeCRow >= 0)
		{
			graphics.setClip(left + (chargeCCol / 2) * 20, top + (chargeCRow / 2) * 20, 20, 20);
			graphics.drawImage(cursorImage, left + (chargeCCol / 2) * 20 - 20 * chargeC, top + (chargeCRow / 2) * 20, 20);
		}

		graphics.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
		// The tray image is built once and then reused, so a change of tutorial mode does not
		// rebuild it.
		if (trayImage == null)
		{
			trayImage = buildTray(tutorial);
		}

		// The tray sits 4 pixels under the board; anchor 0 is treated as top-left.
		graphics.drawImage(trayImage, left, top + areaHeight + 4, 0);

		// Life icons fill leftward from the board's right end, in the strip just above the board.
		// With 3 lives they start 60, 40 and 20 pixels left of that end; more than 3 would start
		// beyond it.
		for (int life = 0; life < lives; ++life)
		{
			// Only the last icon flashes, by showing frame alertLevel of bannerImage through a
			// 20-pixel clip.
			if (lifeFlashing && life + 1 == lives)
			{
				graphics.setClip(left + areaWidth - 20 * (3 - life), top - 20 - 3, 20, 20);
				graphics.drawImage(bannerImage, left + areaWidth - 20 * (3 - life) - 20 * alertLevel, top - 20 - 3, 0);
			}
			else
			{
				graphics.drawImage(markerImage, left + areaWidth - 20 * (3 - life), top - 20 - 3, 0);
			}
		}

		graphics.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
		if (tutorial)
		{
			if (rulesTextDirty)
			{
				switch (rulesPage)
				{
					case 0:
						rulesText = "Danny must cover his tracks by turning tiles to the target color.";
						break;
					case 1:
						rulesText = "Control Danny by using the Directional Pad or 2 Up, 6 Right, 8 Down, 4 Left.";
						break;
					case 2:
						rulesText = "If you run into one of your girlfriends, you\'re caught red handed!";
						break;
					case 3:
						rulesText = "Your devil buddy will undo your work. \nStomp him!";
						break;
					case 4:
						rulesText = "Press 5 to taunt the girls and lure them away from unchanged tiles.";
						break;
					case 5:
						rulesText = "Get caught three times and it\'s game over.";
				}

				// The tutorial dialog starts 8 pixels under the tray and fills down to panelMargin
				// above the screen's bottom.
				int dialogTop = top + areaHeight + trayImage.getHeight() + 8;
				rulesBox = MenuDialog.create(dialogTop, ScreenCanvas.screenHeight - dialogTop - MenuDialog.panelMargin, (byte) 0, (byte) 2, rulesText, false, false, false);
				rulesBox.selectable = false;
				rulesTextDirty = false;
			}

			rulesBox.paint(graphics);
		}
		else
		{
			MenuDialog.drawText(graphics, levelLabel, 0, levelLabel.length, 0, 0, 16777215, false, false);
			MenuDialog.drawText(graphics, levelChars, 0, levelDigitCount, levelLabelWidth, 0, 16777215, false, false);

			// One icon per difficulty, placed after the level digits and spaced by
			// Popup.iconSizes[6], with a 5-pixel gap.
			for (int icon = 0; icon < difficulty; ++icon)
			{
				Popup.drawIcon(graphics, levelLabelWidth + levelDigitsWidth + icon * Popup.iconSizes[6] + 5, Popup.iconSizes[6] >> 1, 3);
			}
		}

		return true;
	}

	// keeps a copy of the current mode's state before switching to state 3
	private void openRules()
	{
		// Records that gameMode has been saved: mode 2 sets bit value 4. The current state is kept
		// in returnState before setState replaces it.
		rulesSeenModes |= 1 << gameMode;
		returnState = state;
		rulesPage = 0;
		// Mode 0 keeps the charge and target fields, mode 2 the spin, match and drop fields, and
		// any other mode only the bonus, timer and message flags. clearing, shifting and
		// the message flags are copied in both of the last two groups.
		if (gameMode == 0)
		{
			savedLifeFlashing = lifeFlashing;
			savedChargingB = chargingB;
			savedChargingC = chargingC;
			savedChargingA = chargingA;
			savedChargeACol = chargeACol;
			savedChargeARow = chargeARow;
			savedChargeBCol = chargeBCol;
			savedChargeBRow = chargeBRow;
			savedChargeCCol = chargeCCol;
			savedChargeCRow = chargeCRow;
			savedBonusPlaceable = bonusPlaceable;
			savedBonusPlaced = bonusPlaced;
			savedCaughtOnLastLife = caughtOnLastLife;
			savedEnded = ended;
		}
		else if (gameMode == 2)
		{
			savedSpeedUp = speedUp;
			savedSlowDown = slowDown;
			savedBombPending = bombPending;
			savedMarkerX = markerX;
			savedMeterSteps = meterSteps;
			savedMeterPosition = meterPosition;
			savedIntroPhase = introPhase;
			savedPulsePhase = pulsePhase;
			savedTravelPhase = travelPhase;
			savedMatchType = matchType;
			savedRisePhase = risePhase;
			savedPopPhase = popPhase;
			savedSlidePhase = slidePhase;
			savedSlideDirection = slideDirection;
			savedFillColumn = fillColumn;
			savedClearing = clearing;
			savedFloorHit = floorHit;
			savedShifting = shifting;
			savedWhipped = whipped;
			savedRefillPending = refillPending;
			savedCheckPending = checkPending;
		}
		else
		{
			savedBlockRotating = blockRotating;
			savedClearing = clearing;
			savedShifting = shifting;
			savedRefillPending = refillPending;
			savedCheckPending = checkPending;
		}

		// The switch to state 3 comes after all copies, so the snapshot holds the values from
		// before it; lastFrameTime then starts again from 0.
		setState((byte) 3);
		lastFrameTime = 0L;
	}

	private void refreshSoundLabel()
	{
		// The label follows the shared sound flag each time this runs; nothing here tracks later
		// changes to it.
		soundItemLabel = SprungMIDP.soundOn ? "Sound: On" : "Sound: Off";
	}


/*
 * Runs a minigame screen as a state machine coded in bytes. handleKey takes a key code and an
 * action code, branches on the current state and moves between states through setState: loading, start
 * menu, play, pause, rules, level picker, scores, end dialogs and confirmations. Three game modes
 * share the screen: mode 0 plays through takeTurn and modes 1 and 2 through updateFrame, on either
 * the live boards or separate rules-screen boards. Many fields are pairs of a live value and a
 * saved copy, which the rules screen copies back when it closes. The private helpers work on grids
 * stored at twice the logical size, so each cell owns a 2×2 block, cells are 2 apart, and the odd
 * slot of a block holds a visit marker.
 */

    /**
     * Single input entry point; key and action pass straight through to MenuDialog.handleKey, takeTurn
     * and updateFrame. Action 98 acts as back in most states, 97 also pauses play, 99 ends play or opens
     * the picker, and 2 and 5 step the picker.
     */
    public final void handleKey(int key, int action) {
        // Play (state 1) and rules (state 3) leave the idle timer running; input in any other
        // state resets it.
        if (this.state != 1 && this.state != 3) {
            lastFrameTime = 0L;
        }
        switch (this.state) {
            case 0:
                this.returnState = this.state;
                // Back from the menu leaves at once when challengeMode is set; otherwise it asks in
                // state 13 with code 5.
                if (action == 98) {
                    if (this.challengeMode) {
                        GameState.instance.popScreen(0);
                    } else {
                        this.exitAction = 5;
                        setState((byte) 13);
                    }
                } else if (action == 99 && (this.gameMode == 0 || this.gameMode == 2)) {
                    setState((byte) 8);
                } else if (this.menu.handleKey(key, action)) {
                    String choice = (String) this.menu.getSelected();
                    if (choice.equals("New Game")
                            || choice.equals("Go for it!")
                            || choice.equals("Continue")) {
                        this.continuesLeft = 5;
                        setState((byte) 5);
                        // Example: gameMode 2 and rulesSeenModes 3 (binary 011) give 3 >> 2 = 0, so the
                        // bit is clear and the slot state is saved.
                        if ((rulesSeenModes >> this.gameMode & 1) == 0 && !this.challengeMode) {
                            openRules();
                        }
                    } else if (choice.equals("Restart")) {
                        this.restartRequested = true;
                        setState((byte) 5);
                    } else if (choice.equals("High Scores")) {
                        this.returnState = 0;
                        setState((byte) 9);
                    } else if (choice.equals("Rules")) {
                        openRules();
                    } else if (!choice.equals("Quit minigame") && !choice.equals("Skip")) {
                        if (choice.equals("Main Menu")) {
                            if (this.challengeMode) {
                                GameState.instance.popScreen(0);
                                GameState.instance.pushScreen((byte) 3, 17, null);
                            } else {
                                this.exitAction = 3;
                                setState((byte) 13);
                            }
                        }
                    } else if (this.challengeMode) {
                        GameState.instance.popScreen(0);
                    } else {
                        this.exitAction = 5;
                        setState((byte) 13);
                    }
                }
                break;

            case 1:
                // Keys 98 and 97 pause play, but only while no dialog is showing.
                if (action != 98 && action != 97) {
                    if (action == 99) {
                        this.cheated = true;
                        this.roundWon = true;
                        // Key 99 ends the round: it goes to state 10 when challengeMode is set or in
                        // mode 1 or 2, and to state 12 in mode 0. roundWon stays set, so the later
                        // dialog leads to state 6.
                        if (this.challengeMode || this.gameMode == 1) {
                            setState((byte) 10);
                        } else if (this.challengeMode || this.gameMode == 2) {
                            if (this.challengeMode) {
                                setState((byte) 6);
                            } else {
                                setState((byte) 10);
                            }
                        } else {
                            setState((byte) 12);
                        }

                        this.cheated = false;
                    } else {
                        // Any other key is a move on the live boards, with false as the last
                        // argument, where the rules screen passes true.
                        if (this.gameMode != 1 && this.gameMode != 2) {
                            takeTurn(
                                    key,
                                    action,
                                    this.playBoard,
                                    this.piecePositions,
                                    this.pieceStates,
                                    this.pieceTypes,
                                    this.pieceCount,
                                    false);
                        } else {
                            updateFrame(
                                    key, action, this.playBoard, this.cursor, false);
                        }
                    }
                } else if (this.dialog == null) {
                    setState((byte) 2);
                }
                break;
            case 2:
            case 6:
            case 7:
                this.returnState = this.state;
                // Only the pause state answers the back key, by resuming; states 6 and 7 ignore
                // it.
                if (action == 98 && this.state != 7 && this.state != 6) {
                    if (this.state == 2) {
                        setState((byte) 1);
                    } else {
                        GameState.instance.popScreen(0);
                    }
                    break;
                }
                if (this.menu != null && this.menu.handleKey(key, action)) {
                    String choice = (String) this.menu.getSelected();
                    if (choice.equals("Resume")) {
                        setState((byte) 1);
                    } else if (!choice.equals("Continue") && !choice.equals("Next Level")) {
                        if (choice.equals("Restart")) {
                            this.restartRequested = true;
                            setState((byte) 5);
                        } else if (choice.equals(getContinueLabel())) {
                            this.attemptsLeft = 3;
                            this.continuesLeft--;
                            setState((byte) 5);
                        } else if (choice.equals("Rules")) {
                            openRules();
                        } else if (choice.equals("High Scores")) {
                            this.setState((byte) 9);
                        } else if (choice.equals("Menu")) {
                            this.exitAction = 4;
                            this.setState((byte) 11);
                        } else if (choice.equals(this.soundItemLabel)) {
                            // Toggle sound and relabel the menu entry
                            String soundLabel = this.soundItemLabel;
                            SprungMIDP.setSoundOn(!SprungMIDP.soundOn);
                            // Turning sound on restarts this mode's sound.
                            if (SprungMIDP.soundOn) {
                                SoundPlayer.setSound(this.soundName);
                            }

                            // refreshSoundLabel rewrites this.soundItemLabel for the new setting; the
                            // local copy taken first keeps the old text, which replaceItem needs to
                            // find the entry to rename.
                            this.refreshSoundLabel();
                            this.menu.replaceItem(soundLabel, this.soundItemLabel);
                        } else if (choice.equals("Skip")) {
                            this.exitAction = 5;
                            this.setState((byte) 11);
                        } else if (choice.equals("Quit minigame")) {
                            this.exitAction = 2;
                            this.setState((byte) 11);
                        } else if (choice.equals("Main Menu")) {
                            this.exitAction = 3;
                            this.setState((byte) 11);
                        } else if (choice.equals("Quit")) {
                            this.exitAction = 1;
                            this.setState((byte) 11);
                        }
                    } else if (this.challengeMode) {
                        setState((byte) 5);
                    } else {
                        GameState.instance.popScreen(0);
                    }
                    break;
                }

                // Outside the menu, a hit on the dialog goes back to the start menu with restartRequested
                // set.
                if (this.dialog != null && this.dialog.handleKey(key, action)) {
                    this.restartRequested = true;
                    setState((byte) 0);
                }
                break;

            case 3:
                {
                    int leaving;
                    // Any hit on the rules menu closes the rules screen (leaving becomes 1),
                    // whatever the label.
                    if (this.menu != null && this.menu.handleKey(key, action)) {
                        String choice = (String) this.menu.getSelected();
                        if (choice.equals("Ready To Play")) {
                            // When the rules were opened from pause (returnState 2), Ready To Play
                            // resumes that game; otherwise it starts a round.
                            if (this.returnState == 2) {
                                setState((byte) 1);
                            } else {
                                setState((byte) 5);
                            }
                        } else if (choice.equals("Replay Rules")) {
                            // Replay Rules re-enters state 3 with rulesPage back at 0.
                            this.rulesPage = 0;
                            setState((byte) 3);
                        }

                        leaving = 1;
                    } else {
                        leaving = 0;
                        if (action == 98) {
                            setState(this.returnState);
                            leaving = 1;
                        } else if (this.menu != null
                                || this.rulesBox == null
                                || action != 6
                                        && action != 1
                                        && action != 8
                                || this.rulesBox.handleKey(key, action)) {
                            // Input arrives here unless the screen has no menu, has a rulesBox,
                            // and key 6, 1 or 8 misses that button; such keys are dropped. All
                            // other input drives the demo on the rules boards with the last
                            // argument true.
                            if (this.gameMode != 1 && this.gameMode != 2) {
                                takeTurn(
                                        key,
                                        action,
                                        this.demoBoard,
                                        this.demoPositions,
                                        this.demoStates,
                                        this.demoTypes,
                                        this.demoPieceCount,
                                        true);
                            } else {
                                updateFrame(key, action, this.demoBoard, this.demoCursor, true);
                            }
                        }
                    }

                    // leaving is 1 whenever the rules screen is being left, by any route.
                    if (leaving != 0) {
                        // Leaving the rules screen: restore the game state
                        this.boardDirty = true;
                        this.boardImage = null;
                        this.trayImage = null;
                        // Mode 0 copies back its saved values; chargeBCol, chargeBRow, chargeACol
                        // and chargeARow end at -1, and ended ends as savedEnded.
                        if (this.gameMode == 0) {
                            this.lifeFlashing = this.savedLifeFlashing;
                            this.chargingB = this.savedChargingB;
                            this.chargingC = this.savedChargingC;
                            this.chargingA = this.savedChargingA;
                            this.chargeACol = this.savedChargeACol;
                            this.chargeARow = this.savedChargeARow;
                            this.chargeBCol = this.savedChargeBCol;
                            this.chargeBRow = this.savedChargeBRow;
                            this.chargeCCol = this.savedChargeCCol;
                            this.chargeCRow = this.savedChargeCRow;
                            this.ended = false;
                            this.bonusPlaceable = this.savedBonusPlaceable;
                            this.bonusPlaced = this.savedBonusPlaced;
                            this.caughtOnLastLife = this.savedCaughtOnLastLife;
                            this.ended = this.savedEnded;
                            this.chargeBCol = -1;
                            this.chargeBRow = -1;
                            this.chargeACol = -1;
                            this.chargeARow = -1;
                        } else if (this.gameMode == 2) {
                            this.selectedCell[0] = -1;
                            this.selectedCell[1] = -1;
                            this.speedUp = this.savedSpeedUp;
                            this.slowDown = this.savedSlowDown;
                            this.bombPending = this.savedBombPending;
                            // markerStep is cleared to -1 and meterCenter is set to 7 here
                            // rather than restored.
                            this.markerStep = -1;
                            this.meterCenter = 7;
                            this.markerX = this.savedMarkerX;
                            this.meterSteps = this.savedMeterSteps;
                            this.meterPosition = this.savedMeterPosition;
                            this.introPhase = this.savedIntroPhase;
                            this.pulsePhase = this.savedPulsePhase;
                            this.travelPhase = this.savedTravelPhase;
                            this.matchType = this.savedMatchType;
                            this.risePhase = this.savedRisePhase;
                            this.popPhase = this.savedPopPhase;
                            this.slidePhase = this.savedSlidePhase;
                            this.slideDirection = this.savedSlideDirection;
                            this.fillColumn = this.savedFillColumn;
                            this.clearing = this.savedClearing;
                            this.floorHit = this.savedFloorHit;
                            this.shifting = this.savedShifting;
                            this.whipped = this.savedWhipped;
                            this.refillPending = this.savedRefillPending;
                            this.checkPending = this.savedCheckPending;
                        } else {
                            // Mode 1 restores only its five flags and clears the selection.
                            this.selectedCell[0] = -1;
                            this.selectedCell[1] = -1;
                            this.blockRotating = this.savedBlockRotating;
                            this.clearing = this.savedClearing;
                            this.shifting = this.savedShifting;
                            this.refillPending = this.savedRefillPending;
                            this.checkPending = this.savedCheckPending;
                        }

                        // In mode 1 with a board, one update runs as if in play. The state
                        // switches to 1 so the nested call reaches updateFrame with key 0, then
                        // the state set above is put back. Being in state 1 also stops the nested
                        // call from resetting lastFrameTime.
                        if (this.playBoard != null && this.gameMode == 1) {
                            byte state = this.state;
                            this.setState((byte) 1);
                            this.animTimer = 0;
                            this.rotateProgress = 20;
                            this.handleKey(0, 0);
                            this.setState(state);
                        }
                    }
                    break;
                }

            case 4:
                // The loading state sets up resources and then moves to the start menu.
                GameState.instance.flushSlots();
                this.dataReader = new ResourceReader("minigames.dat", false);
                this.loadImages();
                // menuLabels[gameMode] throws for any mode outside 0 to 2 before the switch below
                // is reached.
                this.hintOverlay = MenuDialog.create(
                        11,
                        ScreenCanvas.screenHeight,
                        (byte) 0,
                        (byte) 2,
                        this.menuLabels[this.gameMode],
                        true,
                        true,
                        false);
                // The previous sound is stopped before this mode's own sound is set.
                SoundPlayer.stopSound();
                switch (this.gameMode) {
                    case 0:
                        this.soundName = "dizzy";
                        break;
                    case 1:
                        this.soundName = "meter_empty";
                        break;
                    case 2:
                        this.soundName = "kiss";
                        break;
                    default:
                        break;
                }

                SoundPlayer.setSound(this.soundName);
                this.setState((byte) 0);
                break;

            case 8:
                {
                    // Confirming the picker starts a round; levelPicked records that a non-zero value
                    // was picked.
                    if (this.dialog.handleKey(key, action)) {
                        if (levelIndex != 0) {
                            this.levelPicked = true;
                        }

                        this.setState((byte) 5);
                    }

                    // The wrap limit is the mode's highScores entry, but 27 in modes 0 and 2.
                    short limit = highScores[this.gameMode];
                    if (this.gameMode == 0 || this.gameMode == 2) {
                        limit = 27;
                    }

                    // Key 2 steps down and key 5 steps up, wrapping at both ends: with limit 27, 0
                    // minus 1 becomes 27 and 27 plus 1 becomes 0. setState(8) re-enters the picker
                    // to show the new value.
                    if (action == 2) {
                        levelIndex--;
                        if (levelIndex < 0) {
                            levelIndex = limit;
                        }

                        this.setState((byte) 8);
                    } else if (action == 5) {
                        levelIndex++;
                        if (levelIndex > limit) {
                            levelIndex = 0;
                        }

                        this.setState((byte) 8);
                    }
                    break;
                }

            case 9:
                // Trace from pointerOffset 5, not pointerReturning: the next step makes 6, which is over 5, so
                // pointerReturning is set; later steps go 5, 4 and down to 0, where pointerReturning clears.
                if (this.pointerShown) {
                    if (this.pointerStepDelay <= 0) {
                        this.pointerStepDelay = 2;
                        if (this.pointerReturning) {
                            this.pointerOffset--;
                        } else {
                            this.pointerOffset++;
                        }

                        if (this.pointerOffset > 5) {
                            this.pointerReturning = true;
                        }

                        if (this.pointerOffset <= 0) {
                            this.pointerReturning = false;
                        }
                    } else {
                        // pointerStepDelay is 2 right after a step, so the step waits until frameDelta
                        // has taken it to 0 or below.
                        this.pointerStepDelay = (int) (this.pointerStepDelay - this.frameDelta);
                    }
                }

                // Closing the score screen clears the cursor fields and stops the animation.
                if (action == 8 && this.dialog.handleKey(key, action)) {
                    this.pointerX = -1;
                    this.pointerY = -1;
                    this.pointerShown = false;
                    this.highScoreRank = -1;
                    this.setState(this.returnState);
                }
                break;

            case 10:
                // Only keys 8, 1 and 6 can close this dialog.
                if ((action == 8 || action == 1 || action == 6)
                        && this.dialog.handleKey(key, action)) {
                    if (this.roundWon) {
                        this.setState((byte) 6);
                    } else {
                        this.setState((byte) 7);
                    }
                    break;
                }
                break;

            case 11:
                if (action == 98) {
                    this.setState(this.returnState);
                    break;
                }

                // Yes carries out the choice stored in exitAction; any other item cancels back
                // to returnState.
                if (this.menu.handleKey(key, action)) {
                    if (this.menu.getSelected().equals("Yes")) {
                        switch (this.exitAction) {
                            case 1:
                                SprungMIDP.quit();
                                break;
                            case 2:
                            case 5:
                                GameState.instance.popScreen(0);
                                break;
                            case 3:
                                if (!this.challengeMode) {
                                    // Going to the main menu clears Game.showOverlay unless
                                    // challengeMode is set.
                                    Game.showOverlay = false;
                                }

                                GameState.instance.popScreen(0);
                                GameState.instance.pushScreen((byte) 3, 17, null);
                                break;
                            case 4:
                                this.restartRequested = true;
                                this.setState((byte) 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    }

                    this.setState(this.returnState);
                }
                break;

            case 12:
                // Only key 8 closes this dialog.
                if (action == 8 && this.dialog != null && this.dialog.handleKey(key, action)) {
                    if (this.roundWon) {
                        this.setState((byte) 6);
                        break;
                    }

                    this.setState((byte) 7);
                    break;
                }

                // With no dialog hit, a pending progressSaved starts a new round; otherwise mode
                // 0 with challengeMode set moves on to state 7 at once.
                if (!this.progressSaved) {
                    if (this.gameMode == 0 && this.challengeMode) {
                        this.setState((byte) 7);
                    }
                } else {
                    this.setState((byte) 5);
                }
                break;

            // Confirmation raised from the start menu; unlike state 11, it acts only on codes 2, 3
            // and 5.
            case 13:
                if (action == 98) {
                    this.setState(this.returnState);
                    break;
                }

                if (this.menu.handleKey(key, action)) {
                    if (this.menu.getSelected().equals("Yes")) {
                        if (this.menu.getSelected().equals("Yes")) {
                            switch (this.exitAction) {
                                case 2:
                                case 5:
                                    GameState.instance.popScreen(0);
                                    break;
                                case 3:
                                    if (!this.challengeMode) {
                                        Game.showOverlay = false;
                                    }

                                    GameState.instance.popScreen(0);
                                    GameState.instance.pushScreen((byte) 3, 17, null);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        this.setState(this.returnState);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks a move from origin in direction 1 or 2. The piece must be open on side 3 for
     * direction 1, or on side 1 for direction 2, and scanMatches then gives the result. Any other
     * direction, or a closed side, returns false.
     */
    private boolean canRemove(byte[][] grid, byte[] origin, byte direction) {
        byte[] type = getConnections(grid, origin);
        if (direction == 1 && type[3] == 1 || direction == 2 && type[1] == 1) {
            return this.scanMatches(grid, origin[0], origin[1], direction);
        }

        return false;
    }

    /**
     * Builds a fresh live board at twice boardRows rows by twice boardCols columns; for
     * example, 4 by 5 gives 8 rows of 10 bytes.
     */
    private void generateBoard() {
        this.slowDown = false;
        this.playBoard = new byte[this.boardRows * 2][this.boardCols * 2];

        // Regenerate until the board is acceptable
        while (this.fillBoard(this.playBoard, true, false, false)
                && this.searchSolution(this.playBoard, true)) {
            // The loop rebuilds while fillBoard and searchSolution both return true and stops as
            // soon as either returns false; searchSolution is skipped when fillBoard is false. Each
            // attempt starts with slowDown false.
            this.slowDown = false;
            this.playBoard =
                    new byte[this.boardRows * 2][this.boardCols * 2];
        }
    }

    /**
     * Handles a cell in an edge column, where column 2 is the lowest and grid width minus 4 the
     * highest. If the piece is open toward the outside, the byte two columns further out goes to
     * addToSlot with 1 for the low side or 2 for the high side. Only the check listed first for
     * the direction sets the return value; otherwise it is -1.
     */
    private byte markMatches(byte[][] grid, byte[] cell, byte direction) {
        byte type = -1;
        switch (direction) {
            case 1:
                // Example: with grid width 12 and the cell in column 8, an open side 1 returns
                // grid[row][10] and queues it with 2.
                if (cell[1] == grid[0].length - 4 && this.getConnections(grid, cell)[1] == 1) {
                    type = grid[cell[0]][cell[1] + 2];
                    this.addToSlot(type, (byte) 2);
                }

                if (cell[1] == 2 && getConnections(grid, cell)[3] == 1) {
                    this.addToSlot(grid[cell[0]][cell[1] - 2], (byte) 1);
                }
                break;

            case 2:
                if (cell[1] == 2 && this.getConnections(grid, cell)[3] == 1) {
                    type = grid[cell[0]][cell[1] - 2];
                    this.addToSlot(type, (byte) 1);
                }

                if (cell[1] == grid[0].length - 4 && this.getConnections(grid, cell)[1] == 1) {
                    this.addToSlot(grid[cell[0]][cell[1] + 2], (byte) 2);
                }
                break;

            default:
                break;
        }

        return type;
    }

    // Returns the neighbour's row (index 0) or column (index 1) in the given direction; -1 where unchanged
    private byte[] neighborAt(byte[][] grid, byte direction, byte[] cell) {
        // Cells are 2 apart; valid rows run from 0 to height minus 2 and valid columns from 2 to
        // width minus 4. So in width 12, column 8 has no direction-1 neighbour and column 2 no
        // direction-3 one. Each call returns a new array.
        byte[] pos = new byte[]{-1, -1};
        switch (direction) {
            case 0:
                if (cell[0] > 0) {
                    pos[0] = (byte) (cell[0] - 2);
                }
                break;
            case 1:
                if (cell[1] <= grid[0].length - 6) {
                    pos[1] = (byte) (cell[1] + 2);
                }
                break;
            case 2:
                if (cell[0] < grid.length - 2) {
                    pos[0] = (byte) (cell[0] + 2);
                }
                break;
            case 3:
                if (cell[1] > 2) {
                    pos[1] = (byte) (cell[1] - 2);
                }
                break;
            default:
                break;
        }
        return pos;
    }

    // Marks the cell with 10 and follows connections to linked neighbours
    private void spreadFrom(byte[][] grid, byte y, byte x) {
        byte[] origin = new byte[2];
        origin[0] = y;
        origin[1] = x;
        // cur is read before marking, so a cell that was already marked 10 does not spread again;
        // this keeps the recursion from cycling between linked cells.
        byte cur = grid[y + 1][x + 1];
        if (cur != 10) {
            grid[y + 1][x + 1] = 10;
        }

        byte[] shape = this.getConnections(grid, origin);

        // For each open side, the method moves to the neighbour and recurses only if the neighbour
        // is open on the facing side (0 faces 2, 1 faces 3).
        for (byte dir = 0; dir < shape.length; dir++) {
            byte ny = y;
            byte nx = x;
            if (shape[dir] != 0) {
                byte[] next;
                if ((next = this.neighborAt(grid, dir, origin))[0] != -1) {
                    ny = next[0];
                }

                if (next[1] != -1) {
                    nx = next[1];
                }

                // Unchanged coordinates mean neighborAt found no neighbour because the cell is at
                // the board edge.
                if (x != nx || y != ny) {
                    byte opposite = dir <= 1 ? (byte) (dir + 2) : (byte) (dir - 2);
                    if (this.getConnections(grid, new byte[]{ny, nx})[opposite] == 1) {
                        if (cur != 10) {
                            this.spreadFrom(grid, ny, nx);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles one column of a doubled grid, the one at fillColumn: each cell there that
     * spreadFrom marked 10 goes to setRotation with direction 3. fillColumn then moves one cell
     * on, for example from 2 to 4, so repeated calls sweep across the board; it must stay inside
     * the grid, or the read throws.
     */
    private void fillRows(byte[][] grid) {
        for (byte row = 0; row < grid.length; row += 2) {
            if (grid[row + 1][this.fillColumn + 1] == 10) {
                this.setRotation(
                        grid, new byte[]{row, this.fillColumn}, (byte) 3);
            }
        }

        this.fillColumn += 2;
    }


/*
 * Holds the whole state of a grid puzzle game with two modes and drives it one frame at a time.
 * updateFrame advances the timers and the rotate, clear and shift animations, finishes completed
 * moves and checks for the end of the game. It then applies one cursor or action input, which
 * comes either from the player or from the scripted demoScript table. In mode 2, searchSolution
 * looks for a path; classifyMove grades it, resolveMove applies it, and updateAnimation plays it
 * out over many frames by sliding a marker along a meter centred on meterCenter. Nearly every
 * field is a flag or counter shared across these methods, so the order in which they are set and
 * cleared matters.
 */

/**
 * Board indices step by 2 for cells: the cursor always moves in steps of 2, and odd offsets such
 * as board[cursor[0] + 1] address the slots between cells.
 */

    /**
     * Applies the result of the last match: score, time and energy changes,
     * and starts the meter animation.
     * @param demo true while the demo script is playing
     */
    private void resolveMove(boolean demo) {
        this.bannerShown = true;
        this.bannerTimer = 2000;
        // The meter moves one step per matchType level, so a type 3 match slides three steps
        // unless the clamp below trims it.
        this.meterSteps = this.matchType;
        int offset = 0;
        // keep the meter inside its range
        if (this.rightQueue[0] == 1) {
            int excess;
            // Left-side clamp: with meterPosition 2 and 3 steps, excess is -1, so the steps drop
            // to 2 and the marker stops exactly at 0.
            if ((excess = this.meterPosition - this.meterSteps) < 0) {
                this.meterSteps += excess;
            }
        } else {
            int excess;
            // Right-side clamp: with meterPosition 12 and 3 steps, excess is 15, so the steps drop
            // to 2 and the marker stops exactly at meterCenter << 1 (14).
            if ((excess = this.meterPosition + this.meterSteps) > this.meterCenter << 1) {
                this.meterSteps -= excess - (this.meterCenter << 1);
            }
        }
        if (!demo) {
            int points = bonusScores[this.matchType];
            int bonus = bonusDelays[this.matchType];
            // Types 1 to 3 drain energy by their own value and type 4 gives one back; energy 2
            // after a type 3 match gives -1, which is clamped to 0.
            if (this.matchType < 4) {
                this.meetUpsLeft -= this.matchType;
            } else {
                ++this.meetUpsLeft;
            }
            if (this.meetUpsLeft < 0) {
                this.meetUpsLeft = 0;
            }
            this.currentScore += points;
            this.timeLeft += bonus;
        }
        // Only a single-direction match (types 1 to 3) starts the travel, rise, pop and slide
        // chain; the other types play only intro and pulse.
        if (this.matchType >= 1 && this.matchType <= 3) {
            this.slideDirection = this.rightQueue[0];
            this.travelPhase = true;
            this.effectTimer = 350;
            int target = this.slideDirection == 1 ? this.leftSliderX : this.rightSliderX;
            // The absolute gap from markerX to the chosen target, narrowed to a byte before
            // updateAnimation uses it as the travel length.
            this.travelDistance = target > this.markerX ? (byte) (target - this.markerX) : (byte) (this.markerX - target);
            // A type 1 match travels 10 units less than the full gap, and updateAnimation sends it
            // straight from travel to pop.
            if (this.matchType == 1) {
                this.travelDistance -= 10;
            }
        } else {
            this.introPhase = true;
            this.effectTimer = 500;
        }
        // While bombPending is set, every real move adds another 5000 ms on top of the table bonus.
        if (!demo && this.bombPending) {
            this.timeLeft += 5000L;
        }
        if (this.currentScore < 0) {
            this.currentScore = 0;
        }
        if (this.timeLeft < 0L) {
            this.timeLeft = 0L;
        }
        if (!demo) {
            this.refreshDisplays(true, false, true, true, false);
        }
    }

    /**
     * Grades the queued chain: a count of 3 with sides [1,1,1] gives type 3, a count of 2 with
     * matching sides gives type 2, and any side that differs from rightQueue[0], as in [1,2],
     * gives type 4 whatever the count.
     */
    private void classifyMove() {
        this.matchType = 1;
        // Only the first count entries are compared, so the leftover -1 slots reset by
        // searchSolution play no part.
        byte count = this.countSlots((byte) 2);
        for (byte index = 0; index < count; ++index) {
            if (this.rightQueue[index] != this.rightQueue[0]) {
                this.matchType = 4;
                break;
            }
        }
        if (this.matchType != 4) {
            if (count > 2) {
                this.matchType = 3;
            } else if (count > 1) {
                this.matchType = 2;
            }
        }
    }

    /**
     * Recursive walk through connected pieces, starting from (row, col). Each visit calls
     * markMatches and setRotation on the cell and increments visitCount. It then follows every open
     * side of the cell's shape to the neighbouring cell. It returns true if markMatches succeeded
     * here or if any deeper call returned true.
     */
    private boolean scanMatches(byte[][] board, byte row, byte col, byte target) {
        byte[] origin = new byte[]{row, col};
        boolean found = this.markMatches(board, origin, target) != -1;
        this.setRotation(board, origin, target);
        this.visitCount++;
        byte[] shape = this.getConnections(board, origin);
        for (byte side = 0; side < shape.length; ++side) {
            byte nextRow = row;
            byte nextCol = col;
            if (shape[side] != 0) {
                byte[] neighbor;
                // A -1 in either coordinate from neighborAt keeps the current coordinate; if both
                // stay the same, the check below skips the side.
                if ((neighbor = this.neighborAt(board, side, origin))[0] != -1) {
                    nextRow = neighbor[0];
                }
                if (neighbor[1] != -1) {
                    nextCol = neighbor[1];
                }
                if (col != nextCol || row != nextRow) {
                    // the neighbour must connect back through the opposite side
                    byte opposite = side <= 1 ? (byte) (side + 2) : (byte) (side - 2);
                    boolean deeper;
                    if (this.getConnections(board, new byte[]{nextRow, nextCol})[opposite] == 1
                            && this.getRotationAt(board, new byte[]{nextRow, nextCol}) != target
                            && (deeper = this.scanMatches(board, nextRow, nextCol, target)) && !found) {
                        found = deeper;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Tries one probe per cell row (even rows only), clearing the chain buffers before each try. A
     * probe starts at column 2 with mode 1; the first success returns true. If checkOnly is false,
     * that success also starts a 1000 ms clear animation and clears the chain. When the first
     * probe fails, a second canRemove runs from column length - 4 with mode 2. Its result is
     * ignored, and the loop moves on to the next row.
     */
    private boolean searchSolution(byte[][] board, boolean checkOnly) {
        this.resetRotations(board);
        for (byte row = 0; row < board.length; row += 2) {
            this.probe[0] = row;
            this.probe[1] = 2;
            for (byte index = 0; index < this.leftQueue.length; index++) {
                this.leftQueue[index] = -1;
                this.rightQueue[index] = -1;
            }
            this.leftCount = 0;
            this.rightCount = 0;
            if (this.canRemove(board, this.probe, (byte) 1)) {
                if (!checkOnly) {
                    this.clearing = true;
                    this.animTimer = 1000;
                    this.refillPending = true;
                    this.classifyMove();
                    this.spreadFrom(board, this.probe[0], this.probe[1]);
                    this.resetRotationsExceptBombs(board);
                }
                return true;
            }
            this.visitCount = 0;
            this.probe[1] = (byte) (board[0].length - 4);
            this.canRemove(board, this.probe, (byte) 2);
        }
        return false;
    }

    /**
     * Advances the meter effect phases.
     * @return true while an effect phase is still running
     */
    private boolean updateAnimation() {
        // Phase order: intro then pulse, or travel then pop for type 1, or travel then rise then
        // pop for other types. Pop leads to one slide per meter step. Each running phase moves its
        // frame by duration-scaled steps of at least 1. For example, with frameDelta 50, intro
        // moves 10 * 50 / 500 = 1 frame per call.
        if (this.effectTimer > 0) {
            this.secondTimer = 0;
            if (this.introPhase) {
                this.boardDirty = true;
                int elapsed = 0;
                // elapsed is never read; the step scales the 10 intro frames over 500 ms.
                int step = 10 * (int) this.frameDelta / 500;
                this.introFrame += step > 0 ? step : 1;
                if (this.introFrame > 10) {
                    this.introFrame = 10;
                    this.effectTimer = 0;
                }
            }
            if (this.pulsePhase) {
                this.boardDirty = true;
                int step = 4 * (int) this.frameDelta / 1200;
                this.pulseFrame += step > 0 ? step : 1;
                if (this.pulseFrame >= 4) {
                    this.pulseFrame = 0;
                }
            }
            if (this.travelPhase) {
                this.boardDirty = true;
                // Travel covers travelDistance units over 350 ms; a distance of 40 at frameDelta
                // 50 gives 40 * 50 / 350 = 5 units per frame.
                int step = this.travelDistance * (int) this.frameDelta / 350;
                this.travelFrame += step > 0 ? step : 1;
                if (this.travelFrame >= this.travelDistance) {
                    this.travelFrame = (byte) this.travelDistance;
                    this.effectTimer = 0;
                }
                // Travel returns before effectTimer is decremented, so travel ends only once
                // travelFrame reaches travelDistance, which sets the timer to 0.
                return true;
            }
            if (this.risePhase) {
                this.boardDirty = true;
                int step = 5 * (int) this.frameDelta / 500;
                this.riseFrame += step > 0 ? step : 1;
                if (this.riseFrame >= 5) {
                    this.riseFrame = 5;
                }
            }
            if (this.popPhase) {
                this.boardDirty = true;
                int step = 2 * (int) this.frameDelta / 500;
                this.popFrame += step > 0 ? step : 1;
                if (this.popFrame >= 2) {
                    this.popFrame = 2;
                }
            }
            if (this.slidePhase) {
                this.boardDirty = true;
                int step = this.markerStep * (int) this.frameDelta / 300;
                this.slideFrame += step > 0 ? step : 1;
                if (this.slideFrame >= this.markerStep) {
                    this.slideFrame = (byte) this.markerStep;
                }
            }
            // Once this goes to 0 or below, the next call runs exactly one of the transition
            // branches below, and each of them returns true.
            this.effectTimer = (int) (this.effectTimer - this.frameDelta);
            return true;
        }
        // After the intro comes a 1200 ms pulse; after the pulse, the next call falls through and
        // returns false.
        if (this.introPhase) {
            this.introPhase = false;
            this.introFrame = 0;
            this.pulsePhase = true;
            this.effectTimer = 1200;
            return true;
        }
        if (this.pulsePhase) {
            this.pulsePhase = false;
            this.pulseFrame = 0;
            return true;
        }
        // Type 1 pops at once with the sound cue; the other types rise for 500 ms first.
        if (this.travelPhase) {
            this.travelPhase = false;
            if (this.matchType == 1) {
                this.popPhase = true;
                SoundPlayer.playSound(this.soundName, false);
                this.effectTimer = 500;
            } else {
                this.risePhase = true;
                this.effectTimer = 500;
            }
            return true;
        }
        if (this.risePhase) {
            this.risePhase = false;
            this.popPhase = true;
            SoundPlayer.playSound(this.soundName, false);
            this.effectTimer = 500;
            return true;
        }
        if (this.popPhase) {
            this.popPhase = false;
            this.riseFrame = 0;
            this.travelFrame = 0;
            this.popFrame = 0;
            this.slidePhase = true;
            this.effectTimer = 300;
            return true;
        }
        // Each finished slide moves the marker one meter step; meterSteps 2 going left takes
        // meterPosition from 7 to 5 and lowers markerX by twice markerStep.
        if (this.slidePhase) {
            this.slidePhase = false;
            this.slideFrame = 0;
            this.meterSteps--;
            if (this.meterSteps > 0) {
                this.slidePhase = true;
                this.effectTimer = 300;
            }
            // The marker still moves even once meterSteps has reached 0; slideDirection is reset
            // to -1 only at that point.
            if (this.slideDirection == 1) {
                this.markerX -= this.markerStep;
                this.meterPosition--;
            } else {
                this.markerX += this.markerStep;
                this.meterPosition++;
            }
            if (this.meterSteps == 0) {
                this.slideDirection = -1;
            }
            return true;
        }
        // The flash toggles every 200 ms, and only when no phase is running.
        if (this.slowDown) {
            if (this.flickerTimer <= 0) {
                this.speedUp = !this.speedUp;
                this.flickerTimer = 200;
            } else {
                this.flickerTimer = (int) (this.flickerTimer - this.frameDelta);
            }
        }
        return false;
    }

    /**
     * Per-frame update: handles timers, animation states, board resolution and input.
     * @param keyCode  not used in this method
     * @param action   the game action to apply (1, 2, 5, 6 move the cursor, 8 acts on it)
     * @param board    the current board state
     * @param cursor   the cursor position on the board
     * @param demo     true while the demo script drives the game
     */
    private void updateFrame(int keyCode, int action, byte[][] board, byte[] cursor, boolean demo) {
        //  Update countdown timer (every 1000ms real time)
        if (!demo && this.dialog == null) {
            // The countdown advances only in real play while no popup is open.
            this.secondTimer = (int) (this.secondTimer + this.frameDelta);
            if (this.secondTimer >= 1000) {
                this.timeLeft -= 1000L;
                this.refreshDisplays(false, false, true, false, false);
                this.secondTimer = 0;
            }
        }
        //  Reset the redraw flag for this frame
        this.boardDirty = false;
        //  Banner timer and meter effects
        if (this.gameMode == 2) {
            if (this.bannerShown) {
                this.bannerTimer = (int) (this.bannerTimer - this.frameDelta);
                if (this.bannerTimer < 0) {
                    this.bannerShown = false;
                } else {
                    this.bannerTimer = (int) (this.bannerTimer - this.frameDelta);
                }
            }
            // In mode 2, while a meter effect plays, this skips the blink, the animations, the end
            // checks and all input.
            if (this.updateAnimation()) {
                return;  // effect still playing, wait
            }
        }
        //  Toggle the blink state every 500 ms
        this.blinkTimer = (int) (this.blinkTimer - this.frameDelta);
        if (this.blinkTimer <= 0) {
            this.blinkTimer = 500;
            this.blinkOn = !this.blinkOn;
        }
        //  Animation handling (rotate/clear/shift animations)
        if (this.animTimer > 0) {
            if (this.blockRotating) {
                this.boardDirty = true;
                // Rotation reaches 20 in about 150 ms; at frameDelta 50 it gains 20 * 50 / 150 = 6
                // per frame.
                int step = 20 * (int) this.frameDelta / 150;
                this.rotateProgress += step > 0 ? step : 1;
                if (this.rotateProgress > 20) {
                    this.rotateProgress = 20;
                }
            }
            if (this.clearing) {
                this.boardDirty = true;
                if (this.gameMode == 1) {
                    int step = 4 * (int) this.frameDelta / 200;
                    this.alertLevel += step > 0 ? step : 1;
                    if (this.alertLevel > 4) {
                        this.alertLevel = 4;
                    }
                } else if (this.fillColumn <= 8) {
                    int step = 4 * (int) this.frameDelta / 1000;
                    // fillRows runs step + 1 times per frame, stopping once fillColumn reaches 12;
                    // at frameDelta 50, step is 0, so there is one call per frame.
                    for (byte count = 0; count <= step && this.fillColumn < 12; ++count) {
                        this.fillRows(board);
                    }
                } else {
                    this.floorHit = true;
                    int step = 4 * (int) this.frameDelta / 1000;
                    this.alertLevel += step > 0 ? step : 1;
                    if (this.alertLevel > 4) {
                        // Once alertLevel passes 4, the clear animation is cut short by zeroing
                        // animTimer.
                        this.animTimer = 0;
                    }
                }
            }
            if (this.shifting) {
                this.boardDirty = true;
                int step = 20 * (int) this.frameDelta / 80;
                this.shiftProgress += step > 0 ? step : 1;
                if (this.shiftProgress > 20) {
                    this.shiftProgress = 20;
                }
            }
            this.animTimer = (int) (this.animTimer - this.frameDelta);
            return;
        }
        // The first frame after the rotation snaps progress to 20 and redraws; the frame after
        // that commits the swap. The swap happens only while time remains or in the demo.
        if (this.blockRotating) {
            if (this.rotateProgress < 20) {
                this.rotateProgress = 20;
                this.boardDirty = true;
                return;
            }
            if (this.timeLeft >= 1L || demo) {
                // rotateBlock takes the column first and the row second, so the cursor is passed
                // reversed.
                this.rotateBlock(board, cursor[1], cursor[0]);
                checkDelay = 400;
                this.rotateProgress = 1;
                this.selectedCell[0] = -1;
                this.selectedCell[1] = -1;
                this.blockRotating = false;
                this.clearExplosions(board);
            }
        }
        // Ends the clear: mode 2 applies the scoring first, and fillColumn goes back to 2 for the
        // next clear.
        if (this.clearing) {
            if (this.gameMode == 2) {
                this.resolveMove(demo);
            }
            this.alertLevel = 0;
            this.clearing = false;
            this.floorHit = false;
            this.fillColumn = 2;
            this.clearExplosions(board);
            // If collapseColumns returns true, the frame ends without queuing a new check.
            if (this.collapseColumns(board)) {
                return;
            }
            this.checkPending = true;
        }
        if (this.shifting) {
            if (this.gameMode == 2) {
                this.applyGravity(board);
            } else {
                this.applyFullGravity(board);
            }
            this.shiftProgress = 0;
            this.shifting = false;
            this.clearExplosions(board);
        }
        // This is the only place checkDelay is counted down, so a pending check waits for both the
        // animations and this delay.
        if (checkDelay > 0) {
            checkDelay = (int) (checkDelay - this.frameDelta);
        }
        // In the demo, reaching either end of the meter only shows the message and stops the
        // slide; it never ends the game.
        if (demo && this.gameMode == 2 && (this.meterPosition == 0 || this.meterPosition == this.meterCenter << 1)) {
            this.showMessage("Whipped!", (byte) 2, false);
            this.slidePhase = false;
            this.effectTimer = 0;
        }
        if (!demo) {
            //  A popup is open: move on to the pending state
            if (this.dialog != null) {
                // pendingState holds the state chosen by the "Whipped!" or "Time's Up!" branch, so
                // closing the popup goes there; with no choice it goes to state 7.
                if (this.pendingState != -1) {
                    this.setState(this.pendingState);
                    this.pendingState = -1;
                    return;
                }
                this.dialog = null;
                this.setState((byte) 7);
                return;
            }
            // The message stays up for 3000 ms through the animation branch; in challenge mode,
            // the score against highScores[9] picks state 10 or 7 for later.
            if (this.gameMode == 2 && (this.meterPosition == 0 || this.meterPosition == this.meterCenter << 1)) {
                this.showMessage("Whipped!", (byte) 2, false);
                this.animTimer = 3000;
                this.slidePhase = false;
                this.effectTimer = 0;
                this.whipped = true;
                if (this.challengeMode) {
                    if (this.currentScore >= highScores[9]) {
                        this.pendingState = 10;
                        return;
                    }
                    this.pendingState = 7;
                }
                return;
            }
            if (!this.challengeMode && this.gameMode == 1 && !this.roundWon && this.currentScore >= targetScore) {
                this.roundWon = true;
            }
            // && binds tighter than ||, so this fires when time has run out with no check pending
            // and no match waiting, or, in mode 2, when energy has run out at any time.
            if (this.timeLeft <= 0L && !this.checkPending && !this.refillPending || this.meetUpsLeft <= 0 && this.gameMode == 2) {
                if (this.timeLeft <= 0L) {
                    this.showMessage("Time's Up!", (byte) 2, false);
                    this.animTimer = 3000;
                    // In challenge mode, a score not above the mode's threshold returns here
                    // without setting pendingState.
                    if (this.challengeMode && (this.gameMode == 1 && this.currentScore <= highScores[6] || this.gameMode == 2 && this.meetUpsLeft > 0 && this.currentScore <= highScores[9])) return;
                    this.pendingState = 10;
                    if (this.pendingState != -1) return;
                    this.setState((byte) 10);
                    return;
                }
                // The energy run-out path goes straight to state 6 in challenge mode and to state
                // 10 otherwise.
                this.roundWon = true;
                if (this.challengeMode) {
                    this.setState((byte) 6);
                    return;
                }
                this.setState((byte) 10);
                return;
            }
        }
        //  Post-move resolution (fill gaps, check cascades)
        if (this.refillPending) {
            this.boardDirty = true;
            this.refillPending = false;
            // After a match the board refills, then checkPending is set, so cascades are checked
            // again after checkDelay.
            if (this.gameMode == 2) {
                this.fillBoard(board, false, true, demo);
            } else {
                this.fillEmptyCells(board, false, true, demo);
            }
            if (this.collapseColumns(board)) {
                return;
            }
            this.checkPending = true;
            return;
        }
        // Mode 2 looks for a complete path; the other mode calls markRuns.
        if (this.checkPending && checkDelay <= 0) {
            this.checkPending = false;
            if (this.gameMode == 2) {
                this.boardDirty = true;
                this.searchSolution(board, false);
                return;
            }
            this.markRuns(board, demo);
            return;
        }
        // Stays 1 for the player; in the demo it becomes 1 only on the frame that takes a new
        // scripted action.
        int moveAllowed = 1;
        if (this.gameMode == 2) {
            //  Demo script: take the next scripted action once the delay has passed
            if (demo) {
                moveAllowed = 0;
                this.rulesTextDirty = false;
                // An action 8 during a held row ends the hold and makes the next row run at once.
                if (this.demoHolding && action == 8) {
                    this.demoHolding = false;
                    this.holdPending = false;
                    this.demoDelay = 0L;
                }
                if (!this.demoHolding) {
                    if (this.demoDelay <= 0L) {
                        // A fresh pass holds when it sits before the first row or on the last row,
                        // and otherwise holds only if the current row has [2] == 1.
                        if (this.holdPending && (this.demoStep >= this.demoScript.length - 1 || this.demoStep < 0)) {
                            this.demoHolding = true;
                        } else if (this.holdPending) {
                            this.demoHolding = this.demoScript[this.demoStep][2] == 1;
                        }
                        if (!this.demoHolding) {
                            // Moves to the next row and injects its action after 600 ms; running
                            // past the end wraps demoStep to 0 and switches to state 3.
                            ++this.demoStep;
                            this.holdPending = true;
                            if (this.demoStep >= this.demoScript.length) {
                                this.demoStep = 0;
                                this.setState((byte) 3);
                                return;
                            }
                            moveAllowed = 1;
                            this.demoDelay = 600L;
                            action = this.demoScript[this.demoStep][1];
                        } else if (this.demoStep >= 0 && this.demoScript[this.demoStep][2] == 1) {
                            ++this.rulesPage;
                            if (this.rulesPage == this.rulesPageCount) {
                                this.rulesPage = -1;
                                this.setState((byte) 3);
                            }
                            this.rulesTextDirty = true;
                        }
                    } else {
                        moveAllowed = 0;
                        this.demoDelay -= this.frameDelta;
                    }
                }
            }
            if (moveAllowed == 0) return;

            switch (action) {
                case 1: {
                    // Mode 2 limits the cursor to rows 0 to length - 2 and columns 2 to length -
                    // 4; with a width of 12, the columns run from 2 to 8.
                    if (cursor[0] <= 0) return;
                    cursor[0] = (byte) (cursor[0] - 2);
                    return;
                }
                case 5: {
                    if (cursor[1] > board[0].length - 6) return;
                    cursor[1] = (byte) (cursor[1] + 2);
                    return;
                }
                case 2: {
                    if (cursor[1] <= 2) return;
                    cursor[1] = (byte) (cursor[1] - 2);
                    return;
                }
                case 6: {
                    if (cursor[0] >= board.length - 2) return;
                    cursor[0] = (byte) (cursor[0] + 2);
                    return;
                }
                case 8: {
                    //  Turn the piece under the cursor to its next orientation
                    byte value = board[cursor[0] + 1][cursor[1]];
                    // The orientation cycles from 0 to getRotationCount - 1 and wraps; with a
                    // count of 4, the value 3 becomes 0.
                    byte next = value == this.getRotationCount(board, cursor) - 1 ? (byte) 0 : (byte) (value + 1);
                    board[cursor[0] + 1][cursor[1]] = next;
                    this.checkPending = true;
                    checkDelay = 400;
                    this.boardDirty = true;
                    this.selectedCell[0] = cursor[0];
                    this.selectedCell[1] = cursor[1];
                    return;
                }
            }
        } else {
            //  Demo script: take the next scripted action once the delay has passed
            if (demo) {
                moveAllowed = 0;
                this.rulesTextDirty = false;
                if (this.demoHolding && action == 8) {
                    this.demoHolding = false;
                    this.holdPending = false;
                    this.demoDelay = 0L;
                }
                if (!this.demoHolding) {
                    if (this.demoDelay <= 0L) {
                        if (this.holdPending && (this.demoStep >= this.demoScript.length - 1 || this.demoStep < 0)) {
                            this.demoHolding = true;
                        } else if (this.holdPending) {
                            this.demoHolding = this.demoScript[this.demoStep][2] == 1;
                        }
                        if (!this.demoHolding) {
                            ++this.demoStep;
                            this.holdPending = true;
                            if (this.demoStep >= this.demoScript.length) {
                                this.demoStep = 0;
                                this.setState((byte) 3);
                                return;
                            }
                            moveAllowed = 1;
                            // This mode waits 1000 ms between scripted actions instead of 600.
                            this.demoDelay = 1000L;
                            action = this.demoScript[this.demoStep][1];
                        } else if (this.demoStep >= 0 && this.demoScript[this.demoStep][2] == 1) {
                            ++this.rulesPage;
                            if (this.rulesPage == this.rulesPageCount) {
                                this.rulesPage = -1;
                                this.setState((byte) 3);
                            }
                            this.rulesTextDirty = true;
                        }
                    } else {
                        moveAllowed = 0;
                        this.demoDelay -= this.frameDelta;
                    }
                }
            }
            if (moveAllowed == 0) return;
            // Here the cursor runs from 0 to 2 * (half - 2); 10 rows give halfRows 5, so the top
            // row index is 6, and the block then reaches index 9.
            int halfRows = board.length / 2;
            int halfCols = board[0].length / 2;
            switch (action) {
                case 2: {
                    if (cursor[1] < 2) return;
                    cursor[1] = (byte) (cursor[1] - 2);
                    return;
                }
                case 1: {
                    if (cursor[0] < 2) return;
                    cursor[0] = (byte) (cursor[0] - 2);
                    return;
                }
                case 5: {
                    if (cursor[1] >= 2 * (halfCols - 2)) return;
                    cursor[1] = (byte) (cursor[1] + 2);
                    return;
                }
                case 6: {
                    if (cursor[0] >= 2 * (halfRows - 2)) return;
                    cursor[0] = (byte) (cursor[0] + 2);
                    return;
                }
                case 8: {
                    //  Start rotating the block under the cursor unless a wall blocks it
                    if (board[cursor[0] + 1][cursor[1] + 2] == 1 || board[cursor[0] + 2][cursor[1] + 1] == 1 || board[cursor[0] + 2][cursor[1] + 3] == 1 || board[cursor[0] + 3][cursor[1] + 2] == 1) return;
                    // Writes 6, 7, 8 and 5 into the four odd-offset corner slots of the block;
                    // animTimer 150 matches the 150 ms rotate rate.
                    board[cursor[0] + 1][cursor[1] + 1] = 6;
                    board[cursor[0] + 1][cursor[1] + 3] = 7;
                    board[cursor[0] + 3][cursor[1] + 1] = 8;
                    board[cursor[0] + 3][cursor[1] + 3] = 5;
                    this.animTimer = 150;
                    this.blockRotating = true;
                    this.boardDirty = true;
                    this.selectedCell[0] = cursor[0];
                    this.selectedCell[1] = cursor[1];
                    this.checkPending = true;
                    return;
                }
            }
        }
    }

    /**
     * Turns the four cells of a block clockwise, with corners 2 apart, top-left at row and col;
     * [[a,b],[c,d]] becomes [[c,a],[d,b]].
     */
    public final void rotateBlock(byte[][] grid, int col, int row) {
        byte first = grid[row][col];
        grid[row][col] = grid[row + 2][col];
        grid[row + 2][col] = grid[row + 2][col + 2];
        grid[row + 2][col + 2] = grid[row][col + 2];
        grid[row][col + 2] = first;
    }

    /**
     * Scans playBoard cells on even indices and counts runs of equal values downward and to the
     * right from each one. It returns false as soon as any run reaches three cells, and true when
     * no such run exists. For example, three 2s stacked in one column give a vertical count of 3,
     * so the method returns false.
     */
    private boolean isBoardStable() {
        for (int i = 0; i < this.playBoard.length; i += 2) {
            for (int j = 0; j < this.playBoard[0].length; j += 2) {
                byte value = this.playBoard[i][j];
                int vertical = 0;
                for (int k = i; k < this.playBoard.length && this.playBoard[k][j] == value; k += 2) {
                    vertical++;
                }
                if (vertical >= 3) {
                    for (int index = 0; index < vertical; index++) {
                        if (index > 0) {
                            return false;
                        }
                    }
                }
                int horizontal = 0;
                for (int next = j; next < this.playBoard[0].length && this.playBoard[i][next] == value; next += 2) {
                    horizontal++;
                }
                if (horizontal >= 3) {
                    for (int index = 0; index < horizontal; index++) {
                        if (index > 0) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }


/*
 * Holds the board state of a grid game screen and advances it one turn at a time. markRuns scores
 * runs of equal values and marks them for removal, and drawPieceFrame cuts single tiles out of
 * image strips. takeTurn first advances timers, then, once the animTimer countdown reaches zero,
 * settles pending captures and endings, moves the computer-driven or scripted pieces, and resolves
 * collisions. Most state lives in public fields that these methods share, and board cells hold 0
 * or 3 plus a piece index. A capture plays out over several calls: a 600-unit animation, a
 * 600-unit alert, then a lost life and the catcher's return to the board.
 */

   // Finds runs of three or more equal cells along rows and columns, scores them and marks them for removal.
   private void markRuns(byte[][] grid, boolean demo) {
      // Counts every run found in either scan, so later runs earn more: a run of 4 found second
      // adds 9 * 2 = 18 points and 3000 time.
      int combo = 0;

      // Values sit at even row and column indexes, and the odd row and column after each hold
      // markers, so the grid needs an odd index after every even one it scans.
      for(int row = 0; row < grid.length; row += 2) {
         for(int col = 0; col < grid[0].length; col += 2) {
            byte value = grid[row][col];
            int runLength = 0;

            // Counts equal values from col rightward in steps of 2; the starting cell always
            // counts, so runLength is at least 1.
            for(int next = col; next < grid[0].length && grid[row][next] == value; next += 2) {
               ++runLength;
            }

            if (runLength >= 3) {
               int pos = col;
               ++combo;
               int points = 0;
               int bonus = 0;
               // Runs longer than 6 fall to default and score nothing; the first run of a call, if
               // its length is 3, gets no time bonus, while later length-3 runs get 1000.
               switch(runLength) {
               case 3:
                  points = 3;
                  bonus = combo == 1 ? 0 : 1000;
                  break;
               case 4:
                  points = 9;
                  bonus = 3000;
                  break;
               case 5:
                  points = 30;
                  bonus = 5000;
                  break;
               case 6:
                  points = 60;
                  bonus = 7000;
                  break;
               default:
                  break;
               }

               if (!demo) {
                  this.currentScore += points * combo;
               }

               if (!demo && this.challengeMode) {
                  this.timeLeft += bonus;
               }

               // Writes 10 into the marker below each run cell and 0 into the marker between
               // neighbours, leaving the first cell's left marker alone.
               for(int step = 0; step < runLength; ++step) {
                  grid[row + 1][pos + 1] = 10;
                  this.refillPending = true;
                  if (step > 0) {
                     grid[row + 1][pos] = 0;
                  }

                  pos += 2;
               }

               // Puts col on the last run cell, so the loop's += 2 resumes just past the run and
               // its cells are not counted again.
               col = pos - 2;
            }
         }
      }

      // Same pass down each column: markers go in the column to the right, 10 beside each cell and
      // 0 between neighbours.
      for(int col = 0; col < grid[0].length; col += 2) {
         for(int row = 0; row < grid.length; row += 2) {
            byte value = grid[row][col];
            int runLength = 0;

            for(int next = row; next < grid.length && grid[next][col] == value; next += 2) {
               ++runLength;
            }

            if (runLength >= 3) {
               int pos = row;
               ++combo;
               int points = 0;
               int bonus = 0;
               switch(runLength) {
               case 3:
                  points = 3;
                  bonus = combo == 1 ? 0 : 1000;
                  break;
               case 4:
                  points = 9;
                  bonus = 3000;
                  break;
               case 5:
                  points = 30;
                  bonus = 5000;
                  break;
               case 6:
                  points = 60;
                  bonus = 7000;
                  break;
               default:
                  break;
               }

               if (!demo) {
                  this.currentScore += points * combo;
               }

               if (!demo && this.challengeMode) {
                  this.timeLeft += bonus;
               }

               for(int step = 0; step < runLength; ++step) {
                  grid[pos + 1][col + 1] = 10;
                  this.refillPending = true;
                  if (step > 0) {
                     grid[pos][col + 1] = 0;
                  }

                  pos += 2;
               }

               row = pos - 2;
            }
         }
      }

      // Caps accumulated time at 999000 after both scans, so no bonus total pushes it past the
      // limit.
      if (!demo && this.challengeMode && this.timeLeft > 999000L) {
         this.timeLeft = 999000L;
      }

      // refillPending is set but never cleared in this method, so a true value left by an earlier call
      // also starts the 200-unit animation.
      if (this.refillPending) {
         if (!demo) {
            this.refreshDisplays(true, false, true, false, false);
         }

         this.animTimer = 200;
         this.clearing = true;
         if (this.gameMode == 1) {
            SoundPlayer.playSound(this.soundName, false);
         }
      }

   }

   /**
    * Draws frame 7, tile column 1 of a piece.
    */
   public final void drawPiece(Graphics graphics, byte piece, int x, int y, int anchor) {
      this.drawPieceFrame(graphics, piece, x, y, anchor, 7, 1);
   }

   /**
    * Shows one 20-by-20 tile of the strip pieceImages[piece][frame - 5] by clipping to a square
    * and shifting the strip left by column * 20: for frame 7 and column 1 the strip is drawn at x
    * - 20, so its second tile lands in the clip. Anchor 3 (HCENTER | VCENTER) moves the clip up
    * and left by 10 to center it on (x, y) and shifts the strip right by 40.
    */
   public final void drawPieceFrame(Graphics graphics, byte piece, int x, int y, int anchor, int frame, int column) {
      int offsetX = 0;
      int clipOffset = 0;
      if (anchor == 3) {
         offsetX = 40;
         clipOffset = 10;
      }

      graphics.setClip(x - clipOffset, y - clipOffset, 20, 20);
      graphics.drawImage(this.pieceImages[piece][frame - 5], x + offsetX - column * 20, y, anchor);
      // Restores a full-screen clip so later drawing is not cut to the tile.
      graphics.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
   }

   /**
    * positions holds a column then a row per piece, and board cells hold 0 or 3 plus a piece
    * index. states holds per piece a busy flag [0], a frame [2] cycling 0 to 6 and a fade value
    * [3]. In types, 0 is the piece caught on meeting type 1 or 2, and 3 is the bonus piece.
    */
   public final void takeTurn(int keyCode, int direction, byte[][] board, byte[][] positions, byte[][] states, byte[] types, int count, boolean demo) {
      this.boardDirty = false;
      // Fade speed scales with frame time: frameDelta 50 gives 20 * 50 / 100 = 10, and any result
      // of 0 falls back to 1 below.
      int fadeStep = 20 * (int)this.frameDelta / 100;

      for(byte piece = 0; piece < count; ++piece) {
         // Pieces whose state [0] is 1 fade and cycle their frame every turn, even during
         // animations.
         if (states[piece][0] == 1) {
            states[piece][3] = (byte)(states[piece][3] - (fadeStep > 0 ? fadeStep : 1));
            if (states[piece][3] <= 0) {
               states[piece][3] = 0;
            }

            ++states[piece][2];
            if (states[piece][2] >= 7) {
               states[piece][2] = 0;
            }
         }
      }

      // Charge A rises once its timer reaches 0 and then waits 100 again; with frameDelta 300 the
      // step is 4 * 300 / 600 = 2, so it reaches the cap of 4 in two rises.
      if (this.chargingA) {
         if (this.chargeTimerA <= 0) {
            int step = 4 * (int)this.frameDelta / 600;
            this.chargeA += step > 0 ? step : 1;
            if (this.chargeA > 4) {
               this.chargeA = 4;
            }

            this.chargeTimerA = 100;
         } else {
            this.chargeTimerA = (int)(this.chargeTimerA - this.frameDelta);
         }
      }

      if (this.chargingC) {
         if (this.chargeTimerC <= 0) {
            int step = 4 * (int)this.frameDelta / 600;
            this.chargeC += step > 0 ? step : 1;
            if (this.chargeC > 4) {
               this.chargeC = 4;
            }

            this.chargeTimerC = 100;
         } else {
            this.chargeTimerC = (int)(this.chargeTimerC - this.frameDelta);
         }
      }

      // After the board is fully controlled, the type-0 piece's frame advances every 150 units.
      if (this.ended) {
         byte player = indexOf(types, (byte)0);
         if (this.endFrameTimer <= 0) {
            int step = 7 * (int)this.frameDelta / 8000;
            states[player][2] += step > 0 ? step : 1;
            if (states[player][2] >= 7) {
               states[player][2] = 0;
            }

            this.endFrameTimer = 150;
         } else {
            this.endFrameTimer = (int)(this.endFrameTimer - this.frameDelta);
         }
      }

      // While an animation runs, only timers advance; returning here leaves all moves, lives and
      // state changes for the turn after animTimer reaches 0.
      if (this.animTimer > 0) {
         if (this.chargingB) {
            if (this.chargeTimerB <= 0) {
               int step = 4 * (int)this.frameDelta / 600;
               this.chargeB += step > 0 ? step : 1;
               if (this.chargeB > 4) {
                  this.chargeB = 4;
               }

               this.chargeTimerB = 100;
            } else {
               this.chargeTimerB = (int)(this.chargeTimerB - this.frameDelta);
            }
         }

         if (this.lifeFlashing) {
            // alertLevel rises fast, by 4 * frameDelta / 200 per turn, during the 600 units after
            // a capture.
            int step = 4 * (int)this.frameDelta / 200;
            this.alertLevel += step > 0 ? step : 1;
            if (this.alertLevel > 4) {
               this.alertLevel = 4;
            }
         }

         this.animTimer = (int)(this.animTimer - this.frameDelta);
         return;
      }

      // Animation finished: busy pieces go back to idle with fade reset to 20.
      for(byte piece = 0; piece < count; ++piece) {
         if (states[piece][0] == 1) {
            states[piece][0] = 0;
            states[piece][3] = 20;
         }
      }

      if (this.chargingA && this.chargeA == 4) {
         this.chargeA = 0;
         this.chargingA = false;
         this.chargeACol = -1;
         this.chargeARow = -1;
      }

      // Second stage of a capture: the first 600-unit animation is over, so the alert phase starts
      // with another 600 and the turn ends.
      if (this.chargingB) {
         this.chargingB = false;
         this.chargeB = 0;
         this.chargeBCol = -1;
         this.chargeBRow = -1;
         this.lifeFlashing = true;
         this.animTimer = 600;
         return;
      }

      if (this.chargingC && this.chargeC == 4) {
         this.chargeC = 0;
         this.chargingC = false;
         this.chargeCCol = -1;
         this.chargeCRow = -1;
      }

      // Third stage: after the alert, one life is spent; if lives remain, the catching piece is
      // written onto the board at the corner it was sent to and charge C starts.
      if (this.lifeFlashing) {
         this.alertLevel = 0;
         this.lifeFlashing = false;
         if (demo) {
            --this.demoLives;
         } else {
            --this.attemptsLeft;
         }

         // No lives left: wait 2000 more before the game-over branch below runs.
         if ((demo ? this.demoLives : this.attemptsLeft) == 0) {
            this.animTimer = 2000;
            return;
         }

         this.chargeCCol = positions[this.catcherPiece][0];
         this.chargeCRow = positions[this.catcherPiece][1];
         board[this.chargeCRow][this.chargeCCol] = (byte)(this.catcherPiece + 3);
         // Drops the catcher's cached path unless its pieceTypes entry is 3, so it plans again
         // from its new spot.
         if (this.pieceTypes != null && this.pieceTypes[this.catcherPiece] != 3) {
            this.pathStep[this.catcherPiece] = -1;
            if (this.pieceTypes[this.catcherPiece] == 1) {
               this.firstPath = (byte[][])null;
            } else {
               this.secondPath = (byte[][])null;
            }
         }

         this.chargingC = true;
      }

      int livesLeft = demo ? this.demoLives : this.attemptsLeft;
      // Two-step ending: the first pass shows the message and waits 2000, and the next finished
      // turn, with dialog set, clears it and changes state. Without challengeMode the state changes
      // at once.
      if (!demo && livesLeft == 0) {
         if (!this.challengeMode) {
            this.setState((byte)12);
            return;
         }

         if (this.dialog == null) {
            this.showMessage("Sorry, but you got caught in the act!!!", (byte)2, false);
            this.animTimer = 2000;
            return;
         }

         this.dialog = null;
         this.setState((byte)7);
         return;
      }

      // Success ending works the same way, ending in state 6 instead of 7.
      if (!demo && this.roundWon) {
         if (!this.challengeMode) {
            this.setState((byte)12);
            return;
         }

         if (this.dialog == null) {
            this.showMessage("Great job!", (byte)2, false);
            this.animTimer = 2000;
            return;
         }

         this.dialog = null;
         this.setState((byte)6);
         return;
      }

      // A timer that has run out is refilled here before the moves below are checked, so each
      // piece moves only on the turn its timer drops to 0 or below and refills on the next. Type 3
      // refills to 500, others to 400 plus randomRange(100, 600), and difficulty 1 halves it, e.g.
      // 500 >> 1 = 250.
      if (!demo) {
         for(byte piece = 0; piece < count; ++piece) {
            byte type = types[piece];
            if (this.cooldowns[piece] <= 0) {
               this.cooldowns[piece] = type == 3 ? 500 : 400 + GameState.randomRange(100, 600);
               this.cooldowns[piece] >>= this.difficulty;
            } else {
               this.cooldowns[piece] = (int)(this.cooldowns[piece] - this.frameDelta);
            }
         }
      }

      // Cleared when the demo script makes a move, so at most one scripted move happens per turn.
      boolean keepGoing = true;

      for(byte piece = 0; piece < count && keepGoing; ++piece) {
         byte type = types[piece];
         byte col = positions[piece][0];
         byte row = positions[piece][1];
         // Pieces taken off the board have position -1 and are skipped.
         if (col >= 0 && row >= 0) {
            // tryMove and searchRandom work on cursor; a changed cursor after the branches means
            // the piece moved.
            this.cursor[1] = col;
            this.cursor[0] = row;
            if (!demo) {
               // Only the piece numbered playerPiece follows the direction argument.
               if (piece == this.playerPiece) {
                  this.tryMove(board, states, types, count, direction, piece, demo);
               } else if (type == 3 && this.cooldowns[piece] <= 0) {
                  // Tries directions 1, 6, 2 and 5 in order, skipping a direction whose checked
                  // cell holds initialMode; the first tryMove that succeeds ends the chain, and
                  // searchRandom runs only when none did.
                  if ((cellEquals(board, this.cursor[0] - 3, this.cursor[1] - 1, this.initialMode) || !this.tryMove(board, states, types, count, 1, piece, demo))
                     && (cellEquals(board, this.cursor[0] + 1, this.cursor[1] - 1, this.initialMode) || !this.tryMove(board, states, types, count, 6, piece, demo))
                     && (cellEquals(board, this.cursor[0] - 1, this.cursor[1] - 3, this.initialMode) || !this.tryMove(board, states, types, count, 2, piece, demo))
                     && (cellEquals(board, this.cursor[0] - 1, this.cursor[1] + 1, this.initialMode) || !this.tryMove(board, states, types, count, 5, piece, demo))) {
                     this.searchRandom(board, states, types, count, piece, demo);
                  }
               } else if (this.cooldowns[piece] <= 0) {
                  // Board code of the type-0 piece, which a piece two cells away in a straight
                  // line moves onto first. Direction 1 decreases the row, 6 increases it, 2
                  // decreases the column and 5 increases it.
                  byte target = (byte)(indexOf(types, (byte)0) + 3);
                  if ((!cellEquals(board, this.cursor[0] - 2, this.cursor[1], target) || !this.tryMove(board, states, types, count, 1, piece, demo))
                     && (!cellEquals(board, this.cursor[0] + 2, this.cursor[1], target) || !this.tryMove(board, states, types, count, 6, piece, demo))
                     && (!cellEquals(board, this.cursor[0], this.cursor[1] - 2, target) || !this.tryMove(board, states, types, count, 2, piece, demo))
                     && (!cellEquals(board, this.cursor[0], this.cursor[1] + 2, target) || !this.tryMove(board, states, types, count, 5, piece, demo))) {
                     // Without an adjacent target, pieces follow a path to piecePositions[playerPiece] once
                     // ended is set and wander otherwise.
                     if (this.ended) {
                        // A negative index means no path, so findPath is asked for one from the
                        // current column and row.
                        if (this.pathStep[piece] < 0) {
                           this.findPath(
                              this.cursor[1],
                              this.cursor[0],
                              this.piecePositions[this.playerPiece][0],
                              this.piecePositions[this.playerPiece][1],
                              piece
                           );
                        }

                        byte[][] path = (byte[][])null;
                        boolean moved = false;
                        if (this.pieceTypes[piece] == 1) {
                           path = this.firstPath;
                        } else if (this.pieceTypes[piece] == 2) {
                           path = this.secondPath;
                        }

                        // Steps toward the path entry, fixing the column before the row; an entry
                        // equal to the cursor makes no move.
                        if (this.cursor[1] < path[this.pathStep[piece]][0]) {
                           moved = this.tryMove(board, states, types, count, 5, piece, demo);
                        } else if (this.cursor[1] > path[this.pathStep[piece]][0]) {
                           moved = this.tryMove(board, states, types, count, 2, piece, demo);
                        } else if (this.cursor[0] < path[this.pathStep[piece]][1]) {
                           moved = this.tryMove(board, states, types, count, 6, piece, demo);
                        } else if (this.cursor[0] > path[this.pathStep[piece]][1]) {
                           moved = this.tryMove(board, states, types, count, 1, piece, demo);
                        }

                        // Only a successful step advances the index; after the last entry the
                        // shared path is cleared so the next turn plans again.
                        if (moved) {
                           this.pathStep[piece]--;
                           if (this.pathStep[piece] < 0) {
                              if (this.pieceTypes[piece] == 1) {
                                 this.firstPath = (byte[][])null;
                              } else {
                                 this.secondPath = (byte[][])null;
                              }
                           }
                        }
                     } else {
                        this.searchRandom(board, states, types, count, piece, demo);
                     }
                  }
               }
            } else {
               // Demo replay: when the script is used up it restarts at entry 0 and the state
               // changes to 3.
               if (this.demoStep >= this.demoScript.length) {
                  this.demoStep = 0;
                  this.setState((byte)3);
                  return;
               }

               // First call starts replay paused at entry 0.
               if (this.demoStep < 0) {
                  this.demoHolding = true;
                  ++this.demoStep;
               } else if (this.demoScript[this.demoStep][0] == type) {
                  // Direction 8 releases a pause; with holdPending cleared and demoDelay 0, the
                  // flagged entry runs below on this same turn instead of pausing again.
                  if (this.demoHolding && direction == 8) {
                     this.demoHolding = false;
                     this.holdPending = false;
                     this.demoDelay = 0L;
                  }

                  if (!this.demoHolding) {
                     // Steps are spaced 600 apart; on a first pass, an entry whose flag [2] is 1
                     // pauses replay instead of moving.
                     if (this.demoDelay <= 0L) {
                        this.demoDelay = 600L;
                        this.rulesTextDirty = false;
                        if (this.holdPending) {
                           this.demoHolding = this.demoScript[this.demoStep][2] == 1;
                        }

                        if (!this.demoHolding) {
                           direction = this.demoScript[this.demoStep][1];
                           this.tryMove(board, states, types, count, direction, piece, demo);
                           ++this.demoStep;
                           this.holdPending = true;
                           keepGoing = false;
                        } else if (this.demoStep >= 0 && this.demoScript[this.demoStep][2] == 1) {
                           ++this.rulesPage;
                           if (this.rulesPage == this.rulesPageCount) {
                              this.rulesPage = -1;
                              this.setState((byte)3);
                           }

                           this.rulesTextDirty = true;
                        }
                     } else {
                        this.demoDelay -= this.frameDelta;
                     }
                  }
               }
            }

            // The piece moved: its old cell is cleared and its new spot recorded, which the piece
            // claims on the board only if the cell was empty.
            if (this.cursor[1] != col || this.cursor[0] != row) {
               board[row][col] = 0;
               positions[piece][0] = this.cursor[1];
               positions[piece][1] = this.cursor[0];
               byte occupant;
               if ((occupant = board[this.cursor[0]][this.cursor[1]]) == 0) {
                  board[this.cursor[0]][this.cursor[1]] = (byte)(3 + piece);
               }

               if (occupant >= 3) {
                  byte otherType = types[occupant - 3];
                  // Type 0 meeting type 1 or 2 is a capture: the type-0 piece takes the cell,
                  // chargeBCol and chargeBRow keep its spot, and the catching piece is sent to the
                  // corner from oppositeCorner, read as a row then a column.
                  if (type == 0 && (otherType == 1 || otherType == 2) || otherType == 0 && (type == 1 || type == 2)) {
                     byte player = indexOf(types, (byte)0);
                     positions[player][0] = this.cursor[1];
                     positions[player][1] = this.cursor[0];
                     this.chargeBCol = this.cursor[1];
                     this.chargeBRow = this.cursor[0];
                     states[player][0] = 0;
                     board[this.cursor[0]][this.cursor[1]] = (byte)(player + 3);
                     byte[] corner = this.oppositeCorner(board, this.cursor[0], this.cursor[1]);
                     int catcherType = 2;
                     // The catcher is type 1 if either piece is type 1, else type 2; if the corner
                     // holds the other chasing type, it moves 2 columns left, or 2 right when the
                     // column is 1 or less.
                     if (type != 1 && otherType != 1) {
                        byte other;
                        if ((other = indexOf(types, (byte)1)) != -1 && cellEquals(board, corner[0], corner[1], (byte)(other + 3))) {
                           if (corner[1] > 1) {
                              corner[1] = (byte)(corner[1] - 2);
                           } else {
                              corner[1] = (byte)(corner[1] + 2);
                           }
                        }
                     } else {
                        catcherType = 1;
                        byte other;
                        if ((other = indexOf(types, (byte)2)) != -1 && cellEquals(board, corner[0], corner[1], (byte)(other + 3))) {
                           if (corner[1] > 1) {
                              corner[1] = (byte)(corner[1] - 2);
                           } else {
                              corner[1] = (byte)(corner[1] + 2);
                           }
                        }
                     }

                     byte bonusPiece;
                     // The bonus piece is avoided the same way, so a corner column of 0 becomes 2
                     // and a column of 4 becomes 2.
                     if ((bonusPiece = indexOf(types, (byte)3)) != -1 && cellEquals(board, corner[0], corner[1], (byte)(bonusPiece + 3))) {
                        if (corner[1] > 1) {
                           corner[1] = (byte)(corner[1] - 2);
                        } else {
                           corner[1] = (byte)(corner[1] + 2);
                        }
                     }

                     // The catcher's board cell is not written here; the alert stage writes it
                     // after two 600-unit animations.
                     byte catcher = indexOf(types, (byte)catcherType);
                     this.catcherPiece = catcher;
                     positions[this.catcherPiece][1] = corner[0];
                     positions[this.catcherPiece][0] = corner[1];
                     states[catcher][0] = 0;
                     this.chargingB = true;
                     // caughtOnLastLife marks that this capture uses the last life.
                     if (livesLeft - 1 <= 0) {
                        this.caughtOnLastLife = true;
                     }

                     this.animTimer = 600;
                     SoundPlayer.playSound(this.soundName, false);
                     return;
                  }

                  // Type 0 meeting the bonus piece takes its cell, removes it from play with
                  // position -1 and starts charge A at that spot.
                  if (type == 0 && otherType == 3 || otherType == 0 && type == 3) {
                     board[this.cursor[0]][this.cursor[1]] = (byte)(indexOf(types, (byte)0) + 3);
                     byte bonusPiece = indexOf(types, (byte)3);
                     positions[bonusPiece][0] = -1;
                     positions[bonusPiece][1] = -1;
                     this.chargingA = true;
                     this.chargeA = 0;
                     this.chargeACol = this.cursor[1];
                     this.chargeARow = this.cursor[0];
                  }
               }

               // Control checks always run in demo, and in play only while moveTableLength is above zero.
               if (demo || this.moveTableLength > 0) {
                  this.updateCell(board, type, demo);
                  // Full control ends the round: the type-0 piece gets state [1] 9, the other
                  // pieces below pieceCount go idle, and after 2500 the success branch above runs.
                  if (this.percentControlled(board, demo) == 100) {
                     this.roundWon = true;
                     byte player = indexOf(types, (byte)0);
                     this.ended = true;
                     states[player][0] = 0;
                     states[player][1] = 9;
                     states[player][2] = 0;

                     for(int other = 0; other < this.pieceCount; ++other) {
                        if (other != player) {
                           states[other][0] = 0;
                        }
                     }

                     this.animTimer = 2500;
                     return;
                  }

                  // Once per round, reaching 60 percent control puts the bonus piece at the corner
                  // opposite the type-0 piece, shifted 2 columns past any type-1 and then type-2
                  // piece there; bonusPlaceable and bonusPlaced keep it from happening again.
                  if (this.bonusPlaceable
                     && !this.bonusPlaced
                     && this.percentControlled(board, demo) >= 60) {
                     byte player = indexOf(types, (byte)0);
                     byte[] corner = this.oppositeCorner(board, positions[player][1], positions[player][0]);
                     byte other;
                     if ((other = indexOf(types, (byte)1)) != -1
                        && cellEquals(board, corner[0], corner[1], (byte)(other + 3))) {
                        if (corner[1] > 1) {
                           corner[1] = (byte)(corner[1] - 2);
                        } else {
                           corner[1] = (byte)(corner[1] + 2);
                        }
                     }

                     if ((other = indexOf(types, (byte)2)) != -1
                        && cellEquals(board, corner[0], corner[1], (byte)(other + 3))) {
                        if (corner[1] > 1) {
                           corner[1] = (byte)(corner[1] - 2);
                        } else {
                           corner[1] = (byte)(corner[1] + 2);
                        }
                     }

                     byte bonusPiece = indexOf(types, (byte)3);
                     positions[bonusPiece][0] = corner[1];
                     positions[bonusPiece][1] = corner[0];
                     states[bonusPiece][0] = 0;
                     // Unlike a catcher after a capture, the bonus piece's board cell is written
                     // at once.
                     board[corner[0]][corner[1]] = (byte)(3 + bonusPiece);
                     this.chargeACol = corner[1];
                     this.chargeARow = corner[0];
                     this.chargingA = true;
                     this.bonusPlaceable = false;
                     this.bonusPlaced = true;
                  }
               }
            }
         }
      }
   }


/*
 * Drives moves and pathfinding on a maze grid whose odd indices are cells and whose even indices
 * hold the walls between them. searchRandom picks random directions and hands each to tryMove,
 * which asks isMoveValid before stepping the shared cursor two indices and writing the move into
 * the caller's states row. setupStage fills moveTable with (piece, old value, new value) triples
 * through addMoveEntry, and updateCell applies the first matching triple to the cell under the
 * cursor. findPath runs an A* search over playBoard and stores the route in firstPath or secondPath,
 * with its move count in pathStep, which tryMove clears again when the moving piece has type
 * 0.
 */

    //helper functions
    public final void updateCell(byte[][] board, byte piece, boolean demo){
        // With demo set, piece 0 forces the cell to 2 and piece 3 forces it to 1. Otherwise
        // the method scans the triples written so far, and only the first triple whose piece and
        // current cell value both match rewrites the cell, so the order of entries decides ties.
        if(demo){
            if(piece == 0){
                if(board[cursor[0]-1][cursor[1]-1] != 2) board[cursor[0]-1][cursor[1]-1]= 2;
                else return;
                }
            else if(piece == 3){
                if(board[cursor[0]-1][cursor[1]-1] != 1) board[cursor[0]-1][cursor[1]-1]= 1;
                else return;
            }
        }
        else {
            for(int i = 0; i < moveTableLength; i+=3){
                if(piece == moveTable[i]){
                    if(board[cursor[0]-1][cursor[1]-1] == moveTable[i+1]){
                        board[cursor[0]-1][cursor[1]-1] = moveTable[i+2];
                        return;
                    }
                }
            }
        }
    }

	public final boolean cellEquals(byte[][] board, int x, int y, byte value){
	    // Coordinates off the board give false instead of throwing, so callers can probe two
	    // indices past the cursor.
	    if(x >= 0 && x < board.length && y >= 0 && y < board[0].length && board[x][y] == value) return true;
	    else return false;
	}

	public final byte indexOf(byte[] values, byte value){
	    byte index = -1;
	    // Returns the first matching index, or -1 when the value does not occur.
	    for(byte i = 0; i < values.length; i ++){
	        if(values[i] == value){
	            index = i;
	            break;
	        }
	    }
	    return index;
	}

	//corner of the board opposite to (x, y)
    public final byte[] oppositeCorner(byte[][] board, int x, int y){
        // Each axis is judged against its midpoint and sent to the far edge, using 1 as the low
        // edge. For a 9x9 board (maxRow = maxCol = 8), the point (6, 2) gives {1, 8}.
        byte[] values = new byte[2];
        int maxRow = (board.length-1);
        int maxCol = (board[0].length-1);
        if(x > maxRow/2){
            values[0] = 1;
            if(y > maxCol/2){values[1] = 1;}
            else {values[1] = (byte)maxCol;}
        }
        else {
            values[0] = (byte)maxRow;
            if(y > maxCol/2){values[1] = 1;}
            else {values[1] = (byte) maxCol;}
        }
        return values;
    }

    //in percentages
    private int percentControlled(byte[][] board, boolean demo){
        // Only even-index cells are sampled and counted against (width/2)*(height/2). On a 10x10
        // board, 25 cells are sampled, and 5 matches give 5*100/25 = 20. A dimension below 2 makes
        // the divisor zero.
        int count = 0;
        int boardSize = (board[0].length/2)*(board.length/2);
        byte target = targetTile;
        if(demo) target = 2;
        for(int i = 0; i < board.length; i+=2) {
            for (int j = 0; j < board[0].length; j+=2) {
        	   if(board[i][j] == target) count++;
            }
		}
        count = (count*100)/(boardSize);
        return count;
    }

	/**
	 * Writes from moveTableLength onward with no bounds check, so moveTable needs room for three more
	 * bytes.
	 */
	public final void addMoveEntry(byte piece, int oldValue, int newValue){
		moveTable[moveTableLength] = piece;
		moveTableLength++;
		moveTable[moveTableLength] = (byte)oldValue;
		moveTableLength++;
		moveTable[moveTableLength] = (byte)newValue;
		moveTableLength++;
	}

	/**
	 * Each stage allocates a new moveTable and appends its entries, which updateCell later
	 * tries in the same order. The values 000 to 006 are octal literals that equal decimal 0 to 6.
	 * Any other stage changes nothing.
	 */
	public final void setupStage() {
		switch (currentStage) {
		case 000:
			moveTable = new byte[3];
			initialMode = 1;
			addMoveEntry((byte) 0, 1, 2);
			targetTile = 2;
			break;
		case 001:
			moveTable = new byte[6];
			initialMode = 1;
			addMoveEntry((byte) 0, 1, 2);
			addMoveEntry((byte) 0, 2, 1);
			targetTile = 2;
			break;
		case 002:
			moveTable = new byte[9];
			bonusPlaceable = true; bonusPlaced = false;
			addMoveEntry((byte) 3, 2, 1);
			initialMode = 1;
			addMoveEntry((byte) 0, 1, 2);
			addMoveEntry((byte) 0, 2, 1);
			targetTile = 2;
			break;
		case 003:
			moveTable = new byte[12];
			bonusPlaceable = true; bonusPlaced = false;
			addMoveEntry((byte) 3, 3, 2);
			addMoveEntry((byte) 3, 2, 1);
			initialMode = 1;
			addMoveEntry((byte) 0, 1, 2);
			addMoveEntry((byte) 0, 2, 3);
			targetTile = 3;
			break;
		case 004:
			moveTable = new byte[15];
			bonusPlaceable = true; bonusPlaced = false;
			addMoveEntry((byte) 3, 3, 2);
			addMoveEntry((byte) 3, 2, 1);
			initialMode = 1;
			addMoveEntry((byte) 0, 1, 2);
			addMoveEntry((byte) 0, 2, 3);
			addMoveEntry((byte) 0, 3, 2);
			targetTile = 3;
			break;
		case 005:
			moveTable = new byte[18];
			bonusPlaceable = true; bonusPlaced = false;
			addMoveEntry((byte) 3, 4, 3);
			addMoveEntry((byte) 3, 3, 2);
			addMoveEntry((byte) 3, 2, 1);
			initialMode = 1;
			addMoveEntry((byte) 0, 1, 2);
			addMoveEntry((byte) 0, 2, 3);
			addMoveEntry((byte) 0, 3, 4);
			targetTile = 4;
			break;
		case 006:
			moveTable = new byte[21];
			bonusPlaceable = true; bonusPlaced = false;
			addMoveEntry((byte) 3, 4, 3);
			addMoveEntry((byte) 3, 3, 2);
			addMoveEntry((byte) 3, 2, 1);
			initialMode = 1;
			addMoveEntry((byte) 0, 1, 2);
			addMoveEntry((byte) 0, 2, 3);
			addMoveEntry((byte) 0, 3, 4);
			addMoveEntry((byte) 0, 4, 3);
			targetTile = 4;
			break;
		}
	}
	
	//tries random directions until a move succeeds or all four have been picked
	public final boolean searchRandom(byte[][] board, byte[][] states, byte[] types, int count, int piece, boolean demo) {
		// Each pick sets bit pick in tried, and picks may repeat. The loop stops once a tryMove
		// succeeds or the direction that completes the mask 0x0F has been tried, and then returns
		// that try's result. For example, picks 2, 0, 2 leave the mask at 0b0101.
		byte tried = 0;
		byte dir = 0;
		boolean complete = false;
		while (!complete) {
			int pick = GameState.randomRange(0, moveDirections.length - 1);
			dir = moveDirections[pick];
			tried = (byte)(tried | (1<<pick));//marks the directions already picked
			complete = tryMove(board, states, types, count, dir, piece, demo);
			if(tried==0x000F) break; //all four directions tried
		}
		return complete;
	}

	/**
	 * The temporaries are swapped on purpose: y holds cursor[0] and x holds cursor[1]. Each step
	 * moves two indices so that it jumps over the wall slot onto the next cell.
	 */
	public final boolean tryMove(byte[][] board, byte[][] states, byte[] types, int count, int direction, int piece, boolean demo){
		byte x = cursor[1], y = cursor[0];
		int code = -1;
		if(isMoveValid(board, types, direction, cursor, piece)){
			if(direction == 1){y-=2; code = 8;}
			if(direction == 2){x-=2; code = 5;}
			if(direction == 5){x+=2; code = 6;}
			if(direction == 6){y+=2; code = 7;}
            // Direction 8 skips the wall checks in isMoveValid. It ends the game and writes {0, 9, 0}
            // into the piece's states row without moving the cursor.
            if(direction == 8){
                ended = true;
                states[piece][0] = 0;
                states[piece][1] = 9;
                states[piece][2] = 0;
                return true;
            }
			// A direction code that is not a move leaves the cursor where it was, so the call
			// reports failure.
			if(cursor[1] == x && cursor[0] == y) return false;
			cursor[1] = x; cursor[0] = y;
			// A type-0 piece starts a fresh walk: the recorded paths are dropped
			// and the first count move counts reset to -1, unless demo keeps them.
			if(types[piece] == 0) {
			    ended = false;
			    if(!demo){
			        firstPath = null;
			        secondPath = null;
                    for(int k=0;k<count;k++){
                        pathStep[k] = -1;
                    }
			    }
			}
			// Each row of states needs at least four entries; index 1 receives the code 5 to 8 that
			// matches the direction.
			states[piece][1] = (byte) code;
			states[piece][0] = 1;
			states[piece][3] = 20;
		}
		else return false;
		return true;
	}
	
	public final boolean isMoveValid(byte[][] board, byte[] types, int direction, byte[] position, int piece){ 
		byte y = position[1];
		byte x = position[0];
		// For 11-long rows, halfHeight is 5, so case 5 allows y up to 8, which keeps y+2 at the
		// last index, 10.
		int halfWidth = board.length/2;
		int halfHeight = board[0].length/2;
		boolean canPass = true; boolean noCollision = true;
		if(x<0 || x>= board.length ||y < 0 || y>= board[0].length) return false;
		//check wall collisions
		switch(direction){
		//remember, the even numbers represent the space between
		case 1:
				// The odd index between two cells is the wall slot, and a value of 1 there blocks
				// the step; the extra bounds check keeps the target two indices away inside the
				// array.
				if(x >= 2 && board[x-1][y] != 1) canPass = true;
				else canPass = false;
			break;
		case 2: 
				if(y>=2 && board[x][y-1] != 1) canPass = true;
				else canPass = false;
			break;
		case 5: 
				if(y <= (2*halfHeight) -2 && board[x][y+1] != 1) canPass = true;
				else canPass = false;
			break;
		case 6: 
				if(x<=(2*halfWidth) -2 && board[x+1][y] != 1) canPass =true;
				else canPass = false;
			break;
		}
		byte tempPiece = types[piece];
		// The occupancy checks below read x±2 or y±2 without their own bounds checks, because
		// canPass already guarantees those indices.
		if(gameMode == 0 && canPass){
			if(tempPiece != 0){
				if (tempPiece == 3){
					switch(direction){
					case 1: noCollision = board[x-2][y]<3; break;
					case 2: noCollision = board[x][y-2]<3; break;
					case 5: noCollision = board[x][y+2]<3; break;
					case 6: noCollision = board[x+2][y]<3; break;
					}
				}
				else {
					// The allowed occupant is the index of the first zero in types plus
					// 3. For example, {4, 0} gives 4, so the target may hold 4 or any value below
					// 3. With no zero present the result is 2, which the below-3 test already
					// covers.
					tempPiece = (byte)(indexOf(types, (byte)0) + 3);
					switch(direction){
					case 1: noCollision = cellEquals(board, x-2, y, tempPiece) || board[x-2][y] < 3; break;
					case 2: noCollision = cellEquals(board, x, y-2, tempPiece) || board[x][y-2] < 3; break;
					case 5: noCollision = cellEquals(board, x, y+2, tempPiece) || board[x][y+2] < 3; break;
					case 6: noCollision = cellEquals(board, x+2, y, tempPiece) || board[x+2][y] < 3; break; }
				}
				
			}
		}
		if(canPass && noCollision) return true;
		else return false;
	}

	//A* search over the maze cells; the path is recorded from the second point back to the first
	private void findPath(int startX, int startY, int goalX, int goalY, byte piece){
		// The first two coordinates are the start and the last two are the goal, all in odd board
		// indices. The search uses boardCols by boardRows cells, and nothing is recorded when
		// no route exists.
		byte sizeX = boardCols;
		byte sizeY = boardRows;
		int i, j, k, temp, nodeNo=0, openCount, xStart, yStart, xGoal, yGoal, xi, yi, pathLength=0;
		int[] open = new int[((sizeX)*(sizeY))+2];							// binary heap of node numbers, root at index 1
		int[][] onOpenNodesList = new int[sizeX+1][sizeY+1];				// 9 = on the open list, 10 = closed
		int[] openX = new int[((sizeX)*(sizeY))+2];
		int[] openY = new int[((sizeX)*(sizeY))+2]; 					//X and Y coordinate arrays
		int[][] parentX = new int[(sizeX)+1][(sizeY)+1];
		int[][] parentY = new int[(sizeX)+1][(sizeY)+1];
		int[] fn = new int[((sizeX)*(sizeY))+2];							// F(x,y)=G(x,y)+H(x,y)
		int[][] gn = new int[(sizeX)+1][(sizeY)+1];									// The G-cost: From start to this point
		int[] hn = new int[((sizeX)*(sizeY))+2];
		boolean foundPath;

		// board coordinates to cell coordinates
		xStart = (startX - 1)/2; yStart = (startY - 1)/2; 
		// Board index 7 maps to cell (7-1)/2 = 3.
		xGoal = (goalX - 1)/2;
		yGoal = (goalY - 1)/2;
		openCount = 1;
		open[1] = 1;
		openX[1] = xStart; openY[1] = yStart;
		gn[xStart][yStart] = 0;
		while(true){
			if(openCount == 0){
				foundPath = false; break;
			}
			xi = openX[open[1]]; yi = openY[open[1]];	// take the node with the lowest fn
			onOpenNodesList[xi][yi] = 10;
			openCount--;
			// Removing the root moves the last heap entry to the top; the loop below sinks it
			// until its fn is no larger than both children's.
			open[1] = open[openCount+1];
			j = 1;
			while(true){				// sink the new root to restore the heap
				k = j;
				if(((2*k)+1)<=openCount)
					{
					if(fn[open[k]]>=fn[open[2*k]])j = 2*k;
					if(fn[open[j]]>=fn[open[(2*k)+1]])j=(2*k)+1;
					}
				else if((2*k)<=openCount && fn[open[k]]>=fn[open[2*k]]) j=2*k;
				if(k == j) break;
				temp = open[k];
				open[k] = open[j];
				open[j] = temp;
				}
			// expand the neighbours of (xi,yi), no diagonals
			for(int y=yi-1;y<=yi+1;y++) {
				for(int x=xi-1;x<=xi+1;x++){
					if(x==-1 || y==-1) continue;
					if(x==sizeX || y==sizeY) continue;
					if(x==xi-1){
						if(y==yi-1) continue;
						else if(y==yi+1) continue; 
					}
					else if(x==(xi+1)){
						if(y==yi-1) continue;
						else if(y==yi+1) continue; 
					}
					if(onOpenNodesList[x][y]==10) continue;

					// check for a wall between the two cells
					boolean passable = true;
					// playBoard is indexed [row][column] with y first. The slot between two
					// neighbouring cells sits one index from the neighbour's centre, toward the
					// current cell.
					byte wx = (byte)(2*x+1);
					byte wy = (byte)(2*y+1);
					if(x==xi-1){
						if(playBoard[wy][wx+1]==1) passable=false;
					}
					else if(x==xi+1){
						if(playBoard[wy][wx-1]==1) passable=false;
					}
					else if(y==yi-1){
						if(playBoard[wy+1][wx]==1) passable=false;
					}
					else if(y==yi+1 && playBoard[wy-1][wx]==1) passable=false;
					if(passable){
						if(onOpenNodesList[x][y]!=9){
							nodeNo++;
							i = openCount+1;
							open[i] = nodeNo;
							openX[nodeNo] = x; openY[nodeNo] = y;
							// Every step costs 10, and the heuristic is 10 times the Manhattan
							// distance to the goal, so it never overestimates on this four-way
							// grid.
							gn[x][y]=gn[xi][yi]+10;
							//estimated distance of this node from the end point
							hn[open[i]] = 10 * (Math.abs(x-xGoal) + Math.abs(y-yGoal));
							fn[open[i]] = gn[x][y] + hn[open[i]];
							parentX[x][y]=xi;
							parentY[x][y]=yi;
							for(; i!=1 && fn[open[i]]<=fn[open[i/2]]; i/=2){			//Bubble
								temp = open[i/2];
								open[i/2] = open[i];
								open[i] = temp;
							}
							openCount++;
							onOpenNodesList[x][y]=9;
						}
						else{
							// A node already on the open list is re-parented only if the route
							// through the current cell is cheaper. Its heap slot is then found by
							// a linear scan and bubbled up.
							temp = gn[xi][yi] + 10;
							if(temp<gn[x][y]){
								//Found Shorter path than original parent, reassign parentX and parentY
								parentX[x][y]=xi;
								parentY[x][y]=yi;
								gn[x][y]=temp;
								//need to update open list fn values
								for(int t = 1;t<=openCount;t++){
									if(openX[open[t]] == x){
										if(openY[open[t]] == y){
											fn[open[t]] = gn[x][y] + hn[open[t]];
											while(true){			//Bubble
												if(t==1) break;
												if(fn[open[t]]<fn[open[t/2]]){
													temp = open[t/2];
													open[t/2] = open[t];
													open[t] = temp;
													t /=2;
												}						
												else break;
											}
											break;
										}
									}	
								}
							}
						}
					}
				}
			}
			// The search stops as soon as the goal enters the open list, without waiting for it to
			// be expanded.
			if(onOpenNodesList[xGoal][yGoal] == 9){
				foundPath = true; break;
			}
		}
		if(!foundPath) return;
		xi = xGoal; yi = yGoal;					
		// Counts parent links from the goal back to the start. A goal two cells away, reached
		// through one middle cell, gives pathLength 2.
		while(true){	// backtrack to find length of path
			j = parentX[xi][yi];	yi = parentY[xi][yi]; xi = j;
			pathLength++;
			if(xi==xStart && yi==yStart) break;
		}
		if(pieceTypes[piece] == 1){firstPath = new byte[pathLength][2];}
		else {secondPath = new byte[pathLength][2];}
		//Number of moves allowed
		pathStep[piece] = pathLength-1;
		//path recording
		xi = xGoal; yi = yGoal; k=0;
		// Records pathLength entries, goal first, and never stores the start. Going from cell
		// (0,0) to cell (2,0) through (1,0) stores (5,1) and then (3,1), and sets
		// pathStep[piece] to 1.
		while(true){
			byte cellX = (byte)(2*xi+1); byte cellY = (byte)(2*yi+1);
			if(pieceTypes[piece] == 1) {firstPath[k][0] = cellX; firstPath[k][1] = cellY;}
			else {secondPath[k][0] = cellX; secondPath[k][1] = cellY;}
			j = parentX[xi][yi];
			yi = parentY[xi][yi]; xi = j;
			k++;
			if(xi==xStart && yi==yStart) break;
		}
	}


/*
 * Holds the state and board logic for a tile-rotation puzzle screen with three modes, along with
 * the text buffers its status line uses. The board lives in playBoard, a byte grid with twice as
 * many rows and columns as there are tiles. Cells at an even row and even column hold tiles whose
 * value is a base shape plus a rotation, and the neighbouring odd cells hold links, markers and
 * bomb flags. loadLevel builds the grid at random, through generateBoard, or from level text.
 * collapseColumns marks cells through markColumn, clearExplosions removes them, the gravity
 * methods shift tiles down and fillBoard refills the gaps, while refreshDisplays and showDialog
 * prepare the text that is shown.
 */

    /**
     * Width is the widest of the title and the items. Height is one line for the title, one per
     * item, and two blank lines between items, so three items give 1 + 3 + 4 = 8 line heights. The
     * dialog is centred on the screen and the text is built as a leading newline followed by the
     * items separated by blank lines.
     */
    public final void showDialog(String[] items, String title, byte spinner) {
        int width = 0, height = 0;
        width = MenuDialog.textWidth(title.toCharArray(), 0, title.length(), true);
        height = MenuDialog.lineHeight;
        String text = "\n";
        int padding = MenuDialog.padding;
        int y = padding;
        for (int i = 0; i < items.length; i++) {
            int itemWidth = MenuDialog.textWidth(items[i].toCharArray(), 0, items[i].length(), true);
            if (itemWidth > width) {
                width = itemWidth;
            }
            height += MenuDialog.lineHeight;
            text += items[i];
            if (i + 1 < items.length) {
                text += "\n\n";
                height += MenuDialog.lineHeight << 1;
            }
        }
        int x = (ScreenCanvas.screenWidth - width) >> 1;
        // The centred top edge is moved down by the dialog padding and up by ScreenCanvas.margin; the
        // earlier y = padding value is replaced here.
        y = ((ScreenCanvas.screenHeight - height) >> 1) + padding - ScreenCanvas.margin;
        dialog = new MenuDialog(
                (byte) 0, false, x, y, width, height, 0, (byte) 0, spinner, 0,
                0, 0, 0, 0, true, title, true, false, true);
        dialog.setColors(11719152, 11719152);
        dialog.setText(text);
        if (highScoreRank != -1) { // -1 means not set yet
            byte line = highScoreRank;
            if (highScoreRank == 2) {
                line = 3;
            } else if (highScoreRank == 3) {
                line = 5;
            }
            pointerY = dialog.textY + MenuDialog.lineHeight * line;
            pointerX = dialog.textX;

            pointerShown = true;
        }
    }

    /**
     * Each flag rebuilds one text buffer: score, level, time, the meet-ups counter and the score
     * message. scoreChars needs room for five chars, timeChars for three and levelChars for two.
     */
    public final void refreshDisplays(boolean score, boolean level, boolean time, boolean meetUps, boolean scoreMessage) {
        if (score == true) {
            // Mode 2 caps the score at 9999, so at most four digits appear; other modes cap it at
            // 32768.
            if (gameMode == 2 && currentScore > 9999) {
                currentScore = 9999;
            } else if (currentScore > 32768) {
                currentScore = 32768;
            }

            // Digits are written most significant first by adding '0' (48) to each; for example,
            // 4072 gives '4','0','7','2' with scoreLength 4.
            if (currentScore >= 10000) {
                scoreChars[0] = (char) (currentScore / 10000 + 48);
                scoreChars[1] = (char) (currentScore / 1000 % 10 + 48);
                scoreChars[2] = (char) (currentScore / 100 % 10 + 48);
                scoreChars[3] = (char) (currentScore / 10 % 10 + 48);
                scoreChars[4] = (char) (currentScore % 10 + 48);
                scoreLength = 5;
            } else if (currentScore >= 1000) {
                scoreChars[0] = (char) (currentScore / 1000 + 48);
                scoreChars[1] = (char) (currentScore / 100 % 10 + 48);
                scoreChars[2] = (char) (currentScore / 10 % 10 + 48);
                scoreChars[3] = (char) (currentScore % 10 + 48);
                scoreLength = 4;
            } else if (currentScore >= 100) {
                scoreChars[0] = (char) (currentScore / 100 + 48);
                scoreChars[1] = (char) (currentScore / 10 % 10 + 48);
                scoreChars[2] = (char) (currentScore % 10 + 48);
                scoreLength = 3;
            } else if (currentScore >= 10) {
                scoreChars[0] = (char) (currentScore / 10 + 48);
                scoreChars[1] = (char) (currentScore % 10 + 48);
                scoreLength = 2;
            } else {
                scoreChars[0] = (char) (currentScore + 48);
                scoreLength = 1;
            }
        }
        // update level counter
        if (level == true) {
            int levelNumber;
            // Shows levelIndex + 1, so levelIndex 11 gives "12" with levelDigitCount 2; the pixel
            // width is measured so the caller can position the text.
            if ((levelNumber = levelIndex + 1) >= 10) {
                levelChars[0] = (char) (levelNumber / 10 + 48);
                levelChars[1] = (char) (levelNumber % 10 + 48);
                levelDigitCount = 2;
            } else {
                levelChars[0] = (char) (levelNumber + 48);
                levelDigitCount = 1;
            }
            levelDigitsWidth = MenuDialog.textWidth(levelChars, 0, levelDigitCount, false);
        }
        // elapsed time in seconds
        if (time == true && timeLeft >= 0L) {
            if (timeLeft / 1000L > 999L) {
                timeLeft = 999L;
            }
            if (timeLeft / 1000L >= 100L) {
                timeChars[0] = (char) (timeLeft / 1000L / 100L + 48L);
                timeChars[1] = (char) (timeLeft / 1000L / 10L % 10L + 48L);
                timeChars[2] = (char) (timeLeft / 1000L % 10L + 48L);
                timeLength = 3;
            } else {
                if (timeLeft / 1000L >= 10L) {
                    timeChars[0] = (char) (timeLeft / 1000L / 10L + 48L);
                    timeChars[1] = (char) (timeLeft / 1000L % 10L + 48L);
                    timeLength = 2;
                } else {
                    timeChars[0] = (char) (timeLeft / 1000L + 48L);
                    timeLength = 1;
                }
            }
        }

        // meetups
        if (meetUps == true) {
            // Caps the count at 999 and passes it to MenuDialog.format with the template, then
            // caches the chars and their pixel width.
            if (meetUpsLeft > 999) {
                meetUpsLeft = 999;
            }
            meetUpsText = MenuDialog.format("Meet Ups to go: ~", meetUpsLeft).toCharArray();
            meetUpsWidth = MenuDialog.textWidth(meetUpsText, 0, meetUpsText.length, false);
        }

        // score message
        if (scoreMessage == true) {
            // Built from the static targetScore value, not from currentScore.
            targetText = MenuDialog.format("Score ~ points!",
                    targetScore).toCharArray();
            targetLength = targetText.length;
            targetWidth = MenuDialog.textWidth(targetText, 0, targetLength, false);
        }
    }

    /**
     * Main level loading routine
     */
    public final void loadLevel() {
        // Resets the per-level animation, moveTableLength and bonus state before one of three builders runs,
        // chosen by gameMode.
        playerPiece = 0;
        pieceCount = 0;
        moveTableLength = 0;
        animTimer = 0;
        moveTable = (byte[]) null;

        // Mode 1 builds a random 6 by 6 board (a 12 by 12 grid) and keeps regenerating it until
        // isBoardStable returns true. Like mode 2, it returns early, so the item arrays, setupStage
        // and the bonus-timer reset at the end never run for these modes.
        if (gameMode == 1) {
            /* Generate a random board until it is valid */
            boardCols = 6;
            boardRows = 6;
            playBoard = new byte[boardRows << 1][boardCols << 1];
            fillEmptyCells(playBoard, true, false, false);
            while (!isBoardStable()) {
                playBoard = new byte[boardRows << 1][boardCols << 1];
                fillEmptyCells(playBoard, true, false, false);
            }
            cursor[0] = 0;
            cursor[1] = 0;
            return;

        } else if (gameMode == 2) {
            effectTimer = 0;
            boardCols = 6;
            boardRows = 6;
            generateBoard();
            cursor[0] = 0;
            cursor[1] = 2;

            checkPending = true;
            slowDown = false;
            return;
        }

        /* Parse the level data line by line */
        levelReader.seek(0);
        int itemCount = 0;

        while (true) {
            byte[] line = levelReader.readLine(false);

            if (line == null) break;

            parsePos = 0;

            char section = nextToken(line).charAt(0);

            switch (section) {
                case 'N':
                    itemCount = Integer.parseInt(nextToken(line));
                    break;

                case 'P':
                    boardCols = (byte) Integer.parseInt(nextToken(line));
                    boardRows = (byte) Integer.parseInt(nextToken(line));
                    playBoard = new byte[boardRows << 1][boardCols << 1];
                    break;

                // Reads one raw line per grid row; longer lines are cut to the row width, and a
                // null line leaves its row as it was.
                case 'M':
                    for (byte i = 0; i < playBoard.length; i++) {
                        byte[] mapFlags = levelReader.readLine(true);

                        if (mapFlags == null) continue;

                        System.arraycopy(mapFlags, 0, playBoard[i], 0,
                                Math.min(mapFlags.length, playBoard[0].length));
                    }
                    break;
            }
        }

        /* Item counts */
        itemCount++;
        pieceTypes = new byte[itemCount];
        piecePositions = new byte[itemCount][2];
        cooldowns = new int[itemCount];
        pieceStates = new byte[itemCount][4];

        // Converts the raw chars in place. Even/even cells turn
        // ASCII digits '0' to '9' into 0 to 9 and keep any other byte. Odd/odd cells turn 'E' into
        // 0 and pass other bytes to addPiece. Mixed-parity cells become 1 for '|' or '-' and 0
        // for anything else.
        for (byte row = 0; row < playBoard.length; row++) {
            for (byte x = 0; x < playBoard[0].length; x++) {
                byte value = playBoard[row][x];
                if (x % 2 == 0 && row % 2 == 0) {
                    if (value >= 48 && value <= 57) {
                        value = (byte) (value - 48);
                    }
                } else if (x % 2 != 0 && row % 2 != 0) {
                    switch (value) {
                        case 0x45:
                            value = 0;
                            break;
                        default:
                            value = addPiece(value, x, row);
                            break;
                    }
                } else if (value != 124 && value != 45) {
                    value = 0;
                } else {
                    value = 1;
                }
                playBoard[row][x] = value;
            }
        }

        // setupStage runs after decoding. pathStep is then sized by pieceCount with every entry
        // set to -1, and the selection and both saved grids are cleared.
        setupStage();
        pathStep = new int[pieceCount];
        ended = false;
        firstPath = (byte[][]) null;
        secondPath = (byte[][]) null;
        for (int i = 0; i < pieceCount; i++) {
            pathStep[i] = -1;
        }
    }

    /**
     * Walks up the column from row i in steps of 2 while i > 0, writing 4 into every cell that
     * does not already hold 10, and returns whether it wrote any. Called with odd i, so i = 7
     * visits rows 7, 5, 3 and 1.
     */
    private boolean markColumn(byte[][] map, int i, int m) {

        boolean found = false;

        while (true) {
            if (i <= 0) break;

            if (map[i][m] != 10) {
                found = true;
                map[i][m] = 4;
            }

            /* Move up */
            i -= 2;
        }

        return found;
    }

    /** Clears marked cells from the board */
    private final void clearExplosions(byte[][] map) {

        for (byte x = 1; x < map.length; x += 2) {
            byte col = 1;
            for (; col < map[0].length; col += 2) {
                if (map[x][col] == 10) {
                    map[x][col] = 0;
                    if (gameMode == 2 && map[x - 1][col] == 3) {
                        map[x - 1][col] = 0;
                    }
                    map[x - 1][col - 1] = 0;

                } else if (map[x][col] == 5 ||
                        map[x][col] == 6 ||
                        map[x][col] == 8 ||
                        map[x][col] == 7) {
                    map[x][col] = 0;
                } else if (map[x][col] == 4 && !shifting) {
                    map[x][col] = 0;
                }
            }
        }
    }

    /** Marks every column that has an empty cell; returns whether any was marked */
    private boolean collapseColumns(byte[][] grid) {
        boolean matched = false;
        int length = grid[0].length;
        int firstCol = 0;
        /* Skip the side columns */
        if (gameMode == 2) {
            firstCol += 2;
            length -= 2;
        }
        for (int m = firstCol; m < length; m += 2) {
            boolean found = false;
            for (int i = grid.length - 2; i >= 0; i -= 2) {
                if (found) {
                    continue;
                } else {
                    if (grid[i][m] == 0) {
                        found = markColumn(grid, i + 1, m + 1);
                    }
                }
            }

            if (found) matched = true;
        }
        // Any mark locks the board, sets refillPending and starts animTimer at 80.
        if (matched) {
            this.shifting = true;
            this.refillPending = true;
            this.animTimer = 80;
        }

        // In mode 2 this clears the bomb flags whenever bombPending is set, whether or not
        // anything matched.
        if (gameMode == 2 && this.bombPending) {
            this.bombPending = false;
            this.slowDown = false;
        }

        return matched;
    }

    /* Gravity effect */
    private boolean applyGravity(byte[][] grid) {

        boolean isFalling = false;
        for (int col = 2; col < grid[0].length - 2; col += 2) {

            /* Search upwards */
            int i = grid.length - 2;
            for (; i > 0; i -= 2) {
                if (grid[i][col] == 0 &&
                        grid[i - 2][col] != 0) {
                    grid[i][col] = grid[i - 2][col]; /* Move down */
                    grid[i - 2][col] = 0;      /* Remove */

                    // Swaps the cells below the new and old positions, and then the cells to the
                    // right, so a tile's link cells travel with it.
                    byte prev = grid[i + 1][col];

                    grid[i + 1][col] = grid[i - 1][col];
                    grid[i - 1][col] = prev;

                    prev = grid[i][col + 1];
                    grid[i][col + 1] = grid[i - 2][col + 1];
                    grid[i - 2][col + 1] = prev;
                } else if (grid[i][col] == 0 &&
                        grid[i - 2][col] == 0) {
                    isFalling = true;
                }
            }
        }

        return isFalling;
    }

    /* Gravity effect */
    private boolean applyFullGravity(byte[][] grid) {
        boolean isFalling = false;
        boolean moveLinks = false;

        int length = grid[0].length;
        for (int m = 0; m < length; m += 2) {
            /* Search upwards */
            for (int i = grid.length - 2; i > 0; i -= 2) {
                if (grid[i][m] == 0 &&
                        grid[i - 2][m] != 0) {
                    /* Fill in gap */
                    grid[i][m] = grid[i - 2][m];
                    grid[i - 2][m] = 0;      /* Remove */
                    moveLinks = true;

                    if (grid[i][m] != 0 && grid[i - 2][m] == 0 && gameMode != 2) {
                        moveLinks = true;
                    } else if (grid[i][m] == 0 && grid[i - 2][m] == 0) {
                        isFalling = true;
                    }

                } else if (grid[i][m] != 0 && grid[i - 2][m] == 0) {
                    moveLinks = true;
                } else if (grid[i][m] == 0 && grid[i - 2][m] == 0) {
                    isFalling = true;
                    moveLinks = true;
                }

                /* Move the neighbouring links along */
                if (moveLinks) {
                    if (grid[i][m + 1] == 0) {
                        grid[i][m + 1] = grid[i - 2][m + 1];
                        grid[i - 2][m + 1] = 0;
                    }
                    if (grid[i + 1][m] == 0) {
                        grid[i + 1][m] = grid[i - 1][m];
                        grid[i - 1][m] = 0;
                    }
                    moveLinks = false;
                }
            }
        }

        return isFalling;
    }

    /** Replaces the rotation of the tile at loc */
    private void setRotation(byte[][] map, byte[] loc, byte rotation) {
        // Works because a tile value is its base shape plus a rotation of 0 to 3, so removing the
        // old rotation and adding the new one keeps the shape.
        map[loc[0]][loc[1]] -= getRotationAt(map, loc);
        map[loc[0]][loc[1]] += rotation;
    }

    /** Returns the open sides of the tile at loc */
    private byte[] getConnections(byte[][] map, byte[] loc) {

        // The orientation comes from the cell below the tile, not from the rotation stored in the
        // tile value. The result has four entries, with 1 marking an open side and 0 a closed one.
        byte orientation = map[loc[0] + 1][loc[1]];
        byte value = getBaseTile(map, loc);
        byte[] sides = new byte[4];

        switch (value) {
            // Two opposite sides: orientation 0 opens sides 1 and 3, and 1 opens sides 0 and 2.
            // Orientation 2 or 3 would give a negative index and throw.
            case 1:  /* _ _ */
                sides[1 - orientation] = 1;
                sides[3 - orientation] = 1;
                break;
            case 5:  /* + */
                sides[0] = 1;
                sides[1] = 1;
                sides[2] = 1;
                sides[3] = 1;
                break;
            // Two adjacent sides turning with the orientation, for example 0 opens 2 and 3 and 1
            // opens 0 and 3.
            case 9:  /* L */
                switch (orientation) {
                    case 0:
                        sides[2] = sides[3] = 1;
                        break;
                    case 1:
                        sides[0] = sides[3] = 1;
                        break;
                    case 2:
                        sides[0] = sides[1] = 1;
                        break;
                    case 3:
                        sides[1] = sides[2] = 1;
                        break;
                    default:
                        break;
                }
                break;
            // Three sides open, and the closed side is the orientation value itself.
            case 13: /* T */
                switch (orientation) {
                    case 0:
                        sides[1] = sides[2] = sides[3] = 1;
                        break;
                    case 1:
                        sides[0] = sides[2] = sides[3] = 1;
                        break;
                    case 2:
                        sides[0] = sides[1] = sides[3] = 1;
                        break;
                    case 3:
                        sides[0] = sides[1] = sides[2] = 1;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        return sides;
    }

    /** Returns how many distinct rotations the tile at loc has */
    private byte getRotationCount(byte[][] map, byte[] loc) {
        // A straight piece (1) has two distinct states, corner and T pieces (9, 13) have four, and
        // anything else, including the cross (5), has one.
        switch (getBaseTile(map, loc)) {
            case 1:
                return 2;
            case 9:
            case 13:
                return 4;
            default:
                return 1;
        }
    }

    /** Returns the tile at loc without its rotation */
    private byte getBaseTile(byte[][] map, byte[] loc) {
        byte value;
        return (byte) ((value = map[loc[0]][loc[1]]) - getRotation(value));
    }

    /** Returns the rotation encoded in a tile value */
    private byte getRotation(byte value) {
        // Decodes the values 1 to 16 as base 1, 5, 9 or 13 plus a rotation of 0 to 3. Multiples of
        // 4 give 3 and other even values give 1. Odd values 3, 7, 11 and 15 give 2, which is why 9
        // is excluded from the multiple-of-3 test, and the bases give 0. Zero is a multiple of 4,
        // so an empty cell reports 3.
        if (value % 4 == 0) {
            return 3;
        }
        if (value % 2 == 0) {
            return 1;
        }
        if (value != 9 && (value == 7 || value == 11 || value % 3 == 0)) {
            return 2;
        }
        return 0;
    }

    private byte getRotationAt(byte[][] map, byte[] loc) {
        return getRotation(map[loc[0]][loc[1]]);
    }

    /** Strips the rotation from every inner tile */
    private void resetRotations(byte[][] map) {

        // Visits even rows and the inner even columns (2 to length - 3) and sets each tile back to
        // rotation 0.
        for (byte i = 0; i < map.length; i += 2) {
            for (byte col = 2; col < map[0].length - 2;
                    col = (byte) (col + 2)) {
                byte[] loc = {i, col};
                map[i][col] -= getRotationAt(map, loc);
            }
        }
    }

    /** Strips the rotation from every inner tile whose link cell is not 10 */
    private void resetRotationsExceptBombs(byte[][] map) {
        for (byte i = 0; i < map.length; i += 2) {
            for (byte col = 2; col < map[0].length - 2;
                    col = (byte) (col + 2)) {

                // Leaves a tile's rotation in place when the odd/odd cell diagonally below-right
                // of it holds 10.
                if (map[i + 1][col + 1] != 0xa) {
                    byte[] loc = {i, col};
                    map[i][col] -= getRotationAt(map, loc);
                }
            }
        }
    }

    /** Picks a weighted random tile and rotation */
    private byte[] randomTile() {

        // Two weighted rolls. The first roll is compared with the running sum of spawnChances
        // weights; for example, with weights 40 and 10 a roll of 45 picks the second row. A second
        // roll then picks an index in that row's rotationChances by the same method. Entries stay -1 if
        // the weights never reach the roll.
        byte weightSum = 0;
        byte chanceSum = 0;
        byte[] newTile = new byte[]{-1, -1};
        byte roll = (byte) GameState.randomRange(1, 100);
        for (byte i = 0; i < spawnChances.length; i++) {
            weightSum += spawnChances[i][1];
            if (roll <= weightSum) {
                newTile[0] = spawnChances[i][0];
                roll = (byte) GameState.randomRange(1, 100);
                for (byte m = 0; m < rotationChances[i].length; m++) {
                    chanceSum += rotationChances[i][m];
                    if (roll <= chanceSum) {
                        newTile[1] = m;
                        break;
                    }
                }
            }
            if (newTile[1] != -1) {
                break;
            }
        }
        return newTile;
    }

    private void drawPanel(Graphics g, int x, int y, int width, int height) {
        // Draws an outline inset 20 pixels from each side of the given area, then fills its
        // inside; the fill height is extended by ScreenCanvas.offset.
        g.setColor(8969727);
        g.drawRect(x + 20 - 1,
                y + 0 - 2,
                width - 40 + 1,
                height + 1);
        g.setColor(0);
        g.fillRect(x + 20,
                y + 0 - 1,
                width - 40,
                height + ScreenCanvas.offset);
    }

    private void addToSlot(byte value, byte side) {
        if (side == 1) {
            leftQueue[leftCount] = value;
            leftCount++;
            return;
        }
        rightQueue[rightCount] = value;
        rightCount++;
    }

    /** Returns number of items in selector */
    private byte countSlots(byte side) {

        // Selects leftQueue for side == 1 and rightQueue otherwise, then counts the entries that
        // are not -1.
        byte[] slots = side == 1 ? leftQueue : rightQueue;

        byte count = 0;
        for (byte i = 0; i < slots.length; i++) {
            if (slots[i] == -1) {
                continue;
            }

            count++;
        }

        return count;
    }

    /**
     * Fills every tile row, or only the top tile row when topRowsOnly is set. Odd columns are
     * passed over, and the method always returns true.
     */
    private boolean fillBoard(byte[][] map, boolean withWalls, boolean topRowsOnly, boolean fromSprites) {
        int length = map.length;
        if (topRowsOnly) {
            length = 2;
        }
        boolean h = true;

        for (byte i = 0; i < length; i += 2) {
            for (byte m = 0; m < map[0].length - 2; m++) {
                if (m == 0) {
                    /* Side walls, alternating on the right */
                    if (withWalls) {
                        // With walls, column 0 is cleared, and column length - 2 alternates
                        // between 2 and 1 on each tile row, starting with 2.
                        if (h == true) {
                            map[i][0] = 0;
                            map[i][map[0].length - 2] = 2;
                        } else {
                            map[i][0] = 0;
                            map[i][map[0].length - 2] = 1;
                        }
                        h = h == true ? false : true;
                    }

                } else if (m % 2 == 0) {

                    // From sprites, each empty tile takes its value and right link from row
                    // presetIndex and its lower cell from row presetIndex + 1, so presetIndex must
                    // stay at least 0. A right link of 3 counts as the placed bomb.
                    if (fromSprites) {
                        /* Skip if filled */
                        if (i % 2 != 0
                                || map[i][m] != 0) {
                            continue;
                        }

                        map[i][m] = presetTiles[presetIndex][0];
                        map[i][m + 1] = presetTiles[presetIndex][1];
                        map[i + 1][m] = presetTiles[presetIndex + 1][0];
                        map[i + 1][m + 1] = 0;

                        if (map[i][m + 1] == 3) {
                            slowDown = true;
                            bombPending = false;
                        }
                        presetIndex -= 2;

                        continue;
                    } else {
                        if (map[i][m] != 0) {
                            continue;
                        }

                        // The tile's second rolled value goes into the cell below it, which
                        // getConnections reads as the orientation.
                        byte[] newTile = randomTile();
                        map[i][m] = newTile[0];
                        map[i + 1][m] = newTile[1];

                        /* Randomly place a bomb, at most one at a time */
                        if (!slowDown && !withWalls && GameState.randomRange(0, 100) < 5) {
                            map[i][m + 1] = 3;
                            slowDown = true;
                            bombPending = false;
                        }
                    }
                }
            }
        }

        return true;
    }
}
