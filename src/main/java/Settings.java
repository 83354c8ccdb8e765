/*
 * Holds the full per-game state for a board-game screen and loads its graphics. The constructor
 * sets every counter, flag, cursor and buffer to a starting value. It caches MenuDialog.hashChars
 * results for fixed labels, records the game mode and starting value, marks the shared GameState
 * instance ready, and ends by calling the inherited setState. loadImages pulls a different image
 * set for each gameMode through ResourceReader objects built on animator, and updateStage derives
 * the current stage and tile reader from the static levelIndex. Static fields such as levelIndex,
 * currentStage, bonusPoints and levelNum outlive any one instance and are shared by all of them.
 */
import javax.microedition.lcdui.Image;

/**
 * Nearly every field is public and mutable, so code outside this class can read or change any of
 * this state between calls.
 */
public final class Settings extends GameScreen {
	public int frameCounter;

	public byte lastDirection;

	public byte hoverState;

	public boolean animating;

	public boolean paused;

	public int fallCount;

	public int counter;

	/**
	 * Final with an initializer, so the array reference never changes, though its three entries
	 * remain writable.
	 */
	public final String[] menuLabels = {"Cover Up", "Spin Control", "Meet Ups"};

	/**
	 * Static, so the ten entries are shared by every instance and keep their values when a new
	 * Settings is constructed; they start zero-filled.
	 */
	public static short[] sprites = new short[10];

	public static byte[] imageIds = {1, 6, 2, 5};

	public byte state;

	public byte doorState;

	public boolean isScore1;

	public int doorTimer;

	public int targetIndex;

	/**
	 * Static; in the shown code only clearFlag writes it, so constructing a new instance leaves it
	 * unchanged.
	 */
	public static byte levelNum = 0;

	public int gameMode;

	public String freeHint;

	public long startTime;

	public long pauseStart;

	public int costValue;

	public int bestScore;

	public int bombIncrement;

	public int bombState;

	public int timeBonus;

	public boolean soundEnabled;

	public boolean scored;

	public boolean firstRun;

	public String statusMessage;

	public int lastRow;

	public byte[][] board;

	public byte[][] previousBoard;

	public int fullRows;

	public int cascadeLevel;

	public int[][] cellOffsets;

	public long lastTick;

	public boolean rowsCleared;

	public boolean boardFull;

	public boolean levelComplete;

	public boolean gameOver;

	public boolean bonusActive;

	public boolean bossActive;

	public boolean hintActive;

	public boolean dropping;

	public int boardCheck;

	public int randomPos;

	public int randomGrid;

	public int freeMoves;

	public int dropColumn;

	public int dropRow;

	public byte[][] savedBoard;

	public byte[][] savedFlags;

	public byte[] rotationSteps;

	public int swapColumn;

	public int swapRow;

	public boolean swapping;

	public boolean rotating;

	public boolean settling;

	public int selectedColumn;

	public byte bonusLives;

	public int selectedRow;

	public boolean highlightOn;

	public boolean comboActive;

	public boolean chainActive;

	public byte techUnlocked;

	public boolean menuOpen;

	public boolean confirmOpen;

	public boolean helpOpen;

	public byte menuSelection;

	public byte hintCount;

	public boolean keyUp;

	public boolean keyDown;

	public boolean keyLeft;

	public boolean keyRight;

	public boolean keyFire;

	public boolean keySoftLeft;

	public boolean keySoftRight;

	public byte[] lastCell;

	public Image boardImage;

	public Image overlayImage;

	public boolean imagesLoaded;

	/**
	 * Overwritten by each constructor call with startValue, together with bestScore.
	 */
	public static int bonusPoints = 0;

	/**
	 * Static level counter read by updateStage. The constructor sets it from startValue only when
	 * that value is 0 or more, and updateStage wraps it to 0 once it exceeds 27.
	 */
	public static short levelIndex = 0;

	/**
	 * Set in updateStage to levelIndex divided by 4, using integer division.
	 */
	public static short currentStage = 0;

	public MenuDialog hintOverlay;

	public MenuDialog dialog;

	public MenuDialog iconSprite;

	public MenuDialog altButton;

	public byte boardWidth2;

	public byte boardHeight2;

	public byte[][] wallGrid;

	public Image[] tileImages;

	public int blinkTimer;

	public boolean blinkOn;

	/**
	 * Parent reader passed to every ResourceReader that loadImages and updateStage create, so it
	 * must be assigned before either of them is called.
	 */
	public ResourceReader animator;

	public static final byte[] codes = {68, 76, 83, 86};

	public int cellSize;

	public int animFrame;

	public byte[] cursor;

	public byte[] selectedCell;

	public byte bonusType;

	public byte[] bonusTable;

	public byte[][] dropGrid;

	public int[] cooldowns;

	public byte[][] fallGrid;

	public Image[][] pieceImages;

	/**
	 * Two rows of seven entries each; final fixes only the outer reference, not the entries.
	 */
	public final byte[][] sequenceTable = {{0, 1, 2, 1, 0, 1, 2}, {0, 2, 0, 1, 3, 0, 2}};

	public byte[] gravityTable;

	public byte alarm;

	public byte[] randomTiles;

	public boolean matched;

	public boolean chained;

	public long timeLeft;

	public static int animDelay = 400;

	public int bounceOffset;

	public int dropOffset;

	public int alertLevel;

	public boolean alertShown;

	public boolean timeUp;

	public boolean levelUp;

	public byte difficulty;

	public boolean warningOn;

	public boolean canMove;

	public boolean moved;

	public byte initialMode;

	public byte nextPiece;

	public int boardWidth;

	public int boardHeight;

	public int leftBound;

	public int bottomEdge;

	public byte movingPiece;

	public int centerX;

	public int bottomBound;

	public int attemptsLeft;

	public boolean continuing;

	public int moveCount;

	public byte continuesLeft;

	public boolean canContinue;

	public boolean cornered;

	public byte lastChoice;

	public boolean choiceMade;

	public int chargeA;

	public int chargeB;

	public int chargeC;

	public int chargeTimerA;

	public int chargeTimerC;

	public int chargeTimerB;

	public int hitCount;

	public boolean chargingA;

	public boolean chargingB;

	public boolean chargingC;

	public boolean ended;

	public byte[][] cellDirty;

	public byte[][] flagDirty;

	public int[] blockStates;

	public byte[] leftQueue;

	public byte[] colBuffer;

	public byte groupLength;

	public byte colStart;

	public byte[] currentPos;

	public boolean grouped;

	public boolean bonusReached;

	public int initialLives;

	public int boardLeft;

	public int boardTop;

	public int imageX;

	public int imageY;

	public int levelScore;

	public byte defaultSpeed;

	public byte defaultLevel;

	public byte defaultDelay;

	public int cursorX;

	public int cursorY;

	public int centerX2;

	public int centerSpacing;

	public int currentSpeed;

	public boolean speedUp;

	public boolean slowDown;

	public boolean bombPending;

	public int lastScore;

	public int maxTime;

	public int flickerTimer;

	/**
	 * A blank final, so Java requires the constructor to assign it exactly once; it holds four
	 * two-entry rows.
	 */
	public final byte[][] spawnChances;

	/**
	 * Four rows of varying length whose entries each add up to 100: 100 alone, 15+35+15+35, 83+17,
	 * and 25 four times.
	 */
	public final byte[][] slotTable;

	public byte minStage;

	public byte defaultPhase;

	public boolean hasCoins;

	public boolean coinsCollected;

	public boolean ceilingHit;

	public boolean floorHit;

	public boolean wallHit;

	public boolean dead;

	public boolean exploded;

	public boolean boosted;

	public byte defaultTile;

	public byte colShift;

	public byte spinProgress;

	public byte stackCount;

	public byte pointerSpread;

	public byte flipProgress;

	public byte bonusOffset;

	/**
	 * Same length as bonusDelays; only index 4 holds a negative score.
	 */
	public static final int[] bonusScores = {0, 20, 50, 100, -5};

	public static final int[] bonusDelays = {0, 0, 5, 10, 0};

	public byte bannerType;

	public int cursorCol;

	public int cursorRow;

	public Image barImage;

	public Image boxImage;

	public Image cursorImage;

	public Image bannerImage;

	public Image markerImage;

	public Image titleTint;

	public Image altIconImage;

	public Image dimImage;

	public Image heartImage;

	public Image cellImage;

	public Image middleCellImage;

	public Image backgroundImage;

	public String[] menuItems;

	public String bannerText;

	public String errorText;

	public char[] titleText2;

	public char[] footerText;

	public final char[] levelLabel;

	public char[] helpText;

	public final char[] bannerFirst;

	public final char[] bannerSecond;

	public final char[] bannerThird;

	public final char[] bannerFourth;

	public int scoreHash;

	public int footerOffset;

	/**
	 * Blank final assigned once in the constructor from MenuDialog.hashChars over levelLabel.
	 */
	public final int levelHash;

	public int helpWidth;

	public final int bannerWidth1;

	public final int bannerWidth2;

	public final int bannerWidth3;

	public final int bannerWidth4;

	/**
	 * Three nines passed to MenuDialog.hashChars in the constructor to fill footerWidth.
	 */
	public char[] nineLabel;

	public int footerWidth;

	/**
	 * Scratch char arrays sized five, three and four, allocated once by the constructor.
	 */
	public char[] bufferA;

	public char[] bufferB;

	public char[] bufferC;

	public char[] aboutText;

	public int levelDigitsWidth;

	public int aboutWidth;

	public int labelLength;

	public int frameTicks;

	public int levelDigitCount;

	public int aboutLength;

	/**
	 * Replaced on every updateStage call by a new ResourceReader on animator for the id that
	 * method derives.
	 */
	public ResourceReader currentTile;

	public int pendingCount;

	public boolean aboutHidden;

	public byte[][] gridCells;

	public Image boardPreview;

	private String resourceName;

	/**
	 * Field setup runs first and setState last, so anything setState reads already holds its
	 * starting value. startValue goes into bestScore and the static bonusPoints, and into
	 * levelIndex only when it is 0 or more. For example, 9 gives levelIndex 9, while -1 leaves
	 * levelIndex at whatever an earlier instance or updateStage left there.
	 */
	public Settings(int gameMode, short variant, boolean aboutHidden, int startValue) {
		this.frameCounter = 0;
		this.lastDirection = -1;
		this.hoverState = -1;
		this.animating = false;
		this.paused = false;
		this.fallCount = 0;
		this.counter = 0;
		this.doorState = -1;
		this.isScore1 = false;
		this.doorTimer = -1;
		this.targetIndex = -1;
		this.bestScore = 0;
		this.bombIncrement = 7;
		this.bombState = 2;
		this.timeBonus = 0;
		this.soundEnabled = true;
		this.scored = false;
		this.firstRun = true;
		this.statusMessage = null;
		this.lastRow = -1;
		this.board = (byte[][]) null;
		this.previousBoard = (byte[][]) null;
		this.fullRows = -1;
		this.cascadeLevel = -1;
		this.cellOffsets = (int[][]) null;
		this.lastTick = -1L;
		this.rowsCleared = false;
		this.boardFull = false;
		this.levelComplete = false;
		this.gameOver = false;
		this.bonusActive = false;
		this.bossActive = false;
		this.hintActive = false;
		this.dropping = false;
		this.boardCheck = -1;
		this.randomPos = -1;
		this.randomGrid = -1;
		this.freeMoves = -1;
		this.dropColumn = -1;
		this.dropRow = -1;
		this.savedBoard = (byte[][]) null;
		this.savedFlags = (byte[][]) null;
		this.rotationSteps = new byte[]{0, 1, 3};
		this.swapColumn = -1;
		this.swapRow = -1;
		this.swapping = false;
		this.rotating = false;
		this.settling = false;
		this.selectedColumn = -1;
		this.bonusLives = -1;
		this.selectedRow = -1;
		this.highlightOn = false;
		this.comboActive = false;
		this.chainActive = false;
		this.techUnlocked = 0;
		this.menuOpen = false;
		this.confirmOpen = false;
		this.helpOpen = false;
		this.menuSelection = -1;
		this.hintCount = 2;
		this.keyUp = false;
		this.keyDown = false;
		this.keyLeft = false;
		this.keyRight = false;
		this.keyFire = false;
		this.keySoftLeft = false;
		this.keySoftRight = false;
		// Two-element cell pairs use -1, -1 as their starting value, as do cursor and selectedCell
		// below.
		this.lastCell = new byte[]{-1, -1};
		this.boardImage = null;
		this.overlayImage = null;
		this.imagesLoaded = false;
		this.blinkTimer = 500;
		this.blinkOn = true;
		this.cursor = new byte[]{-1, -1};
		this.selectedCell = new byte[]{-1, -1};
		this.randomTiles = new byte[]{1, 2, 3, 4, 5};
		this.bounceOffset = 0;
		this.dropOffset = 0;
		this.alertLevel = 0;
		this.alertShown = false;
		this.timeUp = false;
		this.levelUp = false;
		this.difficulty = 0;
		this.warningOn = false;
		this.canMove = true;
		this.moved = false;
		this.initialMode = -1;
		this.nextPiece = -1;
		this.boardWidth = -1;
		this.boardHeight = -1;
		this.leftBound = -1;
		this.bottomEdge = -1;
		this.movingPiece = -1;
		this.centerX = -1;
		this.bottomBound = -1;
		this.attemptsLeft = 3;
		this.continuing = false;
		this.moveCount = 0;
		this.continuesLeft = 5;
		this.canContinue = false;
		this.cornered = false;
		this.lastChoice = -1;
		this.choiceMade = false;
		// A chained assignment zeroes all three charges in one statement; the timers on the next
		// line are handled the same way.
		this.chargeA = this.chargeB = this.chargeC = 0;
		this.chargeTimerA = this.chargeTimerC = this.chargeTimerB = 0;
		this.hitCount = 0;
		this.chargingA = false;
		this.chargingB = false;
		this.chargingC = false;
		this.ended = false;
		this.cellDirty = (byte[][]) null;
		this.flagDirty = (byte[][]) null;
		this.blockStates = null;
		this.leftQueue = new byte[6];
		this.colBuffer = new byte[6];
		this.groupLength = 0;
		this.colStart = 0;
		this.currentPos = new byte[2];
		this.grouped = false;
		this.bonusReached = false;
		this.initialLives = 4;
		this.boardLeft = -1;
		this.boardTop = -1;
		this.imageX = this.imageY = -1;
		this.defaultSpeed = 7;
		this.defaultLevel = 0;
		this.defaultDelay = 7;
		this.cursorX = -1;
		this.cursorY = -1;
		this.centerX2 = -1;
		this.centerSpacing = -1;
		// Must come after the defaultSpeed assignment; otherwise currentSpeed would copy the field
		// default of 0 instead of 7.
		this.currentSpeed = this.defaultSpeed;
		this.speedUp = false;
		this.slowDown = false;
		this.bombPending = false;
		this.maxTime = 2000;
		this.flickerTimer = 200;
		byte[] stageIds = {1, 5, 9, 13};
		this.spawnChances = (new byte[][] {{5, 8}, {13, 20}, {1, 36}, {9, 36}});
		this.slotTable = (new byte[][] {{100}, {15, 35, 15, 35}, {83, 17},
				{25, 25, 25, 25}});
		this.minStage = 0;
		this.defaultPhase = 2;
		this.hasCoins = false;
		this.coinsCollected = false;
		this.ceilingHit = false;
		this.floorHit = false;
		this.wallHit = false;
		this.dead = false;
		this.exploded = false;
		this.boosted = false;
		this.defaultTile = -1;
		this.colShift = (byte) 0;
		this.spinProgress = (byte) 0;
		this.stackCount = (byte) 0;
		this.pointerSpread = (byte) 0;
		this.flipProgress = (byte) 0;
		this.bonusOffset = (byte) 0;
		this.cursorCol = -1;
		this.cursorRow = -1;
		this.menuItems = null;
		this.bannerText = null;
		this.errorText = null;
		// Fixed captions become char arrays once here, so the hashChars results below are computed
		// only during construction.
		this.titleText2 = "Score: ".toCharArray();
		this.footerText = new String("Time: ").toCharArray();
		this.levelLabel = "Level: ".toCharArray();
		this.bannerFirst = "Meet Up!".toCharArray();
		this.bannerSecond = "3-Way Meet Up!!".toCharArray();
		this.bannerThird = "Fantasy Meet Up!!!".toCharArray();
		this.bannerFourth = "Cat Fight!!!".toCharArray();
		// Each label's MenuDialog.hashChars result over its full length, with false as the last
		// argument, is cached. levelHash and the four banner values are final, so this is the only
		// place they can be set.
		this.scoreHash = MenuDialog.hashChars(this.titleText2, 0, this.titleText2.length, false);
		this.footerOffset = MenuDialog.hashChars(this.footerText, 0, this.footerText.length, false);
		this.levelHash = MenuDialog.hashChars(this.levelLabel, 0, this.levelLabel.length, false);
		this.bannerWidth1 = MenuDialog.hashChars(this.bannerFirst, 0, this.bannerFirst.length, false);
		this.bannerWidth2 = MenuDialog.hashChars(this.bannerSecond, 0, this.bannerSecond.length, false);
		this.bannerWidth3 = MenuDialog.hashChars(this.bannerThird, 0, this.bannerThird.length, false);
		this.bannerWidth4 = MenuDialog.hashChars(this.bannerFourth, 0, this.bannerFourth.length, false);
		this.nineLabel = new char[]{'9', '9', '9'};
		this.footerWidth = MenuDialog.hashChars(this.nineLabel, 0, this.nineLabel.length, false);
		this.bufferA = new char[5];
		this.bufferB = new char[3];
		this.bufferC = new char[4];
		// Sized to two more than the 15-character template, which gives 17 chars.
		this.aboutText = new char[2 + "Score ~ points!".length()];
		this.levelDigitsWidth = 0;
		this.aboutWidth = 0;
		this.labelLength = 0;
		this.frameTicks = 0;
		this.levelDigitCount = 0;
		this.aboutLength = 0;
		// A side effect on the shared GameState instance that happens before gameMode and
		// startValue are stored.
		GameState.instance.ready = true;
		this.aboutHidden = aboutHidden;
		this.gameMode = gameMode;
		// Chained assignment: bonusPoints receives startValue, then bestScore receives the same
		// value, even when it is negative.
		bestScore = bonusPoints = startValue;
		if (startValue >= 0) {
			// The short cast truncates values above 32767.
			levelIndex = (short) startValue;
		}
		// Runs last, once every field holds its starting value.
		setState((byte) 4);
	}

	/**
	 * Resets only levelNum; levelIndex, currentStage and bonusPoints keep their values.
	 */
	public static final void clearFlag() {
		levelNum = 0;
	}

	/**
	 * Reads images from animator in a fixed order of resource ids. Each image gets a new
	 * ResourceReader, so every call replaces earlier Image references. The title tint, a
	 * full-screen gradient and the banner are loaded in every mode.
	 */
	public final void loadImages() {
		int offset = 0;
		this.titleTint = new ResourceReader(animator, 26).readImage();
		// Gradient sized to the current Display width and height, between two fixed colour values.
		backgroundImage = Display.createGradientImage(Display.screenWidth, Display.screenHeight, 6323871, 1053721);
		bannerImage = new ResourceReader(animator, 11).readImage();
		// Every mode except 1 also loads the dim image and the four-row piece set.
		if (gameMode != 1) {
			dimImage = new ResourceReader(animator, 44).readImage();
			pieceImages = new Image[4][5];
			int tile = 27;

			// Ids are read in sequence but stored in slots 0, 1, 3, 2, and row 0 takes one extra
			// image for slot 4. So row 0 uses ids 27 to 31, row 1 uses 32 to 35, row 2 uses 36 to
			// 39 and row 3 uses 40 to 43, and slot 4 of rows 1 to 3 stays null.
			for (byte index = 0; index < 4; index++) {
				this.pieceImages[index][0] = new ResourceReader(animator, tile).readImage();
				++tile;
				this.pieceImages[index][1] = new ResourceReader(animator, tile).readImage();
				++tile;
				this.pieceImages[index][3] = new ResourceReader(animator, tile).readImage();
				++tile;
				this.pieceImages[index][2] = new ResourceReader(animator, tile).readImage();
				++tile;
				if (index == 0) {
					this.pieceImages[index][4] = new ResourceReader(animator, tile).readImage();
					++tile;
				}
			}
		}

		// Mode 1 fills tileImages slots 1 to 5 from ids 19 to 23; slot 0 stays null.
		if (gameMode == 1) {
			this.barImage = new ResourceReader(animator, 24).readImage();
			this.boxImage = new ResourceReader(animator, 25).readImage();
			this.tileImages = new Image[6];
			this.tileImages[1] = new ResourceReader(animator, 19).readImage();
			this.tileImages[2] = new ResourceReader(animator, 20).readImage();
			this.tileImages[3] = new ResourceReader(animator, 21).readImage();
			this.tileImages[4] = new ResourceReader(animator, 22).readImage();
			this.tileImages[5] = new ResourceReader(animator, 23).readImage();
		} else if (gameMode == 2) {
			// Mode 2 loads two cell images and the marker, then builds its tiles from recoloured
			// byte data rather than reading ready images.
			this.cellImage = new ResourceReader(animator, 46).readImage();
			this.middleCellImage = new ResourceReader(animator, 47).readImage();
			this.tileImages = new Image[17];
			Object previous = null;
			int tile = 14;
			this.markerImage = new ResourceReader(animator, 22).readImage();

			// each source tile yields four recoloured variants
			for (byte index = 1; index < 17; index += 4) {
				// index runs 1, 5, 9, 13 while tile runs 14 to 17, so four source images fill
				// slots 1 to 16 of the 17-slot array and slot 0 stays null. Each variant reads the
				// source bytes afresh, applies swapChannels with that variant's three flags, and
				// builds its Image from the resulting array.
				byte[] array;
				ResourceReader.swapChannels(array = new ResourceReader(animator, tile).toByteArray(), true, true, true);
				this.tileImages[index] = Image.createImage(array, 0, array.length);
				ResourceReader.swapChannels(array = new ResourceReader(animator, tile).toByteArray(), true, false,
						false);
				this.tileImages[index + 1] = Image.createImage(array, 0, array.length);
				ResourceReader.swapChannels(array = new ResourceReader(animator, tile).toByteArray(), false, false,
						true);
				this.tileImages[index + 2] = Image.createImage(array, 0, array.length);
				ResourceReader.swapChannels(array = new ResourceReader(animator, tile).toByteArray(), true, false,
						false);
				this.tileImages[index + 3] = Image.createImage(array, 0, array.length);
				++tile;
			}
		} else {
			// Any other mode loads the cursor, heart, bar, box, marker and alternate icon images,
			// then four tiles.
			this.cursorImage = new ResourceReader(animator, 18).readImage();
			this.heartImage = new ResourceReader(animator, 45).readImage();
			this.barImage = new ResourceReader(animator, 12).readImage();
			this.boxImage = new ResourceReader(animator, 13).readImage();
			this.markerImage = new ResourceReader(animator, 22).readImage();
			this.altIconImage = new ResourceReader(animator, 48).readImage();
			this.tileImages = new Image[5];

			for (byte index = 1; index < 5; index++) {
				// 5 + index - 1 maps index 1 to id 5 and index 4 to id 8; slot 0 stays null.
				this.tileImages[index] = new ResourceReader(animator, 5 + index - 1).readImage();
			}
		}

	}

	/**
	 * Derives the stage from levelIndex and opens the tile resource for it. currentStage is
	 * computed before the wrap check: levelIndex 13 gives stage 3 and id 1, while levelIndex 28
	 * exceeds 27, so both fields are reset to 0 and the id is 0.
	 */
	public final void updateStage() {
		int offset = 0;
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

		// Each call replaces currentTile with a new reader on animator.
		this.currentTile = new ResourceReader(animator, resId);
	}
}
