/*
 * Holds the whole state of a grid puzzle game with two modes and drives it one frame at a time.
 * updateFrame advances the timers and the rotate, clear and shift animations, finishes completed
 * moves and checks for the end of the game. It then applies one cursor or action input, which
 * comes either from the player or from the scripted gridScores table. In mode 2, searchSolution
 * looks for a path; classifyMove grades it, resolveMove applies it, and updateAnimation plays it
 * out over many frames by sliding a marker along a meter centred on meterCenter. Nearly every
 * field is a flag or counter shared across these methods, so the order in which they are set and
 * cleared matters.
 */
import javax.microedition.lcdui.Image;

/**
 * Board indices step by 2 for cells: the cursor always moves in steps of 2, and odd offsets such
 * as board[cursor[0] + 1] address the slots between cells.
 */
public final class Settings extends GameScreen {
    /**
     * Milliseconds gathered toward the next one-second countdown tick; updateAnimation sets it to
     * 0 while an effect runs, so the clock loses that time.
     */
    public int frameCounter = 0;
    public byte hoverState = -1;
    public boolean animating = false;
    public boolean paused = false;
    public int fallCount = 0;
    public int counter = 0;
    public final String[] menuLabels = {"Cover Up", "Spin Control", "Meet Ups"};
    /**
     * Ten entries; updateFrame uses highScores[9] and highScores[6] as the thresholds for the
     * end-of-game choice.
     */
    public static short[] highScores = new short[10];
    public byte state;
    public byte subState = -1;
    public int gameMode;
    /**
     * Sound cue played by Sounds.play each time the pop phase starts.
     */
    public String cueName;
    /**
     * Milliseconds since the previous frame; every timer decrement and animation step below scales
     * by it.
     */
    public long frameDelta;
    public int score;
    public int energy = 0;
    public int startLevel = 7;
    public int comboCount = 0;
    public boolean movedThisTick = true;
    public boolean autoPlaying = false;
    public boolean firstPass = true;
    /**
     * When comboCount reaches this value during a held demo row, the demo switches to state 3.
     */
    public int focusIndex = -1;
    /**
     * Current row of gridScores in the demo script; -1 before the first row.
     */
    public int lastIndex = -1;
    /**
     * Demo script rows: element [1] is the action to inject, and element [2] == 1 means hold on
     * that row instead of moving on.
     */
    public int[][] gridScores = null;
    /**
     * Milliseconds left before the demo takes its next scripted action.
     */
    public long demoDelay = -1L;
    public Image cachedImage = null;
    public boolean needsRedraw = false;
    public static int unlockScore = 0;
    public static short storedValue = 0;
    public Popup defaultPopup;
    public Popup activePopup;
    public byte[][] wallGrid;
    public Image[] tileImages;
    /**
     * Counts down from 500 ms; blinkOn flips each time it runs out.
     */
    public int blinkTimer = 500;
    public boolean blinkOn = true;
    public Renderer renderer;
    /**
     * Milliseconds left in the current board animation; while above 0, updateFrame only advances
     * progress counters and returns.
     */
    public int aniFrame;
    /**
     * Row and column of the block last acted on, or {-1, -1} when none.
     */
    public byte[] selectedCell = {-1, -1};
    public int[] markers;
    public boolean matched;
    public boolean pendingCheck;
    /**
     * Milliseconds of play left; it drops by 1000 every second, bonuses add to it, and resolveMove
     * clamps it at 0.
     */
    public long timeRemaining;
    /**
     * Milliseconds to wait before a pending check runs; each move resets it to 400, and only
     * updateFrame counts it down.
     */
    public static int checkDelay = 400;
    /**
     * Rotate progress goes up to 20, shift progress up to 20 and clear progress up to 4; each is
     * capped at its top value while its animation runs.
     */
    public int rotateProgress = 0;
    public int shiftProgress = 0;
    public int clearProgress = 0;
    public boolean clearing = false;
    public boolean rotating = false;
    public boolean shifting = false;
    public boolean unlocked = false;
    public byte lastChoice = -1;
    /**
     * Filled by the path search with at most six entries; classifyMove and resolveMove read
     * chainSides[0] as the direction, where 1 means the left target.
     */
    public byte[] chainCells = new byte[6];
    public byte[] chainSides = new byte[6];
    public byte chainCount = 0;
    public byte chainStep = 0;
    /**
     * Start point (row, column) handed to findPath; searchSolution rewrites it for every row it
     * tries.
     */
    public byte[] probe = new byte[2];
    public boolean whipped = false;
    public int effectTimer;
    /**
     * The meter runs from 0 to meterCenter << 1 (0 to 14 with the default 7); reaching either end
     * triggers "Whipped!".
     */
    public byte meterCenter = 7;
    /**
     * Meter steps still to slide; updateAnimation runs one slide phase per step.
     */
    public byte meterSteps = 0;
    public int leftTarget = -1;
    public int rightTarget = -1;
    /**
     * markerX is the marker's current x; each meter step moves it by markerStep toward leftTarget
     * or rightTarget.
     */
    public int markerX = -1;
    public int markerStep = -1;
    public int meterPosition = meterCenter;
    public boolean flashOn = false;
    public boolean flashing = false;
    public boolean bonusTime = false;
    public int travelDistance;
    /**
     * Milliseconds the banner stays up after a move is resolved.
     */
    public int bannerTimer = 2000;
    public int flashTimer = 200;
    public byte chainDepth;
    public byte fillStage;
    public boolean showBanner;
    public boolean introPhase;
    public boolean pulsePhase;
    public boolean dropping;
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
     * Indexed by matchType 0 to 4; type 4, a chain that leaves in mixed directions, costs 5
     * points, and resolveMove floors the score at 0.
     */
    public static final int[] MATCH_POINTS = {0, 20, 50, 100, -5};
    /**
     * Added to timeRemaining exactly as listed, again indexed by matchType.
     */
    public static final int[] MATCH_TIME_BONUS = {0, 0, 5, 10, 0};
    public byte matchType;
    public boolean challengeMode;

    /**
     * Applies the result of the last match: score, time and energy changes,
     * and starts the meter animation.
     * @param demo true while the demo script is playing
     */
    private void resolveMove(boolean demo) {
        this.showBanner = true;
        this.bannerTimer = 2000;
        // The meter moves one step per matchType level, so a type 3 match slides three steps
        // unless the clamp below trims it.
        this.meterSteps = this.matchType;
        int offset = 0;
        // keep the meter inside its range
        if (this.chainSides[0] == 1) {
            int excess;
            // Left-side clamp: with meterPosition 2 and 3 steps, excess is -1, so the steps drop
            // to 2 and the marker stops exactly at 0.
            if ((excess = this.meterPosition - this.meterSteps) < 0) {
                this.meterSteps += excess;
            }
        } else {
            int excess;
            if ((excess = this.meterPosition + this.meterSteps) > this.meterCenter << 1) {
                this.meterSteps -= excess;
            }
        }
        if (!demo) {
            int points = MATCH_POINTS[this.matchType];
            int bonus = MATCH_TIME_BONUS[this.matchType];
            // Types 1 to 3 drain energy by their own value and type 4 gives one back; energy 2
            // after a type 3 match gives -1, which is clamped to 0.
            if (this.matchType < 4) {
                this.energy -= this.matchType;
            } else {
                ++this.energy;
            }
            if (this.energy < 0) {
                this.energy = 0;
            }
            this.score += points;
            this.timeRemaining += (long) bonus;
        }
        // Only a single-direction match (types 1 to 3) starts the travel, rise, pop and slide
        // chain; the other types play only intro and pulse.
        if (this.matchType >= 1 && this.matchType <= 3) {
            this.slideDirection = this.chainSides[0];
            this.travelPhase = true;
            this.effectTimer = 350;
            int target = this.slideDirection == 1 ? this.leftTarget : this.rightTarget;
            // The absolute gap from markerX to the chosen target, narrowed to a byte before
            // updateAnimation uses it as the travel length.
            this.travelDistance = target > this.markerX ? (int) (byte) (target - this.markerX) : (int) (byte) (this.markerX - target);
            // A type 1 match travels 10 units less than the full gap, and updateAnimation sends it
            // straight from travel to pop.
            if (this.matchType == 1) {
                this.travelDistance -= 10;
            }
        } else {
            this.introPhase = true;
            this.effectTimer = 500;
        }
        // While bonusTime is set, every real move adds another 5000 ms on top of the table bonus.
        if (!demo && this.bonusTime) {
            this.timeRemaining += 5000L;
        }
        if (this.score < 0) {
            this.score = 0;
        }
        if (this.timeRemaining < 0L) {
            this.timeRemaining = 0L;
        }
        if (!demo) {
            this.refreshDisplays(true, false, true, true, false);
        }
    }

    /**
     * Grades the queued chain: a count of 3 with sides [1,1,1] gives type 3, a count of 2 with
     * matching sides gives type 2, and any side that differs from chainSides[0], as in [1,2],
     * gives type 4 whatever the count.
     */
    private void classifyMove() {
        this.matchType = 1;
        // Only the first count entries are compared, so the leftover -1 slots reset by
        // searchSolution play no part.
        byte count = this.countQueued((byte) 2);
        for (byte index = 0; index < count; ++index) {
            if (this.chainSides[index] != this.chainSides[0]) {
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
     * markMatches and adjustCell on the cell and increments chainDepth. It then follows every open
     * side of the cell's shape to the neighbouring cell. It returns true if markMatches succeeded
     * here or if any deeper call returned true.
     */
    private boolean scanMatches(byte[][] board, byte row, byte col, byte target) {
        byte[] origin = new byte[]{row, col};
        int matchCount = 0;
        int visited = 0;
        boolean found = this.markMatches(board, origin, target) != -1;
        this.adjustCell(board, origin, target);
        this.chainDepth++;
        byte[] shape = this.getPieceShape(board, origin);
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
                    byte cellClass;
                    boolean deeper;
                    if (this.getPieceShape(board, new byte[]{nextRow, nextCol})[opposite] == 1
                            && (cellClass = this.getCellClass(board, new byte[]{nextRow, nextCol})) != target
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
     * probe fails, a second findPath runs from column length - 4 with mode 2. Its result is
     * ignored, and the loop moves on to the next row.
     */
    private boolean searchSolution(byte[][] board, boolean checkOnly) {
        this.clearMarks(board);
        for (byte row = 0; row < board.length; row += 2) {
            this.probe[0] = row;
            this.probe[1] = 2;
            for (byte index = 0; index < this.chainCells.length; index++) {
                this.chainCells[index] = -1;
                this.chainSides[index] = -1;
            }
            this.chainCount = 0;
            this.chainStep = 0;
            if (this.findPath(board, this.probe, (byte) 1)) {
                if (!checkOnly) {
                    this.clearing = true;
                    this.aniFrame = 1000;
                    this.matched = true;
                    this.classifyMove();
                    this.clearChainAt(board, this.probe[0], this.probe[1]);
                    this.removeMarked(board);
                }
                return true;
            }
            this.chainDepth = 0;
            this.probe[1] = (byte) (board[0].length - 4);
            this.findPath(board, this.probe, (byte) 2);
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
            this.frameCounter = 0;
            if (this.introPhase) {
                this.needsRedraw = true;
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
                this.needsRedraw = true;
                int step = 4 * (int) this.frameDelta / 1200;
                this.pulseFrame += step > 0 ? step : 1;
                if (this.pulseFrame >= 4) {
                    this.pulseFrame = 0;
                }
            }
            if (this.travelPhase) {
                this.needsRedraw = true;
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
                this.needsRedraw = true;
                int step = 5 * (int) this.frameDelta / 500;
                this.riseFrame += step > 0 ? step : 1;
                if (this.riseFrame >= 5) {
                    this.riseFrame = 5;
                }
            }
            if (this.popPhase) {
                this.needsRedraw = true;
                int step = 2 * (int) this.frameDelta / 500;
                this.popFrame += step > 0 ? step : 1;
                if (this.popFrame >= 2) {
                    this.popFrame = 2;
                }
            }
            if (this.slidePhase) {
                this.needsRedraw = true;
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
                Sounds.play(this.cueName, false);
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
            Sounds.play(this.cueName, false);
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
        if (this.flashing) {
            if (this.flashTimer <= 0) {
                this.flashOn = !this.flashOn;
                this.flashTimer = 200;
            } else {
                this.flashTimer = (int) (this.flashTimer - this.frameDelta);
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
        if (!demo && this.activePopup == null) {
            // The countdown advances only in real play while no popup is open.
            this.frameCounter = (int) ((long) this.frameCounter + this.frameDelta);
            if (this.frameCounter >= 1000) {
                this.timeRemaining -= 1000L;
                this.refreshDisplays(false, false, true, false, false);
                this.frameCounter = 0;
            }
        }
        //  Reset the redraw flag for this frame
        this.needsRedraw = false;
        //  Banner timer and meter effects
        if (this.gameMode == 2) {
            if (this.showBanner) {
                this.bannerTimer = (int) ((long) this.bannerTimer - this.frameDelta);
                if (this.bannerTimer < 0) {
                    this.showBanner = false;
                } else {
                    this.bannerTimer = (int) ((long) this.bannerTimer - this.frameDelta);
                }
            }
            // In mode 2, while a meter effect plays, this skips the blink, the animations, the end
            // checks and all input.
            if (this.updateAnimation()) {
                return;  // effect still playing, wait
            }
        }
        //  Toggle the blink state every 500 ms
        this.blinkTimer = (int) ((long) this.blinkTimer - this.frameDelta);
        if (this.blinkTimer <= 0) {
            this.blinkTimer = 500;
            this.blinkOn = !this.blinkOn;
        }
        //  Animation handling (rotate/clear/shift animations)
        if (this.aniFrame > 0) {
            if (this.rotating) {
                this.needsRedraw = true;
                // Rotation reaches 20 in about 150 ms; at frameDelta 50 it gains 20 * 50 / 150 = 6
                // per frame.
                int step = 20 * (int) this.frameDelta / 150;
                this.rotateProgress += step > 0 ? step : 1;
                if (this.rotateProgress > 20) {
                    this.rotateProgress = 20;
                }
            }
            if (this.clearing) {
                this.needsRedraw = true;
                if (this.gameMode == 1) {
                    int step = 4 * (int) this.frameDelta / 200;
                    this.clearProgress += step > 0 ? step : 1;
                    if (this.clearProgress > 4) {
                        this.clearProgress = 4;
                    }
                } else if (this.fillStage <= 8) {
                    int step = 4 * (int) this.frameDelta / 1000;
                    // fillRows runs step + 1 times per frame, stopping once fillStage reaches 12;
                    // at frameDelta 50, step is 0, so there is one call per frame.
                    for (byte count = 0; count <= step && this.fillStage < 12; ++count) {
                        this.fillRows(board);
                    }
                } else {
                    this.dropping = true;
                    int step = 4 * (int) this.frameDelta / 1000;
                    this.clearProgress += step > 0 ? step : 1;
                    if (this.clearProgress > 4) {
                        // Once clearProgress passes 4, the clear animation is cut short by zeroing
                        // aniFrame.
                        this.aniFrame = 0;
                    }
                }
            }
            if (this.shifting) {
                this.needsRedraw = true;
                int step = 20 * (int) this.frameDelta / 80;
                this.shiftProgress += step > 0 ? step : 1;
                if (this.shiftProgress > 20) {
                    this.shiftProgress = 20;
                }
            }
            this.aniFrame = (int) ((long) this.aniFrame - this.frameDelta);
            return;
        }
        // The first frame after the rotation snaps progress to 20 and redraws; the frame after
        // that commits the swap. The swap happens only while time remains or in the demo.
        if (this.rotating) {
            if (this.rotateProgress < 20) {
                this.rotateProgress = 20;
                this.needsRedraw = true;
                return;
            }
            if (this.timeRemaining >= 1L || demo) {
                // rotateBlock takes the column first and the row second, so the cursor is passed
                // reversed.
                this.rotateBlock(board, cursor[1], cursor[0]);
                checkDelay = 400;
                this.rotateProgress = 1;
                this.selectedCell[0] = -1;
                this.selectedCell[1] = -1;
                this.rotating = false;
                this.resolveMatches(board);
            }
        }
        // Ends the clear: mode 2 applies the scoring first, and fillStage goes back to 2 for the
        // next clear.
        if (this.clearing) {
            if (this.gameMode == 2) {
                this.resolveMove(demo);
            }
            this.clearProgress = 0;
            this.clearing = false;
            this.dropping = false;
            this.fillStage = 2;
            this.resolveMatches(board);
            // If fillEmptyColumns returns true, the frame ends without queuing a new check.
            if (this.fillEmptyColumns(board)) {
                return;
            }
            this.pendingCheck = true;
        }
        if (this.shifting) {
            if (this.gameMode == 2) {
                this.shiftDown(board);
            } else {
                this.collapseColumns(board);
            }
            this.shiftProgress = 0;
            this.shifting = false;
            this.resolveMatches(board);
        }
        // This is the only place checkDelay is counted down, so a pending check waits for both the
        // animations and this delay.
        if (checkDelay > 0) {
            checkDelay = (int) ((long) checkDelay - this.frameDelta);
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
            if (this.activePopup != null) {
                // lastChoice holds the state chosen by the "Whipped!" or "Time's Up!" branch, so
                // closing the popup goes there; with no choice it goes to state 7.
                if (this.lastChoice != -1) {
                    this.setState(this.lastChoice);
                    this.lastChoice = -1;
                    return;
                }
                this.activePopup = null;
                this.setState((byte) 7);
                return;
            }
            // The message stays up for 3000 ms through the animation branch; in challenge mode,
            // the score against highScores[9] picks state 10 or 7 for later.
            if (this.gameMode == 2 && (this.meterPosition == 0 || this.meterPosition == this.meterCenter << 1)) {
                this.showMessage("Whipped!", (byte) 2, false);
                this.aniFrame = 3000;
                this.slidePhase = false;
                this.effectTimer = 0;
                this.whipped = true;
                if (this.challengeMode) {
                    if (this.score >= highScores[9]) {
                        this.lastChoice = 10;
                        return;
                    }
                    this.lastChoice = 7;
                }
                return;
            }
            if (!this.challengeMode && this.gameMode == 1 && !this.unlocked && this.score >= unlockScore) {
                this.unlocked = true;
            }
            // && binds tighter than ||, so this fires when time has run out with no check pending
            // and no match waiting, or, in mode 2, when energy has run out at any time.
            if (this.timeRemaining <= 0L && !this.pendingCheck && !this.matched || this.energy <= 0 && this.gameMode == 2) {
                if (this.timeRemaining <= 0L) {
                    this.showMessage("Time's Up!", (byte) 2, false);
                    this.aniFrame = 3000;
                    // In challenge mode, a score not above the mode's threshold returns here
                    // without setting lastChoice.
                    if (this.challengeMode && (this.gameMode == 1 && this.score <= highScores[6] || this.gameMode == 2 && this.energy > 0 && this.score <= highScores[9])) return;
                    this.lastChoice = 10;
                    if (this.lastChoice != -1) return;
                    this.setState((byte) 10);
                    return;
                }
                // The energy run-out path goes straight to state 6 in challenge mode and to state
                // 10 otherwise.
                this.unlocked = true;
                if (this.challengeMode) {
                    this.setState((byte) 6);
                    return;
                }
                this.setState((byte) 10);
                return;
            }
        }
        //  Post-move resolution (fill gaps, check cascades)
        if (this.matched) {
            this.needsRedraw = true;
            this.matched = false;
            // After a match the board refills, then pendingCheck is set, so cascades are checked
            // again after checkDelay.
            if (this.gameMode == 2) {
                this.fillPuzzle(board, false, true, demo);
            } else {
                this.fillBoard(board, false, true, demo);
            }
            if (this.fillEmptyColumns(board)) {
                return;
            }
            this.pendingCheck = true;
            return;
        }
        // Mode 2 looks for a complete path; the other mode calls markRuns.
        if (this.pendingCheck && checkDelay <= 0) {
            this.pendingCheck = false;
            if (this.gameMode == 2) {
                this.needsRedraw = true;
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
                this.movedThisTick = false;
                // An action 8 during a held row ends the hold and makes the next row run at once.
                if (this.autoPlaying && action == 8) {
                    this.autoPlaying = false;
                    this.firstPass = false;
                    this.demoDelay = 0L;
                }
                if (!this.autoPlaying) {
                    if (this.demoDelay <= 0L) {
                        // A fresh pass holds when it sits before the first row or on the last row,
                        // and otherwise holds only if the current row has [2] == 1.
                        if (this.firstPass && (this.lastIndex >= this.gridScores.length - 1 || this.lastIndex < 0)) {
                            this.autoPlaying = true;
                        } else if (this.firstPass) {
                            this.autoPlaying = this.gridScores[this.lastIndex][2] == 1;
                        }
                        if (!this.autoPlaying) {
                            // Moves to the next row and injects its action after 600 ms; running
                            // past the end wraps lastIndex to 0 and switches to state 3.
                            ++this.lastIndex;
                            this.firstPass = true;
                            if (this.lastIndex >= this.gridScores.length) {
                                this.lastIndex = 0;
                                this.setState((byte) 3);
                                return;
                            }
                            moveAllowed = 1;
                            this.demoDelay = 600L;
                            action = this.gridScores[this.lastIndex][1];
                        } else if (this.lastIndex >= 0 && this.gridScores[this.lastIndex][2] == 1) {
                            ++this.comboCount;
                            if (this.comboCount == this.focusIndex) {
                                this.comboCount = -1;
                                this.setState((byte) 3);
                            }
                            this.movedThisTick = true;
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
                    // The orientation cycles from 0 to getConnectionCount - 1 and wraps; with a
                    // count of 4, the value 3 becomes 0.
                    byte next = value == this.getConnectionCount(board, cursor) - 1 ? (byte) 0 : (byte) (value + 1);
                    board[cursor[0] + 1][cursor[1]] = next;
                    this.pendingCheck = true;
                    checkDelay = 400;
                    this.needsRedraw = true;
                    this.selectedCell[0] = cursor[0];
                    this.selectedCell[1] = cursor[1];
                    return;
                }
            }
        } else {
            //  Demo script: take the next scripted action once the delay has passed
            if (demo) {
                moveAllowed = 0;
                this.movedThisTick = false;
                if (this.autoPlaying && action == 8) {
                    this.autoPlaying = false;
                    this.firstPass = false;
                    this.demoDelay = 0L;
                }
                if (!this.autoPlaying) {
                    if (this.demoDelay <= 0L) {
                        if (this.firstPass && (this.lastIndex >= this.gridScores.length - 1 || this.lastIndex < 0)) {
                            this.autoPlaying = true;
                        } else if (this.firstPass) {
                            this.autoPlaying = this.gridScores[this.lastIndex][2] == 1;
                        }
                        if (!this.autoPlaying) {
                            ++this.lastIndex;
                            this.firstPass = true;
                            if (this.lastIndex >= this.gridScores.length) {
                                this.lastIndex = 0;
                                this.setState((byte) 3);
                                return;
                            }
                            moveAllowed = 1;
                            // This mode waits 1000 ms between scripted actions instead of 600.
                            this.demoDelay = 1000L;
                            action = this.gridScores[this.lastIndex][1];
                        } else if (this.lastIndex >= 0 && this.gridScores[this.lastIndex][2] == 1) {
                            ++this.comboCount;
                            if (this.comboCount == this.focusIndex) {
                                this.comboCount = -1;
                                this.setState((byte) 3);
                            }
                            this.movedThisTick = true;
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
                    // aniFrame 150 matches the 150 ms rotate rate.
                    board[cursor[0] + 1][cursor[1] + 1] = 6;
                    board[cursor[0] + 1][cursor[1] + 3] = 7;
                    board[cursor[0] + 3][cursor[1] + 1] = 8;
                    board[cursor[0] + 3][cursor[1] + 3] = 5;
                    this.aniFrame = 150;
                    this.rotating = true;
                    this.needsRedraw = true;
                    this.selectedCell[0] = cursor[0];
                    this.selectedCell[1] = cursor[1];
                    this.pendingCheck = true;
                    return;
                }
            }
        }
    }

    /**
     * Turns the four cells of a block clockwise, with corners 2 apart, row n2 and column n;
     * [[a,b],[c,d]] becomes [[c,a],[d,b]].
     */
    public final void rotateBlock(byte[][] byArray, int n, int n2) {
        byte by = byArray[n2][n];
        byArray[n2][n] = byArray[n2 + 2][n];
        byArray[n2 + 2][n] = byArray[n2 + 2][n + 2];
        byArray[n2 + 2][n + 2] = byArray[n2][n + 2];
        byArray[n2][n + 2] = by;
    }

    /**
     * Scans wallGrid cells on even indices and counts runs of equal values downward and to the
     * right from each one. It returns false as soon as any run reaches three cells, and true when
     * no such run exists. For example, three 2s stacked in one column give a vertical count of 3,
     * so the method returns false.
     */
    private boolean isBoardStable() {
        for (int i = 0; i < this.wallGrid.length; i += 2) {
            for (int j = 0; j < this.wallGrid[0].length; j += 2) {
                byte value = this.wallGrid[i][j];
                int vertical = 0;
                for (int k = i; k < this.wallGrid.length && this.wallGrid[k][j] == value; k += 2) {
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
                for (int n = j; n < this.wallGrid[0].length && this.wallGrid[i][n] == value; n += 2) {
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
}
