/*
 * Holds the state and board logic for a tile-rotation puzzle screen with three modes, along with
 * the text buffers its status line uses. The board lives in wallGrid, a byte grid with twice as
 * many rows and columns as there are tiles. Cells at an even row and even column hold tiles whose
 * value is a base shape plus a rotation, and the neighbouring odd cells hold links, markers and
 * bomb flags. loadLevel builds the grid at random, through setupMeetUps, or from level text.
 * collapseColumns marks cells through markColumn, clearExplosions removes them, the gravity
 * methods shift tiles down and fillBoard refills the gaps, while refreshDisplays and showDialog
 * prepare the text that is shown.
 */
import javax.microedition.lcdui.Graphics;

public final class PuzzleGame extends Screen {

    public byte lastSelection = -1;
    public boolean cursorUpdating = false;
    public boolean finished = false;
    public int tick = 0;
    public int frameCounter = 0;
    public final String[] modeNames = {"Cover Up", "Spin Control", "Meet Ups"};
    public static short[] highScores = new short[10];
    public static byte[] directions = {1, 6, 2, 5};
    public byte option;
    public byte selectedIndex = -1;
    public int cursorX = -1;
    public int cursorY = -1;
    public int gameMode;
    public String message;
    public int score;
    public int detonationBonus = 0;
    public int removedBombs = 7;
    public byte[][] spriteTable = (byte[][]) null;
    /**
     * Index into spriteTable used by fillBoard when it fills from sprites; each filled tile reads
     * rows spriteIndex and spriteIndex + 1, then the index drops by 2, so the table is consumed
     * from its end toward its start.
     */
    public int spriteIndex = -1;
    public static int initialSpeed = 0;
    public static short levelIndex = 0;
    public MenuDialog dialog;
    public byte w;
    public byte n;
    /**
     * Sized n << 1 rows by w << 1 columns, so a 6 by 6 board is a 12 by 12 grid; for any tile cell
     * at (row, col), the cell at (row + 1, col) below it is read by getConnections as the tile's
     * orientation.
     */
    public byte[][] wallGrid;
    public int cs;
    /**
     * Reset to 0 by loadLevel and set to 80 by collapseColumns whenever at least one column gets
     * marked.
     */
    public int alarm;
    /**
     * Two-element position; loadLevel sets it to {0, 0} in mode 1 and {0, 2} in mode 2.
     */
    public byte[] cursorCell = {-1, -1};
    /**
     * Reset to 0 at the start of loadLevel; after setupStage runs, its value is used as the length
     * of bonusTimers.
     */
    public byte bonusType;
    /**
     * These four item arrays are all sized one more than the count given on the level's 'N' line.
     */
    public byte[] itemTypes;
    public byte[][] itemPositions;
    public int[] itemValues;
    public byte[][] itemFlags;
    public byte[] bonusTable;
    public byte animFrame;
    public boolean isStatic;
    public boolean refillNeeded;
    public long timeMillis;
    /**
     * Set by collapseColumns when it marks cells; while it is true, clearExplosions leaves cells
     * holding 4 in place.
     */
    public boolean isLocked = false;
    public boolean hasSelection = false;
    public byte[][] savedGrid = (byte[][]) null;
    public byte[][] previewGrid = (byte[][]) null;
    public int[] bonusTimers = null;
    /**
     * addToSlot appends to firstSlots when its tile argument is 1 and to secondSlots otherwise;
     * each holds six entries, so a seventh append to the same array throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte[] firstSlots = new byte[6];
    public byte[] secondSlots = new byte[6];
    public byte firstSlotCount = 0;
    public byte secondSlotCount = 0;
    public int roundCounter;
    /**
     * fillBoard places at most one random bomb (link value 3) while this is false; in mode 2,
     * collapseColumns clears both flags once bombTriggered is set.
     */
    public boolean bombPlaced = false;
    public boolean bombTriggered = false;
    /**
     * Read by randomTile as rows of {tile value, percent weight}; colChance[i] holds the percent
     * weights for the second value of tile row i.
     */
    public final byte[][] tileSelect;
    public final byte[][] colChance;
    public char[] meetUpsText;
    public int meetUpsWidth;
    public char[] scoreChars;
    public char[] timeChars;
    public char[] levelChars;
    public char[] scoreText;
    public int levelWidth;
    public int scoreTextWidth;
    public int scoreLength;
    public int timeLength;
    public int levelLength;
    public int scoreTextLength;
    public LevelReader currentTile;
    /**
     * Reset to 0 before each level line, and nextToken is then called on that line to read its
     * tokens in order.
     */
    public int lineCounter;

    /**
     * Width is the widest of the title and the items. Height is one line for the title, one per
     * item, and two blank lines between items, so three items give 1 + 3 + 4 = 8 line heights. The
     * dialog is centred on the screen and the text is built as a leading newline followed by the
     * items separated by blank lines.
     */
    public final void showDialog(String[] _items, String _name, byte spinner) {
        int width = 0, height = 0;
        width = MenuDialog.textWidth(_name.toCharArray(), 0, _name.length(), true);
        height = MenuDialog.lineHeight;
        String text = "\n";
        int bs = MenuDialog.padding;
        int y = bs;
        for (int i = 0; i < _items.length; i++) {
            int n = MenuDialog.textWidth(_items[i].toCharArray(), 0, _items[i].length(), true);
            if (n > width) {
                width = n;
            }
            height += MenuDialog.lineHeight;
            text += _items[i];
            if (i + 1 < _items.length) {
                text += "\n\n";
                height += MenuDialog.lineHeight << 1;
            }
        }
        int x = (Display.screenWidth - width) >> 1;
        // The centred top edge is moved down by the dialog padding and up by Display.margin; the
        // earlier y = bs value is replaced here.
        y = ((Display.screenHeight - height) >> 1) + bs - Display.margin;
        dialog = new MenuDialog(
                (byte) 0, false, x, y, width, height, 0, (byte) 0, spinner, 0,
                0, 0, 0, 0, true, _name, true, false, true);
        dialog.setColors(11719152, 11719152);
        dialog.setText(text);
        if (selectedIndex != -1) { // -1 means not set yet
            byte n2 = selectedIndex;
            if (selectedIndex == 2) {
                n2 = (byte) 3;
            } else if (selectedIndex == 3) {
                n2 = (byte) 5;
            }
            cursorY = dialog.textY + MenuDialog.lineHeight * n2;
            cursorX = dialog.textX;

            cursorUpdating = true;
        }
    }

    /**
     * Each flag rebuilds one text buffer: score, level, time, the meet-ups counter and the score
     * message. scoreChars needs room for five chars, timeChars for three and levelChars for two.
     */
    public final void refreshDisplays(boolean _score, boolean _level, boolean _time, boolean _h, boolean _ao) {
        if (_score == true) {
            // Mode 2 caps the score at 9999, so at most four digits appear; other modes cap it at
            // 32768.
            if (gameMode == 2 && score > 9999) {
                score = 9999;
            } else if (score > 32768) {
                score = 32768;
            }

            // Digits are written most significant first by adding '0' (48) to each; for example,
            // 4072 gives '4','0','7','2' with scoreLength 4.
            if (score >= 10000) {
                scoreChars[0] = (char) (score / 10000 + 48);
                scoreChars[1] = (char) (score / 1000 % 10 + 48);
                scoreChars[2] = (char) (score / 100 % 10 + 48);
                scoreChars[3] = (char) (score / 10 % 10 + 48);
                scoreChars[4] = (char) (score % 10 + 48);
                scoreLength = 5;
            } else if (score >= 1000) {
                scoreChars[0] = (char) (score / 1000 + 48);
                scoreChars[1] = (char) (score / 100 % 10 + 48);
                scoreChars[2] = (char) (score / 10 % 10 + 48);
                scoreChars[3] = (char) (score % 10 + 48);
                scoreLength = 4;
            } else if (score >= 100) {
                scoreChars[0] = (char) (score / 100 + 48);
                scoreChars[1] = (char) (score / 10 % 10 + 48);
                scoreChars[2] = (char) (score % 10 + 48);
                scoreLength = 3;
            } else if (score >= 10) {
                scoreChars[0] = (char) (score / 10 + 48);
                scoreChars[1] = (char) (score % 10 + 48);
                scoreLength = 2;
            } else {
                scoreChars[0] = (char) (score + 48);
                scoreLength = 1;
            }
        }
        // update level counter
        if (_level == true) {
            int levelNumber;
            // Shows levelIndex + 1, so levelIndex 11 gives "12" with levelLength 2; the pixel
            // width is measured so the caller can position the text.
            if ((levelNumber = levelIndex + 1) >= 10) {
                levelChars[0] = (char) (levelNumber / 10 + 48);
                levelChars[1] = (char) (levelNumber % 10 + 48);
                levelLength = 2;
            } else {
                levelChars[0] = (char) (levelNumber + 48);
                levelLength = 1;
            }
            levelWidth = MenuDialog.textWidth(levelChars, 0, levelLength, false);
        }
        // elapsed time in seconds
        if (_time == true && timeMillis >= 0L) {
            if (timeMillis / 1000L > 999L) {
                timeMillis = 999L;
            }
            if (timeMillis / 1000L >= 100L) {
                timeChars[0] = (char) (int) (timeMillis / 1000L / 100L + 48L);
                timeChars[1] = (char) (int) (timeMillis / 1000L / 10L % 10L + 48L);
                timeChars[2] = (char) (int) (timeMillis / 1000L % 10L + 48L);
                timeLength = 3;
            } else {
                if (timeMillis / 1000L >= 10L) {
                    timeChars[0] = (char) (int) (timeMillis / 1000L / 10L + 48L);
                    timeChars[1] = (char) (int) (timeMillis / 1000L % 10L + 48L);
                    timeLength = 2;
                } else {
                    timeChars[0] = (char) (int) (timeMillis / 1000L + 48L);
                    timeLength = 1;
                }
            }
        }

        // meetups
        if (_h == true) {
            // Caps the count at 999 and passes it to MenuDialog.format with the template, then
            // caches the chars and their pixel width.
            if (detonationBonus > 999) {
                detonationBonus = 999;
            }
            meetUpsText = MenuDialog.format("Meet Ups to go: ~", detonationBonus).toCharArray();
            meetUpsWidth = MenuDialog.textWidth(meetUpsText, 0, meetUpsText.length, false);
        }

        // score message
        if (_ao == true) {
            // Built from the static initialSpeed value, not from score.
            scoreText = MenuDialog.format("Score ~ points!",
                    initialSpeed).toCharArray();
            scoreTextLength = scoreText.length;
            scoreTextWidth = MenuDialog.textWidth(scoreText, 0, scoreTextLength, false);
        }
    }

    /**
     * Main level loading routine
     */
    public final void loadLevel() {
        // Resets the per-level animation, alarm and bonus state before one of three builders runs,
        // chosen by gameMode.
        cs = 0;
        bonusType = 0;
        animFrame = (byte) 0;
        alarm = 0;
        bonusTable = (byte[]) null;

        // Mode 1 builds a random 6 by 6 board (a 12 by 12 grid) and keeps regenerating it until
        // isBoardValid returns true. Like mode 2, it returns early, so the item arrays, setupStage
        // and the bonus-timer reset at the end never run for these modes.
        if (gameMode == 1) {
            /* Generate a random board until it is valid */
            w = 6;
            n = 6;
            wallGrid = new byte[n << 1][w << 1];
            generateBoard(wallGrid, true, false, false);
            while (!isBoardValid()) {
                wallGrid = new byte[n << 1][w << 1];
                generateBoard(wallGrid, true, false, false);
            }
            cursorCell[0] = 0;
            cursorCell[1] = 0;
            return;

        } else if (gameMode == 2) {
            roundCounter = 0;
            w = 6;
            n = 6;
            setupMeetUps();
            cursorCell[0] = 0;
            cursorCell[1] = 2;

            refillNeeded = true;
            bombPlaced = false;
            return;
        }

        /* Parse the level data line by line */
        currentTile.open(0);
        int _lcount = 0;

        while (true) {
            byte[] temp = null;
            temp = currentTile.readLine(false);

            if (temp == null) break;

            lineCounter = 0;

            char _section = nextToken(temp).charAt(0);

            switch (_section) {
                case 'N':
                    _lcount = Integer.parseInt(nextToken(temp));
                    break;

                case 'P':
                    w = (byte) Integer.parseInt(nextToken(temp));
                    n = (byte) Integer.parseInt(nextToken(temp));
                    wallGrid = new byte[n << 1][w << 1];
                    break;

                // Reads one raw line per grid row; longer lines are cut to the row width, and a
                // null line leaves its row as it was.
                case 'M':
                    for (byte i = (byte) 0; i < wallGrid.length; i++) {
                        byte[] mapFlags = currentTile.readLine(true);

                        if (mapFlags == null) continue;

                        System.arraycopy(mapFlags, 0, wallGrid[i], 0,
                                Math.min(mapFlags.length, wallGrid[0].length));
                    }
                    break;
            }
        }

        /* Item counts */
        _lcount++;
        itemTypes = new byte[_lcount];
        itemPositions = new byte[_lcount][2];
        itemValues = new int[_lcount];
        itemFlags = new byte[_lcount][4];

        // Converts the raw chars in place; this local n hides the field n. Even/even cells turn
        // ASCII digits '0' to '9' into 0 to 9 and keep any other byte. Odd/odd cells turn 'E' into
        // 0 and pass other bytes to decodeTile. Mixed-parity cells become 1 for '|' or '-' and 0
        // for anything else.
        for (byte n = (byte) 0; n < wallGrid.length; n++) {
            for (byte x = (byte) 0; x < wallGrid[0].length; x++) {
                byte value = wallGrid[n][x];
                if (x % 2 == 0 && n % 2 == 0) {
                    if (value >= 48 && value <= 57) {
                        value = (byte) (value - 48);
                    }
                } else if (x % 2 != 0 && n % 2 != 0) {
                    switch (value) {
                        case 0x45:
                            value = 0;
                            break;
                        default:
                            value = decodeTile(value, x, n);
                            break;
                    }
                } else if (value != 124 && value != 45) {
                    value = 0;
                } else {
                    value = 1;
                }
                wallGrid[n][x] = value;
            }
        }

        // setupStage runs after decoding. bonusTimers is then sized by bonusType with every entry
        // set to -1, and the selection and both saved grids are cleared.
        setupStage();
        bonusTimers = new int[bonusType];
        hasSelection = false;
        savedGrid = (byte[][]) null;
        previewGrid = (byte[][]) null;
        for (int i2 = 0; i2 < bonusType; i2++) {
            bonusTimers[i2] = -1;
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
            byte n = 1;
            for (; n < map[0].length; n += 2) {
                if (map[x][n] == 10) {
                    map[x][n] = 0;
                    if (gameMode == 2 && map[x - 1][n] == 3) {
                        map[x - 1][n] = 0;
                    }
                    map[x - 1][n - 1] = 0;

                } else if (map[x][n] == 5 ||
                        map[x][n] == 6 ||
                        map[x][n] == 8 ||
                        map[x][n] == 7) {
                    map[x][n] = 0;
                } else if (map[x][n] == 4 && !isLocked) {
                    map[x][n] = 0;
                }
            }
        }
    }

    /** Marks every column that has an empty cell; returns whether any was marked */
    private boolean collapseColumns(byte[][] wallGrid2) {
        boolean matched = false;
        int length = wallGrid2[0].length;
        int cx = 0;
        /* Skip the side columns */
        if (gameMode == 2) {
            cx += 2;
            length -= 2;
        }
        for (int m = cx; m < length; m += 2) {
            boolean found = false;
            for (int i = wallGrid2.length - 2; i >= 0; i -= 2) {
                if (found) {
                    continue;
                } else {
                    if (wallGrid2[i][m] == 0) {
                        found = markColumn(wallGrid2, i + 1, m + 1);
                    }
                }
            }

            if (found) matched = true;
        }
        // Any mark locks the board, sets isStatic and starts alarm at 80.
        if (matched) {
            this.isLocked = true;
            this.isStatic = true;
            this.alarm = 80;
        }

        // In mode 2 this clears the bomb flags whenever bombTriggered is set, whether or not
        // anything matched.
        if (gameMode == 2 && this.bombTriggered) {
            this.bombTriggered = false;
            this.bombPlaced = false;
        }

        return matched;
    }

    /* Gravity effect */
    private boolean applyGravity(byte[][] wallGrid2) {

        boolean isFalling = false;
        for (int n = 2; n < wallGrid2[0].length - 2; n += 2) {

            /* Search upwards */
            int i = wallGrid2.length - 2;
            for (; i > 0; i -= 2) {
                if (wallGrid2[i][n] == 0 &&
                        wallGrid2[i - 2][n] != 0) {
                    wallGrid2[i][n] = wallGrid2[i - 2][n]; /* Move down */
                    wallGrid2[i - 2][n] = 0;      /* Remove */

                    // Swaps the cells below the new and old positions, and then the cells to the
                    // right, so a tile's link cells travel with it.
                    byte prev = (byte) wallGrid2[i + 1][n];

                    wallGrid2[i + 1][n] = wallGrid2[i - 1][n];
                    wallGrid2[i - 1][n] = prev;

                    prev = (byte) wallGrid2[i][n + 1];
                    wallGrid2[i][n + 1] = wallGrid2[i - 2][n + 1];
                    wallGrid2[i - 2][n + 1] = prev;
                } else if (wallGrid2[i][n] == 0 &&
                        wallGrid2[i - 2][n] == 0) {
                    isFalling = true;
                }
            }
        }

        return isFalling;
    }

    /* Gravity effect */
    private boolean applyFullGravity(byte[][] wallGrid2) {
        boolean isFalling = false;
        boolean g = false;

        int length = wallGrid2[0].length;
        for (int m = 0; m < length; m += 2) {
            /* Search upwards */
            for (int i = wallGrid2.length - 2; i > 0; i -= 2) {
                if (wallGrid2[i][m] == 0 &&
                        wallGrid2[i - 2][m] != 0) {
                    /* Fill in gap */
                    wallGrid2[i][m] = wallGrid2[i - 2][m];
                    wallGrid2[i - 2][m] = 0;      /* Remove */
                    g = true;

                    if (wallGrid2[i][m] != 0 && wallGrid2[i - 2][m] == 0 && gameMode != 2) {
                        g = true;
                    } else if (wallGrid2[i][m] == 0 && wallGrid2[i - 2][m] == 0) {
                        isFalling = true;
                    }

                } else if (wallGrid2[i][m] != 0 && wallGrid2[i - 2][m] == 0) {
                    g = true;
                } else if (wallGrid2[i][m] == 0 && wallGrid2[i - 2][m] == 0) {
                    isFalling = true;
                    g = true;
                }

                /* Move the neighbouring links along */
                if (g) {
                    if (wallGrid2[i][m + 1] == 0) {
                        wallGrid2[i][m + 1] = wallGrid2[i - 2][m + 1];
                        wallGrid2[i - 2][m + 1] = 0;
                    }
                    if (wallGrid2[i + 1][m] == 0) {
                        wallGrid2[i + 1][m] = wallGrid2[i - 1][m];
                        wallGrid2[i - 1][m] = 0;
                    }
                    g = false;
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
        byte dNet = map[loc[0] + 1][loc[1]];
        byte value = getBaseTile(map, loc);
        byte[] match = new byte[4];

        switch (value) {
            // Two opposite sides: orientation 0 opens sides 1 and 3, and 1 opens sides 0 and 2.
            // Orientation 2 or 3 would give a negative index and throw.
            case 1:  /* _ _ */
                match[1 - dNet] = 1;
                match[3 - dNet] = 1;
                break;
            case 5:  /* + */
                match[0] = 1;
                match[1] = 1;
                match[2] = 1;
                match[3] = 1;
                break;
            // Two adjacent sides turning with the orientation, for example 0 opens 2 and 3 and 1
            // opens 0 and 3.
            case 9:  /* L */
                switch (dNet) {
                    case 0:
                        match[2] = match[3] = 1;
                        break;
                    case 1:
                        match[0] = match[3] = 1;
                        break;
                    case 2:
                        match[0] = match[1] = 1;
                        break;
                    case 3:
                        match[1] = match[2] = 1;
                        break;
                    default:
                        break;
                }
                break;
            // Three sides open, and the closed side is the orientation value itself.
            case 13: /* T */
                switch (dNet) {
                    case 0:
                        match[1] = match[2] = match[3] = 1;
                        break;
                    case 1:
                        match[0] = match[2] = match[3] = 1;
                        break;
                    case 2:
                        match[0] = match[1] = match[3] = 1;
                        break;
                    case 3:
                        match[0] = match[1] = match[2] = 1;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        return match;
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
            for (byte n = (byte) 2; n < map[0].length - 2;
                    n = (byte) (n + 2)) {
                byte[] loc = {i, n};
                map[i][n] -= getRotationAt(map, loc);
            }
        }
    }

    /** Strips the rotation from every inner tile whose link cell is not 10 */
    private void resetRotationsExceptBombs(byte[][] map) {
        for (byte i = 0; i < map.length; i += 2) {
            for (byte n = (byte) 2; n < map[0].length - 2;
                    n = (byte) (n + 2)) {

                // Leaves a tile's rotation in place when the odd/odd cell diagonally below-right
                // of it holds 10.
                if (map[i + 1][n + 1] != 0xa) {
                    byte[] loc = {i, n};
                    map[i][n] -= getRotationAt(map, loc);
                }
            }
        }
    }

    /** Picks a weighted random tile and rotation */
    private byte[] randomTile() {

        // Two weighted rolls. The first roll is compared with the running sum of tileSelect
        // weights; for example, with weights 40 and 10 a roll of 45 picks the second row. A second
        // roll then picks an index in that row's colChance by the same method. Entries stay -1 if
        // the weights never reach the roll.
        byte fallon = 0;
        byte o = 0;
        byte[] newTile = new byte[]{-1, -1};
        byte p = (byte) GameUtil.random(1, 100);
        for (byte i = 0; i < tileSelect.length; i++) {
            fallon += tileSelect[i][1];
            if (p <= fallon) {
                newTile[0] = tileSelect[i][0];
                p = (byte) GameUtil.random(1, 100);
                for (byte m = 0; m < colChance[i].length; m++) {
                    o += colChance[i][m];
                    if (p <= o) {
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
        // inside; the fill height is extended by Display.offset.
        g.setColor(8969727);
        g.drawRect(x + 20 - 1,
                y + 0 - 2,
                width - 40 + 1,
                height + 1);
        g.setColor(0);
        g.fillRect(x + 20,
                y + 0 - 1,
                width - 40,
                height + Display.offset);
    }

    private void addToSlot(byte value, byte tile) {
        if (tile == 1) {
            firstSlots[firstSlotCount] = value;
            firstSlotCount++;
            return;
        }
        secondSlots[secondSlotCount] = value;
        secondSlotCount++;
    }

    /** Returns number of items in selector */
    private byte countSlots(byte h) {

        // Selects firstSlots for h == 1 and secondSlots otherwise, then counts the entries that
        // are not -1.
        byte[] c = h == 1 ? firstSlots : secondSlots;

        byte s = (byte) 0;
        for (byte n = 0; n < c.length; n++) {
            if (c[n] == -1) {
                continue;
            }

            s++;
        }

        return s;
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
                    // spriteIndex and its lower cell from row spriteIndex + 1, so spriteIndex must
                    // stay at least 0. A right link of 3 counts as the placed bomb.
                    if (fromSprites) {
                        /* Skip if filled */
                        if (i % 2 != 0
                                || map[i][m] != 0) {
                            continue;
                        }

                        map[i][m] = spriteTable[spriteIndex][0];
                        map[i][m + 1] = spriteTable[spriteIndex][1];
                        map[i + 1][m] = spriteTable[spriteIndex + 1][0];
                        map[i + 1][m + 1] = 0;

                        if (map[i][m + 1] == 3) {
                            bombPlaced = true;
                            bombTriggered = false;
                        }
                        spriteIndex -= 2;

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
                        if (!bombPlaced && !withWalls && GameUtil.random(0, 100) < 5) {
                            map[i][m + 1] = 3;
                            bombPlaced = true;
                            bombTriggered = false;
                        }
                    }
                }
            }
        }

        return true;
    }
}
