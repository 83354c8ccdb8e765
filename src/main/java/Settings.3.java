/*
 * Keeps the state of a tile puzzle screen and draws it for three game types (0, 1 and 2): a menu
 * backdrop with a board preview, live play, and a demo page with help text. paintScreen is the
 * per-frame entry point. It switches on gameState to choose between the preview and a board, draws
 * the popup dialog or else the info dialog on top, and then updates the frame timing. Boards are
 * byte grids whose even rows hold tiles and whose odd rows hold an overlay value for the tile
 * above, where -1 means none. renderBoardImage turns such a grid into an off-screen image at 20 px
 * per cell, and drawPreview caches that image. nextToken, addPiece and fillEmptyCells are helpers
 * for building a level from text, pieces and filler tiles.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Settings extends GameScreen {
	public boolean showPointer = false;
	public int pointerOffset = 0;
	/**
	 * Switched on by paintScreen: 0, 8 and 13 show the menu preview, 1 and the 2/6/7/10/11/12
	 * group show the live board, 3 shows the demo, and 9 shows only dialogs.
	 */
	public byte gameState;
	public int pointerX = -1;
	public int pointerY = -1;
	public int gameType;
	public String message;
	/**
	 * Clock reading at the previous paintScreen. A value of 0 means no frame has been painted yet.
	 */
	public long lastFrameTime;
	public long frameTime;
	public int score;
	public int levelTime = 7;
	public int helpPage = 0;
	public boolean helpTextDirty = true;
	public boolean showTopIcon = false;
	public String helpText = null;
	public byte[][] demoBoard = (byte[][]) null;
	public byte[][] presetTiles = (byte[][]) null;
	/**
	 * Row index into presetTiles. fillEmptyCells reads this row and the next one, then moves two
	 * rows back.
	 */
	public int presetIndex = -1;
	public int[][] grid = (int[][]) null;
	public byte[][] demoPieceStates = (byte[][]) null;
	public byte[] demoPieceTypes = {0, 1, 3};
	public byte[] demoCursor = {-1, -1};
	public Image boardImage = null;
	public boolean boardDirty = false;
	public MenuDialog menuDialog;
	public MenuDialog infoDialog;
	public MenuDialog popupDialog;
	public MenuDialog helpDialog;
	public byte[][] board;
	public Image[] tileImages;
	/**
	 * indexOfPieceCode maps a code to its index here. The first code marks the player piece in
	 * addPiece.
	 */
	public static final byte[] PIECE_CODES = {68, 76, 83, 86};
	public int playerIndex;
	public byte[] cursor = {-1, -1};
	public byte pieceCount;
	public byte[] pieceTypes;
	public byte[][] piecePositions;
	public byte[][] pieceStates;
	public Image[][] overlayImages;
	public byte[] randomTileTypes = {1, 2, 3, 4, 5};
	public boolean levelComplete = false;
	public int moveCount = 0;
	public int boardOffsetX = -1;
	public int boardOffsetY = -1;
	public int boardX = -1;
	public int boardY = -1;
	public byte tileDepth = 7;
	public boolean hintEnabled = false;
	public boolean hintBlink = false;
	public boolean hintSuppressed = false;
	public boolean showBonusText;
	public byte bonusTextType;
	public int hintX;
	public int hintY;
	public Image topEdgeImage;
	public Image bottomEdgeImage;
	public Image extraTilesImage;
	public Image pointerImage;
	public Image backgroundImage;
	public char[] leftLabel;
	public char[] rightLabel;
	public char[] titleText;
	public final char[] firstBonusText;
	public final char[] secondBonusText;
	public final char[] thirdBonusText;
	public final char[] fourthBonusText;
	public int leftLabelWidth;
	public int rightLabelWidth;
	public int titleWidth;
	public final int firstBonusWidth;
	public final int secondBonusWidth;
	public final int thirdBonusWidth;
	public final int fourthBonusWidth;
	public int rightValueWidth;
	public char[] leftValue;
	public char[] rightValue;
	public int leftValueLength;
	public int rightValueLength;
	/**
	 * Read cursor shared by successive nextToken calls. It must be set to the start of a buffer
	 * before parsing that buffer.
	 */
	public int parsePos;
	public boolean popupIconHandled;
	public byte[][] previewLevel;
	public Image previewImage;

	// Fills every empty 2x2 cell either from the preset tiles or with a random tile
	private void fillEmptyCells(byte map[][], boolean flag, boolean firstRowOnly, boolean usePresets) {
		// Chance out of 350 that a marker cell gets 1. For example, a score of 500 gives 10 + 5 =
		// 15, so 15/350.
		int randBound = 10 + score / 100;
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
					map[r][c] = randomTileTypes[util.randomInt(0, randomTileTypes.length - 1)];
					map[r][c + 1] = util.randomInt(1, 350) <= randBound ? ((byte) (1)) : ((byte) (0));
					// In column 0 the lower-left cell is not rewritten and keeps its earlier
					// value.
					if (c != 0)
						map[r + 1][c] = util.randomInt(1, 350) <= randBound ? ((byte) (1)) : ((byte) (0));
					map[r + 1][c + 1] = 0;
				}

	}

	/**
	 * Linear search that returns the index of the code in PIECE_CODES, or -1 when the code is not
	 * listed.
	 */
	private final byte indexOfPieceCode(byte byte0) {
		for (byte byte1 = 0; byte1 < PIECE_CODES.length; byte1++)
			if (byte0 == PIECE_CODES[byte1])
				return byte1;

		return -1;
	}

	/**
	 * Registers the next piece in the parallel arrays at slot pieceCount. byte0 is the code, byte1
	 * the column and byte2 the row. It returns the board marker 3 + slot, so the third piece added
	 * gets 5, or 0 for an unknown code. The arrays are not bounds-checked, so they must be sized
	 * for every piece before calling.
	 */
	private byte addPiece(byte byte0, byte byte1, byte byte2) {
		byte byte3;
		if ((byte3 = indexOfPieceCode(byte0)) < 0)
			return 0;
		if (byte0 == PIECE_CODES[0])
			playerIndex = pieceCount;
		pieceTypes[pieceCount] = byte3;
		// Each new piece starts with state {0, 5, 0, 0}.
		pieceStates[pieceCount][0] = 0;
		pieceStates[pieceCount][1] = 5;
		pieceStates[pieceCount][2] = 0;
		pieceStates[pieceCount][3] = 0;
		byte byte4 = (byte) (3 + pieceCount);
		// Pieces of type index 3 are not placed on the board. Their position is (-1, -1), but they
		// still use a slot and a marker.
		if (byte3 != 3) {
			piecePositions[pieceCount][0] = byte1;
			piecePositions[pieceCount][1] = byte2;
			board[byte2][byte1] = byte4;
		} else {
			piecePositions[pieceCount][0] = -1;
			piecePositions[pieceCount][1] = -1;
		}
		pieceCount++;
		return byte4;
	}

	// Returns the next token up to a separator and skips the separators after it
	public final String nextToken(byte[] abyte0) {
		int start = parsePos;
		while (parsePos < abyte0.length && !TextUtil.isSeparator(abyte0[parsePos]))
			parsePos++;
		// Returns null when parsePos is at the end or at a separator. A separator at the start
		// therefore yields null without advancing.
		if (start >= parsePos)
			return null;
		// The bytes are decoded with the platform default charset. For "ab  cd" the first call
		// returns "ab", skips both separators and leaves parsePos at 4.
		String s = new String(abyte0, start, parsePos - start);
		while (parsePos < abyte0.length && TextUtil.isSeparator(abyte0[parsePos]))
			parsePos++;
		return s;
	}

	/**
	 * Builds a new 6x8 grid on every call: three tile rows, each followed by its overlay row. Any
	 * gameType other than 0, 1 or 2 gets null.
	 */
	public final byte[][] createPreviewLevel() {
		switch (gameType) {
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
		Display.drawImageFill(g, backgroundImage, 0, 0, Display.screenWidth, Display.screenHeight);
		g.setColor(0);
		g.fillRect(12, 8, Display.screenWidth - 24, MenuDialog.lineHeight + 8 + Display.offset);
		g.setColor(1325924);
		g.fillRect(16, 12, Display.screenWidth - 32, MenuDialog.lineHeight + Display.offset);
		// The preview image is rendered once and reused. previewLevel is cleared after the state-0
		// draw because only the image is needed afterwards.
		if (previewImage == null) {
			if (previewLevel == null)
				previewLevel = createPreviewLevel();
			previewImage = renderBoardImage(previewLevel, 6, 0);
		}
		if (gameState == 0) {
			int top;
			int bottom;
			// Only draw the preview if it fits above the popup dialog
			if ((bottom = (top = MenuDialog.lineHeight + 16) + previewImage.getHeight() + (Display.screenHeight - popupDialog.topY)) <= Display.screenHeight) {
				int x = Display.screenWidth - previewImage.getWidth() >> 1;
				// Centres the image in the band between top and the popup's top edge. With
				// screenHeight 320, lineHeight 16, topY 240 and a 120 px image, y = 32 +
				// ((320-32-80)>>1) - 60 = 76.
				int y = top + (Display.screenHeight - top - (Display.screenHeight - popupDialog.topY) >> 1) - (previewImage.getHeight() >> 1);
				g.setColor(0);
				g.fillRect(x - 4, y - 4, previewImage.getWidth() + 8, previewImage.getHeight() + 8 + Display.offset);
				// Anchor 20 is Graphics.TOP | Graphics.LEFT.
				g.drawImage(previewImage, x, y, 20);
			}
			previewLevel = (byte[][]) null;
		}
	}

	private Image renderBoardImage(byte abyte0[][], int originX, int originY) {
		int frameColumn = gameType == 2 ? 0 : 2;
		int frameRow = gameType == 2 ? 2 : 0;
		byte top = gameType == 2 ? tileDepth : (byte) 2;
		// Two grid rows make one 20 px cell row. A 6x8 grid in type 0 gives a 60x160 board and a
		// 164x62 image.
		int boardHeight = 20 * abyte0.length / 2;
		int boardWidth;
		int imageWidth = (boardWidth = 20 * abyte0[0].length) + 4;
		// Type 2 adds room for the tile depth so raised tiles and shifted overlays fit inside the
		// image.
		int imageHeight = gameType == 2 ? boardHeight + tileDepth + 5 : boardHeight + 2;
		Image img2;
		Graphics g = (img2 = Display.createImage(imageWidth, imageHeight)).getGraphics();
		g.setColor(gameType == 2 ? 405599 : 0);
		g.fillRect(0, 0, imageWidth, imageHeight + Display.offset);
		if (abyte0 != null) {
			if (gameType == 2)
				drawBoardBackground(g, 2, top, boardWidth, boardHeight);
			if (gameType == 1) {
				g.setColor(5442866);
				g.fillRect(2, top - 1, boardWidth, boardHeight + Display.offset);
			}
			// Even rows hold the tiles, odd rows the overlays of the row above
			for (byte row = 0; row < abyte0.length; row += 2) {
				for (byte col = 0; col < abyte0[0].length; col++) {
					int x = 2 + col * 20;
					int y = top + row / 2 * 20 - 1;
					if (abyte0[row][col] > 0) {
						g.setClip(x, y, 20, 20);
						// Values past the tileImages array come from a horizontal strip in
						// extraTilesImage. The strip is shifted left by 20 px per index behind a
						// one-cell clip.
						if (abyte0[row][col] >= tileImages.length) {
							int extraIndex = abyte0[row][col] - tileImages.length;
							g.drawImage(extraTilesImage, x - 20 * extraIndex, y, 20);
						} else {
							// In type 2 the overlay value picks a 20 px frame from a vertical
							// strip, by moving the image up.
							g.drawImage(tileImages[abyte0[row][col]], x, y - (gameType == 2 ? abyte0[row + 1][col] * 20 : 0), 20);
						}
						g.setClip(0, 0, imageWidth, imageHeight);
					}
					// Types 0 and 1 draw overlays in the same pass as the tiles. Type 2 draws them
					// later so they lie on top of neighbouring tiles.
					if (gameType != 2 && abyte0[row + 1][col] > -1) {
						if (gameType == 1) {
							if (abyte0[row + 1][col] == 1) {
								// Anchor 36 is Graphics.BOTTOM | Graphics.LEFT. Value 1 draws the
								// top edge, 2 the bottom edge, and 3 both.
								g.drawImage(topEdgeImage, x, top + row / 2 * 20 + 1, 36);
							} else if (abyte0[row + 1][col] == 2) {
								g.drawImage(bottomEdgeImage, x - 1, top + (row / 2 + 1) * 20 + 1, 36);
							} else if (abyte0[row + 1][col] == 3) {
								g.drawImage(topEdgeImage, x, top + row / 2 * 20 + 1, 36);
								g.drawImage(bottomEdgeImage, x - 1, top + (row / 2 + 1) * 20 + 1, 36);
							}
						} else {
							g.setClip(x, y, 20, 20);
							g.drawImage(overlayImages[abyte0[row + 1][col]][frameRow], x - 20 * frameColumn, y, 20);
						}
					}
				}
				g.setClip(0, 0, imageWidth, imageHeight);
			}
			if (gameType == 1)
				drawLinks(g, (byte[][]) null, originX, originY, 0, 0, 0);
			if (gameType == 2) {
				for (byte row = 1; row < abyte0.length; row += 2) {
					for (byte col = 0; col < abyte0[0].length; col++) {
						int x = 2 + col * 20;
						int y = top + row / 2 * 20 - 1;
						// Type 2 overlays appear only on empty cells (tile 0). They are shifted by
						// tileDepth, and column 0 shifts the other way so it stays inside the
						// image.
						if (abyte0[row][col] > -1 && abyte0[row - 1][col] == 0) {
							int shift = tileDepth;
							if (col == 0)
								shift = -tileDepth;
							g.setClip(x - shift, y - tileDepth / 2, 20, 20);
							g.drawImage(overlayImages[abyte0[row][col]][frameRow], x - 20 * frameColumn - shift, y - tileDepth / 2, 20);
						}
					}
				}
				g.setClip(0, 0, imageWidth, imageHeight);
			}
		}
		return img2;
	}

	public final boolean paintScreen(Graphics g) {
		boolean flag = false;
		// Clears with the colour left in g from earlier drawing.
		g.fillRect(0, 0, Display.screenWidth, Display.screenHeight + Display.offset);
		switch (gameState) {
			case 0:
			case 8:
			case 13:
				drawPreview(g);
				menuDialog.draw(g);
				if (gameState == 13)
					Display.setBottomIconFrame((byte) 1);
				break;
			case 1:
				switch (gameType) {
					case 0:
						flag = drawPathBoard(g, board, pieceTypes, pieceStates, false);
						break;
					case 1:
						flag = drawGridBoard(g, cursor[1], cursor[0], board, false);
						break;
					case 2:
						flag = drawBoard(g, board, cursor, false);
						break;
					default:
						break;
				}
				Display.setBottomIconFrame((byte) 1);
				break;
			case 2:
			case 6:
			case 7:
			case 10:
			case 11:
			case 12:
				switch (gameType) {
					case 0:
						drawPathBoard(g, board, pieceTypes, pieceStates, false);
						break;
					case 1:
						drawGridBoard(g, cursor[1], cursor[0], board, false);
						break;
					case 2:
						drawBoard(g, board, cursor, false);
						break;
					default:
						break;
				}
				// In these states the returned flag is true only for type 0 while fewer than 3
				// moves have been made.
				if (gameType == 0 && moveCount < 3)
					flag = true;
				if (gameState == 11)
					Display.setBottomIconFrame((byte) 1);
				break;
			case 3:
				switch (gameType) {
					case 0:
						flag = drawPathBoard(g, demoBoard, demoPieceTypes, demoPieceStates, true);
						break;
					case 1:
						flag = drawGridBoard(g, demoCursor[1], demoCursor[0], demoBoard, true);
						break;
					case 2:
						flag = drawBoard(g, demoBoard, demoCursor, true);
						break;
					default:
						break;
				}
				if (showTopIcon)
					Display.setTopIconFrame((byte) 1);
				Display.setBottomIconFrame((byte) 3);
				break;
			case 9:
				flag = true;
				break;
			default:
				break;
		}
		// The popup dialog takes precedence, so the info dialog and the pointer are drawn only
		// when no popup exists.
		if (popupDialog != null) {
			popupDialog.draw(g);
			if (!popupIconHandled && gameState == 0)
				Display.setBottomIconFrame((byte) 3);
			if (gameState == 6 || gameState == 7)
				Display.setBottomIconFrame((byte) 0);
		} else if (infoDialog != null) {
			infoDialog.draw(g);
			if (gameState == 9 && showPointer)
				g.drawImage(pointerImage, pointerX + pointerOffset, pointerY, 20);
		}
		// Time elapsed since the previous frame, at least 1 ms
		long now = util.currentTime();
		// The first frame has no previous time. Together with the clamp below, frameTime is always
		// at least 1 ms.
		if (lastFrameTime != 0L) {
			frameTime = now - lastFrameTime;
		} else {
			frameTime = 0L;
		}
		lastFrameTime = now;
		if (frameTime <= 0L)
			frameTime = 1L;
		return flag;
	}

	/**
	 * Draws the type 2 board. abyte1 is a {row, column} cursor in grid units, and flag selects
	 * demo layout. It always returns true.
	 */
	public final boolean drawBoard(Graphics g, byte abyte0[][], byte abyte1[], boolean flag) {
		// buildBoardImage is called only when boardDirty is set or no image exists yet.
		if (boardDirty || boardImage == null)
			buildBoardImage(null, abyte0);
		Display.drawImageFill(g, backgroundImage, 0, 0, Display.screenWidth, Display.screenHeight);
		boardX = Display.screenWidth - boardImage.getWidth() >> 1;
		// The demo leaves one text line above the board; play leaves two, for the HUD row and the
		// title.
		boardY = flag ? MenuDialog.lineHeight : MenuDialog.lineHeight << 1;
		int originX = boardX + boardOffsetX;
		int originY = boardOffsetY + boardY;
		g.drawImage(boardImage, boardX, boardY, 20);
		// The hint shows only on the on phase of hintBlink, while not suppressed and before the
		// level is complete.
		if (hintEnabled && hintBlink && !hintSuppressed && !levelComplete) {
			// Grid coordinates are halved because each cell spans two grid rows and columns. For
			// example, hintX 6 gives cell 3, which is 60 px from the origin.
			int x = originX + (hintX >> 1) * 20;
			int y = originY + (hintY >> 1) * 20;
			g.setClip(x + 6, y + 4, 9, 10);
			g.drawImage(overlayImages[3][2], x, y + 4, 20);
			g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
		}
		g.setColor(16777215);
		g.drawRect(originX + (abyte1[1] >> 1) * 20, originY + (abyte1[0] >> 1) * 20, 20, 20);
		// Bonus text replaces the title line. The title is shown only outside the demo.
		if (showBonusText) {
			switch (bonusTextType) {
				case 1: {
					int x = Display.screenWidth - firstBonusWidth >> 1;
					MenuDialog.drawChars(g, firstBonusText, 0, firstBonusText.length, x, boardY - MenuDialog.lineHeight, 16777215, false, true);
					break;
				}
				case 2: {
					int x = Display.screenWidth - secondBonusWidth >> 1;
					MenuDialog.drawChars(g, secondBonusText, 0, secondBonusText.length, x, boardY - MenuDialog.lineHeight, 16777215, false, true);
					break;
				}
				case 3: {
					int x = Display.screenWidth - thirdBonusWidth >> 1;
					MenuDialog.drawChars(g, thirdBonusText, 0, thirdBonusText.length, x, boardY - MenuDialog.lineHeight, 16777215, false, true);
					break;
				}
				case 4: {
					int x = Display.screenWidth - fourthBonusWidth >> 1;
					MenuDialog.drawChars(g, fourthBonusText, 0, fourthBonusText.length, x, boardY - MenuDialog.lineHeight, 16777215, false, true);
					break;
				}
				default:
					break;
			}
		} else if (!flag) {
			int x = Display.screenWidth - titleWidth >> 1;
			MenuDialog.drawChars(g, titleText, 0, titleText.length, x, boardY - MenuDialog.lineHeight, 16777215, false, true);
		}
		if (flag) {
			// The help dialog is rebuilt only when the page changes, which is signalled by
			// helpTextDirty. It fills the space from the bottom of the board to one line above the
			// bottom of the screen.
			if (helpTextDirty) {
				switch (helpPage) {
					case 0:
						helpText = "Rotate paths to get Danny together with his girlfriends before time runs out.";
						break;

					case 1:
						helpText = "Control the cursor by using the Directional Pad or 2 Up, 6 Right, 8 Down, 4 Left. Press 5 or OK to rotate the paths.";
						break;

					case 2:
						helpText = "Devils will buy you some extra time.";
						break;

					case 3:
						helpText = "The more of the same girl, the better the meeting!";
						break;

					case 4:
						helpText = "Uh oh! Both girlfriends at once is a cat fight. Cat fights cost you 1 meet up.";
						break;

					case 5:
						helpText = "Too much attention to only one girl means you're whipped! Spread the love or it's game over.";
						break;

					default:
						break;
				}
				int top = boardY + boardImage.getHeight();
				helpDialog = MenuDialog.create(top, Display.screenHeight - top - MenuDialog.lineHeight, (byte) 0, (byte) 2, helpText, false, false, false);
				helpDialog.selectable = false;
				helpTextDirty = false;
			}
			helpDialog.drawContent(g);
		} else {
			// HUD row at y 0: the left label and value sit from the left edge. The right value
			// ends 2 px from the right edge, with its label just before it.
			MenuDialog.drawChars(g, leftLabel, 0, leftLabel.length, 2, 0, 16777215, false, true);
			MenuDialog.drawChars(g, leftValue, 0, leftValueLength, leftLabelWidth + 2, 0, 16777215, false, true);
			int valueX = Display.screenWidth - rightValueWidth - 2;
			MenuDialog.drawChars(g, rightLabel, 0, rightLabel.length, valueX - rightLabelWidth, 0, 16777215, false, true);
			MenuDialog.drawChars(g, rightValue, 0, rightValueLength, valueX, 0, 16777215, false, true);
		}
		return true;
	}
}
