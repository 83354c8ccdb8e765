/*
 * Drives a minigame screen through its states and keeps all per-round data for three game modes in
 * public fields. `setState` is the single entry point: it first clears the previous dialog, menu
 * and message, then runs one branch per state code. Each branch either resets and seeds the board
 * data for `gameMode`, updates scores and level counters, or fills `menuItems` or `hintText2`. A
 * shared tail then turns whichever of those was set into a menu, a high-score dialog or a message
 * box, using `showMessage` for plain text.
 */
import javax.microedition.lcdui.Image;

public final class Settings extends GameScreen {
    public int frameCounter = 0;
    public byte lastDirection = -1;
    public byte hoverState = -1;
    public boolean paused = false;
    public int counter = 0;
    /**
     * Static, so every instance shares it; slots 0 to 2 are written per `gameMode` in state 12,
     * slots 4 to 6 hold the top three scores when the offset is 0, and slots 7 to 9 hold them for
     * mode 2 (offset 3).
     */
    public static short[] highScores = new short[10];
    public byte state;
    public byte cursorCol2 = -1;
    public boolean cheated = false;
    public int cursorY2 = -1;
    public int gameMode;
    public int score;
    public int bonusPoints = 0;
    public int baseBonus = 7;
    public int bonusMultiplier = 2;
    public int comboCount = 0;
    public boolean movedThisTick = true;
    public boolean autoPlaying = false;
    public boolean firstPass = true;
    public int focusIndex = -1;
    public byte[][] board = (byte[][]) null;
    public byte[][] boardFlags = (byte[][]) null;
    public int patternIndex = -1;
    public int lastIndex = -1;
    public int[][] gridScores = (int[][]) null;
    public long lastSeed = -1;
    public int flashDelay = -1;
    public byte[][] cellPairs = (byte[][]) null;
    public byte[][] rowStates = (byte[][]) null;
    public int cols = -1;
    public int lastMove = -1;
    public byte[] cursorPos = new byte[]{-1, -1};
    public Image backgroundImage = null;
    public Image overlayImage = null;
    public boolean needsRedraw = false;
    /**
     * Static level counter shared across instances; state 8 shows it as "Level <bestScore + 1>",
     * and mode 0 raises it by one per cornered round up to 27.
     */
    public static short bestScore = 0;
    public MenuDialog dialog;
    public MenuDialog iconSprite;
    public byte[] selectedCell = new byte[]{-1, -1};
    public boolean matched;
    public boolean levelActive;
    public long timeLeft;
    public int bounceOffset = 0;
    public int dropOffset = 0;
    public int alertLevel = 0;
    public boolean alerting = false;
    public boolean bouncing = false;
    public boolean dropping = false;
    public byte difficulty = 0;
    public boolean roundActive = false;
    public boolean roundPending = true;
    public boolean roundFinished = false;
    public int boardWidth = -1;
    public int boardHeight = -1;
    public int leftBound = -1;
    public int bottomEdge = -1;
    public int centerX = -1;
    public int bottomBound = -1;
    public int attemptsLeft = 3;
    public boolean restartRequested = false;
    public int moveCount = 0;
    public byte continuesLeft = 5;
    public boolean charging = false;
    public boolean cornered = false;
    public byte lastChoice = -1;
    public boolean progressSaved = false;
    public boolean chargingA = false;
    public boolean chargingB = false;
    public boolean chargingC = false;
    public boolean ended = false;
    public boolean keepLevel = false;
    public boolean bonusReached = false;
    public byte defaultSpeed = 7;
    public byte defaultLevel = 0;
    public int centerX2 = -1;
    /**
     * Copied from `defaultSpeed` once at construction (7); states 3 and 5 copy it again, so later
     * changes to `defaultSpeed` only take effect on those resets.
     */
    public int currentSpeed = (int) defaultSpeed;
    public boolean dragonMoving = false;
    public byte defaultPhase;
    public boolean wallHit;
    public boolean ceilingHit;
    public boolean floorHit;
    public boolean landed;
    public boolean dead;
    public boolean exploded;
    public boolean boosted;
    public byte defaultTile;
    public byte bannerType;

    public int cursorCol;
    public int cursorRow;
    public String[] menuItems;
    public String hintText2;
    public String errorText;
    public ResourceReader currentTile;
    public boolean aboutHidden;
    private String soundLabel;

    /**
     * Each call rebuilds the UI for the new state, so dialog, menu, message and error text are
     * dropped first; a branch that sets none of them leaves nothing on screen.
     */
    public final void setState(byte state) {
        this.state = state;
        this.iconSprite = null;
        this.dialog = null;
        this.menuItems = null;
        this.hintText2 = null;
        this.errorText = "";
        int offset = 0;
        int count = 0;
        switch (state) {
            case 0:
                // Mode 0 keeps no high-score table, so its menu lacks the "High Scores" entry that
                // the other modes get.
                if (gameMode == 0) {
                    if (this.aboutHidden) {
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
                    if (this.aboutHidden) {
                        this.menuItems = new String[]{"New Game", "Rules", "High Scores", "Quit minigame", "Main Menu"};
                    } else {
                        this.menuItems = new String[]{"Go for it!", "Rules", "Skip", "Main Menu"};
                    }
                }
                break;
            case 2:
                // Must run before the menu is shown, because the shared tail replaces the "Sound:
                // Off" placeholder with the `soundLabel` this refresh produces.
                refreshSoundLabel();
                if (this.aboutHidden) {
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
                // A `comboCount` of -1 only offers the ready/replay choice and leaves the board
                // untouched; any other value resets it to 0 and rebuilds the round data below.
                if (this.comboCount == -1) {
                    this.menuItems = new String[]{"Ready To Play", "Replay Rules"};
                } else {
                    this.dialog = null;
                    this.backgroundImage = null;
                    this.overlayImage = null;
                    this.comboCount = 0;
                    this.movedThisTick = true;
                    this.autoPlaying = false;
                    this.firstPass = true;
                    switch (this.gameMode) {
                        case 0:
                            this.charging = false;
                            this.chargingB = false;
                            this.chargingC = false;
                            this.chargingA = false;
                            this.boardWidth = -1;
                            this.boardHeight = -1;
                            this.leftBound = -1;
                            this.bottomEdge = -1;
                            this.centerX = -1;
                            this.bottomBound = -1;
                            // `focusIndex`, `lastSeed`, `cols` and `lastMove` get fixed starting
                            // values per mode; the arrays below are new literal tables, so edits
                            // made during a previous round never carry over.
                            this.focusIndex = (byte) 6;
                            this.lastIndex = -1;
                            this.roundPending = true;
                            this.roundActive = false;
                            this.roundFinished = false;
                            this.lastSeed = 600;
                            this.ended = false;
                            this.cols = 3;
                            this.lastMove = 3;
                            this.rowStates = new byte[][]{new byte[]{0, 5, 0, 0}, new byte[]{0, 5, 0, 0}, new byte[]{0, 5, 0, 0}};
                            this.cellPairs = new byte[][]{new byte[]{7, 5}, new byte[]{1, 1}, new byte[]{-1, -1}};
                            this.board = new byte[][]{new byte[]{1, 0, 1, 0, 1, 0, 1, 0}, new byte[]{0, 4, 0, 0, 0, 0, 0, 0}, new byte[]{1, 0, 1, 0, 1, 0, 1, 0}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}, new byte[]{1, 0, 1, 0, 1, 0, 1, 0}, new byte[]{0, 0, 0, 0, 0, 0, 0, 3}};
                            this.gridScores = new int[][]{new int[]{0, 1, 0}, new int[]{0, 1, 1}, new int[]{0, 2, 0}, new int[]{0, 2, 0}, new int[]{1, 5, 1}, new int[]{0, 2, 1}, new int[]{0, 2, 0}, new int[]{0, 6, 0}, new int[]{0, 5, 0}, new int[]{0, 5, 0}, new int[]{3, 5, 0}, new int[]{3, 5, 0}, new int[]{0, 1, 0}, new int[]{0, 2, 0}, new int[]{0, 8, 1}, new int[]{1, 1, 0}, new int[]{1, 1, 0}, new int[]{0, 2, 0}, new int[]{0, 6, 0}, new int[]{1, 2, 0}, new int[]{0, 5, 0}, new int[]{0, 1, 0}, new int[]{1, 2, 0}, new int[]{0, 6, 0}, new int[]{1, 1, 0}, new int[]{0, 6, 1}, new int[]{1, 6, 0}, new int[]{0, 5, 0}, new int[]{1, 2, 0}, new int[]{1, 2, 1}};
                            break;
                        case 1:
                            this.focusIndex = (byte) 5;
                            this.lastIndex = -1;
                            this.lastSeed = 1000;
                            this.selectedCell[0] = -1;
                            this.selectedCell[1] = -1;
                            this.bouncing = false;
                            this.alerting = false;
                            this.dropping = false;
                            this.matched = false;
                            this.levelActive = false;
                            this.board = new byte[][]{new byte[]{5, 0, 5, 0, 1, 0, 3, 0}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}, new byte[]{3, 0, 2, 0, 2, 0, 4, 0}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}, new byte[]{2, 0, 5, 0, 1, 0, 3, 0}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}, new byte[]{3, 0, 4, 0, 4, 0, 3, 0}, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}};
                            this.boardFlags = new byte[][]{new byte[]{1, 0}, new byte[]{0, 0}, new byte[]{4, 0}, new byte[]{0, 0}, new byte[]{5, 0}, new byte[]{0, 0}, new byte[]{1, 0}, new byte[]{0, 0}, new byte[]{1, 1}, new byte[]{0, 0}, new byte[]{5, 1}, new byte[]{0, 0}, new byte[]{2, 0}, new byte[]{0, 0}, new byte[]{3, 0}, new byte[]{0, 0}, new byte[]{4, 0}, new byte[]{0, 0}, new byte[]{3, 0}, new byte[]{0, 0}};
                            // Points at the second-to-last pair; the table here has 20 pairs, so
                            // `patternIndex` starts at 18.
                            this.patternIndex = this.boardFlags.length - 2;
                            this.gridScores = new int[][]{new int[]{-1, 8, 1}, new int[]{-1, 6, 0}, new int[]{-1, 5, 0}, new int[]{-1, 1, 0}, new int[]{-1, 8, 0}, new int[]{-1, 5, 1}, new int[]{-1, 8, 1}, new int[]{-1, 6, 0}, new int[]{-1, 6, 1}, new int[]{-1, 8, 1}};
                            this.cursorPos[0] = 0;
                            this.cursorPos[1] = 0;
                            break;
                        case 2:
                            this.focusIndex = (byte) 6;
                            this.lastIndex = -1;
                            this.lastSeed = 1000;
                            this.dragonMoving = false;
                            this.centerX2 = -1;
                            this.defaultLevel = 0;
                            this.defaultSpeed = (byte) 5;
                            this.currentSpeed = (int) this.defaultSpeed;
                            this.wallHit = false;
                            this.ceilingHit = false;
                            this.landed = false;
                            this.bannerType = (byte) 0;
                            this.dead = false;
                            this.exploded = false;
                            this.boosted = false;
                            this.defaultTile = (byte) -1;
                            this.defaultPhase = (byte) 2;
                            this.alerting = false;
                            this.floorHit = false;
                            this.dropping = false;
                            this.bonusReached = false;
                            this.matched = false;
                            this.levelActive = false;
                            this.board = new byte[][]{new byte[]{0, 0, 1, 0, 1, 0, 9, 0, 1, 0, 2, 0}, new byte[]{0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0}, new byte[]{0, 0, 5, 0, 1, 0, 9, 0, 13, 0, 1, 0}, new byte[]{0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 0, 0}, new byte[]{0, 0, 9, 0, 9, 0, 13, 0, 13, 0, 2, 0}, new byte[]{0, 0, 0, 0, 0, 0, 2, 0, 2, 0, 0, 0}};
                            this.boardFlags = new byte[][]{new byte[]{1, 0}, new byte[]{0, 0}, new byte[]{1, 0}, new byte[]{0, 0}, new byte[]{9, 0}, new byte[]{3, 0}, new byte[]{1, 0}, new byte[]{0, 0}, new byte[]{1, 0}, new byte[]{0, 0}, new byte[]{9, 0}, new byte[]{3, 0}, new byte[]{9, 0}, new byte[]{1, 0}, new byte[]{1, 0}, new byte[]{0, 0}, new byte[]{9, 0}, new byte[]{3, 0}, new byte[]{13, 0}, new byte[]{2, 0}, new byte[]{1, 0}, new byte[]{1, 0}, new byte[]{13, 0}, new byte[]{1, 0}, new byte[]{1, 0}, new byte[]{1, 0}, new byte[]{9, 0}, new byte[]{2, 0}, new byte[]{9, 0}, new byte[]{3, 0}, new byte[]{9, 0}, new byte[]{0, 0}, new byte[]{13, 0}, new byte[]{2, 0}, new byte[]{13, 0}, new byte[]{2, 0}, new byte[]{1, 0}, new byte[]{0, 0}, new byte[]{9, 0}, new byte[]{2, 0}, new byte[]{9, 0}, new byte[]{3, 0}, new byte[]{13, 0}, new byte[]{2, 0}, new byte[]{9, 0}, new byte[]{0, 0}, new byte[]{9, 0}, new byte[]{3, 0}, new byte[]{1, 0}, new byte[]{1, 0}, new byte[]{1, 0}, new byte[]{0, 0}, new byte[]{1, 0}, new byte[]{1, 0}, new byte[]{9, 0}, new byte[]{0, 0}, new byte[]{1, 3}, new byte[]{0, 0}, new byte[]{9, 0}, new byte[]{1, 0}, new byte[]{9, 0}, new byte[]{0, 0}, new byte[]{1, 0}, new byte[]{0, 0}};
                            // The mode 2 table has 64 pairs, so `patternIndex` starts at 62 here.
                            this.patternIndex = this.boardFlags.length - 2;
                            this.gridScores = new int[][]{new int[]{-1, 8, 1}, new int[]{-1, 5, 0}, new int[]{-1, 1, 0}, new int[]{-1, 8, 0}, new int[]{-1, 8, 1}, new int[]{-1, 8, 1}, new int[]{-1, 2, 0}, new int[]{-1, 2, 0}, new int[]{-1, 8, 1}, new int[]{-1, 6, 0}, new int[]{-1, 5, 0}, new int[]{-1, 8, 1}, new int[]{-1, 8, 1}};
                            this.cursorPos[0] = 2;
                            this.cursorPos[1] = 4;
                            // Runs only after the board and the cursor start (2, 4) are in place,
                            // since it receives the freshly built board.
                            searchSolution(this.board, true);
                            break;
                    }
                }
                break;
            case (byte) 5:
                this.overlayImage = null;
                this.needsRedraw = true;
                // Modes 1 and 2 share this reset path; mode 0 uses the `else` branch, which works
                // with `attemptsLeft`, `difficulty` and `restartRequested` instead.
                if (this.gameMode != 0) {
                    // A cornered finish advances the shared level; in mode 2 any other finish
                    // clears the score, and it also drops the level unless `keepLevel` is set.
                    if (this.cornered) {
                        bestScore = (short) (bestScore + 1);
                    } else if (this.gameMode == 2) {
                        this.score = 0;
                        if (!this.keepLevel) {
                            bestScore = 0;
                        }
                    }
                    // By Java precedence this reads as (mode 2 and not `aboutHidden`) or mode 1,
                    // so mode 1 always starts from a zero score.
                    if (this.gameMode == 2 && !this.aboutHidden || this.gameMode == 1) {
                        this.score = 0;
                    }
                    this.levelActive = true;
                    this.matched = false;
                    this.bonusReached = false;
                    this.selectedCell[0] = -1;
                    this.selectedCell[1] = -1;
                    this.bouncing = false;
                    this.bounceOffset = 1;
                    this.alerting = false;
                    this.alertLevel = 0;
                    this.dropping = false;
                    this.dropOffset = 0;
                    if (this.aboutHidden) {
                        this.timeLeft = 90000;
                    } else {
                        // Only the non-`aboutHidden` path makes this extra refresh before the
                        // timer is set; both paths start with the same `timeLeft`.
                        refreshDisplays(false, false, false, false, true);
                        this.timeLeft = 90000;
                    }
                    this.frameCounter = 0;
                    if (this.gameMode == 2 && this.aboutHidden) {
                        // The bonus grows with the level, e.g. `bestScore` 3 gives 7 + 3 × 2 = 13
                        // with the default base and multiplier.
                        this.bonusPoints = this.baseBonus + (bestScore * this.bonusMultiplier);
                    }
                    this.landed = false;
                    this.exploded = false;
                    this.dead = false;
                    this.boosted = false;
                    this.centerX2 = -1;
                    this.defaultLevel = 0;
                    this.currentSpeed = (int) this.defaultSpeed;
                    this.dragonMoving = false;
                    this.cursorCol = -1;
                    this.cursorRow = -1;
                    this.cornered = false;
                    this.cursorCol2 = -1;
                    refreshDisplays(true, false, true, true, false);
                } else {
                    // A restart returns mode 0 to three attempts, difficulty 0, level 0 and a
                    // cleared slot 0 before the cornered check runs.
                    if (this.restartRequested) {
                        this.attemptsLeft = 3;
                        this.difficulty = (byte) 0;
                        bestScore = (short) 0;
                        this.highScores[0] = 0;
                    }
                    // A cornered round moves up one level until `bestScore` reaches 27, the last
                    // of the 28 levels shown in state 8. After that, with `aboutHidden` set, the
                    // level wraps to 0 and difficulty rises, capped at 5.
                    if (this.cornered && !this.restartRequested) {
                        if (bestScore < 27) {
                            bestScore = (short) (bestScore + 1);
                        } else if (this.aboutHidden) {
                            bestScore = (short) 0;
                            this.difficulty = (byte) (this.difficulty + 1);
                            if (this.difficulty > 5) {
                                this.difficulty = (byte) 5;
                            }
                        }
                    }
                    this.chargingB = false;
                    this.restartRequested = false;
                    this.charging = false;
                    this.roundPending = false;
                    this.roundActive = true;
                    this.roundFinished = false;
                    this.progressSaved = false;
                    this.cornered = false;
                    this.lastChoice = (byte) -1;
                    this.ended = false;
                    updateStage();
                    refreshDisplays(false, true, false, false, false);
                }
                // After loading, `state` is set to 1 directly, not through `setState`, so no menu
                // or message is built; `menuItems` and `hintText2` are still null from the reset
                // at the top.
                loadLevel();
                this.currentTile = null;
                System.gc();
                this.state = (byte) 1;
                break;
            case (byte) 6:
                if (this.gameMode == 2) {
                    SoundPlayer.playSound("hearts", false);
                } else {
                    SoundPlayer.playSound("win", false);
                }
                if (!this.aboutHidden) {
                    Game.showOverlay = true;
                }
                this.errorText = "YOU WIN!";
                if (this.aboutHidden) {
                    // Mode 1, or mode 2 with bonus points left or the bonus reached, goes straight
                    // to the high-score view. `cornered` is cleared only after the nested
                    // `setState(9)` returns, because that call does not touch it.
                    if (this.gameMode == 1 || (this.gameMode == 2 && (this.bonusPoints > 0 || this.bonusReached))) {
                        this.hoverState = (byte) 0;
                        setState((byte) 9);
                        this.cornered = false;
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
            case (byte) 7:
                this.errorText = "YOU LOSE!";
                this.cornered = false;
                SoundPlayer.playSound("lose", false);
                // With no continues left, only the "Game Over!" message is shown and no menu,
                // since `menuItems` stays null.
                if (this.continuesLeft <= 0) {
                    this.hintText2 = "Game Over!";
                    break;
                } else if (this.aboutHidden) {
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
                // Shows the level one-based, e.g. `bestScore` 0 prints "Level <1> (1 to 28)".
                this.hintText2 = "Level <" + (bestScore + 1) + "> (1 to " + 28 + ")";
                break;
            case 9:
                this.hintText2 = null;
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
                // `cursorCol2` to 2.
                if ((this.gameMode == 1 || (this.gameMode == 2 && this.bonusPoints >= 0 && !this.cheated)) && this.score > this.highScores[offset + 6]) {
                    newHighScore = true;
                    this.cursorCol2 = (byte) 3;
                    if (this.score > this.highScores[offset + 4]) {
                        this.highScores[offset + 6] = this.highScores[offset + 5];
                        this.highScores[offset + 5] = this.highScores[offset + 4];
                        this.highScores[offset + 4] = (short) this.score;
                        this.cursorCol2 = (byte) 1;
                    } else if (this.score > this.highScores[offset + 5]) {
                        this.highScores[offset + 6] = this.highScores[offset + 5];
                        this.highScores[offset + 5] = (short) this.score;
                        this.cursorCol2 = (byte) 2;
                    } else {
                        this.highScores[offset + 6] = (short) this.score;
                    }
                    // The table is saved only when it changed.
                    GameState.instance.saveState(true, false);
                }
                // Under `aboutHidden`, every outcome sets `cornered`; the "not really trying"
                // outcome also zeroes `bonusPoints`.
                if (this.aboutHidden) {
                    if (this.gameMode == 2 && this.bonusPoints <= 0 && !this.bonusReached) {
                        this.hintText2 = "Great job!";
                        this.cornered = true;
                        break;
                    } else if (newHighScore) {
                        this.hintText2 = "Congratulations! You got a high score!";
                        this.cornered = true;
                        break;
                    } else {
                        this.hintText2 = "You're not really trying. And it shows.";
                        this.cornered = true;
                        this.bonusPoints = 0;
                        break;
                    }
                } else if (this.cornered) {
                    this.hintText2 = "You did it! You just earned a little extra confidence for next time!";
                    this.cornered = true;
                    break;
                } else {
                    switch (this.gameMode) {
                        case 1:
                            this.hintText2 = "Sorry, but all your lies have caught up with you!";
                            break;
                        case 2:
                            this.hintText2 = "Sorry, but it looks like two girls are too much for you to handle!";
                            break;
                        default:
                            this.hintText2 = "Too Bad - better luck next round!";
                            break;
                    }
                }
                break;
            case 11:
                // `lastDirection` picks the confirmation text; the early return skips the shared
                // tail, so this confirm dialog is not replaced by a menu or message.
                if (this.lastDirection == 3) {
                    this.iconSprite = MenuDialog.createConfirm("Return to Main Menu?", false, (byte) 2);
                } else if (this.lastDirection == 4) {
                    this.iconSprite = MenuDialog.createConfirm("Return to Menu?", false, (byte) 2);
                } else if (this.lastDirection == 5) {
                    this.iconSprite = MenuDialog.createConfirm("Skip minigame?", false, (byte) 2);
                } else if (this.lastDirection == 2) {
                    this.iconSprite = MenuDialog.createConfirm("Quit minigame?", false, (byte) 2);
                } else {
                    this.iconSprite = MenuDialog.createConfirm("Quit the game?", false, (byte) 2);
                }
                this.iconSprite.confirmMode = true;
                return;
            case 12:
                // Three cornered results in total show the extra-confidence message; a cornered
                // result before that stores `bestScore` + 1 in slot `gameMode` and shows nothing.
                if (this.cornered) {
                    this.moveCount++;
                }
                if (this.moveCount == 3) {
                    this.hintText2 = "You did it! You just earned a little extra confidence for next time!";
                    break;
                } else if (this.cornered) {
                    short s = (short) (bestScore + 1);
                    this.highScores[this.gameMode] = s;
                    this.progressSaved = true;
                    break;
                } else {
                    this.hintText2 = "Sorry, but you got caught in the act!!!";
                    break;
                }
            case 13:
                // Same confirm-and-return pattern as state 11, limited to the main-menu and skip
                // prompts.
                if (this.lastDirection == 3) {
                    this.iconSprite = MenuDialog.createConfirm("Return to Main Menu?", false, (byte) 2);
                } else if (this.lastDirection == 5) {
                    this.iconSprite = MenuDialog.createConfirm("Skip minigame?", false, (byte) 2);
                }
                this.iconSprite.confirmMode = true;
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
                this.iconSprite = MenuDialog.createMenu(this.menuItems, (byte) 1, Display.screenHeight - 0, this.errorText, 0);
                // Uses the parameter, so only a direct entry into state 2 swaps the "Sound: Off"
                // placeholder for the current `soundLabel`.
                if (state == 2) {
                    this.iconSprite.replaceItem("Sound: Off", this.soundLabel);
                }
            }
        } else if (this.hintText2 != null) {
            showMessage(this.hintText2, (byte) 2, true);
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
        int length = 0;
        char[] chars;
        int textWidth;
        // Box is the text width plus a margin, capped to the screen width
        int width = (textWidth = MenuDialog.measureText(chars = message.toCharArray(), 0, chars.length, true)) + 8 > Display.screenWidth - 2 ? Display.screenWidth - 2 : textWidth + 8;
        // Centring uses a right shift as a halving, e.g. text 100 wide on a 176-pixel screen gives
        // width 108 and x = (176 - 108) >> 1 = 34; text 200 wide is capped at 174, giving x = 1.
        this.dialog = MenuDialog.createMessageBox(false, Display.screenWidth - width >> 1, (Display.screenHeight - 0 >> 1) + 0, width, Display.screenHeight - 0, message, 1, (byte) 2, 11719152, 0, dismissCountdown, true);
        this.dialog.tapDismiss = tapDismiss;
    }
}
