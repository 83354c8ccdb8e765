/*
 * Draws a tile board and its surrounding display from public fields that other code sets before
 * each call. The board model is a byte grid at double resolution: each even row and column holds a
 * tile index, and the odd neighbours hold per-cell attributes such as the animation frame, a drop
 * marker or a flag marker. drawBoard either repaints the one cell named by selectedCell or
 * repaints everything, and with a null Graphics it paints into a lazily created backgroundImage.
 * buildTray renders a separate strip of tiles and hearts from gravityTable, and drawCellFrame
 * outlines a two-by-two cell area.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Settings extends BaseScreen
{
    public byte gravityCounter = -1;

    public int fallingCounter = 0;

    public int groundDelay = 7;

    public boolean toggled = false;


    public Image backgroundImage = null;
    /**
     * Indexed by tile value; each image is a vertical strip of 20-pixel frames, and the attribute
     * byte in the odd row below a tile picks the frame by shifting the image up 20 pixels per
     * frame.
     */
    public Image[] tileImages;

    /**
     * Starting phase of the dashed frame in drawCellFrame; flipping it between calls swaps which
     * dashes are lit.
     */
    public boolean blinkOn = true;
    /**
     * Row and column of the one cell drawBoard should repaint; -1 in the row means a full repaint,
     * and drawBoard resets both to -1 after a partial one.
     */
    public byte[] selectedCell = {
            -1, -1
    };

    /**
     * Read by buildTray in three-byte records: a leading 0 marks a record, and the next two bytes
     * are tile indices.
     */
    public byte[] gravityTable;

    /**
     * Number of gravityTable bytes buildTray scans; zero or less leaves the tray black.
     */
    public byte alarm;
    public int dropOffset = 0;
    public int alertLevel = 0;
    public byte nextPiece = -1;
    /**
     * drawBoard adds this to the board width as padding, half on each side, and also uses it as a
     * vertical offset for side tiles.
     */
    public int initialLives = 4;
    public int boardLeft = -1;
    public int boardTop = -1;

    public byte defaultSpeed = 7;
    /**
     * Inset in pixels by which side tiles are pulled toward the board; half of it also lifts them.
     */
    public byte defaultDelay = 7;

    /**
     * Set by drawBoard to the left end of the ruler, where the left slider is drawn.
     */
    public int cursorX = -1;

    /**
     * Set by drawBoard to displayWidth minus cursorX, mirroring the left slider; the right slider
     * is drawn here.
     */
    public int cursorY = -1;
    public int centerX2 = -1;
    public int centerSpacing = -1;

    public boolean bombPending = false;
    public boolean rotateCells;
    public boolean explodingCells;
    public boolean flagAnimating;
    public boolean sliderShifting;
    public boolean dead;
    public boolean bursting;
    public boolean boosted;
    public byte defaultTile;

    public byte colShift;
    public byte spinProgress;

    public byte stackCount;
    public byte pointerSpread;
    public byte flipProgress;
    public byte bonusOffset;
    public byte bannerType;

    /**
     * Board indices of the last cell drawBoard scanned that has marker 3 in the attribute column
     * beside it.
     */
    public int cursorCol;
    public int cursorRow;

    public Image mFlagImage;
    public Image repeatCellImage;
    public Image heartImage;
    public Image altIconImage;
    public Image dimImage;
    public Image cellImage;
    public Image middleCellImage;

//========================================================================

    private void drawCellFrame(final Graphics g, final byte[][] fallingPiece, final int col, final int row, final int origin, final int offsetX, final int offsetY)
//////////////////////bounding rect///////////////////////////
    {
        // Outlines the 40x40 area of two by two cells starting at even indices (row, col), with a
        // second outline one pixel outside it; INC is the dash length in pixels.
        final int INC = 4;
        boolean free = true;

        // col>>1 turns the double-resolution index into a cell index, and +1 leaves room for the
        // outer line at posx-1; e.g. origin 0, col 4, offsetX 0 gives posx 41, ll 40, rr 81,
        // outerRight 82.
        final int posx = origin + (col >> 1) * 20 + offsetX + 1;
        final int posy = origin + (row >> 1) * 20 + offsetY + 1;

        final int ll = posx - 1;
        final int dd = posy - 1;
        final int rr = posx + 40;
        final int uu = posy + 40;
        final int outerRight = ll + 42;
        final int outerBottom = dd + 42;

        // Red is kept only when a neighbour rules out the dashed style.
        g.setColor(0xff0000);

        // dashed frame only when no neighbouring cell holds a 1
        if (fallingPiece != null)
            free = (fallingPiece[row + 1][col + 2] != 1) && (fallingPiece[row + 2][col + 1] != 1) && (fallingPiece[row + 2][col + 3] != 1) && (fallingPiece[row + 3][col + 2] != 1);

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
            // outer line at dd.
            for (int dist = posx + INC; dist < rr; dist += INC)
            {

                if (onOff)
                {
                    // A lit last step is stretched by INC to reach rr so the corner closes, and
                    // the bump also ends the loop; with posx 41 the last step at 77 becomes 81.
                    if (dist == rr - INC) dist += INC;
                    g.drawLine(tempDist, posy, dist, posy);
                    // The first outer dash starts a pixel further left, at ll, to close the outer
                    // corner.
                    g.drawLine(dist == posx + INC ? tempDist - 1 : tempDist, dd, dist, dd);
                }
                onOff = !onOff;
                tempDist = dist;
            }

            tempDist = posy;
            // The phase flips again at each corner before the next edge is walked.
            onOff = !onOff;

            // Right edge, walked downward on rr and outerRight; the bottom and left edges follow
            // the same scheme.
            for (int dist2 = posy + INC; dist2 < uu; dist2 += INC)
            {
                if (onOff)
                {
                    if (dist2 == uu - INC) dist2 = dist2 + 4;
                    g.drawLine(rr, tempDist, rr, dist2);
                    g.drawLine(outerRight, dist2 == posy + INC ? tempDist - 1 : tempDist, outerRight, dist2);
                }
                onOff = !onOff;
                tempDist = dist2;
            }

            onOff = !onOff;
            tempDist = posx;

            for (int dist3 = posx + INC; dist3 < rr; dist3 += INC)
            {
                if (onOff)
                {
                    // The bottom edge stretches its last lit dash by 5 rather than 4.
                    if (dist3 == rr - INC) dist3 = dist3 + 5;
                    g.drawLine(tempDist, uu, dist3, uu);
                    g.drawLine(dist3 == posx + INC ? tempDist - 1 : tempDist, outerBottom, dist3, outerBottom);
                }
                onOff = !onOff;
                tempDist = dist3;
            }

            tempDist = posy;
            onOff = !onOff;

            for (int dist4 = posy + INC; dist4 < uu; dist4 += INC)
            {
                if (onOff)
                {
                    if (dist4 == uu - INC) dist4 = dist4 + 4;
                    g.drawLine(posx, tempDist, posx, dist4);
                    g.drawLine(ll, dist4 == posy + INC ? tempDist - 1 : tempDist, ll, dist4);
                }
                onOff = !onOff;
                tempDist = dist4;
            }
        }
        else
        {
            // Solid double outline when any neighbour holds 1.
            g.drawRect(posx, posy, 40, 40);
            g.drawRect(ll, dd, 42, 42);
        }
    }

////////////////////////////////////////////////////////

    private Image buildTray(boolean missed)
    {
        // Builds a strip 22 pixels high and as wide as the screen minus 20: tiles every 24 pixels
        // from x 0, icons in the gaps between them, and a yellow two-line box around one tile.
        final byte offsetYHeart = 5;
        int heartX = 16;
        int altIndexX = -1;
        final int width = Display.screenWidth - 20;

        final Image ret = Display.createImageChecked(width, 22);

        final Graphics g = ret.getGraphics();

        g.setColor(0);
        // The fill runs Display.offset past the image height.
        g.fillRect(0, 0, width, 22 + Display.offset);

        // missed shows a fixed pair, tiles 1 and 2, with the second one boxed and one heart
        // between them.
        if (missed)
        {
            g.drawImage(tileImages[1], 0, 1, 0);
            g.drawImage(tileImages[2], 24, 1, 0);
            g.setColor(0xffff00);
            g.drawRect(24, 1, 20, 20);
            g.drawRect(23, 0, 20, 20);
            g.drawImage(heartImage, heartX, offsetYHeart, 0);
        }
        else if (alarm > 0)
        {
            int counter = 0;
            byte last = -1;
            byte last2 = -1;
            int v = 0;

            // Walks gravityTable in three-byte steps below alarm; records whose first byte is not
            // 0 are skipped.
            for (int inc = 0; inc < alarm; inc += 3)
                if (gravityTable[inc] == 0)
                {
                    // The first matching record also draws its own first tile at x 0, so the strip
                    // shows that starting tile and then each record's second tile.
                    if (counter == 0)
                    {
                        g.drawImage(tileImages[gravityTable[inc + 1]], 0, 1, 0);
                        counter++;
                    }

                    // last holds the previous drawn record's first tile and last2 its second, so
                    // this matches a record that reverses it (a to b, then b to a); such a record
                    // is not drawn and only sets v.
                    if (gravityTable[inc + 1] == last2 && last == gravityTable[inc + 2])
                        v = 1;
                    else
                    {
                        last = gravityTable[inc + 1];
                        last2 = gravityTable[inc + 2];

                        // E.g. counter 2 places the tile at x 48.
                        final int xTrans = 24 * counter;
                        g.drawImage(tileImages[gravityTable[inc + 2]], xTrans, 1, 0);
                        // Remembers the x of the tile equal to nextPiece for the box; with no
                        // match altIndexX stays -1.
                        if (gravityTable[inc + 2] == nextPiece)
                            altIndexX = xTrans;
                        counter++;
                    }
                }

            g.setColor(0xffff00);
            g.drawRect(altIndexX, 1, 20, 20);
            g.drawRect(altIndexX - 1, 0, 20, 20);

            // One icon per gap between drawn tiles: hearts at 16, 40, 64, each 24 apart. With v
            // set, the last gap gets altIconImage 4 pixels left of the heart spot, 12 when it is
            // the only gap and otherwise the previous x plus 20; e.g. counter 3 with v set gives a
            // heart at 16 and the alt icon at 36.
            for (int inc2 = 1; inc2 < counter; inc2++)
                if (inc2 == counter - 1 && v != 0)
                {
                    if (inc2 == 1) heartX = 12;
                    else heartX += 20;

                    g.drawImage(altIconImage, heartX, offsetYHeart, 0);
                }
                else
                {
                    if (inc2 != 1) heartX += 24;
                    g.drawImage(heartImage, heartX, offsetYHeart, 0);
                }

        }
        return ret;
    }
/////////////////////////////////////////

    private void drawBoard(Graphics g, byte[][] boardModel)
        //////////////////////////////
    {
        // Each tile takes two model columns and 20 pixels, so a model 14 columns wide gives xPos
        // 140.
        final int xPos = (boardModel[0].length >> 1) * 20;
        final int yPos = (boardModel.length >> 1) * 20;
        final int boardBottom = yPos + 20;

        // The display is the board plus initialLives in width, and in height the board plus one
        // more 20-pixel row plus the 30-pixel header above y 30.
        final int displayWidth = xPos + initialLives;// full display
        final int displayHeight = boardBottom + 30;

        // With null, painting goes to backgroundImage, which is created only once, so the first
        // model seen fixes its size.
        if (g == null)
        {
            if (backgroundImage == null)
            {
                backgroundImage = Display.createImageChecked(displayWidth, displayHeight);
            }
            g = backgroundImage.getGraphics();
        }

        // Shift binds weaker than minus, so boardLeft is half the padding, e.g. (144-140)>>1 = 2;
        // boardTop is always 40 because boardBottom - yPos is 20.
        boardLeft = displayWidth - xPos >> 1;
        boardTop = 30 + (boardBottom - yPos >> 1);
        // Vertical centre of the board area, used to place dimImage and the rotating side tiles.
        final int dimTop = (boardBottom >> 1) + 30 - (dimImage.getHeight() >> 1);
        // Places a 13-image ruler, six cellImages, middleCellImage and six more, so that the
        // middle image sits at the display centre.
        final int rulerX = (displayWidth >> 1) - 6 * cellImage.getWidth() - (middleCellImage.getWidth() >> 1);
        int j = rulerX;
        int k = 29;
        final int l = middleCellImage.getHeight() - cellImage.getHeight() >> 1;
        Image image = cellImage;
        cursorX = rulerX;
        cursorY = displayWidth - rulerX;

        // Set only while -1, so a value written later by other code is kept across calls.
        if (centerX2 == -1) centerX2 = displayWidth >> 1;

        g.setColor(0x06305f);

        if (selectedCell[0] != -1)
        {
            // redraw only the selected cell
            final byte line = selectedCell[0];
            int fill = selectedCell[1];
            final int offsetX = boardLeft + (fill * 20 >> 1);
            final int offsetY = boardTop + (line * 20 >> 1);
            g.setColor(0);
            g.fillRect(offsetX, offsetY, 20, 20 + Display.offset);
            g.setClip(offsetX, offsetY, 20, 20);
            // Anchor 20 is TOP|LEFT; the clip shows just one frame of the tile strip, chosen by
            // the attribute in the odd row below.
            g.drawImage(tileImages[boardModel[line][fill]], offsetX, offsetY - boardModel[line + 1][fill] * 20, 20);
            g.setClip(0, 0, displayWidth, displayHeight);
            final int maxWidth = boardModel[0].length - 4;
            // Columns 2 and length-4 are the outermost playable columns, so repainting one also
            // repaints the side tile at column 0 or length-2, inset by defaultDelay, with mode 6
            // on the left and 5 on the right as in the full path.
            if (fill == 2 || fill == maxWidth)
            {
                byte where;
                int drawX;
                int drawY;
                if (fill == 2)
                {
                    fill -= 2;
                    drawX = boardLeft + (fill * 20 >> 1) + defaultDelay;
                    where = 6;
                }
                else
                {
                    fill += 2;
                    drawX = boardLeft + (fill * 20 >> 1) - defaultDelay;
                    where = 5;
                }

                drawY = boardTop + (line * 20 >> 1) + initialLives - (defaultDelay >> 1);
                drawSideTile(g, boardModel[line][fill], drawX, drawY, 20, where, 1);
            }

            // Clearing the selection makes the next call a full repaint unless other code sets it
            // again.
            selectedCell[0] = -1;
            selectedCell[1] = -1;
        }
        else
        {
            g.fillRect(0, 0, displayWidth, displayHeight + Display.offset);

            g.setColor(0x8ed6ff);
            g.drawRect(0, 0, displayWidth - 1, displayHeight - 1);

            g.setColor(0xffffff);
            g.drawRect(1, 1, displayWidth - 3, displayHeight - 3);

            g.setColor(0x8ed6ff);
            g.drawLine(0, 30, displayWidth, 30);
            g.setColor(0xffffff);
            g.drawLine(1, 31, displayWidth, 31);

            drawGrid(g, boardLeft, boardTop + 1, xPos, yPos);

            // Computed once and stored; e.g. half width 72, cursorX 12 and defaultSpeed 7 give
            // (72-17)/7 = 7.
            if (centerSpacing == -1) centerSpacing = (byte) (((displayWidth >> 1) - (cursorX + 5)) / defaultSpeed);

            for (byte y = 0; y < 13; y = (byte) (y + 1))
            {
                g.drawImage(image, j, k, 20);
                j += image.getWidth();
                // After the sixth image the next is middleCellImage raised by l so both share a
                // vertical centre; after the seventh it switches back to cellImage.
                k = y + 1 == 6 ? 29 - l : 29;
                image = y + 1 == 6 ? middleCellImage : cellImage;
            }

            // Playable tiles only: even rows, and even columns from 2 to length-4; the two side
            // columns are drawn after.
            for (byte aliveCount = 0; aliveCount < boardModel.length; aliveCount += 2)
                for (byte deadCount = 2; deadCount < boardModel[0].length - 2; deadCount += 2)
                {
                    final int cellX = boardLeft + (deadCount * 20 >> 1);
                    final int cellY = boardTop + (aliveCount * 20 >> 1);
                    final byte tile;
                    if ((tile = boardModel[aliveCount][deadCount]) > 0)
                        if (boardModel[aliveCount + 1][deadCount + 1] == 4)
                        {
                            // Attribute 4 on the odd diagonal marks a dropping tile, so both the
                            // clip and the image move down by dropOffset.
                            g.setClip(cellX, cellY + dropOffset, 20, 20);
                            g.drawImage(tileImages[tile], cellX, cellY - boardModel[aliveCount + 1][deadCount] * 20 + dropOffset, 20);
                        }
                        else
                        {
                            g.setClip(cellX, cellY, 20, 20);
                            g.drawImage(tileImages[tile], cellX, cellY - boardModel[aliveCount + 1][deadCount] * 20, 20);
                            // Row-major order means the last marked cell scanned wins.
                            if (boardModel[aliveCount][deadCount + 1] == 3)
                            {
                                cursorCol = deadCount;
                                cursorRow = aliveCount;
                            }

                            // Tiles divisible by 4 get an overlay: frame alertLevel of the flag
                            // strip while flagAnimating, the flag on the marked cell, which also
                            // sets bombPending, or else repeatCellImage.
                            if (tile % 4 == 0)
                                if (flagAnimating)
                                    g.drawImage(mFlagImage, cellX - 20 * alertLevel, cellY, 20);
                                else if (boardModel[aliveCount][deadCount + 1] == 3)
                                {
                                    g.drawImage(mFlagImage, cellX, cellY, 20);
                                    if (!bombPending) bombPending = true;
                                }
                                else g.drawImage(repeatCellImage, cellX, cellY, 20);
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
                    final int sideY = boardTop + (heightCounter * 20 >> 1) + initialLives - (defaultDelay >> 1);
                    boolean drawPlain = true;
                    final byte tile = boardModel[heightCounter][widthCounter];

                    // Side tiles are pulled toward the board by defaultDelay.
                    if (widthCounter < 2) sideX += defaultDelay;
                    else sideX -= defaultDelay;

                    if ((rotateCells || explodingCells) && tile != 0)
                    {
                        drawPlain = false;
                        // Rotating tiles shift vertically by their distance from dimTop in whole
                        // cells times spinProgress; exploding tiles show frame stackCount of the
                        // dimImage strip, at dimTop for every row.
                        if (rotateCells) drawSprite(g, tile, sideX, sideY - (heightCounter * 20 - dimTop) / 20 * spinProgress, 20);
                        else if (explodingCells)
                        {
                            g.setClip(sideX, dimTop, 20, 20);
                            g.drawImage(dimImage, sideX - stackCount * 20, dimTop, 20);
                            // Here the clip returns to the whole screen rather than to the display
                            // size.
                            g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                        }
                    }

                    if (drawPlain) drawSideTile(g, tile, sideX, sideY, 20, widthCounter < 2 ? 6 : 5, 1);
                    if (widthCounter == boardModel[0].length - 2) break;
                }
/////////////////////////// end of drawing side cells////////////////

            final byte fireX = 15;

            int sliderId = -1;
            int leftX = cursorX;
            int rightX = cursorY;
            boolean showBoth = true;
            // While shifting, bursting or dead, one slider moves by colShift toward the centre:
            // defaultTile 1 moves the left one, and sliderId names the other sprite, which keeps
            // its fixed x.
            if (sliderShifting || bursting || dead)
            {
                final int fixedX;
                final int movedX;
                if (defaultTile == 1)
                {
                    leftX += colShift;
                    sliderId = 2;
                    fixedX = rightX;
                    movedX = leftX;
                }
                else
                {
                    rightX -= colShift;
                    sliderId = 1;
                    fixedX = leftX;
                    movedX = rightX;
                }

                // dead hides the normal pair; with bannerType 2 or more, copies of the moving
                // sprite spread left, right and up by pointerSpread, a centre copy is added at
                // bannerType 3, and the fixed slider is redrawn. If dead and bannerType is below
                // 2, no side slider is drawn.
                if (dead || bursting)
                {
                    if (dead) showBoth = false;
                    if (bannerType >= 2)
                    {
                        drawSprite(g, defaultTile, movedX - pointerSpread, fireX - pointerSpread, 3); // left slider
                        drawSprite(g, defaultTile, movedX + pointerSpread, fireX - pointerSpread, 3); // right slider
                        if (bannerType == 3) drawSprite(g, defaultTile, movedX, fireX - pointerSpread, 3);   // centre top slider
                        drawSprite(g, (byte) sliderId, fixedX, fireX, 3);
                    }
                }
            }

            if (showBoth)
            {
                drawSprite(g, (byte) 1, leftX, fireX, 3);
                drawSprite(g, (byte) 2, rightX, fireX, 3);
            }

            byte sliderOffset = 0;
            // boosted pushes the centre slider by bonusOffset, to the left when defaultTile is 1
            // and to the right otherwise.
            if (boosted) sliderOffset = defaultTile == 1 ? bonusOffset : (byte) -bonusOffset;
            drawSprite(g, (byte) 0, centerX2 - sliderOffset, fireX, 3); // centre slider

            if (bursting && bannerType >= 1)
            {
                // Popups sit 5 pixels either side of the centre; sliderId 1 puts the first one on
                // the right, and their count follows bannerType from 1 to 3.
                final int spread = sliderId == 1 ? 5 : -5;

                Popup.draw(g, centerX2 + spread, fireX, flipProgress);
                if (bannerType >= 2)
                {
                    Popup.draw(g, centerX2 - spread, fireX, flipProgress);
                    if (bannerType == 3) Popup.draw(g, centerX2, fireX - 5, flipProgress);
                }
            }
        }
    }

////////////////////////////////////////////////
}
