/*
 * Runs a minigame screen as a state machine coded in bytes. handleKey takes a coordinate and a key
 * code, branches on the current state and moves between states through setState: loading, start
 * menu, play, pause, rules, level picker, scores, end dialogs and confirmations. Three game modes
 * share the screen: mode 0 plays through takeTurn and modes 1 and 2 through updateFrame, on either
 * the live boards or separate rules-screen boards. Many fields are pairs of a live value and a
 * saved copy, which the rules screen copies back when it closes. The private helpers work on grids
 * stored at twice the logical size, so each cell owns a 2×2 block, cells are 2 apart, and the odd
 * slot of a block holds a visit marker.
 */
import javax.microedition.lcdui.Image;

public final class Settings extends GameScreen {
    /**
     * Tells a confirmed exit where to go, read in states 11 and 13: 1 quits the application, 2 and
     * 5 pop the screen, 3 goes to screen 3, and 4 returns to state 0 with flagO2 set.
     */
    public byte lastDirection = -1;
    /**
     * Holds the state to return to when a rules, score or confirmation screen is dismissed; states
     * 0, 2, 6 and 7 record themselves here while handling a key.
     */
    public byte hoverState = -1;
    /**
     * While true, each state-9 call moves counter one step.
     */
    public boolean animating = false;
    /**
     * Gives the direction of counter in state 9; true means counting down.
     */
    public boolean paused = false;
    /**
     * Counts down to the next counter step in state 9; it is reset to 2 after each step and
     * otherwise reduced by elapsedTime.
     */
    public int fallCount = 0;
    /**
     * Swings between 0 and 6 in state 9: it rises until it passes 5, which sets paused, then falls
     * until it reaches 0, which clears paused.
     */
    public int counter = 0;
    /**
     * Holds the hint overlay titles, indexed by gameMode in state 4.
     */
    public final String[] menuLabels = {
        "Cover Up",
        "Spin Control",
        "Meet Ups"
    };
    /**
     * Static, so shared by every instance; in state 8 the entry for gameMode is the picker's upper
     * wrap limit, except in modes 0 and 2, which use 27.
     */
    public static short[] highScores = new short[10];
    /**
     * Holds the state code that handleKey branches on; this code changes it only through setState.
     */
    public byte state;
    public byte cursorCol2 = -1;
    /**
     * Set to true only around the setState call in the key-99 branch of state 1 and cleared again
     * right after it.
     */
    public boolean cheated = false;
    /**
     * cursorX2, cursorY2 and cursorCol2 go back to -1 when the score screen is closed.
     */
    public int cursorX2 = -1;
    public int cursorY2 = -1;
    /**
     * Static bit set where bit n stands for gameMode n; while that bit is 0, starting a game from
     * the menu also calls saveSlotState, unless aboutHidden is set.
     */
    public static byte clearFlag = 0;
    /**
     * Takes values 0, 1 and 2; mode 0 plays through takeTurn, modes 1 and 2 through updateFrame.
     */
    public int gameMode;
    /**
     * Names the sound chosen per mode in state 4; it is passed to SoundPlayer.setSound again
     * whenever sound is turned back on.
     */
    public String levelName;
    /**
     * Reset to 0 on every handleKey call except in states 1 and 3.
     */
    public long idleTime;
    /**
     * Subtracted from fallCount in state 9 between counter steps.
     */
    public long elapsedTime;
    public int score;
    public int baseBonus = 7;
    public int comboCount = 0;
    /**
     * board, boardB, boardC, difficultyLevels, lastMove and cursorPos are the rules-screen
     * counterparts of the play fields; they go to takeTurn or updateFrame with the last argument
     * true.
     */
    public byte[][] board = (byte[][]) null;
    /**
     * isDragging through hintE and savedTargetX through hintDelay are mode 0 values that leaving
     * the rules screen copies back into live fields, for example fadeOut into flagP and
     * isAnimating into chargingB.
     */
    public boolean isDragging = false;
    public boolean isAnimating = false;
    public boolean fadeIn = false;
    public boolean fadeOut = false;
    public boolean hintB = false;
    public boolean hintC = false;
    public boolean hintD = false;
    public boolean hintE = false;
    public int savedTargetX = -1;
    public int savedTargetY = -1;
    public int moveDelay = -1;
    public int dropDelay = -1;
    public int flashDelay = -1;
    public int hintDelay = -1;
    public byte[][] boardB = (byte[][]) null;
    public byte[][] boardC = (byte[][]) null;
    public byte[] difficultyLevels = {
        0,
        1,
        3
    };
    public int lastMove = -1;
    /**
     * flagO through savedCount are mode 2 copies restored when the rules screen closes, for
     * example pointerX into centerX2, savedPos into currentSpeed and savedCount into defaultPhase.
     */
    public boolean flagO = false;
    public boolean flagP2 = false;
    public boolean flagQ = false;
    public int pointerX = -1;
    public byte pointerY = -1;
    public int savedPos = -1;
    public boolean flagR = false;
    public boolean flagS = false;
    public boolean dialogOpen = false;
    public byte phase = 0;
    public boolean flagU = false;
    public boolean flagV = false;
    public boolean flagW = false;
    public byte levelIndex = -1;
    public byte savedCount = 2;
    public boolean extraLife = false;
    /**
     * flagY through flagD are restored into bonusReached, matched, flagH, flagJ, flagK and flagI;
     * mode 2 uses all of them except flagB, and mode 1 all except flagY.
     */
    public boolean flagY = false;
    public boolean flagZ = false;
    public boolean flagA = false;
    public boolean flagB = false;
    public boolean flagC = false;
    public boolean flagD = false;
    public byte[] cursorPos = {
        -1,
        -1
    };
    /**
     * Both images are cleared and needsRedraw is set when the rules screen closes.
     */
    public Image backgroundImage = null;
    public Image overlayImage = null;
    public boolean needsRedraw = false;
    /**
     * Static value of the state-8 picker; keys 2 and 5 step it, and it wraps within 0 to the
     * limit; a non-zero value sets flagW2 when the picker is confirmed.
     */
    public static short bestScore = 0;
    /**
     * Built in state 4, titled by menuLabels[gameMode].
     */
    public MenuDialog hintOverlay;
    /**
     * Dialog tested with isHit in states 2, 6 to 10 and 12; state 1 opens pause only while it is
     * null.
     */
    public MenuDialog dialog;
    /**
     * Option menu whose exact selectedItem text picks the action in states 0, 2, 3, 6, 7, 11 and
     * 13.
     */
    public MenuDialog iconSprite;
    public MenuDialog altButton;
    public byte boardWidth2;
    public byte boardHeight2;
    /**
     * Live play board that generateBoard allocates at twice boardHeight2 by twice boardWidth2.
     */
    public byte[][] wallGrid;
    /**
     * Reader over minigames.dat, created anew each time state 4 runs.
     */
    public ResourceReader animator;
    public int animFrame;
    /**
     * Live cursor passed to updateFrame during play in modes 1 and 2.
     */
    public byte[] cursor = {-1, -1};
    public byte[] selectedCell = {-1, -1};
    public byte bonusType;
    
    /**
     * bonusTable and bonusType go to takeTurn together with wallGrid, boardD and boardE during
     * mode 0 play.
     */
    public byte[] bonusTable;
    public byte[][] boardD;
    public byte[][] boardE;

    public boolean matched;
    public boolean flagH;
    /**
     * Set to 20, with animFrame at 0, before the single update run when the rules screen closes in
     * mode 1.
     */
    public int bounceOffset = 0;
    public boolean flagI = false;
    public boolean flagJ = false;
    public boolean flagK = false;
    public boolean flagL = false;
    public boolean flagM = true;
    public boolean flagN = false;
    public int boardWidth = -1;
    public int boardHeight = -1;
    public int leftBound = -1;
    public int bottomEdge = -1;
    public int centerX = -1;
    public int bottomBound = -1;
    /**
     * Refilled to 3 whenever the continue entry is chosen.
     */
    public int attemptsLeft = 3;
    public boolean flagO2 = false;
    
    /**
     * Set to 5 at a fresh start; one is spent for each continue taken.
     */
    public byte continuesLeft = 5;
    
    
    public boolean flagP = false;
    /**
     * Set by key 99 in play; when the end dialog of state 10 or 12 closes, it picks state 6
     * instead of 7.
     */
    public boolean cornered = false;
    /**
     * In state 12, sends the screen straight to state 5 when no dialog hit occurred.
     */
    public boolean resetRequested = false;
    public boolean chargingA = false;
    public boolean chargingB = false;
    public boolean chargingC = false;
    public boolean ended = false;
    public boolean flagW2 = false;
    public boolean bonusReached = false;
    public byte defaultSpeed = 7;
    public byte defaultLevel = 0;
    public int centerX2 = -1;
    public int centerSpacing = -1;
    /**
     * Field initializers run in order, so this starts at defaultSpeed's initial 7.
     */
    public int currentSpeed = defaultSpeed;
    public boolean flagY2 = false;
    public boolean flagZ2 = false;
    public boolean bombPending = false;
    /**
     * Doubled-grid column that fillRows handles next; leaving the rules screen in mode 2 restores
     * it from savedCount.
     */
    public byte defaultPhase;
    public boolean flagAC;
    public boolean ceilingHit;
    public boolean flagAE;
    public boolean flagAF;
    public boolean dead;
    public boolean exploded;
    public boolean boosted;
    public byte defaultTile;
    public byte bannerType;
    /**
     * When true, back and quit choices leave the screen directly instead of asking for
     * confirmation.
     */
    public boolean aboutHidden;
    /**
     * Holds the current text of the sound menu entry; refreshSoundLabel rewrites it.
     */
    private String soundLabel;

    /**
     * Single input entry point; x and key pass straight through to isHit, takeTurn and
     * updateFrame. Key 98 acts as back in most states, 97 also pauses play, 99 ends play or opens
     * the picker, and 2 and 5 step the picker.
     */
    public final void handleKey(int x, int key) {
        // Play (state 1) and rules (state 3) leave the idle timer running; input in any other
        // state resets it.
        if (this.state != 1 && this.state != 3) {
            idleTime = 0L;
        }
        switch (this.state) {
            case 0:
                this.hoverState = this.state;
                // Back from the menu leaves at once when aboutHidden is set; otherwise it asks in
                // state 13 with code 5.
                if (key == 98) {
                    if (this.aboutHidden) {
                        GameState.instance.popScreen(0);
                    } else {
                        this.lastDirection = (byte) 5;
                        setState((byte) 13);
                    }
                } else if (key == 99 && (this.gameMode == 0 || this.gameMode == 2)) {
                    setState((byte) 8);
                } else if (this.iconSprite.isHit(x, key)) {
                    String option2 = (String) this.iconSprite.selectedItem();
                    if (option2.equals("New Game")
                            || option2.equals("Go for it!")
                            || option2.equals("Continue")) {
                        this.continuesLeft = 5;
                        setState((byte) 5);
                        // Example: gameMode 2 and clearFlag 3 (binary 011) give 3 >> 2 = 0, so the
                        // bit is clear and the slot state is saved.
                        if ((clearFlag >> this.gameMode & 1) == 0 && !this.aboutHidden) {
                            saveSlotState();
                        }
                    } else if (option2.equals("Restart")) {
                        this.flagO2 = true;
                        setState((byte) 5);
                    } else if (option2.equals("High Scores")) {
                        this.hoverState = 0;
                        setState((byte) 9);
                    } else if (option2.equals("Rules")) {
                        saveSlotState();
                    } else if (!option2.equals("Quit minigame") && !option2.equals("Skip")) {
                        if (option2.equals("Main Menu")) {
                            if (this.aboutHidden) {
                                GameState.instance.popScreen(0);
                                GameState.instance.pushScreen((byte) 3, 17, null);
                            } else {
                                this.lastDirection = (byte) 3;
                                setState((byte) 13);
                            }
                        }
                    } else if (this.aboutHidden) {
                        GameState.instance.popScreen(0);
                    } else {
                        this.lastDirection = (byte) 5;
                        setState((byte) 13);
                    }
                }
                break;

            case 1:
                // Keys 98 and 97 pause play, but only while no dialog is showing.
                if (key != 98 && key != 97) {
                    if (key == 99) {
                        this.cheated = true;
                        this.cornered = true;
                        // Key 99 ends the round: it goes to state 10 when aboutHidden is set or in
                        // mode 1 or 2, and to state 12 in mode 0. cornered stays set, so the later
                        // dialog leads to state 6.
                        if (this.aboutHidden || this.gameMode == 1) {
                            setState((byte) 10);
                        } else if (this.aboutHidden || this.gameMode == 2) {
                            if (this.aboutHidden) {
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
                                    x,
                                    key,
                                    this.wallGrid,
                                    this.boardD,
                                    this.boardE,
                                    this.bonusTable,
                                    this.bonusType,
                                    false);
                        } else {
                            updateFrame(
                                    x, key, this.wallGrid, this.cursor, false);
                        }
                    }
                } else if (this.dialog == null) {
                    setState((byte) 2);
                }
                break;
            case 2:
            case 6:
            case 7:
                this.hoverState = this.state;
                // Only the pause state answers the back key, by resuming; states 6 and 7 ignore
                // it.
                if (key == 98 && this.state != 7 && this.state != 6) {
                    if (this.state == 2) {
                        setState((byte) 1);
                    } else {
                        GameState.instance.popScreen(0);
                    }
                    break;
                }
                if (this.iconSprite != null && this.iconSprite.isHit(x, key)) {
                    String option2 = (String) this.iconSprite.selectedItem();
                    if (option2.equals("Resume")) {
                        setState((byte) 1);
                    } else if (!option2.equals("Continue") && !option2.equals("Next Level")) {
                        if (option2.equals("Restart")) {
                            this.flagO2 = true;
                            setState((byte) 5);
                        } else if (option2.equals(getContinueLabel())) {
                            this.attemptsLeft = 3;
                            this.continuesLeft--;
                            setState((byte) 5);
                        } else if (option2.equals("Rules")) {
                            saveSlotState();
                        } else if (option2.equals("High Scores")) {
                            this.setState((byte) 9);
                        } else if (option2.equals("Menu")) {
                            this.lastDirection = (byte) 4;
                            this.setState((byte) 11);
                        } else if (option2.equals(this.soundLabel)) {
                            // Toggle sound and relabel the menu entry
                            String soundLabel = this.soundLabel;
                            SprungMIDP.setSoundEnabled(!SprungMIDP.soundEnabled);
                            // Turning sound on restarts this mode's sound.
                            if (SprungMIDP.soundEnabled) {
                                SoundPlayer.setSound(this.levelName);
                            }

                            // refreshSoundLabel rewrites this.soundLabel for the new setting; the
                            // local copy taken first keeps the old text, which relabel needs to
                            // find the entry to rename.
                            this.refreshSoundLabel();
                            this.iconSprite.relabel(soundLabel, this.soundLabel);
                        } else if (option2.equals("Skip")) {
                            this.lastDirection = (byte) 5;
                            this.setState((byte) 11);
                        } else if (option2.equals("Quit minigame")) {
                            this.lastDirection = (byte) 2;
                            this.setState((byte) 11);
                        } else if (option2.equals("Main Menu")) {
                            this.lastDirection = (byte) 3;
                            this.setState((byte) 11);
                        } else if (option2.equals("Quit")) {
                            this.lastDirection = (byte) 1;
                            this.setState((byte) 11);
                        }
                    } else if (this.aboutHidden) {
                        setState((byte) 5);
                    } else {
                        GameState.instance.popScreen(0);
                    }
                    break;
                }

                // Outside the menu, a hit on the dialog goes back to the start menu with flagO2
                // set.
                if (this.dialog != null && this.dialog.isHit(x, key)) {
                    this.flagO2 = true;
                    setState((byte) 0);
                }
                break;

            case 3:
                {
                    int option;
                    // Any hit on the rules menu closes the rules screen (option becomes 1),
                    // whatever the label.
                    if (this.iconSprite != null && this.iconSprite.isHit(x, key)) {
                        String option2 = (String) this.iconSprite.selectedItem();
                        if (option2.equals("Ready To Play")) {
                            // When the rules were opened from pause (hoverState 2), Ready To Play
                            // resumes that game; otherwise it starts a round.
                            if (this.hoverState == 2) {
                                setState((byte) 1);
                            } else {
                                setState((byte) 5);
                            }
                        } else if (option2.equals("Replay Rules")) {
                            // Replay Rules re-enters state 3 with comboCount back at 0.
                            this.comboCount = 0;
                            setState((byte) 3);
                        }

                        option = 1;
                    } else {
                        option = 0;
                        if (key == 98) {
                            setState(this.hoverState);
                            option = 1;
                        } else if (this.iconSprite != null
                                || this.altButton == null
                                || key != 6
                                        && key != 1
                                        && key != 8
                                || this.altButton.isHit(x, key)) {
                            // Input arrives here unless the screen has no menu, has an altButton,
                            // and key 6, 1 or 8 misses that button; such keys are dropped. All
                            // other input drives the demo on the rules boards with the last
                            // argument true.
                            if (this.gameMode != 1 && this.gameMode != 2) {
                                takeTurn(
                                        x,
                                        key,
                                        this.board,
                                        this.boardB,
                                        this.boardC,
                                        this.difficultyLevels,
                                        this.lastMove,
                                        true);
                            } else {
                                updateFrame(x, key, this.board, this.cursorPos, true);
                            }
                        }
                    }

                    // option is 1 whenever the rules screen is being left, by any route.
                    if (option != 0) {
                        // Leaving the rules screen: restore the game state
                        this.needsRedraw = true;
                        this.backgroundImage = null;
                        this.overlayImage = null;
                        // Mode 0 copies back its saved values; leftBound, bottomEdge, boardWidth
                        // and boardHeight end at -1, and ended ends as hintE.
                        if (this.gameMode == 0) {
                            this.flagP = this.fadeOut;
                            this.chargingB = this.isAnimating;
                            this.chargingC = this.isDragging;
                            this.chargingA = this.fadeIn;
                            this.boardWidth = this.savedTargetX;
                            this.boardHeight = this.savedTargetY;
                            this.leftBound = this.moveDelay;
                            this.bottomEdge = this.dropDelay;
                            this.centerX = this.flashDelay;
                            this.bottomBound = this.hintDelay;
                            this.ended = false;
                            this.flagM = this.hintB;
                            this.flagL = this.hintC;
                            this.flagN = this.hintD;
                            this.ended = this.hintE;
                            this.leftBound = -1;
                            this.bottomEdge = -1;
                            this.boardWidth = -1;
                            this.boardHeight = -1;
                        } else if (this.gameMode == 2) {
                            this.selectedCell[0] = -1;
                            this.selectedCell[1] = -1;
                            this.flagY2 = this.flagO;
                            this.flagZ2 = this.flagP2;
                            this.bombPending = this.flagQ;
                            // centerSpacing is cleared to -1 and defaultSpeed is set to 7 here
                            // rather than restored.
                            this.centerSpacing = -1;
                            this.defaultSpeed = 7;
                            this.centerX2 = this.pointerX;
                            this.defaultLevel = this.pointerY;
                            this.currentSpeed = this.savedPos;
                            this.flagAC = this.flagR;
                            this.ceilingHit = this.flagS;
                            this.flagAF = this.dialogOpen;
                            this.bannerType = this.phase;
                            this.dead = this.flagU;
                            this.exploded = this.flagV;
                            this.boosted = this.flagW;
                            this.defaultTile = this.levelIndex;
                            this.defaultPhase = this.savedCount;
                            this.flagI = this.flagD;
                            this.flagAE = this.extraLife;
                            this.flagK = this.flagC;
                            this.bonusReached = this.flagY;
                            this.matched = this.flagZ;
                            this.flagH = this.flagA;
                        } else {
                            // Mode 1 restores only its five flags and clears the selection.
                            this.selectedCell[0] = -1;
                            this.selectedCell[1] = -1;
                            this.flagJ = this.flagB;
                            this.flagI = this.flagD;
                            this.flagK = this.flagC;
                            this.matched = this.flagZ;
                            this.flagH = this.flagA;
                        }

                        // In mode 1 with a board, one update runs as if in play. The state
                        // switches to 1 so the nested call reaches updateFrame with key 0, then
                        // the state set above is put back. Being in state 1 also stops the nested
                        // call from resetting idleTime.
                        if (this.wallGrid != null && this.gameMode == 1) {
                            byte state = this.state;
                            this.setState((byte) 1);
                            this.animFrame = 0;
                            this.bounceOffset = 20;
                            this.handleKey(0, 0);
                            this.setState(state);
                        }
                    }
                    break;
                }

            case 4:
                // The loading state sets up resources and then moves to the start menu.
                GameState.instance.flushSlots();
                this.animator = new ResourceReader("minigames.dat", false);
                this.loadImages();
                // menuLabels[gameMode] throws for any mode outside 0 to 2 before the switch below
                // is reached.
                this.hintOverlay = MenuDialog.create(
                        11,
                        Display.screenHeight,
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
                        this.levelName = "dizzy";
                        break;
                    case 1:
                        this.levelName = "meter_empty";
                        break;
                    case 2:
                        this.levelName = "kiss";
                        break;
                    default:
                        break;
                }

                SoundPlayer.setSound(this.levelName);
                this.setState((byte) 0);
                break;

            case 8:
                {
                    // Confirming the picker starts a round; flagW2 records that a non-zero value
                    // was picked.
                    if (this.dialog.isHit(x, key)) {
                        if (bestScore != 0) {
                            this.flagW2 = true;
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
                    if (key == 2) {
                        bestScore--;
                        if (bestScore < 0) {
                            bestScore = limit;
                        }

                        this.setState((byte) 8);
                    } else if (key == 5) {
                        bestScore++;
                        if (bestScore > limit) {
                            bestScore = 0;
                        }

                        this.setState((byte) 8);
                    }
                    break;
                }

            case 9:
                // Trace from counter 5, not paused: the next step makes 6, which is over 5, so
                // paused is set; later steps go 5, 4 and down to 0, where paused clears.
                if (this.animating) {
                    if (this.fallCount <= 0) {
                        this.fallCount = 2;
                        if (this.paused) {
                            this.counter--;
                        } else {
                            this.counter++;
                        }

                        if (this.counter > 5) {
                            this.paused = true;
                        }

                        if (this.counter <= 0) {
                            this.paused = false;
                        }
                    } else {
                        // fallCount is 2 right after a step, so the step waits until elapsedTime
                        // has taken it to 0 or below.
                        this.fallCount = (int) ((long) this.fallCount - this.elapsedTime);
                    }
                }

                // Closing the score screen clears the cursor fields and stops the animation.
                if (key == 8 && this.dialog.isHit(x, key)) {
                    this.cursorX2 = -1;
                    this.cursorY2 = -1;
                    this.animating = false;
                    this.cursorCol2 = -1;
                    this.setState(this.hoverState);
                }
                break;

            case 10:
                // Only keys 8, 1 and 6 can close this dialog.
                if ((key == 8 || key == 1 || key == 6)
                        && this.dialog.isHit(x, key)) {
                    if (this.cornered) {
                        this.setState((byte) 6);
                    } else {
                        this.setState((byte) 7);
                    }
                    break;
                }
                break;

            case 11:
                if (key == 98) {
                    this.setState(this.hoverState);
                    break;
                }

                // Yes carries out the choice stored in lastDirection; any other item cancels back
                // to hoverState.
                if (this.iconSprite.isHit(x, key)) {
                    if (this.iconSprite.selectedItem().equals("Yes")) {
                        switch (this.lastDirection) {
                            case 1:
                                SprungMIDP.quit();
                                break;
                            case 2:
                            case 5:
                                GameState.instance.popScreen(0);
                                break;
                            case 3:
                                if (!this.aboutHidden) {
                                    // Going to the main menu clears Game.showOverlay unless
                                    // aboutHidden is set.
                                    Game.showOverlay = false;
                                }

                                GameState.instance.popScreen(0);
                                GameState.instance.pushScreen((byte) 3, 17, null);
                                break;
                            case 4:
                                this.flagO2 = true;
                                this.setState((byte) 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    }

                    this.setState(this.hoverState);
                }
                break;

            case 12:
                // Only key 8 closes this dialog.
                if (key == 8 && this.dialog != null && this.dialog.isHit(x, key)) {
                    if (this.cornered) {
                        this.setState((byte) 6);
                        break;
                    }

                    this.setState((byte) 7);
                    break;
                }

                // With no dialog hit, a pending resetRequested starts a new round; otherwise mode
                // 0 with aboutHidden set moves on to state 7 at once.
                if (!this.resetRequested) {
                    if (this.gameMode == 0 && this.aboutHidden) {
                        this.setState((byte) 7);
                    }
                } else {
                    this.setState((byte) 5);
                }
                break;

            // Confirmation raised from the start menu; unlike state 11, it acts only on codes 2, 3
            // and 5.
            case 13:
                if (key == 98) {
                    this.setState(this.hoverState);
                    break;
                }

                if (this.iconSprite.isHit(x, key)) {
                    if (this.iconSprite.selectedItem().equals("Yes")) {
                        if (this.iconSprite.selectedItem().equals("Yes")) {
                            switch (this.lastDirection) {
                                case 2:
                                case 5:
                                    GameState.instance.popScreen(0);
                                    break;
                                case 3:
                                    if (!this.aboutHidden) {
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
                        this.setState(this.hoverState);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks a move from origin in direction 1 or 2. The piece must be open on side 3 for
     * direction 1, or on side 1 for direction 2, and cellEquals then gives the result. Any other
     * direction, or a closed side, returns false.
     */
    private boolean canRemove(byte[][] grid, byte[] origin, byte direction) {
        byte[] type = getPieceShape(grid, origin);
        if (direction == 1 && type[3] == 1 || direction == 2 && type[1] == 1) {
            return this.cellEquals(grid, origin[0], origin[1], direction);
        }

        return false;
    }

    /**
     * Builds a fresh live board at twice boardHeight2 rows by twice boardWidth2 columns; for
     * example, 4 by 5 gives 8 rows of 10 bytes.
     */
    private void generateBoard() {
        this.flagZ2 = false;
        this.wallGrid = new byte[this.boardHeight2 * 2][this.boardWidth2 * 2];

        // Regenerate until the board is acceptable
        while (this.initRows(this.wallGrid, true, false, false)
                && this.searchSolution(this.wallGrid, true)) {
            // The loop rebuilds while initRows and searchSolution both return true and stops as
            // soon as either returns false; searchSolution is skipped when initRows is false. Each
            // attempt starts with flagZ2 false.
            this.flagZ2 = false;
            this.wallGrid =
                    new byte[this.boardHeight2 * 2][this.boardWidth2 * 2];
        }
    }

    /**
     * Handles a cell in an edge column, where column 2 is the lowest and grid width minus 4 the
     * highest. If the piece is open toward the outside, the byte two columns further out goes to
     * pushQueue with 1 for the low side or 2 for the high side. Only the check listed first for
     * the direction sets the return value; otherwise it is -1.
     */
    private byte markMatches(byte[][] grid, byte[] cell, byte direction) {
        byte type = -1;
        switch (direction) {
            case 1:
                // Example: with grid width 12 and the cell in column 8, an open side 1 returns
                // grid[row][10] and queues it with 2.
                if (cell[1] == grid[0].length - 4 && this.getPieceShape(grid, cell)[1] == 1) {
                    type = grid[cell[0]][cell[1] + 2];
                    this.pushQueue(type, (byte) 2);
                }

                if (cell[1] == 2 && getPieceShape(grid, cell)[3] == 1) {
                    this.pushQueue(grid[cell[0]][cell[1] - 2], (byte) 1);
                }
                break;

            case 2:
                if (cell[1] == 2 && this.getPieceShape(grid, cell)[3] == 1) {
                    type = grid[cell[0]][cell[1] - 2];
                    this.pushQueue(type, (byte) 1);
                }

                if (cell[1] == grid[0].length - 4 && this.getPieceShape(grid, cell)[1] == 1) {
                    this.pushQueue(grid[cell[0]][cell[1] + 2], (byte) 2);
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

        byte[] shape = this.getPieceShape(grid, origin);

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
                    if (this.getPieceShape(grid, new byte[]{ny, nx})[opposite] == 1) {
                        if (cur != 10) {
                            this.spreadFrom(grid, ny, nx);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles one column of a doubled grid, the one at defaultPhase: each cell there that
     * spreadFrom marked 10 goes to adjustCell with direction 3. defaultPhase then moves one cell
     * on, for example from 2 to 4, so repeated calls sweep across the board; it must stay inside
     * the grid, or the read throws.
     */
    private void fillRows(byte[][] grid) {
        for (byte row = 0; row < grid.length; row += 2) {
            byte cur;
            if ((cur = grid[row + 1][this.defaultPhase + 1]) == 10) {
                this.adjustCell(
                        grid, new byte[]{row, this.defaultPhase}, (byte) 3);
            }
        }

        this.defaultPhase += 2;
    }

}
